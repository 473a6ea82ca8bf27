/*
 * Receives WeChat SDK callbacks delivered to this activity and turns them into app actions. Launch
 * and new intents are passed to the SDK, which calls back onReq or onResp here. Share results
 * become a toast, a stored flag or an analytics event, and the activity then finishes. A login
 * response is handled on a worker thread: its code is exchanged for tokens and a profile, and the
 * result is broadcast to the rest of the app. A message opened from WeChat launches a live room
 * named by its extra data.
 */
package cn.symetix.gonghui.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import cn.symetix.gallavia.main.MainTabHostActivity;
import cn.symetix.gallavia.room.test.SimpleLiveRoomActivity;
import cn.symetix.gallavia.share.OnekeyShare;
import cn.symetix.gallavia.utils.HttpUtil;

import com.garretra.kshare.requestobjs.Room;
import com.garretra.kshare.thirdblog.OAuthUserInfo;
import com.garretra.kshare.thirdblog.SnsService;
import com.garretra.kshare.utils.PreferencesUtils;
import com.garretra.kshare.utils.Toaster;
import com.garretra.kshare.utils.ULog;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.ShowMessageFromWX;
import com.tencent.mm.sdk.modelmsg.WXAppExtendObject;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;
import org.json.JSONObject;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

	public static final String SMessage = "showmsg_message";
	public static final String STitle = "showmsg_title";
	public static final String BAThumbData = "showmsg_thumb_data";

	private IWXAPI api;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The SDK handle is made before handleIntent, because handleIntent is what dispatches the
		// launching intent to onReq or onResp on this activity.
		api = WXAPIFactory.createWXAPI(this, "YOUR_WEIXIN_APP_ID", true);
		api.registerApp("YOUR_WEIXIN_APP_ID");
		api.handleIntent(getIntent(), this);
	}

	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// Stores the new intent so that later getIntent calls return it rather than the intent
		// that first launched the activity.
		setIntent(intent);

		if (api == null) {
			api = WXAPIFactory.createWXAPI(this, "YOUR_WEIXIN_APP_ID", true);
			api.registerApp("YOUR_WEIXIN_APP_ID");
		}
		api.handleIntent(intent, this);
	}

	@Override
	public void onResp(BaseResp resp) {

		if (resp instanceof SendAuth.Resp) {
			// The token and user info are fetched over the network, so off the main thread.
			final SendAuth.Resp auth = (SendAuth.Resp) (resp);
			// Inside the thread, auth has static type SendAuth.Resp, so the call resolves to the
			// login overload below rather than back to this method.
			new Thread() {
				@Override
				public void run() {
					onResp(auth);
				}
			}.start();
		} else {
			String result = "";

			switch (resp.errCode) {
				case BaseResp.ErrCode.ERR_OK:
					result = "分享到微信成功";
					// Only a successful share logs the share and sets the stored flag; each other
					// code sends an analytics event with the SDK's error text.
					OnekeyShare.shareLog(SnsService.wei_xin_type);
					PreferencesUtils.savePrefBoolean(this, "is_share_song", true); // 记录已分享到微信
					break;
				case BaseResp.ErrCode.ERR_USER_CANCEL:
					result = "分享到微信被取消";
					MobclickAgent.onEvent(this, "sharetoweixin_error", result +":"+resp.errStr);
					break;
				case BaseResp.ErrCode.ERR_AUTH_DENIED:
					result = "用户拒绝授权，分享到微信失败";
					MobclickAgent.onEvent(this, "sharetoweixin_error", result +":"+resp.errStr);
					break;
				default:
					result = "分享到微信失败";
					MobclickAgent.onEvent(this, "sharetoweixin_error", result +":"+resp.errStr);
					break;
			}
			Toaster.showShortToast(result);
			this.finish();
		}

	}

	public void onResp(SendAuth.Resp resp) {
		String result = "";
		// The broadcast is sent for every result code, but only a completed exchange adds the
		// user_info extra, so receivers must handle an intent without it.
		Intent i = new Intent("weixin_login_action");

		switch (resp.errCode) {
			case BaseResp.ErrCode.ERR_OK:
				result = "登录微信成功";
				try {
					//获取token 和openid
					String path = "https://api.weixin.qq.com/sns/oauth2/access_token?appid=" + "YOUR_WEIXIN_APP_ID"
							+ "&secret=" + "YOUR_WEIXIN_APP_SECRET" + "&code=" + resp.code
							+ "&grant_type=authorization_code";
					JSONObject urlReq = HttpUtil.sendRequest(path, this);
					if (urlReq == null) {
						result = "登录微信失败";
						// This break leaves the whole switch, so the intent is broadcast without
						// user info and the failure toast is shown.
						break;
					}
					ULog.d("WXEntryActivity", "openid = " + urlReq.optString("openid"));
					OAuthUserInfo info = new OAuthUserInfo();
					// Expiry is in epoch seconds: now plus 3600 × 24 × 30 = 2,592,000 seconds, so
					// 30 days.
					info.expire_in = System.currentTimeMillis() / 1000 + 3600 *24 * 30; // 30天过期
					// The refresh token is the value kept; the access token is used only for the
					// profile request below.
					info.token = urlReq.optString("refresh_token");
					info.openId = urlReq.optString("openid");
					info.unionid = urlReq.optString("unionid");
					// 获取用户信息
					String pathUser = "https://api.weixin.qq.com/sns/userinfo?access_token=" + urlReq.getString("access_token") + "&openid=" + info.openId;
					JSONObject userInfoUrlReq = HttpUtil.sendRequest(pathUser, this);
					if (userInfoUrlReq != null) {
						info.nickname = userInfoUrlReq.optString("nickname");
						info.setGender(userInfoUrlReq.optInt("sex"));
						info.setFace_url(userInfoUrlReq.optString("headimgurl"));
						// Province and city are joined with no separator, so "A" and "B" give
						// "AB".
						info.location = userInfoUrlReq.optString("province") + userInfoUrlReq.optString("city");
						ULog.d("WXEntryActivity", userInfoUrlReq.toString());
					}
					i.putExtra("user_info", info);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case BaseResp.ErrCode.ERR_USER_CANCEL:
				result = "登录微信被取消";
				MobclickAgent.onEvent(this, "sharetoweixin_error", result +":"+resp.errStr);
				break;
			case BaseResp.ErrCode.ERR_AUTH_DENIED:
				result = "登录微信失败";
				MobclickAgent.onEvent(this, "sharetoweixin_error", result +":"+resp.errStr);
				break;
			default:
				result = "登录微信失败";
				MobclickAgent.onEvent(this, "sharetoweixin_error", result +":"+resp.errStr);
				break;
		}
		// Posts the toast to the main thread, as this runs on the login's own thread.
		Toaster.showShort(this, result);

		sendBroadcast(i);

		finish();
	}

	public void onReq(BaseReq req) {
		switch (req.getType()) {
			case 3: // 从微信获取消息
				goToGetMsg();
				break;
			case 4: // 微信展示消息
				goToShowMsg((ShowMessageFromWX.Req) req);
				break;
			default:
				break;
		}
	}

	private void goToGetMsg() {
		finish();
	}

	private void goToShowMsg(ShowMessageFromWX.Req showReq) {
		WXMediaMessage wxMsg = showReq.message;
		WXAppExtendObject obj = (WXAppExtendObject) wxMsg.mediaObject;

		// The app extension's extra info is taken as a room id.
		String appData = obj.extInfo;

		ULog.d("WelcomeActivity", "uri = " + appData);
		if (!TextUtils.isEmpty(appData)) {
			Room mRoom = new Room();
			mRoom.rid = appData;
			// 统计第三方唤醒
			PreferencesUtils.savePrefBoolean(this, MainTabHostActivity.APLICATION_RUNNING, MainTabHostActivity.isRunning);
			MobclickAgent.onEvent(this, "weixin_start_app", appData);
			SimpleLiveRoomActivity.launch(WXEntryActivity.this, mRoom);
			this.finish();
		}
	}
}
