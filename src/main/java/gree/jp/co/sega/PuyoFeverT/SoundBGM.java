/*
 * Plays one background track at a time through a single MediaPlayer. load turns a position in
 * BGM_LIST into a name, finds that name in sound_name and creates the player from the matching raw
 * resource. play starts from the beginning, restart resumes, restart2 only applies settings, and
 * stop, pause and release act on the same player. Each start or volume change caps the stored
 * volume at 1.0f and sets it to 0 while Silent reports silence, without changing the stored value.
 */
package gree.jp.co.sega.PuyoFeverT;

import android.app.Activity;
import android.media.MediaPlayer;

class SoundBGM
{
	private Activity activity = null;
	private MediaPlayer player = null;
	/**
	 * Stays at -1.0f until the first setVolume(float) call; only values above 1.0f are capped.
	 */
	private float volume = -1.0f;
	/**
	 * Set by pause and cleared by load, play, restart, restart2 and stop, so isPause reports only
	 * a pause that nothing has followed.
	 */
	private boolean pause_flag = false;
	/**
	 * Set once load creates a player; release frees the player only while this is true.
	 */
	private boolean load = false;
	
// サウンド名指定
	private final String[] sound_name =
	{
		"bgm00",
		"bgm01",
		"bgm03",
		"ch07vo00",
		"ch07vo01",
		"ch07vo02",
		"ch07vo03",
		"ch07vo04",
		"ch07vo05",
		"ch07vo06",
		"ch07vo07",
		"ch07vo09",
		"ch07vo10",
		"ch07vo11",
		"ch07vo12",
		"ch07vo13",
		"ch07vo14",
		"ch07vo15",
		"ch07vo16",
		"ch07vo17",
		"ch07vo18",
		"ch07vo19",
		"ch07vo20",
		"clear",
		"fever",
		"greeapp_sso_check_en",
		"greeapp_sso_check_jp",
		"greeapp_sso_confirm_en",
		"greeapp_sso_confirm_jp",
		"greeapp_sso_new_en",
		"greeapp_sso_new_jp",
		"greeapp_sso_update_en",
		"greeapp_sso_update_jp",
		"greesdk_about_en",
		"greesdk_about_jp",
		"greesdk_connectionfailed_en",
		"greesdk_connectionfailed_ja",
		"greesdk_legal_oauth_signpost_en",
		"greesdk_legal_oauth_signpost_jp",
		"lose",
		"manzai1",
		"manzai2",
		"pinch",
		"se01",
		"se02",
		"se03",
		"se04",
		"se05",
		"se06",
		"se07",
		"se08",
		"se09",
		"se10",
		"se13",
		"se14",
		"se16",
		"se21",
		"se22",
		"se23",
		"se24",
		"se26",
		"se27",
		"se28",
		"se30",
		"se34",
		"taisen1",
		"taisen2",
		"taisen3",
		"taisen4",
		"toko",
		"voice00",
		"voice01",
		"voice02",
		"voice03",
		"voice05",
		"voice06",
		"voice07",
		"voice08",
		"voice09",
		"voice10",
		"voice12",
		"voice13",
		"voice14",
		"voice15",
		"voice16",
		"voice17",
		"voice18",
		"voice19",
		"voice20",
	};

// BGM用
	private final String[] BGM_LIST =
	{
		"bgm00",
		"bgm01",
		"taisen1",
		"taisen2",
		"taisen3",
		"pinch",
		"fever",
		"bgm03",
		"manzai1",
		"manzai2",
		"taisen4",
		"toko",
	};

	SoundBGM(Activity activity)
	{
		this.activity = activity;
		load = false;
	}

/*====================================================================
// リソースからロード
// 引数	number	リスト番号
// 戻値	なし
====================================================================*/
	void load(int number)
	{
		try
		{
			// The raw id is R.raw.bgm00 plus the index j in sound_name, so sound_name must list
			// the raw resources in the order of their generated ids. For example, number 7 picks
			// "bgm03", found at j = 2, giving R.raw.bgm00 + 2. An out-of-range number throws
			// inside the try, and a name with no match leaves player as it was.
			for (int j = 0; j < sound_name.length; j++)
			{
				if (BGM_LIST[number].equals(sound_name[j]))
				{
					player = MediaPlayer.create(activity, R.raw.bgm00 + j);

					load = true;
					break;
				}
			}

			pause_flag = false;
		}
		catch (Exception e)
		{
		}
	}

/*====================================================================
// 再生
// 引数	loop_flag		： ループ再生
// 戻値	なし
====================================================================*/
	void play(boolean loop_flag)
	{
		try
		{
			if (player != null)
			{
				player.setLooping(loop_flag);

				// Rewinding makes play start the track from its beginning, unlike restart.
				player.seekTo(0);

				// For example, a stored 1.5f plays at 1.0f while getVolume still returns 1.5f.
				float temp = volume;
				if (volume > 1.0f)
					temp = 1.0f;

				// Silence mutes the player but keeps the stored volume, so the next start or
				// volume call made without silence brings the level back.
				if (Silent.getInstance().isSilent()) {
					player.setVolume(0, 0);
				} else {
					player.setVolume(temp, temp);
				}

				player.start();

				pause_flag = false;
			}
		}
		catch (Exception e)
		{
		}
	}

/*====================================================================
// 再生
// 引数	loop_flag		： ループ再生
// 戻値	なし
====================================================================*/
	void restart(boolean loop_flag)
	{
		try
		{
			if (player != null)
			{
 				// Without a seekTo, playback continues from where pause left it.
 				player.setLooping(loop_flag);

				float temp = volume;
				if (volume > 1.0f)
					temp = 1.0f;

				if (Silent.getInstance().isSilent()) {
					player.setVolume(0, 0);
				} else {
					player.setVolume(temp, temp);
				}

				player.start();

				pause_flag = false;
			}
		}
		catch (Exception e)
		{
		}
	}

/*====================================================================
// 再生設定（再生は開始しない）
// 引数	loop_flag		： ループ再生
// 戻値	なし
====================================================================*/
	void restart2(boolean loop_flag)
	{
		try
		{
			if (player != null)
			{
				player.setLooping(loop_flag);

				float temp = volume;
				if (volume > 1.0f)
					temp = 1.0f;

				if (Silent.getInstance().isSilent()) {
					player.setVolume(0, 0);
				} else {
					player.setVolume(temp, temp);
				}

				// Clears the pause state without starting, so a later restart or play is needed to
				// hear the track.
				pause_flag = false;
			}
		}
		catch (Exception e)
		{
		}
	}

/*====================================================================
// 停止
// 引数	なし
// 戻値	なし
====================================================================*/
	void stop()
	{
		try
		{
			if (player != null)
			{
				// A stopped MediaPlayer must be prepared again before start can run, so prepare
				// follows stop. A paused player is not playing and skips this branch.
				if (player.isPlaying())
				{
					player.stop();
					try
					{
						player.prepare();
					}
					catch (Exception e)
					{
					}
				}
				pause_flag = false;
			}
		}
		catch (Exception e)
		{
		}
	}

/*====================================================================
// 解放処理
// 引数	なし
// 戻値	なし
====================================================================*/
	void release()
	{
		try
		{
			if (player == null)
				return;

			stop();

			if (load)
			{
				load = false;

				player.release();
			}
		}
		catch (Exception e)
		{
		}
		// Runs after the try, so player is cleared even when stop or release throws.
		player = null;
	}

/*====================================================================
// 再生中チェック
// 引数	なし
// 戻値	boolean
====================================================================*/
	boolean isPlaying()
	{
		return player == null ? false : player.isPlaying();
	}

/*====================================================================
// 一時停止
// 引数	なし
// 戻値	なし
====================================================================*/
	void pause()
	{
		try
		{
			if (player != null)
			{
				player.pause();
				pause_flag = true;
			}
		}
		catch (Exception e)
		{
		}
	}

/*====================================================================
// 一時停止チェック
// 引数	なし
// 戻値	boolean
====================================================================*/
	boolean isPause()
	{
		return pause_flag;
	}

/*====================================================================
// ボリューム設定
// 引数	vol
// 戻値	なし
====================================================================*/
	void setVolume(float volume)
	{
		// An unchanged value returns early, so a second setVolume(0.5f) does nothing.
		if (this.volume != volume)
		{
			this.volume = volume;
			if (player != null)
			{
				float temp = this.volume;
				if (this.volume > 1.0f)
					temp = 1.0f;

				if (Silent.getInstance().isSilent()) {
					player.setVolume(0, 0);
				} else {
					player.setVolume(temp, temp);
				}
			}
		}
	}

/*====================================================================
// ボリューム設定
// 引数	なし
// 戻値	なし
====================================================================*/
	void setVolume()
	{
		// Reapplies the capped stored volume without checking Silent.
		float temp = volume;
		if (volume > 1.0f)
			temp = 1.0f;
		if (player != null)
			player.setVolume(temp, temp);
	}

/*====================================================================
// ボリューム設定
// 引数	vol
// 戻値	なし
====================================================================*/
	void setVolume3(float volume)
	{
		// Applies the value uncapped and without storing it, so getVolume and later starts keep
		// using the stored volume.
		if (player != null)
			player.setVolume(volume, volume);
	}

/*====================================================================
// ボリューム取得
// 引数	なし
// 戻値	float
====================================================================*/
	float getVolume()
	{
		return volume;
	}
}
