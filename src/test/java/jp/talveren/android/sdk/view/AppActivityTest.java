/*
 * Checks the game activity's two links to the platform. First, sendScore opens a mood dialog on a
 * page whose text ends with the score, and reports to the game's dialog handler with message 1
 * when opened and 2 when dismissed. Second, the back key in the game starts MainBrowserActivity,
 * and that browser's app button starts the game again with FLAG_ACTIVITY_CLEAR_TOP.
 * BrowserTest.signedInBrowser supplies a browser that already holds a token, so no sign-in runs.
 */
package jp.talveren.android.sdk.view;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import gree.jp.co.sega.PuyoFeverT.PuyoFeverT_GREE;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import jp.talveren.android.sdk.Domain;
import jp.talveren.android.sdk.PlatformTestRunner;
import jp.talveren.android.sdk.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** The game activity's side of the platform: the mood dialog, the back key to the browser and its app button back. */
@RunWith(PlatformTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppActivityTest {

	@Test
	public void scoreOpensMoodDialogOnTheMoodPageAndTellsTheGameItOpenedAndClosed() throws Exception {
		PuyoFeverT_GREE aGame = Robolectric.buildActivity(PuyoFeverT_GREE.class).setup().get();
		final List<Integer> aMessages = new ArrayList<Integer>();
		// Each message's what value is recorded in order of arrival on the main looper. The list's
		// text, such as "[1, 2]", is the sequence of notifications.
		aGame.setDialogHandler(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				aMessages.add(msg.what);
			}
		});
		aGame.sendScore(aGame, 1200);
		// The dialog opens asynchronously, so the loop waits up to 100 × 50 ms = 5 s. It stops as
		// soon as the first message arrives.
		for (int i = 0; i < 100 && aMessages.isEmpty(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		Dialog aDialog = ShadowDialog.getLatestDialog();
		assertTrue(aDialog.isShowing());
		assertEquals("[1]", aMessages.toString());
		WebView aWeb = (WebView) aDialog.findViewById(R.id.dialog_web);
		String anUrl = shadowOf(aWeb).getLastLoadedUrl();
		// The required "&" shows that the parameters are appended to a content URL that already
		// carries a query string.
		assertTrue(anUrl, anUrl.startsWith(Domain.getMoodScreenshotDialogContentUrl() + "&"));
		assertTrue(URLDecoder.decode(anUrl, "UTF-8").endsWith("で1200点をとったよ！"));
		// Once the page is there, it gets the game's icon
		shadowOf(aWeb).getWebViewClient().onPageFinished(aWeb, anUrl);
		String anImage = shadowOf(aWeb).getLastLoadedUrl();
		assertTrue(anImage.startsWith("javascript:setMoodImage('iVBOR"));

		// Dismissing posts the second message, so the looper is idled before the list is checked.
		aDialog.findViewById(R.id.dismiss_dialog).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(aDialog.isShowing());
		assertEquals("[1, 2]", aMessages.toString());
	}

	@Test
	public void backKeyInTheGameOpensTheBrowserWhoseAppButtonResumesTheGame() {
		// A browser started without an intent hides topButton and labels the app button for
		// starting the game.
		MainBrowserActivity aFirst = BrowserTest.signedInBrowser(null);
		assertEquals(View.GONE, aFirst.findViewById(R.id.topButton).getVisibility());
		Button aStart = (Button) aFirst.findViewById(R.id.appButton);
		assertEquals(aStart.getContext().getString(R.string.navi_app_button_label_start), aStart.getText().toString());

		PuyoFeverT_GREE aGame = Robolectric.buildActivity(PuyoFeverT_GREE.class).setup().get();
		aGame.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Intent anIntent = shadowOf(aGame).getNextStartedActivity();
		assertEquals(MainBrowserActivity.class.getName(), anIntent.getComponent().getClassName());
		// The intent the game started is given to a second browser, which shows topButton and
		// switches the app button label to resume.
		MainBrowserActivity aBrowser = BrowserTest.signedInBrowser(anIntent);
		assertEquals(View.VISIBLE, aBrowser.findViewById(R.id.topButton).getVisibility());
		Button anAppButton = (Button) aBrowser.findViewById(R.id.appButton);
		assertEquals(aBrowser.getString(R.string.navi_app_button_label_resume), anAppButton.getText().toString());
		anAppButton.performClick();
		anIntent = shadowOf(aBrowser).getNextStartedActivity();
		assertEquals(PuyoFeverT_GREE.class.getName(), anIntent.getComponent().getClassName());
		// Only the CLEAR_TOP bit is masked out and checked, so other flags on the intent don't
		// affect the test.
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, anIntent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
	}
}
