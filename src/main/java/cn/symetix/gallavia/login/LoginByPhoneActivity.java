/*
 * Runs phone-number and password login: it checks both fields are non-empty, sends the user name
 * and a double MD5 hash through Account.login(), and reacts to the result in a shared
 * SimpleRequestListener. That listener also handles exchange results and drives a loading dialog.
 * On success, loginSuccess() broadcasts "LOGIN", starts UpdateNotifyService, refreshes the push
 * id, asks the MessageCenter binder to switch users, and finishes. The MessageCenter service is
 * bound in onCreate and unbound in onDestroy, so the binder may be null at any point before
 * connection. onResume also calls loginSuccess() whenever the session is no longer anonymous, so
 * the screen closes as soon as a login exists.
 */
package cn.symetix.gallavia.login;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import cn.symetix.gallavia.messagecenter.MessageCenter;
import cn.symetix.gallavia.ui.BaseActivity;
import cn.symetix.gonghui.R;

import com.garretra.kshare.KShareApplication;
import com.garretra.kshare.Session;
import com.garretra.kshare.dialog.ProgressLoadingDialog;
import com.garretra.kshare.http.ContextError;
import com.garretra.kshare.requestobjs.Account;
import com.garretra.kshare.requestobjs.RequestObj;
import com.garretra.kshare.requestobjs.SimpleRequestListener;
import com.garretra.kshare.requestobjs.ThirdConfig;
import com.garretra.kshare.service.UpdateNotifyService;
import com.garretra.kshare.thirdblog.SnsService;
import com.garretra.kshare.utils.MD5;
import com.garretra.kshare.utils.ToastUtils;
import com.garretra.kshare.utils.Toaster;

public class LoginByPhoneActivity extends BaseActivity implements View.OnClickListener {

    private boolean isVerificationCode = true;

    private View btnLogin;
    private EditText etLoginName, etLoginPassoword;

    /**
     * Set only by the service connection below; stays null until the MessageCenter service
     * connects and again after it disconnects, so every use must check for null.
     */
    private MessageCenter.MessageCenterBinder mMessageCenterBinder;
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder service) {
            mMessageCenterBinder = (MessageCenter.MessageCenterBinder) service;
        };

        public void onServiceDisconnected(ComponentName name) {
            mMessageCenterBinder = null;
        };
    };

    Account account;
    public static final int PROGRESS = 0x0;
    public static final int SINA_ACCOUNT_EXCHANGE = 201;

    private ProgressLoadingDialog dialog;

    /**
     * One listener for every request this screen sends. It relies on dialog having been created in
     * initData before any request starts.
     */
    private SimpleRequestListener requestListener = new SimpleRequestListener() {

        @Override
        public void onRequestStarted(RequestObj rObj) {
            // The dialog is shown only while the activity is not finishing, so no window is
            // attached to an activity that is going away.
            if (!dialog.isShowing() && LoginByPhoneActivity.this != null
                    && !LoginByPhoneActivity.this.isFinishing())
                dialog.show();
        }

        @Override
        public void onRequestFinished(RequestObj rObj) {
            if (dialog.isShowing() && LoginByPhoneActivity.this != null
                    && !LoginByPhoneActivity.this.isFinishing())
                dialog.cancel();
            // The cast assumes every request reporting here is an Account; another RequestObj type
            // would throw ClassCastException.
            Account mRequstObj = (Account) rObj;
            switch (rObj.getAPIKey()) {
                case APIKey_Exchange:
                    // For an exchange, -10 gets its own message and -1000 counts as success only
                    // when passwordMd5 was filled in; any other errno ends silently.
                    if (mRequstObj.getErrno() == -10) {
                        Toaster.showLong(LoginByPhoneActivity.this, ContextError.getErrorString(-10));
                    } else if (mRequstObj.getErrno() == -1000 && mRequstObj.passwordMd5 != null) {

                        loginSuccess();
                        Toaster.showLong(LoginByPhoneActivity.this, "授权成功");
                    }
                    break;
                case APIKey_Login:
                    // -1000 is the code this listener treats as a successful login; any other
                    // errno is shown as a long toast built from errno and errObj.
                    if (mRequstObj.getErrno() == -1000) {
                        loginSuccess();
                    } else {
                        Toaster.showLong(
                                LoginByPhoneActivity.this,
                                ContextError.getErrorString(rObj.getErrno(), rObj.getErrObj()));
                    }
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onRequestFailed(RequestObj rObj) {
            if (dialog.isShowing() && LoginByPhoneActivity.this != null
                    && !LoginByPhoneActivity.this.isFinishing())
                dialog.cancel();
            // A transport-level failure always closes the dialog and reports the error, without
            // calling loginSuccess.
            Toaster.showLong(LoginByPhoneActivity.this,
                    ContextError.getErrorString(rObj.getErrno(), rObj.getErrObj()));
        }
    };

    public static void launch(Context c) {
        launch(c, false);
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK lets callers start this screen from a non-Activity context such as a
     * service or the application.
     */
    public static void launch(Context c, boolean new_flag) {
        Intent intent = new Intent(c, LoginByPhoneActivity.class);
        if (new_flag)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        c.startActivity(intent);
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_by_phone);
        initView();
        initData();
        Intent intent = new Intent(this, MessageCenter.class);
        // Bound here and released in onDestroy; BIND_AUTO_CREATE creates MessageCenter if it is
        // not already running.
        bindService(intent, mServiceConnection, BIND_AUTO_CREATE);
    }

    @Override
    public void onResume() {
        super.onResume();
        // If a login already exists when the screen comes back to the front, for example after
        // registering on another screen, loginSuccess runs and closes it at once.
        if (!Session.getCurrentAccount().isAnonymous()) {
            loginSuccess();
        }
    }

    @Override
    public void onDestroy() {
        // Pairs with the bindService in onCreate; it must run before super.onDestroy while the
        // connection is still registered.
        unbindService(mServiceConnection);
        super.onDestroy();
    }

    protected void initView() {
        initHeadView();
        this.btnLogin = this.findViewById(R.id.login_layout_gallavia);
        btnLogin.setOnClickListener(this);

        this.findViewById(R.id.login_layout_register).setOnClickListener(this);
        this.findViewById(R.id.login_layout_register2).setOnClickListener(this);
        etLoginName = (EditText) this.findViewById(R.id.login_et_name);
        etLoginPassoword = (EditText) this.findViewById(R.id.login_et_password);
        this.findViewById(R.id.resetting_password_btn).setOnClickListener(this);
        this.findViewById(R.id.show_password).setOnClickListener(this);
        etLoginName.setFocusable(true);
        etLoginName.setFocusableInTouchMode(true);
        // The name field takes focus first, so typing starts with the account name.
        etLoginName.requestFocus();
    }

    public void initHeadView() {
        findViewById(R.id.head_back).setOnClickListener(this);
        TextView headTitle = (TextView) findViewById(R.id.head_title);
        headTitle.setText(R.string.clicklogin);
    }

    protected void initData() {
        account = new Account();
        // Created here rather than in initView because requestListener dereferences it on the
        // first request callback.
        dialog = new ProgressLoadingDialog(LoginByPhoneActivity.this, "loading...");
        etLoginPassoword.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the ACTION_DOWN of Enter triggers a login, so a single key press does not
                // send two requests through the matching ACTION_UP.
                if ((event!=null) && (event.getAction() == KeyEvent.ACTION_DOWN)
                        && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    handleLogin();
                    return true;
                }
                return false;
            }
        });
        etLoginPassoword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		         // The soft keyboard's Done action on the password field submits as well; other
		         // editor actions return false so default handling continues.
		         if (actionId == EditorInfo.IME_ACTION_DONE) {
		        	 handleLogin();
		        	 return true;
		         }
		         return false;
			}
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.head_back:
                finish();
                break;
            case R.id.login_layout_gallavia:
                handleLogin();
                break;
            case R.id.login_layout_register:
            case R.id.login_layout_register2:
                isVerificationCode = false;
                SmsRegisterActivity.launch(this,
                        true,
                        getResources().getString(R.string.photo_register_title));
                break;
            case R.id.resetting_password_btn:
                isVerificationCode = false;
                FindPasswordActivity.launch(this,
                        false,
                        getResources().getString(R.string.photo_find_password_title));
                break;
            case R.id.show_password:
                // The toggle's selected state records whether the password is visible: unselected
                // switches to visible text and marks it selected, selected restores the masked
                // password type.
                EditText password_edit = (EditText) this.findViewById(R.id.login_et_password);
                if (password_edit != null) {
                    if (!v.isSelected()) {
                        password_edit.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                        v.setSelected(true);
                        ((TextView)v).setText("隐藏");
                    } else {
                        password_edit.setInputType(InputType.TYPE_CLASS_TEXT
                                | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                        v.setSelected(false);
                        ((TextView)v).setText("显示");
                    }

                    // The cursor is moved back to the end of the existing text after the input
                    // type changes.
                    password_edit.setSelection(password_edit.length());
                }
                break;
            default:
                break;
        }

    }

    /**
     * Runs on a successful login, exchange or resume. It broadcasts "LOGIN", starts the notify
     * service and updates the push id only for a non-anonymous account, tells MessageCenter to
     * change user if bound, and finally closes the screen.
     */
    public void loginSuccess() {
        Intent broadCastIntent = new Intent();
        broadCastIntent.setAction("LOGIN");
        sendBroadcast(broadCastIntent);

        if (!Session.getCurrentAccount().isAnonymous()) {

            KShareApplication.getInstance().startService(
                    new Intent(KShareApplication.getInstance(), UpdateNotifyService.class));

            ThirdConfig.updateGetuiId(this);
        }
        ToastUtils.show(this, "登录成功");
        // The binder is null if the service has not connected yet, in which case the user change
        // is skipped.
        if (mMessageCenterBinder != null) {
            mMessageCenterBinder.ChangeUser();
        }

        // When the server marks the account as new (isNewUser == 1) and OAuth profile data exists,
        // gender and city are copied from it. The face URL is copied only when it is non-empty, so
        // an existing face is not overwritten with blank.
        if (account.isNewUser == 1) {
            // 新用户
            if (account.mOAuthUserInfo != null) {
                account.gender = account.mOAuthUserInfo.getGender();
                if (!TextUtils.isEmpty(account.mOAuthUserInfo.getFace_url())) {
                    account.face = (account.mOAuthUserInfo.getFace_url());
                }
                account.city = (account.mOAuthUserInfo.location);
                account.isNewUser = (account.isNewUser);
            }
        } else {
            // 老用户
            if (TextUtils.isEmpty(account.phone)) {
            }
        }

        // Closing the screen is the last step, so a login from onResume also dismisses it.
        finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are forwarded so SnsService can finish any third-party authorization flow it
        // started from this activity.
        SnsService.onActivityResult(requestCode, resultCode, data, this);
    }

    /**
     * Validation uses the raw field text, while the values sent are trimmed.
     */
    private void handleLogin() {
        isVerificationCode = false;
        if (checkUsernameAndPassword(etLoginName.getText().toString(),
                etLoginPassoword.getText().toString())) {
            String userName = etLoginName.getText().toString().trim();
            String password = etLoginPassoword.getText().toString().trim();
            account.userName = userName;
            // Only a hash is stored: passwordMd5 = md5(userName + md5(password)). For example,
            // name "alice" and password " pw " give md5("alice" + md5("pw")).
            account.passwordMd5 =  MD5.md5sum(userName
                       + MD5.md5sum(password));
            // The listener is attached before login() so that its started and finished callbacks
            // reach this screen.
            account.setListener(requestListener);
            account.login();

        }

    }

    /**
     * The name is checked before the password and only the first empty field is reported. Each
     * failure shakes the offending field, shows a hint toast and returns false without sending a
     * request.
     */
    private boolean checkUsernameAndPassword(String userName, String passWord) {
        if (userName == null || userName.length() == 0) {
            Animation localAnimation = AnimationUtils.loadAnimation(this, R.anim.shake);
            etLoginName.startAnimation(localAnimation);
        	Toaster.showLong(this,
        			getResources().getString(R.string.login_AccounthintToast));
            return false;
        }
        if (passWord == null || passWord.length() == 0) {
            Animation localAnimation = AnimationUtils.loadAnimation(this, R.anim.shake);
            etLoginPassoword.startAnimation(localAnimation);
            Toaster.showLong(this,
            		getResources().getString(R.string.login_PasswordthintToast));
            return false;
        }
        return true;
    }

}
