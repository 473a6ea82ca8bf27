package com.garretra.kshare;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import cn.symetix.gallavia.ui.BaseFragmentActivity;

import com.garretra.kshare.fragments.SettingFragment;
import com.garretra.kshare.utils.KShareUtil;

/**
 * Hosts SettingFragment in a full-screen FrameLayout built in code, not from a layout resource.
 */
public class SettingActivity extends BaseFragmentActivity {
	private int SETTING_ID = 1;

	public static void launch(Activity c) {
		Intent intent = new Intent(c, SettingActivity.class);
		c.startActivity(intent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FrameLayout frame = new FrameLayout(this);
		// The container id must match the one passed to KShareUtil.push so the fragment is
		// placed in this frame.
		frame.setId(SETTING_ID);
		setContentView(frame, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		// Adds the fragment only on first creation; after recreation the fragment manager restores
		// it into the frame, so adding it again would stack a duplicate.
		if (savedInstanceState == null) {
			SettingFragment sf_new = new SettingFragment();
			KShareUtil.push(this, sf_new, SETTING_ID);
		}
	}
}
