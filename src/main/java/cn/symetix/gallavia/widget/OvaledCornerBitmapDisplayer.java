/*
 * A Universal Image Loader displayer that shows a loaded bitmap in its ImageView after reshaping
 * it with ImageUtil.getOvaledCornerBitmap. It uses the view's current width and height and a line
 * width that defaults to 4. On OutOfMemoryError it shows the unmodified bitmap instead.
 */
package cn.symetix.gallavia.widget;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.assist.LoadedFrom;
import com.nostra13.universalimageloader.core.display.BitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.garretra.kshare.utils.ImageUtil;
import com.garretra.kshare.utils.ULog;

public class OvaledCornerBitmapDisplayer implements BitmapDisplayer{
	int mLineWidth = 4;

	public OvaledCornerBitmapDisplayer()
	{
		
	}
	
	public OvaledCornerBitmapDisplayer(int lineWidth)
	{
		this.mLineWidth = lineWidth;
	}
	
	@Override
	public void display(Bitmap bitmap, ImageAware imageAware,
			LoadedFrom loadedFrom) {
		
		// The wrapped view is cast to ImageView, so this displayer needs an image view. The size
		// is read at display time, so a view not yet laid out passes 0 for both.
		ImageView imageView = ((ImageView)imageAware.getWrappedView());
		Bitmap bm = null;
		try{
			ULog.d("ImageUtil", "imageView: width: " + imageView.getWidth() + "; height: " + imageView.getHeight());
			bm = getOvaledCornerBitmap(bitmap, imageView.getWidth(), imageView.getHeight());
		}catch (OutOfMemoryError o)
		{
			// 内存不足时直接显示原图
			bm = bitmap;
		}
		
		imageView.setImageBitmap(bm);
	}

	private Bitmap getOvaledCornerBitmap(Bitmap bitmap, int width, int height) {
		 return ImageUtil.getOvaledCornerBitmap(bitmap, mLineWidth, width, height);
	}
}
