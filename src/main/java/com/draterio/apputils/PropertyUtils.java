/*
 * Reads and writes single values in the app's default shared preferences, with one static getter
 * and one setter per value type. Every method first fills the shared prefs cache from the
 * application context if it is still empty, then reads or writes one key. All methods are
 * synchronized on the class, so they never race on that cache.
 */
package com.draterio.apputils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.preference.PreferenceManager;

public class PropertyUtils {

	/**
	 * Filled on the first call of any method, built from the application context rather than the
	 * caller's context, and kept for the life of the process.
	 */
	private static SharedPreferences prefs;
	
	private PropertyUtils() {
	
	}
	
	public static synchronized String get(Context context, String property, String defaultValue) {
		if (prefs == null) {
			prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		}
		
		return prefs.getString(property, defaultValue);		
	}
	
	public static synchronized boolean get(Context context, String property, boolean defaultValue) {
		if (prefs == null) {
			prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		}
		
		return prefs.getBoolean(property, defaultValue);		
	}
	
	public static synchronized long get(Context context, String property, long defaultValue) {
		if (prefs == null) {
			prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		}
		
		// Only this getter falls back to the default when the key holds a value of another type;
		// the other getters let the ClassCastException reach the caller.
		try {
			return prefs.getLong(property, defaultValue);
		} catch (ClassCastException e) {
			return defaultValue;
		}
	}
	
	public static synchronized int get(Context context, String property, int defaultValue) {
		if (prefs == null) {
			prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		}
		
		return prefs.getInt(property, defaultValue);		
	}
	
	public static synchronized void set(Context context, String property, String value) {
		if (prefs == null) {
			prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		}
		
		Editor editor = prefs.edit();
		editor.putString(property, value);
		// commit writes before returning, so the value is already stored when set returns; every
		// setter here does the same.
		editor.commit();
	}
	
	public static synchronized void set(Context context, String property, long value) {
		if (prefs == null) {
			prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		}
		
		Editor editor = prefs.edit();
		editor.putLong(property, value);
		editor.commit();
	}
	
	public static synchronized void set(Context context, String property, boolean value) {
		if (prefs == null) {
			prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		}
		
		Editor editor = prefs.edit();
		editor.putBoolean(property, value);
		editor.commit();
	}
	
	public static synchronized void set(Context context, String property, int value) {
		if (prefs == null) {
			prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		}
		
		Editor editor = prefs.edit();
		editor.putInt(property, value);
		editor.commit();
	}	
}
