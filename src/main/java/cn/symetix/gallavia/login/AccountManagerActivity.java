/*
 * Shows and manages the current user's linked login accounts: four third-party sign-in services, a
 * bound phone number and a logout action. On creation it reads the session account, draws binding
 * state from the account's auth_string JSON, and asks the account to refresh. Results from
 * refresh, bind, unbind and login requests all arrive through one shared SimpleRequestListener.
 * Each service's TextView uses its selected flag as the bound marker, so a tap either confirms an
 * unbind or starts a third-party login through ThirdLoginHandler. Binding-state view updates are
 * posted through mHandler, and third-party login results come back in through onActivityResult and
 * SnsService.
 */
package cn.symetix.gallavia.login;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.TextView;

import cn.symetix.gallavia.ui.BaseActivity;
import cn.symetix.gallavia.ui.SimpleWebView;
import cn.symetix.gonghui.R;

import com.garretra.kshare.API.APIKey;
import com.garretra.kshare.Session;
import com.garretra.kshare.dialog.ProgressLoadingDialog;
import com.garretra.kshare.http.ContextError;
import com.garretra.kshare.requestobjs.Account;
import com.garretra.kshare.requestobjs.RequestObj;
import com.garretra.kshare.requestobjs.SimpleRequestListener;
import com.garretra.kshare.requestobjs.UrlConfig;
import com.garretra.kshare.thirdblog.OAuthUserInfo;
import com.garretra.kshare.thirdblog.SnsService;
import com.garretra.kshare.thirdblog.ThirdLoginHandler;
import com.garretra.kshare.utils.KShareUtil;
import com.garretra.kshare.widget.MMAlert;
import com.garretra.kshare.widget.MMAlert.OnAlertSelectId;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 账号管理页面
 *
 */
 @SuppressLint({ "ClickableViewAccessibility", "HandlerLeak" })
public class AccountManagerActivity extends BaseActivity implements OnClickListener,
                OnTouchListener {
        // Session account this screen reads and drives. It is reassigned from Session in onCreate
        // and onResume, and inside the listener it is shadowed by the request object each callback
        // receives.
        Account account;

        // Bind buttons for the four services. Their selected state is set only by
        // settingTieStatus, and addOrunbindAccount reads it to choose between unbinding and
        // binding.
        private TextView account_qq;
        private TextView account_qqweibo;
        private TextView account_sina;
        private TextView account_weixin;
        // Acts as the bind-phone button or the change-password button, depending on whether
        // account.phone is empty. The title beside it shows the masked number once a phone is
        // bound.
        private TextView account_phone_tie_btn;
        private TextView account_phone_tie_title;

        // Message what codes for mHandler, one per service view; each is posted with a Boolean obj
        // meaning bound or not bound.
        protected static final int UPDATE_QQ_ACCOUNT_STATUS = 0;
        protected static final int UPDATE_SINA_ACCOUNT_STATUS = 1;
        protected static final int UPDATE_QQWEIBO_ACCOUNT_STATUS = 2;
        protected static final int UPDATE_WEIXIN_ACCOUNT_STATUS = 3;

        // Loading dialog shown while a third-party bind is pending, and taken down by either
        // listener callback.
        private ProgressLoadingDialog dialog;
        public final static int PROGRESS = 0;

        // Starts this screen from the given activity with an explicit intent that carries no
        // extras.
        public static void launch(Activity act){
                Intent intent = new Intent(act,AccountManagerActivity.class);
                act.startActivity(intent);
        }
        @Override
        public void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
                setContentView(R.layout.frag_account_management_view);
                // account must be loaded before initData, because initData draws and refreshes
                // that object. The dialog must exist before any click can reach
                // addOrunbindAccount.
                account = Session.getCurrentAccount();
                dialog = new ProgressLoadingDialog(this, "loading...");
                initView();
                initData();
                KShareUtil.hideSoftInputFromActivity(this);
        }

        // Looks up the views and routes every button except logout to this activity's onClick.
        // Logout gets its own listener that asks for confirmation first.
        protected void initView() {
                initHeadView();
                account_qq = (TextView) findViewById(R.id.add_qq_account_text);
                account_qqweibo = (TextView) findViewById(R.id.add_qqweibo_account_text);
                account_sina = (TextView) findViewById(R.id.add_sina_account_text);
                account_weixin = (TextView) findViewById(R.id.add_weixin_account_text);
                account_phone_tie_title = (TextView) findViewById(R.id.account_phone_tie_title);
                account_phone_tie_btn = (TextView) findViewById(R.id.account_phone_tie_btn);
                account_phone_tie_btn.setOnClickListener(this);

                account_qq.setOnClickListener(this);
                account_qqweibo.setOnClickListener(this);
                account_sina.setOnClickListener(this);
                account_weixin.setOnClickListener(this);
                findViewById(R.id.account_phone_change_btn).setOnClickListener(this);
                View btn_account_exit = findViewById(R.id.btn_account_exit);
                btn_account_exit.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                                // Button id 102 is the only choice acted on; any other id, such as
                                // cancel, closes the alert with no change.
                                MMAlert.showMyAlertDialog(AccountManagerActivity.this,
                                                getString(R.string.alert),
                                                getString(R.string.alert_logout_title),
                                                R.string.alert_logout, R.string.cancel,
                                                new OnAlertSelectId() {

                                                        @Override
                                                        public void onClick(int whichButton) {
                                                                switch (whichButton) {
                                                                case 102:
                                                                        // An anonymous session is left untouched, so the
                                                                        // confirmation then does nothing. Otherwise logout
                                                                        // runs on the shared session's account before the
                                                                        // stored account is deleted; after that, WebView
                                                                        // session cookies are cleared and the screen closes.
                                                                        if (!Session.getCurrentAccount()
                                                                                        .isAnonymous()) {
                                                                                KShareUtil.showToast(
                                                                                                AccountManagerActivity.this,
                                                                                                "您退出了!");
                                                                                Session.getSharedSession()
                                                                                                .getAccount()
                                                                                                .logout();
                                                                                Session.getSharedSession()
                                                                                                .deleteAccount();
                                                                                clearWebViewCache();
                                                                                AccountManagerActivity.this
                                                                                                .finish();
                                                                        }
                                                                        break;
                                                                default:
                                                                        break;
                                                                }

                                                        }
                                                });
                        }
                });
        }

        // Creates the cookie sync manager before using CookieManager, which older Android releases
        // need. Only session cookies are removed; persistent cookies stay.
        @SuppressWarnings("deprecation")
        public void clearWebViewCache() {
                // 清理Webview缓存数据
                CookieSyncManager.createInstance(this);
                CookieManager.getInstance().removeSessionCookie();
        }

        /**
         * 设置绑定状态
         */
        private void settingTieStatus(TextView textView, boolean tie) {
                // The selected flag is the only record of bound state for the view. Text,
                // background and text colour follow it, so the look matches what the next click
                // will do.
                textView.setSelected(tie);
                if (tie) {
                        textView.setText(R.string.account_bounded);
                        textView.setBackgroundResource(R.drawable.btn_account_tie);
                        textView.setTextColor(getResources().getColor(R.color.color_b1b1b1));
                } else {
                        textView.setText(R.string.account_no_bound);
                        textView.setBackgroundResource(R.drawable.btn_account_no_tie);
                        textView.setTextColor(getResources().getColor(R.color.white));
                }
        }

        @Override
        public void onResume() {
                super.onResume();
                // Re-reads the session account on every resume, so a phone bound in
                // SmsRegisterActivity or a change from ModifyPasswordActivity shows on return.
                // Only the phone row is redrawn here; the service rows keep their state.
                account = Session.getCurrentAccount();
                settingPhoneTieStatus();
        }

        /**
         * 设置绑定手机状态
         */
        private void settingPhoneTieStatus() {
                // With a bound phone, the title shows the number and the button becomes
                // change-password, the divider and unbind-phone row are shown, and the tip is
                // hidden. With no phone, all of these are reversed.
                if (!TextUtils.isEmpty(account.phone)) {
                        account_phone_tie_title.setVisibility(View.VISIBLE);
                        // Values of 11 or more characters keep the first three and last two
                        // characters with six stars between, so 12345678901 becomes 123******01.
                        // Shorter values are shown whole.
                        if (account.phone.length() >= 11) {
                                account_phone_tie_title
                                                .setText("绑定手机号:"
                                                                + account.phone.substring(0, 3)
                                                                + "******"
                                                                + account.phone.substring(
                                                                                account.phone.length() - 2,
                                                                                account.phone.length()));
                        } else {
                                account_phone_tie_title.setText("绑定手机号:" + account.phone);
                        }
                        account_phone_tie_btn.setText(R.string.account_password_change);
                        account_phone_tie_btn.setSelected(true);
                        findViewById(R.id.account_phone_tie_line).setVisibility(View.VISIBLE);
                        findViewById(R.id.account_phone_change_btn).setVisibility(View.VISIBLE);
                        findViewById(R.id.account_phone_tie_tip_text).setVisibility(View.GONE);
                } else {
                        account_phone_tie_title.setVisibility(View.GONE);
                        account_phone_tie_btn.setText(R.string.account_phone_tie_text);
                        account_phone_tie_btn.setSelected(false);
                        findViewById(R.id.account_phone_tie_line).setVisibility(View.GONE);
                        findViewById(R.id.account_phone_change_btn).setVisibility(View.GONE);
                        findViewById(R.id.account_phone_tie_tip_text).setVisibility(View.VISIBLE);
                }
        }

        // The back arrow is routed to onClick, which finishes the screen; the header title is set
        // to the account manager string.
        public void initHeadView() {
                findViewById(R.id.head_back).setOnClickListener(this);
                ((TextView) findViewById(R.id.head_title)).setText(R.string.account_manager);
        }

        // Draws binding state from the cached auth_string first. It then attaches the shared
        // listener and refreshes, so a later GetUserInfo result can redraw from fresh data.
        protected void initData() {
                showAccountStatus(account);
                if (account != null) {
                        account.setListener(listener);
                        account.refresh();
                }
        }

        @Override
        public void onDestroy() {
                super.onDestroy();
        }

        @Override
        public void onClick(View v) {
                switch (v.getId()) {
                case R.id.head_back:
                        finish();
                        break;
                // Each service passes the key used in auth_string and account_type, plus the
                // integer ThirdLoginHandler takes: qq_login 2, sina 1, qq (the qqweibo view) 0,
                // weixin 3.
                case R.id.add_qq_account_text:
                        addOrunbindAccount(account.qqOAuthUserInfo, account_qq, "qq_login",
                                        2);
                        break;
                case R.id.add_sina_account_text:
                        addOrunbindAccount(account.sinaOAuthUserInfo, account_sina, "sina",
                                        1);
                        break;
                case R.id.add_qqweibo_account_text:
                        addOrunbindAccount(account.qqWeiBoOAuthUserInfo, account_qqweibo, "qq",
                                        0);
                        break;
                case R.id.add_weixin_account_text:
                        addOrunbindAccount(account.weixinOAuthUserInfo, account_weixin, "weixin",
                                        3);
                        break;
                case R.id.account_phone_tie_btn:
                        // 手机绑定
                        if (TextUtils.isEmpty(account.phone)) {
                                // With no phone yet, this opens SmsRegisterActivity with two true
                                // flags and the bind-phone title. Once a phone exists, the same
                                // button opens password change instead.
                                SmsRegisterActivity.launch(this, true, true,  getResources().getString(R.string.photo_bind_title));
                        } else {
                                //修改密码
                                ModifyPasswordActivity.launch(this);
                        }
                        break;
                case R.id.account_phone_change_btn:
                        // 手机解绑
                        String url = UrlConfig.urlForApiKey(APIKey.APIKey_USE_DEAL_WITH) + "?aid=" + 23;
                        // Phone unbinding is not handled on this screen. A page at the deal-with
                        // API URL with aid 23 is opened in SimpleWebView.
                        SimpleWebView.launch(this,getResources().getString(R.string.account_phone_change),url,true);
                        break;
                default:
                        break;
                }
        }

        // A selected view means bound: if an openId is known, the user confirms and unbindSNS is
        // sent for that service key, while a bound view without an openId ignores the click. An
        // unselected view starts a third-party login that binds the service, and the loading
        // dialog stays up until the listener reports back.
        private void addOrunbindAccount(final OAuthUserInfo mOAuthUserInfo, final View accountView,
                        final String type, int typeInt) {
                if (accountView.isSelected()) {
                        if (mOAuthUserInfo != null && mOAuthUserInfo.getOpenId() != null) {
                                MMAlert.showMyAlertDialog(this, getString(R.string.alert),
                                                getString(R.string.alert_ubind_title),
                                                R.string.ok, R.string.cancel,
                                                new OnAlertSelectId() {

                                                        @Override
                                                        public void onClick(int whichButton) {
                                                                switch (whichButton) {
                                                                // Only button 102 sends the unbind. Its result
                                                                // arrives in the listener as APIKey_UNBindSNS, which
                                                                // deselects the matching view.
                                                                case 102:
                                                                        account.unbindSNS(
                                                                                        mOAuthUserInfo
                                                                                                        .getOpenId(),
                                                                                        type);
                                                                        break;
                                                                default:
                                                                        break;
                                                                }

                                                        }
                                                });
                        }
                } else {
                        // Guarded so that a second tap while a login is pending does not show the
                        // dialog twice.
                        if (!dialog.isShowing()) {
                                dialog.show();
                        }
                        ThirdLoginHandler third_login = new ThirdLoginHandler(this, account,
                                        listener, 100011);
                        // The handler and the account share the same listener, so Exchange, Login
                        // or BindSNS results from this flow all reach onRequestFinished.
                        account.setListener(listener);
                        third_login.doLoginByThird(typeInt);
                }
        }

        // Only ever marks services as bound. Each key present in the auth_string JSON posts a true
        // update, while absent keys post nothing, so a view that is already selected stays
        // selected. For example, an auth_string holding only sina and weixin keys posts codes 1
        // and 3. An empty auth_string does nothing, and malformed JSON is printed and skipped.
        private void showAccountStatus(Account account) {
                JSONObject json;
                try {
                        if (!TextUtils.isEmpty(account.auth_string)) {
                                json = new JSONObject(account.auth_string);
                                if (json.has("sina"))
                                        handleMessage(UPDATE_SINA_ACCOUNT_STATUS, true);
                                if (json.has("qq"))
                                        handleMessage(UPDATE_QQWEIBO_ACCOUNT_STATUS, true);
                                if (json.has("qq_login"))
                                        handleMessage(UPDATE_QQ_ACCOUNT_STATUS, true);
                                if (json.has("weixin"))
                                        handleMessage(UPDATE_WEIXIN_ACCOUNT_STATUS, true);
                        }
                } catch (JSONException e) {
                        e.printStackTrace();
                }
        }

        // Closes the screen and sends a broadcast with action LOGIN and no extras.
        public void loginSuccess() {
                finish();
                Intent broadCastIntent = new Intent("LOGIN");
                sendBroadcast(broadCastIntent);
        }

        // Created while the activity is constructed on the main thread, so messages queued by the
        // private handleMessage helper run there in order. obj is unboxed from Boolean, so every
        // sender must pass a non-null Boolean; unknown codes change nothing.
        private Handler mHandler = new Handler() {
                public void handleMessage(android.os.Message msg) {
                        int what = msg.what;
                        Boolean ret = (Boolean) msg.obj;
                        switch (what) {
                        case UPDATE_QQ_ACCOUNT_STATUS:
                                settingTieStatus(account_qq, ret);
                                break;
                        case UPDATE_SINA_ACCOUNT_STATUS:
                                settingTieStatus(account_sina, ret);
                                break;
                        case UPDATE_QQWEIBO_ACCOUNT_STATUS:
                                settingTieStatus(account_qqweibo, ret);
                                break;
                        case UPDATE_WEIXIN_ACCOUNT_STATUS:
                                settingTieStatus(account_weixin, ret);
                                break;
                        default:
                                break;
                        }
                        // The base Handler implementation does nothing, so this call only keeps
                        // the usual chain.
                        super.handleMessage(msg);
                };
        };

        // Shared by the refresh, bind, unbind and login requests. Each callback first takes down
        // the loading dialog and then branches on the request's API key.
        private SimpleRequestListener listener = new SimpleRequestListener() {

                @Override
                public void onRequestStarted(RequestObj rObj) {
                }

                @Override
                public void onRequestFinished(RequestObj rObj) {
                        KShareUtil.dismissAlerDialog(dialog);
                        // This local account shadows the field and is the finished request itself;
                        // throughout, errno -1000 is treated as success.
                        Account account = (Account) rObj;
                        switch (rObj.getAPIKey()) {
                        case APIKey_Exchange:
                                // For Exchange, errno 114 is ignored and -10 shows its context
                                // error text. -1000 counts as a login only when passwordMd5 is
                                // set, and then it closes the screen and shows a toast.
                                if (account.getErrno() != 114) {
                                        if (account.getErrno() == -10) {
                                                KShareUtil.showToast(AccountManagerActivity.this,
                                                                ContextError.getErrorString(-10,
                                                                                rObj.getErrObj()));
                                        } else if (account.getErrno() == -1000) {
                                                if (account.passwordMd5 != null) {
                                                        loginSuccess();
                                                        KShareUtil.showToast(
                                                                        AccountManagerActivity.this,
                                                                        "登录成功");
                                                }
                                        }
                                }
                                break;
                        case APIKey_Login:
                                // On Login success the screen closes through loginSuccess; any
                                // other errno shows the response status.
                                if (account.getErrno() == -1000) {
                                        loginSuccess();
                                } else {
                                        KShareUtil.showToastJsonStatus(AccountManagerActivity.this,
                                                        rObj);
                                }
                                break;
                        // Fresh user info redraws the service rows from the returned account's
                        // auth_string; as in showAccountStatus, this can only add bound marks.
                        case APIKey_GetUserInfo:
                                showAccountStatus(account);
                                break;
                        // account_type names the service that changed and picks its view; an
                        // unknown type changes nothing, and a failure shows the response status.
                        case APIKey_UNBindSNS:
                                if (account.getErrno() == -1000) {
                                        if ("sina".equals(account.account_type)) {
                                                handleMessage(UPDATE_SINA_ACCOUNT_STATUS, false);
                                        } else if ("qq_login".equals(account.account_type)) {
                                                handleMessage(UPDATE_QQ_ACCOUNT_STATUS, false);
                                        } else if ("qq".equals(account.account_type)) {
                                                handleMessage(UPDATE_QQWEIBO_ACCOUNT_STATUS, false);
                                        } else if ("weixin".equals(account.account_type)) {
                                                handleMessage(UPDATE_WEIXIN_ACCOUNT_STATUS, false);
                                        }
                                } else {
                                        KShareUtil.showToastJsonStatus(AccountManagerActivity.this,
                                                        rObj);
                                }
                                break;
                        // Uses the same mapping as unbind, but marks the view bound.
                        case APIKey_BindSNS:
                                if (account.getErrno() == -1000) {
                                        if ("sina".equals(account.account_type)) {
                                                handleMessage(UPDATE_SINA_ACCOUNT_STATUS, true);
                                        } else if ("qq_login".equals(account.account_type)) {
                                                handleMessage(UPDATE_QQ_ACCOUNT_STATUS, true);
                                        } else if ("qq".equals(account.account_type)) {
                                                handleMessage(UPDATE_QQWEIBO_ACCOUNT_STATUS, true);
                                        } else if ("weixin".equals(account.account_type)) {
                                                handleMessage(UPDATE_WEIXIN_ACCOUNT_STATUS, true);
                                        }
                                } else {
                                        KShareUtil.showToastJsonStatus(AccountManagerActivity.this,
                                                        rObj);
                                }
                                break;
                        default:
                                break;
                        }

                }

                @Override
                public void onRequestFailed(RequestObj rObj) {
                        // On failure the loading dialog is cancelled and the status shown. A
                        // failed refresh falls back to the cached field account, so the rows still
                        // reflect the bindings already known.
                        if (dialog.isShowing()) {
                                dialog.cancel();
                        }
                        KShareUtil.showToastJsonStatus(AccountManagerActivity.this, rObj);
                        if (rObj.getAPIKey() == APIKey.APIKey_GetUserInfo) {
                                showAccountStatus(account);
                        }
                }
        };

        @Override
        public boolean onTouch(View v, MotionEvent event) {
                // A down press hides the soft keyboard and consumes the touch; other actions pass
                // through unhandled.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        KShareUtil.hideSoftInputFromActivity(this);
                        return true;
                }
                return false;
        }

        // Despite its name, this only posts to mHandler. It takes a pooled Message, sets the code
        // and Boolean payload, and queues it rather than updating views directly.
        private void handleMessage(int what, Object obj) {
                Message msg = mHandler.obtainMessage();
                msg.what = what;
                msg.obj = obj;
                mHandler.sendMessage(msg);
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
                super.onActivityResult(requestCode, resultCode, data);
                // Forwards every activity result to SnsService so that a third-party login started
                // by ThirdLoginHandler, which was built with this screen's listener, can complete.
                SnsService.onActivityResult(requestCode, resultCode, data, this);
        }
}
