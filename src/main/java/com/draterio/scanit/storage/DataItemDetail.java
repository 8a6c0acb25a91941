/*
 * Stores data item details in the local SQLite table data_item_detail_tab, each row linked to a
 * data item through data_item_id. One object maps one row: the Cursor constructor loads it, and
 * save writes it through a Transaction, inserting when rowId is 0 and otherwise updating by _ID.
 * The static finders return all rows, the first row matching a column, or every row matching a
 * column. deleteAll clears the table, and DbCreator defines it with every data column text not
 * null.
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

public final class DataItemDetail extends CloudResource implements IDbObject {
		
	/**
	 * Table key; it stays 0 until insert or load and decides whether save inserts or updates.
	 */
	private long rowId;

	private String dataItemId;
	/**
	 * Stored in the detail_id column; it is separate from rowId, which holds the _id key.
	 */
	private String id;
	private String value;	
	private String description;
	
	public static final String TABLE_NAME = "data_item_detail_tab";

	public static final String COL_DATAITEMID = "data_item_id";
	public static final String COL_ID = "detail_id";
	public static final String COL_VALUE = "value";
	public static final String COL_DESCRIPTION = "description";

	/**
	 * Sorts on data_item_id as text, descending, so "B" comes before "A" and "9" before "10".
	 */
	private static final String DEFAULT_ORDER_BY = COL_DATAITEMID + " desc";
	
	public static final String[] ALL_TABLE_COLUMNS = {
		BaseColumns._ID, //must be BaseColumns._ID
		COL_DATAITEMID,
		COL_ID,
		COL_VALUE,
		COL_DESCRIPTION
	};
	
	DataItemDetail(){}
	
	/**
	 * Reads by column name, so any cursor passed in must include every entry of ALL_TABLE_COLUMNS.
	 */
	DataItemDetail(Cursor cursor) {
		rowId = cursor.getLong(cursor.getColumnIndex(BaseColumns._ID));
		dataItemId = cursor.getString(cursor.getColumnIndex(COL_DATAITEMID));
		id = cursor.getString(cursor.getColumnIndex(COL_ID));
		value = cursor.getString(cursor.getColumnIndex(COL_VALUE));
		description = cursor.getString(cursor.getColumnIndex(COL_DESCRIPTION));
	}
	
	public long getRowId() {
		return rowId;
	}

	public String getDataItemId() {
		return dataItemId;
	}

	public String getId() {
		return id;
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
		// All four data columns are not null in the table, so each field must hold a value before
		// saving.
		ContentValues values = new ContentValues(4);
		values.put(COL_DATAITEMID, dataItemId);
		values.put(COL_ID, id);
		values.put(COL_VALUE, value);
		values.put(COL_DESCRIPTION, description);

		// The first save inserts and keeps the new id; after that the same object updates its row.
		if (rowId == 0) {
			rowId = transaction.insert(DataItemDetail.TABLE_NAME, values);
		} else {
			transaction.update(DataItemDetail.TABLE_NAME, values, BaseColumns._ID + " = ?", new String[] { Long.toString(rowId) });
		}
	}

	// /////////////////////////////////////////////////////////////////////////
	// Table find methods
	// /////////////////////////////////////////////////////////////////////////

	public static Cursor getAllAsCursor(final Context context) throws SQLException {
		return DbHelper.query(context, DataItemDetail.TABLE_NAME, ALL_TABLE_COLUMNS, DEFAULT_ORDER_BY);
	}

	public static List<DataItemDetail> getAllAsList(final Context context) throws SQLException {
		List<DataItemDetail> list = new ArrayList<DataItemDetail>();
		Cursor cursor = getAllAsCursor(context);
		// An empty table gives an empty list, because moveToFirst returns false.
		if( cursor.moveToFirst() ) {
			do {
				list.add(new DataItemDetail(cursor));
			} while( cursor.moveToNext() );
		}
		
		if( cursor != null ) 
			cursor.close();
		
		return list;
	}

	/**
	 * The column name in param goes into the SQL text and value is bound. The first match is
	 * returned, or null when none match.
	 */
	public static DataItemDetail getByParam(final Context context, final String param, final String value) {
		DataItemDetail found = null;
		Cursor cursor = null;
		try {
			cursor = DbHelper.query(context, DataItemDetail.TABLE_NAME, ALL_TABLE_COLUMNS, param + " = ?", new String[] { value });
			if (cursor.moveToFirst()) {
				found = new DataItemDetail(cursor);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return found;
	}

	/**
	 * Collects every row whose param column equals value, for example all details sharing one
	 * data_item_id. It returns an empty list when none match and closes the cursor in finally,
	 * even on error.
	 */
	public static List<DataItemDetail> getByParamAsList(final Context context, final String param, final String value) {
		List<DataItemDetail> list = new ArrayList<DataItemDetail>();
		Cursor cursor = null;
		try {
			cursor = DbHelper.query(context, DataItemDetail.TABLE_NAME, ALL_TABLE_COLUMNS, param + " = ?", new String[] { value });
			if( cursor.moveToFirst() ) {
				do {
					list.add(new DataItemDetail(cursor));
				} while( cursor.moveToNext() );
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return list;
	}
	// /////////////////////////////////////////////////////////////////////////
	// Delete methods
	// /////////////////////////////////////////////////////////////////////////

	public static int deleteAll(final Transaction transaction) {
		// With no where clause, every row is deleted; the count is cast to int.
		return (int) transaction.delete(DataItemDetail.TABLE_NAME, null, null);
	}

	// /////////////////////////////////////////////////////////////////////////
	// Table creator class
	// /////////////////////////////////////////////////////////////////////////

	@Override
	public void doCreate(SQLiteDatabase db) {
		// Table creation is delegated to a new, stateless DbCreator.
		new DbCreator().doCreate(db);
	}	

	@Override
	public void doUpgrade(SQLiteDatabase db, int oldversion, int newversion) {
		new DbCreator().doUpgrade(db, oldversion, newversion);
	}
	
	static class DbCreator{
		
		public void doCreate(SQLiteDatabase db) {
			// Builds "create table data_item_detail_tab (_id integer primary key autoincrement,
			// data_item_id, detail_id, value, description)", each data column text not null.
			StringBuffer sql = new StringBuffer();
			sql.append("create table ");
			sql.append(DataItemDetail.TABLE_NAME);
			sql.append(" (");
			sql.append(BaseColumns._ID).append(" integer primary key autoincrement,\n");
			sql.append("   ").append(DataItemDetail.COL_DATAITEMID).append(" text not null,\n");
			sql.append("   ").append(DataItemDetail.COL_ID).append(" text not null,\n");
			sql.append("   ").append(DataItemDetail.COL_VALUE).append(" text not null,\n");
			sql.append("   ").append(DataItemDetail.COL_DESCRIPTION).append(" text not null)");

			db.execSQL(sql.toString());
		}

		public void doUpgrade(SQLiteDatabase db, int oldversion, int newversion) {
			//no upgrade steps yet
		}		
	}
}
