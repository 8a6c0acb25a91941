/*
 * Wraps an Android account of ACCOUNT_TYPE and reads its per-account user data (system ID, cloud
 * address, unique id, user name, default flag) through AccountManager. It also fetches and
 * invalidates auth tokens of AUTHTOKEN_TYPE. Token calls use blockingGetAuthToken, so they block
 * and must not run on the main thread.
 */
package com.draterio.apputils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.Context;
import android.util.Log;

import java.io.IOException;

public final class IFSAccount {
	public static final String ACCOUNT_TYPE = "com.draterio.android";
	public static final String AUTHTOKEN_TYPE = "com.draterio.android";
	
	private static final String TAG = IFSAccount.class.getSimpleName();
	public static final String ACCOUNT_DEFAULT = "default";
	private static final String ACCOUNT_CUSTOMER = "customer";
	private static final String ACCOUNT_CLOUD_ADDRESS = "cloud_address";
	private static final String ACCOUNT_USERNAME = "username";
	public static final String ACCOUNT_UNIQUE_ID = "unique_id";

	//
	// Intent extra.
	// 
	public static final String INTENT_EXTRA_ACCOUNT_NAME = "com.draterio.accountmanager.accountname";
	
	private AccountManager manager;
	private Account account;
	
	public static final String AUTHTOKEN_TYPE_INVALID = AUTHTOKEN_TYPE + ".invalid";
	
	IFSAccount(Context context, Account account) {
		// Rejects null accounts and accounts of any other type, so every later call has a non-null
		// account of the expected type.
		if (account == null || !ACCOUNT_TYPE.equals(account.type)) {
			throw new IllegalArgumentException("Invalid account type " + (account == null ? "null" : account.type));
		}
		this.account = account;
		manager = AccountManager.get(context);				
	}
	
	Account getAndroidAccount() {
		return account;
	}
	
	public String getSystemID() {
		return manager.getUserData(account, ACCOUNT_CUSTOMER);
	}
	
	public String getCloudAddress() {
		return manager.getUserData(account, ACCOUNT_CLOUD_ADDRESS);
	}
	
	public String getUniqueId() {
		return manager.getUserData(account, ACCOUNT_UNIQUE_ID);
	}
	
	public String getUserName() {
		String user = manager.getUserData(account, ACCOUNT_USERNAME);
		// Falls back to the Android account name when no username is stored.
		return user != null ? user : account.name;		
	}

	public boolean isDefault() {
		// True only when the stored value is exactly "true"; a missing value or any other string
		// gives false.
		return Boolean.toString(true).equals(manager.getUserData(account, ACCOUNT_DEFAULT));
	}

	public String getName() {
		return account.name;
	}
	
	/**
	 * Clears the cached token, then requests a token of the separate ".invalid" type with failure
	 * notification on, so the account's authenticator is called. The returned value is ignored.
	 */
	public void invalidateAuthToken(String token) {
		if (account != null) {
			manager.invalidateAuthToken(AUTHTOKEN_TYPE, token);
			
			// then request a token of the invalid type				
			getAuthTokenInternal(AUTHTOKEN_TYPE_INVALID, true);				
		}
	}
	
	String getAuthToken(boolean notifyAuthFailure) {
		return getAuthTokenInternal(AUTHTOKEN_TYPE, notifyAuthFailure);		
	}

	private String getAuthTokenInternal(String type, boolean notifyAuthFailure) {
		try {
			// When notifyAuthFailure is true and the authenticator needs user input,
			// AccountManager posts a notification instead of returning a token.
			return manager.blockingGetAuthToken(account, type, notifyAuthFailure);
		} catch (AuthenticatorException e) {
			Log.e(TAG, "Authentication failed", e);
		} catch (OperationCanceledException e) {
			Log.e(TAG, "Authentication cancelled by user", e);
		} catch (IOException e) {
			Log.e(TAG, "IO error when authenticating", e);
		}
		// Each of the three failures is logged and reported as null, the same result as when no
		// token is available, so callers must handle null.
		return null;
	}
}
