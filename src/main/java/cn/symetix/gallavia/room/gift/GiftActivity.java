/*
 * Hosts three fragment pages from GiftFragmentAdapter, built with the Account taken from the
 * intent that launch sends. A three-button RadioGroup is kept in step with the ViewPager in both
 * directions: a button click moves the pager, and a page change checks the matching button. The
 * back button finishes the activity.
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

import com.garretra.kshare.requestobjs.Account;
import com.garretra.kshare.utils.ULog;

public class GiftActivity extends BaseFragmentActivity {

    /**
     * Does nothing when the account is null, so this activity is never started without an account
     * from here.
     */
    public static void launch(Context c, Account account) {
    	if(account!=null){
	        Intent intent = new Intent(c, GiftActivity.class);
	        intent.putExtra("account", account);
	        c.startActivity(intent);    		
    	}
    }

	private GiftFragmentAdapter mAdapter;
	private ViewPager mPager;

	private RadioGroup groupHead;
	private RadioButton recentConsumerRdBtn;
	private RadioButton consumerListRdBtn;
	private RadioButton giftBtn;
	private Account account;
	
	/**
	 * Only page selection is handled. Scroll callbacks are left empty.
	 */
	private ViewPager.OnPageChangeListener mOnPageChangeListener=new ViewPager.OnPageChangeListener(){
		@Override
		public void onPageScrollStateChanged(int arg0) {
		}
		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}
		@Override
		public void onPageSelected(int position) {
			ULog.d(TAG,"onPageSelected ID = " + position);
			// Assumes child index i of the group is page i and that every child is a RadioButton.
			// When page 1 is selected, child 1 is checked and the others are unchecked.
			for(int i =0;i<groupHead.getChildCount();i++){
				if(position==i){
					((RadioButton)groupHead.getChildAt(position)).setChecked(true);
					
				}else{
					((RadioButton)groupHead.getChildAt(i)).setChecked(false);
				}
			}

		}
	};
	
	/**
	 * Maps left, middle and right to pages 0, 1 and 2. The back button finishes.
	 */
	private View.OnClickListener mOnClickListener=new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch(v.getId()){
			case R.id.head_weibo_btn_left:
				mPager.setCurrentItem(0);
				break;
			case R.id.head_weibo_btn_middle:
				mPager.setCurrentItem(1);
				break;
			case R.id.head_weibo_btn_right:
				mPager.setCurrentItem(2);
				break;
			case R.id.head_back:
				finish();
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gift_v4);
		
		// Without extras the account stays null and the adapter is given null.
		if(getIntent().getExtras()!=null){
			account=(Account)getIntent().getExtras().getSerializable("account");
		}

		mAdapter = new GiftFragmentAdapter(getSupportFragmentManager(),account);

		mPager = (ViewPager) findViewById(R.id.pager);
		mPager.setAdapter(mAdapter);
		// The listener is attached here, after the adapter is set.
		mPager.setOnPageChangeListener(mOnPageChangeListener);

		groupHead = (RadioGroup) findViewById(R.id.head_weibo_rb_group);
		recentConsumerRdBtn = (RadioButton) findViewById(R.id.head_weibo_btn_left);
		recentConsumerRdBtn.setOnClickListener(mOnClickListener);
		
		consumerListRdBtn = (RadioButton) findViewById(R.id.head_weibo_btn_middle);
		consumerListRdBtn.setOnClickListener(mOnClickListener);

		giftBtn = (RadioButton) findViewById(R.id.head_weibo_btn_right);
		giftBtn.setOnClickListener(mOnClickListener);
		 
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
}
