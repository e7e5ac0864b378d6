/*
 * Exercises MainBrowserActivity by calling its WebView's clients directly:
 * shouldOverrideUrlLoading for links, onJsAlert for the page's answers, and onPageFinished for
 * loads. Each test starts from signedInBrowser, which saves a token and secret in the "Gree"
 * preferences and runs Gree.init, so the browser opens the SNS page without signing in. The fields
 * activity, webView and web hold that browser; sharedImageReachesTheSnsPage replaces them with one
 * started by a share intent. Outcomes are read back from Robolectric shadows: last loaded URL or
 * data, goBack and reload counts, result codes, started activities and latest dialogs. The about
 * dialog's views are reached with find, which walks a view tree by type.
 */
package jp.talveren.android.sdk.view;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;

import jp.talveren.android.sdk.Domain;
import jp.talveren.android.sdk.Gree;
import jp.talveren.android.sdk.PlatformTestRunner;
import jp.talveren.android.sdk.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

/** The platform browser: its menu, greeapp:// links, the JS alert's decision, its pages. */
@RunWith(PlatformTestRunner.class)
public class BrowserTest {
	private MainBrowserActivity activity;
	private WebView webView;
	/**
	 * Shadow of webView; the loaded URLs, history and the registered clients are read from it.
	 */
	private ShadowWebView web;

	/** A user signed in by an earlier start: the browser opens the SNS page without the network */
	static MainBrowserActivity signedInBrowser(Intent intent) {
		Context aContext = RuntimeEnvironment.getApplication();
		// INTERNET is granted before init, whose result the next lines require to be 0.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.INTERNET);
		// commit() completes before init runs on the next line, so init finds both values stored.
		aContext.getSharedPreferences("Gree", Context.MODE_PRIVATE).edit().putString("token", "t").putString("tokenSecret", "s").commit();
		assertEquals(0, Gree.getInstance().init("10001", "Falling Pairs", aContext));
		// The intent may be null. setup() takes the activity through create, start and resume, so
		// the first page load has already been requested when this returns.
		return Robolectric.buildActivity(MainBrowserActivity.class, intent).setup().get();
	}

	@Before
	public void setUp() {
		activity = signedInBrowser(null);
		webView = (WebView) activity.findViewById(R.id.webView);
		web = shadowOf(webView);
	}

	/**
	 * Returns the client's answer; true means the browser handled the URL itself instead of
	 * letting the WebView load it.
	 */
	private boolean open(String url) {
		return web.getWebViewClient().shouldOverrideUrlLoading(webView, url);
	}

	/**
	 * Depth-first, pre-order search that includes root. It returns the first view of the type
	 * found, or null if the tree has none.
	 */
	static <T extends View> T find(View root, Class<T> type) {
		if (type.isInstance(root)) return type.cast(root);
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				T aView = find(((ViewGroup) root).getChildAt(i), type);
				if (aView != null) return aView;
			}
		}
		return null;
	}

	@Test
	public void menuGoesBackHomeAndReloadsAndBackIsOffOnTheFirstPages() {
		assertEquals(Domain.getSnsUrl(), web.getLastLoadedUrl());
		Menu aMenu = new RoboMenu(activity);
		// The options menu holds exactly three items: back, reload and home.
		activity.onCreateOptionsMenu(aMenu);
		assertEquals(3, aMenu.size());
		activity.onPrepareOptionsMenu(aMenu);
		// With two history entries, both on the SNS page, back stays disabled; adding a third
		// entry enables it.
		web.pushEntryToHistory(Domain.getSnsUrl());
		web.pushEntryToHistory(Domain.getSnsUrl() + "?action=a");
		activity.onPrepareOptionsMenu(aMenu);
		assertFalse(aMenu.findItem(R.id.menu_back).isEnabled());
		web.pushEntryToHistory(Domain.getSnsUrl() + "?action=b");
		activity.onPrepareOptionsMenu(aMenu);
		assertTrue(aMenu.findItem(R.id.menu_back).isEnabled());

		KeyEvent aBack = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// With three entries the back key calls goBack once and reports the key as handled. The
		// shadow's history moves back with it, so the next key press finds the first pages.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, aBack));
		assertEquals(1, web.getGoBackInvocations());
		// The back key leaves the first pages to the activity, the menu item goes back anyway
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, aBack);
		assertEquals(1, web.getGoBackInvocations());
		// The menu's back item calls goBack even where the key did not, raising the count from 1
		// to 2.
		activity.onOptionsItemSelected(aMenu.findItem(R.id.menu_back));
		assertEquals(2, web.getGoBackInvocations());
		activity.onOptionsItemSelected(aMenu.findItem(R.id.menu_reload));
		assertEquals(1, web.getReloadInvocations());
		// A platform page is opened first so that home has something to move away from.
		open("http://tgames.talveren.jp/?x");
		activity.onOptionsItemSelected(aMenu.findItem(R.id.menu_home));
		assertEquals(Domain.getSnsUrl(), web.getLastLoadedUrl());
	}

	@Test
	public void greeappLinksAnswerSsoAndPlatformAppQuestionsAndOpenOtherApps() throws Exception {
		// usesso_no sets result code 2 and finishes the activity. usesso_yes sets 1 on the same
		// activity.
		assertTrue(open("greeapp://usesso_no"));
		assertEquals(2, shadowOf(activity).getResultCode());
		assertTrue(activity.isFinishing());
		open("greeapp://usesso_yes");
		assertEquals(1, shadowOf(activity).getResultCode());

		open("http://tgames.talveren.jp/?x");
		// usegreeapp_no sends the browser back to the SNS page.
		open("greeapp://usegreeapp_no");
		assertEquals(Domain.getSnsUrl(), web.getLastLoadedUrl());
		// Any other greeapp link is passed on as an ACTION_VIEW intent carrying the link unchanged
		// as its data.
		open("greeapp://start?id=1");
		Intent anIntent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, anIntent.getAction());
		assertEquals("greeapp://start?id=1", anIntent.getDataString());

		// No market and no app for the link: the dialogs take over
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		// Once unresolved intents throw, the market-not-available dialog appears for
		// usegreeapp_yes. Its positive button returns to the SNS page, while a start link gets the
		// market-confirm dialog, whose positive button runs a script in the page.
		open("http://tgames.talveren.jp/?x");
		open("greeapp://usegreeapp_yes");
		AlertDialog anAlert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.greesso_androidmarket_notavailable_title), shadowOf(anAlert).getTitle());
		clickYes(anAlert);
		assertEquals(Domain.getSnsUrl(), web.getLastLoadedUrl());
		open("greeapp://start?id=1");
		anAlert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.confirm_androidmarket_open_title), shadowOf(anAlert).getTitle());
		clickYes(anAlert);
		assertEquals("javascript:openAndroidMarket();", web.getLastLoadedUrl());
	}

	static void clickYes(AlertDialog alert) {
		alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Click handlers may post their work, so the looper is idled before the caller reads the
		// WebView.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Checks the text prefilled in the URL dialog, replaces it with a fixed address and confirms.
	 * It returns what the browser loaded in response.
	 */
	private String urlInDialog(String expected) {
		AlertDialog anAlert = ShadowAlertDialog.getLatestAlertDialog();
		EditText anInput = find(shadowOf(anAlert).getView(), EditText.class);
		assertEquals(expected, anInput.getText().toString());
		anInput.setText("http://example.com/page");
		clickYes(anAlert);
		return web.getLastLoadedUrl();
	}

	private Intent jsAlert(String message) {
		// The receiver does nothing; onJsAlert must return true, meaning the browser handled the
		// alert.
		JsResult aResult = new JsResult(r -> { });
		assertTrue(web.getWebChromeClient().onJsAlert(webView, webView.getUrl(), message, aResult));
		return shadowOf(activity).getNextStartedActivity();
	}

	/** showabout: about page, its licence page and back, then the URL dialog whose URL the JS alert places */
	@Test
	public void aboutLegalPagesAndUrlDialogThenJsAlertChoosesWhereToOpen() {
		open("greeapp://showabout");
		Dialog aLegal = ShadowDialog.getLatestDialog();
		WebView aLegalWeb = find(aLegal.getWindow().getDecorView(), WebView.class);
		Button aButton = find(aLegal.getWindow().getDecorView(), Button.class);
		// The about page comes from loadData and must contain the SDK version.
		String anAbout = shadowOf(aLegalWeb).getLastLoadData().data;
		assertTrue(anAbout.contains(Gree.getVersion()) && !anAbout.contains("%"));
		assertTrue(anAbout.contains("href=\"legal_oauth_signpost\"") && anAbout.contains("href=\"open_url\""));
		// The licence link replaces the page with the Apache licence and turns the button into
		// "back". Clicking it restores the same about text and turns the button into "close".
		shadowOf(aLegalWeb).getWebViewClient().shouldOverrideUrlLoading(aLegalWeb, "legal_oauth_signpost");
		assertTrue(shadowOf(aLegalWeb).getLastLoadData().data.contains("Apache License"));
		assertEquals(activity.getString(R.string.legal_back), aButton.getText().toString());
		aButton.performClick();
		assertEquals(anAbout, shadowOf(aLegalWeb).getLastLoadData().data);
		assertEquals(activity.getString(R.string.legal_close), aButton.getText().toString());
		// The open_url link closes the legal dialog and opens the URL dialog that urlInDialog
		// reads next.
		shadowOf(aLegalWeb).getWebViewClient().shouldOverrideUrlLoading(aLegalWeb, "open_url");
		assertFalse(aLegal.isShowing());

		// An address outside the platform goes to the page's script first
		assertTrue(urlInDialog("http://").startsWith("javascript:try{alert(Gree.App.shouldOpenWithExternalView(\"http://example.com/page\""));
		// The page's answer picks where the address opens. "2" starts SubBrowserActivity with its
		// navigation bar hidden and "1" starts it with the bar shown. "0" starts nothing and loads
		// the address in this WebView, as the checks below show.
		Intent aSub = jsAlert("2");
		assertEquals(SubBrowserActivity.class.getName(), aSub.getComponent().getClassName());
		assertEquals("http://example.com/page", aSub.getDataString());
		SubBrowserActivity aBrowser = Robolectric.buildActivity(SubBrowserActivity.class, aSub).setup().get();
		assertEquals(View.GONE, aBrowser.findViewById(R.id.navigationBar).getVisibility());
		assertEquals("http://example.com/page", shadowOf((WebView) aBrowser.findViewById(R.id.subBrowserWeb)).getLastLoadedUrl());
		// No address waiting: the WebView's own alert
		assertFalse(web.getWebChromeClient().onJsAlert(webView, null, "2", new JsResult(r -> { })));

		// The address waiting for an answer was used by the last alert, so the dialog is opened
		// again to queue it before the next alert.
		urlDialogAgain();
		aSub = jsAlert("1");
		assertFalse(aSub.getBooleanExtra("isNavigationBarHidden", true));
		aBrowser = Robolectric.buildActivity(SubBrowserActivity.class, aSub).setup().get();
		assertEquals(View.VISIBLE, aBrowser.findViewById(R.id.navigationBar).getVisibility());
		urlDialogAgain();
		assertNull(jsAlert("0"));
		assertEquals("http://example.com/page", web.getLastLoadedUrl());
		// A quote in a link's address stays inside the script's string
		open("http://example.com/?q=\"pairs\"");
		// The quotes are escaped with backslashes so they stay inside the script string, and
		// "true" is passed as a second argument. If the page's function throws, the catch alerts
		// "1", which per the mapping above opens the link in a sub browser with its bar.
		assertEquals("javascript:try{alert(Gree.App.shouldOpenWithExternalView(\"http://example.com/?q=\\\"pairs\\\"\",\"true\"))}catch(e){alert(\"1\")}", web.getLastLoadedUrl());
		assertNull(jsAlert("0"));
		assertEquals("http://example.com/?q=\"pairs\"", web.getLastLoadedUrl());
	}

	/** The URL dialog opened again shows the address given last time */
	private void urlDialogAgain() {
		open("greeapp://showabout");
		// The WebView argument is null, so the open_url branch must not depend on it.
		shadowOf(find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), WebView.class)).getWebViewClient().shouldOverrideUrlLoading(null, "open_url");
		urlInDialog("http://example.com/page");
	}

	/** Stands for a platform app's browser asked to sign a game in (SSO) */
	public static class SsoBrowser extends MainBrowserActivity {
		@Override
		protected void onCreate(android.os.Bundle savedInstanceState) {
			// Set before super.onCreate, which builds the confirmation page from these fields. The
			// "&" characters check that the page escapes them in HTML.
			mIsSSOAuthActivity = true;
			mSSOAppName = "Pairs & Co";
			mSSOAppIcon = "http://tgames.talveren.jp/icon.png?a=1&b=2";
			super.onCreate(savedInstanceState);
		}
	}

	@Test
	public void ssoConfirmPageHasItsPlaceholdersReplacedAndItsLinksAnswer() throws Exception {
		// The nickname is set through reflection to a value with "&", so its escaped form can be
		// found in the page.
		java.lang.reflect.Field aNickname = Gree.class.getDeclaredField("nickname_");
		aNickname.setAccessible(true);
		aNickname.set(Gree.getInstance(), "Tom & Jerry");
		SsoBrowser aBrowser = Robolectric.buildActivity(SsoBrowser.class).setup().get();
		ShadowWebView aWeb = shadowOf((WebView) aBrowser.findViewById(R.id.webView));
		// The SSO confirmation page arrives through loadDataWithBaseURL, not loadUrl.
		String aPage = aWeb.getLastLoadDataWithBaseURL().data;
		assertTrue(aPage, aPage.contains("<b>Pairs &amp; Co</b>") && aPage.contains("src=\"http://tgames.talveren.jp/icon.png?a=1&amp;b=2\""));
		assertTrue(aPage.contains("href=\"" + Domain.getOauthRootPath() + "/\"") && aPage.contains("> Tom &amp; Jerry</p>"));
		assertTrue(aPage.contains("greeapp://usesso_yes") && aPage.contains("greeapp://usesso_no"));
		aWeb.getWebViewClient().shouldOverrideUrlLoading(null, "greeapp://usesso_yes");
		assertEquals(1, shadowOf(aBrowser).getResultCode());
	}

	/** An old platform app and no token: the update page, in the device's language */
	@Test
	@org.robolectric.annotation.Config(qualifiers = "ja-rJP")
	public void oldPlatformAppGetsTheUpdatePage() {
		// versionCode 9, one lower than the 10 the splash tests install, plus cleared preferences
		// (so no token) lead to the update page. The ja-rJP qualifier selects the Japanese
		// strings, which the check on "更新する" relies on.
		android.content.pm.PackageInfo anApp = new android.content.pm.PackageInfo();
		anApp.packageName = "jp.talveren.android.app";
		anApp.versionCode = 9;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(anApp);
		RuntimeEnvironment.getApplication().getSharedPreferences("Gree", Context.MODE_PRIVATE).edit().clear().commit();
		MainBrowserActivity aBrowser = Robolectric.buildActivity(MainBrowserActivity.class).setup().get();
		ShadowWebView.LoadDataWithBaseURL aPage = shadowOf((WebView) aBrowser.findViewById(R.id.webView)).getLastLoadDataWithBaseURL();
		assertEquals("greeapp://sso", aPage.baseUrl);
		assertTrue(aPage.data, aPage.data.contains("更新する") && aPage.data.contains("href=\"greeapp://usegreeapp_yes\"") && aPage.data.contains("href=\"greeapp://usegreeapp_no\""));
	}

	private String[] moodImage() throws Exception {
		// Polls up to 100 × 50 ms for a setMoodImage call whose argument begins with "/". The
		// about:blank loads in the test clear any earlier call first.
		for (int i = 0; i < 100 && !web.getLastLoadedUrl().startsWith("javascript:setMoodImage('/"); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Splitting "javascript:setMoodImage('A','B')" on quotes gives five parts: [1] is the
		// base64 JPEG and [3] the image's URI. A call with one argument gives three parts.
		String[] anArgs = web.getLastLoadedUrl().split("'");
		byte[] aJpeg = java.util.Base64.getDecoder().decode(anArgs[1]);
		android.graphics.Bitmap anImage = android.graphics.BitmapFactory.decodeByteArray(aJpeg, 0, aJpeg.length);
		// The decoded image must keep the 20 × 10 size of the bitmap the test wrote.
		assertEquals(20, anImage.getWidth());
		assertEquals(10, anImage.getHeight());
		return anArgs;
	}

	/** GreeAppJs.uploadImageFile: unselect, an image from the gallery, a camera thumbnail */
	@Test
	@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
	public void moodImageFromGalleryOrCameraReachesThePageInBase64() throws Exception {
		// The object the browser registered as its JavaScript interface, under the name from
		// resources.
		MainBrowserActivityBase.GreeAppJs aJs = (MainBrowserActivityBase.GreeAppJs) web.getJavascriptInterface(activity.getString(R.string.js_interface_name));
		// Argument "1" gives four choices, where item 2 clears the image with an empty argument.
		// "0" gives three choices: item 0 opens the camera and item 1 the gallery.
		aJs.uploadImageFile("1");
		assertEquals(4, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems().length);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		assertEquals("javascript:setMoodImage('')", web.getLastLoadedUrl());

		android.graphics.Bitmap anImage = android.graphics.Bitmap.createBitmap(20, 10, android.graphics.Bitmap.Config.ARGB_8888);
		anImage.eraseColor(0xFFFF0000);
		java.io.File aFile = new java.io.File(activity.getCacheDir(), "mood.png");
		try (java.io.FileOutputStream anOut = new java.io.FileOutputStream(aFile)) {
			anImage.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, anOut);
		}
		aJs.uploadImageFile("0");
		assertEquals(3, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems().length);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent aPick = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, aPick.getAction());
		shadowOf(activity).receiveResult(aPick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(aFile)));
		String[] anArgs = moodImage();
		// A file picked from the gallery is sent with a URI made from ImageProvider.CONTENT_URI
		// plus the file name.
		assertEquals(jp.talveren.android.sdk.ImageProvider.CONTENT_URI + "/mood.png", anArgs[3]);

		aJs.uploadImageFile("0");
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent aCamera = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, aCamera.getAction());
		// Resets the last loaded URL so moodImage waits for the new call instead of finding the
		// previous one.
		webView.loadUrl("about:blank");
		shadowOf(activity).receiveResult(aCamera, Activity.RESULT_OK, new Intent().putExtra("data", anImage));
		// A thumbnail in the "data" extra yields a call with only the base64 argument.
		assertEquals(3, moodImage().length);

		// A camera that saved to the requested file answers with no extras
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
		aJs.uploadImageFile("0");
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		aCamera = shadowOf(activity).getNextStartedActivityForResult().intent;
		Uri aPhoto = aCamera.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
		java.nio.file.Files.copy(aFile.toPath(), new java.io.File(aPhoto.getPath()).toPath());
		webView.loadUrl("about:blank");
		shadowOf(activity).receiveResult(aCamera, Activity.RESULT_OK, new Intent());
		assertEquals(jp.talveren.android.sdk.ImageProvider.CONTENT_URI + "/" + aPhoto.getLastPathSegment(), moodImage()[3]);

		// A gallery's content URI whose provider has no orientation column
		Uri aContent = Uri.parse("content://com.example.files/mood.png");
		org.robolectric.fakes.RoboCursor aCursor = new org.robolectric.fakes.RoboCursor();
		aCursor.setColumnNames(java.util.Arrays.asList("_display_name"));
		aCursor.setResults(new Object[][] { { "mood.png" } });
		shadowOf(activity.getContentResolver()).setCursor(aContent, aCursor);
		byte[] aPng = java.nio.file.Files.readAllBytes(aFile.toPath());
		shadowOf(activity.getContentResolver()).registerInputStreamSupplier(aContent, () -> new java.io.ByteArrayInputStream(aPng));
		webView.loadUrl("about:blank");
		shadowOf(activity).receiveResult(aPick, Activity.RESULT_OK, new Intent().setData(aContent));
		assertEquals(aContent.toString(), moodImage()[3]);
	}

	/** An image shared to the platform browser goes to the SNS page once that page has loaded */
	@Test
	@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
	public void sharedImageReachesTheSnsPage() throws Exception {
		Intent aShare = new Intent(Intent.ACTION_SEND).setType("image/png");
		// Confirms that an image/png ACTION_SEND resolves to MainBrowserActivity first.
		assertEquals(MainBrowserActivity.class.getName(), activity.getPackageManager().queryIntentActivities(aShare, 0).get(0).activityInfo.name);
		android.graphics.Bitmap anImage = android.graphics.Bitmap.createBitmap(20, 10, android.graphics.Bitmap.Config.ARGB_8888);
		java.io.File aFile = new java.io.File(activity.getCacheDir(), "shared.png");
		try (java.io.FileOutputStream anOut = new java.io.FileOutputStream(aFile)) {
			anImage.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, anOut);
		}
		// Replaces the setUp browser with one started by the share intent. The fields are updated
		// so open and moodImage read this one.
		activity = signedInBrowser(aShare.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(aFile)));
		webView = (WebView) activity.findViewById(R.id.webView);
		web = shadowOf(webView);
		// The image is sent only after the SNS page reports that it has finished loading.
		web.getWebViewClient().onPageFinished(webView, Domain.getSnsUrl());
		assertEquals(jp.talveren.android.sdk.ImageProvider.CONTENT_URI + "/shared.png", moodImage()[3]);
	}
}
