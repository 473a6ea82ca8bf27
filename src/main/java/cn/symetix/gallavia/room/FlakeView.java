/*
 * Draws two lists of Flake bitmaps. An endlessly repeating animator makes the view redraw on every
 * tick. Each draw steps every flake's scale: it grows to its maximum, holds for its hold time,
 * then shrinks, and it is removed once the scale reaches zero. The second list also draws each
 * flake's title below its bitmap, with text size following the scale. Callers add flakes with the
 * two add methods and stop or restart redraws with pause and resume.
 */
package cn.symetix.gallavia.room;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.view.View;

import cn.symetix.gallavia.room.test.LiveGiftView;

import com.nineoldandroids.animation.ValueAnimator;

import java.util.ArrayList;

public class FlakeView extends View {
	// 普通礼物层
	ArrayList<Flake> flakes = new ArrayList<Flake>();
	// 动画礼物第二层
	ArrayList<Flake> secondLayerflakes = new ArrayList<Flake>();

	ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);

	float fps = 0f;
	Matrix m = new Matrix();
	String fpsString = "";
	String numFlakesString = "";
	Paint textPaint = null;

	public FlakeView(Context context) {
		super(context);
		textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		textPaint.setColor(Color.WHITE);
		textPaint.setTextSize(24);

		// Ticks only invalidate, so flake state changes once per onDraw, not with the animator
		// value.
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				invalidate();
			}
		});
		animator.setRepeatCount(ValueAnimator.INFINITE);
		animator.setDuration(3000);
	}

	public void addFlake(Flake flake) {
		flakes.add(flake);// 普通礼物+全局礼物第一层
	}

	public void addToSecondLayerFlake(Flake flake) {
		secondLayerflakes.add(flake);// 动画礼物第二层
	}

	// view 尺寸变化
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// First-list flakes are dropped on a size change, but second-list flakes are kept.
		flakes.clear();
		animator.cancel();
		animator.start();
	}

	private String TAG = FlakeView.class.getName();

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		long curTime = System.currentTimeMillis();
		drawLayer(flakes, canvas, curTime, false);// 普通礼物+全局礼物第一层
		drawLayer(secondLayerflakes, canvas, curTime, true);// 礼物第二层

	}

	private void drawLayer(ArrayList<Flake> flakes, Canvas canvas,
			long curTime, boolean isText) {
		// n advances only for kept flakes, because remove shifts the later items down.
		for (int n = 0; n < flakes.size();) {
			Flake flake = flakes.get(n);
			flake.scaleValue = flake.scaleValue + flake.scaleSpeed;
			// The speed check records the peak only once; a maximum of 2 with a step of 2/7
			// reaches the cap after about seven frames.
			if (flake.scaleValue > flake.scaleMaxValue && flake.scaleSpeed > 0) {
				flake.startNoScaleTime = curTime;
				flake.scaleSpeed = 0;
				flake.scaleValue = flake.scaleMaxValue;
			}
			// After the hold time passes, the step is set negative again on every frame, so the
			// flake shrinks by its original step.
			if (flake.startNoScaleTime > 0
					&& (curTime - flake.startNoScaleTime >= flake.noScaleTotalTime)) {
				flake.scaleSpeed = -flake.SCALE_SPEED_VALULE;
			}
			if (flake.scaleValue <= 0) {// 回收time
				flake.bitmap = null;
				flakes.remove(n);
				// Emptying the text list also clears the view background.
				if (isText && flakes.size() == 0) {
					setBackgroundDrawable(null);
				}
				continue;
			}

			n++;

			if (isText) {// gift name
				// Size is maxTextSize times the scale, so a scale of 0.5 gives 15.
				textPaint.setTextSize((float) (maxTextSize * flake.scaleValue));
				float textWidth = textPaint.measureText(flake.title);
				float height = (flake.bitmap.getHeight() / 2) + 20
						+ flake.bitmap.getHeight() / 2
						* Math.abs(flake.scaleValue);
				float x = (float) (flake.x + flake.bitmap.getWidth() / 2 - textWidth / 2);
				// x is clamped between 0 and LiveGiftView.playAnimWidth minus the text width.
				if (x < 0) {
					x = 0;
				}
				if (x > LiveGiftView.playAnimWidth - textWidth) {
					x = LiveGiftView.playAnimWidth - textWidth;
				}
				canvas.drawText(flake.title, x, flake.y + height, textPaint);
			}
			// Scaling pivots on the bitmap's centre, so it grows from its middle at the flake's
			// offset.
			m.setTranslate(flake.x, flake.y);
			m.preScale(flake.scaleValue, flake.scaleValue,
					flake.bitmap.getWidth() / 2, flake.bitmap.getHeight() / 2);
			canvas.drawBitmap(flake.bitmap, m, null);
		}
	}

	private int maxTextSize = 30;

	public void pause() {
		animator.cancel();
	}

	public void resume() {
		animator.start();
	}

}
