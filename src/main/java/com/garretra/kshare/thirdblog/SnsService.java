/*
 * Turns rooms and songs into share texts and links, delivers them to the four platforms, and keeps
 * their sign-in tokens. The public share methods pick a ThirdType from the kind of share and fill
 * in missing text and links through getWeiboText, getShareWeiboUrl and getShareRoomUrl. They then
 * either start the platform app with a text intent (sendToWeiXin, shareToQQ) or post on a new
 * thread through post() and report on the main thread (postToSina, postToQQWeibo).
 * getOAuthUserInfo parses the account's auth string and saves its tokens. The get...AuthUserInfo
 * methods take a caller's token while it is still valid and the saved one otherwise.
 */
package com.garretra.kshare.thirdblog;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import cn.symetix.gallavia.share.OnekeyShare;
import cn.symetix.gallavia.share.ShareObject;

import com.garretra.kshare.KShareApplication;
import com.garretra.kshare.http.ContextError;
import com.garretra.kshare.http.HttpFactory;
import com.garretra.kshare.requestobjs.Account;
import com.garretra.kshare.requestobjs.ErrorMsg;
import com.garretra.kshare.requestobjs.RequestObj;
import com.garretra.kshare.requestobjs.ThirdConfig;
import com.garretra.kshare.requestobjs.ThirdConfig.ThirdInfo;
import com.garretra.kshare.requestobjs.ThirdConfig.ThirdInfoType;
import com.garretra.kshare.requestobjs.ThirdConfig.ThirdType;
import com.garretra.kshare.requestobjs.WeiBo;
import com.garretra.kshare.utils.ULog;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.weibo.sdk.android.WeiboException;
import com.weibo.sdk.android.net.RequestListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * 第三方分享与登录: share links of rooms and songs to WeChat, QQ, Sina Weibo and Tencent Weibo,
 * sign in with them, and keep their tokens (through AccessTokenKeeper).
 *
 * Platforms are numbered as the sign-in screens use them: 0 Tencent Weibo (account type "qq"),
 * 1 Sina Weibo ("sina"), 2 QQ ("qq_login"), 3 WeChat ("weixin").
 *
 * WeChat and QQ shares hand the text and link to the installed app with a share intent (WeChat's
 * presence is asked through its SDK, IWXAPI). The weibo shares post the text with the stored token
 * to the platform's open API. Signing in needs each platform's SDK sign-in exchange, which this
 * build does not hold: doLoginByThird answers that the sign-in is not available (as for an app
 * that is not installed).
 */
public class SnsService {

	private static final String TAG = "SnsService";

	/** The app id registered with WeChat (the same placeholder the share screens use). */
	public static final String WX_APP_ID = "YOUR_WX_APP_ID";
	/** The app key registered with Tencent Weibo. */
	public static final String QQ_WEIBO_APP_KEY = "YOUR_QQ_WEIBO_APP_KEY";

	/**
	 * The typeInt values of doLoginByThird, also passed back as oauthType to
	 * OauthCallbackListener.
	 */
	public static final int TYPE_QQ_WEIBO = 0;
	public static final int TYPE_SINA = 1;
	public static final int TYPE_QQ = 2;
	public static final int TYPE_WEIXIN = 3;

	/** Share log types (OnekeyShare.shareLog). */
	public static final String wei_xin_type = "weixin";
	public static final String qq_type = "qq";
	public static final String qzone_type = "qzone";

	/** The codes callers pass to the QQ shares: 100001 to a QQ chat, 100000 to QZone. */
	public static final int QQ_SHARE_FRIEND = 100001;
	public static final int QQ_SHARE_QZONE = 100000;

	/**
	 * For QQ_SHARE_QZONE, the QZone app is used when it is installed, with QQ itself as the
	 * fallback.
	 */
	private static final String QQ_PACKAGE = "com.tencent.mobileqq";
	private static final String QZONE_PACKAGE = "com.qzone";

	private static final String SINA_SHARE_URL = "https://api.weibo.com/2/statuses/share.json";
	private static final String QQ_WEIBO_ADD_URL = "https://open.t.qq.com/api/t/add";

	/**
	 * The outcome of a sign-in: the platform's user and token, or why there is none.
	 */
	public interface OauthCallbackListener {
		void onComplete(OAuthUserInfo userInfo, int oauthType);

		void onError(String errorMsg, int oauthType);
	}

	/**
	 * Bound to the main looper when the class loads, so callbacks from the share threads run on
	 * the UI thread, whichever thread first touches this class.
	 */
	private static final Handler sMainHandler = new Handler(Looper.getMainLooper());

	// ------------------------------------------------------------------ sign-in

	/**
	 * Signs in with platform typeInt. Without WeChat installed the answer says so; otherwise the
	 * sign-in exchange (the platforms' SDKs) is not part of this build, and listener.onError is
	 * told at once that it is not available.
	 */
	public static void doLoginByThird(Activity activity, int typeInt, OauthCallbackListener listener) {
		// Only WeChat gets an installed check, which needs the SDK's app registration first; every
		// path ends in onError, and nothing here calls onComplete.
		if (typeInt == TYPE_WEIXIN) {
			IWXAPI api = WXAPIFactory.createWXAPI(activity, WX_APP_ID, true);
			api.registerApp(WX_APP_ID);
			if (!api.isWXAppInstalled()) {
				toast(activity, "请安装微信，再登录");
				if (listener != null) {
					listener.onError("WeChat is not installed", typeInt);
				}
				return;
			}
		}
		if (listener != null) {
			listener.onError(platformName(typeInt) + " sign-in is not available", typeInt);
		}
	}

	/**
	 * Any unknown type is named WeChat.
	 */
	private static String platformName(int type) {
		switch (type) {
		case TYPE_QQ_WEIBO:
			return "Tencent Weibo";
		case TYPE_SINA:
			return "Sina Weibo";
		case TYPE_QQ:
			return "QQ";
		default:
			return "WeChat";
		}
	}

	/**
	 * Results of the screens SnsService started: a QQ share that came back OK is logged.
	 */
	public static void onActivityResult(int requestCode, int resultCode, Intent data, Activity activity) {
		// A canceled share is not logged. requestCode arrives already cut to 16 bits, so it is
		// compared with the masked codes: 100001 & 0xffff = 34465 for a chat, and 100000 & 0xffff
		// = 34464 for QZone.
		if (resultCode != Activity.RESULT_OK) {
			return;
		}
		if (requestCode == activityCode(QQ_SHARE_FRIEND)) {
			OnekeyShare.shareLog(qq_type);
		} else if (requestCode == activityCode(QQ_SHARE_QZONE)) {
			OnekeyShare.shareLog(qzone_type);
		}
	}

	/** FragmentActivity takes only 16-bit request codes. */
	private static int activityCode(int code) {
		return code & 0xffff;
	}

	// ------------------------------------------------------------------ stored tokens

	/**
	 * Reads the platforms the account has bound from its auth string, a JSON object keyed by
	 * account type ("sina", "qq" for Tencent Weibo, "qq_login" for QQ, "weixin"), each with
	 * "token", "openid" (or "uid"), "expire_in" (seconds, absolute) and optional "nickname". The
	 * weibo and QQ tokens are also kept in AccessTokenKeeper for sharing.
	 */
	public static void getOAuthUserInfo(Account account) {
		// A missing or empty auth string leaves the account's four token fields as they were;
		// malformed JSON does the same after logging.
		if (account == null || TextUtils.isEmpty(account.auth_string)) {
			return;
		}
		JSONObject auth;
		try {
			auth = new JSONObject(account.auth_string);
		} catch (Exception e) {
			ULog.e(TAG, "auth string is not JSON: " + account.auth_string);
			return;
		}
		// Each field is replaced, so a platform that is absent from the string, or has no token,
		// becomes null.
		account.sinaOAuthUserInfo = readOAuth(auth.optJSONObject("sina"));
		account.qqWeiBoOAuthUserInfo = readOAuth(auth.optJSONObject("qq"));
		account.qqOAuthUserInfo = readOAuth(auth.optJSONObject("qq_login"));
		account.weixinOAuthUserInfo = readOAuth(auth.optJSONObject("weixin"));

		// WeChat's token is kept only on the account and is not saved; null infos are skipped, so
		// an unbound platform leaves its saved token in place.
		Context context = KShareApplication.getInstance();
		if (context != null) {
			if (account.sinaOAuthUserInfo != null) {
				AccessTokenKeeper.saveSinaOAuthUserInfo(context, account.sinaOAuthUserInfo);
			}
			if (account.qqWeiBoOAuthUserInfo != null) {
				AccessTokenKeeper.saveQQWeiBoOAuthUserInfo(context, account.qqWeiBoOAuthUserInfo);
			}
			if (account.qqOAuthUserInfo != null) {
				AccessTokenKeeper.saveQQOAuthUserInfo(context, account.qqOAuthUserInfo);
			}
		}
	}

	private static OAuthUserInfo readOAuth(JSONObject json) {
		// No token means the platform is not bound, so null is returned rather than an info with
		// empty fields.
		if (json == null || TextUtils.isEmpty(json.optString("token", ""))) {
			return null;
		}
		OAuthUserInfo info = new OAuthUserInfo();
		info.setToken(json.optString("token"));
		// openid wins; uid is used when openid is missing or empty, so either key fills the same
		// field.
		String openId = json.optString("openid", "");
		if (TextUtils.isEmpty(openId)) {
			openId = json.optString("uid", "");
		}
		info.setOpenId(openId);
		info.setExpire_in(json.optLong("expire_in", 0));
		if (json.has("nickname")) {
			info.setNickname(json.optString("nickname"));
		}
		// null when absent, unlike the other fields, which default to empty or 0.
		info.unionid = json.optString("unionid", null);
		return info;
	}

	/**
	 * The given token when usable, else the stored one; null when neither has a token that has
	 * not expired (the caller then asks the user to sign in).
	 */
	public static OAuthUserInfo getSinaAuthUserInfo(OAuthUserInfo current) {
		// The caller's token is preferred even when a different one is saved; an expired caller
		// token falls through to the saved one, which must pass the same check.
		if (usable(current)) {
			return current;
		}
		Context context = KShareApplication.getInstance();
		return context == null ? null : usableOrNull(AccessTokenKeeper.getSinaAuthUserInfo(context));
	}

	public static OAuthUserInfo getWeiBoQQAuthUserInfo(OAuthUserInfo current) {
		if (usable(current)) {
			return current;
		}
		Context context = KShareApplication.getInstance();
		return context == null ? null : usableOrNull(AccessTokenKeeper.getWeiBoQQAuthUserInfo(context));
	}

	public static OAuthUserInfo getQQAuthUserInfo(OAuthUserInfo current) {
		if (usable(current)) {
			return current;
		}
		Context context = KShareApplication.getInstance();
		return context == null ? null : usableOrNull(AccessTokenKeeper.getQQAuthUserInfo(context));
	}

	/**
	 * expire_in is absolute, in seconds since the epoch, so the clock's milliseconds are divided
	 * by 1000 before comparing; a value equal to now already counts as expired.
	 */
	private static boolean usable(OAuthUserInfo info) {
		if (info == null || TextUtils.isEmpty(info.getToken())) {
			return false;
		}
		// 0 means the platform gave no expiry
		return info.getExpire_in() == 0 || info.getExpire_in() > System.currentTimeMillis() / 1000;
	}

	private static OAuthUserInfo usableOrNull(OAuthUserInfo info) {
		return usable(info) ? info : null;
	}

	// ------------------------------------------------------------------ links and texts

	private static ThirdInfo thirdInfo(ThirdType type, ThirdInfoType infoType) {
		// Asks the config for this platform and kind first; when it has nothing, the default entry
		// for the kind, keyed by infoType.valueOf(), is used. A null infoType gets no fallback.
		ThirdInfo info = ThirdConfig.getThirdInfo(type, infoType);
		if (info == null && infoType != null) {
			info = ThirdConfig.mDefaultConfig.get(infoType.valueOf());
		}
		return info;
	}

	/**
	 * Joins with & when the url already has a query and with ? otherwise: "a.php" gives
	 * "a.php?rid=1" and "a.php?x=2" gives "a.php?x=2&rid=1". An empty base gives "", so a missing
	 * config yields an empty link rather than a bare query.
	 */
	private static String addParams(String url, String params) {
		if (TextUtils.isEmpty(url)) {
			return "";
		}
		return url + (url.indexOf('?') >= 0 ? "&" : "?") + params;
	}

	/**
	 * 房间分享链接: the share page of the room for this platform and kind of share (from the
	 * third-party config), with the room id and the platform, e.g.
	 * "http://play.example/third/index.php?rid=123&from=sina".
	 */
	public static String getShareRoomUrl(String rid, ThirdType type, ThirdInfoType infoType) {
		ThirdInfo info = thirdInfo(type, infoType);
		String base = info != null ? info.url : "";
		// A null type falls back to ThirdType.None for the from value.
		String from = type != null ? type.valueOf() : ThirdType.None.valueOf();
		return addParams(base, "rid=" + rid + "&from=" + from);
	}

	/**
	 * 歌曲分享链接: the song's play page, e.g. ".../playv2.php?tid=456&from=wx_friend".
	 */
	private static String getShareWeiboUrl(WeiBo weibo, ThirdType type) {
		ThirdInfo info = thirdInfo(type, ThirdInfoType.FanChang);
		String base = info != null ? info.url : "";
		// type must not be null here, unlike in getShareRoomUrl; every caller of this private
		// method passes a constant.
		return addParams(base, "tid=" + weibo.tid + "&from=" + type.valueOf());
	}

	/** "nickname 演唱的《song》" plus what the singer wrote. */
	private static String getWeiboText(WeiBo weibo) {
		// Example: nickname "A", song "B" and content "hi" give "A 演唱的《B》 hi"; an empty nickname
		// or content drops that part and its space.
		StringBuilder sb = new StringBuilder();
		if (!TextUtils.isEmpty(weibo.nickname)) {
			sb.append(weibo.nickname).append(" ");
		}
		sb.append("演唱的《").append(weibo.song_name).append("》");
		if (!TextUtils.isEmpty(weibo.content)) {
			sb.append(" ").append(weibo.content);
		}
		return sb.toString();
	}

	// ------------------------------------------------------------------ WeChat

	/**
	 * Shares the song's play page to a WeChat chat (type 0) or to Moments (1); text replaces the
	 * song's description when not empty. A share intent carries text only, so the thumbnail the
	 * callers load is not sent.
	 */
	public static void doShareWeiboToWeiXin(Context context, WeiBo weibo, IWXAPI api, Bitmap thumb,
			int type, String text) {
		if (weibo == null || api == null) {
			return;
		}
		// Any type other than 1 counts as a chat.
		ThirdType third = type == 1 ? ThirdType.WXFriends : ThirdType.WXFriend;
		String description = TextUtils.isEmpty(text) ? getWeiboText(weibo) : text;
		sendToWeiXin(context, api, getShareWeiboUrl(weibo, third), OnekeyShare.shareTitle, description, type);
	}

	/**
	 * Shares the room's page to a WeChat chat (type 0) or to Moments (1).
	 */
	public static void doShareRoomToWeiXin(Activity activity, ShareObject share, IWXAPI api, Bitmap thumb,
			int type, String text) {
		if (share == null || api == null) {
			return;
		}
		ThirdType third = type == 1 ? ThirdType.WXFriends : ThirdType.WXFriend;
		// A ready shareUrl on the share object wins over the link built from the config.
		String url = !TextUtils.isEmpty(share.shareUrl) ? share.shareUrl : getShareRoomUrl(share.id, third,
				share.mInfoType);
		// A missing title or text falls back to the app's share title and the object's own
		// content.
		String title = TextUtils.isEmpty(share.shareTitle) ? OnekeyShare.shareTitle : share.shareTitle;
		sendToWeiXin(activity, api, url, title, TextUtils.isEmpty(text) ? share.shareContent : text, type);
	}

	private static final String WEIXIN_PACKAGE = "com.tencent.mm";
	private static final String WEIXIN_CHAT_UI = "com.tencent.mm.ui.tools.ShareImgUI";
	private static final String WEIXIN_TIMELINE_UI = "com.tencent.mm.ui.tools.ShareToTimeLineUI";

	/**
	 * Hands title, text and link to WeChat's share screen: a chat for type 0, Moments for 1.
	 */
	private static void sendToWeiXin(Context context, IWXAPI api, String url, String title,
			String description, int type) {
		// Without WeChat installed, the share stops with a toast and starts no activity.
		if (!api.isWXAppInstalled()) {
			toast(context, "请安装微信，再分享");
			return;
		}
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, title);
		// The text and the link go into one EXTRA_TEXT, separated by a space, because ACTION_SEND
		// has no separate link field.
		intent.putExtra(Intent.EXTRA_TEXT, description + " " + url);
		// Targets WeChat's chat or Moments share activity by class name; when that activity cannot
		// be found, the catch below shows a failure toast.
		intent.setClassName(WEIXIN_PACKAGE, type == 1 ? WEIXIN_TIMELINE_UI : WEIXIN_CHAT_UI);
		// Starting an activity from a context that is not an Activity needs
		// FLAG_ACTIVITY_NEW_TASK, or startActivity throws.
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			toast(context, "分享到微信失败");
		}
	}

	// ------------------------------------------------------------------ QQ

	/**
	 * Hands the song's text and link to the QQ app: a chat for QQ_SHARE_FRIEND, QZone for
	 * QQ_SHARE_QZONE.
	 */
	public static void doShareWeiboToQQSso(WeiBo weibo, Activity activity, int requestCode) {
		if (weibo == null) {
			return;
		}
		// Any requestCode other than QQ_SHARE_QZONE is treated as a chat share.
		ThirdType third = requestCode == QQ_SHARE_QZONE ? ThirdType.QQZone : ThirdType.QQ;
		shareToQQ(activity, getWeiboText(weibo) + " " + getShareWeiboUrl(weibo, third), requestCode);
	}

	public static void doShareShareObjectToQQSso(ShareObject share, Activity activity, int requestCode) {
		if (share == null) {
			return;
		}
		ThirdType third = requestCode == QQ_SHARE_QZONE ? ThirdType.QQZone : ThirdType.QQ;
		String url = !TextUtils.isEmpty(share.shareUrl) ? share.shareUrl : getShareRoomUrl(share.id, third,
				share.mInfoType);
		// The posted text is always the object's shareContent plus the link; this path takes no
		// caller text.
		shareToQQ(activity, share.shareContent + " " + url, requestCode);
	}

	private static void shareToQQ(Activity activity, String text, int requestCode) {
		if (activity == null) {
			return;
		}
		// For QZone, the QZone app is used when installed and QQ otherwise; the chosen package
		// must be installed in either case.
		String pkg = requestCode == QQ_SHARE_QZONE && isInstalled(activity, QZONE_PACKAGE) ? QZONE_PACKAGE
				: QQ_PACKAGE;
		if (!isInstalled(activity, pkg)) {
			toast(activity, "请安装QQ，再分享");
			return;
		}
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, text);
		// setPackage keeps the system from offering other apps.
		intent.setPackage(pkg);
		try {
			// onActivityResult compares against the same masked value, so both must go through
			// activityCode.
			activity.startActivityForResult(intent, activityCode(requestCode));
		} catch (ActivityNotFoundException e) {
			toast(activity, "请安装QQ，再分享");
		}
	}

	/**
	 * Installed means the package manager knows the package; flags 0 asks for no extra package
	 * details.
	 */
	private static boolean isInstalled(Context context, String pkg) {
		try {
			context.getPackageManager().getPackageInfo(pkg, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	// ------------------------------------------------------------------ Sina Weibo

	/**
	 * Posts text (the room's link already in it) to Sina Weibo with the token (the stored one when
	 * info is null). The answer goes to listener on the main thread: onComplete with the posted
	 * status, onError when the platform refused it, onIOException when it could not be reached.
	 */
	public static void doRoomShareToSina(RequestListener listener, ShareObject share, OAuthUserInfo info,
			String text) {
		// Only an empty text is replaced by shareContent; with no share object, the text is posted
		// as given.
		if (TextUtils.isEmpty(text) && share != null) {
			text = share.shareContent;
		}
		postToSina(listener, info, text);
	}

	/**
	 * Posts the song to Sina Weibo: text (the song's description when empty) and shareUrl (the
	 * song's play page when empty).
	 */
	public static void doWeiBoShareToSina(RequestListener listener, WeiBo weibo, OAuthUserInfo info,
			String text, String shareUrl) {
		if (weibo == null) {
			return;
		}
		if (TextUtils.isEmpty(text)) {
			text = getWeiboText(weibo);
		}
		if (TextUtils.isEmpty(shareUrl)) {
			shareUrl = getShareWeiboUrl(weibo, ThirdType.SINA);
		}
		// The text and the link are joined by one space into a single status.
		postToSina(listener, info, text + " " + shareUrl);
	}

	private static void postToSina(final RequestListener listener, OAuthUserInfo info, final String status) {
		// The token is looked up on the caller's thread before any worker starts; without one,
		// onError runs at once on that thread, not through the main handler.
		final OAuthUserInfo token = getSinaAuthUserInfo(info);
		if (token == null) {
			if (listener != null) {
				listener.onError(new WeiboException("Sina Weibo is not bound"));
			}
			return;
		}
		// A new thread per post with no handle kept, so a post cannot be cancelled once it has
		// started.
		new Thread(new Runnable() {
			@Override
			public void run() {
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("access_token", token.getToken()));
				params.add(new BasicNameValuePair("status", status));
				try {
					final String[] answer = post(SINA_SHARE_URL, params);
					// Only HTTP 200 counts as success; any other status passes the body on as the
					// error message.
					final boolean ok = "200".equals(answer[0]);
					sMainHandler.post(new Runnable() {
						@Override
						public void run() {
							if (listener == null) {
								return;
							}
							if (ok) {
								listener.onComplete(answer[1]);
							} else {
								listener.onError(new WeiboException(answer[1]));
							}
						}
					});
				} catch (final IOException e) {
					ULog.e(TAG, "share to sina", e);
					sMainHandler.post(new Runnable() {
						@Override
						public void run() {
							if (listener != null) {
								listener.onIOException(e);
							}
						}
					});
				}
			}
		}, "sina-share").start();
	}

	// ------------------------------------------------------------------ Tencent Weibo

	/**
	 * Posts text (the room's link already in it) to Tencent Weibo with the token (the stored one
	 * when info is null). listener hears onRequestFinished when it was posted, else
	 * onRequestFailed with the platform's error.
	 */
	public static void doRoomShareToQQWeibo(Activity activity, ShareObject share, OAuthUserInfo info,
			RequestObj.RequestListener listener, String text) {
		if (TextUtils.isEmpty(text) && share != null) {
			text = share.shareContent;
		}
		postToQQWeibo(listener, info, text);
	}

	/**
	 * Posts the song to Tencent Weibo: text (the song's description when empty) and shareUrl (the
	 * song's play page when empty).
	 */
	public static void doWeiboShareToQQWeibo(Activity activity, WeiBo weibo, OAuthUserInfo info, String text,
			RequestObj.RequestListener listener, String shareUrl) {
		if (weibo == null) {
			return;
		}
		if (TextUtils.isEmpty(text)) {
			text = getWeiboText(weibo);
		}
		if (TextUtils.isEmpty(shareUrl)) {
			shareUrl = getShareWeiboUrl(weibo, ThirdType.QQWeiBo);
		}
		postToQQWeibo(listener, info, text + " " + shareUrl);
	}

	private static void postToQQWeibo(final RequestObj.RequestListener listener, OAuthUserInfo info,
			final String content) {
		// The result object carries the outcome to the listener, in both the success callback and
		// the failure callback.
		final RequestObj result = new RequestObj();
		final OAuthUserInfo token = getWeiBoQQAuthUserInfo(info);
		// Without a usable token, onRequestFailed runs at once on the caller's thread.
		if (token == null) {
			result.setErrno(204); // 您还没有绑定腾讯微博
			if (listener != null) {
				listener.onRequestFailed(result);
			}
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				// All credentials go in the form body next to the content; format json asks for a
				// JSON answer, which is parsed below.
				params.add(new BasicNameValuePair("format", "json"));
				params.add(new BasicNameValuePair("content", content));
				params.add(new BasicNameValuePair("access_token", token.getToken()));
				params.add(new BasicNameValuePair("openid", token.getOpenId()));
				params.add(new BasicNameValuePair("oauth_consumer_key", QQ_WEIBO_APP_KEY));
				params.add(new BasicNameValuePair("oauth_version", "2.a"));
				params.add(new BasicNameValuePair("scope", "all"));
				try {
					String[] answer = post(QQ_WEIBO_ADD_URL, params);
					// The HTTP status is not checked here; success is decided only by the JSON ret
					// field, 0 meaning posted. A body that is not JSON throws and is treated as a
					// network error.
					JSONObject json = new JSONObject(answer[1]);
					int ret = json.optInt("ret", -1);
					if (ret != 0) {
						// A refusal by the platform keeps its ret and msg in an ErrorMsg under a
						// generic network errno.
						result.setErrno(ContextError.Error_NetWork_UnKnown);
						result.setErrObj(new ErrorMsg(ret, json.optString("msg", "")));
					}
				} catch (Exception e) {
					ULog.e(TAG, "share to tencent weibo", e);
					result.setErrno(ContextError.Error_NetWork_UnKnown);
				}
				sMainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (listener == null) {
							return;
						}
						if (result.getErrno() == ContextError.NoError) {
							listener.onRequestFinished(result);
						} else {
							listener.onRequestFailed(result);
						}
					}
				});
			}
		}, "qqweibo-share").start();
	}

	// ------------------------------------------------------------------ helpers

	/** POSTs the form and gives {status code, body}. */
	private static String[] post(String url, List<NameValuePair> params) throws IOException {
		// A fresh client per call, shut down in finally, so each post opens its own connections
		// and none stay open after it returns.
		DefaultHttpClient client = HttpFactory.createHttpClient();
		try {
			HttpPost post = new HttpPost(url);
			post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			HttpResponse response = client.execute(post);
			// The whole body is read as UTF-8 before the shutdown; a response without an entity
			// gives an empty body.
			String body = response.getEntity() != null ? EntityUtils.toString(response.getEntity(), "UTF-8") : "";
			// The status code is returned as a string in slot 0 and the body in slot 1, which is
			// why callers compare with "200".
			return new String[] { String.valueOf(response.getStatusLine().getStatusCode()), body };
		} finally {
			client.getConnectionManager().shutdown();
		}
	}

	/**
	 * A null context shows nothing. Every toast here is shown on the calling thread, before any
	 * worker starts, never from the post threads.
	 */
	private static void toast(Context context, String text) {
		if (context != null) {
			Toast.makeText(context, text, Toast.LENGTH_LONG).show();
		}
	}
}
