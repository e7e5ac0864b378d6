package jp.talveren.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import jp.talveren.android.sdk.view.MainBrowserActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import platformserver.PlatformServer;

/** Sign-in and log polling against the platform server stand-in. */
@RunWith(PlatformTestRunner.class)
public class SignInTest {

	@Before
	public void setUp() throws Exception {
		PlatformServer.start();
		// A new run of the app: no user signed in yet
		Field anInstance = Gree.class.getDeclaredField("instance_");
		anInstance.setAccessible(true);
		anInstance.set(null, null);
	}

	/** Request token, authorize page, its redirect to the callback (verifierPrefix put before its verifier) handed to the web view client as the WebView would. */
	private WebView signIn(MainBrowserActivity activity, String verifierPrefix) throws Exception {
		WebView aWebView = (WebView) activity.findViewById(R.id.webView);
		String anAuthorizeUrl = shadowOf(aWebView).getLastLoadedUrl();
		assertTrue(anAuthorizeUrl, anAuthorizeUrl.startsWith(Domain.getOauthAuthorizeEndpoint() + "?oauth_token="));
		HttpURLConnection aPage = (HttpURLConnection) new URL(anAuthorizeUrl).openConnection();
		aPage.setInstanceFollowRedirects(false);
		assertEquals(302, aPage.getResponseCode());
		String aCallback = aPage.getHeaderField("Location");
		assertTrue(aCallback, aCallback.startsWith(activity.getString(R.string.oauth_callback_url) + "?"));
		aCallback = aCallback.replace("oauth_verifier=", "oauth_verifier=" + verifierPrefix);
		assertTrue(shadowOf(aWebView).getWebViewClient().shouldOverrideUrlLoading(aWebView, aCallback));
		return aWebView;
	}

	@Test
	public void signInLoadsSnsPageAndSignedInUserGoesStraightThere() throws Exception {
		MainBrowserActivity anActivity = Robolectric.buildActivity(MainBrowserActivity.class).create().get();
		WebView aWebView = signIn(anActivity, "");
		assertTrue(Gree.getInstance().hasAuthenticated());
		assertEquals("Stand-in User", Gree.getInstance().getNickname());
		assertEquals(Domain.getSnsUrl(), shadowOf(aWebView).getLastLoadedUrl());

		MainBrowserActivity aNext = Robolectric.buildActivity(MainBrowserActivity.class).create().get();
		assertEquals(Domain.getSnsUrl(), shadowOf((WebView) aNext.findViewById(R.id.webView)).getLastLoadedUrl());
	}

	@Test
	public void refusedAccessTokenShowsItsError() throws Exception {
		MainBrowserActivity anActivity = Robolectric.buildActivity(MainBrowserActivity.class).create().get();
		signIn(anActivity, "x");
		assertFalse(Gree.getInstance().hasAuthenticated());
		AlertDialog anAlert = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(anAlert.isShowing());
		assertEquals(anActivity.getString(R.string.error_oauth_auth_title), shadowOf(anAlert).getTitle().toString());
	}

	@Test
	public void logPollingWaitsForSignInThenPollsAtTheServersInterval() throws Exception {
		MainBrowserActivity anActivity = Robolectric.buildActivity(MainBrowserActivity.class).setup().get();
		// The poller has a thread of its own, away from the UI thread
		Field aHandler = anActivity.getClass().getSuperclass().getDeclaredField("logPollingHandler_");
		aHandler.setAccessible(true);
		Looper aPolling = ((Handler) aHandler.get(anActivity)).getLooper();
		assertNotSame(Looper.getMainLooper(), aPolling);
		shadowOf(aPolling).idle();
		int aHits = PlatformServer.getLogPollingHits();
		signIn(anActivity, "");
		assertEquals(aHits, PlatformServer.getLogPollingHits());

		// Not signed in at resume: the poller waits 60 s, then polls
		shadowOf(aPolling).idleFor(60, TimeUnit.SECONDS);
		assertEquals(aHits + 1, PlatformServer.getLogPollingHits());
		// The next poll comes after the 30 s the server's header gives, not the default 300 s
		shadowOf(aPolling).idleFor(29, TimeUnit.SECONDS);
		assertEquals(aHits + 1, PlatformServer.getLogPollingHits());
		shadowOf(aPolling).idleFor(1, TimeUnit.SECONDS);
		assertEquals(aHits + 2, PlatformServer.getLogPollingHits());
	}
}
