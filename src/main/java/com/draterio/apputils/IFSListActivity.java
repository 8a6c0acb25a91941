package com.draterio.apputils;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

/**
 * ListActivity base class that checks for an account change when it is created and on any resume
 * that is not directly preceded by onCreate.
 */
public class IFSListActivity	extends ListActivity
{
	private static final String TAG = IFSListActivity.class.getSimpleName();

	// True when onCreate() has been called, false when not. This is necessary
	// because onResume() is also called first time when activity is launched.
	private boolean onCreateCalled = false;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		Log.d(TAG, "onCreate()");
		super.onCreate(savedInstanceState);
		Utils.checkIfAccountChanged(getApplication(), this, this);
		onCreateCalled = true;
	}

	@Override
	protected void onResume()
	{
		Log.d(TAG, "onResume()");
		super.onResume();		
		if (!onCreateCalled)
		{
			// onResume has been invoked without onCreate() being invoked. Let's see if
			// there is an account change or if we can continue as before.
			Log.d(TAG, "onResume(): onCreateCalled is false.");
			IFSApplication application = (IFSApplication)getApplication();
			// If the application is marked to close, the activity finishes instead of checking the
			// account again.
			if (application.closeASAP())
				this.finish();
			else
				Utils.checkIfAccountChanged(getApplication(), this, this);
		}
		// Cleared so that the next resume without a new onCreate, such as returning from another
		// activity, is detected.
		onCreateCalled = false;
	}

	@Deprecated
	protected boolean hasAccountChanged()
	{
		IFSApplication application = (IFSApplication)getApplication();
		return application.hasAccountChanged();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
	}
}
