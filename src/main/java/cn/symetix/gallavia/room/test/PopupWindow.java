/*
 * Builds the options menu for a live room and carries out whichever item the user picks. show()
 * chooses the club or the normal item list depending on the room type and hands it to MMAlert with
 * this object as the click listener. onClick then dispatches on each item's numeric type to open
 * screens or web pages, flip gift-display preferences, or send club apply and quit requests. Those
 * requests report back through one shared listener that shows a toast and asks the hosting
 * activity to refresh its relation data. Context, room, club, router and apply count come in
 * through the constructor and are dropped by clean(), after which show() does nothing.
 */
package cn.symetix.gallavia.room.test;

import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.widget.TextView;

import cn.symetix.gallavia.room.SocketRouter;
import cn.symetix.gallavia.room.edit.EditRoomActivity;
import cn.symetix.gallavia.room.farmily.EditFarmilyRoomActivity;
import cn.symetix.gallavia.room.farmily.FarmilyMemberListFragment;
import cn.symetix.gallavia.room.farmily.FarmilyMemberListFragment.UserListType;
import cn.symetix.gallavia.ui.SimpleWebView;
import cn.symetix.gallavia.utils.ReportUtil;
import cn.symetix.gallavia.utils.URLUtils;
import cn.symetix.gonghui.R;

import com.garretra.kshare.API.APIKey;
import com.garretra.kshare.Session;
import com.garretra.kshare.http.ContextError;
import com.garretra.kshare.requestobjs.Club;
import com.garretra.kshare.requestobjs.RequestObj;
import com.garretra.kshare.requestobjs.Room;
import com.garretra.kshare.requestobjs.SimpleRequestListener;
import com.garretra.kshare.requestobjs.UrlConfig;
import com.garretra.kshare.utils.KShareUtil;
import com.garretra.kshare.utils.PreferencesUtils;
import com.garretra.kshare.utils.ToastUtils;
import com.garretra.kshare.utils.ULog;
import com.garretra.kshare.widget.AlertAdapter.MenuItem;
import com.garretra.kshare.widget.MMAlert;
import com.garretra.kshare.widget.MMAlert.OnAlertSelectId;
import com.garretra.kshare.widget.MMAlert.onItemClickListener;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PopupWindow implements onItemClickListener {
	private static final String TAG = "PopupWindow";
	
	private FragmentActivity mContext = null;
	private Room mRoom = null;
	private Club mClub = null;
	private SocketRouter mRouter = null;
	/**
	 * Shown as the third value of the pending-applications item (type 2).
	 */
	private int mApplyNum = 0;
	
	public interface OnPopupWindowEvent {
		public void onDismiss();
	}
	
	/**
	 * Notified only when the cancel button (101) is pressed, not when an item is chosen.
	 */
	private OnPopupWindowEvent mEvent = null;
	
	/**
	 * Shared by the club apply and quit requests. Success toasts only for those two API keys.
	 * Failure and cancellation both toast the error string built from the request's error number
	 * and object.
	 */
	private SimpleRequestListener listener = new SimpleRequestListener() {
        
        @Override
		public void onRequestFinished(RequestObj rObj) {
			switch (rObj.getAPIKey()) {
				case APIKey_Club_Apply_Add:
					// 申请加入成功
					ToastUtils.show(mContext, R.string.farmily_apply_for_success);
					break;
				case APIKey_Quit_Club:
					// 退出公会成功
					ToastUtils.show(mContext, R.string.farmily_exit_success);
					break;
					
				default:
					break;
			}
			// Runs after every finished request, whatever its key, but only when the context is a
			// SimpleLiveRoomActivity whose mGetRelation is set.
			if (mContext instanceof SimpleLiveRoomActivity && ((SimpleLiveRoomActivity)mContext).mGetRelation != null) {
				((SimpleLiveRoomActivity)mContext).mGetRelation.getRelation();
			}
		}

		@Override
		public void onRequestFailed(RequestObj rObj) {
			ToastUtils.show(mContext, ContextError.getErrorString(rObj.getErrno(), rObj.getErrObj()));
		}

		@Override
		public void onRequestCancel(RequestObj rObj) {
			ToastUtils.show(mContext, ContextError.getErrorString(rObj.getErrno(), rObj.getErrObj()));
		}
	};

	public PopupWindow(FragmentActivity context, Room room, Club club, SocketRouter router, int apply_num){
		mContext = context;
		mRoom = room;
		mClub = club;
		mRouter = router;
		mApplyNum = apply_num;
	}

	public void show(){
		// Also guards against showing a dialog on an activity that is already finishing.
		if (mContext == null || mRoom == null || mContext.isFinishing())
			return;
		List<MenuItem> menus = null;
		if (mRoom.isClubRoom()) {
			menus = getClubMenu();
		} else {
			menus = getNormalMenu();
		}

		MMAlert.showMenuItemListView(mContext, null, menus, null, true, this);
	}

	public OnPopupWindowEvent getEvent() {
		return mEvent;
	}

	public void setEvent(OnPopupWindowEvent mEvent) {
		this.mEvent = mEvent;
	}

	/**
	 * The room owner gets edit (14), plus video apply (15) only while allowVideo is 0. Everyone
	 * else gets report (0), appended last. Room info (13) and both gift toggles are always
	 * present.
	 */
	private List<MenuItem> getNormalMenu(){
		List<MenuItem> lists = new ArrayList<MenuItem>();
		boolean isAddReport = false;
		// 是否添加举报项
		if(mRoom.owner != null && mRoom.owner.mUid.equals(Session.getCurrentAccount().uid)){
			// The third value is -1 while the is_first_enter_room preference is true or unset, and
			// 0 otherwise.
			if(mRoom.allowVideo == 0)lists.add(new MenuItem(getString(R.string.room_video_apply_for), 15, PreferencesUtils.loadPrefBoolean(mContext, "is_first_enter_room", true)?-1:0));
			lists.add(new MenuItem(getString(R.string.room_edit), 14, 0));
		}else{
			isAddReport = true;
		}
		
		lists.add(new MenuItem(getString(R.string.room_info), 13, 0));
		
		// The label offers the opposite of the current state: free gifts are shown by default, so
		// item 10 offers hiding them. In onClick, 9 and 10 do the same thing, which is to flip the
		// preference.
		if(PreferencesUtils.loadPrefBoolean(mContext, "isShowFreeGift", true)){
			lists.add(new MenuItem(getString(R.string.free_gift_no_show), 10, 0));
		}else{
			lists.add(new MenuItem(getString(R.string.free_gift_show), 9, 0));
		}
		
		if(PreferencesUtils.loadPrefBoolean(mContext, "isShowVoiceGift", true)){
			lists.add(new MenuItem(getString(R.string.voice_gift_no_show), 12, 0));
		}else{
			lists.add(new MenuItem(getString(R.string.voice_gift_show), 11, 0));
		}
		if(isAddReport)lists.add(new MenuItem(getString(R.string.report), 0, 0));
		
		return lists;
	}
	
	/**
	 * Admins get video apply, management (1) and the application list (2). Vice users get only the
	 * application list. Non-admins get a relation item and report (0). Relation items are inserted
	 * at index 0 so they appear first. For example, a vice user who is a member gets [exit(4),
	 * application list(2), member list(7), info(8), gift toggles, report(0)].
	 */
	private List<MenuItem> getClubMenu(){
		List<MenuItem> lists = new ArrayList<MenuItem>();
		boolean isAddReport = false;
		if (SimpleLiveRoomActivity.isAdminUser(Session.getCurrentAccount().uid)) {
			if(mRoom.allowVideo == 0)lists.add(new MenuItem(mContext.getString(R.string.room_video_apply_for), 15, PreferencesUtils.loadPrefBoolean(mContext, "is_first_enter_room", true)?-1:0));
			// 添加FARMILY 管理员模式
			lists.add(new MenuItem(mContext.getString(R.string.farmily_manager), 1, 0));
			lists.add(new MenuItem(mContext.getString(R.string.farmily_member_apply_for), 2, mApplyNum));
		} else {
			if (SimpleLiveRoomActivity.isViceUser(Session.getCurrentAccount().uid)) {
				lists.add(new MenuItem(mContext.getString(R.string.farmily_member_apply_for), 2, mApplyNum));
			}
			if (null != mClub) {
				switch (mClub.mRelation) {
					case Normal:
						// Normal and NO_GET both yield apply (3). Apply yields type 5, which
						// matches no case in onClick.
						lists.add(0, new MenuItem(mContext.getString(R.string.farmily_apply_for), 3, 0));//添加FARMILY 申请或者退出项
						break;
					case Member:
						lists.add(0, new MenuItem(mContext.getString(R.string.farmily_exit), 4, 0));//添加FARMILY 申请或者退出项
						break;
					case Apply:
						lists.add(0, new MenuItem(mContext.getString(R.string.farmily_apply_for_ing), 5, 0));//添加FARMILY 申请或者退出项
						break;
					case NO_GET:
						lists.add(0, new MenuItem(mContext.getString(R.string.farmily_apply_for), 3, 0));//添加FARMILY 申请或者退出项
						break;
	
					default:
						break;
				}
			}
			isAddReport = true;
		}
		
		// Member list and club info are added for every user, admin or not.
		lists.add(new MenuItem(mContext.getString(R.string.farmily_member), 7, 0));
		lists.add(new MenuItem(mContext.getString(R.string.farmily_info), 8, 0));
		
		if(PreferencesUtils.loadPrefBoolean(mContext, "isShowFreeGift", true)){
			lists.add(new MenuItem(mContext.getString(R.string.free_gift_no_show), 10, 0));
		}else{
			lists.add(new MenuItem(mContext.getString(R.string.free_gift_show), 9, 0));
		}
		
		if(PreferencesUtils.loadPrefBoolean(mContext, "isShowVoiceGift", true)){
			lists.add(new MenuItem(mContext.getString(R.string.voice_gift_no_show), 12, 0));
		}else{
			lists.add(new MenuItem(mContext.getString(R.string.voice_gift_show), 11, 0));
		}
		
		if(isAddReport)lists.add(new MenuItem(mContext.getString(R.string.report), 0, 0));
		
		return lists;
	}
	
	private String getString(int resId){
		return mContext.getString(resId);
	}

	private void enteySimpleWebView(String url, String title){
		ULog.d(TAG, "entry webview: " + url + "; title : " + title);
		SimpleWebView.launch(mContext, title, url, true);
	}
	
	/**
	 * Only router and room reach the fragment, which is pushed into R.id.container.
	 */
	private void enterFarmilyMemberList(Room mRoom, Club mClub, FragmentActivity activity, SocketRouter router){
		KShareUtil.pushFromBottom(activity, new FarmilyMemberListFragment(router, mRoom, UserListType.Farmily_Member_list), R.id.container);
	}
	
	/**
	 * Anonymous users get a login prompt, and admins (item 1) open club editing. Everyone else is
	 * handled by relation: Normal sends an apply request at once, and Member asks for confirmation
	 * before quitting. Any other relation, including NO_GET, does nothing here.
	 */
	private void farmilyApplyOrQuit(Room mRoom, Club mClub, FragmentActivity activity){
		if (Session.getCurrentAccount().isAnonymous()) {
			KShareUtil.tipLoginDialog(activity);
			return;
		} else {
			if (SimpleLiveRoomActivity.isAdminUser(Session.getCurrentAccount().uid)) {
				EditFarmilyRoomActivity.launch(activity, mRoom.mClub);
				return;
			}
			if (null != mClub) {
				switch (mClub.mRelation) {
				case Normal:
					// The request object is built from the room's own club id rather than from
					// mClub, and reports to the shared listener.
					Club club = new Club(mRoom.mClub.mId);
					club.setListener(listener);
					club.applyAdd(Session.getCurrentAccount().uid);
					break;
				case Member:
					MMAlert.showMyAlertDialog(activity, getString(R.string.alert), getString(R.string.farmily_exit_tip),
							R.string.ok,R.string.cancel, new OnAlertSelectId(){
								@Override
								public void onClick(int whichButton) {
									switch (whichButton) {
									// 确定按钮
									case 102:
										Club mclub = new Club(mRoom.mClub.mId);
										mclub.setListener(listener);
										mclub.quitClub();
										break;

									default:
										break;
									}
								}}
							);
					break;

				default:
					break;
				}
			}
		}
	}
	
	/**
	 * Adds rid and owner uid to the detail page URL, joining with "&" when the URL already has a
	 * "?" after its first character and with "?" otherwise. For example, base/d becomes
	 * base/d?rid=5&uid=7, while base/d?x=1 becomes base/d?x=1&rid=5&uid=7. With no owner, the URL
	 * is left unchanged.
	 */
	private void enterRoomInfo(Room mRoom, Club mClub, FragmentActivity activity){
		String url = UrlConfig.urlForApiKey(APIKey.APIKey_Level_RoomDetail);
		if(TextUtils.isEmpty(url)){
		}
		if (mRoom.owner != null) {
			if (url.indexOf("?") > 0) {
				url = url + "&rid=" + mRoom.rid + "&uid=" + mRoom.owner.mUid;
			} else {
				url = url + "?rid=" + mRoom.rid + "&uid=" + mRoom.owner.mUid;
			}
		}
		// The title is always the club info string, even for the room info item (13).
		SimpleWebView.launch(activity, activity.getString(R.string.farmily_info), url);
	}
	
	/**
	 * Looks the badge view up in the activity's layout, so it only works while mContext is set.
	 */
	public void updateMenuNotify(int num) {
		TextView notify = (TextView) (mContext.findViewById(R.id.room_notify_count));
		KShareUtil.setNumUpIcon(num, notify);
	}
	
	/**
	 * mEvent is kept. Because mContext becomes null, a later show() returns at once.
	 */
	public void clean() {
		mContext = null;
		mRoom = null;
		mApplyNum = 0;
		mClub = null;
		mRouter = null;
	}
	

	
	@Override
	public void onClick(int whichButton, MenuItem item) {
		// 取消按钮
		if (whichButton == 101) {
			if (mEvent != null){
				mEvent.onDismiss();
			}
			return;
		}
		switch (item.itemType) {
			case 2:
				//待处理申请列表
				KShareUtil.pushFromBottom(mContext, new FarmilyMemberListFragment(mRouter, mRoom, UserListType.Farmily_Apply_For_list), R.id.container);              
				// Clears the badge once the application list has been opened.
				updateMenuNotify(0);
				break;
			// 房间信息 / 公会信息
			case 13:
			case 8:
				enterRoomInfo(mRoom, mClub, mContext);
				break;
			// 公会成员列表
			case 7:	
				enterFarmilyMemberList(mRoom, mClub, mContext, mRouter);
				break;
			// 申请加入 / 退出公会 / 公会管理
			case 3:
			case 4:
			case 1:
				farmilyApplyOrQuit(mRoom, mClub, mContext);
				break;
			// 举报
			case 0:
				ReportUtil.showRoomPopupWindow(mContext, mRoom.rid, mRoom.name);
				break;
			// 视频权限申请
			case 15:{
				Map<String,String> params= new LinkedHashMap<String,String>();
				// A LinkedHashMap keeps insertion order, so the token entries come before rid in
				// the encoded URL.
				params.putAll(Session.getDefaultAPI().getToken());
				params.put("rid", mRoom.rid);
				String accessurl =  URLUtils.URLEncode(UrlConfig.getConfigUrl("live_videoauth"), params);
				enteySimpleWebView(accessurl, getString(R.string.room_video_apply_for));
				}
				break;
			// 编辑房间
			case 14:
				EditRoomActivity.launch(mContext);
				break;
			// 切换免费礼物显示
			case 9:
			case 10:
				// A missing value counts as true, so the first toggle stores false.
				PreferencesUtils.savePrefBoolean(mContext, "isShowFreeGift", !PreferencesUtils.loadPrefBoolean(mContext, "isShowFreeGift", true));
				break;

			// 切换语音礼物显示
			case 11:
			case 12:
				PreferencesUtils.savePrefBoolean(mContext, "isShowVoiceGift", !PreferencesUtils.loadPrefBoolean(mContext, "isShowVoiceGift", true));
				break;
		}
	}

}
