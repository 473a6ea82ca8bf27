/*
 * Shows a bitmap loaded by Universal Image Loader by setting it on the wrapped view and then
 * playing one fixed animation resource on it. The wrapped view must be an ImageView, or the cast
 * throws.
 */
package com.garretra.kshare.utils.bitmaputil;

import android.graphics.Bitmap;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import cn.symetix.gonghui.R;

import com.nostra13.universalimageloader.core.assist.LoadedFrom;
import com.nostra13.universalimageloader.core.display.BitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;

public class LargeScaleBitmapDisplayer implements BitmapDisplayer {
	
	@Override
	public void display(Bitmap bitmap, ImageAware imageAware,
			LoadedFrom loadedFrom) {
		ImageView imageView = (ImageView) imageAware.getWrappedView();
		imageView.setImageBitmap(bitmap);
		// The animation starts after the bitmap is set, so it plays over the new image.
		Animation ani = AnimationUtils.loadAnimation(imageView.getContext(),
				R.anim.bitmap_displaer_anim);
		// 在图片上应用动画效果
		imageView.startAnimation(ani);
	}
}
