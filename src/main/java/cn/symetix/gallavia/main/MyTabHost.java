/*
 * Adds nothing to FragmentTabHost; it keeps only the constructor that layout inflation calls, so
 * XML can name this class.
 */
package cn.symetix.gallavia.main;

import android.content.Context;
import android.support.v4.app.FragmentTabHost;
import android.util.AttributeSet;

/**
 * The main screen's tab host (android.R.id.tabhost in activity_main_tab_host): each tab shows a
 * support Fragment in the container given to setup, tagged with the tab's tag.
 */
public class MyTabHost extends FragmentTabHost {

	public MyTabHost(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
