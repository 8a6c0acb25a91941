/*
 * Data record for one line of a data capture session exchanged with the cloud. Constants name the
 * actions a line can offer, the data types a value can have and the upper-case casing. The fields
 * carry the session keys, the item's value, default and description, info and error text, and
 * several flags, all held as strings. previousItems nests further lines of the same type. toString
 * joins the description and the value.
 */
package com.draterio.scanit.cloud;

import com.draterio.apputils.CloudResource;

import java.util.List;

public class DataCaptureLine extends CloudResource{
	
	public static final String ACTION_NEXT = "NEXT";
	public static final String ACTION_SAVE = "SAVE";
	public static final String ACTION_REMOVE = "REMOVE";
	public static final String ACTION_LOV = "LOV";
	public static final String ACTION_UNDO = "UNDO";
		
	/**
	 * Names of the data types that dataType may hold.
	 */
	public static final String DATE = "DATE";
	public static final String TIME = "TIME";
	public static final String DATETIME = "DATETIME";
	public static final String NUMBER = "NUMBER";
	public static final String STRING = "STRING";
	public static final String URI = "URI";
	public static final String TEXT = "TEXT";
	public static final String EMAIL = "EMAIL";
	public static final String SIGNATURE = "SIGNATURE";
	
	public static final String UPPERCASE = "UPPER";
	
	/**
	 * Holds one of the type names above; the code here does not check it.
	 */
	public String dataType;
	public String dataCasing;

	public int sessionId;
	public int sessionLineNo;
	public String objid;
	public String objversion;
	
	public String configId;
	public String processId;
	public String processName;
	public String dataItemValue;
	public String dataItemDescription;
	public String dataItemDefault;
	public String info;
	public String error;
	public String site;
	public String actions;						/* SAVE, NEXT, REMOVE, LOV, UNDO */
	public String lovEnabled;
	public String lovForced;
	public String cameraEnabled;
	public String sessionCompleted;
	public String success;
	public String returnToMenu;

	public List<DataCaptureLine> previousItems;
	
	// The LOV search statement
	public String lovSearchStatement;
	
	/**
	 * Returns "description - value"; a null field prints as "null", so description "Qty" with no
	 * value gives "Qty - null".
	 */
	public String toString() {
		return dataItemDescription + " - " + dataItemValue; 
	} 	
}
