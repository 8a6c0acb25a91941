/*
 * A settings screen built from the preferences XML, with a try-me checkbox tied to the
 * application's try-me state. Two paths change the account or mode the app runs under: choosing an
 * account through the account selector, or clicking try-me. Each ends with RESULT_OK and finish,
 * which MenuActivity receives as CHANGE_USER and answers by returning to login.
 */
package com.draterio.scanit.client;

import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;

import com.draterio.apputils.AccountHelper;
import com.draterio.apputils.IFSPreferenceActivity;
import com.draterio.scanit.R;
import com.draterio.scanit.ScanItApplication;

public class PreferenceActivity extends IFSPreferenceActivity 
{
	private static final String KEY_PREF_TRY_ME_MODE = "scanit.preferences.try_me";

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		// Load the preferences from an XML resource
		addPreferencesFromResource(R.xml.preferences);

        final CheckBoxPreference tryMePref = (CheckBoxPreference)findPreference(KEY_PREF_TRY_ME_MODE);
        // The checkbox is set from the application state, not from the stored preference value,
        // each time the screen opens.
        boolean checked = ((ScanItApplication)getApplication()).isTrying();
        tryMePref.setChecked(checked);
        tryMePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() 
        {
        	public boolean onPreferenceClick(Preference preference) 
        	{
        		switchToTryMe();
             	// Returning true marks the click as handled.
             	return true;
        	}
        });
 
        if (checked)
        	setTitle(R.string.preference_label_tryme);
	}
	
	@Override
	protected void onActivityResult (int requestCode, int resultCode, Intent data)
	{
	    super.onActivityResult(requestCode, resultCode, data);

	    // Only a successful account selection closes this screen; any other result keeps it open.
	    if (requestCode == AccountHelper.ACCOUNT_SELECTOR_REQUEST_ID)
	    {
	        if (resultCode == RESULT_OK)
	        {
				setResult(RESULT_OK);
			    finish();
	        }
	    }
	}

	public void switchToTryMe()
	{
		ScanItApplication app = (ScanItApplication) getApplication();
		// The click has already toggled the checkbox: checked switches to try-me, unchecked leaves it.
		app.setTryMe(((CheckBoxPreference)findPreference(KEY_PREF_TRY_ME_MODE)).isChecked());
		// Either way the next start is marked as a first run.
		app.setFirstRun(true);
		setResult(RESULT_OK);
	    finish();
	}
}
