package jp.talveren.android.sdk.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import jp.talveren.android.sdk.Domain;
import jp.talveren.android.sdk.R;
import jp.talveren.android.sdk.util.Base64;

/**
 * Base class of the application's own activity: its view, the platform's mood dialog and the way back to the browser
 */
public abstract class AppActivity extends Activity {
	/** what of the dialog handler's messages when a platform dialog opens and closes */
	private static final int DIALOG_OPENED = 1;
	private static final int DIALOG_CLOSED = 2;

	private Handler dialogHandler_ = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(getClientView());
	}

	/**
	 * @return the application's own view, shown as the content of this activity
	 */
	protected abstract View getClientView();

	/**
	 * @param handler receives DIALOG_OPENED and DIALOG_CLOSED
	 */
	public void setDialogHandler(Handler handler) {
		dialogHandler_ = handler;
	}

	/**
	 * Opens the platform's mood dialog
	 * @param text mood text, HTML allowed
	 * @param withImage true to post the image with the mood
	 * @param image image to post, may be null
	 */
	public void showMoodDialog(String text, boolean withImage, Bitmap image) {
		String anImage = null;
		String aUrl = Domain.getMoodWriteDialogContentUrl();
		if (withImage && image != null) {
			ByteArrayOutputStream aStream = new ByteArrayOutputStream();
			Base64.OutputStream anEncoder = new Base64.OutputStream(aStream);
			image.compress(Bitmap.CompressFormat.PNG, 100, anEncoder);
			try {
				anEncoder.close();
			} catch (IOException e) {
				// nothing is left to write
			}
			anImage = new String(aStream.toByteArray());
			aUrl = Domain.getMoodScreenshotDialogContentUrl();
		}
		try {
			aUrl += "&body=" + URLEncoder.encode(text, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is always there
		}
		showWebViewDialog(aUrl, anImage == null ? null : "javascript:setMoodImage('" + anImage + "')");
	}

	/**
	 * Opens the platform browser over this activity
	 */
	public void startBrowserActivity() {
		Intent anIntent = new Intent().setComponent(ComponentName.unflattenFromString(getPackageName() + "/" + getString(R.string.browser_activity_class_name)));
		anIntent.putExtra("isInsideApp", true);
		startActivity(anIntent);
	}

	/**
	 * Shows a platform page in a dialog
	 * @param url page to load
	 * @param script javascript: URL run once the page has loaded, or null
	 */
	private void showWebViewDialog(String url, final String script) {
		final Dialog aDialog = new Dialog(this, R.style.Theme_WebViewDialog);
		aDialog.setContentView(R.layout.webview_dialog_layout);
		final TextView aTitle = (TextView) aDialog.findViewById(R.id.dialogTitle);
		WebView aWebView = (WebView) aDialog.findViewById(R.id.dialog_web);
		aWebView.getSettings().setJavaScriptEnabled(true);
		aWebView.setWebViewClient(new WebViewClient() {
			private boolean scriptDone_ = false;

			@Override
			public void onPageFinished(WebView view, String url) {
				aTitle.setText(view.getTitle());
				if (script != null && !scriptDone_) {
					scriptDone_ = true;
					view.loadUrl(script);
				}
			}
		});
		aDialog.findViewById(R.id.dismiss_dialog).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				aDialog.dismiss();
			}
		});
		aDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				sendDialogMessage(DIALOG_OPENED);
			}
		});
		aDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				sendDialogMessage(DIALOG_CLOSED);
			}
		});
		aWebView.loadUrl(url);
		aDialog.show();
	}

	private void sendDialogMessage(int what) {
		if (dialogHandler_ != null) {
			dialogHandler_.sendEmptyMessage(what);
		}
	}
}
