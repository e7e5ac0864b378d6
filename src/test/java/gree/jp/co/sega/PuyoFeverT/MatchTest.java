/*
 * Steps a match frame by frame with the game's own loop stopped: start() reaches the match and
 * empties both fields, spawn() hands the player a chosen pair, and the touch helpers send events
 * in the 480x320 space, each followed by one frame. Tests then set fields, phases and counters
 * directly and check moves, turns, drops, chain scoring, garbage, the computer's placement and
 * losing.
 */
package gree.jp.co.sega.PuyoFeverT;

import static org.junit.Assert.*;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;

import jp.talveren.android.sdk.PlatformTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

@RunWith(PlatformTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MatchTest {
	/**
	 * Colour codes as the fields store them; J fills walls and is what arrived garbage counts as.
	 */
	private static final int R = 1, G = 2, B = 3, Y = 4, J = 6;
	private SurfaceViewView v;

	/** Taps from the title through easy's story into the match, then empties both fields and idles both sides. */
	private void start(int mode) throws Exception {
		PuyoFeverT_GREE a = Robolectric.buildActivity(PuyoFeverT_GREE.class).setup().get();
		v = (SurfaceViewView) ((ViewGroup) a.getClientView()).getChildAt(0);
		// With the loop stopped and joined, only the test's own frame() calls advance the game, so
		// nothing moves between a touch and its check.
		v.loop = false;
		v.thread.join();
		// 0 is the on-screen buttons and 1 is flicks, as the tests below use them; set after
		// loading, so it overrides the saved option.
		v.controlMode = mode;
		for (int i = 0; i < 80 && v.state != SurfaceViewView.ST_MATCH; i++) {
			touch(MotionEvent.ACTION_DOWN, 100, 150);
			touch(MotionEvent.ACTION_UP, 100, 150);
		}
		assertEquals(SurfaceViewView.ST_MATCH, v.state);
		for (int s = 0; s < 2; s++) {
			v.fld[s] = new int[6][13];
			v.phase[s] = 4;
		}
	}

	/** The player's next pair (pivot, child above) comes in. */
	private void spawn(int pivot, int child) {
		v.next[0] = new int[] { pivot, child };
		// One frame brings the pair in at its entry column, and phase[0] becomes 1.
		v.phase[0] = 0;
		v.frame();
	}

	/** One touch event in the 480x320 space, then one frame. */
	private void touch(int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		// ox and oy shift a point of the game's 480x320 space onto the surface, where the screen
		// may sit offset.
		v.onTouchEvent(MotionEvent.obtain(t, t, action, x + v.graphics.ox, y + v.graphics.oy, 0));
		v.frame();
	}

	private void tap(float x, float y) {
		touch(MotionEvent.ACTION_DOWN, x, y);
		touch(MotionEvent.ACTION_UP, x, y);
	}

	private void flick(float x, float y, float dx, float dy) {
		touch(MotionEvent.ACTION_DOWN, x, y);
		touch(MotionEvent.ACTION_MOVE, x + dx, y + dy);
		touch(MotionEvent.ACTION_UP, x + dx, y + dy);
		v.frame();
		v.frame();
	}

	private void frames(int n) {
		for (int i = 0; i < n; i++) v.frame();
	}

	private int count(int s, int c) {
		int n = 0;
		for (int[] col : v.fld[s]) for (int p : col) if (p == c) n++;
		return n;
	}

	@Test
	public void touchButtonsMoveTurnKickOffTheWallAndDrop() throws Exception {
		start(0);
		spawn(R, G);
		tap(190, 236);
		tap(190, 236);
		// Two left presses from entry column 2 reach column 0.
		assertEquals(0, v.px[0]);
		tap(190, 236); // into the wall: nothing happens
		assertEquals(0, v.px[0]);
		assertEquals(0, v.rot[0]);
		assertEquals(1, v.phase[0]);
		tap(290, 236);
		assertEquals(1, v.px[0]);
		tap(190, 236);
		for (int i = 0; i < 3; i++) tap(290, 290);
		// the third turn puts the child left of the wall: the pair is pushed off it
		assertEquals(3, v.rot[0]);
		// The child would be in column -1, so the pair is kicked from column 0 to 1.
		assertEquals(1, v.px[0]);
		tap(190, 290);
		assertEquals(R, v.fld[0][1][12]);
		assertEquals(G, v.fld[0][0][12]);
		// The centre of cell (1,12), with the field at 30,40, 22-pixel cells and row 1 drawn
		// first: 30+22+11 across and 40+11*22+11 down.
		int px = v.graphics.getBitmap().getPixel(v.graphics.ox + 30 + 22 + 11, v.graphics.oy + 40 + 11 * 22 + 11);
		assertEquals(0xE53935, px & 0xFFFFFF);
	}

	/** A touch event of the fingers with these ids, at these points, then one frame. */
	private void fingers(int action, int index, int[] ids, float[]... at) {
		MotionEvent.PointerProperties[] p = new MotionEvent.PointerProperties[ids.length];
		MotionEvent.PointerCoords[] c = new MotionEvent.PointerCoords[ids.length];
		for (int i = 0; i < ids.length; i++) {
			p[i] = new MotionEvent.PointerProperties();
			p[i].id = ids[i];
			c[i] = new MotionEvent.PointerCoords();
			c[i].x = at[i][0] + v.graphics.ox;
			c[i].y = at[i][1] + v.graphics.oy;
		}
		long t = SystemClock.uptimeMillis();
		// The pointer index, shifted into the action, tells which finger went down or up; the
		// pointer ids keep each finger the same across events.
		v.onTouchEvent(MotionEvent.obtain(t, t, action | index << MotionEvent.ACTION_POINTER_INDEX_SHIFT, ids.length, p, c, 0, 0, 1, 1, 0, 0, 0, 0));
		v.frame();
	}

	@Test
	public void aSecondFingerWorksWhicheverFingerLiftsFirst() throws Exception {
		start(0);
		spawn(R, G);
		int[] both = { 0, 1 };
		float[] left = { 190, 236 }, turn = { 290, 290 };
		touch(MotionEvent.ACTION_DOWN, left[0], left[1]);
		for (int k = 0; k < 2; k++) {
			fingers(MotionEvent.ACTION_POINTER_DOWN, 1, both, left, turn);
			fingers(MotionEvent.ACTION_POINTER_UP, 1, both, left, turn);
		}
		assertEquals(2, v.rot[0]);
		// the first finger lifts while the second holds the turn button; then a new tap turns again
		fingers(MotionEvent.ACTION_POINTER_DOWN, 1, both, left, turn);
		fingers(MotionEvent.ACTION_POINTER_UP, 0, both, left, turn);
		fingers(MotionEvent.ACTION_UP, 0, new int[] { 1 }, turn);
		tap(turn[0], turn[1]);
		// The third press makes rot 3, and the fresh tap wraps it to 0; px stays 1 because only
		// the first finger's press moved the pair.
		assertEquals(0, v.rot[0]);
		assertEquals(1, v.px[0]);
	}

	@Test
	public void flicksMoveAndDropTapsTurnUnlessThereIsNoRoom() throws Exception {
		start(1);
		spawn(R, G);
		flick(200, 150, 60, 0);
		// A 60-pixel flick to the right moves the pair one column, from 2 to 3.
		assertEquals(3, v.px[0]);
		tap(200, 150);
		assertEquals(1, v.rot[0]);
		tap(200, 150);
		tap(200, 150);
		tap(200, 150);
		assertEquals(0, v.rot[0]);
		// in a one column well neither the turn nor its kick has room
		for (int y = 1; y < 13; y++) v.fld[0][3][y] = v.fld[0][5][y] = J;
		v.px[0] = 4;
		// Columns 3 and 5 are walls, and the pair stands in column 4 between them.
		tap(200, 150);
		assertEquals(0, v.rot[0]);
		assertEquals(4, v.px[0]);
		assertEquals(5, v.wSound.back_index); // pinch: a column is nearly full
		flick(400, 100, 0, 60);
		assertEquals(R, v.fld[0][4][12]);
		assertEquals(G, v.fld[0][4][11]);
	}

	@Test
	public void aSecondFlickStraightAfterTheFirstIsSeen() throws Exception {
		start(1);
		spawn(R, G);
		touch(MotionEvent.ACTION_DOWN, 200, 150);
		touch(MotionEvent.ACTION_MOVE, 260, 150);
		touch(MotionEvent.ACTION_UP, 260, 150);
		assertEquals(3, v.px[0]);
		flick(260, 150, 0, 60);
		assertEquals(R, v.fld[0][3][12]);
		assertEquals(G, v.fld[0][3][11]);
	}

	@Test
	public void twoLinkChainCancelsGarbageFillsFeverAndSendsTheRest() throws Exception {
		start(0);
		int[][] f = v.fld[0];
		f[0][12] = f[0][11] = f[0][10] = G;
		f[0][9] = R;
		f[0][8] = G;
		f[1][12] = B;
		f[1][11] = Y;
		f[1][10] = f[1][9] = R;
		spawn(R, B);
		v.pending[0] = 2;
		// One step short of full, so this chain fills the gauge.
		v.fever[0] = SurfaceViewView.FEVER_MAX - 1;
		// One step left to column 1, then a drop: the pivot R lands on row 8 above the reds at
		// rows 9 and 10 and touches column 0's red at row 9, so four reds clear. Column 0's top G
		// then falls to row 9 and joins three greens, and the child B falls to row 10.
		tap(190, 236);
		tap(190, 290);
		int first = -1;
		// Stops once the player's side is back in phase 1 with a chain of 2, and notes the score
		// while the chain is 1.
		for (int i = 0; i < 150 && !(v.phase[0] == 1 && v.chain[0] == 2); i++) {
			v.frame();
			if (v.chain[0] == 1) first = v.score[0];
		}
		// four red, then four green as 8 times the points of a piece
		assertEquals(40, first);
		assertEquals(2, v.chain[0]);
		assertEquals(40 + 320, v.score[0]);
		assertEquals(0, count(0, R) + count(0, G));
		assertEquals(B, f[1][10]);
		// 360 points make 5 garbage: 2 cancel those waiting, 3 go to the computer
		assertEquals(0, v.pending[0]);
		assertEquals(3, v.pending[1]);
		assertTrue(v.feverTime[0] > 0);
		assertEquals(6, v.wSound.back_index);
		// Lets the computer's side act, so its three waiting pieces fall.
		v.phase[1] = 0;
		frames(40);
		assertEquals(3, count(1, J));
		assertEquals(0, v.pending[1]);
		// Two frames of fever are left; once they run out, the gauge resets and the music index
		// returns to 2.
		v.feverTime[0] = 2;
		frames(2);
		assertEquals(0, v.fever[0]);
		assertEquals(2, v.wSound.back_index);
	}

	@Test
	public void computerPlacesItsPairWhereItClears() throws Exception {
		start(0);
		v.fld[1][0][12] = v.fld[1][0][11] = v.fld[1][0][10] = R;
		v.fld[1][4][12] = G;
		v.next[1] = new int[] { R, G };
		v.phase[1] = 0;
		for (int i = 0; i < 400 && v.score[1] == 0; i++) v.frame();
		// Column 0 already holds three reds, so the pair goes there to make four.
		assertEquals(0, v.aiX);
		assertEquals(40, v.score[1]);
		frames(40);
		assertEquals(0, count(1, R));
	}

	@Test
	public void blockedEntryColumnLosesAndTheStoryGoesOn() throws Exception {
		start(0);
		// Rows 1 to 12 of the player's entry column are full, so the next pair has no room.
		for (int y = 1; y < 13; y++) v.fld[0][2][y] = J;
		v.phase[0] = 0;
		frames(SurfaceViewView.END_TIME + 2);
		assertEquals(2, v.result);
		assertEquals(SurfaceViewView.ST_CONTINUE, v.state);
		tap(150, 230);
		assertEquals(SurfaceViewView.ST_MATCH, v.state);
		v.phase[0] = 4;
		for (int y = 1; y < 13; y++) v.fld[1][2][y] = J;
		v.phase[1] = 0;
		frames(SurfaceViewView.END_TIME + 2);
		assertEquals(SurfaceViewView.ST_MANZAI, v.state);
		assertEquals(1, v.stage);
	}
}
