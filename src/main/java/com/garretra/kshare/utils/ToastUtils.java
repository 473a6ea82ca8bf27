/*
 * Thin Activity-based wrappers that send text, resource strings or exception messages to Toaster's
 * long toast.
 */
package com.garretra.kshare.utils;

import android.app.Activity;
import android.text.TextUtils;

public class ToastUtils {

	public static void show (Activity context, String text) {
		Toaster.showLong(context, text);
	}
	public static void show (Activity context, int resId) {
		if (context!=null) {
			show(context, context.getString(resId));
		}
	}
	
	public static void show(Activity context, Exception e, int resId){
		if (context!=null) {
			String message = e.getMessage();
			// Falls back to the resource string when the exception message is null or empty; e
			// itself must not be null.
			if (TextUtils.isEmpty(message)) {
				message = context.getString(resId);
			}
			show(context, message);
		}
	}
}
