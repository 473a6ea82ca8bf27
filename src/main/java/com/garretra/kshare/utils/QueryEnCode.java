/*
 * XORs each character of a string with a repeating key, then Base64-encodes the platform-default
 * bytes of the result.
 */
package com.garretra.kshare.utils;

import android.util.Base64;

public class QueryEnCode {
	public static final String XOR = "YOUR_XOR_KEY";
	public static final String XOR2 = "YOUR_XOR_KEY_2";
	public static String base64_encode_xor(String s, String xor)
	{
        char[] tmp = s.toCharArray();
        int len = tmp.length;
        int n = xor.length();
        int i = 0;
        // An empty key leaves the text as it is.
        while (i < len && n > 0)
        {
            // The key restarts at index 0 on each pass, so "abcde" with a three-character key
            // pairs with key characters 0, 1, 2, 0, 1.
            int j = 0;
            while (j < n && i < len)
            {
                tmp[i] = (char)(tmp[i] ^ xor.charAt(j));
                i++;
                j++;
            }
        }
        String result = "";
        if (tmp != null) {
            result = new String(tmp);
            // Base64.DEFAULT wraps long output into lines and ends it with a newline.
            result = android.util.Base64.encodeToString(result.getBytes(), android.util.Base64.DEFAULT);
        }
        return result ;
    }
}
