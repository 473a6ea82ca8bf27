/*
 * Builds a three-page studio screen: a ViewPager fed by SongStudioFragmentAdapter and a RadioGroup
 * header that stay in sync in both directions. A header click moves the pager, and a page change
 * checks the matching button and calls that page's onResume. Selecting page 1 resets the download
 * counter and broadcasts so badges update. onResume jumps to page 2 once when the application flag
 * selectWorkFragment is set, then clears it. updateNotify shows the download count on the middle
 * badge while the screen is in the foreground.
 */
package cn.symetix.gallavia.songstudio;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import cn.symetix.gallavia.ui.BaseFragmentTab;
import cn.symetix.gallavia.ui.UIUtils;
import cn.symetix.gonghui.R;

import com.garretra.kshare.KShareApplication;
import com.garretra.kshare.utils.KShareUtil;
import com.garretra.kshare.utils.ULog;

public class SongStudioFragment extends BaseFragmentTab{
	private View container;
	private ViewPager mPager;
	private RadioGroup groupHead;
	private RadioButton songRdBtn;
	private RadioButton accompanimentRdBtn;
	private RadioButton mySongRdBtn;
	private SongStudioFragmentAdapter mAdapter;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup view,
			Bundle savedInstanceState) {
		// GET_MIC and GET_MIC_STR in UIUtils are reset each time this view is built.
		container = (ViewGroup) inflater.inflate(R.layout.activity_songstudio_v3, null);
		UIUtils.GET_MIC = false;
		UIUtils.GET_MIC_STR = "";
		// The child fragment manager nests the pages inside this fragment's lifecycle.
		mAdapter = new SongStudioFragmentAdapter(this.getChildFragmentManager());
		mPager = (ViewPager) container.findViewById(R.id.pager);
		mPager.setAdapter(mAdapter);
		mPager.setOnPageChangeListener(mOnPageChangeListener);
		groupHead = (RadioGroup) container.findViewById(R.id.head_weibo_rb_group);
		songRdBtn = (RadioButton) container.findViewById(R.id.head_weibo_btn_left);
		songRdBtn.setOnClickListener(mOnClickListener);
		accompanimentRdBtn = (RadioButton) container.findViewById(R.id.head_weibo_btn_middle);
		accompanimentRdBtn.setOnClickListener(mOnClickListener);
		mySongRdBtn = (RadioButton) container.findViewById(R.id.head_weibo_btn_right);
		mySongRdBtn.setOnClickListener(mOnClickListener);
		View backView = container.findViewById(R.id.head_back);
		// The back control is hidden on this screen.
		backView.setVisibility(View.GONE);
		return container;
	}
	
	private ViewPager.OnPageChangeListener mOnPageChangeListener = new ViewPager.OnPageChangeListener() {

		@Override
		public void onPageSelected(int position) {
			ULog.d(TAG, "onPageSelected ID = " + position);
			// Header child i is taken to match page i. For position 2, the third button is checked
			// and buttons 0 and 1 are unchecked.
			for(int i=0;i<groupHead.getChildCount();i++){
				if(position == i){
					((RadioButton)groupHead.getChildAt(position)).setChecked(true);
					mAdapter.getItem(position).onResume();
					if(position == 1){
						// Page 1 holds the downloaded songs, so opening it clears the pending
						// download count.
						retDowningNotify();
					}
				}
				else
					((RadioButton)groupHead.getChildAt(i)).setChecked(false);
			}
		}
		
		@Override
		public void onPageScrolled(int position, float positionOffset,
				int positionOffsetPixels) {
		}
		
		@Override
		public void onPageScrollStateChanged(int state) {
			
		}
	};
	
	private View.OnClickListener mOnClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View view) {
			switch (view.getId()) {
			case R.id.head_weibo_btn_left:
				mPager.setCurrentItem(0);
				break;

			case R.id.head_weibo_btn_middle:
				mPager.setCurrentItem(1);
				break;
	
			case R.id.head_weibo_btn_right:
				mPager.setCurrentItem(2);
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * Sets the shared counter to zero, then broadcasts "update_download_notify_broadcast" so
	 * receivers can redraw their badges.
	 */
	public void retDowningNotify() {
		KShareApplication.downingSongCount = 0;
		getActivity().sendBroadcast(new Intent("update_download_notify_broadcast"));
	}

	@Override
	public void onResume() {
		super.onResume();
		// The flag is set by UploadSongReceiver after an upload; clearing it here makes the jump
		// to the works page happen only once.
		if (KShareApplication.getInstance().selectWorkFragment) {
			mPager.setCurrentItem(2);
			KShareApplication.getInstance().selectWorkFragment = false;
		}
	}
	
	@Override
	public void updateNotify() {
		// Skipped while in the background; the badge button may be missing from the layout, so it
		// is null-checked.
		if (!isRunningInBg) {
			Button downBtnTip = (Button) container.findViewById(R.id.notify_count_middle);
			if (downBtnTip != null) {
				KShareUtil.setNumUpIcon(KShareApplication.downingSongCount, downBtnTip);
			}
		}
	}
}
