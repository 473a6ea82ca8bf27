/*
 * On every resume, shows the login prompt and makes a tap on it open LoginByThirdActivity when the
 * session account is anonymous, and hides it otherwise.
 */
package cn.symetix.gallavia.main;

import android.annotation.SuppressLint;
import android.support.v4.app.Fragment;
import android.view.View;

import cn.symetix.gallavia.login.LoginByThirdActivity;

import com.garretra.kshare.Session;

@SuppressLint("InflateParams")
public class BaseCheckLoginFragment extends Fragment {
	
	/**
	 * Subclasses must assign this before onResume runs.
	 */
	public View tv_no_login;
	
	@Override
	public void onResume() {
		super.onResume();
		if (Session.getCurrentAccount().isAnonymous()) {
			tv_no_login.setVisibility(View.VISIBLE);
			tv_no_login.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					LoginByThirdActivity.launch(getActivity());
				}
			});
		} else {
			tv_no_login.setVisibility(View.GONE);
		}
	}
}
