/*
 * Wraps showing and dismissing a dialog the caller passes in, each as a direct call on that
 * dialog.
 */
package com.raldatix.callrecordercore;

import android.app.Activity;
import android.app.Dialog;

public class DialogHelper {
	private Activity activity;

	public DialogHelper(Activity activity) {
		this.activity = activity;
	}

	public void showDialog(Dialog dialog) {
		dialog.show();
	}

	public void dismissDialog(Dialog dialog) {
		dialog.dismiss();
	}
}
