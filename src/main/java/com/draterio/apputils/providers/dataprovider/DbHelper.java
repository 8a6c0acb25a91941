package com.draterio.apputils.providers.dataprovider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.draterio.apputils.db.IDbObjectManager;

final class DbHelper extends SQLiteOpenHelper {

	private static final String TAG = "DbHelper";

	private IDbObjectManager dbm;

	/**
	 * Standard Android constructor
	 * 
	 * @param context
	 *            The current context.
	 * @param dbObjectManager
	 *            The object implementing logic to handle creation and upgrade
	 *            of the database.
	 */
	DbHelper(Context context, IDbObjectManager dbObjectManager) {
		// cursorfactory set to null for default behavior
		super(context, dbObjectManager.getDbName(), null, dbObjectManager.getDbVersion());

		Log.d(TAG, "Constructor, setting dbm");
		dbm = dbObjectManager;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.database.sqlite.SQLiteOpenHelper#onCreate(android.database.sqlite
	 * .SQLiteDatabase)
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		Log.d(TAG, "onCreate, calling dbm.doCreate()");
		dbm.doCreate(db);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.database.sqlite.SQLiteOpenHelper#onUpgrade(android.database.sqlite
	 * .SQLiteDatabase, int, int)
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.d(TAG, "onUpgrade, calling dbm.onUpgrade()");
		dbm.doUpgrade(db, oldVersion, newVersion);
	}
	
	/**
	 * Enables support for foreign key constraints.
	 */
	@Override
	public void onOpen(SQLiteDatabase db) {
		super.onOpen(db);
		// NOTE: Foreign key handling is off by default in SQLite!
		Log.d(TAG, "onOpen, enabling foreign key support.");
		if (!db.isReadOnly()) {
			db.execSQL("PRAGMA foreign_keys=ON;");
		}		
	}
}
