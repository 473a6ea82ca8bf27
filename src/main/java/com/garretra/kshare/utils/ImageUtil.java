/*
 * Gathers the Universal Image Loader settings the app uses and the bitmap work done outside the
 * loader. Display options start from cached(), which turns on memory and disk caching and EXIF
 * rotation; withDefault() adds one placeholder for all three states. Loader configurations share
 * baseConfig and write disk copies into CommonUtil's image cache folder, named by
 * ImageSaveNameGenerator, which removeImageCacheFromMemoryDisk depends on. The decoders read the
 * bounds first and then decode with a sample size. The shape and effect helpers draw into new
 * bitmaps and never recycle their input.
 */
package com.garretra.kshare.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.net.Uri;

import cn.symetix.gallavia.widget.OvaledCornerBitmapDisplayer;
import cn.symetix.gonghui.R;

import com.garretra.kshare.KShareApplication;
import com.garretra.kshare.utils.bitmaputil.LargeScaleBitmapDisplayer;
import com.garretra.kshare.utils.bitmaputil.PlayerImageAminDisplayer;
import com.nostra13.universalimageloader.cache.disc.DiscCacheAware;
import com.nostra13.universalimageloader.cache.disc.impl.LimitedAgeDiscCache;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.disc.naming.FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.MemoryCacheAware;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Image loader settings (display options and loader configurations) and bitmap helpers: decoding
 * to a size, scaling, the oval avatar shape, watermark, blur, and saving.
 */
public class ImageUtil {

	private static final String TAG = "ImageUtil";

	/**
	 * How a picture is fitted to a target size: CROP fills the target and cuts what sticks out,
	 * FIT shows the whole picture inside the target.
	 */
	public static enum ScalingLogic {
		CROP, FIT
	}

	/**
	 * Names the disk cache files: the hash code of the address, so the same address always maps to
	 * the same file. getFileName gives the name that the loader configurations of this class use,
	 * so a caller can delete the cached copy of one picture.
	 */
	public static class ImageSaveNameGenerator implements FileNameGenerator {
		@Override
		public String generate(String imageUri) {
			return getFileName(imageUri);
		}

		public static String getFileName(String imageUri) {
			// A null address gives "0"; any other gives the decimal hash code, which may start
			// with a minus sign.
			return String.valueOf(imageUri == null ? 0 : imageUri.hashCode());
		}
	}

	// ---------------------------------------------------------------- display options

	private static DisplayImageOptions.Builder cached() {
		// considerExifParams has the loader rotate pictures by their EXIF orientation; every
		// option below starts from this builder, so all of them cache in memory and on disk.
		return new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisc(true)
				.considerExifParams(true);
	}

	private static DisplayImageOptions.Builder withDefault(int resId) {
		// One resource covers all three states: the view shows the same picture while loading, for
		// a null or empty address, and after a failure.
		return cached().showImageOnLoading(resId).showImageForEmptyUri(resId).showImageOnFail(resId);
	}

	/** 默认图: a plain picture with the default placeholder while loading or missing. */
	public static DisplayImageOptions getDefaultOption() {
		// RGB_565 takes two bytes per pixel instead of four but has no transparency;
		// IN_SAMPLE_POWER_OF_2 keeps halving the decode size while it still covers the view.
		return withDefault(R.drawable.default_my).bitmapConfig(Bitmap.Config.RGB_565)
				.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2).build();
	}

	/** 无默认图: the view keeps what it shows until the picture arrives. */
	public static DisplayImageOptions getNoDefaultOption() {
		return cached().bitmapConfig(Bitmap.Config.RGB_565)
				.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2).build();
	}

	/** 圆形头像 for lists: oval shape with a thin outline. */
	public static DisplayImageOptions getOvalDefaultOption() {
		return withDefault(R.drawable.default_ovaled).displayer(new OvaledCornerBitmapDisplayer(2))
				.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2).build();
	}

	/** 大圆形头像 (zone head): oval shape with OvaledCornerBitmapDisplayer's default outline. */
	public static DisplayImageOptions getOvaledCornerDefaultOption() {
		return withDefault(R.drawable.default_ovaled).displayer(new OvaledCornerBitmapDisplayer())
				.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2).build();
	}

	/** 圆角图 with corners of the given radius in pixels. */
	public static DisplayImageOptions getRoundDefaultOption(int radius) {
		return withDefault(R.drawable.default_my).displayer(new RoundedBitmapDisplayer(radius))
				.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2).build();
	}

	/** 等级图标: small transparent icons, kept in full colour and shown as they are. */
	public static DisplayImageOptions getDefaultLevelOption() {
		// ImageScaleType.NONE skips subsampling entirely, and ARGB_8888 keeps the alpha channel.
		return cached().bitmapConfig(Bitmap.Config.ARGB_8888).imageScaleType(ImageScaleType.NONE)
				.build();
	}

	/** 礼物图: transparent pictures, full colour, no placeholder. */
	public static DisplayImageOptions getDefaultOptionForGift() {
		return cached().bitmapConfig(Bitmap.Config.ARGB_8888)
				.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2).build();
	}

	/** 广告横幅: scaled to the view and faded in. */
	public static DisplayImageOptions getDefaultOptionForBanner() {
		// EXACTLY scales the decoded picture to the target size itself, not only by powers of two,
		// before LargeScaleBitmapDisplayer shows it.
		return withDefault(R.drawable.default_my).bitmapConfig(Bitmap.Config.RGB_565)
				.imageScaleType(ImageScaleType.EXACTLY).displayer(new LargeScaleBitmapDisplayer())
				.build();
	}

	/**
	 * 播放页图片 with the default placeholder, shown by PlayerImageAminDisplayer; cropType is one
	 * of its NO_CROP_BITMAP / CROP_BITMAP_FROM_BOTTOM.
	 */
	public static DisplayImageOptions getDefaultPlayerImageAminOption(int cropType) {
		// Each call builds its own displayer with the cropType passed through unchanged.
		return withDefault(R.drawable.default_my).bitmapConfig(Bitmap.Config.RGB_565)
				.imageScaleType(ImageScaleType.EXACTLY).displayer(new PlayerImageAminDisplayer(cropType))
				.build();
	}

	/** The same without a placeholder, for pictures following each other on one view. */
	public static DisplayImageOptions getNoDefaultPlayerImageAminOption(int cropType) {
		return cached().bitmapConfig(Bitmap.Config.RGB_565).imageScaleType(ImageScaleType.EXACTLY)
				.displayer(new PlayerImageAminDisplayer(cropType)).build();
	}

	// ---------------------------------------------------------------- loader configurations

	private static ImageLoaderConfiguration.Builder baseConfig() {
		Context context = KShareApplication.getInstance();
		// Three workers run below normal priority. LIFO serves the most recent requests first.
		// denyCacheImageMultipleSizesInMemory keeps one size per address in memory, with a new
		// size replacing the old. The memory cache gets 13 percent of the app's available memory,
		// and getDefaultOption applies to displays started without options.
		return new ImageLoaderConfiguration.Builder(context).threadPoolSize(3)
				.threadPriority(Thread.NORM_PRIORITY - 2).denyCacheImageMultipleSizesInMemory()
				.tasksProcessingOrder(QueueProcessingType.LIFO)
				.memoryCacheSizePercentage(13)
				.defaultDisplayImageOptions(getDefaultOption());
	}

	private static File imageCacheDir() {
		// The folder is made here on demand, so a configuration still finds it when initKsharePath
		// has not run.
		File dir = new File(CommonUtil.getImageCacheDir());
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir;
	}

	/**
	 * Pictures kept in memory at most screen size and stored on disk at screen size (JPEG), for
	 * mobile networks; the disk copies are kept until removed.
	 */
	public static ImageLoaderConfiguration getScreenDipConfig() {
		int w = UIUtil.getInstance().getmScreenWidth();
		int h = UIUtil.getInstance().getmScreenHeight();
		// Disk copies are re-encoded as JPEG at quality 75 and at most screen size; the null
		// processor means nothing else is done before saving.
		return baseConfig().memoryCacheExtraOptions(w, h)
				.discCacheExtraOptions(w, h, Bitmap.CompressFormat.JPEG, 75, null)
				.discCache(new UnlimitedDiscCache(imageCacheDir(), new ImageSaveNameGenerator()))
				.build();
	}

	/**
	 * Pictures kept in memory at most 200 dip square (list thumbnails).
	 */
	public static ImageLoaderConfiguration get200DipConfig() {
		// 200 dip is 300 pixels at density 1.5; only memory copies are capped, and disk copies
		// keep the downloaded size.
		int size = CommonUtil.dipToPixel(200);
		return baseConfig().memoryCacheExtraOptions(size, size)
				.discCache(new UnlimitedDiscCache(imageCacheDir(), new ImageSaveNameGenerator()))
				.build();
	}

	/**
	 * Full-size disk copies that expire after one day, so a fast network fetches pictures anew
	 * each day.
	 */
	public static ImageLoaderConfiguration getOneDayLimitConfig() {
		// LimitedAgeDiscCache takes the maximum age in seconds: 24 * 60 * 60 = 86400, one day.
		return baseConfig().discCache(
				new LimitedAgeDiscCache(imageCacheDir(), new ImageSaveNameGenerator(), 24 * 60 * 60))
				.build();
	}

	/**
	 * Drops the picture at this address from the loader's memory cache (every size of it) and
	 * from its disk cache, so the next display fetches it again (e.g. after a new avatar).
	 */
	public static void removeImageCacheFromMemoryDisk(String imageUri) {
		// A null address or a loader that is not initialised leaves both caches untouched.
		if (imageUri == null || !ImageLoader.getInstance().isInited()) {
			return;
		}
		MemoryCacheAware<String, Bitmap> memory = ImageLoader.getInstance().getMemoryCache();
		if (memory != null) {
			// The keys are copied first, so removing entries does not disturb iteration over the
			// cache's own key collection.
			List<String> keys = new ArrayList<String>(memory.keys());
			for (String key : keys) {
				// keys are "uri_WIDTHxHEIGHT"
				if (key.startsWith(imageUri + "_")) {
					memory.remove(key);
				}
			}
		}
		DiscCacheAware disc = ImageLoader.getInstance().getDiscCache();
		if (disc != null) {
			// When the loader was set up with a configuration from this class, the lookup uses the
			// same name generator that saved the file, so the file deleted belongs to this
			// address.
			File file = disc.get(imageUri);
			if (file != null && file.exists()) {
				file.delete();
			}
		}
	}

	// ---------------------------------------------------------------- files

	/**
	 * 图片保存目录: kshare/photo under the storage root, made when missing.
	 */
	public static String getSavePath() {
		// The returned path has no trailing separator, unlike CommonUtil's folder getters, so
		// callers add one before a file name.
		File dir = new File(CommonUtil.getKshareRootPath(), "photo");
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir.getPath();
	}

	/**
	 * Writes the bitmap as JPEG (PNG for a ".png" path), making the folder when needed; false
	 * when nothing could be written.
	 */
	public static boolean saveBitmap(Bitmap bitmap, String path) {
		if (bitmap == null || path == null) {
			return false;
		}
		File file = new File(path);
		File parent = file.getParentFile();
		if (parent != null && !parent.exists()) {
			parent.mkdirs();
		}
		// Only the extension picks the format, without regard to case: "a.PNG" is PNG, "a.jpg" and
		// anything else is JPEG.
		Bitmap.CompressFormat format = path.toLowerCase().endsWith(".png") ? Bitmap.CompressFormat.PNG
				: Bitmap.CompressFormat.JPEG;
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			// The quality value 90 matters only for JPEG, since PNG ignores it; ok is false when
			// the bitmap could not be encoded.
			boolean ok = bitmap.compress(format, 90, out);
			out.flush();
			return ok;
		} catch (IOException e) {
			ULog.e(TAG, "saveBitmap " + path, e);
			return false;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					// already reported by the write
				}
			}
		}
	}

	/**
	 * Decodes a local picture, shrunk by powers of two to at most the screen's size; null when the
	 * file is missing or not a picture.
	 */
	public static Bitmap loadFromFile(String path) {
		if (path == null || !new File(path).exists()) {
			return null;
		}
		// The longer screen side caps both sides, so the box is square; when the reported screen
		// size is 0 or less, 1280 is used.
		int max = Math.max(UIUtil.getInstance().getmScreenWidth(), UIUtil.getInstance().getmScreenHeight());
		if (max <= 0) {
			max = 1280;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first pass fills only outWidth and outHeight, without allocating pixels; the second
		// decodes with the sample size computed from them.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		options.inSampleSize = powerOfTwoSample(options.outWidth, options.outHeight, max, max);
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, options);
	}

	/** The bitmap as JPEG bytes (quality 80), e.g. for a snapshot frame; null for no bitmap. */
	public static byte[] jpegCompress(Bitmap bitmap) {
		if (bitmap == null) {
			return null;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
		return out.toByteArray();
	}

	/**
	 * Reads the picture at uri (file or content), shrinks it to fit maxWidth x maxHeight keeping
	 * its proportions, and gives it as JPEG of the given quality, ready for upload.
	 */
	public static byte[] getResizedImageData(Context context, Uri uri, int quality, int maxWidth,
			int maxHeight) throws IOException {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// A stream cannot be rewound after the bounds are read, so the uri is opened once for each
		// pass.
		InputStream in = context.getContentResolver().openInputStream(uri);
		try {
			BitmapFactory.decodeStream(in, null, options);
		} finally {
			in.close();
		}
		// A width or height of 0 or below means the decoder did not recognise the data.
		if (options.outWidth <= 0 || options.outHeight <= 0) {
			throw new IOException("not a picture: " + uri);
		}
		// The power-of-two sample brings the picture near the box without going below it, and
		// createScaledBitmap makes the exact fit: 4000x3000 into 1024x1024 gives sample 2
		// (2000x1500), then FIT gives 1024x768.
		options.inSampleSize = powerOfTwoSample(options.outWidth, options.outHeight, maxWidth, maxHeight);
		options.inJustDecodeBounds = false;
		in = context.getContentResolver().openInputStream(uri);
		Bitmap bitmap;
		try {
			bitmap = BitmapFactory.decodeStream(in, null, options);
		} finally {
			in.close();
		}
		if (bitmap == null) {
			throw new IOException("cannot decode " + uri);
		}
		Bitmap scaled = createScaledBitmap(bitmap, maxWidth, maxHeight, ScalingLogic.FIT);
		if (scaled.getWidth() > bitmap.getWidth() || scaled.getHeight() > bitmap.getHeight()) {
			// never enlarge a small picture
			scaled.recycle();
			scaled = bitmap;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		scaled.compress(Bitmap.CompressFormat.JPEG, quality, out);
		// When scaled is the decoded bitmap itself, it is recycled only once, by the next line.
		if (scaled != bitmap) {
			scaled.recycle();
		}
		bitmap.recycle();
		return out.toByteArray();
	}

	// ---------------------------------------------------------------- decoding and scaling

	private static int powerOfTwoSample(int srcWidth, int srcHeight, int dstWidth, int dstHeight) {
		int sample = 1;
		// A target of 0 or less means no shrinking.
		if (dstWidth <= 0 || dstHeight <= 0) {
			return sample;
		}
		// The sample doubles while one more halving still leaves both sides at least as big as the
		// target: 3000x2000 into 800x800 gives 2 (1500x1000), because 4 would give 750x500.
		while (srcWidth / (sample * 2) >= dstWidth && srcHeight / (sample * 2) >= dstHeight) {
			sample *= 2;
		}
		return sample;
	}

	private static int calculateSampleSize(int srcWidth, int srcHeight, int dstWidth, int dstHeight,
			ScalingLogic scalingLogic) {
		if (dstWidth <= 0 || dstHeight <= 0) {
			return 1;
		}
		final float srcAspect = (float) srcWidth / (float) srcHeight;
		final float dstAspect = (float) dstWidth / (float) dstHeight;
		// FIT fits a picture that is wider than the target by its width; CROP uses the other side,
		// so the result still covers the target.
		boolean byWidth = scalingLogic == ScalingLogic.FIT ? srcAspect > dstAspect : srcAspect <= dstAspect;
		// The plain ratio is used, not a power of two, and the decoder rounds it down to one:
		// 3000x2000 into 600x600 with CROP has aspect 1.5 > 1, so by height 2000/600 = 3, which
		// decodes as 2, giving 1500x1000.
		int sample = byWidth ? srcWidth / dstWidth : srcHeight / dstHeight;
		return Math.max(1, sample);
	}

	/** Decodes a picture file to about dstWidth x dstHeight (at least that large for CROP). */
	public static Bitmap decodeFile(String path, int dstWidth, int dstHeight, ScalingLogic scalingLogic) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// The sample only brings the result near the target size; an exact size still needs
		// createScaledBitmap.
		BitmapFactory.decodeFile(path, options);
		options.inJustDecodeBounds = false;
		options.inSampleSize = calculateSampleSize(options.outWidth, options.outHeight, dstWidth,
				dstHeight, scalingLogic);
		return BitmapFactory.decodeFile(path, options);
	}

	/** The same for picture bytes in memory. */
	public static Bitmap decodeFile(byte[] data, int dstWidth, int dstHeight, ScalingLogic scalingLogic) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, 0, data.length, options);
		options.inJustDecodeBounds = false;
		options.inSampleSize = calculateSampleSize(options.outWidth, options.outHeight, dstWidth,
				dstHeight, scalingLogic);
		return BitmapFactory.decodeByteArray(data, 0, data.length, options);
	}

	/**
	 * A new bitmap of exactly dstWidth x dstHeight for CROP (the middle of the source), or of the
	 * source's proportions inside that box for FIT.
	 */
	public static Bitmap createScaledBitmap(Bitmap unscaled, int dstWidth, int dstHeight,
			ScalingLogic scalingLogic) {
		int srcW = unscaled.getWidth();
		int srcH = unscaled.getHeight();
		Rect srcRect = new Rect(0, 0, srcW, srcH);
		Rect dstRect;
		float srcAspect = (float) srcW / (float) srcH;
		float dstAspect = (float) dstWidth / (float) dstHeight;
		if (scalingLogic == ScalingLogic.CROP) {
			// CROP keeps the middle of the source at the target's aspect: 400x200 into 100x100 has
			// aspect 2 > 1, so w = 200, x = 100, and columns 100 to 300 are drawn into 100x100.
			if (srcAspect > dstAspect) {
				int w = (int) (srcH * dstAspect);
				int x = (srcW - w) / 2;
				srcRect = new Rect(x, 0, x + w, srcH);
			} else {
				int h = (int) (srcW / dstAspect);
				int y = (srcH - h) / 2;
				srcRect = new Rect(0, y, srcW, y + h);
			}
			dstRect = new Rect(0, 0, dstWidth, dstHeight);
		} else {
			// FIT fills one side of the box and sizes the other from the source's aspect: 400x200
			// into 100x100 gives 100x50; Math.max keeps a very thin picture at least 1 pixel
			// thick.
			if (srcAspect > dstAspect) {
				dstRect = new Rect(0, 0, dstWidth, Math.max(1, (int) (dstWidth / srcAspect)));
			} else {
				dstRect = new Rect(0, 0, Math.max(1, (int) (dstHeight * srcAspect)), dstHeight);
			}
		}
		Bitmap scaled = Bitmap.createBitmap(dstRect.width(), dstRect.height(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(scaled);
		// FILTER_BITMAP_FLAG smooths scaled pixels instead of taking the nearest one.
		canvas.drawBitmap(unscaled, srcRect, dstRect, new Paint(Paint.FILTER_BITMAP_FLAG));
		return scaled;
	}

	/** The bitmap stretched to width x height. */
	public static Bitmap resizeImage(Bitmap bitmap, int width, int height) {
		Matrix matrix = new Matrix();
		// Each axis scales on its own, so proportions change unless width and height share the
		// source's ratio; the true argument filters the result.
		matrix.postScale((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}

	// ---------------------------------------------------------------- shapes and effects

	/**
	 * 圆形图: the picture cut to the oval that fills width x height (the picture's own size when
	 * either is 0), scaled to cover it, with a white outline lineWidth pixels wide.
	 */
	public static Bitmap getOvaledCornerBitmap(Bitmap bitmap, int lineWidth, int width, int height) {
		if (bitmap == null) {
			return null;
		}
		if (width <= 0 || height <= 0) {
			width = bitmap.getWidth();
			height = bitmap.getHeight();
		}
		Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);

		BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		// The larger ratio makes the picture cover the whole box, and the translation centres the
		// overflow: 200x100 into 100x100 scales by 1 and shifts left by 50, so the middle square
		// shows.
		float scale = Math.max((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
		Matrix matrix = new Matrix();
		matrix.setScale(scale, scale);
		matrix.postTranslate((width - bitmap.getWidth() * scale) / 2f,
				(height - bitmap.getHeight() * scale) / 2f);
		shader.setLocalMatrix(matrix);

		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setShader(shader);
		float half = lineWidth / 2f;
		// The oval is inset by half the line width so that the stroke, which is centred on the
		// edge, stays inside the bitmap; pixels outside the oval stay transparent.
		RectF oval = new RectF(half, half, width - half, height - half);
		canvas.drawOval(oval, paint);

		if (lineWidth > 0) {
			Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
			line.setStyle(Paint.Style.STROKE);
			line.setStrokeWidth(lineWidth);
			line.setColor(0xffffffff);
			canvas.drawOval(oval, line);
		}
		return output;
	}

	/** The oval picture without outline. */
	public static Bitmap getOvaledCornerBitmap(Bitmap bitmap, int width, int height) {
		return getOvaledCornerBitmap(bitmap, 0, width, height);
	}

	/**
	 * 添加水印: a copy of src with the watermark in its lower right corner, 5 pixels from the
	 * edges. A missing watermark gives src itself.
	 */
	public static Bitmap createWaterBitmap(Bitmap src, Bitmap watermark) {
		if (src == null) {
			return null;
		}
		if (watermark == null) {
			return src;
		}
		// Drawing onto a new bitmap leaves src unchanged even when it is immutable; a watermark
		// larger than src gets negative offsets and is clipped at the top left.
		Bitmap out = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(out);
		canvas.drawBitmap(src, 0, 0, null);
		canvas.drawBitmap(watermark, src.getWidth() - watermark.getWidth() - 5,
				src.getHeight() - watermark.getHeight() - 5, null);
		return out;
	}

	/**
	 * A smaller copy for a background: 1/factor of the width and height (a factor below 1 counts
	 * as 1), which also makes the later blur cheaper.
	 */
	public static Bitmap cutReflectImage(Bitmap bitmap, int factor) {
		if (bitmap == null) {
			return null;
		}
		factor = Math.max(1, factor);
		// Factor 4 on 720x1280 gives 180x320; Math.max keeps tiny pictures at least 1x1.
		int w = Math.max(1, bitmap.getWidth() / factor);
		int h = Math.max(1, bitmap.getHeight() / factor);
		return Bitmap.createScaledBitmap(bitmap, w, h, true);
	}

	/**
	 * 柔化效果: a Gaussian blur with the 3x3 kernel 1 2 1 / 2 4 2 / 1 2 1, applied times times
	 * (at least once). The edge pixels repeat the nearest inner ones.
	 */
	public static Bitmap blurImageAmeliorate(Bitmap bmp, int times) {
		if (bmp == null) {
			return null;
		}
		int width = bmp.getWidth();
		int height = bmp.getHeight();
		// The pixels are copied once into a packed ARGB int array, and every pass works on arrays
		// only.
		int[] pixels = new int[width * height];
		bmp.getPixels(pixels, 0, width, 0, 0, width, height);
		int[] kernel = { 1, 2, 1, 2, 4, 2, 1, 2, 1 };
		int[] out = new int[pixels.length];
		// Each pass fills out from pixels and then the two arrays swap, so after the loop pixels
		// holds the latest result, and the old values left in out are all overwritten by the next
		// pass.
		for (int pass = 0; pass < Math.max(1, times); pass++) {
			for (int y = 0; y < height; y++) {
				for (int x = 0; x < width; x++) {
					int a = 0, r = 0, g = 0, b = 0, k = 0;
					for (int dy = -1; dy <= 1; dy++) {
						int yy = Math.min(height - 1, Math.max(0, y + dy));
						for (int dx = -1; dx <= 1; dx++) {
							int xx = Math.min(width - 1, Math.max(0, x + dx));
							int c = pixels[yy * width + xx];
							int weight = kernel[k++];
							// The unsigned shift keeps alpha's top bit from spreading into the
							// sum; the other channels are masked anyway.
							a += ((c >>> 24) & 0xff) * weight;
							r += ((c >> 16) & 0xff) * weight;
							g += ((c >> 8) & 0xff) * weight;
							b += (c & 0xff) * weight;
						}
					}
					// The weights add up to 16, so dividing by 16 averages: a white pixel among
					// eight black ones gives red 255*4/16 = 63. Each channel stays within 0..255,
					// so the shifted channels never overlap.
					out[y * width + x] = ((a / 16) << 24) | ((r / 16) << 16) | ((g / 16) << 8) | (b / 16);
				}
			}
			int[] t = pixels;
			pixels = out;
			out = t;
		}
		// The blurred pixels go into a new bitmap, and bmp is left unchanged.
		Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		result.setPixels(pixels, 0, width, 0, 0, width, height);
		return result;
	}
}
