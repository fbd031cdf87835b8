package com.evdarix.api.view.dialog;

import android.app.Activity;
import android.app.AlertDialog;

public class DialogUtil {

	/**
	 * Shows the message in a dialog that the OK button closes.
	 */
	public static void alert(Activity activity, String message) {
		new AlertDialog.Builder(activity)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, null)
			.show();
	}

}
