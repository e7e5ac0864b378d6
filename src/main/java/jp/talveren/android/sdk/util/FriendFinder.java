package jp.talveren.android.sdk.util;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.util.Log;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import jp.talveren.android.sdk.Gree;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * Sends the e-mail addresses of the device's contacts to the platform's friend finder page, shows
 * its answer in the web view, then sends the handler an empty message. Runs on its own thread.
 */
public class FriendFinder implements Runnable {
	private WebView webView_;
	private Context context_;
	private String url_;
	private Handler handler_;

	public FriendFinder(WebView webView, Context context, String url, Handler handler) {
		webView_ = webView;
		context_ = context;
		url_ = url;
		handler_ = handler;
	}

	public void run() {
		String aHtml = null;
		try {
			List<NameValuePair> aForm = new ArrayList<NameValuePair>();
			aForm.add(new BasicNameValuePair("emails", readContactEmails()));
			HttpPost aRequest = new HttpPost(url_);
			aRequest.setEntity(new UrlEncodedFormEntity(aForm, "UTF-8"));
			Gree aGree = Gree.getInstance();
			if (aGree.hasToken()) {
				aGree.getAuthConsumer().sign(aRequest);
			}

			HttpResponse aResponse = Gree.createHttpClient().execute(aRequest);
			String aBody = EntityUtils.toString(aResponse.getEntity(), "UTF-8");
			if (aResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				aHtml = aBody;
			}
		} catch (Exception anException) {
			Log.d("FriendFinder_run()", anException.toString());
		}

		final String aResult = aHtml;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (aResult != null) {
					webView_.loadDataWithBaseURL(url_, aResult, "text/html", "utf-8", null);
				}
				handler_.sendEmptyMessage(0);
			}
		});
	}

	/** The contacts' e-mail addresses, comma-separated. */
	private String readContactEmails() {
		StringBuilder anEmails = new StringBuilder();
		Cursor aCursor = context_.getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
				new String[] { ContactsContract.CommonDataKinds.Email.DATA }, null, null, null);
		if (aCursor != null) {
			while (aCursor.moveToNext()) {
				if (anEmails.length() > 0) {
					anEmails.append(',');
				}
				anEmails.append(aCursor.getString(0));
			}
			aCursor.close();
		}
		return anEmails.toString();
	}
}
