/*
 * Paging counters for a list request. refresh() resets them to page 1 with the default limit.
 * hasMore() is true only when the total exceeds the limit and the current page is behind the next
 * page.
 */
package com.garretra.kshare.requestobjs;

public class Page {
	public static final int DEFAULT_LIMIT = 20;

	public int mCount;
	public int mCurrentPage;
	public int mIdMax;
	public int mIdMin;
	public int mNextPage;
	public int mPageCount;
	public int mPrevPage;
	public int mTotal;
	public int mLimit = DEFAULT_LIMIT;
	public int mOffset = 0;
	public boolean isMore = true;

	/**
	 * Worked example: total 50, limit 20, current page 1 and next page 2 give true. Straight after
	 * refresh() the current and next page are both 1, so the result is false.
	 */
	public boolean hasMore() {
		return mTotal > mLimit && mCurrentPage < mNextPage;
	}

	public void refresh() {
		mTotal = 0;
		mCount = 0;
		mLimit = DEFAULT_LIMIT;
		mPageCount = 1;
		mCurrentPage = 1;
		mPrevPage = mCurrentPage;
		mNextPage = mCurrentPage;
	}


	public void getNew() {
		isMore = false;
		refresh();
	}

	/**
	 * Only sets the flag; none of the counters are reset.
	 */
	public void getMore() {
		isMore = true;
	}
}
