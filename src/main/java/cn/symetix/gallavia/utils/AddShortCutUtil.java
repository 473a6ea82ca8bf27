/*
 * Builds the launcher's INSTALL_SHORTCUT broadcast from the app's launch intent, name and icon. A
 * preference flag records that the broadcast was sent, so the request is made at most once while
 * that preference is kept.
 */
package cn.symetix.gallavia.utils;

import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;

import cn.symetix.gonghui.R;

import com.garretra.kshare.utils.PreferencesUtils;
import com.garretra.kshare.utils.ULog;

/**
 * 创建桌面快捷方式: asks the launcher once for a home screen shortcut that opens the app.
 */
public class AddShortCutUtil {

	private static final String TAG = "AddShortCutUtil";
	private static final String ACTION_INSTALL_SHORTCUT = "com.android.launcher.action.INSTALL_SHORTCUT";
	private static final String PREF_SHORTCUT_CREATED = "shortcut_created";

	/**
	 * Sends the launcher the request to add the shortcut, the first time only; the sent request is
	 * remembered so a later start does not ask again.
	 */
	public static void createdShortCut(Context context) {
		// The flag is checked first, so nothing else is queried once the shortcut has been asked
		// for.
		if (PreferencesUtils.loadPrefBoolean(context, PREF_SHORTCUT_CREATED, false)) {
			return;
		}
		Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// With no launcher activity there is nothing for a shortcut to open. The flag stays unset,
		// so a later call tries again.
		if (launchIntent == null) {
			ULog.d(TAG, "no launcher activity, no shortcut");
			return;
		}
		Intent shortcut = new Intent(ACTION_INSTALL_SHORTCUT);
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, context.getString(R.string.app_name));
		// Not added again when the launcher already has one.
		shortcut.putExtra("duplicate", false);
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, launchIntent);
		Parcelable icon = Intent.ShortcutIconResource.fromContext(context, R.drawable.app_icon);
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon);
		context.sendBroadcast(shortcut);
		// The flag is saved whether or not a launcher handled the broadcast, because sendBroadcast
		// returns no answer.
		PreferencesUtils.savePrefBoolean(context, PREF_SHORTCUT_CREATED, true);
	}
}
