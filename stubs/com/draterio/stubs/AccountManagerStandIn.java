/*
 * STAND-IN for the account-manager app (package com.draterio.accountmanager), a sign-in service
 * that can't be had here. Under Robolectric it installs that package, adds accounts of type
 * com.draterio.android with the user data the library reads and an auth token, and answers the
 * ACCOUNT_SELECT request the way the app expects. It holds no logic of the real app.
 */
package com.draterio.stubs;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;

import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.Arrays;

public final class AccountManagerStandIn {

	public static final String PACKAGE = "com.draterio.accountmanager";
	public static final String ACCOUNT_TYPE = "com.draterio.android";

	private AccountManagerStandIn() {
	}

	/** Installs the account-manager package at the given version code (the app needs 8 or later). */
	public static void install(Context context, int versionCode) {
		PackageInfo info = new PackageInfo();
		info.packageName = PACKAGE;
		info.versionCode = versionCode;
		Shadows.shadowOf(context.getPackageManager()).installPackage(info);
	}

	/** Adds an account whose cloud is at cloudAddress and whose auth token is token. */
	public static Account addAccount(Context context, String name, String uniqueId, String cloudAddress, String token) {
		Account account = new Account(name, ACCOUNT_TYPE);
		AccountManager manager = AccountManager.get(context);
		Shadows.shadowOf(manager).addAccount(account);
		manager.setUserData(account, "unique_id", uniqueId);
		manager.setUserData(account, "cloud_address", cloudAddress);
		manager.setUserData(account, "username", name);
		manager.setUserData(account, "customer", "ACME");
		manager.setAuthToken(account, ACCOUNT_TYPE, token);
		return account;
	}

	/** The answer to an ACCOUNT_SELECT request: the chosen accounts, with helper_extra echoed back. */
	public static Intent answerSelection(Intent request, String... uniqueIds) {
		Intent answer = new Intent();
		answer.putStringArrayListExtra("response_account_guid_list", new ArrayList<>(Arrays.asList(uniqueIds)));
		answer.putExtra("helper_extra", request.getBundleExtra("helper_extra"));
		return answer;
	}
}
