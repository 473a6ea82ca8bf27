/*
 * Opens a screen that hosts the gift-sending fragment for a given account. launch passes the
 * account as a serializable extra. onCreate reads it back, copies its profile fields into a room
 * User and pushes the fragment into the hot_frag container.
 */
package cn.symetix.gallavia.player;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import cn.symetix.gallavia.room.RoomGiftSendFragment;
import cn.symetix.gallavia.room.message.User;
import cn.symetix.gallavia.ui.BaseFragmentActivity;
import cn.symetix.gonghui.R;

import com.garretra.kshare.requestobjs.Account;
import com.garretra.kshare.utils.KShareUtil;

public class GiftSendActivity extends BaseFragmentActivity {

	public static void launch(Context c, Account account){
		// A null account starts nothing, so the caller gets neither a screen nor an error.
		if (account != null) {
			Intent intent = new Intent(c, GiftSendActivity.class);
			intent.putExtra("account", account);
			c.startActivity(intent);
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_hot);
		Intent intent = getIntent();
		Account account = (Account)intent.getSerializableExtra("account");
		User user = new User();
		// Without an account extra no fragment is pushed and the layout stays empty.
		if (account != null) {
			user.mUid = account.uid;
			user.mNickname = account.nickname;
			user.setFullName(account.getFullName());
			user.mGender = account.gender;
			user.mFace = account.face;
			user.signature = account.signature;
			RoomGiftSendFragment hf_new = new RoomGiftSendFragment(user, true, null);
			hf_new.isFinishActivity = true;
			KShareUtil.push(this, hf_new, R.id.hot_frag);
		}
	}
	
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }
}
