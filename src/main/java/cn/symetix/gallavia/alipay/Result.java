/*
 * Parses the payment SDK's result string into three public fields, looking each key up on its own.
 * The constructor leaves all three null for a null or empty string, and a key missing from the
 * string leaves its field null. getValue finds where a key's braces open and uses isKeyStart to
 * tell a real next key from braces and semicolons inside a value.
 */
package cn.symetix.gallavia.alipay;

import android.text.TextUtils;

/**
 * The string the payment SDK's PayTask.pay returns, taken apart. It is made of key={value} parts
 * joined by ';', for example resultStatus={9000};memo={};result={...}. resultStatus "9000" is a
 * payment made, "8000" one still being confirmed, anything else a failure or a cancel.
 */
public class Result {

	public String resultStatus;
	public String memo;
	public String result;

	public Result(String rawResult) {
		if (TextUtils.isEmpty(rawResult)) {
			return;
		}
		resultStatus = getValue(rawResult, "resultStatus");
		memo = getValue(rawResult, "memo");
		result = getValue(rawResult, "result");
	}

	/**
	 * The text between the braces after key=, or null when the key is absent. The value may itself
	 * hold ';' and braces: it ends at the "}" that comes before the next ";key={" or at the last
	 * "}".
	 */
	private static String getValue(String raw, String key) {
		String prefix = key + "={";
		int start = 0;
		if (!raw.startsWith(prefix)) {
			// The leading ';' makes sure a key that only ends with the name, such as xmemo={ when
			// looking for memo, is not matched.
			start = raw.indexOf(";" + prefix);
			if (start < 0) {
				return null;
			}
			start += 1;
		}
		int valueStart = start + prefix.length();
		int end = -1;
		int search = valueStart;
		while (true) {
			int sep = raw.indexOf("};", search);
			if (sep < 0) {
				break;
			}
			if (isKeyStart(raw, sep + 2)) {
				end = sep;
				break;
			}
			// Example: in result={a};b} the "};" after a is followed by b}, which has no "={", so
			// the search moves on; no other "};" exists and the value ends at the last '}', giving
			// a};b.
			search = sep + 1;
		}
		if (end < 0) {
			end = raw.lastIndexOf('}');
		}
		// With memo={} the first "};" sits right at valueStart, so end equals valueStart and the
		// value is the empty string; end can only fall below valueStart when the last '}' comes
		// before the value.
		if (end < valueStart) {
			return "";
		}
		return raw.substring(valueStart, end);
	}

	/** True when a "name={" part starts at index. */
	private static boolean isKeyStart(String raw, int index) {
		int eq = raw.indexOf("={", index);
		// eq equal to index means "={" follows the ';' directly with no name, and -1 means there
		// is none at all; both are rejected.
		if (eq <= index) {
			return false;
		}
		for (int i = index; i < eq; i++) {
			if (!Character.isLetterOrDigit(raw.charAt(i)) && raw.charAt(i) != '_') {
				return false;
			}
		}
		return true;
	}
}
