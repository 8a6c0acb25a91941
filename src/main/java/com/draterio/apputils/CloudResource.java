/*
 * Turns an entity's fields into a CloudRecord by reflection and keeps an optional CloudError for
 * callers to inspect.
 */
package com.draterio.apputils;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * An entity of a type representing web service operations can extend this class. It is convenient
 * for storing errors returned from List, Read and Action methods as well as providing a method for
 * converting the current state of this entity to a CloudRecord.
 *
 */
public class CloudResource extends CloudRequestRecord {
			
	private CloudError cloudError;
	
	public boolean hasError() {
		return (cloudError != null);
	}
	
	public CloudError getError() {
		return cloudError;
	}

	public CloudRecord toCloudRecord() {
		
		Class<?> instanceClass = this.getClass();
		CloudRecord cloudRecord = new CloudRecord();		
		// Holds the runtime class's own fields first, then each superclass's fields, up to Object.
		List<Field> fields = getInheritedFields(instanceClass);
		
		for (Field field : fields) {			
			if (Modifier.isStatic(field.getModifiers()) || 
				field.isAnnotationPresent(CloudResourceExcludeClassMember.class) ||
				field.isAnnotationPresent(CloudResourceExcludeClassMemberOnSend.class)) {				
				continue;
			}
			try {
				// The parameter name is the capitalized field name, and the value comes from the
				// matching public getter. For example, field orderNo is read through getOrderNo()
				// and sent as "OrderNo".
				String getterName = capitalizeFirstChar(field.getName());
				Method m = instanceClass.getMethod("get" + getterName);
				// A field with no public getter of this exact name is skipped silently through the
				// empty catches, as is any getter that throws. cloudError is skipped this way,
				// since its getter is getError.
				Object value = m.invoke(this);
				if (field.getType() == String.class) {					
					cloudRecord.addParam(getterName, (String) value);
				} else if (field.getType() == Date.class) {
					cloudRecord.addParam(getterName, (Date) value);
				} else if (field.getType() == Integer.TYPE) {					
					// For an int field, invoke returns a boxed Integer, which unboxes into the int
					// overload. Double fields take the same route.
					cloudRecord.addParam(getterName, (Integer)value);
				} else if (field.getType() == byte[].class) {
					cloudRecord.addParam(getterName, (byte[])value);
				} else if (field.getType() == Double.TYPE) {
					cloudRecord.addParam(getterName, (Double)value);
				} else {
					//nested object or enum
					cloudRecord.addObject(getterName, value);					
				}
			} catch (IllegalArgumentException e) {		
			} catch (IllegalAccessException e) {				
			} catch (SecurityException e) {				
			} catch (NoSuchMethodException e) {				
			} catch (InvocationTargetException e) {	
			}
		}
		return cloudRecord;
	}

	private static List<Field> getInheritedFields(Class<?> cls) {
	    List<Field> list = new ArrayList<Field>();
	    while (cls != null) {
	    	Field[] fieldList = cls.getDeclaredFields();
	    	list.addAll(Arrays.asList(fieldList));
	        cls = cls.getSuperclass();
	    }
	    return list;
	}
	
	private String capitalizeFirstChar(String name) {
		char firstChar = name.charAt(0);
		return Character.toUpperCase(firstChar) + name.substring(1);
	}	
}
