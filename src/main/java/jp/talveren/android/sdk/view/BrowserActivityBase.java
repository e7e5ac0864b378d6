package jp.talveren.android.sdk.view;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import jp.talveren.android.sdk.Domain;
import jp.talveren.android.sdk.R;

/**
 * Base class of the SDK's browser activities: one WebView and its clients
 */
public abstract class BrowserActivityBase extends Activity {
	protected WebView webView_ = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setUpView();
		setUpWebView();
		setUpCookie();
	}

	/**
	 * Setting up screen at onCreate
	 */
	protected void setUpView() {
		setContentView(R.layout.browser_layout);
		webView_ = (WebView) findViewById(R.id.webView);
	}

	/**
	 * Set up webview
	 */
	protected void setUpWebView() {
		WebSettings aSettings = webView_.getSettings();
		aSettings.setJavaScriptEnabled(true);
		webView_.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		webView_.setWebViewClient(getCustomWebViewClient());
		webView_.setWebChromeClient(getCustomWebChromeClient());
	}

	/**
	 * Tells the platform pages which client and which URL scheme they talk to
	 */
	protected void setUpCookie() {
		CookieManager aManager = CookieManager.getInstance();
		aManager.setAcceptCookie(true);
		aManager.setCookie(Domain.getRootDomain(), getString(R.string.ua_type_cookie));
		aManager.setCookie(Domain.getRootDomain(), String.format(getString(R.string.url_scheme_cookie_format),
				Uri.parse(String.format(getString(R.string.app_intent_url_format), getString(R.string.app_id))).getScheme()));
	}

	protected WebViewClient getCustomWebViewClient() {
		return new CustomWebViewClientBase();
	}

	protected WebChromeClient getCustomWebChromeClient() {
		return new CustomWebChromeClientBase();
	}

	protected boolean canGoBack() {
		return webView_.canGoBack();
	}

	protected void loadUrl(String url) {
		webView_.loadUrl(url);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && canGoBack()) {
			webView_.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem aBackItem = menu.findItem(R.id.menu_back);
		if (aBackItem != null) {
			aBackItem.setEnabled(canGoBack());
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_back:
			webView_.goBack();
			return true;
		case R.id.menu_reload:
			webView_.reload();
			return true;
		case R.id.menu_close:
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Loads every link in this browser and shows the loading indicator meanwhile
	 */
	protected class CustomWebViewClientBase extends WebViewClient {
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			setIndicatorVisibility(View.VISIBLE);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			setIndicatorVisibility(View.GONE);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			loadUrl(url);
			return true;
		}
	}

	protected class CustomWebChromeClientBase extends WebChromeClient {
	}

	private void setIndicatorVisibility(int visibility) {
		View anIndicator = findViewById(R.id.loadingIndicator);
		if (anIndicator != null) {
			anIndicator.setVisibility(visibility);
		}
	}
}
