package com.garretra.kshare.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * A horizontal progress bar with its percentage written in the middle.
 */
public class ProgressTextBar extends ProgressBar {

	private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Rect mBounds = new Rect();

	public ProgressTextBar(Context context, AttributeSet attrs) {
		super(context, attrs, android.R.attr.progressBarStyleHorizontal);
		setIndeterminate(false);
		mTextPaint.setColor(Color.BLACK);
		mTextPaint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
	}

	/**
	 * The text drawn over the bar, e.g. progress 30 of max 120 gives "25%".
	 */
	private String getPercentText() {
		int max = getMax();
		int percent = max > 0 ? (int) (getProgress() * 100L / max) : 0;
		return percent + "%";
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		String text = getPercentText();
		mTextPaint.getTextBounds(text, 0, text.length(), mBounds);
		float x = (getWidth() - mBounds.width()) / 2f;
		float y = (getHeight() + mBounds.height()) / 2f;
		canvas.drawText(text, x, y, mTextPaint);
	}
}
