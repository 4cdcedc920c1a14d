package com.torsavio.android.sync.baclient.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.torsavio.android.sync.baclient.BAException;
import com.torsavio.android.sync.baclient.activity.MDNChanged;
import com.torsavio.android.sync.rpc.OperationResult;
import com.torsavio.android.sync.vzbuaclient.R;

import java.util.Map;

/**
 * Shows the error dialog of a screen. A BAException shows the message the service gave it; any
 * other exception shows the unknown-error text. An MDN change (error 15) opens MDNChanged with
 * request 800 when the dialog is confirmed.
 */
public class ErrorDisplayer {

	/**
	 * The service task the screen last started; the screen resets it to 0 on success and reads it
	 * in onActivityResult to rerun the task.
	 */
	public int CURRENT_SERVICE_TASK = 0;

	/**
	 * "PIN" when the task is rerun with the PIN stored under BA_PIN.
	 */
	public String changeParam = null;

	private static final int MDN_CHANGED = 15;
	private static final int MDN_CHANGED_REQUEST = 800;

	private final Activity activity;
	private Dialog errorDialog;

	public ErrorDisplayer(Activity activity) {
		this.activity = activity;
	}

	public void showErrorDialog(Exception ex) {
		showErrorDialog(ex, null);
	}

	/**
	 * Shows the dialog; the listener, when given, handles OK instead of the default action.
	 */
	public void showErrorDialog(final Exception ex, DialogInterface.OnClickListener listener) {
		String message = null;
		int errorCode = 0;
		if (ex instanceof BAException) {
			message = ((BAException) ex).getErrorMessage();
			errorCode = ((BAException) ex).getErrorCode();
		}
		if (message == null) {
			message = activity.getString(R.string.EMSG_UNKNOW_ERROR);
		}
		if (listener == null) {
			if (errorCode == MDN_CHANGED) {
				listener = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						showMdnChanged(((BAException) ex).getOperationResult());
					}
				};
			} else {
				listener = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				};
			}
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setCancelable(false);
		builder.setTitle(R.string.errorDialogTitle);
		builder.setMessage(message);
		builder.setPositiveButton(R.string.ok, listener);
		errorDialog = builder.create();
		errorDialog.setOnKeyListener(new DialogsKeyListener());
		errorDialog.show();
	}

	public Dialog getErrorDialog() {
		return errorDialog;
	}

	/*
	 * Stores the new MDN the service reported, which MDNChanged shows, and opens that screen.
	 */
	private void showMdnChanged(OperationResult result) {
		Map<String, Object> extras = (result != null) ? result.getExtras() : null;
		if (extras != null && extras.get("MOBILE_DEVICE_NUMBER") != null) {
			activity.getSharedPreferences("BA_APP_PREFERENCES", Context.MODE_PRIVATE).edit()
					.putString("updatedMdn", (String) extras.get("MOBILE_DEVICE_NUMBER")).commit();
		}
		activity.startActivityForResult(new Intent(activity, MDNChanged.class), MDN_CHANGED_REQUEST);
	}
}
