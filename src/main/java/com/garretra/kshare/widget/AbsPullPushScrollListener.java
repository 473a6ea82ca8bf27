/*
 * Turns list scroll callbacks into two events. onScroll records the first visible position and an
 * adjusted last position. When scrolling stops, onScrollStateChanged calls onPushMore if that last
 * position equals getCount(), or else onPullRefresh if the first visible position is 0. Subclasses
 * supply the count, the offset and both actions.
 */
package com.garretra.kshare.widget;

import android.widget.AbsListView;

import com.garretra.kshare.utils.ULog;

public abstract class AbsPullPushScrollListener implements
		AbsListView.OnScrollListener {

	private static boolean DEBUG = false;
	private int firstItem = 0;
	private int lastItem = 0;
	private String LOG_TAG = "IndexActivity";

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if (DEBUG)
			ULog.d(LOG_TAG, "firstVisibleItem=" + firstVisibleItem);
		if (DEBUG)
			ULog.d(LOG_TAG, "visibleItemCount=" + visibleItemCount);
		if (DEBUG)
			ULog.d(LOG_TAG, "totalItemCount=" + totalItemCount);
		// Example: first visible 10, 5 visible and offset 1 give lastItem 14, which triggers
		// onPushMore when getCount() returns 14.
		lastItem = firstVisibleItem + visibleItemCount - getOffset();
		firstItem = firstVisibleItem;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (DEBUG)
			ULog.d(LOG_TAG, "onScrollStateChanged lastitem" + lastItem);
		// The load-more check is tested first, so a list short enough to show both ends triggers
		// only onPushMore.
		if (lastItem == getCount() && scrollState == SCROLL_STATE_IDLE) {
			// 刷新更多业务代码
			if (DEBUG)
				ULog.d(LOG_TAG, "onScrollStateChanged--------next");
			onPushMore();
		} else if (firstItem == 0 && scrollState == SCROLL_STATE_IDLE) {
			// 刷新最新业务代码
			if (DEBUG)
				ULog.d(LOG_TAG, "onScrollStateChanged--------refresh");
			onPullRefresh();
		}
	}

	public abstract int getCount();

	public abstract int getOffset();

	public abstract void onPushMore();

	public abstract void onPullRefresh();
}
