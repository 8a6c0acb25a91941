/*
 * Shows a preference screen whose account entry displays the current account and opens account
 * selection when tapped. The selection result is applied through AccountHelper, and the summary is
 * then refreshed from the accounts it reports. Subclasses can narrow the choice by overriding the
 * selection mode and the account filters.
 */
package com.draterio.apputils;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import java.util.List;

public class IFSPreferenceActivity	extends PreferenceActivity
{
	private static final String TAG = IFSPreferenceActivity.class.getSimpleName();
	private static final String KEY_PREF_ACCOUNT = "ifsprefererences.preferences.account";

	private Preference accountPref;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// The screen is built only for an account manager version above 1 outside trying mode;
		// otherwise nothing is added and accountPref stays null.
		if (AccountHelper.getInstalledManagerVersion(this) > 1 &&
				!((IFSApplication)getApplication()).isTrying())
		{
			addPreferencesFromResource(R.xml.ifs_preferences);
			
			accountPref = findPreference(KEY_PREF_ACCOUNT);
			accountPref.setSummary(String.format(getString(R.string.ifs_preferences_account_summary), getAccountName()));
	        // Not persistent, so clicking never writes a value to shared preferences; the summary
	        // is its only state.
	        accountPref.setPersistent(false);
	        accountPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
	        {
				public boolean onPreferenceClick(Preference preference)
				{
					onAccountClick();
					// Returning false leaves the click unconsumed, so the default preference
					// handling still runs.
					return false;
				}
	        });
		}
	}
	
	private void onAccountClick()
	{
		Bundle helperExtras = new Bundle();
        helperExtras.putBoolean("helper_extra.recreate_database", false);
        AccountHelper.showAccountSelectionUI(this,
        		AccountHelper.ACCOUNT_SELECTOR_REQUEST_ID,
        		helperExtras,
        		getAccountSelectionMode(),
        		getAccountFilters());
	}

	protected AccountHelper.AccountSelectionMode getAccountSelectionMode()
	{
		return AccountHelper.AccountSelectionMode.SINGLE;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == AccountHelper.ACCOUNT_SELECTOR_REQUEST_ID)
		{
			if (resultCode == RESULT_OK)
			{
				AccountHelper.processAccountSelectionResult(this, data);	
				accountPref.setSummary(String.format(getString(R.string.ifs_preferences_account_summary), getAccountName()));
			}
		}
	}
	
	/**
	 * Zero accounts give the not-set text, one gives its name, and two or more give the
	 * multiple-accounts text.
	 */
	private String getAccountName()
	{
		List<IFSAccount> accounts = AccountHelper.getCurrentAccounts(this);
		if (accounts.size() == 0)
			return getString(R.string.ifs_preferences_account_not_set);
		else if (accounts.size() == 1)
			return accounts.get(0).getName();
		else
			return getString(R.string.ifs_preferences_account_multiple_accounts);
	}
	
	protected AccountHelper.AccountFilter[] getAccountFilters()
	{
		return null;
	}
}
