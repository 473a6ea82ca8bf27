/*
 * Backs a four-page pager. Page 2 is a consumer list built from the Room. Pages 0, 1 and 3 are
 * PrivateSessionFragment instances wired with the shared touch listener and a LiveMessage adapter
 * picked by page index. The touch listener, adapters and gift view are read only when getItem
 * builds a fragment, so their setters must run before the pager first asks for pages.
 */
package cn.symetix.gallavia.room;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import cn.symetix.gallavia.room.gift.ConsumerListFragment;
import cn.symetix.gallavia.room.message.LiveMessage;
import cn.symetix.gallavia.room.test.LiveCenterGiftView;

import com.garretra.kshare.adapter.ArrayListAdapter;
import com.garretra.kshare.requestobjs.Room;
import com.garretra.kshare.utils.ULog;

import java.util.List;

public class SessionFragmentAdapter extends FragmentPagerAdapter {

	/**
	 * Fixed page count, also used by getAdapter as the modulus on the page index.
	 */
	private int fragmentNum = 4;
	private PrivateSessionFragment.ListViewOnTouch mOnTouch;
	private List<ArrayListAdapter<LiveMessage>> mAdapters;
	private LiveCenterGiftView mCenterGiftView = null;
	private Room room;
	
	public SessionFragmentAdapter(FragmentManager fm, Room room) {
		super(fm);
		this.room = room;
	}
	
	public SessionFragmentAdapter(FragmentManager fm, List<ArrayListAdapter<LiveMessage>> adapters) {
		super(fm);
		this.mAdapters = adapters;
	}
	
	public void setAdapters(List<ArrayListAdapter<LiveMessage>> adapters) {
		this.mAdapters = adapters;
	}
	
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		super.destroyItem(container, position, object);
		ULog.d("PrivateSessionFragment", position + " DestroyItem");
	}
	
	@Override
	public Fragment getItem(int index) {
		Fragment ret = null;
		// Index 2 never gets a session fragment. The Room is null here when the adapters
		// constructor was used.
		if(index == 2) {
			return ConsumerListFragment.newInstance(room);
		}
		// page 3 shows the session list of index 2
		if(index == 3) {
			index = 2;
		}
		PrivateSessionFragment f = new PrivateSessionFragment();
		ret = f;
		// After the remap, page 3 carries id 2 and the adapter at list position 2, the same as the
		// page that index 2 would have had.
		f.mId = index;
		f.setListViewOnTouch(mOnTouch);
		f.setAdapter(getAdapter(index));
		// Only the first page gets the centre gift view.
		if(index == 0){
			f.setCenterGiftView(mCenterGiftView);
		}
		return ret;
	}

	private ArrayListAdapter<LiveMessage> getAdapter(int index) {
		ArrayListAdapter<LiveMessage> ret = null;
		// Returns null when no adapters were given or the list is shorter than the index; for
		// example, a two-element list yields null for index 2. With indices 0 to 3 and a count of
		// 4, the modulo leaves the index unchanged.
		if(mAdapters != null && index % getCount() < mAdapters.size()) {
			ret = mAdapters.get(index % getCount());
		}
		return ret;
	}
	
	@Override
	public int getCount() {
		return fragmentNum ;
	}
	public PrivateSessionFragment.ListViewOnTouch getOnTouch() {
		return mOnTouch;
	}
	public void setOnTouch(PrivateSessionFragment.ListViewOnTouch mOnTouch) {
		this.mOnTouch = mOnTouch;
	}

	public LiveCenterGiftView getCenterGiftView() {
		return mCenterGiftView;
	}
	public void setCenterGiftView(LiveCenterGiftView mCenterGiftView) {
		this.mCenterGiftView = mCenterGiftView;
	}
	
}
