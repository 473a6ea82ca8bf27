package com.garretra.kshare.widget;

import android.content.Context;
import android.util.AttributeSet;

import cn.symetix.gallavia.widget.GridViewWithHeaderAndFooter;

/**
 * Pull-to-refresh around a grid that can carry header and footer views.
 */
public class PullToRefreshGridViewWithHeaderAndFooter extends PullToRefreshBase<GridViewWithHeaderAndFooter> {

	public PullToRefreshGridViewWithHeaderAndFooter(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected GridViewWithHeaderAndFooter createRefreshableView(Context context, AttributeSet attrs) {
		return new GridViewWithHeaderAndFooter(context, attrs);
	}
}
