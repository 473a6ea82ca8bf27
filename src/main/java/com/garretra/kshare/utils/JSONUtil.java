/*
 * Converts an org.json array into a plain Java list through one stateless static method that walks
 * the indices in order.
 */
package com.garretra.kshare.utils;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.List;

public class JSONUtil {

	/**
	 * The array's elements in order, as org.json holds them (JSONObject, JSONArray, String,
	 * Number, Boolean or JSONObject.NULL). A null array gives an empty list; the list is a new,
	 * changeable copy.
	 */
	public static List<Object> toList(JSONArray array) {
		List<Object> list = new ArrayList<Object>();
		if (array != null) {
			for (int i = 0; i < array.length(); i++) {
				// opt returns the element at an index in range without throwing, so every position
				// yields exactly one entry.
				list.add(array.opt(i));
			}
		}
		return list;
	}
}
