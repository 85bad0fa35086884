/*
 * Stand-in for the registration library's key dialog: shows the device id and a key field; OK hands
 * the key on, Cancel cancels.
 */
package com.fenlerel.registration;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;

public class KeyDialog extends AlertDialog {
	public interface OnKeyDialogFinished {
		void dialogCanceled(KeyDialog dialog);

		void keyEntered(KeyDialog dialog, String key);
	}

	private final EditText _key;

	public KeyDialog(Context context, String deviceId, final OnKeyDialogFinished listener) {
		super(context);
		setTitle(deviceId);
		_key = new EditText(context);
		setView(_key);
		setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				listener.keyEntered(KeyDialog.this, _key.getText().toString());
			}
		});
		setButton(BUTTON_NEGATIVE, context.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				listener.dialogCanceled(KeyDialog.this);
			}
		});
	}

	public void clearFields() {
		_key.setText("");
	}
}
