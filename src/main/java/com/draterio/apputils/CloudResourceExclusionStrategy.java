/*
 * Decides which fields Gson leaves out: static and final fields always,
 * CloudResourceExcludeClassMember fields in both directions, and
 * CloudResourceExcludeClassMemberOnSend fields only when serializing for sending.
 */
package com.draterio.apputils;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;

import java.lang.reflect.Modifier;

public class CloudResourceExclusionStrategy implements ExclusionStrategy {
	
	boolean isSend;
	
	public CloudResourceExclusionStrategy(boolean isSend) {
		this.isSend = isSend;
	}

	@Override
	public boolean shouldSkipField(FieldAttributes f) {
		if (f.hasModifier(Modifier.STATIC)) {
			return true;
		}
		if (f.hasModifier(Modifier.FINAL)) {
			return true;
		}
	
		if (isSend) {
			return f.getAnnotation(CloudResourceExcludeClassMember.class) != null || 
					f.getAnnotation(CloudResourceExcludeClassMemberOnSend.class) != null;			
		} else {
			return f.getAnnotation(CloudResourceExcludeClassMember.class) != null;
		}
	}

	@Override
	public boolean shouldSkipClass(Class<?> clazz) {
		// No type is excluded as a whole; all filtering is per field.
		return false;
	}	
}
