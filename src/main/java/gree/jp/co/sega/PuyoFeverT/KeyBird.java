/*
 * Turns multi-touch events into game key bits. A 3x3 grid of screen cells each reports one of K_N1
 * to K_N9, a wider catch-all area reports every bit, and drags become direction bits. Callers pass
 * each touch slot's events to pressKey, pushingKey and releaseKey, which record points, the key
 * under the finger and a short phase history. Callers then run addKeyState once per frame to turn
 * that into pressed, pushing and released bits and to compact the slots. Queries such as
 * getTouchAndMove, getFlicDir and getState OR together the bits of all four slots.
 */
package gree.jp.co.sega.PuyoFeverT;

import android.graphics.PointF;
import android.graphics.RectF;

class KeyBird {
	private double M_PI = 3.14159265358979323846;
	private final int MULTI_LENGTH = 4;
	private final int PHASE_LENGTH = 4;
	/**
	 * Distance in touch coordinates between first and current point at which getTouchAndMove
	 * starts adding direction bits.
	 */
	private int DRAG_SIZE = 11;
	/**
	 * Number of keyPos entries touchArea searches before the catch-all entry; the constructor sets
	 * it to 9.
	 */
	private int KEY_LENGTH = 0;
	/**
	 * Key bits under each slot's finger from touchArea; addKeyState clears them on the frame whose
	 * newest phase is a release.
	 */
	private int state[] = new int[MULTI_LENGTH];
	private boolean pressFlg[] = new boolean[MULTI_LENGTH];
	private int pushing[] = new int[MULTI_LENGTH];
	private int pressed[] = new int[MULTI_LENGTH];
	private int released[] = new int[MULTI_LENGTH];
	/**
	 * The previous frame's state per slot, compared with state to derive pressed, pushing and
	 * released.
	 */
	private int backup[] = new int[MULTI_LENGTH];
	/**
	 * Key under the release point; -1 means no release is waiting for addKeyState.
	 */
	private int releasedState[] = new int[MULTI_LENGTH];
	private PointF firstPos[] = new PointF[MULTI_LENGTH];
	private PointF position[] = new PointF[MULTI_LENGTH];
	private PointF startedPos[] = new PointF[MULTI_LENGTH];
	private PointF movedPos[] = new PointF[MULTI_LENGTH];
	private PointF endPos[] = new PointF[MULTI_LENGTH];
	/**
	 * Per slot, the last four events with the newest at index 0: PRESS 1, PUSHING 2, RELEASE 4, or
	 * 0 for an idle frame.
	 */
	private int phase[][] = new int[MULTI_LENGTH][PHASE_LENGTH];
	private int phaseCounter = 0;
	private float accel[] = new float[3];
	private final int K_N1					= 0x0002;
	private final int K_N2                 = 0x0004;
	private final int K_N3                 = 0x0008;
	private final int K_N4                 = 0x0010;
	private final int K_N5                 = 0x0020;
	private final int K_N6                 = 0x0040;
	private final int K_N7                 = 0x0080;
	private final int K_N8                 = 0x0100;
	private final int K_N9                 = 0x0200;
	private final int K_AS                 = 0x0400;
	private final int K_PO                 = 0x0800;
	private final int K_UP                 = 0x1000;
	private final int K_LF                 = 0x2000;
	private final int K_RT                 = 0x4000;
	private final int K_DW                 = 0x8000;
	private final int K_FI                 = 0x10000;
	private final int K_S1                 = 0x20000;
	private final int K_S2                 = 0x40000;
	private final int K_S3                 = 0x80000;
	private final int KEY_NUM_ALL = 9;
	private final int BUTTON_WIDTH = 3;
	private final int BUTTON_HEIGHT = 3;
	private final int PHASE_KEY_STATE = 0;
	private final int PHASE_KEY_PRESS = 1;
	private final int PHASE_KEY_PUSHING = 2;
	private final int PHASE_KEY_RELEASE = 4;
	private final int KEY_NONE = 0x0000;
	/**
	 * All bits set, so a touch in the catch-all area passes any key-bit test.
	 */
	private final int KEY_ALL = 0xffffffff;
	/**
	 * Indices 0 to 8 hold grid keys; index KEY_NUM_ALL holds the catch-all area that touchArea
	 * checks last.
	 */
	private IKey keyPos[] = new IKey[KEY_NUM_ALL + 1];
	private final int KIND_DIR_8 = 0;
	private final int KIND_DIR_PLUS = 1;
	private final int KIND_DIR_CROSS = 2;
	private final int KIND_DIR_UP_DOWN = 3;
	private final int KIND_DIR_LEFT_RIGHT = 4;
	private final int DIRECTION_1 = K_S1; // 左上
	private final int DIRECTION_2 = K_UP; // 上
	private final int DIRECTION_3 = K_S2; // 右上
	private final int DIRECTION_4 = K_LF; // 左
	private final int DIRECTION_5 = K_S3;
	private final int DIRECTION_6 = K_RT; // 右
	private final int DIRECTION_7 = K_AS; // 左下
	private final int DIRECTION_8 = K_DW; // 下
	private final int DIRECTION_9 = K_PO; // 右下
	private PointF startPoint = new PointF();
	private PointF movedPoint = new PointF();
	private PointF endPoint = new PointF();
	private Util util = Util.getInstance();
	private RectF rect[] = new RectF[KEY_NUM_ALL];
	/**
	 * The four values go straight into left, top, right and bottom; callers here put a width and
	 * height in the last two, the form initWithOvalKeys also produces.
	 */
	private RectF CGRectMake(float sx, float sy, float ex, float ey) {
    	return new RectF(sx, sy, ex, ey);
    }
	/**
	 * Allocates every rect, point and IKey before initWithWindow runs, because initWithKeys writes
	 * into the fields of the keyPos entries.
	 */
	KeyBird(RectF _window, int ox, int oy) {
		for(int i=0;i<KEY_NUM_ALL;i++) rect[i] = new RectF();
		for(int i=0;i<MULTI_LENGTH;i++) {
			firstPos[i] = new PointF();
			position[i] = new PointF();
			startedPos[i] = new PointF();
			movedPos[i] = new PointF();
			endPos[i] = new PointF();
		}
		for(int i=0;i<KEY_NUM_ALL+1;i++) keyPos[i] = new IKey();
		// 初期化処理
		initWithWindow(_window, ox, oy);
	}
	private void initWithWindow(RectF _window, int ox, int oy) {
		int m_keys_gird_3[] = { K_N1, K_N2, K_N3, K_N4, K_N5, K_N6, K_N7, K_N8, K_N9 }; // １〜９キー

		int j = 0;
		// The window's right and bottom act as the view's width and height.
		float VIEW_WIDTH = _window.right;
		float VIEW_HEIGHT = _window.bottom;
		for (int i = 0; i < KEY_NUM_ALL; i++) {
			// Example for a 300x600 window: i = 4 is column 1, row 1, giving origin (100, 200) and
			// a cell size of 100x200.
			rect[i] = CGRectMake(
					((i % BUTTON_WIDTH))
							* VIEW_WIDTH
							/ BUTTON_WIDTH,
					(j * VIEW_HEIGHT / BUTTON_HEIGHT),
					VIEW_WIDTH / BUTTON_WIDTH,
					VIEW_HEIGHT / BUTTON_HEIGHT);
			// Moves to the next row after every third cell, so i = 0 to 2 is row 0 and i = 3 to 5
			// is row 1.
			if ((i + 1) % BUTTON_WIDTH == 0) j += 1;
		}

		// Length is 9 * 4 / 4 = 9, so all nine grid keys are installed.
		initWithKeys(_window, rect, m_keys_gird_3, m_keys_gird_3.length
				* MULTI_LENGTH / 4, ox, oy);
	}
	private void initWithKeys(RectF _window, RectF _rect[], int _keys[], int length, int ox, int oy) {
		for (int i = 0; i < MULTI_LENGTH; ++i) {
			this.state[i] = 0;
			this.pressFlg[i] = false;
		}
		KEY_LENGTH = length;
		// 画面のサイズ
		float VIEW_WIDTH = _window.right;
		float VIEW_HEIGHT = _window.bottom;
		for (int i = 0; i < length; ++i) {
			keyPos[i].pos = CGRectMake(
					_rect[i].left,
					_rect[i].top,
					_rect[i].right,
					_rect[i].bottom
			);
		}
		// The catch-all area extends ox and oy past each window edge: with ox = 10, oy = 20 and a
		// 300x600 window it spans origin (-10, -20) with size 320x640.
		keyPos[KEY_NUM_ALL].pos = CGRectMake(
				-ox,
				-oy,
				ox * 2 + VIEW_WIDTH,
				oy * 2 + VIEW_HEIGHT
		);
		for (int i = 0; i < length; ++i) {
			keyPos[i].pass = _keys[i];
		}
		keyPos[KEY_NUM_ALL].pass = KEY_ALL;
		for (int i = 0; i < MULTI_LENGTH; ++i) {
			this.pushing[i] = KEY_NONE;
			this.pressed[i] = KEY_NONE;
			this.released[i] = KEY_NONE;
			this.backup[i] = KEY_NONE;
			releasedState[i] = -1;
		}
	}
	/**
	 * Rewrites the caller's array in place from centre and radius to origin and size: centre (50,
	 * 60) with radius (10, 10) becomes (40, 50, 20, 20).
	 */
	void initWithOvalKeys(RectF _window, RectF _rect[], int _keys[], int length, int ox, int oy) {
		// 中心座標と半径を開始位置とサイズに直す
		for (int i = 0; i < length; ++i) {
			_rect[i] = CGRectMake(
					_rect[i].left - _rect[i].right,
					_rect[i].top - _rect[i].bottom,
					_rect[i].right * 2.0f,
					_rect[i].bottom * 2.0f
				);
		}
		initWithKeys(_window, _rect, _keys, length, ox, oy);
	}
	/**
	 * The same PointF object goes into firstPos, position and startedPos, so if the caller later
	 * changes the point, all three change. multi must be 0 to 3.
	 */
	void pressKey(PointF point, int multi) {
		pressFlg[multi] = true;
		firstPos[multi] = point;
		position[multi] = point;
		startedPos[multi] = point;
		state[multi] = touchArea(point); // 押された入力キーを取得
		// Shifts the history one step older, dropping index 3, before the new phase is stored at
		// index 0.
		for (int j = PHASE_LENGTH - 1; j > 0; --j) {
			phase[multi][j] = phase[multi][j - 1];
		}
		phase[multi][0] = PHASE_KEY_PRESS;
		++phaseCounter;
	}
	/**
	 * Updates state, so sliding into another cell changes the key; firstPos is kept, so
	 * getDistance measures from the first touch.
	 */
	void pushingKey(PointF point, int multi) {
		position[multi] = point;
		movedPos[multi] = point;
		state[multi] = touchArea(point); // 押された入力キーを取得
		for (int j = PHASE_LENGTH - 1; j > 0; --j) {
			phase[multi][j] = phase[multi][j - 1];
		}
		phase[multi][0] = PHASE_KEY_PUSHING;
		++phaseCounter;
	}
	private PointF PointFMake(float px, float py) {
		return new PointF(px, py);
	}
	/**
	 * Leaves state unchanged so that addKeyState can compare it with releasedState; the (0,0)
	 * firstPos makes getDirection return KEY_NONE for this slot.
	 */
	void releaseKey(PointF point, int multi) {
		pressFlg[multi] = false;
		position[multi] = point;
		endPos[multi] = point;
		firstPos[multi] = PointFMake(0, 0);
		releasedState[multi] = touchArea(point); // 離された位置が押された場所だった時用にbackupとは別に保持
		for (int j = PHASE_LENGTH - 1; j > 0; --j) {
			phase[multi][j] = phase[multi][j - 1];
		}
		phase[multi][0] = PHASE_KEY_RELEASE;
		++phaseCounter;
	}
	/**
	 * Runs once per frame after the touch events: it compacts the slots, ages the phases when the
	 * frame had no events, derives the edge bits, then stores state in backup.
	 */
	void addKeyState() {
		// 複数タッチに対応
		for (int i = 0; i < MULTI_LENGTH; ++i) {
			// タッチの詰める
			if (i != MULTI_LENGTH - 1 && !pressFlg[i]
					&& pressFlg[i + 1]) {
				// 押したか押してないかだけ
				pressFlg[i] = pressFlg[i + 1];
				// A slot moves down only one index per call, so closing two empty slots takes two
				// frames; startedPos, movedPos, endPos and releasedState are not moved with it.
				pressFlg[i + 1] = false;
				// 押した時の座標
				position[i] = position[i + 1];
				firstPos[i] = firstPos[i + 1];
				firstPos[i + 1] = PointFMake(0, 0);
				// 押された入力キー
				state[i] = state[i + 1];
				state[i + 1] = KEY_NONE;
				// １回だけフラグ
				pressed[i] = pressed[i + 1];
				pressed[i + 1] = KEY_NONE;
				// 押しっぱフラグ
				pushing[i] = pushing[i + 1];
				pushing[i + 1] = KEY_NONE;
				// 離したか離してないかフラグ
				released[i] = released[i + 1];
				released[i + 1] = KEY_NONE;
				// 押された入力キーのバックアップ
				backup[i] = backup[i + 1];
				backup[i + 1] = KEY_NONE;
				// フェーズの情報
				for (int j = 0; j < PHASE_LENGTH; ++j) {
					phase[i][j] = phase[i + 1][j];
					phase[i + 1][j] = 0;
				}
			}
			// phaseCounter counts touch events since the previous call. When it is 0, a zero phase
			// is pushed into every slot, so old phases drop out after four idle shifts. It is reset
			// once every slot has been handled.
			if (this.phaseCounter == 0) {
				for (int j = PHASE_LENGTH - 1; j > 0; --j) {
					phase[i][j] = phase[i][j - 1];
				}
				phase[i][0] = 0;
			}
			// 押された入力キーを取得
			pressed[i] = state[i] & ~backup[i]; // １回だけフラグ
			// pressed keeps only bits new since the last frame: with backup 0 and state K_N5 it is
			// K_N5 once, then 0 on the next frame, while pushing becomes K_N5; pushing is KEY_NONE
			// on a release frame.
			pushing[i] = phase[i][0] != PHASE_KEY_RELEASE ? state[i]
					& backup[i] : KEY_NONE; // 押しっぱフラグ
			// Released inside the pressed key: state K_N5 and releasedState K_N5 give ~0 & K_N5 =
			// K_N5. Released on K_N6: 0x20 - 0x40 is -0x20, its complement is 0x1F, and 0x1F &
			// 0x20 is 0.
			released[i] = ~(state[i]-releasedState[i]) & backup[i]; // 離したか離してないかフラグ
			// Clearing here makes the next frame's backup 0, so released is reported for a single
			// frame.
			if (phase[i][0] == PHASE_KEY_RELEASE) {
				state[i] = KEY_NONE;
				releasedState[i] = -1;
			}
			// 次のためにバックアップ
			backup[i] = state[i];
		}
		this.phaseCounter = 0;
	}
	/**
	 * Returns the distance of the lowest-index slot whose distance is non-zero, or 0 if no slot
	 * has one.
	 */
	private float getDistance() {
	float result = 0;
	float distance = 0;
	for (int i = 0; i < MULTI_LENGTH; ++i) {
		distance = getDistance(firstPos[i], position[i]);
		if (distance > 0) {
			result = distance;
			break;
		}
	}
	return result;
}
	/**
	 * Euclidean distance: (0,0) to (3,4) gives 5.
	 */
	private float getDistance(PointF _firstPos, PointF _position) {
		float result = (_firstPos.x - _position.x)
				* (_firstPos.x - _position.x) + (_firstPos.y - _position.y)
				* (_firstPos.y - _position.y);
		return (float) Math.sqrt(result);
	}
	boolean isMoved() {
		boolean result = false;
		for (int i = 0; i < MULTI_LENGTH; ++i) {
			if (isMoved(i)) {
				result = true;
				break;
			}
		}
		return result;
	}
	/**
	 * True if any of the last four phases is PUSHING, so a touch counts as moved until four later
	 * events or idle frames push that entry out.
	 */
	private boolean isMoved(int no) {
		boolean result = false;
		for (int j = 0; j < PHASE_LENGTH; ++j) {
			if (this.phase[no][j] == PHASE_KEY_PUSHING) {
				result = true;
				break;
			}
		}
		return result;
	}
	int getFlicDir(int kind) {
		int result = KEY_NONE;
		for (int i = 0; i < MULTI_LENGTH; ++i) {
			result |= getFlicDir(i, kind);
		}
		return result;
	}
	/**
	 * Detects a flick, a press, drag and release that all fit within the slot's four-entry
	 * history.
	 */
	private int getFlicDir(int no, int kind) {
		int result = KEY_NONE;
		// New points: the old ones may be a slot's own startedPos, movedPos or endPos
		startPoint = PointFMake(0, 0);
		movedPoint = PointFMake(0, 0);
		endPoint = PointFMake(0, 0);
		boolean isEgde = false;
		boolean isPushing = false;
		boolean isRelease = false;
        // Scans from newest to oldest and needs RELEASE first, then an older PUSHING, then an
        // older PRESS: [RELEASE, PUSHING, PRESS, 0] matches, while a tap [RELEASE, PRESS, 0, 0]
        // gives nothing.
        for (int j = 0; j < PHASE_LENGTH; ++j) {
        	// 離した
        	if (this.phase[no][j] == PHASE_KEY_RELEASE) {
        		isRelease = true;
        		endPoint = endPos[no];
        	}
        	// 移動中
			if (isRelease && this.phase[no][j] == PHASE_KEY_PUSHING) {
				isPushing = true;
				movedPoint = movedPos[no];
			}
        	// 押した
        	if (isPushing && this.phase[no][j] == PHASE_KEY_PRESS) {
        		isEgde = true;
        		startPoint = startedPos[no];
        	}
			// 移動して離した
			if (isRelease && isPushing && isEgde) {
				// The direction runs from the press point to the release point; movedPoint does
				// not enter it. Each later index repeats the same OR.
				result |= getDirection(kind, startPoint, endPoint);
			}
		}
		return result;
	}
	/**
	 * The first matching key wins, so where keys overlap the lower index is used; a point outside
	 * every key and the catch-all area gives KEY_NONE.
	 */
	private int touchArea(PointF point) {
		int result = KEY_NONE;
		for (int i = 0; i < KEY_LENGTH; ++i) {
			if (util.isInRect(point, keyPos[i].pos)) {
				return keyPos[i].pass;
			}
		}
		if (util.isInRect(point, keyPos[KEY_NUM_ALL].pos)) {
			result = keyPos[KEY_NUM_ALL].pass;
		}
		return result;
	}
	/**
	 * mode uses the PHASE values: 1 returns pressed, 2 pushing, 4 released, and any other value
	 * the raw state. Tap bits are suppressed while any slot's history holds a PUSHING.
	 */
	int getTouchAndMove(int kind, int mode) {
		int result = KEY_NONE;
		if (!isMoved()) {
			// キーの入力があったか、押し続けられているかの処理
              	if (mode == PHASE_KEY_PRESS)
                  	result |= getPressed();
              	else if (mode == PHASE_KEY_PUSHING)
                  	result |= getPushing();
              	// 離したか
              	else if (mode == PHASE_KEY_RELEASE) {
                  	result |= getReleased();
                  }
              	else
                 	result |= getState();
         }
		// 移動量
		if (getDistance() >= DRAG_SIZE) {
			// Direction bits are added even when the tap bits were suppressed, whenever some slot
			// has moved at least DRAG_SIZE.
			result |= getDirection(kind);
		}
		return result;
	}
	int getState() {
		int result = 0;
		for (int i = 0; i < MULTI_LENGTH; ++i) {
			result |= state[i];
		}
		return result;
	}
	private int getPushing() {
		int result = 0;
		for (int i = 0; i < MULTI_LENGTH; ++i) {
			result |= pushing[i];
		}
		return result;
	}
	int getPressed() {
		int result = 0;
		for (int i = 0; i < MULTI_LENGTH; ++i) {
			result |= pressed[i];
		}
		return result;
	}
	int getReleased() {
		int result = 0;
		for (int i = 0; i < MULTI_LENGTH; ++i) {
			result |= released[i];
		}
		return result;
	}
	private int getDirection(int kind) {
		int result = KEY_NONE;
		for (int i = 0; i < MULTI_LENGTH; ++i) {
			result |= getDirection(kind, firstPos[i], position[i]);
		}
		return result;
	}
	/**
	 * Screen y grows downward, so a first y greater than the current y means an upward move. The
	 * angle only gives the slope, and the coordinate comparisons pick which side.
	 */
	int getDirection(int kind, PointF _firstPos, PointF _position) {
		int key = KEY_NONE;
		// m is in degrees between -90 and 90; see getAtan for vertical and zero moves.
		float m = getAtan(_firstPos, _position);
		// A start point with x or y at 0 yields KEY_NONE. releaseKey sets firstPos to (0,0) to
		// mark a released slot, and a real touch on either axis line is ignored the same way.
		if(!(_firstPos.x != 0 && _firstPos.y != 0)) return key;
		switch (kind) {
		// Example: from (100, 100) to (90, 80), dy is 20 and dx is 10, so m is about 63.4 and both
		// coordinates fall, giving up-left (K_S1). Ties on 22.5 or 67.5 go to the earlier branch.
		case KIND_DIR_8:
			// 左上
			if (_firstPos.x > _position.x && _firstPos.y > _position.y
					&& (22.5 <= m && m <= 67.5))
				key = DIRECTION_1;
			// 上
			else if (_firstPos.y > _position.y && (67.5 <= m && m <= 90 || -90 <= m
					&& m <= -67.5))
				key = DIRECTION_2;
			// 右上
			else if (_firstPos.x < _position.x && _firstPos.y > _position.y
					&& (-67.5 <= m && m <= -22.5))
				key = DIRECTION_3;
			// 左
			else if (_firstPos.x > _position.x && (-22.5 <= m && m <= 0 || 0 <= m
					&& m <= 22.5))
				key = DIRECTION_4;
			// 右
			else if (_firstPos.x < _position.x && (-22.5 <= m && m <= 0 || 0 <= m
					&& m <= 22.5))
				key = DIRECTION_6;
			// 左下
			else if (_firstPos.x > _position.x && _firstPos.y < _position.y
					&& (-67.5 <= m && m <= -22.5))
				key = DIRECTION_7;
			// 下
			else if (_firstPos.y < _position.y && (67.5 <= m && m <= 90 || -90 <= m
					&& m <= -67.5))
				key = DIRECTION_8;
			// 右下
			else if (_firstPos.x < _position.x && _firstPos.y < _position.y
					&& (22.5 <= m && m <= 67.5))
				key = DIRECTION_9;
			else
				key = KEY_NONE;
			break;
		// The same (90, 80) move gives up here, because 63.4 is at least 45.
		case KIND_DIR_PLUS:
			// 上
			if (_firstPos.y > _position.y && (45.0 <= m && m <= 90 || -90 <= m && m <= -45))
				key = DIRECTION_2;
			// 左
			else if (_firstPos.x > _position.x && (-45 <= m && m <= 0 || 0 <= m && m <= 45))
				key = DIRECTION_4;
			// 右
			else if (_firstPos.x < _position.x && (-45 <= m && m <= 0 || 0 <= m && m <= 45))
				key = DIRECTION_6;
			// 下
			else if (_firstPos.y < _position.y && (45 <= m && m <= 90 || -90 <= m && m <= -45))
				key = DIRECTION_8;
			else
				key = KEY_NONE;
			break;
		// Only the signs of the movement count, so any move with both x and y changed gives a
		// diagonal.
		case KIND_DIR_CROSS:
			// 左上
			if (_firstPos.x > _position.x && _firstPos.y > _position.y)
				key = DIRECTION_1;
			// 右上
			else if (_firstPos.x < _position.x && _firstPos.y > _position.y)
				key = DIRECTION_3;
			// 左下
			else if (_firstPos.x > _position.x && _firstPos.y < _position.y)
				key = DIRECTION_7;
			// 右下
			else if (_firstPos.x < _position.x && _firstPos.y < _position.y)
				key = DIRECTION_9;
			else
				key = KEY_NONE;
			break;
		case KIND_DIR_UP_DOWN:
			// 上
			if (_firstPos.y > _position.y)
				key = DIRECTION_2;
			// 下
			else if (_firstPos.y < _position.y)
				key = DIRECTION_8;
			else
				key = KEY_NONE;
			break;
		case KIND_DIR_LEFT_RIGHT:
			// 左
			if (_firstPos.x > _position.x)
				key = DIRECTION_4;
			// 右
			else if (_firstPos.x < _position.x)
				key = DIRECTION_6;
			else
				key = KEY_NONE;
			break;
		default:
			key = KEY_NONE;
			break;
		}
		// キーのパスを再設定
		int result = KEY_NONE;
        // Except for DIRECTION_5, which becomes K_FI, each case returns the same bit its DIRECTION
        // constant was defined from.
        switch (key) {
		case DIRECTION_2:
			// 上
			result = K_UP;
			break;
		case DIRECTION_8:
			// 下
			result = K_DW;
			break;
		case DIRECTION_4:
			// 左
			result = K_LF;
			break;
		case DIRECTION_6:
			// 右
			result = K_RT;
			break;
		case DIRECTION_1:
			// 左上
			result = K_S1;
			break;
		case DIRECTION_3:
			// 右上
			result = K_S2;
			break;
		case DIRECTION_5:
			result = K_FI;
			break;
		case DIRECTION_7:
			// 左下
			result = K_AS;
			break;
		case DIRECTION_9:
			// 右下
			result = K_PO;
			break;
		default:
			result = KEY_NONE;
			break;
		}
		return result;
	}
	int getAccelConvertKey() {
		return getAccelConvertKey(accel);
	}
	/**
	 * Only one bit is returned, in priority order down, K_FI, left, right: accel (-1, 0.5, 0)
	 * gives K_DW alone.
	 */
	private int getAccelConvertKey(float _accel[]) {
		int result = KEY_NONE;
		if (_accel[0] < -0.75)
			result |= K_DW;
		// 降る
		else if (_accel[2] < -1.5)
			result |= K_FI;
		// 左
		else if (_accel[1] > 0.3)
			result |= K_LF;
			// 右
		else if (_accel[1] < -0.3)
			result |= K_RT;
		return result;
	}
	/**
	 * no must not be negative, since % keeps the sign; no = 5 reads slot 1.
	 */
	PointF getPoint(int no) {
		int i = no % MULTI_LENGTH;
		return position[i];
	}
	PointF getFirstPoint(int no) {
		int i = no % MULTI_LENGTH;
		return firstPos[i];
	}
	/**
	 * A vertical move divides by zero in float, giving an infinite slope and ±90; with no move the
	 * result is NaN, and every range test in getDirection then fails.
	 */
	private float getAtan(PointF _firstPos, PointF _position) {
		return (float) (180 * Math.atan((_firstPos.y - _position.y)
				/ (_firstPos.x - _position.x)) / M_PI);
	}
	/**
	 * Converts centre and radius to origin and size in the same way as initWithOvalKeys.
	 */
	void setKeyOvalPos(int no, RectF rect) {
		setKeyPos(no, CGRectMake(rect.left - rect.right, rect.top - rect.bottom,
				rect.right * 2.0f, rect.bottom * 2.0f));
	}
	private void setKeyPos(int no, RectF rect) {
		// An index of 9 or more is clamped to 8, so the catch-all entry is reachable only through
		// setALLKeyPass; a negative index is not clamped.
		int i = no >= KEY_NUM_ALL ? KEY_NUM_ALL - 1 : no;
		keyPos[i].pos = rect;
	}
	RectF getKeyPos(int no) {
		int i = no >= KEY_NUM_ALL ? KEY_NUM_ALL - 1 : no;
		return keyPos[i].pos;
	}
	void setKeyPass(int no, int pass) {
		int i = no >= KEY_NUM_ALL ? KEY_NUM_ALL - 1 : no;
		keyPos[i].pass = pass;
	}
	void setALLKeyPass(int pass) {
		keyPos[KEY_NUM_ALL].pass = pass;
	}
	void setKeyLength(int length) {
		// A length of 9 or more becomes 8, so through this setter touchArea searches at most
		// entries 0 to 7.
		KEY_LENGTH = (length >= KEY_NUM_ALL) ? KEY_NUM_ALL-1 : length;
	}
	int getKeyLength() {
		return KEY_LENGTH;
	}
}
