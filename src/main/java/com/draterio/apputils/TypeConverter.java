package com.draterio.apputils;

import java.util.Base64;
import java.util.Date;

/**
 * Converts native values to the text form the cloud expects: numbers locale-free, dates as
 * /Date(ms)/ (the form GsonParser reads) and binary data as Base64.
 */
public final class TypeConverter {

	private TypeConverter() {
	}

	public static String nativeDoubleToSerial(double value) {
		return Double.toString(value);
	}

	public static String nativeIntToSerial(int value) {
		return Integer.toString(value);
	}

	public static String nativeDateToSerial(Date value) {
		return value == null ? null : "/Date(" + value.getTime() + ")/";
	}

	public static String nativeBinaryToSerial(byte[] value) {
		return value == null ? null : Base64.getEncoder().encodeToString(value);
	}
}
