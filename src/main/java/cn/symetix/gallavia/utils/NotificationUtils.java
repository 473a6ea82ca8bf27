/*
 * Posts and clears status bar notifications: a mic-turn alert for a live room activity, and an
 * update alert that opens the main tab screen. Both ids are 10001, so posting one replaces the
 * other, and cancelNotifcation removes whichever one is showing.
 */
package cn.symetix.gallavia.utils;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;

import cn.symetix.gallavia.main.MainTabHostActivity;
import cn.symetix.gallavia.room.test.SimpleLiveRoomActivity;
import cn.symetix.gonghui.R;

import com.garretra.kshare.requestobjs.Song;

public class NotificationUtils {

	private static final int UP_MIC_NOTIFY_ID = 10001;
	private static final int UPDATE_NOTIFY_ID = 10001;

	public static void displayNotifcation(SimpleLiveRoomActivity context, Song upMicSong) {
		
		// The alert is posted only while the room activity is in the background; in the foreground
		// nothing is shown.
		if (context.isRunningInBg) {
			String notificationMessage = "上麦通知：";
			Notification notification = new Notification(R.drawable.app_icon, notificationMessage, System.currentTimeMillis());
			Intent i = new Intent(context, SimpleLiveRoomActivity.class);
			// A tap brings SimpleLiveRoomActivity forward as a new task; FLAG_CANCEL_CURRENT
			// replaces any earlier pending intent with this one.
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			
			PendingIntent contentIntent = PendingIntent.getActivity(context, 0, i, PendingIntent.FLAG_CANCEL_CURRENT);  
			notification.setLatestEventInfo(context, notificationMessage, 
					"您点的歌曲"+(upMicSong != null ? upMicSong.name : "")+"应该上麦了", contentIntent);
			
			// 持续运行、点击后自动清除并闪灯
			notification.flags |= Notification.FLAG_ONGOING_EVENT;
			// Together with FLAG_ONGOING_EVENT above, the notification cannot be swiped away but
			// clears once it is tapped.
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
			notification.flags |= Notification.FLAG_SHOW_LIGHTS;
			// 绑定与通知本身的声音及指示灯行为
			notification.defaults = Notification.DEFAULT_ALL;
	        // 灯光颜色
			notification.ledARGB = Color.BLUE;
			// 灯光闪烁的间隔（毫秒）
			notification.ledOnMS = 1000;
			NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
			nm.notify(UP_MIC_NOTIFY_ID, notification);
		}
	}
	
	public static void cancelNotifcation(Activity context) {
		NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancel(UP_MIC_NOTIFY_ID);
	}
	
	
	/**
	 * 显示动态提醒
	 * @return void
	 * @param context
	 * @param notificationMessage
	 */
	public static void displayUpdateNotifcation(Context context, String notificationMessage) {
		Notification n = new Notification();
        n.icon = R.drawable.app_icon;
        
		Intent i = new Intent(context, MainTabHostActivity.class);
		
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, i, PendingIntent.FLAG_CANCEL_CURRENT);  
		n.setLatestEventInfo(context, "动态提醒：", 
				notificationMessage, contentIntent);
		
		// FLAG_INSISTENT repeats any sound until the notification is opened or cancelled, and
		// FLAG_AUTO_CANCEL removes it on tap.
		n.flags |= Notification.FLAG_INSISTENT;
		n.flags |= Notification.FLAG_AUTO_CANCEL;
		
        // 灯光颜色
		n.ledARGB = Color.BLUE;
		// 灯光闪烁的间隔（毫秒）
		n.ledOnMS = 1000;
		NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.notify(UPDATE_NOTIFY_ID, n);
	}
}
