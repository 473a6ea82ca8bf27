/*
 * Builds the scrolling child for PullToRefreshBase: a grid with header and footer support, created
 * from the layout's attribute set, that always starts with one empty header row.
 */
package com.garretra.kshare.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import cn.symetix.gallavia.widget.GridViewWithHeaderAndFooter;

/**
 * Pull-to-refresh around a grid that can carry header views. As in PullToRefreshListView,
 * the grid's first row is the pull header's place, a row that takes no taps, before the headers
 * the callers add.
 */
public class PullToRefreshGridViewWithHeaderAndFooter extends PullToRefreshBase<GridViewWithHeaderAndFooter> {

	public PullToRefreshGridViewWithHeaderAndFooter(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected GridViewWithHeaderAndFooter createRefreshableView(Context context, AttributeSet attrs) {
		GridViewWithHeaderAndFooter grid = new GridViewWithHeaderAndFooter(context, attrs);
		// The empty FrameLayout takes the first header slot, so every header a caller adds later
		// comes after it and sits one position further down.
		grid.addHeaderView(new FrameLayout(context));
		return grid;
	}
}
