/*
 * Lets a user finish a basic profile: nickname, gender and an optional avatar from the gallery or
 * camera. Saving has two stages chained through the account's listener. When an avatar was chosen,
 * save uploads it first and accountListener then calls modifyMyInfo; otherwise modifyMyInfo runs
 * at once, and changeInfoListener closes the screen on success. The picked image moves through
 * onActivityResult from cameraFile to scrolFile to faceUploadImg, and faceUploadImg decides which
 * save path runs. Both listeners are set on the shared currentAccount, so only one request's
 * callbacks are wired at a time.
 */
package cn.symetix.gallavia.zone;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.symetix.gallavia.ui.BaseFragmentActivity;
import cn.symetix.gallavia.utils.CameraUtil;
import cn.symetix.gonghui.R;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.garretra.kshare.Session;
import com.garretra.kshare.dialog.ProgressLoadingDialog;
import com.garretra.kshare.requestobjs.Account;
import com.garretra.kshare.requestobjs.RequestObj;
import com.garretra.kshare.requestobjs.SimpleRequestListener;
import com.garretra.kshare.utils.CommonUtil;
import com.garretra.kshare.utils.ImageUtil;
import com.garretra.kshare.utils.KShareUtil;
import com.garretra.kshare.utils.StringUtils;
import com.garretra.kshare.utils.Toaster;
import com.garretra.kshare.utils.ULog;
import com.garretra.kshare.widget.MMAlert;

import java.io.File;

@SuppressLint("InflateParams")
public class SimpleEditProfileActivity extends BaseFragmentActivity implements
		View.OnClickListener {

	private ImageView btnUserPic;

	private EditText nikeNameTV;

	/**
	 * Request code that onActivityResult checks for the cropped-image result; any other code is
	 * handed to CameraUtil.
	 */
	public static final int PHOTORESOULT = 4;

	/**
	 * cameraFile is the capture target returned when the camera is launched; scrolFile is the file
	 * CameraUtil hands back, and it is the one later shown and uploaded.
	 */
	private File cameraFile, scrolFile;

	/**
	 * Non-null means a new avatar is waiting to be uploaded on the next save.
	 */
	private Uri faceUploadImg;

	private ProgressLoadingDialog dialog;

	private View editprofile_man, editprofile_woman;

	/**
	 * Cap applied to the nickname box through an InputFilter, so typing or pasting past 20
	 * characters is cut off.
	 */
	private int MAX_TEXT_LENGTH = 20;

	private Account currentAccount;

	private DisplayImageOptions options = ImageUtil.getOvalDefaultOption();

	public static void launch(Activity c) {
		Intent intent = new Intent(c, SimpleEditProfileActivity.class);
		c.startActivity(intent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_editprofile_simple);
		// Taken once here; every edit and both request listeners work on this same object.
		currentAccount = Session.getCurrentAccount();

		initViews();
	}

	private void initViews() {
		dialog = new ProgressLoadingDialog(this, "加载中...");

		// The back arrow is hidden, so the user leaves either through the skip button, which
		// closes without saving, or through the back key, which saves.
		findViewById(R.id.head_back).setVisibility(View.GONE);
		((TextView) findViewById(R.id.head_title)).setText("完善个人资料");

		TextView head_right = (TextView) findViewById(R.id.head_right);
		head_right.setVisibility(View.VISIBLE);
		head_right.setText("跳过");
		head_right.setTextAppearance(this, R.style.send_text);
		head_right.setOnClickListener(this);

		btnUserPic = (ImageView) findViewById(R.id.editprofile_img_user);
		nikeNameTV = (EditText) findViewById(R.id.editprofile_name);
		findViewById(R.id.editprofile_finish).setOnClickListener(this);
		// The selected state marks the finish button while the nickname is empty, and the text
		// watcher keeps it in step.
		findViewById(R.id.editprofile_finish).setSelected(true);
		findViewById(R.id.editprofile_upload_face).setOnClickListener(this);
		editprofile_man = findViewById(R.id.editprofile_man);
		editprofile_man.setOnClickListener(this);
		editprofile_woman = findViewById(R.id.editprofile_woman);
		editprofile_woman.setOnClickListener(this);
		// Woman is the default choice, so a form left untouched saves gender 2.
		editprofile_woman.setSelected(true);

		InputFilter[] filters = { new InputFilter.LengthFilter(MAX_TEXT_LENGTH) };
		nikeNameTV.setFilters(filters);

		nikeNameTV.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Runs on every edit, so clearing the box or typing a rejected character shakes
				// the field and shows a toast at once; it checks the untrimmed text, while
				// modifyMyInfo checks the trimmed text.
				checkNickname(nikeNameTV.getText().toString(), nikeNameTV);
				if (TextUtils.isEmpty(nikeNameTV.getText()))
					findViewById(R.id.editprofile_finish).setSelected(true);
				else
					findViewById(R.id.editprofile_finish).setSelected(false);

			}
		});
	}

	/**
	 * Returns true only for a non-empty name that StringUtils.checkNickname accepts; otherwise it
	 * shakes the given view, shows the matching toast and returns false, and a null name takes the
	 * empty branch.
	 */
	private boolean checkNickname(String nickName, View view) {
		boolean flag = false;
		Animation animation = AnimationUtils.loadAnimation(this, R.anim.shake);
		if (nickName == null || nickName.length() == 0) {
			view.startAnimation(animation);
			Toaster.showLong(SimpleEditProfileActivity.this,
					getResources().getString(R.string.nickname_empty_toast));
		} else if (!StringUtils.checkNickname(nickName)) {
			view.startAnimation(animation);
			Toaster.showLong(SimpleEditProfileActivity.this,
					getResources().getString(R.string.confirm_info_error_tip2));
		} else {
			flag = true;
		}
		return flag;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// The first back press saves instead of leaving; repeat events from a held key are passed
		// to the default handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& event.getRepeatCount() == 0) {
			save();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void save() {

		if (faceUploadImg != null) {
			currentAccount.uploadImg = faceUploadImg.getPath();
			ULog.d(TAG, "uploadImg = "
					+ Uri.fromFile(new File(currentAccount.uploadImg)));
			currentAccount.setListener(accountListener);
			currentAccount.modifyMyFace();

			// Runs right after the upload request is started and clears ImageUtil's cache entries
			// for all three current avatar URLs.
			ImageUtil.removeImageCacheFromMemoryDisk(Session
					.getCurrentAccount().face);
			ImageUtil.removeImageCacheFromMemoryDisk(Session
					.getCurrentAccount().face_original);
			ImageUtil.removeImageCacheFromMemoryDisk(Session
					.getCurrentAccount().face_small);
		} else {
			// No new avatar was picked, so only nickname and gender are sent.
			modifyMyInfo();
		}
	}

	@Override
	@SuppressLint("InflateParams")
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.editprofile_upload_face:
			createUploadDialog();
			break;
		case R.id.editprofile_woman:
			// The two gender views act as a radio pair: selecting one clears the other, and
			// modifyMyInfo reads only the woman view's state.
			editprofile_woman.setSelected(true);
			editprofile_man.setSelected(false);
			break;
		case R.id.editprofile_man:
			editprofile_man.setSelected(true);
			editprofile_woman.setSelected(false);
			break;
		case R.id.editprofile_finish:
			save();
			break;
		// Skip closes the screen with nothing saved.
		case R.id.head_right:
			finish();
			break;
		}

	}

	private void modifyMyInfo() {
		if (checkNickname(nikeNameTV.getText().toString().trim(), nikeNameTV)) {
			currentAccount.nickname = nikeNameTV.getText().toString().trim();
			// Gender is 2 when the woman view is selected and 1 otherwise.
			currentAccount.gender = editprofile_woman.isSelected() ? 2 : 1;

			currentAccount.setListener(changeInfoListener);
			currentAccount.modifyMyInfo();
		}
	}

	private void createUploadDialog() {

		MMAlert.showAlertListView(SimpleEditProfileActivity.this,
				getString(R.string.alert_upload_pic), getResources()
						.getStringArray(R.array.alert_upload_pic_item), null,
				true, new MMAlert.OnAlertSelectId() {
					@Override
					public void onClick(int whichButton) {
						// Item 0 opens the gallery and item 1 the camera; only the camera path
						// returns a file, which is kept in cameraFile for onActivityResult.
						switch (whichButton) {
						case 0:
							CameraUtil.gotoSysPic(SimpleEditProfileActivity.this);
							break;
						case 1:
							cameraFile = CameraUtil.gotoSysCamera(SimpleEditProfileActivity.this);
							break;
						}
					}
				});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case PHOTORESOULT:
			// All three must hold: a file from an earlier step, with content, and an OK result; a
			// cancelled crop leaves the shown avatar and faceUploadImg unchanged.
			if (scrolFile != null && scrolFile.length() > 0
					&& resultCode == RESULT_OK) {
				ImageLoader.getInstance().displayImage(
						"file://" + scrolFile.getPath(), btnUserPic, options);
				faceUploadImg = Uri.fromFile(scrolFile);
			}
			break;
		default:
			// Every other request code goes to CameraUtil along with the camera file; a null
			// return leaves scrolFile as it was.
			File file = CameraUtil.onActivityResult(requestCode, resultCode, data, cameraFile, this);
			if(file != null) scrolFile = file;
			break;
		}
	}

	SimpleRequestListener accountListener = new SimpleRequestListener() {

		@Override
		public void onRequestFinished(RequestObj rObj) {
			KShareUtil.showToastJsonStatus(SimpleEditProfileActivity.this,
					rObj, R.string.success_edituser);
			// On errno -1000 the cached copy of the current face image is deleted and the info
			// update follows; any other errno only shows the toast above, so nickname and gender
			// are not sent.
			if (((Account) rObj).getErrno() == -1000) {
				File file = new File(CommonUtil.getImageCacheDir(),
						ImageUtil.ImageSaveNameGenerator
								.getFileName(currentAccount.face));
				if (file.exists())
					file.delete();
				if (null != faceUploadImg) {
					currentAccount.uploadImg = faceUploadImg.getPath();
					// Cleared so that a later save goes straight to modifyMyInfo instead of
					// uploading the same picture again.
					faceUploadImg = null;
				}
				modifyMyInfo();
			}
		}

		@Override
		public void onRequestFailed(RequestObj rObj) {
			KShareUtil.showToastJsonStatus(SimpleEditProfileActivity.this, rObj);

		}
	};

	SimpleRequestListener changeInfoListener = new SimpleRequestListener() {

		@Override
		public void onRequestStarted(RequestObj rObj) {
			// The loading dialog covers only the info request; the avatar upload shows none.
			dialog.show();
		}

		@Override
		public void onRequestFinished(RequestObj rObj) {
			KShareUtil.dismissAlerDialog(dialog);
			// -1000 is the same value that sends accountListener on to the info update; here it
			// closes the screen after the toast.
			if (((Account) rObj).getErrno() == -1000) {
				KShareUtil.showToastJsonStatus(SimpleEditProfileActivity.this,
						rObj, R.string.success_editinfo);
				finish();
			} else {
				showErrnoTip(rObj);
			}
		}

		@Override
		public void onRequestFailed(RequestObj rObj) {
			KShareUtil.dismissAlerDialog(dialog);
			showErrnoTip(rObj);
		}
	};

	private void showErrnoTip(RequestObj rObj) {
		// Errno -9 and -7 each show their own tip and keep the form open for another try; any
		// other errno shows the status toast and closes the screen.
		if (rObj.getErrno() == -9) {
			Toaster.showLong(SimpleEditProfileActivity.this,
					R.string.confirm_info_error_tip);
		} else if (rObj.getErrno() == -7) {
			Toaster.showLong(SimpleEditProfileActivity.this,
					R.string.confirm_info_error_tip2);
		} else {
			KShareUtil.showToastJsonStatus(SimpleEditProfileActivity.this, rObj);
			finish();
		}
	}

}
