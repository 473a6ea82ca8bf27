/*
 * Draws the dots itself: setCount and setSeletion update two ints and ask for a redraw, onMeasure
 * sizes the view to fit the dots plus padding, and onDraw centres the row in whatever width it was
 * given.
 */
package com.garretra.kshare.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A row of page dots under a gallery or pager: one dot per page, the selected page's dot drawn
 * solid white and the others grey.
 */
public class FlowIndicator extends View {

	private static final int SELECTED_COLOR = Color.WHITE;
	/**
	 * ARGB: the 0x99 alpha makes the grey partly see-through.
	 */
	private static final int NORMAL_COLOR = 0x99888888;

	private int mCount = 0;
	private int mSelection = 0;
	private final float mRadius;
	private final float mSpace;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public FlowIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = getResources().getDisplayMetrics().density;
		// Sizes are dp scaled to pixels: at density 2 the radius is 6 px and the gap 12 px.
		mRadius = 3 * density;
		mSpace = 6 * density;
		mPaint.setStyle(Paint.Style.FILL);
	}

	public void setCount(int count) {
		mCount = Math.max(count, 0);
		// A shrinking count would leave the selection on a missing dot, so it falls back to the
		// first page.
		if (mSelection >= mCount) {
			mSelection = 0;
		}
		requestLayout();
		invalidate();
	}

	/**
	 * Marks the dot of the given page; a position outside the pages is ignored.
	 */
	public void setSeletion(int index) {
		if (index < 0 || index >= mCount) {
			return;
		}
		mSelection = index;
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// With 3 dots at density 2: 3*12 + 2*12 = 60, plus 1 to cover the float-to-int truncation,
		// so 61 px plus padding.
		int width = (int) (getPaddingLeft() + getPaddingRight() + mCount * 2 * mRadius
				+ Math.max(mCount - 1, 0) * mSpace + 1);
		int height = (int) (getPaddingTop() + getPaddingBottom() + 2 * mRadius + mSpace + 1);
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mCount <= 0) {
			return;
		}
		float total = mCount * 2 * mRadius + (mCount - 1) * mSpace;
		float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - total) / 2;
		float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
		for (int i = 0; i < mCount; i++) {
			mPaint.setColor(i == mSelection ? SELECTED_COLOR : NORMAL_COLOR);
			// Dot i's centre is one radius past the left edge plus i steps of one diameter and one
			// gap.
			canvas.drawCircle(left + mRadius + i * (2 * mRadius + mSpace), cy, mRadius, mPaint);
		}
	}
}
