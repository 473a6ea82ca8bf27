/*
 * Lets the user edit a message and share a room link to Sina Weibo and Tencent Weibo, plus WeChat
 * when the share object carries a local picture. onCreate reads the ShareObject from the launching
 * intent, shrinks the input budget by the share URL's length and fills the editor. onResume
 * reloads stored OAuth info for both weibo platforms and starts asynchronous token checks. The
 * platform icons act as toggles: with no credentials, a tap starts third-party login, and
 * loginListener later reselects the icon. SDK and request callbacks post Messages to the Handler,
 * which applies toasts, selection changes and alert dialogs; the send button dispatches each
 * selected share and finishes.
 */
package cn.symetix.gallavia.share;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.symetix.gallavia.ui.BaseActivity;
import cn.symetix.gallavia.utils.DialogUtil;
import cn.symetix.gallavia.utils.StringUtil;
import cn.symetix.gonghui.R;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.garretra.kshare.KShareApplication;
import com.garretra.kshare.Session;
import com.garretra.kshare.dialog.ProgressLoadingDialog;
import com.garretra.kshare.requestobjs.Account;
import com.garretra.kshare.requestobjs.RequestObj;
import com.garretra.kshare.requestobjs.SimpleRequestListener;
import com.garretra.kshare.requestobjs.ThirdConfig;
import com.garretra.kshare.thirdblog.OAuthUserInfo;
import com.garretra.kshare.thirdblog.SnsService;
import com.garretra.kshare.thirdblog.ThirdLoginHandler;
import com.garretra.kshare.utils.ImageUtil;
import com.garretra.kshare.utils.KShareUtil;
import com.garretra.kshare.utils.PreferencesUtils;
import com.garretra.kshare.utils.Toaster;
import com.garretra.kshare.utils.ULog;
import com.garretra.kshare.widget.MMAlert;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.weibo.sdk.android.api.UserAPI;
import com.tencent.weibo.sdk.android.model.AccountModel;
import com.tencent.weibo.sdk.android.model.ModelResult;
import com.tencent.weibo.sdk.android.network.HttpCallback;
import com.umeng.analytics.MobclickAgent;
import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.WeiboException;
import com.weibo.sdk.android.api.AccountAPI;
import com.weibo.sdk.android.net.RequestListener;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 转发直播间 Class ShareRoomActivity
 * 
 */
public class ShareRoomActivity extends BaseActivity implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener, RequestListener {

    private static final String TAG = ShareRoomActivity.class.getName();

    /**
     * The selected state of each icon is the share toggle. sendMessageToThird reads only the Sina
     * and Tencent Weibo selections; tvQQ is selected only from a login result.
     */
    private ImageView tvSina, tvQQWeiBo, tvQQ;
    /**
     * Cached OAuth info per platform, where null means not bound. It is refreshed from SnsService
     * in onResume, in the icon click handlers and on every SELECT_TV message, and
     * sendMessageToThird skips a platform while its entry is null.
     */
    public OAuthUserInfo qqOAuthUserInfo = null;
    public OAuthUserInfo sinaOAuthUserInfo = null;
    public OAuthUserInfo qqWeiBoOAuthUserInfo = null;
    private Button btnConfirmSend;
    private EditText editSendMessage;
    private TextView tvTips;
    /**
     * Budget in weighted units: the filter counts each Chinese character twice, as length plus
     * Chinese count. initView lowers it by the share URL's weighted length, and the tip shows half
     * of what remains.
     */
    private int MAX_TEXT_LENGTH = 280;// 转发微博的时候的需要的字数

    private final int MESSAGE_TV_TIPS = 401;
    private final int MESSAGE_HIDE_SOFT = 402;
    private final int TOAST_SHARE_SUCCESS = 403;
    private final int TOAST_SHARE_FAIL = 404;
    private final int SHOW_DIALOG = 405;
    private final int SELECT_TV = 406;

    /**
     * Comes from the intent in onCreate and is written to the saved state in onSaveInstanceState.
     * The send button overwrites its shareContent with the edited text.
     */
    public ShareObject mShareObject;

    private ImageView sharePicIV;
    public static final String room_share_pic = "room_share_pic";

    private TextView mTitle;
    public Bitmap shareBitmap = null;

    /**
     * Shown by doLogin and cancelled by both loginListener callbacks.
     */
    private ProgressLoadingDialog dialog;

    @SuppressLint("HandlerLeak")
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case MESSAGE_HIDE_SOFT:
                    KShareUtil.hideSoftInputFromActivity(ShareRoomActivity.this);
                    break;
                case TOAST_SHARE_SUCCESS:
                    if (msg.obj instanceof String) {
                        Toaster.showLong(ShareRoomActivity.this, (String) msg.obj);
                    }
                    break;
                case TOAST_SHARE_FAIL:
                    Toaster.showLong(ShareRoomActivity.this, (String) msg.obj);
                    break;
                case SHOW_DIALOG:
                    showAlertListView((String) msg.obj, msg.arg1);
                    break;
                case SELECT_TV:
                    ((ImageView) msg.obj).setSelected(msg.arg1 == 1 ? true : false);
                    qqOAuthUserInfo = SnsService.getQQAuthUserInfo(qqOAuthUserInfo);
                    qqWeiBoOAuthUserInfo = SnsService.getWeiBoQQAuthUserInfo(qqWeiBoOAuthUserInfo);
                    sinaOAuthUserInfo = SnsService.getSinaAuthUserInfo(sinaOAuthUserInfo);
                    break;
            }
        }
    };

    public ShareRoomActivity() {
        super();
    }

    /**
     * 跳转到转发界面
     * 
     * @param context
     * @param object
     */
    public static void launch(Context context, ShareObject object) {
        // ShareObject is stored as a Serializable extra under "mShareObject", the key onCreate
        // reads back.
        Intent intent = new Intent(context, ShareRoomActivity.class);
        intent.putExtra("mShareObject", object);
        context.startActivity(intent);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mShareObject != null) {
            outState.putSerializable("mShareObject", mShareObject);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Restores from saved state before super.onCreate runs.
        if (mShareObject == null && savedInstanceState != null) {
            mShareObject = (ShareObject) savedInstanceState.get("mShareObject");
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_room_v4);// 界面布局
        // Reads the intent extras unconditionally, so the activity must be started with extras, as
        // launch does; a missing extras bundle throws here.
        mShareObject = (ShareObject) getIntent().getExtras().get("mShareObject");
        dialog = new ProgressLoadingDialog(ShareRoomActivity.this, "发送中...");

        // initView must run before initData, because it assigns editSendMessage, and both need
        // mShareObject to be set.
        initView();// 初始化界面
        initData();// 初始化要转发的信息

        editSendMessage.setFocusable(true);
        editSendMessage.setFocusableInTouchMode(true);
        editSendMessage.requestFocus();
        editSendMessage.setSelection(0);

        // Anonymous users see the login prompt but can still edit; the send button checks again
        // and refuses them.
        if (Session.getCurrentAccount().isAnonymous()) {
            KShareUtil.tipLoginDialog(this);
        }
    }

    // ===========================================生命周期开始==================================================

    @Override
    public void onResume() {
        super.onResume();
        
        // This runs again after every return, including coming back from an authorization screen.
        // The icon is selected at once; if the asynchronous token check later reports a rejected
        // token, it unselects the icon through SELECT_TV.
        if ((sinaOAuthUserInfo = SnsService.getSinaAuthUserInfo(sinaOAuthUserInfo)) != null) {// 检测是否已绑定新浪微博成功
            canUsedSinaToken(sinaOAuthUserInfo);// 检测是否可用
            tvSina.setSelected(true);
        }
        if ((qqWeiBoOAuthUserInfo = SnsService.getWeiBoQQAuthUserInfo(qqWeiBoOAuthUserInfo)) != null) {// 检测是否已绑定QQ微博成功
            canUsedQQWeiboToken(qqWeiBoOAuthUserInfo);// 检测是否可用
            tvQQWeiBo.setSelected(true);
        }

    }

    @Override
    public void onPause() {
        KShareUtil.hideSoftInputFromActivity(ShareRoomActivity.this);
        super.onPause();
    }

    // =======================================生命周期结束==================================================

    /**
     * 显示的内容和控件的事件 Method initView
     */
    protected void initView() {
        // 从可输入长度中扣除分享链接所占的长度
        String add_length = SnsService.getShareRoomUrl(mShareObject.id, ThirdConfig.ThirdType.QQWeiBo, mShareObject.mInfoType);
        // The Tencent Weibo URL is used for the measure. For example, a 40-character ASCII URL
        // gives 280 - (40 + 0) = 240, while each Chinese character in it would cost 2. The result
        // is clamped to zero so the filter limit never goes negative.
        MAX_TEXT_LENGTH -= add_length.length() + StringUtil.getChineseCount(add_length);
        if (MAX_TEXT_LENGTH < 0)
            MAX_TEXT_LENGTH = 0;
        initHeadView();

        sharePicIV = (ImageView) findViewById(R.id.sendmessage_pic);
        if (!TextUtils.isEmpty(mShareObject.picPath)) {
            sharePicIV.setVisibility(View.VISIBLE);
            sharePicIV.setOnClickListener(this);
            ImageLoader.getInstance().displayImage("file://" + mShareObject.picPath, sharePicIV);
        }

        editSendMessage = (EditText) findViewById(R.id.sendmessage_edittext_edit);// 输入框
        tvTips = (TextView) findViewById(R.id.sendmessage_words_tips);
        // The filter is built once with the already reduced budget; changes to MAX_TEXT_LENGTH
        // after this point do not affect it.
        InputFilter[] filters = {
                new NameLengthFilter(MAX_TEXT_LENGTH)
        };
        editSendMessage.setFilters(filters);
        tvSina = (ImageView) findViewById(R.id.sendmessage_tv_sina);
        tvQQ = (ImageView) findViewById(R.id.sendmessage_tv_qq);
        tvQQWeiBo = (ImageView) findViewById(R.id.sendmessage_tv_qqweibo);

        tvSina.setOnClickListener(this);
        tvQQ.setOnClickListener(this);
        tvQQWeiBo.setOnClickListener(this);
        // The WeChat entry is shown and wired only when there is a picture.
        if (!TextUtils.isEmpty(mShareObject.picPath)) {
            findViewById(R.id.sendmessage_tv_weixin).setVisibility(View.VISIBLE);
            findViewById(R.id.sendmessage_tv_weixin).setOnClickListener(this);
        }

    }

    /**
     * Reuses the shared header: the right button becomes Send and the back view closes the screen,
     * and both go through onClick.
     */
    public void initHeadView(){
        mTitle = (TextView) findViewById(R.id.head_title);
        mTitle.setText(R.string.share);

        btnConfirmSend = (Button) findViewById(R.id.head_right);
        btnConfirmSend.setVisibility(View.VISIBLE);
        btnConfirmSend.setText(R.string.public_send);
        btnConfirmSend.setOnClickListener(this);

        View cancel = findViewById(R.id.head_back);
        cancel.setOnClickListener(this);
    }

    /**
     * 传值过来 Method initData
     */
    protected void initData() {
        editSendMessage.setText(mShareObject.shareContent);
        // Moves the cursor to the start of the prefilled text.
        editSendMessage.setSelection(0);
    }

    /**
     * 转发微博 Method sendMessageToThird
     */
    private void sendMessageToThird() {
        // Each platform is handled on its own: a target is sent only if its icon is selected and
        // its credentials are cached. Its own room URL is appended to the text. Tencent Weibo
        // results arrive in qqWeiboListener. The Sina call receives this activity, which
        // implements the RequestListener callbacks below.
        try {
            String shareString = editSendMessage.getText().toString();
            // 发送QQ微博
            if (this.tvQQWeiBo.isSelected() && qqWeiBoOAuthUserInfo != null) {
                String url = SnsService.getShareRoomUrl(mShareObject.id, ThirdConfig.ThirdType.QQWeiBo, mShareObject.mInfoType);
                SnsService.doRoomShareToQQWeibo(this, mShareObject, qqWeiBoOAuthUserInfo, qqWeiboListener,
                        shareString + url);
            }

            // 发送新浪微博
            if (this.tvSina.isSelected() && sinaOAuthUserInfo != null) {
                String url = SnsService.getShareRoomUrl(mShareObject.id, ThirdConfig.ThirdType.SINA, mShareObject.mInfoType);
                SnsService.doRoomShareToSina(this, mShareObject, sinaOAuthUserInfo, shareString + url);
            }

        } catch (Exception e) {
            // Any exception stops the remaining sends and is only logged; the caller still
            // finishes the activity.
            ULog.e(TAG, e.getMessage());
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.head_back:
                KShareUtil.hideSoftInputFromActivity(ShareRoomActivity.this);
                finish();
                break;

            case R.id.sendmessage_pic:
                // Tapping the preview decodes the full picture and shows it stretched in a dialog.
                // Failures and cancellations do nothing.
                ImageLoader.getInstance().loadImage("file://" + mShareObject.picPath, new ImageLoadingListener() {

                    @Override
                    public void onLoadingStarted(String arg0, View arg1) {
                    }

                    @Override
                    public void onLoadingFailed(String arg0, View arg1, FailReason arg2) {

                    }

                    @Override
                    public void onLoadingComplete(String arg0, View arg1, Bitmap arg2) {
                        ImageView imageView = new ImageView(ShareRoomActivity.this);
                        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                        imageView.setImageBitmap(arg2);
                        DialogUtil.showMyAlertDialog(ShareRoomActivity.this, imageView, null);

                    }

                    @Override
                    public void onLoadingCancelled(String arg0, View arg1) {

                    }
                });

                break;
            case R.id.sendmessage_tv_sina:
                if (!tvSina.isSelected()) {// 新浪微博未选中
                    // The cache is checked first, and the stored lookup runs only when the cache
                    // is null. Login starts only when both are empty; type 1 is the Sina login,
                    // matching the type the Sina token check passes to the alert.
                    if (sinaOAuthUserInfo == null && (sinaOAuthUserInfo = SnsService.getSinaAuthUserInfo(sinaOAuthUserInfo)) == null) {
                        doLogin(1);
                    } else {
                        canUsedSinaToken(sinaOAuthUserInfo);
                        tvSina.setSelected(true);
                    }
                } else {
                    tvSina.setSelected(false);
                }

                break;
            case R.id.sendmessage_tv_qqweibo:
                if (!tvQQWeiBo.isSelected()) {// QQ微博未选中
                    if (qqWeiBoOAuthUserInfo == null && (qqWeiBoOAuthUserInfo = SnsService.getWeiBoQQAuthUserInfo(qqWeiBoOAuthUserInfo)) == null) {
                        // Same flow for Tencent Weibo, using login type 0.
                        doLogin(0);
                    } else {
                        canUsedQQWeiboToken(qqWeiBoOAuthUserInfo);
                        tvQQWeiBo.setSelected(true);
                    }
                } else {
                    tvQQWeiBo.setSelected(false);
                }

                break;
            case R.id.sendmessage_tv_weixin:
                shareToWechat(1);
                break;
            // Order matters: hide the keyboard, reject anonymous users, reject empty text, copy
            // the text into the share object, then dispatch. The activity finishes at once without
            // waiting for results, which arrive later as toasts.
            case R.id.head_right: {
                KShareUtil.hideSoftInputFromActivity(ShareRoomActivity.this);
                if (Session.getCurrentAccount().isAnonymous()) {
                    KShareUtil.tipLoginDialog(this);
                    return;
                }
                String content = editSendMessage.getText().toString();
                if (TextUtils.isEmpty(content)) {
                    Toaster.showLongAtCenter(this, "转发内容不能为空");
                    return;
                }
                mShareObject.shareContent = content; // 分享类容
                sendMessageToThird();
                ShareRoomActivity.this.finish();
                break;
            }
            default:
                break;
        }
    }

    /**
     * The picture is decoded on the calling thread. The text sent is mShareObject.shareContent,
     * which holds the intent's value until the send button copies the editor text into it.
     */
    public void shareToWechat(int to) {
        IWXAPI api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", true);
        api.registerApp("YOUR_WECHAT_APP_ID");
        Bitmap bitmap = null;
        if (!TextUtils.isEmpty(mShareObject.picPath)) {
            bitmap = ImageUtil.loadFromFile(mShareObject.picPath);
        }

        SnsService.doShareRoomToWeiXin(this, mShareObject, api, bitmap, to, mShareObject.shareContent);
    }

    /**
     * @Desc 跳转到登录界面
     * @param type
     *            第三方登陆的类别
     */
    private void doLogin(int type) {
        // The check keeps repeated login taps from showing the dialog twice.
        if (!dialog.isShowing()) {
            dialog.setTitle("加载中");
            dialog.show();
        }

        Account loginAccount = Session.getCurrentAccount();
        // The same listener is set on both the login handler and the current account, so
        // login-related callbacks come back to loginListener.
        ThirdLoginHandler mThirdLoginHandler = new ThirdLoginHandler(this, loginAccount, loginListener, 100011);
        loginAccount.setListener(loginListener);
        mThirdLoginHandler.doLoginByThird(type);// 根据type 执行第三方登陆
    }

    SimpleRequestListener loginListener = new SimpleRequestListener() {

        @Override
        public void onRequestStarted(RequestObj request) {

        }

        @Override
        public void onRequestFinished(RequestObj request) {

            if (dialog.isShowing())
                dialog.cancel();

            Account result = (Account) request;

            // Only exchange and bind results are handled. When errno is -1000, the icon matching
            // account_type is selected: "sina" selects Sina, "qq_login" selects QQ and "qq"
            // selects Tencent Weibo. Any other errno produces a status toast.
            switch (request.getAPIKey()) {

                case APIKey_Exchange:
                case APIKey_BindSNS: {
                    if (result.getErrno() == -1000) {
                        if ("sina".equals(result.account_type)) {
                            handleMessage(SELECT_TV, 1, tvSina);// 选中新浪微博
                        } else if ("qq_login".equals(result.account_type)) {
                            handleMessage(SELECT_TV, 1, tvQQ);// 选中QQ空间
                        } else if ("qq".equals(result.account_type)) {
                            handleMessage(SELECT_TV, 1, tvQQWeiBo);// 选中QQ微博
                        }
                    } else {
                        KShareUtil.showToastJsonStatus(ShareRoomActivity.this, request);
                    }
                }
                    break;

                default:
                    break;
            }

        }

        @Override
        public void onRequestFailed(RequestObj request) {
            if (dialog.isShowing()) dialog.cancel();
            KShareUtil.showToastJsonStatus(ShareRoomActivity.this, request);
        }

    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        // Every result goes to SnsService first so third-party login flows can finish. Result code
        // 101 then inserts "@" + full name + " " at the cursor; for example, with the cursor at 3
        // in "abcdef", the mention goes between "abc" and "def".
        SnsService.onActivityResult(requestCode, resultCode, data, this);
        switch (resultCode) {
            case 101:
                Account account = (Account) data.getExtras().getSerializable("account");
                String atString = "@" + account.getFullName() + " ";
                int index = this.editSendMessage.getSelectionStart();
                this.editSendMessage.getText().insert(index, atString);
                break;
        }
    }

    /**
     * Measures the whole current text plus the incoming text, counting each Chinese character
     * twice. An insertion that would pass the limit is dropped entirely, not cut down. For
     * example, with a limit of 240, existing "ab" (2) plus typed "中" (2) is accepted, and the tip
     * shows (240 - 4) / 2 = 118.
     */
    private class NameLengthFilter implements InputFilter {
        int MAX_EN; // 最大英文字符长度

        public NameLengthFilter(int mAX_EN) {
            super();
            MAX_EN = mAX_EN;
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            int destCount = dest.toString().length() + StringUtil.getChineseCount(dest.toString());
            int sourceCount = source.toString().length() + StringUtil.getChineseCount(source.toString());

            if (destCount + sourceCount > MAX_EN) {
                Toaster.showLong(ShareRoomActivity.this, "输入字数达到上限140个");
                // Returning an empty string discards the whole insertion.
                return "";
            } else {
                ULog.d(TAG, "filter" + (MAX_EN - (destCount + sourceCount)) / 2);
                tvTips.setText("" + (MAX_EN - (destCount + sourceCount)) / 2);
            }

            return source;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {

            default:
                break;
        }
    }

    /**
     * 
     * @Description 发送消息给handler处理
     * @param what
     * @param arg1
     * @param str
     */
    private void handleMessage(int what, int arg1, Object str) {
        // obtainMessage takes a pooled Message bound to handler. Posting it moves the view work
        // from SDK callback threads to the handler's thread.
        Message message = handler.obtainMessage();
        message.what = what;
        message.arg1 = arg1;
        message.obj = str;
        handler.sendMessage(message);
    }

    /**
     * Both outcomes post a toast message, each with its own text. The Tencent Weibo share call
     * receives this listener in sendMessageToThird.
     */
    SimpleRequestListener qqWeiboListener = new SimpleRequestListener() {

        @Override
        public void onRequestFinished(RequestObj request) {
            handleMessage(TOAST_SHARE_SUCCESS, 0, "分享到腾讯微博成功");
        }

        @Override
        public void onRequestFailed(RequestObj request) {
            handleMessage(TOAST_SHARE_SUCCESS, 0, "分享到腾讯微博失败");
        }
    };

    // ==================================================新浪微博分享回调==========================================================
    @Override
    public void onComplete(String response) {
        // A Sina share success logs an analytics event, shows a toast and stores true under
        // "sina_last_share_result"; onError stores false under the same key.
        MobclickAgent.onEvent(this, "sharetosina _success");
        handleMessage(TOAST_SHARE_SUCCESS, 0, "成功分享到新浪微博");
        PreferencesUtils.savePrefBoolean(KShareApplication.getInstance(), "sina_last_share_result", true);
    }

    @Override
    public void onError(WeiboException arg0) {
        MobclickAgent.onEvent(this, "sharetosina _error", arg0.getMessage() + mShareObject.picUrl
                + mShareObject.shareNikeName);
        handleMessage(TOAST_SHARE_FAIL, 0, "分享到新浪微博失败");
        PreferencesUtils.savePrefBoolean(KShareApplication.getInstance(), "sina_last_share_result", false);
    }

    /**
     * I/O failures are only logged; the user gets no toast.
     */
    @Override
    public void onIOException(IOException arg0) {
        ULog.d(TAG, arg0.getMessage());
    }

    /**
     * @Desc 检测新浪微博授权是否可用，授权失效时取消选中并提示重新授权
     * @param mOAuthUserInfo
     */
    public void canUsedSinaToken(final OAuthUserInfo mOAuthUserInfo) {
        // Probes the stored Sina token by requesting the user id; a successful reply is only
        // logged. Expiry is passed as the string form of expire_in.
        AccountAPI mAccountAPI = new AccountAPI(new Oauth2AccessToken(mOAuthUserInfo.token, String.valueOf(mOAuthUserInfo.expire_in)));
        mAccountAPI.getUid(new RequestListener() {

            @Override
            public void onIOException(IOException arg0) {
                ULog.d(TAG, "canUsedSinaToken onIOException" + arg0.toString());
            }

            @Override
            public void onError(WeiboException arg0) {
                ULog.d(TAG, "canUsedSinaToken onError" + arg0.toString());
                try {
                    JSONObject errorJson;
                    // The error text is parsed as JSON after stripping the exception class prefix
                    // from toString. A JSONException is printed and no further action is taken.
                    errorJson = new JSONObject(arg0.toString().substring("com.weibo.sdk.android.WeiboException:".length()));
                    int error_code = errorJson.optInt("error_code");
                    // Only codes 21314 through 21327 and 21332 trigger a response. Sina is
                    // unselected, and an authorization alert is queued with type 1, so confirming
                    // it starts the Sina login.
                    if ((error_code <= 21327 && 21314 <= error_code) || error_code == 21332) {
                        KShareUtil.hideSoftInputFromActivity(ShareRoomActivity.this);
                        handleMessage(SELECT_TV, 0, tvSina);// 不选中新浪微博
                        handleMessage(SHOW_DIALOG, 1, getString(R.string.alert_authorization_sina_title));// 提示授权
                        MobclickAgent.onEvent(ShareRoomActivity.this, "sina_request_to_authorize", arg0.getMessage()); // 记录过期次数
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onComplete(String arg0) {
                ULog.d(TAG, "canUsedSinaToken onComplete" + arg0);
            }
        });
    }

    /**
     * @Desc 检测QQ微博授权是否可用，授权失效时取消选中并提示重新授权
     * @param mOAuthUserInfo
     */
    public void canUsedQQWeiboToken(final OAuthUserInfo mOAuthUserInfo) {
        UserAPI userAPI = new UserAPI(new AccountModel(mOAuthUserInfo.getToken()));
        // The network probe runs only when the SDK reports the authorization expired, when
        // isExpired is true, or when the stored last share result is false (default true).
        // Otherwise the token is accepted without a call.
        if (userAPI.isAuthorizeExpired(this) == true || isExpired(mOAuthUserInfo) == true
                || !PreferencesUtils.loadPrefBoolean(this, "qqweibo_last_share_result", true)) {
            userAPI.getUserInfo(this, "json", new HttpCallback() {
                @Override
                public void onResult(Object object) {
                    ModelResult mModelResult = (ModelResult) object;
                    if (mModelResult != null && mModelResult.isSuccess()) {
                        JSONObject jsonObj = (JSONObject) mModelResult.getObj();
                        int ret = (Integer) jsonObj.opt("ret");

                        // A ret of 3, or of 36 through 38, unselects Tencent Weibo and queues the
                        // alert with type 0, so confirming it starts the Tencent Weibo login.
                        if (36 <= ret && ret <= 38 || ret == 3) {
                            KShareUtil.hideSoftInputFromActivity(ShareRoomActivity.this);
                            handleMessage(SELECT_TV, 0, tvQQWeiBo);// 不选中QQ微博
                            handleMessage(SHOW_DIALOG, 0, getString(R.string.alert_authorization_qq_weibo_title));// 提示授权
                            MobclickAgent.onEvent(ShareRoomActivity.this, "qqweibo_request_to_authorize", jsonObj.optString("msg")); // 记录过期次数

                        }
                    }

                }

            }, null, 4);

        }
    }

    /**
     * @Description 判断是不是已经过期
     * @param mOAuthUserInfo
     * @return boolean true 过期
     */
    private boolean isExpired(OAuthUserInfo mOAuthUserInfo) {
        // 2天以内则提示授权过期
        if (mOAuthUserInfo.getExpire_in() - System.currentTimeMillis() / 1000 <= 60 * 60 * 24 * 2) {
            // Reached when expire_in, read as epoch seconds, is at most 172800 seconds (two days)
            // from now or already past. For example, an expiry 100000 seconds away returns true,
            // while one 200000 seconds away returns false.
            ULog.d(TAG, "Expire_in = " + (mOAuthUserInfo.getExpire_in() - System.currentTimeMillis() / 1000));
            return true;
        }
        return false;
    }

    public void showAlertListView(final String msg, final int type) {
        KShareUtil.hideSoftInputFromActivity(this);
        // The dialog is built inside runOnUiThread, so this method can be called from any thread.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MMAlert.showMyAlertDialog(ShareRoomActivity.this, ShareRoomActivity.this.getString(R.string.alert_longin_title),
                        ShareRoomActivity.this.getString(R.string.alert_longin_msg), R.string.alert_longin, R.string.cancel,
                        new MMAlert.OnAlertSelectId() {
                            @Override
                            public void onClick(int whichButton) {
                                switch (whichButton) {
                                    // 确定按钮
                                    case 102:
                                        // Only the confirm button starts login, using the type
                                        // carried in the SHOW_DIALOG message's arg1; other buttons
                                        // just close the dialog.
                                        doLogin(type);
                                        break;
                                    default:
                                        break;
                                }
                            }
                        });
            }
        });
    }
}
