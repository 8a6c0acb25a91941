/*
 * Sets up the application database when the provider starts: a throwaway SQLiteOpenHelper opens
 * the file only to learn its stored version, then deletes the file if this helper created it or if
 * it is older than the oldest upgradable version. The DatabaseDefinition is then returned as the
 * object manager.
 */
package com.draterio.scanit.storage;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.draterio.apputils.db.IDbObjectManager;
import com.draterio.apputils.providers.dataprovider.DataProvider;

/**
 * Helper class utilized to create the database context for the application.
 */
public final class Database extends DataProvider {

    @Override
    public IDbObjectManager onProviderStart() {
    	DatabaseDefinition dbDefinition = new DatabaseDefinition();
    	InitDbHelper initDbHelper = new InitDbHelper(dbDefinition.getDbName(), dbDefinition.getDbVersion());
    	int oldestUpgradableVersion = dbDefinition.getOldestUpgradableVersion();
    	
    	initDbHelper.deleteDatabaseIfNeeded(oldestUpgradableVersion);
    	
    	return dbDefinition;
    }
    
    /**
     * Opens the database once to find its previous version and deletes it
     * when it is too old to be upgraded.
     */
    private class InitDbHelper extends SQLiteOpenHelper {
    	private String dbName;
    	private int oldVersion;
    	
		InitDbHelper(String dbName, int dbVersion) {
			super(Database.this.getContext(), dbName, null, dbVersion);
			this.dbName = dbName;
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// -1 marks a file this helper had to create; it has no tables, since nothing is
			// created here, and deleteDatabaseIfNeeded then deletes it.
			oldVersion = -1;
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			this.oldVersion = oldVersion;
		}

		void deleteDatabaseIfNeeded(int oldestUpgradableVersion) {
			SQLiteDatabase db = getWritableDatabase();
			if (oldVersion >= oldestUpgradableVersion) {
				try {
					db.beginTransaction();
					// onUpgrade has already stamped the new version; restoring the old one makes
					// the next open see the old version again, so an upgrade can still run there.
					db.setVersion(oldVersion);
					db.setTransactionSuccessful();
				} finally {
					db.endTransaction();
				}
			}
			close();
			// oldVersion stays 0 when the stored version already matched, and the file is kept.
			// With oldest 1: -1 deletes, 0 keeps, 1 keeps.
			if (oldVersion < 0 || (oldVersion > 0 && oldVersion < oldestUpgradableVersion)) {
				Database.this.getContext().deleteDatabase(dbName);
			}
		}
    }
}
