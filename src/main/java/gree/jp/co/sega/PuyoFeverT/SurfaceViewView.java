/*
 * A SurfaceView that runs its own loop thread at about 30 frames a second. Each frame reads touch
 * state from the key object, advances a screen state machine, draws into an off-screen Graphics
 * holding the 480x320 logical screen, copies that to the surface and steps the sound. Screens run
 * title, menu, story text, pre-stage dialogue, match, then the next stage or the continue screen,
 * then the ending and the score wait, with option and tutorial branches. setScreen switches the
 * state, key layout and BGM together. Frames, touch handling, surface callbacks and pause calls
 * all lock the view, so they never interleave; options and progress persist in a ten-byte save
 * file.
 */
package gree.jp.co.sega.PuyoFeverT;

import java.util.ArrayList;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * ゲーム画面: SurfaceView, its holder callback and the game loop thread. It creates and joins
 * every game part (input, sound, save data, the screens); the match itself lives in the marked
 * region. All drawing goes to the 480x320 logical screen of graphics, centred on the surface.
 */
class SurfaceViewView extends SurfaceView implements SurfaceHolder.Callback, Runnable {

	/**
	 * Owning activity: setScreen asks it for layout 1 during a match and 0 otherwise, and endRun
	 * hands it the run's score.
	 */
	PuyoFeverT_GREE activity = null;
	KeyBird key = null;
	Graphics graphics = null;
	WrapperSound wSound = null;
	Util util = Util.getInstance();
	/** 0: タッチボタン, 1: フリック */
	int controlMode = 0;

	/**
	 * While true, frame() skips update, drawing and the surface copy, but still advances key state
	 * and runs the sound step.
	 */
	boolean resume_flag = false;
	/** ダイアログが開いた / 閉じるのを待っている */
	boolean open = false;
	/**
	 * Set by endRun; the wait screen leaves for the title only once this turns false again.
	 */
	boolean close = false;
	/** falseにするとループスレッドが止まる (tests then step frame() themselves) */
	volatile boolean loop = true;
	/**
	 * Started at the end of the constructor and stopped by clearing loop.
	 */
	Thread thread = null;

	// 画面
	static final int ST_TITLE = 0;
	/**
	 * Screen numbers double as indices into BGM_OF, so a new screen needs an entry there as well.
	 */
	static final int ST_MENU = 1;
	static final int ST_OPTION = 2;
	static final int ST_STORY = 3;
	static final int ST_MANZAI = 4;
	static final int ST_MATCH = 5;
	static final int ST_CONTINUE = 6;
	static final int ST_ENDING = 7;
	static final int ST_TUTORIAL = 8;
	static final int ST_PAUSE = 9;
	static final int ST_WAIT = 10;
	/** 画面ごとのBGM (SoundBGMのBGM_LIST番号, -1は変えない) */
	private static final int[] BGM_OF = { 0, 1, 1, 8, 8, -1, 11, 7, 1, -1, -1 };
	private static final int SE_OK = 22;
	private static final int SE_CANCEL = 23;
	private static final int VOICE_START = 3;

	/**
	 * Current screen, changed through setScreen except for pausing, which sets and restores it
	 * directly so count, key layout and BGM are left as they were.
	 */
	int state = ST_TITLE;
	/**
	 * Screen that the pause screen's continue button returns to.
	 */
	private int pauseBack = ST_TITLE;
	/**
	 * Records whether BGM was playing at pause time, so IntoGamePause restarts only music that was
	 * running.
	 */
	private boolean bgmPaused = false;
	/**
	 * Frames since the last setScreen; the title screen blinks its prompt from it.
	 */
	private int count = 0;

	// オプションと記録 (save.dat: 音, 音量, 操作, 各難易度の到達面, ベストスコア)
	private static final String SAVE = "save.dat";
	/**
	 * Byte layout: 0 sound flag, 1 volume, 2 control mode, 3 to 5 stages reached per difficulty, 6
	 * to 9 best score most significant byte first.
	 */
	private static final int SAVE_LEN = 10;
	boolean sound = true;
	int volume = 4;
	/**
	 * Stages cleared per difficulty; a value equal to that difficulty's STAGE_ART row length shows
	 * it as cleared on the menu.
	 */
	int[] progress = new int[3];
	int best = 0;

	// ストーリー
	int level = 0;
	/**
	 * Zero-based index into STAGE_ART[level]; the dialogue file numbers its sections from 1, so
	 * stage 0 reads section 1.
	 */
	int stage = 0;
	/**
	 * Sum of the player's match scores over the current run, kept across continues.
	 */
	int points = 0;
	private static final String[] LEVEL_NAME = { "easy", "normal", "hard" };
	/**
	 * Row lengths (3, 8 and 9) are also the number of stages per difficulty: the run goes to the
	 * ending once stage reaches them.
	 */
	private static final int[][] STAGE_ART = {
		{ R.drawable.m_1_1, R.drawable.m_1_2, R.drawable.m_1_3 },
		{ R.drawable.m_2_1, R.drawable.m_2_2, R.drawable.m_2_3, R.drawable.m_2_4,
		  R.drawable.m_2_5, R.drawable.m_2_6, R.drawable.m_2_7, R.drawable.m_2_8 },
		{ R.drawable.m_3_1, R.drawable.m_3_2, R.drawable.m_3_3, R.drawable.m_3_4, R.drawable.m_3_5,
		  R.drawable.m_3_6, R.drawable.m_3_7, R.drawable.m_3_8, R.drawable.m_3_9 },
	};
	/**
	 * Speaker portraits; a page's speaker number is taken modulo 3 to pick one.
	 */
	private static final int[] CHR = { R.drawable.chr_0, R.drawable.chr_1, R.drawable.chr_2 };
	/**
	 * Ending backgrounds, picked by a page's section number modulo the array length; TU below
	 * works the same for the tutorial.
	 */
	private static final int[] ED = { R.drawable.ed_a0, R.drawable.ed_a1, R.drawable.ed_a2, R.drawable.ed_a3,
		R.drawable.ed_r0, R.drawable.ed_r1, R.drawable.ed_r2, R.drawable.ed_r3 };
	private static final int[] TU = { R.drawable.tu0, R.drawable.tu1, R.drawable.tu2, R.drawable.tu3,
		R.drawable.tu4, R.drawable.tu5, R.drawable.tu6, R.drawable.tu7, R.drawable.tu8 };

	/** テキストのページ: 行と {区切り番号, 話者} */
	final ArrayList<String[]> pages = new ArrayList<String[]>();
	/**
	 * Parallel to pages: entry i holds the section and speaker in force when page i was closed.
	 */
	final ArrayList<int[]> pageInfo = new ArrayList<int[]>();
	/**
	 * Index of the page on show; a value at or past pages.size() means the text is finished.
	 */
	int page = 0;

	// キー配置 (中心x, 中心y, 半径x, 半径y) と表示名
	private static final float[] MENU_KEY = { 100, 150, 60, 26, 240, 150, 60, 26, 380, 150, 60, 26,
		150, 240, 80, 26, 330, 240, 80, 26 };
	/**
	 * The label count decides how many of MENU_KEY's four-float groups drawKeys draws.
	 */
	private static final String[] MENU_LABEL = { "かんたん", "ふつう", "むずかしい", "チュートリアル", "オプション" };
	/**
	 * Option keys in order: sound toggle, volume down, volume up, control mode, back; update's
	 * ST_OPTION branch uses the same indices.
	 */
	private static final float[] OPT_KEY = { 300, 90, 60, 22, 230, 160, 22, 22, 440, 160, 22, 22,
		300, 230, 60, 22, 420, 292, 50, 20 };
	/**
	 * Continue and quit buttons, indices 0 and 1 for hit().
	 */
	private static final float[] CONT_KEY = { 150, 230, 70, 26, 330, 230, 70, 26 };
	private static final String[] CONT_LABEL = { "つづける", "やめる" };
	/** ポーズ画面のつづけるボタン (左, 上, 幅, 高さ); 試合のキーを残すためキー番号は使わない */
	private static final RectF PAUSE_RECT = new RectF(140, 190, 200, 60);

	private SurfaceHolder holder = null;
	/**
	 * True between surface creation and destruction; frame() copies to the holder only while it is
	 * set, and otherwise keeps updating and drawing off screen.
	 */
	private boolean surface = false;
	/**
	 * The logical screen rectangle shared with the key object.
	 */
	private final RectF window = new RectF(0, 0, 480, 320);
	private final CloudEffect cloud = new CloudEffect();
	/**
	 * Decoded bitmaps keyed by resource id; each image is decoded once and kept for the life of
	 * the view.
	 */
	private final SparseArray<Bitmap> images = new SparseArray<Bitmap>();

	/**
	 * Order matters: util needs the activity and resources before anything loads, and sound must
	 * exist before load() and applyVolume(). setScreen(ST_TITLE), which plays BGM and calls the
	 * activity, runs before the loop thread starts, so the first frame sees a complete state.
	 */
	SurfaceViewView(PuyoFeverT_GREE ac) {
		super(ac);
		activity = ac;
		holder = getHolder();
		holder.addCallback(this);
		util.setActivity(ac);
		util.setResources(ac.getResources());
		util.setRandomSeed();
		graphics = new Graphics(480, 320, 0, 0);
		key = new KeyBird(window, 0, 0);
		new EAGLView(window, key, 0, 0);

		// サウンド
		wSound = new WrapperSound(ac);
		// The sound wrapper is registered with the SoundClass singleton before it is started.
		SoundClass.getInstance().setSound(wSound);
		SoundClass.getInstance().start();

		load();
		applyVolume();
		// Starts the title screen's cloud animation, which update advances with calc() and draw
		// paints.
		cloud.set(true);
		setScreen(ST_TITLE);

		thread = new Thread(this);
		thread.start();
	}

	public synchronized void surfaceCreated(SurfaceHolder h) {
		surface = true;
	}

	/** 480x320を画面の中央に置く */
	public synchronized void surfaceChanged(SurfaceHolder h, int format, int w, int hh) {
		// Centres the logical screen: an 800x480 surface gives ox=160, oy=80, while a surface
		// narrower than 480 or shorter than 320 gets offset 0 on that axis.
		int ox = Math.max(0, (w - 480) / 2);
		int oy = Math.max(0, (hh - 320) / 2);
		// The buffer is rebuilt only when the offset changes, so repeated calls with the same size
		// keep the current one.
		if (ox != graphics.ox || oy != graphics.oy) {
			graphics = new Graphics(480 + ox * 2, 320 + oy * 2, 0, 0);
			// 480x320の外は黒のまま
			graphics.setColor(0x64000000);
			graphics.fillRect(0, 0, 480 + ox * 2, 320 + oy * 2);
			// After this, drawing at logical coordinates lands inside the centred area;
			// onTouchEvent subtracts the same ox and oy from touches.
			graphics.setOrigin(ox, oy);
		}
		surface = true;
	}

	public synchronized void surfaceDestroyed(SurfaceHolder h) {
		surface = false;
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Not synchronized; the volatile flag ends run() after the frame in progress.
		loop = false;
	}

	/** ゲームループ: 一定のフレームレート (30fps) */
	public void run() {
		while (loop) {
			// Frame time is measured and the rest of a 33 ms slot is slept; a frame that takes 40
			// ms gives s=-7 and still sleeps 1 ms.
			long t = System.currentTimeMillis();
			frame();
			long s = 33 - (System.currentTimeMillis() - t);
			try {
				Thread.sleep(s > 1 ? s : 1);
			} catch (Exception e) {
			}
		}
	}

	/** 1フレーム: 入力, 更新, 描画, 画面への転送, サウンド */
	synchronized void frame() {
		// Advanced once per frame, before update() reads the presses, and even while resume_flag
		// holds.
		key.addKeyState();
		if (!resume_flag) {
			update();
			graphics.setAlpha(100);
			draw(graphics);
			if (surface) {
				graphics.lock(holder);
				graphics.unlock(true);
			}
		}
		// The sound step runs every frame, paused or not.
		wSound.exe();
		count++;
	}

	/** 一時停止: 進行とBGMを止め, ポーズ画面へ (スコア送信の待ち中は画面を変えない) */
	synchronized void InitGamePause(int mode) {
		// The play check comes before sound_pause, so it records the music as it was before the
		// pause.
		if (wSound.sound_isplay_bgm()) {
			bgmPaused = true;
		}
		wSound.sound_pause();
		// A second pause keeps the first pauseBack. Pausing during ST_WAIT leaves that screen in
		// place, so the score wait can still end through close.
		if (state != ST_PAUSE && state != ST_WAIT) {
			pauseBack = state;
			state = ST_PAUSE;
		}
	}

	/** 復帰: BGMと音量を戻す (ゲームはポーズ画面のつづけるで再開) */
	synchronized void IntoGamePause() {
		// Volume is applied again on resume, then only music that was playing before is restarted.
		applyVolume();
		if (bgmPaused) {
			wSound.sound_restart();
		}
		bgmPaused = false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		// Masked action, so POINTER_DOWN and POINTER_UP are seen without the pointer index bits.
		int a = e.getActionMasked();
		synchronized (this) {
			for (int i = 0; i < e.getPointerCount(); i++) {
				// KeyBird's slots close up like the pointer indices do, so a slot is a pointer's index
				if (i > 3) {
					continue;
				}
				// Moves from surface pixels to the logical screen by the origin that
				// surfaceChanged set.
				PointF p = new PointF(e.getX(i) - graphics.ox, e.getY(i) - graphics.oy);
				// On POINTER_DOWN and POINTER_UP only the pointer the action names is pressed or
				// released, and other pointers in that event are left alone; UP and CANCEL release
				// every pointer, and MOVE updates all of them.
				boolean self = i == e.getActionIndex();
				if ((a == MotionEvent.ACTION_DOWN || a == MotionEvent.ACTION_POINTER_DOWN) && self) {
					key.pressKey(p, i);
				} else if (a == MotionEvent.ACTION_UP || a == MotionEvent.ACTION_CANCEL
						|| (a == MotionEvent.ACTION_POINTER_UP && self)) {
					key.releaseKey(p, i);
				} else if (a == MotionEvent.ACTION_MOVE) {
					key.pushingKey(p, i);
				}
			}
		}
		// The event is always consumed, so the later moves and ups of the gesture keep arriving.
		return true;
	}

	/** 画像 (密度で拡大しない) */
	Bitmap img(int id) {
		Bitmap b = images.get(id);
		if (b == null) {
			BitmapFactory.Options o = new BitmapFactory.Options();
			// Without density scaling, bitmap pixel sizes match the 480x320 logical coordinates
			// used for drawing.
			o.inScaled = false;
			b = BitmapFactory.decodeResource(getResources(), id, o);
			images.put(id, b);
		}
		return b;
	}

	// ---------------------------------------------------------------- オプションと記録

	private void load() {
		// Reads SAVE_LEN bytes; the fields below follow the layout noted at SAVE_LEN.
		byte[] d = util.loadData(SAVE, SAVE_LEN);
		// 無い・短いファイルは既定値のまま
		if (d == null || d.length < SAVE_LEN) {
			return;
		}
		sound = d[0] != 0;
		volume = d[1];
		controlMode = d[2];
		for (int i = 0; i < 3; i++) {
			progress[i] = d[3 + i];
		}
		// Rebuilds best from four bytes, high first: bytes 0, 0, 1, 44 give 1*256 + 44 = 300;
		// masking with 0xFF keeps sign bits of the single bytes out.
		best = (d[6] & 0xFF) << 24 | (d[7] & 0xFF) << 16 | (d[8] & 0xFF) << 8 | (d[9] & 0xFF);
	}

	private void save() {
		// Mirrors load(): each small value is cut to its low byte, and best is split high byte
		// first.
		byte[] d = { (byte) (sound ? 1 : 0), (byte) volume, (byte) controlMode,
			(byte) progress[0], (byte) progress[1], (byte) progress[2],
			(byte) (best >> 24), (byte) (best >> 16), (byte) (best >> 8), (byte) best };
		util.saveDataChar(d, d.length, SAVE);
	}

	/** 音のON/OFF (Silent) と3つの音量 */
	private void applyVolume() {
		Silent.getInstance().setSilent(!sound);
		// Volume steps 0 to 5 map to 0.0 to 1.0, for example 4 gives 0.8, and the same level goes
		// to BGM, effects and voice.
		float v = volume / 5.0f;
		wSound.setBGMVolume(v);
		wSound.setSEVolume(v);
		wSound.setVoiceVolume(v);
		// With sound off, every channel is also set to zero through the *Volume3 setters on top of
		// the Silent flag.
		if (sound) {
			wSound.setBGMVolume2();
			wSound.setSEVolume2();
			wSound.setVoiceVolume2();
		} else {
			wSound.setBGMVolume3(0);
			wSound.setSEVolume3(0);
			wSound.setVoiceVolume3(0);
		}
	}

	// ---------------------------------------------------------------- 画面

	private void setScreen(int s) {
		state = s;
		// Each screen starts its frame count from zero.
		count = 0;
		activity.setLayout(s == ST_MATCH ? 1 : 0);
		// Only the menu, option and continue screens have keys; any other screen passes null,
		// which moves every slot off screen.
		setKeys(s == ST_MENU ? MENU_KEY : s == ST_OPTION ? OPT_KEY : s == ST_CONTINUE ? CONT_KEY : null);
		// Story and dialogue BGM also depend on difficulty: level 0 or 1 adds 0 to 8, level 2 adds
		// 1 and plays 9.
		int b = BGM_OF[s];
		if (s == ST_STORY || s == ST_MANZAI) {
			b += level / 2;
		}
		// A -1 entry, used by the match, pause and wait screens, leaves the current music alone.
		if (b >= 0) {
			wSound.sound_play_bgm(b, true);
		}
	}

	/** キーを置く; 使わないキーは画面の外へ (画面のどこに触れても K_FI) */
	private void setKeys(float[] k) {
		// Nine key slots take groups of four floats: CONT_KEY's 8 floats switch on slots 0 and 1,
		// and slots 2 to 8 go far off screen.
		for (int i = 0; i < 9; i++) {
			boolean on = k != null && i * 4 < k.length;
			key.setKeyOvalPos(i, on ? new RectF(k[i * 4], k[i * 4 + 1], k[i * 4 + 2], k[i * 4 + 3])
					: new RectF(-1000, -1000, 1, 1));
			// Slot i reports bit 2<<i, so slot 0 is 2 and slot 1 is 4; hit() and drawKeys test the
			// same bits, and the match's K_LEFT to K_DROP equal those of slots 0 to 3.
			key.setKeyPass(i, 2 << i);
		}
	}

	/** 押されたキーの番号 (無ければ-1) */
	private int hit(int p, int n) {
		// Returns the lowest pressed slot below n: p=6 (slots 0 and 1) gives 0, and presses on
		// slots n and above are ignored.
		for (int i = 0; i < n; i++) {
			if ((p & (2 << i)) != 0) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * テキストをページに分ける: "#n" は区切り (面, 絵, ページの番号), "@n" は話者 (chr_n),
	 * 空行で改ページ. sec >= 0 ならその区切りのページだけ.
	 */
	void loadText(String name, int sec) {
		// State is cleared first, so a missing text leaves no pages and nextPage reports the end
		// at once.
		pages.clear();
		pageInfo.clear();
		page = 0;
		String t = util.getResourceText(name);
		if (t == null) {
			return;
		}
		int s = 0, spk = 0;
		ArrayList<String> cur = new ArrayList<String>();
		for (String l : (t + "\n").split("\n")) {
			l = l.trim();
			// A blank line, a '#' section line or an '@' speaker line closes the current page. The
			// page is tagged with the section and speaker in force before that line, so "@1, A,
			// @2, B" gives page A with speaker 1 and page B with speaker 2.
			if (l.length() == 0 || l.charAt(0) == '#' || l.charAt(0) == '@') {
				if (cur.size() > 0 && (sec < 0 || s == sec)) {
					pages.add(cur.toArray(new String[0]));
					pageInfo.add(new int[] { s, spk });
				}
				cur.clear();
				if (l.length() > 0 && l.charAt(0) == '#') {
					// Marker lines must hold only digits after the sign, or parseInt throws.
					s = Integer.parseInt(l.substring(1));
				} else if (l.length() > 0) {
					spk = Integer.parseInt(l.substring(1));
				}
			} else {
				cur.add(l);
			}
		}
		// The last page has no closing line, so it is flushed here under the same section filter.
		if (cur.size() > 0 && (sec < 0 || s == sec)) {
			pages.add(cur.toArray(new String[0]));
			pageInfo.add(new int[] { s, spk });
		}
	}

	/** タッチで次のページ; 最後のページを過ぎたらtrue */
	private boolean nextPage(int p) {
		// Any press turns one page and plays the confirm sound.
		if (p != 0) {
			wSound.sound_play_se(SE_OK, false);
			page++;
		}
		// Also true at once when there are no pages.
		return page >= pages.size();
	}

	private void startStory(int l) {
		level = l;
		stage = 0;
		points = 0;
		loadText(LEVEL_NAME[l] + "_story.txt", -1);
		setScreen(ST_STORY);
	}

	/** 面の前の会話 */
	private void startStage() {
		// Only the section for this stage (stage + 1) is kept, so each stage gets its own
		// dialogue.
		loadText(LEVEL_NAME[level] + "_manzai.txt", stage + 1);
		setScreen(ST_MANZAI);
	}

	private void startMatch() {
		setScreen(ST_MATCH);
		// setScreen comes first so the match layout and BGM are set before the board is reset.
		wSound.sound_play_voice(VOICE_START);
		initMatch(level, stage);
	}

	/** ランの終わり: 記録してスコアを送り, ダイアログが閉じるのを待つ */
	private void endRun() {
		// Best and progress are saved before the score goes out, and open and close are set before
		// sendScore so the wait screen sees them from its first frame.
		if (points > best) {
			best = points;
		}
		save();
		open = false;
		close = true;
		activity.sendScore(activity, points);
		setScreen(ST_WAIT);
	}

	private void update() {
		// Read once per frame; every screen below acts on this one value.
		int p = key.getPressed();
		int i;
		switch (state) {
		case ST_TITLE:
			cloud.calc();
			// Any touch on the title goes to the menu.
			if (p != 0) {
				wSound.sound_play_se(SE_OK, false);
				setScreen(ST_MENU);
			}
			break;
		case ST_MENU:
			i = hit(p, 5);
			if (i >= 0) {
				wSound.sound_play_se(SE_OK, false);
			}
			// Keys 0 to 2 are the difficulties and index LEVEL_NAME directly.
			if (i >= 0 && i < 3) {
				startStory(i);
			} else if (i == 3) {
				loadText("tutorial.txt", -1);
				setScreen(ST_TUTORIAL);
			} else if (i == 4) {
				setScreen(ST_OPTION);
			}
			break;
		case ST_OPTION:
			i = hit(p, 5);
			if (i == 0) {
				sound = !sound;
			} else if (i == 1 && volume > 0) {
				volume--;
			} else if (i == 2 && volume < 5) {
				volume++;
			} else if (i == 3) {
				controlMode ^= 1;
			} else if (i == 4) {
				// Option changes are written to the save file only when leaving through this key.
				save();
				setScreen(ST_MENU);
			}
			// Keys 0 to 2 change sound or volume and are applied at once; the control mode needs
			// no sound change.
			if (i >= 0 && i < 3) {
				applyVolume();
			}
			if (i >= 0) {
				wSound.sound_play_se(i == 4 ? SE_CANCEL : SE_OK, false);
			}
			break;
		case ST_STORY:
			if (nextPage(p)) {
				startStage();
			}
			break;
		case ST_MANZAI:
			if (nextPage(p)) {
				startMatch();
			}
			break;
		case ST_MATCH:
			// updateMatch returns 0 while playing, then 1 for a win or 2 for a loss once the end
			// pause is over.
			i = updateMatch();
			if (i == 1) {
				points += matchScore();
				stage++;
				// progress keeps the furthest stage reached, and the file is written only when it
				// grows.
				if (stage > progress[level]) {
					progress[level] = stage;
					save();
				}
				// Past the last stage of this difficulty the ending text takes over; otherwise the
				// next stage's dialogue starts.
				if (stage >= STAGE_ART[level].length) {
					loadText(LEVEL_NAME[level] + "_ending.txt", -1);
					setScreen(ST_ENDING);
				} else {
					startStage();
				}
			} else if (i == 2) {
				// A loss offers a continue; points are kept and a continue replays the same stage
				// without dialogue.
				setScreen(ST_CONTINUE);
			}
			break;
		case ST_CONTINUE:
			i = hit(p, 2);
			if (i == 0) {
				wSound.sound_play_se(SE_OK, false);
				startMatch();
			} else if (i == 1) {
				wSound.sound_play_se(SE_CANCEL, false);
				endRun();
			}
			break;
		case ST_ENDING:
			if (nextPage(p)) {
				endRun();
			}
			break;
		case ST_TUTORIAL:
			if (nextPage(p)) {
				setScreen(ST_TITLE);
			}
			break;
		case ST_PAUSE:
			// Only a press on slot 0 inside the button resumes, and state is restored without
			// setScreen, so the match, its keys and count go on unchanged.
			if (p != 0 && util.isInRect(key.getPoint(0), PAUSE_RECT)) {
				wSound.sound_play_se(SE_OK, false);
				state = pauseBack;
			}
			break;
		case ST_WAIT:
			// The wait lasts until close is cleared.
			if (!close) {
				setScreen(ST_TITLE);
			}
			break;
		}
	}

	// ---------------------------------------------------------------- 描画

	private void draw(Graphics g) {
		// Centre anchor for images placed by their middle.
		int c = g.HCENTER | g.VCENTER;
		switch (state) {
		case ST_TITLE:
			g.drawImage(img(R.drawable.ttlbg), 0, 0);
			cloud.drawImage(g, img(R.drawable.cloud));
			g.drawImage(img(R.drawable.title), 240, 110, c);
			// count/15 % 2 swaps the prompt image every 15 frames, about half a second at 30 fps.
			g.drawImage(img((count / 15) % 2 == 0 ? R.drawable.ttlz0 : R.drawable.ttlz1), 240, 240, c);
			g.drawImage(img(R.drawable.ttlz), 0, 296);
			break;
		case ST_MENU:
			g.drawImage(img(R.drawable.menubg), 0, 0);
			g.drawImage(img(R.drawable.rank_bg), 240, 70, c);
			g.setFont(g.FONT_SMALL);
			g.setColor(0x64000000);
			g.drawString("ベスト " + best, 248, 62, g.HCENTER);
			for (int i = 0; i < 3; i++) {
				// A difficulty whose progress reached its stage count shows a cleared mark under
				// its button.
				if (progress[i] >= STAGE_ART[i].length) {
					g.drawString("クリア", MENU_KEY[i * 4] + 8, 180, g.HCENTER);
				}
			}
			drawKeys(g, MENU_KEY, MENU_LABEL);
			break;
		case ST_OPTION:
			g.drawImage(img(R.drawable.op_bg), 0, 0);
			g.setFont(g.FONT_SMALL);
			g.setColor(0x64000000);
			g.drawString("サウンド", 30, 82);
			g.drawString("おんりょう", 30, 152);
			g.drawString("そうさ", 30, 222);
			for (int i = 0; i < 5; i++) {
				// Volume bars: with volume 3, three bars are drawn at alpha 100 and two at 25.
				g.setAlpha(i < volume ? 100 : 25);
				g.drawImage(img(R.drawable.volume), 262 + i * 30, 148);
			}
			g.setAlpha(100);
			g.drawImage(img(controlMode == 0 ? R.drawable.op1_bg : R.drawable.op2_bg), 370, 205);
			// Labels are rebuilt each frame so they show the current sound and control settings.
			drawKeys(g, OPT_KEY, new String[] { sound ? "ON" : "OFF", "-", "+",
				controlMode == 0 ? "タッチ" : "フリック", "もどる" });
			break;
		case ST_STORY:
			g.setColor(0x64000000);
			g.fillRect(0, 0, 480, 320);
			g.setColor(0x64FFFFFF);
			drawPage(g, 40, 90);
			break;
		case ST_MANZAI:
			// stage is in range here, since update sends the run to the ending once it reaches the
			// row length.
			g.drawImage(img(STAGE_ART[level][stage]), 0, 0);
			g.drawImage(img(CHR[0]), 10, 40);
			// Speaker 0 shows only the left portrait; a speaker above 0 adds a right portrait
			// picked modulo 3.
			if (page < pages.size() && pageInfo.get(page)[1] > 0) {
				g.drawImage(img(CHR[pageInfo.get(page)[1] % 3]), 350, 40);
			}
			g.drawImage(img(R.drawable.stage_no), 180, 40);
			g.setFont(g.FONT_MEDIUM);
			g.setColor(0x64FFFFFF);
			// Stage numbers are shown from 1.
			g.drawString("" + (stage + 1), 270, 46);
			drawBox(g);
			break;
		case ST_MATCH:
			drawMatch(g);
			break;
		case ST_CONTINUE:
			g.drawImage(img(R.drawable.continue_), 0, 0);
			g.setFont(g.FONT_MEDIUM);
			g.setColor(0x64FFFFFF);
			g.drawString("つづける？", 250, 120, g.HCENTER);
			drawKeys(g, CONT_KEY, CONT_LABEL);
			break;
		case ST_ENDING:
			if (page < pages.size()) {
				// Ending art follows the section number of the page on show, modulo 8.
				g.drawImage(img(ED[pageInfo.get(page)[0] % ED.length]), 0, 0);
			}
			drawBox(g);
			break;
		case ST_TUTORIAL:
			if (page < pages.size()) {
				g.drawImage(img(TU[pageInfo.get(page)[0] % TU.length]), 0, 0);
			}
			g.drawImage(img(R.drawable.tut), 0, 240);
			g.setColor(0x64000000);
			drawPage(g, 16, 248);
			break;
		case ST_PAUSE:
			g.drawImage(img(R.drawable.pause), 0, 0);
			g.drawImage(img(R.drawable.pause_continue), 240, 220, c);
			break;
		case ST_WAIT:
			g.drawImage(img(R.drawable.menubg), 0, 0);
			// ダイアログが開くまで
			if (!open) {
				g.drawImage(img(R.drawable.nowloading), 240, 160, c);
			}
			break;
		}
		// Alpha is reset so the next frame starts opaque.
		g.setAlpha(100);
	}

	/** 画面下の文字枠と今のページ */
	private void drawBox(Graphics g) {
		// Dark band over the bottom 80 rows, with the page drawn on top in white.
		g.setColor(0x46000000);
		g.fillRect(0, 240, 480, 80);
		g.setColor(0x64FFFFFF);
		drawPage(g, 16, 248);
	}

	private void drawPage(Graphics g, int x, int y) {
		if (page < pages.size()) {
			g.setFont(g.FONT_SMALL);
			String[] l = pages.get(page);
			for (int i = 0; i < l.length; i++) {
				// Lines go 22 px apart from the given top-left.
				g.drawString(l[i], x, y + i * 22);
			}
		}
	}

	/** ボタン: 押している間は色が変わる */
	private void drawKeys(Graphics g, float[] k, String[] label) {
		// getState gives the keys held now, not this frame's presses, so a button stays
		// highlighted while a finger is on it.
		int st = key.getState();
		g.setFont(g.FONT_SMALL);
		for (int i = 0; i < label.length; i++) {
			g.setColor((st & (2 << i)) != 0 ? 0x64FFD700 : 0x64FFFFFF);
			// Converts centre and radii to a rectangle: the first menu key 100,150 with radii
			// 60,26 fills 40,124, 120 wide and 52 high.
			g.fillRect((int) (k[i * 4] - k[i * 4 + 2]), (int) (k[i * 4 + 1] - k[i * 4 + 3]),
					(int) (k[i * 4 + 2] * 2), (int) (k[i * 4 + 3] * 2));
			g.setColor(0x64000000);
			g.drawString(label[i], k[i * 4] + 8, k[i * 4 + 1] - 8, g.HCENTER);
		}
		g.setAlpha(100);
	}

	// ==== MATCH BEGIN ====
	// 対戦 (match): side 0 is the player (left field), side 1 the computer (right field).
	// A field is 6 columns by 13 rows; row 0 is hidden above the 12 visible rows, and a piece
	// left in it once everything has settled vanishes. Colours 1-5 are pieces, 6 is garbage.
	static final int FW = 6, FH = 13, CELL = 22, FY = 40, FALL = 20, SHRINK = 12;
	/**
	 * FEVER_MAX cancels fill the fever gauge, fever lasts FEVER_TIME frames (15 s at 30 fps), and
	 * the result shows for END_TIME frames.
	 */
	static final int FEVER_MAX = 7, FEVER_TIME = 450, END_TIME = 90;
	/**
	 * These equal the key pass bits of slots 0 to 3 (2<<i), so touch button i sends K_LEFT,
	 * K_RIGHT, K_ROT or K_DROP.
	 */
	static final int K_LEFT = 2, K_RIGHT = 4, K_ROT = 8, K_DROP = 16;
	static final int K_LF = 0x2000, K_RT = 0x4000, K_DW = 0x8000, K_FI = 0x10000;
	/** child offset per rotation: 0 above, 1 right, 2 below, 3 left */
	static final int[] DX = { 0, 1, 0, -1 }, DY = { -1, 0, 1, 0 };
	/**
	 * Per difficulty: frames before the computer's first move after a spawn, and frames between
	 * later moves.
	 */
	static final int[] AI_WAIT = { 40, 20, 8 }, AI_STEP = { 12, 6, 2 };
	/** SoundSE numbers: landing, turn, garbage, fever, first chain link (se06; later links the next ones), win, loss */
	static final int SE_LAND = 24, SE_TURN = 25, SE_GARBAGE = 26, SE_FEVER = 38, SE_CHAIN = 27, SE_WIN = 20, SE_LOSE = 21;
	/** BGM_LIST numbers: taisen1 (taisen2, taisen3 by level), pinch, fever */
	static final int BGM_MATCH = 2, BGM_PINCH = 5, BGM_FEVER = 6, PINCH_ROWS = 10;
	/** SoundVoice numbers: the player's first chain voice (voice00), the computer's (ch07vo00), win, loss */
	static final int VO_CHAIN = 3, VO_CHAIN_COM = 14, VO_WIN = 8, VO_LOSE = 9;
	/**
	 * Left pixel edge of each side's field.
	 */
	final int[] fx = { 30, 318 };
	/**
	 * fld[side][column][row] holds 0 for empty, 1 to 5 for colours and 6 for garbage.
	 */
	int[][][] fld = new int[2][FW][FH];
	/**
	 * Per-cell animation: cnt is the pixel offset above the cell while dropping, and erase with
	 * shrink drives the vanish.
	 */
	PieceState[][][] ps = new PieceState[2][FW][FH];
	/**
	 * Ring of pop effects per side; hpi is the next slot, and the oldest is reused once all FW*FH
	 * are taken.
	 */
	HajikePuyo[][] hp = new HajikePuyo[2][FW * FH];
	ChainState[] cs = new ChainState[2];
	RensaSetting[] rs = new RensaSetting[2];
	AttackEffect[] ae = new AttackEffect[2];
	GraphSetting[] gs = new GraphSetting[2];
	wrapperDatas[] btn = new wrapperDatas[4];
	GameRefleshSetting ref = new GameRefleshSetting();
	/** 0 next pair, 1 pair falling, 2 pieces settling, 3 pieces vanishing, 4 match over */
	int[] phase = new int[2];
	/**
	 * px, py place pair[0]; pair[1] sits at px+DX[rot], py+DY[rot].
	 */
	int[] px = new int[2], py = new int[2], rot = new int[2], fallCnt = new int[2], vanish = new int[2];
	int[][] pair = new int[2][2], next = new int[2][2];
	/**
	 * chain counts links in the current chain, carry holds points below one garbage, pending is
	 * garbage due to fall on this side, and send is garbage held back until this side's chain
	 * ends.
	 */
	int[] chain = new int[2], score = new int[2], carry = new int[2], pending = new int[2], send = new int[2];
	/**
	 * fever counts cancels toward FEVER_MAX; feverTime is the frames of fever left.
	 */
	int[] fever = new int[2], feverTime = new int[2], hpi = new int[2];
	/**
	 * Lets pending garbage fall only once before each new pair.
	 */
	boolean[] garbageDone = new boolean[2];
	/**
	 * result is 0 while playing, 1 when the player wins and 2 when the computer wins.
	 */
	int matchLevel, matchStage, result, endCnt, flick, aiX, aiR, aiWait, backMode = -1;
	private Graphics back = null;
	private PointF pt = new PointF();

	/**
	 * Fresh state objects are made for both sides each match, so nothing carries over from a
	 * previous one.
	 */
	void initMatch(int level, int stage) {
		matchLevel = level;
		matchStage = stage;
		result = endCnt = flick = 0;
		for (int s = 0; s < 2; s++) {
			for (int x = 0; x < FW; x++) {
				for (int y = 0; y < FH; y++) {
					fld[s][x][y] = 0;
					ps[s][x][y] = new PieceState();
				}
			}
			for (int i = 0; i < FW * FH; i++) hp[s][i] = new HajikePuyo();
			cs[s] = new ChainState();
			rs[s] = new RensaSetting();
			ae[s] = new AttackEffect();
			gs[s] = new GraphSetting();
			phase[s] = chain[s] = score[s] = carry[s] = pending[s] = send[s] = fever[s] = feverTime[s] = 0;
			garbageDone[s] = false;
			next[s][0] = util.getRandom(1, 5);
			next[s][1] = util.getRandom(1, 5);
		}
		// touch buttons: centre, radius, key bit and face in the button sheet
		int[] bx = { 190, 290, 290, 190 }, by = { 236, 236, 290, 290 };
		for (int i = 0; i < 4; i++) {
			btn[i] = new wrapperDatas();
			btn[i].sx = bx[i];
			btn[i].sy = by[i];
			// Buttons are 25 px radius around their centre, in the same centre and radius form as
			// setKeys. hashs equals the slot's pass bit, and transform picks the button face's 50
			// px column in the sheet.
			btn[i].sw = btn[i].sh = 25;
			btn[i].hashs = 2 << i;
			btn[i].transform = i;
		}
		// Forces the background layer to be redrawn on the first match frame.
		ref.screen = true;
	}

	int updateMatch() {
		// Once decided, only effects run; endCnt passes END_TIME on the 91st frame, and the result
		// is returned then.
		if (result != 0) {
			effects();
			return ++endCnt > END_TIME ? result : 0;
		}
		// key slots 0-3 are the touch buttons; for flicks they and the rest stay off screen
		for (int i = 0; i < 9; i++) {
			boolean on = i < 4 && controlMode == 0;
			key.setKeyOvalPos(i, on ? new RectF(btn[i].sx, btn[i].sy, btn[i].sw, btn[i].sh) : new RectF(-99, -99, 0, 0));
		}
		// The loop stops as soon as a side ends the match, so the computer does not move in the
		// frame the player tops out.
		for (int s = 0; s < 2 && result == 0; s++) side(s);
		effects();
		if (result == 0) {
			// BGM choice each frame: the player's fever first, then pinch once the player's
			// tallest column reaches 10 rows, else the level's match tune (BGM_MATCH + level).
			wSound.sound_play_bgm(feverTime[0] > 0 ? BGM_FEVER : height(0) >= PINCH_ROWS ? BGM_PINCH : BGM_MATCH + matchLevel, true);
		}
		return 0;
	}

	private void side(int s) {
		int[][] f = fld[s];
		switch (phase[s]) {
		case 0:
			// Pending garbage falls first and settles through phase 2; when erase returns to phase
			// 0, garbageDone stops a second drop before the pair spawns.
			if (!garbageDone[s] && pending[s] > 0) {
				garbageDone[s] = true;
				dropGarbage(s);
				phase[s] = 2;
				break;
			}
			// A piece in column 2 at the top visible row, where pairs spawn, ends the match
			// against this side.
			if (f[2][1] != 0) {
				end(s);
				break;
			}
			pair[s][0] = next[s][0];
			pair[s][1] = next[s][1];
			next[s][0] = util.getRandom(1, 5);
			next[s][1] = util.getRandom(1, 5);
			// Pairs spawn with the pivot at column 2, row 1 and the child above it in hidden row
			// 0.
			px[s] = 2;
			py[s] = 1;
			rot[s] = fallCnt[s] = 0;
			gs[s].flg = 1;
			gs[s].angle = 0;
			garbageDone[s] = false;
			phase[s] = 1;
			// The computer plans its whole placement once, at spawn.
			if (s == 1) plan();
			break;
		case 1:
			if (s == 0) input(); else ai();
			// The phase is checked again because input or ai may already have landed the pair by
			// dropping it.
			if (phase[s] == 1 && ++fallCnt[s] >= FALL) {
				fallCnt[s] = 0;
				if (!step(s, 0, 1)) land(s);
			}
			break;
		case 2:
			boolean moving = false;
			for (int x = 0; x < FW; x++) {
				for (int y = 0; y < FH; y++) {
					PieceState p = ps[s][x][y];
					// Dropping pieces close 11 px a frame, half a cell, so a 3-row fall (66 px)
					// takes 6 frames.
					if (p.drop && (p.cnt -= 11) <= 0) {
						p.cnt = 0;
						p.drop = false;
					}
					moving |= p.drop;
				}
			}
			if (!moving) {
				// Once everything rests, the hidden row is emptied before groups are checked.
				for (int x = 0; x < FW; x++) f[x][0] = 0;
				erase(s);
			}
			break;
		case 3:
			// Each frame shrinks the marked cells; at zero they are removed, the rest fall, and
			// phase 2 settles them and calls erase again, which is how a chain continues.
			vanish[s]--;
			for (int x = 0; x < FW; x++) {
				for (int y = 0; y < FH; y++) {
					PieceState p = ps[s][x][y];
					if (!p.erase) continue;
					p.shrink = vanish[s];
					if (vanish[s] <= 0) {
						f[x][y] = 0;
						p.erase = false;
					}
				}
			}
			if (vanish[s] <= 0) {
				fall(f, ps[s]);
				phase[s] = 2;
			}
			break;
		}
	}

	private void input() {
		int k;
		if (controlMode == 0) {
			k = key.getPressed();
		} else {
			// a flick, or a drag past KeyBird's drag size, acts once (a flick stays in its history)
			int d = (key.getFlicDir(1) | key.getTouchAndMove(1, 2)) & (K_LF | K_RT | K_DW);
			// Only directions newly seen this frame act: a left flick held in the history over
			// several frames moves once.
			int n = d & ~flick;
			flick = d;
			// One move per frame, left before right before down.
			k = (n & K_LF) != 0 ? K_LEFT : (n & K_RT) != 0 ? K_RIGHT : (n & K_DW) != 0 ? K_DROP : 0;
			// a touch released without moving is a tap (anywhere: every key is off screen)
			if ((key.getTouchAndMove(1, 4) & K_FI) != 0) k |= K_ROT;
		}
		// Touch presses act together: left and right in one frame cancel when both fit.
		if ((k & K_LEFT) != 0) step(0, -1, 0);
		if ((k & K_RIGHT) != 0) step(0, 1, 0);
		if ((k & K_ROT) != 0) turn(0);
		if ((k & K_DROP) != 0) drop(0);
	}

	private boolean free(int s, int x, int y) {
		// Rows above the top (y < 0) count as free inside the columns; below the bottom and
		// outside the sides do not.
		return x >= 0 && x < FW && y < FH && (y < 0 || fld[s][x][y] == 0);
	}

	private boolean fits(int s, int x, int y, int r) {
		return free(s, x, y) && free(s, x + DX[r], y + DY[r]);
	}

	private boolean step(int s, int dx, int dy) {
		if (!fits(s, px[s] + dx, py[s] + dy, rot[s])) return false;
		px[s] += dx;
		py[s] += dy;
		return true;
	}

	/** clockwise; where the child has no room the pair is pushed one cell away from it, else it stays */
	private boolean turn(int s) {
		// k=0 tries the turn in place, and k=1 moves the pair one cell away from where the child
		// would go. For example, at column 5 turning to rotation 1 would put the child at 6, so
		// the pivot moves to 4 and the child to 5.
		int r = (rot[s] + 1) & 3;
		for (int k = 0; k < 2; k++) {
			int x = px[s] - k * DX[r], y = py[s] - k * DY[r];
			if (fits(s, x, y, r)) {
				px[s] = x;
				py[s] = y;
				rot[s] = r;
				if (s == 0) wSound.sound_play_se(SE_TURN, false);
				return true;
			}
		}
		return false;
	}

	private void drop(int s) {
		while (step(s, 0, 1));
		land(s);
	}

	private void land(int s) {
		for (int k = 0; k < 2; k++) {
			// A child still above the field (y = -1) is not placed.
			int y = py[s] + k * DY[rot[s]];
			if (y >= 0) fld[s][px[s] + k * DX[rot[s]]][y] = pair[s][k];
		}
		gs[s].flg = 0;
		// A new turn starts its chain count and leftover points from zero.
		chain[s] = carry[s] = 0;
		rs[s].flg = cs[s].flg = false;
		fall(fld[s], ps[s]);
		phase[s] = 2;
		if (s == 0) wSound.sound_play_se(SE_LAND, false);
	}

	/** lets every piece fall onto what is below it; p (if given) gets the fall to animate */
	private boolean fall(int[][] f, PieceState[][] p) {
		boolean moved = false;
		for (int x = 0; x < FW; x++) {
			// w is the lowest free row for the column; pieces are packed down to it in order.
			int w = FH - 1;
			for (int y = FH - 1; y >= 0; y--) {
				if (f[x][y] == 0) continue;
				if (w != y) {
					f[x][w] = f[x][y];
					f[x][y] = 0;
					moved = true;
					if (p != null) {
						p[x][w].drop = true;
						// A piece moving from row 5 to 11 gets cnt = 6*22 = 132 px plus any offset
						// it already had, so it animates from where it was drawn.
						p[x][w].cnt = p[x][y].cnt + (w - y) * CELL;
						p[x][y].cnt = 0;
						p[x][y].drop = false;
					}
				}
				w--;
			}
		}
		return moved;
	}

	/** marks in e each visible group of four or more of a colour and the garbage next to them; returns the coloured count */
	private int groups(int[][] f, boolean[][] e) {
		// Breadth-first flood fill over the visible rows 1 and below, with queue entries encoded
		// as x*FH+y; only colours 1 to 5 start groups.
		boolean[][] seen = new boolean[FW][FH];
		int[] q = new int[FW * FH];
		int n = 0;
		for (int x = 0; x < FW; x++) {
			for (int y = 1; y < FH; y++) {
				int c = f[x][y];
				if (c < 1 || c > 5 || seen[x][y]) continue;
				int k = 0, h = 0;
				q[k++] = x * FH + y;
				seen[x][y] = true;
				while (h < k) {
					int a = q[h] / FH, b = q[h++] % FH;
					for (int d = 0; d < 4; d++) {
						int i = a + DX[d], j = b + DY[d];
						if (i >= 0 && i < FW && j >= 1 && j < FH && !seen[i][j] && f[i][j] == c) {
							seen[i][j] = true;
							q[k++] = i * FH + j;
						}
					}
				}
				// Groups under four stay seen, so their cells are not searched again.
				if (k < 4) continue;
				n += k;
				for (int i = 0; i < k; i++) e[q[i] / FH][q[i] % FH] = true;
			}
		}
		for (int x = 0; x < FW; x++) {
			for (int y = 1; y < FH; y++) {
				// Garbage next to a marked coloured cell is marked too but not counted in n; the
				// != 6 check stops newly marked garbage from spreading the mark to further
				// garbage.
				for (int d = 0; d < 4 && f[x][y] == 6; d++) {
					int i = x + DX[d], j = y + DY[d];
					if (i >= 0 && i < FW && j >= 1 && j < FH && e[i][j] && f[i][j] != 6) e[x][y] = true;
				}
			}
		}
		return n;
	}

	private void erase(int s) {
		boolean[][] e = new boolean[FW][FH];
		int n = groups(fld[s], e);
		if (n == 0) {
			// the chain is over: what the cancelling left goes to the other side
			if (send[s] > 0) {
				pending[1 - s] += send[s];
				send[s] = 0;
			}
			phase[s] = 0;
			return;
		}
		int c = ++chain[s];
		// Points: n*10 times 1 for the first link and 8<<(link-2) after it, so four pieces give
		// 40, then 320 on link 2 and 640 on link 3; the factor stops growing at 8<<10 from link
		// 12.
		int pts = n * 10 * (c < 2 ? 1 : 8 << Math.min(c - 2, 10));
		score[s] += pts;
		float sx = 0, sy = 0;
		int k = 0;
		for (int x = 0; x < FW; x++) {
			for (int y = 1; y < FH; y++) {
				if (!e[x][y]) continue;
				ps[s][x][y].erase = true;
				ps[s][x][y].shrink = SHRINK;
				// Pop effects start at each vanishing cell's centre on screen.
				pt.set(fx[s] + x * CELL + CELL / 2, FY + (y - 1) * CELL + CELL / 2);
				hp[s][hpi[s]].setAction(s, fld[s][x][y], pt);
				hpi[s] = (hpi[s] + 1) % (FW * FH);
				sx += pt.x;
				sy += pt.y;
				k++;
			}
		}
		RensaSetting r = rs[s];
		// k is at least n, which is above zero here, so the average is defined; this centre places
		// the chain label and the start of attack paths.
		r.x = sx / k;
		r.y = sy / k;
		r.time = 45;
		// Voice and sound follow the link number capped at 5: the player's third link uses voice
		// VO_CHAIN + 2.
		r.voice = (s == 0 ? VO_CHAIN : VO_CHAIN_COM) + Math.min(c, 5) - 1;
		r.flg = true;
		cs[s].flg = true;
		cs[s].cnt = 0;
		wSound.sound_play_se(SE_CHAIN + Math.min(c, 5) - 1, false);
		wSound.sound_play_voice(r.voice);
		attack(s, pts);
		vanish[s] = SHRINK;
		phase[s] = 3;
	}

	/** 70 points make one garbage; it first cancels the garbage waiting for this side */
	private void attack(int s, int pts) {
		// 70 points make one garbage: carry 30 plus 320 points gives 350, five garbage and nothing
		// left over. With 2 pending, 2 are cancelled and 3 are held in send.
		carry[s] += pts;
		int g = carry[s] / 70;
		carry[s] %= 70;
		int c = Math.min(g, pending[s]);
		float x = rs[s].x, y = rs[s].y;
		if (c > 0) {
			pending[s] -= c;
			g -= c;
			path(ae[s].getPoint(1), x, y, fx[s] + 66, 28);
			// Cancels fill the fever gauge only outside fever; reaching FEVER_MAX starts fever and
			// marks this side's background for redraw.
			if (feverTime[s] == 0) {
				path(ae[s].fever, x, y, s == 0 ? 183 : 297, 150);
				if (++fever[s] >= FEVER_MAX) {
					feverTime[s] = FEVER_TIME;
					ref.bg[s] = true;
					wSound.sound_play_se(SE_FEVER, false);
				}
			}
		}
		if (g > 0) {
			send[s] += g;
			path(ae[s].getPoint(0), x, y, fx[1 - s] + 66, 28);
		}
	}

	private void path(AttackEffectSingle a, float x0, float y0, float x1, float y1) {
		a.reset();
		a.flg = true;
		a.state = 1;
		// Sets a curve from the start to the end point, with its control point midway and 60 px
		// above the higher end; drawMatch follows it over 20 frames.
		a.dir = x1 > x0 ? 1 : -1;
		a.start.set(x0, y0);
		a.end.set(x1, y1);
		a.joinning = 1;
		a.join[0].set((x0 + x1) / 2, Math.min(y0, y1) - 60);
	}

	/** at most five rows at once: whole rows, then the rest in random columns */
	private void dropGarbage(int s) {
		// At most 30 (five rows) fall at once; the rest stays pending. 14 gives 2 per column, and
		// 2 of the columns, picked at random, get a third.
		int n = Math.min(pending[s], 30);
		pending[s] -= n;
		int[] cols = new int[FW];
		for (int x = 0; x < FW; x++) cols[x] = n / FW;
		for (int r = n % FW; r > 0;) {
			int x = util.getRandom(0, FW - 1);
			// Only columns still at the base count can take an extra piece, so the extras land in
			// different columns, and with fewer than 6 extras the loop ends.
			if (cols[x] == n / FW) {
				cols[x]++;
				r--;
			}
		}
		for (int x = 0; x < FW; x++) {
			// Garbage stacks from the lowest empty cell upward and stops at the top, so pieces
			// with no room are dropped.
			int y = FH - 1;
			while (y >= 0 && fld[s][x][y] != 0) y--;
			for (int k = 0; k < cols[x] && y >= 0; k++, y--) {
				fld[s][x][y] = 6;
				ps[s][x][y].drop = true;
				// Each garbage piece starts (y+1) cells above its place, so it falls in from above
				// the field.
				ps[s][x][y].cnt = (y + 1) * CELL;
			}
		}
		wSound.sound_play_se(SE_GARBAGE, false);
	}

	/** rows used by the tallest column */
	int height(int s) {
		// Height of the tallest column in visible rows: a top piece at row 3 gives 13 - 3 = 10.
		int h = 0;
		for (int x = 0; x < FW; x++) {
			for (int y = 1; y < FH; y++) {
				if (fld[s][x][y] != 0) h = Math.max(h, FH - y);
			}
		}
		return h;
	}

	private void end(int s) {
		// s is the side that topped out, so side 0 means a loss (2) and side 1 a win (1).
		result = s == 0 ? 2 : 1;
		phase[0] = phase[1] = 4;
		gs[0].flg = gs[1].flg = 0;
		wSound.sound_stop_bgm();
		wSound.sound_play_se(result == 1 ? SE_WIN : SE_LOSE, false);
		wSound.sound_play_voice(result == 1 ? VO_WIN : VO_LOSE);
	}

	/** the computer: tries every column and rotation and keeps what clears or joins most */
	void plan() {
		// Tries every rotation and column, drops a copy of the field with the pair and scores the
		// result; ties keep the first found.
		int bestValue = Integer.MIN_VALUE;
		int[][] t = new int[FW][];
		for (int r = 0; r < 4; r++) {
			for (int x = 0; x < FW; x++) {
				int cx = x + DX[r];
				if (cx < 0 || cx >= FW) continue;
				boolean ok = true;
				// Row 1 must be clear from spawn column 2 to both target columns: x=4 with
				// rotation 3 checks columns 2 to 4.
				for (int i = Math.min(2, Math.min(x, cx)); i <= Math.max(2, Math.max(x, cx)); i++) ok &= fld[1][i][1] == 0;
				if (!ok) continue;
				for (int i = 0; i < FW; i++) t[i] = fld[1][i].clone();
				// The child's starting cell must be empty; for rotation 0 this is hidden row 0.
				if (t[cx][1 + DY[r]] != 0) continue;
				t[x][1] = pair[1][0];
				t[cx][1 + DY[r]] = pair[1][1];
				fall(t, null);
				int v = value(t);
				if (v > bestValue) {
					bestValue = v;
					aiX = x;
					aiR = r;
				}
			}
		}
		aiWait = AI_WAIT[matchLevel];
	}

	private int value(int[][] t) {
		int v = 0;
		// Plays out the whole chain on the copy: link k removing n pieces adds n*10*k*k, so four
		// on link 1 give 40 and four on link 2 give 160.
		for (int links = 1;; links++) {
			boolean[][] e = new boolean[FW][FH];
			int n = groups(t, e);
			if (n == 0) break;
			v += n * 10 * links * links;
			for (int x = 0; x < FW; x++) {
				for (int y = 1; y < FH; y++) {
					if (e[x][y]) t[x][y] = 0;
				}
			}
			fall(t, null);
		}
		for (int x = 0; x < FW; x++) {
			for (int y = 1; y < FH; y++) {
				int c = t[x][y];
				if (c == 0) continue;
				// Each piece costs (FH-y)/3 so high stacks score lower; same-colour neighbours to
				// the right and below add 3 each.
				v -= (FH - y) / 3;
				if (c == 6) continue;
				if (x + 1 < FW && t[x + 1][y] == c) v += 3;
				if (y + 1 < FH && t[x][y + 1] == c) v += 3;
			}
		}
		// Filling the spawn cell scores far below any other choice.
		return t[2][1] != 0 ? v - 100000 : v;
	}

	private void ai() {
		// After the first wait, one action every AI_STEP frames: turn until the planned rotation,
		// then move to the planned column, then drop; a blocked turn or move drops the pair where
		// it is.
		if (--aiWait > 0) return;
		aiWait = AI_STEP[matchLevel];
		if (rot[1] != aiR) {
			if (!turn(1)) drop(1);
		} else if (px[1] != aiX) {
			if (!step(1, aiX > px[1] ? 1 : -1, 0)) drop(1);
		} else {
			drop(1);
		}
	}

	private void effects() {
		for (int s = 0; s < 2; s++) {
			for (int i = 0; i < FW * FH; i++) {
				if (hp[s][i].getFlg()) hp[s][i].move();
			}
			// The chain label lasts 45 frames from the latest link.
			if (rs[s].flg && --rs[s].time <= 0) rs[s].flg = cs[s].flg = false;
			ChainState c = cs[s];
			c.cnt++;
			// The label shrinks from scale 2 to 1 over 8 frames; alpha (45-cnt)*7 is held at 100
			// until frame 31 and reaches 0 at frame 45.
			c.scale = Math.max(1f, 2f - c.cnt / 8f);
			c.alpha = Math.max(0, Math.min(100, (45 - c.cnt) * 7));
			AttackEffect a = ae[s];
			for (int i = 0; i < 3; i++) {
				AttackEffectSingle p = i < 2 ? a.getPoint(i) : a.fever;
				if (i < 2) a.anime_flg[i] = p.flg;
				// Attack, cancel and fever marks travel 20 frames; on arrival each starts a
				// 10-frame flash at its end point.
				if (!p.flg || ++p.count < 20) continue;
				p.flg = false;
				p.state = 2;
				a.arrive.reset();
				a.arrive.flg = true;
				a.arrive.start.set(p.end);
			}
			if (a.arrive.flg && ++a.arrive.count > 10) a.arrive.flg = false;
			// When fever ends the gauge is emptied and the background is redrawn.
			if (feverTime[s] > 0 && --feverTime[s] == 0) {
				fever[s] = 0;
				ref.bg[s] = true;
			}
			a.time.flg = feverTime[s] > 0;
			a.time.count = feverTime[s];
			// the pair is drawn where it is, turning 30 degrees a frame toward its rotation
			GraphSetting g = gs[s];
			g.x = fx[s] + px[s] * CELL;
			g.y = FY + (py[s] - 1) * CELL;
			// Signed shortest turn in the range -180 to 180: target 0 from angle 270 gives
			// ((-270)+540)%360-180 = 90, so the angle goes to 300, turning clockwise through 360.
			float d = ((rot[s] * 90 - g.angle) % 360 + 540) % 360 - 180;
			g.angle = (g.angle + Math.max(-30, Math.min(30, d)) + 360) % 360;
			// Child offset from the angle: 0 gives (0,-22), above, and 90 gives (22,0), right,
			// matching DX and DY.
			g.ax = (float) Math.sin(Math.toRadians(g.angle)) * CELL;
			g.ay = (float) -Math.cos(Math.toRadians(g.angle)) * CELL;
		}
	}

	/** right-aligned digits from a sheet of ten w by h digits */
	private void num(Graphics g, Bitmap b, int v, int x, int y, int w, int h) {
		// At least one digit is drawn, so 0 shows as "0"; 305 draws 5, 0 and 3 at x-12, x-24 and
		// x-36.
		do {
			x -= w;
			g.drawImage(b, x, y, (v % 10) * w, 0, w, h);
			v /= 10;
		} while (v > 0);
	}

	void drawMatch(Graphics g) {
		// Nothing is drawn before the first initMatch has made the buttons.
		if (btn[0] == null) return;
		Bitmap ball = img(R.drawable.ball), scr = img(R.drawable.scr);
		// the still background is kept in its own layer and redrawn only when marked
		if (back == null) back = new Graphics(480, 320, 0, 0);
		// The layer is redrawn only when a match starts, a side's fever begins or ends, or the
		// control mode changes.
		if (ref.screen || ref.bg[0] || ref.bg[1] || backMode != controlMode) {
			back.setAlpha(100);
			for (int s = 0; s < 2; s++) {
				// Outside fever the image id is bg0_l + 2*(stage % 8) + side, so stage 9 on the
				// right uses bg0_l + 3.
				back.drawImage(feverTime[s] > 0 ? img(R.drawable.bg_fev) : img(R.drawable.bg0_l + 2 * (matchStage % 8) + s), s * 240, 0);
				back.drawImage(s == 1 ? img(R.drawable.field) : controlMode == 0 ? img(R.drawable.field_touch) : img(R.drawable.field_flick), fx[s], FY);
			}
			ref.screen = ref.bg[0] = ref.bg[1] = false;
			backMode = controlMode;
		}
		g.setAlpha(100);
		g.drawImage(back.getBitmap(), 0, 0);
		for (int s = 0; s < 2; s++) {
			// Clipped to the 12 visible rows, which hides row 0 and anything still above it.
			g.setClip(fx[s], FY, FW * CELL, 12 * CELL);
			if (feverTime[s] > 0) {
				g.setAlpha(feverTime[s] / 8 % 2 == 0 ? 40 : 70);
				g.drawImage(img(R.drawable.fever_light), fx[s], FY);
				g.setAlpha(100);
			}
			for (int x = 0; x < FW; x++) {
				for (int y = 0; y < FH; y++) {
					int c = fld[s][x][y];
					if (c == 0) continue;
					PieceState p = ps[s][x][y];
					// Subtracting cnt draws a falling piece above its cell until it settles.
					int dx = fx[s] + x * CELL, dy = FY + (y - 1) * CELL - p.cnt;
					if (p.erase) {
						// A vanishing piece is drawn at CELL*shrink/SHRINK: 22 px at 12 and 11 px
						// at 6.
						int w = CELL * p.shrink / SHRINK;
						g.drawRegion2(ball, (c - 1) * CELL, 0, CELL, CELL, 0, dx + CELL / 2, dy + CELL / 2, w, w, g.HCENTER | g.VCENTER);
					} else {
						g.drawImage(ball, dx, dy, (c - 1) * CELL, 0, CELL, CELL);
					}
				}
			}
			GraphSetting p = gs[s];
			if (p.flg != 0) {
				g.drawImage(ball, (int) p.x, (int) p.y, (pair[s][0] - 1) * CELL, 0, CELL, CELL);
				g.drawImage(ball, (int) (p.x + p.ax), (int) (p.y + p.ay), (pair[s][1] - 1) * CELL, 0, CELL, CELL);
			}
			g.clearClip();
			for (int i = 0; i < FW * FH; i++) {
				if (hp[s][i].getFlg()) hp[s][i].drawImage(g, ball);
			}
			g.setAlpha(100);
			// next pair, score, waiting garbage, fever gauge and time
			int nx = s == 0 ? 172 : 286, gx = s == 0 ? 176 : 290;
			// The next pair is drawn with its child above its pivot.
			g.drawImage(ball, nx, 44, (next[s][1] - 1) * CELL, 0, CELL, CELL);
			g.drawImage(ball, nx, 66, (next[s][0] - 1) * CELL, 0, CELL, CELL);
			num(g, scr, score[s], fx[s] + FW * CELL, 2, 12, 16);
			// Each full six pending shows a large icon and each remaining one a small icon, six
			// icons at most: 14 shows two large and two small.
			int b = pending[s] / 6, m = pending[s] % 6;
			for (int i = 0; i < 6 && b + m > 0; i++) {
				if (b > 0) {
					b--;
					g.drawImage(img(R.drawable.yokoku), fx[s] + i * CELL, 18, 0, 0, 22, 22);
				} else {
					m--;
					g.drawImage(img(R.drawable.yokoku), fx[s] + i * CELL + 4, 22, 22, 0, 14, 14);
				}
			}
			g.drawImage(img(R.drawable.g_bottom), gx, 100);
			// Gauge height out of 98 px: 3 of 7 cancels give 42; during fever it shows the time
			// left.
			int h = feverTime[s] > 0 ? feverTime[s] * 98 / FEVER_TIME : fever[s] * 98 / FEVER_MAX;
			if (h > 0) g.drawImage(img(R.drawable.g_top), gx, 198 - h, 0, 98 - h, 14, h);
			// Seconds left, rounded up: 450 frames shows 16 and 1 frame shows 1.
			if (ae[s].time.flg) num(g, scr, ae[s].time.count / 30 + 1, s == 0 ? 218 : 286, 140, 12, 16);
			// chain count over the vanishing group
			ChainState c = cs[s];
			if (c.flg) {
				String t = String.valueOf(chain[s]);
				// Digits 20 px wide plus a 72 px suffix, scaled and centred on the chain's centre.
				int x = (int) (rs[s].x - (t.length() * 20 + 72) * c.scale / 2), y = (int) (rs[s].y - 14 * c.scale);
				g.setAlpha((int) c.alpha);
				for (int i = 0; i <= t.length(); i++) {
					int w = i < t.length() ? 20 : 72;
					// The suffix sits at x 200 in the sheet, after the ten digits.
					g.drawRegion2(img(R.drawable.rensa), i < t.length() ? (t.charAt(i) - '0') * 20 : 200, 0, w, 28, 0, x, y, (int) (w * c.scale), (int) (28 * c.scale), 0);
					x += (int) (w * c.scale);
				}
				g.setAlpha(100);
			}
			// attacks, cancels and fever on their curved paths
			AttackEffect a = ae[s];
			for (int i = 0; i < 3; i++) {
				AttackEffectSingle e = i < 2 ? a.getPoint(i) : a.fever;
				if (!e.flg) continue;
				// u runs 0 to 1 over the 20 frames, and the position follows the quadratic curve
				// set by path().
				float u = e.count / 20f, v = 1 - u;
				float ex = v * v * e.start.x + 2 * u * v * e.join[0].x + u * u * e.end.x;
				float ey = v * v * e.start.y + 2 * u * v * e.join[0].y + u * u * e.end.y;
				g.drawImage(img(R.drawable.effect), (int) ex - 11, (int) ey - 11, i < 2 ? 0 : 22, 0, 22, 22);
			}
			if (a.arrive.flg) {
				// The arrival flash fades by 8 alpha a frame.
				g.setAlpha(100 - a.arrive.count * 8);
				g.drawImage(img(R.drawable.effect), (int) a.arrive.start.x - 22, (int) a.arrive.start.y - 22, 44, 0, 44, 44);
				g.setAlpha(100);
			}
		}
		// Touch buttons show only in touch mode while the match runs, with the pressed face while
		// held.
		if (controlMode == 0 && result == 0) {
			int st = key.getState();
			for (int i = 0; i < 4; i++) {
				wrapperDatas b = btn[i];
				g.drawImage((st & b.hashs) != 0 ? img(R.drawable.touch_select) : img(R.drawable.touch_button), (int) (b.sx - b.sw), (int) (b.sy - b.sh), b.transform * 50, 0, 50, 50);
			}
		}
		if (result != 0) {
			// w is the winning side: result 1 puts green left on the left field and red right on
			// the right; result 2 puts green right on the right field and red left on the left.
			int w = result == 1 ? 0 : 1;
			// z_green_left, z_green_right, z_red_left, z_red_right follow one another in R
			g.drawImage(img(R.drawable.z_green_left + w), fx[w], 140);
			g.drawImage(img(R.drawable.z_green_left + 3 - w), fx[1 - w], 140);
		}
	}

	int matchScore() {
		// Only the player's score counts toward the run's points.
		return score[0];
	}
	// ==== MATCH END ====
}
