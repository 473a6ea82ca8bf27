/*
 * Supplies a PinnedHeaderListView, built from the layout's attribute set, as the child
 * PullToRefreshBase wraps; unlike the plain list wrapper, it adds no placeholder header row.
 */
package com.garretra.kshare.widget;

import android.content.Context;
import android.util.AttributeSet;

import cn.symetix.gallavia.pinnedheaderlistview.PinnedHeaderListView;

/**
 * Pull-to-refresh around a list whose section headers stay pinned at the top.
 */
public class PullToRefreshPinnedHeaderListView extends PullToRefreshBase<PinnedHeaderListView> {

	public PullToRefreshPinnedHeaderListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected PinnedHeaderListView createRefreshableView(Context context, AttributeSet attrs) {
		return new PinnedHeaderListView(context, attrs);
	}
}
