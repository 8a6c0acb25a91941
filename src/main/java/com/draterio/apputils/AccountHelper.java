/*
 * Tracks which accounts of type "com.draterio.android" an app works with, storing their unique ids
 * in preferences as one colon-joined string. showAccountSelectionUI starts the external selector,
 * and the caller hands the result Intent to processAccountSelectionResult, which stores the new
 * ids and may recreate the database. A second preference records which ids the database was built
 * for, and isDatabaseForAccount checks against it. getCurrentAccount and getCurrentAccounts map
 * stored ids back to Android accounts through their "unique_id" user data. The other methods wrap
 * ContentResolver sync calls and package lookups of the manager app.
 */
package com.draterio.apputils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import com.draterio.apputils.db.DbHelper;

import java.util.ArrayList;
import java.util.List;

public final class AccountHelper {
	private static final String TAG = AccountHelper.class.getSimpleName();

	final static String ACCOUNT_MANAGER = "com.draterio.accountmanager";
	public final static String EXTRA_HELPER_EXTRA = "helper_extra";
	public final static String EXTRA_HELPER_EXTRA_RECREATE_DATABASE = "helper_extra.recreate_database";
	/**
	 * Derived from the hash of the class's simple name, so the same code is used on every run.
	 */
	public final static int ACCOUNT_SELECTOR_REQUEST_ID = Math.abs(AccountHelper.class.getSimpleName().hashCode());
	/**
	 * Minimum version of Account Manager
	 */
	public final static int ACCOUNT_MANAGER_MIN_VERSION = 8;

	/**
	 * GUID separator character
	 */
	private static final String ACCOUNT_LIST_SEPARATOR = ":";

	/**
	 * Ids of the currently selected accounts, joined with ACCOUNT_LIST_SEPARATOR.
	 */
	private static final String PREFERENCE_ACCOUNT_GUID_LIST = "com.draterio.apputils.ifsaccountmanager.account_guid_list";
	/**
	 * Ids the current database was created for. Kept apart from the selected list so the two can
	 * be compared.
	 */
	private static final String PREFERENCE_DB_ACCOUNT_GUID_LIST = "com.draterio.apputils.ifsaccountmanager.db_account_guid_list";
	/**
	 * Preferences file and key read only by getUpgradableDbAccountGUIDs, as a fallback source when
	 * no selection is stored yet.
	 */
	private static final String UPGRADE_DB_ACCOUNT_FILE = "database.prefs";
	private static final String UPGRADE_DB_ACCOUNT_PREF = "account_id";

	public final static String ACTION_IFS_ACCOUNT_SELECTOR = ACCOUNT_MANAGER + ".ACCOUNT_SELECT";
	public final static String EXTRA_CHOICE_TYPE = "choice_type";
	public final static String EXTRA_ACCOUNT_FILTER = "account_filter";
	public final static String EXTRA_ACCOUNT_GUID_LIST = "account_guid_list";
	public final static String RESPONSE_EXTRA_ACCOUNT_GUID_LIST = "response_account_guid_list";

	public enum AccountSelectionMode {
		SINGLE, MULTI
	}

	/**
	 * Key/value constraint sent to the selector. showAccountSelectionUI flattens each one into two
	 * list entries.
	 */
	public static final class AccountFilter {
		public enum Key {
			SYSTEM_ID
		}

		private Key key;
		private String value;

		public AccountFilter(Key key, String value) {
			this.key = key;
			this.value = value;
		}

		public Key getKey() {
			return key;
		}

		public String getValue() {
			return value;
		}
	}

	static final void showAccountSelectionUI(Activity ownerActivity, int requestCode,
			AccountSelectionMode selectionMode, AccountFilter... accountFilter) {
		showAccountSelectionUI(ownerActivity, requestCode, null, selectionMode, accountFilter);
	}

	static final void showAccountSelectionUI(Activity ownerActivity, int requestCode, Bundle extras,
			AccountSelectionMode selectionMode, AccountFilter... accountFilter) {
		Intent intent = createAccountManagerIntent();
		// A null mode falls back to single selection.
		if (selectionMode == null) {
			intent.putExtra(EXTRA_CHOICE_TYPE, AccountSelectionMode.SINGLE.name());
		} else {
			intent.putExtra(EXTRA_CHOICE_TYPE, selectionMode.name());
		}
		if (accountFilter != null && accountFilter.length > 0) {
			// Builds an alternating name/value list. For example, SYSTEM_ID with "x" becomes
			// ["SYSTEM_ID", "x"].
			ArrayList<String> filterList = new ArrayList<String>();
			String key;
			for (AccountFilter filter : accountFilter) {
				key = filter.getKey().name();
				filterList.add(key);
				filterList.add(filter.getValue());
			}
			intent.putExtra(EXTRA_ACCOUNT_FILTER, filterList);
		}
		// getAccountGUIDs never returns null. With nothing stored it returns [""], so this extra
		// is still attached, holding one empty string.
		final String[] accountGUIDList = getAccountGUIDs(ownerActivity);
		if (accountGUIDList != null && accountGUIDList.length > 0) {
			intent.putExtra(EXTRA_ACCOUNT_GUID_LIST, accountGUIDList);
		}
		if (extras != null) {
			intent.putExtra(EXTRA_HELPER_EXTRA, extras);
		} else {
			// The helper extra is always attached, as an empty bundle when the caller gave none.
			intent.putExtra(EXTRA_HELPER_EXTRA, new Bundle());
		}
		ownerActivity.startActivityForResult(intent, requestCode);
	}

	/**
	 * Takes the selector's result Intent. A missing helper bundle or a missing recreate flag both
	 * count as true. Returns true only when setAccountGUIDs recreated the database.
	 */
	static final boolean processAccountSelectionResult(Activity ownerActivity, Intent data) {
		final ArrayList<String> accountGUIDList = data.getStringArrayListExtra(AccountHelper.RESPONSE_EXTRA_ACCOUNT_GUID_LIST);
		final Bundle extras = data.getBundleExtra(AccountHelper.EXTRA_HELPER_EXTRA);
		boolean isDatabaseRecreated;
		if (extras != null) {
			isDatabaseRecreated = extras.getBoolean(EXTRA_HELPER_EXTRA_RECREATE_DATABASE, true);
		} else {
			isDatabaseRecreated = true;
		}
		return setAccountGUIDs(ownerActivity, accountGUIDList, isDatabaseRecreated);
	}

	/**
	 * Checks if the database is originally created for the account passed in.
	 * 
	 * @param account
	 *            to check
	 * @return true if the current database is originally created for the account passed in.
	 */
	public static final boolean isDatabaseForAccount(Context context, IFSAccount account) {
		if (account == null) {
			return false;
		}
		// When no database ids are recorded yet, the current selection is adopted as the
		// database's owner before comparing. For example, selection "a:b" with database list ""
		// becomes database list "a:b", and account "b" then matches.
		String[] accountGUIDList = getCurrentDbAccountGUIDs(context);
		if (accountGUIDList.length == 0) {
			setDbAccountGUIDs(context);
			accountGUIDList = getCurrentDbAccountGUIDs(context);
		}
		if (accountGUIDList.length > 0) {
			final String guid = account.getUniqueId();
			for (String dbGuid : accountGUIDList) {
				if (guid.equals(dbGuid)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Stores the new selection and decides whether the database must be rebuilt. Returns true only
	 * when it was recreated.
	 */
	private static final boolean setAccountGUIDs(Context ctx, List<String> accountGUIDs, boolean recreateDatabase) {
		// Read before the overwrite below, so the comparison sees the previous selection.
		final String[] oldAccountGUIDList = getAccountGUIDs(ctx);
		// A null or empty list leaves the stored selection unchanged. Otherwise the ids are
		// joined, for example ["a", "b"] becomes "a:b".
		if (accountGUIDs != null && accountGUIDs.size() > 0) {
			final StringBuilder accountGUIDListBuilder = new StringBuilder();
			for (int i = 0; i < accountGUIDs.size(); i++) {
				if (i > 0) {
					accountGUIDListBuilder.append(ACCOUNT_LIST_SEPARATOR);
				}
				accountGUIDListBuilder.append(accountGUIDs.get(i));
			}
			PropertyUtils.set(ctx, PREFERENCE_ACCOUNT_GUID_LIST, accountGUIDListBuilder.toString());
		}

		if (DbHelper.isDatabaseDeclared(ctx) && recreateDatabase) {
			// A rebuild needs exactly one old id and one new id that differ. Old "a" with new
			// ["b"] rebuilds; old "a:b" or new ["a", "c"] does not. With nothing stored before,
			// the old list is [""], so a first single selection also rebuilds.
			if (accountGUIDs != null && accountGUIDs.size() == 1 && oldAccountGUIDList.length == 1
					&& !oldAccountGUIDList[0].equals(accountGUIDs.get(0))) {
				DbHelper.recreateDatabase(ctx);
				// Marks the fresh database as belonging to the selection just saved, so
				// isDatabaseForAccount matches it.
				setDbAccountGUIDs(ctx);
				
				final Context appContext = ctx.getApplicationContext();
				if (appContext instanceof ICloseableApplication) {
					((ICloseableApplication)appContext).setCloseASAP(false);
				}

				return true;
			}
		}

		return false;
	}

	/**
	 * Copies the selected-id string unchanged into the database-id preference.
	 */
	private static void setDbAccountGUIDs(Context ctx) {
		PropertyUtils.set(ctx, PREFERENCE_DB_ACCOUNT_GUID_LIST,
				PropertyUtils.get(ctx, PREFERENCE_ACCOUNT_GUID_LIST, ""));
	}

	/**
	 * After this, the next isDatabaseForAccount call adopts whatever selection is stored at that
	 * time.
	 */
	public static void clearDbAccounts(Context ctx) {
		PropertyUtils.set(ctx, PREFERENCE_DB_ACCOUNT_GUID_LIST, "");
	}

	private static String[] getCurrentDbAccountGUIDs(Context ctx) {
		final String[] accountGUIDList = PropertyUtils.get(ctx, PREFERENCE_DB_ACCOUNT_GUID_LIST, "").split(
				ACCOUNT_LIST_SEPARATOR);
		// Splitting "" yields [""], which is turned into an empty array here.
		if (TextUtils.isEmpty(accountGUIDList[0])) {
			return new String[0];
		}
		return accountGUIDList;
	}

	/**
	 * Returns the first stored id. With nothing stored this is "", not null, because the split
	 * array is [""].
	 */
	private static final String getSingleAccountGUID(Context ctx) {
		String[] accountGUIDList = getAccountGUIDs(ctx);
		if (accountGUIDList != null && accountGUIDList.length > 0) {
			return accountGUIDList[0];
		}
		return null;
	}

	private static final String[] getAccountGUIDs(Context ctx) {
		return PropertyUtils.get(ctx, PREFERENCE_ACCOUNT_GUID_LIST, "").split(ACCOUNT_LIST_SEPARATOR);
	}

	/**
	 * Finds the Android account whose "unique_id" user data equals the first stored id. Returns
	 * null when there are no accounts of the type or no match.
	 */
	public static final IFSAccount getCurrentAccount(Context ctx) {
		Account that = null;
		final AccountManager manager = AccountManager.get(ctx);
		final Account[] accounts = getAccounts(ctx);
		if (accounts != null && accounts.length > 0) {
			final String accountGUID = getSingleAccountGUID(ctx);
			if (!TextUtils.isEmpty(accountGUID)) {
				for (final Account account : accounts) {
					final String guid = manager.getUserData(account, "unique_id");
					if (accountGUID.equals(guid)) {
						that = account;
						break;
					}
				}
			}
			// No account selected yet: fall back to the account stored by an older database version
			if (that == null && TextUtils.isEmpty(accountGUID)) {
				// Upgrade path: used only when no selection is stored and the legacy file holds
				// exactly one non-empty id.
				final String[] dbGuids = getUpgradableDbAccountGUIDs(ctx);
				if (dbGuids.length == 1 && !TextUtils.isEmpty(dbGuids[0])) {
					for (final Account account : accounts) {
						final String guid = manager.getUserData(account, "unique_id");
						if (dbGuids[0].equals(guid)) {
							that = account;
							final ArrayList<String> guidList = new ArrayList<String>();
							guidList.add(dbGuids[0]);
							// Passing false stores the id without rebuilding, and the next call
							// records the existing database as belonging to this account.
							setAccountGUIDs(ctx, guidList, false);
							setDbAccountGUIDs(ctx);
							break;
						}
					}
				}
			}
		}
		if (that != null) {
			return new IFSAccount(ctx, that);
		}
		return null;
	}

	/**
	 * Like getCurrentDbAccountGUIDs, an empty value gives an empty array.
	 */
	private static final String[] getUpgradableDbAccountGUIDs(Context ctx) {
		final SharedPreferences prefs = ctx.getApplicationContext().getSharedPreferences(UPGRADE_DB_ACCOUNT_FILE, Context.MODE_PRIVATE);
		final String[] accountGUIDList = prefs.getString(UPGRADE_DB_ACCOUNT_PREF, "").split(ACCOUNT_LIST_SEPARATOR);
		if (TextUtils.isEmpty(accountGUIDList[0])) {
			return new String[0];
		}
		return accountGUIDList;
	}

	/**
	 * Results follow the AccountManager's account order, not the stored order. An account is added
	 * once for every stored id equal to its "unique_id", so duplicate stored ids produce duplicate
	 * entries.
	 */
	public static final List<IFSAccount> getCurrentAccounts(Context ctx) {
		final AccountManager manager = AccountManager.get(ctx);
		final Account[] accounts = getAccounts(ctx);
		final ArrayList<IFSAccount> result = new ArrayList<IFSAccount>();
		if (accounts != null && accounts.length > 0) {
			final String[] accountGUIDList = getAccountGUIDs(ctx);
			if (accountGUIDList != null && accountGUIDList.length > 0) {
				for (final Account account : accounts) {
					final String guid = manager.getUserData(account, "unique_id");
					for (final String accountGUID : accountGUIDList) {
						if (guid.equals(accountGUID)) {
							result.add(new IFSAccount(ctx, account));
						}
					}
				}
			}
		}
		return result;
	}

	/**
	 * True when a package named ACCOUNT_MANAGER is installed.
	 */
	public static final boolean isManagerInstalled(Context ctx) {
		final PackageManager packageManager = ctx.getPackageManager();
		try {
			packageManager.getPackageInfo(ACCOUNT_MANAGER, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return false;
	}

	/**
	 * Returns that package's versionCode, or -1 when it is not installed.
	 */
	public static final int getInstalledManagerVersion(Context ctx) {
		final PackageManager packageManager = ctx.getPackageManager();
		try {
			final PackageInfo packageInfo = packageManager.getPackageInfo(ACCOUNT_MANAGER, 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return -1;
	}

	/**
	 * Sets whether or not this account's providers should be synced when the network is active, or manually, or both.
	 * Note that if 'master sync' is disabled then no account is ever synced.
	 * 
	 * @param account
	 *            - the account whose syncability is to be set.
	 * @param authority
	 *            - the provider whose behavior is to be set.
	 * @param syncable
	 *            - &gt;0 indicates that the provider is syncable for this account.
	 */
	public static final void setIsSyncable(IFSAccount account, String authority, int syncable) {
		ContentResolver.setIsSyncable(account.getAndroidAccount(), authority, syncable);
	}

	/**
	 * Sets whether or not the provider is synced when it changes.
	 * 
	 * @param account
	 *            - the account whose setting needs to be set.
	 * @param authority
	 *            - the provider whose behavior is to be set.
	 * @param flag
	 *            - true if the provider should be synced when it changes.
	 */
	public static final void setSyncAutomatically(IFSAccount account, String authority, boolean flag) {
		ContentResolver.setSyncAutomatically(account.getAndroidAccount(), authority, flag);
	}

	/**
	 * Start an asynchronous sync operation. Only values of the following types may be used in the extras bundle:
	 * <ul>
	 * <li>Integer</li>
	 * <li>Long</li>
	 * <li>Boolean</li>
	 * <li>Float</li>
	 * <li>Double</li>
	 * <li>String</li>
	 * </ul>
	 * 
	 * @param account
	 *            - which account should be synced
	 * @param authority
	 *            - which authority for that account should be synced.
	 * @param extras
	 *            - any extras that parameterize the sync.
	 */
	public static final void requestSync(IFSAccount account, String authority, Bundle extras) {
		ContentResolver.requestSync(account.getAndroidAccount(), authority, extras);
	}

	/**
	 * Only accounts of this one type are considered anywhere in the helper.
	 */
	private static Account[] getAccounts(Context ctx) {
		final AccountManager manager = AccountManager.get(ctx);
		return manager.getAccountsByType("com.draterio.android");
	}

	/**
	 * An implicit Intent carrying only the action, resolved by whichever installed app handles it.
	 */
	private static Intent createAccountManagerIntent() {
		return new Intent(ACTION_IFS_ACCOUNT_SELECTOR);
	}
}
