/*
 * Shows a live-room user's profile card as a dialog and runs actions on that user: follow, private
 * message, gift, connect-mic invite, local shielding, kick-out, black list, mic white list and
 * vice-admin changes. The constructor copies the room User into an Account. showDialog inflates
 * the card and wires every button to onClick, then initData sets the "other" button text, draws
 * what is already known and fires the profile, album and relationship requests through doAPI. The
 * request listeners redraw the card and the follow button when results arrive. initView creates
 * loadingDialog, so showDialog must run before any action method, and those action methods cast
 * the activity to FragmentActivity or SimpleLiveRoomActivity.
 */
package cn.symetix.gallavia.room;

import android.app.Activity;
import android.app.Dialog;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.symetix.gallavia.room.message.MicMessage;
import cn.symetix.gallavia.room.message.User;
import cn.symetix.gallavia.room.test.SimpleLiveRoomActivity;
import cn.symetix.gallavia.utils.DateUtil;
import cn.symetix.gallavia.utils.ImageLoaderUtil;
import cn.symetix.gallavia.utils.RoomUtil;
import cn.symetix.gallavia.utils.RoomUtil.OperationType;
import cn.symetix.gallavia.zone.ImageListActivity;
import cn.symetix.gonghui.R;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.garretra.kshare.API.APIKey;
import com.garretra.kshare.Session;
import com.garretra.kshare.dialog.MyDialogFragment;
import com.garretra.kshare.dialog.ProgressLoadingDialog;
import com.garretra.kshare.http.ContextError;
import com.garretra.kshare.http.KHttpRequest;
import com.garretra.kshare.requestobjs.Account;
import com.garretra.kshare.requestobjs.Level;
import com.garretra.kshare.requestobjs.RequestObj;
import com.garretra.kshare.requestobjs.Room;
import com.garretra.kshare.requestobjs.SimpleRequestListener;
import com.garretra.kshare.requestobjs.Song;
import com.garretra.kshare.requestobjs.UserRelationship;
import com.garretra.kshare.utils.ImageUtil;
import com.garretra.kshare.utils.KShareUtil;
import com.garretra.kshare.utils.PreferencesUtils;
import com.garretra.kshare.utils.Toaster;
import com.garretra.kshare.utils.UIUtil;
import com.garretra.kshare.utils.ULog;
import com.garretra.kshare.widget.AlertAdapter;
import com.garretra.kshare.widget.AlertAdapter.MenuItem;
import com.garretra.kshare.widget.MMAlert;

import eu.inmite.android.lib.dialogs.ISimpleDialogListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Implements OnClickListener so a single onClick switch serves every button on the profile card.
 */
public class DialogZone implements OnClickListener{

	public  static final String	TAG = "ZoneActivity";
	/**
	 * Media choices passed from the connect-mic popup's listener to doConnectMic, which maps them
	 * to the MicMessage media field.
	 */
	private static final int	VIDEO_CONNECTMIC = 0;
	private static final int AUDIO_CONNECTMIC = 1;
	/**
	 * Item types stored in each MenuItem built by showPopupWindow; its click handler switches on
	 * them, and each add/remove pair goes to one method that picks the direction from the current
	 * relationship state.
	 */
	private static final int TYPE_ALLOW_MIC = 0;
	private static final int TYPE_KICK_OUT = 1;
	private static final int TYPE_ADD_VICE = 2;
	private static final int TYPE_DEL_ALLOW_MIC = 3;
	private static final int TYPE_DEL_VICE = 4;
	private static final int TYPE_SHIELDING_CANCEL = 5;
	private static final int TYPE_SHIELDING = 6;
	private static final int TYPE_ADD_BLACKED = 7;
	private static final int TYPE_DEL_BLACKED = 8;
	
	/**
	 * The viewed user's profile; it starts from the User's fields, getUserDialogInfo fills in the
	 * rest, and doAPI replaces it with the session account when the uid is "-1".
	 */
	public  Account							account;
	/**
	 * A second Account with the same uid that is used only for the album request, so its listener
	 * and albums list stay apart from the profile request.
	 */
	public Account							accountAlbums;
	private TextView 						mPhotosBigBtn;
	private View							mFollowBtn;
    private Button							mOtherBtn;
	private View.OnClickListener			mOnClickListener;
	private Activity 						activity;
	/**
	 * Follow and black-list state toward the viewed user; it drives the follow button and the
	 * black-list menu item.
	 */
	private UserRelationship 				userRelationship;
	/**
	 * Mic white-list state of the viewed user in this room, read by the allow-mic menu item and
	 * toggled by addOrDelFromWhiteList.
	 */
	private UserRelationship 				userRelationWithe;
	/**
	 * Created on first use by addOrDelVice with its own listener, so vice-admin results never
	 * reach relationlistener.
	 */
	private UserRelationship 				mViceAdminRelation = null;
	private View							view;
	private ProgressLoadingDialog 			loadingDialog;
	private User							user;
	private Room							room;
	private Dialog							dialog;
	private Dialog 							mMoreDialog;
	/**
	 * Handles the full profile request started in doAPI.
	 */
	private SimpleRequestListener 			accountListener = new SimpleRequestListener() {

		@Override
		public void onRequestFinished(RequestObj rObj) {
			KShareUtil.dismissAlerDialog(loadingDialog);
			// Redraws with isGone true so fields the server left empty are now hidden instead of
			// kept as placeholders.
			showInfToView(true);
			// Starts a second album request after the profile arrives; its result goes to
			// albumListener.
			accountAlbums.getUserAlbums();
		}

		@Override
		public void onRequestFailed(RequestObj rObj) {
			Toaster.showLong(activity,ContextError.getErrorString(rObj.getErrno(),rObj.getErrObj()));
			KShareUtil.dismissAlerDialog(loadingDialog);
		}
		
	};
	
	/**
	 * Only dismisses the loading dialog; the album list is read later from accountAlbums.albums
	 * when the head image or photo button is clicked.
	 */
	private SimpleRequestListener 			albumListener = new SimpleRequestListener() {

		@Override
		public void onRequestFinished(RequestObj rObj) {
			KShareUtil.dismissAlerDialog(loadingDialog);
		}

		@Override
		public void onRequestFailed(RequestObj rObj) {
			KShareUtil.dismissAlerDialog(loadingDialog);
		}
		
	};
	
	/**
	 * Shared by every birthday parse in showInfToView; created in initView, so it is null before
	 * showDialog.
	 */
	private Calendar calendar;
	/**
	 * Makes sure the black-list check runs only once, after the first relationship result, and not
	 * again after each later follow or black change.
	 */
	private boolean isFirst = true;
	/**
	 * Shared by userRelationship for follow, black and relationship queries, and by
	 * userRelationWithe once addOrDelFromWhiteList attaches it; it branches on the request's API
	 * key.
	 */
	private SimpleRequestListener relationlistener = new SimpleRequestListener() {
		@Override
		public void onRequestFinished(RequestObj rObj) {
			KShareUtil.dismissAlerDialog(loadingDialog);
			// White-list add or delete only shows a toast, and the white-list check result is
			// ignored; the isAddedWhiteList flag is read from the object itself later.
			if(rObj.getAPIKey() == APIKey.APIKey_UserWhite_Add || rObj.getAPIKey() == APIKey.APIKey_UserWhite_Del) {
				Toaster.showLong(activity, "操作成功");
			}else if(rObj.getAPIKey() == APIKey.APIKey_UserWhite_Check) {
				
			} else {
				// Any other result (relationship, follow, black) is the same UserRelationship
				// object, so the button is redrawn from its flags.
				setFollowBtnStatu((UserRelationship) rObj);
				if(isFirst) {
					if(activity != null && !activity.isFinishing()) {
						isFirst = false;
						// The check result comes back through this same listener; because isFirst
						// is cleared first, that second call only redraws the button and starts no
						// further request.
						userRelationship.checkBlackWithMe(account.uid);
					}
				}
			}
			
		}

		@Override
		public void onRequestFailed(RequestObj rObj) {
			KShareUtil.dismissAlerDialog(loadingDialog);
			Toaster.showLong(activity,ContextError.getErrorString(rObj.getErrno(),rObj.getErrObj()));
		}
	};


	/**
	 * Only stores the arguments and builds the account; nothing is shown until showDialog.
	 */
	public DialogZone(Activity activity,User user,Room room)
	{
		this.activity = activity;
		this.room = room;
		initAccount(user);
	}
	
	/**
	 * Copies only the basic identity fields; level, city, birthday and the rest stay at Account
	 * defaults until getUserDialogInfo returns.
	 */
	private void initAccount(User user){
		this.user = user;
		account 	= new Account();
		account.uid	= user.mUid;
		account.nickname = user.mNickname;
		account.setFullName(user.getFullName());
		account.gender = user.mGender;
		account.face = user.mFace;
	}
	
	/**
	 * 启动用户信息面板
	 */
	public void showDialog()
	{
		// A new Dialog and view are built on every call, replacing any earlier reference held in
		// dialog and view.
		dialog = new Dialog(activity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawableResource(R.color.white);
		// The inflated view is kept in the field because showInfToView looks up all its children
		// through it.
		view = (View) dialog.getLayoutInflater().inflate(R.layout.dialog_room_userinfo, null);
		initView(view);
		dialog.setContentView(view);
		dialog.setCanceledOnTouchOutside(true);
		if (dialog.isShowing()) {
			dialog.cancel();
		} else {
			// Without an external listener, tapping the card background closes the dialog.
			if(mOnClickListener != null){
				view.setOnClickListener(mOnClickListener);
			}else{
				view.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						dialog.cancel();
					}
				});
			}
			KShareUtil.hideSoftInputFromActivity(activity);
			 dialog.show();
		}
		// Runs after show so the first draw and the requests act on a view already attached to the
		// dialog.
		initData();
	}
	
	/**
	 * Cancels any showing dialog and drops each reference, so a later call is a no-op and
	 * showDialog can build fresh ones.
	 */
	public void cancelDialog(){
		if(dialog != null){
			if(dialog.isShowing()){
				dialog.cancel();
			}
			dialog = null;
		}
		if(mMoreDialog != null){
			if(mMoreDialog.isShowing()){
				mMoreDialog.cancel();
			}
			mMoreDialog = null;
		}
		if(mConnectMicDailog != null){
			if(mConnectMicDailog.isShowing()){
				mConnectMicDailog.cancel();
			}
			mConnectMicDailog = null;
		}
	}
	
	private void initView(View view){
		calendar = Calendar.getInstance();
		// Every action method shows this loading dialog and every listener dismisses it, so it
		// must exist before any click is handled.
		loadingDialog = new ProgressLoadingDialog(activity, "Loading...");
		mFollowBtn = view.findViewById(R.id.zone_head_follow_btn);
		mPhotosBigBtn = (TextView) view.findViewById(R.id.zone_head_photo_btn);
		mOtherBtn = (Button) view.findViewById(R.id.zone_other_btn);
		mFollowBtn.setOnClickListener(this);
		mPhotosBigBtn.setOnClickListener(this);
		// The photo button doubles as the connect-mic entry when the live room allows connecting
		// mics; showConnectMicPopup checks the same flag to pick its behaviour.
		if (SimpleLiveRoomActivity.canDoConnectMic()) {
			mPhotosBigBtn.setText(R.string.dialog_connect_mic);
		} else {
			mPhotosBigBtn.setText(R.string.dialog_photos);
		}
		mOtherBtn.setOnClickListener(this);
		view.findViewById(R.id.zone_head_sms_btn).setOnClickListener(this);
		view.findViewById(R.id.zone_send_gift_btn).setOnClickListener(this);
		view.findViewById(R.id.zone_other_btn_layout).setOnClickListener(this);
		view.findViewById(R.id.zone_head_sms_btn_layout).setOnClickListener(this);
		view.findViewById(R.id.zone_send_gift_btn_layout).setOnClickListener(this);
		view.findViewById(R.id.face_pager_head_image).setOnClickListener(this);
	}
	
	/**
	 * 设置性别
	 */
	private  void setSex(View view){
		// Only gender 1 gets the boy icon; any other value, including an unset 0, shows the girl
		// icon.
		if(account.gender == 1){
			((ImageView)view.findViewById(R.id.face_pager_sex)).setImageResource(R.drawable.zone_image_boy);
		}else{
			((ImageView)view.findViewById(R.id.face_pager_sex)).setImageResource(R.drawable.zone_image_girl);
		}
	}
	
	protected void initData()
	{
	    // The operation type comes from the current user's and the viewed user's uids; for the
	    // listed types the other button is a direct shield toggle, and for the rest it opens the
	    // more menu.
	    OperationType type = RoomUtil.getOperationType(Session.getCurrentAccount().uid,user.mUid);
	    if(type == OperationType.Vice_Owner || type == OperationType.Vice_Vice || 
                type == OperationType.Vip_Owner || type == OperationType.Vip_Vice || 
                type == OperationType.Vip_Vip) {
	        // Shield state is a local preference keyed by "mk_" plus the viewed uid, defaulting to
	        // false when absent.
	        setOtherBtnStatus(PreferencesUtils.loadPrefBoolean(activity,"mk_"+user.mUid, false));
	    }else {
	        mOtherBtn.setText(R.string.room_more);
	    }
	    
		// Rebuilt on each initData so album results from an earlier showing are not reused.
		accountAlbums = new Account();

		accountAlbums.uid = account.uid;
		
		// The first draw uses isGone false, so empty fields keep their layout defaults while the
		// profile request runs.
		showInfToView(false);
		
		doAPI();
	}
	
	private void setOtherBtnStatus(boolean isMask) {
	    if(isMask) {
            mOtherBtn.setText(R.string.room_shield_cancel);
        }else {
            mOtherBtn.setText(R.string.room_shield);
        }
	}
	
	/**
	 * 显示数据到View上
	 */
	private void showInfToView(boolean isGone){
		// 头像
		ImageView face_pager_head_image = (ImageView) view.findViewById(R.id.face_pager_head_image); 
		// The head image height is 9/20 of the screen height, multiplied before dividing; a 1920
		// px screen gives 1920*9/20 = 864 px.
		ViewGroup.LayoutParams params=face_pager_head_image.getLayoutParams();
		params.height=UIUtil.getInstance().getmScreenHeight()*9/20;
		face_pager_head_image.setLayoutParams(params);
		// With no face URL, the image view keeps whatever it showed before.
		if(!TextUtils.isEmpty(account.face)){
			ImageLoader.getInstance().displayImage(account.face, face_pager_head_image, ImageUtil.getDefaultOption());
		}
		if(!TextUtils.isEmpty(account.getFullName())){
			((TextView)view.findViewById(R.id.face_pager_nickname)).setText(account.getFullName());
		}
		setSex(view);
		TextView face_pager_single = (TextView) view.findViewById(R.id.face_pager_single);
		// Only 1 and 2 map to a relationship label; any other value keeps the default text, or
		// hides it once data has loaded.
		if (account.single == 1) {
			face_pager_single.setText("单身");
		} else if (account.single == 2) {
			face_pager_single.setText("恋爱");
		} else if(isGone){
			face_pager_single.setVisibility(View.GONE);
		}
		
		ImageView levelImage = (ImageView) view.findViewById(R.id.face_page_user_level);
		TextView  levelText  = (TextView)  view.findViewById(R.id.face_page_user_level_text);
		TextView  levelName  = (TextView)  view.findViewById(R.id.face_page_user_level_name);
		// All three level views are made visible again first, because an earlier draw may have
		// hidden the level name.
		levelImage.setVisibility(View.VISIBLE);
		levelText.setVisibility(View.VISIBLE);
		levelName.setVisibility(View.VISIBLE);
		
		// Certified users show the certification icon and text in the level slot, with the numeric
		// level moved to the separate has_auth image when above 0.
		if(!TextUtils.isEmpty(account.auth_info)) {
			ImageLoaderUtil.displayImageBg(levelImage,account.authIcon,ImageUtil.getDefaultLevelOption());
			levelText.setTextColor(levelText.getContext().getResources().getColor(R.color.color_C22500));
			levelText.setText(account.auth_info);
			levelName.setVisibility(View.GONE);
			if (levelImage != null && account.mLevel > 0){
				ImageView levelImageAuth = (ImageView) view.findViewById(R.id.face_page_user_level_has_auth);
				levelImageAuth.setVisibility(View.VISIBLE);
				ImageLoader.getInstance().displayImage(Level.getLevelStaticImage(Level.ImageSize.SIM, Level.ImageType.Level, account.mLevel), levelImageAuth, ImageUtil.getDefaultLevelOption());
			}
		} else {
			// A level of 0 or less leaves the level image and texts unchanged.
			if (levelImage != null && account.mLevel > 0) {
				ImageLoader.getInstance().displayImage(Level.getLevelStaticImage(Level.ImageSize.SIM, Level.ImageType.Level, account.mLevel), levelImage, ImageUtil.getDefaultLevelOption());
				if(activity != null) {
					levelText.setText(activity.getResources().getString(R.string.zone_info_level,account.mLevel));
				}
				levelName.setText(account.mLevelName);
			}
		}
		
		// Birthdays that start with "0", such as an all-zero year, are treated as unset.
		if(!TextUtils.isEmpty(account.birthday) && !account.birthday.startsWith("0")){
			String[] calendarStr = account.birthday.split("-");
			String constellation = "";
			// Only a value with at least three "-" parts is parsed; for "1990-07-15" the calendar
			// gets year 1990, month 6 (Calendar months count from 0) and day 15, and the birth
			// text reads "07月15". A non-numeric part makes Integer.valueOf throw
			// NumberFormatException.
			if(calendarStr.length > 2){
				calendar.set(Calendar.YEAR, Integer.valueOf(calendarStr[0]));
				calendar.set(Calendar.MONTH, Integer.valueOf(calendarStr[1])-1);
				calendar.set(Calendar.DAY_OF_MONTH,   Integer.valueOf(calendarStr[2]));
				constellation = DateUtil.date2Constellation(calendar);
				((TextView)view.findViewById(R.id.face_pager_birth)).setText(calendarStr[1]+"月"+calendarStr[2]);
			}
			((TextView)view.findViewById(R.id.face_pager_constellation)).setText(constellation);
		} else if(isGone) {
			((TextView)view.findViewById(R.id.face_pager_birth)).setVisibility(View.GONE);
			((TextView)view.findViewById(R.id.face_pager_constellation)).setVisibility(View.GONE);
		}
		
		// City follows the same rule as the other optional fields: hidden only on the post-load
		// draw.
		if(!TextUtils.isEmpty(account.city)){
			((TextView)view.findViewById(R.id.face_pager_city)).setText(account.city);
		} else if(isGone) {
			((TextView)view.findViewById(R.id.face_pager_city)).setVisibility(View.GONE);
		}
	
	}
	private void doAPI()
	{
		doAPI(false);
	}
	
	private void doAPI(boolean isNew)
	{
		ULog.d(TAG,"doAPI");
		// A uid of "-1" makes the card show the logged-in user's own account in place of the
		// copied one.
		if ("-1".equals(account.uid)) {
			account = Session.getCurrentAccount();
		}
		// Bypasses the HTTP cache so the card always shows fresh profile data.
		account.setCachePolicy(KHttpRequest.HttpCachePolicy.Cache_Policy_NeverUseCache);
		account.setListener(accountListener);
		account.getUserDialogInfo();
		// The album request goes out in parallel with the profile request; the album list is not
		// usable until albumListener fires.
		accountAlbums.setListener(albumListener);
		accountAlbums.getUserAlbums();
		// Relationship objects are created and queried only once per DialogZone, so a second
		// showDialog reuses their earlier state without refreshing it.
		if(userRelationship == null)
		{
			userRelationship = new UserRelationship();
			userRelationship.setListener(relationlistener);
			// userRelationWithe gets no listener here; relationlistener is attached to it only in
			// addOrDelFromWhiteList.
			userRelationWithe = new UserRelationship();
			// Anonymous sessions, or a null room, skip both relationship queries, leaving the
			// default flags on both objects.
			if(Session.getCurrentAccount() != null && !Session.getCurrentAccount().isAnonymous() && room != null) {
				userRelationship.getRelationShipWithMe(account.uid);
				userRelationWithe.checkWhiteWithMe(account.uid, room.rid);
			}
		}
	}
	
	@Override
	public void onClick(View v) 
	{
		switch(v.getId()){
		case R.id.face_pager_head_image:
			// Anonymous profiles do nothing; otherwise an empty album list shows a toast and a
			// non-empty one opens the album screen. This reads albums as they stand, so a click
			// before the album request finishes sees the earlier list.
			if(accountAlbums.albums.size() == 0 && !account.isAnonymous()){
				Toaster.showLongAtCenter(activity,"该用户暂时未有相册..");
				break;
			}
			if(accountAlbums.albums.size() > 0 && !account.isAnonymous()){
				ImageListActivity.launch(this.activity, accountAlbums.uid);
			}
				break;
			case R.id.zone_head_follow_btn:
				// Follow actions need a logged-in user; anonymous sessions only get the login
				// prompt.
				if(Session.getCurrentAccount().isAnonymous()){
					KShareUtil.tipLoginDialog(activity);
					break;
				}
				// A blacked user's button removes the black-list entry directly, since
				// blackOrCancelBlack skips confirmation when isBlacked is true.
				if(userRelationship.isBlacked) {
					blackOrCancelBlack(false);
					break;
				}
				// Unfollowing goes through a confirmation; following starts at once.
				if(userRelationship.isFollow)
				{
					showItemClick();
					break;
					}
				attentionOrCancelAttention();
				break;
			case R.id.zone_head_sms_btn:
			case R.id.zone_head_sms_btn_layout:
				if(Session.getCurrentAccount().isAnonymous()){
					KShareUtil.tipLoginDialog(activity);
					break;
				}
			// Messaging works only inside SimpleLiveRoomActivity; the card is closed first so the
			// message input is not hidden behind it.
			if(activity !=null && activity instanceof SimpleLiveRoomActivity)
			{
				cancelDialog();
				((SimpleLiveRoomActivity)activity).sendMessage(user,true);
			}
				break;
			// Either a connect-mic choice or the album screen, decided inside showConnectMicPopup.
			case R.id.zone_head_photo_btn:
				showConnectMicPopup();
				break;
			case R.id.zone_send_gift_btn_layout:
			case R.id.zone_send_gift_btn:
				if(Session.getCurrentAccount().isAnonymous()){
					KShareUtil.tipLoginDialog(activity);
					break;
				}
				if(activity !=null && activity instanceof SimpleLiveRoomActivity)
				{
					cancelDialog();
					((SimpleLiveRoomActivity)activity).sendGiftInMessage(R.id.container, true, user);
				}
				break;
			// The other button opens the role-based more menu, or toggles shielding directly for
			// some roles.
			case R.id.zone_other_btn_layout:
			case R.id.zone_other_btn:
			    if(Session.getCurrentAccount().isAnonymous()){
                    KShareUtil.tipLoginDialog(activity);
                    break;
                }
			    showPopupWindow();
			    break;
			default:
				break;
		}
	}
	
	private void showItemClick() {
		MMAlert.showMyAlertDialog(activity, activity.getString(R.string.alert), activity.getString(R.string.dialog_zone_cancel_attention_title),
				R.string.ok, R.string.cancel, new MMAlert.OnAlertSelectId() {

			@Override
			public void onClick(int whichButton) {
				switch (whichButton) {
				// Only button id 102 triggers the unfollow; any other choice just closes the
				// alert.
				case 102:
					// 移除
					attentionOrCancelAttention();
					break;

				default:
					break;
				}
			}
		});
	}
	
	/**
	 * isown is true when the current user is a room admin; it adds a kick-out alongside the
	 * black-list addition.
	 */
	private void blackOrCancelBlack(final boolean isown) {
		if(userRelationship != null) {
			userRelationship.setListener(relationlistener);
			// Adding to the black list needs confirmation through a fragment dialog, so the
			// activity must be a FragmentActivity.
			if(!userRelationship.isBlacked) {
				MyDialogFragment dialog = (MyDialogFragment)MyDialogFragment
						.createBuilder(activity, ((FragmentActivity)activity).getSupportFragmentManager())
						.setTitle("拉黑")
						.setMessage("确定将"+user.mNickname+"加入黑名单吗？")
						.setNegativeButtonText(R.string.cancel)
						.setPositiveButtonText(R.string.ok)
						.show();
				dialog.setISimpleDialogListener(new ISimpleDialogListener() {
					@Override
					public void onPositiveButtonClicked(int requestCode) {
						loadingDialog.setTitle("处理拉黑");
						loadingDialog.show();
						// The black-list result goes to relationlistener, which redraws the follow
						// button from the updated flags.
						userRelationship.addBlack(account.uid);
						// The kick uses the same 86400L duration that isKickOut passes.
						if(isown){
							((SimpleLiveRoomActivity)activity).kickOut(user, 86400L);
						}
					}
		
					@Override
					public void onNegativeButtonClicked(int requestCode) {
		
					}
				});
			} else {
				// Removal happens at once without confirmation.
				loadingDialog.setTitle("取消拉黑");
				loadingDialog.show();
				userRelationship.delBlack(account.uid);
			}
		}
	}
	
	private Dialog mConnectMicDailog;
	
	public void showConnectMicPopup() {
		// When connecting mics is not allowed, this behaves like the head image click: a toast for
		// an empty album list or the album screen otherwise.
		if (!SimpleLiveRoomActivity.canDoConnectMic()) {
            if (accountAlbums.albums.size() == 0 && !account.isAnonymous()) {
                Toaster.showLongAtCenter(activity, "该用户暂时未有相册..");
            } else if (accountAlbums.albums.size() > 0 && !account.isAnonymous()) {
                ImageListActivity.launch(this.activity, accountAlbums.uid);
            }
			return ;
		}
		
		final Dialog dialog = new Dialog(activity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawableResource(R.color.transparent);
		View view = LayoutInflater.from(activity).inflate(R.layout.layout_record_type,null);
		// 设置自定义布局
		dialog.setContentView(view);
		// The popup fills the screen on a transparent background, so the layout's own content
		// defines the visible area.
		dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		dialog.setCanceledOnTouchOutside(true);
		
		if (dialog.isShowing()) {
			dialog.cancel();
		} else {
			OnClickListener mOnClickListener = new OnClickListener() {
				private Song	cloneSong;

				@Override
				public void onClick(View v) {
					// Every button in the popup closes it first; only the two mic buttons then
					// act, and the remaining record buttons just close it.
					dialog.cancel();
					switch (v.getId()) {
					case R.id.btn_video_on_mic:			
						doConnectMic(VIDEO_CONNECTMIC);
						break;
					case R.id.btn_audio_on_mic:
					    doConnectMic(AUDIO_CONNECTMIC);
						break;
					default: 
						break;
					}
				}

			};
			// The recording part of the shared layout is hidden and the two mic buttons are
			// relabelled for the invite.
			view.findViewById(R.id.layout_record_bottom).setVisibility(View.GONE);
			view.findViewById(R.id.btn_video_on_mic).setOnClickListener(mOnClickListener);
			((TextView)view.findViewById(R.id.btn_video_on_mic)).setText(R.string.video_connectmic);
			view.findViewById(R.id.btn_audio_on_mic).setOnClickListener(mOnClickListener);
			((TextView)view.findViewById(R.id.btn_audio_on_mic)).setText(R.string.audio_connectmic);
			view.findViewById(R.id.btn_video_record).setOnClickListener(mOnClickListener);
			view.findViewById(R.id.btn_record_close).setOnClickListener(mOnClickListener);
			view.findViewById(R.id.btn_audio_record).setOnClickListener(mOnClickListener);
			view.findViewById(R.id.btn_video_record_hechang).setOnClickListener(mOnClickListener);
			dialog.show();
		}
	}
	private void doConnectMic(int type)
	{
		// Outside SimpleLiveRoomActivity nothing happens, because only it can send socket
		// messages.
		if(activity instanceof SimpleLiveRoomActivity)
		{
			SimpleLiveRoomActivity ac = (SimpleLiveRoomActivity) activity;
			cancelDialog();
			// Builds a multi-user mic invite for the viewed user in this room; video maps to media
			// "V", audio to "audio", and any other type leaves the media unset.
			MicMessage mic = new MicMessage(MicMessage.MicType.MultiInviteMic,room);
			mic.mUid = user.mUid;	
			switch(type)
			{
			case VIDEO_CONNECTMIC:
				mic.mMedia = "V";
				break;
			case AUDIO_CONNECTMIC:
				mic.mMedia = "audio";
				break;
				default:
				break;
			}
			ac.sendSocketMessage(mic);
		}
	}
	
	public void showPopupWindow() {
		
		// Items are added in display order, except allow-mic, which is inserted at index 0 to stay
		// on top.
		List<AlertAdapter.MenuItem> lists = new ArrayList<>();
		MenuItem blackItem;
		// The black-list item text and type follow the current isBlacked flag, so the same menu
		// slot adds or removes.
		if(!userRelationship.isBlacked) {
		    blackItem = new MenuItem(activity.getString(R.string.blacked), TYPE_ADD_BLACKED, 0);
        }else {
            blackItem = new MenuItem(activity.getString(R.string.blacked_cancel), TYPE_DEL_BLACKED, 0);
        }
		
		// The shield state is read once here; both the menu text and the direct toggle below use
		// this snapshot.
		boolean isMask = PreferencesUtils.loadPrefBoolean(activity,"mk_"+user.mUid, false);
		
		OperationType mOperationType = RoomUtil.getOperationType(Session.getCurrentAccount().uid,user.mUid);
		// Outside the live room there is no role context, so Vice_Owner is forced, which takes the
		// direct shield toggle path and shows no menu.
		if(!(activity instanceof SimpleLiveRoomActivity)) {
		    mOperationType = OperationType.Vice_Owner;
		}
		
		ULog.d(TAG, "operationtype: "+mOperationType);
		
		switch (mOperationType) {
        // Owner_Owner returns with no menu at all.
        case Owner_Owner:
            return;
        case Owner_User:
			// Allow-mic items appear only for the owner acting on a plain user in a Show-class
			// room.
			if(room != null && room.mClass == Room.RoomClass.Show)
			{
				if(!userRelationWithe.isAddedWhiteList) {
					lists.add(0, new MenuItem(activity.getString(R.string.allow_mic), TYPE_ALLOW_MIC, 0));
				} else {
					lists.add(0, new MenuItem(activity.getString(R.string.del_allow_mic), TYPE_DEL_ALLOW_MIC, 0));
				}
			}
			if(isMask) {
                lists.add(new MenuItem(activity.getString(R.string.shielding_cancel), TYPE_SHIELDING_CANCEL, 0));
            }else {
                lists.add(new MenuItem(activity.getString(R.string.shielding), TYPE_SHIELDING, 0));
            }
            // 赶出房间
            lists.add(new MenuItem(activity.getString(R.string.kick_out), TYPE_KICK_OUT, 0));
            // 添加副管理员 
            lists.add(new MenuItem(activity.getString(R.string.add_vice), TYPE_ADD_VICE, 0));
            // 黑名单
            lists.add(blackItem);
            break;
        case Owner_Vice:
            if(isMask) {
                lists.add(new MenuItem(activity.getString(R.string.shielding_cancel), TYPE_SHIELDING_CANCEL, 0));
            }else {
                lists.add(new MenuItem(activity.getString(R.string.shielding), TYPE_SHIELDING, 0));
            }
            // 赶出房间
            lists.add(new MenuItem(activity.getString(R.string.kick_out), TYPE_KICK_OUT, 0));
            // 删除副管理员 
            lists.add(new MenuItem(activity.getString(R.string.del_vice), TYPE_DEL_VICE, 0));
            break;
        case Owner_Vip:
            if(isMask) {
                lists.add(new MenuItem(activity.getString(R.string.shielding_cancel), TYPE_SHIELDING_CANCEL, 0));
            }else {
                lists.add(new MenuItem(activity.getString(R.string.shielding), TYPE_SHIELDING, 0));
            }
            // 赶出房间
            lists.add(new MenuItem(activity.getString(R.string.kick_out), TYPE_KICK_OUT, 0));
            // 添加副管理员
            lists.add(new MenuItem(activity.getString(R.string.add_vice), TYPE_ADD_VICE, 0));
            break;
        case Vice_Owner:
        case Vice_Vice:
        case Vice_Vip:
        case Vip_Owner:
        case Vip_Vice:
        case Vip_Vip:
            // For these role pairs the button only flips the local shield preference and its
            // label, without opening a menu; for example, a masked user is unmasked and the label
            // changes to room_shield.
            if(isMask) {
                PreferencesUtils.removePref(activity,"mk_"+user.mUid);
            }else {
                PreferencesUtils.savePrefBoolean(activity,"mk_"+user.mUid, true);
            }
            setOtherBtnStatus(!isMask);
            return;
        case Vice_User:
        case Vip_User:
            if(isMask) {
                lists.add(new MenuItem(activity.getString(R.string.shielding_cancel), TYPE_SHIELDING_CANCEL, 0));
            }else {
                lists.add(new MenuItem(activity.getString(R.string.shielding), TYPE_SHIELDING, 0));
            }
            // 赶出房间
            lists.add(new MenuItem(activity.getString(R.string.kick_out), TYPE_KICK_OUT, 0));
            // 黑名单
            lists.add(blackItem);
            break;
        case User_Owner:
        case User_User:
        case User_Vice:
        case User_Vip:
            if(isMask) {
                lists.add(new MenuItem(activity.getString(R.string.shielding_cancel), TYPE_SHIELDING_CANCEL, 0));
            }else {
                lists.add(new MenuItem(activity.getString(R.string.shielding), TYPE_SHIELDING, 0));
            }
            // 黑名单
            lists.add(blackItem);
            break;
        default:
            break;
        }
		
		// The menu dialog is kept so cancelDialog can close it; an empty list still builds the
		// dialog.
		mMoreDialog = MMAlert.showMenuItemListView(this.activity, null, lists,
				null, true, new MMAlert.onItemClickListener() {
					@Override
					public void onClick(int whichButton, MenuItem mItem) {
						// Cleared on any item click so cancelDialog does not act on a menu that
						// has already closed.
						mMoreDialog = null;
						switch (mItem.itemType) {
						case TYPE_ALLOW_MIC:
						case TYPE_DEL_ALLOW_MIC:
							addOrDelFromWhiteList();
							break;
						case TYPE_KICK_OUT:
							isKickOut();
							break;
						case TYPE_ADD_BLACKED:
						case TYPE_DEL_BLACKED:
							// The admin check is on the current user, deciding whether blacking
							// also kicks the user out.
							blackOrCancelBlack(SimpleLiveRoomActivity.isAdminUser(Session.getCurrentAccount().uid));
							break;
						case TYPE_ADD_VICE:
						case TYPE_DEL_VICE:
							// The admin check on the viewed user decides the direction: already an
							// admin means delete, otherwise add.
							addOrDelVice(SimpleLiveRoomActivity.isAdminUser(user.mUid,false));
							break;
						case TYPE_SHIELDING_CANCEL:
							// Shield changes only touch the preference; the other button's text is
							// refreshed the next time initData runs.
							PreferencesUtils.removePref(activity,"mk_"+user.mUid);
							break;
						case TYPE_SHIELDING:
							PreferencesUtils.savePrefBoolean(activity,"mk_"+user.mUid, true);
							break;
						default:
							break;
						}
					}
		});
	}
	
	/**
	 * del removes the viewed user as vice admin in this room and false adds them; with a null room
	 * no request is sent.
	 */
	private void addOrDelVice(boolean del) {
	    if(mViceAdminRelation == null) {
	        mViceAdminRelation = new UserRelationship();
	        // Both outcomes only toast; the card and menu keep their current state until reopened.
	        mViceAdminRelation.setListener(new SimpleRequestListener() {
               @Override
               public void onRequestFinished(RequestObj rObj) {
                   super.onRequestFinished(rObj);
                   switch (rObj.getAPIKey()) {
                    case APIKey_Add_Vice_Admin:
                        Toaster.showLongAtCenter(activity, "操作成功");
                        break;
                    case APIKey_Del_Vice_Admin:
                        Toaster.showLongAtCenter(activity, "操作成功");
                        break;
                    default:
                        break;
                   }
               }
               @Override
               public void onRequestFailed(RequestObj rObj) {
                   super.onRequestFailed(rObj);
                   Toaster.showLongAtCenter(activity, ContextError.getErrorString(rObj.getErrno(), rObj.getErrObj()));
               }});
	    }
	    if(room != null) {
	        if(del) {
	            mViceAdminRelation.delAdmin(user.mUid,room.rid);
	        }else {
	            mViceAdminRelation.addAdmin(user.mUid,room.rid);
	        }
	    }
	}
	
	/**
	 * Requires the activity to be both a FragmentActivity for the confirmation and a
	 * SimpleLiveRoomActivity for the kick.
	 */
	public void isKickOut() {
	    MyDialogFragment dialog = (MyDialogFragment)MyDialogFragment
                .createBuilder(activity, ((FragmentActivity)activity).getSupportFragmentManager())
                .setTitle("踢出房间")
                .setMessage("确定将该用户踢出房间24小时吗？")
                .setNegativeButtonText(R.string.cancel)
                .setPositiveButtonText(R.string.ok)
                .show();
        dialog.setISimpleDialogListener(new ISimpleDialogListener() {
            @Override
            public void onPositiveButtonClicked(int requestCode) {
                ((SimpleLiveRoomActivity)activity).kickOut(user, 86400L);
                // The card is closed after the kick request so it no longer shows a user who is
                // leaving the room.
                cancelDialog();
            }

            @Override
            public void onNegativeButtonClicked(int requestCode) {

            }
        });
	}
	
	/**
	 * Toggles follow from the current isFollow flag; relationlistener then dismisses the loading
	 * dialog and redraws the button from the returned object.
	 */
	private void attentionOrCancelAttention() {
		if(userRelationship != null) {
			userRelationship.setListener(relationlistener);
			if(!userRelationship.isFollow) {
				loadingDialog.setTitle("处理关注");
				loadingDialog.show();
				userRelationship.follow(account.uid);
			} else {
				loadingDialog.setTitle("取消关注");
				loadingDialog.show();
				userRelationship.unFollow(account.uid);
			}
                
			return ;
		}
	}
	
	/**
	 * Toggles the viewed user's mic white-list entry in this room from isAddedWhiteList; without a
	 * room nothing happens.
	 */
	private void addOrDelFromWhiteList() {
		if(userRelationWithe != null && room != null) {
			// The listener is attached here because doAPI creates userRelationWithe without one.
			userRelationWithe.setListener(relationlistener);
			if(!userRelationWithe.isAddedWhiteList) {
				loadingDialog.setTitle("处理允许排麦");
				loadingDialog.show();
				userRelationWithe.addWhite(account.uid, room.rid);
			} else {
				loadingDialog.setTitle("取消允许排麦");
				loadingDialog.show();
				userRelationWithe.delWhite(account.uid, room.rid);
			}
			return ;
		}
	}
	
	/**
	 * Picks one of four button images: black list first, then mutual follow, then not followed,
	 * else one-way follow.
	 */
	private void setFollowBtnStatu(UserRelationship mUserRelationship) {
		if(mFollowBtn != null) {
			if(mUserRelationship.isBlacked) {
				// Blacking clears isFollow on the object, so the next follow click offers a new
				// follow rather than an unfollow.
				mUserRelationship.isFollow = false;
				mFollowBtn.setBackgroundResource(R.drawable.dialog_zone_cancel_black);
			}else if(mUserRelationship.isFollow && mUserRelationship.isFollowed) {
				mFollowBtn.setBackgroundResource(R.drawable.dialog_zone_flowby_icon);
			}else if(!mUserRelationship.isFollow) {
				mFollowBtn.setBackgroundResource(R.drawable.dialog_zone_flow_icon);
			}else {
				mFollowBtn.setBackgroundResource(R.drawable.dialog_zone_unflow_icon);
			}
		}
	}

}
