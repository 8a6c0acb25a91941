/*
 * Stores typed values in the local SQLite table data_item_value_tab; each row pairs a type with a
 * value and a description. Each object maps one row: the Cursor constructor loads it, and save
 * writes it through a Transaction, inserting when rowId is 0 and otherwise updating by _ID. The
 * finders return all rows or the first row matching one column, and exists tests for a row
 * matching both type and value. deleteAll clears the table, and DbCreator defines it with every
 * data column text not null.
 */
package com.draterio.scanit.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import com.draterio.apputils.CloudResource;
import com.draterio.apputils.db.DbHelper;
import com.draterio.apputils.db.IDbObject;
import com.draterio.apputils.db.Transaction;

import java.util.ArrayList;
import java.util.List;

public final class DataItemValue extends CloudResource implements IDbObject {
		
	/**
	 * 0 until the row is inserted or loaded; save uses it to pick between insert and update.
	 */
	private long rowId;

	private String type;
	private String value;
	private String description;
	
	public static final String TABLE_NAME = "data_item_value_tab";

	public static final String COL_TYPE = "type";
	public static final String COL_VALUE = "value";
	public static final String COL_DESCRIPTION = "description";

	/**
	 * Orders by type as text, descending.
	 */
	private static final String DEFAULT_ORDER_BY = COL_TYPE + " desc";
	
	public static final String[] ALL_TABLE_COLUMNS = {
		BaseColumns._ID, //must be BaseColumns._ID
		COL_TYPE,
		COL_VALUE,
		COL_DESCRIPTION
	};
	
	DataItemValue(){}
	
	/**
	 * Columns are read by name, so the cursor must include each of ALL_TABLE_COLUMNS.
	 */
	DataItemValue(Cursor cursor) {
		rowId = cursor.getLong(cursor.getColumnIndex(BaseColumns._ID));
		type = cursor.getString(cursor.getColumnIndex(COL_TYPE));
		value = cursor.getString(cursor.getColumnIndex(COL_VALUE));
		description = cursor.getString(cursor.getColumnIndex(COL_DESCRIPTION));
	}
	
	public long getRowId() {
		return rowId;
	}

	public String getType() {
		return type;
	}

	public String getValue() {
		return value;
	}	
	
	public String getDescription() {
		return description;
	}	
	
	// /////////////////////////////////////////////////////////////////////////
	// DbObject methods
	// /////////////////////////////////////////////////////////////////////////

	public void save(final Transaction transaction) throws SQLException {
		// Type, value and description are not null in the table, so all three must be set before
		// saving.
		ContentValues values = new ContentValues(2);
		values.put(COL_TYPE, type);
		values.put(COL_VALUE, value);		
		values.put(COL_DESCRIPTION, description);

		// A zero rowId triggers an insert whose returned id is kept, so a second save of the same
		// object updates instead.
		if (rowId == 0) {
			rowId = transaction.insert(DataItemValue.TABLE_NAME, values);
		} else {
			transaction.update(DataItemValue.TABLE_NAME, values, BaseColumns._ID + " = ?", new String[] { Long.toString(rowId) });
		}
	}

	// /////////////////////////////////////////////////////////////////////////
	// Table find methods
	// /////////////////////////////////////////////////////////////////////////

	public static Cursor getAllAsCursor(final Context context) throws SQLException {
		return DbHelper.query(context, DataItemValue.TABLE_NAME, ALL_TABLE_COLUMNS, DEFAULT_ORDER_BY);
	}

	public static List<DataItemValue> getAllAsList(final Context context) throws SQLException {
		List<DataItemValue> list = new ArrayList<DataItemValue>();
		Cursor cursor = getAllAsCursor(context);
		// moveToFirst fails on an empty table, leaving the list empty.
		if( cursor.moveToFirst() ) {
			do {
				list.add(new DataItemValue(cursor));
			} while( cursor.moveToNext() );
		}
		
		if( cursor != null ) 
			cursor.close();
		
		return list;
	}

	/**
	 * param names the column in the SQL text while value is bound. The first match is returned, or
	 * null if none.
	 */
	public static DataItemValue getByParam(final Context context, final String param, final String value) {
		DataItemValue found = null;
		Cursor cursor = null;
		try {
			cursor = DbHelper.query(context, DataItemValue.TABLE_NAME, ALL_TABLE_COLUMNS, param + " = ?", new String[] { value });
			if (cursor.moveToFirst()) {
				found = new DataItemValue(cursor);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return found;
	}

	/**
	 * True when some row matches both the type and the value. Both are bound as arguments.
	 */
	public static boolean exists(Context context, String type, String value) {
		Cursor cursor = null;
		// Only whether a first row exists matters; the built object is used for nothing but the
		// null test.
		DataItemValue found = null;
		try {
			// Rows must match on both columns: a row of type "A" with value "1" matches
			// exists(ctx, "A", "1") but not exists(ctx, "B", "1").
			cursor = DbHelper.query(context, DataItemValue.TABLE_NAME, ALL_TABLE_COLUMNS, COL_TYPE + " = ? AND " + COL_VALUE + " = ?", new String[] { type, value });
			if (cursor.moveToFirst()) {
				found = new DataItemValue(cursor);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return found != null;
	}
	
	
	// /////////////////////////////////////////////////////////////////////////
	// Delete methods
	// /////////////////////////////////////////////////////////////////////////

	public static int deleteAll(final Transaction transaction) {
		// The null where clause deletes all rows and returns how many were removed.
		return (int) transaction.delete(DataItemValue.TABLE_NAME, null, null);
	}

	// /////////////////////////////////////////////////////////////////////////
	// Table creator class
	// /////////////////////////////////////////////////////////////////////////

	@Override
	public void doCreate(SQLiteDatabase db) {
		// Creation is handed to a new DbCreator, which holds no state.
		new DbCreator().doCreate(db);
	}	

	@Override
	public void doUpgrade(SQLiteDatabase db, int oldversion, int newversion) {
		new DbCreator().doUpgrade(db, oldversion, newversion);
	}
	
	static class DbCreator{
		
		public void doCreate(SQLiteDatabase db) {
			// Builds "create table data_item_value_tab (_id integer primary key autoincrement,
			// type, value, description)", each data column text not null.
			StringBuffer sql = new StringBuffer();
			sql.append("create table ");
			sql.append(DataItemValue.TABLE_NAME);
			sql.append(" (");
			sql.append(BaseColumns._ID).append(" integer primary key autoincrement,\n");
			sql.append("   ").append(DataItemValue.COL_TYPE).append(" text not null,\n");
			sql.append("   ").append(DataItemValue.COL_VALUE).append(" text not null,\n");
			sql.append("   ").append(DataItemValue.COL_DESCRIPTION).append(" text not null)");

			db.execSQL(sql.toString());
		}

		public void doUpgrade(SQLiteDatabase db, int oldversion, int newversion) {
			//no upgrade steps yet
		}
	}
}
