package com.draterio.scanit.storage;

import android.content.Context;
import android.database.SQLException;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;
import com.draterio.apputils.GsonParser;
import com.draterio.apputils.db.DbHelper;
import com.draterio.apputils.db.Transaction;
import com.draterio.scanit.R;

import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Helper class that inserts items from the tryme assets folder to database.  
 *
 */
public final class TryMeDataCreator {
	/**
	 * Only static use.
	 */
	private TryMeDataCreator() {}
	
	/**
	 * Helper method used to fill the database with tryme data. Deletes the previous database rows and inserts and commits the new ones.
	 * Rolls back the transaction if errors occurs. Source of the data resides in the tryme assets folder as json files.
	 * 
	 * @param context to provide assets manager and database access
	 * @return true if data created, false if errors occured
	 */
	public static boolean createTryMeData(Context context) {
		Gson gson = GsonParser.createGsonParser();
		boolean retVal = false;
		MenuItem[] menuItems;
		DataItem[] items;
		ProcessConfiguration[] configItems;
		DataItemValue[] values;
		DataItemDetail[] details;

		// All five files are parsed before the database is touched, so a missing or malformed file
		// leaves the existing rows as they were.
		try {
			menuItems = gson.fromJson(new InputStreamReader(context.getAssets().open("tryme/menuitem.txt")), MenuItem[].class);
			items = gson.fromJson(new InputStreamReader(context.getAssets().open("tryme/dataitem.txt")), DataItem[].class);
			configItems = gson.fromJson(new InputStreamReader(context.getAssets().open("tryme/processconfiguration.txt")), ProcessConfiguration[].class);
			values = gson.fromJson(new InputStreamReader(context.getAssets().open("tryme/dataitemvalue.txt")), DataItemValue[].class);
			details = gson.fromJson(new InputStreamReader(context.getAssets().open("tryme/dataitemdetail.txt")), DataItemDetail[].class);
		} catch (JsonSyntaxException e) {
			Toast.makeText(context, R.string.tryme_creator_syntax_error, Toast.LENGTH_LONG).show();
			e.printStackTrace();
			return false;
		} catch (JsonIOException e) {
			Toast.makeText(context, R.string.tryme_creator_json_io_error, Toast.LENGTH_LONG).show();
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			Toast.makeText(context, R.string.tryme_creator_general_io_error, Toast.LENGTH_LONG).show();
			e.printStackTrace();
			return false;
		}
		
		Transaction transaction = DbHelper.createTransaction(context);
		
		try {
			// Deletes and inserts share one transaction, so a failure keeps the old data.
			transaction.begin();
			
			// Every table is emptied, including scanned items, which the tryme files do not
			// refill.
			MenuItem.deleteAll(transaction);
			DataItem.deleteAll(transaction);
			ProcessConfiguration.deleteAll(transaction);
			ScannedItem.deleteAll(transaction);
			DataItemValue.deleteAll(transaction);
			DataItemDetail.deleteAll(transaction);
			
			for (ProcessConfiguration item : configItems) { item.save(transaction); }
			
			for (DataItem item : items) { item.save(transaction); }
			
			for (MenuItem item : menuItems) { item.save(transaction); }
			
			for (DataItemValue item : values) { item.save(transaction); }
			
			for (DataItemDetail item : details) { item.save(transaction); }
			
			transaction.commit();
			retVal = true;
		} catch (SQLException e) {
			// Rolls back only a transaction that is still open. The method then returns false
			// without rethrowing.
			if (transaction.isActive()) {
				transaction.rollback();
				Toast.makeText(context, R.string.tryme_creator_db_error, Toast.LENGTH_LONG).show();
			}
		}

		return retVal;
	}
}
