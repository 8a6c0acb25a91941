package com.draterio.scanit.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;

/**
 * This class contains static methods for working with progress dialogs.
 */
public class Progress {

	/**
	 * One shared dialog, tied to the context of the show() call that built it until dismiss()
	 * clears it or another context calls show().
	 */
	static ProgressDialog mProgressDialog;

	private Progress() {
		throw new UnsupportedOperationException();
	}

	public static void show(Context context, int stringId) {
		show(context, context.getString(stringId));
	}

	public static void show(Context context, String progressString) {
		// A dialog left from another screen is not reused; that screen may be gone.
		if (mProgressDialog == null || ((ContextWrapper) mProgressDialog.getContext()).getBaseContext() != context) {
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
