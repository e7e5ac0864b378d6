package jp.talveren.android.sdk.view;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

import jp.talveren.android.sdk.R;

/**
 * Progress dialog set up again before each show
 */
public class CustomProgressDialog extends ProgressDialog {

	public CustomProgressDialog(Context context) {
		super(context, R.style.CustomProgressDialog);
		setIndeterminate(true);
	}

	/**
	 * @param message shown text, or null for the default one
	 * @param cancelListener called when the user cancels, may be null
	 * @param cancelable whether the back key cancels the dialog
	 */
	public void init(String message, DialogInterface.OnCancelListener cancelListener, boolean cancelable) {
		setMessage(message != null ? message : getContext().getString(R.string.dialog_progress_message));
		setOnCancelListener(cancelListener);
		setCancelable(cancelable);
	}
}
