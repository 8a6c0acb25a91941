/*
 * Runs a local demo of the scanning flow: it reads menu entries, process steps and allowed values
 * from the app database and writes scanned values to scanned_items_tab. All state is static and
 * shared. getMenu must run first because it stores the context that every later query uses.
 * initiateProcess then builds the step list and its iterator, and save, undo and lov act on the
 * step held in currentItem. Stepping moves one ListIterator back and forth, and passing the last
 * step starts a new session over the same steps.
 */
package com.draterio.scanit.tryme;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

import com.draterio.apputils.db.DbHelper;
import com.draterio.apputils.db.Transaction;
import com.draterio.scanit.cloud.DataCaptureLine;
import com.draterio.scanit.cloud.ProcessMenu;
import com.draterio.scanit.storage.DataItem;
import com.draterio.scanit.storage.DataItemDetail;
import com.draterio.scanit.storage.DataItemValue;
import com.draterio.scanit.storage.MenuItem;
import com.draterio.scanit.storage.ProcessConfiguration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;

public class TryMeUtil {

	public final static int TRYME_ACTION_START = 1;
	public final static int TRYME_ACTION_SAVE = 2;
	public final static int TRYME_ACTION_UNDO = 3;
	public final static int TRYME_ACTION_NEXT = 4;
	private static final String TRYME_SITE = "ACME";

	/**
	 * Set only by getMenu, and every database call below reads it, so it stays null until a menu
	 * has been loaded.
	 */
	private static Context context;
	/**
	 * Groups saved rows per run. It goes up at each initiateProcess and again each time the last
	 * step is passed, so rows of earlier runs are no longer shown or undone. Starting from 0, the
	 * first run uses 1 and its repeat uses 2.
	 */
	private static int sessionId = 0;
	private static ArrayList<DataCaptureLine> processItems;
	private static DataCaptureLine currentItem;
	private static ListIterator<DataCaptureLine> itemIterator;
	
	private TryMeUtil() {}
	
	public static ProcessMenu getMenu(Context context) {
		TryMeUtil.context = context;
		
		ProcessMenu processMenu = new ProcessMenu();
		processMenu.site = TRYME_SITE;
		processMenu.items = new ArrayList<>();
		
		List<MenuItem> menuItems = MenuItem.getAllAsList(TryMeUtil.context);
		
		for (MenuItem menuItem : menuItems) {			
			HashMap<String, String> map = new HashMap<String, String>();
			
			map.put("PROCESS_ID", menuItem.getProcessId());
			map.put("CONFIG_ID", menuItem.getConfigId());
			map.put("LABEL", menuItem.getLabel());
			// Map values are strings, so the flag is stored as "true" or "false".
			map.put("SUB_MENU", Boolean.toString(menuItem.isSubMenu()));
			
			processMenu.items.add(map);
		}	
		
		return processMenu;
	}
	
	/**
	 * Builds one line per configured step, in the order ProcessConfiguration returns them, each
	 * with its own empty history. It then returns the first step through getNextItem.
	 */
	public static DataCaptureLine initiateProcess(String processId) {
		sessionId++;
		
		processItems = new ArrayList<DataCaptureLine>();
		
		List<ProcessConfiguration> processConfigs = 
			ProcessConfiguration.getAllAsList(context, processId);
		
        for (ProcessConfiguration processConfig : processConfigs) {
        	DataItem dataItem = DataItem.getByParam(context, "item_id", processConfig.getItemId());

        	DataCaptureLine dc = new DataCaptureLine();
        	dc.dataItemDescription = dataItem.getDescription();
        	dc.dataType =  dataItem.getDataType();
        	dc.dataCasing = dataItem.upperCase() ? DataCaptureLine.UPPERCASE : null;
        	dc.sessionId = sessionId;
        	dc.processId = processId;
        	dc.previousItems = new ArrayList<DataCaptureLine>();
        	dc.actions = processConfig.getItemActions();
        	dc.objid = dataItem.getItemId();
        	
        	processItems.add(dc);
        }
        
        // A fresh iterator over the new list, so getNextItem starts from its first element.
        itemIterator = processItems.listIterator();
        return getNextItem(); 
	}

	/**
	 * Validation checks the value against currentItem, while the row is written from the fields of
	 * the passed line. The two refer to the same step only when callers pass back the line they
	 * were last given. On success the history is reloaded for the next step. On either failure the
	 * step stays put and only its error text is set.
	 */
	public static DataCaptureLine save(DataCaptureLine dataCaptureLine, String value) {
		if (validateItemValue(value)){ 
	        if (saveScannedItem(dataCaptureLine, value)) {
	        	currentItem = getNextItem();
	        	currentItem.previousItems = getPreviousItems(currentItem.processId, 
	        			currentItem.sessionId);
	        }		
	        else {
	        	currentItem.error = String.format("Could not save %s", currentItem.dataItemDescription);
	        }
		} 
		else {
			currentItem.error = String.format("%s does not exist for %s", value, currentItem.dataItemDescription);
		}
		
        return currentItem;
	}

	/**
	 * Steps back one line and removes every row of that step's item saved in the current session,
	 * so the step can be scanned again. On the first step it stays there and deletes that step's
	 * rows.
	 */
	public static DataCaptureLine undo () {
		currentItem = getPreviousItem();
		
		if (deleteScannedItem())  {
        	currentItem.previousItems = getPreviousItems(currentItem.processId, 
        			currentItem.sessionId);
		}
        else {
        	currentItem.error = String.format("Could not delete %s", currentItem.dataItemDescription);
        }
		
        return currentItem;
	}

	/**
	 * Lists the stored values for the current step's item, read from data_item_value_tab.
	 */
	public static DataCaptureLine[] lov() {
		return getDataItemValues(currentItem.objid);
	}
	
	private static DataCaptureLine getPreviousItem(){
		if (itemIterator.hasPrevious()) {
        	DataCaptureLine previousItem = currentItem;
        	currentItem = itemIterator.previous();         
        	
            // A ListIterator's previous() right after next() returns that same element again, so
            // one more step is needed to reach the item before it.
            // On the first item there is none before it, and the undo stays on the first item.
            if (previousItem != null && previousItem.equals(currentItem) && itemIterator.hasPrevious()) {
            	currentItem = itemIterator.previous();        
            }
        }           
		
		currentItem.error = null;
        currentItem.success = null;
		return currentItem;
	}
	
	/**
	 * Reads this session's rows newest first. For each row, the details keyed by its scanned value
	 * are added before the row's own line. So for rows X (newest) then Y, the list reads the
	 * details of X, then X, then the details of Y, then Y.
	 */
	private static List<DataCaptureLine> getPreviousItems(String processId, int sessionId) {
		List<DataCaptureLine> previousItems = new ArrayList<DataCaptureLine>();

    	String[] columns = { "data_item_id", "process_id", "session_id", "value"};
    	String selection = "process_id = ? AND session_id = ?";
    	String[] selectionArgs = { processId, String.valueOf(sessionId) };
    	String orderBy = "_id desc";

		Cursor c = DbHelper.query(context, "scanned_items_tab", columns, 
				selection, selectionArgs, orderBy);

		if (c.moveToFirst()) {
			do {
				DataCaptureLine previousItem = new DataCaptureLine();
				
				previousItem.dataItemDescription = DataItem.getByParam(context, "item_id", 
						c.getString(c.getColumnIndex("data_item_id")))
						.getDescription();
				
				previousItem.dataItemValue = 
					c.getString(c.getColumnIndex("value"));
				
				List<DataItemDetail> details = DataItemDetail.getByParamAsList(
						context, "data_item_id", previousItem.dataItemValue);
				
				for (DataItemDetail detail : details) {
					DataCaptureLine previousDetail = new DataCaptureLine();
					previousDetail.dataItemDescription = detail.getDescription();
					previousDetail.dataItemValue = detail.getValue();
					previousItems.add(previousDetail);
				}
				
				previousItems.add(previousItem);
			} while (c.moveToNext());
		}		
		            
	    if (c != null) c.close();
	    
		return previousItems;    	
	}
	
	private static DataCaptureLine getNextItem(){
		if (itemIterator.hasNext()) {
        	DataCaptureLine previousItem = currentItem;
        	currentItem = itemIterator.next();         
        	
            // After getPreviousItem the iterator's cursor sits before the current item, so next()
            // returns that same item again and one more step is needed.
            if (previousItem != null && previousItem.equals(currentItem)) {
            	currentItem = itemIterator.next();        
            }    
            
            currentItem.error = null;
            currentItem.success = null;
        }
        else {
        	// Past the last step the run is complete. A new session begins, every line is
        	// restamped with it and the iterator restarts. The first step is returned carrying the
        	// completion message instead of an error.
        	sessionId++;
        	
        	for (DataCaptureLine line : processItems) {
        		line.sessionId = sessionId;
        	}
        	       	
            itemIterator = processItems.listIterator();    			
			
			currentItem = itemIterator.next();
          	currentItem.error = null;
            currentItem.success = null;			
			
			currentItem.success = "Process Completed!";
        }            
        
		return currentItem;
	}
	
	/**
	 * Inserts one row in its own transaction. A SQLException rolls it back and yields false; any
	 * other exception propagates to the caller.
	 */
	private static boolean saveScannedItem(DataCaptureLine dataCaptureLine, String value) {
		boolean result = false;
		Transaction transaction = DbHelper.createTransaction(context);
		
		try {
			transaction.begin();    		
        	ContentValues values = new ContentValues(4); // 4 num of columns
        	values.put("data_item_id", dataCaptureLine.objid);
        	values.put("process_id", dataCaptureLine.processId);
        	values.put("session_id", dataCaptureLine.sessionId);
        	values.put("value", value);
        	transaction.insert("scanned_items_tab", values);
			transaction.commit();
			result = true;
		} catch (SQLException e) {
            if (transaction.isActive()) { transaction.rollback(); }
        } 
		
		return result;		
	}
	
	private static boolean deleteScannedItem() {
		boolean result = false;
		Transaction transaction = DbHelper.createTransaction(context);		
		
		try {
			transaction.begin();
	 		
	 		// Matches on item, process and session, so all rows of that item in this session are
	 		// deleted, not only the newest.
	 		String whereClause = "data_item_id = ? AND process_id = ? AND session_id = ?";
	 		String[] whereArgs = new String[] { currentItem.objid, currentItem.processId, 
	 				String.valueOf(currentItem.sessionId) };
	 		
	 		transaction.delete("scanned_items_tab", whereClause, whereArgs);
	    	  		
	        transaction.commit();
	        result = true;
	    } catch (SQLException e) {
	        if (transaction.isActive()) { transaction.rollback(); }
	    }
		
		return result;
	}
	
	/**
	 * Returns the rows whose type column equals the given item id; an item with none gives an
	 * empty array.
	 */
	private static DataCaptureLine[] getDataItemValues(String objId) {
		ArrayList<DataCaptureLine> dataItemValues = new ArrayList<DataCaptureLine>();

    	String[] columns = { "type", "value", "description" };
    	String selection = "type = ?";
    	String[] selectionArgs = { objId };

		Cursor c = DbHelper.query(context, "data_item_value_tab", columns, 
				selection, selectionArgs);

		if (c.moveToFirst()) {
			do {
				DataCaptureLine dataItemValue = new DataCaptureLine();
				dataItemValue.dataItemValue = 
					c.getString(c.getColumnIndex("description"));
				
				dataItemValue.dataItemDescription =
					c.getString(c.getColumnIndex("value"));
				dataItemValues.add(dataItemValue);
			} while (c.moveToNext());
		}		
		            
	    if (c != null) c.close();
	    
		return dataItemValues.toArray(new DataCaptureLine[dataItemValues.size()]);
	}
	
	/**
	 * Number, date and datetime types only need a non-empty value; any other type must match a
	 * value stored for the current item.
	 */
	private static boolean validateItemValue(String value) {
		if (currentItem.dataType.equals("NUMBER") || currentItem.dataType.equals("DATE") 
				|| currentItem.dataType.equals("DATETIME")) {
			
			return (value.length() != 0);
		}		
		else {
			return DataItemValue.exists(context, currentItem.objid, value);
		}
		
	}
}
