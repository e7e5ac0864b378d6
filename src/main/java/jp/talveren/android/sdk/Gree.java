package jp.talveren.android.sdk;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.webkit.CookieManager;

import java.io.IOException;
import java.util.Arrays;

import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import oauth.signpost.commonshttp.CommonsHttpOAuthProvider;
import oauth.signpost.exception.OAuthCommunicationException;
import oauth.signpost.exception.OAuthExpectationFailedException;
import oauth.signpost.exception.OAuthMessageSignerException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Platform SDK for Android: the application's registration, its OAuth credentials (kept across
 * starts in the "Gree" preferences) and the signed-in user's information.
 */
public class Gree {
	private static final String VERSION = "1.0.0";
	private static final int TIMEOUT_FOR_INTERNAL_HTTP_CONNECTION = 20 * 1000;
	private static final String PLATFORM_APP_PACKAGE = "jp.talveren.android.app";

	private static Gree instance_ = null;

	private SharedPreferences prefs_ = null;
	private String appId_ = null;
	private String fullName_ = null;
	private String nickname_ = null;
	private String externalRequestedUrl_ = null;
	private boolean hasAuthenticated_ = false;
	private CommonsHttpOAuthConsumer consumer_ = null;
	private CommonsHttpOAuthProvider provider_ = null;

	private Gree() {
	}

	public static synchronized Gree getInstance() {
		if (instance_ == null) {
			instance_ = new Gree();
		}
		return instance_;
	}

	public static String getVersion() {
		return VERSION;
	}

	public static String getHTTPUAString() {
		return "TalverenAndroidSDK/" + VERSION + " (Android " + android.os.Build.VERSION.RELEASE + ")";
	}

	public static int getTimeoutForInternalHTTPConnection() {
		return TIMEOUT_FOR_INTERNAL_HTTP_CONNECTION;
	}

	/** An HTTP client with the SDK's connection timeout and user agent. */
	public static DefaultHttpClient createHttpClient() {
		DefaultHttpClient aHttpClient = new DefaultHttpClient();
		HttpParams aParams = aHttpClient.getParams();
		HttpConnectionParams.setConnectionTimeout(aParams, TIMEOUT_FOR_INTERNAL_HTTP_CONNECTION);
		aParams.setParameter("http.useragent", getHTTPUAString());
		return aHttpClient;
	}

	/**
	 * Registers the application and reads the credentials kept by an earlier start; the user's
	 * information is read again by updateUserInfo.
	 * @return 0 on success, -1 when the app id (digits only) or the full name is rejected,
	 *         -2 when the application does not ask for the network, -3 when its package is unknown
	 */
	public int init(String appId, String fullName, Context context) {
		if (appId == null || !appId.matches("[0-9]+") || fullName == null || fullName.trim().length() == 0) {
			return -1;
		}
		try {
			String[] aPermissions = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
			if (aPermissions == null || !Arrays.asList(aPermissions).contains(Manifest.permission.INTERNET)) {
				return -2;
			}
		} catch (PackageManager.NameNotFoundException anException) {
			return -3;
		}
		appId_ = appId;
		fullName_ = fullName;
		prefs_ = context.getApplicationContext().getSharedPreferences("Gree", Context.MODE_PRIVATE);
		consumer_ = new CommonsHttpOAuthConsumer(appId, "");
		provider_ = null;
		hasAuthenticated_ = false;
		setupCredentials(null, context);
		return 0;
	}

	/** True when an access token is kept. */
	public boolean hasToken() {
		return prefs_ != null && prefs_.getString("token", null) != null;
	}

	/** True once the platform has answered for the user in this run. */
	public boolean hasAuthenticated() {
		return hasAuthenticated_;
	}

	/**
	 * Puts the kept access token (if any) back into the consumer, dropping a request token left
	 * over, and gives the web view the platform app's shared session cookie when one is handed in.
	 */
	public void setupCredentials(String aClientIdOrCookie, Context context) {
		if (prefs_ != null) {
			consumer_.setTokenWithSecret(prefs_.getString("token", null), prefs_.getString("tokenSecret", null));
		}
		if (aClientIdOrCookie != null && aClientIdOrCookie.length() > 0) {
			CookieManager.getInstance().setCookie(Domain.getRootDomain(), aClientIdOrCookie);
		}
	}

	public CommonsHttpOAuthProvider getAuthProvider() {
		if (provider_ == null) {
			provider_ = new CommonsHttpOAuthProvider(Domain.getOauthRequestTokenEndpoint(),
					Domain.getOauthAccessTokenEndpoint(), Domain.getOauthAuthorizeEndpoint());
		}
		return provider_;
	}

	public CommonsHttpOAuthConsumer getAuthConsumer() {
		return consumer_;
	}

	public void signHttpGet(HttpGet aRequest) throws OAuthMessageSignerException, OAuthExpectationFailedException, OAuthCommunicationException {
		consumer_.sign(aRequest);
	}

	/**
	 * Keeps the consumer's access token and reads the user's information from the people API.
	 * @return 0 on success, -1 when the platform refuses the token (it is cleared), -2 on a
	 *         communication error, -3 on another failure
	 */
	public int updateUserInfo(Context context) {
		if (consumer_ == null || consumer_.getToken() == null) {
			return -1;
		}
		prefs_.edit().putString("token", consumer_.getToken()).putString("tokenSecret", consumer_.getTokenSecret()).commit();
		try {
			JSONObject anEntry = requestSelf("");
			if (anEntry == null) {
				hasAuthenticated_ = false;
				consumer_.setTokenWithSecret(null, null);
				prefs_.edit().remove("token").remove("tokenSecret").commit();
				return -1;
			}
			nickname_ = anEntry.getString("nickname");
			hasAuthenticated_ = true;
			return 0;
		} catch (IOException anException) {
			Log.d("Gree_updateUserInfo()", anException.toString());
			return -2;
		} catch (Exception anException) {
			Log.d("Gree_updateUserInfo()", anException.toString());
			return -3;
		}
	}

	/** The signed people API's entry for the user, or null when the token is refused. */
	private JSONObject requestSelf(String aQuery) throws Exception {
		DefaultHttpClient aHttpClient = createHttpClient();
		HttpGet aRequest = new HttpGet(Domain.getSecureApiEndpoint() + "/people/@me/@self" + aQuery);
		signHttpGet(aRequest);
		HttpResponse aResponse = aHttpClient.execute(aRequest);
		int aStatus = aResponse.getStatusLine().getStatusCode();
		String aBody = EntityUtils.toString(aResponse.getEntity());
		if (aStatus == HttpStatus.SC_UNAUTHORIZED) {
			return null;
		}
		if (aStatus != HttpStatus.SC_OK) {
			throw new IOException("people API answered " + aStatus);
		}
		return new JSONObject(aBody).getJSONObject("entry");
	}

	public String getNickname() {
		return nickname_ == null ? "" : nickname_;
	}

	/**
	 * Fetches the user's avatar URL on a thread; the handler gets what 0 with the URL as obj, or
	 * what -1.
	 */
	public void getUserAvatarUrlSelfAsync(final Handler aHandler) {
		new Thread(new Runnable() {
			public void run() {
				String anUrl = null;
				try {
					JSONObject anEntry = requestSelf("?fields=thumbnailAvatar080080");
					if (anEntry != null) {
						anUrl = anEntry.getString("thumbnailAvatar080080");
					}
				} catch (Exception anException) {
					Log.d("Gree_getUserAvatarUrlSelfAsync()", anException.toString());
				}
				aHandler.sendMessage(Message.obtain(aHandler, anUrl != null ? 0 : -1, anUrl));
			}
		}).start();
	}

	/** The application's page on the platform. */
	public String getApplicationURL() {
		return Domain.getPortalUrl() + "?action=app&app_id=" + appId_;
	}

	public String getApplicationFullName() {
		return fullName_;
	}

	public String getExternalRequestedUrl() {
		return externalRequestedUrl_;
	}

	public void setExternalRequestedUrl(String anUrl) {
		externalRequestedUrl_ = anUrl;
	}

	/**
	 * The login page offers the platform app when this is not that app and no platform app able to
	 * sign in for it (versionCode 10 or higher) is installed.
	 */
	public boolean shouldRecommendGreeApp(Context context) {
		if (context.getPackageName().equals(PLATFORM_APP_PACKAGE)) {
			return false;
		}
		try {
			PackageInfo anInfo = context.getPackageManager().getPackageInfo(PLATFORM_APP_PACKAGE, 0);
			return anInfo.versionCode < 10;
		} catch (PackageManager.NameNotFoundException anException) {
			return true;
		}
	}
}
