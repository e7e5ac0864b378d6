/*
 * Plays one voice or effect clip per instance through its own MediaPlayer. load turns a position
 * in SE_LIST into a name, finds it in sound_name and creates the player from the matching raw
 * resource. play rewinds and plays once, and stop, release and the volume setters work on the same
 * player. The stored volume is capped at 1.0f and muted while Silent reports silence. load, play,
 * isPlaying, stop and release swallow errors without logging them.
 */
package gree.jp.co.sega.PuyoFeverT;

import android.app.Activity;
import android.media.MediaPlayer;

class SoundVoice
{
	private Activity activity = null;
	private MediaPlayer player = null;
	/**
	 * Stays at -1.0f until the first setVolume(float) call.
	 */
	private float volume = -1.0f;
	private boolean load = false;
	
	SoundVoice(Activity activity)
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
		// サウンド名指定
			String[] sound_name =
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

		// SE用
			String[] SE_LIST =
			{
				"voice12",
				"voice20",
				"ch07vo13",
				"voice00",
				"voice01",
				"voice02",
				"voice03",
				"voice05",
				"voice08",
				"voice09",
				"voice16",
				"voice17",
				"voice18",
				"voice19",
				"ch07vo00",
				"ch07vo01",
				"ch07vo02",
				"ch07vo03",
				"ch07vo05",
				"ch07vo09",
				"ch07vo10",
				"ch07vo16",
				"ch07vo17",
				"ch07vo18",
				"ch07vo19",
				"clear",
				"lose",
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
				"se23",
				"se24",
				"se26",
				"se27",
				"se30",
				"se34",
			};

			// SE_LIST matches SoundSE's list up to position 19 but then adds five ch07vo entries,
			// so from 20 on the same number names a different clip. Here 20 is "ch07vo10"
			// (sound_name index 12) and 25 is "clear" (index 23). The id is R.raw.bgm00 plus that
			// index, so sound_name must follow the raw id order.
			for (int j = 0; j < sound_name.length; j++)
			{
				if (SE_LIST[number].equals(sound_name[j]))
				{
					player = MediaPlayer.create(activity, R.raw.bgm00 + j);

					load = true;
					break;
				}
			}
		}
		catch (Exception e)
		{
		}
	}

/*====================================================================
// 再生
// 引数	なし
// 戻値	なし
====================================================================*/
	void play()
	{
		try
		{
			if (player != null)
			{
				// Rewinding with looping off makes each call replay the clip from its start.
				player.setLooping(false);
				player.seekTo(0);

				// Values above 1.0f are capped, so 1.5f plays at 1.0f while the stored value stays
				// 1.5f.
				float temp = volume;
				if (volume > 1.0f)
					temp = 1.0f;

				if (Silent.getInstance().isSilent()) {
					player.setVolume(0, 0);
                } else {
					player.setVolume(temp, temp);
                }

				player.start();
			}
		}
		catch (Exception e)
		{
		}
	}

/*====================================================================
// 再生中チェック
// 引数	なし
// 戻値	boolean
====================================================================*/
	boolean isPlaying()
	{
		boolean check = false;
		// Any exception from MediaPlayer.isPlaying, such as one from a player in an invalid state,
		// is caught and reported as false.
		try
		{
			check = player == null ? false : player.isPlaying();
		}
		catch (Exception e)
		{
		}
		return check;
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
				// A stopped MediaPlayer must be prepared again before it can start, so prepare
				// follows stop.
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

			// Only a player created by load is freed, and player is cleared after the try even on
			// error.
			if (load)
			{
				load = false;
				player.release();
			}
		}
		catch (Exception e)
		{
		}
		player = null;
	}

/*====================================================================
// ボリューム設定
// 引数	vol
// 戻値	なし
====================================================================*/
	void setVolume(float volume)
	{
		// An unchanged value returns early without touching the player.
		if (this.volume != volume)
		{
			this.volume = volume;

			float temp = this.volume;
			if (this.volume > 1.0f)
				temp = 1.0f;

			if (player != null)
			{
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
		// Reapplies the stored, capped volume without checking Silent.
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
		// Applies the value uncapped and not stored, so getVolume is unaffected.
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
