/*
 * Lets the signed-in user set up or edit their live room: name, welcome notice, cover photo,
 * password, mode and who may go on the mic. initData creates a Room with a RoomListener and starts
 * a create request. When that request succeeds, showResultView fills the form from the returned
 * room and records the starting mode. Saving copies the form back into the room and sends an edit
 * request; its success finishes the screen and, for a new room, also shares it and opens the live
 * room. Some checkbox changes are posted through mHandler so they run on a later pass of the main
 * loop.
 */
package cn.symetix.gallavia.room.edit;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.symetix.gallavia.emoji.EmojiEditText;
import cn.symetix.gallavia.room.test.SimpleLiveRoomActivity;
import cn.symetix.gallavia.share.ShareObject;
import cn.symetix.gallavia.utils.CameraUtil;
import cn.symetix.gonghui.R;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.garretra.kshare.Session;
import com.garretra.kshare.dialog.MyDialogFragment;
import com.garretra.kshare.dialog.ProgressLoadingDialog;
import com.garretra.kshare.http.ContextError;
import com.garretra.kshare.requestobjs.Account;
import com.garretra.kshare.requestobjs.RequestObj;
import com.garretra.kshare.requestobjs.Room;
import com.garretra.kshare.requestobjs.Room.RoomClass;
import com.garretra.kshare.requestobjs.SimpleRequestListener;
import com.garretra.kshare.requestobjs.ThirdConfig;
import com.garretra.kshare.requestobjs.ThirdConfig.ThirdInfo;
import com.garretra.kshare.requestobjs.ThirdConfig.ThirdInfoType;
import com.garretra.kshare.requestobjs.ThirdConfig.ThirdType;
import com.garretra.kshare.thirdblog.SnsService;
import com.garretra.kshare.utils.ImageUtil;
import com.garretra.kshare.utils.KShareUtil;
import com.garretra.kshare.utils.ToastUtils;
import com.garretra.kshare.utils.Toaster;
import com.garretra.kshare.utils.ULog;
import com.garretra.kshare.widget.MMAlert;
import com.garretra.kshare.widget.MMAlert.OnAlertSelectId;

import eu.inmite.android.lib.dialogs.ISimpleDialogListener;

import java.io.File;

public class EditRoomActivity extends BaseEditRoomActivity implements
		OnClickListener, ISimpleDialogListener {

	private static final String TAG = EditRoomActivity.class.getName();

	/**
	 * Message codes passed to handleMessage; the handler reads msg.obj as the checked state for
	 * mMode or mNeedPass.
	 */
	protected static final int UPDATE_UI_PASSWORD = 0;
	protected static final int UPDATE_UI_MODE = 1;
	protected static final int UPDATE_VEDIO_UI_MODE = 2;
	/**
	 * Request codes that tell onPositiveButtonClicked which confirmation dialog was accepted.
	 */
	protected static final int DIALOG_SAVE_TIP_CODE_2 = 104;
	protected static final int DIALOG_SAVE_TRUE_CODE = 105;

	private ImageView mRoomPhoto;
	private TextView mRoomId;
	private EditText mRoomName;
	private CheckBox mAllowAllMic;
	private CheckBox mAllowMyFriendsMic;
	private CheckBox mNoAllowAllMic;
	private EditText mRoomPass;
	private CheckBox mNeedPass;
	private CheckBox mMode;
	private Button mSaveBtn;
	private TextView mTitle;
	private View mHeadBack;
	/**
	 * Image file whose result is read back under request code 4; it is only replaced when
	 * CameraUtil returns a non-null file.
	 */
	private File scrolFile;
	/**
	 * Output file from the camera choice, kept so the later onActivityResult can hand it back to
	 * CameraUtil.
	 */
	private File cameraFile;
	private EmojiEditText mRoomNotice;
	/**
	 * Set only for a new room; it makes a confirmed exit or a successful edit share the room
	 * before leaving.
	 */
	private boolean isEnterLiveRoom = false;
	private ProgressLoadingDialog loadingDialog;
	/**
	 * Room class at load time; saveSetting compares against it to decide whether the mode-change
	 * warning is needed.
	 */
	private Room.RoomClass initMode = Room.RoomClass.Normal;

	public static void launch(Context context) {
		Intent intent = new Intent(context, EditRoomActivity.class);
		context.startActivity(intent);
	}

	private void createUploadDialog() {
		// Offers two choices: item 0 opens the gallery and item 1 opens the camera. The camera
		// file is stored so its result can be matched later.
		MMAlert.showAlertListView(EditRoomActivity.this,
				getString(R.string.alert_upload_pic),
				getResources().getStringArray(R.array.alert_upload_pic_item),
				null, true, new OnAlertSelectId() {

					@Override
					public void onClick(int whichButton) {
						switch (whichButton) {
						case 0:
							CameraUtil.gotoSysPic(EditRoomActivity.this);
							break;

						case 1:
							cameraFile = CameraUtil
									.gotoSysCamera(EditRoomActivity.this);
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
		// Request code 4 applies the prepared image. Every other code is handed to CameraUtil,
		// which may return a file that is kept in scrolFile for the next step.
		switch (requestCode) {
		case 4:
			// An empty or missing file is ignored, so the room keeps its old picture.
			if (scrolFile != null && scrolFile.length() > 0) {
				if (resultCode == Activity.RESULT_OK) {
					final String TITLE_FILE_NAME = "file://"
							+ scrolFile.getPath();
					ImageLoader.getInstance().displayImage(TITLE_FILE_NAME,
							mRoomPhoto);
					// The new path is only recorded on the room here; it goes to the server with
					// the next edit request.
					mRoom.uploadImg = scrolFile.getPath();
					// Evicts the cached mid and small room pictures so the old image is not shown
					// again from cache.
					ImageUtil.removeImageCacheFromMemoryDisk(mRoom.pic_mid);
					ImageUtil.removeImageCacheFromMemoryDisk(mRoom.pic_small);
				}
			}
			break;
		default:
			File file = CameraUtil.onActivityResult(requestCode, resultCode,
					data, cameraFile, this);
			if (file != null)
				scrolFile = file;
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_edit_room);
		// initView has to run before initData, because the create request's callback writes into
		// these views.
		this.initView();
		this.initData();
	}

	@Override
	public void initView() {
		super.initView();
		mTitle = (TextView) this.findViewById(R.id.head_title);
		mHeadBack = findViewById(R.id.head_back);
		mHeadBack.setOnClickListener(this);

		loadingDialog = new ProgressLoadingDialog(EditRoomActivity.this,
				"Loading...");
		mRoomPhoto = (ImageView) findViewById(R.id.edit_room_image);

		// Puts focus on the photo so no text field holds it when the screen opens.
		mRoomPhoto.setFocusable(true);
		mRoomPhoto.requestFocus();
		mRoomPhoto.setFocusableInTouchMode(true);
		mRoomPhoto.setOnClickListener(this);

		mRoomId = (TextView) findViewById(R.id.edit_room_id);
		mRoomName = (EditText) findViewById(R.id.edit_room_name);

		mAllowAllMic = (CheckBox) findViewById(R.id.edit_room_allow_all_mic);
		mAllowAllMic.setOnCheckedChangeListener(new CheckListener());

		mAllowMyFriendsMic = (CheckBox) findViewById(R.id.edit_room_allow_myfriends_mic);
		mAllowMyFriendsMic.setOnCheckedChangeListener(new CheckListener());

		mNoAllowAllMic = (CheckBox) findViewById(R.id.edit_room_no_allow_mic);
		mNoAllowAllMic.setOnCheckedChangeListener(new CheckListener());

		mRoomPass = (EditText) findViewById(R.id.edit_room_passward);
		mNeedPass = (CheckBox) findViewById(R.id.edit_room_passward_check);
		mNeedPass.setOnCheckedChangeListener(new CheckListener());
		// mNeedPass is inverted: checked means no password. Checking it here fires CheckListener,
		// which hides the password field.
		mNeedPass.setChecked(true);

		mMode = (CheckBox) findViewById(R.id.edit_room_mode);
		mMode.setOnCheckedChangeListener(new CheckListener());
		// Checked means a Normal room and unchecked means Show. This first change is the one
		// CheckListener skips through isFirstCheck.
		mMode.setChecked(true);

		mSaveBtn = (Button) findViewById(R.id.edit_room_save_button);
		mSaveBtn.setOnClickListener(this);

		View title = this.findViewById(R.id.edit_room_image_tip);
		// Alpha 85 out of 255 makes the tip's background mostly see-through over the photo.
		title.getBackground().setAlpha(85);
		mRoomNotice = (EmojiEditText) this.findViewById(R.id.edit_room_notice);

		findViewById(R.id.edit_room_allow_a_little_mic_layout)
				.setOnClickListener(this);
		findViewById(R.id.edit_room_allow_all_mic_layout).setOnClickListener(
				this);
		findViewById(R.id.edit_room_allow_myfriends_mic_layout)
				.setOnClickListener(this);
		findViewById(R.id.edit_room_no_allow_mic_layout).setOnClickListener(
				this);
		findViewById(R.id.edit_room_mode_layout).setOnClickListener(this);
		findViewById(R.id.edit_room_passward_layout).setOnClickListener(this);
	}

	private void initData() {
		// A fresh Room is created for each visit; the create request is what returns the room data
		// that showResultView displays.
		mRoom = new Room();
		mRoom.setListener(new RoomListener());
		mRoom.createRoom();

		// Shows the account's face as a placeholder until the room picture loads.
		if (!TextUtils.isEmpty(Session.getCurrentAccount().face)) {
			ImageLoader.getInstance().displayImage(
					Session.getCurrentAccount().face, mRoomPhoto,
					ImageUtil.getDefaultOption());
		}
	}

	@Override
	public void showResultView() {
		super.showResultView();
		if (mTitle != null) {
			if (mRoom.isNew) {
				mTitle.setText(R.string.zone_room_noopen_my);
				this.isEnterLiveRoom = true;
			} else {
				mTitle.setText(R.string.room_edit);
				Button head_right = (Button) this.findViewById(R.id.head_right);
				head_right.setOnClickListener(this);
				head_right.setVisibility(View.VISIBLE);
				head_right.setText("  " + "保存" + "  ");
				mSaveBtn.setVisibility(View.GONE);
			}
			mRoomId.setText(mRoom.rid);
			mRoomName.setText(mRoom.name);
			mRoomNotice.setText(mRoom.welcome);
			setAllowMicType(mRoom.allowmic);

			// The field is only made visible here, never hidden, because the posted password
			// message below lets CheckListener hide it.
			if (mRoom.needpwd) {
				mRoomPass.setVisibility(View.VISIBLE);
				mRoomPass.setText(mRoom.passward);
			}
			ULog.d(TAG, "mRoom.needpwd = " + mRoom.needpwd);
			// Posted rather than set directly. Example: needpwd true posts false, the box ends up
			// unchecked, and the password field shows.
			handleMessage(UPDATE_UI_PASSWORD, !mRoom.needpwd);

			ULog.d(TAG, "mRoom.mClass = " + mRoom.mClass);
			switch (mRoom.mClass) {
			case Normal:
				break;
			// Only Show needs a change, since initView already checked the mode box for Normal.
			case Show:
				handleMessage(UPDATE_UI_MODE, false);
				break;

			default:
				break;
			}

			initMode = mRoom.mClass;

			mRoomPhoto.setFocusable(true);
			mRoomPhoto.requestFocus();
			mRoomPhoto.setFocusableInTouchMode(true);
			this.showRoomPic();

			this.handleMessage(UPDATE_VEDIO_UI_MODE, mRoom.allowVideo == 0);
		}
	}

	/**
	 * Packs a code and a boolean into a message for mHandler; nothing is sent while mHandler is
	 * null.
	 */
	private void handleMessage(int what, boolean arg1) {
		if (mHandler != null) {
			Message msg = mHandler.obtainMessage();
			msg.what = what;
			msg.obj = arg1;
			mHandler.sendMessage(msg);
		}
	}

	private void showRoomPic() {
		if (mRoom != null) {
			ImageLoader.getInstance().displayImage(mRoom.pic_mid, mRoomPhoto,
					ImageUtil.getDefaultOption());
		}
	}

	/**
	 * Refills the form after a successful edit. Unlike showResultView it sets the checkboxes
	 * directly instead of through the handler.
	 */
	private void showEditResultView() {
		ToastUtils.show(this, "修改成功");
		if (mTitle != null) {

			mRoomId.setText(mRoom.rid);
			mRoomName.setText(mRoom.name);
			mRoomNotice.setText(mRoom.welcome);
			mNeedPass.setChecked(!mRoom.needpwd);
			setAllowMicType(mRoom.allowmic);

			if (mRoom.needpwd) {
				mRoomPass.setVisibility(View.VISIBLE);
			}
			switch (mRoom.mClass) {
			case Normal:
				mMode.setChecked(true);
				break;
			case Show:
				mMode.setChecked(false);
				break;

			default:
				mMode.setChecked(true);
				break;
			}
			this.showRoomPic();
		}
	}

	/**
	 * Checks one of the three mic boxes and makes it unclickable, so a box cannot be unchecked by
	 * tapping it again. Any unknown value is treated like 1.
	 */
	private void setAllowMicType(int isMicType) {
		switch (isMicType) {
		case 0: // 不允许麦上互动
			mNoAllowAllMic.setChecked(true);
			mNoAllowAllMic.setClickable(false);
			mAllowAllMic.setChecked(false);
			mAllowMyFriendsMic.setChecked(false);
			break;
		case 1: // 允许观众上麦互动
			mNoAllowAllMic.setChecked(false);
			mAllowAllMic.setChecked(true);
			mAllowAllMic.setClickable(false);
			mAllowMyFriendsMic.setChecked(false);
			break;
		case 2: // 仅允许好友上麦互动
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

	/**
	 * Reverses setAllowMicType. Example: only the friends box checked gives 2; if neither the all
	 * nor the friends box is checked, the result is 0.
	 */
	private int getAllowMicType() {
		return mAllowAllMic.isChecked() ? 1
				: (mAllowMyFriendsMic.isChecked() ? 2 : 0);
	}

	private void shareToSns() {
		Account account = Session.getCurrentAccount();
		if (account != null) {
			// Fallback text with the room name and id, used whenever a platform's configured
			// message is empty.
			String defaultMsg = String
					.format("xxxxxxx 我正在爱唱现场秀K歌(房间名： %s,房间ID：%s)！小伙伴们快来一起唱歌吧！",
							mRoom.name, mRoom.rid);
			SnsService.getShareRoomUrl(mRoom.rid, ThirdType.QQ,
					ThirdInfoType.RoomNew);

			// Weibo and Sina sharing below only run when a QQ ThirdInfo exists.
			ThirdInfo info = ThirdConfig.getThirdInfo(ThirdType.QQ,
					ThirdInfoType.RoomNew);
			String text = "";
			if (info != null) {
				info.formatMsg(mRoom, null);
				String imgurl = info.imgurl;

				// share qq weibo
				text = "";
				String shareUrl = SnsService.getShareRoomUrl(mRoom.rid,
						ThirdType.QQWeiBo, ThirdInfoType.RoomNew);
				info = ThirdConfig.getThirdInfo(ThirdType.QQWeiBo,
						ThirdInfoType.RoomNew);
				if (info != null) {
					text = info.formatMsg(mRoom, null);
				}
				// The share text is the configured message or the fallback, followed by that
				// platform's room URL.
				if (TextUtils.isEmpty(text))
					SnsService.doRoomShareToQQWeibo(EditRoomActivity.this,
							new ShareObject(mRoom, ThirdInfoType.RoomNew,
									defaultMsg), null, null, defaultMsg + shareUrl);
				else
					SnsService.doRoomShareToQQWeibo(EditRoomActivity.this,
							new ShareObject(mRoom, ThirdInfoType.RoomNew, text,
									ThirdType.QQWeiBo, null), null, null, text
									+ shareUrl);
				// share sina
				text = "";
				shareUrl = SnsService.getShareRoomUrl(mRoom.rid, ThirdType.SINA,
						ThirdInfoType.RoomNew);
				info = ThirdConfig.getThirdInfo(ThirdType.SINA,
						ThirdInfoType.RoomNew);
				if (info != null) {
					text = info.formatMsg(mRoom, null);
				}
				if (TextUtils.isEmpty(text))
					SnsService.doRoomShareToSina(null, new ShareObject(mRoom,
							ThirdInfoType.RoomNew, defaultMsg), null, defaultMsg
							+ shareUrl);
				else
					SnsService.doRoomShareToSina(
							null,
							new ShareObject(mRoom, ThirdInfoType.RoomNew, text,
									ThirdType.SINA, null), null, text + shareUrl);
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	private void entrySavePress() {

		// Checks the name first, then the password. The password is only required when the box is
		// unchecked, meaning a password is wanted.
		if (TextUtils.isEmpty(mRoomName.getText().toString())) {
			Toaster.showLong(EditRoomActivity.this, "请填写名称");
		} else {
			if (!mNeedPass.isChecked()
					&& TextUtils.isEmpty(mRoomPass.getText().toString())) {
				mRoomPass.requestFocus();
				Toaster.showLong(EditRoomActivity.this, "请填写密码");
			} else {
				mRoom.name = mRoomName.getText().toString();
				mRoom.allowmic = getAllowMicType();
				// Sets needpwd as the inverse of the box, matching how showResultView set the box.
				mRoom.needpwd = !mNeedPass.isChecked();
				mRoom.passward = mRoomPass.getText().toString().trim();
				mRoom.welcome = mRoomNotice.getText().toString();
				// The result arrives in RoomListener.onRequestFinished under APIKey_Room_Edit.
				mRoom.editRoom();
			}

		}
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.head_back:
			backAffirm();
			break;
		// Toggling the box fires CheckListener, which changes the mic rows and mRoom.mClass when
		// the user has the Show privilege.
		case R.id.edit_room_mode_layout:
			if (!mMode.isChecked()) {
				mMode.setChecked(true);
			} else {
				mMode.setChecked(false);
			}
			break;
		case R.id.edit_room_allow_a_little_mic_layout:
			WhiteListAcitivity.launch(EditRoomActivity.this, mRoom);
			break;
		case R.id.edit_room_allow_all_mic_layout:
			// Rows only check their own box and never uncheck it; CheckListener then unchecks the
			// other two, so exactly one stays selected.
			if (!mAllowAllMic.isChecked()) {
				mAllowAllMic.setChecked(true);// 允许观众上麦互动
			}
			break;
		case R.id.edit_room_allow_myfriends_mic_layout:
			if (!mAllowMyFriendsMic.isChecked()) {
				mAllowMyFriendsMic.setChecked(true);// 仅允许好友上麦互动
			}
			break;
		case R.id.edit_room_no_allow_mic_layout:
			if (!mNoAllowAllMic.isChecked()) {
				mNoAllowAllMic.setChecked(true);// 不允许麦上互动
			}
			break;
		case R.id.edit_room_passward_layout:
			if (!mNeedPass.isChecked()) {
				mNeedPass.setChecked(true);
			} else {
				mNeedPass.setChecked(false);
			}
			break;
		case R.id.edit_room_image:
			createUploadDialog();
			break;
		case R.id.head_right:
		case R.id.edit_room_save_button:
			saveSetting();
			break;
		default:
			break;
		}
	}

	private void saveSetting() {
		// mRoom.mClass is changed by CheckListener as the mode box toggles, so a difference from
		// the loaded mode means the user switched modes.
		if (mRoom.mClass != initMode) {
			MyDialogFragment
					.createBuilder(EditRoomActivity.this,
							getSupportFragmentManager())
					.setTitle("警告")
					.setMessage("切换模式后，所有排麦将被清空")
					.setNegativeButtonText(R.string.cancel)
					.setRequestCode(DIALOG_SAVE_TIP_CODE_2)
					.setPositiveButtonText(R.string.ok).show();
		} else {
			entrySavePress();
		}
	}

	private void backAffirm() {
		MyDialogFragment.createBuilder(this, getSupportFragmentManager())
				.setTitle("退出").setMessage(R.string.room_edit_dialog_tip)
				.setNegativeButtonText(R.string.cancel)
				.setRequestCode(DIALOG_SAVE_TRUE_CODE)
				.setPositiveButtonText(R.string.ok).show();
	}

	/**
	 * Back goes through the same confirmation as the header back button instead of closing right
	 * away.
	 */
	@Override
	public void onBackPressed() {
		backAffirm();
	}

	@Override
	public void onNegativeButtonClicked(int requestCode) {

	}

	@Override
	public void onPositiveButtonClicked(int requestCode) {
		switch (requestCode) {
		case DIALOG_SAVE_TIP_CODE_2:
			entrySavePress();
			break;
		case DIALOG_SAVE_TRUE_CODE:
			// A new room is shared on confirmed exit as well as after a successful edit.
			if (this.isEnterLiveRoom) {
				shareToSns();
			}
			finish();
			break;

		default:
			break;
		}
	}

	/**
	 * Shared by all five checkboxes and dispatched by view id. It keeps the mic boxes acting as a
	 * single choice and shows or hides fields for the password and mode boxes.
	 */
	private class CheckListener implements CompoundButton.OnCheckedChangeListener {

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			switch (buttonView.getId()) {
			case R.id.edit_room_allow_all_mic: // 允许观众上麦互动
				// The newly checked box becomes unclickable and the others are cleared; clearing
				// them fires this listener again, making those boxes clickable.
				if (mAllowAllMic.isChecked()) {
					mAllowAllMic.setClickable(false);
					mAllowMyFriendsMic.setChecked(false);
					mNoAllowAllMic.setChecked(false);
				} else {
					mAllowAllMic.setClickable(true);
				}
				break;
			case R.id.edit_room_allow_myfriends_mic: // 仅允许好友上麦互动
				if (mAllowMyFriendsMic.isChecked()) {
					mAllowMyFriendsMic.setClickable(false);
					mAllowAllMic.setChecked(false);
					mNoAllowAllMic.setChecked(false);
				} else {
					mAllowMyFriendsMic.setClickable(true);
				}
				break;
			case R.id.edit_room_no_allow_mic: // 不允许麦上互动
				if (mNoAllowAllMic.isChecked()) {
					mNoAllowAllMic.setClickable(false);
					mAllowMyFriendsMic.setChecked(false);
					mAllowAllMic.setChecked(false);
				} else {
					mNoAllowAllMic.setClickable(true);
				}
				break;
			case R.id.edit_room_passward_check:
				ULog.d(TAG, "mRoom.needpwd = " + isChecked);

				// Unchecked means a password is wanted, so the field is shown and focused;
				// otherwise focus goes back to the photo.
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
				// The first change comes from initView and is skipped
				if (isFirstCheck) {
					isFirstCheck = false;
				} else {
					// With the Show privilege, unchecked shows only the whitelist row for Show
					// mode, and checked restores the three mic rows for Normal.
					if (mRoom != null && mRoom.mPrivilegeShow) {
						if (!isChecked) {
							findViewById(R.id.edit_room_allow_a_little_mic_layout)
									.setVisibility(View.VISIBLE);
							findViewById(R.id.edit_room_allow_all_mic_layout).setVisibility(
									View.GONE);
							findViewById(R.id.edit_room_allow_myfriends_mic_layout)
									.setVisibility(View.GONE);
							findViewById(R.id.edit_room_no_allow_mic_layout).setVisibility(
									View.GONE);
							if (mRoom != null) {
								mRoom.mClass = RoomClass.Show;
							}
						} else {
							findViewById(R.id.edit_room_allow_a_little_mic_layout)
									.setVisibility(View.GONE);
							findViewById(R.id.edit_room_allow_all_mic_layout).setVisibility(
									View.VISIBLE);
							findViewById(R.id.edit_room_allow_myfriends_mic_layout)
									.setVisibility(View.VISIBLE);
							findViewById(R.id.edit_room_no_allow_mic_layout).setVisibility(
									View.VISIBLE);
							if (mRoom != null) {
								mRoom.mClass = RoomClass.Normal;
							}
						}
					} else {
						if (mRoom != null) {
							if (TextUtils.isEmpty(mRoom.mShowMessage))
								Toaster.showShortAtCenter(
										EditRoomActivity.this,
										getString(R.string.not_allow_private_for_show));
							else
								Toaster.showShortAtCenter(
										EditRoomActivity.this,
										mRoom.mShowMessage);
						}
						// 选中普通房间,同时会执行onCheckedChanged方法
						if (!mMode.isChecked()) {
							handleMessage(UPDATE_UI_MODE, true);
						}
						break;
					}
				}

				break;

			default:
				break;
			}
		}
	}

	/**
	 * Starts true and is cleared by the first mode-box change, which comes from initView.
	 */
	private boolean isFirstCheck = true;

	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int what = msg.what;
			// Every sender passes a Boolean in obj, so this cast relies on handleMessage being the
			// only way messages are queued.
			boolean status = (Boolean) msg.obj;
			switch (what) {
			case UPDATE_UI_MODE:
				mMode.setChecked(status);
				break;
			case UPDATE_UI_PASSWORD:
				mNeedPass.setChecked(status);
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	private class RoomListener extends SimpleRequestListener {
		@Override
		public void onRequestStarted(RequestObj rObj) {
			super.onRequestStarted(rObj);
			if (loadingDialog != null && !loadingDialog.isShowing()) {
				loadingDialog.show();
			}
		}

		@Override
		public void onRequestFinished(RequestObj rObj) {
			super.onRequestFinished(rObj);
			KShareUtil.dismissAlerDialog(loadingDialog);
			ULog.d(TAG, "stop loadingDialog");

			if (rObj instanceof Room) {
				Room room = (Room) rObj;
				// Errno -1000 counts as success; any other value is shown to the user as an error
				// text.
				if (room.getErrno() != -1000) {
					ToastUtils.show(
							EditRoomActivity.this,
							ContextError.getErrorString(rObj.getErrno(),
									rObj.getErrObj()));
				} else {
					// The current session's account keeps the latest room returned by the server.
					Session.getCurrentAccount().mRoom = room;
					switch (room.getAPIKey()) {
					case APIKey_Room_Create:
						showResultView();
						break;
					case APIKey_Room_Edit:
						showEditResultView();
						// For a new room, a successful save shares it and opens the live room
						// before this screen finishes.
						if (isEnterLiveRoom) {
							shareToSns();
							SimpleLiveRoomActivity.launch(
									EditRoomActivity.this, room);
						}
						finish();
						break;

					default:
						break;
					}
				}
			}
		}

		@Override
		public void onRequestFailed(RequestObj rObj) {
			super.onRequestFailed(rObj);
			KShareUtil.dismissAlerDialog(loadingDialog);
			ULog.d(TAG, "stop loadingDialog");
			ToastUtils.show(
					EditRoomActivity.this,
					ContextError.getErrorString(rObj.getErrno(),
							rObj.getErrObj()));
		}
	}
}
