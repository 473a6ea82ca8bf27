/*
 * Draws a marker above a SeekBar's current progress on top of its own children, plus a second
 * marker image that disappears three seconds after the last update.
 */
package cn.symetix.gallavia.record;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import cn.symetix.gonghui.R;

import com.garretra.kshare.utils.ULog;

public class MyLinearLayout extends LinearLayout {

	private float cover_pos_x; // 封面的水平位置
	private Bitmap mark_icon; // 封面水平位置的指标的不带底部的图片资源
	private Bitmap mark_bg; // 封面水平位置的指标的带底部的图片资源
	private int seekbarHeight; // 状态条的高

	public MyLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		// LinearLayout skips onDraw by default, so drawing must be enabled for the markers to
		// appear.
		setWillNotDraw(false);
	}

	public MyLinearLayout(Context context) {
		super(context);
		setWillNotDraw(false);
	}


	/**
	 * 设置封面的水平位置
	 */
    @TargetApi(11)
    public void setCoverPosition(SeekBar seebar) {

		seekbarHeight = seebar.getHeight();
		// Maps progress to the layout's width, for example progress 30 of 100 on a 600-pixel
		// layout gives 180.
		cover_pos_x = (float) seebar.getProgress() / seebar.getMax()
				* getWidth();
		if(mark_icon == null)
			mark_icon = ((BitmapDrawable)getResources().getDrawable(R.drawable.mark_icon)).getBitmap();
		if(mark_bg == null)
			mark_bg = ((BitmapDrawable)getResources().getDrawable(R.drawable.mark_bg)).getBitmap();
		invalidate();

		// Cancels any earlier hide so the three-second timer restarts on each update.
		handler.removeCallbacksAndMessages(null);
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				mark_bg = null;
				invalidate();
			}
		}, 3000);
	}

	Handler handler = new Handler();
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		ULog.d("onDraw", "cover_pos_x = " + cover_pos_x);
		if(mark_icon != null)
			canvas.drawBitmap(mark_icon, cover_pos_x, seekbarHeight / 4,
					null);
		// The background image is centred on the marker position and drawn below the seek bar's
		// height.
		if(mark_bg != null)
		canvas.drawBitmap(mark_bg, cover_pos_x - mark_bg.getWidth() / 2 + 5,
				seekbarHeight, null);
	}

}
