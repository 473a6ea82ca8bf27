/*
 * Routes a tap on a square or feed item to the right screen or action, and adds blank footers to
 * list views. GuangChangItemEntry checks access_type first: "4" opens the in-app web view and "5"
 * the system browser, both with a signed URL from addSigToUrl. Any other access_type falls through
 * to a chain of datatype checks, each of which builds a request object from the item and launches
 * its screen. GET_MIC and GET_MIC_STR are shared static state that two of those launches pass
 * along.
 */
package cn.symetix.gallavia.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;

import cn.symetix.gallavia.aichangkey.ACkey;
import cn.symetix.gallavia.player.PlayerActivity;
import cn.symetix.gallavia.room.test.SimpleLiveRoomActivity;
import cn.symetix.gallavia.share.OnekeyShare;
import cn.symetix.gallavia.share.ShareObject;
import cn.symetix.gallavia.songstudio.LocalSongActivity;
import cn.symetix.gallavia.songstudio.VodCategorySingerClassActivity;
import cn.symetix.gallavia.utils.URLUtils;
import cn.symetix.gallavia.zone.ZoneActivity;
import cn.symetix.gonghui.R;

import com.garretra.kshare.Session;
import com.garretra.kshare.requestobjs.Account;
import com.garretra.kshare.requestobjs.Channel;
import com.garretra.kshare.requestobjs.GuangChang;
import com.garretra.kshare.requestobjs.Room;
import com.garretra.kshare.requestobjs.RoomList;
import com.garretra.kshare.requestobjs.ThirdConfig;
import com.garretra.kshare.requestobjs.UserList;
import com.garretra.kshare.requestobjs.WeiBo;
import com.garretra.kshare.requestobjs.WeiBoList;
import com.garretra.kshare.utils.QueryEnCode;

import java.util.HashMap;
import java.util.Map;

public class UIUtils {

	/**
	 * Shared static flag, passed unchanged to WeiBoListSimpleActivity and LocalSongActivity when
	 * they are launched from GuangChangItemEntry.
	 */
	public static boolean GET_MIC = false;

	/**
	 * Companion text to GET_MIC, forwarded to the same two launches.
	 */
	public static String GET_MIC_STR = "";

	/**
	 * Builds the access URL for web entries: for a signed-in account it encodes the session token
	 * with QueryEnCode and adds it as a query parameter, then passes the result through
	 * ACkey.httpencode.
	 */
	private static String addSigToUrl(GuangChang.Item item) {
		String ret = item.getAccessUrl();
		Map<String, String> params = new HashMap<String, String>();
		// Anonymous accounts have no token to sign with, so their URL gets no signature parameter.
		if (!Session.getCurrentAccount().isAnonymous()) {
			String sig = QueryEnCode.base64_encode_xor(
					Session.getCurrentAccount().mToken, "");
			params.put("", sig);
		}
		ret = URLUtils.URLEncode(ret, params);
		// If parsing or encoding throws, the exception is swallowed and the URL from the previous
		// step is returned as it is.
		try {
			Uri uri = Uri.parse(ret);
			ret = ACkey.httpencode(uri);
		} catch (Exception e) {

		}
		return ret;
	}

	/**
	 * Returns true when the item was handled, and false for a null context or item or a datatype
	 * that matches nothing.
	 */
	@SuppressWarnings("unused")
	public static boolean GuangChangItemEntry(Context c, GuangChang.Item item,
			boolean simpleweb) {
		boolean ret = false;
		if (item != null && c != null) {
			// access_type outranks datatype: an item with access_type "4" or "5" never reaches the
			// datatype checks.
			if (item.access_type.equalsIgnoreCase("4")) {
				String url = addSigToUrl(item);
				SimpleWebView.launch(c, item.title, url, true);
				ret = true;
			}

			/*
			 * 打开浏览器
			 */
			else if (item.access_type.equalsIgnoreCase("5")) {
				String url = addSigToUrl(item);
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				c.startActivity(intent);
				ret = true;
			} else {
				// These checks are independent ifs rather than else-ifs. Each matching one
				// launches its screen and sets ret, and the result stays true once any of them
				// matches.
				if (item.datatype.equalsIgnoreCase("5")) {
					Channel rObj = new Channel(Channel.ChannelType.Search,
							Channel.ChannelSearchType.ByRank, item.keywords,
							item);
					BanzouSimpleActivity.launch(c, rObj);
					ret = true;
				}
				if (item.datatype.equalsIgnoreCase("10")) {
					GuangChang guangchang = new GuangChang(true);
					guangchang.mItem = item;
					guangchang.mTitle = item.title;
					VodCategorySingerClassActivity.launch(c, guangchang);
					ret = true;
				}

				if (item.datatype.equalsIgnoreCase("2")) {
					UserList mUsers = new UserList(UserList.UserListType.Rank,
							item);
					UserListSimpleActivity.launch(c, mUsers);
					ret = true;
				}

				// Datatypes "4" and "16" take the same path: a WeiBoRank list built with 20 and
				// the item.
				if (item.datatype.equalsIgnoreCase("4")) {
					WeiBoList mWeiBos = new WeiBoList(
							WeiBoList.WeiBoListType.WeiBoRank, 20, item);
					WeiBoListSimpleActivity.launch(c, mWeiBos, GET_MIC,
							GET_MIC_STR);
					ret = true;
				}

				if (item.datatype.equalsIgnoreCase("16")) {
					WeiBoList mWeiBos = new WeiBoList(
							WeiBoList.WeiBoListType.WeiBoRank, 20, item);
					WeiBoListSimpleActivity.launch(c, mWeiBos, GET_MIC,
							GET_MIC_STR);
					ret = true;
				}

				/*
				 * 内嵌浏览器
				 */
				if (item.datatype.equalsIgnoreCase("6")) {
					// simpleweb picks the screen that hosts the signed URL: SimpleWebView, or
					// SettingAboutActivity when it is false.
					if (simpleweb) {
						String url = addSigToUrl(item);
						SimpleWebView.launch(c, item.title, url, true);
					} else {
						String url = addSigToUrl(item);
						SettingAboutActivity.launch(c, item.title, url);
					}
					ret = true;
				}

				if (item.datatype.equalsIgnoreCase("11")
						|| item.datatype.equalsIgnoreCase("15")) {
					WeiBo weibo = new WeiBo(WeiBo.WeiBoType.InfoItem, item);
					PlayerActivity.launch(c, weibo);
					ret = true;
				}

				/*
				 * 单个用户
				 */
				if (item.datatype.equalsIgnoreCase("12")) {
					Account account = new Account(Account.AccountType.InfoItem,
							item);
					ZoneActivity.launch(c, account);
					ret = true;
				}

				if (item.datatype.equalsIgnoreCase("13")) {
					RoomList roomList = new RoomList(
							RoomList.RoomListType.Rank, item);
					// view_type "3" or an empty view_type opens the plain room list, and "2" opens
					// the icon grid. For example, view_type "1" launches nothing, yet ret is still
					// set to true below.
					if (item.view_type.equalsIgnoreCase("3")) {
						SimpleRoomListActivity.launch(c, roomList);
					}
					if (item.view_type.equalsIgnoreCase("2")) {
						SimpleRoomListIconActivity.launch(c, roomList);
					}

					if (TextUtils.isEmpty(item.view_type)) {
						SimpleRoomListActivity.launch(c, roomList);
					}
					ret = true;
				}

				if (item.datatype.equalsIgnoreCase("14")) {
					Room room = new Room(Room.RoomType.InfoItem, item);
					// A non-zero intentFlag is handed to the room screen, while zero uses the
					// overload without flags.
					if (item.intentFlag != 0) {
						SimpleLiveRoomActivity.launch(c, room, item.intentFlag);
					} else {
						SimpleLiveRoomActivity.launch(c, room);
					}

					ret = true;
				}

				if (item.datatype.equalsIgnoreCase("18")) {
					LocalSongActivity.launch(c, GET_MIC, GET_MIC_STR);
					ret = true;
				}

				// Sharing needs an Activity to host the share UI. From any other Context this
				// datatype is skipped, so it returns false unless another check matched.
				if (item.datatype.equalsIgnoreCase("201") && c instanceof Activity) {
					/**
					 * 分享
					 */
					ShareObject mShareObject = new ShareObject();
					mShareObject.mType = ThirdConfig.ThirdType.SINA;
					mShareObject.mInfoType = ThirdConfig.ThirdInfoType.InviteFriends;
					mShareObject.shareTitle = item.title;
					mShareObject.shareUrl = item.url;
					mShareObject.picUrl = item.image;
					// The share text is the item contents followed directly by the share URL, with
					// no separator.
					mShareObject.shareContent = item.mContents
							+ mShareObject.shareUrl;
					OnekeyShare mShare = new OnekeyShare(mShareObject, (Activity)c);
					mShare.show();
					
					ret = true;
				}

			}
		}
		return ret;
	}

	/**
	 * 页面底部添加空白View的ListView
	 * 
	 * @param context
	 *            Context
	 * @param list
	 *            ListView
	 */
	public static View addEmptyFooterView(Context context, ListView list) {
		// Returns null when list is null. Otherwise it returns the footer view that was added, so
		// callers can change it later.
		View endView = null;
		if (list != null) {
			endView = LayoutInflater.from(context).inflate(
					R.layout.empty_bottom_view, null);
			list.addFooterView(endView);
		}
		return endView;
	}

	/**
	 * 页面底部添加空白View的ListView
	 * 
	 * @param context
	 *            Context
	 * @param list
	 *            ListView
	 */
	public static void addSmallEmptyFooterView(Context context, ListView list) {
		// Same as addEmptyFooterView but inflates the smaller blank layout and returns nothing.
		if (list != null) {
			View endView = LayoutInflater.from(context).inflate(
					R.layout.small_empty_bottom_view, null);
			list.addFooterView(endView);
		}
	}

}
