package com.draterio.apputils.db;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

/**
 * A stored object that creates and upgrades its own table, keyed by {@link BaseColumns#_ID}.
 */
public interface IDbObject extends BaseColumns {

	void doCreate(SQLiteDatabase database);

	void doUpgrade(SQLiteDatabase database, int oldVersion, int newVersion);
}
