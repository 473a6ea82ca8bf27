/*
 * Holds the set of characters allowed in a password and a UTF-8 round trip for text.
 */
package cn.symetix.gallavia.utils;

import java.io.UnsupportedEncodingException;

/**
 * 文本工具.
 */
public class TextUtil {

	/**
	 * Characters a password may hold: letters, digits and these signs. Anything else typed into a
	 * password field is taken out again.
	 */
	public static final String editAbleString = "abcdefghijklmnopqrstuvwxyz"
			+ "ABCDEFGHIJKLMNOPQRSTUVWXYZ"
			+ "0123456789"
			+ "_-.@!#$%^&*+=";

	/**
	 * The text as it comes back from UTF-8: characters UTF-8 cannot carry (a lone half of a
	 * surrogate pair) become '?', so the text can be sent and stored safely.
	 */
	public static String getUTF8String(String text) {
		if (text == null) {
			return null;
		}
		try {
			// UTF-8 is a charset every Java platform must support, so the catch that returns the
			// text unchanged does not run in practice.
			return new String(text.getBytes("UTF-8"), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return text;
		}
	}
}
