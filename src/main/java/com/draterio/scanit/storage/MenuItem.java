/*
 * Row model and table definition for menu entries. The cursor constructor fills the fields from a
 * query row, and save inserts or updates through a caller-supplied Transaction, depending on
 * whether a row id is set. The static helpers read every row ordered by label or delete all rows.
 * The nested DbCreator holds the create-table statement, and the IDbObject methods forward to it.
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

public final class MenuItem extends CloudResource implements IDbObject {
	public static final String TABLE_NAME 	= "menu_item_tab";

	public static final String COL_PROCESS_ID 	= "process_id";
	public static final String COL_CONFIG_ID 	= "config_id";
	public static final String COL_SUB_MENU 	= "sub_menu";
	public static final String COL_LABEL 		= "label";

	public static final String[] ALL_TABLE_COLUMNS = new String[] { _ID, COL_PROCESS_ID, COL_CONFIG_ID, COL_SUB_MENU, COL_LABEL };
	
	private static final String DEFAULT_ORDER_BY = COL_LABEL + " asc";

	private long rowId;
	private String processId;
	private String configId;
	private String subMenu;
	private String label;

	MenuItem() {
	}
	
	/**
	 * Looks up each column by name, so the cursor must include every column in ALL_TABLE_COLUMNS,
	 * as getAllAsCursor requests.
	 */
	MenuItem(Cursor cursor) {
		rowId = cursor.getLong(cursor.getColumnIndex(_ID));
		processId = cursor.getString(cursor.getColumnIndex(COL_PROCESS_ID));
		configId = cursor.getString(cursor.getColumnIndex(COL_CONFIG_ID));
		subMenu = cursor.getString(cursor.getColumnIndex(COL_SUB_MENU));
		label = cursor.getString(cursor.getColumnIndex(COL_LABEL));
	}

	public long getRowId()      {return rowId;}
	public String getProcessId()     {return processId;}
	public String getConfigId()     {return configId;}
	/**
	 * subMenu is stored as text; Boolean.valueOf yields true only for "true" ignoring case, so
	 * null or any other text gives false.
	 */
	public boolean isSubMenu() {return Boolean.valueOf(subMenu);}
	public String getLabel() {return label;}

	public void save(Transaction transaction) throws SQLException {
		ContentValues initialValues = new ContentValues(4);
		
		initialValues.put(COL_PROCESS_ID, processId);
		initialValues.put(COL_CONFIG_ID, configId);
		initialValues.put(COL_SUB_MENU, subMenu);
		initialValues.put(COL_LABEL, label);

		// A row id of 0 marks an unsaved item; the id returned by insert is kept so that a second
		// save updates that same row instead of inserting again.
		if (rowId == 0) {
			rowId = transaction.insert(TABLE_NAME, initialValues);
		} else {
			transaction.update(TABLE_NAME, initialValues, _ID + " = ?", new String[] {Long.toString(rowId)});
		}
	}
	
	public static Cursor getAllAsCursor(Context context) throws SQLException {
		return DbHelper.query(context, TABLE_NAME, ALL_TABLE_COLUMNS, DEFAULT_ORDER_BY);
	}
	
	public static List<MenuItem> getAllAsList(Context context) throws SQLException {
		List<MenuItem> items = new ArrayList<MenuItem>();
		Cursor c = getAllAsCursor(context);
		// moveToFirst is false on an empty table, which leaves the list empty.
		if (c.moveToFirst()) {
			do {
				items.add(new MenuItem(c));
			} while (c.moveToNext());
		}
		if (c != null) {
			c.close();
		}

		return items;
	}

	public static int deleteAll(Transaction transaction) {
		// A null where clause removes every row; the returned count is cast to int.
		return (int)transaction.delete(TABLE_NAME, null, null);
	}
	
	static class DbCreator {
		public void doCreate(SQLiteDatabase database) {
			StringBuilder sb = new StringBuilder();
			// process_id, config_id and label are declared not null, so the table rejects a row
			// where any of them is null.
			sb.append("create table ").append(TABLE_NAME).append(" (").append(_ID).append(" integer primary key autoincrement,\n   ")
			.append(COL_PROCESS_ID).append(" text not null,\n   ")
			.append(COL_CONFIG_ID).append(" text not null,\n   ")
			.append(COL_SUB_MENU).append(" text,\n   ")
			.append(COL_LABEL).append(" text not null)");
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
