package com.draterio.scanit.util;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * This class contains static methods for working with progress dialogs.
 */
public class Progress {

	/**
	 * One shared dialog, tied to the context of the first show() call until dismiss() clears it.
	 */
	static ProgressDialog mProgressDialog;

	private Progress() {
		throw new UnsupportedOperationException();
	}

	public static void show(Context context, int stringId) {
		show(context, context.getString(stringId));
	}

	public static void show(Context context, String progressString) {
		if (mProgressDialog == null) {
			mProgressDialog = new ProgressDialog(context);
			mProgressDialog.setIndeterminate(true);
			mProgressDialog.setCancelable(false);
		}

		mProgressDialog.setMessage(progressString);
		mProgressDialog.show();
	}

	public static void dismiss() {
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
			// Cleared so the next show() builds a dialog for whichever context it is given.
			mProgressDialog = null;
		}
	}
}
