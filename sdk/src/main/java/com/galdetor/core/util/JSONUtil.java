/*
 * Null-tolerant wrappers around org.json's JSONObject. The getters fall back to a default or null
 * when the object is null, the key is absent or the value cannot be read as the asked type. The
 * putters create the object on demand. JSON errors are logged through Logger and not thrown, so
 * callers must check for null results. Bytes are parsed and serialized as UTF-8.
 */
package com.galdetor.core.util;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONUtil {
	
	public static int optInt(JSONObject json, String name, int defVal) {
		try {
			if (json != null && json.has(name)) {
				// A value that cannot be read as an int throws JSONException, which is logged, and
				// defVal is returned.
				return json.getInt(name);
			}
		} catch (JSONException e) {
			Logger.logException(e);
		}
		return defVal;
	}
	
	public static long optLong(JSONObject json, String name, long defVal) {
		try {
			if (json != null && json.has(name)) {
				return json.getLong(name);
			}
		} catch (JSONException e) {
			Logger.logException(e);
		}
		return defVal;
	}

	/**
	 * The result is boxed but never null, since defVal is primitive.
	 */
	public static Boolean optBoolean(JSONObject json, String name, boolean defVal) {
		try {
			if (json != null && json.has(name)) {
				return json.getBoolean(name);
			}
		} catch (JSONException e) {
			Logger.logException(e);
		}
		return defVal;
	}

	public static String toPrettyString(JSONObject json) {
		try {
			// Indents each nesting level by 2 spaces. A null json throws inside the try and gives
			// null.
			return json.toString(2);
		} catch (Exception e) {
			Logger.logException(e);
		}
		return null;
	}
	
	public static JSONArray optJSONArray(JSONObject json, String name) {
		try {
			if (json != null && json.has(name)) {
				return json.getJSONArray(name);
			}
		} catch (JSONException e) {
			Logger.logException(e);
		}
		return null;
	}

	/**
	 * With a null json and a non-null value, a new object is created and returned, so callers must
	 * use the return value. A null value leaves json as it was, even when json is null. Throwable
	 * is caught, so failures from put are only logged.
	 */
	public static JSONObject putObject(JSONObject json, String name, Object value) {

		try {
			if (value == null) {
				Logger.logWarning("JSONUtil", "putObject, value is null for name: " + name);
			} else {
				if (json == null) {
					json = new JSONObject();
				}

				json.put(name, value);
			}
		} catch (Throwable e) {
			Logger.logException(e);
		}
		return json;
	}
	
	/**
	 * Empty strings are skipped like nulls. The json argument is returned, not putObject's result,
	 * so a null json stays null even when a valid value is given.
	 */
	public static JSONObject putString(JSONObject json, String name, String value) {

		if (value == null || value.isEmpty()) {
			Logger.logWarning("JSONUtil", "put, value is invalid for name: " + name);
		} else {
			putObject(json, name, value);
		}
		return json;
	}

	public static JSONObject putInt(JSONObject json, String name, int value) {
		// Boxed to Integer, so putObject never sees null here; with a null json a new object is
		// returned.
		return putObject(json, name, value);
	}
	
	public static JSONObject putLong(JSONObject json, String name, long value) {
		return putObject(json, name, value);
	}

	public static JSONObject putBoolean(JSONObject json, String name, boolean value) {
		return putObject(json, name, value);
	}

	public static byte[] toBytes(JSONObject json) {

		byte[] result = null;
		try {
			result = json.toString().getBytes("UTF-8");
		} catch (Exception e) {
			Logger.logException(e);
		}
		return result;
	}

	/**
	 * Copies every top-level key of from into to, and from wins on clashes. For example, from
	 * {a:1,b:2} into {b:9,c:3} gives {b:2,c:3,a:1}. A null or empty from returns to unchanged,
	 * which may be null.
	 */
	public static JSONObject merge(JSONObject from, JSONObject to) {
		if (from != null && from.length() != 0) {
			if (to == null) {
				to = new JSONObject();
			}
	
			Iterator<String> iter = from.keys();
			while (iter.hasNext()) {
				String key = iter.next();
				try {
					to.put(key, from.get(key));
				} catch (JSONException e) {
					Logger.logException(e);
				}
			}
		}
		return to;
	}

	/**
	 * Malformed text, or text that is not a JSON object, is logged and gives null.
	 */
	public static JSONObject parseJson(byte[] bytes) {

		JSONObject json = null;
		if (bytes != null) {
			try {
				json = new JSONObject(new String(bytes, "UTF-8"));
			} catch (Exception e) {
				Logger.logException(e);
			}
		}
		return json;
	}
	public static JSONObject optJSONObject(JSONObject json, String name) {

		try {
			if (json != null && json.has(name)) {
				return json.getJSONObject(name);
			}

		} catch (JSONException e) {
			Logger.logException(e);
		}
		return null;
	}
	
	public static String optString(JSONObject json, String name) {

		try {
			if (json != null && json.has(name)) {
				return json.getString(name);
			}

		} catch (JSONException e) {
			Logger.logException(e);
		}
		return null;
	}

	/**
	 * Boxed, but never null.
	 */
	public static Boolean has(JSONObject json, String name) {
		return json != null && json.has(name);
	}
}
