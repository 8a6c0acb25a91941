/*
 * Stores data items in the local SQLite table data_item_tab, one object per row. Rows are read
 * through the Cursor constructor and written back through a Transaction. save inserts when rowId
 * is 0 and keeps the new id; otherwise it updates the row with that id. The static finders query
 * through DbHelper, build one object per row and close the cursor, and deleteAll empties the
 * table. doCreate and doUpgrade hand off to the nested DbCreator, which defines every data column
 * as text not null.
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

public final class DataItem extends CloudResource implements IDbObject {
		
	/**
	 * 0 until the row is inserted or loaded; save relies on it to choose between insert and
	 * update.
	 */
	private long rowId;

	private String itemId;
	private String description;
	private String dataType;
	/**
	 * Kept as text and parsed by upperCase(), so "TRUE" or "true" gives true while "Y" or null
	 * gives false.
	 */
	private String upperCase;
	
	public static final String TABLE_NAME = "data_item_tab";

	public static final String COL_ITEM_ID = "item_id";
	public static final String COL_DESCRIPTION = "description";
	public static final String COL_DATA_TYPE = "data_type";
	public static final String COL_UPPER_CASE = "upper_case";

	/**
	 * The column is text, so the sort is by string: in descending order "9" comes before "10".
	 */
	private static final String DEFAULT_ORDER_BY = COL_ITEM_ID + " desc";
	
	/**
	 * The Cursor constructor reads columns by name, so the order of this array does not change
	 * which field gets which value.
	 */
	public static final String[] ALL_TABLE_COLUMNS = {
		BaseColumns._ID, //must be BaseColumns._ID
		COL_ITEM_ID,
		COL_DESCRIPTION,
		COL_DATA_TYPE,
		COL_UPPER_CASE
	};
	
	/**
	 * A new object has rowId 0, so its first save inserts a row.
	 */
	DataItem(){}
	
	/**
	 * Every column is looked up by name, so the cursor must have been queried with all of
	 * ALL_TABLE_COLUMNS.
	 */
	DataItem(Cursor cursor) {
		rowId = cursor.getLong(cursor.getColumnIndex(BaseColumns._ID));
		itemId = cursor.getString(cursor.getColumnIndex(COL_ITEM_ID));
		description = cursor.getString(cursor.getColumnIndex(COL_DESCRIPTION));
		dataType = cursor.getString(cursor.getColumnIndex(COL_DATA_TYPE));
		upperCase = cursor.getString(cursor.getColumnIndex(COL_UPPER_CASE));
	}
	
	public long getRowId() {
		return rowId;
	}

	public String getItemId() {
		return itemId;
	}

	public String getDescription() {
		return description;
	}	
	
	public String getDataType() {
		return dataType;
	}	
	
	/**
	 * Boolean.parseBoolean is true only for "true" in any letter case; anything else, null
	 * included, is false.
	 */
	public boolean upperCase() {
		return Boolean.parseBoolean(upperCase);
	}	
	
	// /////////////////////////////////////////////////////////////////////////
	// DbObject methods
	// /////////////////////////////////////////////////////////////////////////

	public void save(final Transaction transaction) throws SQLException {
		// The table declares every data column not null, so all four fields must be set before
		// saving.
		ContentValues values = new ContentValues(4);
		values.put(COL_ITEM_ID, itemId);
		values.put(COL_DESCRIPTION, description);
		values.put(COL_DATA_TYPE, dataType);
		values.put(COL_UPPER_CASE, upperCase);

		// A zero rowId means the row was never stored; the id returned by the insert is kept so
		// later saves update that row.
		if (rowId == 0) {
			rowId = transaction.insert(DataItem.TABLE_NAME, values);
		} else {
			// The row key is bound as an argument and matched against _ID.
			transaction.update(DataItem.TABLE_NAME, values, BaseColumns._ID + " = ?", new String[] { Long.toString(rowId) });
		}
	}

	// /////////////////////////////////////////////////////////////////////////
	// Table find methods
	// /////////////////////////////////////////////////////////////////////////

	public static Cursor getAllAsCursor(final Context context) throws SQLException {
		return DbHelper.query(context, DataItem.TABLE_NAME, ALL_TABLE_COLUMNS, DEFAULT_ORDER_BY);
	}

	public static List<DataItem> getAllAsList(final Context context) throws SQLException {
		List<DataItem> list = new ArrayList<DataItem>();
		Cursor cursor = getAllAsCursor(context);
		// On an empty table moveToFirst is false and an empty list is returned.
		if( cursor.moveToFirst() ) {
			do {
				list.add(new DataItem(cursor));
			} while( cursor.moveToNext() );
		}
		
		if( cursor != null ) 
			cursor.close();
		
		return list;
	}

	/**
	 * param is placed into the SQL as the column name while value is bound. Only the first
	 * matching row is returned, and null when none match.
	 */
	public static DataItem getByParam(final Context context, final String param, final String value) {
		DataItem found = null;
		Cursor cursor = null;
		try {
			cursor = DbHelper.query(context, DataItem.TABLE_NAME, ALL_TABLE_COLUMNS, param + " = ?", new String[] { value });
			if (cursor.moveToFirst()) {
				found = new DataItem(cursor);
			}
		} finally {
			// The cursor is closed in finally, so it is released even if building the object
			// throws.
			if (cursor != null) {
				cursor.close();
			}
		}
		return found;
	}

	// /////////////////////////////////////////////////////////////////////////
	// Delete methods
	// /////////////////////////////////////////////////////////////////////////

	public static int deleteAll(final Transaction transaction) {
		// A null where clause removes every row; the number deleted is returned as an int.
		return (int) transaction.delete(DataItem.TABLE_NAME, null, null);
	}

	// /////////////////////////////////////////////////////////////////////////
	// Table creator class
	// /////////////////////////////////////////////////////////////////////////

	@Override
	public void doCreate(SQLiteDatabase db) {
		// A new DbCreator is made per call; it keeps no state.
		new DbCreator().doCreate(db);
	}	

	@Override
	public void doUpgrade(SQLiteDatabase db, int oldversion, int newversion) {
		new DbCreator().doUpgrade(db, oldversion, newversion);
	}
	
	static class DbCreator{
		
		public void doCreate(SQLiteDatabase db) {
			// Builds "create table data_item_tab (_id integer primary key autoincrement, item_id
			// text not null, description ..., data_type ..., upper_case text not null)".
			StringBuffer sql = new StringBuffer();
			sql.append("create table ");
			sql.append(DataItem.TABLE_NAME);
			sql.append(" (");
			sql.append(BaseColumns._ID).append(" integer primary key autoincrement,\n");
			sql.append("   ").append(DataItem.COL_ITEM_ID).append(" text not null,\n");
			sql.append("   ").append(DataItem.COL_DESCRIPTION).append(" text not null,\n");
			sql.append("   ").append(DataItem.COL_DATA_TYPE).append(" text not null,\n");
			sql.append("   ").append(DataItem.COL_UPPER_CASE).append(" text not null)");

			db.execSQL(sql.toString());
		}

		public void doUpgrade(SQLiteDatabase db, int oldversion, int newversion) {
			//no upgrade steps yet
		}		
	}
}
