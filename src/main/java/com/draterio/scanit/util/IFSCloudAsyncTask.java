package com.draterio.scanit.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.draterio.apputils.CloudError;
import com.draterio.apputils.CloudResource;

/**
* This class wraps around the standard Android AsyncTask and adds features like
* automatically showing a progress, including setting that message dynamically,
* and showing error messages.
*/
public abstract class IFSCloudAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
	private Context mContext;
	private ProgressDialog mProgressDialog;
	private AlertDialog.Builder mAlertDialog;

	private String mProgressMessage;

	/**
	* Creates a new task for use with Cloud services. 
	* 
	* @param context Activity context.
	* @param progressString String or string resource id containing message to display as soon as the task is started.
	*/
	public IFSCloudAsyncTask(Context context, Object progressString) {
		mContext = context;

		// Only an exact String or Integer is accepted. Any other type leaves the message null, and
		// a null argument throws NullPointerException.
		if (progressString.getClass().equals(String.class)) {
			mProgressMessage = (String) progressString;
		} else if (progressString.getClass().equals(Integer.class)) {
			mProgressMessage = mContext.getString((Integer) progressString);
		}
	}

	@Override
	protected void onPreExecute() {
		mProgressDialog = new ProgressDialog(mContext);
		mProgressDialog.setIndeterminate(true);
		// Not cancelable, so the user cannot dismiss it while the task runs.
		mProgressDialog.setCancelable(false);
		mProgressDialog.setMessage(mProgressMessage);
		mProgressDialog.show();
	}

	@Override
	@SuppressWarnings("unchecked")
	protected void onPostExecute(Result result) {
		dismissProgressDialog();
		
		// Assumes Result is a CloudResource array. Only the first element's error is shown.
		CloudResource[] cloudResource = (CloudResource[]) result;
		if (cloudResource != null && cloudResource.length > 0) {
			CloudError error = cloudResource[0].getError();

			if (error != null) {
				error(error.getErrorText());
			}
		}
	}
	
	@Override
	protected void onCancelled(Result result) {
		dismissProgressDialog();
	}
	
	public IFSCloudAsyncTask<Params, Progress, Result> setProgressMessage(Object string) {
		if (string.getClass().equals(String.class)) {
			mProgressMessage = (String) string;
		} else if (string.getClass().equals(Integer.class)) {
			mProgressMessage = mContext.getString((Integer) string);
		}
		
		return this;
	}
	
	public IFSCloudAsyncTask<Params, Progress, Result> setProgressMessage(int stringId) {
		mProgressMessage = mContext.getString(stringId);
		
		return this;
	}
	
	/**
	* Shows an error message. Cancels the task and dismisses the progress dialog.
	*/
	public void error(Object errorString, DialogInterface.OnClickListener okClickListener) {
		// May be called from doInBackground, because the alert is shown via runOnUiThread, which
		// requires mContext to be an Activity. The builder is reused, so each call replaces the
		// message and button listener.
		cancel(true);
		dismissProgressDialog();

		if (mAlertDialog == null) {
			mAlertDialog = new AlertDialog.Builder(mContext);
			mAlertDialog.setCancelable(false);
		}

		if (errorString.getClass().equals(String.class)) {
			mAlertDialog.setMessage((String) errorString);
		} else if (errorString.getClass().equals(Integer.class)) {
			mAlertDialog.setMessage(mContext.getString((Integer) errorString));
		}

		if (okClickListener != null) {
			mAlertDialog.setPositiveButton(android.R.string.ok, okClickListener);
		} else {
			mAlertDialog.setPositiveButton(android.R.string.ok, 
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}
			);
		}

		((Activity )mContext).runOnUiThread(
				new Runnable () {
					public void run() {
						mAlertDialog.show();
					}
				}
		);
	}
	
	public void error(Object errorString) {
		error(errorString, null);
	}

	private void dismissProgressDialog() {
		try {
			if (mProgressDialog != null && mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
				// Cleared so a later dismiss does not act on a dialog that is already gone.
				mProgressDialog = null;
			}
		}
		catch (Exception e) {
			// dismiss while not being visible throws exception, so just
			// ignore the error
		}
	}
}
