/*
 * Table definition for scanned values, each row holding a data item id, a process id, a session id
 * and an optional value. Unlike the other models it has no fields and no save method. The static
 * helpers read all rows ordered by data item id descending, turning each into a DataItem, or
 * delete all rows. DbCreator holds the schema.
 */
package com.draterio.scanit.storage;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.draterio.apputils.CloudResource;
import com.draterio.apputils.db.DbHelper;
import com.draterio.apputils.db.IDbObject;
import com.draterio.apputils.db.Transaction;

import java.util.ArrayList;
import java.util.List;

public final class ScannedItem extends CloudResource implements IDbObject {
	public static final String TABLE_NAME 	= "scanned_items_tab";

	public static final String COL_DATA_ITEM_ID 	= "data_item_id";
	public static final String COL_PROCESS_ID 	= "process_id";
	public static final String COL_SESSION_ID 	= "session_id";
	public static final String COL_VALUE 	= "value";

	public static final String[] ALL_TABLE_COLUMNS = new String[] { _ID, COL_DATA_ITEM_ID, COL_PROCESS_ID, COL_SESSION_ID, COL_VALUE };
	
	/**
	 * data_item_id is a text column, so desc sorts by text, for example "9" before "10".
	 */
	private static final String DEFAULT_ORDER_BY = COL_DATA_ITEM_ID + " desc";

	ScannedItem() {}
	
	public static Cursor getAllAsCursor(Context context) throws SQLException {
		return DbHelper.query(context, TABLE_NAME, ALL_TABLE_COLUMNS, DEFAULT_ORDER_BY);
	}
	
	public static List<DataItem> getAllAsList(Context context) throws SQLException {
		List<DataItem> items = new ArrayList<DataItem>();
		Cursor c = getAllAsCursor(context);
		// An empty table leaves the list empty.
		if (c.moveToFirst()) {
			do {
				items.add(new DataItem(c));
			} while (c.moveToNext());
		}
		if (c != null) {
			c.close();
		}

		return items;
	}

	public static int deleteAll(Transaction transaction) {
		// Removes every row, whatever its process or session.
		return (int)transaction.delete(TABLE_NAME, null, null);
	}
	
	static class DbCreator {
		public void doCreate(SQLiteDatabase database) {
			StringBuilder sb = new StringBuilder();
			// Only value may be null; the three id columns are required.
			sb.append("create table ").append(TABLE_NAME).append(" (").append(_ID).append(" integer primary key autoincrement,\n   ")
			.append(COL_DATA_ITEM_ID).append(" text not null,\n   ")
			.append(COL_PROCESS_ID).append(" text not null,\n   ")
			.append(COL_SESSION_ID).append(" text not null,\n   ")
			.append(COL_VALUE).append(" text)");
			database.execSQL(sb.toString());
		}

		public void doUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
		}
	}

	@Override
	public void doCreate(SQLiteDatabase database) {
		new DbCreator().doCreate(database);
	}

	@Override
	public void doUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
		new DbCreator().doUpgrade(database, oldVersion, newVersion);
	}
}
