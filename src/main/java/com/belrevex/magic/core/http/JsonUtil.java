/*
 * Thin Gson helpers that create a new Gson for each call. Single objects go straight through Gson,
 * while fromJsonArray first splits the JSON array with org.json and converts each element's text
 * into cls on its own.
 */
package com.belrevex.magic.core.http;

import com.google.gson.Gson;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class JsonUtil<T> {

	public static <T> T fromJson2(String json, Class<T> cls) {
		Gson gson = new Gson();
		return gson.fromJson(json, cls);
	}
	
	public static String toJson2(Object object) {
		Gson gson = new Gson();
		return gson.toJson(object);
	}
	
	public static <T> ArrayList<T> fromJsonArray(String json, Class<T> cls)
			throws JSONException {
		Gson gson = new Gson();
		ArrayList<T> list = new ArrayList<T>();
		// Malformed array text throws JSONException here, before any element is converted.
		JSONArray array = new JSONArray(json);
		for (int i = 0; i < array.length(); i++) {
			String partMsg = array.getString(i);
			list.add((T) gson.fromJson(partMsg, cls));
		}
		return list;
	}

}
