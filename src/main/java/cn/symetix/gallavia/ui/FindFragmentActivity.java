package cn.symetix.gallavia.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.garretra.kshare.utils.KShareUtil;

public class FindFragmentActivity extends BaseFragmentActivity{
	/**
	 * Fixed id for the container frame, which the fragment is pushed into.
	 */
	private int id = 1184001;
	public static void launch(Context context) {
		Intent intent = new Intent(context, FindFragmentActivity.class);
		context.startActivity(intent);
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FrameLayout frame = new FrameLayout(this);
		frame.setId(id);
		setContentView(frame, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		// On restore the framework recreates the fragment in the frame, so the fragment is only
		// created on the first launch to avoid adding a duplicate.
		if(savedInstanceState == null){
			KShareUtil.push(FindFragmentActivity.this, NewFindFragment.newInstance(), id);
		}
	}
}
