/*
 * ImageView that downloads its image through a shared request queue and file cache, decodes and
 * crops it in an AsyncTask, and can round its corners. loadImage starts a KHttpRequest. When that
 * request finishes, its listener passes the response bytes to a RefreshUI task, which decodes them
 * to the layout size, or to a default size when the layout has none, and sets the result in
 * onPostExecute. setImageBitmap is overridden, so bitmaps set through it or through
 * setImageResource are rounded when the round attribute is on.
 */
package com.garretra.kshare.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.widget.ImageView;

import cn.symetix.gonghui.R;

import com.garretra.kshare.API.KURL;
import com.garretra.kshare.KQueue;
import com.garretra.kshare.cache.FSCache;
import com.garretra.kshare.cache.KCache;
import com.garretra.kshare.http.KHttpRequest;
import com.garretra.kshare.utils.ImageUtil;
import com.garretra.kshare.utils.UIUtil;
import com.garretra.kshare.utils.ULog;

public class AsyncImageView extends ImageView {
	  private static String TAG = "AsyncImageView";
	  /**
	   * Shared by all instances and overwritten on each getRoundedCornerBitmap call.
	   */
	  private static float roundPx  =5.0F;
	private static KQueue mQueue = null;
	private static KCache mCache = null;
	private Context mContext = null;
	/**
	 * Read from the rcorner attribute (default 50) only in the two-argument constructor; it
	 * selects the corner radius.
	 */
	int width;
	/**
	 * Set only from XML in the two-argument constructor; the other constructors leave it false.
	 */
	boolean isRound;

	static {
		// A single queue and a single cache backed only by the FSCache instance are shared by
		// every AsyncImageView.
		KCache.ICache[] array = new KCache.ICache[1];
		array[0] = FSCache.getInstance();

		mQueue = KQueue.createInstance();
		mCache = new KCache();
		mCache.setCacheAgent(array);
		mCache.setCachePolicy(KCache.CachePolicy.Cache_Policy_AlwaysUseCache);
	}

	private KHttpRequest mHttpRequest = null;
	/**
	 * True from requestStarted until requestFinished or requestFailed; while it is true, a
	 * repeated call for the same URL is skipped.
	 */
	private boolean mIsBusy = false;
	private KURL mUrl = new KURL();

	public AsyncImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
	}

	public AsyncImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		TypedArray params = context
				.obtainStyledAttributes(attrs, R.styleable.rcorner);
		width = params.getInteger(0, 50);
		isRound = params.getBoolean(1, false);
	}

	public AsyncImageView(Context context) {
		super(context);
		mContext = context;
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		if (isRound) {
			super.setImageBitmap(getRoundedCornerBitmap(bm));
		} else {
			super.setImageBitmap(bm);
		}
	}

	@Override
	public void setImageResource(int resId) {
		super.setImageResource(resId);
		// The resource is shown first and then replaced by its decoded bitmap, so that it passes
		// through the rounding in setImageBitmap.
		setImageBitmap(BitmapFactory.decodeResource(mContext.getResources(),
				resId));
	}

	public void loadImage(String url) {
		// A repeated call for the URL already loading is ignored, while a different URL cancels
		// the current request and starts a new one.
		if (mIsBusy && mUrl.baseURL != null && mUrl.baseURL.equals(url)) {
			return;
		}
		// Only strings containing "http" are requested.
		if (url == null || url.contains("http") == false) {
			return;
		}
		if (mHttpRequest != null) {
			mHttpRequest.cancel();
			mHttpRequest = null;
		}
		mUrl.baseURL = url;
		if (mHttpRequest == null) {
			mHttpRequest = new KHttpRequest(mUrl, mListener, null);
			mHttpRequest.setCache(mCache);
		}
		mHttpRequest.startAsynchronous(mQueue);
	}

	/**
	 * Shows defaultImage only when no request is started, including while the same URL is already
	 * loading; otherwise the current image stays until the download finishes.
	 */
	public void loadImage(String url, int defaultImage) {
		if (mIsBusy && mUrl.baseURL != null && mUrl.baseURL.equals(url)) {
			setImageResource(defaultImage);
			return;
		}
		if (url == null || url.contains("http") == false) {
			setImageResource(defaultImage);
			return;
		}

		if (mHttpRequest != null) {
			mHttpRequest.cancel();
			mHttpRequest = null;
		}
		mUrl.baseURL = url;
		if (mHttpRequest == null) {
			mHttpRequest = new KHttpRequest(mUrl, mListener, null);
			mHttpRequest.setCache(mCache);
		}
		mHttpRequest.startAsynchronous(mQueue);
	}

	private KHttpRequest.KHttpRequestListener mListener = new KHttpRequest.KHttpRequestListener() {
		@Override
		public void requestStarted(KHttpRequest request) {
			mIsBusy = true;
			ULog.d(TAG, "requestStarted");
		}

		@Override
		public void requestSendBytes(KHttpRequest request,
				long nTransferedBytes, float percent) {
			ULog.d(TAG, "requestSendBytes");
		}

		@Override
		public void requestRedirected(KHttpRequest request, String url) {
			ULog.d(TAG, "requestRedirected");
		}

		@Override
		public void requestReceivedBytes(KHttpRequest request,
				long nTransferedBytes, float percent) {
			ULog.d(TAG, "requestReceivedBytes");
		}

		@Override
		public void requestFinished(KHttpRequest request) {
			ULog.d(TAG, "requestFinished");
			mIsBusy = false;
			// Decoding and scaling are done in RefreshUI's background step, and the bitmap is set
			// in its onPostExecute.
			byte[] data = request.getResponseData();
			RefreshUI task = new RefreshUI();
			task.execute(data);
		}

		@Override
		public void requestFailed(KHttpRequest request) {
			ULog.d(TAG, "requestFailed");
			mIsBusy = false;
		}

		@Override
		public void requestCanceled(KHttpRequest request) {
		}
	};

	private class RefreshUI extends AsyncTask<byte[], Void, Bitmap> {
		protected void onPostExecute(Bitmap result) {
			// A failed decode leaves the current image in place.
			if (result != null) {
				AsyncImageView.this.setImageDrawable(null);
				AsyncImageView.this.setImageBitmap(result);
			}
			super.onPostExecute(result);
		}

		@Override
		protected Bitmap doInBackground(byte[]... params) {
			Bitmap bmp = null;
			// Only positive layout sizes are used as the target; 0 or the negative match_parent
			// and wrap_content values fall back to the default size from UIUtil.
			if (AsyncImageView.this.getLayoutParams().width > 0
					&& AsyncImageView.this.getLayoutParams().height > 0) {

				bmp = ImageUtil.decodeFile(params[0],
						AsyncImageView.this.getLayoutParams().width,
						AsyncImageView.this.getLayoutParams().height,
						ImageUtil.ScalingLogic.CROP);
				if (bmp == null) {
					return null;
				}
				// The result goes into the public bitmap field so that recycle() can free it
				// later.
				bitmap = ImageUtil.createScaledBitmap(bmp,
						AsyncImageView.this.getLayoutParams().width,
						AsyncImageView.this.getLayoutParams().height,
						ImageUtil.ScalingLogic.CROP);
			} else {
				bmp = ImageUtil.decodeFile(params[0], UIUtil.getInstance()
						.getDefaultImageWidth(), UIUtil.getInstance()
						.getDefaultImageHeight(), ImageUtil.ScalingLogic.CROP);
				if (bmp == null) {
					return null;
				}
				bitmap = ImageUtil.createScaledBitmap(bmp, UIUtil.getInstance()
						.getDefaultImageWidth(), UIUtil.getInstance()
						.getDefaultImageHeight(), ImageUtil.ScalingLogic.CROP);
			}
			// Frees the decoded intermediate; only the scaled result is returned.
			bmp.recycle();
			bmp = null;
			return bitmap;
		}
	}
	public Bitmap bitmap;

	/**
	 * Clears the view before recycling so that it stops drawing the freed bitmap; only the bitmap
	 * from the last download is handled.
	 */
	public void recycle() {
		if (null != bitmap && !bitmap.isRecycled()) {
			setImageBitmap(null);
			bitmap.recycle();
			bitmap = null;
		}

	}
	
	public Bitmap getRoundedCornerBitmap(Bitmap bitmap) {
		// Radius from the width attribute: 200 or more gives 17, above 150 gives 15, above 70
		// gives 14, and anything else gives 5, so the default 50 gives 5.
		roundPx = width >= 200 ? 17 : (width > 150 ? 15 : (width > 70 ? 14 : 5));
		Bitmap output;
		  if (bitmap==null) {
		   output = null;
		  } else {
		   // Bitmaps wider than 150 px are first resized to 120x120, and for them a radius of 5
		   // becomes 10.
		   if (bitmap.getWidth()> 150) {
		    bitmap = ImageUtil.resizeImage(bitmap, 120, 120);
		    roundPx = roundPx==5 ? 10 : roundPx;
		   }
			output = Bitmap.createBitmap(bitmap.getWidth(),
					bitmap.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(output);

			final int color = 0xff424242;
			final Paint paint = new Paint();
			final Rect rect = new Rect(0, 0, bitmap.getWidth(),
					bitmap.getHeight());
			final RectF rectF = new RectF(rect);

			paint.setAntiAlias(true);
			paint.setColor(color);
			canvas.drawARGB(0, 0, 0, 0);
			// Draws an opaque rounded rectangle as a mask; SRC_IN then keeps the bitmap's pixels
			// only inside the mask, which leaves the corners transparent.
			canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
			canvas.drawBitmap(bitmap, rect, rect, paint);

		}
		return output;
	}
}
