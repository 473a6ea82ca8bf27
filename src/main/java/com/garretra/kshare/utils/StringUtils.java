/*
 * Validates user nicknames with one precompiled pattern shared by every call.
 */
package com.garretra.kshare.utils;

import android.text.TextUtils;

import java.util.regex.Pattern;

public class StringUtils {

	/**
	 * 昵称只能用汉字、英文、数字和下划线 (the rule behind server error -7).
	 */
	private static final Pattern NICKNAME = Pattern.compile("^[\\u4e00-\\u9fa5A-Za-z0-9_]+$");

	/**
	 * True when the name is non-empty and holds only Chinese characters, letters, digits and
	 * underscores; spaces and punctuation make it false.
	 */
	public static boolean checkNickname(String nickname) {
		if (TextUtils.isEmpty(nickname)) {
			return false;
		}
		// matches() needs the whole string to fit, so "ab c" fails on its space even though "ab"
		// alone would pass.
		return NICKNAME.matcher(nickname).matches();
	}
}
