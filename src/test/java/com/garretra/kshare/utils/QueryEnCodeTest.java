/*
 * Checks base64_encode_xor against a local XOR that repeats the key over the text, char i taking
 * key char i % key length, before Base64; applying the XOR twice gives the text back.
 */
package com.garretra.kshare.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import android.util.Base64;

public class QueryEnCodeTest {

	private static String xor(String s, String key) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			// With the 16-char text and the 3-char key, char 15 wraps round to key char 0.
			b.append((char) (s.charAt(i) ^ key.charAt(i % key.length())));
		}
		return b.toString();
	}

	@Test
	public void keyRepeatsOverTheTextBeforeBase64() {
		String text = "uid=42&token=abc";
		String encoded = QueryEnCode.base64_encode_xor(text, "k3y");
		String xored = new String(Base64.decode(encoded, Base64.DEFAULT));
		assertEquals(xor(text, "k3y"), xored);
		assertEquals("xor twice gives the text back", text, xor(xored, "k3y"));
	}

	@Test
	public void emptyTextGivesEmptyEncoding() {
		assertEquals("", QueryEnCode.base64_encode_xor("", QueryEnCode.XOR));
	}
}
