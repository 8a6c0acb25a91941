/*
 * Shows a screen with a wipe button that disables itself and finishes the activity when clicked.
 * The database is actually recreated in onPause, and if the application is an IFSApplication it is
 * told that the account changed.
 */
package com.draterio.apputils;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.draterio.apputils.db.DbHelper;

public class AccountChangedActivity extends Activity implements View.OnClickListener {
	private final static String TAG = AccountChangedActivity.class.getSimpleName();

	private Button mWipeDbButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.account_changed_activity);

		mWipeDbButton = (Button) findViewById(R.id.wipe_db_button);
		mWipeDbButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Disabling the button stops repeated clicks while finish takes effect. No wiping happens
		// here.
		mWipeDbButton.setEnabled(false);

		finish();
	}

	@Override
	protected void onPause() {
		super.onPause();

		// This runs on every pause, not only after the button click, so leaving the screen by any
		// route recreates the database.
		DbHelper.recreateDatabase(AccountChangedActivity.this);
		
		final Application app = getApplication();
		if (app instanceof IFSApplication) {
			((IFSApplication)app).onAccountChanged();
		}
	}
}
