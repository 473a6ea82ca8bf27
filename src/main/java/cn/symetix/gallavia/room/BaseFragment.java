/*
 * Fragment base whose onBackPressed returns false unless a subclass overrides it.
 */
package cn.symetix.gallavia.room;

import android.support.v4.app.Fragment;

public class BaseFragment extends Fragment {
	public boolean onBackPressed() {
		return false;
	}
}
