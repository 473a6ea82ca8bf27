/*
 * Supplies three account-based pages to a ViewPager: recent consumers, the consumer list and
 * gifts. Each page is built from the account given to the constructor. The fragment for a page is
 * created on first request and then kept in a field, so later calls for the same position return
 * the same instance.
 */
package cn.symetix.gallavia.room.gift;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import com.garretra.kshare.requestobjs.Account;
import com.garretra.kshare.utils.ULog;

class GiftFragmentAdapter extends FragmentPagerAdapter {

	public static final String TAG = "DynamicFragment";
	
	private RecentConsumerFragment recentConsumerFragment;
	private ConsumerListFragment consumerListFragment;
	private Fragment giftFragment;

	private Account accout;

	public GiftFragmentAdapter(FragmentManager fm,Account accout) {
		super(fm);
		this.accout = accout;
	}

	/**
	 * Fixed page count; getItem handles positions 0 to 2.
	 */
	private int mCount = 3;

	@Override
	public Fragment getItem(int position) {
		Fragment fragment = null;
		ULog.d(TAG, "getItem = " + position);
		switch (position) {
		case 0:
			if (recentConsumerFragment == null){
				recentConsumerFragment = RecentConsumerFragment.newInstance(accout);
			}
			fragment = recentConsumerFragment;
			break;
		case 1:
			if (consumerListFragment == null){
				consumerListFragment =  ConsumerListFragment.newInstance(accout);
			}
			
			fragment = consumerListFragment;
			break;
		
		case 2:
			if (giftFragment == null){
				giftFragment = GiftFragment.newInstance(accout);
			}
			fragment = giftFragment;
			break;
		}
		return fragment;
	}

	@Override
	public int getCount() {
		return mCount;
	}

	/**
	 * The body is empty and super is not called, so a page that leaves the pager's range is not
	 * detached and its cached fragment stays attached.
	 */
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
	}

}
