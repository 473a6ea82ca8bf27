/*
 * Thin static wrappers over Android SharedPreferences: each call looks up the named file, then
 * either reads a value with its default or writes one through an editor and commits it at once.
 * The plain and the Writeable methods use two separate files, so a key saved by one family is
 * never seen by the other. Nothing is held here; every call fetches the preferences again from the
 * Context.
 */
package com.garretra.kshare.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 配置读写工具。
 * The plain load/save methods use the app's own preference file. The "Writeable" ones use a second
 * file opened in multi-process mode, so that values set in one process (the live room, the record
 * screen, the message service) are read afresh by the others instead of from a stale copy.
 */
public class PreferencesUtils {

	public static final String PREFERENCE_NAME = "kshare_preferences";
	public static final String PREFERENCE_NAME_WRITEABLE = "kshare_preferences_shared";

	/**
	 * MODE_PRIVATE keeps the file readable only by this app.
	 */
	private static SharedPreferences getPref(Context context) {
		return context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
	}

	@SuppressWarnings("deprecation")
	private static SharedPreferences getWriteablePref(Context context) {
		// MODE_MULTI_PROCESS reloads the file on each getSharedPreferences call.
		return context.getSharedPreferences(PREFERENCE_NAME_WRITEABLE, Context.MODE_MULTI_PROCESS);
	}

	public static void savePrefString(Context context, String key, String value) {
		// commit writes to disk synchronously before returning, so the value is stored by the time
		// the next line runs; on the main thread this blocks for the write.
		getPref(context).edit().putString(key, value).commit();
	}

	public static String loadPrefString(Context context, String key, String defaultValue) {
		return getPref(context).getString(key, defaultValue);
	}

	public static void savePrefInt(Context context, String key, int value) {
		getPref(context).edit().putInt(key, value).commit();
	}

	public static int loadPrefInt(Context context, String key, int defaultValue) {
		// A key that holds a value of another type makes getInt throw ClassCastException instead
		// of returning the default.
		return getPref(context).getInt(key, defaultValue);
	}

	public static void savePrefLong(Context context, String key, long value) {
		getPref(context).edit().putLong(key, value).commit();
	}

	public static long loadPrefLong(Context context, String key, long defaultValue) {
		return getPref(context).getLong(key, defaultValue);
	}

	public static void savePrefBoolean(Context context, String key, boolean value) {
		getPref(context).edit().putBoolean(key, value).commit();
	}

	public static boolean loadPrefBoolean(Context context, String key, boolean defaultValue) {
		return getPref(context).getBoolean(key, defaultValue);
	}

	public static void removePref(Context context, String key) {
		// Removes the key from the plain file only; the Writeable file keeps its copy.
		getPref(context).edit().remove(key).commit();
	}

	public static void savePrefStringWriteable(Context context, String key, String value) {
		getWriteablePref(context).edit().putString(key, value).commit();
	}

	public static void savePrefLongWriteable(Context context, String key, long value) {
		getWriteablePref(context).edit().putLong(key, value).commit();
	}

	public static long loadPrefLongWriteable(Context context, String key, long defaultValue) {
		return getWriteablePref(context).getLong(key, defaultValue);
	}

	public static void savePrefBooleanWriteable(Context context, String key, boolean value) {
		getWriteablePref(context).edit().putBoolean(key, value).commit();
	}

	public static boolean loadPrefBooleanWriteable(Context context, String key, boolean defaultValue) {
		return getWriteablePref(context).getBoolean(key, defaultValue);
	}
}
