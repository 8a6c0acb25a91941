package com.draterio.apputils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A cloud record contains parameters representing fields of web services entity types. 
 */
public final class CloudRecord {
			
	private ArrayList<CloudParameter> parameters = new ArrayList<CloudParameter>();
	
	
	/**
	 * Numeric, date and binary values are converted by TypeConverter before being stored.
	 */
	public void addParam(String name, double value) {
		addParam(name, TypeConverter.nativeDoubleToSerial(value));
	}
	
	public void addParam(String name, int value) {
		addParam(name, TypeConverter.nativeIntToSerial(value));
	}
	
	public void addParam(String name, Date value) {
		addParam(name, TypeConverter.nativeDateToSerial(value));
	}
	
	public void addParam(String name, byte[] value) {
		addParam(name, TypeConverter.nativeBinaryToSerial(value));
	}

	/**
	 * Replaces the entry indexOf reports as equal, keeping its position; which entries count as
	 * equal depends on CloudParameter.equals.
	 */
	private <T> void addOrSet(String name, T value) {
		CloudParameter param = new CloudParameter(name, value);
		int index = parameters.indexOf(param);
		if (index >= 0) {
			parameters.set(index, param);
		} else {
			parameters.add(param);
		}		
	}
	
	public void addParam(String name, String value) {
		addOrSet(name, value);
	}
	
	public void addObject(String name, Object value) {
		addOrSet(name, value);		
	}

	/**
	 * Returns a list of all parameters. Only needed if CloudRecord is used outside of a {@link IFSCloudClient}.
	 * 
	 * @return a list of all parameters
	 */
	public List<CloudParameter> getParameters() {
		// Returns the live list, so changes made by the caller affect this record.
		return parameters;
	}	
}
