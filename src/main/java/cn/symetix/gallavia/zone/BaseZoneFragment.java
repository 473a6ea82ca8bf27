/*
 * Shows a user's profile page, either the signed-in user's own zone or another user's zone.
 * onCreate takes the account from the launching intent's "account" extra, or else from the
 * session. onCreateView and initView build a pull-to-refresh list whose header holds the profile
 * head, and showInfoView fills that header. showUser then sets isMyZone, picks the visible buttons
 * and, for another user, creates a UserRelationship whose callbacks reach relationlistener to
 * restyle the follow button and reminder icon. Taps go through onClick to upload menus, follow,
 * block and subscribe requests, or list screens. Picked images return through onActivityResult and
 * are uploaded according to uploadType.
 */
package cn.symetix.gallavia.zone;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.symetix.gallavia.adapter.WeiBoAdapterV6;
import cn.symetix.gallavia.dynamic.MessageActivity;
import cn.symetix.gallavia.room.gift.GiftActivity;
import cn.symetix.gallavia.ui.BaseFragmentTab;
import cn.symetix.gallavia.ui.UserListSimpleActivity;
import cn.symetix.gallavia.ui.WeiBoListSimpleActivity;
import cn.symetix.gallavia.utils.CameraUtil;
import cn.symetix.gallavia.utils.DateUtil;
import cn.symetix.gallavia.utils.ImageLoaderUtil;
import cn.symetix.gallavia.utils.ReportUtil;
import cn.symetix.gonghui.R;

import com.boelroy.arrowpopwindows.lib.ArrowPopWindows;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.garretra.kshare.API.APIKey;
import com.garretra.kshare.Session;
import com.garretra.kshare.dialog.ProgressLoadingDialog;
import com.garretra.kshare.http.ContextError;
import com.garretra.kshare.requestobjs.Account;
import com.garretra.kshare.requestobjs.Level;
import com.garretra.kshare.requestobjs.RequestObj;
import com.garretra.kshare.requestobjs.SimpleRequestListener;
import com.garretra.kshare.requestobjs.UserList;
import com.garretra.kshare.requestobjs.UserRelationship;
import com.garretra.kshare.requestobjs.WeiBoList;
import com.garretra.kshare.utils.ImageUtil;
import com.garretra.kshare.utils.KShareUtil;
import com.garretra.kshare.utils.ToastUtils;
import com.garretra.kshare.utils.Toaster;
import com.garretra.kshare.utils.UIUtil;
import com.garretra.kshare.utils.ULog;
import com.garretra.kshare.widget.MMAlert;
import com.garretra.kshare.widget.PullToRefreshBase;
import com.garretra.kshare.widget.PullToRefreshListView;

import java.io.File;
import java.util.Calendar;

/**
 * 个人中心和他人用户中心切换的页面
 */
@SuppressLint("InflateParams")
public class BaseZoneFragment extends BaseFragmentTab implements View.OnClickListener, 
				PullToRefreshBase.OnRefreshListener2, AdapterView.OnItemClickListener {
	
	/**
	 * Root view inflated in onCreateView and handed to initView; it is also the view this fragment
	 * returns.
	 */
	protected View container;
	
	/**
	 * Header view added to the list; showInfoView and albumListener find the count and profile
	 * views inside it.
	 */
	protected View mZoneHead;
	
	/**
	 * Inner ListView of mRefreshListView; mZoneHead is attached to it as a header.
	 */
	protected ListView mListView;
	
	protected PullToRefreshListView mRefreshListView;
	
	/**
	 * Feed adapter built in initView from the host activity.
	 */
	protected WeiBoAdapterV6 zoneAdapter;
	
	/**
	 * Header buttons; initHeadView routes each one to onClick.
	 */
	private View mCreateRoomBtn, mFansBigBtn, mPhotosBigBtn, mHeChangBigBtn, mFollowerBigBtn, mRecentLikeBigBtn;
	
	private ImageView mUserHead, mUserSex, mUserLevel, mAuthIcon, iv_warn_btn;
	private View authIconLayout;
	private TextView authText, mUserNick, mUserSignature;
	
	private Button mEditBtn, mFollowBtn, mPhotoBtn, mSmsBtn;
	
	/**
	 * User whose zone is shown. It comes from the intent extra or, when that is absent, the
	 * session account. onActivityResult writes uploadImg into it before an upload call.
	 */
	protected Account account;
	
	/**
	 * Separate Account that carries only the shown user's uid, copied in initView. Its albums list
	 * drives the photo button check in onClick and the count written by albumListener.
	 */
	public Account accountAlbums;
	
	/**
	 * Set by showUser and false until then, so before showInfoView runs an avatar tap opens the
	 * preview instead of the upload menu.
	 */
	private boolean isMyZone;
	
	/**
	 * Created in showUser only when another user's zone is shown. attentionOrCancelAttention,
	 * blackOrCancelBlack and showPopupWindow do nothing while it is null.
	 */
	protected UserRelationship userRelationship;
	
	/**
	 * Created once in initHeadView and reused with a new title for each relationship request.
	 * relationlistener dismisses it when the request finishes or fails.
	 */
	private ProgressLoadingDialog loadingDialog;
	
	private PopupWindow popupWindow;
	
	/**
	 * Request code that onActivityResult treats as the final picture result; by then the picture
	 * file is expected in scrolFile.
	 */
	public static final int PHOTORESOULT = 4;
	/**
	 * Upload kinds stored in uploadType by createUploadDialog and switched on in onActivityResult
	 * to choose the upload call.
	 */
	private final int UPLOAD_FACE_PIC = 5;
	private final int UPLOAD_ALBUM_PIC = 6;  // 相册图片
	public final int UPLOAD_HOME_PIC = 7;  // 空间图片
	/**
	 * Upload kind chosen by the last createUploadDialog call; it is read later when the picture
	 * result arrives.
	 */
	private int uploadType;
	
	/**
	 * Picture file from CameraUtil for request codes 100 and 101. It is replaced only by a
	 * non-null result, so otherwise an earlier file stays.
	 */
	private File scrolFile;
	/**
	 * File the camera writes to, set when the camera entry is chosen and passed back into
	 * CameraUtil.onActivityResult.
	 */
	private File cameraFile;
	
	/**
	 * Menu labels for showPopupWindow. Entry 1 is rewritten in place on every call to match the
	 * current block state.
	 */
	private String[] items = {"举报", "拉黑"};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Extras can be null when the activity was started without any, so this check guards the
		// lookup.
		if (getActivity().getIntent().getExtras() != null)
			account = (Account) getActivity().getIntent()
					.getExtras().getSerializable("account");
		// With no "account" extra the signed-in user is shown, which makes showUser treat the page
		// as the user's own zone.
		if (account == null) {
			account = Session.getCurrentAccount();
		}
	}
	
	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup view,
			Bundle savedInstanceState) {
		// Inflated without a parent, which is why InflateParams is suppressed; the returned view
		// becomes the fragment's content.
		container = (ViewGroup) inflater.inflate(
				R.layout.frag_simple_zone_v3, null);
		initView(container);
		return container;
	}

	@SuppressLint("InflateParams")
	protected void initView(View container) {
		
		container.findViewById(R.id.head_title).setOnClickListener(this);
		
		mRefreshListView = (PullToRefreshListView) container.findViewById(R.id.public_items_listview);
		// BOTH enables pull-down, which calls refreshView, and pull-up, which calls the empty
		// onPullUpToRefresh.
		mRefreshListView.setMode(com.garretra.kshare.widget.PullToRefreshBase.Mode.BOTH);
		// 设置下拉刷新
		mRefreshListView.setOnRefreshListener(this);
		
		mListView = mRefreshListView.getRefreshableView();
		
		// The header must be inflated and wired here before showInfoView runs, because
		// showInfoView writes into the fields that initHeadView sets.
		mZoneHead = LayoutInflater.from(container.getContext()).
				inflate(R.layout.activity_zone_head_v3, null);
		initHeadView(mZoneHead);
		
		// Relies on account having been resolved in onCreate, which runs before this method.
		accountAlbums = new Account();
		accountAlbums.uid = account.uid;
		
		zoneAdapter = new WeiBoAdapterV6(getActivity());
		
		// The header is added before any adapter is set on the list, since older ListView versions
		// reject addHeaderView after setAdapter.
		mListView.addHeaderView(mZoneHead);
        
	}
	
	protected void initHeadView(View mZoneHead) {
		
		// One dialog serves every follow and block request; its title changes per action.
		loadingDialog = new ProgressLoadingDialog(getActivity(),
				"加载中...");

		mCreateRoomBtn = mZoneHead.findViewById(R.id.zone_creat_room_btn);
		mFansBigBtn = mZoneHead.findViewById(R.id.zone_fans_btn);
		mPhotosBigBtn = mZoneHead.findViewById(R.id.zone_pic_btn);
		mHeChangBigBtn = mZoneHead.findViewById(R.id.zone_hechang_btn);
		mFollowerBigBtn = mZoneHead.findViewById(R.id.zone_follow_btn);
		mRecentLikeBigBtn = mZoneHead.findViewById(R.id.zone_gift_btn);
		mUserHead = (ImageView) mZoneHead.findViewById(R.id.zone_userhead_image);
		mUserSex = (ImageView) mZoneHead.findViewById(R.id.zone_user_sex);
		mUserLevel = (ImageView) mZoneHead.findViewById(R.id.zone_user_level);
		mAuthIcon = (ImageView) mZoneHead.findViewById(R.id.auth_icon_big);
		authText = (TextView) mZoneHead.findViewById(R.id.zone_user_auth_info);
		authIconLayout = mZoneHead.findViewById(R.id.auth_layout);
		mUserSignature = (TextView) mZoneHead.findViewById(R.id.zone_user_sign);
		mUserNick = (TextView) mZoneHead.findViewById(R.id.zone_user_nickname);
		// Limits the nickname to the screen width minus 68 dp converted to pixels. For example, a
		// 1080 px screen at density 3 gives 1080 - 204 = 876 px.
		mUserNick.setMaxWidth((int) (UIUtil.getInstance().getmScreenWidth() - 68 * UIUtil.getInstance().getDensity()));
		mEditBtn = (Button) mZoneHead.findViewById(R.id.zone_head_edit_btn);
		mPhotoBtn = (Button) mZoneHead.findViewById(R.id.zone_head_photo_btn);
		
		mFollowBtn = (Button) mZoneHead.findViewById(R.id.zone_head_follow_btn);
		iv_warn_btn = (ImageView) mZoneHead.findViewById(R.id.iv_warn_btn);
		mSmsBtn = (Button) mZoneHead.findViewById(R.id.zone_head_sms_btn);

		// The edit and photo buttons are not wired here; showHeadBtn attaches their listener only
		// in the user's own zone.
		mCreateRoomBtn.setOnClickListener(this);
		mRecentLikeBigBtn.setOnClickListener(this);
		mFansBigBtn.setOnClickListener(this);
		mPhotosBigBtn.setOnClickListener(this);
		mHeChangBigBtn.setOnClickListener(this);
		mFollowerBigBtn.setOnClickListener(this);
		
		mUserHead.setOnClickListener(this);
		mFollowBtn.setOnClickListener(this);
		iv_warn_btn.setOnClickListener(this);
		mSmsBtn.setOnClickListener(this);
		
		// onClick has no case for these ids, so their taps fall to the default branch.
		mZoneHead.findViewById(R.id.zone_top_image).setOnClickListener(this);
		mZoneHead.findViewById(R.id.zone_userhead_layout).setOnClickListener(this);
		mZoneHead.findViewById(R.id.zone_my_gole_btn).setOnClickListener(this);
		mZoneHead.findViewById(R.id.zone_my_grade_btn).setOnClickListener(this);
		mZoneHead.findViewById(R.id.zone_my_farmily).setOnClickListener(this);
		mZoneHead.findViewById(R.id.zone_my_vip_btn).setOnClickListener(this);
		
	}
	
	/**
	 * Fills the header from the given account. setSex and showUser read the field account rather
	 * than this parameter, so the sex icon and button layout follow the field.
	 */
	public void showInfoView(Account account) {
		
		((TextView) mZoneHead.findViewById(R.id.zone_fans_count)).setText(account.fans_count);
		((TextView) mZoneHead.findViewById(R.id.zone_follow_count)).setText(account.follow_count);
		((TextView) mZoneHead.findViewById(R.id.zone_hechang_count)).setText(account.invite_count);
		((TextView) mZoneHead.findViewById(R.id.zone_gift_count)).setText(account.gift_count);
		mUserNick.setText(account.getFullName());
		setSex(mUserSex);
		
		// Runs before any relationship button can be tapped, so isMyZone and userRelationship are
		// set for onClick.
		showUser();
		
		// If decoding the avatar runs out of memory, a collection is requested and the avatar is
		// left as it was.
		try {
			ImageLoader.getInstance().displayImage(account.face, mUserHead, ImageUtil.getOvaledCornerDefaultOption());
		} catch (OutOfMemoryError e) {
			System.gc();
		}
		
		// The level icon shows only for a level above 0; for example, mLevel 0 hides it.
		if (mUserLevel!= null) {
			if (account.mLevel > 0) {
				mUserLevel.setVisibility(View.VISIBLE);
				ImageLoader.getInstance().displayImage(Level.getLevelStaticImage(
							Level.ImageSize.SIM, Level.ImageType.Level, account.mLevel),
							mUserLevel, ImageUtil.getDefaultLevelOption());
			} else {
				mUserLevel.setVisibility(View.GONE);
			}
		}
		
		
		// The signature falls back in order: the user's own signature, then default_signature,
		// then a resource string chosen by whether this is the signed-in user.
		if (!TextUtils.isEmpty(account.signature)) {
			mUserSignature.setText(account.signature);
		} else if (!TextUtils.isEmpty(account.default_signature)) {
			mUserSignature.setText(account.default_signature);
		} else {
			if (account.uid.equals(Session.getCurrentAccount().uid)) {
				mUserSignature.setText(R.string.default_signature_me);
			} else {
				mUserSignature.setText(R.string.default_signature_ta);
			}
		}
		// The verification section appears only when auth_info is non-empty; the icon is loaded as
		// the view's background.
		if (!TextUtils.isEmpty(account.auth_info)) {
			ImageLoaderUtil.displayImageBg(mAuthIcon, account.authIcon, ImageUtil.getDefaultLevelOption());
			authIconLayout.setVisibility(View.VISIBLE);
			authText.setVisibility(View.VISIBLE);
			authText.setText(account.auth_info);
		} else {
			authIconLayout.setVisibility(View.GONE);
			authText.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Gender 1 picks the boy icon and every other value picks the girl icon. gender must be
	 * non-null, since intValue() unboxes it.
	 */
	private void setSex(ImageView view) {
		if (account.gender.intValue() == 1) {
			view.setImageResource(R.drawable.zone_image_boy);
		}else {
			view.setImageResource(R.drawable.zone_image_girl);
		}
	}

	@Override
	public void onClick(View v) {
		 
		// Dispatches on the tapped view's id. Branches that end in return skip the rest of the
		// method the same way break does.
		switch (v.getId()) {
		// The header background acts only in the user's own zone, where it opens the home-picture
		// upload menu.
		case R.id.zone_userhead_layout: {
			if(isMyZone) {
				createUploadDialog(UPLOAD_HOME_PIC);
			}
			break;
		}
		// In the user's own zone the avatar opens the face upload menu; in another user's zone it
		// opens the profile preview.
		case R.id.zone_userhead_image: {
			if(isMyZone) {
				createUploadDialog(UPLOAD_FACE_PIC);
			} else {
				showFaceDialog();
			}
			break;
		}
		// The reminder toggle needs a logged-in user and an existing follow. Without a follow,
		// only a hint pops up under the icon; otherwise subscribe or unsubscribe flips the current
		// subscribing state.
		case R.id.iv_warn_btn: 
			if(Session.getCurrentAccount().isAnonymous()){
				KShareUtil.tipLoginDialog(this.getActivity());
                return;
            }
			if(userRelationship.isFollow){
                if(userRelationship.subscribing){
                    userRelationship.unSubscribe(account.uid);
                }else{
                    userRelationship.subscribe(account.uid);
                }
            }
            else{
                showPopupwindow("关注之后才能打开上麦提醒");
            }
			break;
		// The follow button has three outcomes in priority order: a blocked user is unblocked, a
		// followed user gets a confirmation before unfollowing, and anyone else is followed at
		// once.
		case R.id.zone_head_follow_btn:
			if(Session.getCurrentAccount().isAnonymous()){
				KShareUtil.tipLoginDialog(this.getActivity());
                return;
            }
			
            if(userRelationship.isBlacked){
                blackOrCancelBlack();
            }else{
                if(userRelationship.isFollow){
                    showItemClick();
                }
                else{
                    attentionOrCancelAttention();
                }
            }
			break;
		case R.id.zone_head_sms_btn:
			if(Session.getCurrentAccount().isAnonymous()){
				KShareUtil.tipLoginDialog(this.getActivity());
                return;
            }
			if(account != null){
                MessageActivity.launch(this.getActivity(), account);
            }
			break;
		case R.id.zone_head_edit_btn:
			EditProfileActivity.launch(this.getActivity(),
	                account);
			break;
		case R.id.zone_head_photo_btn:{
			createUploadDialog(UPLOAD_ALBUM_PIC);
			break;
		}
		// Opens the fans list for the shown uid, then calls the updateFansNotify hook with 0.
		case R.id.zone_fans_btn: {
			UserList listFans = new UserList(UserList.UserListType.Fans);
			listFans.uid = account.uid;
			listFans.mTitle = "粉丝";
			UserListSimpleActivity.launch(getActivity(), listFans);
			updateFansNotify(0);
			break;
		}
		// A null or "0" follow count only shows a toast. The signed-in user's own follows open
		// AttentionListActivity, while anyone else's open the generic user list; the uid
		// comparison ignores case.
		case R.id.zone_follow_btn: {
			
			if (account.follow_count!=null && !account.follow_count.equals("0")) {
				if (!Session.getCurrentAccount().uid.equalsIgnoreCase(account.uid)) {
					UserList list = new UserList(UserList.UserListType.Follows);
					list.uid = account.uid;
					list.mTitle = "关注";
					UserListSimpleActivity.launch(getActivity(), list);
				} else {
					AttentionListActivity.launch(getActivity(),account.uid);
				}
			}else {
				Toaster.showLongAtCenter(getActivity(), "该用户还没有关注");
			}
			
			break;
		}
		case R.id.zone_gift_btn: {
			GiftActivity.launch(getActivity(), account);
			updateGiftNotify(0);
			break;
		}
		// For a non-anonymous account, no albums gives a toast and any albums open the image list.
		// For an anonymous account neither branch runs and the tap does nothing.
		case R.id.zone_pic_btn: {
			if (accountAlbums.albums.size() == 0 && !account.isAnonymous()) {
				Toaster.showLongAtCenter(getActivity(), "该用户暂时未有相册..");
				return;
			}
			if(accountAlbums.albums.size() > 0 && !account.isAnonymous()) {
				ImageListActivity.launch(getActivity(), accountAlbums.uid);
			}
			
			break;
		}
		// A null, empty or zero invite count stops with a toast; a non-numeric count would make
		// parseInt throw.
		case R.id.zone_hechang_btn: {
			if (account.invite_count == null || "".equals(account.invite_count) || Integer.parseInt(account.invite_count) == 0) {
				Toaster.showLongAtCenter(getActivity(), "无合唱邀请..");
				return;
			}
			
			WeiBoList weibos = new WeiBoList(WeiBoList.WeiBoListType.ListPeopleHeChang);
			weibos.uid = account.uid;
			weibos.mTitle = "合唱";
			WeiBoListSimpleActivity.launch(getActivity(),
					weibos);
			
			break;
		}

		default:
			break;
		}
	}
	
	/**
	 * Stores the type for onActivityResult and picks the menu's title and item array. An unknown
	 * type keeps the face title with the generic picture items.
	 */
	private void createUploadDialog(int t) {
		uploadType = t;
		
		int titles = R.string.alert_upload_face_pic;
		int items = R.array.alert_upload_pic_item;
		switch(t) {
		case UPLOAD_FACE_PIC:
			titles = R.string.alert_upload_face_pic;
			items = R.array.alert_upload_face_pic_item;
			break;
		case UPLOAD_ALBUM_PIC:
			titles = R.string.alert_upload_pic;
			items = R.array.alert_upload_pic_item;
			break;
		case UPLOAD_HOME_PIC:
			titles = R.string.alert_upload_home_pic;
			items = R.array.alert_upload_pic_item;
			break;
		}
		
		MMAlert.showAlertListView(getActivity(), getString(titles),
				getResources().getStringArray(items), null, true, new MMAlert.OnAlertSelectId() {
					@Override
					public void onClick(int whichButton) {
						// Entry 0 opens the gallery, entry 1 opens the camera and keeps the target
						// file in cameraFile, and entry 2 opens the profile preview.
						switch (whichButton) {
						case 0: {
							CameraUtil.gotoSysPic(getActivity());
							break;
						}
						case 1: {
							cameraFile = CameraUtil
									.gotoSysCamera(getActivity());
							break;
						}
						case 2: {
							showFaceDialog();
						} 
						default:
							break;
						}
					}
				});
	}
	
	/**
	 * Asks for confirmation before unfollowing. Only selection code 102 goes on to
	 * attentionOrCancelAttention; any other code closes the dialog without action.
	 */
	private void showItemClick(){
        MMAlert.showMyAlertDialog(getActivity(), getActivity().getString(R.string.alert), 
                getActivity().getString(R.string.dialog_zone_cancel_attention_title), 
                R.string.ok, R.string.cancel, new MMAlert.OnAlertSelectId() {
                    @Override
                    public void onClick(int whichButton) {
                        switch (whichButton) {
                        case 102: {
                            attentionOrCancelAttention();
                            break;
                        }
                        default:
                            break;
                        }
                    }
                });
     }
     /**
      * Follows or unfollows according to the current isFollow. On unfollow, subscribing is cleared
      * locally right away, before the response arrives.
      */
     private void attentionOrCancelAttention(){
        if(userRelationship != null){
            if(!userRelationship.isFollow){
                loadingDialog.setTitle("处理关注");
                loadingDialog.show();
                userRelationship.follow(account.uid);
            }
            else{
                loadingDialog.setTitle("取消关注");
                loadingDialog.show();
                userRelationship.unFollow(account.uid);
                userRelationship.subscribing = false;
            }
        }
    }
	/**
	 * Blocks or unblocks according to isBlacked; the result reaches relationlistener, which lets
	 * setFollowBtnStatu restyle the button.
	 */
	private void blackOrCancelBlack(){
        if(userRelationship != null){
            if(!userRelationship.isBlacked){
                loadingDialog.setTitle("正在处理拉黑");
                loadingDialog.show();
                userRelationship.addBlack(account.uid);

            }
            else{
                loadingDialog.setTitle("正在解除拉黑");
                loadingDialog.show();
                userRelationship.delBlack(account.uid);
            }
        }
    }
	
	/**
	 * Shows a report and block menu. Entry 0 opens the report popup; entry 1 blocks or unblocks,
	 * but only for a logged-in user.
	 */
	public void showPopupWindow() {
		if (userRelationship != null && items != null) {
			if (userRelationship.isBlacked) {
				items[1] = "解除拉黑";
			} else {
				items[1] = "拉黑";
			}
			MMAlert.showAlertListView(getActivity(), null, items, null, true, new MMAlert.OnAlertSelectId() {
				@Override
				public void onClick(int whichButton) {
					if (whichButton == 0) {
						ReportUtil.showPopupWindow(getActivity(), account.uid, account.getFullName());
					} else if (whichButton == 1) {
						if (Session.getCurrentAccount().isAnonymous()) {
							KShareUtil.tipLoginDialog(getActivity());
						} else {
							blackOrCancelBlack();
						}
					}
				}
			});
		}
	}
	
	/**
	 * Handles every request made on userRelationship. After a successful follow it shows the
	 * reminder hint. It refreshes the reminder icon, which toasts only for subscribe and
	 * unsubscribe results, then restyles the follow button.
	 */
	private SimpleRequestListener relationlistener = new SimpleRequestListener() {

        @Override
        public void onRequestFinished(RequestObj rObj) {
            KShareUtil.dismissAlerDialog(loadingDialog);
            if(rObj.getAPIKey() == APIKey.APIKey_UserRelationship_SetFollow){
                showPopupwindow("打开上麦提醒");
            }
            if(rObj.getAPIKey()== APIKey.APIKey_USER_SUBSCRIBE || rObj.getAPIKey()== APIKey.APIKey_USER_UNSUBSCRIBE){
                switchWarnState(userRelationship.isFollow, userRelationship.subscribing, true);
            }else{
                switchWarnState(userRelationship.isFollow, userRelationship.subscribing, false);
            }
            setFollowBtnStatu(userRelationship);
            
            // The first finished request triggers one checkBlackWithMe call. isFirst is cleared
            // only while the activity is alive, so a callback that arrives after the activity is
            // gone leaves the check for a later callback.
            if(isFirst){
            	if (getActivity() != null && !getActivity().isFinishing()) {
            		isFirst = false;
                    userRelationship.checkBlackWithMe(account.uid);
				}
            }
            
        }

        @Override
        public void onRequestFailed(RequestObj rObj) {
            KShareUtil.dismissAlerDialog(loadingDialog);
            // Error number -1000 produces no toast; every other failure shows the mapped error
            // text.
            if(rObj.getErrno() != -1000)
                ToastUtils.show(getActivity(), ContextError.getErrorString(rObj.getErrno(),rObj.getErrObj()));
        }
    };
    
    /**
     * Writes the album count into the header once an album request on accountAlbums finishes. It
     * is public so that code loading the albums can attach it.
     */
    public SimpleRequestListener albumListener = new SimpleRequestListener() {

        @Override
        public void onRequestFinished(RequestObj rObj) {
            if (mZoneHead != null) {
                ((TextView) mZoneHead.findViewById(R.id.zone_pic_count))
                        .setText(String.valueOf(accountAlbums.albums.size()));
            }
        }
    };
    
    /**
     * 各种关系初始化状态，拉黑/相互关注 ...
     * @param mUserRelationship
     */
    private void setFollowBtnStatu(UserRelationship mUserRelationship) {
        // getAPIKey reports the last request made, which decides the block and unblock toasts.
        // After an unblock, isFollow is forced false so the button offers to follow again. The
        // styles take priority in this order: blocked, mutual follow, not following, following.
        if (mFollowBtn != null) {
            if (mUserRelationship.getAPIKey() == APIKey.APIKey_UserBlack_Add) {
                Toaster.showLong(getActivity(), "拉黑成功");
            }
            if (mUserRelationship.getAPIKey() == APIKey.APIKey_UserBlack_Del) {
                Toaster.showLong(getActivity(), "解除拉黑成功");
                mUserRelationship.isFollow = false;
            }
            if (mUserRelationship.isBlacked) {
                mFollowBtn.setBackgroundResource(R.drawable.zone_yellow_btn);
                mFollowBtn.setText(R.string.zone_unblack);
            } else {
                if (mUserRelationship.isFollow && mUserRelationship.isFollowed) {
                    mFollowBtn.setBackgroundResource(R.drawable.zone_yellow_btn_attention);
                    mFollowBtn.setText(R.string.zone_attention_for_each);
                } else {
                    if (!mUserRelationship.isFollow) {
                        mFollowBtn.setBackgroundResource(R.drawable.zone_green_btn);
                        mFollowBtn.setText(R.string.zone_attention);
                    } else {
                        mFollowBtn.setBackgroundResource(R.drawable.zone_yellow_btn_attention);
                        mFollowBtn.setText(R.string.zone_has_attention);
                    }
                }
            }
            
            
        }

    }
    /**
     * Cleared by relationlistener once the first block check has been sent.
     */
    protected boolean isFirst = true;
    /**
     * Picks one of three reminder icons: not following, following without reminder, or following
     * with reminder. The toasts appear only when showToast is true.
     */
    private void switchWarnState(boolean isFollow, boolean subscribing,
            boolean showToast) {
        if (isFollow) {
            if (subscribing) {
                iv_warn_btn.setImageResource(R.drawable.tuisong_has_zone);
                if(showToast){
                    ToastUtils.show(getActivity(), "已打开上麦提醒");
                }

            } else {
                iv_warn_btn.setImageResource(R.drawable.tuisong_no_zone);
                if(showToast){
                    ToastUtils.show(getActivity(), "已取消上麦提醒");
                }
            }
        } else {
            iv_warn_btn.setImageResource(R.drawable.tuisong_uncan_zone);
        }
        
    }
    
    /**
     * Shows a message bubble anchored at the reminder icon. The Handler, bound to the calling
     * thread's looper, dismisses it after 2500 ms.
     */
    private void showPopupwindow(String message){
        ArrowPopWindows arrowPopWindows = new ArrowPopWindows(this.getActivity(), R.layout.popup_window_subscribing, new ArrowPopWindows.OnViewCreateListener() {
            @Override
            public void onViewCreate(ViewGroup viewGroup) {

            }
        }, message);
        final ArrowPopWindows finalArrowPop = arrowPopWindows;
        arrowPopWindows.show(iv_warn_btn, 3);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                finalArrowPop.dismiss();
            }
        }, 2500);
    }
	
	/**
	 * Hook called with 0 after the fans list opens; it does nothing here.
	 */
	public void updateFansNotify(int update){
		
	}
	
	/**
	 * Hook called with 0 after the gift screen opens; it does nothing here.
	 */
	public void updateGiftNotify(int update){
		
	}
	
    /**
     * Compares the shown uid with the session uid. For another user, one UserRelationship is
     * created on the first call and reused on later calls.
     */
    private void showUser() {
        if (account.uid.equals(Session.getCurrentAccount().uid)) {
        	isMyZone = true;
            showHeadBtn(true);
        } else {
            // 不是对自己的操作
        	isMyZone = false;
            showHeadBtn(false);
            
            if(userRelationship == null){
                userRelationship = new UserRelationship();
                userRelationship.setListener(relationlistener);
            }
        }
    }
    
	/**
	 * The own zone shows edit and photo and hides follow, reminder and message; another user's
	 * zone shows the reverse.
	 */
	private void showHeadBtn(boolean isme) {
        if (isme) {
            mEditBtn.setVisibility(View.VISIBLE);
            mEditBtn.setOnClickListener(this);
            mPhotoBtn.setVisibility(View.VISIBLE);
            mPhotoBtn.setOnClickListener(this);
            mFollowBtn.setVisibility(View.GONE);
            iv_warn_btn.setVisibility(View.GONE);
            mSmsBtn.setVisibility(View.GONE);
        } else {
            mEditBtn.setVisibility(View.GONE);
            mPhotoBtn.setVisibility(View.GONE);
            mFollowBtn.setVisibility(View.VISIBLE);
            iv_warn_btn.setVisibility(View.VISIBLE);
            mSmsBtn.setVisibility(View.VISIBLE);
        }
    }
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
	}
	
	/**
	 * Called on pull-down; it does nothing here.
	 */
	public void refreshView() {
		
	}

	@Override
	public void onPullDownToRefresh() {
		refreshView();
	}

	@Override
	public void onPullUpToRefresh() {
		// 子类实现，分页拉取
		
	}
	
	/**
	 * Only RESULT_OK results are handled. Request codes 100 and 101 are passed to CameraUtil,
	 * whose returned file is kept for the later PHOTORESOULT step.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode==Activity.RESULT_OK) {
			switch (requestCode) {
			case 100:
			case 101: {
				File file = CameraUtil.onActivityResult(requestCode,
						resultCode, data, cameraFile, getActivity());
				if (file != null) {
					scrolFile = file;
				}
				break;
			}
			// A missing or empty picture file is ignored. Otherwise its path becomes
			// account.uploadImg and the upload call matches uploadType.
			case PHOTORESOULT: {
				if (scrolFile != null && scrolFile.length() > 0
						&& resultCode == Activity.RESULT_OK) {
					ULog.i(TAG, Uri.fromFile(scrolFile).toString());
					account.uploadImg = Uri.fromFile(scrolFile).getPath();
					switch (uploadType) {
					case UPLOAD_FACE_PIC:
						// After the face upload starts, the session user's three cached face
						// images are evicted so they are fetched again.
						account.modifyMyFace();
						ImageUtil.removeImageCacheFromMemoryDisk(Session.getCurrentAccount().face);
						ImageUtil.removeImageCacheFromMemoryDisk(Session.getCurrentAccount().face_original);
						ImageUtil.removeImageCacheFromMemoryDisk(Session.getCurrentAccount().face_small);
						break;
					case UPLOAD_ALBUM_PIC:
						account.uploadUserAlbums();
						break;
					case UPLOAD_HOME_PIC:
						account.modifyUserHomePic();
						break;
					}
				}
				break;
			}
			default:
				break;
			}
		} 
	}
	
	// 头像预览
	private void showFaceDialog() {
		// Builds a profile preview dialog each time it is called; the calendar is used only to
		// work out the star sign.
		final Calendar calendar  = Calendar.getInstance();
		final Dialog dialog = new Dialog(this.getActivity());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawableResource(R.color.white);
		View view = dialog.getLayoutInflater().inflate(
				R.layout.act_face_image_pager, null);
		ImageView face_pager_head_image = (ImageView) view
				.findViewById(R.id.face_pager_head_image);
		ViewGroup.LayoutParams params = face_pager_head_image.getLayoutParams();
		// The avatar is a square four fifths of the screen width; for example, a 1080 px screen
		// gives 864 px.
		params.height = UIUtil.getInstance().getmScreenWidth() * 4 / 5;
		params.width = UIUtil.getInstance().getmScreenWidth() * 4 / 5;
		face_pager_head_image.setLayoutParams(params);
		((TextView) view.findViewById(R.id.face_pager_nickname))
				.setText(account.getFullName());
		TextView face_pager_single = ((TextView) view
				.findViewById(R.id.face_pager_single));
		// A single value of 1 or 2 shows a relationship label; any other value hides the view.
		if (account.single == 1)
			face_pager_single.setText("单身");
		else if (account.single == 2)
			face_pager_single.setText("恋爱");
		else
			face_pager_single.setVisibility(View.GONE);
		
		ImageView levelImage = (ImageView) view.findViewById(R.id.face_page_user_level);
		TextView levelText = (TextView) view.findViewById(R.id.face_page_user_level_text);
		TextView levelName = (TextView) view.findViewById(R.id.face_page_user_level_name);
		// The level views start invisible and appear only for a level above 0.
		levelImage.setVisibility(View.INVISIBLE);
		levelText.setVisibility(View.INVISIBLE);
		levelName.setVisibility(View.INVISIBLE);
		
		if (levelImage != null && account.mLevel > 0) {
			levelImage.setVisibility(View.VISIBLE);
			levelText.setVisibility(View.VISIBLE);
			levelName.setVisibility(View.VISIBLE);
			ImageLoader.getInstance().displayImage(Level.getLevelStaticImage(
						Level.ImageSize.SIM, Level.ImageType.Group, account.mLevel),
						levelImage, ImageUtil.getDefaultLevelOption());
			
			if (getActivity() != null)
				levelText.setText(getActivity().getResources().getString(R.string.zone_info_level, account.mLevel));
			levelName.setText(account.mLevelName);
		}
		// A birthday that is empty or starts with "0" hides the birth and star sign views. For
		// example, "1995-07-14" sets year 1995, month index 6, since Calendar months start at 0,
		// and day 14, then shows "07-14" with the computed star sign.
		if (!TextUtils.isEmpty(account.birthday)
				&& !account.birthday.startsWith("0")) {
			String[] calendarStr = account.birthday.split("-");
			// With fewer than three parts, the birth views stay visible with their layout text; a
			// non-numeric part would make valueOf throw.
			if (calendarStr.length > 2) {
				calendar.set(Calendar.YEAR, Integer.valueOf(calendarStr[0]));
				calendar.set(Calendar.MONTH, Integer.valueOf(calendarStr[1])-1);
				calendar.set(Calendar.DATE, Integer.valueOf(calendarStr[2]));
				String constellation = DateUtil.date2Constellation(calendar);
				((TextView) view.findViewById(R.id.face_pager_birth))
						.setText(calendarStr[1] + "-" + calendarStr[2]);
				((TextView) view.findViewById(R.id.face_pager_constellation))
						.setText(constellation);
			}
		} else {
			((TextView) view.findViewById(R.id.face_pager_birth))
					.setVisibility(View.GONE);
			((TextView) view.findViewById(R.id.face_pager_constellation))
					.setVisibility(View.GONE);
		}

		if (!TextUtils.isEmpty(account.city)) {
			((TextView) view.findViewById(R.id.face_pager_city))
					.setText(account.city);
		} else {
			((TextView) view.findViewById(R.id.face_pager_city))
					.setVisibility(View.GONE);
		}
		if (!TextUtils.isEmpty(account.signature)) {
			((TextView) view.findViewById(R.id.face_pager_sign))
					.setText(account.signature);
		} else {
			((TextView) view.findViewById(R.id.face_pager_sign))
					.setText("此用户暂无签名");
		}
		ImageLoader.getInstance().displayImage(
				account.face, face_pager_head_image,
				ImageUtil.getDefaultOption());
		setSex((ImageView) view.findViewById(R.id.face_pager_sex));

		dialog.setContentView(view);
		dialog.setCanceledOnTouchOutside(true);
		// The dialog was created in this call and has not been shown, so the else branch runs: the
		// view is wired to close on tap and the dialog is shown.
		if (dialog.isShowing()) {
			dialog.cancel();
		} else {
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.cancel();
				}
			});
			dialog.show();
		}
	}

}
