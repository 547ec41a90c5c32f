/*
 * Converts an org.json tree into HashMaps and ArrayLists recursively. toMap and toList pass every
 * value through fromJson, which picks the conversion for that value.
 */
package com.fenlador.commons.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON to plain Java collections.
 */
public class JSONUtils {

	/**
	 * Every key of the object with its value; nested objects become maps, arrays become lists,
	 * JSON null becomes null.
	 */
	public static HashMap<String, Object> toMap(JSONObject object) throws JSONException {
		HashMap<String, Object> map = new HashMap<String, Object>();
		Iterator<String> keys = object.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			// The map does not keep the key order of the JSON text.
			map.put(key, fromJson(object.get(key)));
		}
		return map;
	}

	private static List<Object> toList(JSONArray array) throws JSONException {
		List<Object> list = new ArrayList<Object>();
		for (int i = 0; i < array.length(); i++) {
			list.add(fromJson(array.get(i)));
		}
		return list;
	}

	private static Object fromJson(Object json) throws JSONException {
		// JSONObject.NULL is a sentinel compared by identity; turning it into null lets the maps
		// and lists hold real nulls.
		if (json == JSONObject.NULL) {
			return null;
		} else if (json instanceof JSONObject) {
			return toMap((JSONObject) json);
		} else if (json instanceof JSONArray) {
			return toList((JSONArray) json);
		}
		// Strings, numbers and booleans are returned as org.json parsed them.
		return json;
	}
}
