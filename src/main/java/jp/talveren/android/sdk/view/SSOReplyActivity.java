package jp.talveren.android.sdk.view;

import android.app.Activity;
import android.os.Bundle;

/**
 * Receives the platform app's reply to the splash screen's SSO request (action
 * jp.talveren.android.sdk.action.SSO_REPLY, the client id in the extra "clientid", empty when the
 * user declined), hands the client id to the waiting splash screen and closes, so that the splash
 * screen comes back to the front.
 */
public class SSOReplyActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String aClientId = getIntent().getStringExtra("clientid");
		SplashActivity.unlockSSOWait(aClientId == null ? "" : aClientId);
		finish();
	}
}
