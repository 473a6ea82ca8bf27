/*
 * A ViewPager that declines to intercept touches while page 0 is current, unless the shared static
 * isOnFlingRight flag is set, so views inside the first page keep the gesture.
 */
package cn.symetix.gallavia.main;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class MainTabViewPage extends ViewPager {
	public static boolean isOnFlingRight = false;

	public MainTabViewPage(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MainTabViewPage(Context context) {
		super(context);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent arg0) {
		if (!isOnFlingRight && getCurrentItem() == 0) {
			return false;
		}
		return super.onInterceptTouchEvent(arg0);
	}

	@Override
	public boolean onTouchEvent(MotionEvent arg0) {
		return super.onTouchEvent(arg0);
	}

}
