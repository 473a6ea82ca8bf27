// Stand-in for the ViewPagerIndicator library's TabPageIndicator: a row of tabs for a ViewPager
// (support-v4), one tab per page of its adapter, titled by the adapter's getPageTitle. A tap on
// a tab tells the OnTabReselectedListener (onTabClicked, then onTabReselected when the tab was
// already selected) and selects that page; paging moves the selected tab. setViewPager takes the
// pager's page-change listener (support-v4 r7 has a single one), so a caller that wants page
// changes sets its listener here and gets every call passed on. The selected tab shows in a
// strong colour and bold; the row scrolls to keep it in view.
package com.viewpagerindicator;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class TabPageIndicator extends HorizontalScrollView implements ViewPager.OnPageChangeListener {

	/** Told of every tap on a tab, and of a tap on the tab that was already selected. */
	public interface OnTabReselectedListener {
		void onTabReselected(int position);

		void onTabClicked(int position);
	}

	private static final int SELECTED_COLOR = 0xFFE8455A;
	private static final int NORMAL_COLOR = 0xFF555555;
	private static final int SELECTED_BACKGROUND = 0xFFFBE3E6;

	private final LinearLayout mTabLayout;
	private ViewPager mViewPager;
	private ViewPager.OnPageChangeListener mListener;
	private OnTabReselectedListener mTabReselectedListener;

	private final OnClickListener mTabClickListener = new OnClickListener() {
		@Override
		public void onClick(View view) {
			int oldSelected = mViewPager.getCurrentItem();
			int newSelected = (Integer) view.getTag();
			if (mTabReselectedListener != null) {
				// Listeners are told before the pager moves; the library calls setCurrentItem
				// first and only then onTabReselected.
				mTabReselectedListener.onTabClicked(newSelected);
				if (oldSelected == newSelected) {
					mTabReselectedListener.onTabReselected(newSelected);
				}
			}
			mViewPager.setCurrentItem(newSelected);
			selectTab(newSelected);
		}
	};

	public TabPageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		setHorizontalScrollBarEnabled(false);
		// Always on here; the library sets it in onMeasure, only when the width is exact.
		setFillViewport(true);
		mTabLayout = new LinearLayout(context);
		addView(mTabLayout, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
	}

	/** Makes one tab per page of the pager's adapter (set the adapter first). */
	public void setViewPager(ViewPager view) {
		PagerAdapter adapter = view.getAdapter();
		if (adapter == null) {
			throw new IllegalStateException("ViewPager does not have an adapter.");
		}
		// Each call rebuilds the tabs, even for the pager already set; the library returns at once
		// when given the same pager.
		mViewPager = view;
		view.setOnPageChangeListener(this);
		mTabLayout.removeAllViews();
		float density = getResources().getDisplayMetrics().density;
		int padH = (int) (12 * density);
		int padV = (int) (8 * density);
		for (int i = 0; i < adapter.getCount(); i++) {
			CharSequence title = adapter.getPageTitle(i);
			TextView tab = new TextView(getContext());
			tab.setTag(i);
			tab.setText(title != null ? title : "");
			tab.setGravity(Gravity.CENTER);
			tab.setPadding(padH, padV, padH, padV);
			tab.setFocusable(true);
			// Colours and padding are fixed here; the library takes them from the theme's
			// vpiTabPageIndicatorStyle.
			tab.setTextColor(new ColorStateList(new int[][] { { android.R.attr.state_selected }, {} },
					new int[] { SELECTED_COLOR, NORMAL_COLOR }));
			StateListDrawable background = new StateListDrawable();
			background.addState(new int[] { android.R.attr.state_selected }, new ColorDrawable(SELECTED_BACKGROUND));
			background.addState(new int[0], new ColorDrawable(0));
			tab.setBackgroundDrawable(background);
			tab.setOnClickListener(mTabClickListener);
			mTabLayout.addView(tab, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
		}
		selectTab(view.getCurrentItem());
		requestLayout();
	}

	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		mListener = listener;
	}

	public void setOnTabReselectedListener(OnTabReselectedListener listener) {
		mTabReselectedListener = listener;
	}

	private void selectTab(int item) {
		for (int i = 0; i < mTabLayout.getChildCount(); i++) {
			TextView tab = (TextView) mTabLayout.getChildAt(i);
			boolean selected = i == item;
			tab.setSelected(selected);
			tab.setTypeface(null, selected ? Typeface.BOLD : Typeface.NORMAL);
		}
		final View tab = mTabLayout.getChildAt(item);
		if (tab != null) {
			post(new Runnable() {
				@Override
				public void run() {
					smoothScrollTo(tab.getLeft() - (getWidth() - tab.getWidth()) / 2, 0);
				}
			});
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		if (mListener != null) {
			mListener.onPageScrollStateChanged(state);
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		if (mListener != null) {
			mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
		}
	}

	@Override
	public void onPageSelected(int position) {
		selectTab(position);
		if (mListener != null) {
			mListener.onPageSelected(position);
		}
	}
}
