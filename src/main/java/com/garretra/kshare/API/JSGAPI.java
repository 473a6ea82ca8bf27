package com.garretra.kshare.API;

import android.text.TextUtils;

import com.garretra.kshare.KShareApplication;
import com.garretra.kshare.http.ContextError;
import com.garretra.kshare.requestobjs.ErrorMsg;
import com.garretra.kshare.requestobjs.GuangChang;
import com.garretra.kshare.requestobjs.GuangChangList;
import com.garretra.kshare.requestobjs.KgLog;
import com.garretra.kshare.requestobjs.Level;
import com.garretra.kshare.requestobjs.LiveConfig;
import com.garretra.kshare.requestobjs.MachineConfig;
import com.garretra.kshare.requestobjs.RequestObj;
import com.garretra.kshare.requestobjs.Room;
import com.garretra.kshare.requestobjs.RoomList;
import com.garretra.kshare.requestobjs.RoomProperty;
import com.garretra.kshare.requestobjs.SimpleUserList;
import com.garretra.kshare.requestobjs.ThirdConfig;
import com.garretra.kshare.requestobjs.UpdateInfo;
import com.garretra.kshare.requestobjs.UrlConfig;
import com.garretra.kshare.requestobjs.Validate;
import com.garretra.kshare.requestobjs.WeiBo;
import com.garretra.kshare.requestobjs.WeiBoList;
import com.garretra.kshare.utils.PreferencesUtils;
import com.garretra.kshare.utils.ULog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app server's API (the default API that Session holds).
 *
 * Requests: each key's URL comes from UrlConfig (the server's config, or UrlKey's defaults); the
 * base parameters are added by KURL, the signed-in user's token is sent as "sig", and parseIn adds
 * the key's own parameters from the request object.
 *
 * Answers are one JSON object. It is an error when it holds "errno" (the server's code, looked up
 * in ContextError) with an optional "errmsg" text; the data is under "result" when that is
 * present, else the object itself (a "result" list reads as {"items": list}). Per key:
 * <ul>
 * <li>url_config: {"tag", "urls": {config key: address}} into UrlConfig.mUrls;</li>
 * <li>third_config: {"tag", platform: {info type: {"msg", "url", "imgurl"}}} into ThirdConfig
 * (platforms and types as ThirdType / ThirdInfoType name them, e.g. "qq" / "room_new");</li>
 * <li>start_pic: StartPicList's form {"tag", "items": [{"items": [start picture...]}]}, kept as
 * text in the "start_pic" preference, where WelcomeActivity and MainFragment read it;</li>
 * <li>machine_config: {name: value} into MachineConfig.config;</li>
 * <li>ommon_property: {"talk_interval": [...], "flower_interval": [...], "level_restrict":
 * [...]};</li>
 * <li>app_get_update_info: {"version", "versioncode", "changelog", "url"};</li>
 * <li>user_myfavorite_topics_short: {"total", "page", "page_count", "items": [{"tid", ...}]};</li>
 * <li>send_log / crash_log / event_activate: any answer without errno;</li>
 * <li>level_img_url is not fetched: its address (type, level, size) is the answer, a picture;</li>
 * <li>hot_rooms: {"total", "page", "page_count", "items": [room...]}, each room in the form
 * Room.parseRoom reads;</li>
 * <li>hot_room_page_ad: {"items": [{"type" (e.g. "adv"), "title", "view_type", "columns", "rows",
 * "select", "total", "items": [item...]}]}, each item in the form GuangChang.Item.parseOut reads;</li>
 * <li>live_server_hall / live_server: {"addr", "port", "livesig"} into LiveConfig;</li>
 * <li>user_followlist_short / system_userlist_short: {"tag", "items": [{"uid", "username",
 * "nickname", "gender", "face"}]} into the list and SimpleUserList's uid maps;</li>
 * <li>hotrecord_today / hot_today_selected: {"total", "page", "page_count", "items": [work...]},
 * a work (WeiBo) being {"tid", "uid", "nickname", "face", "gender", "level", "type", "content",
 * "addtime", "media", "bzid", "fcid", "song_name", "song_singer", "listend_count", "liked_count",
 * "replys", "forwards", "isinvite"};</li>
 * <li>get_sms_code / reget_sms_code: {"sid", "uid", "nickname"}; validcode: {"image"} (Base64);
 * validate: {"token"} or, failed, a new {"image"}.</li>
 * </ul>
 */
public class JSGAPI extends AbstractAPI {

	private static final String TAG = "JSGAPI";

	private static final String TOKEN_PARAM = "sig";

	private String mToken;

	// ------------------------------------------------------------------ credentials
	// setAuth stays AbstractAPI's: the server knows a signed-in user by the token alone.

	@Override
	public synchronized void setToken(String token, boolean force) {
		if (force || !TextUtils.isEmpty(token)) {
			mToken = token;
		}
	}

	@Override
	public synchronized Map<String, String> getToken() {
		Map<String, String> params = new LinkedHashMap<String, String>();
		if (!TextUtils.isEmpty(mToken)) {
			params.put(TOKEN_PARAM, mToken);
		}
		return params;
	}

	// ------------------------------------------------------------------ structure

	/**
	 * Each key here is fetched from its one default URL.
	 */
	@Override
	public Boolean hasListForKey(APIKey apiKey) {
		return false;
	}

	/**
	 * None of these keys is chained to a second call.
	 */
	@Override
	public Boolean hasFollowedAPI(APIKey apiKey) {
		return false;
	}

	/**
	 * A level badge's picture address is only built (Level.getLevelImage returns it), not fetched.
	 */
	@Override
	public boolean isURLStatic(APIKey apiKey) {
		return apiKey == APIKey.APIKey_GetLevelImgUrl;
	}

	@Override
	protected APIKey parseNext(APIKey apiKey, RequestObj rObj, String retStrValue) {
		// hasFollowedAPI is false for every key, so AbstractAPI never asks for a next key.
		return null;
	}

	/**
	 * UrlConfig's address for the key; the keys UrlConfig has no entry for take theirs from the
	 * matching config key here.
	 */
	@Override
	protected String urlForApiKey(APIKey apiKey) {
		String url = UrlConfig.urlForApiKey(apiKey);
		if (url == null) {
			switch (apiKey) {
			case APIKey_Machine_Config:
				url = UrlConfig.getConfigUrl(UrlKey.COMMON_ANDROID);
				break;
			case APIKey_GetUpdateInfo:
				url = UrlConfig.getConfigUrl(UrlKey.COMMON_VERSION_UPDATE);
				break;
			case APIKEY_SendLog:
			case APIKEY_CrashLog:
				url = UrlConfig.getConfigUrl(UrlKey.UPLOAD_LOG);
				break;
			default:
				break;
			}
		}
		if (url == null) {
			ULog.e(TAG, "no url for " + apiKey);
		}
		return url;
	}

	// ------------------------------------------------------------------ requests

	@Override
	protected void parseIn(APIKey apiKey, RequestObj rObj, List<KURL> urlList, Object objRef) {
		Map<String, String> token = getToken();
		for (KURL url : urlList) {
			// a built address (a picture's) carries no sign-in
			if (!isURLStatic(apiKey)) {
				url.getParameter.putAll(token);
			}
			putParameters(apiKey, rObj, url);
		}
	}

	private void putParameters(APIKey apiKey, RequestObj rObj, KURL url) {
		Map<String, String> get = url.getParameter;
		Map<String, String> post = url.postParameter;
		switch (apiKey) {
		case APIKey_Get_Config:
			get.put("tag", UrlConfig.getTag());
			break;
		case APIKey_Get_Third_Config:
		case APIKey_Get_Start_Pic:
			get.put("tag", ((ThirdConfig) rObj).getTag());
			break;
		case APIKey_Machine_Config:
		case APIKey_Common_Property:
			break;
		case APIKey_GetUpdateInfo: {
			UpdateInfo info = (UpdateInfo) rObj;
			get.put("platform", info.platform);
			get.put("version", info.currentVersion);
			get.put("versioncode", info.currentVersionCode);
			break;
		}
		case APIKey_WeiboList_Favorite_Short: {
			WeiBoList list = (WeiBoList) rObj;
			if (!TextUtils.isEmpty(list.uid)) {
				get.put("uid", list.uid);
			}
			get.put("page", String.valueOf(list.isMore ? list.nextpage : 1));
			get.put("limit", String.valueOf(list.limit));
			break;
		}
		case APIKEY_SendLog:
		case APIKEY_CrashLog: {
			KgLog log = (KgLog) rObj;
			post.put("type", log.type);
			post.put("log", log.content);
			break;
		}
		case APIKey_GetSmsCode:
			get.put("phone", ((Validate) rObj).phone);
			break;
		case APIKey_ReGetSmsCode: {
			Validate validate = (Validate) rObj;
			get.put("phone", validate.phone);
			get.put("sid", validate.smssid);
			break;
		}
		case APIKey_GetValidCode:
			break;
		case APIKey_ValidDate:
			get.put("code", ((Validate) rObj).mCode);
			break;
		case APIKey_HotRoomList: {
			RoomList list = (RoomList) rObj;
			get.put("page", String.valueOf(list.page_next));
			get.put("limit", String.valueOf(list.limit));
			break;
		}
		case APIKey_Hot_Room_Page_AD:
		case APIKey_ACTIVATE:
			break;
		case APIKey_GetLevelImgUrl: {
			Level level = (Level) rObj;
			get.put("type", level.mType.name().toLowerCase());
			get.put("level", String.valueOf(level.mId));
			get.put("size", level.mSize.name().toLowerCase());
			break;
		}
		case APIKey_LiveServerHall:
		case APIKey_LiveServer:
			get.put("rid", ((LiveConfig) rObj).mRid);
			break;
		case APIKey_UserFollowList_Short:
		case APIKey_SystemUserList_Short:
			get.put("tag", ((SimpleUserList) rObj).getTag());
			break;
		case APIKey_WeiboList_HotRecordToday:
		case APIKey_Hot_Today_Selected: {
			WeiBoList list = (WeiBoList) rObj;
			get.put("page", String.valueOf(list.isMore ? list.nextpage : 1));
			get.put("limit", String.valueOf(list.limit));
			break;
		}
		default:
			ULog.d(TAG, "parseIn: no parameters for " + apiKey);
			break;
		}
	}

	// ------------------------------------------------------------------ answers

	@Override
	protected void parseOut(APIKey apiKey, RequestObj rObj, Object objRef) {
		String text = objRef == null ? "" : objRef.toString();
		JSONObject reply;
		try {
			reply = new JSONObject(text);
		} catch (JSONException e) {
			ULog.e(TAG, apiKey + ": answer is not JSON: " + text);
			rObj.setErrno(ContextError.Error_NetWork_UnKnown);
			rObj.setErrObj(new ErrorMsg(ContextError.Error_NetWork_UnKnown, ""));
			return;
		}

		if (reply.has("errno")) {
			int errno = reply.optInt("errno", ContextError.Error_NetWork_UnKnown);
			rObj.setErrno(errno);
			rObj.setErrObj(new ErrorMsg(errno, reply.optString("errmsg", "")));
		}

		Object data = reply.opt("result");
		JSONObject result = reply;
		try {
			if (data instanceof JSONObject) {
				result = (JSONObject) data;
			} else if (data instanceof JSONArray) {
				// a bare list reads as {"items": [...]}
				result = new JSONObject().put("items", data);
			}
			readResult(apiKey, rObj, result);
		} catch (JSONException e) {
			ULog.e(TAG, apiKey + ": unexpected answer " + text, e);
			if (rObj.getErrno() == ContextError.NoError) {
				rObj.setErrno(ContextError.Error_NetWork_UnKnown);
			}
		}
	}

	private boolean ok(RequestObj rObj) {
		return rObj.getErrno() == ContextError.NoError;
	}

	private void readResult(APIKey apiKey, RequestObj rObj, JSONObject result) throws JSONException {
		switch (apiKey) {
		case APIKey_Get_Config:
			if (ok(rObj)) {
				readUrlConfig((UrlConfig) rObj, result);
			}
			break;
		case APIKey_Get_Third_Config:
			if (ok(rObj)) {
				readThirdConfig((ThirdConfig) rObj, result);
			}
			break;
		case APIKey_Get_Start_Pic:
			// Kept as the text StartPicList.parse reads; an answer without "items" keeps the
			// pictures already stored.
			if (ok(rObj) && result.has("items")) {
				PreferencesUtils.savePrefString(KShareApplication.getInstance(), "start_pic",
						result.toString());
			}
			break;
		case APIKey_Machine_Config:
			if (ok(rObj)) {
				Iterator<?> keys = result.keys();
				while (keys.hasNext()) {
					String key = (String) keys.next();
					MachineConfig.config.put(key, result.optString(key, ""));
				}
			}
			break;
		case APIKey_Common_Property:
			if (ok(rObj)) {
				RoomProperty property = (RoomProperty) rObj;
				readStrings(result.optJSONArray("talk_interval"), property.talk_interval);
				readStrings(result.optJSONArray("flower_interval"), property.flower_interval);
				readStrings(result.optJSONArray("level_restrict"), property.level_restrict);
			}
			break;
		case APIKey_GetUpdateInfo:
			readUpdateInfo((UpdateInfo) rObj, result);
			break;
		case APIKey_WeiboList_Favorite_Short:
			if (ok(rObj)) {
				readWeiBoIds((WeiBoList) rObj, result);
			}
			break;
		case APIKEY_SendLog:
		case APIKEY_CrashLog:
			((KgLog) rObj).sendOK = ok(rObj);
			break;
		case APIKey_ACTIVATE:
			// Event.afterRequest notes a finished activation
			break;
		case APIKey_HotRoomList:
			if (ok(rObj)) {
				readRoomList((RoomList) rObj, result);
			}
			break;
		case APIKey_Hot_Room_Page_AD:
			if (ok(rObj)) {
				readGuangChangs((GuangChangList) rObj, result);
			}
			break;
		case APIKey_LiveServerHall:
		case APIKey_LiveServer:
			if (ok(rObj)) {
				LiveConfig config = (LiveConfig) rObj;
				config.addr = result.optString("addr", config.addr);
				config.port = result.optInt("port", config.port);
				config.livesig = result.optString("livesig", config.livesig);
			}
			break;
		case APIKey_UserFollowList_Short:
		case APIKey_SystemUserList_Short:
			if (ok(rObj)) {
				readSimpleUsers(apiKey, (SimpleUserList) rObj, result);
			}
			break;
		case APIKey_WeiboList_HotRecordToday:
		case APIKey_Hot_Today_Selected:
			if (ok(rObj)) {
				readWeiBoList((WeiBoList) rObj, result);
			}
			break;
		case APIKey_GetSmsCode:
		case APIKey_ReGetSmsCode: {
			Validate validate = (Validate) rObj;
			if (ok(rObj)) {
				validate.smssid = result.optString("sid", validate.smssid);
				validate.uid = result.optString("uid", "");
				validate.nickname = result.optString("nickname", "");
			}
			break;
		}
		case APIKey_GetValidCode:
		case APIKey_ValidDate: {
			// A failed check comes with a new picture, so the image is read either way.
			Validate validate = (Validate) rObj;
			validate.mImage = result.optString("image", "");
			if (apiKey == APIKey.APIKey_ValidDate && ok(rObj)) {
				validate.mToken = result.optString("token", "");
			}
			break;
		}
		default:
			ULog.d(TAG, "parseOut: nothing to read for " + apiKey);
			break;
		}
	}

	private void readUrlConfig(UrlConfig config, JSONObject result) {
		JSONObject urls = result.optJSONObject("urls");
		if (urls != null) {
			Iterator<?> keys = urls.keys();
			while (keys.hasNext()) {
				String key = (String) keys.next();
				String url = urls.optString(key, "");
				if (!TextUtils.isEmpty(url)) {
					UrlConfig.mUrls.put(key, url);
				}
			}
		}
		if (result.has("tag")) {
			config.setTag(result.optString("tag"));
		}
	}

	private void readThirdConfig(ThirdConfig config, JSONObject result) {
		Iterator<?> platforms = result.keys();
		while (platforms.hasNext()) {
			String platform = (String) platforms.next();
			JSONObject infos = result.optJSONObject(platform);
			ThirdConfig.ThirdType type = ThirdConfig.ThirdType.getType(platform);
			if (infos == null || type == ThirdConfig.ThirdType.None) {
				continue;
			}
			Iterator<?> names = infos.keys();
			while (names.hasNext()) {
				String name = (String) names.next();
				JSONObject item = infos.optJSONObject(name);
				if (item == null) {
					continue;
				}
				config.addThirdInfo(type, ThirdConfig.ThirdInfoType.getType(name),
						new ThirdConfig.ThirdInfo(item.optString("msg", ""), item.optString("url", ""),
								item.optString("imgurl", "")));
			}
		}
		if (result.has("tag")) {
			config.setTag(result.optString("tag"));
		}
	}

	private void readUpdateInfo(UpdateInfo info, JSONObject result) {
		info.error = !ok(info);
		if (info.error) {
			// no newer version to offer
			info.serverVersionCode = info.currentVersionCode;
			return;
		}
		info.serverVersion = result.optString("version", info.currentVersion);
		info.serverVersionCode = result.optString("versioncode", info.currentVersionCode);
		info.changeLog = result.optString("changelog", "");
		info.appUrl = result.optString("url", "");
		try {
			info.update = Integer.parseInt(info.serverVersionCode) > Integer.parseInt(info.currentVersionCode);
		} catch (NumberFormatException e) {
			info.update = false;
			info.serverVersionCode = info.currentVersionCode;
		}
	}

	private void readWeiBoIds(WeiBoList list, JSONObject result) throws JSONException {
		list.total = result.optInt("total", list.total);
		list.page = result.optInt("page", list.nextpage);
		list.page_count = result.optInt("page_count", list.page);
		list.nextpage = list.page + 1;
		JSONArray items = result.optJSONArray("items");
		if (items == null) {
			return;
		}
		for (int i = 0; i < items.length(); i++) {
			JSONObject item = items.optJSONObject(i);
			WeiBo weibo = new WeiBo();
			if (item != null) {
				weibo.tid = item.optString("tid", "");
				weibo.uid = item.optString("uid", "");
			} else {
				// the short list may be given as bare ids
				weibo.tid = items.getString(i);
			}
			if (!TextUtils.isEmpty(weibo.tid)) {
				list.add(weibo);
			}
		}
	}

	private void readRoomList(RoomList list, JSONObject result) {
		list.total = result.optInt("total", list.total);
		list.page = result.optInt("page", list.page_next);
		list.page_count = result.optInt("page_count", list.page);
		list.page_next = list.page + 1;
		JSONArray items = result.optJSONArray("items");
		for (int i = 0; items != null && i < items.length(); i++) {
			if (items.optJSONObject(i) != null) {
				Room room = new Room();
				room.parseRoom(items.optJSONObject(i));
				list.add(room);
			}
		}
	}

	private void readGuangChangs(GuangChangList list, JSONObject result) {
		JSONArray blocks = result.optJSONArray("items");
		for (int i = 0; blocks != null && i < blocks.length(); i++) {
			JSONObject block = blocks.optJSONObject(i);
			if (block == null) {
				continue;
			}
			GuangChang guangchang = new GuangChang();
			guangchang.mType = block.optString("type", "");
			guangchang.mTitle = block.optString("title", "");
			guangchang.mViewType = block.optString("view_type", "");
			guangchang.columns = block.optInt("columns", 0);
			guangchang.rows = block.optInt("rows", 0);
			guangchang.select = block.optInt("select", 0);
			JSONArray items = block.optJSONArray("items");
			for (int j = 0; items != null && j < items.length(); j++) {
				if (items.optJSONObject(j) != null) {
					GuangChang.Item item = new GuangChang.Item();
					item.parseOut(items.optJSONObject(j));
					guangchang.add(item);
				}
			}
			guangchang.total = block.optInt("total", guangchang.itemList.size());
			list.mGuangChangs.add(guangchang);
		}
	}

	private void readSimpleUsers(APIKey apiKey, SimpleUserList list, JSONObject result) {
		if (result.has("tag")) {
			list.setTag(result.optString("tag"));
		}
		JSONArray items = result.optJSONArray("items");
		if (items == null) {
			return;
		}
		boolean system = apiKey == APIKey.APIKey_SystemUserList_Short;
		Map<String, String> uids = system ? SimpleUserList.mSystemUids : SimpleUserList.mUids;
		uids.clear();
		list.mUsers.clear();
		for (int i = 0; i < items.length(); i++) {
			JSONObject item = items.optJSONObject(i);
			if (item == null) {
				continue;
			}
			SimpleUserList.SimpleUser user = list.new SimpleUser();
			user.mUid = item.optString("uid", "");
			user.mUserName = item.optString("username", "");
			user.mNickName = item.optString("nickname", "");
			user.mGender = item.optInt("gender", 0);
			user.mFace = item.optString("face", "");
			list.mUsers.add(user);
			uids.put(user.mUid, user.mNickName);
		}
		if (system) {
			SimpleUserList.isGetSystemed = true;
		}
	}

	private void readWeiBoList(WeiBoList list, JSONObject result) {
		list.total = result.optInt("total", list.total);
		list.page = result.optInt("page", list.nextpage);
		list.page_count = result.optInt("page_count", list.page);
		list.nextpage = list.page + 1;
		JSONArray items = result.optJSONArray("items");
		for (int i = 0; items != null && i < items.length(); i++) {
			if (items.optJSONObject(i) != null) {
				list.add(readWeiBo(items.optJSONObject(i)));
			}
		}
	}

	private WeiBo readWeiBo(JSONObject item) {
		WeiBo weibo = new WeiBo();
		weibo.tid = item.optString("tid", "");
		weibo.uid = item.optString("uid", "");
		weibo.nickname = item.optString("nickname", "");
		weibo.face = item.optString("face", "");
		weibo.gender = item.optInt("gender", 0);
		weibo.level = item.optString("level", "0");
		weibo.type = item.optString("type", "");
		weibo.content = item.optString("content", "");
		weibo.addtime = item.optString("addtime", "");
		weibo.media = item.optString("media", "a");
		weibo.bzid = item.optString("bzid", "");
		weibo.fcid = item.optString("fcid", "");
		weibo.song_name = item.optString("song_name", "");
		weibo.song_singer = item.optString("song_singer", "");
		weibo.listend_count = item.optString("listend_count", "0");
		weibo.liked_count = item.optString("liked_count", "0");
		weibo.replys = item.optString("replys", "0");
		weibo.forwards = item.optString("forwards", "0");
		weibo.isinvite = item.optString("isinvite", "");
		return weibo;
	}

	private void readStrings(JSONArray array, List<String> into) {
		if (array == null) {
			return;
		}
		List<String> values = new ArrayList<String>();
		for (int i = 0; i < array.length(); i++) {
			values.add(array.optString(i));
		}
		into.clear();
		into.addAll(values);
	}
}
