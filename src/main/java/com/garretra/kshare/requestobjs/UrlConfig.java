/*
 * Resolves the server address for each API key: urlForApiKey maps an APIKey to a config name, and
 * getConfigUrl looks that name up first in the shared mUrls map and then in UrlKey.defaultUrls.
 * initUrlConfig sends the config request twice on one object: first synchronously with the
 * cache-only policy, then asynchronously with the use-cache-when-failed policy. updateConfig
 * repeats the request on demand. All state is static, so mUrls and mTag are shared by every
 * UrlConfig instance and by every caller of the static methods, and the tag falls back to a fixed
 * value when unset.
 */
package com.garretra.kshare.requestobjs;

import android.text.TextUtils;

import com.garretra.kshare.API.APIKey;
import com.garretra.kshare.API.UrlKey;
import com.garretra.kshare.http.KHttpRequest;

import java.util.HashMap;

/**
 * setCachePolicy, setSynchronous and doAPI come from RequestObj and their settings live on the
 * instance, so each doAPI call runs with whatever was last set on that object.
 */
public class UrlConfig extends RequestObj {

	/**
	 * Maps config names to URLs and is consulted before the built-in defaults. Being static, one
	 * map serves the whole process. It starts empty, so every lookup falls through to
	 * UrlKey.defaultUrls until entries are put into it.
	 */
	public static HashMap<String, String> mUrls = new HashMap<String, String>();
	/**
	 * An empty string marks the tag as unset, and getTag then answers with its fixed fallback
	 * instead of this value.
	 */
	private static String mTag = "";

	/**
	 * Both requests go through one UrlConfig object, so the policy and synchronous flag must be
	 * set before each doAPI call. The second pair of setters overwrites the first, so the order of
	 * the two blocks decides which request blocks and which one is cache-only.
	 */
	public static void initUrlConfig() {
		// 首先同步读取缓存中的api地址
		UrlConfig urlConfig = new UrlConfig();
		// This is set before the call because doAPI reads the instance's current settings. With
		// setSynchronous(true), this first request with the cache-only policy named here runs
		// blocking, before the method moves on.
		urlConfig.setCachePolicy(KHttpRequest.HttpCachePolicy.Cache_Policy_OnlyUseCache);
		urlConfig.setSynchronous(true);
		urlConfig.doAPI(APIKey.APIKey_Get_Config);

		// 通过异步接口更新多个地址
		urlConfig.setCachePolicy(KHttpRequest.HttpCachePolicy.Cache_Policy_UseCacheWhenFailed);
		urlConfig.setSynchronous(false);
		urlConfig.doAPI(APIKey.APIKey_Get_Config);

	}

	/**
	 * Static reader of the shared tag. TextUtils.isEmpty is true for both null and "", so an unset
	 * or cleared tag yields the fixed string instead.
	 */
	public static String getTag() {
		return TextUtils.isEmpty(mTag) ? "1466057806" : mTag;
	}

	/**
	 * This instance method writes the static field, so a value set through any UrlConfig object is
	 * seen by getTag everywhere. Passing null or "" brings back the fallback.
	 */
	public void setTag(String mTag) {
		UrlConfig.mTag = mTag;
	}

	/**
	 * The lookup has two steps: the switch picks a config name for the key, then getConfigUrl
	 * resolves that name. For example, APIKey_Login picks "user_login" and returns the mUrls entry
	 * if it is non-empty, otherwise the entry from UrlKey.defaultUrls. Keys with no case, and
	 * names present in neither map, give null, so callers must handle a null URL.
	 */
	public static String urlForApiKey(APIKey key) {
		String compeleteUrl = null;
		// Switching on a null key throws NullPointerException before any case is tried. Each case
		// assigns and breaks, and stacked labels share one config name.
		switch (key) {

			case APIKey_Category_AOD:
				compeleteUrl = getConfigUrl("category_aod");
				break;
			case APIKey_Category_AOD_LIVE:
				compeleteUrl = getConfigUrl("category_aod_live_new");
				break;
			case APIKey_Category_AOD_YQ:
				compeleteUrl = getConfigUrl("category_aod_yq_new");
				break;
			case APIKey_Hot_Room_Page_AD:
				compeleteUrl = getConfigUrl("common_banner");
				break;
			case APIKey_Category_TopList:
				compeleteUrl = getConfigUrl("category_toplist");
				break;
			// Stacked labels fall through to one assignment, so APIKEY_LikeFanchang and
			// APIKey_Weibo_Like both resolve through "weibo_like".
			case APIKEY_LikeFanchang:
			case APIKey_Weibo_Like:
				compeleteUrl = getConfigUrl("weibo_like");
				break;
			case APKKey_Category_Match:
				compeleteUrl = getConfigUrl("category_match");
				break;
			// APIKey_GetSongURL and APIKey_GetFanChangURL are separate cases yet both read
			// "url_song", so editing one case leaves the other's address unchanged.
			case APIKey_GetSongURL:
				compeleteUrl = getConfigUrl("url_song");
				break;
			case APIKey_GetFanChangURL:
				compeleteUrl = getConfigUrl("url_song");
				break;
			case APIKey_GetAlbums:
			case APIKEY_GetUserAlbums:
				compeleteUrl = getConfigUrl("album_user_album");
				break;
			case APIKey_WeiboList_AtMe:
				compeleteUrl = getConfigUrl("user_atme_topics");
				break;
			case APIKey_Song_Albums:
				compeleteUrl = getConfigUrl("album_fc_album");
				break;
			case APIKey_GET_BALANCE:
				compeleteUrl = getConfigUrl("live_getbalance");
				break;
			case APIKey_SMS_DEL_ONE:
			case APIKey_SMS_DEL_LIST:
				compeleteUrl = getConfigUrl("pm_delete");
				break;
			case APIKey_SMS_ADD:
				compeleteUrl = getConfigUrl("pm_add");
				break;
			case APIKey_SMS_ALL:
				compeleteUrl = getConfigUrl("pm_getmessagelist");
				break;
			case APIKey_SMS_GET_NEW:
				compeleteUrl = getConfigUrl("pm_unreadinfo");
				break;
			case APIKey_SMS_PEOPLE:
				compeleteUrl = getConfigUrl("pm_getmessage");
				break;

			case APIKey_GiftList:
				compeleteUrl = getConfigUrl("live_giftlist");
				break;
			case APIKey_GetOrderInfo:
				compeleteUrl = getConfigUrl("live_trade_pay");
				break;
			case APIKey_GetAllOrders:
				compeleteUrl = getConfigUrl("live_trade_get_user_order");
				break;
			case APIKey_GetPayEventNotice:
				compeleteUrl = getConfigUrl("live_activity");
				break;
			case APIKey_GetTradePriceList:
				compeleteUrl = getConfigUrl("live_trade_get_trade_money");
				break;
			case APIKey_GetConsumeList:
				compeleteUrl = getConfigUrl("live_trade_get_user_present");
				break;
			case APIKey_GetOrderStatus:
				compeleteUrl = getConfigUrl("live_trade_get_order_status");
				break;

			case APIKey_Login:
				compeleteUrl = getConfigUrl("user_login");
				break;
			case APIKey_Logout:
				compeleteUrl = getConfigUrl("user_logout");
				break;
			case APIKey_USER_FRIENDS:
				compeleteUrl = getConfigUrl("user_user_friends");
				break;
			case APIKey_GetUserInfo:
				compeleteUrl = getConfigUrl("user_info");
				break;
			case APIKey_GetDialogUserInfo:
				compeleteUrl = getConfigUrl("user_simple_user_info");
				break;
			case APIKey_GetUserFace:
				compeleteUrl = getConfigUrl("user_getface");
				break;
			case APIKey_UserFollowers:
				compeleteUrl = getConfigUrl("user_follow");
				break;
			case APIKey_UserFans:
				compeleteUrl = getConfigUrl("user_fans");
				break;
			case APIKey_UserModify_Profile:
				compeleteUrl = getConfigUrl("user_modify");
				break;
			case APIKey_Hot_Program_Thumb:
				compeleteUrl = getConfigUrl("common_stir_thumb");
				break;
			case APIKey_Hot_Program:
				compeleteUrl = getConfigUrl("common_stir");
				break;
			case APIKey_BindSNS:
				compeleteUrl = getConfigUrl("user_bind");
				break;
			case APIKey_UNBindSNS:
				compeleteUrl = getConfigUrl("user_unbind");
				break;
			case APIKey_SearchUser:
				compeleteUrl = getConfigUrl("user_search");
				break;
			case APIKey_UserRelationship:
			case APIKey_UserRelationship_GetRelation:
				compeleteUrl = getConfigUrl("user_relationship");
				break;
			case APIKey_UserRelationship_SetFollow:
				compeleteUrl = getConfigUrl("user_follownew");
				break;
			case APIKey_UserRelationship_SetUnfollow:
				compeleteUrl = getConfigUrl("user_followdel");
				break;
			case APIKey_WeiboList_Post:
				compeleteUrl = getConfigUrl("user_recent_topics");
				break;
			case APIKey_WeiboList_Reply:
				compeleteUrl = getConfigUrl("weibo_topic_comments");
				break;
			case APIKey_Weibo_Show:
			case APIKey_Weibo_Refresh:
				compeleteUrl = getConfigUrl("weibo_show");
				break;
			case APIKey_DeleteUserWeibo:
				compeleteUrl = getConfigUrl("weibo_del");
				break;
			case APIKey_WeiboList_Favorite:
				compeleteUrl = getConfigUrl("user_myfavorite_topics");
				break;
			case APIKey_WeiboList_Favorite_Short:
				compeleteUrl = getConfigUrl("user_myfavorite_topics_short");
				break;
			case APIKey_WeiboList_CommentMe:
				compeleteUrl = getConfigUrl("user_commentme_topics");
				break;
			case APIKey_WeiboList_Friends:
				compeleteUrl = getConfigUrl("user_myfriend_topics");
				break;
			case APIKey_WeiboList_Friends_Original:
				compeleteUrl = getConfigUrl("user_myfriend_topics_filter");
				break;
			case APIKEY_Modify_UserZoneHomePic:
				compeleteUrl = getConfigUrl("user_homeimage");
				break;
			// All four keys in this group reach one address. Moving one of them to a different
			// config name means splitting it out of the group into its own case.
			case APIKey_Weibo_Post:
			case APIKey_Weibo_ReplyForward:
			case APIKey_Weibo_Reply:
			case APIKey_Weibo_Forward:
				compeleteUrl = getConfigUrl("weibo_new");
				break;
			case APIKey_Weibo_Favorite:
				compeleteUrl = getConfigUrl("weibo_favorite");
				break;
			case APIKey_Weibo_Unfavorite:
				compeleteUrl = getConfigUrl("weibo_unfavorite");
				break;
			case APIKey_Weibo_Checkfavorite:
				compeleteUrl = getConfigUrl("weibo_checkfavorite");
				break;
			case APIKey_USER_SUBSCRIBE:
				compeleteUrl = getConfigUrl("user_subscribe");
				break;
			case APIKey_USER_UNSUBSCRIBE:
				compeleteUrl = getConfigUrl("user_unsubscribe");
				break;
			case APIKey_COMMON_DISCOVERY:
				compeleteUrl = getConfigUrl("common_discovery");
				break;
			case APIKey_USER_UPDATE_GETUI_ID:
				compeleteUrl = getConfigUrl("user_update_getui_id");
				break;
			case APIKey_USER_ENABLE_RECEIVE_SUBSCRIPTION:
				compeleteUrl = getConfigUrl("user_enable_receive_subscription");
				break;
			case APIKey_USER_DISABLE_RECEIVE_SUBSCRIPTION:
				compeleteUrl = getConfigUrl("user_disable_receive_subscription");
				break;
			case APIKey_USER_SUBSCRIPTION:
				compeleteUrl = getConfigUrl("user_subscription");
				break;
			case APIKey_USER_TUISONG_SETTING:
				compeleteUrl = getConfigUrl("user_user_setting");
				break;
			case APIKey_WEIBO_QZVOTE:
				compeleteUrl = getConfigUrl("weibo_qzvote");
				break;
			case APIKey_WEIBO_QZPLAY:
				compeleteUrl = getConfigUrl("weibo_qzplay");
				break;
			case APIKey_GetMainCategory:
				compeleteUrl = getConfigUrl("category_hot");
				break;
			case APIKey_GetNetLyrcURL:
				compeleteUrl = getConfigUrl("url_netlyric");
				break;
			case APIKey_GetLyrcURL:
				compeleteUrl = getConfigUrl("url_lyric");
				break;
			case APIKey_UserFollowList_Short:
				compeleteUrl = getConfigUrl("user_focusfriend");
				break;
			case APIkey_ListHeChang:
				compeleteUrl = getConfigUrl("weibo_combined_topics");
				break;
			case APIKey_ListPeopleHeChang:
				compeleteUrl = getConfigUrl("user_hechang_topics");
				break;
			case APIKey_Song_Upload_Slice:
			case APIKey_Song_Upload:
				compeleteUrl = getConfigUrl("upload_upload");
				break;
			case APIKey_WeiboList_HotRecordToday:
				compeleteUrl = getConfigUrl("hot_today_topics");
				break;
			case APIKey_WeiboList_HotRecordHistory:
				compeleteUrl = getConfigUrl("hot_history_topics");
				break;
			case APIKey_UserTop:
				compeleteUrl = getConfigUrl("hot_people");
				break;
			case APIKey_Hot_Today_Selected:
				compeleteUrl = getConfigUrl("hot_today_selected");
				break;
			case APIKey_Channel_ByTopbanzou:
				compeleteUrl = getConfigUrl("hot_banzou");
				break;
			case APIKey_Channel_ByAll:
				compeleteUrl = getConfigUrl("search_search_all");
				break;
			case APIKey_Channel_ByPinyin:
				compeleteUrl = getConfigUrl("search_song");
				break;
			case APIKey_Channel_BySinger:
				compeleteUrl = getConfigUrl("search_singer");
				break;
			case APIKey_Report_Banzou_Lowquality:
				compeleteUrl = getConfigUrl("feedback_banzou_lowquality");
				break;
			case APIKey_Report_Lyrc_Error:
				compeleteUrl = getConfigUrl("feedback_lyrc_error");
				break;
			case APIKey_Report_Lyrc_Unalign:
				compeleteUrl = getConfigUrl("feedback_lyrc_unalign");
				break;
			case APIKey_Report:
				compeleteUrl = getConfigUrl("feedback_report");
				break;
			case APIKey_COMMON_RECORDHELP:
				compeleteUrl = getConfigUrl("common_recordhelp");
				break;
			case APIKey_GetSongPicURL:
				compeleteUrl = getConfigUrl("url_songpic");
				break;
			case APIKey_GetLiveUp:
				compeleteUrl = getConfigUrl("live_upurl");
				break;
			case APIKey_GetLiveDown:
				compeleteUrl = getConfigUrl("live_downurl");
				break;
			case APIKey_GetValidCode:
				compeleteUrl = getConfigUrl("common_validcode");
				break;
			case APIKey_SearchRoom:
				compeleteUrl = getConfigUrl("live_searchroom");
				break;
			case APIKey_Bind_Phone:
				compeleteUrl = getConfigUrl("user_bindphone");
				break;
			case APIKey_Exchange:
				compeleteUrl = getConfigUrl("common_exchange");
				break;
			case APIKey_Change_Phone:
				compeleteUrl = getConfigUrl("common_exchangephone");
				break;
			case APIKey_Modify_PassWord:
				compeleteUrl = getConfigUrl("user_changepassword");
				break;
			case APIKey_FanChang_Cover:
				compeleteUrl = getConfigUrl("album_fc_cover");
				break;
			case APIKey_FanChang_Cover_Data:
				compeleteUrl = getConfigUrl("album_fc_cover_data");
				break;
			case APIKey_FanChang_Add_Cover:
				compeleteUrl = getConfigUrl("album_fc_addcover");
				break;
			case APIKey_AccountUpdateSnsNotify:
				compeleteUrl = getConfigUrl("user_snsnotification");
				break;
			case APIKey_AccountUpdateNotify:
				compeleteUrl = getConfigUrl("notify_notify2");
				break;
			case APIKey_Song_Info:
			case APIKey_FanChang_Info:
				compeleteUrl = getConfigUrl("common_banzou_detail");
				break;
			case APIKey_Home_Page:
				compeleteUrl = getConfigUrl("common_home");
				compeleteUrl = getConfigUrl("common_homepage");
				break;
			case APIKey_RoomGiftSpendTop:
				compeleteUrl = getConfigUrl("live_roomgift");
				break;
			case APIKey_MyGiftByUser:
				compeleteUrl = getConfigUrl("live_getgiftbyuser");
				break;
			case APIKey_MyGiftGroup:
				compeleteUrl = getConfigUrl("live_getmygiftgroup");
				break;
			case APIKey_AddTo_Club:
				compeleteUrl = getConfigUrl("family_add_member");
				break;
			case APIKey_Club_Add:
				compeleteUrl = getConfigUrl("family_add_family");
				break;
			// This shares "family_my_family" with APIKey_Get_My_Club further down, so both keys
			// follow the same configured address.
			case APIKey_Get_My_Club_Tuijian:
				compeleteUrl = getConfigUrl("family_my_family");
				break;
			case APIKey_GetSingerPicURL:
				compeleteUrl = getConfigUrl("url_singerpic");
				break;
			case APIKey_Song_AddImage:
				compeleteUrl = getConfigUrl("album_fc_addimage");
				break;
			case APIKey_Song_DelImage:
				compeleteUrl = getConfigUrl("album_fc_delimage");
				break;
			case APIKEY_UploadUserAlbums:
				compeleteUrl = getConfigUrl("album_user_addimage");
				break;
			case APIKey_DeleteUserPics:
				compeleteUrl = getConfigUrl("album_user_delimage");
				break;
			case APIKey_DelTo_Club:
				compeleteUrl = getConfigUrl("family_del_member");
				break;
			case APIKey_Club_Apply_Add:
				compeleteUrl = getConfigUrl("family_add_apply");
				break;
			case APIKey_Club_Apply_Del:
				compeleteUrl = getConfigUrl("family_del_apply");
				break;
			case APIKey_BuyGift:
				compeleteUrl = getConfigUrl("live_buygift");
				break;
			case APIKey_UserGift:
				compeleteUrl = getConfigUrl("live_recentgift");
				break;
			case APIKey_NEW_GUANGCHANG:
				compeleteUrl = getConfigUrl("category_board");
				break;
			case APIKey_USE_DEAL_WITH:
				compeleteUrl = getConfigUrl("common_touchhelp");
				break;
			case APIKey_SHARE_LOG:
			case APIKey_SHARE_SUCCESS_LOG:
				compeleteUrl = getConfigUrl("log_sharelog");
				break;
			case APIKey_ACTIVATE:
				compeleteUrl = getConfigUrl("log_activelog");
				break;
			case APIKey_Modify_MyFace:
				compeleteUrl = getConfigUrl("user_modifyface");
				break;
			case APIKey_GET_FACE_SYSTEM:
				compeleteUrl = getConfigUrl("user_getface_sys");
				break;
			case APIKey_Get_Start_Pic:
				compeleteUrl = getConfigUrl("common_flashscreen");
				break;
			case APIKey_Get_Third_Config:
				compeleteUrl = getConfigUrl("common_third");
				break;
			case APIKey_GetRoomSongScore:
				compeleteUrl = getConfigUrl("live_songscore");
				break;
			case APIKey_Friends_In_ROOM:
				compeleteUrl = getConfigUrl("live_getusers_myfriend");
				break;
			case APIKey_Get_My_Club:
				compeleteUrl = getConfigUrl("family_my_family");
				break;
			case APIKey_Get_Club_Info:
				compeleteUrl = getConfigUrl("family_get_family");
				break;
			case APIKey_GetFixedRoomRank:
				compeleteUrl = getConfigUrl("live_roomrank");
				break;
			case APIKey_Club_Del:
				compeleteUrl = getConfigUrl("family_del_family");
				break;
			case APIKey_RoomHanHua:
				compeleteUrl = getConfigUrl("live_shout");
				break;
			case APIKey_Club_User_List:
				compeleteUrl = getConfigUrl("family_list_member");
				break;
			case APIKey_GetLevelImgUrl:
			case APIKey_Level_Img:
				compeleteUrl = getConfigUrl("level_levelimg");
				break;
			case APIKey_Level_RoomDetail:
				compeleteUrl = getConfigUrl("level_roomdetail");
				break;
			case APIKey_Level_UserDetail:
				compeleteUrl = getConfigUrl("level_userdetail");
				break;
			case APIKey_RoomBuyVip:
				compeleteUrl = getConfigUrl("live_buy_vip");
				break;
			case APIKey_Club_Edit:
				compeleteUrl = getConfigUrl("family_edit_family");
				break;
			case APIKey_Club_Apply_List:
				compeleteUrl = getConfigUrl("family_apply_list");
				break;
			case APIKey_Get_Super_Gift_Fans:
				compeleteUrl = getConfigUrl("live_gifttopsbyfcid");
				break;
			case APIKey_Club_Relation:
				compeleteUrl = getConfigUrl("family_relation_family");
				break;
			case APIKey_Quit_Club:
				compeleteUrl = getConfigUrl("family_quit_family");
				break;
			case APIKey_Search_Club:
				compeleteUrl = getConfigUrl("family_search_family");
				break;
			case APIKey_RoomParam:
				compeleteUrl = getConfigUrl("live_roomparam");
				break;
			case APIKey_Room_Info:
				compeleteUrl = getConfigUrl("live_getroominfo");
				break;
			case APIKey_HotRoomList:
				compeleteUrl = getConfigUrl("live_hotroom");
				break;
			case APIKey_ValidDate:
				compeleteUrl = getConfigUrl("common_validate");
				break;
			case APIKey_GetSmsCode:
				compeleteUrl = getConfigUrl("common_smscode_v2");
				break;
			// This is the same config name as APIKey_GetSmsCode just above, so APIKey_GetSmsCode
			// and APIKey_ReGetSmsCode always resolve to one address.
			case APIKey_ReGetSmsCode:
				compeleteUrl = getConfigUrl("common_smscode_v2");
				break;
			case APIKey_VerifySmsCode:
				compeleteUrl = getConfigUrl("common_validatesms");
				break;
			case APIKey_Room_Create:
				compeleteUrl = getConfigUrl("live_getrid");
				break;
			case APIKey_Room_Edit:
				compeleteUrl = getConfigUrl("live_edit");
				break;
			case APIKey_Rondom_Room_Info:
				compeleteUrl = getConfigUrl("live_randomliveroom");
				break;
			case APIKey_RoomVipList:
				compeleteUrl = getConfigUrl("live_vip_order");
				break;
			case APIKey_CheckNickName:
				compeleteUrl = getConfigUrl("user_checknickname");
				break;
			case APIKey_LiveServer:
				compeleteUrl = getConfigUrl("live_sigserver");
				break;
			case APIKey_LiveServerHall:
				compeleteUrl = getConfigUrl("hall_hallserver");
				break;
			case APIKey_HallOfflineMessage:
				compeleteUrl = getConfigUrl("hall_offlinemsg");
				break;
			case APIKey_Common_Property:
				compeleteUrl = getConfigUrl("common_property");
				break;
			case APIKey_Room_GetMices:
				compeleteUrl = getConfigUrl("live_getmics");
				break;
			case APIKey_UserWhite_Check:
				compeleteUrl = getConfigUrl("live_checkinwhitelist");
				break;
			case APIKey_UserWhite_Del:
				compeleteUrl = getConfigUrl("live_delfromwhitelist");
				break;
			case APIKey_UserWhite_Add:
				compeleteUrl = getConfigUrl("live_addtowhitelist");
				break;
			case APIKey_Room_GetMicesWhiteList:
				compeleteUrl = getConfigUrl("live_whitelist");
				break;
			case APIKey_Room_GetUsers:
				compeleteUrl = getConfigUrl("live_getusers");
				break;
			case APIKey_UserBlack_Add:
				compeleteUrl = getConfigUrl("user_blacklistadd");
				break;
			case APIKey_UserBlack_Del:
				compeleteUrl = getConfigUrl("user_blacklistdel");
				break;
			case APIKey_UserBlack_Check:
				compeleteUrl = getConfigUrl("user_blacklistcheck");
				break;
			case APIKey_UserBlack_List:
				compeleteUrl = getConfigUrl("user_blacklist");
				break;
			case APIKey_UserBlack_ShortList:
				compeleteUrl = getConfigUrl("user_blacklistshort");
				break;
			case APIKey_Friends_Recommend_ROOM:
				compeleteUrl = getConfigUrl("live_interest");
				break;

			case APIKey_Friends_ROOM:
				compeleteUrl = getConfigUrl("live_followplay");
				break;
			// This is the address of the config request itself, used by initUrlConfig and
			// updateConfig. While mUrls has no "common_config" entry, it comes from
			// UrlKey.defaultUrls, which lets the very first config request be sent.
			case APIKey_Get_Config:
				compeleteUrl = getConfigUrl("common_config");
				break;
			case APIKey_Add_Vice_Admin:
				compeleteUrl = getConfigUrl("room_admin_add_admin");
				break;
			case APIKey_Del_Vice_Admin:
				compeleteUrl = getConfigUrl("room_admin_del_admin");
				break;
			case APIKey_Room_Multi_GetMices:
				compeleteUrl = getConfigUrl("live_multi_getmics");
				break;
			case APIKey_Weibo_Listen:
				compeleteUrl = getConfigUrl("common_listen_end");
				break;
			case APIKey_GetMic_RoomList:
				compeleteUrl = getConfigUrl("live_liveroomlist");
				break;
			case APIKey_GetVipList:
				compeleteUrl = getConfigUrl("live_viplist");
				break;
			case APIKey_SystemUserList_Short:
				compeleteUrl = getConfigUrl("user_sysuser");
				break;
			case APIKey_Kick_User:
				compeleteUrl = getConfigUrl("live_kickuser");
				break;
			// Keys without a case leave compeleteUrl at its initial null, and that null is what
			// the method returns.
			default:
				break;
		}
		return compeleteUrl;
	}

	/**
	 * 获取config对应的地址,已经从网络取到的地址优先
	 */
	public static String getConfigUrl(String key) {
		// The fetched value wins. An empty string counts as missing, the same as null, because
		// TextUtils.isEmpty covers both.
		String url = mUrls.get(key);
		if (TextUtils.isEmpty(url)) {
			// Falls back to the built-in table, and returns null if the key is absent here too.
			// Example: with mUrls empty, getConfigUrl("user_login") returns
			// UrlKey.defaultUrls.get("user_login").
			url = UrlKey.defaultUrls.get(key);
		}
		return url;
	}

	/**
	 * 向后台请求一次config数据以更新地址
	 */
	public void updateConfig() {
		// No policy or synchronous flag is set here, so the request runs with whatever this
		// instance currently holds.
		doAPI(APIKey.APIKey_Get_Config);
	}
}
