/*
 * Runs the screen that both creates a new farmily club with its room and edits or dissolves an
 * existing one; the mode is chosen by whether a Club arrives in the launch intent. In edit mode it
 * fetches the club from the server, and RoomListener copies the returned club and room into mClub
 * and mRoom and redraws the form through showResultView. Checkbox state travels through mHandler,
 * so queued updates land after the current call returns. Saving copies the form back into mRoom
 * and mClub before calling addClub or editClub. Creating, deleting, mode changes and leaving each
 * pass through confirmation dialogs routed by request code to onPositiveButtonClicked.
 */
package cn.symetix.gallavia.room.farmily;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.symetix.gallavia.emoji.EmojiEditText;
import cn.symetix.gallavia.room.edit.BaseEditRoomActivity;
import cn.symetix.gallavia.room.edit.WhiteListAcitivity;
import cn.symetix.gallavia.share.ShareObject;
import cn.symetix.gallavia.utils.CameraUtil;
import cn.symetix.gonghui.R;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.garretra.kshare.Session;
import com.garretra.kshare.dialog.MyDialogFragment;
import com.garretra.kshare.dialog.ProgressLoadingDialog;
import com.garretra.kshare.http.ContextError;
import com.garretra.kshare.requestobjs.Account;
import com.garretra.kshare.requestobjs.Club;
import com.garretra.kshare.requestobjs.RequestObj;
import com.garretra.kshare.requestobjs.Room;
import com.garretra.kshare.requestobjs.SimpleRequestListener;
import com.garretra.kshare.requestobjs.ThirdConfig;
import com.garretra.kshare.thirdblog.SnsService;
import com.garretra.kshare.utils.Constants;
import com.garretra.kshare.utils.ImageUtil;
import com.garretra.kshare.utils.KShareUtil;
import com.garretra.kshare.utils.StringUtils;
import com.garretra.kshare.utils.ToastUtils;
import com.garretra.kshare.utils.Toaster;
import com.garretra.kshare.utils.ULog;
import com.garretra.kshare.widget.MMAlert;

import eu.inmite.android.lib.dialogs.ISimpleDialogListener;

import java.io.File;

public class EditFarmilyRoomActivity extends BaseEditRoomActivity implements View.OnClickListener, ISimpleDialogListener {

	private static final String TAG = EditFarmilyRoomActivity.class.getName();
	/**
	 * 相机拍照后的文件
	 */
	private File cameraFile;
	/**
	 * 裁剪后的文件
	 */
	private File scrolFile;
	private ImageView mRoomPhoto;
	private TextView mRoomId;
	private EditText mRoomName;
	private EditText mFarmilyName;
	private EditText mRoomPass;
	private CheckBox mNeedPass;
	private CheckBox mAllowAllMic;
	private CheckBox mAllowMyFriendsMic;
	private CheckBox mNoAllowAllMic;
	/**
	 * Checked means a Normal room and unchecked means a Show room; the listener writes this into
	 * mRoom.mClass.
	 */
	private CheckBox mMode;
	private View mHeadBack;
	private TextView mTitle;
	private Button mSaveBtn;
	private Button mCreatOrDeleteBtn;
	private EmojiEditText mRoomNotice;
	private CheckBox mVedioPlayMode;
	private EditText mFarmilyContactInfo;
	/**
	 * The room class as first shown by showResultView; saveSetting compares against it to warn
	 * that changing mode clears the mic queue.
	 */
	private Room.RoomClass initMode = Room.RoomClass.Normal;
	private Club mClub;

	// UI 更新消息类型
	protected static final int UPDATE_UI_PASSWORD = 0;
	protected static final int UPDATE_UI_MODE = 1;
	protected static final int UPDATE_VEDIO_UI_MODE = 2;
	// Dialog 常量定义
	protected static final int DIALOG_ADD_CLUB_CODE = 101;
	protected static final int DIALOG_DELETE_CLUB_CODE_1 = 102;
	protected static final int DIALOG_DELETE_CLUB_CODE_2 = 103;
	protected static final int DIALOG_SAVE_TIP_CODE_2 = 104;
	protected static final int DIALOG_SAVE_TRUE_CODE = 105;
	/**
	 * Applies queued checkbox states on the thread that built the activity; msg.obj carries the
	 * boolean that handleMessage(int, boolean) boxed.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			int what = msg.what;
			boolean status = (Boolean) msg.obj;
			switch (what) {
			case UPDATE_UI_PASSWORD:
				mNeedPass.setChecked(status);
				break;
			case UPDATE_UI_MODE:
				mMode.setChecked(status);
				break;
			case UPDATE_VEDIO_UI_MODE:
				mVedioPlayMode.setChecked(status);
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}

	};
	private ProgressLoadingDialog loadingDialog;
	/**
	 * Makes the mode listener skip its first callback, such as one raised by setChecked(true) in
	 * initView if that call changes the state, so setup triggers no toast and no class change.
	 */
	private boolean isFirstCheck = true;

	/**
	 * A null club leaves the extra unset, so initData treats the screen as creating a new club.
	 */
	public static void launch(final Context from, final Club club) {
		Intent intent = new Intent(from, EditFarmilyRoomActivity.class);
		if (club != null) {
			intent.putExtra(Constants.CLUB, club);
		}
		from.startActivity(intent);
	}

	private void createUploadDialog() {
		// Picking item 0 opens the system gallery and item 1 opens the camera, keeping the
		// returned file in cameraFile for onActivityResult.
		MMAlert.showAlertListView(EditFarmilyRoomActivity.this, getString(R.string.alert_upload_pic), getResources().getStringArray(R.array.alert_upload_pic_item), null, true,
				new MMAlert.OnAlertSelectId() {

					@Override
					public void onClick(int whichButton) {
						switch (whichButton) {
						case 0:
							// 选取本地图片
							CameraUtil.gotoSysPic(EditFarmilyRoomActivity.this);
							break;
						case 1:
							// 拍照
							cameraFile = CameraUtil.gotoSysCamera(EditFarmilyRoomActivity.this);
							break;
						default:
							break;
						}
					}
				});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 4:
			// The image is applied only when the result is RESULT_OK and scrolFile holds data. It
			// sets uploadImg for the next save and evicts the room's current medium and small
			// pictures from the image cache so the old ones are not shown again.
			if (scrolFile != null && scrolFile.length() > 0L && resultCode == RESULT_OK) {
				ImageLoader.getInstance().displayImage("file://" + scrolFile.getPath(), mRoomPhoto);
				mRoom.uploadImg = scrolFile.getPath();
				ImageUtil.removeImageCacheFromMemoryDisk(mRoom.pic_mid);
				ImageUtil.removeImageCacheFromMemoryDisk(mRoom.pic_small);
			}
			break;
		default:
			// Any other request code goes to CameraUtil, which may return the next file to
			// process; a null return leaves scrolFile as it was.
			File file = CameraUtil.onActivityResult(requestCode, resultCode, data, cameraFile, EditFarmilyRoomActivity.this);
			if (file != null) {
				scrolFile = file;
			}
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_edit_farmily_room);
		// initView must run before initData, because initData sets text on views that initView
		// looks up.
		initView();
		initData();
	}

	@Override
	public void initView() {
		super.initView();
		mTitle = (TextView) findViewById(R.id.head_title);
		mHeadBack = findViewById(R.id.head_back);
		mHeadBack.setOnClickListener(this);
		loadingDialog = new ProgressLoadingDialog(this, "Loading...");
		mRoomPhoto = (ImageView) findViewById(R.id.edit_room_image);
		// Giving the photo focus means no edit field holds focus when the form first shows.
		mRoomPhoto.setFocusable(true);
		mRoomPhoto.requestFocus();
		mRoomPhoto.setFocusableInTouchMode(true);
		mRoomPhoto.setOnClickListener(this);
		mRoomId = (TextView) findViewById(R.id.edit_room_id);
		mRoomName = (EditText) findViewById(R.id.edit_room_name);
		mFarmilyName = (EditText) findViewById(R.id.farmily_name);
		mFarmilyContactInfo = (EditText) findViewById(R.id.edit_room_contact_info);
		mAllowAllMic = (CheckBox) findViewById(R.id.edit_room_allow_all_mic);
		mAllowAllMic.setOnCheckedChangeListener(new CheckListener());
		mAllowMyFriendsMic = (CheckBox) findViewById(R.id.edit_room_allow_myfriends_mic);
		mAllowMyFriendsMic.setOnCheckedChangeListener(new CheckListener());
		mNoAllowAllMic = (CheckBox) findViewById(R.id.edit_room_no_allow_mic);
		mNoAllowAllMic.setOnCheckedChangeListener(new CheckListener());
		mRoomPass = (EditText) findViewById(R.id.edit_room_passward);
		mNeedPass = (CheckBox) findViewById(R.id.edit_room_passward_check);
		mNeedPass.setOnCheckedChangeListener(new CheckListener());
		// The password, mode and video boxes all start checked, which means no password, Normal
		// mode and video allowed, until server data says otherwise.
		mNeedPass.setChecked(true);
		mMode = (CheckBox) findViewById(R.id.edit_room_mode);
		mMode.setOnCheckedChangeListener(new CheckListener());
		mMode.setChecked(true);
		mVedioPlayMode = (CheckBox) findViewById(R.id.edit_room_vedio_play_mode);
		mVedioPlayMode.setOnCheckedChangeListener(new CheckListener());
		mVedioPlayMode.setChecked(true);
		mCreatOrDeleteBtn = (Button) findViewById(R.id.edit_room_save_button);
		mCreatOrDeleteBtn.setOnClickListener(this);
		// 85 of the drawable's 0 to 255 alpha range leaves the tip background about one-third
		// opaque.
		findViewById(R.id.edit_room_image_tip).getBackground().setAlpha(85);
		mRoomNotice = (EmojiEditText) findViewById(R.id.edit_room_notice);
		// 白名单排麦设置
		findViewById(R.id.edit_room_allow_a_little_mic_layout).setOnClickListener(this);
		// 房间名称设置
		findViewById(R.id.edit_room_name_layout).setOnClickListener(this);
		// QQ群设置
		findViewById(R.id.edit_room_contact_info_layout).setOnClickListener(this);
		// 允许所有人排麦
		findViewById(R.id.edit_room_allow_all_mic_layout).setOnClickListener(this);
		// 允许好友排麦
		findViewById(R.id.edit_room_allow_myfriends_mic_layout).setOnClickListener(this);
		// 不允许排麦
		findViewById(R.id.edit_room_no_allow_mic_layout).setOnClickListener(this);
		// 允许视频播放
		findViewById(R.id.edit_room_vedio_play_layout).setOnClickListener(this);
		// 房间模式切换
		findViewById(R.id.edit_room_mode_layout).setOnClickListener(this);
		// 私密房间
		findViewById(R.id.edit_room_passward_layout).setOnClickListener(this);
	}

	/**
	 * <p>
	 * 初始化数据
	 * </p>
	 */
	private void initData() {
		mClub = (Club) getIntent().getSerializableExtra(Constants.CLUB);
		// A fresh Room is made even when editing; its isNew flag is set only when no club came in,
		// and that flag picks the create or edit layout below.
		mRoom = new Room();
		if (mClub == null) {
			mClub = new Club();
			mRoom.isNew = true;
		}
		mClub.setListener(new RoomListener());
		if (mRoom.isNew) {
			mTitle.setText(R.string.farmily_creat);
			mCreatOrDeleteBtn.setText(R.string.farmily_creat);
			// 家族名称设置
			findViewById(R.id.edit_farmily_name_layout).setOnClickListener(this);
			// Creating hides the other settings, the password row and the talk frequency row, and
			// only a new club gets the family name row as a tap target.
			findViewById(R.id.other_setting_layout).setVisibility(View.GONE);
			findViewById(R.id.edit_room_passward_layout).setVisibility(View.GONE);
			findViewById(R.id.edit_room_talk_frequency_layout).setVisibility(View.GONE);
		} else {
			mSaveBtn = (Button) findViewById(R.id.head_right);
			mSaveBtn.setOnClickListener(this);
			mSaveBtn.setVisibility(View.VISIBLE);
			mSaveBtn.setText(" 保存  ");
			mTitle.setText(R.string.farmily_manager);
			mCreatOrDeleteBtn.setText(R.string.farmily_delete);
			findViewById(R.id.edit_room_id_layout).setVisibility(View.VISIBLE);
			mFarmilyName.setTextColor(getResources().getColor(R.color.color_bebebe));
			// This first draw uses the empty Room made above; the fetched room is drawn again when
			// the Info request succeeds in RoomListener.
			showResultView();

			if (mClub.mRoom != null) {
				mRoom = mClub.mRoom;
			}
			// The club is switched to an Info request with id "-1" before refresh, so the listener
			// sees APIKey_Get_Club_Info and calls showResultView.
			mClub.mType = Club.ClubType.Info;
			mClub.mId = "-1";
			mClub.refresh();
		}
	}

	@Override
	public void showResultView() {
		super.showResultView();
		boolean status;
		mRoomId.setText(mRoom.rid);
		mFarmilyName.setText(mClub.mName);
		mFarmilyName.setEnabled(false);
		mRoomName.setText(mRoom.name);
		mRoomNotice.setText(mRoom.welcome);
		mFarmilyContactInfo.setText(mClub.mQQClub);
		setAllowMicType(mRoom.allowmic);
		if (mRoom.needpwd) {
			mRoomPass.setVisibility(View.VISIBLE);
			mRoomPass.setText(mRoom.passward);
		}
		ULog.d(TAG, "mRoom.needpwd = " + mRoom.needpwd);

		// The password checkbox is inverted: checked means no password is needed.
		status = !mRoom.needpwd;

		handleMessage(UPDATE_UI_PASSWORD, status);

		ULog.d(TAG, "mRoom.mClass = " + mRoom.mClass);
		switch (mRoom.mClass) {
		case Show:
			status = false;
			handleMessage(UPDATE_UI_MODE, status);
			break;
		case Normal:
		default:
			break;
		}
		// Recorded after the mode message is queued but before the handler applies it, so this
		// holds the server's class.
		initMode = mRoom.mClass;

		mRoomPhoto.setFocusable(true);
		mRoomPhoto.requestFocus();
		mRoomPhoto.setFocusableInTouchMode(true);

		showRoomPic();

		status = mRoom.allowVideo == 0;
		handleMessage(UPDATE_VEDIO_UI_MODE, status);
	}

	/**
	 * 
	 * <p>
	 * 发消息修改ui显示状态
	 * </p>
	 * 
	 * @param what
	 * @param arg1
	 */
	private void handleMessage(int what, boolean arg1) {
		// Posts rather than sets directly, so the change reaches the checkbox, and fires its
		// listener, only after the caller returns.
		if (mHandler != null) {
			Message message = mHandler.obtainMessage();
			message.what = what;
			message.obj = arg1;
			mHandler.sendMessage(message);
		}
	}

	private void showRoomPic() {
		if (mRoom != null) {
			ImageLoader.getInstance().displayImage(mRoom.pic_mid, mRoomPhoto, ImageUtil.getDefaultOption());
		}
	}

	/**
	 * Maps the server's mic setting to one checked box: 0 is nobody, 1 is everyone, 2 is friends,
	 * and any other value falls back to everyone. The checked box is made unclickable so tapping
	 * it cannot clear the only selection.
	 */
	private void setAllowMicType(int type) {
		switch (type) {
		case 0:
			mNoAllowAllMic.setChecked(true);
			mNoAllowAllMic.setClickable(false);
			mAllowAllMic.setChecked(false);
			mAllowMyFriendsMic.setChecked(false);
			break;
		case 1:
			mNoAllowAllMic.setChecked(false);
			mAllowAllMic.setChecked(true);
			mAllowAllMic.setClickable(false);
			mAllowMyFriendsMic.setChecked(false);
			break;
		case 2:
			mNoAllowAllMic.setChecked(false);
			mAllowAllMic.setChecked(false);
			mAllowMyFriendsMic.setChecked(true);
			mAllowMyFriendsMic.setClickable(false);
			break;
		default:
			mNoAllowAllMic.setChecked(false);
			mAllowAllMic.setChecked(true);
			mAllowAllMic.setClickable(false);
			mAllowMyFriendsMic.setChecked(false);
			break;
		}
	}

	private int getAllowMicType() {
		// Reverses setAllowMicType: everyone wins over friends, and 0 results when neither is
		// checked, including when only the no-mic box is set.
		return mAllowAllMic.isChecked() ? 1 : mAllowMyFriendsMic.isChecked() ? 2 : 0;
	}

	private void shareToSns() {
		Account account = Session.getCurrentAccount();
		// Without a current account, or without QQ share config, nothing is shared at all.
		if (account != null) {
			String shareMsg = String.format("xxxxxxx 我正在爱唱现场秀K歌(房间名： %s,房间ID：%s)！小伙伴们快来一起唱歌吧！", mRoom.name, mRoom.rid);

			SnsService.getShareRoomUrl(mRoom.rid, ThirdConfig.ThirdType.QQ, ThirdConfig.ThirdInfoType.RoomNew);

			ThirdConfig.ThirdInfo info = ThirdConfig.getThirdInfo(ThirdConfig.ThirdType.QQ, ThirdConfig.ThirdInfoType.RoomNew);
			if (info != null) {
				info.formatMsg(mRoom, null);
				String shareUrl = info.imgurl;

				String shareMicroMsg = "";
				String url = SnsService.getShareRoomUrl(mRoom.rid, ThirdConfig.ThirdType.QQWeiBo, ThirdConfig.ThirdInfoType.RoomNew);
				info = ThirdConfig.getThirdInfo(ThirdConfig.ThirdType.QQWeiBo, ThirdConfig.ThirdInfoType.RoomNew);
				if (info != null) {
					shareMicroMsg = info.formatMsg(mRoom, null);
				}

				// For QQ Weibo and then Sina, a configured formatted message is used when
				// non-empty; otherwise the plain message built above is used. Either way the room
				// URL is appended.
				if (TextUtils.isEmpty(shareMicroMsg)) {
					SnsService.doRoomShareToQQWeibo(this, new ShareObject(mRoom, ThirdConfig.ThirdInfoType.RoomNew, shareMsg), null, null, shareMsg + url);
				} else {
					SnsService.doRoomShareToQQWeibo(this, new ShareObject(mRoom, ThirdConfig.ThirdInfoType.RoomNew, shareMicroMsg, ThirdConfig.ThirdType.QQWeiBo, null), null, null, shareMicroMsg + url);
				}

				shareMicroMsg = "";
				url = SnsService.getShareRoomUrl(mRoom.rid, ThirdConfig.ThirdType.SINA, ThirdConfig.ThirdInfoType.RoomNew);
				info = ThirdConfig.getThirdInfo(ThirdConfig.ThirdType.SINA, ThirdConfig.ThirdInfoType.RoomNew);
				if (info != null) {
					shareMicroMsg = info.formatMsg(mRoom, null);
				}

				if (TextUtils.isEmpty(shareMicroMsg)) {
					SnsService.doRoomShareToSina(null, new ShareObject(mRoom, ThirdConfig.ThirdInfoType.RoomNew, shareMsg), null, shareMsg + url);
				} else {
					SnsService.doRoomShareToSina(null, new ShareObject(mRoom, ThirdConfig.ThirdInfoType.RoomNew, shareMicroMsg, ThirdConfig.ThirdType.SINA, null), null, shareMicroMsg + url);
				}
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	// 点击保存按键事件
	private void entrySavePress() {
		// Checks run in order: family name, room name, then a password only when one is required.
		// Only the first failure is reported, and nothing is written to mRoom until all pass.
		if (TextUtils.isEmpty(mFarmilyName.getText().toString())) {
			Toaster.showLong(this, "请填写家族名称");
		} else if (TextUtils.isEmpty(mRoomName.getText().toString())) {
			Toaster.showLong(this, "请填写房间名称");
		} else if (!(mNeedPass.isChecked()) && TextUtils.isEmpty(mRoomPass.getText().toString())) {
			mRoomPass.requestFocus();
			Toaster.showLong(this, "请填写密码");
		} else {
			mRoom.name = mRoomName.getText().toString();
			mRoom.allowmic = getAllowMicType();
			mRoom.needpwd = !mNeedPass.isChecked();
			// Video checked is stored as allowVideo 0 and unchecked as 1, matching showResultView.
			mRoom.allowVideo = mVedioPlayMode.isChecked() ? 0 : 1;
			mRoom.passward = mRoomPass.getText().toString().trim();
			mRoom.welcome = mRoomNotice.getText().toString();

			mClub.mName = mFarmilyName.getText().toString();
			mClub.mQQClub = mFarmilyContactInfo.getText().toString();
			mClub.mRoom = mRoom;
			// New clubs are sent only after the user confirms in the dialog;
			// onPositiveButtonClicked then calls addClub. Existing clubs are saved at once.
			if (mRoom.isNew) {
				MyDialogFragment.createBuilder(EditFarmilyRoomActivity.this, getSupportFragmentManager()).setTitle(R.string.farmily_creat).setMessage(R.string.farmily_creat_tip)
						.setNegativeButtonText(R.string.cancel).setRequestCode(DIALOG_ADD_CLUB_CODE).setPositiveButtonText(R.string.farmily_creat_item).show();
			} else {
				mClub.editClub();
			}
		}
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.edit_room_image:
			createUploadDialog();
			break;

		case R.id.head_back:
			backAffirm();
			break;
		case R.id.edit_room_allow_a_little_mic_layout:
			// 进入白名单界面
			WhiteListAcitivity.launch(EditFarmilyRoomActivity.this, mRoom);
			break;
		case R.id.head_right:
			saveSetting();
			break;

		case R.id.edit_room_name_layout:
			KShareUtil.showSoftInputFromActivity(EditFarmilyRoomActivity.this);
			mRoomName.setFocusable(true);
			mRoomName.requestFocus();
			break;
		case R.id.edit_farmily_name_layout:
			KShareUtil.showSoftInputFromActivity(EditFarmilyRoomActivity.this);
			mFarmilyName.setFocusable(true);
			mFarmilyName.requestFocus();
			break;
		case R.id.edit_room_contact_info_layout:
			KShareUtil.showSoftInputFromActivity(EditFarmilyRoomActivity.this);
			mFarmilyContactInfo.setFocusable(true);
			mFarmilyContactInfo.requestFocus();
			break;
		case R.id.edit_room_allow_all_mic_layout:
			// The mic rows only ever check their box, never clear it, so exactly one choice stays
			// selected.
			if (!mAllowAllMic.isChecked()) {
				mAllowAllMic.setChecked(true);
			}
			break;
		case R.id.edit_room_allow_myfriends_mic_layout:
			if (!mAllowMyFriendsMic.isChecked()) {
				mAllowMyFriendsMic.setChecked(true);
			}
			break;
		case R.id.edit_room_no_allow_mic_layout:
			if (!mNoAllowAllMic.isChecked()) {
				mNoAllowAllMic.setChecked(true);
			}
			break;
		case R.id.edit_room_mode_layout:
			if (!mMode.isChecked()) {
				mMode.setChecked(true);
			} else {
				mMode.setChecked(false);
			}
			break;

		case R.id.edit_room_passward_layout:
			if (!mNeedPass.isChecked()) {
				mNeedPass.setChecked(true);
			} else {
				mNeedPass.setChecked(false);
			}
			break;
		case R.id.edit_room_vedio_play_layout:
			if (!mVedioPlayMode.isChecked()) {
				mVedioPlayMode.setChecked(true);
			} else {
				mVedioPlayMode.setChecked(false);
			}
			break;
		case R.id.edit_room_save_button:
			// This button creates when the club is new, after the name passes checkNickname, and
			// deletes otherwise. Deleting needs two confirmations: DIALOG_DELETE_CLUB_CODE_1 opens
			// DIALOG_DELETE_CLUB_CODE_2, which calls delClub.
			if (mRoom.isNew) {
				if (checkNickname(mFarmilyName.getText().toString())) {
					entrySavePress();
				}
			} else {
				MyDialogFragment.createBuilder(this, getSupportFragmentManager()).setTitle(R.string.farmily_delete).setMessage(R.string.farmily_delete_tip)
						.setNegativeButtonText(R.string.cancel).setRequestCode(DIALOG_DELETE_CLUB_CODE_1).setPositiveButtonText(R.string.farmily_delete_item).show();
			}
			break;

		default:
			break;
		}
	}

	/**
	 * 检测昵称
	 * 
	 * @param name
	 * @return
	 */
	private boolean checkNickname(String name) {
		// An empty name and a name rejected by StringUtils.checkNickname each shake the name field
		// and show their own toast before returning false.
		Animation localAnimation = AnimationUtils.loadAnimation(this, R.anim.shake);
		if (name == null || name.length() == 0) {
			mFarmilyName.startAnimation(localAnimation);
			Toaster.showLong(this, getResources().getString(R.string.farmily_name_empty_toast));
			return false;
		} else if (!StringUtils.checkNickname(name)) {
			mFarmilyName.startAnimation(localAnimation);
			Toaster.showLong(this, R.string.farmily_name_errer_toast);
			return false;
		}
		return true;
	}

	private void saveSetting() {
		// If the listener has changed mRoom.mClass from the loaded class, the user must confirm
		// the queue-clearing warning before entrySavePress runs.
		if (mRoom.mClass != initMode) {
			MyDialogFragment.createBuilder(this, getSupportFragmentManager()).setTitle("警告").setMessage("切换模式后，所有排麦将被清空").setNegativeButtonText(R.string.cancel)
					.setRequestCode(DIALOG_SAVE_TIP_CODE_2).setPositiveButtonText(R.string.ok).show();
		} else {
			entrySavePress();
		}
	}

	/**
	 * Hides the keyboard first so it does not cover the exit confirmation; leaving happens only on
	 * its positive button.
	 */
	private void backAffirm() {
		KShareUtil.hideSoftInputFromActivity(EditFarmilyRoomActivity.this);
		MyDialogFragment.createBuilder(this, getSupportFragmentManager()).setTitle("退出").setMessage(R.string.room_edit_dialog_tip).setNegativeButtonText(R.string.cancel)
				.setRequestCode(DIALOG_SAVE_TRUE_CODE).setPositiveButtonText(R.string.ok).show();
	}

	@Override
	public void onBackPressed() {
		backAffirm();
	}

	private class RoomListener extends SimpleRequestListener {

		@Override
		public void onRequestStarted(RequestObj rObj) {
			super.onRequestStarted(rObj);
			// Shows the loading dialog only once, even when requests overlap.
			if (loadingDialog != null) {
				if (!loadingDialog.isShowing()) {
					loadingDialog.show();
				}
			}
		}

		@Override
		public void onRequestFinished(RequestObj rObj) {
			super.onRequestFinished(rObj);
			KShareUtil.dismissAlerDialog(loadingDialog);
			// This toast for the error number is shown on every finished request, before success
			// is checked.
			ToastUtils.show(EditFarmilyRoomActivity.this, ContextError.getErrorString(rObj.getErrno()));
			if (rObj instanceof Club) {
				mClub = (Club) rObj;
				// An error number of -1000 is the success path. The returned room replaces mRoom
				// and the club is stored on the current account; then the API key decides whether
				// to redraw the form or toast and close.
				if (mClub.getErrno() == -1000) {
					mRoom = mClub.mRoom;
					Session.getCurrentAccount().mClub = mClub;
					switch (mClub.getAPIKey()) {
					case APIKey_Get_Club_Info:
						showResultView();
						break;
					case APIKey_Club_Add:
						Toaster.showLongToast("创建成功");
						finish();
						break;
					case APIKey_Club_Edit:
						Toaster.showLongToast("修改成功");
						finish();
						break;
					case APIKey_Club_Del:
						Toaster.showLongToast("解散家族成功");
						finish();
						break;
					default:
						break;
					}
				} else {
					ToastUtils.show(EditFarmilyRoomActivity.this, ContextError.getErrorString(rObj.getErrno(), rObj.getErrObj()));
				}
			}
		}

		@Override
		public void onRequestFailed(RequestObj rObj) {
			super.onRequestFailed(rObj);
			KShareUtil.dismissAlerDialog(loadingDialog);
			// On failure the screen stays open so the user can retry.
			ToastUtils.show(EditFarmilyRoomActivity.this, ContextError.getErrorString(rObj.getErrno(), rObj.getErrObj()));
		}
	}

	private class CheckListener implements CompoundButton.OnCheckedChangeListener {

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			switch (buttonView.getId()) {
			case R.id.edit_room_passward_check:
				ULog.d(TAG, "mRoom.needpwd = " + isChecked);
				// Unchecked means a password is required, so the field is shown and focused.
				// Checking it hides the field and moves focus back to the photo.
				if (!isChecked) {
					mRoomPass.setVisibility(View.VISIBLE);
					mRoomPass.setFocusable(true);
					mRoomPass.requestFocus();
					mRoomPass.setFocusableInTouchMode(true);
				} else {
					mRoomPass.setVisibility(View.GONE);
					mRoomPhoto.setFocusable(true);
					mRoomPhoto.requestFocus();
					mRoomPhoto.setFocusableInTouchMode(true);
				}
				break;
			case R.id.edit_room_mode:
				ULog.d(TAG, "mRoom.mode = " + isChecked);
				if (isFirstCheck) {
					isFirstCheck = false;
					break;
				}
				// The mode may change only if the room has the show privilege. Switching to Show
				// reveals only the whitelist row and sets the class to Show, while Normal restores
				// the three mic choice rows.
				if (mRoom != null && mRoom.mPrivilegeShow) {
					if (!isChecked) {
						findViewById(R.id.edit_room_allow_a_little_mic_layout).setVisibility(View.VISIBLE);
						findViewById(R.id.edit_room_allow_all_mic_layout).setVisibility(View.GONE);
						findViewById(R.id.edit_room_allow_myfriends_mic_layout).setVisibility(View.GONE);
						findViewById(R.id.edit_room_no_allow_mic_layout).setVisibility(View.GONE);
						if (mRoom != null)
							mRoom.mClass = Room.RoomClass.Show;
					} else {
						findViewById(R.id.edit_room_allow_a_little_mic_layout).setVisibility(View.GONE);
						findViewById(R.id.edit_room_allow_all_mic_layout).setVisibility(View.VISIBLE);
						findViewById(R.id.edit_room_allow_myfriends_mic_layout).setVisibility(View.VISIBLE);
						findViewById(R.id.edit_room_no_allow_mic_layout).setVisibility(View.VISIBLE);
						if (mRoom != null)
							mRoom.mClass = Room.RoomClass.Normal;
					}
				} else {
					if (mRoom != null) {
						if (TextUtils.isEmpty(mRoom.mShowMessage))
							Toaster.showShortAtCenter(EditFarmilyRoomActivity.this, getString(R.string.not_allow_private_for_show));
						else
							Toaster.showShortAtCenter(EditFarmilyRoomActivity.this, mRoom.mShowMessage);
					}
					// Without the privilege, a message is shown (the room's own text or a default
					// string) and the box is forced back to Normal through the handler.
					if (!mMode.isChecked()) {
						handleMessage(UPDATE_UI_MODE, true);
					}
				}
				break;
			case R.id.edit_room_allow_all_mic:
				// Checking this box clears the other two mic boxes and locks it; when another box
				// clears it, it becomes clickable again. The two cases below follow the same
				// pattern.
				if (mAllowAllMic.isChecked()) {
					mAllowAllMic.setClickable(false);
					mAllowMyFriendsMic.setChecked(false);
					mNoAllowAllMic.setChecked(false);
				} else {
					mAllowAllMic.setClickable(true);
				}
				break;
			case R.id.edit_room_allow_myfriends_mic:
				if (mAllowMyFriendsMic.isChecked()) {
					mAllowMyFriendsMic.setClickable(false);
					mAllowAllMic.setChecked(false);
					mNoAllowAllMic.setChecked(false);
				} else {
					mAllowMyFriendsMic.setClickable(true);
				}
				break;
			case R.id.edit_room_no_allow_mic:
				if (mNoAllowAllMic.isChecked()) {
					mNoAllowAllMic.setClickable(false);
					mAllowMyFriendsMic.setChecked(false);
					mAllowAllMic.setChecked(false);
				} else {
					mNoAllowAllMic.setClickable(true);
				}
				break;
			case R.id.edit_room_vedio_play_mode:
				// 有视频权限时允许自由切换
				if (mRoom != null && mRoom.mPrivilegeVideo) {

				} else {
					if (mRoom != null) {
						if (TextUtils.isEmpty(mRoom.mVideoMessage))
							Toaster.showShortAtCenter(EditFarmilyRoomActivity.this, getString(R.string.not_allow_private_for_video));
						else
							Toaster.showShortAtCenter(EditFarmilyRoomActivity.this, mRoom.mVideoMessage);
					}
					// Without the privilege, the box is pushed back to checked, meaning video
					// allowed, after the explanatory toast.
					if (!mVedioPlayMode.isChecked()) {
						handleMessage(UPDATE_VEDIO_UI_MODE, true);
					}
				}
				break;
			default:
				break;
			}
		}

	}

	@Override
	public void onPositiveButtonClicked(int requestCode) {
		// Routes each confirmed dialog by its request code. DIALOG_SAVE_TIP_CODE_2 continues the
		// save held back by saveSetting, and DIALOG_SAVE_TRUE_CODE closes the screen without
		// saving.
		switch (requestCode) {
		case DIALOG_ADD_CLUB_CODE:
			mClub.addClub();
			break;
		case DIALOG_DELETE_CLUB_CODE_1:
			MyDialogFragment.createBuilder(this, getSupportFragmentManager()).setTitle(R.string.farmily_delete).setMessage(R.string.farmily_delete_tip_2)
					.setNegativeButtonText(R.string.cancel).setRequestCode(DIALOG_DELETE_CLUB_CODE_2).setPositiveButtonText(R.string.farmily_delete_item).show();
			break;
		case DIALOG_DELETE_CLUB_CODE_2:
			mClub.delClub();
			break;
		case DIALOG_SAVE_TIP_CODE_2:
			entrySavePress();
			break;
		case DIALOG_SAVE_TRUE_CODE:
			finish();
			break;
		}

	}

	@Override
	public void onNegativeButtonClicked(int requestCode) {

	}

}
