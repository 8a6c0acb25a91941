/*
 * Shows an error alert whose title and message come from the "Title" and "Msg" intent extras. The
 * activity finishes when OK is pressed or the dialog is dismissed. When reopened from the
 * recent-tasks history, it does not show the error again; it finishes and relaunches the Intent
 * carried in the "Class" extra instead.
 */
package com.draterio.apputils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

public class ContextlessErrorDisplayDialog extends Activity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Intent intent = getIntent();		
		if ((intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) {
			// exit but restart the top activity
			finish();
			if (intent.hasExtra("Class")) {
				Intent newIntent = new Intent((Intent)intent.getParcelableExtra("Class"));				
				// Starting an activity from the application context needs FLAG_ACTIVITY_NEW_TASK.
				newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
				getApplicationContext().startActivity(newIntent);
			}
			// super.onCreate must run on every path or Android throws.
			super.onCreate(savedInstanceState);
			return;
		}
		
		super.onCreate(savedInstanceState);
		
		// Window features must be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.error_layout);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(intent.getStringExtra("Msg"))
		       .setTitle(intent.getStringExtra("Title"))
		       .setCancelable(true)
		       .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {		        	 
		                finish();
		           }
		       });		
		
		AlertDialog alert = builder.create();
		// Back or an outside tap also dismisses the cancelable dialog, and this listener makes
		// sure the activity finishes in those cases too.
		alert.setOnDismissListener(new DialogInterface.OnDismissListener() {						
			@Override
			public void onDismiss(DialogInterface dialog) {
				finish();				
			}
		});
		
		alert.show();		
	}	
}
