/*
 * Builds the home tab: a ViewPager of child pages from MainFragmentAdapter with a TabPageIndicator
 * above it, plus header buttons that open the search, room-record and find screens. Each page
 * change is reported to Umeng analytics. The mTabTitleClicked flag, which the indicator's tab
 * callbacks set, decides whether a change is counted as a tab tap or a swipe. One second after the
 * view is created, it checks for updates, shows a warning dialog when the SD card status is not 1,
 * and requests the start pictures, whose images are then preloaded.
 */
package cn.symetix.gallavia.main;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.symetix.gallavia.room.RoomRordActivity;
import cn.symetix.gallavia.ui.BaseFragmentTab;
import cn.symetix.gallavia.ui.FindFragmentActivity;
import cn.symetix.gallavia.ui.SearchCommonActivity;
import cn.symetix.gallavia.utils.ImageLoaderUtil;
import cn.symetix.gonghui.R;

import com.garretra.kshare.API.APIKey;
import com.garretra.kshare.KShareApplication;
import com.garretra.kshare.Session;
import com.garretra.kshare.dialog.MyDialogFragment;
import com.garretra.kshare.requestobjs.Channel;
import com.garretra.kshare.requestobjs.RequestObj;
import com.garretra.kshare.requestobjs.SimpleRequestListener;
import com.garretra.kshare.requestobjs.StartPic;
import com.garretra.kshare.requestobjs.StartPicList;
import com.garretra.kshare.requestobjs.ThirdConfig;
import com.garretra.kshare.requestobjs.UpdateInfo;
import com.garretra.kshare.utils.CommonUtil;
import com.garretra.kshare.utils.ImageUtil;
import com.garretra.kshare.utils.PreferencesUtils;
import com.garretra.kshare.utils.ULog;
import com.umeng.analytics.MobclickAgent;
import com.viewpagerindicator.TabPageIndicator;

public class MainFragment extends BaseFragmentTab {
	private MainFragmentAdapter mAdapter;
	private ViewPager mPager;

	/**
	 * Set true by onTabClicked and cleared by onTabReselected. The next onPageSelected reads it
	 * and resets it, so each flag value accounts for one page change.
	 */
	private boolean mTabTitleClicked = false;
	/**
	 * Only used for the delayed init; everything queued on it is cleared in onDestroyView.
	 */
	private Handler mHandler = new Handler();

	private ViewPager.OnPageChangeListener mOnPageChangeListener = new ViewPager.OnPageChangeListener() {

		@Override
		public void onPageScrollStateChanged(int arg0) {
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}

		@Override
		public void onPageSelected(int arg0) {
			// A page change that follows a tab-title tap sends "Page_Clicked". Any other change,
			// such as a swipe, sends "Page_Scrolled".
			if (mTabTitleClicked) {
				ULog.d("luoleiTAB", "umeng send tabtitle click");
				mTabTitleClicked = false;
				MobclickAgent.onEvent(KShareApplication.getInstance(),
						"Page_Clicked");
			} else {
				ULog.d("luoleiTAB", "umeng send page selected");
				MobclickAgent.onEvent(KShareApplication.getInstance(),
						"Page_Scrolled");
			}
		}

	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated with a null parent, so the root's layout params from the XML are not resolved
		// against the container.
		ViewGroup view = (ViewGroup) inflater.inflate(
				R.layout.activity_main_tabs, null);
		initView(view);
		delayIninDate();
		return view;
	}

	@Override
	public void onDestroyView() {
		// A null token removes every pending runnable and message on this handler, including the
		// one-second initDate run.
		mHandler.removeCallbacksAndMessages(null);
		super.onDestroyView();
	}

	private void initView(ViewGroup container) {
		mAdapter = new MainFragmentAdapter(getChildFragmentManager());
		mPager = (ViewPager) container.findViewById(R.id.pager);
		// The limit equals the page count (4), so every page stays alive and switching tabs does
		// not recreate their views.
		mPager.setOffscreenPageLimit(mAdapter.getCount());
		mPager.setAdapter(mAdapter);
		TabPageIndicator indicator = (TabPageIndicator) container
				.findViewById(R.id.indicator);
		// setViewPager makes the indicator the pager's page-change listener. Page events are
		// therefore observed through the indicator's setOnPageChangeListener.
		indicator.setViewPager(mPager);
		mPager.setCurrentItem(0);
		indicator.setOnPageChangeListener(mOnPageChangeListener);
		indicator
				.setOnTabReselectedListener(new TabPageIndicator.OnTabReselectedListener() {

					@Override
					public void onTabReselected(int position) {
						// Reselecting the current tab does not change the page, so the flag is
						// cleared and cannot be credited to a later swipe.
						mTabTitleClicked = false;
					}

					@Override
					public void onTabClicked(int position) {
						mTabTitleClicked = true;
					}
				});

		// Only these three header buttons are given the listener.
		container.findViewById(R.id.head_room_btn).setOnClickListener(
				mOnClickListener);
		container.findViewById(R.id.head_room_record_btn).setOnClickListener(
				mOnClickListener);
		container.findViewById(R.id.head_search_btn).setOnClickListener(
				mOnClickListener);

	}

	private View.OnClickListener mOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.head_weibo_btn_left:
				mPager.setCurrentItem(0);
				break;
			case R.id.head_weibo_btn_middle:
				mPager.setCurrentItem(1);
				break;
			case R.id.head_weibo_btn_right:
				mPager.setCurrentItem(2);
				break;
			case R.id.head_search_btn:
				SearchCommonActivity.launch(getActivity(),
						SearchCommonActivity.SearchType.People);
				break;
			case R.id.head_room_record_btn:
				RoomRordActivity.launch(getActivity());
				break;
			case R.id.head_room_btn:
				FindFragmentActivity.launch(getActivity());
				break;
			default:
				break;
			}

		}
	};

	/**
	 * Update check, SD-card warning and start-picture fetch wait one second after the view is
	 * built. The pending run is removed when the view is destroyed, so it never runs on a
	 * detached fragment.
	 */
	private void delayIninDate() {
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				initDate();
			}
		}, 1000);
	}

	/**
	 * Runs the update check, then shows the SD-card warning when CommonUtil.getSDCardStatus() is
	 * anything other than 1, then requests start pictures. It uses getActivity(), so it must only
	 * run while the fragment is attached.
	 */
	private void initDate() {
		UpdateInfo.checkUpdateInfo(getActivity());
		if (CommonUtil.getSDCardStatus() != 1) {
			MyDialogFragment
					.createBuilder(getActivity(),
							getActivity().getSupportFragmentManager())
					.setTitle("警告")
					.setMessage(R.string.sdcard_unmounted_dialog_tip)
					.setPositiveButtonText(R.string.ok).show();
		}
		getStartPic();
	}

	/**
	 * Sends the last saved "start_pic_tag" with the start-picture request. When the request
	 * finishes, it parses whatever is stored under "start_pic", saves that list's tag for the next
	 * request, and preloads every non-empty image URL. An empty "start_pic" value skips the whole
	 * step.
	 */
	public void getStartPic() {
		ThirdConfig thirdConfig = new ThirdConfig();
		thirdConfig.setListener(new SimpleRequestListener() {
			@Override
			public void onRequestFinished(RequestObj rObj) {
				String items = PreferencesUtils.loadPrefString(getActivity(),
						"start_pic", "");
				if (!TextUtils.isEmpty(items)) {
					StartPicList mStartPicList = new StartPicList();
					mStartPicList.parse(items);
					PreferencesUtils.savePrefString(getActivity(),
							"start_pic_tag", mStartPicList.tag);
					for (int i = 0; i < mStartPicList.mStartPics.size(); i++) {
						StartPic startPic = mStartPicList.mStartPics.get(i);
						if (!TextUtils.isEmpty(startPic.image)) {
							// loadImageSync blocks until each image is loaded, so the images load
							// one after another on the thread that delivers onRequestFinished.
							ImageLoaderUtil.getInstance().loadImageSync(
									startPic.image, ImageUtil.getDefaultOption());
						}
					}
				}
			}
		});
		// The first run has no saved tag, so "0" is sent.
		String tag = PreferencesUtils.loadPrefString(getActivity(),
				"start_pic_tag", "0");
		thirdConfig.setTag(tag);
		thirdConfig.doAPI(APIKey.APIKey_Get_Start_Pic);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Refreshes session request objects and the download-song list each time the fragment
		// becomes visible.
		Session.getSharedSession().updateRobjAndProgress();
		Channel.updateDownloadSongs();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		ULog.e(TAG, "onPause");
		// Clears the inherited isRunningInBg flag whenever the fragment pauses.
		isRunningInBg = false;
	}

	@Override
	public void onStop() {
		super.onStop();
	}
}
