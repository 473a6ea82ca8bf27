/*
 * Image loading listener that tells the user about failures with a toast on the given activity,
 * with separate messages for IO errors, out-of-memory and unknown errors; other failure types and
 * the other callbacks do nothing.
 */
package cn.symetix.gallavia.utils;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import cn.symetix.gonghui.R;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.garretra.kshare.KShareApplication;
import com.garretra.kshare.utils.KShareUtil;

public class ImageViewLoadingListener implements ImageLoadingListener {
	Activity context;
	ImageView img;
	public ImageViewLoadingListener(Activity context, ImageView img) {
		super();
		this.context = context;
		this.img = img;
	}

	@Override
	public void onLoadingCancelled(String imageUri, View view) {

	}

	@Override
	public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
	}

	@Override
	public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
		// Message text comes from application resources through KShareApplication, while the toast
		// is shown against the held activity.
		switch (failReason.getType()) {
		case IO_ERROR:
			KShareUtil.showToast(context, KShareApplication.getInstance().getString(R.string.public_error_io));
			break;
		case OUT_OF_MEMORY:
			KShareUtil.showToast(context, KShareApplication.getInstance().getString(R.string.public_error_oom));
			break;
		case UNKNOWN:
			KShareUtil.showToast(context, KShareApplication.getInstance().getString(R.string.public_error_unkonw));
			break;
		default:
			break;
		}
	}

	@Override
	public void onLoadingStarted(String arg0, View arg1) {

	}

}
