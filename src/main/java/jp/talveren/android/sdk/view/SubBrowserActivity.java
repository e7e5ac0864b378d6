/*
 * Opens a page outside the platform in a WebView: setUpView builds the layout and can hide the
 * navigation bar, onCreate loads the intent's data URI after the base class has run, and the
 * address field follows each page as it starts.
 */
package jp.talveren.android.sdk.view;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import jp.talveren.android.sdk.R;

/**
 * Browser for pages outside the platform, with or without its navigation bar
 */
public class SubBrowserActivity extends BrowserActivityBase {
	private TextView currentUrl_ = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// With no data URI nothing is loaded.
		Uri aUri = getIntent().getData();
		if (aUri != null) {
			webView_.loadUrl(aUri.toString());
		}
	}

	@Override
	protected void setUpView() {
		setContentView(R.layout.sub_browser_layout);
		webView_ = (WebView) findViewById(R.id.subBrowserWeb);
		currentUrl_ = (TextView) findViewById(R.id.currentUrl);
		// GONE rather than invisible, so the bar also gives up its space.
		if (getIntent().getBooleanExtra("isNavigationBarHidden", false)) {
			findViewById(R.id.navigationBar).setVisibility(View.GONE);
		}
	}

	@Override
	protected WebViewClient getCustomWebViewClient() {
		return new CustomWebViewClientBase() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				// Set on every page start, so the field tracks navigation inside the view.
				currentUrl_.setText(url);
			}
		};
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.sub_menu, menu);
		return true;
	}
}
