/*
 * Sets up a titled page whose ViewPager gets its pages from AttentionListFragmentAdapter for the
 * uid in the intent. A TabPageIndicator is bound to that pager to show the tabs, and the header's
 * back button finishes the activity.
 */
package cn.symetix.gallavia.zone;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import cn.symetix.gallavia.ui.BaseFragmentActivity;
import cn.symetix.gonghui.R;

import com.viewpagerindicator.TabPageIndicator;

/**
 * One's own follows (关注): two tabs over AttentionListFragmentAdapter, the users followed and the
 * subscriptions (推送) of the given user id.
 */
public class AttentionListActivity extends BaseFragmentActivity implements View.OnClickListener {
	public static final String UID = "uid";

	public static void launch(Context c, String uid) {
		Intent intent = new Intent(c, AttentionListActivity.class);
		intent.putExtra(UID, uid);
		c.startActivity(intent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_attention_list);
		((TextView) findViewById(R.id.head_title)).setText("关注");
		findViewById(R.id.head_back).setOnClickListener(this);

		// The uid is passed on exactly as read, so a launch without it hands null to the fragment
		// adapter.
		String uid = getIntent().getStringExtra(UID);
		ViewPager pager = (ViewPager) findViewById(R.id.attention_pager);
		pager.setAdapter(new AttentionListFragmentAdapter(getSupportFragmentManager(), uid));
		TabPageIndicator indicator = (TabPageIndicator) findViewById(R.id.attention_indicator);
		// The indicator is bound only after the pager has its adapter, because it reads its tabs
		// from that adapter.
		indicator.setViewPager(pager);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.head_back:
			finish();
			break;
		default:
			break;
		}
	}
}
