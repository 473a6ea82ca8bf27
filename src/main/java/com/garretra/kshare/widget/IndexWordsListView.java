package com.garretra.kshare.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * The index bar beside an alphabetical list: the index words (pinyin initials) stacked top to
 * bottom; touching or dragging along it reports the word under the finger each time it changes.
 * isshow is cleared when the bar is touched, so the owner can tell bar drags (false) from its
 * list being scrolled by hand (the owner sets it true then).
 */
public class IndexWordsListView extends View {

	public interface OnTouchingLetterChangedListener {
		void onTouchingLetterChanged(String s);
	}

	public boolean isshow = false;

	private String[] mWords = new String[0];
	private int mChoose = -1;
	private OnTouchingLetterChangedListener mListener;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final int mTextColor = 0xFF555555;
	private final int mChosenColor = 0xFF1E88E5;
	private final int mPressedBackground = 0x40000000;

	public IndexWordsListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint.setTextAlign(Paint.Align.CENTER);
		mPaint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
	}

	public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener listener) {
		mListener = listener;
	}

	/**
	 * Replaces the index words and redraws the bar.
	 */
	public void setKeyWordAndRefresh(String[] words) {
		mWords = words != null ? words : new String[0];
		mChoose = -1;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mChoose >= 0) {
			canvas.drawColor(mPressedBackground);
		}
		int count = mWords.length;
		if (count == 0) {
			return;
		}
		int top = getPaddingTop();
		float slot = (float) (getHeight() - top - getPaddingBottom()) / count;
		float x = getWidth() / 2f;
		Paint.FontMetrics fm = mPaint.getFontMetrics();
		float baselineOffset = slot / 2f - (fm.ascent + fm.descent) / 2f;
		for (int i = 0; i < count; i++) {
			if (mWords[i] == null) {
				continue;
			}
			mPaint.setColor(i == mChoose ? mChosenColor : mTextColor);
			mPaint.setFakeBoldText(i == mChoose);
			canvas.drawText(mWords[i], x, top + slot * i + baselineOffset, mPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int count = mWords.length;
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			isshow = false;
			getParent().requestDisallowInterceptTouchEvent(true);
			// fall through: the touched word counts at once
		case MotionEvent.ACTION_MOVE:
			if (count > 0) {
				int height = getHeight() - getPaddingTop() - getPaddingBottom();
				int index = height > 0 ? (int) ((event.getY() - getPaddingTop()) * count / height) : 0;
				index = Math.max(0, Math.min(count - 1, index));
				if (index != mChoose) {
					mChoose = index;
					invalidate();
					if (mListener != null && mWords[index] != null) {
						mListener.onTouchingLetterChanged(mWords[index]);
					}
				}
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mChoose = -1;
			invalidate();
			return true;
		}
		return super.onTouchEvent(event);
	}
}
