/*
 * Entry activity that opens the login screen and finishes itself at once, so it leaves no entry
 * behind on the back stack.
 */
package com.draterio.scanit.client;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public final class LauncherActivity extends Activity 
{
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		startActivity(new Intent(this, LoginActivity.class));
		finish();
	}	
}
