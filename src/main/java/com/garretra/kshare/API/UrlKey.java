/*
 * Builds one fixed, process-wide lookup table from short string keys to endpoint addresses,
 * together with the String constants that serve as those keys. A single initializer block fills
 * the table once, during static initialization of the class. Java's class-initialization rules
 * make that happen before any caller can read the table, so no setup call is needed. Callers get
 * an address with defaultUrls.get(SOME_KEY), and a key with no entry yields null. Most values are
 * HTTP or HTTPS addresses, some already carrying a query string, but a few use other schemes or
 * are not addresses at all, so each caller must handle the form of the value it gets.
 */
package com.garretra.kshare.API;

import java.util.HashMap;
import java.util.Map;

/**
 * Has only static members, so callers reach the table and the keys through the class name; an
 * instance made with the implicit constructor holds no state.
 */
public class UrlKey {
	/**
	 * A standalone constant that is neither a key nor an entry in defaultUrls; its digits are
	 * stored as a String, so any numeric use needs an explicit parse by the caller.
	 */
	public static final String Default_Tag = "1466057806";
	/**
	 * Built by double-brace initialization: an anonymous subclass of HashMap whose instance
	 * initializer makes every put call below while this static field is being assigned. The field
	 * reference is final, but the object is an ordinary HashMap, so a put made elsewhere replaces
	 * an entry for every reader. Iteration follows hash order rather than the order of the put
	 * calls, so the grouping here only helps reading.
	 */
	public static final Map<String, String> defaultUrls = new HashMap<String, String>() {
		// Needed because the anonymous subclass inherits Serializable from HashMap; declaring the
		// ID fixes its serialization version instead of letting it be computed from the shape of
		// the class.
		private static final long serialVersionUID = 1L;
		{
			/**
			 * 首页接口
			 */
			put(CATEGORY_SQUARE, "http://api.singbox.example/apiv5/square/home.php");
			// The keys in these put calls are declared further down the class. This forward use
			// works only because each key is a compile-time constant String, which the compiler
			// inlines. If a key became a non-constant expression, such as a method call, it would
			// still be null while this block runs, every such put would write to the single null
			// key, and each would overwrite the last.
			put(CATEGORY_AOD_LIVE, "http://api.singbox.example/apiv5/category/aod_live.php");
			put(CATEGORY_AOD_YQ_NEW, "http://api.singbox.example/apiv5/category/aod_yq_new.php");
			// CATEGORY_HOT is the only entry in this group on a different host and path layout, so
			// a change to the host shared by its neighbours does not reach it; it has to be edited
			// on its own.
			put(CATEGORY_HOT, "http://category.singbox.example/singer/categoryv3.php");
			put(CATEGORY_AOD, "http://api.singbox.example/apiv5/category/aod.php");
			put(CATEGORY_BOARD, "http://api.singbox.example/apiv5/square/board.php");
			put(CATEGORY_TOPLIST, "http://api.singbox.example/apiv5/category/toplist.php");
			put(CATEGORY_MATCH, "http://api.singbox.example/apiv5/match/info.php");
			// CATEGORY_AOD_YQ, CATEGORY_AOD_YQ_NEW and CATEGORY_AOD_YQ_V6, like the two AOD_LIVE
			// keys, are separate keys with separate scripts; nothing here chooses among them, so
			// the key a caller passes decides which one is requested.
			put(CATEGORY_AOD_YQ, "http://api.singbox.example/apiv5/category/aod_yq.php");
			put(CATEGORY_AOD_LIVE_NEW, "http://api.singbox.example/apiv5/category/aod_live_new.php");
			put(CATEGORY_AOD_YQ_V6, "http://api.singbox.example/apiv5/category/aod_yq_v6.php");
			/**
			 * 微博相关
			 */
			put(WEIBO_NEW_FORWARD, "http://api.singbox.example/apiv5/topicserver/topic.php?cmd=new&type=forward");
			// WEIBO_LIKE lives under a different path tree from the rest of this group, which all
			// use the topicserver scripts.
			put(WEIBO_LIKE, "http://api.singbox.example/kg/php/fanchang.php?type=like");
			put(WEIBO_SHOW, "http://api.singbox.example/apiv5/topicserver/topicinfo.php?cmd=show");
			put(WEIBO_TOPIC_COMMENTS, "http://api.singbox.example/apiv5/topicserver/topicinfo.php?cmd=comments");
			// Four keys share one topic script with cmd=new and differ only in the type parameter:
			// WEIBO_NEW sends first, WEIBO_NEW_COMMENT reply, WEIBO_NEW_FORWARD forward and this
			// key both. Moving that script means editing all four strings.
			put(WEIBO_NEW_COMMENT_FORWARD, "http://api.singbox.example/apiv5/topicserver/topic.php?cmd=new&type=both");
			put(WEIBO_QZVOTE, "http://api.singbox.example/apiv5/topicserver/qzvote.php");
			// WEIBO_FAVORITE, WEIBO_CHECKFAVORITE and WEIBO_UNFAVORITE call one favorite script
			// with different cmd values, and USER_MYFAVORITE_TOPICS and
			// USER_MYFAVORITE_TOPICS_SHORT further down use that same script.
			put(WEIBO_FAVORITE, "http://api.singbox.example/apiv5/topicserver/favorite.php?cmd=favorite");
			put(WEIBO_QZPLAY, "http://api.singbox.example/apiv5/topicserver/qzplay.php");
			put(WEIBO_CHECKFAVORITE, "http://api.singbox.example/apiv5/topicserver/favorite.php?cmd=checkfavorite");
			put(WEIBO_UNFAVORITE, "http://api.singbox.example/apiv5/topicserver/favorite.php?cmd=unfavorite");
			// WEIBO_DEL reuses the topic script of the posting entries around it and selects
			// deletion with cmd=del.
			put(WEIBO_DEL, "http://api.singbox.example/apiv5/topicserver/topic.php?cmd=del");
			put(WEIBO_NEW_COMMENT, "http://api.singbox.example/apiv5/topicserver/topic.php?cmd=new&type=reply");
			put(WEIBO_NEW, "http://api.singbox.example/apiv5/topicserver/topic.php?cmd=new&type=first");
			// Holds the same address as USER_COMBINED_TOPICS near the end of the table. The two
			// are independent entries, so editing one string leaves the other lookup returning the
			// old address.
			put(WEIBO_COMBINED_TOPICS, "http://api.singbox.example/apiv5/topicserver/topicinfo.php?cmd=combined_topics");

			/**
			 * 搜索相关
			 */
			put(SEARCH_SEARCH_ALL, "http://search.singbox.example/singbox/search/search.php?type=all");
			// SEARCH_SEARCH_ALL is the entry here with type=all; SEARCH_ALL maps to type=pinyin.
			// For example, defaultUrls.get(SEARCH_ALL) and defaultUrls.get(SEARCH_SONG) return
			// equal strings ending in type=pinyin, while defaultUrls.get(SEARCH_SEARCH_ALL) ends
			// in type=all.
			put(SEARCH_SINGER, "http://search.singbox.example/singbox/search/search.php?type=singer");
			put(SEARCH_ALL, "http://search.singbox.example/singbox/search/search.php?type=pinyin");
			put(SEARCH_SONG, "http://search.singbox.example/singbox/search/search.php?type=pinyin");
			/**
			 * 日志
			 */
			put(URL_SNAPSHOT, "udp://snapshot.singbox.example:7700?intervaltime=5");
			// The URL_SNAPSHOT value just above uses a udp scheme and carries its own query
			// parameter. java.net.URL has no built-in handler for udp, so new URL on that string
			// throws MalformedURLException; it has to be parsed with java.net.URI or by hand.
			put(LOG_SHARELOG, "http://log.singbox.example/log/sharelog.php");
			put(LOG_SNSLOG, "http://log.singbox.example/log/sns.php");
			// The three log entries share one host with UPLOAD_LOG further down, each on a script
			// of its own with no query string.
			put(LOG_ACTIVELOG, "http://log.singbox.example/log/active.php");
			/**
			 * 家族相关URL
			 */
			put(FAMILY_ADD_FAMILY, "http://api.singbox.example/apiv5/live/family.php?cmd=add");
			put(FAMILY_DEL_FAMILY, "http://api.singbox.example/apiv5/live/family.php?cmd=delete");
			// Every family entry up to FAMILY_QUIT_FAMILY targets one family script and differs
			// only in cmd. For instance, FAMILY_DEL_FAMILY sends cmd=delete, while
			// FAMILY_DEL_MEMBER sends cmd=del_member.
			put(FAMILY_GET_FAMILY, "http://api.singbox.example/apiv5/live/family.php?cmd=get");
			put(FAMILY_EDIT_FAMILY, "http://api.singbox.example/apiv5/live/family.php?cmd=edit");
			put(FAMILY_SEARCH_FAMILY, "http://api.singbox.example/apiv5/live/family.php?cmd=search");
			put(FAMILY_MY_FAMILY, "http://api.singbox.example/apiv5/live/family.php?cmd=my_family");
			put(FAMILY_RELATION_FAMILY, "http://api.singbox.example/apiv5/live/family.php?cmd=relation");
			put(FAMILY_LIST_MEMBER, "http://api.singbox.example/apiv5/live/family.php?cmd=list_member");
			put(FAMILY_ADD_MEMBER, "http://api.singbox.example/apiv5/live/family.php?cmd=add_member");
			put(FAMILY_DEL_MEMBER, "http://api.singbox.example/apiv5/live/family.php?cmd=del_member");
			put(FAMILY_QUIT_FAMILY, "http://api.singbox.example/apiv5/live/family.php?cmd=quit");
			// Although their keys sit in the family group, the two notice entries switch to a
			// separate mass-message script.
			put(FAMILY_NOTICE_ALLOWANCE, "http://api.singbox.example/apiv5/live/massmessage.php?cmd=allowance");
			put(FAMILY_SEND_NOTICE, "http://api.singbox.example/apiv5/live/massmessage.php?cmd=send");

			// The application entries use yet another script, with cmd add, del and list, so
			// FAMILY_ADD_APPLY and FAMILY_ADD_MEMBER are different endpoints despite their similar
			// names.
			put(FAMILY_ADD_APPLY, "http://api.singbox.example/apiv5/live/fam_apply.php?cmd=add");
			put(FAMILY_DEL_APPLY, "http://api.singbox.example/apiv5/live/fam_apply.php?cmd=del");
			put(FAMILY_APPLY_LIST, "http://api.singbox.example/apiv5/live/fam_apply.php?cmd=list");

			/**
			 * 等级相关
			 */
			put(LEVEL_USERDETAIL, "http://api.singbox.example/apiv5/level/detail.php?cmd=userdetail");
			// LEVEL_USERDETAIL and LEVEL_ROOMDETAIL share the detail script and differ by cmd;
			// LEVEL_LEVELIMG calls a separate level script.
			put(LEVEL_ROOMDETAIL, "http://api.singbox.example/apiv5/level/detail.php?cmd=roomdetail");
			put(LEVEL_LEVELIMG, "http://api.singbox.example/apiv5/level/level.php?cmd=level_img");

			/**
			 * 歌曲相关
			 */
			put(URL_PLAY, "http://play.singbox.example/kg/php/playv2.php");

			// URL_FANCHANG, URL_SONG, COMMON_BANZOU_DETAIL and COMMON_LISTEN_END all point at one
			// song script. Only URL_SONG has no query string, so a caller adding parameters must
			// start with ? for it and with & for the others. For example, adding id=7 gives
			// …getsong.php?id=7 for URL_SONG but …?type=fcurl&id=7 for URL_FANCHANG.
			put(URL_FANCHANG, "http://api.singbox.example/apiv5/url/getsong.php?type=fcurl");

			put(URL_SONG, "http://api.singbox.example/apiv5/url/getsong.php");

			// URL_NETLYRIC and URL_LYRIC share a host but call different lyric scripts, so the two
			// keys are not interchangeable.
			put(URL_NETLYRIC, "http://lyric.singbox.example/kg/php/getlrct.php");

			// URL_SONGPIC and URL_SINGERPIC below hold identical strings; both lookups succeed and
			// return equal values, yet each remains a separate entry to edit.
			put(URL_SONGPIC, "http://banzou.singbox.example/star_header.php");

			// URL_DECLARE points at a static HTML page rather than a script and carries no query
			// string.
			put(URL_DECLARE, "http://www.singbox.example/convention.html");

			put(URL_LYRIC, "http://lyric.singbox.example/kg/php/getlrcx.php");

			// URL_RICHNECKS goes to a detail script under its own path, apart from the song paths
			// around it.
			put(URL_RICHNECKS, "http://api.singbox.example/apiv5/richertop/detail.php");

			put(URL_SINGERPIC, "http://banzou.singbox.example/star_header.php");

			/**
			 * 直播相关
			 */

			put(LIVE_IAP_CHECK, "https://pay.singbox.example/singbox/pay/iap.php?cmd=check");
			// This group mixes schemes: the entries written with https, such as LIVE_IAP_CHECK
			// above and LIVE_VIP_ORDER, use TLS, and the rest use plain http. The scheme is part
			// of the stored string, so moving an entry to TLS means editing it here; nothing
			// upgrades it at lookup time.
			put(LIVE_GETMICS, "http://api.singbox.example/apiv5/live/roominfo.php?cmd=getmics");
			put(LIVE_WHITELIST, "http://api.singbox.example/apiv5/live/relation.php?cmd=whitelist");
			// LIVE_GETMICS, LIVE_MULTI_GETMICS and LIVE_GETUSERS share the roominfo script, each
			// picked by its cmd value.
			put(LIVE_MULTI_GETMICS, "http://api.singbox.example/apiv5/live/roominfo.php?cmd=multi_getmics");
			put(LIVE_VIP_ORDER, "https://pay.singbox.example/apiv5/live/vip.php?cmd=order");

			// LIVE_DOWNURL here and LIVE_UPURL further down are RTMP bases, not HTTP endpoints. An
			// HTTP client cannot fetch them, and java.net.URL rejects the rtmp scheme with
			// MalformedURLException because it has no handler for it.
			put(LIVE_DOWNURL, "rtmp://livedown.singbox.example/aclive");
			// Same script and cmd as LIVE_GETUSERS, with myfriend=1 appended; the two keys differ
			// only in that extra parameter.
			put(LIVE_GETUSERS_MYFRIEND, "http://api.singbox.example/apiv5/live/roominfo.php?cmd=getusers&myfriend=1");
			// The entries that call the trade script (pay, get_order_status, get_user_order and
			// get_trade_money) all use https.
			put(LIVE_TRADE_PAY, "https://pay.singbox.example/singbox/pay/trade.php?cmd=pay");
			put(LIVE_SETUNUSEVEHICLE, "http://api.singbox.example/apiv5/live/vehiclelist.php?cmd=setunuse");
			put(LIVE_ROOMRANK, "http://api.singbox.example/apiv5/live/rank.php?cmd=roomrank");
			put(LIVE_CHECKINWHITELIST, "http://api.singbox.example/apiv5/live/relation.php?cmd=check_white");

			// Despite its LIVE_TRADE prefix, this key targets the gift-list script over plain
			// http, not the trade script.
			put(LIVE_TRADE_GET_USER_PRESENT, "http://api.singbox.example/apiv5/live/giftlist.php?cmd=present");
			// LIVE_IAP_SEND and LIVE_IAP_CHECK share one https script and differ only in cmd, send
			// or check.
			put(LIVE_IAP_SEND, "https://pay.singbox.example/singbox/pay/iap.php?cmd=send");
			put(LIVE_RECENTGIFT, "http://api.singbox.example/apiv5/live/giftlist.php?cmd=recent");

			// The gift-list script backs many keys here, each selected only by cmd, and the cmd
			// does not always echo the key. For example, LIVE_GETGIFTBYUSER sends contrib,
			// LIVE_GIFTTOPSBYFCID sends fctopgift and LIVE_GETMYGIFTGROUP sends gift. A mistyped
			// cmd breaks only the key it belongs to.
			put(LIVE_GIFTIMG, "http://api.singbox.example/apiv5/live/giftlist.php?cmd=giftimg");
			put(LIVE_TRADE_GET_ORDER_STATUS, "https://pay.singbox.example/singbox/pay/trade.php?cmd=get_order_status");
			put(LIVE_ROOMBG, "http://api.singbox.example/apiv5/live/roombg.php");

			// The vehicle entries use one vehiclelist script with cmd product, current, history,
			// setinuse or setunuse, while LIVE_BUYVEHICLE goes to a separate vehicle script over
			// https.
			put(LIVE_VEHICLEPRODUCT, "http://api.singbox.example/apiv5/live/vehiclelist.php?cmd=product");
			put(LIVE_GETUSERS, "http://api.singbox.example/apiv5/live/roominfo.php?cmd=getusers");
			put(LIVE_BUYGIFT, "https://pay.singbox.example/apiv5/live/gift.php?cmd=buygift");

			put(LIVE_ROOMGIFT, "http://api.singbox.example/apiv5/live/giftlist.php?cmd=roomgift");
			put(LIVE_RANDOMLIVEROOM, "http://api.singbox.example/apiv5/live/randomliveroom.php");
			// Holds the same address as LIVE_ALL_LIVEROOM further down, so both keys resolve to
			// equal strings.
			put(LIVE_LIVEROOMLIST, "http://api.singbox.example/apiv5/live/all_liveroom.php");

			put(LIVE_TRADE_GET_USER_ORDER, "https://pay.singbox.example/singbox/pay/trade.php?cmd=get_user_order");
			put(LIVE_GIFTVEHICLELIST, "http://api.singbox.example/apiv5/live/giftlist.php?cmd=giftvehiclelist");
			put(LIVE_SHOUT, "https://pay.singbox.example/apiv5/live/shout.php");

			put(LIVE_KICKUSER, "http://api.singbox.example/apiv5/live/kickuser.php");
			put(LIVE_TRADE_GET_TRADE_MONEY, "https://pay.singbox.example/singbox/pay/trade.php?cmd=get_trade_money");
			put(LIVE_MYROOM, "http://api.singbox.example/apiv5/live/myroom.php");

			put(LIVE_INTEREST, "http://api.singbox.example/apiv5/live/interest.php");
			put(LIVE_SEARCHROOM, "http://api.singbox.example/apiv5/live/searchroom.php?cmd=searchroom");
			// The family room listing selects through a filter parameter rather than cmd.
			put(LIVE_FAMILYLIVEROOMLIST, "http://api.singbox.example/apiv5/live/liveroomlist.php?filter=family");

			put(LIVE_CURRENTVEHICLE, "http://api.singbox.example/apiv5/live/vehiclelist.php?cmd=current");
			put(LIVE_GETGIFTBYUSER, "http://api.singbox.example/apiv5/live/giftlist.php?cmd=contrib");
			put(LIVE_GIFTLIST, "http://api.singbox.example/apiv5/live/giftlist.php?cmd=giftlist");

			// LIVE_LIVE_WEIBO points at a .jpg file rather than a script.
			put(LIVE_LIVE_WEIBO, "http://userheadcdn.singbox.example/kwei/images/live_weibo.jpg");
			put(LIVE_PRODUCT, "http://api.singbox.example/apiv5/live/giftlist.php?cmd=product");
			// LIVE_HOTROOM uses a liveshow script with cmd=hotroom, while LIVE_INTEREST,
			// LIVE_MYROOM, LIVE_KICKUSER and LIVE_ROOMPARAM each have a script of their own with
			// no query string.
			put(LIVE_HOTROOM, "http://api.singbox.example/apiv5/live/liveshow.php?cmd=hotroom");

			put(LIVE_HISTORYVEHICLE, "http://api.singbox.example/apiv5/live/vehiclelist.php?cmd=history");
			put(LIVE_SETINUSEVEHICLE, "http://api.singbox.example/apiv5/live/vehiclelist.php?cmd=setinuse");
			put(LIVE_ROOMPARAM, "http://api.singbox.example/apiv5/live/roomparam.php");

			put(LIVE_GETBALANCE, "http://api.singbox.example/apiv5/live/giftlist.php?cmd=getbalance");
			put(LIVE_BUY_VIP, "https://pay.singbox.example/apiv5/live/vip.php?cmd=buy");
			put(LIVE_ADDTOWHITELIST, "http://api.singbox.example/apiv5/live/relation.php?cmd=add_white");

			put(LIVE_SONGSCORE, "http://api.singbox.example/apiv5/live/rank.php?cmd=songscore");
			// LIVE_FOLLOWPLAY, LIVE_GETRID, LIVE_EDIT and LIVE_GETROOMINFO share the liveroom
			// script and differ by cmd.
			put(LIVE_FOLLOWPLAY, "http://api.singbox.example/apiv5/live/liveroom.php?cmd=followplay");
			// LIVE_VIDEOAUTH is served from a different host and path tree than the other live
			// entries.
			put(LIVE_VIDEOAUTH, "http://www.singbox.example/kg/video/videoauth.php");

			put(LIVE_GIFTTOPSBYFCID, "http://api.singbox.example/apiv5/live/giftlist.php?cmd=fctopgift");
			put(LIVE_GETRID, "http://api.singbox.example/apiv5/live/liveroom.php?cmd=getrid");
			// LIVE_SIGSERVER and LIVE_SERVER are distinct scripts with similar names; only the sig
			// one carries a cmd.
			put(LIVE_SIGSERVER, "http://api.singbox.example/apiv5/live/liveserver.sig.php?cmd=livesig");

			put(LIVE_ALL_LIVEROOM, "http://api.singbox.example/apiv5/live/all_liveroom.php");
			// LIVE_WHITELIST, LIVE_CHECKINWHITELIST, LIVE_ADDTOWHITELIST and LIVE_DELFROMWHITELIST
			// share one relation script, with cmd whitelist, check_white, add_white and del_white.
			put(LIVE_DELFROMWHITELIST, "http://api.singbox.example/apiv5/live/relation.php?cmd=del_white");
			put(LIVE_EDIT, "http://api.singbox.example/apiv5/live/liveroom.php?cmd=edit");

			put(LIVE_GETROOMINFO, "http://api.singbox.example/apiv5/live/liveroom.php?cmd=getroominfo");
			put(LIVE_UPURL, "rtmp://liveup.singbox.example/aclive");
			put(LIVE_SERVER, "http://api.singbox.example/apiv5/live/liveserver.php");

			put(LIVE_VIPLIST, "http://api.singbox.example/apiv5/live/viplist.php");
			// LIVE_ACTIVITY leaves the live path for a money script and uses plain http, unlike
			// the https buy entries beside it.
			put(LIVE_ACTIVITY, "http://api.singbox.example/apiv5/pay/money.php?cmd=get_money_activity");
			put(LIVE_BUYVEHICLE, "https://pay.singbox.example/apiv5/live/vehicle.php?cmd=buy");

			// The last live entry; note that the key name does not appear in its address, so
			// callers should be traced by key, not by path.
			put(LIVE_GETMYGIFTGROUP, "http://api.singbox.example/apiv5/live/giftlist.php?cmd=gift");

			/**
			 * 反馈相关
			 */
			put(FEEDBACK_REPORT, "http://api.singbox.example/apiv5/feedback/report.php");
			// FEEDBACK_BANZOU_FEEDBACK ends in a slash rather than a script name, so a caller
			// appending a path must not add a second slash.
			put(FEEDBACK_BANZOU_FEEDBACK, "http://api.singbox.example/web/bzform/");
			// The other three feedback entries besides FEEDBACK_REPORT share one script and differ
			// by type: lyric_error, quality and lyric_unalign.
			put(FEEDBACK_LYRC_ERROR, "http://api.singbox.example/apiv5/feedback/feedback.php?type=lyric_error");
			put(FEEDBACK_BANZOU_LOWQUALITY, "http://api.singbox.example/apiv5/feedback/feedback.php?type=quality");
			put(FEEDBACK_LYRC_UNALIGN, "http://api.singbox.example/apiv5/feedback/feedback.php?type=lyric_unalign");

			/**
			 * 上传文件对应的URL
			 */
			put(UPLOAD_UPLOAD_REQUEST2, "http://upyun.singbox.example/upload/uploadv3.php");
			// The upload entries come in identical pairs: UPLOAD_UPLOAD_REQUEST2 and
			// UPLOAD_UPLOAD2 hold one address, and UPLOAD_UPLOAD_REQUEST and UPLOAD_UPLOAD hold
			// another. Changing one member of a pair leaves its twin unchanged.
			put(UPLOAD_UPLOAD_REQUEST, "http://upyun.singbox.example/upload/upload.php");
			put(UPLOAD_UPLOAD2, "http://upyun.singbox.example/upload/uploadv3.php");
			put(UPLOAD_UPLOAD, "http://upyun.singbox.example/upload/upload.php");
			// UPLOAD_LOG sits with the upload keys but targets the host shared with the LOG
			// entries.
			put(UPLOAD_LOG, "http://log.singbox.example/log/log.php");

			/**
			 * 初始化相关
			 */
			put(COMMON_SMSCODE, "http://api.singbox.example/apiv5/secret/sig.php?cmd=smscode");
			// COMMON_RECORDHELP, COMMON_CANNOT_LOGIN and COMMON_CHANGE_PHONENUMBER share one help
			// page and differ only in the aid value; COMMON_TOUCHHELP is the same page with no
			// aid.
			put(COMMON_RECORDHELP, "http://singbox.example/waphelp.php?aid=24");
			put(COMMON_UPLOAD_PUSHTOKEN, "http://api.singbox.example/apiv5/common/push.php");
			// One sig script backs COMMON_SMSCODE, COMMON_VALIDCODE, COMMON_SMSCODE_V2,
			// COMMON_VALIDATESMS and COMMON_VALIDATE, chosen per key by cmd.
			put(COMMON_VALIDCODE, "http://api.singbox.example/apiv5/secret/sig.php?cmd=validcode");
			put(COMMON_SMSCODE_V2, "http://api.singbox.example/apiv5/secret/sig.php?cmd=smscode_v2");
			put(COMMON_VERSION_UPDATE, "http://api.singbox.example/apiv5/common/version_update.php");
			// Identical to COMMON_SMSCODE, so a resend lookup and a first-send lookup return equal
			// strings; any difference between the two requests must come from the parameters the
			// caller adds.
			put(COMMON_SMSCODE_RESEND, "http://api.singbox.example/apiv5/secret/sig.php?cmd=smscode");
			// COMMON_HOME and COMMON_HOMEPAGE are different scripts, not aliases.
			put(COMMON_HOME, "http://api.singbox.example/apiv5/common/home.php");
			// COMMON_CONFIG sits one path level higher than the other common entries.
			put(COMMON_CONFIG, "http://api.singbox.example/apiv5/getconfig.php");
			put(COMMON_VALIDATESMS, "http://api.singbox.example/apiv5/secret/sig.php?cmd=validatesms");
			put(COMMON_BANZOU_DETAIL, "http://api.singbox.example/apiv5/url/getsong.php?type=info");
			put(COMMON_VERSION_CHECK, "http://api.singbox.example/apiv5/common/version_check.php");
			put(COMMON_STIR_THUMB, "http://api.singbox.example/apiv5/common/stir_thumb.php");
			put(COMMON_FLASHSCREEN, "http://api.singbox.example/apiv5/common/flashscreen.php");
			// COMMON_ANDROID is on a host of its own, apart from the one most entries use.
			put(COMMON_ANDROID, "http://android.singbox.example/config/android.php");
			put(COMMON_STIR, "http://api.singbox.example/apiv5/common/stir.php");
			put(COMMON_DISCOVERY, "http://api.singbox.example/apiv5/common/discovery.php");
			// COMMON_EXCHANGE and COMMON_REGISTER hold the same register address;
			// COMMON_EXCHANGEPHONE uses the phone variant of that script with the same cmd.
			put(COMMON_EXCHANGE, "http://reg.singbox.example/apiv5/public/register.php?cmd=register");
			put(COMMON_CANNOT_LOGIN, "http://singbox.example/waphelp.php?aid=23");
			put(COMMON_TOUCHHELP, "http://singbox.example/waphelp.php");
			put(COMMON_VALIDATE, "http://api.singbox.example/apiv5/secret/sig.php?cmd=validate");
			put(COMMON_BANNER, "http://api.singbox.example/apiv5/common/banner.php");
			put(COMMON_EXCHANGEPHONE, "http://reg.singbox.example/apiv5/public/register_phone.php?cmd=register");
			put(COMMON_LISTEN_END, "http://api.singbox.example/apiv5/url/getsong.php?type=listenend");
			put(COMMON_THIRD, "http://api.singbox.example/apiv5/json/third.php");
			put(COMMON_CHANGE_PHONENUMBER, "http://singbox.example/waphelp.php?aid=22");
			put(COMMON_HOMEPAGE, "http://api.singbox.example/apiv5/common/homepage_live.php");
			put(COMMON_REGISTER, "http://reg.singbox.example/apiv5/public/register.php?cmd=register");
			// COMMON_SUGGESTION holds a bare string of digits, not an address, so code that treats
			// every value in the table as a URL must handle this key separately.
			put(COMMON_SUGGESTION, "19960561");
			put(COMMON_PROPERTY, "http://api.singbox.example/apiv5/common/property.php");

			/**
			 * 热门相关
			 */
			put(HOT_HOTSEARCH, "http://api.singbox.example/apiv5/hot/hotsearch.php");
			// HOT_PEOPLE, HOT_HISTORY_TOPICS and HOT_BANZOU share the hot script with cmd people,
			// historyfanchang and banzou; the other three hot keys each call their own script.
			put(HOT_PEOPLE, "http://api.singbox.example/apiv5/hot/hot.php?cmd=people");
			put(HOT_TODAY_SELECTED, "http://api.singbox.example/apiv5/hot/selected.php");
			put(HOT_TODAY_TOPICS, "http://api.singbox.example/apiv5/hot/tops.php");
			put(HOT_HISTORY_TOPICS, "http://api.singbox.example/apiv5/hot/hot.php?cmd=historyfanchang");
			put(HOT_BANZOU, "http://api.singbox.example/apiv5/hot/hot.php?cmd=banzou");

			/**
			 * 房间管理员
			 */
			put(ROOM_ADMIN_ADD_ADMIN, "http://api.singbox.example/apiv5/live/room_admin.php?cmd=add");
			// Adding and removing a room admin go to the same script, with cmd add or delete.
			put(ROOM_ADMIN_DEL_ADMIN, "http://api.singbox.example/apiv5/live/room_admin.php?cmd=delete");

			/**
			 * 通知相关URL
			 */
			put(NOTIFY_NOTIFY, "http://notify.singbox.example/notify/index.php");
			// NOTIFY_NOTIFY and NOTIFY_NOTIFY2 hold equal strings but stay separate keys, so
			// either one can be repointed without affecting the other.
			put(NOTIFY_NOTIFY2, "http://notify.singbox.example/notify/index.php");

			/**
			 * IM消息相关
			 */
			put(PM_UNREADINFO, "http://chat.singbox.example/msg/msg.php?code=fetch");
			// The private-message entries all call one msg script and select the action with a
			// code parameter rather than cmd or type.
			put(PM_ADD, "http://chat.singbox.example/msg/msg.php?code=add");
			put(PM_GETMESSAGELIST, "http://chat.singbox.example/msg/msg.php?code=getmessagelist");
			put(PM_GETMESSAGE, "http://chat.singbox.example/msg/msg.php?code=getmessage");
			put(PM_DELETE, "http://chat.singbox.example/msg/msg.php?code=delete");

			/**
			 * 大厅消息
			 */
			put(HALL_HALLSERVER, "http://api.singbox.example/apiv5/hall/hallserver.php");
			// HALL_OFFLINEMSG is on a separate host from HALL_HALLSERVER.
			put(HALL_OFFLINEMSG, "http://offmsg.singbox.example/singbox/hall/offlinemsg.php");

			/**
			 * 相册相关URL
			 */
			put(ALBUM_FC_DELIMAGE, "http://fcpic.singbox.example/uppic/user.php?type=fc_delete_image");
			// The album entries are split across hosts: the FC image add, delete and album entries
			// use one host, cover data and cover edits another, and ALBUM_USER_ALBUM a third. No
			// single host change covers the whole group.
			put(ALBUM_USER_DELIMAGE, "http://pic.singbox.example/album/album_manage.php?type=delete_image");
			put(ALBUM_FC_ALBUM, "http://fcpic.singbox.example/uppic/user.php?type=fc_album");
			put(ALBUM_USER_ADDIMAGE, "http://pic.singbox.example/album/album_manage.php?type=add_image");
			put(ALBUM_FC_COVER_DATA, "http://pic.singbox.example/fcpic/imginfo.php?type=fc_cover_data");
			put(ALBUM_FC_ADDIMAGE, "http://fcpic.singbox.example/uppic/user.php?type=fc_add_image");
			put(ALBUM_FC_ADDCOVER, "http://pic.singbox.example/fcpic/fcpicmodify.php");
			put(ALBUM_USER_ALBUM, "http://upload.singbox.example/album/view.php?type=album");
			put(ALBUM_FC_COVER, "http://pic.singbox.example/fcpic/imginfo.php?type=fc_cover");

			/**
			 * 用户相关
			 */

			put(USER_MYFRIEND_TOPICS_FILTER, "http://api.singbox.example/apiv5/topicserver/user.php?cmd=my_friends_topics");
			// The account entries here (bind, unbind, modify and nickname check) call the register
			// script; phone binding, phone unbinding and password change use the register_phone
			// script.
			put(USER_UNBIND, "http://reg.singbox.example/apiv5/public/register.php?cmd=unbind");
			put(USER_BLACKLISTSHORT, "http://api.singbox.example/apiv5/user/blacklist.php?cmd=shortlist");

			// Same address as USER_MODIFY below; both keys return equal strings.
			put(USER_MODIFYNICKNAME, "http://reg.singbox.example/apiv5/public/register.php?cmd=modify");

			// USER_FOLLOW, USER_FOLLOWNEW, USER_FOLLOWDEL, USER_FANS, USER_RELATIONSHIP and
			// USER_FOCUSFRIEND share one relation script, chosen by cmd: follow, follownew,
			// followdel, fans, followshow and followshort.
			put(USER_FOLLOWNEW, "http://api.singbox.example/apiv5/user/relation.php?cmd=follownew");

			put(USER_FOLLOWDEL, "http://api.singbox.example/apiv5/user/relation.php?cmd=followdel");

			// On one subscribe script, USER_SUBSCRIBE sends cmd=add, USER_UNSUBSCRIBE sends
			// cmd=del and USER_SUBSCRIPTION sends cmd=subscription.
			put(USER_SUBSCRIBE, "http://api.singbox.example/apiv5/user/subscribe.php?cmd=add");

			put(USER_GETFACE, "http://pic.singbox.example/getface.php");

			// The blacklist keys share one script whose cmd is list, shortlist, add, del or check.
			put(USER_BLACKLISTDEL, "http://api.singbox.example/apiv5/user/blacklist.php?cmd=del");

			put(USER_FOLLOW, "http://api.singbox.example/apiv5/user/relation.php?cmd=follow");

			// Equal to USER_MYFRIEND_TOPICS_FILTER at the start of this group; the two keys return
			// the same string.
			put(USER_MYFRIEND_TOPICS, "http://api.singbox.example/apiv5/topicserver/user.php?cmd=my_friends_topics");

			// Enabling and disabling subscription receipt both go to the setting script, which
			// USER_USER_SETTING reads with cmd=get.
			put(USER_DISABLE_RECEIVE_SUBSCRIPTION,
					"http://api.singbox.example/apiv5/user/setting.php?cmd=disable_receive_subscription");

			put(USER_MYFAVORITE_TOPICS, "http://api.singbox.example/apiv5/topicserver/favorite.php?cmd=list");

			put(USER_BLACKLISTADD, "http://api.singbox.example/apiv5/user/blacklist.php?cmd=add");

			put(USER_MYFAVORITE_TOPICS_SHORT, "http://api.singbox.example/apiv5/topicserver/favorite.php?cmd=short");

			// USER_MODIFYFACE and USER_HOMEIMAGE share one image-modify script and differ only in
			// type, face or homeimage.
			put(USER_MODIFYFACE, "http://pic.singbox.example/userface/imgmodify.php?type=face");

			put(USER_FANS, "http://api.singbox.example/apiv5/user/relation.php?cmd=fans");

			// USER_USER_FRIENDS uses the same host as the PM entries rather than the one most user
			// entries use.
			put(USER_USER_FRIENDS, "http://chat.singbox.example/msg/relation.php");

			put(USER_CHANGEPASSWORD, "http://reg.singbox.example/apiv5/public/register_phone.php?cmd=changepassword");

			put(USER_ATME_TOPICS, "http://api.singbox.example/apiv5/topicserver/user.php?cmd=atme");

			// This is USER_GETFACE with uid=sys already attached, so a caller adding parameters
			// must use & here, but ? for USER_GETFACE, which has no query string.
			put(USER_GETFACE_SYS, "http://pic.singbox.example/getface.php?uid=sys");

			put(USER_ENABLE_RECEIVE_SUBSCRIPTION,
					"http://api.singbox.example/apiv5/user/setting.php?cmd=enable_receive_subscription");

			// USER_LOGOUT and USER_LOGIN call the same script and differ only in cmd, logout or
			// login.
			put(USER_LOGOUT, "http://api.singbox.example/apiv5/user/logout.php?cmd=logout");

			put(USER_RELATIONSHIP, "http://api.singbox.example/apiv5/user/relation.php?cmd=followshow");

			put(USER_UPDATE_GETUI_ID, "http://api.singbox.example/apiv5/user/getui.php");

			put(USER_FOCUSFRIEND, "http://api.singbox.example/apiv5/user/relation.php?cmd=followshort");

			put(USER_MODIFY, "http://reg.singbox.example/apiv5/public/register.php?cmd=modify");

			put(USER_HOMEIMAGE, "http://pic.singbox.example/userface/imgmodify.php?type=homeimage");

			put(USER_BINDPHONE, "http://reg.singbox.example/apiv5/public/register_phone.php?cmd=bind");

			put(USER_BLACKLIST, "http://api.singbox.example/apiv5/user/blacklist.php?cmd=list");

			put(USER_CHECKNICKNAME, "http://reg.singbox.example/apiv5/public/register.php?cmd=check");

			put(USER_UNBINDPHONE, "http://reg.singbox.example/apiv5/public/register_phone.php?cmd=unbind");

			put(USER_UNSUBSCRIBE, "http://api.singbox.example/apiv5/user/subscribe.php?cmd=del");

			// USER_SYSUSER, USER_SEARCH and USER_SNSNOTIFICATION each have their own script with
			// no query string.
			put(USER_SYSUSER, "http://api.singbox.example/apiv5/user/sysuser.php");

			put(USER_SIMPLE_USER_INFO, "http://api.singbox.example/apiv5/user/userinfo.php?cmd=simpleinfo");

			// The topicinfo script here also backs WEIBO_SHOW and WEIBO_TOPIC_COMMENTS; the user
			// keys select user_topic, hechang_topic and combined_topics.
			put(USER_RECENT_TOPICS, "http://api.singbox.example/apiv5/topicserver/topicinfo.php?cmd=user_topic");

			put(USER_SUBSCRIPTION, "http://api.singbox.example/apiv5/user/subscribe.php?cmd=subscription");

			// USER_INFO sends cmd=roominfo and USER_SIMPLE_USER_INFO sends cmd=simpleinfo on the
			// same userinfo script.
			put(USER_INFO, "http://api.singbox.example/apiv5/user/userinfo.php?cmd=roominfo");

			put(USER_SEARCH, "http://api.singbox.example/apiv5/user/search.php");

			put(USER_HECHANG_TOPICS, "http://api.singbox.example/apiv5/topicserver/topicinfo.php?cmd=hechang_topic");

			put(USER_BIND, "http://reg.singbox.example/apiv5/public/register.php?cmd=bind");

			put(USER_BLACKLISTCHECK, "http://api.singbox.example/apiv5/user/blacklist.php?cmd=check");

			// USER_ATME_TOPICS, USER_COMMENTME_TOPICS and the two friend-topic keys use one
			// topicserver user script, with cmd atme, commentmy and my_friends_topics.
			put(USER_COMMENTME_TOPICS, "http://api.singbox.example/apiv5/topicserver/user.php?cmd=commentmy");

			put(USER_SNSNOTIFICATION, "http://api.singbox.example/apiv5/user/snsnotification.php");

			put(USER_LOGIN, "http://api.singbox.example/apiv5/user/logout.php?cmd=login");

			put(USER_COMBINED_TOPICS, "http://api.singbox.example/apiv5/topicserver/topicinfo.php?cmd=combined_topics");

			// Last put in the initializer. A new entry may go anywhere in this block, since order
			// has no effect on lookups, but its key must be a compile-time constant so that it is
			// not null when the block runs.
			put(USER_USER_SETTING, "http://api.singbox.example/apiv5/user/setting.php?cmd=get");

		}
	};




	/**
	 * From here on, each key's value is its constant name in lower case, and each value must be
	 * unique: two constants sharing one string would make the later put overwrite the earlier, so
	 * both lookups would return the later address. Because these are compile-time constants, they
	 * are copied into calling classes when those classes compile. Changing a string here without
	 * recompiling the callers leaves them looking up the old key and getting null.
	 */
	public static final String CATEGORY_HOT = "category_hot";

	public static final String CATEGORY_AOD = "category_aod";

	public static final String CATEGORY_AOD_LIVE = "category_aod_live";

	public static final String CATEGORY_AOD_YQ = "category_aod_yq";

	public static final String CATEGORY_SQUARE = "category_square";

	public static final String CATEGORY_AOD_LIVE_NEW = "category_aod_live_new";

	public static final String CATEGORY_TOPLIST = "category_toplist";

	public static final String CATEGORY_MATCH = "category_match";

	public static final String CATEGORY_AOD_YQ_V6 = "category_aod_yq_v6";

	public static final String CATEGORY_BOARD = "category_board";

	public static final String CATEGORY_AOD_YQ_NEW = "category_aod_yq_new";

	/**
	 * These keys are declared in a different order from their puts above; that is harmless,
	 * because lookups depend only on the string values.
	 */
	public static final String WEIBO_NEW_FORWARD = "weibo_new_forward";

	public static final String WEIBO_LIKE = "weibo_like";

	public static final String WEIBO_SHOW = "weibo_show";

	public static final String WEIBO_TOPIC_COMMENTS = "weibo_topic_comments";

	public static final String WEIBO_NEW_COMMENT_FORWARD = "weibo_new_comment_forward";

	public static final String WEIBO_QZVOTE = "weibo_qzvote";

	public static final String WEIBO_FAVORITE = "weibo_favorite";

	public static final String WEIBO_QZPLAY = "weibo_qzplay";

	public static final String WEIBO_CHECKFAVORITE = "weibo_checkfavorite";

	public static final String WEIBO_UNFAVORITE = "weibo_unfavorite";

	public static final String WEIBO_DEL = "weibo_del";

	public static final String WEIBO_NEW_COMMENT = "weibo_new_comment";

	public static final String WEIBO_NEW = "weibo_new";

	public static final String WEIBO_COMBINED_TOPICS = "weibo_combined_topics";

	/**
	 * SEARCH_ALL and SEARCH_SEARCH_ALL differ only by a repeated word and map to different type
	 * parameters, so choose between them by the address each returns.
	 */
	public static final String SEARCH_SEARCH_ALL = "search_search_all";

	public static final String SEARCH_SINGER = "search_singer";

	public static final String SEARCH_ALL = "search_all";

	public static final String SEARCH_SONG = "search_song";

	public static final String LOG_SHARELOG = "log_sharelog";

	public static final String LOG_SNSLOG = "log_snslog";

	public static final String LOG_ACTIVELOG = "log_activelog";

	/**
	 * Family keys cover three scripts: family, mass-message and application. The FAMILY_ prefix
	 * does not tell which one a key reaches.
	 */
	public static final String FAMILY_ADD_FAMILY = "family_add_family";

	public static final String FAMILY_DEL_FAMILY = "family_del_family";

	public static final String FAMILY_GET_FAMILY = "family_get_family";

	public static final String FAMILY_EDIT_FAMILY = "family_edit_family";

	public static final String FAMILY_SEARCH_FAMILY = "family_search_family";

	public static final String FAMILY_MY_FAMILY = "family_my_family";

	public static final String FAMILY_RELATION_FAMILY = "family_relation_family";

	public static final String FAMILY_LIST_MEMBER = "family_list_member";

	public static final String FAMILY_ADD_MEMBER = "family_add_member";

	public static final String FAMILY_DEL_MEMBER = "family_del_member";

	public static final String FAMILY_QUIT_FAMILY = "family_quit_family";

	public static final String FAMILY_NOTICE_ALLOWANCE = "family_notice_allowance";

	public static final String FAMILY_SEND_NOTICE = "family_send_notice";

	public static final String FAMILY_ADD_APPLY = "family_add_apply";

	public static final String FAMILY_DEL_APPLY = "family_del_apply";

	public static final String FAMILY_APPLY_LIST = "family_apply_list";

	public static final String LEVEL_USERDETAIL = "level_userdetail";

	public static final String LEVEL_ROOMDETAIL = "level_roomdetail";

	public static final String LEVEL_LEVELIMG = "level_levelimg";

	/**
	 * The URL_ prefix only groups these keys: URL_SNAPSHOT maps to a udp address, and URL_DECLARE
	 * to a static page.
	 */
	public static final String URL_PLAY = "url_play";

	public static final String URL_FANCHANG = "url_fanchang";

	public static final String URL_SONG = "url_song";

	public static final String URL_NETLYRIC = "url_netlyric";

	public static final String URL_SONGPIC = "url_songpic";

	public static final String URL_DECLARE = "url_declare";

	public static final String URL_LYRIC = "url_lyric";

	/**
	 * Declared among the song keys, although its put sits with the log entries; where a constant
	 * is declared has no effect on the entry it reaches.
	 */
	public static final String URL_SNAPSHOT = "url_snapshot";

	public static final String URL_RICHNECKS = "url_richnecks";

	public static final String URL_SINGERPIC = "url_singerpic";

	/**
	 * A caller using any LIVE_ key must check the scheme of the result: most are http, several are
	 * https, and LIVE_DOWNURL and LIVE_UPURL are rtmp.
	 */
	public static final String LIVE_IAP_CHECK = "live_iap_check";

	public static final String LIVE_GETMICS = "live_getmics";

	public static final String LIVE_WHITELIST = "live_whitelist";

	public static final String LIVE_MULTI_GETMICS = "live_multi_getmics";

	public static final String LIVE_VIP_ORDER = "live_vip_order";

	public static final String LIVE_DOWNURL = "live_downurl";

	public static final String LIVE_GETUSERS_MYFRIEND = "live_getusers_myfriend";

	public static final String LIVE_TRADE_PAY = "live_trade_pay";

	public static final String LIVE_SETUNUSEVEHICLE = "live_setunusevehicle";

	public static final String LIVE_ROOMRANK = "live_roomrank";

	public static final String LIVE_CHECKINWHITELIST = "live_checkinwhitelist";

	public static final String LIVE_TRADE_GET_USER_PRESENT = "live_trade_get_user_present";

	public static final String LIVE_IAP_SEND = "live_iap_send";

	public static final String LIVE_RECENTGIFT = "live_recentgift";

	public static final String LIVE_GIFTIMG = "live_giftimg";

	public static final String LIVE_TRADE_GET_ORDER_STATUS = "live_trade_get_order_status";

	public static final String LIVE_ROOMBG = "live_roombg";

	public static final String LIVE_VEHICLEPRODUCT = "live_vehicleproduct";

	public static final String LIVE_GETUSERS = "live_getusers";

	public static final String LIVE_BUYGIFT = "live_buygift";

	public static final String LIVE_ROOMGIFT = "live_roomgift";

	public static final String LIVE_RANDOMLIVEROOM = "live_randomliveroom";

	public static final String LIVE_LIVEROOMLIST = "live_liveroomlist";

	public static final String LIVE_TRADE_GET_USER_ORDER = "live_trade_get_user_order";

	public static final String LIVE_GIFTVEHICLELIST = "live_giftvehiclelist";

	public static final String LIVE_SHOUT = "live_shout";

	public static final String LIVE_KICKUSER = "live_kickuser";

	public static final String LIVE_TRADE_GET_TRADE_MONEY = "live_trade_get_trade_money";

	public static final String LIVE_MYROOM = "live_myroom";

	public static final String LIVE_INTEREST = "live_interest";

	public static final String LIVE_SEARCHROOM = "live_searchroom";

	public static final String LIVE_FAMILYLIVEROOMLIST = "live_familyliveroomlist";

	public static final String LIVE_CURRENTVEHICLE = "live_currentvehicle";

	public static final String LIVE_GETGIFTBYUSER = "live_getgiftbyuser";

	public static final String LIVE_GIFTLIST = "live_giftlist";

	public static final String LIVE_LIVE_WEIBO = "live_live_weibo";

	public static final String LIVE_PRODUCT = "live_product";

	public static final String LIVE_HOTROOM = "live_hotroom";

	public static final String LIVE_HISTORYVEHICLE = "live_historyvehicle";

	public static final String LIVE_SETINUSEVEHICLE = "live_setinusevehicle";

	public static final String LIVE_ROOMPARAM = "live_roomparam";

	public static final String LIVE_GETBALANCE = "live_getbalance";

	public static final String LIVE_BUY_VIP = "live_buy_vip";

	public static final String LIVE_ADDTOWHITELIST = "live_addtowhitelist";

	public static final String LIVE_SONGSCORE = "live_songscore";

	public static final String LIVE_FOLLOWPLAY = "live_followplay";

	public static final String LIVE_VIDEOAUTH = "live_videoauth";

	public static final String LIVE_GIFTTOPSBYFCID = "live_gifttopsbyfcid";

	public static final String LIVE_GETRID = "live_getrid";

	public static final String LIVE_SIGSERVER = "live_sigserver";

	public static final String LIVE_ALL_LIVEROOM = "live_all_liveroom";

	public static final String LIVE_DELFROMWHITELIST = "live_delfromwhitelist";

	public static final String LIVE_EDIT = "live_edit";

	public static final String LIVE_GETROOMINFO = "live_getroominfo";

	public static final String LIVE_UPURL = "live_upurl";

	public static final String LIVE_SERVER = "live_server";

	public static final String LIVE_VIPLIST = "live_viplist";

	public static final String LIVE_ACTIVITY = "live_activity";

	public static final String LIVE_BUYVEHICLE = "live_buyvehicle";

	public static final String LIVE_GETMYGIFTGROUP = "live_getmygiftgroup";

	/**
	 * Declared before NOTIFY_NOTIFY, the reverse of their put order; nothing depends on that
	 * order.
	 */
	public static final String NOTIFY_NOTIFY2 = "notify_notify2";

	public static final String NOTIFY_NOTIFY = "notify_notify";

	public static final String FEEDBACK_REPORT = "feedback_report";

	public static final String FEEDBACK_BANZOU_FEEDBACK = "feedback_banzou_feedback";

	public static final String FEEDBACK_LYRC_ERROR = "feedback_lyrc_error";

	public static final String FEEDBACK_BANZOU_LOWQUALITY = "feedback_banzou_lowquality";

	public static final String FEEDBACK_LYRC_UNALIGN = "feedback_lyrc_unalign";

	/**
	 * Four distinct key strings that map to only two distinct addresses, as the upload puts show.
	 */
	public static final String UPLOAD_UPLOAD_REQUEST2 = "upload_upload_request2";

	public static final String UPLOAD_UPLOAD_REQUEST = "upload_upload_request";

	public static final String UPLOAD_UPLOAD2 = "upload_upload2";

	public static final String UPLOAD_UPLOAD = "upload_upload";

	public static final String UPLOAD_LOG = "upload_log";

	public static final String COMMON_SMSCODE = "common_smscode";

	public static final String COMMON_RECORDHELP = "common_recordhelp";

	public static final String COMMON_UPLOAD_PUSHTOKEN = "common_upload_pushtoken";

	public static final String COMMON_VALIDCODE = "common_validcode";

	public static final String COMMON_SMSCODE_V2 = "common_smscode_v2";

	public static final String COMMON_VERSION_UPDATE = "common_version_update";

	public static final String COMMON_SMSCODE_RESEND = "common_smscode_resend";

	public static final String COMMON_HOME = "common_home";

	public static final String COMMON_CONFIG = "common_config";

	public static final String COMMON_VALIDATESMS = "common_validatesms";

	public static final String COMMON_BANZOU_DETAIL = "common_banzou_detail";

	public static final String COMMON_VERSION_CHECK = "common_version_check";

	public static final String COMMON_STIR_THUMB = "common_stir_thumb";

	public static final String COMMON_FLASHSCREEN = "common_flashscreen";

	public static final String COMMON_ANDROID = "common_android";

	public static final String COMMON_STIR = "common_stir";

	public static final String COMMON_DISCOVERY = "common_discovery";

	public static final String COMMON_EXCHANGE = "common_exchange";

	public static final String COMMON_CANNOT_LOGIN = "common_cannot_login";

	public static final String COMMON_TOUCHHELP = "common_touchhelp";

	public static final String COMMON_VALIDATE = "common_validate";

	public static final String COMMON_BANNER = "common_banner";

	public static final String COMMON_EXCHANGEPHONE = "common_exchangephone";

	public static final String COMMON_LISTEN_END = "common_listen_end";

	public static final String COMMON_THIRD = "common_third";

	public static final String COMMON_CHANGE_PHONENUMBER = "common_change_phonenumber";

	public static final String COMMON_HOMEPAGE = "common_homepage";

	public static final String COMMON_REGISTER = "common_register";

	/**
	 * Its entry is the one value in the table that is not an address at all.
	 */
	public static final String COMMON_SUGGESTION = "common_suggestion";

	public static final String COMMON_PROPERTY = "common_property";

	public static final String HOT_HOTSEARCH = "hot_hotsearch";

	public static final String HOT_PEOPLE = "hot_people";

	public static final String HOT_TODAY_SELECTED = "hot_today_selected";

	public static final String HOT_TODAY_TOPICS = "hot_today_topics";

	public static final String HOT_HISTORY_TOPICS = "hot_history_topics";

	public static final String HOT_BANZOU = "hot_banzou";

	/**
	 * The same lower-case rule holds even with a three-word prefix: ROOM_ADMIN_ADD_ADMIN becomes
	 * room_admin_add_admin.
	 */
	public static final String ROOM_ADMIN_ADD_ADMIN = "room_admin_add_admin";

	public static final String ROOM_ADMIN_DEL_ADMIN = "room_admin_del_admin";

	public static final String PM_UNREADINFO = "pm_unreadinfo";

	public static final String PM_ADD = "pm_add";

	public static final String PM_GETMESSAGELIST = "pm_getmessagelist";

	public static final String PM_GETMESSAGE = "pm_getmessage";

	public static final String PM_DELETE = "pm_delete";

	/**
	 * HALL_ keys reach two different hosts, so they cannot be repointed together by a host change.
	 */
	public static final String HALL_HALLSERVER = "hall_hallserver";

	public static final String HALL_OFFLINEMSG = "hall_offlinemsg";

	public static final String ALBUM_FC_DELIMAGE = "album_fc_delimage";

	public static final String ALBUM_USER_DELIMAGE = "album_user_delimage";

	public static final String ALBUM_FC_ALBUM = "album_fc_album";

	public static final String ALBUM_USER_ADDIMAGE = "album_user_addimage";

	public static final String ALBUM_FC_COVER_DATA = "album_fc_cover_data";

	public static final String ALBUM_FC_ADDIMAGE = "album_fc_addimage";

	public static final String ALBUM_FC_ADDCOVER = "album_fc_addcover";

	public static final String ALBUM_USER_ALBUM = "album_user_album";

	public static final String ALBUM_FC_COVER = "album_fc_cover";

	/**
	 * UserCenterURL
	 */
	public static final String USER_MYFRIEND_TOPICS_FILTER = "user_myfriend_topics_filter";

	/**
	 * USER_UNBIND and USER_UNBINDPHONE are separate keys reaching separate scripts, register and
	 * register_phone.
	 */
	public static final String USER_UNBIND = "user_unbind";

	public static final String USER_BLACKLISTSHORT = "user_blacklistshort";

	public static final String USER_MODIFYNICKNAME = "user_modifynickname";

	public static final String USER_FOLLOWNEW = "user_follownew";

	public static final String USER_FOLLOWDEL = "user_followdel";

	public static final String USER_SUBSCRIBE = "user_subscribe";

	public static final String USER_GETFACE = "user_getface";

	public static final String USER_BLACKLISTDEL = "user_blacklistdel";

	public static final String USER_FOLLOW = "user_follow";

	public static final String USER_MYFRIEND_TOPICS = "user_myfriend_topics";

	public static final String USER_DISABLE_RECEIVE_SUBSCRIPTION = "user_disable_receive_subscription";

	public static final String USER_MYFAVORITE_TOPICS = "user_myfavorite_topics";

	public static final String USER_BLACKLISTADD = "user_blacklistadd";

	public static final String USER_MYFAVORITE_TOPICS_SHORT = "user_myfavorite_topics_short";

	public static final String USER_MODIFYFACE = "user_modifyface";

	public static final String USER_FANS = "user_fans";

	public static final String USER_USER_FRIENDS = "user_user_friends";

	public static final String USER_CHANGEPASSWORD = "user_changepassword";
	public static final String USER_ATME_TOPICS = "user_atme_topics";

	public static final String USER_GETFACE_SYS = "user_getface_sys";

	public static final String USER_ENABLE_RECEIVE_SUBSCRIPTION = "user_enable_receive_subscription";

	public static final String USER_LOGOUT = "user_logout";

	public static final String USER_RELATIONSHIP = "user_relationship";

	public static final String USER_UPDATE_GETUI_ID = "user_update_getui_id";

	public static final String USER_FOCUSFRIEND = "user_focusfriend";

	public static final String USER_MODIFY = "user_modify";

	public static final String USER_HOMEIMAGE = "user_homeimage";

	public static final String USER_BINDPHONE = "user_bindphone";

	public static final String USER_BLACKLIST = "user_blacklist";

	public static final String USER_CHECKNICKNAME = "user_checknickname";

	public static final String USER_UNBINDPHONE = "user_unbindphone";

	public static final String USER_UNSUBSCRIBE = "user_unsubscribe";

	public static final String USER_SYSUSER = "user_sysuser";

	public static final String USER_SIMPLE_USER_INFO = "user_simple_user_info";

	public static final String USER_RECENT_TOPICS = "user_recent_topics";

	public static final String USER_SUBSCRIPTION = "user_subscription";

	public static final String USER_INFO = "user_info";

	public static final String USER_SEARCH = "user_search";

	public static final String USER_HECHANG_TOPICS = "user_hechang_topics";

	public static final String USER_BIND = "user_bind";

	public static final String USER_BLACKLISTCHECK = "user_blacklistcheck";

	public static final String USER_COMMENTME_TOPICS = "user_commentme_topics";
	
	public static final String USER_SNSNOTIFICATION = "user_snsnotification";
	
	public static final String USER_LOGIN = "user_login";
	
	public static final String USER_COMBINED_TOPICS = "user_combined_topics";
	
	/**
	 * Last key. Adding a key means declaring a constant and adding a matching put in defaultUrls;
	 * without the put, defaultUrls.get returns null for it.
	 */
	public static final String USER_USER_SETTING = "user_user_setting";
}
