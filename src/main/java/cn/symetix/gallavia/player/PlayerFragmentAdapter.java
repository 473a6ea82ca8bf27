/*
 * Supplies the player pager's pages: position 0 is a photo page and any other position a lyric
 * page. Each page is created once and cached, so later getItem calls and resetData reach the same
 * instance. getCount() returns mCount, which stays 1, so the pager only asks for the photo page.
 */
package cn.symetix.gallavia.player;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.View;

import com.garretra.kshare.requestobjs.WeiBo;
import com.garretra.kshare.widget.TwoLineLyricView;

class PlayerFragmentAdapter extends FragmentPagerAdapter {

	private PlayerLyricFragment mPlayerLyricFragment;
	private PlayerPhotoFragment mPlayerPhotoFragment;
	private TwoLineLyricView.SeekToCallback mSeekToCallback;
	private View.OnClickListener userPhotoAreaOnClickListener;

	private int mCount = 1;

	private WeiBo inputWeibo;

	/**
	 * The seek callback and the click listener are handed over only when a page is created, so
	 * their setters must run before getItem first builds that page.
	 */
	public PlayerFragmentAdapter(FragmentManager fm, WeiBo weibo) {
		super(fm);
		this.inputWeibo = weibo;
	}

	@Override
	public Fragment getItem(int position) {
		Fragment f = null;
		if (position == 0) {

			if (mPlayerPhotoFragment != null) {
				f = mPlayerPhotoFragment;
			} else {
				f = PlayerPhotoFragment.newInstance(inputWeibo, userPhotoAreaOnClickListener);

				mPlayerPhotoFragment = (PlayerPhotoFragment) f;
			}

		} else {
			if (mPlayerLyricFragment != null) {
				f = mPlayerLyricFragment;
			} else {
				f = PlayerLyricFragment.newInstance(inputWeibo, mSeekToCallback, userPhotoAreaOnClickListener);
				mPlayerLyricFragment = (PlayerLyricFragment) f;
			}
		}
		return f;
	}

	@Override
	public int getCount() {
		return mCount;
	}

	/**
	 * Keeps the new item for pages not yet created and pushes it into the pages that already
	 * exist.
	 */
	public void resetData(WeiBo curr) {
		this.inputWeibo = curr;
		if (mPlayerPhotoFragment != null) {
			mPlayerPhotoFragment.resetData(curr);
		}

		if (mPlayerLyricFragment != null) {
			mPlayerLyricFragment.resetData(curr);
		}
	}

	public PlayerLyricFragment getmPlayerLyricFragment() {
		return mPlayerLyricFragment;
	}

	public PlayerPhotoFragment getmPlayerPhotoFragment() {
		return mPlayerPhotoFragment;
	}

	public void setSeekToCallback(TwoLineLyricView.SeekToCallback seekToCallback) {
		this.mSeekToCallback = seekToCallback;
	}

	public void setOnClickListener(View.OnClickListener userPhotoAreaOnClickListener) {
		this.userPhotoAreaOnClickListener = userPhotoAreaOnClickListener;
	}

}
