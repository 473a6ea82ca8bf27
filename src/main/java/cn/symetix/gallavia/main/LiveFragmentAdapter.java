/*
 * Supplies the live tab's three pages: position 0 is FriendsRoomFragment, 1 is HotRoomFragment and
 * 2 is MicRoomFragment. Each page is created on first request and kept in a field, so repeated
 * calls return the same instance. Titles come from CONTENT in upper case.
 */
package cn.symetix.gallavia.main;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import cn.symetix.gallavia.dynamic.DynamicFragmentItem;

import com.garretra.kshare.utils.ULog;

class LiveFragmentAdapter extends FragmentPagerAdapter {
	public static final String TAG = "DynamicFragment";
	private static final String[] CONTENT = new String[] { "关注", "最热", "最新" };
	public int mCount = 6;
	private DynamicFragmentItem mOriginalFragment;
	private HotWeiBoFragment hotWeiBosFragment;
	private HotRoomFragment roomsFragment;
	private MicRoomFragment mMicRoomFragment;
	private FriendsRoomFragment mListeningLiveFragment;

	public LiveFragmentAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public Fragment getItem(int position) {
		ULog.d(TAG, "getItem = " + position);
		return getItem1(position);
	}

	/**
	 * Positions other than 0 to 2 return null; getCount limits the pager to three.
	 */
	public Fragment getItem1(int position) {
		Fragment result = null;
		switch (position) {
		case 0:
			if (mListeningLiveFragment == null) {
				mListeningLiveFragment = FriendsRoomFragment.newInstance();
			}
			result = mListeningLiveFragment;
			break;
		case 1:
			if (roomsFragment == null) {
				roomsFragment = HotRoomFragment.newInstance();
			}
			result = roomsFragment;
			break;
		case 2:
			if (mMicRoomFragment == null) {
				mMicRoomFragment = MicRoomFragment.newInstance();
			}
			result = mMicRoomFragment;
			break;
		}
		return result;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		// The modulo keeps any position within the title array.
		return CONTENT[position % CONTENT.length].toUpperCase();
	}

	@Override
	public int getCount() {
		// Counting CONTENT keeps the number of pages equal to the number of titles.
		return CONTENT.length;
	}
}
