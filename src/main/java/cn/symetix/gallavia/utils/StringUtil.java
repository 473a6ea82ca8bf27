/*
 * Two independent helpers. The first reads a JSON string without failing on nulls and treats a
 * JSON null like a missing key. The second counts characters that fall in the CJK ideograph, CJK
 * punctuation and half/full-width form blocks.
 */
package cn.symetix.gallavia.utils;

import org.json.JSONObject;

/**
 * 字符串工具.
 */
public class StringUtil {

	/**
	 * The string under key, or the fallback when the object is null, has no such key, or holds a
	 * JSON null there (which optString would turn into the text "null").
	 */
	public static String optStringFromJson(JSONObject json, String key, String fallback) {
		if (json == null || key == null || !json.has(key) || json.isNull(key)) {
			return fallback;
		}
		// A present non-null value of another type comes back as its text, e.g. the number 5 as
		// "5".
		return json.optString(key, fallback);
	}

	/**
	 * How many Chinese characters (CJK ideographs and CJK punctuation) the text holds; with
	 * length() it gives a length where a Chinese character counts twice.
	 */
	public static int getChineseCount(String text) {
		if (text == null) {
			return 0;
		}
		int count = 0;
		for (int i = 0; i < text.length(); i++) {
			// Each char is checked on its own. A character outside the BMP is two surrogate chars
			// in neither block, so it counts zero. For example, "ab中文。" counts 3.
			Character.UnicodeBlock block = Character.UnicodeBlock.of(text.charAt(i));
			if (block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS
					|| block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A
					|| block == Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS
					|| block == Character.UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION
					|| block == Character.UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS) {
				count++;
			}
		}
		return count;
	}
}
