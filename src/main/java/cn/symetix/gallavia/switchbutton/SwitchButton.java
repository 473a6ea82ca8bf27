/*
 * Draws a fixed-size toggle from the checked and enabled state alone, with no images or animation.
 * onMeasure asks for 50 by 28 dp plus padding. onDraw fills a pill-shaped track in the on or off
 * colour and puts a white knob at the matching end. setChecked redraws, so a change made from code
 * or by a tap shows at once.
 */
package cn.symetix.gallavia.switchbutton;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.CompoundButton;

/**
 * On/off switch drawn as a rounded track with a round knob: green with the knob on the right when
 * checked, grey with the knob on the left when not. Tapping it toggles it, as any CompoundButton.
 */
public class SwitchButton extends CompoundButton {

	private static final int WIDTH_DP = 50;
	private static final int HEIGHT_DP = 28;
	private static final int COLOR_ON = Color.rgb(0x4C, 0xD9, 0x64);
	private static final int COLOR_OFF = Color.rgb(0xCC, 0xCC, 0xCC);
	private static final int COLOR_KNOB = Color.WHITE;

	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF mRect = new RectF();

	public SwitchButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setClickable(true);
	}

	private int dip(int value) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources()
				.getDisplayMetrics());
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// resolveSize keeps this default for WRAP_CONTENT, takes an exact size as given and caps
		// the size at an AT_MOST limit. For example, at density 2 with no padding the switch asks
		// for 100 by 56 px.
		int width = resolveSize(dip(WIDTH_DP) + getPaddingLeft() + getPaddingRight(), widthMeasureSpec);
		int height = resolveSize(dip(HEIGHT_DP) + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
		setMeasuredDimension(width, height);
	}

	@Override
	public void setChecked(boolean checked) {
		super.setChecked(checked);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float left = getPaddingLeft();
		float top = getPaddingTop();
		float right = getWidth() - getPaddingRight();
		float bottom = getHeight() - getPaddingBottom();
		float height = bottom - top;
		// A view with no room left inside its padding draws nothing.
		if (right <= left || height <= 0) {
			return;
		}
		// A radius of half the height makes both ends of the track full semicircles.
		float radius = height / 2f;

		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setColor(isChecked() ? COLOR_ON : COLOR_OFF);
		if (!isEnabled()) {
			// A disabled switch draws its track at half alpha. The knob's setColor sets an opaque
			// colour again, so the knob stays solid.
			mPaint.setAlpha(0x80);
		}
		mRect.set(left, top, right, bottom);
		canvas.drawRoundRect(mRect, radius, radius, mPaint);

		// The knob is inset by 8% of the height. For example, a 56 px track has radius 28, inset
		// 4.48 and knob radius 23.52, and the knob's centre sits one radius in from the chosen
		// end.
		float inset = height * 0.08f;
		float knobRadius = radius - inset;
		float cx = isChecked() ? right - radius : left + radius;
		mPaint.setColor(COLOR_KNOB);
		canvas.drawCircle(cx, top + radius, knobRadius, mPaint);
	}
}
