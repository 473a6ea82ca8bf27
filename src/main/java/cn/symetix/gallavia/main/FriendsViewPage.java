/*
 * A ViewPager that only forwards its two constructors; the friends screen casts its pager to this
 * type.
 */
package cn.symetix.gallavia.main;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

public class FriendsViewPage extends ViewPager {

	public FriendsViewPage(Context context) {
		super(context);
	}

	public FriendsViewPage(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
