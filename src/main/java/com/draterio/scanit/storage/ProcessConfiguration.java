/*
 * Row model and table for the per-process configuration of items: each row ties an item id to a
 * process id, with an order and an action text. Rows are read only per process, sorted by item
 * order ascending. They are written through a Transaction, inserting when no row id is set and
 * updating otherwise. DbCreator holds the schema, and the IDbObject methods forward to it.
 */
package com.draterio.scanit.storage;

import android.content.ContentValues;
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

public final class ProcessConfiguration extends CloudResource implements IDbObject {
	public static final String TABLE_NAME 	= "process_configuration_tab";

	public static final String COL_ITEM_ID 	= "item_id";
	public static final String COL_PROCESS_ID = "process_id";
	public static final String COL_ITEM_ORDER 	= "item_order";
	public static final String COL_ITEM_ACTIONS 	= "item_actions";

	public static final String[] ALL_TABLE_COLUMNS = new String[] { _ID, COL_ITEM_ID, COL_PROCESS_ID, COL_ITEM_ORDER, COL_ITEM_ACTIONS };
	
	private static final String DEFAULT_ORDER_BY = COL_ITEM_ORDER + " asc";

	private long rowId;
	private String itemId;
	private String processId;
	/**
	 * Kept as a boxed Integer so ContentValues.put takes it as is; a null order would break the
	 * not null constraint on item_order.
	 */
	private Integer itemOrder;
	private String itemActions;

	ProcessConfiguration() {
	}
	
	ProcessConfiguration(Cursor cursor) {
		rowId = cursor.getLong(cursor.getColumnIndex(_ID));
		itemId = cursor.getString(cursor.getColumnIndex(COL_ITEM_ID));
		processId = cursor.getString(cursor.getColumnIndex(COL_PROCESS_ID));
		itemOrder = cursor.getInt(cursor.getColumnIndex(COL_ITEM_ORDER));
		itemActions = cursor.getString(cursor.getColumnIndex(COL_ITEM_ACTIONS));
	}

	public long getRowId()      {return rowId;}
	public String getProcessId()     {return processId;}
	public String getItemId()     {return itemId;}
	public Integer getItemOrder() {return itemOrder;}
	public String getItemActions() {return itemActions;}

	public void save(Transaction transaction) throws SQLException {
		ContentValues initialValues = new ContentValues(4);
		
		initialValues.put(COL_ITEM_ID, itemId);
		initialValues.put(COL_PROCESS_ID, processId);
		initialValues.put(COL_ITEM_ORDER, itemOrder);
		initialValues.put(COL_ITEM_ACTIONS, itemActions);

		// 0 means not yet stored. After insert, rowId holds the new id, for example 5, and the
		// next save updates the row where _id = '5'.
		if (rowId == 0) {
			rowId = transaction.insert(TABLE_NAME, initialValues);
		} else {
			transaction.update(TABLE_NAME, initialValues, _ID + " = ?", new String[] {Long.toString(rowId)});
		}
	}
	
	public static Cursor getAllAsCursor(Context context, String processId) throws SQLException {
		// Returns only rows whose process_id equals the argument; the value is bound through the ?
		// placeholder rather than joined into the SQL text.
		return DbHelper.query(context, TABLE_NAME, ALL_TABLE_COLUMNS, COL_PROCESS_ID + " = ?", new String[] {processId}, DEFAULT_ORDER_BY);
	}
	
	public static List<ProcessConfiguration> getAllAsList(Context context, String processId) throws SQLException {
		List<ProcessConfiguration> items = new ArrayList<ProcessConfiguration>();
		Cursor c = getAllAsCursor(context, processId);
		// An unknown process id gives an empty list, since moveToFirst returns false.
		if (c.moveToFirst()) {
			do {
				items.add(new ProcessConfiguration(c));
			} while (c.moveToNext());
		}
		if (c != null) {
			c.close();
		}

		return items;
	}

	public static int deleteAll(Transaction transaction) {
		// Deletes the rows of every process, not only one.
		return (int)transaction.delete(TABLE_NAME, null, null);
	}
	
	static class DbCreator {
		public void doCreate(SQLiteDatabase database) {
			StringBuilder sb = new StringBuilder();
			// Every column except the key is not null, so an item with a missing field cannot be
			// saved.
			sb.append("create table ").append(TABLE_NAME).append(" (").append(_ID).append(" integer primary key autoincrement,\n   ")
			.append(COL_ITEM_ID).append(" text not null,\n   ")
			.append(COL_PROCESS_ID).append(" text not null,\n   ")
			.append(COL_ITEM_ORDER).append(" integer not null,\n   ")
			.append(COL_ITEM_ACTIONS).append(" text not null)");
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
