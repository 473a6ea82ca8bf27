/*
 * Supplies the studio's three pages in order: 0 VodFragment, 1 DownloadedSongFragment, 2
 * WorksFragment. Each page is created on the first getItem call for its position and kept in a
 * field, so later calls return the same instance; any other position returns null.
 */
package cn.symetix.gallavia.songstudio;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.garretra.kshare.utils.ULog;

class SongStudioFragmentAdapter extends FragmentPagerAdapter {
	private DownloadedSongFragment downloadedSongFragment;
	private WorksFragment worksFragment;
	private Fragment vodFragment;
	/**
	 * Fixed page count; it must match the cases in getItem and the three header buttons of
	 * SongStudioFragment.
	 */
	private int mCount = 3;

	public static final String TAG = "DynamicFragment";

	public SongStudioFragmentAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public Fragment getItem(int position) {
		ULog.d(TAG, "getItem = " + position);
		Fragment fragment = null;
		switch (position) {
		case 0:
			if (vodFragment == null) {
				vodFragment = VodFragment.newInstance();
			}
			fragment = vodFragment;
			break;
		case 1:
			if (downloadedSongFragment == null) {
				downloadedSongFragment = DownloadedSongFragment.newInstance();
			}
			fragment = downloadedSongFragment;
			break;
		case 2:
			if (worksFragment == null) {
				worksFragment = WorksFragment.newInstance();
			}
			fragment = worksFragment;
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
