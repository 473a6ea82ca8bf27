// Stand-in for the Android-PullToRefresh library's PullToRefreshBase: a vertical layout that
// wraps one scrolling view (getRefreshableView) and turns a pull past its top or bottom edge into
// a refresh. This small replacement follows the finger with the wrapped view while pulling; when
// the pull is let go beyond a threshold it calls the OnRefreshListener2 (onPullDownToRefresh at
// the top, onPullUpToRefresh at the bottom) and takes no new pull until onRefreshComplete.
// Views that a layout nests inside go into the wrapped view.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public abstract class PullToRefreshBase extends LinearLayout {

	/** Gets both ends of a pull; the caller ends each refresh with onRefreshComplete. */
	public interface OnRefreshListener2 {
		void onPullDownToRefresh(PullToRefreshBase refreshView);

		void onPullUpToRefresh(PullToRefreshBase refreshView);
	}

	private static final float FRICTION = 2f;

	private final View mRefreshableView;
	private final int mTouchSlop;
	private final int mThreshold;
	private OnRefreshListener2 mListener;
	private boolean mRefreshing;
	private float mStartY;
	/** 1 while pulling down from the top, -1 while pulling up from the bottom, else 0. */
	private int mPullDirection;

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mThreshold = (int) (64 * context.getResources().getDisplayMetrics().density);
		// No header or footer with pull labels is added here, unlike the library, whose loading
		// views show the pull and refresh texts.
		mRefreshableView = createRefreshableView(context, attrs);
		super.addView(mRefreshableView, -1, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));
	}

	/** Makes the wrapped scrolling view. */
	protected abstract View createRefreshableView(Context context, AttributeSet attrs);

	public View getRefreshableView() {
		return mRefreshableView;
	}

	public void setOnRefreshListener(OnRefreshListener2 listener) {
		mListener = listener;
	}

	/** Ends the current refresh, so a new pull can start one. */
	public void onRefreshComplete() {
		mRefreshing = false;
		mRefreshableView.setTranslationY(0);
	}

	@Override
	public void addView(View child, int index, ViewGroup.LayoutParams params) {
		if (mRefreshableView instanceof ViewGroup) {
			((ViewGroup) mRefreshableView).addView(child, index, params);
		} else {
			super.addView(child, index, params);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mStartY = ev.getY();
			mPullDirection = 0;
			break;
		case MotionEvent.ACTION_MOVE:
			float dy = ev.getY() - mStartY;
			// Both ends can always be pulled here, while the library's default mode takes only
			// pulls from the top unless the mode is set to both.
			if (mListener != null && !mRefreshing && Math.abs(dy) > mTouchSlop) {
				if (dy > 0 && !mRefreshableView.canScrollVertically(-1)) {
					mPullDirection = 1;
				} else if (dy < 0 && !mRefreshableView.canScrollVertically(1)) {
					mPullDirection = -1;
				}
			}
			break;
		default:
			break;
		}
		return mPullDirection != 0;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mPullDirection == 0) {
			return false;
		}
		float dy = ev.getY() - mStartY;
		// Only the pulled way counts; pushing back past the start ends at no offset.
		float pull = mPullDirection > 0 ? Math.max(dy, 0) : Math.min(dy, 0);
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_MOVE:
			mRefreshableView.setTranslationY(pull / FRICTION);
			return true;
		case MotionEvent.ACTION_UP:
			int direction = mPullDirection;
			mPullDirection = 0;
			mRefreshableView.setTranslationY(0);
			if (Math.abs(pull) / FRICTION >= mThreshold && mListener != null) {
				mRefreshing = true;
				if (direction > 0) {
					mListener.onPullDownToRefresh(this);
				} else {
					mListener.onPullUpToRefresh(this);
				}
			}
			return true;
		case MotionEvent.ACTION_CANCEL:
			mPullDirection = 0;
			mRefreshableView.setTranslationY(0);
			return true;
		default:
			return true;
		}
	}
}
