package com.draterio.scanit.storage;

import android.database.sqlite.SQLiteDatabase;

import com.draterio.apputils.db.IDbObjectManager;

/**
 * Class containing database creation logic. Instances of IDbObjects are utilized
 * to create tables.
 */
public final class DatabaseDefinition implements IDbObjectManager {
	/**
	 * Database version. Increment this with 1 every time the database needs to be upgraded.
	 */
	private static final int DATABASE_VERSION = 1;
	
	/**
	 * Database name.
	 */
	private static final String DATABASE_NAME = "database.db";
	
	/**
	 * Runs each table's creator in this order. A new table needs a line here and in doUpgrade.
	 */
	@Override
	public void doCreate(SQLiteDatabase database) {
		// call DbCreator classes to create tables
		new com.draterio.scanit.storage.MenuItem().doCreate(database);
		new com.draterio.scanit.storage.DataItem().doCreate(database);
		new com.draterio.scanit.storage.ProcessConfiguration().doCreate(database);
		new com.draterio.scanit.storage.ScannedItem().doCreate(database);
		new com.draterio.scanit.storage.DataItemValue().doCreate(database);
		new com.draterio.scanit.storage.DataItemDetail().doCreate(database);
	}

	/**
	 * Every creator receives the same old and new version and decides for itself what to change.
	 */
	@Override
	public void doUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
		// call DbCreator classes to handle database upgrade
		new com.draterio.scanit.storage.MenuItem().doUpgrade(database, oldVersion, newVersion);
		new com.draterio.scanit.storage.DataItem().doUpgrade(database, oldVersion, newVersion);
		new com.draterio.scanit.storage.ProcessConfiguration().doUpgrade(database, oldVersion, newVersion);
		new com.draterio.scanit.storage.ScannedItem().doUpgrade(database, oldVersion, newVersion);
		new com.draterio.scanit.storage.DataItemValue().doUpgrade(database, oldVersion, newVersion);
		new com.draterio.scanit.storage.DataItemDetail().doUpgrade(database, oldVersion, newVersion);
	}

	@Override
	public String getDbName() {
		return DATABASE_NAME;
	}

	@Override
	public int getDbVersion() {
		return DATABASE_VERSION;
	}
	
	/**
	 * Stored versions below this are deleted by Database rather than upgraded. At 1 no positive
	 * version qualifies, so only files that had no version get recreated.
	 */
	int getOldestUpgradableVersion() {
		return 1;
	}
}
