/*
 * Persists and reloads third-party OAuth credentials in private SharedPreferences, one file per
 * provider, each holding the same three keys: token, open_id and expires_in. saveOAuthUserInfo
 * picks the file from an Account's account_type and hands off to the matching save method. The get
 * methods read that file back into a fresh OAuthUserInfo, and clear wipes a whole file. Save and
 * get for a provider must use the same file name and keys, or the saved values read back as
 * defaults.
 */
package com.garretra.kshare.thirdblog;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.garretra.kshare.requestobjs.Account;
import com.garretra.kshare.utils.ULog;

public class AccessTokenKeeper {

	/**
	 * Preference file names; pass one of these to clear so it wipes the same file that the save
	 * and get methods use.
	 */
	public static final String SINA_PREFERENCES_NAME = "com_sina_sdk_android";
	public static final String QQWEIBO_PREFERENCES_NAME = "com_qqweibo_sdk_android";
	public static final String QQ_PREFERENCES_NAME = "com_qq_sdk_android";


	public static void clear(Context context, String preferences_name) {
		SharedPreferences pref = context.getSharedPreferences(
				preferences_name,
				Context.MODE_PRIVATE);
		Editor editor = pref.edit();
		// Removes every key in the named file, so afterwards all three credential values for that
		// provider read back as an empty string and 0.
		editor.clear();
		// commit writes synchronously; its boolean success result is ignored.
		editor.commit();
	}

	public static void saveOAuthUserInfo(Context context, Account account)
	{
		String account_type = account.account_type;
		// The type strings map to files as follows: qq_login to the QQ file, qq to the QQ Weibo
		// file and sina to the Sina file; any other type saves nothing. The matching OAuthUserInfo
		// field on the account must be non-null, because the save method dereferences it.
		if ("qq_login".equals(account_type)) {
			saveQQOAuthUserInfo(context, account.qqOAuthUserInfo);
			ULog.d("AccessTokenKeeper", account.qqOAuthUserInfo.toString());
		} else if ("qq".equals(account_type)) {
			saveQQWeiBoOAuthUserInfo(context, account.qqWeiBoOAuthUserInfo);
			ULog.d("AccessTokenKeeper", account.qqWeiBoOAuthUserInfo.toString());
		}else if ("sina".equals(account_type)) {
			saveSinaOAuthUserInfo(context, account.sinaOAuthUserInfo);
			ULog.d("AccessTokenKeeper", account.sinaOAuthUserInfo.toString());
		}
	}

	public static void saveQQWeiBoOAuthUserInfo(Context context, OAuthUserInfo mOAuthUserInfo) {
		SharedPreferences pref = context
				.getSharedPreferences(QQWEIBO_PREFERENCES_NAME, Context.MODE_PRIVATE);
		Editor editor = pref.edit();
		editor.putString("token", mOAuthUserInfo.getToken());
		editor.putLong("expires_in", mOAuthUserInfo.getExpire_in());
		editor.putString("open_id", mOAuthUserInfo.getOpenId());

		editor.commit();
	}

	public static OAuthUserInfo getWeiBoQQAuthUserInfo(Context context) {
		OAuthUserInfo mOAuthUserInfo = new OAuthUserInfo();
		SharedPreferences pref = context
				.getSharedPreferences(QQWEIBO_PREFERENCES_NAME, Context.MODE_PRIVATE);
		// Missing keys fall back to empty strings and 0, so a provider that was never saved yields
		// an object with an empty token and open id rather than null.
		mOAuthUserInfo.setToken(pref.getString("token", ""));
		mOAuthUserInfo.setExpire_in(pref.getLong("expires_in", 0));
		mOAuthUserInfo.setOpenId(pref.getString("open_id", ""));
		return mOAuthUserInfo;
	}

	public static OAuthUserInfo getQQAuthUserInfo(Context context) {
		OAuthUserInfo mOAuthUserInfo = new OAuthUserInfo();
		SharedPreferences pref = context
				.getSharedPreferences(QQ_PREFERENCES_NAME, Context.MODE_PRIVATE);
		mOAuthUserInfo.setToken(pref.getString("token", ""));
		mOAuthUserInfo.setOpenId(pref.getString("open_id", ""));
		mOAuthUserInfo.setExpire_in(pref.getLong("expires_in", 0));
		return mOAuthUserInfo;
	}

	public static void saveQQOAuthUserInfo(Context context, OAuthUserInfo mOAuthUserInfo) {
		SharedPreferences pref = context
				.getSharedPreferences(QQ_PREFERENCES_NAME, Context.MODE_PRIVATE);
		Editor editor = pref.edit();
		editor.putString("token", mOAuthUserInfo.getToken());
		editor.putString("open_id", mOAuthUserInfo.getOpenId());
		editor.putLong("expires_in", mOAuthUserInfo.getExpire_in());
		editor.commit();
	}

	public static OAuthUserInfo getSinaAuthUserInfo(Context context) {
		OAuthUserInfo mOAuthUserInfo = new OAuthUserInfo();
		SharedPreferences pref = context
				.getSharedPreferences(SINA_PREFERENCES_NAME, Context.MODE_PRIVATE);
		mOAuthUserInfo.setToken(pref.getString("token", ""));
		mOAuthUserInfo.setOpenId(pref.getString("open_id", ""));
		mOAuthUserInfo.setExpire_in(pref.getLong("expires_in", 0));
		return mOAuthUserInfo;
	}

	public static void saveSinaOAuthUserInfo(Context context, OAuthUserInfo mOAuthUserInfo) {
		SharedPreferences pref = context
				.getSharedPreferences(SINA_PREFERENCES_NAME, Context.MODE_PRIVATE);
		Editor editor = pref.edit();
		editor.putString("token", mOAuthUserInfo.getToken());
		editor.putString("open_id", mOAuthUserInfo.getOpenId());
		editor.putLong("expires_in", mOAuthUserInfo.getExpire_in());
		editor.commit();
	}

}
