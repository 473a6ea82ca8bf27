/*
 * Hosts a two-page ViewPager under a header of radio buttons and keeps the checked button in step
 * with the visible page. launch adds the get-mic string as an extra only when it is non-empty.
 * onCreate copies it, with isGetMic set to true, into static fields here and in UIUtils, and gives
 * it to the pager adapter for both fragments. Header clicks move the pager, and the page listener
 * then updates the checks and nudges the selected fragment. onStart refreshes session and download
 * state each time the activity becomes visible.
 */
package cn.symetix.gallavia.room.getmic;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import cn.symetix.gallavia.ui.BaseFragmentActivity;
import cn.symetix.gallavia.ui.UIUtils;
import cn.symetix.gonghui.R;

import com.garretra.kshare.KShareApplication;
import com.garretra.kshare.Session;
import com.garretra.kshare.requestobjs.Channel;
import com.garretra.kshare.utils.ULog;

public class SongStudioActivity extends BaseFragmentActivity  {
	public static boolean isGetMic = false;
	public static String getMicStr = "";
	private final static String GETMICSTR = "getmicstr";
	private SongStudioFragmentAdapter mAdapter;
	private RadioButton songRdBtn,accompanimentRdBtn;
	private RadioGroup groupHead;
	private ViewPager mPager;
	
	
	public static void launch(Context c,String getMicStr) {
		Intent intent = new Intent(c, SongStudioActivity.class);
		// A null or empty string adds no extra, so getStringExtra in onCreate returns null.
		if (!TextUtils.isEmpty(getMicStr)) {
			intent.putExtra(GETMICSTR, getMicStr);
		}
		c.startActivity(intent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_songstudio_v3);
		
		// The fields are static, so other classes can read them while this activity lives;
		// onDestroy sets isGetMic back to false.
		isGetMic = true;
		
		getMicStr = getIntent().getStringExtra(GETMICSTR);
		UIUtils.GET_MIC = isGetMic;
		UIUtils.GET_MIC_STR = getMicStr;
		
		mAdapter = new SongStudioFragmentAdapter(getSupportFragmentManager(),getMicStr);
		mPager = (ViewPager) findViewById(R.id.pager);
		mPager.setAdapter(mAdapter);
		mPager.setOnPageChangeListener(mOnPageChangeListener);
		
		groupHead = (RadioGroup) findViewById(R.id.head_weibo_rb_group);
		
		songRdBtn = (RadioButton) findViewById(R.id.head_weibo_btn_left);
		songRdBtn.setOnClickListener(mOnClickListener);
		accompanimentRdBtn = (RadioButton) findViewById(R.id.head_weibo_btn_middle);
		// The middle button takes the right-edge background because the right button is hidden
		// just below, which leaves it last in the row.
		accompanimentRdBtn.setBackgroundResource(R.drawable.head_radiobutton_right_bg_v3);
        accompanimentRdBtn.setOnClickListener(mOnClickListener);
        findViewById(R.id.head_weibo_btn_right).setVisibility(View.GONE);
        findViewById(R.id.head_back).setOnClickListener(mOnClickListener);
	}

	
	private ViewPager.OnPageChangeListener mOnPageChangeListener = new ViewPager.OnPageChangeListener() {
		
		@Override
		public void onPageScrollStateChanged(int state) {
			
		}
		
		@Override
		public void onPageScrolled(int position, float positionOffset,
				int positionOffsetPixels) {
			
		}
		
		// For example, swiping to page 1 checks child 1, unchecks the others, calls onResume on
		// the downloaded-songs fragment and then retDowningNotify. The cast works because the
		// adapter always returns the same DownloadedSongFragment for position 1.
		@Override
		public void onPageSelected(int position) {
			ULog.d(TAG, "onPageSelected ID = "+position);
			// The loop runs over every child of the group, including the hidden right button, so
			// that button is always unchecked.
			for (int i = 0; i < groupHead.getChildCount(); i++) {
				if (position == i) {
					((RadioButton) groupHead.getChildAt(position)).setChecked(true);
					mAdapter.getItem(position).onResume();
					if (position == 1) {
						((DownloadedSongFragment) mAdapter.getItem(position)).retDowningNotify();
					}
				} else {
					((RadioButton) groupHead.getChildAt(i)).setChecked(false);
				}
			}
		}
	};

	/**
	 * 点歌TitleBar点击事件
	 */
	private View.OnClickListener mOnClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Tab clicks only set the pager page, and onPageSelected then syncs the checked state.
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
			default:
				break;
			}
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		return super.onKeyDown(keyCode, event);

	}
	@Override
	public void onStart() {
		super.onStart();
		// This runs on every start, including a return from another screen, so session and
		// download data are refreshed before the pages show.
		Session.getSharedSession().updateRobjAndProgress();
		Channel.updateDownloadSongs();
	}

	@Override
	public void onResume() {
		super.onResume();
		// The flag is a one-shot request: it is acted on once and then reset, so later resumes
		// keep the current page.
		if(KShareApplication.getInstance().selectWorkFragment){
			mPager.setCurrentItem(2);
			KShareApplication.getInstance().selectWorkFragment = false;
		}
	}

	@Override
	public void onDestroy() {
		// The static flag is cleared before super.onDestroy, so anything checking isGetMic no
		// longer sees get-mic mode.
		isGetMic = false;
		super.onDestroy();
	}
}
