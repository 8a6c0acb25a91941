package com.draterio.apputils;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import com.draterio.apputils.db.DbHelper;

import java.util.Locale;
import java.util.UUID;

public class IFSApplication extends Application implements ICloudClientApplication, ICloseableApplication {

	private static final String TAG = "IFSApplication";
	private String appName, appVersion, appId, osVersion, commsLanguageCode;
	private boolean tryMeMode;
	private volatile boolean closeASAP, accountChangedNotified;
	private Object accountLock = new Object();

	private static final String CONFIG_FIRST_RUN = "first_run";

	public IFSApplication(String appName)
	{
		super();
		this.appName = appName;
	}
	
	public void onCreate() {
		super.onCreate();
		SharedPreferences prefs = getApplicationContext().getSharedPreferences("ifsapplication.prefs", Context.MODE_PRIVATE);
		
		// The one thing that must be unique for each device, as long as it runs the app
		// is an application-specific id.
		appId = prefs.getString("appid", null);					
		// The id is generated once and persisted, so it stays the same across launches until app
		// data is cleared.
		if (appId == null) {
			appId = UUID.randomUUID().toString();
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("appid", appId);
			// commit writes synchronously, so the id is stored before onCreate returns.
			editor.commit();
		}
		
		osVersion = Build.VERSION.RELEASE;
		
		try {
			appVersion = getApplicationContext().getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// Keeps appVersion non-null when the package lookup fails.
			appVersion = "unknown";
		}
	}
	
	/**
	 * Invoked when the app realizes that the Account has been changed.
	 * <br> See {@link #hasAccountChanged()}
	 */
	public void onAccountChanged() {		
		// Makes isFirstRun() return true again for the new account.
		setFirstRun(true);
	}
		
	@Override
	public final String getAppName() {
		return appName;
	}

	@Override
	public final String getAppVersion() {
		return appVersion;
	}
		
	@Override
	public final String getAppID() {
		return appId;
	}
	
	@Override
	public final String getOsVersion() {
		return osVersion;
	}
	
	public boolean isTrying() {
		return tryMeMode;
	}
	
	public void setTryMe(boolean enabled) {
		tryMeMode = enabled;
	}
	
	public boolean isFirstRun() {
		// Relying on the fact that get defaults to true if the property doesn't exist.
		return PropertyUtils.get(this, CONFIG_FIRST_RUN, true);
	}
	
	public void setFirstRun(boolean isFirstRun) {
		PropertyUtils.set(this, CONFIG_FIRST_RUN, isFirstRun);
	}
	
	/**
	 * Call this to initiate application shutdown.
	 * <br> See {@link #onAccountChanged()}
	 * <br> The reverse method is {@link #setCloseASAP(boolean)}
	 */
	public final void setCloseASAP() {
		closeASAP = true;		
	}
	
	@Override
	public final void setCloseASAP(boolean closeASAP) {
		this.closeASAP = closeASAP;
		// Clearing the shutdown flag re-arms the one-time onAccountChanged notification.
		if (!closeASAP) {
			accountChangedNotified = false;
		}
	}	

	public final boolean closeASAP() {
		return closeASAP;
	}
	
	/**
	 * Checks whether the account has been changed, i.e. the database is not valid for the current account.
	 * <br> This doesn't throw any Exception, but generates a call to the <code>onAccountChanged()</code> 
	 * method when such an account change has been detected.
	 * <br> Returns whether the account has been changed.
	 * @see ConfigAwareActivity
	 * @see #closeASAP
	 * @see Application
	 */
	public final boolean hasAccountChanged() {		
		// When we are trying db will be null
		if (isTrying()) {
			return false;
		}
		boolean validDatabase = DbHelper.isDbValidForAccount(this, AccountHelper.getCurrentAccount(this));

		if (!validDatabase) {
			/* ensure we only call onAccountChanged() once per shutdown. This is not necessarily (or should not) be,
			 * the same Activity instance that is calling this. Other background threads (asynctask / AwakeIntentService)
			 * can initiate some action to access the db when shutting down */			
			synchronized (accountLock) {
				if (!accountChangedNotified) {
					accountChangedNotified = true;
					onAccountChanged();
				}
			}

		}
		// Still returns true on every call while the database is invalid, even after the
		// notification was sent.
		return (!validDatabase);
	}	
	
	public final void setCommsLanguageCode(String languageCode) {

		// Null or empty clears the override so the device locale is used; otherwise exactly two
		// characters are required, e.g. "de" passes and "en-US" throws.
		if (TextUtils.isEmpty(languageCode)) {
			commsLanguageCode = null;
		} else if (languageCode.length() == 2) {
			commsLanguageCode = languageCode;
		} else {
			throw new IllegalArgumentException("Invalid language " + languageCode);
		}
	}
	
	@Override
	public final String getCommsLanguageCode() {			
		return commsLanguageCode != null ? commsLanguageCode : Locale.getDefault().getLanguage();
	}	

	//
	// Check if specific Activities are declared in the Manifest. 
	// Can be used to skip launching dialogs that are not implemented by derived applications.
	//
	
	public boolean isAboutActivityDeclared() {
		return isActivityDeclared(AboutActivity.class.getName());
	}
	
	public boolean isTryMeIntroActivityDeclared() {		
		return isActivityDeclared(TryMeIntroActivity.class.getName());		
	}		
	
	private boolean isActivityDeclared(String activityName) {
		try {
			// GET_ACTIVITIES is required for the activities array to be filled in.
			ActivityInfo[] activities = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES).activities;
			for (ActivityInfo info: activities) {					
				// info.name is the fully qualified class name, matching Class.getName().
				if (activityName.equals(info.name)) {
					return true;
				}
			}
		} catch (PackageManager.NameNotFoundException e) {				
		}
		return false;
	}
	
}
