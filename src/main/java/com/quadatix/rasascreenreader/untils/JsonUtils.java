/*
 * Reads typed fields from a Gson JsonObject, giving back the caller's default whenever the field
 * cannot be read. Every Read method runs the same check through isNotValidJson and, only if it
 * passes, converts the element with the matching Gson getAs call. That check treats a null or
 * empty object, a missing key and a JSON null value alike. So only a present, non-null value
 * reaches the conversion, where a value of the wrong shape is left to Gson's own handling.
 */
package com.quadatix.rasascreenreader.untils;

import com.google.gson.JsonArray;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.math.BigDecimal;
import java.math.BigInteger;

public class JsonUtils {

	public static BigDecimal ReadBigDecimal(JsonObject obj, String name, BigDecimal def) {
		if (isNotValidJson(obj, name)) { return def; }
		else { return obj.get(name).getAsBigDecimal(); }
	}

	public static BigInteger ReadBigInteger(JsonObject obj, String name, BigInteger def) {
		if (isNotValidJson(obj, name)) { return def; }
		else { return obj.get(name).getAsBigInteger(); }
	}
	
	public static boolean ReadBoolean(JsonObject obj, String name, boolean def) {
		if (isNotValidJson(obj, name)) { return def; }
		else { return obj.get(name).getAsBoolean(); }
	}
	
	public static int ReadByte(JsonObject obj, String name, Byte def) {
		if (isNotValidJson(obj, name)) { return def; }
		else { return obj.get(name).getAsByte(); }
	}
	
	public static Character ReadCharacter(JsonObject obj, String name, Character def) {
		if (isNotValidJson(obj, name)) { return def; }
		else { return obj.get(name).getAsCharacter(); }
	}	
	
	public static Double ReadDouble(JsonObject obj, String name, Double def) {
		if (isNotValidJson(obj, name)) { return def; }
		else { return obj.get(name).getAsDouble(); }
	}
	
	public static Float ReadFloat(JsonObject obj, String name, Float def) {
		if (isNotValidJson(obj, name)) { return def; }
		else { return obj.get(name).getAsFloat(); }
	}
	
	/**
	 * The default here is a primitive int, unlike most readers, whose boxed defaults may be null.
	 */
	public static int ReadInt(JsonObject obj, String name, int def) {
		if (isNotValidJson(obj, name)) { return def; }
		else { return obj.get(name).getAsInt(); }
	}
	
	public static JsonArray ReadJsonArray(JsonObject obj, String name, JsonArray def) {
		if (isNotValidJson(obj, name)) { return def; }
		else { return obj.get(name).getAsJsonArray(); }
	}	

	/**
	 * A field holding JSON null is caught by the check and yields def, so the Gson conversion is
	 * reached only for non-null values.
	 */
	public static JsonNull ReadJsonNull(JsonObject obj, String name, JsonNull def) {
		if (isNotValidJson(obj, name)) { return def; }
		else { return obj.get(name).getAsJsonNull(); }
	}	

	public static JsonObject ReadJsonObject(JsonObject obj, String name, JsonObject def) {
		if (isNotValidJson(obj, name)) { return def; }
		else { return obj.get(name).getAsJsonObject(); }
	}	
	
	public static JsonPrimitive ReadJsonPrimitive(JsonObject obj, String name, JsonPrimitive def) {
		if (isNotValidJson(obj, name)) { return def; }
		else { return obj.get(name).getAsJsonPrimitive(); }
	}	
	
	public static Long ReadLong(JsonObject obj, String name, Long def) {
		if (isNotValidJson(obj, name)) { return def; }
		else { return obj.get(name).getAsLong(); }
	}	

	public static Number ReadNumber(JsonObject obj, String name, Number def) {
		if (isNotValidJson(obj, name)) { return def; }
		else { return obj.get(name).getAsNumber(); }
	}	
	
	public static Short ReadShort(JsonObject obj, String name, Short def) {
		if (isNotValidJson(obj, name)) { return def; }
		else { return obj.get(name).getAsShort(); }
	}	
	
	/**
	 * A numeric or boolean primitive comes back as its text, so a field holding 5 returns "5".
	 */
	public static String ReadString(JsonObject obj, String name, String def) {
		if (isNotValidJson(obj, name)) { return def; }
		else { return obj.get(name).getAsString(); }
	}	

	/**
	 * Yields true when obj is null or empty, lacks the key, or holds a value that serializes to
	 * null; for {"a":null}, every reader returns its default for "a".
	 */
	private static boolean isNotValidJson(JsonObject obj, String name) {
		boolean notJson;			
		if (!isValidJson(obj)) { notJson = true; } else {
			if (!obj.has(name)) { notJson = true; }
			else {
				// String.valueOf calls the element's toString, which renders JSON, so a string
				// value keeps its quotes: the text "null" becomes "\"null\"" and is not taken as
				// missing.
				String json_value_test = String.valueOf(obj.get(name)).trim();
				notJson = json_value_test.equalsIgnoreCase("null");
			}
		}
		return notJson;
	}
	
	/**
	 * An object with no members counts as invalid, so for {} every reader returns its default
	 * before any key lookup.
	 */
	public static boolean isValidJson(JsonObject jsonData) {
		return jsonData != null && !jsonData.isEmpty();
	}	
	
}
