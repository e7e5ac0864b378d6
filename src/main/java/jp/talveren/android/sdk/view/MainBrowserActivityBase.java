/*
 * Hosts the main WebView and drives sign-in, routing of navigations, a background log poll and
 * image uploads to the page. On creation, initApplication picks a path: OAuth authorization inside
 * the WebView, an SSO confirmation page, an update-recommendation page, or straight to the home
 * URL. A custom WebViewClient intercepts the OAuth callback and "greeapp" links, and a custom
 * WebChromeClient reads alerts that answer page JavaScript queries about where a URL should open.
 * Images from the camera, the gallery or an ACTION_SEND share are decoded, downsampled, rotated
 * and base64-encoded in AsyncTasks, then passed to the page's setMoodImage function.
 */
package jp.talveren.android.sdk.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLDecoder;
import java.util.Locale;

import jp.talveren.android.sdk.Domain;
import jp.talveren.android.sdk.Gree;
import jp.talveren.android.sdk.ImageProvider;
import jp.talveren.android.sdk.R;
import jp.talveren.android.sdk.util.Base64;
import jp.talveren.android.sdk.util.FriendFinder;

import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import oauth.signpost.commonshttp.CommonsHttpOAuthProvider;
import oauth.signpost.exception.OAuthCommunicationException;
import oauth.signpost.exception.OAuthExpectationFailedException;
import oauth.signpost.exception.OAuthMessageSignerException;
import oauth.signpost.exception.OAuthNotAuthorizedException;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * GREE SDK for Android
 * Base class for MainBrowserActivity
 */
public abstract class MainBrowserActivityBase extends BrowserActivityBase {
	/**
	 * Set from the singleton in authorize(). retrieveAccessToken uses this and provider_, so the
	 * callback must only arrive after authorize() has run in this activity instance.
	 */
	private CommonsHttpOAuthConsumer consumer_ = null;
	
	private CommonsHttpOAuthProvider provider_ = null;
	
	/**
	 * Values of legalNextPageId_: what the legal dialog's single button does next.
	 * LEGAL_PAGE_CLOSE closes the dialog; LEGAL_PAGE_ABOUT reloads the about page and turns the
	 * button back into Close.
	 */
	private static final int LEGAL_PAGE_CLOSE = 0;
	private static final int LEGAL_PAGE_ABOUT = 1;

	/**
	 * Shared by UriUploadTask and BitmapUploadTask: shown in onPreExecute and dismissed in
	 * onPostExecute, so overlapping uploads use the same dialog.
	 */
	private CustomProgressDialog thumbnailProgressDialog_ = null;
	private CustomProgressDialog loadingProgressDialog_;
	private Button topButton_ = null;
	/**
	 * Created in the first onResume and re-posted on each resume. It reschedules itself at the end
	 * of every run, so one post starts an endless chain until onStop removes it or the thread
	 * quits.
	 */
	private Runnable	poller_;
	private Dialog		legalWebViewDialog_	= null;
	private WebView		legalDialogWebView_ = null;
	private int			legalNextPageId_ = 0;
	private Button		legalDismissButton_ = null;
	/**
	 * URL waiting for the page's JavaScript to decide how it opens. loadUrl sets it and onJsAlert
	 * consumes and clears it. While it is non-null, the next JavaScript alert is treated as that
	 * decision instead of being shown.
	 */
	private String		overridedUrl_ = null;
	/**
	 * Image shared into the activity through ACTION_SEND. It is not uploaded at once:
	 * onPageFinished starts the upload when the home page finishes loading, and UriUploadTask
	 * clears it afterwards.
	 */
	private Uri uploadedUri_ = null;
	/**
	 * File the camera is asked to write into. startCamera sets it only when external storage is
	 * mounted. onActivityResult uses it when the camera result carries no extras.
	 */
	private Uri takenPhotoUri_;
	
	/**
	 * Hidden together with topButton_ whenever a login page starts loading, and shown on every
	 * other page.
	 */
	protected Button appButton_ = null;

	/**
	 * To indicate that current launching activity is called from other application with SSO authentication
	 * If this variable is true, the options menu will be turned off
	 */
	protected boolean mIsSSOAuthActivity = false;
	
	/**
	 * Inserted, HTML-escaped, into the SSO confirmation template. Leaving it null leaves the
	 * %APPLICATION_NAME% placeholder in the page (mSSOAppIcon likewise for %APPLICATION_ICON%).
	 */
	protected String mSSOAppName = null;
	
	protected String mSSOAppIcon = null;
	
	/**
	 * Handler to start polling, on a thread of its own: each poll is a blocking HTTP request.
	 */
	private HandlerThread logPollingThread_ = new HandlerThread("LogPolling");
	/**
	 * Bound to logPollingThread_'s looper in onCreate, so poller_ and its blocking request run on
	 * that thread and not on the UI thread.
	 */
	private Handler logPollingHandler_;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The thread must be started before getLooper is called; HandlerThread returns no looper
		// for a thread that is not alive.
		logPollingThread_.start();
		logPollingHandler_ = new Handler(logPollingThread_.getLooper());
		
		// Both dialogs are built once here and reused: one by the upload tasks, one by the
		// friend-finder flow.
		thumbnailProgressDialog_ = new CustomProgressDialog(this);
		loadingProgressDialog_ = new CustomProgressDialog(this);
		
		topButton_ = (Button)findViewById(R.id.topButton);
		topButton_.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showIcons();
			}
		});

		Intent intent = getIntent();
		if (intent != null) {
			if (Intent.ACTION_SEND.equals(intent.getAction())) {
				// Only remembered here; the upload waits until the home page has loaded (see
				// onPageFinished).
				uploadedUri_ = (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM); 
			}
			if (intent.getBooleanExtra("isInsideApp", false)) {
				// This is only the initial state: onPageStarted sets the button's visibility again
				// on every page load.
				topButton_.setVisibility(View.VISIBLE);
			}
		}
		
		// Runs last because each of its branches loads a page into webView_ or shows a page in it.
		initApplication();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// In SSO mode no items are inflated. The method still returns true, so the menu is simply
		// empty.
		if (!mIsSSOAuthActivity) {
			super.onCreateOptionsMenu(menu);
			
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.main_menu, menu);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;
		switch (item.getItemId()) {
		case R.id.menu_back:
			webView_.goBack();
			break;
		case R.id.menu_home:
			webView_.loadUrl(Domain.getSnsUrl());
			break;
		case R.id.menu_reload:
			webView_.reload();
			break;
		default:
			// Any item not handled here goes to the superclass, and its answer is returned.
			ret = super.onOptionsItemSelected(item);
			break;
		}
		return ret;
	}

	@Override
	protected void onDestroy() {
		Intent in = new Intent();
		// Result code 3 marks an ordinary close; codes 1 and 2 are set by the usesso_yes and
		// usesso_no links before finish().
		setResult(3, in);
		// Quitting the looper discards any poll still queued on the handler.
		logPollingThread_.quit();
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();

		// Check requested URL
		String aRequestUrl = jp.talveren.android.sdk.Gree.getInstance().getExternalRequestedUrl();
		// The external URL is a one-shot request: it is cleared after loading, so a later resume
		// does not load it again.
		if ( aRequestUrl != null && aRequestUrl.length() > 0 ) {
			webView_.loadUrl(aRequestUrl);
			jp.talveren.android.sdk.Gree.getInstance().setExternalRequestedUrl(null);
		}

		// Launch log polling
		if (poller_ == null) {
			initLogPolling();
		} else {
			// Removing before posting keeps a single poll chain. Without it, a resume not preceded
			// by onStop would add a second self-rescheduling chain.
			logPollingHandler_.removeCallbacks(poller_);
		}
		logPollingHandler_.post(poller_);
	}
	
	public void onStop() {
		super.onStop();
		// poller_ is still null if onResume has never run.
		if (poller_ != null) {
			// Cancel polling
			logPollingHandler_.removeCallbacks(poller_);
		}
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			Resources resource = getResources();
			// The request codes come from integer resources, the same ones startImageGallery and
			// startCamera pass to startActivityForResult.
			if (requestCode == resource.getInteger(R.integer.request_code_get_image)) {
				if (data != null) {
					new UriUploadTask().execute(data.getData());
				}
			} else if (requestCode == resource.getInteger(R.integer.request_code_capture_image)) {
				// A camera that saved to the requested file may return an intent without extras
				if (data == null || data.getExtras() == null) {
					// A camera that wrote to EXTRA_OUTPUT may return a null intent; the photo is
					// then read back from takenPhotoUri_.
					new UriUploadTask().execute(takenPhotoUri_);
				} else {
					// Otherwise the camera returned a small bitmap in the "data" extra. It is
					// encoded with no rotation.
					new BitmapUploadTask().execute((Bitmap)data.getExtras().get("data"));
				}
			}
		}
	}
	
	/**
	 * Setting up screen at onCreate
	 */
	@Override
	protected void setUpView() {
		setContentView(R.layout.browser_layout);
		webView_ = (WebView) findViewById(R.id.webView);
		appButton_ = (Button) findViewById(R.id.appButton);
	}

	@Override
	protected WebViewClient getCustomWebViewClient() {
		// Used by the superclass when it configures webView_, so the main browser's navigation
		// rules apply.
		return new MainBrowserCustomWebViewClientBase();
	}
	
	@Override
	protected WebChromeClient getCustomWebChromeClient() {
		// Provides onJsAlert, which completes the decision that loadUrl starts for external URLs.
		return new MainBrowserCustomWebChromeClient();
	}
	
	/**
	 * Set up webview
	 */
	protected void setUpWebView() {
		super.setUpWebView();
		
		// Exposes uploadImageFile to page JavaScript under the name held in the js_interface_name
		// string resource.
		webView_.addJavascriptInterface(new GreeAppJs(), getString(R.string.js_interface_name));
		// A second bridge object, named "GreeAndroidSDK", lets the page ask for a URL to be loaded
		// in this same WebView.
		webView_.addJavascriptInterface(new Object() 
		{
			public void openAndroidMarket(String marketUrl)
			{
				webView_.loadUrl(marketUrl);
			}
		}, "GreeAndroidSDK");
	}

	/**
	 * Disabled backward button when we're in first page
	 */
	protected boolean canGoBack() {
		// Requires the current history index to be above 1, so the back button needs at least two
		// earlier entries. With history [A, B] at index 1 it returns false; with [A, B, C] at
		// index 2 it returns true.
		return (super.canGoBack() && webView_.copyBackForwardList().getCurrentIndex() > 1);
	}

	protected void loadUrl(String url) {
		// Main-browser, login and OAuth URLs load directly. Every other URL is first offered to
		// the page's JavaScript.
		if (Domain.isMainBrowserUrl(url) ||
				url.contains(Domain.getLoginPageQueryString()) ||
				url.contains(Domain.getOAuthFqdn())) {
			webView_.loadUrl(url);
		} else {
			// Kept for onJsAlert, which receives the page's answer asynchronously.
			overridedUrl_ = url;
			// The URL goes into a JavaScript string literal: its backslashes and quotes are escaped
			String aQuotedUrl = url.replace("\\", "\\\\").replace("\"", "\\\"");
			// The page function's return value comes back as an alert message that onJsAlert
			// intercepts. If the function is missing or throws, the catch alerts "1", which opens
			// the URL in SubBrowserActivity with the navigation bar shown.
			webView_.loadUrl("javascript:try{alert(Gree.App.shouldOpenWithExternalView(\"" + aQuotedUrl + "\",\"true\"))}catch(e){alert(\"1\")}");
		}
	}
	
	private void showIcons() {
		String url = webView_.getUrl();
		if (url != null) {
			String host = Uri.parse(url).getHost();
			if (host != null) {
				// On a host starting with Domain.getTavatarFqdn() the page's toggleIconMenu() is
				// called. Any other host gets Gree.Api.icon('',[]). Nothing happens when the
				// current URL or its host is null.
				webView_.loadUrl("javascript:" + (host.startsWith(Domain.getTavatarFqdn()) ? "toggleIconMenu()" :  "Gree.Api.icon('',[])"));
			}
		}
	}

	/**
	 * Initializes log polling
	 */
	private void initLogPolling() {
		// The poller runs on its own thread: the WebView is read here, on the UI thread
		final String aUserAgent = webView_.getSettings().getUserAgentString();
		poller_ = new Runnable() {
			// Retry delay used while the user is not yet authenticated; no request is sent in that
			// case.
			private int waitingAuthenticationInterval_ = 60 * 1000; // 60sec
			// Default delay between polls, replaced whenever a successful response carries the
			// interval header.
			private int interval_  = 300 * 1000; // 300sec
				
			public void run() {
				// webView_ is checked on each run because the poller keeps running on its own
				// thread.
				if ( webView_ != null && Gree.getInstance().hasAuthenticated() ) {
					CookieManager aManager = CookieManager.getInstance();
					// The WebView's cookies for the root domain are copied into the header by
					// hand, because DefaultHttpClient keeps its own cookie store and does not
					// share the WebView's.
					String aCookie = aManager.getCookie(Domain.getRootDomain());

					DefaultHttpClient aHttpClient = new DefaultHttpClient();
					final HttpParams aParams = aHttpClient.getParams();
					HttpConnectionParams.setConnectionTimeout(aParams,  jp.talveren.android.sdk.Gree.getTimeoutForInternalHTTPConnection());
					aParams.setParameter("http.useragent", aUserAgent);

					HttpGet aGetRequest = new HttpGet(Domain.getLogPollingUrl());
					aGetRequest.setHeader("Cookie", aCookie);
					
					HttpResponse aResponse = null;
					try {
						aResponse = aHttpClient.execute(aGetRequest);
					} catch (ClientProtocolException anException) {
						anException.printStackTrace();
					} catch (IOException anException) {
						anException.printStackTrace();
					}
					
					StatusLine aStatusLine = null;
					if ( aResponse != null ) {
						aStatusLine = aResponse.getStatusLine();			
					}
					
					if ( aStatusLine != null && aStatusLine.getStatusCode() == HttpStatus.SC_OK ) {
						// The header value is in seconds: "120" becomes 120000 ms. A non-numeric
						// value, a failed request or a non-200 status keeps the previous interval.
						Header aLogPollingInterval = aResponse.getFirstHeader(getResources().getString(R.string.log_polling_interval_header_name));
						if ( aLogPollingInterval != null ) {
							try {
								interval_ = Integer.parseInt(aLogPollingInterval.getValue()) * 1000;
							}  catch( NumberFormatException anException ) {
								Log.d("MainBrowserActivityBase_initLogPolling", anException.toString());
							}
						}
					}
					// A new client is built on every poll, so its connection manager is shut down
					// each time to release the connection.
					aHttpClient.getConnectionManager().shutdown();
					
					// The runnable reposts itself; this is what keeps polling going after the
					// single post in onResume.
					logPollingHandler_.postDelayed(this, interval_);
				} else {
					logPollingHandler_.postDelayed(this, waitingAuthenticationInterval_);
				}
			}
		};
	}
	
	/**
	 * Checks installed GREE application version here
	 */
	private void initApplication() {
		// Running as the companion application's own package skips the version check.
		if ( getPackageName().equals("jp.talveren.android.app") ) {
			doInitialAuthentication(null);
		} else {
			PackageManager aPackageManager = getPackageManager();
			PackageInfo aGreeAppPackageInfo = null;
			
			try {
				aGreeAppPackageInfo = aPackageManager.getPackageInfo("jp.talveren.android.app",  PackageManager.GET_SIGNATURES );
			} catch( PackageManager.NameNotFoundException anException) {
				Log.d("MainBrowserActivityBase_initApplication()", "jp.talveren.android.app is not found.");
			}
			
			// A companion app with versionCode 10 or later goes straight to normal authentication.
			// Otherwise, with no stored token and an older companion installed, the update page is
			// shown. In every other case (no companion installed, or a token present) it
			// authenticates normally.
			if ( aGreeAppPackageInfo != null &&  aGreeAppPackageInfo.versionCode >= 10 ) {
				doInitialAuthentication(null);
			} else {
				// If user has no token and an older GREE application is installed, recommend updating it
				if ( Gree.getInstance().hasToken() == false ) {
					if ( aGreeAppPackageInfo != null ) {
						showRecommendGreeAppDialog(true);
					} else {
						doInitialAuthentication(null);
					}
				} else {
					doInitialAuthentication(null);
				}
			}
		}
	}
	
	/**
	 * Checks user's authentication status. 
	 * If user don't authenticate yet, run authorization process.
	 * @param customCookie_ shared session passed to the credentials setup
	 */
	private void doInitialAuthentication(String customCookie_) {
		// Full authorization runs only when the user is neither authenticated nor holding a token.
		// init and setupCredentials run first, because authorize() takes its provider and consumer
		// from the same singleton.
		if (!Gree.getInstance().hasAuthenticated() && !Gree.getInstance().hasToken()) {
			// call init method for authorization
			Gree.getInstance().init(getString(R.string.app_id), getString(R.string.app_fullname), this);
			Gree.getInstance().setupCredentials(customCookie_, this);
			setUpCookie();
			authorize();
		} else if ( this.mIsSSOAuthActivity == true ) {
			// Locale.equals compares language and country exactly, so only ja_JP gets the Japanese
			// page; a plain "ja" locale gets the English one.
			if (Locale.JAPAN.equals(getResources().getConfiguration().locale)) {
				webView_.loadDataWithBaseURL("greeapp://sso", createHTMLForSSOConfirmDialog(R.raw.greeapp_sso_confirm_jp, mSSOAppName, mSSOAppIcon, getAvatarUrlForAuth()), "text/html", "utf-8", null);
			} else {
				webView_.loadDataWithBaseURL("greeapp://sso", createHTMLForSSOConfirmDialog(R.raw.greeapp_sso_confirm_en, mSSOAppName, mSSOAppIcon, getAvatarUrlForAuth()), "text/html", "utf-8", null);
			}
		} else {
			// Open dashboard
			// we don't need to reauthorize here.
			webView_.loadUrl(Domain.getSnsUrl());
		}
	}
	
	/**
	 * Returns avatar's url
	 * @return avatar's url
	 */
	private String getAvatarUrlForAuth() {
		// Stays null on a non-200 status or on any caught exception. The confirmation page then
		// keeps its %AVATAR_URL% placeholder.
		String aURL = null;
		
		DefaultHttpClient aHttpClient = new DefaultHttpClient();
		try {
			final HttpParams aParams = aHttpClient.getParams();

			HttpConnectionParams.setConnectionTimeout(aParams, jp.talveren.android.sdk.Gree.getTimeoutForInternalHTTPConnection());
			aParams.setParameter("http.useragent", Gree.getHTTPUAString());
			
			// Asks only for the thumbnailAvatar080080 field of the signed-in user's own profile.
			HttpGet aRequest = new HttpGet( Domain.getApiEndpoint() + "/people/@me/@self?fields=thumbnailAvatar080080" );
			// Signed with the stored OAuth credentials; a signing failure lands in the OAuth catch
			// blocks below.
			jp.talveren.android.sdk.Gree.getInstance().signHttpGet(aRequest);

			HttpResponse aResponse = aHttpClient.execute(aRequest);
			// フェッチ成功
			if (aResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				BufferedReader aReader = new BufferedReader(new InputStreamReader(aResponse.getEntity().getContent()));
				String aLine = "";
				String aResultString = "";
				
				// Lines are joined without separators, which leaves JSON content intact.
				while ((aLine = aReader.readLine()) != null) {
					aResultString += aLine;
				}
				// Expects a body shaped like {"entry":{"thumbnailAvatar080080":"..."}}. A missing
				// key throws JSONException and leaves the result null.
				JSONObject aResultJsonObject = new JSONObject(aResultString);
				JSONObject anEntryJsonObject = aResultJsonObject.getJSONObject("entry");
				aURL = anEntryJsonObject.getString("thumbnailAvatar080080");
			} else {
				Log.d("MainBrowserActivity_getAvatarUrlForAuth()", "request gets non 200 response: [" + aResponse.getStatusLine().getStatusCode() + "]");
			}
			
		} catch ( OAuthMessageSignerException anException ) {
			Log.d("MainBrowserActivity_getAvatarUrlForAuth()", anException.toString());			
		} catch ( OAuthExpectationFailedException anException ) {
			Log.d("MainBrowserActivity_getAvatarUrlForAuth()", anException.toString());			
		} catch ( OAuthCommunicationException anException ) {
			Log.d("MainBrowserActivity_getAvatarUrlForAuth()", anException.toString());
		} catch ( ClientProtocolException anException ) {
			Log.d("MainBrowserActivity_getAvatarUrlForAuth()", anException.toString());
		} catch ( IOException anException ) {
			Log.d("MainBrowserActivity_getAvatarUrlForAuth()", anException.toString());
		} catch ( JSONException anException ) {
			Log.d("MainBrowserActivity_getAvatarUrlForAuth()", anException.toString());			
		} finally {
			// Runs on success and on every caught failure, releasing the client's connections.
			aHttpClient.getConnectionManager().shutdown();
		}
		return aURL;
	}
	
	/**
	 * Shows the page recommending the GREE application
	 * @param aIsAlreadyInstalled whether the GREE application is already installed
	 */
	private void showRecommendGreeAppDialog(boolean aIsAlreadyInstalled) {
		if ( aIsAlreadyInstalled == false ) {
			if (Locale.JAPAN.equals(getResources().getConfiguration().locale)) {
				webView_.loadDataWithBaseURL("greeapp://sso", readHTMLFileFromResource(R.raw.greeapp_sso_new_jp), "text/html", "utf-8", null);
			} else {
				webView_.loadDataWithBaseURL("greeapp://sso", readHTMLFileFromResource(R.raw.greeapp_sso_new_en), "text/html", "utf-8", null);
			}
		} else {
			if (Locale.JAPAN.equals(getResources().getConfiguration().locale)) {
				webView_.loadDataWithBaseURL("greeapp://sso", readHTMLFileFromResource(R.raw.greeapp_sso_update_jp), "text/html", "utf-8", null);
			} else {
				webView_.loadDataWithBaseURL("greeapp://sso", readHTMLFileFromResource(R.raw.greeapp_sso_update_en), "text/html", "utf-8", null);
			}
		}
	}
	
	/**
	 * open input url dialog
	 */
	private void openBrowserWithUrlInputDialog() {
		final SharedPreferences aPrefs = getSharedPreferences("Gree", Context.MODE_PRIVATE);
		final String aTargetUrl = aPrefs.getString("lastopenurl", "http://");
		final FrameLayout aFrameLayout = new FrameLayout(this);
		final EditText anEditTextUrlInput = new EditText(this);
		anEditTextUrlInput.setGravity(Gravity.LEFT);
		anEditTextUrlInput.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Consuming Enter keeps the field on one line; the URL is submitted only with the
				// Open button.
				if (KeyEvent.KEYCODE_ENTER == keyCode) return true;
				return false;
			}
		});
		aFrameLayout.addView(anEditTextUrlInput, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
		anEditTextUrlInput.setText(aTargetUrl);
		
		AlertDialog anAlertDialog = new AlertDialog.Builder(this)
			.setView(aFrameLayout)
			.setTitle(getString(R.string.open_browser_dialog_title))
			.setPositiveButton(getString(R.string.open_browser_dialog_button_open), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					final String aTargetUrl = anEditTextUrlInput.getText().toString();
					if (aTargetUrl != null) {
						final SharedPreferences aPrefs = getSharedPreferences("Gree", Context.MODE_PRIVATE);
						final SharedPreferences.Editor anEditor = aPrefs.edit();
						anEditor.putString("lastopenurl", aTargetUrl);
						// commit writes the preference synchronously, before the URL is loaded.
						anEditor.commit();
						// Goes through loadUrl, so a URL outside the main domains is still offered
						// to the page's JavaScript first.
						loadUrl(aTargetUrl);
					}
				}
			})
			.setNegativeButton(getString(R.string.open_browser_dialog_button_cancel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			})
			.create();
		anAlertDialog.show();
	}
	
	/**
	 * close legal dialog
	 */ 
	private void closeLegalDialog() {
		// Clears the field after dismissing, so this must only be called while the dialog is open.
		legalWebViewDialog_.dismiss();
		legalWebViewDialog_ = null;
	}
	
	/**
	 * open legal dialog
	 */ 
	private void showLegalDialog() {
		// A new dialog and WebView are built on each call and are not reused after closing.
		legalWebViewDialog_ = new Dialog(this);
		
		final LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		legalWebViewDialog_.setContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		
		legalDialogWebView_ = new WebView(this);
		
		final LinearLayout.LayoutParams webViewLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0F);
		layout.addView(legalDialogWebView_, webViewLayout);
		
		WebSettings webSettings = legalDialogWebView_.getSettings();
		webSettings.setJavaScriptEnabled(true);
		legalDialogWebView_.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		legalDialogWebView_.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView webView, String url) {
				// Links in the legal pages are pseudo-URLs. "legal_oauth_signpost…" swaps in the
				// license page and turns the button into Back.
				if ( url.startsWith("legal_oauth_signpost") ) {
					if (Locale.JAPAN.equals(getResources().getConfiguration().locale)) {
						webView.loadData(readHTMLFileFromResource(R.raw.greesdk_legal_oauth_signpost_jp), "text/html", "utf-8");
					} else {
						webView.loadData(readHTMLFileFromResource(R.raw.greesdk_legal_oauth_signpost_en), "text/html", "utf-8");
					}
					legalNextPageId_ = LEGAL_PAGE_ABOUT;
					legalDismissButton_.setText(getString(R.string.legal_back));
				}
				// "open_url…" closes this dialog and opens the URL input dialog.
				if ( url.startsWith("open_url") ) {
					closeLegalDialog();
					openBrowserWithUrlInputDialog();
				}
				// Every URL is consumed, so any link other than the two prefixes above does
				// nothing.
				return true;
			}

			public void onPageFinished(WebView view, String url) 
			{
				// The dialog title follows the title of each page once it has loaded.
				legalWebViewDialog_.setTitle(view.getTitle());
			}
		});
		
		if (Locale.JAPAN.equals(getResources().getConfiguration().locale)) {
			// The about page has %GREE_SDK_VERSION% replaced before loading.
			legalDialogWebView_.loadData(createHTMLForLegalDialogTop(R.raw.greesdk_about_jp), "text/html", "utf-8");
		} else {
			legalDialogWebView_.loadData(createHTMLForLegalDialogTop(R.raw.greesdk_about_en), "text/html", "utf-8");
		}
		
		// Assigned before the dialog is shown, so the WebViewClient above can already reach it
		// when a link is tapped.
		legalDismissButton_ = new Button(this); 
		legalDismissButton_.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Two-state switch: Close dismisses the dialog; Back returns to the about page and
				// resets to Close.
				switch (legalNextPageId_) {
				case LEGAL_PAGE_CLOSE:	// close button was pushed
					closeLegalDialog();
					break;

				case LEGAL_PAGE_ABOUT:	// back button was pushed
					if (Locale.JAPAN.equals(getResources().getConfiguration().locale)) {
						legalDialogWebView_.loadData(createHTMLForLegalDialogTop(R.raw.greesdk_about_jp), "text/html", "utf-8");
					} else {
						legalDialogWebView_.loadData(createHTMLForLegalDialogTop(R.raw.greesdk_about_en), "text/html", "utf-8");
					}
					legalNextPageId_ = LEGAL_PAGE_CLOSE;
					legalDismissButton_.setText(getString(R.string.legal_close));
					break;
				}
			}
		});
		legalDismissButton_.setText(getString(R.string.legal_close));
		
		final LinearLayout.LayoutParams buttonLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0.0F);
		buttonLayout.setMargins(0, 5, 0, 0);
		layout.addView(legalDismissButton_, buttonLayout);
		
		// Set width and height
		final WindowManager.LayoutParams layoutParams_ = legalWebViewDialog_.getWindow().getAttributes();	
		// The dialog's window takes the width and height attributes of this activity's window.
		layoutParams_.width		= this.getWindow().getAttributes().width;
		layoutParams_.height	= this.getWindow().getAttributes().height;
		legalWebViewDialog_.getWindow().setAttributes(layoutParams_);
		
		legalWebViewDialog_.show();
	}
	
    /**
     * Show GREE App preparing message while loading dialog
     */
    protected void showPreparingWebViewDialogMessage() {
		// Shown before the friend-finder thread starts. It is closed when that thread's handler
		// receives a message.
		loadingProgressDialog_.init(null, null, true);
		loadingProgressDialog_.show();
    }
    
    /**
     * Close GREE App preparing message dialog
     */
    protected void closePreparingWebViewDialogMessage() {
    	loadingProgressDialog_.dismiss();
    }
	
	private void startImageGallery() {
		Intent intent = new Intent();
		// Any image MIME type is accepted. The chosen content URI comes back through
		// onActivityResult and is uploaded by UriUploadTask.
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		startActivityForResult(intent, getResources().getInteger(R.integer.request_code_get_image));
	}
	
	/**
	 * Start Camera Application of each terminals.
	 */
	private void startCamera() {
		Intent intent = new Intent();
		intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			// The file is named from the current time, with pattern yyyy-MM-dd_kk.mm.ss plus
			// ".jpg", inside ImageProvider's image directory.
			String imageName = DateFormat.format("yyyy-MM-dd_kk.mm.ss", System.currentTimeMillis()).toString() + ".jpg";
			takenPhotoUri_ = Uri.fromFile(new File(ImageProvider.getImageDirectory(), imageName));
			// Without mounted storage no output file is requested, so the camera is expected to
			// return a bitmap in the result extras instead.
			intent.putExtra(MediaStore.EXTRA_OUTPUT, takenPhotoUri_);
		}
		startActivityForResult(intent, getResources().getInteger(R.integer.request_code_capture_image));
	}
	
	private void showImageUpdatorSelectionDialog(final String isAlreadyImageSelected)
	{
		String[] items = null;
		// The page passes "1" when an image is already selected, which adds an Unselect entry. The
		// positions are then Camera 0, Gallery 1, Unselect 2, Cancel 3; otherwise Camera 0,
		// Gallery 1, Cancel 2.
		if (isAlreadyImageSelected.equals("1")) {
			items = new String[] {
				getString(R.string.uploader_camera),
				getString(R.string.uploader_gallery),
				getString(R.string.uploader_unselect),			
				getString(android.R.string.cancel),
			};
		} else {
			items = new String[] {
				getString(R.string.uploader_camera),
				getString(R.string.uploader_gallery),
				getString(android.R.string.cancel),
			};
		}

		new AlertDialog.Builder(this)
		.setTitle(R.string.uploader_selection_dialog_title)
		.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0:
					// Start Camera
					startCamera();
					break;
				case 1:
					// Start Gallery
					startImageGallery();
					break;
				case 2:
					// Unselect image
					if (isAlreadyImageSelected.equals("1")) {
						// The check matters because with three items index 2 is Cancel. This case
						// falls through to default, which does nothing.
						webView_.loadUrl("javascript:setMoodImage('')");
					}
				default :
					break;
				}
			}
		})
		.show();		
	}
	
	/**
	 * Convert bitmap to base64-encoded string
	 * @param originalBitmap
	 * @param orientation Image orientation, 0, 90, 180, or 270
	 * @return Base64 string
	 */
	private String getBase64String(Bitmap originalBitmap, int orientation) {
		String retString = "";
		// An empty string is the failure value: callers test its length, or isValid, before
		// passing anything to the page.
		if (originalBitmap == null) {
			return retString;
		}

		Bitmap bmp;
		if (orientation != 0) {
			Matrix mtx = new Matrix();
			mtx.postRotate(orientation);
			// createBitmap applies the rotation and sizes the output to fit, so 90 or 270 swaps
			// width and height.
			bmp = Bitmap.createBitmap(originalBitmap, 0, 0, originalBitmap.getWidth(), originalBitmap.getHeight(), mtx, true);
		} else {
			bmp = originalBitmap;
		}

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// JPEG at quality 100 is streamed through the Base64 encoder into the byte buffer, so the
		// raw JPEG bytes are never held separately.
		bmp.compress(Bitmap.CompressFormat.JPEG, 100, new Base64.OutputStream(baos));

		retString = new String(baos.toByteArray());

		return retString;
	}
	
	/**
	 * Convert image from uri to base64-encoded string
	 * @param uri Image file URI
	 * @param orientation Image orientation, 0, 90, 180, or 270
	 * @return Base64 string
	 */
	private String getBase64String(Uri uri, int orientation) {
		String retString = "";

		java.io.InputStream is = null;
		try {
			final ContentResolver contentResolver = getContentResolver();
			is = contentResolver.openInputStream(uri);

			// Get max image edge
			final float maxEdge = getResources().getInteger(R.integer.max_image_edge);

			// Get scale
			BitmapFactory.Options factoryOptions = new BitmapFactory.Options();
			// A bounds-only decode fills outWidth and outHeight without allocating pixels.
			factoryOptions.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(is, null, factoryOptions);
			factoryOptions.inJustDecodeBounds = false;

			// Calculate power of 2
			factoryOptions.inSampleSize = 1;
			if (factoryOptions.outWidth > maxEdge || factoryOptions.outHeight > maxEdge) {
				// The sample size is 2 to the power of log base 2 of (longest edge / maxEdge),
				// rounded to the nearest integer. For a 3000x2000 image with maxEdge 1024:
				// 1024/3000 = 0.341, log/log(0.5) = 1.55, rounded to 2, inSampleSize 4, decoded at
				// 750x500. Rounding to nearest can leave an edge above maxEdge: a 1400-pixel edge
				// gives power 0 and stays at 1400.
				int power = (int)Math.round(Math.log((double) maxEdge / Math.max(factoryOptions.outWidth, factoryOptions.outHeight)) / Math.log(0.5));
				factoryOptions.inSampleSize = (int) Math.pow(2, power);
			}

			// Close current stream, and reopen
			is.close();
			is = contentResolver.openInputStream(uri);

			// Load bitmap and rotate, then encode to base 64
			retString = getBase64String(BitmapFactory.decodeStream(is, null, factoryOptions), orientation);

		} catch (IOException e) {
			// Do nothing
			e.printStackTrace();
		} finally {
			try {
				// Closes whichever stream is open, including after an IOException partway through.
				if (is != null) is.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return retString;
	}
	
	/**
	 * Start authorization process.
	 */
	private void authorize() {
		Gree aGree = Gree.getInstance();
		// Kept in fields because retrieveAccessToken, called later from the WebView callback,
		// needs the same provider and consumer.
		provider_ = aGree.getAuthProvider();
		consumer_ = aGree.getAuthConsumer();
		try {
			// Fetches a request token and returns the authorization URL with the callback URL from
			// resources. The WebView opens it, and the redirect back to the callback URL is caught
			// in shouldOverrideUrlLoading.
			String authUrl = provider_.retrieveRequestToken(consumer_, getString(R.string.oauth_callback_url));
			webView_.loadUrl(authUrl);
		} catch (OAuthMessageSignerException e) {
			// Every failure type shows its own dialog. OK sets RESULT_OK and ends the process with
			// System.exit.
			e.printStackTrace();
			AlertDialog.Builder anAlert = new AlertDialog.Builder(this);
			anAlert.setTitle(getString(R.string.error_oauth_sign_title));
			anAlert.setMessage(getString(R.string.error_oauth_sign_message));
			anAlert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					setResult(RESULT_OK);
					System.exit(RESULT_OK);
				}
			});
			anAlert.create();
			anAlert.show();
		} catch (OAuthNotAuthorizedException e) {
			e.printStackTrace();
			AlertDialog.Builder anAlert = new AlertDialog.Builder(this);
			anAlert.setTitle(getString(R.string.error_oauth_auth_title));
			anAlert.setMessage(getString(R.string.error_oauth_auth_message));
			anAlert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					setResult(RESULT_OK);
					System.exit(RESULT_OK);
				}
			});
			anAlert.create();
			anAlert.show();
		} catch (OAuthExpectationFailedException e) {
			e.printStackTrace();
			AlertDialog.Builder anAlert = new AlertDialog.Builder(this);
			anAlert.setTitle(getString(R.string.error_oauth_expect_title));
			anAlert.setMessage(getString(R.string.error_oauth_expect_message));
			anAlert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					setResult(RESULT_OK);
					System.exit(RESULT_OK);
				}
			});
			anAlert.create();
			anAlert.show();
		} catch (OAuthCommunicationException e) {
			e.printStackTrace();
			AlertDialog.Builder anAlert = new AlertDialog.Builder(this);
			anAlert.setTitle(getString(R.string.error_oauth_comm_title));
			anAlert.setMessage(getString(R.string.error_oauth_comm_message));
			anAlert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					setResult(RESULT_OK);
					System.exit(RESULT_OK);
				}
			});
			anAlert.create();
			anAlert.show();
		}
	}

	/**
	 * 認証後の処理．認証後のコールバックとして取得URL にて呼び出される．
	 * @param callbackUrl
	 */
	public void retrieveAccessToken(String callbackUrl) {
		// Only the oauth_verifier query value is used: a callback ending
		// "?oauth_token=t&oauth_verifier=v" gives "v". It is null if the parameter is absent.
		String verifier = Uri.parse(callbackUrl).getQueryParameter("oauth_verifier");
		try {
			provider_.retrieveAccessToken(consumer_, verifier);
			// A return of -2 shows a communication-error dialog whose OK exits the process. The
			// dialog does not block, so the page loading below still runs.
			if ( Gree.getInstance().updateUserInfo(this) == -2 ) {
				// 通信エラー
				AlertDialog.Builder anAlert = new AlertDialog.Builder(this);
				anAlert.setTitle(getString(R.string.error_init_comm_title));
				anAlert.setMessage(getString(R.string.error_init_comm_message));
				anAlert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						setResult(RESULT_OK);
						System.exit(RESULT_OK);
					}
				});
				anAlert.create();
				anAlert.show();
			}
			// The SSO confirmation page appears here only when running as the companion package in
			// SSO mode. Every other case opens the home URL.
			if ( getPackageName().equals("jp.talveren.android.app") ) {
				if ( mIsSSOAuthActivity ) {
					if (Locale.JAPAN.equals(getResources().getConfiguration().locale)) {
						webView_.loadDataWithBaseURL("greeapp://sso", createHTMLForSSOConfirmDialog(R.raw.greeapp_sso_confirm_jp, mSSOAppName, mSSOAppIcon, getAvatarUrlForAuth()), "text/html", "utf-8", null);
					} else {
						webView_.loadDataWithBaseURL("greeapp://sso", createHTMLForSSOConfirmDialog(R.raw.greeapp_sso_confirm_en, mSSOAppName, mSSOAppIcon, getAvatarUrlForAuth()), "text/html", "utf-8", null);
					}
				} else {
					// Open dashboard
					// we don't need to reauthorize here.
					webView_.loadUrl(Domain.getSnsUrl());
				}
			} else {
				webView_.loadUrl(Domain.getSnsUrl());
			}
		} catch (OAuthMessageSignerException e) {
			Log.d("BrowserActivity_retrieveAccessToken()", e.toString());
			showOAuthErrorDialog(R.string.error_oauth_sign_title, R.string.error_oauth_sign_message);
		} catch (OAuthNotAuthorizedException e) {
			Log.d("BrowserActivity_retrieveAccessToken()", e.toString());
			showOAuthErrorDialog(R.string.error_oauth_auth_title, R.string.error_oauth_auth_message);
		} catch (OAuthExpectationFailedException e) {
			Log.d("BrowserActivity_retrieveAccessToken()", e.toString());
			showOAuthErrorDialog(R.string.error_oauth_expect_title, R.string.error_oauth_expect_message);
		} catch (OAuthCommunicationException e) {
			Log.d("BrowserActivity_retrieveAccessToken()", e.toString());
			showOAuthErrorDialog(R.string.error_oauth_comm_title, R.string.error_oauth_comm_message);
		}
	}
	
	/**
	 * Shows a failed authorization step; OK ends the application, as authorize()'s dialogs do.
	 */
	private void showOAuthErrorDialog(int aTitleId, int aMessageId) {
		AlertDialog.Builder anAlert = new AlertDialog.Builder(this);
		anAlert.setTitle(getString(aTitleId));
		anAlert.setMessage(getString(aMessageId));
		anAlert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				setResult(RESULT_OK);
				System.exit(RESULT_OK);
			}
		});
		anAlert.create();
		anAlert.show();
	}
	
	private void handleGreeAppRecommendationResult(boolean useGreeApp_) {
		if ( useGreeApp_ ) {
			try {
				// The store URL is the resource prefix with the companion package name appended.
				Uri anAndroidMarketUri =  Uri.parse(getString(R.string.android_market_url_with_query) + "jp.talveren.android.app");
				Intent anAndroidMarketIntent = new Intent(Intent.ACTION_VIEW,  anAndroidMarketUri);
				startActivity(anAndroidMarketIntent);
				
				setResult(RESULT_OK);
				// The process exits right after the store activity is started, so authentication
				// does not continue in this run.
				System.exit(RESULT_OK);				
			} catch (ActivityNotFoundException anException) {
				// If no activity can open the store URL, the user is told so, and OK continues
				// with normal authentication instead.
				AlertDialog.Builder aDialog = new AlertDialog.Builder(this)
						.setTitle(getString(R.string.greesso_androidmarket_notavailable_title))
						.setMessage(getString(R.string.greesso_androidmarket_notavailable_message))
						.setPositiveButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								setResult(RESULT_OK);
								doInitialAuthentication(null);
						}
					});
				aDialog.create();
				aDialog.show();
			}
		} else {
			// Declining the companion app continues with normal authentication.
			doInitialAuthentication(null);
		}
	}
	
	/**
	 * open find friend dialog
	 * @param strTargetURL
	 */ 
	private void requestForFriendFinderWithURL(String strTargetURL) {
		final String QUERY_PREFIX = "u=";
		String aFristToken = "//findfriends/?";

		String qs = strTargetURL.substring(strTargetURL.indexOf(aFristToken) + aFristToken.length(), strTargetURL.length());
		String[] qsDic = qs.split("&");
		String strTarget = null;
		
		for (int cnt = 0; cnt < qsDic.length; ++cnt) {
			// Only the first "u=" parameter is used; its value is still URL-encoded here.
			if (qsDic[cnt] != null && qsDic[cnt].startsWith(QUERY_PREFIX)) {
				strTarget = qsDic[cnt].substring(QUERY_PREFIX.length());
				break;
			}
		}
		
		// The decoded target must start with the secure SNS endpoint. Any other target, or no "u="
		// parameter, does nothing.
		if (strTarget != null && URLDecoder.decode(strTarget).startsWith(Domain.getSnsSecureEndpoint())){
			// Created on the UI thread, so handleMessage runs there and can close the dialog. Any
			// message closes it.
			final Handler aProgressDialogFinishHandler = new Handler() { 
				@Override 
				public void handleMessage(Message message) { 
					closePreparingWebViewDialogMessage();
				} 
		 	};
			
			showPreparingWebViewDialogMessage();
			
			FriendFinder aFriendFinder = new FriendFinder(webView_, this, URLDecoder.decode(strTarget), aProgressDialogFinishHandler);
			Thread aPhoneSearchThread = new Thread(aFriendFinder);
			// The search runs on a plain new thread, off the UI thread.
			aPhoneSearchThread.start();
		}
	}
	
	/**
	 * read html page resource
	 * @param resource_: resource for html
	 * @return read html page resource
	 */ 
	private String readHTMLFileFromResource(int resource_) {
		// Returns "" if reading fails.
		String aTmpString = "";
		
		InputStream anInputStream = getResources().openRawResource(resource_);

		try {
	       BufferedReader aBufferedReader = new BufferedReader(new InputStreamReader(anInputStream, "UTF-8")); 

	       StringBuffer aStringBuffer = new StringBuffer();

	       String aLine = "";
	       while ( (aLine = aBufferedReader.readLine()) != null ) {
	           // Each line gets "\n" appended, so the result always ends with a newline even if
	           // the file does not.
	           aStringBuffer.append(aLine).append("\n");
	       }

	       aBufferedReader.close();
	       aTmpString = aStringBuffer.toString();  
		} catch (IOException anException) {
			Log.e("MainBrowserBrowserActivity_readHTMLFileFromResource", anException.toString());
		}
		
		return aTmpString;
	}
	
	/**
	 * read html page resource and replace sdk version
	 * @param resource_: resource for html
	 * @return string replaced sdk version
	 */ 
	private String createHTMLForLegalDialogTop(int resource_) {
		String aTmpString = readHTMLFileFromResource(resource_);
		// Every occurrence of the placeholder is replaced with the SDK version string.
		aTmpString = aTmpString.replaceAll("%GREE_SDK_VERSION%", Gree.getVersion());
		
		return aTmpString;
	}
	
	/**
	 * Create GREE SSO Confirm dialog
	 * @param resource_ resource for html
	 * @param aRequestAppName target application name
	 * @param appIconString application icon url
	 * @param avatarUrl avatar image url
	 * @return HTML String
	 */
	private String createHTMLForSSOConfirmDialog(int resource_, String aRequestAppName, String appIconString, String avatarUrl) {
		String aTmpString = readHTMLFileFromResource(resource_);
		
		// Literal replacement, so values containing '$' or '\' are inserted as-is
		if (aRequestAppName != null) {
			// htmlEncode escapes markup characters, so a name like "A&B" is inserted as "A&amp;B".
			// A null value leaves its placeholder in place.
			aTmpString = aTmpString.replace("%APPLICATION_NAME%", TextUtils.htmlEncode(aRequestAppName));
		}
		if (appIconString != null) {
			aTmpString = aTmpString.replace("%APPLICATION_ICON%", TextUtils.htmlEncode(appIconString));
		}
		if (avatarUrl != null) {
			aTmpString = aTmpString.replace("%AVATAR_URL%", TextUtils.htmlEncode(avatarUrl));
		}
		// The nickname is always replaced and escaped. The open base URL is inserted without
		// escaping.
		aTmpString = aTmpString.replace("%USERNAME%", TextUtils.htmlEncode(Gree.getInstance().getNickname()));
		aTmpString = aTmpString.replace("%OPENBASEURL%", Domain.getOauthRootPath());
		
		return aTmpString;
	}
	
	/**
	 * Special webviewclient for MainBrowserActivity
	 */
	protected class MainBrowserCustomWebViewClientBase extends CustomWebViewClientBase {
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			
			// Runs on every page start: login pages hide both buttons and every other page shows
			// them. This overrides the isInsideApp choice made in onCreate.
			int visibility = (url.contains(Domain.getLoginPageQueryString()) ? View.GONE : View.VISIBLE);
			topButton_.setVisibility(visibility);
			appButton_.setVisibility(visibility);
		}
		
		/** 
		 * Invoke when page loading is finished
		 * @param view 
		 * @param url 
		 */
		public void onPageFinished(WebView view, String url){
			super.onPageFinished(view, url);

			// Uploads the shared image when a home page finishes loading, matched either by the
			// home query string or by exact equality with the SNS URL. UriUploadTask clears
			// uploadedUri_, so later home loads do not repeat the upload.
			if ((url.contains(Domain.getHomePageQueryString()) || url.equals(Domain.getSnsUrl())) && uploadedUri_ != null) {
				new UriUploadTask().execute(uploadedUri_);
			}
		}
		
		/**
		 * WebView で認証用URL へのリダイレクトを検出し，アクセストークンの取得をおこなう．
		 * @param webView : view
		 * @param url : url to be loaded
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView webView, String url) {
			// The OAuth callback is consumed: the method returns true, so the WebView never
			// requests the callback URL itself.
			if ( url.startsWith(getString(R.string.oauth_callback_url)) ) {
				retrieveAccessToken(url);
			} else if ( url.startsWith("greeapp") ) {
				// Handling GREE application recommendation dialog
				if ( url.startsWith("greeapp://usegreeapp_yes")) {
					handleGreeAppRecommendationResult(true);
				} else if ( url.startsWith("greeapp://usegreeapp_no") ) {
					handleGreeAppRecommendationResult(false);
				} else if ( url.startsWith("greeapp://usesso_yes")) {
					Intent in = new Intent();
					// Codes 1 and 2 hand the user's SSO answer back to the calling activity before
					// this one finishes.
					setResult(1, in);
					finish();
				} else if ( url.startsWith("greeapp://usesso_no")) {
					Intent in = new Intent();
					setResult(2, in);
					finish();
				} else if (url.contains("findfriends")) {
					requestForFriendFinderWithURL(url);
				} else if (url.contains("showabout")) {
					showLegalDialog();
				} else {
					try {
						// Any other greeapp URL goes to whatever activity handles it. If none
						// exists, a dialog offers to run the page's openAndroidMarket().
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
					} catch ( ActivityNotFoundException anException)  {
						anException.printStackTrace();
						AlertDialog.Builder anAlert = new AlertDialog.Builder(MainBrowserActivityBase.this);
						anAlert.setTitle(getString(R.string.confirm_androidmarket_open_title));
						anAlert.setMessage(getString(R.string.confirm_androidmarket_open_message));
						anAlert.setPositiveButton(getString(R.string.button_yes), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								webView_.loadUrl("javascript:openAndroidMarket();");
								dialog.dismiss();
							}
						});
						anAlert.setNegativeButton(getString(R.string.button_no), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
						anAlert.create();
						anAlert.show();
					}
				}
			} else {
				if ( url.contains(Domain.getLoginPageQueryString()) ) {
					if ( mIsSSOAuthActivity == true ) {
						// Inserts a flag right after the first "action=login". When both flags
						// apply, "?action=login&x=1" becomes
						// "?action=login&gapplink_android=true&gapp_ssologin=true&x=1", because
						// the second insertion lands closest to action=login.
						url = url.replaceFirst("action=login",  "action=login&gapp_ssologin=true");
					}
					if ( Gree.getInstance().shouldRecommendGreeApp(MainBrowserActivityBase.this) ) {
						url = url.replaceFirst("action=login",  "action=login&gapplink_android=true");
					}
				}
				// The superclass handles the possibly rewritten URL. True is returned whatever it
				// decides.
				super.shouldOverrideUrlLoading(webView, url);
			}
			
			return true;
		}
	}
	
	/**
	 * <p>This class manage method call from javascript in webview.</p>
	 */
	final class GreeAppJs {
		// call the method below in js.
        public void uploadImageFile(final String isAlreadyImageSelected) {
        	// Called by page JavaScript through the interface registered in setUpWebView; the
        	// argument is "1" when the page already holds an image.
        	showImageUpdatorSelectionDialog(isAlreadyImageSelected);
        }
    }
	
	/**
	 * WebChromeClient to manage overrided url in webView.
	 */
	protected class MainBrowserCustomWebChromeClient extends CustomWebChromeClientBase {
		/**
		 * this method overriding for popup alert style dialog.
		 * @param view Base WebView
		 * @param url target url to load
		 * @param message message
		 * @param result result for user operation
		 * @return  if false, the WebView use default alert dialog of WebView
		 */
		@Override
		public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
			boolean ret = false;
			// Alerts are consumed only while a URL is waiting; otherwise false lets the WebView
			// show its default dialog. Message "0" loads the URL here, "2" opens
			// SubBrowserActivity with the navigation bar hidden, and any other message opens it
			// with the bar shown.
			if (overridedUrl_ != null) {
				if (message.equals("0")) {
					webView_.loadUrl(overridedUrl_);
				} else {
					Intent intent = new Intent(MainBrowserActivityBase.this, SubBrowserActivity.class).setData(Uri.parse(overridedUrl_));
					if (message.equals("2")) {
						intent.putExtra("isNavigationBarHidden", true);
					} else {
						intent.putExtra("isNavigationBarHidden", false);
					}
					startActivity(intent);
				}
				// Cleared so the next unrelated alert is shown normally.
				overridedUrl_ = null;
				// Confirming releases the page's pending alert() call.
				result.confirm();
				ret = true;
			}
			
			return ret;
		}
	}
	
	/**
	 * Uploads an image given by URI: decodes it off the UI thread and passes data, URI and
	 * rotation to the page.
	 */
	final class UriUploadTask extends AsyncTask<Uri, Void, UriUploadTaskResult> {
		@Override 
		protected void onPreExecute() {
			thumbnailProgressDialog_.init(getString(R.string.thumbnail_progress_message), null, true);
			thumbnailProgressDialog_.show();
		}
		
		@Override 
		protected UriUploadTaskResult doInBackground(Uri... values) {
			int orientation = 0;
			String uri = values[0].toString();
			
			// Only content URIs are queried for an orientation; other schemes keep orientation 0.
			if (values[0].getScheme().equals("content")) {
				// If it's content provider URI, try to get image orientation
				final ContentResolver contentResolver = getContentResolver();
				Cursor cursor = contentResolver.query(values[0], new String[] {MediaStore.Images.Media.ORIENTATION}, null, null, null);
				if (cursor != null) {
					// A provider may give no row or no orientation column: the image is then taken as upright
					int anIndex = cursor.getColumnIndex(MediaStore.Images.Media.ORIENTATION);
					// A provider may return no row or no orientation column; the image is then
					// taken as upright.
					if (cursor.moveToFirst() && anIndex >= 0) {
						orientation = cursor.getInt(anIndex);
					}
					cursor.close();
				}
			} else {
				// For a non-content URI, the URI reported to the page is rebuilt from
				// ImageProvider.CONTENT_URI and the last path segment: a file ending "/x.jpg"
				// becomes CONTENT_URI + "/x.jpg".
				uri = ImageProvider.CONTENT_URI + "/" + values[0].getLastPathSegment();
			}

			return new UriUploadTaskResult(getBase64String(values[0], orientation), uri, orientation);
		}
		
		protected void onPostExecute(UriUploadTaskResult result) {
			if (result != null && result.isValid()) {
				webView_.loadUrl("javascript:setMoodImage(" + result + ")");
			}
			
			// Cleared even when encoding failed, so a shared image is tried only once.
			uploadedUri_ = null;
			thumbnailProgressDialog_.dismiss();
		}
	}
	
	final class BitmapUploadTask extends AsyncTask<Bitmap, Void, String> {
		@Override 
		protected void onPreExecute() {
			thumbnailProgressDialog_.init(getString(R.string.thumbnail_progress_message), null, true);
			thumbnailProgressDialog_.show();
		}
		
		@Override 
		protected String doInBackground(Bitmap... values) {
			// Camera bitmaps from the result extras carry no orientation, so none is applied.
			return getBase64String(values[0], 0);
		}
		
		protected void onPostExecute(String result) {
			if (result.length() > 0) {
				// Passes only the quoted base64 data, unlike UriUploadTask, which also passes URI
				// and orientation.
				webView_.loadUrl("javascript:setMoodImage('" + result + "')");
			}
			thumbnailProgressDialog_.dismiss();
		}
	}

	/**
	 * Result carried from UriUploadTask's background thread to onPostExecute.
	 */
	final class UriUploadTaskResult {
		private String base64Data_;
		private String uri_;
		private int orientation_;
		
		public UriUploadTaskResult(String base64Data, String uri, int orientation) {
			this.base64Data_ = base64Data;
			this.uri_ = uri;
			this.orientation_ = orientation;
		}
		
		public boolean isValid() {
			// Empty base64 data marks a failed decode or an unreadable stream.
			return base64Data_.length() > 0;
		}

		@Override
		public String toString() {
			// Formats the fields as a JavaScript argument list: two single-quoted strings followed
			// by the bare orientation number.
			return "'" + base64Data_ + "','" + uri_ + "'," + orientation_;
		}
	}
}
