/*
 * Drives a password-reset or phone-binding screen that uses SMS verification. The user types a
 * phone number, requests a code through a Validate request, and on success a one-second Handler
 * countdown locks the resend button for 60 seconds. Submitting checks the code and password,
 * copies the phone and sid held by mValidate into the shared current Account, and sends the
 * password as an MD5 digest. requestListener then acts per API key: it closes the screen, or saves
 * the account and tells the MessageCenter service, which stays bound from onCreate to onDestroy.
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
import cn.symetix.gallavia.ui.SimpleWebView;
import cn.symetix.gallavia.zone.SimpleEditProfileActivity;
import cn.symetix.gonghui.R;

import com.garretra.kshare.API.APIKey;
import com.garretra.kshare.KShareApplication;
import com.garretra.kshare.Session;
import com.garretra.kshare.http.ContextError;
import com.garretra.kshare.requestobjs.Account;
import com.garretra.kshare.requestobjs.RequestObj;
import com.garretra.kshare.requestobjs.SimpleRequestListener;
import com.garretra.kshare.requestobjs.ThirdConfig;
import com.garretra.kshare.requestobjs.UrlConfig;
import com.garretra.kshare.requestobjs.Validate;
import com.garretra.kshare.service.UpdateNotifyService;
import com.garretra.kshare.utils.KShareUtil;
import com.garretra.kshare.utils.MD5;
import com.garretra.kshare.utils.Toaster;

import org.json.JSONException;
import org.json.JSONObject;

public class FindPasswordActivity extends BaseFragmentActivity implements
		View.OnClickListener {
	protected static final int UPDATE_BTN = 0;
	private boolean force = false;
	private boolean isBind = false;
	/**
	 * Length of the resend lockout in seconds; nextLayout copies it into time each time a code is
	 * sent.
	 */
	private int TIME = 60; // 60秒
	/**
	 * Seconds still left in the running countdown, decremented only by mUpdateTimeTask.
	 */
	private int time = TIME;
	private Handler handler;
	/**
	 * Reposts itself every 1000 ms until time reaches 0, then makes the button clickable again.
	 * Trace: nextLayout sets time to 60 and the label to "60s"; the first tick, one second later,
	 * shows "60s" again and leaves 59; the last label, "1s", is set at the sixtieth tick; the
	 * sixty-first tick finds time 0 and restores the button.
	 */
	private Runnable mUpdateTimeTask = new Runnable() {
		public void run() {
			// handler exists only after nextLayout has run once, so a tick cannot be queued before
			// then.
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

	private EditText mPhoneEdit;
	private Button mReGetSmsCode;
	private Validate mValidate;

	/**
	 * Same as the four-argument launch with isBind false.
	 */
	public static void launch(Context c, boolean force, String titleString) {
		launch(c, force, false, titleString);
	}

	/**
	 * onCreate reads the "force" and "isBind" extras, and initHeadView shows "title" in the
	 * header.
	 */
	public static void launch(Context c, boolean force, boolean isBind, String titleString) {
		Intent intent = new Intent(c, FindPasswordActivity.class);
		intent.putExtra("force", force);
		intent.putExtra("isBind", isBind);
		intent.putExtra("title", titleString);
		c.startActivity(intent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_find_password);
		force = getIntent().getBooleanExtra("force", false);
		isBind = getIntent().getBooleanExtra("isBind", false);
		initView();
		initData();
		// Stays bound until onDestroy unbinds it; the binder it delivers is used only after an
		// APIKey_Change_Phone response.
		bindService(new Intent(this, MessageCenter.class),
				mServiceConnection, Context.BIND_AUTO_CREATE);
	}

	protected void initView() {
		this.initHeadView();
		mPhoneEdit = (EditText) findViewById(R.id.phone_edit);
		mPhoneEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// The resend button is clickable only while the phone field has text.
				if (!TextUtils.isEmpty(mPhoneEdit.getText())) {
					mReGetSmsCode.setClickable(true);
					mReGetSmsCode.setSelected(true);
				} else {
					mReGetSmsCode.setClickable(false);
					mReGetSmsCode.setSelected(false);
				}
				// Every field's watcher ends here, so the submit view's selected state tracks all
				// three fields.
				isClickedNext();
			}
		});

		((EditText) findViewById(R.id.sms_code_edit))
				.addTextChangedListener(new TextWatcher() {
					@Override
					public void onTextChanged(CharSequence s, int start,
							int before, int count) {
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start,
							int count, int after) {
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

					@Override
					public void afterTextChanged(Editable s) {
						isClickedNext();
					}
				});
		// The watchers above fire only on later edits, and by then this field is assigned. The
		// button starts disabled until a phone number is typed.
		mReGetSmsCode = (Button) findViewById(R.id.re_get_sms_code_btn);
		mReGetSmsCode.setOnClickListener(this);
		mReGetSmsCode.setClickable(false);
		mReGetSmsCode.setSelected(false);
		findViewById(R.id.register_yanzheng_1).setOnClickListener(this);
		findViewById(R.id.register_yanzheng_1).setSelected(true);
		findViewById(R.id.show_password).setOnClickListener(this);
		findViewById(R.id.layout_help).setOnClickListener(this);
	}

	public void initHeadView() {
		findViewById(R.id.head_back).setOnClickListener(this);
		((TextView) findViewById(R.id.head_title)).setText(getIntent().getStringExtra("title"));
	}

	/**
	 * Called only after an APIKey_GetSmsCode request succeeds. It restarts the count at TIME,
	 * creates the Handler on first use and locks the button until the countdown ends.
	 */
	protected void nextLayout() {
		time = TIME;
		if (handler == null) {
			handler = new Handler();
		}
		handler.postDelayed(mUpdateTimeTask, 1000);
		mReGetSmsCode.setText(TIME + "s后重新获取");
		mReGetSmsCode.setClickable(false);
		mReGetSmsCode.setSelected(false);
	}

	private void initData() {
		mValidate = new Validate();
		mValidate.setListener(mValidateListener);
	}

	/**
	 * The submit view is selected while any of the three trimmed fields is empty and unselected
	 * once all have text.
	 */
	private void isClickedNext() {
		String phone = mPhoneEdit.getText().toString().trim();
		String passwordStr = ((EditText) findViewById(R.id.password_edit))
				.getText().toString().trim();
		String smsCode = ((EditText) findViewById(R.id.sms_code_edit))
				.getText().toString().trim();
		if (TextUtils.isEmpty(phone) || TextUtils.isEmpty(passwordStr)
				|| TextUtils.isEmpty(smsCode)) {
			findViewById(R.id.register_yanzheng_1).setSelected(true);
		} else {
			findViewById(R.id.register_yanzheng_1).setSelected(false);
		}
	}

	/**
	 * Hides the keyboard first. It accepts only a non-empty trimmed number of exactly 11
	 * characters and stores it in mValidate, so the reset later uses the number the code was sent
	 * to, not the current field text.
	 */
	private void getSmsCode() {
		KShareUtil.hideSoftInputFromActivity(this);
		String phone = mPhoneEdit.getText().toString().trim();
		if (TextUtils.isEmpty(phone)) {
			Toaster.showLongAtCenter(this, R.string.phone_edit_hint);
			return;
		}
		if (phone.length() != 11) {
			Toaster.showLongAtCenter(this, R.string.phone_error);
			return;
		}
		mValidate.phone = phone;
		mValidate.getSmsCode();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.re_get_sms_code_btn:
			getSmsCode();
			break;
		case R.id.show_password:
			EditText password_edit = (EditText) findViewById(R.id.password_edit);
			if (password_edit != null) {
				if (!v.isSelected()) {
					// Each tap flips between visible text and masked password input, and the
					// view's selected flag and label record which mode is active.
					password_edit.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
					v.setSelected(true);
					((TextView)v).setText("隐藏");
				} else {
					password_edit.setInputType(InputType.TYPE_CLASS_TEXT
							| InputType.TYPE_TEXT_VARIATION_PASSWORD);
					v.setSelected(false);
					((TextView)v).setText("显示");
				}
				// Changing the input type moves the cursor, so it is put back at the end of the
				// text.
				password_edit.setSelection(password_edit.length());
			}
			break;
		case R.id.register_yanzheng_1:
			setttingPassword(isBind);
			break;
		case R.id.layout_help:
			// Opens the help page, with a fixed aid query value, in SimpleWebView.
			final String url = UrlConfig
			.urlForApiKey(APIKey.APIKey_USE_DEAL_WITH)
			+ "?aid=" + 22;
			SimpleWebView.launch(FindPasswordActivity.this, getResources().getString(R.string.setting_help), url, true);
			break;
		case R.id.head_back:
			finish();
			break;
		default:
			break;
		}
	}

	/**
	 * Each failed check shows a toast and returns without sending: the code must be non-empty, and
	 * the trimmed password must have at least 6 characters.
	 */
	public void setttingPassword(boolean isBind) {
		String smsCode = ((EditText) findViewById(R.id.sms_code_edit))
				.getText().toString().trim();
		if (TextUtils.isEmpty(smsCode)) {
			Toaster.showLongAtCenter(this, R.string.sms_code_edit_hint);
			return;
		}
		String passwordStr = ((EditText) findViewById(R.id.password_edit))
				.getText().toString().trim();
		if (TextUtils.isEmpty(passwordStr)) {
			Toaster.showLongAtCenter(this, R.string.password_edit_hint);
			return;
		}
		if (passwordStr.length() < 6) {
			Toaster.showLongAtCenter(this, R.string.password_no_allow_tip);
			return;
		}

		// Mutates the session's shared current Account, which also takes over this screen's
		// listener. The sid and phone come from mValidate, not from the edit fields.
		Account account = Session.getCurrentAccount();
		account.setListener(requestListener);
		account.smsCode = smsCode;
		account.sid = mValidate.smssid;
		account.phone = mValidate.phone;
		account.force = force;
		JSONObject json = new JSONObject();
		try {
			// Only the MD5 digest of the password leaves the device, wrapped with the phone in the
			// opentoken JSON.
			json.put("token", MD5.md5sum(passwordStr));
			json.put("phone", mValidate.phone);
			account.opentoken = json.toString();
			account.settingPassword(isBind);
		} catch (JSONException e) {
			// If JSON building fails, the request is never sent and the user sees no message.
			e.printStackTrace();
		}
	}

	private SimpleRequestListener mValidateListener = new SimpleRequestListener() {
		@Override
		public void onRequestFinished(RequestObj rObj) {
			super.onRequestFinished(rObj);
			// Returns early only when the activity is finishing and the button is also null.
			if (isFinishing() && mReGetSmsCode == null) {
				return;
			}
			if (rObj instanceof Validate) {
				Validate validate = (Validate) rObj;
				APIKey apikey = validate.getAPIKey();
				switch (apikey) {
				case APIKey_GetSmsCode:
					// A successful code request starts the resend countdown; other Validate keys
					// are ignored.
					nextLayout();
					break;
				}
			}

		}

		@Override
		public void onRequestFailed(RequestObj rObj) {
			super.onRequestFailed(rObj);
			if (isFinishing() && mReGetSmsCode == null) {
				return;
			}
			if (rObj instanceof Validate) {
				Validate validate = (Validate) rObj;
				APIKey apikey = validate.getAPIKey();
				switch (apikey) {
				case APIKey_GetSmsCode:
					break;
				default:
					break;
				}
				// Any failed Validate request, whatever its key, shows the server's error text.
				Toaster.showLongAtCenter(FindPasswordActivity.this, ContextError
						.getErrorString(validate.getErrno(),
								validate.getErrObj()));
			}
		}
	};
	public String smsCode = "";
	public String sid = "";
	public String phone = "";
	public String opentoken = "";

	@Override
	public void onDestroy() {
		// Balances the bindService in onCreate; without it the connection would leak when the
		// activity is destroyed.
		unbindService(mServiceConnection);
		super.onDestroy();
	}

	private MessageCenter.MessageCenterBinder mMessageCenterBinder;
	/**
	 * mMessageCenterBinder stays null until the service connects and becomes null again if it
	 * disconnects, hence the null check before ChangeUser.
	 */
	private ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName,
				IBinder iBinder) {
			mMessageCenterBinder = (MessageCenter.MessageCenterBinder) iBinder;
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			mMessageCenterBinder = null;
		}
	};

	private SimpleRequestListener requestListener = new SimpleRequestListener() {
		@Override
		public void onRequestFinished(RequestObj rObj) {
			// Responses that arrive after the screen starts finishing are dropped.
			if (isFinishing()) {
				return;
			}
			Account account = (Account) rObj;
			APIKey apiKey = rObj.getAPIKey();
			switch (apiKey) {
			// Errno -10 shows its error text as well. Both paths then show the success toast and
			// close the screen.
			case APIKey_Bind_Phone:
				if(account.getErrno() == -10) {
					Toaster.showLongAtCenter(FindPasswordActivity.this, ContextError.getErrorString(-10));
				}
				Toaster.showLongAtCenter(FindPasswordActivity.this, "设置成功");
				finish();
				break;
			case APIKey_Change_Phone:
				if(account.getErrno() == -10) {
					Toaster.showLongAtCenter(FindPasswordActivity.this, ContextError.getErrorString(-10));
				}
				// 登陆信息保存到本地 。
				Session.getSharedSession().addAccount(account, true);
				if (mMessageCenterBinder != null) {
					mMessageCenterBinder.ChangeUser();
				}
				

				// A new user goes straight to profile editing. Otherwise login completes only when
				// errno is -1000 and passwordMd5 is set, and nothing else happens in other cases.
				if (1 == account.isNewUser) {
					SimpleEditProfileActivity.launch(FindPasswordActivity.this);
					finish();
				} else {
					if(account.getErrno() == -1000 && account.passwordMd5 != null){
						loginSuccess();
						Toaster.showLongAtCenter(FindPasswordActivity.this, "设置成功");
					}
				}
				break;
			}
		}

		@Override
		public void onRequestFailed(RequestObj rObj) {
			// Any failed account request shows the server's error text and leaves the screen open.
			Toaster.showLongAtCenter(FindPasswordActivity.this,
					ContextError
					.getErrorString(rObj.getErrno(), rObj.getErrObj()));
		}
	};
	
	/**
	 * Broadcasts the "LOGIN" action and closes the screen. UpdateNotifyService is started, and
	 * ThirdConfig.updateGetuiId called, only when the current account is not anonymous.
	 */
	public void loginSuccess() {
		
		Intent broadCastIntent = new Intent("LOGIN");
		sendBroadcast(broadCastIntent);
		
		if (!Session.getCurrentAccount().isAnonymous()) {
			KShareApplication.getInstance().startService(
					new Intent(KShareApplication.getInstance(), UpdateNotifyService.class));

			ThirdConfig.updateGetuiId(this);
		}
		finish();
	}
}
