/*
 * Shows a profile card for a live-room user as an overlay added straight into the host activity's
 * content view, with follow, push-reminder, connect-mic, private message, gift, album and
 * moderation actions. The constructor seeds an Account from the User already in hand. show()
 * builds the views, fills them from those seed fields, and starts network requests; the request
 * listeners then redraw the card and the follow and reminder buttons with server data.
 * userRelationship is shared by the follow, block and subscribe actions and by showPopupWindow,
 * and it exists only after show() has run doAPI. finish() tears the overlay down once and cancels
 * the moderation menu if it is still open.
 */
package cn.symetix.gallavia.room;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.symetix.gallavia.room.message.MicMessage;
import cn.symetix.gallavia.room.message.User;
import cn.symetix.gallavia.room.test.SimpleLiveRoomActivity;
import cn.symetix.gallavia.utils.ImageLoaderUtil;
import cn.symetix.gallavia.utils.RoomUtil;
import cn.symetix.gallavia.zone.ImageListActivity;
import cn.symetix.gonghui.R;

import com.boelroy.arrowpopwindows.lib.ArrowPopWindows;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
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
import com.garretra.kshare.utils.ToastUtils;
import com.garretra.kshare.utils.Toaster;
import com.garretra.kshare.utils.UIUtil;
import com.garretra.kshare.utils.ULog;
import com.garretra.kshare.widget.AlertAdapter;
import com.garretra.kshare.widget.MMAlert;

import eu.inmite.android.lib.dialogs.ISimpleDialogListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Serves as the click listener for the translucent overlay and for every panel button. Because the
 * card is a view inside the activity rather than a Dialog window, it stays on screen until
 * finish() removes it.
 */
public class LiveUserDialog implements OnClickListener {
	private static final String TAG = "LiveUserDialog";

	/**
	 * Selectors passed to doConnectMic, which maps them to the media field of the MicMessage it
	 * sends.
	 */
	private static final int VIDEO_CONNECTMIC = 0;
	private static final int AUDIO_CONNECTMIC = 1;

	/**
	 * Root overlay that fills the screen. It is null after finish(), so late request callbacks
	 * must check it before touching views.
	 */
	private FrameLayout mContent = null;
	/**
	 * Holds the moderation menu so finish() can cancel it if it is still open; it is cleared as
	 * soon as a menu item is picked.
	 */
	private Dialog mMoreDialog;
	private Dialog mConnectMicDailog;
	private Animation animShow;
	private User mUser;
	private Account mAccount;
	private TextView mFollowBtn;
	private View infoView;
	private DisplayImageOptions options = ImageUtil.getOvalDefaultOption();
	/**
	 * Separate Account used only for the album request; initData copies the uid into it, and the
	 * photos button reads its albums list.
	 */
	public Account accountAlbums;
	private Activity mActivity;
	/**
	 * Makes finish() run its teardown at most once, and stops showInfToView from writing into
	 * views that have already been removed.
	 */
	boolean finishing = false;
	private Calendar calendar;
	private ProgressLoadingDialog loadingDialog;
	/**
	 * Relation between the signed-in user and the shown user (follow, subscribe, blocked); it is
	 * created once in doAPI.
	 */
	private UserRelationship userRelationship;
	/**
	 * Holds this room's mic whitelist state for the shown user; it gets relationlistener only when
	 * addOrDelFromWhiteList runs.
	 */
	private UserRelationship userRelationWithe;
	private PopupWindow popupWindow;
	private Room room;
	/**
	 * Created lazily by addOrDelVice with its own listener, so vice-admin results never reach
	 * relationlistener.
	 */
	private UserRelationship mViceAdminRelation = null;
	private ImageView iv_warn_btn;

	/**
	 * Only stores state; no view exists until show() is called.
	 */
	public LiveUserDialog(Activity activity, User user, Room room) {
		this.mActivity = activity;

		this.room = room;

		this.initAccount(user);
	}

	/**
	 * Copies the fields the User already carries, so the card can show name, face and gender
	 * before any request returns.
	 */
	private void initAccount(User user) {
		this.mUser = user;
		mAccount = new Account();
		mAccount.uid = user.mUid;
		mAccount.nickname = user.mNickname;
		mAccount.setFullName(user.getFullName());
		mAccount.gender = user.mGender;
		mAccount.face = user.mFace;
	}

	/**
	 * The order matters: initData renders into the views initView creates, and addViewToActivity
	 * needs both mContent and the animation from initAnim.
	 */
	public void show() {
		this.initView();
		this.initAnim();
		this.initData();

		this.addViewToActivity();
	}

	/**
	 * Returns true only on the first call and false after that. It dereferences mContent without a
	 * null check, so show() must already have run.
	 */
	public boolean finish() {
		boolean ret = false;
		if (!finishing) {
			finishing = true;
			mContent.getChildAt(0).clearAnimation();
			mContent.clearAnimation();
			mContent.removeAllViews();
			mContent.setVisibility(View.GONE);
			// With mContent null, any later account response is ignored by showInfToView.
			mContent = null;
			if (mMoreDialog != null) {
				if (mMoreDialog.isShowing()) {
					mMoreDialog.cancel();
				}
				mMoreDialog = null;
			}
			if (mConnectMicDailog != null) {
				if (mConnectMicDailog.isShowing()) {
					mConnectMicDailog.cancel();
				}
				mConnectMicDailog = null;
			}

			System.gc();
			ret = true;
		}
		return ret;
	}

	/**
	 * Builds overlay > bottom panel (llPage) > inflated infoView. mContent's own click listener is
	 * what closes the card when the dimmed area is tapped.
	 */
	private void initView() {
		calendar = Calendar.getInstance();
		loadingDialog = new ProgressLoadingDialog(mActivity, "Loading...");
		mContent = new FrameLayout(mActivity);
		mContent.setBackgroundResource(R.color.translucent);
		mContent.setOnClickListener(this);

		// Consuming every touch here means taps inside the panel that no child handles stop at the
		// panel instead of reaching mContent and closing the card.
		LinearLayout llPage = new LinearLayout(mActivity){
			@Override
			public boolean onTouchEvent(MotionEvent event) {
				return true;
			}
		};
		llPage.setOrientation(LinearLayout.VERTICAL);
		FrameLayout.LayoutParams lpLl = new FrameLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		// Anchors the panel to the bottom of the full-screen overlay.
		lpLl.gravity = Gravity.BOTTOM;
		llPage.setLayoutParams(lpLl);
		mContent.addView(llPage);

		// The preference defaults to true, so the first card ever shown uses the layout with the
		// tip. It is saved as false straight away, so every later card uses the plain layout.
		if (PreferencesUtils.loadPrefBoolean(mActivity, "isFirst_show_dialog",
				true)) {
			infoView = LayoutInflater.from(mActivity).inflate(
					R.layout.live_user_dialog2, null);
			// Tapping the tip hides both the tip layout and its button; the preference was already
			// cleared, so the tip will not come back.
			infoView.findViewById(R.id.tip_btn_layout).setOnClickListener(
					new OnClickListener() {

						@Override
						public void onClick(View v) {
							infoView.findViewById(R.id.tip_btn_layout)
									.setVisibility(View.GONE);
							infoView.findViewById(R.id.tip_btn).setVisibility(
									View.GONE);
						}
					});
			llPage.setBackgroundResource(R.color.translucent);
			PreferencesUtils.savePrefBoolean(mActivity,
					"isFirst_show_dialog", false);
		} else {
			infoView = LayoutInflater.from(mActivity).inflate(
					R.layout.live_user_dialog, null);
			llPage.setBackgroundResource(R.color.white_translucent_95);
		}

		// Both layouts must define all of these ids, because the found views are used without null
		// checks.
		mFollowBtn = (TextView) infoView.findViewById(R.id.follow_btn);
		mFollowBtn.setOnClickListener(this);

		infoView.findViewById(R.id.connect_mic_btn).setOnClickListener(this);
		infoView.findViewById(R.id.sms_talk_btn).setOnClickListener(this);
		infoView.findViewById(R.id.send_gift_btn).setOnClickListener(this);
		infoView.findViewById(R.id.user_photos_btn).setOnClickListener(this);
		infoView.findViewById(R.id.more_btn).setOnClickListener(this);

		infoView.findViewById(R.id.close_btn).setOnClickListener(this);
		iv_warn_btn = (ImageView) infoView.findViewById(R.id.iv_warn_btn);
		iv_warn_btn.setOnClickListener(this);

		LinearLayout.LayoutParams lpWg = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		lpWg.setMargins(0, 0, 0, 0);
		infoView.setLayoutParams(lpWg);

		llPage.addView(infoView);
	}

	/**
	 * Slides the panel up from one panel height below its final place (Y goes from 1.0 to 0 of its
	 * own height) over 300 ms.
	 */
	private void initAnim() {
		animShow = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF,
				0, TranslateAnimation.RELATIVE_TO_SELF, 0,
				TranslateAnimation.RELATIVE_TO_SELF, 1,
				TranslateAnimation.RELATIVE_TO_SELF, 0);
		animShow.setDuration(300);
	}

	/**
	 * Renders the seeded fields first and then fires requests, so the card is filled at once and
	 * refreshed when the responses arrive.
	 */
	private void initData() {
		RoomUtil.OperationType type = RoomUtil.getOperationType(Session
				.getCurrentAccount().uid, mUser.mUid);
		if (type == RoomUtil.OperationType.Vip_Owner
				|| type == RoomUtil.OperationType.Vice_Owner) {

		} else if (type == RoomUtil.OperationType.Vip_Vip
				|| type == RoomUtil.OperationType.Vice_Vice
				|| type == RoomUtil.OperationType.Owner_Owner) {

		}
		accountAlbums = new Account();
		accountAlbums.uid = mAccount.uid;

		showInfToView(false);
		doAPI();
	}

	/**
	 * Adds the overlay above the activity's existing content. Child 0 (the panel) slides in while
	 * the whole overlay fades in with alpha_in.
	 */
	private void addViewToActivity() {
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT);
		mActivity.addContentView(mContent, params);

		mContent.getChildAt(0).clearAnimation();
		mContent.getChildAt(0).startAnimation(animShow);

		mContent.clearAnimation();
		mContent.startAnimation(AnimationUtils.loadAnimation(mActivity,
				R.anim.alpha_in));
	}

	/**
	 * Fills the card from mAccount. It runs once with the seed fields and again from
	 * accountListener after the server data arrives.
	 */
	private void showInfToView(boolean isGone) {
		if (mContent != null && !finishing) {
			ImageView face_pager_head_image = (ImageView) mContent
					.findViewById(R.id.user_head_image);
			// An empty face URL skips the load, so the layout's default image stays.
			if (!TextUtils.isEmpty(mAccount.face)) {
				ImageLoader.getInstance().displayImage(mAccount.face,
						face_pager_head_image, options);
			}
			if (!TextUtils.isEmpty(mAccount.getFullName())) {
				((TextView) mContent.findViewById(R.id.face_pager_nickname))
						.setText(mAccount.getFullName());
			}
			setSex(mContent);

			TextView face_pager_signature = (TextView) mContent
					.findViewById(R.id.face_pager_signature);

			// An empty signature falls back to the account's default_signature.
			if (TextUtils.isEmpty(mAccount.signature)) {
				face_pager_signature.setText(mAccount.default_signature);
			} else {
				face_pager_signature.setText(mAccount.signature);
			}

			if(SimpleLiveRoomActivity.isVipUser(mAccount.uid))
				mContent.findViewById(R.id.live_user_img_title).setVisibility(View.VISIBLE);
			else
				mContent.findViewById(R.id.live_user_img_title).setVisibility(View.GONE);

			ImageView levelImage = (ImageView) mContent.findViewById(R.id.face_page_user_level);
			TextView levelText = (TextView) mContent.findViewById(R.id.face_page_user_level_text);
			TextView levelName = (TextView) mContent.findViewById(R.id.face_page_user_level_name);
			// The level image and name are always made visible and the numeric text is always
			// hidden. Their content is set only when mLevel > 0; at 0 the image stays visible but
			// nothing is loaded into it.
			levelImage.setVisibility(View.VISIBLE);
			levelText.setVisibility(View.GONE);
			levelName.setVisibility(View.VISIBLE);
			if (levelImage != null && mAccount.mLevel > 0) {
				ImageLoader.getInstance().displayImage(
						Level.getLevelStaticImage(Level.ImageSize.SIM,
								Level.ImageType.Level, mAccount.mLevel),
						levelImage, ImageUtil.getDefaultLevelOption());
				if (mActivity != null) {
					levelText.setText(""
							+ mActivity.getResources().getString(
									R.string.zone_info_level,
									mAccount.mLevel));
				}
				levelName.setText(mAccount.mLevelName);
			}

			// The city row is shown only when a city is present and hidden otherwise.
			if (!TextUtils.isEmpty(mAccount.city)) {
				((TextView) mContent.findViewById(R.id.face_pager_city))
						.setText(mAccount.city);
				((TextView) mContent.findViewById(R.id.face_pager_city))
						.setVisibility(View.VISIBLE);
			} else {
				((TextView) mContent.findViewById(R.id.face_pager_city))
						.setVisibility(View.GONE);
			}

			// A non-empty auth_info replaces the signature line with the auth icon and text;
			// otherwise the signature is shown.
			if (!TextUtils.isEmpty(mAccount.auth_info)) {
				ImageView authicon = (ImageView) mContent
						.findViewById(R.id.face_page_user_authicon);
				TextView authtext = (TextView) mContent
						.findViewById(R.id.face_page_user_authtext);
				ImageLoaderUtil.displayImageBg(authicon,
						mAccount.authIcon, ImageUtil.getDefaultLevelOption());
				authtext.setTextColor(authtext.getContext().getResources()
						.getColor(R.color.color_C22500));
				authtext.setText(mAccount.auth_info);
				authicon.setVisibility(View.VISIBLE);
				authtext.setVisibility(View.VISIBLE);
				face_pager_signature.setVisibility(View.GONE);
			} else {
				face_pager_signature.setVisibility(View.VISIBLE);
			}
		}
	}

	private void doAPI() {
		this.doAPI(false);
	}

	/**
	 * A uid of "-1" makes the card load the signed-in account from Session instead of the seeded
	 * one. The isNew flag is not read.
	 */
	private void doAPI(boolean isNew) {
		ULog.d(TAG, "doAPI");

		if ("-1".equals(mAccount.uid)) {
			mAccount = Session.getCurrentAccount();
		}

		// Always skips the HTTP cache, so the card reflects current server data.
		mAccount.setCachePolicy(KHttpRequest.HttpCachePolicy.Cache_Policy_NeverUseCache);
		mAccount.setListener(accountListener);
		mAccount.getUserDialogInfo();

		// Albums are requested here and again in accountListener once the account info succeeds.
		accountAlbums.setListener(albumListener);

		accountAlbums.getUserAlbums();

		// Relationship objects are created only on the first call. Anonymous or missing sessions,
		// and a null room, send no relation queries, so the relation flags keep their defaults.
		if (userRelationship == null) {
			userRelationship = new UserRelationship();
			userRelationship.setListener(relationlistener);
			userRelationWithe = new UserRelationship();
			if (Session.getCurrentAccount() == null
					|| Session.getCurrentAccount().isAnonymous()) {

			} else if (room != null) {
				userRelationship.getRelationShipWithMe(mAccount.uid);
				userRelationWithe.checkWhiteWithMe(mAccount.uid, room.rid);
			}
		}

	}

	/**
	 * On success it hides the loading dialog, redraws with server fields and requests the albums
	 * again. On failure it shows the mapped error text.
	 */
	private SimpleRequestListener accountListener = new SimpleRequestListener() {
		@Override
		public void onRequestFinished(RequestObj rObj) {
			KShareUtil.dismissAlerDialog(loadingDialog);
			showInfToView(true);
			accountAlbums.getUserAlbums();
		}

		public void onRequestFailed(RequestObj rObj) {
			Toaster.showLong(mActivity, ContextError.getErrorString(
					rObj.getErrno(), rObj.getErrObj()));
			KShareUtil.dismissAlerDialog(loadingDialog);
		};
	};

	/**
	 * Only dismisses the loading dialog; the album data is read later from accountAlbums when the
	 * photos button is tapped.
	 */
	private SimpleRequestListener albumListener = new SimpleRequestListener() {
		@Override
		public void onRequestFinished(RequestObj rObj) {
			KShareUtil.dismissAlerDialog(loadingDialog);
		}

		public void onRequestFailed(RequestObj rObj) {
			KShareUtil.dismissAlerDialog(loadingDialog);
		};
	};

	/**
	 * Makes the block check run only after the first relation response of this card, and only
	 * while the activity is not finishing.
	 */
	private boolean isFirst = true;
	/**
	 * Shared by userRelationship and, after a whitelist action, userRelationWithe; it branches on
	 * the API key of the finished request. Whitelist add or delete shows a success toast, the
	 * whitelist check does nothing, and every other key refreshes the reminder icon and the follow
	 * button.
	 */
	private SimpleRequestListener relationlistener = new SimpleRequestListener() {
		@Override
		public void onRequestFinished(RequestObj rObj) {
			KShareUtil.dismissAlerDialog(loadingDialog);
			if (rObj.getAPIKey() == APIKey.APIKey_UserWhite_Add
					|| rObj.getAPIKey() == APIKey.APIKey_UserWhite_Del) {
				Toaster.showLong(mActivity, "操作成功");
			} else if (rObj.getAPIKey() == APIKey.APIKey_UserWhite_Check) {

			} else {
				// After a follow succeeds, a popup next to the reminder button offers push
				// reminders.
				if (rObj.getAPIKey() == APIKey.APIKey_UserRelationship_SetFollow) {
					showPopupwindow("打开上麦提醒");
				}
				// Only follow, subscribe and unsubscribe results show a toast with the icon
				// change. For example, after subscribe succeeds with isFollow true and subscribing
				// true, the icon becomes the "has" state and a toast appears.
				if (rObj.getAPIKey() == APIKey.APIKey_UserRelationship_SetFollow
						|| rObj.getAPIKey() == APIKey.APIKey_USER_SUBSCRIBE
						|| rObj.getAPIKey() == APIKey.APIKey_USER_UNSUBSCRIBE) {
					switchWarnState(userRelationship.isFollow,
							userRelationship.subscribing, true);
				} else {
					switchWarnState(userRelationship.isFollow,
							userRelationship.subscribing, false);
				}
				// rObj can be cast here because, in this class, this listener is only attached to
				// UserRelationship objects.
				setFollowBtnStatu((UserRelationship) rObj);

				if (isFirst && mActivity != null
						&& !mActivity.isFinishing()) {
					isFirst = false;
					userRelationship.checkBlackWithMe(mAccount.uid);
				}
			}
		}

		public void onRequestFailed(RequestObj rObj) {
			KShareUtil.dismissAlerDialog(loadingDialog);
			Toaster.showLong(mActivity, ContextError.getErrorString(
					rObj.getErrno(), rObj.getErrObj()));
		};
	};

	/**
	 * Gender 1 shows the boy icon and any other value shows the girl icon. gender is boxed, so it
	 * must be non-null.
	 */
	private void setSex(View view) {
		if (mAccount.gender.intValue() == 1) {
			((ImageView) view.findViewById(R.id.face_pager_sex))
					.setImageResource(R.drawable.zone_image_boy);
		} else {
			((ImageView) view.findViewById(R.id.face_pager_sex))
					.setImageResource(R.drawable.zone_image_girl);
		}
	}

	/**
	 * Asks before unfollowing. Only the confirm choice calls attentionOrCancelAttention, which
	 * unfollows because isFollow is true on this path.
	 */
	private void showItemClick() {
		MMAlert.showMyAlertDialog(mActivity,
				mActivity.getString(R.string.alert),
				mActivity.getString(R.string.dialog_zone_cancel_attention_title),
				R.string.ok, R.string.cancel, new MMAlert.OnAlertSelectId() {
					@Override
					public void onClick(int whichButton) {
						switch (whichButton) {
						case 102:// confirm: cancel the follow
							attentionOrCancelAttention();
							break;
						default:
							break;
						}
					}
				});
	}

	/**
	 * Adding to the block list asks for confirmation first, while removing acts at once. When
	 * isown is true, a confirmed block also kicks the user out for 60*60*24 = 86400 seconds.
	 * mActivity must be a FragmentActivity.
	 */
	private void blackOrCancelBlack(final boolean isown) {
		if (userRelationship != null) {
			userRelationship.setListener(relationlistener);
			if (!userRelationship.isBlacked) {
				MyDialogFragment dialog = (MyDialogFragment) MyDialogFragment
						.createBuilder(
								mActivity,
								((FragmentActivity) mActivity)
										.getSupportFragmentManager())
						.setTitle("拉黑").setMessage("确定将" + mUser.mNickname + "加入黑名单吗？")
						.setNegativeButtonText(R.string.cancel)
						.setPositiveButtonText(R.string.ok).show();
				dialog.setISimpleDialogListener(new ISimpleDialogListener() {
					@Override
					public void onPositiveButtonClicked(int requestCode) {
						loadingDialog.setTitle("处理拉黑");
						loadingDialog.show();
						userRelationship.addBlack(mAccount.uid);
						if (isown) {
							((SimpleLiveRoomActivity) mActivity).kickOut(
									mUser, 60 * 60 * 24);
						}
					}

					@Override
					public void onNegativeButtonClicked(int requestCode) {
					}
				});
			} else {
				loadingDialog.setTitle("取消拉黑");
				loadingDialog.show();
				userRelationship.delBlack(mAccount.uid);
			}
		}
	}

	/**
	 * Stops with a toast when the room does not allow connect-mic. Otherwise it shows a
	 * full-screen transparent dialog built from the record-type layout with its bottom section
	 * hidden.
	 */
	public void showConnectMicPopup() {
		if (!SimpleLiveRoomActivity.canDoConnectMic()) {
			Toaster.showShortAtCenter(mActivity, "不能连麦");
			return;
		}

		final Dialog dialog = new Dialog(mActivity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawableResource(R.color.transparent);

		View view = LayoutInflater.from(mActivity).inflate(
				R.layout.layout_record_type, null);

		dialog.setContentView(view);

		dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		dialog.setCanceledOnTouchOutside(true);

		if (dialog.isShowing()) {
			dialog.cancel();
		} else {
			OnClickListener mOnClickListener = new OnClickListener() {
				private Song cloneSong;

				@Override
				public void onClick(View v) {
					// Every button first closes the dialog; only the two on-mic buttons then do
					// anything.
					dialog.cancel();
					switch (v.getId()) {
					case R.id.btn_video_record:
						break;
					case R.id.btn_audio_record:
						break;
					case R.id.btn_video_record_hechang:
						break;
					case R.id.btn_video_on_mic:
						doConnectMic(VIDEO_CONNECTMIC);
						break;
					case R.id.btn_audio_on_mic:
						doConnectMic(AUDIO_CONNECTMIC);
						break;

					case R.id.btn_record_close:
						break;
					default:
						break;
					}

				}
			};
			view.findViewById(R.id.layout_record_bottom).setVisibility(
					View.GONE);
			view.findViewById(R.id.btn_video_on_mic).setOnClickListener(mOnClickListener);
			((TextView) view.findViewById(R.id.btn_video_on_mic))
					.setText(R.string.video_connectmic);
			view.findViewById(R.id.btn_audio_on_mic).setOnClickListener(mOnClickListener);
			((TextView) view.findViewById(R.id.btn_audio_on_mic))
					.setText(R.string.audio_connectmic);
			view.findViewById(R.id.btn_video_record).setOnClickListener(mOnClickListener);
			view.findViewById(R.id.btn_record_close).setOnClickListener(
					mOnClickListener);
			view.findViewById(R.id.btn_audio_record).setOnClickListener(mOnClickListener);
			view.findViewById(R.id.btn_video_record_hechang).setOnClickListener(mOnClickListener);
			
			
			dialog.show();
		}
	}

	/**
	 * Works only inside SimpleLiveRoomActivity. It closes the card before sending a MultiInviteMic
	 * message for the shown user, with media "V" or "audio"; any other type leaves the media
	 * unset.
	 */
	private void doConnectMic(int type) {
		if (mActivity instanceof SimpleLiveRoomActivity) {
			SimpleLiveRoomActivity ac = (SimpleLiveRoomActivity) mActivity;
			finish();
			MicMessage mic = new MicMessage(MicMessage.MicType.MultiInviteMic,
					this.room);
			mic.mUid = mUser.mUid;
			switch (type) {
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

	public void showPopupWindow() {// 弹出 拉黑 ，禁言 ，踢出的弹窗
		// Builds the menu from RoomUtil's operation type (signed-in uid against the shown uid).
		// userRelationship must exist, so show() must have run. For example, Owner_User in a Show
		// room for a user not yet whitelisted gives: allow mic, shield, kick out, add vice, block.
		final List<AlertAdapter.MenuItem> lists = new ArrayList<AlertAdapter.MenuItem>();
		AlertAdapter.MenuItem blackItem;
		if (!userRelationship.isBlacked) {
			blackItem = new AlertAdapter.MenuItem(mActivity.getString(R.string.blacked),
					TYPE_ADD_BLACKED, 0);
		} else {
			blackItem = new AlertAdapter.MenuItem(mActivity.getString(R.string.blacked_cancel),
					TYPE_DEL_BLACKED, 0);
		}
		
		// Shielding is a local preference keyed "mk_" plus the uid, and it reads false when the
		// key is absent.
		final boolean isMask = PreferencesUtils.loadPrefBoolean(mActivity,
				"mk_"+mUser.mUid, false);
		RoomUtil.OperationType mOperationType = RoomUtil.getOperationType(Session.getCurrentAccount().uid, mUser.mUid);
		// Outside SimpleLiveRoomActivity the type is forced to Vice_Owner, which offers only
		// shield and block.
		if(!(mActivity instanceof SimpleLiveRoomActivity))
			mOperationType =	RoomUtil.OperationType.Vice_Owner;
		ULog.d(TAG, "operationtype: " + mOperationType);
		switch (mOperationType) {
		case User_Owner:
		case User_Vice:
		case User_User:
		case User_Vip:
			if (isMask) {
				lists.add(new AlertAdapter.MenuItem(mActivity.getString(R.string.shielding_cancel),
						TYPE_SHIELDING_CANCEL, 0));
			} else {
				lists.add(new AlertAdapter.MenuItem(mActivity.getString(R.string.shielding),
						TYPE_SHIELDING, 0));
			}
			lists.add(blackItem);
			break;

		case Owner_User:
			if (room != null && room.mClass == Room.RoomClass.Show) {
				// The whitelist item goes in at index 0 so it heads the list, and it appears only
				// in Show-class rooms.
				if (!userRelationWithe.isAddedWhiteList)
						lists.add(0,new AlertAdapter.MenuItem(mActivity.getString(R.string.allow_mic),
							TYPE_ALLOW_MIC, 0));
				else
						lists.add(0,new AlertAdapter.MenuItem(mActivity.getString(R.string.del_allow_mic),
							TYPE_DEL_ALLOW_MIC, 0));
			}
			if (isMask) {
				lists.add(new AlertAdapter.MenuItem(mActivity.getString(R.string.shielding_cancel),
						TYPE_SHIELDING_CANCEL, 0));
			} else {
				lists.add(new AlertAdapter.MenuItem(mActivity.getString(R.string.shielding),
						TYPE_SHIELDING, 0));
			}
			lists.add(new AlertAdapter.MenuItem(mActivity.getString(R.string.kick_out), TYPE_KICK_OUT,
					0));
			lists.add(new AlertAdapter.MenuItem(mActivity.getString(R.string.add_vice), TYPE_ADD_VICE,
					0));
			lists.add(blackItem);
			break;

		case Owner_Vice:
			if (isMask) {
				lists.add(new AlertAdapter.MenuItem(mActivity.getString(R.string.shielding_cancel),
						TYPE_SHIELDING_CANCEL, 0));
			} else {
				lists.add(new AlertAdapter.MenuItem(mActivity.getString(R.string.shielding),
						TYPE_SHIELDING, 0));
			}
			lists.add(new AlertAdapter.MenuItem(mActivity.getString(R.string.kick_out), TYPE_KICK_OUT,
					0));
			lists.add(new AlertAdapter.MenuItem(mActivity.getString(R.string.del_vice), TYPE_DEL_VICE,
					0));
			break;

		case Owner_Vip:
			if (isMask) {
				lists.add(new AlertAdapter.MenuItem(mActivity.getString(R.string.shielding_cancel),
						TYPE_SHIELDING_CANCEL, 0));
			} else {
				lists.add(new AlertAdapter.MenuItem(mActivity.getString(R.string.shielding),
						TYPE_SHIELDING, 0));
			}
			lists.add(new AlertAdapter.MenuItem(mActivity.getString(R.string.kick_out), TYPE_KICK_OUT,
					0));
			lists.add(new AlertAdapter.MenuItem(mActivity.getString(R.string.add_vice), TYPE_ADD_VICE,
					0));
			lists.add(blackItem);
			break;
		case Vice_Vice:
		case Vip_Vip:
		case Vip_Owner:
		case Vice_Owner:
		case Vip_Vice:
			if (isMask) {
				lists.add(new AlertAdapter.MenuItem(mActivity.getString(R.string.shielding_cancel),
						TYPE_SHIELDING_CANCEL, 0));
			} else {
				lists.add(new AlertAdapter.MenuItem(mActivity.getString(R.string.shielding),
						TYPE_SHIELDING, 0));
			}
			lists.add(blackItem);
			break;
		case Vice_User:
		case Vip_User:
			if (isMask) {
				lists.add(new AlertAdapter.MenuItem(mActivity.getString(R.string.shielding_cancel),
						TYPE_SHIELDING_CANCEL, 0));
			} else {
				lists.add(new AlertAdapter.MenuItem(mActivity.getString(R.string.shielding),
						TYPE_SHIELDING, 0));
			}
			lists.add(new AlertAdapter.MenuItem(mActivity.getString(R.string.kick_out), TYPE_KICK_OUT,
					0));
			lists.add(blackItem);
			break;
		// This case puts kick out ahead of shielding.
		case Vice_Vip:
			lists.add(new AlertAdapter.MenuItem(mActivity.getString(R.string.kick_out), TYPE_KICK_OUT,
					0));
			if (isMask) {
				lists.add(new AlertAdapter.MenuItem(mActivity.getString(R.string.shielding_cancel),
						TYPE_SHIELDING_CANCEL, 0));
			} else {
				lists.add(new AlertAdapter.MenuItem(mActivity.getString(R.string.shielding),
						TYPE_SHIELDING, 0));
			}
			lists.add(blackItem);
			break;

		// Owner_Owner shows no menu at all.
		case Owner_Owner:
			return;

		// Types with no case here reach the menu call with an empty list.
		default:
			break;
		}

		// The dialog is kept so finish() can cancel it, and it is cleared as soon as an item is
		// picked.
		mMoreDialog = MMAlert.showMenuItemListView(mActivity, null, 
				lists, null, true,
				new MMAlert.onItemClickListener() {
			@Override
			public void onClick(int whichButton, AlertAdapter.MenuItem item) {
				mMoreDialog = null;
				switch (item.itemType) {
				case TYPE_ALLOW_MIC:
				case TYPE_DEL_ALLOW_MIC:
					addOrDelFromWhiteList();
					break;
				case TYPE_KICK_OUT:
					isKickOut();
					break;
				case TYPE_DEL_VICE:
				case TYPE_ADD_VICE:
					// Whether the target is already an admin decides the call: true deletes the
					// vice admin and false adds one, whichever of the two items was picked.
					addOrDelVice(SimpleLiveRoomActivity.isAdminUser(mUser.mUid, false));
					break;
				case TYPE_SHIELDING_CANCEL:
					// Removing the key brings back the false default that loadPrefBoolean reads.
					PreferencesUtils.removePref(mActivity,
							"mk_" + mUser.mUid);
					break;
				case TYPE_SHIELDING:
					PreferencesUtils.savePrefBoolean(mActivity,
							"mk_" + mUser.mUid, true);
					break;
				case TYPE_DEL_BLACKED:
				case TYPE_ADD_BLACKED:
					// isown is whether the signed-in user is an admin; for admins, a confirmed
					// block also kicks the user out.
					blackOrCancelBlack(SimpleLiveRoomActivity
							.isAdminUser(Session.getCurrentAccount().uid));
				default:
					break;
				}
			}
		});

	}

	/**
	 * The listener is attached once, on first use, and shows the same success toast for add and
	 * delete and the mapped error on failure. A null room sends nothing.
	 */
	private void addOrDelVice(boolean del) {
		if (mViceAdminRelation == null) {
			mViceAdminRelation = new UserRelationship();
			mViceAdminRelation.setListener(new SimpleRequestListener() {
				@Override
				public void onRequestFinished(RequestObj rObj) {
					super.onRequestFinished(rObj);
					switch (rObj.getAPIKey()) {
					case APIKey_Add_Vice_Admin:
						Toaster.showLongAtCenter(mActivity, "操作成功");
						break;
					case APIKey_Del_Vice_Admin:
						Toaster.showLongAtCenter(mActivity, "操作成功");
						break;
					default:
						break;
					}
				}

				@Override
				public void onRequestFailed(RequestObj rObj) {
					super.onRequestFailed(rObj);
					Toaster.showLongAtCenter(mActivity, ContextError.getErrorString(
							rObj.getErrno(), rObj.getErrObj()));
				}
			});
		}
		if (room != null) {
			if (del)
				mViceAdminRelation.delAdmin(mUser.mUid, room.rid);
			else
				mViceAdminRelation.addAdmin(mUser.mUid, room.rid);
		}
	}

	/**
	 * Asks for confirmation, then kicks the user out for 86400 seconds and closes the card.
	 * mActivity must be both a FragmentActivity and a SimpleLiveRoomActivity.
	 */
	public void isKickOut() {
		MyDialogFragment dialog = (MyDialogFragment) MyDialogFragment
				.createBuilder(
						mActivity,
						((FragmentActivity) mActivity)
								.getSupportFragmentManager()).setTitle("踢出房间")
				.setMessage("确定将该用户踢出房间24小时吗？")
				.setNegativeButtonText(R.string.cancel)
				.setPositiveButtonText(R.string.ok).show();
		dialog.setISimpleDialogListener(new ISimpleDialogListener() {

			@Override
			public void onPositiveButtonClicked(int requestCode) {
				((SimpleLiveRoomActivity) mActivity).kickOut(mUser, 60 * 60 * 24);
				finish();
			}

			@Override
			public void onNegativeButtonClicked(int requestCode) {
			}
		});
	}

	/**
	 * Toggles the follow state with a loading dialog. The result goes through relationlistener,
	 * which redraws the follow button and the reminder icon.
	 */
	private void attentionOrCancelAttention() {
		if (userRelationship != null) {
			userRelationship.setListener(relationlistener);
			if (!userRelationship.isFollow) {
				loadingDialog.setTitle("处理关注");
				loadingDialog.show();
				userRelationship.follow(mAccount.uid);
			} else {
				loadingDialog.setTitle("取消关注");
				loadingDialog.show();
				userRelationship.unFollow(mAccount.uid);
				// subscribing is cleared locally as soon as the unfollow request is sent, without
				// waiting for its response.
				userRelationship.subscribing = false;
			}
		}
	}

	/**
	 * Sends whitelist add or delete for this room according to the last known state. It needs both
	 * the relation object and a room, and attaches relationlistener so the success toast appears.
	 */
	private void addOrDelFromWhiteList() {
		if (userRelationWithe != null && room != null) {
			userRelationWithe.setListener(relationlistener);
			if (!userRelationWithe.isAddedWhiteList) {
				loadingDialog.setTitle("处理允许排麦");
				loadingDialog.show();
				userRelationWithe.addWhite(mAccount.uid, room.rid);
			} else {
				loadingDialog.setTitle("取消允许排麦");
				loadingDialog.show();
				userRelationWithe.delWhite(mAccount.uid, room.rid);
			}
		}
	}

	/**
	 * Checks the states in priority order: blocked (which also forces isFollow false), mutual
	 * follow, not following, then one-way follow. Right padding scales with density, so at density
	 * 2.0 it is 6*2 = 12 px, or 15*2 = 30 px for the one-way state.
	 */
	private void setFollowBtnStatu(UserRelationship mUserRelationship) {
		if (mFollowBtn != null) {
			if (mUserRelationship.isBlacked) {
				mUserRelationship.isFollow = false;
				mFollowBtn.setText(R.string.cancel_blcaked);
				mFollowBtn.setBackgroundResource(R.drawable.live_dialog_black);
				mFollowBtn.setPadding(0, 0, (int)(6*UIUtil.getInstance().getDensity()), 0);
			} else if (mUserRelationship.isFollow && mUserRelationship.isFollowed) {
				mFollowBtn.setText(R.string.follow_followed);
				mFollowBtn
						.setBackgroundResource(R.drawable.live_dialog_black);
				mFollowBtn.setPadding(0, 0, (int)(6*UIUtil.getInstance().getDensity()), 0);
			} else if (!mUserRelationship.isFollow) {
				mFollowBtn.setText(R.string.do_follow);
				mFollowBtn
						.setBackgroundResource(R.drawable.live_dialog_follow);
				mFollowBtn.setPadding(0, 0, 0, 0);
			} else {
				mFollowBtn.setText(R.string.isfollowed);
				mFollowBtn
						.setBackgroundResource(R.drawable.live_dialog_followed);
				mFollowBtn.setPadding(0, 0, (int)(15*UIUtil.getInstance().getDensity()), 0);
			}
		}
	}

	/**
	 * Chooses among three icons: not following, following with reminders on, and following with
	 * reminders off. Only the first two states can show a toast.
	 */
	private void switchWarnState(boolean isFollow, boolean subscribing,
			boolean showToast) {
		if (isFollow) {
			if (subscribing) {
				iv_warn_btn.setImageResource(R.drawable.tuisong_has_room);
				if (showToast)
					ToastUtils.show(mActivity, "已打开上麦提醒");
			} else {
				iv_warn_btn.setImageResource(R.drawable.tuisong_no_room);
				if (showToast)
					ToastUtils.show(mActivity, "已取消上麦提醒");
			}
		} else {
			iv_warn_btn.setImageResource(R.drawable.tuisong_uncan_room);
		}
	}

	/**
	 * 弹窗提示info
	 * 
	 * @param info
	 */
	private void showPopupwindow(String info) {
		// Anchors an arrow popup with the given text to the reminder button. A Handler on the
		// calling thread's looper dismisses it after 2500 ms.
		ArrowPopWindows arrowPopWindows = new ArrowPopWindows(mActivity,
				R.layout.popup_window_subscribing,
				new ArrowPopWindows.OnViewCreateListener() {
					@Override
					public void onViewCreate(ViewGroup viewGroup) {
					}
				}, info);
		arrowPopWindows.show(iv_warn_btn, 2);
		final ArrowPopWindows f = arrowPopWindows;
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				f.dismiss();
			}
		}, 2500);
	}

	@Override
	public void onClick(View v) {
		// Tapping the dimmed background closes the card; the switch below then runs on the
		// overlay's id.
		if (v.equals(mContent)) {
			this.finish();
		}
		switch (v.getId()) {
		case R.id.follow_btn:
			// Anonymous users get the login prompt. Otherwise a blocked user is unblocked
			// directly, a followed user triggers the unfollow confirmation, and anyone else is
			// followed.
			if (Session.getCurrentAccount().isAnonymous())
				KShareUtil.tipLoginDialog(mActivity);
			else if (userRelationship.isBlacked) {
				blackOrCancelBlack(false);
			} else if (userRelationship.isFollow) {
				showItemClick();
			} else {
				attentionOrCancelAttention();
			}
			break;
		case R.id.iv_warn_btn:
			// The icon and toast update only when the subscribe or unsubscribe response reaches
			// relationlistener. Without a follow, the user gets a hint popup instead.
			if (userRelationship.isFollow) {
				if (userRelationship.subscribing) {
					userRelationship.unSubscribe(mAccount.uid);
				} else {
					userRelationship.subscribe(mAccount.uid);
				}
			} else
				showPopupwindow("关注之后才能打开上麦提醒");
			break;
		case R.id.close_btn:
			finish();
			break;
		case R.id.connect_mic_btn:
			showConnectMicPopup();
			break;
		case R.id.sms_talk_btn:
			if (Session.getCurrentAccount().isAnonymous())
				KShareUtil.tipLoginDialog(mActivity);
			else if (mActivity != null
					&& mActivity instanceof SimpleLiveRoomActivity) {
				// The card closes before the activity opens the message or gift UI, so the panel
				// is gone first.
				this.finish();
				((SimpleLiveRoomActivity) mActivity).sendMessage(mUser, true);
			}
			break;
		case R.id.send_gift_btn:
			if (Session.getCurrentAccount().isAnonymous())
				KShareUtil.tipLoginDialog(mActivity);
			else if (mActivity != null
					&& mActivity instanceof SimpleLiveRoomActivity) {
				this.finish();
				((SimpleLiveRoomActivity) mActivity).sendGiftInMessage(
						R.id.container,true,mUser);
			}
			break;
		case R.id.user_photos_btn:
			// Uses the album list filled by accountAlbums. An empty list shows a toast, and an
			// anonymous target does nothing.
			if (this.accountAlbums.albums.size() == 0
					&& !mAccount.isAnonymous())
				Toaster.showLongAtCenter(mActivity, "该用户暂时未有相册..");
			else if (this.accountAlbums.albums.size() > 0
					&& !mAccount.isAnonymous())
			ImageListActivity.launch(mActivity, accountAlbums.uid);
			break;
		case R.id.more_btn:
			showPopupWindow();
			break;
		}
	}

	/**
	 * Menu item types that showPopupWindow attaches to its entries and that the item-click switch
	 * dispatches on; allow mic uses 0.
	 */
	private static final int TYPE_KICK_OUT = 1;
	private static final int TYPE_ADD_VICE = 2;
	private static final int TYPE_DEL_ALLOW_MIC = 3;
	private static final int TYPE_DEL_VICE = 4;
	private static final int TYPE_SHIELDING_CANCEL = 5;
	private static final int TYPE_SHIELDING = 6;
	private static final int TYPE_ADD_BLACKED = 7;
	private static final int TYPE_DEL_BLACKED = 8;
	private static final int TYPE_ALLOW_MIC = 0;

}
