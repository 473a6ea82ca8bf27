/*
 * Registers or binds a phone number in two steps within one screen. The first layout takes a phone
 * number and a password; getSmsCode checks them and asks Validate to send an SMS code. On success,
 * nextLayout swaps to the second layout and starts a 60-second countdown on the re-send button,
 * driven by mUpdateTimeTask through handler. The second layout takes the code, and
 * setttingPassword puts the code, SMS session id, phone, force flag and a JSON holding the hashed
 * password on the current Account, whose callbacks in requestListener close the screen or move on
 * to profile editing or login completion. A MessageCenter service is bound in onCreate and
 * released in onDestroy so it can be told when the user changes.
 */
package cn.symetix.gallavia.login;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.symetix.gallavia.messagecenter.MessageCenter;
import cn.symetix.gallavia.ui.BaseFragmentActivity;
import cn.symetix.gallavia.utils.TextUtil;
import cn.symetix.gallavia.zone.SimpleEditProfileActivity;
import cn.symetix.gonghui.R;

import com.garretra.kshare.KShareApplication;
import com.garretra.kshare.Session;
import com.garretra.kshare.http.ContextError;
import com.garretra.kshare.requestobjs.Account;
import com.garretra.kshare.requestobjs.RequestObj;
import com.garretra.kshare.requestobjs.SimpleRequestListener;
import com.garretra.kshare.requestobjs.ThirdConfig;
import com.garretra.kshare.requestobjs.Validate;
import com.garretra.kshare.service.UpdateNotifyService;
import com.garretra.kshare.utils.KShareUtil;
import com.garretra.kshare.utils.MD5;
import com.garretra.kshare.utils.Toaster;

import org.json.JSONException;
import org.json.JSONObject;

public class SmsRegisterActivity extends BaseFragmentActivity implements
		View.OnClickListener {
	/**
	 * Used as the postDelayed delay, so with a value of 0 the countdown restarts at once after a
	 * re-send succeeds.
	 */
	protected static final int UPDATE_BTN = 0;

	/**
	 * Created only in nextLayout and null before that, which is why mUpdateTimeTask checks it.
	 */
	private Handler handler;
	private View layout_get_sms_code;
	private View layout_re_get_sms_code;

	/** 获取消息 **/
	private MessageCenter.MessageCenterBinder mMessageCenterBinder;

	private EditText mPhoneEdit;
	private Button mReGetSmsCode;
	private Validate mValidate;

	private EditText sms_code_edit;

	/**
	 * Both are read from the launch intent. force is passed on to the Account, and isBind changes
	 * how nextLayout treats a known number and which mode settingPassword uses.
	 */
	private boolean force = false;
	private boolean isBind = false;

	/**
	 * TIME is the countdown length in seconds; time is the remaining count and is reset to TIME
	 * whenever a countdown starts.
	 */
	private int TIME = 60;

	private int time = TIME;

	/**
	 * Each run shows the remaining seconds, decrements time and reposts itself after 1000 ms. When
	 * time reaches 0, the button becomes clickable and selected again with the re-get label.
	 * Traced from nextLayout: the label is set to 60s, and the first run 1000 ms later also shows
	 * 60s before time drops to 59. After the run that shows 1s, the next run re-enables the
	 * button, about 61 seconds after the start.
	 */
	private Runnable mUpdateTimeTask = new Runnable() {
		public void run() {
			if (handler != null && mReGetSmsCode != null) {
				if (time > 0) {
					mReGetSmsCode.setText(time + "s后重新获取");
					time--;
					handler.postDelayed(mUpdateTimeTask, 1000);
				} else {
					mReGetSmsCode.setClickable(true);
					mReGetSmsCode.setSelected(true);
					mReGetSmsCode.setText(R.string.sms_code_re_get_text);
				}
			}
		}
	};

	/**
	 * A successful code request moves the screen to the code layout. A successful re-send resets
	 * time and starts the countdown again, with the button disabled while it runs.
	 */
	private SimpleRequestListener mValidateListener = new SimpleRequestListener() {
		@Override
		public void onRequestFinished(RequestObj rObj) {
			super.onRequestFinished(rObj);
			if (isFinishing() && mReGetSmsCode == null)
				return;
			if (rObj instanceof Validate) {
				Validate validate = (Validate) rObj;
				switch (validate.getAPIKey()) {
				case APIKey_GetSmsCode:
					nextLayout(validate);
					break;
				case APIKey_ReGetSmsCode:
					time = TIME;
					mReGetSmsCode.setText(time + "s后重新获取");
					mReGetSmsCode.setClickable(false);
					mReGetSmsCode.setSelected(false);
					handler.postDelayed(mUpdateTimeTask, UPDATE_BTN);
					break;
				default:
					break;
				}
			}

		}

		// onClick disables the re-send button before the request, so a failed re-send enables it
		// again to allow a retry. Every Validate failure shows its error text.
		@Override
		public void onRequestFailed(RequestObj rObj) {
			super.onRequestFailed(rObj);
			if (isFinishing() && mReGetSmsCode == null)
				return;
			if (rObj instanceof Validate) {
				Validate validate = (Validate) rObj;
				switch (validate.getAPIKey()) {
				case APIKey_ReGetSmsCode:
					mReGetSmsCode.setClickable(true);
					mReGetSmsCode.setSelected(true);
					break;
				default:
					break;
				}

				Toaster.showLongAtCenter(SmsRegisterActivity.this,
						ContextError.getErrorString(validate.getErrno(),
								validate.getErrObj()));
			}
		}
	};

	public String smsCode = "";

	public String sid = "";

	public String phone = "";

	public String opentoken = "";

	/**
	 * Holds the binder only while connected and clears it on disconnect, so the change-phone path
	 * checks it for null before calling ChangeUser.
	 */
	private ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName,
				IBinder iBinder) {
			mMessageCenterBinder = ((MessageCenter.MessageCenterBinder) iBinder);
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			mMessageCenterBinder = null;
		}
	};

	/**
	 * For the change-phone key, the returned account is added to the shared session and the
	 * message center is told about the user change. New users (isNewUser == 1) are sent to
	 * SimpleEditProfileActivity and this screen closes. Other users reach loginSuccess only when
	 * the error number is -1000 and passwordMd5 is set.
	 */
	private SimpleRequestListener requestListener = new SimpleRequestListener() {

		@Override
		public void onRequestFinished(RequestObj rObj) {
			if (!isFinishing()) {
				Account account = (Account) rObj;
				switch (rObj.getAPIKey()) {
				case APIKey_Bind_Phone:
					if (account.getErrno() == -10) {
						Toaster.showLongAtCenter(
								SmsRegisterActivity.this,
								ContextError
										.getErrorString(-10));
					}
					Toaster.showLong(SmsRegisterActivity.this, "设置成功");
					finish();
					break;
				case APIKey_Change_Phone:
					if (account.getErrno() == -10) {
						Toaster.showLongAtCenter(
								SmsRegisterActivity.this,
								ContextError
										.getErrorString(-10));
					}
					Session.getSharedSession().addAccount(account, true);
					if (mMessageCenterBinder != null) {
						mMessageCenterBinder.ChangeUser();
					}

					if (account.isNewUser == 1) {
						SimpleEditProfileActivity
								.launch(SmsRegisterActivity.this);
						finish();
					} else {
						if (account.getErrno() == -1000) {
							if (account.passwordMd5 != null) {
								loginSuccess();
								Toaster.showLongAtCenter(
										SmsRegisterActivity.this, "设置成功");
							}
						}
					}
					break;
				default:
					break;
				}
			}
		};

		// A failure for either API shows the error message and leaves the screen open.
		@Override
		public void onRequestFailed(RequestObj rObj) {
			Toaster.showLongAtCenter(SmsRegisterActivity.this,
					ContextError.getErrorString(rObj.getErrno(),
							rObj.getErrObj()));
		};

	};

	/**
	 * Overload that launches with isBind set to false.
	 */
	public static void launch(Context c, boolean force, String titleString) {
		launch(c, force, false, titleString);
	}

	/**
	 * The force, isBind and title extras are read back in onCreate and initHeadView.
	 */
	public static void launch(Context c, boolean force, boolean isBind,
			String titleString) {
		Intent intent = new Intent(c, SmsRegisterActivity.class);
		intent.putExtra("force", force);
		intent.putExtra("isBind", isBind);
		intent.putExtra("title", titleString);
		c.startActivity(intent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sms_register);

		force = getIntent().getBooleanExtra("force", false);
		isBind = getIntent().getBooleanExtra("isBind", false);

		initView();
		initData();

		// BIND_AUTO_CREATE creates the service if it is not running; onDestroy's unbindService
		// pairs with this call.
		bindService(new Intent(this, MessageCenter.class), mServiceConnection,
				Context.BIND_AUTO_CREATE);
	}

	protected void initView() {
		initHeadView();

		mPhoneEdit = (EditText) findViewById(R.id.phone_edit);
		// Both the phone watcher and the password watcher call isClickedNext, so the first step's
		// button reflects whether both fields are filled.
		mPhoneEdit.addTextChangedListener(new TextWatcher() {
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
				isClickedNext();
			}
		});

		((EditText) findViewById(R.id.password_edit))
				.addTextChangedListener(new TextWatcher() {

					@Override
					public void onTextChanged(CharSequence s, int start,
							int before, int count) {
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start,
							int count, int after) {
					}

					// Same last-character filter as in the password-change screen. It runs before
					// isClickedNext, so the button state reflects the filtered text.
					@Override
					public void afterTextChanged(Editable s) {
						if (s.length() > 0) {
							int pos = s.length() - 1;
							char c = s.charAt(pos);
							/* 输入的字符不在允许的字符集内时将其删除 */
							if (TextUtil.editAbleString.indexOf(c) == -1) {
								s.delete(pos, pos + 1);
								Toaster.showLongAtCenter(SmsRegisterActivity.this,
										"密码不能有非法的特殊字符");
							}

						}
						isClickedNext();
					}
				});

		layout_get_sms_code = findViewById(R.id.layout_get_sms_code);
		layout_re_get_sms_code = findViewById(R.id.layout_re_get_sms_code);
		mReGetSmsCode = (Button) findViewById(R.id.re_get_sms_code_btn);
		mReGetSmsCode.setOnClickListener(this);
		// The re-send button starts disabled and is enabled only when a countdown ends or a
		// re-send fails.
		mReGetSmsCode.setClickable(false);
		mReGetSmsCode.setSelected(false);

		// Selected here gives the step buttons their inactive look; they are unselected once their
		// fields are filled. Clicks still reach onClick either way, and the handlers run their own
		// checks.
		findViewById(R.id.register_yanzheng_1).setOnClickListener(this);
		findViewById(R.id.register_yanzheng_1).setSelected(true);
		findViewById(R.id.register_yanzheng_2).setOnClickListener(this);
		findViewById(R.id.register_yanzheng_2).setSelected(true);
		findViewById(R.id.show_password).setOnClickListener(this);

		sms_code_edit = (EditText) findViewById(R.id.sms_code_edit);
		sms_code_edit.addTextChangedListener(new TextWatcher() {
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
				if (!TextUtils.isEmpty(sms_code_edit.getText())) {
					findViewById(R.id.register_yanzheng_2).setSelected(false);
				} else {
					findViewById(R.id.register_yanzheng_2).setSelected(true);
				}
			}
		});

	}

	public void initHeadView() {
		findViewById(R.id.head_back).setOnClickListener(this);
		((TextView) findViewById(R.id.head_title)).setText(getIntent()
				.getStringExtra("title"));
	}

	/**
	 * A non-empty uid means the number is already known. In bind mode this stops with a toast
	 * showing the nickname and stays on the first layout. Otherwise two tips are shown and the
	 * flow continues.
	 */
	protected void nextLayout(Validate validate) {
		if (!TextUtils.isEmpty(validate.uid)) {
			if (isBind) {
				Toaster.showLongAtCenter(this, "该手机号已经注册过爱唱。\n昵称为：" + validate.nickname);
				return;
			} else {
				((TextView) findViewById(R.id.register_tip))
						.setVisibility(View.VISIBLE);
				((TextView) findViewById(R.id.register_tip2))
						.setVisibility(View.VISIBLE);
			}
		}
		// Switches the title and layouts, then starts a fresh countdown on a new Handler and shows
		// the phone number the code was sent to.
		if (mReGetSmsCode != null) {
			((TextView) findViewById(R.id.head_title))
					.setText(R.string.sms_code_edit_title);
			layout_get_sms_code.setVisibility(View.GONE);
			layout_re_get_sms_code.setVisibility(View.VISIBLE);
			time = TIME;
			handler = new Handler();
			handler.postDelayed(mUpdateTimeTask, 1000);
			mReGetSmsCode.setText(TIME + "s后重新获取");
			mReGetSmsCode.setClickable(false);
			mReGetSmsCode.setSelected(false);

			((TextView) findViewById(R.id.register_phone_tip))
					.setText(mValidate.phone);
		}
	}

	private void initData() {
		mValidate = new Validate();
		mValidate.setListener(mValidateListener);
	}

	/**
	 * The selection is inverted: false means both the phone and the password are filled, true
	 * means at least one is empty.
	 */
	private void isClickedNext() {
		String phone = mPhoneEdit.getText().toString().trim();
		String passwordStr = ((EditText) findViewById(R.id.password_edit))
				.getText().toString().trim();
		if (!TextUtils.isEmpty(phone) && !TextUtils.isEmpty(passwordStr)) {
			findViewById(R.id.register_yanzheng_1).setSelected(false);
		} else {
			findViewById(R.id.register_yanzheng_1).setSelected(true);
		}
	}

	/**
	 * The phone must be exactly 11 characters and the password at least 6 after trimming; for
	 * example, a 10-digit number gets the phone error. Only the phone is stored on mValidate, and
	 * the password is read again in setttingPassword.
	 */
	private void getSmsCode() {
		String phone = mPhoneEdit.getText().toString().trim();
		if (TextUtils.isEmpty(phone)) {
			Toaster.showLongAtCenter(this, R.string.phone_edit_hint);
		} else if (phone.length() != 11) {
			Toaster.showLongAtCenter(this, R.string.phone_error);
		} else {
			String passwordStr = ((EditText) findViewById(R.id.password_edit))
					.getText().toString().trim();
			if (TextUtils.isEmpty(passwordStr)) {
				Toaster.showLongAtCenter(this, R.string.password_edit_hint);
			} else if (passwordStr.length() < 6) {
				Toaster.showLongAtCenter(this, R.string.password_no_allow_tip);
			} else {
				mValidate.phone = phone;
				mValidate.getSmsCode();
			}

		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		// The toggle state lives in the view's selected flag and affects only the single password
		// field. The label switches between show and hide, and the cursor is placed at the end of
		// the text.
		case R.id.show_password: {
			EditText password_edit = (EditText) findViewById(R.id.password_edit);
			if (password_edit != null) {
				if (!view.isSelected()) {
					password_edit
							.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
					view.setSelected(true);
					((TextView) view).setText("隐藏");
				} else {
					password_edit
							.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD
									| InputType.TYPE_CLASS_TEXT);
					view.setSelected(false);
					((TextView) view).setText("显示");
				}
				password_edit.setSelection(password_edit.length());
			}
		}
			break;
		case R.id.re_get_sms_code_btn:
			// Disabled before sending so repeated taps do not fire another request;
			// mValidateListener re-enables it on failure or restarts the countdown on success.
			mReGetSmsCode.setClickable(false);
			mReGetSmsCode.setSelected(false);
			mValidate.getSmsCodeAgain();
			break;
		case R.id.head_back:
			onBackPressed();
			break;
		case R.id.register_yanzheng_1:
			getSmsCode();
			break;
		case R.id.register_yanzheng_2:
			setttingPassword(isBind);
			break;
		case R.id.validcode_img:
			mValidate.getValidCode();
			break;
		case R.id.head_right:
			finish();
			break;
		default:
			break;
		}
	}

	/**
	 * 短信验证
	 */
	public void setttingPassword(boolean isBind) {
		// The password is read again from the first layout's field, which still holds it. The SMS
		// session id comes from Validate's earlier response, and isBind is passed through to
		// choose the account operation.
		String smsCode = ((EditText) findViewById(R.id.sms_code_edit)).getText()
				.toString().trim();
		if (TextUtils.isEmpty(smsCode)) {
			Toaster.showLongAtCenter(this, R.string.sms_code_edit_hint);
		} else {
			String passwordStr = ((EditText) findViewById(R.id.password_edit))
					.getText().toString().trim();
			if (TextUtils.isEmpty(passwordStr)) {
				Toaster.showLongAtCenter(this, R.string.password_edit_hint);
			} else if (passwordStr.length() < 6) {
				Toaster.showLongAtCenter(this, R.string.password_no_allow_tip);
			} else {
				// As in the password-change screen, the current Account's listener is replaced,
				// and opentoken carries a JSON with the MD5 of the password and the phone. All
				// fields are set before settingPassword is called.
				Account account = Session.getCurrentAccount();
				account.setListener(requestListener);
				account.smsCode = smsCode;
				account.sid = mValidate.smssid;
				account.phone = mValidate.phone;
				account.force = force;
				JSONObject json = new JSONObject();
				try {
					json.put("token", MD5.md5sum(passwordStr));
					json.put("phone", mValidate.phone);
					account.opentoken = json.toString();
					account.settingPassword(isBind);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public void onBackPressed() {
		// On the code layout, back returns to the first layout, stops the countdown and restores
		// the launch title. Only from the first layout does it close the activity; head_back goes
		// through here too.
		if (layout_re_get_sms_code.getVisibility() == View.VISIBLE) {
			layout_get_sms_code.setVisibility(View.VISIBLE);
			layout_re_get_sms_code.setVisibility(View.GONE);
			if (handler != null)
				handler.removeCallbacks(mUpdateTimeTask);
			((TextView) findViewById(R.id.head_title)).setText(getIntent()
					.getStringExtra("title"));
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onDestroy() {
		// unbindService pairs with the bindService call in onCreate.
		KShareUtil.hideSoftInputFromActivity(this);
		unbindService(mServiceConnection);
		super.onDestroy();
	}

	/**
	 * 成功回调
	 */
	public void loginSuccess() {
		// Sends a broadcast with the action "LOGIN". For non-anonymous accounts it also starts
		// UpdateNotifyService through the application context and calls ThirdConfig.updateGetuiId.
		// The screen always closes afterwards.
		Intent broadCastIntent = new Intent("LOGIN");
		sendBroadcast(broadCastIntent);

		if (!Session.getCurrentAccount().isAnonymous()) {
			KShareApplication.getInstance().startService(
					new Intent(KShareApplication.getInstance(),UpdateNotifyService.class));

			// 保存个推ID
			ThirdConfig.updateGetuiId(SmsRegisterActivity.this);
		}
		finish();
	};
}
