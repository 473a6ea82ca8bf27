/*
 * Opens a user's zone page. launch puts the account into the Intent, and onCreate reads it back,
 * settles its uid and pushes either the own-zone fragment or the other-user fragment into a frame
 * built in code. Activity results are passed on to that fragment.
 */
package cn.symetix.gallavia.zone;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import cn.symetix.gallavia.ui.BaseFragmentActivity;
import cn.symetix.gallavia.utils.URLUtils;

import com.garretra.kshare.Session;
import com.garretra.kshare.requestobjs.Account;
import com.garretra.kshare.utils.KShareUtil;
import com.garretra.kshare.utils.ULog;

import java.util.Map;

public class ZoneActivity extends BaseFragmentActivity {

	public static final String TAG = ZoneActivity.class.getName();

	/**
	 * Id given to the FrameLayout built in code, so KShareUtil.push can place the fragment inside
	 * it.
	 */
	private static final int CONTENT_ID = 1;

	private BaseZoneFragment fra;

	public static void launch(Context c, Account account) {
		if (account != null) {
			// very large album lists are dropped from the copy passed in the intent
			if( account.albums.size() > 800 ){
				Account tmp = null;
				try {
					tmp = (Account)account.clone();
					if(tmp != null)
						tmp.albums.clear();
				} catch (CloneNotSupportedException e) {
					e.printStackTrace();
				}
				// If cloning throws, account becomes null and the check below skips the launch.
				account = tmp;
			}
		}
		
		if(account != null){
			final Intent intent = new Intent(c, ZoneActivity.class);
			ULog.d(TAG, "launch");
			intent.putExtra("account", account);
			c.startActivity(intent);
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate so the value is already in place while the base onCreate runs.
		isRegisterUpdateUIReceiver = false;
		super.onCreate(savedInstanceState);
		final FrameLayout frame = new FrameLayout(this);
		frame.setId(CONTENT_ID);
		setContentView(frame, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));
		// On recreation the fragment manager restores the pushed fragment into the frame, so a
		// second one is not added. In that case fra stays null and results are not forwarded.
		if (savedInstanceState == null) {
			Account account = (Account)getIntent().getExtras().getSerializable("account");
			// For an InfoItem account the uid comes from the uid query parameter of item.url; for
			// example a url ending in ?uid=123 sets uid to "123", while a missing or empty
			// parameter keeps the existing uid.
			if( account.mType == Account.AccountType.InfoItem ){
				if( account.item != null && account.item.url != null ){
					Map<String, String> urlParams = URLUtils.URLRequest(account.item.url);
					String uid = urlParams.get("uid");
					if( !TextUtils.isEmpty(uid) ){
						account.uid = uid;
					}
				}
				
			}
			// A case-insensitive match with the session account's uid chooses the own-zone
			// fragment; any other uid gets ZoneFragment.
			if (Session.getCurrentAccount().uid.equalsIgnoreCase(account.uid))
				fra = new MyZoneFragment();
			else
				fra = new ZoneFragment();
			KShareUtil.push(this, fra, CONTENT_ID);
		}
	}
	
	@Override 
	protected void onActivityResult(int requestCode, int resultCode, Intent data) { 
	    super.onActivityResult(requestCode, resultCode, data);
	    if(fra != null) fra.onActivityResult(requestCode,resultCode,data);
	}
}
