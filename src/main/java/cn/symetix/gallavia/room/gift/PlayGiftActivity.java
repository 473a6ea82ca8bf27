/*
 * Shows the gift pages for one WeiBo item in a ViewPager with a three-button header. launch passes
 * the WeiBo as a Serializable extra; onCreate reads it back and hands it to
 * PlayGiftFragmentAdapter, then wires up the pager and buttons. A header click moves the pager to
 * the matching page, and a page change checks the matching header button, so the two stay in step
 * in both directions.
 */
package cn.symetix.gallavia.room.gift;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import cn.symetix.gallavia.ui.BaseFragmentActivity;
import cn.symetix.gonghui.R;

import com.garretra.kshare.requestobjs.WeiBo;
import com.garretra.kshare.utils.ULog;

public class PlayGiftActivity extends BaseFragmentActivity{
	
	private RadioButton recentConsumerRdBtn;
	private RadioButton consumerListRdBtn;
	private RadioButton giftBtn;
	private RadioGroup groupHead;
	private ViewPager mPager;
	
	private PlayGiftFragmentAdapter mAdapter;
	private WeiBo weibo;
	
	
	/**
	 * A null weibo starts nothing, so through launch the activity always receives a WeiBo in its
	 * extras.
	 */
	public static void launch(Context c,WeiBo weibo){
		if(weibo != null){
			Intent intent = new Intent(c, PlayGiftActivity.class);
			intent.putExtra("weibo", weibo);
			c.startActivity(intent);
		}
		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gift_v4);
		// Without extras, weibo stays null and the adapter is built with null.
		if(getIntent().getExtras() != null){
			weibo=  (WeiBo) getIntent().getExtras().getSerializable("weibo");
		}
		
		mAdapter = new PlayGiftFragmentAdapter(getSupportFragmentManager(),weibo);
		
		mPager = (ViewPager) findViewById(R.id.pager);
		mPager.setAdapter(mAdapter);
		mPager.setOnPageChangeListener(mOnPageChangeListener);
		
		groupHead  = (RadioGroup) findViewById(R.id.head_weibo_rb_group);
		
		// Left, middle and right buttons lead to pages 0, 1 and 2 in mOnClickListener; the labels
		// set here must match the pages that PlayGiftFragmentAdapter returns for those positions.
		recentConsumerRdBtn = (RadioButton) findViewById(R.id.head_weibo_btn_left);
		recentConsumerRdBtn.setText(R.string.room_send_gift);
		recentConsumerRdBtn.setOnClickListener(mOnClickListener);
		
		consumerListRdBtn = (RadioButton) findViewById(R.id.head_weibo_btn_middle);
		consumerListRdBtn.setText(R.string.player_gift_list);
		consumerListRdBtn.setOnClickListener(mOnClickListener);
		
		giftBtn =(RadioButton) findViewById(R.id.head_weibo_btn_right);
		giftBtn.setText(R.string.player_gift_recent);
		giftBtn.setOnClickListener(mOnClickListener);

		// The back control shares the same click listener, which finishes the activity.
		findViewById(R.id.head_back).setOnClickListener(mOnClickListener);
		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}

	// Keeps the header radio buttons in sync with the selected page
	private ViewPager.OnPageChangeListener mOnPageChangeListener = new ViewPager.OnPageChangeListener() {

		@Override
		public void onPageSelected(int arg0) {

			ULog.d(TAG, "onPageSelected ID = " + arg0);
			// Every child of groupHead is cast to RadioButton, and child index i is taken to be
			// pager position i; for example, selecting page 2 unchecks children 0 and 1 and checks
			// child 2.
			for(int i = 0; i < groupHead.getChildCount(); i++)
			{
				if(arg0 == i)
				{
					RadioButton rb = (RadioButton) groupHead.getChildAt(arg0);
					rb.setChecked(true);
				}
				else
				{
					((RadioButton) groupHead.getChildAt(i)).setChecked(false);
				}
			}

		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageScrollStateChanged(int arg0) {
		}
	};
	
	private View.OnClickListener mOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Each button id maps to a fixed pager position, and setCurrentItem then fires
			// onPageSelected, which updates the checked state.
			switch (v.getId()) {
			case R.id.head_back:
				finish();
				break;
			case R.id.head_weibo_btn_left:
				mPager.setCurrentItem(0);
				break;
			case R.id.head_weibo_btn_middle:
				mPager.setCurrentItem(1);
				break;
			case R.id.head_weibo_btn_right:
				mPager.setCurrentItem(2);
				break;

			}
		}
	};
	
}
