/*
 * Shows a loaded bitmap in an ImageView in one of two modes chosen at construction. In crop mode
 * it builds a scale-and-translate matrix that fills the view's width or height, applies it, and
 * then sets the bitmap. Otherwise it sets the bitmap and plays one animation picked at random from
 * a fixed list. The matrix belongs to the instance and is reused by every display call.
 */
package com.garretra.kshare.utils.bitmaputil;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import cn.symetix.gonghui.R;

import com.nostra13.universalimageloader.core.assist.LoadedFrom;
import com.nostra13.universalimageloader.core.display.BitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.garretra.kshare.utils.ULog;

import java.util.Random;

public class PlayerImageAminDisplayer implements BitmapDisplayer {
    private static final String TAG = PlayerImageAminDisplayer.class.getName();
	public static final int NO_CROP_BITMAP = 0;
	public static final int CROP_BITMAP_FROM_BOTTOM = 1;
	/**
	 * Either NO_CROP_BITMAP or CROP_BITMAP_FROM_BOTTOM; any other value takes the animation branch
	 * in display.
	 */
	private int cropBitmapType = NO_CROP_BITMAP;
	private int[] aniIDs = { R.anim.playmusic_alpha_in,
			R.anim.playmusic_left_in, R.anim.push_bottom_in,
			R.anim.playmusic_slide_left_in };
	private Random random = new Random();
	private Matrix mMatrix;

	public PlayerImageAminDisplayer(int cropBitmapType) {
		this.cropBitmapType = cropBitmapType;
		if (cropBitmapType == CROP_BITMAP_FROM_BOTTOM) {
			mMatrix = new Matrix();
		}
	}

	@Override
	public void display(Bitmap bitmap, ImageAware imageAware,
			LoadedFrom loadedFrom) {
		// A null bitmap leaves the view as it was.
		if (bitmap == null) {
			return;
		}
		ImageView imageView = (ImageView) imageAware.getWrappedView(); 
		if (cropBitmapType == CROP_BITMAP_FROM_BOTTOM) {
			if (mMatrix == null) {
				mMatrix = new Matrix();
			}
			int dwidth = bitmap.getWidth();
			int dheight = bitmap.getHeight();
			int vwidth = imageView.getWidth();
			int vheight = imageView.getHeight();
			float scale;
			float dx = 0, dy = 0;

			// Compares aspect ratios without dividing. If the bitmap is relatively wider than the
			// view, it scales to the view height and centres horizontally; otherwise it scales to
			// the view width with no vertical offset, so a taller bitmap keeps its top and loses
			// its bottom. Example: a 400x200 bitmap in a 200x200 view gives 80000 > 40000, scale
			// 200/200 = 1.0, dx = (200 - 400) * 0.5 = -100. A view not yet laid out has size 0,
			// which gives scale 0.
			if (dwidth * vheight > vwidth * dheight) {
				scale = (float) vheight / (float) dheight;
				dx = (vwidth - dwidth * scale) * 0.5f;
			} else {
				scale = (float) vwidth / (float) dwidth;
			}

			mMatrix.setScale(scale, scale);
			// The offsets are cast to whole pixels after adding 0.5, so dx -100 becomes -99.
			mMatrix.postTranslate((int) (dx + 0.5f), (int) (dy + 0.5f));
			imageView.setImageMatrix(mMatrix);
			ULog.d(TAG, "imageView.setImageBitmap="+imageView.getId());
			 imageView.setBackgroundDrawable(null);
			imageView.setImageBitmap(bitmap);
		} else {
			imageView.setImageBitmap(bitmap);

			// 创建动画实例
			try {
				// Any failure while loading or starting the animation is caught and printed, and
				// the bitmap stays shown without animation.
				Animation ani = AnimationUtils.loadAnimation(
						imageView.getContext(),
						aniIDs[random.nextInt(aniIDs.length)]);
				// 在图片上应用动画效果
				imageView.startAnimation(ani);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

}
