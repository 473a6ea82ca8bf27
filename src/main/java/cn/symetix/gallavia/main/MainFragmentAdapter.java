/*
 * Supplies the home ViewPager with four pages and their titles. The preference "is_show_bisai" is
 * read once at construction and defaults to true. When it is true, getItem2 and the CONTENT2
 * titles are used, with a WebViewFragment on page 0. When it is false, getItem1 and the CONTENT
 * titles are used, with a HotRoomFragment on page 0. Pages 1 to 3 are the same in both modes and
 * are cached in fields, so repeated getItem calls return the same instance. getCount is 4, so the
 * pager only asks for positions 0 to 3.
 */
package cn.symetix.gallavia.main;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import cn.symetix.gallavia.dynamic.DynamicFragmentItem;

import com.garretra.kshare.KShareApplication;
import com.garretra.kshare.requestobjs.WeiBoList;
import com.garretra.kshare.utils.PreferencesUtils;
import com.garretra.kshare.utils.ULog;

class MainFragmentAdapter extends FragmentPagerAdapter {
	/**
	 * Both title arrays have four entries, indexed by page position.
	 */
	private static final String[] CONTENT = new String[] { "直播", "歌榜", "精选",
			"关注" };
	private static final String[] CONTENT2 = new String[] { "大赛", "歌榜", "精选",
			"关注" };
	public static final String TAG = "DynamicFragment";
	public int mCount = 6;
	private HotWeiBoFragment hotWeiBosFragment;
	private HotWeiBoFragment weibosFragment;
	private HotRoomFragment roomsFragment;

	private FriendsRoomFragment mListeningLiveFragment;
	private DynamicFragmentItem mOriginalFragment;

	/**
	 * Fixed for this adapter's lifetime; a later change to the preference only takes effect in a
	 * new adapter.
	 */
	private boolean isShowBisai = false;

	public MainFragmentAdapter(FragmentManager fm) {
		super(fm);
		isShowBisai = PreferencesUtils.loadPrefBoolean(
				KShareApplication.getInstance(), "is_show_bisai", true);

	}

	@Override
	public Fragment getItem(int position) {
		ULog.d(TAG, "getItem = " + position);
		if (isShowBisai) {
			return getItem2(position);
		} else {
			return getItem1(position);
		}
	}

	public Fragment getItem1(int position) {
		ULog.d(TAG, "getItem = " + position);
		Fragment fragment = null;
		switch (position) {
		case 0:
			if (roomsFragment == null) {
				// Created on first request, then reused for the same position.
				roomsFragment = HotRoomFragment.newInstance();
			}
			fragment = roomsFragment;
			break;
		case 1:
			if (weibosFragment == null) {
				weibosFragment = HotWeiBoFragment.newInstance(null);
			}
			fragment = weibosFragment;
			break;
		case 2:
			if (hotWeiBosFragment == null) {
				hotWeiBosFragment = HotWeiBoFragment
						.newInstance(WeiBoList.WeiBoListType.TodaySelected);
			}
			fragment = hotWeiBosFragment;
			break;
		case 3:
			if (mOriginalFragment == null) {
				mOriginalFragment = DynamicFragmentItem
						.newInstance(WeiBoList.WeiBoListType.MyFriends);
			}
			fragment = mOriginalFragment;
			break;
		// Position 5 creates a new MicRoomFragment on every call instead of caching it.
		case 5:
			fragment = MicRoomFragment.newInstance();
			break;
		// Any other position returns null.
		default:
			break;
		}

		return fragment;
	}

	public Fragment getItem2(int position) {
		ULog.d(TAG, "getItem = " + position);
		Fragment fragment = null;
		switch (position) {
		case 0:
			// A new WebViewFragment is built on each call. FragmentPagerAdapter only calls getItem
			// when the fragment manager does not already hold that page.
			fragment = WebViewFragment.newInstance();
			break;
		case 1:
			if (weibosFragment == null) {
				weibosFragment = HotWeiBoFragment.newInstance(null);
			}
			fragment = weibosFragment;
			break;
		case 2:
			if (hotWeiBosFragment == null) {
				hotWeiBosFragment = HotWeiBoFragment
						.newInstance(WeiBoList.WeiBoListType.TodaySelected);
			}
			fragment = hotWeiBosFragment;
			break;
		case 3:
			if (mOriginalFragment == null) {
				mOriginalFragment = DynamicFragmentItem
						.newInstance(WeiBoList.WeiBoListType.MyFriends);
			}
			fragment = mOriginalFragment;
			break;
		case 5:
			fragment = MicRoomFragment.newInstance();
			break;
		default:
			break;
		}

		return fragment;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		if (isShowBisai) {
			// The modulo keeps the index inside the array; for example, position 5 maps to 5 % 4 =
			// 1.
			return CONTENT2[position % CONTENT2.length].toUpperCase();
		} else {
			return CONTENT[position % CONTENT.length].toUpperCase();
		}
	}

	@Override
	public int getCount() {
		// Uses CONTENT2's length in both modes; both arrays hold four titles.
		return CONTENT2.length;
	}
}
