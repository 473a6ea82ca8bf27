/*
 * Shows toasts either through the application instance or on an Activity's UI thread via
 * runOnUiThread. The string-based show and showAtCenter keep their last toast in the static fields
 * normalToast and centerTotast and cancel it before showing a new one, so each channel shows only
 * its latest message; cancelToast clears both. Public showLong and showShort overloads turn
 * resource ids and MessageFormat patterns into text before handing off to the private helpers, and
 * those helpers do nothing when given a null Activity.
 */
package com.garretra.kshare.utils;

import android.app.Activity;
import android.content.Context;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import cn.symetix.gonghui.R;

import com.garretra.kshare.KShareApplication;

import java.text.MessageFormat;

public class Toaster {
    /**
     * The showShortToast and showLongToast overloads pass these values to Toast.makeText as the
     * duration argument.
     */
    private static final int LONG_DELAY = 3500; // 3.5 second
    private static final int SHORT_DELAY = 2000; // 2 second
    private static final int SHORT_SHORT_DELAY = 1000; // 1 second

    private static void show(final Activity activity, final int resId, final int duration) {
        // 方法参数中的变量消除内部类访问约束
        if (activity != null) {
            final Context context = activity.getApplication();
            // runOnUiThread lets callers on any thread show the toast; when the caller is already
            // on the UI thread, it runs at once.
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    Toast toast = Toast.makeText(context, resId, duration);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
            });
        }
    }
    
    /**
     * These four overloads call Toast.makeText directly with the application instance and do not
     * post to the UI thread, so callers must be on a thread with a Looper, normally the main
     * thread.
     */
    public static void showShortToast(int stringID){
    	Toast toast = Toast.makeText(KShareApplication.getInstance(), stringID, SHORT_SHORT_DELAY);
    	toast.setGravity(Gravity.CENTER, 0, 0);
    	toast.show();  
    }
    public static void showShortToast(String str){
    	Toast toast = Toast.makeText(KShareApplication.getInstance(), str, SHORT_SHORT_DELAY);
    	toast.setGravity(Gravity.CENTER, 0, 0);
    	toast.show();  
    }
    
    public static void showLongToast(String str){
    	Toast toast = Toast.makeText(KShareApplication.getInstance(), str, LONG_DELAY);
    	toast.setGravity(Gravity.CENTER, 0, 0);
    	toast.show();  
    }
    
    public static void showLongToast(int stringID){
    	Toast toast = Toast.makeText(KShareApplication.getInstance(), stringID, LONG_DELAY);
    	toast.setGravity(Gravity.CENTER, 0, 0);
    	toast.show();  
    }
    
    
  //在顶部显示文字
    private static void showAtTop(final Activity activity, final int resId, 
    							  final int duration, final int needOffset) {
    	if (activity != null) {
    		final Context context = activity.getApplication();
    		activity.runOnUiThread(new Runnable() {
    			public void run() {
    				// Unlike the other helpers, this toast is built from the activity itself and
    				// placed 50 dp below the top edge, converted to pixels by
    				// CommonUtil.dipToPixel.
    				Toast toast = Toast.makeText(activity, resId, duration);
    				toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, CommonUtil.dipToPixel(50));
    				toast.getView().setBackgroundResource(R.color.photo_selected);
    				toast.show();
    				// Showing the toast again on each one-second tick of a 7000 ms countdown keeps
    				// it on screen past the normal toast length; this local shadows the parameter,
    				// so the caller's duration reaches only makeText.
    				long duration = 7000;
    				CountDownTimer show = new CountDownTimer(duration, 1000) {
    					public void onTick(long millisUntilFinished) {
    						toast.show();
    					}
    					public void onFinish() {
    						toast.show();
    					}
    				};
    				show.start();
    			}
    		});
    	}
    }

    private static void showLayout(final Activity activity, final int duration, final View layout) {
        // 方法参数中的变量消除内部类访问约束
        if (activity != null) {
            final Context context = activity.getApplication();
            activity.runOnUiThread(new Runnable() {
                public void run() {
                	Toast toast = new Toast(context);
                	// Anchors the caller's layout at the top-right corner, 12 px in from the right
                	// and 40 px down.
                	toast.setGravity(Gravity.RIGHT|Gravity.TOP, 12, 40);
                	toast.setDuration(duration);
                    toast.setView(layout);

                    toast.show();
                }
            });
        }
    }

    /**
     * Last toast shown by the string-based show; it is replaced only inside runOnUiThread and is
     * also cancelled by cancelToast.
     */
    static Toast normalToast = null;
    private static void show(final Activity activity, final String message, final int duration) {
        // 方法参数中的变量消除内部类访问约束

        if (activity != null && !TextUtils.isEmpty(message)) {
            final Context context = activity.getApplication();

            activity.runOnUiThread(new Runnable() {
                public void run() {
                	// Cancelling the previous toast first means rapid calls replace the message
                	// instead of waiting behind it.
                	if(normalToast != null) normalToast.cancel();

                	normalToast = Toast.makeText(context, message, duration);
                	normalToast.setGravity(Gravity.CENTER, 0, 0);
                	normalToast.show();
                }
            });
        }
    }

    /**
     * Plays the same role for showAtCenter that normalToast plays for show; both toasts are
     * centered, but each cancels only its own previous toast.
     */
    static Toast centerTotast = null;
    
    public static void cancelToast(){
    	if(centerTotast != null)
    		centerTotast.cancel();

    	if(normalToast != null )
    		normalToast.cancel();
    }
    
    private static void showAtCenter(final Activity activity, final String message, final int duration) {
        // 方法参数中的变量消除内部类访问约束
    	if (activity != null && !TextUtils.isEmpty(message)) {
    		final Context context = activity.getApplication();
    		activity.runOnUiThread(new Runnable() {
    			public void run() {
    				if(centerTotast != null) centerTotast.cancel();

    				centerTotast = Toast.makeText(context, message, duration);
    				centerTotast.setGravity(Gravity.CENTER, 0, 0);
    				centerTotast.show();
    			}
    		});
    	}
    }

    public static void showLong(final Activity activity, final int resId) {
    	// This resource-id overload goes to the center channel, while the String overload below
    	// goes to normalToast.
    	showLongAtCenter(activity, resId);
    }

    public static void showLongAtCenter(final Activity activity, String msg) {
    	showAtCenter(activity, msg, Toast.LENGTH_LONG);
    }
    
    public static void showLongAtCenter(final Activity activity, final int resId) {
    	if(activity != null) {
    		// The string is looked up here with the activity's resources; the null check skips a
    		// lookup that would throw.
    		String msg = activity.getResources().getString(resId);
    		showAtCenter(activity, msg, Toast.LENGTH_LONG);
    	}
    }
    
    public static void showShortAtCenter(final Activity activity, final String msg) {
    	showAtCenter(activity, msg, Toast.LENGTH_SHORT);
    }
    
    public static void showLongAtTop(final Activity activity, final int resId, final int duration, final int needOffset) {
    	showAtTop(activity, resId, duration, needOffset);
    }
    public static void showLayoutLong(final Activity activity, final View layout) {
        showLayout(activity, Toast.LENGTH_LONG, layout);
    }

    public static void showLayoutShort(final Activity activity, final View layout) {
        showLayout(activity, Toast.LENGTH_SHORT, layout);
    }
    
    public static void showShort(final Activity activity, final int resId) {
        show(activity, resId, Toast.LENGTH_SHORT);
    }
    

    public static void showLong(final Activity activity, final String message) {
        show(activity, message, Toast.LENGTH_LONG);
    }

    public static void showShort(final Activity activity, final String message) {
        show(activity, message, Toast.LENGTH_SHORT);
    }

    public static void showLong(final Activity activity, final String message, final Object... args) {
        // MessageFormat replaces {0}, {1} and so on with args; for example, "Saved {0} of {1}"
        // with 3 and 5 gives "Saved 3 of 5". A single quote starts quoted text, so a literal
        // apostrophe must be doubled.
        String formatMessage = MessageFormat.format(message, args);
        show(activity, formatMessage, Toast.LENGTH_LONG);
    }

    public static void showShort(final Activity activity, final String message, final Object... args) {
        String formatMessage = MessageFormat.format(message, args);
        show(activity, formatMessage, Toast.LENGTH_SHORT);
    }

    public static void showLong(final Activity activity, final int resId, final Object... args) {
        if (activity != null) {
            String message = activity.getString(resId);
            showLong(activity, message, args);
        }
    }

    public static void showShort(final Activity activity, final int resId, final Object... args) {
        if (activity != null) {
            String message = activity.getString(resId);
            showShort(activity, message, args);
        }
    }
}
