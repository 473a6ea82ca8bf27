/*
 * Shows dialogs without keeping hold of them; the caller owns and dismisses the returned progress
 * dialog.
 */
package cn.symetix.gallavia.alipay;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;

/**
 * Dialogs shown around a payment or a gift being sent.
 */
public class BaseHelper {

	/**
	 * Shows and returns a progress dialog; the caller dismisses it.
	 */
	public static ProgressDialog showProgress(Context context, CharSequence title, CharSequence message,
			boolean indeterminate, boolean cancelable) {
		ProgressDialog dialog = new ProgressDialog(context);
		dialog.setTitle(title);
		dialog.setMessage(message);
		dialog.setIndeterminate(indeterminate);
		dialog.setCancelable(cancelable);
		// The dialog is shown before it is returned, so the caller only keeps the reference to
		// dismiss it later.
		dialog.show();
		return dialog;
	}

	/**
	 * Shows a message with an OK button; nothing is shown once the activity is finishing.
	 */
	public static void showDialog(Activity context, String title, String message, int iconRes) {
		// Showing a dialog for an activity that is finishing can fail with a window token error,
		// so it is skipped.
		if (context == null || context.isFinishing()) {
			return;
		}
		// A null listener on the OK button still closes the dialog when it is tapped.
		new AlertDialog.Builder(context)
				.setIcon(iconRes)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, null)
				.show();
	}
}
