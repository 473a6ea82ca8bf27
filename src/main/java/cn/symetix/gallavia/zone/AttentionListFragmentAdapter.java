/*
 * A pager adapter with two tabs of user lists for one uid: page 0 lists Follows and page 1 lists
 * User_Subscription. Each fragment is built on first request and cached in a field, so repeat
 * getItem calls return the same instance.
 */
package cn.symetix.gallavia.zone;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.garretra.kshare.fragments.UserListFragment;
import com.garretra.kshare.requestobjs.UserList;

class AttentionListFragmentAdapter extends FragmentPagerAdapter {

	private static final String[] CONTENT = new String[] {   "   关注   ", "   推送   " };
	public String uid;
	private  UserListFragment fragment1;
	private  UserListFragment fragment2;
	
	public AttentionListFragmentAdapter(FragmentManager fm,String uid) {
		super(fm);
		this.uid = uid;
	}

	@Override
	public Fragment getItem(int position) {
		Fragment fr = null;
		switch (position) {
		case 0:
			if(fragment1 == null){
				fragment1 = UserListFragment.newInstance(UserList.UserListType.Follows,uid);
			}
			
			fr = fragment1;
			break;
		case 1:
			if(fragment2 == null){
				fragment2 = UserListFragment.newInstance(UserList.UserListType.User_Subscription,uid);
			}
			fr = fragment2;
			break;
		default:
			fr = null;
			break;
		}
		return fr;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		// Titles come from CONTENT and are padded with spaces; the modulo keeps any position in
		// range, so position 3 maps to index 1.
		return CONTENT[position % CONTENT.length].toUpperCase();
	}

	@Override
	public int getCount() {
		return CONTENT.length;
	}
}
