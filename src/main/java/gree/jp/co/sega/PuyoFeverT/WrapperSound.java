/*
 * Records sound requests and plays them later. The sound_play_* and sound_stop_* methods only
 * store a pending index in bgm_temp, se_temp or voice_temp, where -999 means nothing is pending
 * and -1 means stop. exe() handles voice and BGM requests, but for BGM it only sets bgm_mode.
 * exe2() then either handles one pending sound effect or, on a call with no sound effect pending,
 * rebuilds the BGM player and starts it. Three SE players and three voice players allow up to
 * three overlapping sounds of each kind. The volume setters push their value to every existing
 * player of that kind.
 */
package gree.jp.co.sega.PuyoFeverT;

import android.app.Activity;
import android.util.Log;

class WrapperSound extends Object {

	/**
	 * Passed to each new player when exe() or exe2() rebuilds a slot.
	 */
	private Activity activity = null;
	/**
	 * Last BGM index accepted by sound_play_bgm. A stop resets it to -1 so the same index can be
	 * requested again.
	 */
	public int back_index = -1;
	/**
	 * Loop flag of the BGM last started in exe2(), reused by sound_restart().
	 */
	private boolean isBGMLoop = false;
	/**
	 * These stay -1 until the matching setter runs, and exe()/exe2() pass them to every freshly
	 * built player.
	 */
	private float volume_bgm = -1;
	private float volume_se = -1;
	private float volume_voice = -1;

	/**
	 * Field initializers run before this body, so each check sees null and all seven players are
	 * created here.
	 */
	WrapperSound(Activity ac) {
		activity = ac;
		if (bgm == null) { bgm = new SoundBGM(ac); }
		if (se == null) { se = new SoundSE(ac); }
		if (se2 == null) { se2 = new SoundSE(ac); }
		if (se3 == null) { se3 = new SoundSE(ac); }
		if (voice == null) { voice = new SoundVoice(ac); }
		if (voice2 == null) { voice2 = new SoundVoice(ac); }
		if (voice3 == null) { voice3 = new SoundVoice(ac); }
	}
	
	void createBGM() {
	}
	void createSE() {
	}
	void createVoice() {
	}
	
	boolean sound_isplay_bgm() {
		if (bgm == null) { return false; }
		// Reports true while a start is still pending in bgm_mode, before the player has actually
		// begun.
		return (bgm_mode != -1 || bgm.isPlaying());
	}

	boolean sound_isplay_voice() {
		if (voice == null) { return false; }
		return voice.isPlaying();
	}

	void sound_pause() {
		if (bgm != null) { bgm.pause(); }
	}
	
	void sound_restart() {
		if (bgm != null) { bgm.restart(isBGMLoop); }
	}

	/**
	 * Three interchangeable slots each for effects and voices let sounds overlap; a slot is
	 * replaced by a new player whenever it is reused.
	 */
	SoundBGM bgm = null;
	SoundSE se = null;
	SoundSE se2 = null;
	SoundSE se3 = null;
	SoundVoice voice = null;
	SoundVoice voice2 = null;
	SoundVoice voice3 = null;

	/**
	 * -999 marks no pending request, -1 a pending stop, and any other value an index to play.
	 */
	int bgm_temp  = -999;
	int se_temp  = -999;
	int voice_temp  = -999;
	boolean bgm_loop = false;
	boolean se_loop = false;
	/**
	 * Index last loaded into each slot. exe2() compares against these to skip reloading a sound
	 * that is already loaded.
	 */
	int back_bgm = -1;
	int back_se = -1;
	int back_se2 = -1;
	int back_se3 = -1;
	int back_voice = -1;
	/**
	 * -1 when idle; 0 once exe() has accepted a BGM start that exe2() still has to perform.
	 */
	int bgm_mode = -1;
	
	void sound_play_bgm(final int _index, final boolean loop) {
		
		// Repeating the current index is ignored, so calling this every frame with 3 does not
		// restart track 3.
		if (back_index != _index) {
			bgm_loop = loop;
			bgm_temp = _index;
			back_index = _index;
		}
	}
	void sound_bgm_reserve(int _index) {
	}	
	void sound_stop_bgm() {

		bgm_temp = -1;
		back_index = -1;
	}
	
	void sound_play_se(final int _index, final boolean loop) {
		
		// Only one request is held, so two calls before exe2() runs leave only the second to play.
		se_temp = _index;
		se_loop = loop;
	}
	void sound_stop_se() {
		se_temp = -1;
	}
	
	void sound_play_voice(final int _index) {
		voice_temp = _index;
	}
	void sound_stop_voice() {
		voice_temp = -1;
	}
	
	void setBGMVolume(float vol) {
		volume_bgm = vol;
		if (bgm != null) {
			bgm.setVolume(volume_bgm);
		}
	}
	void setBGMVolume2() {
		if (bgm != null) {
			bgm.setVolume();
		}
	}
	void setBGMVolume3(float vol) {
		if (bgm != null) {
			bgm.setVolume3(vol);
		}
	}
	
	void setSEVolume(float vol) {
		volume_se = vol;
		if (se != null) {
			se.setVolume(volume_se);
		}
		if (se2 != null) {
			se2.setVolume(volume_se);
		}
		if (se3 != null) {
			se3.setVolume(volume_se);
		}
	}
	void setSEVolume2() {
		if (se != null) {
			se.setVolume();
		}
		if (se2 != null) {
			se2.setVolume();
		}
		if (se3 != null) {
			se3.setVolume();
		}
	}
	void setSEVolume3(float vol) {
		if (se != null) {
			se.setVolume3(vol);
		}
		if (se2 != null) {
			se2.setVolume3(vol);
		}
		if (se3 != null) {
			se3.setVolume3(vol);
		}
	}

	void setVoiceVolume(float vol) {
		volume_voice = vol;
		if (voice != null) {
			voice.setVolume(volume_voice);
		}
		if (voice2 != null) {
			voice2.setVolume(volume_voice);
		}
		if (voice3 != null) {
			voice3.setVolume(volume_voice);
		}
	}
	void setVoiceVolume2() {
		if (voice != null) {
			voice.setVolume();
		}
		if (voice2 != null) {
			voice2.setVolume();
		}
		if (voice3 != null) {
			voice3.setVolume();
		}
	}
	void setVoiceVolume3(float vol) {
		if (voice != null) {
			voice.setVolume3(vol);
		}
		if (voice2 != null) {
			voice2.setVolume3(vol);
		}
		if (voice3 != null) {
			voice3.setVolume3(vol);
		}
	}
	

	void exe() {
		
		if (voice_temp != -999) {
			boolean _force = false;
			// Index 0 makes the new voice stop the other voice slots instead of overlapping them.
			if (voice_temp == 0) {
				_force = true;
			}
			if (voice_temp == -1) {
				if (voice != null) { if (voice.isPlaying()) { voice.stop(); } }
				if (voice2 != null) { if (voice2.isPlaying()) { voice2.stop(); } }
				if (voice3 != null) { if (voice3.isPlaying()) { voice3.stop(); } }
			} else {
				// Picks a free slot in order, but only once the earlier slots are busy. If voice
				// is idle, voice is used. If only voice plays, voice2 is used. If voice and voice2
				// play, voice3 is used. With all three playing, the request is dropped because
				// voice_temp is cleared below.
				if (voice != null && voice.isPlaying() &&
					voice2 != null && voice2.isPlaying() &&
					voice3 != null && !voice3.isPlaying() ) {
					if (_force) {
						voice.stop();
						voice2.stop();
					}
					voice3.release();
					voice3 = null;
					voice3 = new SoundVoice(activity);
					voice3.load(voice_temp);
					voice3.setVolume(volume_voice);
					voice3.play();
				} else if (voice != null && voice.isPlaying() &&
							voice2 != null && !voice2.isPlaying() ) {
					if (_force) {
						voice.stop();
						voice3.stop();
					}
					voice2.release();
					voice2 = null;
					voice2 = new SoundVoice(activity);
					voice2.load(voice_temp);
					voice2.setVolume(volume_voice);
					voice2.play();
				} else if (voice != null && !voice.isPlaying() ) {
					if (_force) {
						voice2.stop();
						voice3.stop();
					}
					voice.release();
					voice = null;
					voice = new SoundVoice(activity);
					voice.load(voice_temp);
					voice.setVolume(volume_voice);
					voice.play();
				}
			}
			voice_temp = -999;
		}
		
		if (bgm_temp != -999) {

			if (bgm_temp == -1) {
				if (bgm != null) {
					bgm.stop();
				}
				// a start still waiting for exe2() is dropped too
				bgm_mode = -1;
				back_bgm = -1;
				back_index = -1;
			} else {

				// With no BGM player, bgm_mode is left unchanged and the request is consumed
				// without effect.
				if (bgm != null) {
					// Only the index is recorded here; the player is rebuilt in exe2() from
					// back_bgm.
					if (back_bgm != bgm_temp) {
						back_bgm = bgm_temp;
						back_index = bgm_temp;
					}
					// actual playback is started in exe2()
					bgm_mode = 0;
				}
			}
		
			bgm_temp = -999;
		}
	}
	
	void nowBGMState() {
	}

	void nowSEState() {
	}
	void nowVoiceState() {
	}
	
	
	/**
	 * Each call handles at most one kind of work: a pending SE if there is one, otherwise a
	 * pending BGM start. A BGM start queued together with an SE therefore waits one more call.
	 */
	void exe2() {
		try {
			if (se_temp != -999) {

				if (se_temp == -1) {
					if (se != null) { se.stop(); }
					if (se2 != null) { se2.stop(); }
					if (se3 != null) { se3.stop(); }
					back_se = -1;
					back_se2 = -1;
					back_se3 = -1;
				} else {
					
					// Slot selection matches the voice logic in exe(); with all three slots busy
					// the effect is dropped.
					if (se != null && se.isPlaying() &&
						se2 != null && se2.isPlaying() &&
						se3 != null && !se3.isPlaying() ) {
						// When the slot already holds this index, the loaded player is replayed
						// without release and reload. For example, SE 5 played twice on an idle se
						// loads once and plays twice.
						if (back_se3 != se_temp) {
							back_se3 = se_temp;
							se3.release();
							se3 = null;
							se3 = new SoundSE(activity);
							se3.load(se_temp);
						}
							se3.setVolume(volume_se);
							se3.play();
					} else if (se != null && se.isPlaying() &&
								se2 != null && !se2.isPlaying() ) {
						if (back_se2 != se_temp) {
							back_se2 = se_temp;
							se2.release();
							se2 = null;
							se2 = new SoundSE(activity);
							se2.load(se_temp);
						}
							se2.setVolume(volume_se);
							se2.play();
					} else if (se != null && !se.isPlaying() ) {
						if (back_se != se_temp) {
							back_se = se_temp;
							se.release();
							se = null;
							se = new SoundSE(activity);
							se.load(se_temp);
						}
							se.setVolume(volume_se);
							se.play();
					}
					
				}
				se_temp = -999;
			} else {
				
				if (bgm_mode != -1) {
					if (bgm != null) {
						if (bgm.isPlaying()) {bgm.stop();}
						bgm.release();
						bgm = null;
						bgm = new SoundBGM(activity);
						bgm.load(back_bgm);
						bgm.setVolume(volume_bgm);
						bgm.play(bgm_loop);
						isBGMLoop = bgm_loop;
					}
					bgm_mode = -1;
				}
				
			}
		} catch (Exception ex) {
			// A failure before se_temp is reset leaves the request pending, so the next call tries
			// it again.
			Log.v("Game", "exe2 : " + ex);
		}
	}
}
