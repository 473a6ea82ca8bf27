/*
 * Supplies the two pager pages, song browsing and downloaded songs, each built once with the
 * get-mic string and cached in a field. Repeated getItem calls return the same instance, and the
 * activity relies on this when it calls getItem to reach the live fragment.
 */
package cn.symetix.gallavia.room.getmic;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.garretra.kshare.utils.ULog;

class SongStudioFragmentAdapter extends FragmentPagerAdapter {
	public static final String TAG = "DynamicFragment";
	private int mCount = 2;
	private Fragment vodFragment;
	private DownloadedSongFragment downloadedSongFragment;
	private String mGetMicStr = "";

	public SongStudioFragmentAdapter(FragmentManager fm,String getmic) {
		super(fm);
		mGetMicStr = getmic;
	}

	@Override
	public Fragment getItem(int position) {
		ULog.d(TAG, "getItem = "+position);
		Fragment result = null;
		switch (position) {
		case 0:
			// The fragment is created lazily on the first request and reused afterwards.
			if(vodFragment==null){
				vodFragment = VodFragment.newInstance(mGetMicStr);
			}
			result = vodFragment;
			break;
		case 1:
			if(downloadedSongFragment==null){
				downloadedSongFragment = DownloadedSongFragment
						.newInstance(mGetMicStr);
			}
			result = downloadedSongFragment;
			break;
		// Any position other than 0 or 1 returns null.
		default:
			break;
		}

		return result;
	}

	@Override
	public int getCount() {
		return mCount;
	}

}
