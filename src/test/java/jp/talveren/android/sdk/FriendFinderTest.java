/*
 * Checks that a findfriends link in the main browser reads the device's contacts, loads the
 * platform's result page into the same web view and closes the progress dialog.
 */
package jp.talveren.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.webkit.WebView;

import java.net.URLEncoder;

import jp.talveren.android.sdk.view.MainBrowserActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import platformserver.PlatformServer;

@RunWith(PlatformTestRunner.class)
public class FriendFinderTest {

	/** The device's contacts: one of them is the platform's user. */
	public static class Contacts extends ContentProvider {
		public boolean onCreate() { return true; }
		/**
		 * Every query gets the same two rows, whatever the URI, selection or order. The caller's
		 * projection gives the column names, so it must have exactly one column.
		 */
		public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
			MatrixCursor aCursor = new MatrixCursor(p);
			aCursor.addRow(new Object[] { "standin@talveren.jp" });
			aCursor.addRow(new Object[] { "nobody@example.com" });
			return aCursor;
		}
		public String getType(Uri u) { return null; }
		public Uri insert(Uri u, ContentValues v) { return null; }
		public int delete(Uri u, String s, String[] a) { return 0; }
		public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	@Test
	public void findFriendsLinkShowsFriendsFoundThenClosesProgress() throws Exception {
		PlatformServer.start();
		// Registered under the contacts authority, so the app's contact queries reach this
		// provider.
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		MainBrowserActivity anActivity = Robolectric.buildActivity(MainBrowserActivity.class).setup().get();
		WebView aWebView = anActivity.findViewById(R.id.webView);
		String aTarget = "https://t.talveren.jp/?mode=friendfinder";
		// The link goes straight to the web view client, with the target page URL-encoded in its u
		// parameter.
		shadowOf(aWebView).getWebViewClient().shouldOverrideUrlLoading(aWebView, "greeapp://findfriends/?u=" + URLEncoder.encode(aTarget, "UTF-8"));
		Dialog aProgress = ShadowDialog.getLatestDialog();
		assertTrue(aProgress.isShowing());

		ShadowWebView.LoadDataWithBaseURL aLoaded = null;
		// Waits up to ten seconds for the lookup to finish and the progress to close.
		for (int i = 0; i < 500 && aProgress.isShowing(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		aLoaded = shadowOf(aWebView).getLastLoadDataWithBaseURL();
		assertFalse(aProgress.isShowing());
		assertEquals(aTarget, aLoaded.baseUrl);
		// Only the address the platform knows appears in the result page.
		assertTrue(aLoaded.data.contains("standin@talveren.jp"));
		assertFalse(aLoaded.data.contains("nobody@example.com"));
	}
}
