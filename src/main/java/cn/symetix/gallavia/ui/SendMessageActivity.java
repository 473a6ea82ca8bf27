/*
 * Shows a compose screen for posting text to the app's own feed, either as a forward or comment on
 * an existing WeiBo, or as the caption of a Song upload, and optionally shares it to third-party
 * platforms. Static launch methods pick the mode through intent extras. onCreate and
 * initView/initData set the screen up, and the header send button drives the send in onClick.
 * Network and SDK callbacks do not touch views directly: they post what-codes through
 * handleMessage to the Handler field, and the work runs there. Platform selection is kept in each
 * icon's selected state together with the cached OAuthUserInfo fields. Sending reads both. The
 * RequestObj listeners close dialogs, update local counters and preferences, and finish the
 * activity.
 */
package cn.symetix.gallavia.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.symetix.gallavia.dynamic.SimpleUserListActivity;
import cn.symetix.gallavia.share.OnekeyShare;
import cn.symetix.gallavia.share.PlatformGridView.SharePlatformType;
import cn.symetix.gallavia.utils.StringUtil;
import cn.symetix.gonghui.R;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.garretra.kshare.KShareApplication;
import com.garretra.kshare.Session;
import com.garretra.kshare.dialog.ProgressLoadingDialog;
import com.garretra.kshare.http.ContextError;
import com.garretra.kshare.requestobjs.Account;
import com.garretra.kshare.requestobjs.RequestObj;
import com.garretra.kshare.requestobjs.SimpleRequestListener;
import com.garretra.kshare.requestobjs.Song;
import com.garretra.kshare.requestobjs.UserList;
import com.garretra.kshare.requestobjs.UserList.UserListType;
import com.garretra.kshare.requestobjs.WeiBo;
import com.garretra.kshare.requestobjs.WeiBo.WeiBoType;
import com.garretra.kshare.thirdblog.OAuthUserInfo;
import com.garretra.kshare.thirdblog.SnsService;
import com.garretra.kshare.thirdblog.ThirdLoginHandler;
import com.garretra.kshare.utils.KShareUtil;
import com.garretra.kshare.utils.PreferencesUtils;
import com.garretra.kshare.utils.Toaster;
import com.garretra.kshare.utils.ULog;
import com.garretra.kshare.widget.MMAlert;
import com.garretra.kshare.widget.MMAlert.OnAlertSelectId;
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Works in one of two modes, fixed in onCreate. When a WeiBo arrives in the extras, text is
 * written through weibo and reported to listener. When it does not, songUpload is true, and text
 * becomes uploadSong.r_content and is reported to songUploadListener. It also acts as the Sina SDK
 * RequestListener, which receives the results of SnsService.doWeiBoShareToSina.
 */
public class SendMessageActivity extends BaseActivity implements OnClickListener, OnCheckedChangeListener, RequestListener {
    private final static String TAG = SendMessageActivity.class.getName();
    private EditText editSendMessage;
    private TextView tvTips;
    /**
     * Null in song mode until an upload finishes, when songUploadListener replaces it with the
     * song's resulting WeiBo.
     */
    public WeiBo weibo;

    /**
     * Cached credentials, one per platform. Each is filled from SnsService when its icon is first
     * selected or after a login binds the account. sendMessageToThird shares only to platforms
     * whose icon is selected and whose info is non-null.
     */
    public OAuthUserInfo qqOAuthUserInfo = null;
    public OAuthUserInfo sinaOAuthUserInfo = null;
    public OAuthUserInfo qqWeiBoOAuthUserInfo = null;
    private IWXAPI api;

    /**
     * Comma-separated fcids already forwarded, as read from the "forward" preference at startup.
     * sFcid holds the same ids as a mutable list, and saveForwardId extends that list.
     */
    private String sFcids;
    private List<String> sFcid;

    private ImageView tvSina;
    private ImageView tvQQ;
    private ImageView tvQQWeiBo;
    private ImageView tvWeiXin;
    /**
     * Set only by onCheckedChanged. While it is false, a successful write bumps the local counter
     * and closes the screen.
     */
    private boolean needShared;

    /**
     * Budget in width units, not characters. NameLengthFilter counts each Chinese character twice,
     * so 280 units allow 140 Chinese characters, which is the limit named in its toast.
     */
    private int MAX_TEXT_LENGTH = 280;

    /**
     * what-codes for the Handler. Callers post them through handleMessage(type, arg1, obj) so that
     * view changes run on the thread that created the Handler.
     */
    private final int MESSAGE_TV_TIPS = 401;
    private final int MESSAGE_HIDE_SOFT = 402;
    private final int TOAST_SHARE_SUCCESS = 403;
    private final int TOAST_SHARE_FAIL = 404;
    private final int SHOW_DIALOG = 405;
    private final int SELECT_TV = 406;
    private final int POST_COVER_IMG = 407;

    private Button btnConfirmSend;
    private TextView mTitle;

    private ProgressLoadingDialog dialog;
    private View emotion_grid_layout;
    public Bitmap shareBitmap = null;
    public Song uploadSong = null;
    private boolean songUpload = false;
    private String mThirdName = "";

    /**
     * Receives the result of a third-party login started by doLogin. A successful bind or exchange
     * selects the icon of the platform named by the returned account_type, and the SELECT_TV
     * handling then reloads all three cached credentials.
     */
    private SimpleRequestListener loginListener = new SimpleRequestListener() {
        @Override
        public void onRequestStarted(RequestObj rObj) {
        }

        @Override
        public void onRequestFinished(RequestObj rObj) {
            if (dialog.isShowing()) {
                dialog.cancel();
            }
            Account account = (Account) rObj;
            switch (rObj.getAPIKey()) {
                case APIKey_Exchange:
                case APIKey_BindSNS:
                    // Only errno -1000 takes the selection path. Any other errno shows the
                    // server's status toast, and the icon stays unselected.
                    if (account.getErrno() == -1000) {
                        // mark the platform that was just bound as selected
                        if ("sina".equals(account.account_type)) {
                            handleMessage(SELECT_TV, 1, tvSina);
                        } else if ("qq_login".equals(account.account_type)) {
                            handleMessage(SELECT_TV, 1, tvQQ);
                        } else if ("qq".equals(account.account_type)) {
                            handleMessage(SELECT_TV, 1, tvQQWeiBo);
                        }
                    } else {
                        KShareUtil.showToastJsonStatus(SendMessageActivity.this, rObj);
                    }
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onRequestFailed(RequestObj rObj) {
            if (dialog.isShowing()) {
                dialog.cancel();
            }
            KShareUtil.showToastJsonStatus(SendMessageActivity.this, rObj);
        }
    };

    /**
     * Starts the screen for a forward or comment on weibo. A non-null commentText is prefilled and
     * turns the screen into the feedback variant in onCreate. A non-empty name selects the
     * third-party platform type.
     */
    public static void launch(Context c, WeiBo weibo, WeiBoType type, String commentText) {
        launch(c, weibo, type, commentText, null);
    }

    public static void launch(Context c, WeiBo weibo, WeiBoType type, String commentText, String name) {
        Intent intent = new Intent(c, SendMessageActivity.class);
        intent.putExtra("weibo", weibo);
        intent.putExtra("weibo_type", type);
        if (commentText != null) {
            intent.putExtra("comment", commentText);
        }
        if (!TextUtils.isEmpty(name)) {
            intent.putExtra("thirdname", name);
        }
        c.startActivity(intent);
    }

    /**
     * launch(c, song) is equivalent to launch(c, song, true, false, null). It shows the share
     * picker when c is an Activity.
     */
    public static void launch(Context c, Song song) {
        launch(c, song, true, false, null);
    }

    public static void launch(Context c, Song song, boolean finish) {
        launch(c, song, true, finish, null);
    }

    public static void launch(Context c, Song song, boolean select, boolean finish) {
        launch(c, song, select, finish, null);
    }

    /**
     * With select set and an Activity context, no SendMessageActivity is started here: an
     * OnekeyShare picker is shown instead, and finish is passed on to it. In every other case,
     * song goes into the "song" extra, and onCreate then runs in song mode.
     */
    public static void launch(Context c, Song song, boolean select, boolean finish, String name) {

        if (select && c instanceof Activity) {
            Activity act = (Activity) c;
            OnekeyShare onekey = new OnekeyShare(song, act, null, finish);
            onekey.setShowTitle(false);
            onekey.show();
        } else {
            Intent intent = new Intent(c, SendMessageActivity.class);
            intent.putExtra("song", (Parcelable) song);
            if (!TextUtils.isEmpty(name)) {
                intent.putExtra("thirdname", name);
            }
            c.startActivity(intent);
        }
    }

    /**
     * Keeps the current weibo and song. onCreate reads them back before super.onCreate, when the
     * fields are still null.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (weibo != null) {
            outState.putSerializable("weibo", weibo);
        }
        if (uploadSong != null) {
            outState.putSerializable("song", uploadSong);
        }
    }

    /**
     * Stays SheJiao unless onCreate maps the "thirdname" extra through SharePlatformType.getType.
     * onResume and sendMessageToThird switch on this value to decide whether the WeChat/QQ icon is
     * offered and what it shares to.
     */
    private SharePlatformType mThirdType = SharePlatformType.SheJiao;

    private void initSharePlatformType(String name) {
        mThirdType = SharePlatformType.getType(name);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (null == weibo && null != savedInstanceState) {
            weibo = (WeiBo) savedInstanceState.get("weibo");
        }
        if (null == uploadSong && null != savedInstanceState) {
            uploadSong = (Song) savedInstanceState.get("song");
        }
        if (null == mThirdName && null != savedInstanceState) {
            mThirdName = savedInstanceState.getString("thirdname");
        }
        super.onCreate(savedInstanceState);
        // Intent extras are read after the restore step, so a weibo present in the extras replaces
        // any restored one.
        Bundle bundle = getIntent().getExtras();
        weibo = (WeiBo) bundle.get("weibo");

        mThirdName = bundle.getString("thirdname");
        initSharePlatformType(mThirdName);
        // No weibo means song mode. A missing song as well means there is nothing to send, so
        // finish() is called.
        if (null == weibo) {
            uploadSong = (Song) getIntent().getExtras().get("song");
            songUpload = true;
            if (null == uploadSong) {
                finish();
            }
        } else {
            weibo.weiboType = (WeiBoType) getIntent().getExtras().get("weibo_type");
            weibo.getCoverImageUrl();
            weibo.getCoverImageData();
        }

        setContentView(R.layout.frag_sendmessage_view);
        dialog = new ProgressLoadingDialog(this, "发送中...");
        // Only weibo writes report to listener. Song uploads register songUploadListener later,
        // when upload is called from onClick.
        if (!songUpload)
            weibo.setListener(listener);

        api = WXAPIFactory.createWXAPI(this, "WECHAT_APP_ID_PLACEHOLDER", true);
        api.registerApp("WECHAT_APP_ID_PLACEHOLDER");
        initView();
        initData();
        editSendMessage.setFocusable(true);
        editSendMessage.setFocusableInTouchMode(true);
        editSendMessage.requestFocus();
        editSendMessage.setSelection(0);
        editSendMessage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != emotion_grid_layout) {
                    emotion_grid_layout.setVisibility(View.GONE);
                }
            }
        });
        KShareUtil.processAnonymous(this);

        // A "comment" extra exists only when launch was given commentText. This branch therefore
        // assumes weibo is non-null and switches to reply or submit wording depending on the
        // WeiBo's own type.
        String commentText = (String) getIntent().getExtras().get("comment");
        if (!TextUtils.isEmpty(commentText)) {
            editSendMessage.setText(commentText);
            editSendMessage.setSelection(0);
            switch (weibo.getWeiBoType()) {
                case BOTH:
                case COMMENT:
                case FORWARD:
                    mTitle.setText("回复反馈");
                    break;

                default:
                    mTitle.setText("提交反馈");
                    break;
            }
            btnConfirmSend.setText(" 提交 ");
            findViewById(R.id.btn_forward_at).setVisibility(View.VISIBLE);
            findViewById(R.id.btn_hot_huati).setVisibility(View.INVISIBLE);
        }

        String title = (String) getIntent().getExtras().get("title");
        if (!TextUtils.isEmpty(title)) {
            mTitle.setText(title);
        }

    }
    @Override
    public void onResume() {
        super.onResume();

        // Set after a QQ client share was started from songUploadListener. Returning from that app
        // closes this screen, since the upload has already finished.
        if (shareToThird) {
            finish();
        }
        //这里需要对mThirdType进行一次分析
        tvWeiXin.setVisibility(View.VISIBLE);
        tvWeiXin.setSelected(false);
        // WeChat falls through to WeChatMoments, and QQ_QZONE falls through to QQSSO. Each pair
        // shows the matching icon, preselects it and returns early, which keeps it visible. Every
        // other type ends by hiding the icon.
        switch (mThirdType) {
            case WeChat:

            case WeChatMoments:
                tvWeiXin.setImageResource(R.drawable.weixin_share_btn);
                tvWeiXin.setSelected(true);
                return;
            case QQ_QZONE:

            case QQSSO:
                tvWeiXin.setImageResource(R.drawable.qqsso_share_btn);
                tvWeiXin.setSelected(true);
                return;
            // For GallaVia, all third-party selections are cleared. In song mode the whole share
            // row is hidden; otherwise only the tip is hidden.
            case GallaVia:
                tvSina.setSelected(false);
                tvQQ.setSelected(false);
                tvQQWeiBo.setSelected(false);
                if (uploadSong != null) {
                    findViewById(R.id.share_btn_layout).setVisibility(View.GONE);
                } else {
                    findViewById(R.id.share_tip).setVisibility(View.GONE);
                }
                break;
            default:
                break;
        }
        tvWeiXin.setVisibility(View.INVISIBLE);
    }
    @Override
    public void onPause() {
        // Hides the keyboard before the window loses focus, while the activity is still in front.
        KShareUtil.hideSoftInputFromActivity(this);
        super.onPause();
    }
    /**
     * Call after setContentView and before initData, because initData writes into editSendMessage
     * and mTitle.
     */
    protected void initView() {
        initHeadView();
        editSendMessage = (EditText) findViewById(R.id.sendmessage_edittext_edit);
        tvTips = (TextView) findViewById(R.id.sendmessage_words_tips);

        // The filter replaces any filters the layout set on the field.
        InputFilter[] filters = {new NameLengthFilter(MAX_TEXT_LENGTH)};
        editSendMessage.setFilters(filters);

        tvSina = (ImageView) findViewById(R.id.sendmessage_tv_sina);
        tvQQ = (ImageView) findViewById(R.id.sendmessage_tv_qq);
        tvQQWeiBo = (ImageView) findViewById(R.id.sendmessage_tv_qqweibo);
        tvWeiXin = (ImageView) findViewById(R.id.sendmessage_tv_weixin);

        findViewById(R.id.btn_forward_at).setVisibility(View.VISIBLE);
        findViewById(R.id.btn_hot_huati).setVisibility(View.VISIBLE);
        // Song mode never offers the WeChat/QQ icon or the checkbox here, though onResume can show
        // the icon again for WeChat or QQ types. WriteComment hides the send row, the checkbox,
        // and the mention and topic buttons.
        if (songUpload) {
            tvWeiXin.setVisibility(View.INVISIBLE);
            findViewById(R.id.checkbox).setVisibility(View.INVISIBLE);
        } else if (weibo.weiboType == WeiBoType.WriteComment) {
            findViewById(R.id.sendmessage_btn).setVisibility(View.INVISIBLE);
            findViewById(R.id.checkbox).setVisibility(View.INVISIBLE);
            findViewById(R.id.btn_forward_at).setVisibility(View.INVISIBLE);
            findViewById(R.id.btn_hot_huati).setVisibility(View.INVISIBLE);
        }

        tvSina.setOnClickListener(this);
        tvQQ.setOnClickListener(this);
        tvQQWeiBo.setOnClickListener(this);
        tvWeiXin.setOnClickListener(this);
        findViewById(R.id.btn_forward_at).setOnClickListener(this);
        findViewById(R.id.btn_hot_huati).setOnClickListener(this);

        findViewById(R.id.btn_emotion).setOnClickListener(this);

    }
    public void initHeadView() {
        mTitle = (TextView) findViewById(R.id.head_title);
        btnConfirmSend = (Button) findViewById(R.id.head_right);
        btnConfirmSend.setVisibility(View.VISIBLE);
        btnConfirmSend.setText(R.string.public_send);
        btnConfirmSend.setOnClickListener(this);
        findViewById(R.id.head_back).setOnClickListener(this);
    }
    /**
     * Loads the forwarded-id list first, because onClick checks it on every send. It then prefills
     * the text and title for the current mode.
     */
    protected void initData() {
        sFcids = getLocalLikeId(this);
        sFcid = getfcId(sFcids);

        if (songUpload) {
            if (null != uploadSong) {
                String text = null;
                // Later matches override earlier ones. Take a song with is_invite true and a
                // non-empty fcid: the invite text is built, then replaced by the duet text. The
                // plain upload text is used only when neither applies.
                if (uploadSong.is_invite) {
                    text = String.format(getResources().getString(R.string.song_upload_invite_default), uploadSong.name);
                }

                if (!TextUtils.isEmpty(uploadSong.fcid)) {
                    text = String.format(getResources().getString(R.string.song_upload_hechang_default), uploadSong.singer, uploadSong.name);
                }

                if (TextUtils.isEmpty(text))
                    text = String.format(getResources().getString(R.string.song_upload_default), uploadSong.name);

                editSendMessage.setText(text);
                mTitle.setText(R.string.send_song);
            }
        } else {
            if (weibo.weiboType == WeiBoType.WriteForward) {
                // Quotes the original post as "// @nickname :content", with the cursor at the
                // start so the user types above the quote.
                editSendMessage.setText("// @" + weibo.nickname + " :" + weibo.real_content);
                editSendMessage.setSelection(0);
                if ("sina".equals(Session.getCurrentAccount().account_type)) {
                    tvSina.setVisibility(View.VISIBLE);
                } else if ("qq".equals(Session.getCurrentAccount().account_type)) {
                }
                mTitle.setText(R.string.song_forward);
            }

            if (weibo.weiboType == WeiBoType.WriteComment) {
                switch (weibo.getWeiBoType()) {
                    case BOTH:
                    case COMMENT:
                    case FORWARD:
                        mTitle.setText(R.string.reply_reply);
                        break;

                    default:
                        mTitle.setText(R.string.send_reply);
                        break;
                }
            }
        }

        // Loads the avatar 2000 ms later on the UI Handler. The bitmap lands in shareBitmap
        // asynchronously and stays null until then.
        if (null != weibo)
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    loadFaceImage();
                }
            }, 2000);
    }

    private void loadFaceImage() {
        ImageLoader.getInstance().loadImage(weibo.face, new SimpleImageLoadingListener() {

            @Override
            public void onLoadingComplete(String arg0, View arg1, Bitmap bitmap) {
                shareBitmap = bitmap;
            }
        });
    }

    /**
     * In song mode this sends nothing. It only sets the need* flags on uploadSong: the WeChat and
     * QQ flags are cleared and then set from mThirdType when the icon is selected, and
     * songUploadListener reads them after the upload. In weibo mode it starts the QQ Weibo and
     * Sina shares at once. Any exception from either share is logged, and the send itself goes on.
     */
    private void sendMessageToThird() {
        if (songUpload) {
            if (tvQQ.isSelected() && qqOAuthUserInfo != null) {
                uploadSong.needWeibo = true;
                uploadSong.needTencentQQ = true;
            }
            if (tvQQWeiBo.isSelected() && qqWeiBoOAuthUserInfo != null) {
                uploadSong.needWeibo = true;
                uploadSong.needTencentWeibo = true;
            }
            if (tvSina.isSelected() && sinaOAuthUserInfo != null) {
                uploadSong.needWeibo = true;
                uploadSong.needSinaWeibo = true;
            }
            uploadSong.needWeixin = false;
            uploadSong.needWeixinFriends = false;
            uploadSong.needQQClient = false;
            // Only one client flag can be set, because mThirdType holds a single value. Other
            // platform types leave all three false.
            if (tvWeiXin.isSelected()) {
                switch (mThirdType) {

                    case WeChat:
                        uploadSong.needWeixin = true;
                        break;
                    case WeChatMoments:
                        uploadSong.needWeixinFriends = true;
                        break;
                    case QQ_QZONE:

                    case QQSSO:
                        uploadSong.needQQClient = true;
                        break;

                }
            }
        } else {
            try {
                String shareString = editSendMessage.getText().toString();
                if (tvQQWeiBo.isSelected() && qqWeiBoOAuthUserInfo != null) {
                    SnsService.doWeiboShareToQQWeibo(this, weibo, qqWeiBoOAuthUserInfo, shareString, qqWeiboListener, null);
                }
                if (tvSina.isSelected() && sinaOAuthUserInfo != null) {
                    SnsService.doWeiBoShareToSina(this, weibo, sinaOAuthUserInfo, shareString, null);
                }
            } catch (Exception e) {
                ULog.e(TAG, e.getMessage());
            }

        }
    }

    boolean canBack = false;
    /**
     * Raised when the QQ client share is launched. onResume then finishes instead of redrawing the
     * platform row.
     */
    boolean shareToThird = false;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.head_back:
                KShareUtil.hideSoftInputFromActivity(this);
                finish();
                break;
            // Selecting Sina with no cached credentials tries the stored ones. If those are
            // missing too, a login starts, and the icon is selected later by loginListener rather
            // than here. With credentials, the token is checked asynchronously, and the icon is
            // selected at once; it is deselected again if the check fails.
            case R.id.sendmessage_tv_sina:
                if (!tvSina.isSelected()) {
                    if (sinaOAuthUserInfo == null) {
                        sinaOAuthUserInfo = SnsService.getSinaAuthUserInfo(sinaOAuthUserInfo);
                        if (null == sinaOAuthUserInfo) {
                            doLogin(1);
                            return;
                        }
                    }
                    canUsedSinaToken(sinaOAuthUserInfo);
                    tvSina.setSelected(true);
                } else {
                    tvSina.setSelected(false);
                }
                break;

            case R.id.sendmessage_tv_qqweibo:
                if (!tvQQWeiBo.isSelected()) {
                    if (qqWeiBoOAuthUserInfo == null) {
                        qqWeiBoOAuthUserInfo = SnsService.getWeiBoQQAuthUserInfo(qqWeiBoOAuthUserInfo);
                        if (null == qqWeiBoOAuthUserInfo) {
                            doLogin(0);
                            return;
                        }
                    }
                    canUsedQQWeiboToken(qqWeiBoOAuthUserInfo);
                    tvQQWeiBo.setSelected(true);
                } else {
                    tvQQWeiBo.setSelected(false);
                }
                break;
            // This only toggles the icon. The platform actually used comes from mThirdType when
            // sending.
            case R.id.sendmessage_tv_weixin:
                if (tvWeiXin.isSelected()) {
                    tvWeiXin.setSelected(false);
                } else {
                    tvWeiXin.setSelected(true);
                }
                break;
            case R.id.btn_forward_at:
                UserList users = new UserList(UserListType.FRIENDS);
                users.mTitle = "我的好友";
                users.isStartForResult = true;
                // The chosen friend comes back in onActivityResult with result code 101.
                SimpleUserListActivity.launchActivityForResult(this, users);
                break;
            case R.id.btn_hot_huati:
                SimpleProgramListActivity.launchActivityForResult(this);
                break;
            // Order matters here. Anonymous users get the login prompt. Blank or whitespace-only
            // text is rejected. Only then is the trimmed content stored and sent.
            case R.id.head_right:

                KShareUtil.hideSoftInputFromActivity(this);
                if (Session.getCurrentAccount().isAnonymous()) {
                    KShareUtil.tipLoginDialog(SendMessageActivity.this);
                    break;
                }

                String content = editSendMessage.getText().toString().trim();

                if (TextUtils.isEmpty(content)) {
                    Toaster.showLongAtCenter(this, "内容不能为空");
                    break;
                }
                if (songUpload) {
                    uploadSong.r_content = content;
                    sendMessageToThird();
                    // With a visible upload, songUploadListener finishes the screen when the
                    // upload ends. Without one, the upload is started with no listener, and the
                    // screen closes at once.
                    if (uploadSong.isShowUploadLoading()) {
                        uploadSong.upload(songUploadListener);
                    } else {
                        uploadSong.upload(null);
                        finish();
                    }

                } else {
                    weibo.content = content;
                    if (weibo.weiboType == WeiBoType.WriteForward) {
                        sendMessageToThird();
                    }
                    // Skips the write when weibo.fcid is already in the saved list. If a
                    // third-party icon is selected in that case, the shares started above still go
                    // out, and the screen simply closes. If none is selected, the user is told not
                    // to forward the same song twice.
                    if (!sFcid.contains(weibo.fcid)) {
                        if (((CheckBox) findViewById(R.id.checkbox)).isChecked()) {
                            weibo.writeBoth();
                        } else {
                            weibo.WriteWeibo();
                        }
                    } else {
                        if (tvQQWeiBo.isSelected() || tvSina.isSelected()) {
                            finish();
                        } else {
                            Toaster.showLong(this, "亲~不要对同一首歌曲多次转发哦");
                        }
                    }
                }

                break;
        }
    }
    /**
     * Type 1 logs in to Sina and type 0 to QQ Weibo, matching the onClick cases and the arg1
     * values posted with SHOW_DIALOG. The result arrives through loginListener, which is set both
     * on the handler and on the current account.
     */
    private void doLogin(int type) {
        if (!dialog.isShowing()) {
            dialog.setTitle("加载中");
            dialog.show();
        }
        Account account = Session.getCurrentAccount();
        ThirdLoginHandler handler = new ThirdLoginHandler(this, account, loginListener, 100011);
        account.setListener(loginListener);
        handler.doLoginByThird(type);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        SnsService.onActivityResult(requestCode, resultCode, data, this);
        Account account = null;
        String text = null;
        switch (resultCode) {
            case 101:
                account = (Account) data.getExtras().getSerializable("account");
                text = ("@" + account.nickname + " ");
                int index = editSendMessage.getSelectionStart();
                editSendMessage.getText().insert(index, text);
                break;

            case 108: // 话题
                text = data.getExtras().getString("title");
                if (!TextUtils.isEmpty(text)) {
                    text = "#" + text + "#";
                    int pos = editSendMessage.getSelectionStart();
                    editSendMessage.getText().insert(pos, text);
                }
                break;
            default:
                break;
        }
    }

    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        needShared = isChecked;

    }
    /**
     * Created during field initialisation, so it is bound to the main looper. Every what-code
     * posted from SDK or network callbacks is handled here.
     */
    @SuppressLint("HandlerLeak")
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MESSAGE_HIDE_SOFT:
                    KShareUtil.hideSoftInputFromActivity(SendMessageActivity.this);
                    break;
                case TOAST_SHARE_SUCCESS:
                    if (msg.obj instanceof String)
                        Toaster.showLong(SendMessageActivity.this, (String) msg.obj);
                    break;
                case TOAST_SHARE_FAIL:
                    Toaster.showLong(SendMessageActivity.this, (String) msg.obj);
                    break;
                case SHOW_DIALOG:
                    showAlertListView((String) msg.obj, msg.arg1);
                    break;
                // A 1 in arg1 selects the ImageView in obj and a 0 deselects it. All three
                // credential caches are then refreshed, because a login can change any of them.
                case SELECT_TV:
                    ((ImageView) msg.obj).setSelected(msg.arg1 == 1 ? true : false);
                    qqOAuthUserInfo = SnsService.getQQAuthUserInfo(qqOAuthUserInfo);
                    qqWeiBoOAuthUserInfo = SnsService.getWeiBoQQAuthUserInfo(qqWeiBoOAuthUserInfo);
                    sinaOAuthUserInfo = SnsService.getSinaAuthUserInfo(sinaOAuthUserInfo);
                    break;
                case POST_COVER_IMG:
                    if (uploadSong.uploadCoverImg != null && weibo != null) {
                        weibo.uploadImg = uploadSong.uploadCoverImg;
                        weibo.postCoverImage();
                    }
                    break;
                default:
                    break;
            }
        };
    };

    /**
     * Treats getExpire_in as an absolute time in epoch seconds. It reports expiry when 172800
     * seconds (48 hours) or less remain, which includes times already past. Example: 100000
     * seconds left counts as expired, 200000 does not.
     */
    private boolean isExpired(OAuthUserInfo mOAuthUserInfo) {
        boolean isExpire = (mOAuthUserInfo.getExpire_in() - System.currentTimeMillis() / 1000) <= 172800;
        if (isExpire) {
            ULog.d(TAG, "Expire_in = " + (mOAuthUserInfo.getExpire_in() - System.currentTimeMillis() / 1000));
        }
        return isExpire;
    }

    /**
     * Limits the whole field to MAX_EN width units, where a Chinese character counts as 2 and
     * anything else as 1. It also shows the remaining count in Chinese characters. Example: the
     * field holds "ab你" (3+1=4) and "好" is typed (1+1=2), so 6 ≤ 280, and the tip shows (280-6)/2
     * = 137.
     */
    private class NameLengthFilter implements InputFilter {
        int MAX_EN;

        public NameLengthFilter(int mAX_EN) {
            this.MAX_EN = mAX_EN;
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

            int destCount = dest.toString().length() + StringUtil.getChineseCount(dest.toString());
            int sourceCount = source.toString().length() + StringUtil.getChineseCount(source.toString());

            // Rejects the entire insertion rather than truncating it, so a paste that would pass
            // the limit inserts nothing.
            if (destCount + sourceCount > MAX_EN) {
                Toaster.showLong(SendMessageActivity.this, "输入字数达到上限140个");
                return "";
            } else {
                ULog.d(TAG, "filter" + (MAX_EN - (destCount + sourceCount)) / 2);
                tvTips.setText("剩余" + (MAX_EN - (destCount + sourceCount)) / 2 + "字");
                return source;
            }
        }

    }

    /**
     * Builds and sends a Message with the given what, arg1 and obj. Background callbacks use this
     * to reach the main-thread Handler.
     */
    private void handleMessage(int type, int arg1, Object obj) {
        Message message = handler.obtainMessage();
        message.what = type;
        message.arg1 = arg1;
        message.obj = obj;
        handler.sendMessage(message);
    }

    /**
     * Adds weibo.fcid to the "forward" preference and to sFcid. Example: with sFcids "a,b" the
     * saved string becomes "a,b,c"; with an empty list it becomes just "c".
     */
    private void saveForwardId() {
        if (sFcid != null) {
            if (sFcid.size() == 0) {
                PreferencesUtils.savePrefString(this, "forward", weibo.fcid);
            } else {
                PreferencesUtils.savePrefString(this, "forward", sFcids + "," + weibo.fcid);
            }
            sFcid.add(weibo.fcid);
        }
    }
    private String getLocalLikeId(Context context) {
        return PreferencesUtils.loadPrefString(context, "forward", "");
    }
    /**
     * Splits the saved string on commas. An empty string gives an empty list, not [""].
     */
    private List<String> getfcId(String sFcids) {
        List<String> list = new ArrayList<String>();
        if (!"".equals(sFcids)) {
            list.addAll(Arrays.asList(sFcids.split(",")));
        }
        return list;
    }

    /**
     * Follows a song upload. The first start shows a non-cancelable progress dialog. When the
     * upload finishes, the resulting WeiBo becomes weibo, shares go to WeChat or the QQ client as
     * the flags set in sendMessageToThird ask, and the screen closes. Failure and cancel only
     * close the dialogs, and cancel also shows a toast.
     */
    RequestObj.RequestListener songUploadListener = new RequestObj.RequestListener() {

        @Override
        public void onRequesting(RequestObj rObj) {
            if (null != mSongUploadProgress) {
                mSongUploadProgress.setProgress(rObj.progress);
            }
        }

        @Override
        public void onRequestStarted(RequestObj rObj) {
            if (!dialog.isShowing()) {
                dialog.setTitle("发送中");
                dialog.show();
            }
            // Created at most once per upload. comendLoading sets it back to null, so a later
            // upload gets a new dialog.
            if (mSongUploadProgress == null) {
                mSongUploadProgress = new SongProgressLoadingDialog(SendMessageActivity.this);
                mSongUploadProgress.setCancelable(false);

                mSongUploadProgress.setOnCancelListener(new OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (uploadSong != null) {
                            uploadSong.pauseLoad();
                        }
                    }
                });
                mSongUploadProgress.setProgress(uploadSong.progress);
                mSongUploadProgress.show();
            }

        }

        @Override
        public void onRequestFinished(RequestObj rObj) {

            comendLoading();
            Song song = (Song) rObj;
            weibo = song.mWeiBo;
            weibo.uid = Session.getCurrentAccount().uid;

            // needWeixin shares with scene 0 and needWeixinFriends with scene 1. If both were set,
            // both shares would be sent.
            if (song.needWeixin) {
                SnsService.doShareWeiboToWeiXin(SendMessageActivity.this, weibo, api, null, 0, null);
            }
            if (song.needWeixinFriends) {
                SnsService.doShareWeiboToWeiXin(SendMessageActivity.this, weibo, api, null, 1, null);
            }
            // The QQ client share opens another app, so the screen stays open here, and onResume
            // finishes it on return.
            if (song.needQQClient) {
                SnsService.doShareWeiboToQQSso(weibo, SendMessageActivity.this, 100001);
                shareToThird = true;
            }
            if (!shareToThird)
                finish();
        }

        @Override
        public void onRequestFailed(RequestObj rObj) {

            comendLoading();
        }

        @Override
        public void onRequestCancel(RequestObj rObj) {
            comendLoading();
            if (null != SendMessageActivity.this && !SendMessageActivity.this.isFinishing()) {
                Toaster.showLongAtCenter(SendMessageActivity.this, getString(R.string.send_song_faile));
            }
        }

        // Does nothing once the activity is finishing. It dismisses both dialogs and clears
        // mSongUploadProgress.
        private void comendLoading() {
            if (null != SendMessageActivity.this && !SendMessageActivity.this.isFinishing()) {
                if (dialog != null)
                    dialog.dismiss();
                if (mSongUploadProgress != null) {
                    mSongUploadProgress.dismiss();
                    mSongUploadProgress = null;
                }
            }
        }
    };

    SongProgressLoadingDialog mSongUploadProgress = null;
    /**
     * Reports writes made through weibo. Success records a local mark: "r_"+tid set to true for a
     * comment, or the fcid for a forward or post. While needShared is false it also adds one to
     * the local counter string and finishes. Example: forwards "5" becomes "6".
     */
    RequestObj.RequestListener listener = new RequestObj.RequestListener() {

        @Override
        public void onRequesting(RequestObj rObj) {

        }

        @Override
        public void onRequestStarted(RequestObj rObj) {
            if (!dialog.isShowing()) {
                dialog.setTitle("发送中");
                dialog.show();
            }
        }

        @Override
        public void onRequestFinished(RequestObj rObj) {
            KShareUtil.dismissAlerDialog(dialog);
            if (weibo.weiboType == WeiBoType.WriteComment) {
                if (null != weibo && !TextUtils.isEmpty(weibo.tid))
                    PreferencesUtils.savePrefBoolean(SendMessageActivity.this, "r_" + weibo.tid, true);
                Toaster.showLong(SendMessageActivity.this, "评论成功");
            } else {
                saveForwardId();
                Toaster.showLong(SendMessageActivity.this, "发布到爱唱成功");
            }
            if (!needShared) {
                switch (weibo.weiboType) {
                    case WriteForward:
                        weibo.forwards = Integer.valueOf(weibo.forwards) + 1 + "";
                        break;
                    case WriteComment:
                        weibo.replys = Integer.valueOf(weibo.replys) + 1 + "";
                        break;
                    default:
                        break;

                }
                SendMessageActivity.this.finish();
            }
        }

        @Override
        public void onRequestFailed(RequestObj rObj) {
            KShareUtil.dismissAlerDialog(dialog);
            if (weibo.weiboType == WeiBoType.WriteComment) {
                Toaster.showLong(SendMessageActivity.this, "评论失败：" + ContextError.getErrorString(rObj.getErrno(), rObj.getErrObj()));
            } else {
                Toaster.showLong(SendMessageActivity.this, "发布到爱唱失败：" + ContextError.getErrorString(rObj.getErrno(), rObj.getErrObj()));
            }
        }

        @Override
        public void onRequestCancel(RequestObj rObj) {

        }
    };

    /**
     * Reports the QQ Weibo share that sendMessageToThird starts, by posting a toast message for
     * each outcome.
     */
    private SimpleRequestListener qqWeiboListener = new SimpleRequestListener() {
        @Override
        public void onRequestFinished(RequestObj rObj) {
            handleMessage(TOAST_SHARE_SUCCESS, 0, "分享到腾讯微博成功");
        }

        @Override
        public void onRequestFailed(RequestObj rObj) {
            handleMessage(TOAST_SHARE_SUCCESS, 0, "分享到腾讯微博失败,请重新用腾讯微博登录！");
        }
    };

    /**
     * Sina SDK success callback for the share. It stores true in "sina_last_share_result"; onError
     * stores false.
     */
    @Override
    public void onComplete(String arg0) {
        MobclickAgent.onEvent(this, "sharetosina _success");
        handleMessage(TOAST_SHARE_SUCCESS, 0, "成功分享到新浪微博");
        PreferencesUtils.savePrefBoolean(KShareApplication.getInstance(), "sina_last_share_result", true);
    }

    @Override
    public void onError(WeiboException arg0) {
        MobclickAgent.onEvent(this, "sharetosina _error", arg0.getMessage() + weibo.getCoverImageData() + weibo.getFullName());
        handleMessage(TOAST_SHARE_FAIL, 0, "分享到新浪微博失败");
        PreferencesUtils.savePrefBoolean(KShareApplication.getInstance(), "sina_last_share_result", false);
    }

    @Override
    public void onIOException(IOException arg0) {
        ULog.d(TAG, arg0.getMessage());
    }
    /**
     * The remote check runs only when the SDK says the authorization has expired, when isExpired
     * reports two days or less left, or when "qqweibo_last_share_result" (default true) holds
     * false. A response whose ret is 3 or 36 to 38 deselects the icon and offers re-authorization
     * with type 0.
     */
    public void canUsedQQWeiboToken(OAuthUserInfo qqWeiboOAuthUserInfo) {
        boolean lastRequestResult = PreferencesUtils.loadPrefBoolean(this, "qqweibo_last_share_result", true);
        UserAPI userAPI = new UserAPI(new AccountModel(qqWeiboOAuthUserInfo.getToken()));
        if (userAPI.isAuthorizeExpired(this) || isExpired(qqWeiboOAuthUserInfo) || !lastRequestResult) {
            userAPI.getUserInfo(this, "json", new HttpCallback() {
                @Override
                public void onResult(Object object) {
                    ModelResult result = (ModelResult) object;
                    if (null != result && result.isSuccess()) {
                        JSONObject json = (JSONObject) result.getObj();
                        int ret = (Integer) json.opt("ret");
                        if ((36 <= ret && ret <= 38) || ret == 3) {
                            KShareUtil.hideSoftInputFromActivity(SendMessageActivity.this);
                            handleMessage(SELECT_TV, 0, tvQQWeiBo);
                            handleMessage(SHOW_DIALOG, 0, getString(R.string.alert_authorization_qq_weibo_title));
                            MobclickAgent.onEvent(SendMessageActivity.this, "qqweibo_request_to_authorize", json.optString("msg"));
                        }
                    }
                }
            }, null, 4);
        }
    }

    /**
     * Queries the uid on every selection. onError parses the JSON that follows the exception class
     * prefix in its text. An error_code from 21314 to 21327, or 21332, deselects Sina and offers
     * re-authorization with type 1.
     */
    public void canUsedSinaToken(OAuthUserInfo sinaOAuthUserInfo) {
        Oauth2AccessToken accessToken = new Oauth2AccessToken(sinaOAuthUserInfo.token, String.valueOf(sinaOAuthUserInfo.expire_in));
        AccountAPI accountAPI = new AccountAPI(accessToken);
        accountAPI.getUid(new RequestListener() {

            @Override
            public void onIOException(IOException arg0) {
                ULog.d(TAG, "canUsedSinaToken onIOException" + arg0.toString());
            }

            @Override
            public void onError(WeiboException arg0) {
                ULog.d(TAG, "canUsedSinaToken onError" + arg0.toString());
                // {"request":"/2/account/get_uid.json","error_code":"21332","error":"access token expired"}
                try {
                    int error_code = new JSONObject(arg0.toString().substring("com.weibo.sdk.android.WeiboException:".length())).optInt("error_code");
                    if ((error_code <= 21327 && error_code >= 21314) || error_code == 21332) {
                        // token rejected: deselect Sina and ask the user to authorize again
                        KShareUtil.hideSoftInputFromActivity(SendMessageActivity.this);
                        handleMessage(SELECT_TV, 0, tvSina);
                        handleMessage(SHOW_DIALOG, 1, getString(R.string.alert_authorization_sina_title));
                        MobclickAgent.onEvent(SendMessageActivity.this, "sina_request_to_authorize", arg0.getMessage());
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
     * Runs on the UI thread. type goes to doLogin when the alert reports button id 102, so it must
     * be 1 for Sina or 0 for QQ Weibo.
     */
    public void showAlertListView(final String msg, final int type) {
        KShareUtil.hideSoftInputFromActivity(this);
        this.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                MMAlert.showMyAlertDialog(SendMessageActivity.this, getString(R.string.alert_authorization_title), msg, R.string.alert_authorization_btn,
                        R.string.cancel, new OnAlertSelectId() {

                            @Override
                            public void onClick(int whichButton) {
                                switch (whichButton) {
                                    case 102:
                                        doLogin(type);
                                        break;
                                }
                            }
                        });
            }
        });
    }

}
