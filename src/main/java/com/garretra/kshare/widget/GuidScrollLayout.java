/*
 * Touch handling has two halves: onInterceptTouchEvent watches moves over the children and claims
 * the gesture once it is mostly horizontal, then onTouchEvent drags the scroll offset and, on
 * release, onRelease picks a target page. snapToScreen records mCurScreen, starts the Scroller
 * animation and fires the listener; computeScroll then steps the offset each frame until the
 * Scroller finishes. mCurScreen is the only page state, and onLayout uses it to re-place the view
 * after a size change.
 */
package com.garretra.kshare.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * Pages of the new-user guide side by side, each as large as this view; a horizontal swipe or
 * fling moves one page and snaps. The listener hears each page step (left = back, right =
 * forward) and a forward swipe on the last page (out of range), which ends the guide.
 */
public class GuidScrollLayout extends ViewGroup {

	public interface OnScrollListener {
		void onScrollLeft();

		void onScrollRight();

		void onScrollOutOfRange();
	}

	/**
	 * Pixels per second; a release faster than this moves one page however far the finger dragged.
	 */
	private static final int SNAP_VELOCITY = 600;

	private final Scroller mScroller;
	private final int mTouchSlop;
	private VelocityTracker mVelocityTracker;
	private OnScrollListener mListener;
	private int mCurScreen = 0;
	private float mLastMotionX, mLastMotionY;
	private boolean mIsBeingDragged = false;

	public GuidScrollLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new Scroller(context);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setOnScrollListener(OnScrollListener listener) {
		mListener = listener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		// Every child is forced to exactly this view's size, which is what makes page N start at N
		// times the width.
		int childWidth = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
		int childHeight = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).measure(childWidth, childHeight);
		}
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int left = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() != View.GONE) {
				int w = child.getMeasuredWidth();
				child.layout(left, 0, left + w, child.getMeasuredHeight());
				left += w;
			}
		}
		// After a size change the view jumps to the current page without animation unless a drag
		// is under way, so a new width does not leave it at the old offset.
		if (changed && !mIsBeingDragged) {
			mScroller.forceFinished(true);
			scrollTo(mCurScreen * getWidth(), 0);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			mLastMotionX = ev.getX();
			mLastMotionY = ev.getY();
			// A finger landing during a snap animation takes over at once instead of waiting for
			// the slop.
			mIsBeingDragged = !mScroller.isFinished();
			break;
		case MotionEvent.ACTION_MOVE:
			float dx = Math.abs(ev.getX() - mLastMotionX);
			float dy = Math.abs(ev.getY() - mLastMotionY);
			// Only a move past the touch slop that is more sideways than vertical is taken from
			// the children.
			if (dx > mTouchSlop && dx > dy) {
				mIsBeingDragged = true;
				mLastMotionX = ev.getX();
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mIsBeingDragged = false;
			break;
		}
		return mIsBeingDragged;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(ev);
		float x = ev.getX();
		switch (ev.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			if (!mScroller.isFinished()) {
				mScroller.abortAnimation();
			}
			mLastMotionX = x;
			mIsBeingDragged = true;
			return true;
		case MotionEvent.ACTION_MOVE:
			int deltaX = (int) (mLastMotionX - x);
			mLastMotionX = x;
			// a little give past either end, no more than a third of a page
			int max = Math.max(getChildCount() - 1, 0) * getWidth() + getWidth() / 3;
			int target = Math.max(-getWidth() / 3, Math.min(max, getScrollX() + deltaX));
			scrollTo(target, 0);
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mVelocityTracker.computeCurrentVelocity(1000);
			int velocityX = (int) mVelocityTracker.getXVelocity();
			mVelocityTracker.recycle();
			mVelocityTracker = null;
			mIsBeingDragged = false;
			onRelease(velocityX);
			return true;
		}
		return super.onTouchEvent(ev);
	}

	private void onRelease(int velocityX) {
		int width = getWidth();
		if (width == 0) {
			return;
		}
		int last = Math.max(getChildCount() - 1, 0);
		int target;
		// A positive velocity is a rightward fling, which shows the previous page.
		if (velocityX > SNAP_VELOCITY) {
			target = mCurScreen - 1;
		} else if (velocityX < -SNAP_VELOCITY) {
			target = mCurScreen + 1;
		} else {
			// A slow release takes the nearest page by rounding, e.g. scroll 460 on 300-wide pages
			// gives (460 + 150) / 300 = 2; past the left edge it asks for -1 (clamped to 0), and
			// more than a quarter page beyond the last page counts as leaving the guide.
			target = (getScrollX() + width / 2) / width;
			if (getScrollX() < 0) {
				target = -1;
			} else if (getScrollX() > last * width + width / 4) {
				target = last + 1;
			}
		}
		// Any target past the last page, by fling or overscroll, snaps back to the last page and
		// reports out of range instead of a step.
		if (target > last) {
			snapToScreen(last);
			if (mListener != null) {
				mListener.onScrollOutOfRange();
			}
			return;
		}
		snapToScreen(Math.max(target, 0));
	}

	private void snapToScreen(int whichScreen) {
		int old = mCurScreen;
		mCurScreen = whichScreen;
		int delta = whichScreen * getWidth() - getScrollX();
		// Duration is 2 ms per pixel, capped at 600 ms.
		mScroller.startScroll(getScrollX(), 0, delta, 0, Math.min(Math.abs(delta) * 2, 600));
		invalidate();
		if (mListener != null) {
			// One callback per page crossed, fired when the snap starts rather than when the
			// animation ends.
			for (int i = old; i < whichScreen; i++) {
				mListener.onScrollRight();
			}
			for (int i = old; i > whichScreen; i--) {
				mListener.onScrollLeft();
			}
		}
	}

	@Override
	public void computeScroll() {
		if (mScroller.computeScrollOffset()) {
			scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
			postInvalidate();
		}
	}
}
