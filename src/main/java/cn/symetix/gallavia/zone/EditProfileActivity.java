/*
 * Lets the user edit a profile held in an Account object: avatar, nickname, signature, birthday
 * with its derived constellation, city, gender and single status. initDate fills the views from
 * the Account passed in the intent, or from the session when none is passed. Row clicks open
 * dialogs that write back into the TextViews or straight into account fields. Pressing back or the
 * back button saves: a pending avatar is uploaded first, and accountListener then calls
 * modifyMyInfo; without one, modifyMyInfo runs at once, and changeInfoListener closes the screen.
 * A bound MessageCenter service is told about the change after a successful save.
 */
package cn.symetix.gallavia.zone;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.symetix.gallavia.messagecenter.MessageCenter;
import cn.symetix.gallavia.ui.BaseFragmentActivity;
import cn.symetix.gallavia.utils.CameraUtil;
import cn.symetix.gallavia.utils.DateUtil;
import cn.symetix.gallavia.utils.ImageLoaderUtil;
import cn.symetix.gonghui.R;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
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
import java.text.SimpleDateFormat;
import java.util.Calendar;

@SuppressLint("InflateParams")
public class EditProfileActivity extends BaseFragmentActivity implements View.OnClickListener {

	/**
	 * Request code that onActivityResult matches to show scrolFile in the avatar view and queue it
	 * for upload.
	 */
	public final static int PHOTORESOULT = 4;

	/**
	 * Birthday being edited; setBirthday renders it into tvBirthday and tvConstellation, and
	 * modifyMyInfo reads those texts rather than the calendar.
	 */
	protected Calendar calendar;
	private ImageView btnUserPic;
	private TextView etUserSayings;
	private TextView nikeNameTV;
	private View layoutBirthday;
	private TextView tvBirthday;
	private TextView tvConstellation;
	private TextView etArea;
	private TextView sexTV;
	private TextView singleTv;
	private Button btnConfirm;

	private DisplayImageOptions options = ImageUtil.getOvalDefaultOption();

	/**
	 * Returned by CameraUtil.gotoSysCamera and passed back to CameraUtil.onActivityResult when a
	 * result arrives.
	 */
	private File cameraFile;
	/**
	 * Set from CameraUtil.onActivityResult for request codes other than PHOTORESOULT; it is used
	 * only once a PHOTORESOULT result comes back OK with a non-empty file.
	 */
	private File scrolFile;

	/**
	 * A non-null value means an avatar is waiting to be uploaded, and it sends save() down the
	 * face-upload path.
	 */
	private Uri faceUploadImg;

	/**
	 * Edited in place: setSex, setSingleStatue and checkUserName write into it before any save
	 * request.
	 */
	private Account currentAccount;

	private ProgressLoadingDialog dialog;

	/**
	 * Set by onClick just before showViewDialog reads it: 20 for nickname and city, 60 for
	 * signature. The last value stays until the next assignment.
	 */
	private int MAX_TEXT_LENGTH = 30;

	public static void launch(Activity activity, Account account) {
		launch(activity, account, null, null);
	}

	/**
	 * Empty title or button text is not put in the intent, so initHeadView falls back to its
	 * default strings.
	 */
	public static void launch(Activity activity, Account account, String title, String rightBtnStr) {
		Intent intent = new Intent(activity, EditProfileActivity.class);
		intent.putExtra("currentAccount", account);
		if (!TextUtils.isEmpty(title)) {
			intent.putExtra("title", title);
		}
		if (!TextUtils.isEmpty(rightBtnStr)) {
			intent.putExtra("right_btn_str", rightBtnStr);
		}
		activity.startActivity(intent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_editprofile_v3);
		TAG = "EditProfileActivity";
		initViews();
		// initViews must run first because initDate writes into the views it looks up.
		initDate();

		// The binding lets changeInfoListener call ChangeUser; the binder stays null until
		// onServiceConnected fires.
		bindService(new Intent(EditProfileActivity.this, MessageCenter.class), mServiceConnection,
				Context.BIND_AUTO_CREATE);
	}

	@Override
	public void onDestroy() {
		// Pairs with the bindService call in onCreate.
		unbindService(mServiceConnection);
		super.onDestroy();
	}

	private MessageCenter.MessageCenterBinder mMessageCenterBinder;
	/**
	 * The binder is cleared on disconnect, and changeInfoListener checks it for null before use.
	 */
	private ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			mMessageCenterBinder = null;
		}

		@Override
		public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			mMessageCenterBinder = (MessageCenter.MessageCenterBinder) iBinder;
		}
	};

	private void initViews() {
		// TOP
		initHeadView();

		// 头像
		btnUserPic = (ImageView) this.findViewById(R.id.editprofile_img_user);
		// Each row layout sends its click to onClick, which switches on the view id.
		findViewById(R.id.editprofile_face_layout).setOnClickListener(this);

		// 签名
		etUserSayings = (TextView) findViewById(R.id.editprofile_et_sayings);
		findViewById(R.id.editprofile_saysing_layout).setOnClickListener(this);

		// 昵称
		nikeNameTV = (TextView) findViewById(R.id.editprofile_nike_name_tv);
		findViewById(R.id.editprofile_nike_name_layout).setOnClickListener(this);

		// 生日
		layoutBirthday = findViewById(R.id.editprofile_birthday_layout);
		tvBirthday = (TextView) findViewById(R.id.editprofile_tv_birthday);
		// The birthday and constellation texts cannot take clicks or focus, so taps on them reach
		// layoutBirthday.
		tvBirthday.setClickable(false);
		tvBirthday.setFocusable(false);
		tvBirthday.setFocusableInTouchMode(false);
		tvConstellation = (TextView) findViewById(R.id.editprofile_tv_constellation);
		tvConstellation.setClickable(false);
		tvConstellation.setFocusable(false);
		tvConstellation.setFocusableInTouchMode(false);
		layoutBirthday.setOnClickListener(this);

		// 城市
		etArea = (TextView) findViewById(R.id.editprofile_tv_area);
		findViewById(R.id.editprofile_area_layout).setOnClickListener(this);

		// 性别
		sexTV = (TextView) this.findViewById(R.id.editprofile_sex_text);
		findViewById(R.id.editprofile_sex_layout).setOnClickListener(this);

		// 是否单身
		singleTv = (TextView) findViewById(R.id.editprofile_singler_tv);
		findViewById(R.id.editprofile_singler_layout).setOnClickListener(this);

		// Shown by changeInfoListener while the info request runs and dismissed when it ends.
		dialog = new ProgressLoadingDialog(EditProfileActivity.this, "加载中...");

	}

	/**
	 * Returns true only when the name is non-null, non-empty and accepted by
	 * StringUtils.checkNickname; otherwise it shakes the given view and shows a toast for the
	 * reason.
	 */
	private boolean checkNickname(String nickName, View view) {
		boolean rel = false;
		Animation shakeAnimation = AnimationUtils.loadAnimation(EditProfileActivity.this, R.anim.shake);
		if (nickName == null || nickName.length() == 0) {
			view.startAnimation(shakeAnimation);
			Toaster.showLong(EditProfileActivity.this, getResources().getString(R.string.nickname_empty_toast));
		} else {
			if (!StringUtils.checkNickname(nickName)) {
				view.startAnimation(shakeAnimation);
				Toaster.showLong(EditProfileActivity.this, getResources().getString(R.string.confirm_info_error_tip2));
			} else {
				rel = true;
			}
		}
		return rel;
	}

	public void initHeadView() {
		btnConfirm = (Button) this.findViewById(R.id.head_right);
		btnConfirm.setVisibility(View.GONE);
		btnConfirm.setOnClickListener(this);
		this.findViewById(R.id.head_back).setOnClickListener(this);
		// Title and right-button text come from launch extras, with string resources used when
		// they are absent or empty.
		String title = getIntent().getStringExtra("title");
		if (TextUtils.isEmpty(title)) {
			((TextView) findViewById(R.id.head_title)).setText(R.string.editprofile_setting_title);
		} else {
			((TextView) findViewById(R.id.head_title)).setText(title);
		}
		String rightBtnStr = getIntent().getStringExtra("right_btn_str");
		if (TextUtils.isEmpty(rightBtnStr)) {
			btnConfirm.setText(R.string.wanchang);
		} else {
			btnConfirm.setText(rightBtnStr);
		}
	}

	private void initDate() {
		// Falls back to the session account when the intent carries none; later lines dereference
		// currentAccount without a null check.
		currentAccount = (Account) getIntent().getSerializableExtra("currentAccount");
		if (currentAccount == null) {
			currentAccount = Session.getCurrentAccount();
		}
		calendar = Calendar.getInstance();
		if (!TextUtils.isEmpty(currentAccount.birthday)) {
			// A birthday like "1985-07-23" splits into year 1985, month index 6 (Calendar months
			// start at 0) and day 23. With fewer than three parts, the calendar keeps today's
			// date.
			String[] calendarStr = currentAccount.birthday.split("-");
			if (calendarStr.length > 2) {
				calendar.set(Calendar.YEAR, Integer.valueOf(calendarStr[0]));
				calendar.set(Calendar.MONTH, Integer.valueOf(calendarStr[1]) - 1);
				calendar.set(Calendar.DAY_OF_MONTH, Integer.valueOf(calendarStr[2]));
			}
		} else {
			// With no stored birthday, MONTH 1 is February in Calendar, so the field shows
			// "1990-02-01".
			calendar.set(Calendar.YEAR, 1990);
			calendar.set(Calendar.MONTH, 1);
			calendar.set(Calendar.DAY_OF_MONTH, 1);
		}
		setBirthday();
		setSex(currentAccount.gender);
		setSingleStatue(currentAccount.single);

		if (!TextUtils.isEmpty(currentAccount.signature)) {
			etUserSayings.setText(currentAccount.signature);
		}
		if (!TextUtils.isEmpty(currentAccount.nickname)) {
			nikeNameTV.setText(currentAccount.nickname);
		}
		if (!TextUtils.isEmpty(currentAccount.city)) {
			etArea.setText(currentAccount.city);
		}
		// For an account with isNewUser == 1, the loaded avatar bitmap is saved to a file named
		// from the current millis plus ".jpg". save() then uploads it as the face.
		ImageLoaderUtil.getInstance().displayImage(currentAccount.face, btnUserPic, options, new SimpleImageLoadingListener() {
			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				super.onLoadingComplete(imageUri, view, loadedImage);
				if (loadedImage != null && currentAccount != null && currentAccount.isNewUser == 1) {
					String picName = System.currentTimeMillis() + ".jpg";
					File picFile = new File(ImageUtil.getSavePath(), picName);
					ImageUtil.saveBitmap(loadedImage, picFile.getAbsolutePath());
					// faceUploadImg is set only when the bitmap was actually written.
					if (picFile.exists()) {
						faceUploadImg = Uri.fromFile(picFile);
					}
				}
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A first back press saves instead of closing; the screen is closed later by finish() in
		// changeInfoListener. Other keys and repeated presses go to the default handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
			save();
		} else {
			return super.onKeyDown(keyCode, event);
		}
		return true;
	}

	private void save() {
		// The avatar is uploaded before the other fields, and accountListener chains modifyMyInfo
		// on success. The session account's cached face images in all three sizes are dropped so
		// the new picture gets loaded.
		if (faceUploadImg != null) {
			currentAccount.uploadImg = faceUploadImg.getPath();
			ULog.d(TAG, "uploadImg = " + Uri.fromFile(new File(currentAccount.uploadImg)));
			currentAccount.setListener(accountListener);
			currentAccount.modifyMyFace();
			ImageUtil.removeImageCacheFromMemoryDisk(Session.getCurrentAccount().face);
			ImageUtil.removeImageCacheFromMemoryDisk(Session.getCurrentAccount().face_original);
			ImageUtil.removeImageCacheFromMemoryDisk(Session.getCurrentAccount().face_small);
		} else {
			modifyMyInfo();
		}
	}

	@SuppressLint("InflateParams")
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.head_back:
			save();
			break;
		case R.id.editprofile_face_layout:
			createUploadDialog();
			break;
		case R.id.editprofile_nike_name_layout:
			// Besides the length limit, the nickname dialog checks every edit, shaking the field
			// and showing a toast on an invalid name. Saving it goes through checkUserName rather
			// than a direct setText.
			MAX_TEXT_LENGTH = 20;
			final View view = getLayoutInflater().inflate(R.layout.dialog_editview, null);
			showViewDialog(getString(R.string.confirm_info_nick_tip), view, nikeNameTV);
			final EditText et = ((EditText) view.findViewById(R.id.dialog_edittext));
			et.addTextChangedListener(new TextWatcher() {
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}

				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				public void afterTextChanged(Editable s) {
					checkNickname(et.getText().toString(), et);
				}
			});
			break;
		case R.id.editprofile_saysing_layout:
			MAX_TEXT_LENGTH = 60;
			showViewDialog(getString(R.string.editprofile_signature),
					(View) getLayoutInflater().inflate(R.layout.dialog_editview, null), etUserSayings);
			break;
		case R.id.editprofile_sex_layout:
			showAlertListView(getResources().getStringArray(R.array.editprofile_sex_item),
					getString(R.string.editprofile_sex), sexTV);
			break;
		case R.id.editprofile_area_layout:
			MAX_TEXT_LENGTH = 20;
			showViewDialog(getString(R.string.editprofile_area),
					(View) getLayoutInflater().inflate(R.layout.dialog_editview, null), etArea);
			break;
		case R.id.editprofile_singler_layout:
			showAlertListView(getResources().getStringArray(R.array.editprofile_singler_item),
					getString(R.string.register_info_single), singleTv);
			break;
		case R.id.editprofile_birthday_layout:
			try {
				// Picking a date only updates calendar. Any dismissal, whether set or cancelled,
				// calls setBirthday to redraw the date and constellation.
				DatePickerDialog dialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
					public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
						calendar.set(Calendar.YEAR, year);
						calendar.set(Calendar.MONTH, monthOfYear);
						calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
					}

				}, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

					@Override
					public void onDismiss(DialogInterface dialog) {
						setBirthday();
					}
				});
				dialog.show();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		default:
			break;
		}
	}

	private void showViewDialog(String title, final View view, final TextView tv) {
		// The filter takes MAX_TEXT_LENGTH at call time, so the caller must set it first.
		InputFilter[] filters = { new InputFilter.LengthFilter(MAX_TEXT_LENGTH) };
		final EditText et = ((EditText) view.findViewById(R.id.dialog_edittext));
		// Prefills the editor with the current value and puts the cursor at its end.
		et.setText(tv.getText());
		et.setSelection(tv.getText().length());
		et.setFilters(filters);
		MMAlert.showViewDialog(EditProfileActivity.this, title, view, R.string.save, R.string.cancel, new MMAlert.OnAlertSelectId() {

			@Override
			public void onClick(int whichButton) {
				// 102: 保存按钮
				if (whichButton == 102) {
					// The nickname view is updated only after the server accepts the name in
					// checkUserName; other fields copy the text straight away.
					if (tv == nikeNameTV) {
						checkUserName(et.getText().toString());
					} else {
						tv.setText(et.getText());
					}
					KShareUtil.hideSoftInputFromWindow(EditProfileActivity.this, view);
				}
			}
		});
	}

	private void showAlertListView(final String[] items, String title, final View view) {
		MMAlert.showAlertListView(EditProfileActivity.this, title, items, null, true, new MMAlert.OnAlertSelectId() {

			@Override
			public void onClick(int whichButton) {
				// Indexes at or past the item count are ignored. Sex index 0 becomes gender 1 and
				// index 1 becomes gender 2; the single-status index is used as is.
				if (whichButton < items.length) {
					if (view == sexTV) {
						setSex(whichButton + 1);
					} else if (view == singleTv) {
						setSingleStatue(whichButton);
					}
				}
			}
		});
	}

	private void setSex(int sex) {
		String[] sexItems = getResources().getStringArray(R.array.editprofile_sex_item);
		// Gender 1 shows the first item and 2 the second. Any other value shows the second item
		// but leaves currentAccount.gender unchanged.
		switch (sex) {
		case 1:
			sexTV.setText(sexItems[0]);
			currentAccount.gender = 1;
			break;
		case 2:
			sexTV.setText(sexItems[1]);
			currentAccount.gender = 2;
			break;
		default:
			sexTV.setText(sexItems[1]);
			break;
		}
	}

	private void setSingleStatue(int statue) {
		String[] singleItems = getResources().getStringArray(R.array.editprofile_singler_item);
		// Out-of-range values show nothing new, and values other than 0, 1 and 2 leave
		// currentAccount.single as it was.
		if ((statue < singleItems.length) && (statue >= 0)) {
			singleTv.setText(singleItems[statue]);
		}
		switch (statue) {
		case 0:
			currentAccount.single = 0;
			break;
		case 1:
			currentAccount.single = 1;
			break;
		case 2:
			currentAccount.single = 2;
			break;
		}
	}

	private void modifyMyInfo() {
		// If the trimmed nickname fails the check, nothing is sent and the activity stays open.
		// City is stored untrimmed, and birthday and constellation are taken from their displayed
		// text.
		if (checkNickname(nikeNameTV.getText().toString().trim(), nikeNameTV)) {
			currentAccount.nickname = nikeNameTV.getText().toString().trim();
			currentAccount.signature = etUserSayings.getText().toString().trim();
			currentAccount.city = etArea.getText().toString();
			currentAccount.birthday = tvBirthday.getText().toString();
			currentAccount.constellation = tvConstellation.getText().toString();
			currentAccount.setListener(changeInfoListener);
			currentAccount.modifyMyInfo();
		}
	}

	/**
	 * Sets the nickname on the account and sends a full modifyMyInfo request with its own
	 * listener, replacing any earlier one. An errno of -1000 is treated as success and updates
	 * nikeNameTV.
	 */
	private void checkUserName(final String nikename) {
		currentAccount.nickname = nikename;
		currentAccount.setListener(new SimpleRequestListener() {

			@Override
			public void onRequestFinished(RequestObj rObj) {
				if (((Account) rObj).getErrno() == -1000) {
					nikeNameTV.setText(nikename);
				} else {
					showErrnoTip(rObj);
				}
			}

			@Override
			public void onRequestFailed(RequestObj rObj) {
				showErrnoTip(rObj);
			}

		});
		currentAccount.modifyMyInfo();
	}

	@SuppressLint("SimpleDateFormat")
	private void setBirthday() {
		// A calendar at 1990-02-01 renders as "1990-02-01"; DateUtil.date2Constellation derives
		// the sign from the same calendar.
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
		tvBirthday.setText(simpleDateFormat.format(calendar.getTime()));
		tvConstellation.setText(DateUtil.date2Constellation(calendar));
	}

	// 选择上传头像方式的dialog
	private void createUploadDialog() {
		MMAlert.showAlertListView(EditProfileActivity.this, getString(R.string.alert_upload_pic), getResources().getStringArray(R.array.alert_upload_pic_item), null, true,
				new MMAlert.OnAlertSelectId() {

					@Override
					public void onClick(int whichButton) {
						// Index 0 opens the system gallery and index 1 the camera, keeping the
						// file the camera returns for onActivityResult.
						switch (whichButton) {
						case 0:
							CameraUtil.gotoSysPic(EditProfileActivity.this);
							break;
						case 1:
							cameraFile = CameraUtil.gotoSysCamera(EditProfileActivity.this);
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
			// Needs a result of OK and a non-empty scrolFile; otherwise the avatar and
			// faceUploadImg stay as they were.
			if (scrolFile != null && scrolFile.length() > 0 && resultCode == Activity.RESULT_OK) {
				ImageLoader.getInstance().displayImage("file://" + scrolFile.getPath(), btnUserPic, options);
				faceUploadImg = Uri.fromFile(scrolFile);
			}
			break;
		default:
			File file = CameraUtil.onActivityResult(requestCode, resultCode, data, cameraFile,
					this);
			if (file != null) {
				scrolFile = file;
			}
		}
	}

	/**
	 * Runs after the face upload. On errno -1000 it deletes the cached file named after the old
	 * face URL, then calls modifyMyInfo for the remaining fields. On failure it only shows a
	 * toast, and the screen stays open.
	 */
	SimpleRequestListener accountListener = new SimpleRequestListener() {
		public void onRequestFinished(RequestObj rObj) {
			KShareUtil.showToastJsonStatus(EditProfileActivity.this, rObj, R.string.success_edituser);
			if (((Account) rObj).getErrno() == -1000) {
				File file = new File(CommonUtil.getImageCacheDir(), ImageUtil.ImageSaveNameGenerator.getFileName(currentAccount.face));
				if (file.exists()) {
					file.delete();
				}
				if (faceUploadImg != null) {
					// faceUploadImg is cleared so a later save() takes the modifyMyInfo branch
					// instead of uploading the face again.
					currentAccount.uploadImg = faceUploadImg.getPath();
					faceUploadImg = null;
				}
				modifyMyInfo();
			}
		}

		@Override
		public void onRequestFailed(RequestObj rObj) {
			KShareUtil.showToastJsonStatus(EditProfileActivity.this, rObj);
		}
	};

	/**
	 * Shows the loading dialog when the request starts. The activity finishes whether the request
	 * succeeds, returns an error or fails, and MessageCenter is told of the change only on errno
	 * -1000 while bound.
	 */
	SimpleRequestListener changeInfoListener = new SimpleRequestListener() {
		@Override
		public void onRequestStarted(RequestObj rObj) {
			dialog.show();
		}

		@Override
		public void onRequestFinished(RequestObj rObj) {
			KShareUtil.dismissAlerDialog(dialog);
			if (((Account) rObj).getErrno() == -1000) {
				KShareUtil.showToastJsonStatus(EditProfileActivity.this, rObj, R.string.success_editinfo);
				if (mMessageCenterBinder != null) {
					mMessageCenterBinder.ChangeUser();
				}
				finish();
			} else {
				showErrnoTip(rObj);
				finish();
			}
		}

		@Override
		public void onRequestFailed(RequestObj rObj) {
			KShareUtil.dismissAlerDialog(dialog);
			showErrnoTip(rObj);
			finish();
		}
	};

	private void showErrnoTip(RequestObj rObj) {
		// Errno -9 and -7 get a specific toast first; the general status toast is shown for every
		// errno, those two included.
		if (rObj.getErrno() == -9) {
			Toaster.showLong(EditProfileActivity.this, R.string.confirm_info_error_tip);
		} else if (rObj.getErrno() == -7) {
			Toaster.showLong(EditProfileActivity.this, R.string.confirm_info_error_tip2);
		}
		KShareUtil.showToastJsonStatus(EditProfileActivity.this, rObj);
	}

}
