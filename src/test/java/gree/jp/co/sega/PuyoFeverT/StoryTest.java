/*
 * Plays the story modes screen by screen with the loop stopped, using GameFrameTest's helpers.
 * readAll pages through a text screen, end decides a match by blocking the loser's entry column,
 * and settle waits until the main looper has added or removed the ad view before the next check.
 */
package gree.jp.co.sega.PuyoFeverT;

import static gree.jp.co.sega.PuyoFeverT.GameFrameTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import jp.talveren.android.sdk.PlatformTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

@RunWith(PlatformTestRunner.class)
public class StoryTest {

	private SurfaceViewView start() throws Exception {
		return stopped(Robolectric.buildActivity(PuyoFeverT_GREE.class).setup().get());
	}

	/** Taps through the pages of the current text screen. */
	private static void readAll(SurfaceViewView v) throws Exception {
		int s = v.state;
		for (int i = 0; i < 30 && v.state == s; i++) {
			tap(v, 240, 160);
		}
		assertNotEquals(s, v.state);
		settle(v);
	}

	/** The ad's posted add or removal runs before the next screen change (no ad in a match). */
	private static void settle(SurfaceViewView v) throws Exception {
		// During a match only the game view is in the layout; on other screens the ad sits beside
		// it.
		int n = v.state == SurfaceViewView.ST_MATCH ? 1 : 2;
		for (int i = 0; i < 200 && ((ViewGroup) v.getParent()).getChildCount() != n; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(n, ((ViewGroup) v.getParent()).getChildCount());
	}

	/** The match is played to this result (1 won, 2 lost): the loser's entry column is blocked. */
	private static void end(SurfaceViewView v, int result) throws Exception {
		assertEquals(SurfaceViewView.ST_MATCH, v.state);
		// The blocked side is the computer for a win and the player for a loss.
		v.fld[result == 1 ? 1 : 0][2][1] = 6;
		for (int i = 0; i < 300 && v.state == SurfaceViewView.ST_MATCH; i++) {
			v.frame();
		}
		settle(v);
	}

	@Test
	public void easyRunGoesThroughStagesContinueAndEndingThenPostsTheScore() throws Exception {
		SurfaceViewView v = start();
		// The first tap leaves the title for the menu.
		tap(v, 240, 160);
		tap(v, 100, 150); // かんたん
		assertEquals(SurfaceViewView.ST_STORY, v.state);
		assertEquals(2, v.pages.size());
		readAll(v);
		assertEquals(SurfaceViewView.ST_MANZAI, v.state);
		assertEquals(1, v.pageInfo.get(0)[0]);
		readAll(v);
		end(v, 1);
		// stage 2 and its own dialogue
		assertEquals(SurfaceViewView.ST_MANZAI, v.state);
		// stage counts from 0, so winning the first match makes it 1.
		assertEquals(1, v.stage);
		assertEquals(2, v.pageInfo.get(0)[0]);
		assertEquals(2, v.pageInfo.get(0)[1]);
		readAll(v);
		end(v, 2);
		assertEquals(SurfaceViewView.ST_CONTINUE, v.state);
		tap(v, 150, 230); // つづける
		assertEquals(SurfaceViewView.ST_MATCH, v.state);
		// Continuing replays the stage that was lost.
		assertEquals(1, v.stage);
		end(v, 1);
		readAll(v);
		v.points += 1200;
		end(v, 1);
		assertEquals(SurfaceViewView.ST_ENDING, v.state);
		assertEquals(0, v.pageInfo.get(0)[0]);
		// progress[0] is 3 after easy's three stages.
		assertEquals(3, v.progress[0]);
		readAll(v);

		// the run's end posts its points and waits for the mood dialog to close
		assertEquals(SurfaceViewView.ST_WAIT, v.state);
		assertEquals(v.points, v.best);
		Dialog d = null;
		for (int i = 0; i < 100 && (d = ShadowDialog.getLatestDialog()) == null; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		String url = shadowOf((WebView) d.findViewById(jp.talveren.android.sdk.R.id.dialog_web)).getLastLoadedUrl();
		// The dialog's page carries the points, followed by a percent-encoded suffix.
		assertTrue(url, url.contains(v.points + "%E7%82%B9"));
		assertTrue(v.open);
		// While the dialog is open, a frame keeps the game waiting; after it is dismissed and the
		// main looper has run, the next frame returns to the title.
		v.frame();
		assertEquals(SurfaceViewView.ST_WAIT, v.state);
		d.dismiss();
		shadowOf(Looper.getMainLooper()).idle();
		v.frame();
		assertEquals(SurfaceViewView.ST_TITLE, v.state);
	}

	@Test
	public void givingUpAtContinueEndsTheRun() throws Exception {
		SurfaceViewView v = start();
		tap(v, 240, 160);
		tap(v, 380, 150); // むずかしい
		readAll(v);
		readAll(v);
		end(v, 2);
		// Giving up leads to waiting with close set, not back to a match.
		tap(v, 330, 230); // やめる
		assertEquals(SurfaceViewView.ST_WAIT, v.state);
		assertTrue(v.close);
	}

	@Test
	public void tutorialStepsThroughItsPagesBackToTheTitle() throws Exception {
		SurfaceViewView v = start();
		tap(v, 240, 160);
		tap(v, 150, 240);
		assertEquals(SurfaceViewView.ST_TUTORIAL, v.state);
		assertEquals(9, v.pages.size());
		// Each tap turns one page, and the ninth tap leaves the tutorial.
		for (int i = 0; i < 9; i++) {
			assertEquals(i, v.pageInfo.get(v.page)[0]);
			tap(v, 240, 160);
		}
		assertEquals(SurfaceViewView.ST_TITLE, v.state);
	}

	@Test
	public void resourceTextsHoldEachStagesDialogue() throws Exception {
		SurfaceViewView v = start();
		String[] lv = { "easy", "normal", "hard" };
		int[] stages = { 3, 8, 9 };
		for (int l = 0; l < 3; l++) {
			for (String k : new String[] { "_story.txt", "_ending.txt" }) {
				assertTrue(v.util.getResourceText(lv[l] + k).length() > 0);
			}
			// Stage texts exist from 1 to the level's stage count, and the next number gives no
			// pages; this checks the counts 3, 8 and 9.
			for (int s = 1; s <= stages[l] + 1; s++) {
				v.loadText(lv[l] + "_manzai.txt", s);
				assertEquals(s <= stages[l], v.pages.size() > 0);
			}
		}
		assertNotNull(v.util.getResourceText("tutorial.txt"));
		// An unknown resource name gives null.
		assertNull(v.util.getResourceText("unknown.txt"));
	}
}
