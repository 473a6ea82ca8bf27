/*
 * Keeps at most one LiveUserDialog open: showDialog finishes any previous dialog before creating
 * and showing a new one. finishDialog returns false when none is open; otherwise it returns what
 * the dialog's finish returned. Anonymous accounts get a login prompt instead.
 */
package cn.symetix.gallavia.room;

import android.app.Activity;

import cn.symetix.gallavia.room.message.User;

import com.garretra.kshare.Session;
import com.garretra.kshare.requestobjs.Room;
import com.garretra.kshare.utils.KShareUtil;

public class LiveDialogUtil {
	private static LiveUserDialog mDialog = null;

	public static void showDialog(Activity activity, User user, Room room) {
		if(Session.getCurrentAccount().isAnonymous()) {
			KShareUtil.tipLoginDialog(activity);
			return;
		}
		finishDialog();
		mDialog = new LiveUserDialog(activity, user, room);
		mDialog.show();
	}

	public static boolean finishDialog() {
		boolean ret = false;
		if (mDialog != null) {
			ret = mDialog.finish();
			mDialog = null;
		}

		return ret;
	}
}
