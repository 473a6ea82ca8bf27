/*
 * Runs a third-party login through SnsService and turns the returned credentials into an account
 * exchange or an SNS bind, chosen by the handlerType given at construction. doLoginByThird starts
 * the login with oauthListene as the callback. For WeChat the result arrives by broadcast to
 * AuthBroadcastReceiver, which forwards it to that same listener. The listener builds a JSON
 * credential string and calls Account.exchange or bindSNS with a provider type string, except for
 * Sina, whose JSON is built on mHandler's thread.
 */
package com.garretra.kshare.thirdblog;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.garretra.kshare.requestobjs.Account;
import com.garretra.kshare.requestobjs.RequestObj;
import com.garretra.kshare.requestobjs.SimpleRequestListener;
import com.garretra.kshare.utils.ULog;

import org.json.JSONException;
import org.json.JSONObject;

public class ThirdLoginHandler {

	private final String TAG = "ThirdLoginHandler";
	public static final int ACCOUNT_EXCHANGE = 100010;
	public static final int ACCOUNT_BIND = 100011;

	protected static final int SINA_ACCOUNT_EXCHANGE = 1;
	private Activity activity;
	private Account account;
	private SimpleRequestListener listener;
	private AuthBroadcastReceiver mAuthBroadcastReceiver;
	/**
	 * Only ACCOUNT_EXCHANGE and ACCOUNT_BIND lead to a server call; any other value makes
	 * onComplete do nothing beyond updating the account's fields.
	 */
	private int handlerType = ACCOUNT_EXCHANGE;

	public ThirdLoginHandler(Activity activity, Account account,
			SimpleRequestListener listener, int handlerType) {
		this.activity = activity;
		this.account = account;
		this.listener = listener;
		this.handlerType = handlerType;

	}

	public void doLoginByThird(int typeInt) {
		// 3 is the WeChat login, whose result arrives by broadcast
		if (typeInt == 3) {
			registerAuthBroadcastReceiver(activity);
		}
		SnsService.doLoginByThird(activity, typeInt, oauthListene);
	}

	private void handleMessage(int what, Object obj) {
		Message message = mHandler.obtainMessage();
		message.what = what;
		message.obj = obj;
		mHandler.sendMessage(message);
	}

	/**
	 * Created without a Looper argument, so it binds to the looper of the thread that constructs
	 * this object, and Sina messages run there.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case SINA_ACCOUNT_EXCHANGE: {
				OAuthUserInfo userInfo = (OAuthUserInfo) msg.obj;
				JSONObject json = new JSONObject();
				try {
					// The Sina payload uses the key uid, not openId, and carries no unionid, so it
					// is built fresh rather than reusing the JSON from onComplete.
					json.put("uid", userInfo.getOpenId());
					json.put("token", userInfo.getToken());
					json.put("expire_in", userInfo.getExpire_in());
					String third_sina_auth = json.toString();
					if (handlerType == ACCOUNT_EXCHANGE) {
						account.exchange(
								userInfo.getOpenId(), third_sina_auth, "sina");
					} else if (handlerType == ACCOUNT_BIND) {
						account.bindSNS(
								userInfo.getOpenId(),
								third_sina_auth, "sina");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			}
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	private SnsService.OauthCallbackListener oauthListene = new SnsService.OauthCallbackListener() {

		@Override
		public void onComplete(OAuthUserInfo userInfo, int oauthType) {

			try {
				// These account fields are set for every provider, Sina included, before the type
				// is inspected.
				account.mOAuthUserInfo = userInfo;
				if (!TextUtils.isEmpty(userInfo.getNickname())) {
					account.nickname = userInfo.getNickname();
				}

				JSONObject json = new JSONObject();
				json.put("token", userInfo.getToken());
				json.put("openId", userInfo.getOpenId());
				json.put("expire_in", userInfo.getExpire_in());

				// Added before the switch, so unionid stays in the payload for types 0, 2 and 3
				// but not for Sina.
				if (!TextUtils.isEmpty(userInfo.unionid)) {
					json.put("unionid", userInfo.unionid);
					account.unionid = userInfo.unionid;
				}
				String third_auth = json.toString();

				String account_type = "qq_login";
				switch (oauthType)
				{
				case 1:
					//将sina账号互换,需要自己构造json。
					handleMessage(SINA_ACCOUNT_EXCHANGE, userInfo);
					return;
				case 0:
					// Type 0 renames the key to lowercase openid; for example, openId abc gives
					// token, expire_in and openid abc with account type qq.
					json.remove("openId");
					json.put("openid", userInfo.getOpenId());
					third_auth = json.toString();
					account_type = "qq";
					break;
				case 2:
					account_type = "qq_login";
					break;
				case 3:
					account_type = "weixin";
					// The WeChat result has arrived, so the receiver registered in doLoginByThird
					// is no longer needed.
					unregisterAuthBroadcastReceiver(activity);
					break;
				default:
					break;
				}

				//将 qq, qqweibo 互换,需要自己构造json。
				if (handlerType == ACCOUNT_EXCHANGE) {
					account.exchange(userInfo.getOpenId(), third_auth, account_type);
				} else if (handlerType == ACCOUNT_BIND) {
					account.bindSNS(userInfo.getOpenId(), third_auth, account_type);
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}

		}

		@Override
		public void onError(String errorMsg, int oauthType) {
			ULog.e(TAG, "errorMsg=" + errorMsg);
			// Failure is reported with an empty RequestObj that carries no error detail; without a
			// listener it is only logged.
			if (listener != null)
				listener.onRequestFailed(new RequestObj());
		}

	};

	public void registerAuthBroadcastReceiver(Context context) {
		// Unregistering first stops repeated WeChat logins from stacking receivers that would each
		// deliver the result.
		if (mAuthBroadcastReceiver != null) {
			unregisterAuthBroadcastReceiver(context);
		}
		mAuthBroadcastReceiver = new AuthBroadcastReceiver();

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("weixin_login_action");
		// From Android 13 a receiver registered at runtime must declare whether it is exported;
		// not exported limits delivery to broadcasts from within this app.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			context.registerReceiver(mAuthBroadcastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			context.registerReceiver(mAuthBroadcastReceiver, intentFilter);
		}
	}
	
	public void unregisterAuthBroadcastReceiver(Context context) {
		if (mAuthBroadcastReceiver != null) {
			context.unregisterReceiver(mAuthBroadcastReceiver);
			mAuthBroadcastReceiver = null;
		}
	}
	
	private class AuthBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if ("weixin_login_action".equals(intent.getAction())) {
				OAuthUserInfo userInfo = (OAuthUserInfo) intent.getSerializableExtra("user_info");
				// A missing user_info extra is treated as a cancelled login and reported through
				// onError.
				if (userInfo != null) {
					ULog.d("SnsService", "AuthBroadcastReceiver userInfo = " + userInfo.toString());
					oauthListene.onComplete(userInfo, 3);
				}else {
					oauthListene.onError("Auth cancel", 3);
				}
			}
		}

	}

}
