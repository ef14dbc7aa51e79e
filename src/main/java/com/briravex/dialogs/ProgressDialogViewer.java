/*
 * Keeps at most one spinner progress dialog for the whole process in a static field. show creates
 * it only when none exists and the activity is live, and dismiss closes it and clears the field so
 * that show can create another.
 */
package com.briravex.dialogs;

import android.app.Activity;
import android.app.ProgressDialog;

public class ProgressDialogViewer {
	private static ProgressDialog iDialog = null;
	
	public static synchronized void show(final Activity activity, final String message) {
		if ((iDialog == null) && (activity != null) && (! activity.isFinishing())) {
			iDialog = new ProgressDialog(activity);
			iDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			iDialog.setMessage(message);
			iDialog.setCancelable(false);
			iDialog.show();
		}
	}
	
	public static synchronized void show(final Activity activity, final int message) {
		show(activity, activity.getString(message));
	}
	
	public static synchronized void dismiss() {
		if ((iDialog != null) && (iDialog.isShowing())) {
			iDialog.dismiss();
		}
		iDialog = null;
	}
}
