/*
 * Drives the splash activity under Robolectric and checks what it starts or shows. With a valid
 * setup it opens MainBrowserActivity after a delay measured in real time. An empty app id or a
 * package info with no requested permissions leads to an error dialog instead. With a package
 * named jp.talveren.android.app installed, it first sends an SSO request; the reply, given to
 * SSOReplyActivity, brings a token and user info from PlatformServer before the browser opens. The
 * splash finishes its work after setup() returns, so awaitStartedActivity pumps the main looper
 * until a start is recorded.
 */
package jp.talveren.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.res.Resources;
import android.os.Looper;

import jp.talveren.android.sdk.view.MainBrowserActivity;
import jp.talveren.android.sdk.view.SSOReplyActivity;
import jp.talveren.android.sdk.view.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import platformserver.PlatformServer;

@RunWith(PlatformTestRunner.class)
public class SplashActivityTest {

	/** The splash screen with an empty app id in its resources (the harmless mistake). */
	public static class EmptyAppIdSplash extends SplashActivity {
		/**
		 * Built once and then returned on every call, so every lookup through this activity sees
		 * the same overridden getText.
		 */
		private Resources resources_;

		@Override
		public Resources getResources() {
			if (resources_ == null) {
				Resources r = super.getResources();
				// The copy keeps the real assets, display metrics and configuration, so every
				// other resource resolves as before and only the app id text changes.
				resources_ = new Resources(r.getAssets(), r.getDisplayMetrics(), r.getConfiguration()) {
					@Override
					public CharSequence getText(int id) {
						return id == R.string.app_id ? "" : super.getText(id);
					}
				};
			}
			return resources_;
		}
	}

	/** Runs the main looper until an activity is started, for at most 15 s. */
	static Intent awaitStartedActivity() throws InterruptedException {
		// 750 rounds of a 20 ms sleep give at most 15 s of real time, plus the time spent idling.
		// The method returns null if nothing starts, which is why the SSO test asserts not-null
		// before using the result.
		for (int i = 0; i < 750; i++) {
			// idle() runs the tasks already due on the main looper. The sleep after it lets real
			// time pass for delayed or off-thread work.
			shadowOf(Looper.getMainLooper()).idle();
			Intent anIntent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (anIntent != null) return anIntent;
			Thread.sleep(20);
		}
		return null;
	}

	@Test
	public void initOkOpensBrowserAfterTwoSeconds() throws Exception {
		// Wall-clock time is taken because awaitStartedActivity sleeps in real time, so the splash
		// delay shows up in System.currentTimeMillis.
		long aStart = System.currentTimeMillis();
		Robolectric.buildActivity(SplashActivity.class).setup();
		Intent anIntent = awaitStartedActivity();
		assertTrue(System.currentTimeMillis() - aStart >= 2000);
		assertEquals(MainBrowserActivity.class.getName(), anIntent.getComponent().getClassName());
	}

	/** A splash screen recreated (e.g. turned) while it shows: the new one opens the browser */
	@Test
	public void recreatedSplashOpensBrowser() throws Exception {
		long aStart = System.currentTimeMillis();
		// recreate() tears down the first splash and builds a second one in its place. Only one
		// started activity, the browser, is expected from the two.
		Robolectric.buildActivity(SplashActivity.class).setup().recreate();
		assertEquals(MainBrowserActivity.class.getName(), awaitStartedActivity().getComponent().getClassName());
		// Opened by the new one after its own two seconds, which follow the old one's
		assertTrue(System.currentTimeMillis() - aStart >= 4000);
	}

	@Test
	public void emptyAppIdShowsAppAuthError() {
		Robolectric.buildActivity(EmptyAppIdSplash.class).setup();
		assertDialogTitle(R.string.error_init_appauth_title);
	}

	@Test
	public void otherInitFailureShowsUnknownError() {
		// Clearing the app's own requestedPermissions makes init fail for a reason other than the
		// app id, which is expected to give the unknown-error title.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).requestedPermissions = null;
		Robolectric.buildActivity(SplashActivity.class).setup();
		assertDialogTitle(R.string.error_init_unknown_title);
	}

	/**
	 * The title is compared as a String because the shadow gives back a CharSequence.
	 */
	private static void assertDialogTitle(int aTitleId) {
		AlertDialog aDialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(aDialog.isShowing());
		assertEquals(RuntimeEnvironment.getApplication().getString(aTitleId), shadowOf(aDialog).getTitle().toString());
	}

	/**
	 * Installs a package with versionCode 10 and one signature into the shadow package manager.
	 * The SSO test then expects this package name and this signature string in the request.
	 * BrowserTest installs versionCode 9 to get the update page instead.
	 */
	private static void installPlatformApp() {
		PackageInfo aPlatformApp = new PackageInfo();
		aPlatformApp.packageName = "jp.talveren.android.app";
		aPlatformApp.versionCode = 10;
		aPlatformApp.signatures = new Signature[] { new Signature("30820102") };
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(aPlatformApp);
	}

	/** The platform app takes no SSO request: the splash opens the browser as without it */
	@Test
	public void ssoRequestNobodyTakesOpensBrowser() throws Exception {
		installPlatformApp();
		// With checkActivities(true), starting an activity that nothing resolves throws. Nothing
		// here handles the SSO request, so the splash takes the browser path.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		Robolectric.buildActivity(SplashActivity.class).setup();
		assertEquals(MainBrowserActivity.class.getName(), awaitStartedActivity().getComponent().getClassName());
	}

	@Test
	public void ssoReplyGetsTokenForClientIdThenOpensBrowser() throws Exception {
		PlatformServer.start();
		installPlatformApp();

		Robolectric.buildActivity(SplashActivity.class).setup();
		// The first started activity is now the SSO request, not the browser. Its MIME type,
		// target package and both extras are checked against what installPlatformApp set up.
		Intent aRequest = awaitStartedActivity();
		assertEquals("GREEApp/SSOAuthRequest", aRequest.getType());
		assertEquals("jp.talveren.android.app", aRequest.getPackage());
		assertEquals("30820102", aRequest.getStringExtra("signature"));
		assertEquals(RuntimeEnvironment.getApplication().getPackageName(), aRequest.getStringExtra("packagename"));

		// The reply activity is created with only a clientid extra. The browser start awaited next
		// comes after it has fetched the user, as the nickname check shows.
		Robolectric.buildActivity(SSOReplyActivity.class, new Intent().putExtra("clientid", "sid=standin")).create();
		Intent aNext = awaitStartedActivity();
		assertNotNull(aNext);
		assertEquals(MainBrowserActivity.class.getName(), aNext.getComponent().getClassName());
		assertEquals("Stand-in User", Gree.getInstance().getNickname());
		// The token is kept for the next start, where it signs the people API request again.
		assertEquals(0, Gree.getInstance().init("10001", "Falling Pairs", RuntimeEnvironment.getApplication()));
		assertTrue(Gree.getInstance().hasToken());
		assertEquals(0, Gree.getInstance().updateUserInfo(RuntimeEnvironment.getApplication()));
	}
}
