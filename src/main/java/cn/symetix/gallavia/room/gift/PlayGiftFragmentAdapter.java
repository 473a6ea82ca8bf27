/*
 * Builds the gift pages for one WeiBo item: a send page, a gift page and a recent-consumer page.
 * Each page gets a Gift or Account made from the WeiBo's uid, nickname, bzid and fcid. Fragments
 * are created on first request and kept in fields, so repeated getItem calls for a position return
 * the same instance.
 */
package cn.symetix.gallavia.room.gift;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.garretra.kshare.requestobjs.Account;
import com.garretra.kshare.requestobjs.Gift;
import com.garretra.kshare.requestobjs.WeiBo;
import com.garretra.kshare.utils.ULog;

class PlayGiftFragmentAdapter extends FragmentPagerAdapter {

	public static final String TAG = "DynamicFragment";

	private RecentConsumerFragment recentConsumerFragment;
	private ConsumerListFragment consumerListFragment;
	private Fragment giftFragment;

	private PlayGiftSendFragment mPlayGiftSendFragment;
	
	private WeiBo weibo;

	public PlayGiftFragmentAdapter(FragmentManager fm, WeiBo weibo) {
		super(fm);
		this.weibo = weibo;
	}

	/**
	 * getCount returns this value, so the pager asks only for positions 0 to 2.
	 */
	private int mCount = 3;
	@Override
	public Fragment getItem(int position) {
		Fragment fragment = null;
		ULog.d(TAG, "getItem = " + position);
		switch (position) {
		case 0:
			if (mPlayGiftSendFragment == null)
				mPlayGiftSendFragment = new PlayGiftSendFragment(getGiftObj(weibo), false);
			
			fragment = mPlayGiftSendFragment;
			break;
		case 1:
			if (giftFragment == null) {
				giftFragment = GiftFragment.newInstance(getAccountObj(weibo));
			}
			fragment = giftFragment;
			break;
		case 2:
			if (recentConsumerFragment == null) {
				recentConsumerFragment = RecentConsumerFragment.newInstance(getAccountObj(weibo));
			}
			fragment = recentConsumerFragment;
			break;
		case 3:
			if (consumerListFragment == null) {
				consumerListFragment = ConsumerListFragment.newInstance(getAccountObj(weibo));
			}
			fragment = consumerListFragment;
			break;
		}
		return fragment;
	}

	@Override
	public int getCount() {
		return mCount;
	}

	/**
	 * Puts the target user's uid and nickname into touser, copies the nickname onto the gift
	 * itself, and copies bzid and fcid. weibo must be non-null here, or reading weibo.uid throws.
	 */
	private Gift getGiftObj(WeiBo weibo) {
		Gift gift = new Gift();
		gift.touser = new Gift.SimpleUser();
		gift.touser.uid = weibo.uid;
		gift.touser.nickname = weibo.nickname;
		gift.nickname = weibo.nickname;
		gift.mBzid = weibo.bzid;
		gift.fcid = weibo.fcid;
		return gift;
	}

	/**
	 * Only uid and fcid are copied; every other field stays as new Account() leaves it.
	 */
	private Account getAccountObj(WeiBo weibo) {
		Account account = new Account();
		account.uid = weibo.uid;
		account.mFcid = weibo.fcid;
		return account;
	}
}
