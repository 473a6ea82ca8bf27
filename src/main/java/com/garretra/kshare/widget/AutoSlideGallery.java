/*
 * Gallery that can step its selection on a timer, and whose flings each move exactly one item.
 * startAutoSlide schedules a TimerTask that posts a message to a Handler. The handler moves one
 * item and reverses direction at either end, so the selection bounces between the first and last
 * item. A press stops the timer and a release restarts it. setAutoSlide(true) must be called
 * first, or startAutoSlide does nothing.
 */
package com.garretra.kshare.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Gallery;

import java.util.Timer;
import java.util.TimerTask;

public class AutoSlideGallery extends Gallery {

	private static final long DEFAULT_DELAY = 2000;
	private static final boolean DEFAULT_AUTO_SLIDE = false;
	private static final boolean DEFAULT_CAN_ONTOUCN = true;

	private boolean mIsAutoSlide;
	private Timer mTimer;
	private Handler mHandler;
	private TimerTask mTimerTask;
	private long mDelay;

	private static final int MSG_AUTO_SLIDE = 1;
	private boolean isCanOnTouchEvent;

	private boolean isSrollLeft;

	public AutoSlideGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public void setAutoSlide(boolean mIsAutoSlide) {
		this.mIsAutoSlide = mIsAutoSlide;
	}

	/**
	 * 设置滑动gallery是否响应用户的滑动手势
	 * 
	 * @param isCanOnTouchEvent
	 */
	public void setCanOnTouchEvent(boolean isCanOnTouchEvent) {
		this.isCanOnTouchEvent = isCanOnTouchEvent;
	}

	public void setDelay(long mDelay) {
		this.mDelay = mDelay;
	}

	private void init() {
		mDelay = DEFAULT_DELAY;
		mIsAutoSlide = DEFAULT_AUTO_SLIDE;
		isCanOnTouchEvent = DEFAULT_CAN_ONTOUCN;
	}

	public void startAutoSlide() {
		if (mIsAutoSlide) {
			if (mHandler == null) {
				// The timer thread only posts a message, and the view is moved from the handler,
				// which runs on the looper of the thread that created it here.
				mHandler = new AutoSlideHandler();
			}
			if (mTimerTask == null) {
				mTimerTask = new AutoSlideTimerTask();
			}
			if (mTimer == null) {
				mTimer = new Timer();
			}
			// New objects are created after each cancelAutoSlide, because it cancels and nulls
			// them and a cancelled Timer or TimerTask cannot be scheduled again.
			mTimer.schedule(mTimerTask, mDelay, mDelay);
		}
	}

	class AutoSlideHandler extends Handler {
		@Override
		public void handleMessage(Message mes) {
			super.handleMessage(mes);
			switch (mes.what) {
			case MSG_AUTO_SLIDE:
				// Reaching the last item turns the direction left and reaching the first turns it
				// right; with 3 items the selection goes 0, 1, 2, 1, 0, 1.
				if (getSelectedItemPosition() == getCount() - 1) {
					isSrollLeft = true;
				}
				if (getSelectedItemPosition() == 0) {
					isSrollLeft = false;
				}
				if (isSrollLeft) {
					scrollToLeft();
				} else {
					scrollToRight();
				}

				break;
			default:
				break;
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// With touch disabled, the gesture is ignored entirely and auto slide is not paused.
		if (!isCanOnTouchEvent) {
			return false;
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (mIsAutoSlide) {
				cancelAutoSlide();
			}
			break;
		case MotionEvent.ACTION_UP:
			if (mIsAutoSlide) {
				startAutoSlide();
			}
			break;
		}
		return super.onTouchEvent(event);
	}

	public void cancelAutoSlide() {
		// Nulling the handler makes a task run that has not yet read mHandler skip its message,
		// because run() reads the field once into a local and checks it for null.
		if (mHandler != null) {
			mHandler = null;
		}
		if (mTimerTask != null) {
			mTimerTask.cancel();
			mTimerTask = null;
		}
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
	}

	/**
	 * Replaces Gallery's fling so that one fling moves one item whatever its velocity; it returns
	 * true even when touch is disabled.
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		if (isCanOnTouchEvent) {
			if (velocityX > 0) {
				scrollToLeft();
			} else {
				scrollToRight();
			}
		}
		return true;
	}

	private void scrollToRight() {
		onScroll(null, null, 1, 0);
		// Moves one item by passing a D-pad key press to Gallery's own key handling.
		super.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, null);
	}

	private void scrollToLeft() {
		onScroll(null, null, -1, 0);
		super.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, null);
	}

	class AutoSlideTimerTask extends TimerTask {

		@Override
		public void run() {
			Handler handler = mHandler;
			if (handler != null) {
				handler.sendEmptyMessage(MSG_AUTO_SLIDE);
			}
		}

	}
}
