/*
 * Shows an image verification code fetched from the server, sends the code the user types, and on
 * success completes the login. One Validate object makes both requests, and mValidateListener
 * tells them apart by getAPIKey. On a token it stores the session account, tells the bound
 * MessageCenter service to change user, and sends new users on to the profile editor. Back or the
 * header back button asks for confirmation, then deletes the session account and closes. The views
 * must exist before the first request, and the service is bound in onCreate and unbound in
 * onDestroy.
 */
package cn.symetix.gallavia.ui;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.symetix.gallavia.messagecenter.MessageCenter;
import cn.symetix.gallavia.zone.EditProfileActivity;
import cn.symetix.gonghui.R;

import com.garretra.kshare.Session;
import com.garretra.kshare.dialog.MyDialogFragment;
import com.garretra.kshare.http.ContextError;
import com.garretra.kshare.requestobjs.Account;
import com.garretra.kshare.requestobjs.RequestObj;
import com.garretra.kshare.requestobjs.SimpleRequestListener;
import com.garretra.kshare.requestobjs.Validate;
import com.garretra.kshare.utils.KShareUtil;
import com.garretra.kshare.utils.ToastUtils;

import eu.inmite.android.lib.dialogs.ISimpleDialogListener;

public class VerificationCodeActivity extends BaseFragmentActivity implements View.OnClickListener{

    private EditText mValidCodeEdit ;
    private ImageView mValidCode;
    private String title = null;
    /**
     * Shared by all instances: launch sets it before starting the activity, so further launch
     * calls do nothing until onDestroy clears it.
     */
    public static boolean isShow = false;

    private Account currentAccount;

    public static void launch(Context c){
        launch(c, false);
    }

    /**
     * new_flag adds FLAG_ACTIVITY_NEW_TASK, which Android needs when c is not an Activity context.
     */
    public static void launch(Context c, boolean new_flag) {
        if (!isShow) {
            isShow = true;
            Intent intent = new Intent(c, VerificationCodeActivity.class);
            if (new_flag) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            c.startActivity(intent);
        }
    }

    /**
     * The account extra is read back in initData as currentAccount; the other overloads leave
     * currentAccount null, so the new-user branch never runs for them.
     */
    public static void launch(Context c, Account account) {
        if (!isShow) {
            isShow = true;
            Intent intent = new Intent(c, VerificationCodeActivity.class);
            intent.putExtra("account", account);
            c.startActivity(intent);
        }
    }

    @Override
    public void onDestroy() {
        unbindService(mServiceConnection);
        super.onDestroy();
        isShow = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_verification_code);

        // initView runs before initData because the validate listener's showValidCode writes to
        // mValidCodeEdit and mValidCode.
        initView();
        initData();
        // The binder arrives asynchronously in onServiceConnected, so mMessageCenterBinder can
        // still be null when validation succeeds, hence the null check there.
        bindService(new Intent(this, MessageCenter.class), mServiceConnection, BIND_AUTO_CREATE);
    }

    private MessageCenter.MessageCenterBinder mMessageCenterBinder;
    private ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mMessageCenterBinder = (MessageCenter.MessageCenterBinder) service;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mMessageCenterBinder = null;
        }
    };

    private Validate mValidate;
    private void initData() {
        mValidate = new Validate();
        mValidate.setListener(mValidateListener);
        // Requests the first code image; the reply reaches showValidCode through the
        // APIKey_GetValidCode case.
        mValidate.getValidCode();
        currentAccount = (Account) getIntent().getSerializableExtra("account");
    }

    private SimpleRequestListener mValidateListener = new SimpleRequestListener() {
        
        @Override
        public void onRequestFinished(RequestObj rObj) {
            super.onRequestFinished(rObj);
            if(rObj instanceof Validate){
                Validate validate = (Validate) rObj;
                switch (validate.getAPIKey()) {
                case APIKey_GetValidCode:
                    // handle validate code
                    showValidCode(validate.mImage);
                    break;
                case APIKey_ValidDate:
                    // A finished validation with an empty token does nothing: no toast, and the
                    // screen stays open.
                    if(!TextUtils.isEmpty(validate.mToken)){
                        // save account info to acount db
                        ToastUtils.show(VerificationCodeActivity.this, "登录成功");
                        // The token goes onto the session's current account, not currentAccount;
                        // currentAccount only supplies the OAuth profile fields copied below.
                        Account account = Session.getCurrentAccount();
                        account.mToken = validate.mToken;
                        Session.getSharedSession().addAccount(account, true);
                        if(mMessageCenterBinder != null)
                            mMessageCenterBinder.ChangeUser();

                        // Only isNewUser == 1 opens the profile editor; finish() runs either way,
                        // so the editor replaces this screen.
                        if(currentAccount != null && currentAccount.isNewUser == 1)
                        {
                            if(currentAccount.mOAuthUserInfo != null){
                                account.gender = currentAccount.mOAuthUserInfo.getGender();
                                // The face URL is overwritten only when non-empty, while gender
                                // and city are copied even if empty.
                                if(!TextUtils.isEmpty(currentAccount.mOAuthUserInfo.getFace_url())){
                                    account.face = currentAccount.mOAuthUserInfo.getFace_url();
                                }
                                account.city = currentAccount.mOAuthUserInfo.location;
                                account.isNewUser = currentAccount.isNewUser;
                            }

                            EditProfileActivity.launch(VerificationCodeActivity.this, account, getString(R.string.editprofile_user), 
                                    getString(R.string.editprofile_start));
                        }
                        finish();
                    }
                    break;
                }
            }
        }
        
        @Override
        public void onRequestFailed(RequestObj rObj) {
            super.onRequestFailed(rObj);
            if(rObj instanceof Validate){
                Validate validate = (Validate) rObj;
                switch (validate.getAPIKey()) {
                case APIKey_GetValidCode:
                    break;
                case APIKey_ValidDate:
                    // A failed validation shows the image carried by the failed response, or a
                    // blank one if it has none, and clears the input; a failed image fetch keeps
                    // the current image. Both show the error toast below.
                    showValidCode(validate.mImage);
                    break;
                }
                ToastUtils.show(VerificationCodeActivity.this,
                        ContextError.getErrorString(validate.getErrno(), validate.getErrObj()));
            }
        }
    };
    
    private void showValidCode(String imgData) {
        // Each new image clears the typed code, so an old answer is never sent against a new
        // image.
        mValidCodeEdit.setText("");
        if(TextUtils.isEmpty(imgData)){
            mValidCode.setImageBitmap(null);
        }else{
            // Flag 0 is Base64.DEFAULT; if the bytes are not a decodable image, decodeByteArray
            // gives null and the view shows nothing.
            byte[] imgs = Base64.decode(imgData, 0);
            Bitmap bitmap = BitmapFactory.decodeByteArray(imgs, 0, imgs.length);
            mValidCode.setImageBitmap(bitmap);
        }
    }

    protected void initView() {
        initHeadView();
        mValidCode = (ImageView) findViewById(R.id.validcode_img);
        mValidCode.setOnClickListener(this);
        mValidCodeEdit = (EditText) findViewById(R.id.validcode_edit);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    public void initHeadView() {
        findViewById(R.id.head_back).setOnClickListener(this);

        ((TextView) findViewById(R.id.head_title)).setText(title);
        Button btn = (Button) findViewById(R.id.head_right);
        btn.setVisibility(View.VISIBLE);
        btn.setText(R.string.send);
        findViewById(R.id.head_right).setOnClickListener(this);
    }

    private void doValidDate() {
        KShareUtil.hideSoftInputFromActivity(this);
        String inputCode = mValidCodeEdit.getText().toString().trim();
        // Blank or whitespace-only input sends no request and shows no message.
        if(!TextUtils.isEmpty(inputCode)){
            mValidate.mCode = inputCode;
            mValidate.doValidate();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        case R.id.head_back:
            backAffirm();
            break;
        case R.id.validcode_img:
            // Clears the image and input first, then requests a fresh code.
            showValidCode(null);
            mValidate.getValidCode();
            break;
        case R.id.head_right:
            doValidDate();
            break;
        }
    }
    @Override
    public void onBackPressed() {
        // Back goes through the confirmation dialog instead of closing directly.
        backAffirm();
    }
    private void backAffirm(){
        KShareUtil.hideSoftInputFromActivity(this);
        MyDialogFragment dialog = (MyDialogFragment) MyDialogFragment.createBuilder(VerificationCodeActivity.this, getSupportFragmentManager())
        .setTitle("退出").setMessage(R.string.verfication_code_exit_tip)
        .setNegativeButtonText(R.string.cancel)
        .setPositiveButtonText(R.string.ok)
        .show();
        dialog.setISimpleDialogListener(new ISimpleDialogListener() {
            
            @Override
            public void onPositiveButtonClicked(int requestCode) {
                // Confirming drops the session account before closing; cancelling only dismisses
                // the dialog.
                Session.getSharedSession().deleteAccount();
                finish();
            }
            
            @Override
            public void onNegativeButtonClicked(int requestCode) {
            }
        });
    }
}
