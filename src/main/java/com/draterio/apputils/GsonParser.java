/*
 * Builds Gson instances that write nulls and map Java field names to upper camel case, so orderNo
 * becomes "OrderNo". Dates use the "/Date(ms)/" string form, and byte arrays go through
 * TypeConverter. The variants differ only in field exclusion: receive (the default), send, and
 * parse-as-is with no annotation-based exclusion.
 */
package com.draterio.apputils;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class GsonParser {
	
	/**
	 * Matches either the "/Date(" prefix or the ")/" suffix so both can be stripped in one
	 * replaceAll.
	 */
	private static final String DATE_REGEXP = "\\/Date\\(|\\)\\/"; 

	private static Pattern datePattern = Pattern.compile(DATE_REGEXP);
	
	public static Gson createGsonParser() {
		return createGsonParser(false);		
	}	
		
	public static Gson createGsonParserAndParseAsItIs() {
		return createGsonParser(false, true);		
	}

	public static Gson createGsonParser(boolean isSend) {
		return createGsonParser(isSend, false);		
	}	
	
	private static Gson createGsonParser(boolean isSend, boolean parseAsItIs) {
		GsonBuilder b = new GsonBuilder();
		
		b.serializeNulls();
		b.setFieldNamingPolicy(FieldNamingPolicy.UPPER_CAMEL_CASE);
		
		b.registerTypeAdapter(Date.class, new JsonSerializer<Date>() {
			public JsonElement serialize(Date src, Type typeOfSrc, JsonSerializationContext context) {
				String s = Long.toString(src.getTime());
				return new JsonPrimitive("/Date(" + s + ")/");
			}
		});
		
		b.registerTypeAdapter(Date.class, new JsonDeserializer<Date>() {
			
			@Override
			public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
				JsonPrimitive jsonPrimitive = json.getAsJsonPrimitive();
				String s = jsonPrimitive.getAsString();
				Matcher matcher = datePattern.matcher(s);
				// "/Date(1500)/" becomes "1500" and then 1500 ms since the epoch; a leftover such
				// as a "+0100" suffix makes Long.valueOf throw NumberFormatException.
				long ms = Long.valueOf(matcher.replaceAll(""));
				return new Date(ms);
			}
		});
		
		b.registerTypeAdapter(byte[].class, new JsonSerializer<byte[]>() {

			@Override
			public JsonElement serialize(byte[] src, Type typeOfSrc, JsonSerializationContext context) {
				return new JsonPrimitive(TypeConverter.nativeBinaryToSerial(src));				
			}
			
		});		
		
		if (parseAsItIs) {
			// With no strategies added, Gson's own default exclusions still apply, but annotated
			// and final fields are no longer skipped.
			b.setExclusionStrategies();
		} else {
			b.setExclusionStrategies(new CloudResourceExclusionStrategy(isSend));	
		}		
				
		return b.create();
	}
}
