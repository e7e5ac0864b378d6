package jp.talveren.android.sdk.util;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import jp.talveren.android.sdk.Gree;
import jp.talveren.android.sdk.R;

import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import oauth.signpost.commonshttp.CommonsHttpOAuthProvider;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Gets an access token for the client id that the platform app handed over by SSO. The client id
 * is the platform app's shared session: it goes as the cookie of the OAuth authorize request, which
 * the platform then approves at once with a redirect to the callback, without a page.
 */
public class TokenRetriever {
	private Context context_;
	private String clientId_;
	private Handler handler_;

	public TokenRetriever(Context context, String clientId, Handler handler) {
		context_ = context;
		clientId_ = clientId;
		handler_ = handler;
	}

	/**
	 * Runs on its own thread; the handler then gets what 1 when an access token is kept, 0 when not.
	 */
	public void requestAccessTokenAndStartApplication() {
		new Thread(new Runnable() {
			public void run() {
				handler_.sendEmptyMessage(retrieveAccessToken() ? 1 : 0);
			}
		}).start();
	}

	private boolean retrieveAccessToken() {
		Gree aGree = Gree.getInstance();
		CommonsHttpOAuthProvider aProvider = aGree.getAuthProvider();
		CommonsHttpOAuthConsumer aConsumer = aGree.getAuthConsumer();
		try {
			String anAuthUrl = aProvider.retrieveRequestToken(aConsumer, context_.getString(R.string.oauth_callback_url));

			DefaultHttpClient aHttpClient = Gree.createHttpClient();
			HttpClientParams.setRedirecting(aHttpClient.getParams(), false);
			HttpGet aRequest = new HttpGet(anAuthUrl);
			aRequest.setHeader("Cookie", clientId_);
			HttpResponse aResponse = aHttpClient.execute(aRequest);

			Header aLocation = aResponse.getFirstHeader("Location");
			String aVerifier = aLocation == null ? null : Uri.parse(aLocation.getValue()).getQueryParameter("oauth_verifier");
			if (aVerifier == null) {
				return false;
			}
			aProvider.retrieveAccessToken(aConsumer, aVerifier);
			aGree.updateUserInfo(context_);
			return aGree.hasToken();
		} catch (Exception anException) {
			Log.d("TokenRetriever_retrieveAccessToken()", anException.toString());
			return false;
		}
	}
}
