/*
 * Feeds a pager one DynamicFragmentItem per list type in types, by position. getItem pads
 * mFragments with nulls on its first call, builds a page's fragment when that page is first asked
 * for, and returns the same cached fragment after that.
 */
package cn.symetix.gallavia.dynamic;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import com.garretra.kshare.requestobjs.WeiBoList;
import com.garretra.kshare.utils.ULog;

import java.util.ArrayList;
import java.util.List;

class DynamicFragmentAdapter extends FragmentPagerAdapter {
    public static final String TAG = "DynamicFragment";
    /**
     * Reports one page for each entry in types, so every position gets a
     * DynamicFragmentItem.
     */
    private int mCount = 3;
    private WeiBoList.WeiBoListType[] types = new WeiBoList.WeiBoListType[] {WeiBoList.WeiBoListType.MyFriends, WeiBoList.WeiBoListType.AtMe, WeiBoList.WeiBoListType.CommentMe };
    /**
     * Holds each page's fragment by position; a slot stays null until getItem first fills it.
     */
    private List<Fragment> mFragments = new ArrayList<Fragment>();

	public DynamicFragmentAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public Fragment getItem(int position) {
		ULog.d(TAG, "getItem = " + position);
		initFragments();
		Fragment f = null;
		if(mFragments.get(position)!=null){
		    f = mFragments.get(position);
		}else{
		    if(position<3){
			f = DynamicFragmentItem.newInstance(types[position]);
		    }
		    mFragments.set(position, f);
		}
		return f;
	}

	/**
	 * Adds getCount() nulls only while the list is shorter than that, so get and set by position
	 * stay in range; after the first call it adds nothing.
	 */
	private void initFragments(){
	    if(mFragments.size() < getCount()){
		for(int i=0; i<getCount(); i++){
		    mFragments.add(null);
		}
	    }
	}

	/**
	 * Left empty so the superclass does not detach a page's fragment when it scrolls away.
	 */
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
	}

	@Override
	public int getCount() {
		return mCount;
	}

}
