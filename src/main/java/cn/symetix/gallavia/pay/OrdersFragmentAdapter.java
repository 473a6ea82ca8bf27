/*
 * Supplies the two pages of a fragment pager. Position 0 is the order list and position 1 is the
 * consumption-record list. Each fragment is created on its first request and kept in mFragments
 * for later calls.
 */
package cn.symetix.gallavia.pay;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.garretra.kshare.utils.ULog;

import java.util.ArrayList;
import java.util.List;

class OrdersFragmentAdapter extends FragmentPagerAdapter {
	
	public static final String TAG = "PlaylistFragmentAdapter";
	
	private int mCount = 2;

	private List<Fragment> mFragments = new ArrayList<Fragment>();

	public OrdersFragmentAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public Fragment getItem(int position) {
		// position must be below getCount(). initFragments pads mFragments with nulls first, so
		// the get below has a slot to read.
		ULog.d(TAG,"getItem = " + position);
		initFragments();
		Fragment fragment;
		if (mFragments.get(position) != null) {
			fragment = mFragments.get(position);
		} else {

			if (position < 1) {
				fragment = OrdersFrament.newInstance();
			} else {
				fragment = ConsumeRecordsFrament.newInstance();
			}
			mFragments.set(position, fragment);
		}
		return fragment;
	}

	private void initFragments() {
		// Padding happens only once. After the first call the list already holds getCount() slots,
		// and null slots are later replaced with set, not add.
		if (mFragments.size() < getCount()) {
			for (int i = 0; i < getCount(); i++) {
				mFragments.add(null);
			}
		}
	}

	@Override
	public int getCount() {
		return mCount;
	}


}
