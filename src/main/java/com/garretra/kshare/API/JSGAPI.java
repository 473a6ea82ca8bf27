/*
 * Connects the app's request objects to the server's JSON interface as the AbstractAPI subclass
 * that AbstractAPI drives. urlForApiKey gives a key's address, parseIn fills every KURL of the
 * request with the sign-in token and the key's GET, POST or file parameters, and parseOut turns
 * the answer text into errno, ErrorMsg and fields of the same RequestObj. The only state the class
 * owns is the token, read and written under the instance lock. Everything else it writes goes into
 * the request object or into shared static holders: UrlConfig.mUrls, MachineConfig.config,
 * SimpleUserList's uid maps and the session's notify counts. A work's upload is the one two-step
 * flow: the first answer comes back through parseIn, which rewrites the URL list into one request
 * per file slice.
 */
package com.garretra.kshare.API;

import android.net.Uri;
import android.text.TextUtils;

import cn.symetix.gallavia.room.message.User;

import com.garretra.kshare.KShareApplication;
import com.garretra.kshare.Session;
import com.garretra.kshare.http.ContextError;
import com.garretra.kshare.requestobjs.Account;
import com.garretra.kshare.requestobjs.Channel;
import com.garretra.kshare.requestobjs.ChatMessageList;
import com.garretra.kshare.requestobjs.Club;
import com.garretra.kshare.requestobjs.ClubList;
import com.garretra.kshare.requestobjs.ConsumeRecord;
import com.garretra.kshare.requestobjs.ConsumeRecordList;
import com.garretra.kshare.requestobjs.ErrorMsg;
import com.garretra.kshare.requestobjs.Event;
import com.garretra.kshare.requestobjs.Gift;
import com.garretra.kshare.requestobjs.GiftList;
import com.garretra.kshare.requestobjs.GuangChang;
import com.garretra.kshare.requestobjs.GuangChangList;
import com.garretra.kshare.requestobjs.KgLog;
import com.garretra.kshare.requestobjs.Level;
import com.garretra.kshare.requestobjs.LiveConfig;
import com.garretra.kshare.requestobjs.MachineConfig;
import com.garretra.kshare.requestobjs.PayOderInfo;
import com.garretra.kshare.requestobjs.PayOderInfoList;
import com.garretra.kshare.requestobjs.RequestObj;
import com.garretra.kshare.requestobjs.Report;
import com.garretra.kshare.requestobjs.Room;
import com.garretra.kshare.requestobjs.RoomList;
import com.garretra.kshare.requestobjs.RoomProperty;
import com.garretra.kshare.requestobjs.RoomRank;
import com.garretra.kshare.requestobjs.RoomUserList;
import com.garretra.kshare.requestobjs.SimpleProgramList;
import com.garretra.kshare.requestobjs.SimpleUserList;
import com.garretra.kshare.requestobjs.SingerList;
import com.garretra.kshare.requestobjs.Song;
import com.garretra.kshare.requestobjs.ThirdConfig;
import com.garretra.kshare.requestobjs.UpdateInfo;
import com.garretra.kshare.requestobjs.UrlConfig;
import com.garretra.kshare.requestobjs.UserAlbum;
import com.garretra.kshare.requestobjs.UserList;
import com.garretra.kshare.requestobjs.UserRelationship;
import com.garretra.kshare.requestobjs.Validate;
import com.garretra.kshare.requestobjs.WeiBo;
import com.garretra.kshare.requestobjs.WeiBoList;
import com.garretra.kshare.utils.PreferencesUtils;
import com.garretra.kshare.utils.ULog;

import java.io.File;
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
 * <li>hall_offlinemsg: {"tag" (sent back as "tag" next time), "items": [message...]}, each in
 * the socket's stalk form that ChatMessage reads ("uid", "touid", "text", "from", "to", "src",
 * "ts"); user_user_friends: {"total", "page", "page_count", "items": [user as user_info]};
 * user_atme_topics / user_commentme_topics: a list of works as hotrecord_today (a comment has
 * its own id as "tid", and the work it answers as "replyto");</li>
 * <li>user_followlist_short / system_userlist_short: {"tag", "items": [{"uid", "username",
 * "nickname", "gender", "face"}]} into the list and SimpleUserList's uid maps;</li>
 * <li>hotrecord_today / hot_today_selected: {"total", "page", "page_count", "items": [work...]},
 * a work (WeiBo) being {"tid", "uid", "nickname", "face", "gender", "level", "type", "content",
 * "addtime", "media", "bzid", "fcid", "song_name", "song_singer", "listend_count", "liked_count",
 * "replys", "forwards", "isinvite"};</li>
 * <li>user_info (the uid's profile): {"uid", "username", "nickname", "gender", "face", "level",
 * "levelname", "full", "signature", "birthday", "city", "single", "homeimage", "balance", "phone",
 * "fans_count", "follow_count", "topic_count", "invite_count", "gift_count", "favorite_count",
 * "roomid"};
 * album_user_album: {"items": [{"pid", "image", "simage"}]}; user_modifyface: {"face"};
 * user_homeimage: {"homeimage"}; album_user_addimage / album_user_delimage / user_modify: any
 * answer without errno; user_relationship / user_follownew / user_followdel /
 * user_blacklistcheck: {"isfollow", "isfollowed", "subscribing", "isblack"}; user_recent_topics:
 * a list of works as hotrecord_today;</li>
 * <li>weibo_show: one work in that form with its "lyrc_url" (the lists may give it too), read
 * into the WeiBo asked for (a comment's "real_content" is its text without what it quotes, the
 * content by default); common_banzou_detail: a song as below, its details read into the Song;
 * weibo_topic_comments: the work's comments, a list of works as hotrecord_today; weibo_new
 * (a comment, type=reply), weibo_favorite / weibo_unfavorite, common_listen_end: any answer
 * without errno;</li>
 * <li>live_giftlist: {"items": [gift...]}, each gift in the form Gift.parseGift reads;
 * live_getbalance: {"balance"} (the account's coins); live_buygift: {"balance"} after the
 * gift was paid, or errno 621 when the coins are too few;</li>
 * <li>get_sms_code / reget_sms_code: {"sid", "uid", "nickname"}; validcode: {"image"} (Base64);
 * validate: {"token"} or, failed, a new {"image"}.</li>
 * <li>user_login, common_exchangephone (register, or a new password, with an SMS code),
 * user_bindphone and user_unbind (a share platform unbound): the user as user_info gives it, with "token" (the new "sig"), "password" (the
 * hash to sign in again with), "phone" and "isnew" (1 for an account just made);
 * user_changepassword: {"password"}; user_logout: any answer without errno.</li>
 * <li>category_aod_yq / category_aod_live (the song tab's home, and the one for a room's mic):
 * hot_room_page_ad's blocks, and "channel": a song list as below, read into mList;</li>
 * <li>get_channel_by_topbanzou / _all / _singer, channel_rank: {"title",
 * "total", "page", "page_count", "items": [song...], "singers": [{"name", "pinyin", "pic",
 * "count"}]}, a song in the form Song.fromJson reads ("uid", "name", "singer", "singerpic",
 * "size", "lrcpath", "lrctype");</li>
 * <li>guachang_item (a square entry's own list, at its address): {"title", "items": [item...]};
 * get_singer_list (at the SingerList's address): {"items": [singer...]} as above;</li>
 * <li>song_download is the accompaniment file itself, saved where Song.beforeRequest says;</li>
 * <li>song_upload: {"upid", "slice"} (bytes a slice), from which song_upload_slice's requests
 * are made, one a slice of the work's file; each answers {"received", "total"}, the last one with
 * the work's "tid" too;</li>
 * <li>get_song_url, get_songpic_url, get_lyc_url, get_net_lyrc_url, fanchang_cover and
 * fanchang_cover_data are not fetched either: their address with the song's id is the answer.</li>
 * <li>live_liveroomlist, live_searchroom ("key") and a square item's room list (its url):
 * a list of rooms as hot_rooms, live_liveroomlist with its "top" room; user_search ("key") and
 * a square item's user list: {"total", "page", "page_count", "items": [user...]};
 * family_search_family ("key"): that form, each family a room's fields with "fid",
 * "family_name", "family_owner", "population"; live_followplay / live_interest: that form, each
 * user with its "room"; common_discovery: blocks as hot_room_page_ad; a square item's work list:
 * a list of works as hotrecord_today.</li>
 * <li>live_getroominfo ("rid"): one room as hot_rooms gives it, with "admins" and "vips" (uids);
 * live_roomparam ("rid"): {"freegift_freq", "gift": {"mode", "time" (seconds), "minmoney"}} into
 * LiveConfig; live_getusers, live_getusers_myfriend, live_getmics and live_multi_getmics ("rid",
 * "page" from 1, "limit"): user_user_friends' form with the room's "owner", "admins" and "vips"
 * (users), and "allowmic" (1: the user may queue for the mic) with its "forbidreason";
 * live_edit (the owner's "rid", "name", "allowmic", "needpwd", "password", "welcome", "type", the
 * talk limits "talk_freq", "freegift_freq", "level_restrict" and an "image"): the room as
 * live_getroominfo gives it; live_roomrank ("rid", "uid"): {"user": the uid's entry, "items": [user...]}, users with "rank"
 * (-1: none), "highscore" and "songname"; live_songscore (also "mid", the turn on the mic): the
 * same, "user" with the turn's "score", "giftcount", "giftvalue" and its "rank" by that score.</li>
 * <li>family_my_family ("tuijian" 1 to have the recommended too): the user's family as
 * family_search_family gives one (none: no "fid"), "allow" (1: one may be made), "reason",
 * "title", "msg", and "tuijian": {"title", "items": [family...]}; family_get_family ("fid", -1
 * the user's own), family_add_family and family_edit_family (posting "fid", "family_name",
 * "qqgroup" and the room's settings as live_edit, with "allowvideo"): one family;
 * family_relation_family ("fid"): {"relation": "no", "member", "apply" or "hasfamily"};
 * family_list_member / family_apply_list ("fid", "rid", "page" from 1, "limit"): live_getusers'
 * form, the owner "admin"; family_add_apply, family_del_apply, family_add_member,
 * family_del_member ("fid", "uid"), family_quit_family and family_del_family ("fid"): any answer
 * without errno.</li>
 * <li>live_trade_get_trade_money (the prices) / live_activity (pay event notices): {"items":
 * [{"total_fee", "amount", "text"}]} / {"items": [{"title", "content"}]}; live_trade_pay (a new
 * order of "pay_platform", "total_fee", "amount", "subject", "body") and
 * live_trade_get_order_status ("id"): the order {"id", "uid", "total_fee", "amount", "subject",
 * "body", "pay_platform", "time", "status" (1 unpaid, 2 paid), "balance"}, a new one with the pay
 * client's order string "orderstr"; live_trade_get_user_order: a page of orders;
 * live_trade_get_user_present: a page of gifts bought, {"id", "uid", "touid", "gid", "giftname",
 * "giftcount", "money", "recvtime", "mesg"}.</li>
 * <li>weibo_del ("tid": a work or a comment), user_update_getui_id ("getuiid"), event_send (at
 * upload_log's address: "name", "event", "description") and the song reports feedback_* ("bzid",
 * "nickname", "reason"): any answer without errno; user_myfavorite_topics ("uid"),
 * user_hechang_topics ("uid": the user's chorus invites), weibo_combined_topics ("yqid": the
 * choruses sung to an invite) and hot_history_topics ("bzid": a song's works): a list of works as
 * hotrecord_today, an invite with "isinvite" 1, its "yqid" and "hc_count", a chorus with its
 * invite as "combined_topics"; live_randomliveroom ("mediatype"): a room as live_getroominfo;
 * user_info_item and weibo_show_item, at a discovery entry's address: as user_info and
 * weibo_show. live_recentgift and live_getmygiftgroup take the work's "fcid" when one is set.</li>
 * </ul>
 */
public class JSGAPI extends AbstractAPI {

	private static final String TAG = "JSGAPI";

	private static final String TOKEN_PARAM = "sig";

	/**
	 * The sign-in token sent as the sig parameter. It is read and written only inside the
	 * synchronized setToken and getToken, so a request built on another thread sees either the old
	 * value or the new one, never a mix.
	 */
	private String mToken;

	// ------------------------------------------------------------------ credentials
	// setAuth stays AbstractAPI's: the server knows a signed-in user by the token alone.

	@Override
	public synchronized void setToken(String token, boolean force) {
		// Without force, an empty or null token is ignored and the current one stays. With force,
		// any value replaces it, an empty one included, and that is the only way getToken can go
		// back to sending no sig.
		if (force || !TextUtils.isEmpty(token)) {
			mToken = token;
		}
	}

	@Override
	public synchronized Map<String, String> getToken() {
		// Builds a new map on each call, so callers can merge it into their own parameters. With
		// no token the map stays empty and requests go out without sig.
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
	 * A level badge's picture address is only built (Level.getLevelImage returns it), not fetched;
	 * so are a song's file, picture, lyric and cover addresses (Song, WeiBo).
	 */
	@Override
	public boolean isURLStatic(APIKey apiKey) {
		// These keys only build an address and never fetch it. parseIn leaves the token off
		// exactly these keys, so a key added here also stops carrying the user's sig in its
		// address.
		switch (apiKey) {
		case APIKey_GetLevelImgUrl:
		case APIKey_GetSongURL:
		case APIKey_GetSongPicURL:
		case APIKey_GetLyrcURL:
		case APIKey_GetNetLyrcURL:
		case APIKey_FanChang_Cover:
		case APIKey_FanChang_Cover_Data:
			return true;
		default:
			return false;
		}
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
		// UrlConfig's table wins. The switch below runs only when it has no address for the key.
		// For example, APIKEY_CrashLog with no entry of its own falls back to the UPLOAD_LOG
		// config address, shared with the send log and events.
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
			case APIKey_EVENT_SEND:
				url = UrlConfig.getConfigUrl(UrlKey.UPLOAD_LOG);
				break;
			case APIKey_Song_Download:
				url = UrlConfig.getConfigUrl(UrlKey.URL_SONG);
				break;
			default:
				break;
			}
		}
		// A null address is logged and still returned to AbstractAPI; nothing here stops the
		// request.
		if (url == null) {
			ULog.e(TAG, "no url for " + apiKey);
		}
		return url;
	}

	// ------------------------------------------------------------------ requests

	@Override
	protected void parseIn(APIKey apiKey, RequestObj rObj, List<KURL> urlList, Object objRef) {
		// For a slice upload, objRef holds the text of the first song_upload answer, and
		// sliceUpload replaces urlList's contents with one KURL per slice. This must run before
		// the loop so that every slice, not the discarded first URL, receives the token.
		// Song_Upload_Slice has no case in putParameters, so for each slice that call only logs.
		if (apiKey == APIKey.APIKey_Song_Upload_Slice && objRef != null) {
			sliceUpload((Song) rObj, urlList, objRef.toString());
		}
		// Fetched once and shared by all URLs of the request, so every slice of one upload carries
		// the same sig even if setToken runs meanwhile.
		Map<String, String> token = getToken();
		for (KURL url : urlList) {
			// a built address (a picture's) carries no sign-in
			if (!isURLStatic(apiKey)) {
				url.getParameter.putAll(token);
			}
			// putParameters may swap url.baseURL for an item's own address. The token entries
			// already put into getParameter stay with the URL.
			putParameters(apiKey, rObj, url);
		}
	}

	/**
	 * The slices of a work's upload, from the answer to its first request: {"result": {"upid",
	 * "slice" (bytes a slice)}}; one request a slice, with the upload's id, the slice's number and
	 * the count. An answer without them (an error) marks the song hasException and sends nothing.
	 */
	private void sliceUpload(Song song, List<KURL> urlList, String answer) {
		// The first URL's address is kept for every slice before the list is cleared, so urlList
		// must hold at least one KURL on entry.
		String base = urlList.get(0).baseURL;
		urlList.clear();
		JSONObject result = null;
		try {
			// A non-JSON answer only logs here. result stays null, and the check below then marks
			// the song failed.
			result = new JSONObject(answer).optJSONObject("result");
		} catch (JSONException e) {
			ULog.e(TAG, "song_upload: answer is not JSON: " + answer);
		}
		// A missing result gives slice 0. Because slice <= 0 is tested first, result.optString is
		// never reached while result is null.
		int slice = result == null ? 0 : result.optInt("slice");
		song.hasException = slice <= 0 || TextUtils.isEmpty(result.optString("upid"));
		if (song.hasException) {
			return;
		}
		File file = new File(song.fileURL);
		// Rounds up so a last partial slice is still sent, and an empty file still makes one
		// request. For example, 2,500,000 bytes with slice 1,000,000 gives (2,500,000 + 999,999) /
		// 1,000,000 = 3 requests.
		int total = (int) Math.max(1, (file.length() + slice - 1) / slice);
		for (int i = 0; i < total; i++) {
			KURL url = new KURL();
			url.baseURL = base;
			url.postParameter.put("upid", result.optString("upid"));
			url.postParameter.put("index", String.valueOf(i));
			url.postParameter.put("total", String.valueOf(total));
			// Each request posts the slice's number and the count as text. The file part is handed
			// i * slice and slice, so with the numbers above, slice 2 starts from byte 2,000,000.
			url.binaryParameter.put("file", new KURL.KPostContent("application/octet-stream",
					file.getName(), song.fileURL, true, i * slice, slice));
			urlList.add(url);
		}
	}

	/**
	 * Adds the key's own parameters to one KURL: query values to getParameter, form values to
	 * postParameter, files to binaryParameter, and for some keys an item's own address in place of
	 * baseURL. Paging differs by list type. WeiBoList sends nextpage only while isMore, else 1.
	 * RoomList, UserList and the order lists send page_next as it is. RoomUserList counts from 0
	 * and sends page_next + 1. Channel sends at least 1.
	 */
	private void putParameters(APIKey apiKey, RequestObj rObj, KURL url) {
		Map<String, String> get = url.getParameter;
		Map<String, String> post = url.postParameter;
		switch (apiKey) {
		case APIKey_Get_Config:
			// Sends the tag of the config already held; readUrlConfig stores the new tag that the
			// answer brings.
			get.put("tag", UrlConfig.getTag());
			break;
		case APIKey_Get_Third_Config:
		case APIKey_Get_Start_Pic:
			// Third config and start pictures both read their tag from a ThirdConfig, so the start
			// picture request's object must be a ThirdConfig.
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
		case APIKey_WeiboList_Favorite:
		case APIKey_WeiboList_Favorite_Short: {
			WeiBoList list = (WeiBoList) rObj;
			if (!TextUtils.isEmpty(list.uid)) {
				get.put("uid", list.uid);
			}
			// A first load (isMore false) always asks for page 1, whatever nextpage holds. With
			// isMore true and nextpage 3, page=3 is sent.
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
		case APIKey_EVENT_SEND: {
			Event event = (Event) rObj;
			post.put("name", event.name);
			post.put("event", event.event);
			post.put("description", event.description);
			break;
		}
		case APIKey_USER_UPDATE_GETUI_ID:
			// A null getui id is sent as an empty value rather than left out, so the parameter is
			// always present.
			post.put("getuiid", ((ThirdConfig) rObj).getuiid == null ? "" : ((ThirdConfig) rObj).getuiid);
			break;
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
		case APIKey_HotRoomList:
		case APIKey_GetMic_RoomList:
		case APIKey_SearchRoom:
		case APIKey_RoomRank: {
			RoomList list = (RoomList) rObj;
			// item is set only for a square item's list. Then the configured address is replaced,
			// and the search key and paging below go to the item's address instead.
			if (list.item != null) {
				// a square item's list is fetched from the item's own address
				url.baseURL = list.item.getAccessUrl();
			}
			if (apiKey == APIKey.APIKey_SearchRoom) {
				get.put("key", list.mSearchKey);
			}
			get.put("page", String.valueOf(list.page_next));
			get.put("limit", String.valueOf(list.limit));
			break;
		}
		case APIKey_SearchUser:
		case APIKey_UserRank: {
			UserList list = (UserList) rObj;
			if (list.item != null) {
				url.baseURL = list.item.getAccessUrl();
			}
			if (apiKey == APIKey.APIKey_SearchUser) {
				get.put("key", list.searchName);
			}
			get.put("page", String.valueOf(list.page_next));
			get.put("limit", String.valueOf(list.limit));
			break;
		}
		case APIKey_Room_GetMicesWhiteList:
			// This case has no break. After adding rid it runs on into the group below, which
			// casts the same UserList and adds uid, page and limit as well.
			get.put("rid", ((UserList) rObj).roomid);
		case APIKey_UserFans:
		case APIKey_UserFollowers:
		case APIKey_USER_SUBSCRIPTION:
		case APIKey_UserBlack_List: {
			UserList list = (UserList) rObj;
			get.put("uid", list.uid);
			get.put("page", String.valueOf(list.page_next));
			get.put("limit", String.valueOf(list.limit));
			break;
		}
		case APIKey_Report_Banzou_Lowquality:
		case APIKey_Report_Lyrc_Error:
		case APIKey_Report_Lyrc_Unalign: {
			// a song's accompaniment or lyric reported from the record screen
			Report report = (Report) rObj;
			post.put("bzid", report.bzid);
			post.put("nickname", report.toNickname);
			post.put("reason", report.reportReason);
			break;
		}
		case APIKey_Report: {
			Report report = (Report) rObj;
			post.put("touid", report.toUid == null ? "" : report.toUid);
			post.put("rid", report.rid == null ? "" : report.rid);
			post.put("nickname", report.toNickname);
			post.put("reason", report.reportReason);
			break;
		}
		case APIKey_Search_Club: {
			ClubList list = (ClubList) rObj;
			get.put("key", list.searchName);
			get.put("page", String.valueOf(list.mPage.mNextPage));
			get.put("limit", String.valueOf(list.mPage.mLimit));
			break;
		}
		case APIKey_Get_My_Club:
		case APIKey_Get_My_Club_Tuijian:
			// Both keys hit the same address and differ only in tuijian, where 1 asks for the
			// recommended families as well.
			get.put("tuijian", apiKey == APIKey.APIKey_Get_My_Club_Tuijian ? "1" : "0");
			break;
		case APIKey_Get_Club_Info:
		case APIKey_Club_Relation:
		case APIKey_Club_Del:
		case APIKey_Quit_Club:
			get.put("fid", ((Club) rObj).mId);
			break;
		case APIKey_Club_Apply_Add:
		case APIKey_Club_Apply_Del:
		case APIKey_AddTo_Club:
		case APIKey_DelTo_Club:
			get.put("fid", ((Club) rObj).mId);
			get.put("uid", ((Club) rObj).toUid);
			break;
		case APIKey_Club_Add:
		case APIKey_Club_Edit: {
			// the family's name and group, and its room's settings as live_edit takes them
			Club club = (Club) rObj;
			// Without a room, a new default Room supplies the settings, so a family with no room
			// still posts allowvideo and the room fields from those defaults.
			Room room = club.mRoom == null ? new Room() : club.mRoom;
			post.put("fid", club.mId);
			post.put("family_name", club.mName);
			post.put("qqgroup", club.mQQClub);
			post.put("allowvideo", String.valueOf(room.allowVideo));
			putRoomSettings(url, room);
			break;
		}
		case APIKey_Club_User_List:
		case APIKey_Club_Apply_List: {
			RoomUserList list = (RoomUserList) rObj;
			get.put("fid", list.clubid);
			get.put("rid", list.roomid);
			// Family lists count their pages from 0, like the room user lists: page_next 0 sends
			// page=1.
			get.put("page", String.valueOf(list.page_next + 1));
			get.put("limit", String.valueOf(list.limit));
			break;
		}
		case APIKey_Friends_ROOM:
		case APIKey_Friends_Recommend_ROOM: {
			RoomUserList list = (RoomUserList) rObj;
			// the list counts its pages from 0, the server from 1
			get.put("page", String.valueOf(list.page_next + 1));
			get.put("limit", String.valueOf(list.limit));
			break;
		}
		case APIKey_COMMON_DISCOVERY:
			break;
		case APIKey_Hot_Room_Page_AD:
		case APIKey_ACTIVATE:
			break;
		case APIKey_GetLevelImgUrl: {
			Level level = (Level) rObj;
			// The type and size travel as their lower-cased enum names, and the level as its
			// number in text.
			get.put("type", level.mType.name().toLowerCase());
			get.put("level", String.valueOf(level.mId));
			get.put("size", level.mSize.name().toLowerCase());
			break;
		}
		case APIKey_LiveServerHall:
		case APIKey_LiveServer:
		case APIKey_RoomParam:
			get.put("rid", ((LiveConfig) rObj).mRid);
			break;
		case APIKey_Room_Info:
			get.put("rid", ((Room) rObj).rid);
			break;
		case APIKey_Rondom_Room_Info:
			get.put("mediatype", ((Room) rObj).mediatype);
			break;
		case APIKey_Room_Edit: {
			Room room = (Room) rObj;
			post.put("rid", room.rid);
			putRoomSettings(url, room);
			break;
		}
		case APIKey_GetFixedRoomRank:
		case APIKey_GetRoomSongScore: {
			RoomRank rank = (RoomRank) rObj;
			get.put("rid", rank.mRid);
			get.put("uid", rank.mUid);
			// mid is sent only when set; without it both rank keys ask by rid and uid alone.
			putIfSet(get, "mid", rank.mMid);
			break;
		}
		case APIKey_Room_Info_Item:
			// a square entry's room is asked for at the entry's own address
			url.baseURL = ((Room) rObj).item.getAccessUrl();
			break;
		case APIKey_Room_GetUsers:
		case APIKey_Room_GetMices:
		case APIKey_Room_Multi_GetMices:
		case APIKey_Friends_In_ROOM: {
			RoomUserList list = (RoomUserList) rObj;
			get.put("rid", list.roomid);
			// the list counts its pages from 0, the server from 1
			get.put("page", String.valueOf(list.page_next + 1));
			get.put("limit", String.valueOf(list.limit));
			break;
		}
		case APIKey_UserFollowList_Short:
		case APIKey_SystemUserList_Short:
			get.put("tag", ((SimpleUserList) rObj).getTag());
			break;
		case APIKey_WeiboList_HotRecordToday:
		case APIKey_Hot_Today_Selected:
		case APIKey_WeiboList_AtMe:
		case APIKey_WeiboList_CommentMe:
		case APIKey_WeiboList_Friends:
		case APIKey_WeiBoRank:
		case APIKey_WeiboList_HotRecordHistory:
		case APIkey_ListHeChang: {
			WeiBoList list = (WeiBoList) rObj;
			if (list.item != null) {
				// a square item's list is fetched from the item's own address
				url.baseURL = list.item.getAccessUrl();
			}
			// a song's works (bzid), or the choruses of one invite (yqid)
			putIfSet(get, "bzid", list.bzid);
			putIfSet(get, "yqid", list.yqid);
			get.put("page", String.valueOf(list.isMore ? list.nextpage : 1));
			get.put("limit", String.valueOf(list.limit));
			break;
		}
		case APIKey_HallOfflineMessage:
			// No tag is sent before an answer has set one; after that mTag goes back to the server
			// as the tag parameter.
			if (!TextUtils.isEmpty(((ChatMessageList) rObj).mTag)) {
				get.put("tag", ((ChatMessageList) rObj).mTag);
			}
			break;
		case APIKey_USER_FRIENDS: {
			UserList list = (UserList) rObj;
			get.put("page", String.valueOf(list.page_next));
			get.put("limit", String.valueOf(list.limit));
			break;
		}
		case APIKey_Category_AOD_YQ:
		case APIKey_Category_AOD_LIVE:
			break;
		case APIKey_GUACHANG_ITEM:
			// an entry's own list is at the entry's address
			url.baseURL = ((GuangChang) rObj).mItem.getAccessUrl();
			break;
		case APIKey_GetSingerList:
			url.baseURL = ((SingerList) rObj).url;
			break;
		case APIKey_Channel_ByTopbanzou:
		case APIKey_Channel_ByAll:
		case APIKey_Channel_BySinger:
		case APIKey_Channel_Rank: {
			Channel channel = (Channel) rObj;
			// a ranking entry's list is at the entry's own address
			if (apiKey == APIKey.APIKey_Channel_Rank && channel.item != null
					&& !TextUtils.isEmpty(channel.item.url)) {
				url.baseURL = channel.item.url;
			}
			// A null key goes as an empty value, so the key parameter is always present.
			get.put("key", channel.key == null ? "" : channel.key);
			// refresh() asks with page_number 0 and more() counts on from it: both start at page 1
			get.put("page", String.valueOf(Math.max(1, channel.page_number)));
			get.put("limit", String.valueOf(channel.limit));
			break;
		}
		case APIKey_Song_Download:
			// The download asks by the song's uid, not by getSongId as the info keys do.
			get.put("id", ((Song) rObj).uid);
			break;
		case APIKey_Song_Upload: {
			// the work's details; its file follows in slices (APIKey_Song_Upload_Slice)
			Song song = (Song) rObj;
			post.put("bzid", song.r_bzid);
			post.put("content", song.r_content == null ? "" : song.r_content);
			// Only a video work is sent as v; every other media type goes as a.
			post.put("media", song.getMediaType() == WeiBo.MediaType.Video ? "v" : "a");
			// The size is the file's length in bytes when the request is built; File.length gives
			// 0 for a missing file.
			post.put("size", String.valueOf(new File(song.fileURL).length()));
			// an invite for others to sing with, or a chorus sung to the invite "yqid"
			post.put("isinvite", song.is_invite ? "1" : "0");
			// yqid goes out only for a chorus and only when set. Its value is the Song's fcid
			// field.
			if (song.is_hechang) {
				putIfSet(post, "yqid", song.fcid);
			}
			break;
		}
		case APIKey_GetSongURL:
		case APIKey_GetSongPicURL:
		case APIKey_GetLyrcURL:
		case APIKey_GetNetLyrcURL:
			// A Song is asked for by getSongId, and a WeiBo by its bzid, adding fcid for the song
			// address only. Any other object adds no id at all.
			if (rObj instanceof Song) {
				get.put("id", ((Song) rObj).getSongId());
			} else if (rObj instanceof WeiBo) {
				// a work: its song's id, and for its audio the recording's own id too
				get.put("id", ((WeiBo) rObj).bzid);
				if (apiKey == APIKey.APIKey_GetSongURL) {
					get.put("fcid", ((WeiBo) rObj).fcid);
				}
			}
			break;
		case APIKey_GetUserInfo:
		case APIKey_GetDialogUserInfo:
		case APIKEY_GetUserAlbums:
			// account() returns a WeiBo's account for a work's singer, so these keys take either a
			// WeiBo or an Account as the request object.
			get.put("uid", account(rObj).uid);
			break;
		case APIKey_GetUserInfoItem:
			// a discovery entry's user is asked for at the entry's own address
			url.baseURL = ((Account) rObj).item.getAccessUrl();
			break;
		case APIKey_UserModify_Profile: {
			Account account = (Account) rObj;
			post.put("nickname", account.nickname);
			post.put("gender", String.valueOf(account.gender));
			post.put("signature", account.signature);
			post.put("birthday", account.birthday);
			post.put("city", account.city);
			post.put("single", String.valueOf(account.single));
			break;
		}
		case APIKey_Modify_MyFace:
		case APIKEY_UploadUserAlbums:
		case APIKEY_Modify_UserZoneHomePic:
			// the picture file; KHttpRequest scales it (ImageUtil) as it sends it
			url.binaryParameter.put("image", new KURL.KPostContent("image/jpeg", "image.jpg",
					Uri.fromFile(new File(((Account) rObj).uploadImg)), null));
			break;
		case APIKey_DeleteUserPics:
			// willdeletepids is posted as one value, exactly as the Account holds it.
			post.put("pids", ((Account) rObj).willdeletepids);
			break;
		case APIKey_UserRelationship_GetRelation:
		case APIKey_UserRelationship_SetFollow:
		case APIKey_UserRelationship_SetUnfollow:
		case APIKey_UserBlack_Check:
		case APIKey_UserBlack_Add:
		case APIKey_UserBlack_Del:
		case APIKey_USER_SUBSCRIBE:
		case APIKey_USER_UNSUBSCRIBE:
			get.put("uid", ((UserRelationship) rObj).dst_uid);
			break;
		case APIKey_UserWhite_Check:
		case APIKey_UserWhite_Add:
		case APIKey_UserWhite_Del:
		case APIKey_Add_Vice_Admin:
		case APIKey_Del_Vice_Admin:
			get.put("uid", ((UserRelationship) rObj).dst_uid);
			get.put("rid", ((UserRelationship) rObj).rid);
			break;
		case APIKey_Kick_User:
			post.put("uid", ((UserRelationship) rObj).dst_uid);
			post.put("rid", ((UserRelationship) rObj).rid);
			post.put("kicktime", String.valueOf(((UserRelationship) rObj).kicktime));
			break;
		case APIKey_WeiboList_Post:
		case APIKey_ListPeopleHeChang: {
			WeiBoList list = (WeiBoList) rObj;
			get.put("uid", list.uid);
			get.put("page", String.valueOf(list.isMore ? list.nextpage : 1));
			get.put("limit", String.valueOf(list.limit));
			break;
		}
		case APIKey_Song_Info:
		case APIKey_FanChang_Info:
			get.put("id", ((Song) rObj).getSongId());
			break;
		case APIKey_Weibo_Show:
		case APIKey_Weibo_Refresh:
		case APIKey_Weibo_Favorite:
		case APIKey_Weibo_Unfavorite:
		case APIKey_DeleteUserWeibo:
			get.put("tid", ((WeiBo) rObj).tid);
			break;
		case APIKey_Weibo_Show_Item:
			// a discovery entry's work is asked for at the entry's own address
			url.baseURL = ((WeiBo) rObj).item.getAccessUrl();
			break;
		case APIKey_Weibo_Listen: {
			WeiBo weibo = (WeiBo) rObj;
			post.put("fcid", weibo.fcid);
			post.put("sec", String.valueOf(weibo.mListenSec));
			break;
		}
		case APIKey_FanChang_Cover:
			// a work's cover, by its recording's id
			get.put("fcid", ((WeiBo) rObj).fcid);
			break;
		case APIKey_FanChang_Add_Cover: {
			// the cover chosen for a work just uploaded (Song.postConvertImage)
			WeiBo weibo = (WeiBo) rObj;
			post.put("fcid", weibo.fcid);
			url.binaryParameter.put("image", new KURL.KPostContent("image/jpeg", "image.jpg",
					Uri.fromFile(new File(weibo.uploadImg)), null));
			break;
		}
		case APIKey_Weibo_Reply: {
			// on the work, or on one of its comments (then its tid is the comment's)
			WeiBo weibo = (WeiBo) rObj;
			// type travels in the query while the target and the text are posted. totid is the
			// work's tid or, when a comment is answered, the comment's.
			get.put("type", "reply");
			post.put("totid", weibo.tid);
			post.put("content", weibo.content);
			break;
		}
		case APIKey_Weibo_Forward:
		case APIKey_Weibo_ReplyForward: {
			// the work passed on to the sender's own feed (with a comment on it too: both)
			WeiBo weibo = (WeiBo) rObj;
			get.put("type", apiKey == APIKey.APIKey_Weibo_Forward ? "forward" : "both");
			post.put("totid", weibo.tid);
			post.put("content", weibo.content);
			break;
		}
		case APIKey_SHARE_LOG:
		case APIKey_SHARE_SUCCESS_LOG: {
			// a share started (with the work's tid) or done (with what was shared)
			Event event = (Event) rObj;
			post.put("uid", event.uid);
			post.put("nickname", event.nick_name);
			post.put("share_type", event.share_type);
			post.put("tid", event.tid);
			post.put("bzid", event.bzid);
			post.put("rid", event.rid);
			post.put("touid", event.touid);
			break;
		}
		case APIKey_WeiboList_Reply: {
			WeiBoList list = (WeiBoList) rObj;
			get.put("tid", list.tid);
			get.put("page", String.valueOf(list.isMore ? list.nextpage : 1));
			get.put("limit", String.valueOf(list.limit));
			break;
		}
		case APIKey_GiftList:
		case APIKey_GET_BALANCE:
			break;
		case APIKey_Get_Super_Gift_Fans:
			get.put("fcid", ((GiftList) rObj).fcid);
			break;
		case APIKey_UserGift:
		case APIKey_MyGiftByUser:
		case APIKey_MyGiftGroup:
			get.put("uid", ((GiftList) rObj).uid);
			// the player's gift tabs: the gifts of that work only
			putIfSet(get, "fcid", ((GiftList) rObj).fcid);
			break;
		case APIKey_RoomVipList:
		case APIKey_RoomGiftSpendTop:
			get.put("rid", ((GiftList) rObj).rid);
			break;
		case APIKey_RoomBuyVip:
		case APIKey_RoomHanHua:
			post.put("gid", ((Gift) rObj).gid);
			post.put("rid", ((Gift) rObj).mRoomId);
			if (apiKey == APIKey.APIKey_RoomHanHua) {
				post.put("msg", ((Gift) rObj).message);
			}
			break;
		case APIKey_BuyGift: {
			Gift gift = (Gift) rObj;
			post.put("gid", gift.gid);
			// With no touser, the receiver and the room go as empty values; fcid and bzid are
			// posted as they are.
			post.put("touid", gift.touser == null ? "" : gift.touser.uid);
			post.put("rid", gift.touser == null ? "" : gift.touser.room);
			post.put("fcid", gift.fcid);
			post.put("bzid", gift.mBzid);
			break;
		}
		case APIKey_GetTradePriceList:
		case APIKey_GetPayEventNotice:
			break;
		case APIKey_GetAllOrders: {
			PayOderInfoList list = (PayOderInfoList) rObj;
			get.put("page", String.valueOf(list.page_next));
			get.put("limit", String.valueOf(list.limit));
			break;
		}
		case APIKey_GetConsumeList: {
			ConsumeRecordList list = (ConsumeRecordList) rObj;
			get.put("page", String.valueOf(list.page_next));
			get.put("limit", String.valueOf(list.limit));
			break;
		}
		case APIKey_GetOrderInfo: {
			// a new order for the price chosen, to be paid with the pay type's client
			PayOderInfo order = (PayOderInfo) rObj;
			post.put("pay_platform", order.payType);
			post.put("total_fee", order.price);
			post.put("amount", order.amount);
			post.put("subject", order.subject);
			post.put("body", order.body);
			break;
		}
		case APIKey_GetOrderStatus:
			get.put("id", ((PayOderInfo) rObj).orderId);
			break;
		case APIKey_Login: {
			Account account = (Account) rObj;
			post.put("username", account.userName);
			// The password parameter is the Account's passwordMd5 field; a successful answer may
			// replace that field with the hash to sign in again with.
			post.put("password", account.passwordMd5);
			break;
		}
		case APIKey_Logout:
			break;
		case APIKey_UNBindSNS: {
			Account account = (Account) rObj;
			post.put("bsg_uid", account.bsg_uid);
			post.put("account_type", account.account_type);
			break;
		}
		case APIKey_Change_Phone:
		case APIKey_Bind_Phone: {
			Account account = (Account) rObj;
			post.put("phone", account.phone);
			post.put("smscode", account.smsCode);
			post.put("sid", account.sid);
			post.put("opentoken", account.opentoken);
			// force is posted as 1 or 0.
			post.put("force", account.force ? "1" : "0");
			post.put("username", account.userName);
			break;
		}
		case APIKey_Modify_PassWord: {
			Account account = (Account) rObj;
			post.put("opentoken", account.opentoken);
			post.put("oldpassword", account.editOldPasswordMd5);
			post.put("username", account.userName);
			break;
		}
		default:
			// Keys with nothing to add, and any key not listed, only log here; their URL still
			// carries the token that parseIn put in.
			ULog.d(TAG, "parseIn: no parameters for " + apiKey);
			break;
		}
	}

	// ------------------------------------------------------------------ answers

	@Override
	protected void parseOut(APIKey apiKey, RequestObj rObj, Object objRef) {
		// Reads the answer in three steps: JSON, then errno, then the data. An answer that is not
		// JSON, a null objRef included (read as empty text), sets Error_NetWork_UnKnown with an
		// empty message and reads nothing more.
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

		// errno does not stop the reading. readResult still runs, and each case decides with ok()
		// whether to use the data. A few keys still take fields from an error answer: update info,
		// the logs' sendOK and the validation picture.
		if (reply.has("errno")) {
			// An errno that is not a number falls back to Error_NetWork_UnKnown.
			int errno = reply.optInt("errno", ContextError.Error_NetWork_UnKnown);
			rObj.setErrno(errno);
			rObj.setErrObj(new ErrorMsg(errno, reply.optString("errmsg", "")));
		}

		// result replaces the top-level object only when it is an object or a list. A result of
		// any other type, such as a string, is ignored and the whole answer is read instead.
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
			// A parse failure keeps a server errno already set and fills in Error_NetWork_UnKnown
			// only when the answer looked successful. Fields read before the failure stay on the
			// request object.
			if (rObj.getErrno() == ContextError.NoError) {
				rObj.setErrno(ContextError.Error_NetWork_UnKnown);
			}
		}
	}

	/**
	 * True only while no errno has been set, whether by the server's answer or by parseOut.
	 */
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
				// Every top-level key, whatever its type, is stored as text in the static
				// MachineConfig.config. Keys already there but absent from the answer keep their
				// old values.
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
				// readStrings replaces each list only when its array is present, so a missing
				// array keeps the old intervals.
				readStrings(result.optJSONArray("talk_interval"), property.talk_interval);
				readStrings(result.optJSONArray("flower_interval"), property.flower_interval);
				readStrings(result.optJSONArray("level_restrict"), property.level_restrict);
			}
			break;
		case APIKey_GetUpdateInfo:
			readUpdateInfo((UpdateInfo) rObj, result);
			break;
		case APIKey_Song_Upload_Slice:
			// {"received", "total"} slices so far; the last one's answer has the work's "tid" and
			// the work itself ("weibo", in the lists' form), which the cover and shares after the
			// upload use
			if (ok(rObj)) {
				Song song = (Song) rObj;
				// Progress is received over total as a fraction: 3 of 10 slices gives 0.3. A
				// missing or zero total counts as 1, and a missing received gives 0.
				song.progress = result.optInt("received") / (float) Math.max(1, result.optInt("total"));
				// is_upload and tid are set only once an answer carries tid, so while earlier
				// slices answer, the song stays not uploaded.
				if (result.has("tid")) {
					song.tid = result.optString("tid");
					song.mWeiBo = readWeiBo(result.optJSONObject("weibo"));
					song.is_upload = true;
				}
			}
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
		case APIKey_GetMic_RoomList:
		case APIKey_SearchRoom:
		case APIKey_RoomRank:
			if (ok(rObj)) {
				readRoomList((RoomList) rObj, result);
				// A top room, when the answer has one, is read into a new Room kept apart from the
				// page in topRoom. Without it, topRoom keeps whatever it held.
				if (result.optJSONObject("top") != null) {
					((RoomList) rObj).topRoom = new Room();
					((RoomList) rObj).topRoom.parseRoom(result.optJSONObject("top"));
				}
			}
			break;
		case APIKey_SearchUser:
		case APIKey_UserRank:
		case APIKey_USER_FRIENDS:
		case APIKey_UserFans:
		case APIKey_UserFollowers:
		case APIKey_USER_SUBSCRIPTION:
		case APIKey_UserBlack_List:
		case APIKey_Room_GetMicesWhiteList:
			if (ok(rObj)) {
				readUserList((UserList) rObj, result);
			}
			break;
		case APIKey_Search_Club:
			if (ok(rObj)) {
				ClubList clubs = (ClubList) rObj;
				// Paging falls back step by step: with no page the page asked for is used, and
				// with no page_count the current page is used. Page 2 of 4 sets mNextPage 3.
				clubs.mPage.mTotal = result.optInt("total", 0);
				clubs.mPage.mCurrentPage = result.optInt("page", clubs.mPage.mNextPage);
				clubs.mPage.mPageCount = result.optInt("page_count", clubs.mPage.mCurrentPage);
				clubs.mPage.mNextPage = clubs.mPage.mCurrentPage + 1;
				clubs.parseClubList(result.optJSONArray("items"));
			}
			break;
		case APIKey_Get_My_Club:
		case APIKey_Get_My_Club_Tuijian:
			if (ok(rObj)) {
				// the user's family (none: no "fid"), whether one may be made, and the families
				// recommended under "tuijian"
				Club mine = (Club) rObj;
				// fid is read as a number. Missing, 0 or negative means the user has no family,
				// and cleanClubProperty runs instead of parseClub.
				if (result.optInt("fid", -1) > 0) {
					mine.parseClub(result);
				} else {
					mine.cleanClubProperty();
				}
				// parseClubReason runs whether or not a family was found.
				mine.parseClubReason(result);
				JSONObject tuijian = result.optJSONObject("tuijian");
				if (tuijian != null) {
					// Recommended families go into a new ClubList each time, replacing the
					// previous one; with no tuijian object the old list stays.
					mine.mTuijianClubs = new ClubList(ClubList.ClubListType.Normal);
					mine.mTuijianClubs.mTitle = tuijian.optString("title", "");
					mine.mTuijianClubs.parseClubList(tuijian.optJSONArray("items"));
				}
			}
			break;
		case APIKey_Get_Club_Info:
		case APIKey_Club_Add:
		case APIKey_Club_Edit:
			if (ok(rObj)) {
				((Club) rObj).parseClub(result);
			}
			break;
		case APIKey_Club_Relation:
			if (ok(rObj)) {
				((Club) rObj).mRelation = Club.ClubRelation.getClubRelation(result.optString("relation"));
			}
			break;
		case APIKey_Club_User_List:
		case APIKey_Club_Apply_List:
			if (ok(rObj)) {
				readRoomUsers((RoomUserList) rObj, result);
			}
			break;
		case APIKey_Friends_ROOM:
		case APIKey_Friends_Recommend_ROOM:
			if (ok(rObj)) {
				RoomUserList owners = (RoomUserList) rObj;
				owners.total = result.optInt("total", 0);
				// The server's page 1 makes page_next 1, so the next request sends page=2. Users
				// are appended to what the list already holds.
				owners.page = result.optInt("page", owners.page_next + 1);
				owners.page_count = result.optInt("page_count", owners.page);
				// the next page counted from 0 is the server's current one
				owners.page_next = owners.page;
				JSONArray users = result.optJSONArray("items");
				for (int i = 0; users != null && i < users.length(); i++) {
					User user = new User();
					user.parseUser(users.optJSONObject(i));
					owners.add(user);
				}
			}
			break;
		case APIKey_COMMON_DISCOVERY:
		case APIKey_Hot_Room_Page_AD:
			if (ok(rObj)) {
				readGuangChangs((GuangChangList) rObj, result);
			}
			break;
		case APIKey_Room_Info:
		case APIKey_Room_Info_Item:
		case APIKey_Rondom_Room_Info:
		case APIKey_Room_Create:
		case APIKey_Room_Edit:
			if (ok(rObj)) {
				((Room) rObj).parseRoom(result);
			}
			break;
		case APIKey_Room_GetUsers:
		case APIKey_Room_GetMices:
		case APIKey_Room_Multi_GetMices:
		case APIKey_Friends_In_ROOM:
			if (ok(rObj)) {
				readRoomUsers((RoomUserList) rObj, result);
			}
			break;
		case APIKey_GetFixedRoomRank:
		case APIKey_GetRoomSongScore:
			if (ok(rObj)) {
				RoomRank rank = (RoomRank) rObj;
				if (result.optJSONObject("user") != null) {
					rank.mUser = new User();
					rank.mUser.parseUser(result.optJSONObject("user"));
				}
				// mUsers is cleared first, so the ranking is this answer's alone. mUser keeps its
				// old value when the answer has no user.
				rank.mUsers.clear();
				readUsers(result.optJSONArray("items"), rank.mUsers);
			}
			break;
		case APIKey_RoomParam:
			if (ok(rObj)) {
				((LiveConfig) rObj).parseParam(result);
			}
			break;
		case APIKey_LiveServerHall:
		case APIKey_LiveServer:
			if (ok(rObj)) {
				LiveConfig config = (LiveConfig) rObj;
				// Each field keeps its previous value when missing, so a partial answer leaves the
				// known address, port or livesig in place.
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
		case APIKey_WeiboList_AtMe:
		case APIKey_WeiboList_CommentMe:
		case APIKey_WeiBoRank:
		case APIKey_WeiboList_Reply:
		case APIKey_WeiboList_Post:
		case APIKey_WeiboList_Friends:
		case APIKey_WeiboList_Favorite:
		case APIKey_ListPeopleHeChang:
		case APIkey_ListHeChang:
		case APIKey_WeiboList_HotRecordHistory:
			if (ok(rObj)) {
				readWeiBoList((WeiBoList) rObj, result);
			}
			break;
		case APIKey_HallOfflineMessage:
			if (ok(rObj)) {
				ChatMessageList offlines = (ChatMessageList) rObj;
				// The answer's tag is kept in mResultTag, apart from the mTag that the request
				// sent.
				offlines.mResultTag = result.optString("tag", "");
				offlines.parseMessages(result.optJSONArray("items"));
			}
			break;
		case APIKey_Category_AOD_YQ:
		case APIKey_Category_AOD_LIVE:
			if (ok(rObj)) {
				GuangChangList home = (GuangChangList) rObj;
				readGuangChangs(home, result);
				if (result.optJSONObject("channel") != null) {
					// The embedded song list is read into a new Channel of the hot-accompaniment
					// search type, which replaces home.mList. Without channel the old list stays.
					Channel hot = new Channel(Channel.ChannelType.Search, Channel.ChannelSearchType.ByHotBanZou);
					readChannel(hot, result.optJSONObject("channel"));
					home.mList = hot;
				}
			}
			break;
		case APIKey_Channel_ByTopbanzou:
		case APIKey_Channel_ByAll:
		case APIKey_Channel_BySinger:
		case APIKey_Channel_Rank:
			if (ok(rObj)) {
				readChannel((Channel) rObj, result);
			}
			break;
		case APIKey_GUACHANG_ITEM:
			// one block: {"title", "items": [item...]}
			if (ok(rObj)) {
				GuangChang entry = (GuangChang) rObj;
				// The entry's items are cleared first, so each answer replaces its list rather
				// than adding to it.
				entry.itemList.clear();
				JSONArray items = result.optJSONArray("items");
				for (int i = 0; items != null && i < items.length(); i++) {
					if (items.optJSONObject(i) != null) {
						GuangChang.Item item = new GuangChang.Item();
						item.parseOut(items.optJSONObject(i));
						entry.add(item);
					}
				}
			}
			break;
		case APIKey_GetSingerList:
			// {"items": [singer...]}, singers in readChannel's form
			if (ok(rObj)) {
				Channel singers = new Channel();
				// The items array is wrapped as singers so that readChannel's singer parsing can
				// be reused. Only those singers are copied out, appended to what the SingerList
				// holds.
				readChannel(singers, new JSONObject().put("singers", result.optJSONArray("items")));
				for (SingerList.Singer singer : singers.getSingerList()) {
					((SingerList) rObj).add(singer);
				}
			}
			break;
		case APIKey_GetSmsCode:
		case APIKey_ReGetSmsCode: {
			Validate validate = (Validate) rObj;
			if (ok(rObj)) {
				// A missing sid keeps the one held, so a re-request goes on with the same id. uid
				// and nickname are reset to empty when absent.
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
			// token is read only for a passed check; a passed check without token sets it to
			// empty.
			if (apiKey == APIKey.APIKey_ValidDate && ok(rObj)) {
				validate.mToken = result.optString("token", "");
			}
			break;
		}
		case APIKey_Login:
		case APIKey_Change_Phone:
		case APIKey_Bind_Phone:
		case APIKey_UNBindSNS:
			if (ok(rObj)) {
				// the user signed in: the profile, the token and the hash to sign in again with
				Account account = (Account) rObj;
				readAccount(account, result);
				// The token and the password hash keep their old values when absent. isnew
				// defaults to 0, an existing account.
				account.mToken = result.optString("token", account.mToken);
				account.passwordMd5 = result.optString("password", account.passwordMd5);
				account.isNewUser = result.optInt("isnew", 0);
			}
			break;
		case APIKey_Modify_PassWord:
			if (ok(rObj)) {
				Account account = (Account) rObj;
				account.passwordMd5 = result.optString("password", account.passwordMd5);
			}
			break;
		case APIKey_GetUserInfo:
		case APIKey_GetDialogUserInfo:
		case APIKey_GetUserInfoItem:
			if (ok(rObj)) {
				readAccount(account(rObj), result);
			}
			break;
		case APIKEY_GetUserAlbums:
			if (ok(rObj)) {
				readAlbums((Account) rObj, result);
			}
			break;
		case APIKey_Modify_MyFace:
			if (ok(rObj)) {
				Account account = (Account) rObj;
				account.face = result.optString("face", account.face);
				// face_small and face_original fall back to the face just read, not to their own
				// old values.
				account.face_small = result.optString("face_small", account.face);
				account.face_original = result.optString("face_original", account.face);
			}
			break;
		case APIKEY_Modify_UserZoneHomePic:
			if (ok(rObj)) {
				((Account) rObj).homeImage = result.optString("homeimage", ((Account) rObj).homeImage);
			}
			break;
		case APIKey_UserRelationship_GetRelation:
		case APIKey_UserRelationship_SetFollow:
		case APIKey_UserRelationship_SetUnfollow:
		case APIKey_UserBlack_Check:
		case APIKey_UserBlack_Add:
		case APIKey_UserBlack_Del:
		case APIKey_USER_SUBSCRIBE:
		case APIKey_USER_UNSUBSCRIBE:
			if (ok(rObj)) {
				UserRelationship relation = (UserRelationship) rObj;
				// Each flag keeps its current value when the answer leaves it out.
				relation.isFollow = result.optBoolean("isfollow", relation.isFollow);
				relation.isFollowed = result.optBoolean("isfollowed", relation.isFollowed);
				relation.subscribing = result.optBoolean("subscribing", relation.subscribing);
				relation.isBlacked = result.optBoolean("isblack", relation.isBlacked);
			}
			break;
		case APIKey_UserWhite_Check:
		case APIKey_UserWhite_Add:
		case APIKey_UserWhite_Del:
			if (ok(rObj)) {
				((UserRelationship) rObj).isAddedWhiteList = result.optBoolean("iswhite");
			}
			break;
		case APIKey_Hot_Program_Thumb:
			// {"titles": [{"aid", "title", "btime", "etime"}]}: the hot topics a post can name
			if (ok(rObj)) {
				((SimpleProgramList) rObj).parse(result);
			}
			break;
		case APIKey_USER_TUISONG_SETTING:
		case APIKey_USER_ENABLE_RECEIVE_SUBSCRIPTION:
		case APIKey_USER_DISABLE_RECEIVE_SUBSCRIPTION:
			// {"receive_subscription"}: whether the followed users' live alerts are pushed
			if (ok(rObj)) {
				UserRelationship setting = (UserRelationship) rObj;
				setting.receive_subscription = result.optBoolean("receive_subscription", setting.receive_subscription);
			}
			break;
		case APIKey_Weibo_Show:
		case APIKey_Weibo_Refresh:
		case APIKey_Weibo_Show_Item:
			if (ok(rObj)) {
				readWeiBo(result, (WeiBo) rObj);
			}
			break;
		case APIKey_Song_Info:
		case APIKey_FanChang_Info:
			if (ok(rObj)) {
				// the song's details; its file stays as it is (fileURL says whether it is here)
				Song song = (Song) rObj;
				// Only name, singer, singer_pic, lyric_path and size are copied from the parsed
				// Song. The request's other fields, its file among them, stay as they were.
				Song info = (Song) song.fromJson(result);
				song.name = info.name;
				song.singer = info.singer;
				song.singer_pic = info.singer_pic;
				song.lyric_path = info.lyric_path;
				song.size = info.size;
			}
			break;
		case APIKey_Weibo_Favorite:
		case APIKey_Weibo_Unfavorite:
			if (ok(rObj)) {
				((WeiBo) rObj).isfavorited = apiKey == APIKey.APIKey_Weibo_Favorite;
			}
			break;
		case APIKey_GiftList:
		case APIKey_Get_Super_Gift_Fans:
		case APIKey_RoomVipList:
		case APIKey_RoomGiftSpendTop:
		case APIKey_UserGift:
		case APIKey_MyGiftByUser:
		case APIKey_MyGiftGroup:
			if (ok(rObj)) {
				JSONArray gifts = result.optJSONArray("items");
				// Gifts are appended to the GiftList; nothing here clears it.
				for (int i = 0; gifts != null && i < gifts.length(); i++) {
					Gift gift = new Gift();
					gift.parseGift(gifts.optJSONObject(i));
					((GiftList) rObj).add(gift);
				}
			}
			break;
		case APIKey_GET_BALANCE:
			if (ok(rObj)) {
				((Account) rObj).mBalance = result.optInt("balance", ((Account) rObj).mBalance);
			}
			break;
		case APIKey_AccountUpdateNotify:
			// the unread counts that the tabs' badges show: {"reply", "at", ...}
			if (ok(rObj)) {
				// Writes into the session's shared counts, not the request object. A missing count
				// keeps the old one.
				Session.NotifyCount count = Session.getSharedSession().getNotifyNum();
				count.notifyReply = result.optInt("reply", count.notifyReply);
				count.notifyat = result.optInt("at", count.notifyat);
			}
			break;
		case APIKey_BuyGift:
		case APIKey_RoomBuyVip:
		case APIKey_RoomHanHua:
			if (ok(rObj)) {
				((Gift) rObj).mBalance = result.optInt("balance", -1);
			}
			break;
		case APIKey_GetTradePriceList:
		case APIKey_GetPayEventNotice:
		case APIKey_GetAllOrders:
			if (ok(rObj)) {
				readPayOderInfoList(apiKey, (PayOderInfoList) rObj, result);
			}
			break;
		case APIKey_GetOrderInfo:
		case APIKey_GetOrderStatus:
			if (ok(rObj)) {
				PayOderInfo order = (PayOderInfo) rObj;
				order.parsePayOderInfo(result);
				// orderstr keeps its previous value when absent, so an order status answer leaves
				// a new order's string in place.
				order.orderStr = result.optString("orderstr", order.orderStr);
			}
			break;
		case APIKey_GetConsumeList:
			if (ok(rObj)) {
				ConsumeRecordList records = (ConsumeRecordList) rObj;
				// page falls back to the page asked for, and page_count to page. Page 1 of 4 sets
				// page_next 2. Records are appended.
				records.total = result.optInt("total", 0);
				records.page = result.optInt("page", records.page_next);
				records.page_count = result.optInt("page_count", records.page);
				records.page_next = records.page + 1;
				JSONArray items = result.optJSONArray("items");
				for (int i = 0; items != null && i < items.length(); i++) {
					ConsumeRecord record = new ConsumeRecord(records.uid);
					record.parseConsumeInfo(items.optJSONObject(i));
					records.add(record);
				}
			}
			break;
		default:
			ULog.d(TAG, "parseOut: nothing to read for " + apiKey);
			break;
		}
	}

	/** A page of prices, pay event notices or the user's orders: {"total", "page", "page_count", "items"}. */
	private void readPayOderInfoList(APIKey apiKey, PayOderInfoList list, JSONObject result) {
		list.total = result.optInt("total", 0);
		list.page = result.optInt("page", list.page_next);
		list.page_count = result.optInt("page_count", list.page);
		list.page_next = list.page + 1;
		JSONArray items = result.optJSONArray("items");
		for (int i = 0; items != null && i < items.length(); i++) {
			PayOderInfo info = new PayOderInfo(list.uid);
			// Orders are parsed whole. Prices and notices share parsePrice, which also receives
			// the key.
			if (apiKey == APIKey.APIKey_GetAllOrders) {
				info.parsePayOderInfo(items.optJSONObject(i));
			} else {
				info.parsePrice(items.optJSONObject(i), apiKey);
			}
			list.add(info);
		}
	}

	/**
	 * A room's users or mic queue: the page as user_user_friends gives it, with "owner", "admins"
	 * and "vips" (users), and "allowmic" (1: the user may queue) with its "forbidreason".
	 */
	private void readRoomUsers(RoomUserList list, JSONObject result) {
		// Unlike readRoomList, paging here counts from 0. The server's page 2 becomes page_next 2,
		// and putParameters then sends page_next + 1 = 3.
		list.total = result.optInt("total", 0);
		list.page = result.optInt("page", list.page_next + 1);
		list.page_count = result.optInt("page_count", list.page);
		// the next page counted from 0 is the server's current one
		list.page_next = list.page;
		// The page's users are appended. admins and vips are replaced, and only when the answer
		// names them, so a page without them keeps the earlier lists.
		readUsers(result.optJSONArray("items"), list.mUserList);
		if (result.has("admins")) {
			list.mAdminUserList.clear();
			readUsers(result.optJSONArray("admins"), list.mAdminUserList);
		}
		if (result.has("vips")) {
			list.mVipUserList.clear();
			readUsers(result.optJSONArray("vips"), list.mVipUserList);
		}
		// mOwner becomes a new User when the answer has an owner, else it keeps the old one.
		if (result.optJSONObject("owner") != null) {
			list.mOwner = new User();
			list.mOwner.parseUser(result.optJSONObject("owner"));
		}
		// Only allowmic 1 allows queueing; a missing value counts as not allowed, and forbidreason
		// resets to empty.
		list.isAllowMic = result.optInt("allowmic", 0) == 1;
		list.forbidreason = result.optString("forbidreason", "");
	}

	/** The owner's settings of a room; the talk limits only when one was chosen, the picture when one was chosen. */
	private static void putRoomSettings(KURL url, Room room) {
		Map<String, String> post = url.postParameter;
		// Null texts go as empty values, needpwd as 1 or 0, and allowmic and the class as their
		// text forms.
		post.put("name", room.name == null ? "" : room.name);
		post.put("allowmic", String.valueOf(room.allowmic));
		post.put("needpwd", room.needpwd ? "1" : "0");
		post.put("password", room.passward == null ? "" : room.passward);
		post.put("welcome", room.welcome == null ? "" : room.welcome);
		post.put("type", room.mClass.getValue());
		putIfSet(post, "talk_freq", room.setting_talk_fre_time);
		putIfSet(post, "freegift_freq", room.setting_send_flower_fre_time);
		putIfSet(post, "level_restrict", room.setting_talk_level);
		if (!TextUtils.isEmpty(room.uploadImg)) {
			url.binaryParameter.put("image", new KURL.KPostContent("image/jpeg", "image.jpg",
					Uri.fromFile(new File(room.uploadImg)), null));
		}
	}

	private static void putIfSet(Map<String, String> params, String name, String value) {
		// Null and empty both count as not set, so the key is left out rather than sent empty.
		if (!TextUtils.isEmpty(value)) {
			params.put(name, value);
		}
	}

	private static void readUsers(JSONArray users, List<User> into) {
		// Appends one User for each array slot; a null array adds nothing.
		for (int i = 0; users != null && i < users.length(); i++) {
			User user = new User();
			user.parseUser(users.optJSONObject(i));
			into.add(user);
		}
	}

	private void readUrlConfig(UrlConfig config, JSONObject result) {
		// Addresses go into the static UrlConfig.mUrls, which urlForApiKey reads. An empty address
		// is skipped, so whatever entry was there before stays in use.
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
		// The tag is replaced only when the answer has one.
		if (result.has("tag")) {
			config.setTag(result.optString("tag"));
		}
	}

	private void readThirdConfig(ThirdConfig config, JSONObject result) {
		// Every top-level key is tried as a platform, tag included. tag's value is text, so
		// optJSONObject gives null and it is skipped, as is any name ThirdType maps to None.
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
				// Info names are mapped by ThirdInfoType.getType with no skip, so every object
				// under a known platform is added under whatever type getType returns.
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
		// error follows errno. On error the server code is set equal to the current one, so
		// nothing reads as newer.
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
			// Codes compare as integers: server 57 against current 56 sets update. A code that is
			// not a number clears update and resets the server code to the current one.
			info.update = Integer.parseInt(info.serverVersionCode) > Integer.parseInt(info.currentVersionCode);
		} catch (NumberFormatException e) {
			info.update = false;
			info.serverVersionCode = info.currentVersionCode;
		}
	}

	private void readWeiBoIds(WeiBoList list, JSONObject result) throws JSONException {
		// Page 2 of 5 sets nextpage 3. With no page_count the page itself is used.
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
			// Entries with an empty tid are skipped. Entries are appended; the list is not cleared
			// here.
			if (!TextUtils.isEmpty(weibo.tid)) {
				list.add(weibo);
			}
		}
	}

	private void readRoomList(RoomList list, JSONObject result) {
		// Counted from 1: page 1 sets page_next 2. Rooms are appended, and slots that are not
		// objects are skipped.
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
			// Every field has a default, so a block missing any of them still becomes a
			// GuangChang.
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
			// total defaults to the count of items read: 6 items and no total gives 6.
			guangchang.total = block.optInt("total", guangchang.itemList.size());
			// Blocks are appended to mGuangChangs; nothing here clears it.
			list.mGuangChangs.add(guangchang);
		}
	}

	private void readUserList(UserList list, JSONObject result) {
		// one page at a time (the cached answer, then the server's, read into the same list)
		list.clear();
		list.total = result.optInt("total", list.total);
		list.page = result.optInt("page", list.page_next);
		list.page_count = result.optInt("page_count", list.page);
		list.page_next = list.page + 1;
		JSONArray items = result.optJSONArray("items");
		for (int i = 0; items != null && i < items.length(); i++) {
			if (items.optJSONObject(i) != null) {
				Account account = new Account();
				// Each user is read by readAccount into a new Account, so fields missing from the
				// entry keep Account's defaults.
				readAccount(account, items.optJSONObject(i));
				list.add(account);
			}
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
		// The static map for this list type is cleared and rebuilt together with the list, but
		// only when items is present. With a duplicate uid, the map keeps the last nickname while
		// both users stay in mUsers.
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
			// Set once the system list has been read; nothing here sets it back.
			SimpleUserList.isGetSystemed = true;
		}
	}

	private void readWeiBoList(WeiBoList list, JSONObject result) {
		// Paging is read before the list is cleared: page 1 of 3 sets nextpage 2.
		list.total = result.optInt("total", list.total);
		list.page = result.optInt("page", list.nextpage);
		list.page_count = result.optInt("page_count", list.page);
		list.nextpage = list.page + 1;
		// the list holds one answer's page: a cached answer read first (Cache_Policy_UseALL) is replaced
		list.clear();
		JSONArray items = result.optJSONArray("items");
		for (int i = 0; items != null && i < items.length(); i++) {
			if (items.optJSONObject(i) != null) {
				list.add(readWeiBo(items.optJSONObject(i)));
			}
		}
	}

	private WeiBo readWeiBo(JSONObject item) {
		return readWeiBo(item, new WeiBo());
	}

	private WeiBo readWeiBo(JSONObject item, WeiBo weibo) {
		// Every field is overwritten, and a missing one becomes its default (counts "0", level
		// "0", media "a"). Two are exceptions: lyrc_url keeps what the WeiBo held, and
		// real_content defaults to the content just read.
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
		weibo.yq_id = item.optString("yqid", "");
		weibo.hc_count = item.optString("hc_count", "");
		weibo.real_content = item.optString("real_content", weibo.content);
		weibo.lyrc_url = item.optString("lyrc_url", weibo.lyrc_url);
		// a comment or forward: the work (or comment) it answers
		if (item.optJSONObject("replyto") != null) {
			// Nested works are read the same way, recursively, each into a new WeiBo. A missing
			// replyto or combined_topics leaves the old reference in place.
			weibo.replyTo = readWeiBo(item.optJSONObject("replyto"));
		}
		// a chorus: the invite it was sung with
		if (item.optJSONObject("combined_topics") != null) {
			weibo.combinedTo = readWeiBo(item.optJSONObject("combined_topics"));
		}
		return weibo;
	}

	private void readChannel(Channel channel, JSONObject result) {
		if (result.has("title")) {
			channel.title = result.optString("title");
		}
		channel.total = result.optInt("total", channel.total);
		// hasMore holds only while page is below page_count: page 2 of 5 gives true, while page 5
		// of 5, or no page_count, gives false.
		int page = result.optInt("page", 1);
		channel.hasMore = page < result.optInt("page_count", page);
		JSONArray items = result.optJSONArray("items");
		for (int i = 0; items != null && i < items.length(); i++) {
			if (items.optJSONObject(i) != null) {
				// Songs are appended to the channel; slots that are not objects are skipped.
				channel.add((Song) new Song().fromJson(items.optJSONObject(i)));
			}
		}
		JSONArray singers = result.optJSONArray("singers");
		for (int i = 0; singers != null && i < singers.length(); i++) {
			JSONObject item = singers.optJSONObject(i);
			if (item != null) {
				// A singer without pinyin is filed under #.
				SingerList.Singer singer = new SingerList.Singer(item.optString("name", ""), item.optString("pinyin", "#"));
				singer.picURL = item.optString("pic", "");
				singer.songCount = item.optInt("count", 0);
				channel.addSinger(singer);
			}
		}
	}

	/** The account a user-info request fills: the request's own, or a work's singer. */
	private Account account(RequestObj rObj) {
		// Any request object other than a WeiBo must be an Account, or the cast fails.
		return rObj instanceof WeiBo ? ((WeiBo) rObj).account : (Account) rObj;
	}

	/** A user's profile; the keys Account.toJson writes keep their names here. */
	private void readAccount(Account account, JSONObject result) {
		// Every field falls back to the account's current value, so a partial entry updates just
		// what it carries. full falls back to the nickname just read, and the face sizes to the
		// face.
		account.uid = result.optString("uid", account.uid);
		account.userName = result.optString("username", account.userName);
		account.nickname = result.optString("nickname", account.nickname);
		account.setFullName(result.optString("full", account.nickname));
		account.gender = result.optInt("gender", account.gender);
		account.face = result.optString("face", account.face);
		account.face_small = result.optString("face_small", account.face);
		account.face_original = result.optString("face_original", account.face);
		account.mLevel = result.optInt("level", account.mLevel);
		account.mLevelName = result.optString("levelname", account.mLevelName);
		account.signature = result.optString("signature", account.signature);
		account.birthday = result.optString("birthday", account.birthday);
		account.city = result.optString("city", account.city);
		account.single = result.optInt("single", account.single);
		account.homeImage = result.optString("homeimage", account.homeImage);
		account.mBalance = result.optInt("balance", account.mBalance);
		account.phone = result.optString("phone", account.phone);
		account.fans_count = result.optString("fans_count", account.fans_count);
		account.follow_count = result.optString("follow_count", account.follow_count);
		account.topic_count = result.optString("topic_count", account.topic_count);
		account.invite_count = result.optString("invite_count", account.invite_count);
		account.gift_count = result.optString("gift_count", account.gift_count);
		account.favoriteCount = result.optString("favorite_count", account.favoriteCount);
		if (result.has("authStr")) {
			// the platforms the signed-in user has bound (SnsService.getOAuthUserInfo)
			account.setAuth_string(result.optString("authStr"));
		}
		// A non-empty roomid gives the account a new Room holding only that rid; without one,
		// mRoom keeps its old value.
		String rid = result.optString("roomid", "");
		if (!TextUtils.isEmpty(rid)) {
			account.mRoom = new Room();
			account.mRoom.rid = rid;
		}
	}

	/** {"items": [{"pid", "image", "simage"}]}: a user's album, after the list getUserAlbums cleared. */
	private void readAlbums(Account account, JSONObject result) {
		// Albums are appended to account.albums, and simage falls back to image.
		JSONArray items = result.optJSONArray("items");
		for (int i = 0; items != null && i < items.length(); i++) {
			JSONObject item = items.optJSONObject(i);
			if (item != null) {
				UserAlbum album = new UserAlbum();
				album.pid = item.optString("pid", "");
				album.image = item.optString("image", "");
				album.simage = item.optString("simage", album.image);
				account.albums.add(album);
			}
		}
	}

	private void readStrings(JSONArray array, List<String> into) {
		if (array == null) {
			return;
		}
		// Values are collected before the target is cleared. A null array keeps the old list, and
		// an empty array empties it.
		List<String> values = new ArrayList<String>();
		for (int i = 0; i < array.length(); i++) {
			values.add(array.optString(i));
		}
		into.clear();
		into.addAll(values);
	}
}
