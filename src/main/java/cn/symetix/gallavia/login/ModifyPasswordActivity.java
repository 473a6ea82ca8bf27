/*
 * Lets a signed-in user change their password. The user types the old password, then the new one
 * twice, and the header's confirm button checks the three fields before passing MD5 hashes to the
 * current Account to send. The Account reports back through requestListener, which either shows a
 * success toast and closes the screen or shows the error text for the error number. Leaving the
 * screen, from the header back button or the system back key, always goes through a confirmation
 * dialog instead of closing at once.
 */
package cn.symetix.gallavia.login;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import cn.symetix.gallavia.ui.BaseFragmentActivity;
import cn.symetix.gallavia.utils.TextUtil;
import cn.symetix.gonghui.R;

import com.garretra.kshare.Session;
import com.garretra.kshare.dialog.MyDialogFragment;
import com.garretra.kshare.http.ContextError;
import com.garretra.kshare.requestobjs.Account;
import com.garretra.kshare.requestobjs.RequestObj;
import com.garretra.kshare.requestobjs.SimpleRequestListener;
import com.garretra.kshare.utils.KShareUtil;
import com.garretra.kshare.utils.MD5;
import com.garretra.kshare.utils.ToastUtils;
import com.garretra.kshare.utils.Toaster;

import eu.inmite.android.lib.dialogs.ISimpleDialogListener;

import org.json.JSONException;
import org.json.JSONObject;

public class ModifyPasswordActivity extends BaseFragmentActivity implements
		View.OnClickListener {
	private EditText password_edit;
	private EditText password_edit_again;
	/**
	 * Attached to both new-password fields. Only the last character is checked, so typing "abc"
	 * and then a character missing from TextUtil.editAbleString removes just that character and
	 * shows a warning. The deletion fires afterTextChanged again, and that pass then checks the
	 * new last character.
	 */
	TextWatcher mTextWatcher = new TextWatcher() {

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
			if (s.length() > 0) {
				int pos = s.length() - 1;
				char c = s.charAt(pos);
				/* 输入的字符不在允许的字符集内时将其删除 */
				if (TextUtil.editAbleString.indexOf(c) == -1) {
					s.delete(pos, pos + 1);
					Toaster.showLong(ModifyPasswordActivity.this,
							"密码不能有非法的特殊字符");
				}

			}
		}
	};

	public String phone = "";

	public String opentoken = "";

	/**
	 * Receives the result of the request sent by modifyPassword. Only the password-change API key
	 * leads to the success toast and finish(), and nothing happens once the activity is already
	 * finishing.
	 */
	private SimpleRequestListener requestListener = new SimpleRequestListener() {

		@Override
		public void onRequestFinished(RequestObj rObj) {
			if (!isFinishing()) {
				switch (rObj.getAPIKey()) {
				case APIKey_Modify_PassWord:
					Toaster.showLong(ModifyPasswordActivity.this, "密码更改成功");
					finish();
					break;
				default:
					break;
				}
			}
		};

		// Any failure is shown whatever its API key, with the error number and error object turned
		// into a readable message by ContextError.
		@Override
		public void onRequestFailed(RequestObj rObj) {
			Toaster.showLong(ModifyPasswordActivity.this,
					ContextError.getErrorString(rObj.getErrno(),
							rObj.getErrObj()));
		};

	};

	/**
	 * Starts the screen with no extras, since nothing is read from the intent.
	 */
	public static void launch(Context c) {
		Intent intent = new Intent(c, ModifyPasswordActivity.class);
		c.startActivity(intent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_modify_password);
		initView();
		initData();
	}

	/**
	 * The header's right button is made visible and turned into the confirm action. The character
	 * filter is attached only to the two new-password fields, not to the old-password field.
	 */
	protected void initView() {
		findViewById(R.id.head_back).setOnClickListener(this);
		((TextView) findViewById(R.id.head_title)).setText(R.string.password_setting_title);
			
		Button button = (Button) findViewById(R.id.head_right);
		button.setVisibility(View.VISIBLE);
		button.setText(R.string.ok);
		button.setOnClickListener(this);
		
		password_edit = (EditText) findViewById(R.id.password_edit);
		password_edit.addTextChangedListener(mTextWatcher);
		password_edit_again = (EditText) findViewById(R.id.password_edit_again);
		password_edit_again.addTextChangedListener(mTextWatcher);
		findViewById(R.id.show_password).setOnClickListener(this);

	}

	private void initData() {

	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.show_password:
			// The cast relies on show_password being a CheckBox in this layout. Its checked state
			// decides whether both new-password fields show plain text.
			if (((CheckBox) view).isChecked()) {
				password_edit
						.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
				password_edit_again
						.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
			} else {
				password_edit
						.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD
								| InputType.TYPE_CLASS_TEXT);
				password_edit_again
						.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD
								| InputType.TYPE_CLASS_TEXT);
			}
			break;
		case R.id.head_back:
			backAffirm();
			break;
		case R.id.head_right:
			modifyPassword();
			break;
		default:
			break;
		}
	}

	/**
	 * 密码修改
	 */
	public void modifyPassword() {
		// All three values are read fresh from the views and trimmed. The checks run in order: old
		// password empty, new password empty, confirmation empty, any of the three shorter than 6
		// characters, then new and confirmation not matching. The first failing check shows its
		// message and nothing is sent. For example, an old password "12345" with "abcdef" typed
		// twice fails the length check.
		String passwordOldStr = ((EditText) findViewById(R.id.password_old_edit)).getText().toString().trim();
		String passwordStr = ((EditText) findViewById(R.id.password_edit)).getText().toString().trim();
		String passwordAgainStr = ((EditText) findViewById(R.id.password_edit_again)).getText().toString().trim();
		if(TextUtils.isEmpty(passwordOldStr)){
			ToastUtils.show(this, R.string.password_edit_hint);
		}else if(TextUtils.isEmpty(passwordStr)){
			ToastUtils.show(this, R.string.password_edit_hint);
		}else if(TextUtils.isEmpty(passwordAgainStr)){
			ToastUtils.show(this, R.string.password_edit_again_hint);
		}else{
			if(passwordOldStr.length()<6||passwordStr.length()<6||passwordAgainStr.length()<6){
				ToastUtils.show(this, R.string.password_no_allow_tip);
			}else if(!passwordStr.equals(passwordAgainStr)){
				ToastUtils.show(this, R.string.password_error_tip);
			}else{
				// The request goes through the shared current Account, and its listener is
				// replaced so the callbacks land in this screen. opentoken carries a JSON with the
				// MD5 of the new password and the account's phone, and the old password is passed
				// only as its MD5. Both fields must be set before modifyPassword() is called.
				Account account = Session.getCurrentAccount();
				account.setListener(requestListener);
				JSONObject json = new JSONObject();
				try {
					json.put("token", MD5.md5sum(passwordStr));
					json.put("phone", account.phone);
					account.opentoken = json.toString();
					account.editOldPasswordMd5 = MD5.md5sum(passwordOldStr);
					account.modifyPassword();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public void onBackPressed() {
		backAffirm();
	}
	
	/**
	 * Hides the soft keyboard, then shows a confirm dialog. Only the positive button finishes the
	 * activity; the negative button leaves the user on the screen.
	 */
	private void backAffirm(){
		KShareUtil.hideSoftInputFromActivity(this);
		
		MyDialogFragment dialog = (MyDialogFragment) MyDialogFragment.createBuilder(this, getSupportFragmentManager())
				.setTitle("退出")
				.setMessage(R.string.verfication_code_exit_tip)  
	            .setNegativeButtonText(R.string.cancel)
	            .setPositiveButtonText(R.string.ok)
	            .show();
		dialog.setISimpleDialogListener(new ISimpleDialogListener(){

			@Override
			public void onPositiveButtonClicked(int requestCode) {
				finish();
			}

			@Override
			public void onNegativeButtonClicked(int requestCode) {
			}
			
		});
	}
}
