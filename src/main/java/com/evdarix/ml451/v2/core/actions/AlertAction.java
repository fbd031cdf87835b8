/*
 * Shows a non-cancelable dialog built from the title, message and close settings. The action emits
 * its result and destroys itself only when the close button is pressed.
 */
package com.evdarix.ml451.v2.core.actions;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.evdarix.ml451.v2.core.actions.base.BaseAction;

public class AlertAction extends BaseAction {

	@Override
	public void onCreate() {
		String title = getString("title", "Information");
		// String.valueOf on an Object turns a missing message into the text "null".
		String message = String.valueOf((Object) get("message"));
		String close = getString("close", "OK");
		
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		
		builder.setCancelable(false);
		builder.setMessage(message)
			.setTitle(title);
		
		builder.setPositiveButton(close, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				emitResult();
				destroy();
			}
		});
		
		AlertDialog dialog = builder.create();
		dialog.show();
	
	}
	
	
}
