/*
 * Launches the system camera, gallery picker and crop screens, and captures, watermarks and saves
 * screenshots of views. The camera and crop launchers return the File the other app will write to.
 * The caller keeps that File and passes it back into onActivityResult with the request code, where
 * a CAMERA_PIC or ALBUM_PIC result starts a crop that returns a new output File; so a picture goes
 * camera or gallery, then crop, then back to the caller. The launchers accept an Activity or a
 * support Fragment as the Object context and start nothing for any other type. The audio and video
 * methods open and release the microphone or camera once, and showException shows an error dialog,
 * or a toast when there is no Activity.
 */
package cn.symetix.gallavia.utils;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Debug;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import cn.symetix.gallavia.ui.SimpleWebView;
import cn.symetix.gonghui.R;

import com.garretra.kshare.API.APIKey;
import com.garretra.kshare.requestobjs.UrlConfig;
import com.garretra.kshare.utils.CommonUtil;
import com.garretra.kshare.utils.ImageUtil;
import com.garretra.kshare.utils.Toaster;
import com.garretra.kshare.utils.ULog;
import com.garretra.kshare.widget.MMAlert;

import java.io.File;

public class CameraUtil {
	/**
	 * Request codes for startActivityForResult; onActivityResult switches on CAMERA_PIC and
	 * ALBUM_PIC, while PHOTORESOULT tags the crop request and is not handled there.
	 */
	public static final int CAMERA_PIC = 100;
	public static final int ALBUM_PIC = 101;
	public static final int PHOTORESOULT = 4;
	private static final String CAMERAATION = "android.media.action.IMAGE_CAPTURE";

	/**
	 * 打开系统相机
	 * 
	 * @param context
	 * @return
	 */
	public static File gotoSysCamera(Object context) {
		// Both figures are whole megabytes from integer division: for example, a 256 MB max heap
		// and 255 MB of allocated native heap leave 1, which is below 2, so null is returned and
		// no camera starts.
		long maxM = Runtime.getRuntime().maxMemory() / 1024 / 1024;
		long nowM = Debug.getNativeHeapAllocatedSize() / 1024 / 1024;
		
		// 可用内存不足 2M 时不打开相机
		if(maxM - nowM < 2)
			return null;
		
		Intent it = new Intent(CAMERAATION);
		// The name is fixed, so every capture reuses this path; the old file is deleted first so
		// the length() check in onActivityResult only sees bytes from this capture.
		File file = new File(CommonUtil.getKshareRootPath(), "camera.jpg");
		if (file.exists()) {
			file.delete();
		}

		Uri uri = Uri.fromFile(file);
		it.putExtra(MediaStore.EXTRA_OUTPUT, uri);
		// If starting the activity throws, null is returned and the caller has no output file to
		// wait for; a context that is neither Activity nor Fragment starts nothing but still gets
		// the file back.
		try {
			if(context instanceof Activity)
				((Activity) context).startActivityForResult(it, CAMERA_PIC);
			else if(context instanceof Fragment)
				((Fragment) context).startActivityForResult(it, CAMERA_PIC);
		} catch (Exception e) {
			file = null;
		}
		return file;
	};

	/**
	 * Opens the media store image picker with request code ALBUM_PIC; any failure to start it is
	 * swallowed, so the caller then gets no result callback.
	 */
	public static void gotoSysPic(Object context) {
		try {
			Intent getImage = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			if(context instanceof Activity)
				((Activity) context).startActivityForResult(getImage, ALBUM_PIC);
			else if(context instanceof Fragment)
				((Fragment) context).startActivityForResult(getImage, ALBUM_PIC);
		} catch (Exception e) {
		}
	}

	public static File startPhotoZoom(Object context, Uri uri) {
		// Crop request for a square 600x600 JPEG; returns the file the crop will be written to, or
		// null when launching fails.
		Intent zoomIntent = new Intent("com.android.camera.action.CROP");
		zoomIntent.setDataAndType(uri, "image/*");
		// crop为true是设置在开启的intent中设置显示的view可以剪裁
		zoomIntent.putExtra("crop", "true");
		// aspectX aspectY 是宽高的比例
		zoomIntent.putExtra("aspectX", 1);
		zoomIntent.putExtra("aspectY", 1);
		// outputX outputY 是剪裁图片的宽高
		zoomIntent.putExtra("outputX", 600);
		zoomIntent.putExtra("outputY", 600);
		zoomIntent.putExtra("scale", true);
		zoomIntent.putExtra("scaleUpIfNeeded", true);
		// The current-millis prefix gives each crop its own file name, so the exists/delete check
		// below only matters when two crops start in the same millisecond.
		File scrolFile = new File(CommonUtil.getKshareRootPath(), System.currentTimeMillis() + "crop.jpg");
		if (scrolFile.exists()) {
			scrolFile.delete();
		}
		zoomIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(scrolFile));
		zoomIntent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		try {
			if(context instanceof Activity)
				((Activity) context).startActivityForResult(zoomIntent, PHOTORESOULT);
			else if(context instanceof Fragment)
				((Fragment) context).startActivityForResult(zoomIntent, PHOTORESOULT);
		} catch (Exception e) {
			scrolFile = null;
		}
		return scrolFile;
	}

	/**
	 * 返回剪切的照片
	 * 
	 * @param requestCode
	 *            请求码
	 * @param resultCode
	 *            返回结果
	 * @param data
	 *            数据
	 * @param file
	 *            文件
	 * @return
	 */
	public static File onActivityResult(int requestCode, int resultCode, Intent data, File file, Object context) {
		// Only CAMERA_PIC and ALBUM_PIC go on to a crop; any other code, a non-OK result, or an
		// empty camera file gives null.
		switch (requestCode) {
		case CAMERA_PIC:
			// file must be the File returned by gotoSysCamera, and length() > 0 confirms the
			// camera actually wrote the image.
			if (file != null && file.length() > 0 && resultCode == Activity.RESULT_OK) {
				ULog.i("CameraUtil", Uri.fromFile(file).toString());
				return startPhotoZoom(context, Uri.fromFile(file));
			}
			break;
		case ALBUM_PIC:
			if (data != null && resultCode == Activity.RESULT_OK) {
				// A gallery pick carries the chosen image's Uri in data, and that Uri is cropped
				// directly.
				ULog.i("CameraUtil", data.getData().toString());
				return CameraUtil.startPhotoZoom(context, data.getData());
			}
			break;
		default:
			break;
		}
		return null;
	};

	/**
	 * 存储当前屏幕显示的view的图片
	 * 
	 * @param ac
	 * @return
	 */
	public static String getCurrentDecorView(Activity ac, String name) {
		// Captures the decor view's drawing cache, overlays the app watermark bitmap and saves it;
		// the result path is savePath/name/name, because a directory called name is made first and
		// a file of the same name goes inside it.
		WindowManager wm = ac.getWindowManager();
		Display dd = wm.getDefaultDisplay();
		int width = dd.getWidth() / 3;
		int height = dd.getHeight() / 3;
		Bitmap bm = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		View decorview = ac.getWindow().getDecorView();
		decorview.setDrawingCacheEnabled(true);
		bm = decorview.getDrawingCache();

		// 加水印
		bm = ImageUtil.createWaterBitmap(bm, ((BitmapDrawable) ac.getBaseContext().getResources().getDrawable((R.drawable.icon_water_bitmap))).getBitmap());
		// 把最终的图漂存到文件夹下
		File mFile = new File(ImageUtil.getSavePath(), name);
		if (!mFile.exists()) {
			mFile.mkdirs();
		}
		File f = new File(mFile, name);
		ImageUtil.saveBitmap(bm, f.getAbsolutePath());
		return f.getPath();
	}
	
	/**
	 * Same capture, watermark and save as the Activity overload, but for any view, with the
	 * watermark resource read from the view's own context.
	 */
	public static String getCurrentDecorView(View decorview, String name) {
		int width = decorview.getWidth() / 3;
		int height = decorview.getHeight() / 3;
		Bitmap bm = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		decorview.setDrawingCacheEnabled(true);
		bm = decorview.getDrawingCache();

		// 加水印
		bm = ImageUtil.createWaterBitmap(bm, ((BitmapDrawable) decorview.getContext().getResources().getDrawable((R.drawable.icon_water_bitmap))).getBitmap());
		// 把最终的图漂存到文件夹下
		File mFile = new File(ImageUtil.getSavePath(), name);
		if (!mFile.exists()) {
			mFile.mkdirs();
		}
		File f = new File(mFile, name);
		ImageUtil.saveBitmap(bm, f.getAbsolutePath());
		return f.getPath();
	}
	
	
	/**
	 * Returns the decor view's drawing cache as it is, with no watermark and nothing written to
	 * disk.
	 */
	public static Bitmap getCurrentDecorView(Activity ac) {
		WindowManager wm = ac.getWindowManager();
		Display dd = wm.getDefaultDisplay();
		int width = dd.getWidth() / 3;
		int height = dd.getHeight() / 3;
		Bitmap bm = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		View decorview = ac.getWindow().getDecorView();
		decorview.setDrawingCacheEnabled(true);
		bm = decorview.getDrawingCache();

		return bm;
	}
	
	public static void openAudioAccess(Activity context) {
		// Settings are 44100 Hz, mono, 16-bit PCM, and the minimum buffer size for those settings
		// sizes the recorder.
		int bufferSize = AudioRecord.getMinBufferSize(44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
		AudioRecord mRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, 44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
		try {
			// Starting and at once stopping a recording is what touches the microphone; any
			// exception is ignored and nothing is reported back.
			mRecord.startRecording();
			mRecord.stop();
			mRecord.release();
		} catch (Exception e) {
		}
	}
	
	public static void openVideoAccess(Activity context) {
		Camera camera = null;
		try {
			// Opens the default camera and releases it straight away; any failure is ignored.
			camera = Camera.open();
			if (camera != null) {
				camera.release();
			}
		} catch (Exception e) {
		}

	}
	
	public static void showException(Activity context, int exceptionStringId, final boolean finish) {
		// Without an Activity nothing can host a dialog, so the message falls back to a short
		// toast.
		if(context == null) {
			Toaster.showShortToast(exceptionStringId);
			return;
		}
		
		MMAlert.showMyAlertDialog(context, context.getString(R.string.tip), context.getString(exceptionStringId), R.string.look_details, R.string.ignore, new MMAlert.OnAlertSelectId() {
			@Override
			public void onClick(int whichButton) {
				switch (whichButton) {
				// Button 102 opens the recording help page in a web view; whichever button is
				// pressed, the activity is then finished when finish is true.
				case 102:
					if (context != null) {
						String url = UrlConfig.urlForApiKey(APIKey.APIKey_COMMON_RECORDHELP);
						SimpleWebView.launch(context, "录音帮助", url, true);
					}
					break;
				default:
					break;
				}
				if(finish) {
					context.finish();
				}
			}
		});
	}
	
}
