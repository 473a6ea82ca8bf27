/*
 * Keeps a window of child views that covers the visible width, anchored by mFirstPosition and
 * mFirstLeft. Every scroll shifts the children, then fill drops those that left the view and adds
 * adapter views at either edge, and clampEnds pulls the row back so neither end leaves a gap.
 * Drags and flings come through a GestureDetector fed from dispatchTouchEvent; a fling runs a
 * Scroller whose per-frame deltas computeScroll sends down the same scrollByPixels path. Removed
 * children are pooled by view type and offered back to the adapter as convert views; a data change
 * makes the next layout rebuild every child.
 */
package com.garretra.kshare.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * A list laid out left to right that scrolls and flings sideways. Only the items in sight are
 * views; the ones scrolled out are handed back to the adapter for reuse. A tap on an item goes to
 * the OnItemClickListener with the item's adapter position. Items take the list's height; their
 * width is their own.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

	private ListAdapter mAdapter;
	/** adapter position of the first child */
	private int mFirstPosition = 0;
	/** left edge of the first child; 0 or less once scrolled */
	private int mFirstLeft = 0;
	private boolean mDataChanged = false;
	private int mLastFlingX = 0;
	private final Scroller mScroller;
	private final GestureDetector mGesture;
	/**
	 * One pool per view type, indexed by getItemViewType and grown on demand in recycleChild.
	 */
	private final List<LinkedList<View>> mRecycled = new ArrayList<LinkedList<View>>();

	private final DataSetObserver mObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			// Keeps the scroll position but rebuilds all children at the next layout, since their
			// contents may no longer match.
			mDataChanged = true;
			requestLayout();
			invalidate();
		}

		@Override
		public void onInvalidated() {
			mFirstPosition = 0;
			mFirstLeft = 0;
			mDataChanged = true;
			requestLayout();
			invalidate();
		}
	};

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new Scroller(context);
		mGesture = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				mScroller.forceFinished(true);
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				if (Math.abs(distanceX) > Math.abs(distanceY) && getParent() != null) {
					// A mostly sideways drag stops a scrolling parent from taking the gesture
					// away.
					getParent().requestDisallowInterceptTouchEvent(true);
				}
				// distanceX is the previous point minus the current one, so it is negated to move
				// the items with the finger.
				scrollByPixels(-(int) distanceX);
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				mLastFlingX = 0;
				// The fling starts at 0 with bounds so wide they never stop it; computeScroll
				// turns its positions into deltas, and the ends are enforced by clampEnds.
				mScroller.fling(0, 0, (int) -velocityX, 0, -Integer.MAX_VALUE / 2, Integer.MAX_VALUE / 2, 0, 0);
				invalidate();
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				Rect rect = new Rect();
				for (int i = 0; i < getChildCount(); i++) {
					View child = getChildAt(i);
					child.getHitRect(rect);
					if (rect.contains((int) e.getX(), (int) e.getY())) {
						// Child i sits at adapter position mFirstPosition + i because children are
						// kept in adapter order with no gaps.
						int position = mFirstPosition + i;
						performItemClick(child, position, mAdapter.getItemId(position));
						return true;
					}
				}
				return false;
			}
		});
	}

	@Override
	public ListAdapter getAdapter() {
		return mAdapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mObserver);
		}
		mAdapter = adapter;
		if (mAdapter != null) {
			mAdapter.registerDataSetObserver(mObserver);
		}
		mFirstPosition = 0;
		mFirstLeft = 0;
		mDataChanged = true;
		requestLayout();
	}

	/**
	 * There is no selected item in this list.
	 */
	@Override
	public View getSelectedView() {
		return null;
	}

	/**
	 * Scrolls so that the item at position is the first one in sight.
	 */
	@Override
	public void setSelection(int position) {
		mFirstPosition = Math.max(position, 0);
		mFirstLeft = 0;
		mDataChanged = true;
		requestLayout();
	}

	@Override
	public int getFirstVisiblePosition() {
		return mFirstPosition;
	}

	@Override
	public int getLastVisiblePosition() {
		return mFirstPosition + getChildCount() - 1;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		if (heightMode != MeasureSpec.EXACTLY && mAdapter != null && mAdapter.getCount() > 0) {
			// without a fixed height the list is as tall as its first item
			View first = mAdapter.getView(0, null, this);
			ViewGroup.LayoutParams lp = first.getLayoutParams();
			int childHeightSpec = lp != null && lp.height > 0
					? MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY)
					: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
			first.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), childHeightSpec);
			int height = first.getMeasuredHeight() + getPaddingTop() + getPaddingBottom();
			if (heightMode == MeasureSpec.AT_MOST) {
				height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
			}
			setMeasuredDimension(getMeasuredWidth(), height);
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (mAdapter == null) {
			removeAllViewsInLayout();
			return;
		}
		// Changed data makes old views unfit for reuse, so they are dropped along with the pools;
		// otherwise the children are recycled and obtained again so a new size lays out afresh.
		if (mDataChanged) {
			mRecycled.clear();
			removeAllViewsInLayout();
			mDataChanged = false;
		} else {
			while (getChildCount() > 0) {
				recycleChild(getChildCount() - 1);
			}
		}
		int count = mAdapter.getCount();
		// If the list shrank past the first visible position, layout restarts at the last item.
		if (mFirstPosition >= count) {
			mFirstPosition = Math.max(count - 1, 0);
			mFirstLeft = 0;
		}
		fill();
		clampEnds();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		boolean handled = super.dispatchTouchEvent(ev);
		// Children see the event first and the detector sees it too, so drags over children still
		// scroll the list; the result is true if either used it.
		handled |= mGesture.onTouchEvent(ev);
		return handled;
	}

	@Override
	public void computeScroll() {
		if (mScroller.computeScrollOffset()) {
			int x = mScroller.getCurrX();
			// The Scroller reports an absolute position from 0; only the change since the last
			// frame is applied.
			int delta = x - mLastFlingX;
			mLastFlingX = x;
			// A step that moves nothing means an end was reached, so the fling stops there.
			if (delta != 0 && !scrollByPixels(-delta)) {
				mScroller.forceFinished(true);
				return;
			}
			postInvalidate();
		}
	}

	/**
	 * Moves the items dx pixels (positive to the right), stopping at either end. Returns whether
	 * anything moved.
	 */
	private boolean scrollByPixels(int dx) {
		if (mAdapter == null || getChildCount() == 0 || dx == 0) {
			return false;
		}
		int firstPosition = mFirstPosition;
		int firstLeft = mFirstLeft;
		offsetChildren(dx);
		fill();
		clampEnds();
		// Movement is judged by the first position and its left edge, so a scroll held at an end
		// by clampEnds reports false even though the children were shifted and shifted back.
		return firstPosition != mFirstPosition || firstLeft != mFirstLeft;
	}

	private void offsetChildren(int dx) {
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).offsetLeftAndRight(dx);
		}
		mFirstLeft += dx;
	}

	/**
	 * Drops the children that left the view and adds the ones coming into it on either side.
	 */
	private void fill() {
		int width = getWidth();
		int count = mAdapter.getCount();
		// Children scrolled fully off the left are recycled one at a time, moving mFirstLeft by
		// each width: a 100-wide first child at left -120 leaves mFirstLeft at -20, the next
		// child's left edge.
		while (getChildCount() > 0 && getChildAt(0).getRight() <= 0) {
			mFirstLeft += getChildAt(0).getWidth();
			recycleChild(0);
			mFirstPosition++;
		}
		while (getChildCount() > 0 && getChildAt(getChildCount() - 1).getLeft() >= width) {
			recycleChild(getChildCount() - 1);
		}
		if (getChildCount() == 0 && mFirstPosition >= count) {
			mFirstPosition = Math.max(count - 1, 0);
			mFirstLeft = 0;
		}
		int right = getChildCount() > 0 ? getChildAt(getChildCount() - 1).getRight() : mFirstLeft;
		int position = mFirstPosition + getChildCount();
		// Appends items to the right until the width is covered or the adapter runs out.
		while (right < width && position < count) {
			View child = obtainView(position, -1);
			child.layout(right, getPaddingTop(), right + child.getMeasuredWidth(),
					getPaddingTop() + child.getMeasuredHeight());
			right += child.getMeasuredWidth();
			position++;
		}
		// A gap before the first child is filled by inserting earlier items at index 0, moving
		// mFirstLeft left by each width.
		while (mFirstLeft > 0 && mFirstPosition > 0) {
			mFirstPosition--;
			View child = obtainView(mFirstPosition, 0);
			mFirstLeft -= child.getMeasuredWidth();
			child.layout(mFirstLeft, getPaddingTop(), mFirstLeft + child.getMeasuredWidth(),
					getPaddingTop() + child.getMeasuredHeight());
		}
	}

	/**
	 * Keeps the first item from leaving a gap at the left and, when the last item is in sight,
	 * the last one from leaving a gap at the right.
	 */
	private void clampEnds() {
		if (getChildCount() == 0) {
			return;
		}
		if (mFirstPosition == 0 && mFirstLeft > 0) {
			offsetChildren(-mFirstLeft);
		}
		int lastPosition = mFirstPosition + getChildCount() - 1;
		int lastRight = getChildAt(getChildCount() - 1).getRight();
		if (lastPosition == mAdapter.getCount() - 1 && lastRight < getWidth()) {
			int shift = getWidth() - lastRight;
			// When the whole list is narrower than the view, the shift stops once the first item
			// is back at 0, leaving the gap at the right.
			if (mFirstPosition == 0) {
				shift = Math.min(shift, -mFirstLeft);
			}
			if (shift > 0) {
				offsetChildren(shift);
				// The shift may uncover space at the left, so fill runs again to insert earlier
				// items.
				fill();
			}
		}
	}

	private View obtainView(int position, int index) {
		int type = mAdapter.getItemViewType(position);
		View convert = null;
		// A convert view is offered only if a pool for that type exists and holds one; a negative
		// type always gets a fresh view.
		if (type >= 0 && type < mRecycled.size() && !mRecycled.get(type).isEmpty()) {
			convert = mRecycled.get(type).removeFirst();
		}
		View child = mAdapter.getView(position, convert, this);
		ViewGroup.LayoutParams lp = child.getLayoutParams();
		if (lp == null) {
			lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
		}
		addViewInLayout(child, index, lp, true);
		int widthSpec = lp.width > 0 ? MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY)
				: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		int height = Math.max(getHeight() - getPaddingTop() - getPaddingBottom(), 0);
		// Height is forced to the list's inner height; width is the item's fixed width or its
		// natural one.
		child.measure(widthSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		return child;
	}

	private void recycleChild(int index) {
		View child = getChildAt(index);
		// The type is looked up from the child's position, so this must run before mFirstPosition
		// changes, as fill does before incrementing it.
		int type = mAdapter.getItemViewType(mFirstPosition + index);
		removeViewInLayout(child);
		if (type >= 0) {
			while (mRecycled.size() <= type) {
				mRecycled.add(new LinkedList<View>());
			}
			mRecycled.get(type).add(child);
		}
	}
}
