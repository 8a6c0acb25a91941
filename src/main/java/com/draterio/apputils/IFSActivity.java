package com.draterio.apputils;

import android.app.Activity;
import android.os.Bundle;

/**
 * Activity base class that checks for an account change when it is created and on any resume
 * that is not directly preceded by onCreate.
 */
public class IFSActivity extends Activity
{
	// True when onCreate() has been called, false when not. This is necessary
	// because onResume() is also called first time when activity is launched.
	private boolean onCreateCalled = false;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Utils.checkIfAccountChanged(getApplication(), this, this);
		onCreateCalled = true;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		if (!onCreateCalled)
		{
			IFSApplication application = (IFSApplication)getApplication();
			if (application.closeASAP())
				this.finish();
			else
				Utils.checkIfAccountChanged(getApplication(), this, this);
		}
		onCreateCalled = false;
	}
}
