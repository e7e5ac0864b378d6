package jp.talveren.android.sdk.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import jp.talveren.android.sdk.R;

/**
 * The platform browser; its app button starts the application's game activity
 */
public class MainBrowserActivity extends MainBrowserActivityBase {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		boolean isInsideApp = getIntent() != null && getIntent().getBooleanExtra("isInsideApp", false);
		appButton_.setText(isInsideApp ? R.string.navi_app_button_label_resume : R.string.navi_app_button_label_start);
		appButton_.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Back to the running game when it is below this browser, else a new one
				Intent anIntent = new Intent().setClassName(getPackageName(), getString(R.string.app_activity_package_name));
				anIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(anIntent);
			}
		});
	}
}
