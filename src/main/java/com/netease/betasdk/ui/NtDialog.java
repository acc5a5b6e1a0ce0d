package com.netease.betasdk.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;

import com.netease.betasdk.utils.NtBetaUtil;

public class NtDialog {

	public interface NtDialogCallBack {
		void onOk();

		void onCancel();
	}

	/**
	 * Shows a horizontal progress dialog (0-100) on the SDK's activity; OK retries, Cancel cancels.
	 * Call on the UI thread.
	 */
	public static ProgressDialog ShowProgressDialog(final NtDialogCallBack callBack) {
		Activity activity = NtBetaUtil.getActivity();
		ProgressDialog dialog = new ProgressDialog(activity);
		dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		dialog.setMax(100);
		dialog.setCancelable(false);
		dialog.setMessage("");
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface d, int which) {
				callBack.onOk();
			}
		});
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface d, int which) {
				callBack.onCancel();
			}
		});
		dialog.show();
		return dialog;
	}
}
