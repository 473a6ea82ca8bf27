/*
 * Builds the ListView that PullToRefreshBase wraps, created from the layout's attribute set and
 * given one empty header row ahead of anything callers add.
 */
package com.garretra.kshare.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ListView;

/**
 * Pull-to-refresh around a ListView; the list takes the list attributes given in XML. The list's
 * first row (position 0) is the pull header's place, a row that takes no taps: the callers count
 * their items from position 1, after it and before the headers they add themselves.
 */
public class PullToRefreshListView extends PullToRefreshBase<ListView> {

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected ListView createRefreshableView(Context context, AttributeSet attrs) {
		ListView list = new ListView(context, attrs);
		// The null data object and the false isSelectable argument are what keep this placeholder
		// out of item clicks and selection.
		list.addHeaderView(new FrameLayout(context), null, false);
		return list;
	}
}
