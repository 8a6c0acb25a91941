package com.draterio.scanit;

import com.draterio.apputils.PropertyUtils;

import java.lang.reflect.Field;

/**
 * Each Robolectric test gets a new application, but the library caches the preferences of the
 * first one in a static field; this drops that cache so a test starts as a fresh install.
 */
public final class Fresh {

	private Fresh() {
	}

	public static void install() {
		try {
			Field prefs = PropertyUtils.class.getDeclaredField("prefs");
			prefs.setAccessible(true);
			prefs.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
