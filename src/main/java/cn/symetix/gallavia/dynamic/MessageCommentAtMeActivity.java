/*
 * Shows a DynamicFragmentItem for the WeiBoList type passed to launch. launch stores the type in
 * the "weibo" extra, and onCreate reads it back to build the fragment in the hot_frag container.
 */
package cn.symetix.gallavia.dynamic;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import cn.symetix.gallavia.ui.BaseFragmentActivity;
import cn.symetix.gonghui.R;

import com.garretra.kshare.requestobjs.WeiBoList;

public class MessageCommentAtMeActivity extends BaseFragmentActivity{
	public static void launch(Activity activity, WeiBoList.WeiBoListType type) {
		Intent intent = new Intent(activity, MessageCommentAtMeActivity.class);
		intent.putExtra("weibo", type);
		activity.startActivity(intent);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.act_hot);
		
		// The cast expects the serializable "weibo" extra written by launch.
		Fragment frag = DynamicFragmentItem.newInstance((WeiBoList.WeiBoListType) getIntent().getSerializableExtra("weibo"));
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.replace(R.id.hot_frag, frag);
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		ft.commitAllowingStateLoss();
		
		// Runs the committed transaction at once, so the fragment is attached before onCreate
		// returns instead of later on the main loop.
		frag.getFragmentManager().executePendingTransactions();
	}
}
