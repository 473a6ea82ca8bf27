/*
 * Runs a bound Android service that keeps one socket connection to a live hall server, first
 * fetching the connection settings over HTTP and then connecting on a background task. initConfig
 * requests the hall config (and, for logged-in accounts, their offline chat messages); the config
 * listener starts ConnectTask, whose doConnect opens the socket and calls joinHall to log in and
 * join. Socket frames and errors arrive through the router callbacks and are posted to mHandler,
 * which stores private chats, broadcasts them inside the package and acknowledges them. mStatus,
 * mRouter and mConfig are shared by these paths. Server error codes, network changes and user
 * switches all go through retryConnect, which throttles reconnects and hands them to the handler.
 */
package cn.symetix.gallavia.messagecenter;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;

import cn.symetix.gallavia.db.DBManager;
import cn.symetix.gallavia.main.MainTabHostActivity;
import cn.symetix.gallavia.room.SocketRouter;
import cn.symetix.gallavia.room.message.ChatMessage;
import cn.symetix.gallavia.room.message.ContextError;
import cn.symetix.gallavia.room.message.LiveMessage;
import cn.symetix.gallavia.room.message.SimpleMessage;
import cn.symetix.gallavia.room.message.SocketMessage;

import com.garretra.kshare.API.APIKey;
import com.garretra.kshare.Session;
import com.garretra.kshare.requestobjs.ChatMessageList;
import com.garretra.kshare.requestobjs.LiveConfig;
import com.garretra.kshare.requestobjs.RequestObj;
import com.garretra.kshare.requestobjs.Room;
import com.garretra.kshare.requestobjs.SimpleRequestListener;
import com.garretra.kshare.utils.CommonUtil;
import com.garretra.kshare.utils.PreferencesUtils;
import com.garretra.kshare.utils.ULog;

public class MessageCenter extends Service implements SocketRouter.OnSocketRouterListener {

	public static final String TAG = "MessageCenter";

	/**
	 * Returned from onBind; bound clients use it to send messages, check the socket, switch user
	 * or stop the service.
	 */
	private MessageCenterBinder mBinder = new MessageCenterBinder();
	private SocketRouter mRouter = null;
	private Room mRoom = null;
	private LiveConfig mConfig;

	/**
	 * MESSAGE and ERROR are posted by the socket callbacks; STOPCONNECT and STOPRETRYCONNECT are
	 * posted by the network receiver and retryConnect.
	 */
	private static final int MESSAGE = 1;
	private static final int ERROR = 2;
	private static final int STOPCONNECT = 101;
	private static final int STOPRETRYCONNECT = 102;

	public static enum MessageCenterStatus {
		BEGIN, STOP, RUNNING
	}

	/**
	 * initConfig only proceeds in STOP, joinHall moves to RUNNING, and stopConnect or any failure
	 * puts it back to STOP.
	 */
	private MessageCenterStatus mStatus = MessageCenterStatus.STOP;

	@Override
	public void onCreate() {
		super.onCreate();
		ULog.d(TAG, "--------MessageCenter onCreate---------------");
		registerNetworkReceiver();
	}

	@Override
	public void onDestroy() {
		ULog.d(TAG, "--------MessageCenter onDestroy---------------");
		super.onDestroy();
		unRegisterNetworkReceiver();
		stopConnect();
	}

	/**
	 * Also kills the whole process when the main tab activity is not running, so nothing of the
	 * app is left behind.
	 */
	private void stopService() {
		ULog.d(TAG, "---------MessageCenter stopService-------------");
		stopSelf();
		if (!MainTabHostActivity.isRunning) {
			CommonUtil.killProcess(this);
		}
	}

	public class MessageCenterBinder extends Binder {
		public boolean sendMessage(LiveMessage msg) {
			return MessageCenter.this.sendMessage(msg);
		}

		public boolean isActive() {
			if (MessageCenter.this != null && mRouter != null) {
				return mRouter.isActive();
			}
			return false;

		}

		/**
		 * Drops the current connection and asks for a reconnect that uses the now-current account;
		 * retryConnect may ignore the request if it is being throttled.
		 */
		public void ChangeUser() {
			stopConnect();
			retryConnect();
		}

		public void killService() {
			stopService();
		}
	}

	/**
	 * Handles the offline-message fetch: stores the returned tag so the next fetch resumes from
	 * it, saves the messages and raises the unread count by the number actually inserted.
	 */
	private SimpleRequestListener mOfflineMessageListener = new SimpleRequestListener() {
		@Override
		public void onRequestFinished(RequestObj rObj) {
			super.onRequestFinished(rObj);
			ULog.d(TAG, "get offline message");
			if (rObj instanceof ChatMessageList) {
				ChatMessageList lists = (ChatMessageList) rObj;
				ULog.d(TAG, "get offline message tag: " + lists.mResultTag);
				if (!TextUtils.isEmpty(lists.mResultTag)) {
					// The key includes the account uid, so each account keeps its own tag;
					// initConfig reads the same key.
					PreferencesUtils.savePrefString(MessageCenter.this, "off_msg_tag_"
							+ Session.getCurrentAccount().uid, lists.mResultTag);
				}
				if (null != lists.mMessages && lists.mMessages.size() > 0) {
					int ret = DBManager.getInstance(MessageCenter.this).insertChatMessages(lists.mMessages);
					if (ret > 0) {
						sendBroadcast(new Intent("update_notifymessage_broadcast"));
						Session.getSharedSession().getNotifyNum().notifyMessage += ret;
					}
				}
			}
		}

		@Override
		public void onRequestFailed(RequestObj rObj) {
			super.onRequestFailed(rObj);
			if (rObj != null) {
				ULog.d(TAG, "get offline error: " + rObj.getErrno());
			} else {
				ULog.d(TAG, "get offline error: ");
			}
		}
	};

	/**
	 * On success keeps the returned config and starts the socket connection only for the hall API
	 * key; on failure resets to STOP so a later initConfig can request again.
	 */
	private SimpleRequestListener mLiveConfigListener = new SimpleRequestListener() {
		@Override
		public void onRequestStarted(RequestObj rObj) {
			ULog.d(TAG, "初始化房间开始: " + rObj.getRequest().getUrl());
			super.onRequestStarted(rObj);
		}

		@Override
		public void onRequestFinished(RequestObj rObj) {
			super.onRequestFinished(rObj);
			ULog.d(TAG, "初始化房间成功: ");
			if (rObj instanceof LiveConfig) {
				mConfig = (LiveConfig) rObj;
				if (rObj.getAPIKey() == APIKey.APIKey_LiveServerHall) {
					ULog.d("SocketRouter", "connect task execute");
					new ConnectTask().execute();
				}
			}
		}

		@Override
		public void onRequestFailed(RequestObj rObj) {
			mStatus = MessageCenterStatus.STOP;
			super.onRequestFailed(rObj);
			if (rObj != null) {
				ULog.d(TAG, "初始化房间失败: " + rObj.getErrno());
				// Codes 503 and 533 are resolved by the room's error table, all others by the HTTP
				// error table together with the error object.
				switch (rObj.getErrno()) {
				case 503:
				case 533:
					ULog.d(TAG, ContextError.getErrorString(rObj.getErrno()));
					break;
				default:
					ULog.d(TAG, com.garretra.kshare.http.ContextError.getErrorString(rObj.getErrno(),
							rObj.getErrObj()));
					break;
				}
			}
		}

		@Override
		public void onRequestCancel(RequestObj rObj) {
			super.onRequestCancel(rObj);
			ULog.d(TAG, "初始化房间失败: ");
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	/**
	 * Nothing happens unless the status is STOP. The status stays STOP until joinHall runs, so a
	 * call made while the config request or the connect is still pending sends another request.
	 */
	private void initConfig() {

		ULog.d("SocketRouter", "init MessageCenter");
		if (mStatus == MessageCenterStatus.STOP) {
			// 先初始化房间
			if (mRoom == null) {
				// The room is created once with room id "1" and reused for login, join and ack
				// messages.
				mRoom = new Room();
				mRoom.rid = "1";
			}

			if (mConfig == null) {
				mConfig = new LiveConfig(mRoom.rid);
				mConfig.setListener(mLiveConfigListener);
			}
			mConfig.getLiveHallConfig();

			ULog.d("SocketRouter", "init MessageCenter ing");

			// 只获取已登录用户的离线消息
			if (!Session.getCurrentAccount().isAnonymous()) {
				ChatMessageList offlines = new ChatMessageList();
				offlines.setListener(mOfflineMessageListener);
				// The first fetch for an account passes a null tag because none has been saved
				// yet.
				offlines.getMyOfflineMessages(PreferencesUtils.loadPrefString(MessageCenter.this, "off_msg_tag_"
						+ Session.getCurrentAccount().uid, null));
				ULog.d(TAG, "do get OffLine Message");
			}
		}

		ULog.d("SocketRouter", "init MessageCenter end");
	}

	/**
	 * Synchronized with stopConnect so that a connect on the background task and a stop from the
	 * handler cannot both change mRouter at once. Any old router is closed first, and login and
	 * join are sent only when connect returns true.
	 */
	private synchronized void doConnect(String ip, int port) {
		if (mRouter != null) {
			mRouter.disconnect();
			mRouter = null;
		}

		// 没有地址时使用默认的ip和端口
		if (TextUtils.isEmpty(ip) || port <= 0) {
			ip = "203.0.113.59";
			port = 6000;
		}
		ULog.d("SocketRouter", "doConnect: " + ip + ":" + port);
		mRouter = new SocketRouter(ip, port);

		mRouter.setListener(MessageCenter.this);
		ULog.d("SocketRouter", "being connect: " + ip + ":" + port);
		if (mRouter.connect()) {
			// send login message
			ULog.d("SocketRouter", "connect: ok");
			joinHall(true);
		}
		ULog.d("SocketRouter", "being connect end");
	}

	/**
	 * The router is closed only in RUNNING state, while the status ends as STOP whatever it was.
	 */
	private synchronized void stopConnect() {
		ULog.d("SocketRouter", "MessageCenter stopConnect");
		ULog.d(TAG, "stopConnect");
		if (mRouter != null && mStatus == MessageCenterStatus.RUNNING) {
			mRouter.disconnect();
			mRouter = null;
		}
		if (mStatus != MessageCenterStatus.STOP) {
			mStatus = MessageCenterStatus.STOP;
		}
		ULog.d(TAG, "stop connect end");
	}

	/**
	 * Runs doConnect off the main thread; without a config it only resets the status to STOP.
	 */
	private class ConnectTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			if (mConfig != null) {
				ULog.d("SocketRouter", "begin connect");
				doConnect(mConfig.addr, mConfig.port);
			} else {
				mStatus = MessageCenterStatus.STOP;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

	}

	/**
	 * Marks RUNNING as soon as a router exists, then sends login before join; both carry the
	 * livesig signature from the config.
	 */
	private void joinHall(boolean login) {
		if (mRouter != null) {
			mStatus = MessageCenterStatus.RUNNING;
			if (login && mConfig != null) {
				SimpleMessage message = new SimpleMessage(SimpleMessage.SimpleType.Message_Login, mRoom, mConfig.livesig);
				mRouter.sendMessage(message.getSocketMessage(), false);
			}
			if (mConfig != null) {
				SimpleMessage message = new SimpleMessage(SimpleMessage.SimpleType.Message_Join, mRoom, mConfig.livesig);
				mRouter.sendMessage(message.getSocketMessage(), false);
			}
		}
	}

	/**
	 * True means the message was handed to an active router, not that it reached the server;
	 * otherwise it is dropped and false is returned.
	 */
	private boolean sendMessage(LiveMessage msg) {

		if (msg != null && mRouter != null && mRouter.isActive()) {
			mRouter.sendMessage(msg.getSocketMessage(), false);

			return true;
		}

		return false;
	}

	/**
	 * setPackage keeps the broadcast inside this app. The error extra is added only for a nonzero
	 * error code, and the result extra only when a result is present.
	 */
	private void broadcastMessage(MessageCenterAction action, SocketMessage msg) {
		if (action != null) {
			Intent intent = new Intent(action.getValue());
			intent.setPackage(getPackageName());
			if (msg != null) {
				if (msg.mError != null && msg.mError.getError() != 0) {
					intent.putExtra("extend_error", msg.mError);
					ULog.d("SocketRouter", "broadcastMessage error : " + msg.mError.getErrorString());
				}
				if (msg.mResult != null) {
					intent.putExtra("extends", msg.getSocketMessageValue());
					ULog.d("SocketRouter", "broadcastMessage result: " + msg.getSocketMessageValue());
				}
			}
			sendBroadcast(intent);
		}

	}

	/**
	 * The router may call back on its own thread; posting to mHandler moves all handling to the
	 * thread that created the service.
	 */
	@Override
	public void OnMessageReceived(SocketMessage msg) {
		if (msg != null) {
			Message message = new Message();
			// A received frame that carries a nonzero error code is treated the same as a socket
			// error.
			if (msg.mError != null && msg.mError.getError() != 0) {
				message.what = ERROR;
			} else {
				message.what = MESSAGE;
			}
			message.obj = msg;
			mHandler.sendMessage(message);
		}
	}

	@Override
	public void OnSocketError(SocketMessage msg) {
		if (msg != null) {
			Message message = new Message();
			message.what = ERROR;
			message.obj = msg;
			mHandler.sendMessage(message);
		}
	}

	private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			ULog.d("SocketRouter", "handleMessage msg: " + msg);
			super.handleMessage(msg);
			if (msg != null) {
				switch (msg.what) {
				case MESSAGE:
					if (msg.obj instanceof SocketMessage) {
						SocketMessage msg2 = (SocketMessage) msg.obj;
						ULog.d("SocketRouter", "message type error" + msg2);
						processSocketMessage(msg2);
					}
					break;
				case ERROR:
					if (msg.obj instanceof SocketMessage) {
						SocketMessage msg2 = (SocketMessage) msg.obj;
						ULog.d("SocketRouter", "msg2.error: " + msg2.mError);
						if (msg2.mError != null) {
							processErrorSocketMessage(msg2);
						}
					}
					break;
				case STOPCONNECT:
					stopConnect();
					break;
				// A full restart: after stopping, initConfig fetches the config again, and that in
				// turn reconnects through ConnectTask.
				case STOPRETRYCONNECT:
					stopConnect();
					initConfig();
					break;
				default:
					break;
				}
			}
		}
	};

	/**
	 * Handles only frames with a parsed key. Of these only private talk (Message_STalk) is acted
	 * on, and every error-free frame that passes the check is acknowledged at the end.
	 */
	private void processSocketMessage(SocketMessage message) {

		if (message != null && message.mResult != null && message.mResult.mParseResult != null
				&& message.mResult.mParseResult.mKey != null) {
			if (message.mError != null && message.mError.getError() != 0) {
				processErrorSocketMessage(message);
			} else {
				ULog.d("SocketRouter", "processSocketMessage: " + message.getSocketMessageValue());
				switch (message.mResult.mParseResult.mKey) {
				case Message_STalk: {
					broadcastMessage(MessageCenterAction.MessageCenter_Private, message);
					// The cast relies on private talk frames always being parsed into a
					// ChatMessage.
					ChatMessage chat = (ChatMessage) message.mResult.mParseResult;
					switch (message.mResult.mParseResult.mFlag) {
					// An ACK from the server sets the stored message's status to 0; normal, server
					// and broadcast messages store the sender and the message, and count as unread
					// only if the insert succeeds.
					case Message_ACK:
						ULog.d(TAG, "message ack for " + chat.mMessageId);
						DBManager.getInstance(this).updateMessageStatus(chat.mMessageId, 0);
						break;
					case Message_Normal:
					case Message_Server:
					case Message_Broadcast:
						DBManager.getInstance(this).insertUser(chat.mFrom);
						if (DBManager.getInstance(this).insertMessageAndUpdateTalk(chat.convertToMessage())) {
							Session.getSharedSession().getNotifyNum().notifyMessage++;
							sendBroadcast(new Intent("update_notifymessage_broadcast"));
						}
						break;
					default:
						break;
					}
				}
					break;
				default:
					break;
				}
				processAckSocketMessage(message);
			}
		} else {
			ULog.d("SocketRouter", "message type error" + message);
		}
	}

	/**
	 * Echoes the frame's mSdat back to the server; frames without it get no ack, and the ack is
	 * dropped if the socket is inactive.
	 */
	private void processAckSocketMessage(SocketMessage message) {
		if (message != null && !TextUtils.isEmpty(message.mSdat)) {
			SimpleMessage ack = new SimpleMessage(SimpleMessage.SimpleType.Message_Ack, mRoom);
			ack.mSdat = message.mSdat;
			sendMessage(ack);
		}
	}

	/**
	 * Every error is broadcast to listeners; codes 100404 and 100405 also force STOP and request a
	 * reconnect.
	 */
	private void processErrorSocketMessage(SocketMessage message) {
		if (message != null && message.mError != null) {
			ULog.d(TAG, "message Error: " + message.mError.getErrorString());
		}

		if (message != null && message.mError != null) {
			broadcastMessage(MessageCenterAction.MessageCenter_Private, message);
			switch (message.mError.getError()) {
			case 100404:
			case 100405:
				mStatus = MessageCenterStatus.STOP;
				this.retryConnect();
				break;
			}
		}
	}

	/**
	 * mRetryCount counts retries accepted within TIME of the last accepted one; mLastRetryTime
	 * changes only when a retry is accepted.
	 */
	private int mRetryCount = 0;
	private long mLastRetryTime = 0;
	private static final int TIME = 1000 * 60; // 一分钟内重试5次、则不再重试

	/**
	 * Trace: the first call resets the count to 0 and is accepted, and later calls within 60 s
	 * raise it to 1, 2, 3 and 4, all accepted. The sixth call reaches 5 and is ignored, as are any
	 * more until 60 s have passed since the last accepted retry, which resets the count to 0.
	 */
	private void retryConnect() {
		long now = System.currentTimeMillis();
		if (now - mLastRetryTime < TIME)
			mRetryCount++;
		else
			mRetryCount = 0;

		if (mRetryCount < 5) {
			mLastRetryTime = now;
			mHandler.obtainMessage(STOPRETRYCONNECT).sendToTarget();
		}
	}

	private NetStateReceiver networkBroadcast = new NetStateReceiver();

	/**
	 * Registered in onCreate and unregistered in onDestroy, so the receiver lives as long as the
	 * service.
	 */
	private void registerNetworkReceiver() {
		IntentFilter connectfilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		if (null == networkBroadcast) {
			networkBroadcast = new NetStateReceiver();
		}
		registerReceiver(networkBroadcast, connectfilter);
	}

	private void unRegisterNetworkReceiver() {
		if (null != networkBroadcast) {
			unregisterReceiver(networkBroadcast);
		}
	}

	/**
	 * Mobile up with Wi-Fi down, or Wi-Fi up, asks for a reconnect; both down stops the
	 * connection. The first two cases need both states to be known.
	 */
	public class NetStateReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			NetworkInfo.State wifiState = null;
			NetworkInfo.State mobileState = null;
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (cm != null) {
				if (cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI) != null)
					wifiState = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
				if (cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null)
					mobileState = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState();
			}
			ULog.d(TAG, "onReceive: " + wifiState + "; mobileState: " + mobileState);
			if (wifiState != null && mobileState != null && NetworkInfo.State.CONNECTED != wifiState
					&& NetworkInfo.State.CONNECTED == mobileState) {
				// 手机网络连接成功

				ULog.d(TAG, "obtain stop reconnect");
				MessageCenter.this.retryConnect();
			} else if (wifiState != null && mobileState != null && NetworkInfo.State.CONNECTED != wifiState
					&& NetworkInfo.State.CONNECTED != mobileState) {
				// 手机没有任何的网络

				ULog.d(TAG, "obtain stop");
				// 断开连接
				mHandler.obtainMessage(STOPCONNECT).sendToTarget();

			} else if (wifiState != null && NetworkInfo.State.CONNECTED == wifiState) {
				// 无线网络连接成功
				MessageCenter.this.retryConnect();
				ULog.d(TAG, "obtain stop reconnect 2");
			}
		}
	}
}
