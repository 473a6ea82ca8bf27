/*
 * Polls the server for the signed-in account's notification counts and keeps polling by
 * rescheduling itself. Each start calls run(), which asks the current non-anonymous account to
 * update its counts with mListener attached. It then sets a wake-up alarm that restarts this
 * service after five minutes while MainTabHostActivity.isRunning is true, and after an hour
 * otherwise. When the request finishes, the listener reads the counts held by the shared Session,
 * broadcasts update_notify_broadcast if any checked count is positive, may post a status-bar
 * notification, and stops the service; failure or cancel only stops it.
 */
package com.garretra.kshare.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.text.format.Time;

import cn.symetix.gallavia.main.MainTabHostActivity;
import cn.symetix.gallavia.utils.NotificationUtils;

import com.garretra.kshare.Session;
import com.garretra.kshare.requestobjs.Account;
import com.garretra.kshare.requestobjs.RequestObj;
import com.garretra.kshare.requestobjs.Sms;
import com.garretra.kshare.utils.ULog;

public class UpdateNotifyService extends Service {
	private static final String TAG = "UpdateMessageService";

	/**
	 * Request code of the self-restart PendingIntent; the same code and intent are used on every
	 * run, so each new alarm replaces the pending one instead of adding another.
	 */
	public static final int GET_SERVICE_PENDINGINTENT_ID = 20121217;

	public RequestObj.RequestListener mListener = new RequestObj.RequestListener() {
		@Override
		public void onRequestStarted(RequestObj rObj) {

		}

		@Override
		public void onRequestFinished(RequestObj rObj) {

			ULog.d(TAG, "onRequestFinished=" + rObj.getRequest().getResponseString());

			// Only the notify-count request is handled here; any other key goes straight to the
			// notification check and the stop.
			switch (rObj.getAPIKey()) {
				case APIKey_AccountUpdateNotify:
					Account account = (Account) rObj;
					// The counts are acted on only when errno is exactly -1000; otherwise the
					// errno is logged and no broadcast goes out, but the notification check below
					// still runs on whatever counts the session holds.
					if (account.getErrno() == -1000) {
						ULog.d(TAG, "account.notifyFans=" + Session.getSharedSession().getNotifyNum().notifyFans + "account.notifyat="
									+ Session.getSharedSession().getNotifyNum().notifyat + "account.notifyReply="
									+ Session.getSharedSession().getNotifyNum().notifyReply + "account.notifyFanchang="
									+ Session.getSharedSession().getNotifyNum().notifyFanchang + "account.notifyInterval="
									+ Session.getSharedSession().getNotifyNum().notifyInterval + "account.notifySnsSina="
									+ Session.getSharedSession().getNotifyNum().notifySnsSina + "account.notifySnsQQWeiBo="
									+ Session.getSharedSession().getNotifyNum().notifySnsQQWeiBo + "account.notifyRecevingGift="
									+ Session.getSharedSession().getNotifyNum().notifyRecevingGift);
						// notifyInterval is logged but left out of this test, so a positive
						// interval on its own sends no broadcast.
						if (Session.getSharedSession().getNotifyNum().notifyFans > 0
							|| Session.getSharedSession().getNotifyNum().notifyat > 0
							|| Session.getSharedSession().getNotifyNum().notifyReply > 0
							|| Session.getSharedSession().getNotifyNum().notifyFanchang > 0
							|| Session.getSharedSession().getNotifyNum().notifySnsSina > 0
							|| Session.getSharedSession().getNotifyNum().notifySnsQQWeiBo > 0
							|| Session.getSharedSession().getNotifyNum().notifyRecevingGift > 0) {
							Intent intent = new Intent("update_notify_broadcast");
							sendBroadcast(intent);
						}
					} else {
						ULog.d(TAG, "account.getErrno()=" + account.getErrno());
					}
					break;
				default:
					break;
			}
			// Runs for every finished request, and the service stops itself right after; the next
			// poll comes from the alarm set in run().
			displayUpdateNotifcation();
			stopService();
		}

		@Override
		public void onRequestFailed(RequestObj rObj) {
			ULog.d(TAG, "onRequestFailed=" + rObj.getRequest().getResponseString());
			stopService();
		}

		@Override
		public void onRequesting(RequestObj rObj) {

		}

		@Override
		public void onRequestCancel(RequestObj rObj) {
			stopService();
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
	}

	public static final long SHORT_WAIT_TIME = 5 * 60 * 1000;

	public static final long LONG_WAIT_TIME = 60 * 60 * 1000;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		ULog.d(TAG, "--------UpdateMessageService close---------------");
		super.onDestroy();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		ULog.d(TAG, "++++++++++++++UpdateMessageService Start++++++++++++++++");
		run();
	}

	/**
	 * The request runs asynchronously: run() returns before the listener fires, so the alarm below
	 * is set while the request is still in flight.
	 */
	public void run() {
		try {
			long starttime = System.currentTimeMillis();
			Account account = Session.getCurrentAccount();
			if (account != null && !account.isAnonymous()) {
				account.setListener(mListener);
				account.updateNotifyNum();
			} else {
				return;
			}
			long endTime = System.currentTimeMillis();
			ULog.d(TAG, "---service time=" + (endTime - starttime));
		} catch (Exception e) {
			e.printStackTrace();
		}

		Intent updateIntent = new Intent();
		updateIntent.setClass(this, UpdateNotifyService.class);
		PendingIntent pending = PendingIntent.getService(this, GET_SERVICE_PENDINGINTENT_ID, updateIntent, Intent.FLAG_ACTIVITY_NEW_TASK);

		String updateTime;
		// Polling is faster while the main tab activity runs: 5 * 60 * 1000 = 300000 ms, against
		// 60 * 60 * 1000 = 3600000 ms.
		if (!MainTabHostActivity.isRunning) {
			updateTime = LONG_WAIT_TIME + "";
		} else {
			updateTime = SHORT_WAIT_TIME + "";
		}

		Time time = new Time();
		long now = System.currentTimeMillis();
		time.set(Long.parseLong(updateTime) + now);
		long nextupdate = time.toMillis(true);

		ULog.d(TAG, "now is " + now);
		ULog.d(TAG, "request next update at " + nextupdate);
		AlarmManager alarm = (AlarmManager) getSystemService(ALARM_SERVICE);
		alarm.set(AlarmManager.RTC_WAKEUP, nextupdate, pending);
		ULog.d(TAG, "add next alarm");
	}

	private void requestSms() {
		Sms sms = new Sms();
		sms.setListener(mListener);
		sms.getUnReadInfo();
	}

	private void displayUpdateNotifcation() {
		if (!MainTabHostActivity.isRunning) {
			// Posts only while the main activity is not running; %d gets the sum of notifyMessage,
			// notifyat, notifyReply and notifyFans, so for example 2 + 1 + 0 + 3 shows 6.
			if (Session.getSharedSession().getNotifyNum().notifyFans > 0 || Session.getSharedSession().getNotifyNum().notifyat > 0
				|| Session.getSharedSession().getNotifyNum().notifyReply > 0 || Session.getSharedSession().getNotifyNum().notifyMessage > 0) {
				NotificationUtils.displayUpdateNotifcation(this, String.format("您在爱唱有%d新的动态，快点击查看吧。",
						Session.getSharedSession().getNotifyNum().notifyMessage + Session.getSharedSession().getNotifyNum().notifyat
									+ Session.getSharedSession().getNotifyNum().notifyReply
									+ Session.getSharedSession().getNotifyNum().notifyFans

				));

			}
		}
	}

	private void stopService() {
		ULog.d(TAG, "---------stopService-------------");
		stopSelf();
	}
}
