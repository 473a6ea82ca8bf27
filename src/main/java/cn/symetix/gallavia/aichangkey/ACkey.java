/*
 * Signs request query strings and decodes or encodes text and byte payloads through a native
 * library that is loaded when the class is first initialized. The Java methods prepare the input
 * around the native calls, by appending timestamps or converting Base64 and bytes, and then
 * post-process the result. For signing, a timestamp is appended to the query, that string is
 * signed, and the signature is appended as reqsign.
 */
package cn.symetix.gallavia.aichangkey;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;

import com.garretra.kshare.utils.ULog;

public class ACkey {

	static final String TAG = "ACkey";
	static {
		try {
			System.loadLibrary("ackey");
		} catch (Exception e) {
			e.printStackTrace();
		}catch (ExceptionInInitializerError e) {
			e.printStackTrace();
		}
	}

	public static native void initAckey(Context context);

	public static String encode(String ackstr) {
		// The timestamp is in milliseconds here, unlike httpencode, which uses seconds; for
		// example, "a=1" at 1000 becomes "a=1&timestamp=1000&reqsign=" followed by the signature.
		long timestamp = System.currentTimeMillis();
		String orgstr = String.format("%s&timestamp=%d", ackstr, timestamp);
		long l = httpSign(orgstr);
		String ret = String.format("%s&reqsign=%d", orgstr, l);
		return ret;
	}
	
	public static String httpencode(Uri uri) {
		// Dividing by 1000 gives whole seconds.
		long timestamp = System.currentTimeMillis() / 1000;
		String ret = uri.toString();
		String query = uri.getEncodedQuery();

		// A URI with no query is returned unchanged, with no timestamp and no signature.
		if (!TextUtils.isEmpty(query)) {
			String s = String.format("%s&timestamp=%d", query, timestamp);
			long hs = httpSign(s);
			ULog.d(TAG, "s: " + s + "; httpsign: " + hs);
			// The signature is computed over the query plus timestamp alone, but the timestamp and
			// signature are appended to the full URI string.
			ret = String.format("%s&timestamp=%d&reqsign=%d", uri.toString(),
					timestamp, hs);
			ULog.d(TAG, "ret: " + ret);
		}
		return ret;
	}

	public static long testHttpEncode(String query) {
		long hs = httpSign(query);
		ULog.e("testHttpEncode", "sign: " + hs + "; query: " + query);
		return hs;
	}

	public static String decodeurl(String src) {
		// The input is Base64 text, decoded to bytes before the native call.
		byte[] encode = Base64.decode(src, Base64.DEFAULT);
		String decodestr = urldecode(encode);
		return decodestr;
	}

	public static String decoderes(byte[] encode) {
		String decodestr = bytedecode(encode);
		return decodestr;
	}

	public static byte[] encoderes(String decode) {
		byte[] decodestr = byteencode(decode.getBytes());
		return decodestr;
	}
	
	public static native String bytedecode(byte[] src);
	public static native byte[] decodebyte(byte[] src);
	public static native byte[] byteencode(byte[] src);

	private static native String getSign(String time, String message);

	public static native String urldecode(byte[] src);

	private static native String strdecode(byte[] src, byte[] iv);

	private static native long httpSign(String e);

	// The first 22 characters are the base64 IV; the decoded text ends with a 32-character trailer.
	public static String decodestr(String encode) {
		String ivstr = encode.substring(0, 22) + "==";
		byte[] ivv4 = Base64.decode(ivstr, Base64.DEFAULT);
		byte[] input = Base64.decode(encode.substring(22), Base64.DEFAULT);
		String decodestr = strdecode(input, ivv4);
		int len = decodestr.length();
		// If the decoded text is shorter than the trailer, the original encoded input is returned
		// instead.
		if (len >= 32) {
			return decodestr.substring(0, len - 32);
		}
		return encode;
	}

	/**
	 * This does the same decoding as decodestr but keeps the trailer.
	 */
	public static String testDecodeString(String encode) {
		String ivstr = encode.substring(0, 22) + "==";
		byte[] ivv4 = Base64.decode(ivstr, Base64.DEFAULT);
		byte[] input = Base64.decode(encode.substring(22), Base64.DEFAULT);
		String decodestr = strdecode(input, ivv4);
		return decodestr;
	}

}
