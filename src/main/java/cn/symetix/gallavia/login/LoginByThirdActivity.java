/*
 * Shows the third-party login choices (Sina, QQ, WeChat) and hands the phone option to
 * LoginByPhoneActivity. A choice runs ThirdLoginHandler.doLoginByThird with a numeric type, and
 * results arrive in a SimpleRequestListener that drives a loading dialog and calls loginSuccess()
 * on errno -1000. loginSuccess() broadcasts "LOGIN", starts UpdateNotifyService, updates the push
 * id, switches the MessageCenter user and finishes. The MessageCenter service is bound in onCreate
 * and unbound in onDestroy, and onResume closes the screen once the session holds a non-anonymous
 * account.
 */
package cn.symetix.gallavia.login;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.View;

import cn.symetix.gallavia.messagecenter.MessageCenter;
import cn.symetix.gallavia.ui.BaseActivity;
import cn.symetix.gallavia.ui.SettingAboutActivity;
import cn.symetix.gallavia.ui.SimpleWebView;
import cn.symetix.gonghui.R;

import com.garretra.kshare.API.APIKey;
import com.garretra.kshare.KShareApplication;
import com.garretra.kshare.Session;
import com.garretra.kshare.dialog.ProgressLoadingDialog;
import com.garretra.kshare.http.ContextError;
import com.garretra.kshare.requestobjs.Account;
import com.garretra.kshare.requestobjs.RequestObj;
import com.garretra.kshare.requestobjs.SimpleRequestListener;
import com.garretra.kshare.requestobjs.ThirdConfig;
import com.garretra.kshare.requestobjs.UrlConfig;
import com.garretra.kshare.service.UpdateNotifyService;
import com.garretra.kshare.thirdblog.SnsService;
import com.garretra.kshare.thirdblog.ThirdLoginHandler;
import com.garretra.kshare.utils.ToastUtils;
import com.garretra.kshare.utils.Toaster;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.umeng.analytics.MobclickAgent;

public class LoginByThirdActivity extends BaseActivity implements View.OnClickListener {

    private MessageCenter.MessageCenterBinder mMessageCenterBinder;
    /**
     * The binder is null until the MessageCenter service connects and again after it disconnects.
     */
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
     * Shared by doLogin for both the handler and the account. It assumes every reported request is
     * an Account and that dialog was created in initData.
     */
    private SimpleRequestListener requestListener = new SimpleRequestListener() {

        @Override
        public void onRequestStarted(RequestObj rObj) {
            if (!dialog.isShowing() && LoginByThirdActivity.this != null
                    && !LoginByThirdActivity.this.isFinishing())
                dialog.show();
        }

        @Override
        public void onRequestFinished(RequestObj rObj) {
            if (dialog.isShowing() && LoginByThirdActivity.this != null
                    && !LoginByThirdActivity.this.isFinishing())
                dialog.cancel();
            Account mRequstObj = (Account) rObj;
            switch (rObj.getAPIKey()) {
                // An exchange succeeds only with errno -1000 and a non-null passwordMd5; -10 shows
                // its own message and other codes end without feedback.
                case APIKey_Exchange:
                    if (mRequstObj.getErrno() == -10) {
                    	Toaster.showLong(LoginByThirdActivity.this, ContextError.getErrorString(-10));
                    } else if (mRequstObj.getErrno() == -1000 && mRequstObj.passwordMd5 != null) {

                        loginSuccess();
                        Toaster.showLong(LoginByThirdActivity.this, "授权成功");
                    }
                    break;
                case APIKey_Login:
                    if (mRequstObj.getErrno() == -1000) {
                        loginSuccess();
                    } else {
                    	Toaster.showLong(LoginByThirdActivity.this, ContextError.getErrorString(rObj.getErrno(), rObj.getErrObj()));
                    }
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onRequestFailed(RequestObj rObj) {
            if (dialog.isShowing() && LoginByThirdActivity.this != null
                    && !LoginByThirdActivity.this.isFinishing())
                dialog.cancel();
            Toaster.showLong(LoginByThirdActivity.this,
                    ContextError.getErrorString(rObj.getErrno(), rObj.getErrObj()));
        }
    };

    public static void launch(Context c) {
        launch(c, false);
    }

    public static void launch(Context c, boolean new_flag) {
    	// Both launch methods open the phone login screen, not this activity, so this screen is
    	// reached only by starting it directly.
    	LoginByPhoneActivity.launch(c, new_flag);
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_by_third_v3);
        initView();
        initData();
        Intent intent = new Intent(this, MessageCenter.class);
        // Released in onDestroy; BIND_AUTO_CREATE creates MessageCenter if needed.
        bindService(intent, mServiceConnection, BIND_AUTO_CREATE);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Once a third-party login has set a non-anonymous session, returning here runs
        // loginSuccess and closes the screen.
        if (!Session.getCurrentAccount().isAnonymous()) {
            loginSuccess();
        }
    }

    @Override
    public void onDestroy() {
        unbindService(mServiceConnection);
        super.onDestroy();
    }

    protected void initView() {
        // Every option routes through onClick; resetting_password_btn opens the privacy text
        // rather than a password screen.
        this.findViewById(R.id.login_close_btn).setOnClickListener(this);
        this.findViewById(R.id.login_layout_sina).setOnClickListener(this);
        this.findViewById(R.id.login_layout_qq).setOnClickListener(this);
        this.findViewById(R.id.login_layout_weixin).setOnClickListener(this);
        this.findViewById(R.id.login_layout_phone).setOnClickListener(this);
        
        this.findViewById(R.id.resetting_password_btn).setOnClickListener(this);
    }


    protected void initData() {
        account = new Account();
        dialog = new ProgressLoadingDialog(LoginByThirdActivity.this, "loading...");

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.resetting_password_btn:
        	// Shows the bundled privacy asset under the privacy title.
        	SettingAboutActivity.launch(this,
        			this.getString(R.string.setting_default_privacy), "file:///android_asset/html/privacy.txt", false);
            break;
            case R.id.login_close_btn:
                finish();
                break;
            case R.id.login_layout_sina:
                doLogin(1);
                MobclickAgent.onEvent(this, "register_by_sina");
                break;
            case R.id.login_layout_qq:
                doLogin(2);
                MobclickAgent.onEvent(this, "register_by_qq");
                break;
            case R.id.login_layout_weixin:
            	IWXAPI api;
                // The WeChat API is registered and checked for an installed client first; without
                // the app a toast is shown and no login or analytics event happens.
                api = WXAPIFactory.createWXAPI(this, "YOUR_WEIXIN_APP_ID", true);
                api.registerApp("YOUR_WEIXIN_APP_ID");
                if (!api.isWXAppInstalled()) {
                	Toaster.showLong(this, "请安装微信,再进行登录！");
                } else {
                    doLogin(3);
                    MobclickAgent.onEvent(this, "register_by_weixin");
                }
                break;

            case R.id.login_layout_phone:
                LoginByPhoneActivity.launch(this);
                break;
            case R.id.head_right:
                String url = UrlConfig.urlForApiKey(APIKey.APIKey_USE_DEAL_WITH);
                url += "?aid=" + 22;
                SimpleWebView.launch(this,
                        getResources().getString(R.string.setting_help), url, true);
                break;
            default:
                break;
        }

    }

    /**
     * type selects the provider as used by onClick: 1 Sina, 2 QQ, 3 WeChat. The dialog is shown
     * before the handler starts, so it is visible during the external authorization step. The same
     * listener is set on the handler and on account, so both report here.
     */
    private void doLogin(int type) {
        if (!dialog.isShowing())
            dialog.show();
        ThirdLoginHandler handler = new ThirdLoginHandler(this, account, requestListener, 100010);
        account.setListener(requestListener);
        handler.doLoginByThird(type);
    }

    /**
     * Same sequence as the phone screen: broadcast, service and push id only for a non-anonymous
     * session, user change if bound, then finish.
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
        if (mMessageCenterBinder != null)
            mMessageCenterBinder.ChangeUser();

        // For a new account with OAuth data, gender and city are taken from the provider profile,
        // and the face only when the provider's URL is non-empty.
        if (account.isNewUser == 1) {
            // 新用户
            if (account.mOAuthUserInfo != null) {
                account.gender = account.mOAuthUserInfo.getGender();
                if (!TextUtils.isEmpty(account.mOAuthUserInfo.getFace_url()))
                    account.face = (account.mOAuthUserInfo.getFace_url());
                account.city = (account.mOAuthUserInfo.location);
                account.isNewUser = (account.isNewUser);
            }
        } else {
            // 老用户
            if (TextUtils.isEmpty(account.phone)) {
            }
        }

        finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards results so the Sina, QQ or WeChat authorization that SnsService started from
        // this activity can complete.
        SnsService.onActivityResult(requestCode, resultCode, data, this);
    }

}
