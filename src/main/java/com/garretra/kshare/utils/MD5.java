/*
 * Hashes text with the platform MD5 digest and spells the 16 digest bytes as lower-case hex, in
 * one stateless static call.
 */
package com.garretra.kshare.utils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 摘要：md5sum gives the 32-character lower-case hex digest of the UTF-8 bytes of a string,
 * e.g. md5sum("") is "d41d8cd98f00b204e9800998ecf8427e". A null string is hashed as "".
 */
public class MD5 {

	private static final char[] HEX = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a',
			'b', 'c', 'd', 'e', 'f' };

	public static String md5sum(String str) {
		if (str == null) {
			str = "";
		}
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			byte[] bytes = digest.digest(str.getBytes("UTF-8"));
			char[] out = new char[bytes.length * 2];
			for (int i = 0; i < bytes.length; i++) {
				// Each byte becomes two digits, high nibble first; the & 0x0f masks off sign
				// extension, so byte -1 (0xff) gives 15 and 15, written "ff".
				out[i * 2] = HEX[(bytes[i] >> 4) & 0x0f];
				out[i * 2 + 1] = HEX[bytes[i] & 0x0f];
			}
			return new String(out);
		} catch (NoSuchAlgorithmException e) {
			// MD5 and UTF-8 must be present on every Java platform, so this is reached only on a
			// broken runtime.
			throw new IllegalStateException(e);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
