/*
 * Sets up the shared image loader singleton lazily and loads images into view backgrounds. The
 * configuration is chosen once, on first use, from the network type at that moment: one config on
 * 3G and another otherwise, and later network changes do not reconfigure it. Loads in this class
 * go through getInstance, which initializes first.
 */
package cn.symetix.gallavia.utils;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.garretra.kshare.KShareApplication;
import com.garretra.kshare.utils.ImageUtil;
import com.garretra.kshare.utils.NetWorkUtil;

public class ImageLoaderUtil {

	public static void initImageLoader(){
		// isInited guards the one-time init, so repeated calls do no further setup.
		if (!ImageLoader.getInstance().isInited()) {
			ImageLoaderConfiguration config = null;
			if(NetWorkUtil.is3GNetwork(KShareApplication.getInstance())) {
				config = ImageUtil.getScreenDipConfig();
			} else {
				config = ImageUtil.getOneDayLimitConfig();
			}
			ImageLoader.getInstance().init(config);
		}
	}

	public static ImageLoader getInstance() {
		initImageLoader();
		return ImageLoader.getInstance();
	}

	/**
	 * Loads uri and, on success, sets the bitmap as view's background; a failed or cancelled load
	 * leaves the background unchanged.
	 */
	public static void displayImageBg(final View view, String uri, DisplayImageOptions options) {
		getInstance().loadImage(uri, options, new SimpleImageLoadingListener() {
			
			@SuppressLint("NewApi")
			@SuppressWarnings("deprecation")
			@Override
			public void onLoadingFailed(String imageUri, View aview, FailReason failReason) {
				
			}
			
			@SuppressLint("NewApi")
			@SuppressWarnings("deprecation")
			@Override
			public void onLoadingComplete(String imageUri, View aview, Bitmap loadedImage) {
				Drawable drawable = new BitmapDrawable(loadedImage);
				view.setBackgroundDrawable(drawable);
			}
			
			@Override
			public void onLoadingCancelled(String imageUri, View view) {
				
			}
		});
	}
}
