/*
 * Supplies the pages of the friends pager. It creates each page fragment on its first request and
 * keeps it in a field, so later requests for the same position return that instance.
 */
package cn.symetix.gallavia.main;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import cn.symetix.gallavia.dynamic.DynamicFragmentItem;

import com.garretra.kshare.requestobjs.WeiBoList;
import com.garretra.kshare.utils.ULog;

/*
 *  Pager adapter for the friends page: the friends' rooms and the friends' feed
 */
public class FriendsFragmentAdapter extends FragmentStatePagerAdapter {
	public static final String TAG = "PlaylistFragmentAdapter";
	/**
	 * getCount returns this fixed value, so the pager asks only for positions 0 and 1.
	 */
	private int mCount = 2;// fragment的数量
	private FriendsRoomFragment mListeningLiveFragment;
	private DynamicFragmentItem mOriginalFragment;
	private DynamicFragmentItem mMyFriendsFragment;

	public FriendsFragmentAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public Fragment getItem(int position) {
		ULog.d(TAG, "getItem = " + position);
		Fragment fragment = null;
		switch (position) {
		case 0:
			// Position 0 is the friends' room list; position 1 is a feed of the friends list type.
			if (mListeningLiveFragment == null) {
				mListeningLiveFragment = FriendsRoomFragment.newInstance();
			}
			fragment = mListeningLiveFragment;
			break;
		case 1:
			if (mOriginalFragment == null) {
				mOriginalFragment = DynamicFragmentItem.newInstance(WeiBoList.WeiBoListType.MyFriends);
			}
			fragment = mOriginalFragment;
			break;
		case 2:
			if (mMyFriendsFragment == null) {
				mMyFriendsFragment = DynamicFragmentItem.newInstance(WeiBoList.WeiBoListType.MyFriends);
			}
			fragment = mMyFriendsFragment;
			break;
		default:
			fragment = null;
			break;
		}
		return fragment;
	}

	@Override
	public int getCount() {
		return mCount;
	}
	
}
