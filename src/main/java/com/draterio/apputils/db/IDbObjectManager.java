package com.draterio.apputils.db;

import android.database.sqlite.SQLiteDatabase;

/**
 * Creates and upgrades the database a DataProvider serves, and names it.
 */
public interface IDbObjectManager {

	void doCreate(SQLiteDatabase database);

	void doUpgrade(SQLiteDatabase database, int oldVersion, int newVersion);

	String getDbName();

	int getDbVersion();
}
