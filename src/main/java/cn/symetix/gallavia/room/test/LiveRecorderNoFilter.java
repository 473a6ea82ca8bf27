/*
 * Runs the camera side of a live video recording where there is no GL pipeline: the constructor
 * opens the default camera, a CameraView joins the frame and starts the preview once its surface
 * has a size, and each preview frame is pushed with a rotation angle to the base recorder. A
 * camera switch releases the current camera and rebuilds the view for the next id; stopVideo,
 * onStop and clean release it and hide the frame. Open and recording failures post to mHandler,
 * which alerts and calls the user down from the mic.
 */
package cn.symetix.gallavia.room.test;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Message;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import cn.symetix.gallavia.room.MyCameraPreviewInput;
import cn.symetix.gallavia.room.RecordLayoutNoFilter;
import cn.symetix.gallavia.room.test.LiveRecorderFilter.FilterType;
import cn.symetix.gallavia.utils.CameraUtil;
import cn.symetix.gallavia.utils.VideoUtils;
import cn.symetix.gonghui.R;

import com.garretra.kshare.requestobjs.Song;
import com.garretra.kshare.utils.Toaster;
import com.garretra.kshare.utils.ULog;
import com.garretra.songstudio.AudioNodeMic;
import com.garretra.songstudio.LiveSongStudio;

import java.util.List;

/**
 * The live recorder for devices without the GL filter pipeline (before API 14, see LiveObject):
 * the camera preview is shown on a SurfaceView in the room's video frame, and each raw preview
 * frame (NV21) goes to the song studio, which turns and encodes it. No colour filters.
 */
public class LiveRecorderNoFilter extends BaseLiveRecorder {
	private static final String TAG = "LiveRecorderNoFilter";
	/**
	 * Preview size asked for only when the camera lists it; otherwise the camera keeps its
	 * default, and frames are pushed at whatever size it gives.
	 */
	private static final int PREVIEW_WIDTH = 640;
	private static final int PREVIEW_HEIGHT = 480;

	private FrameLayout mVideoShowView = null;
	private Camera mCamera = null;
	private int mCameraId = 0;
	/**
	 * Display rotation returned when the preview orientation was set, reused for every frame
	 * pushed from this camera.
	 */
	private int mDegrees = 0;
	/**
	 * Blocks a second switch while one is still releasing and reopening.
	 */
	private boolean switchPress = false;

	public LiveRecorderNoFilter(FrameLayout root, Activity activity, Song song, String audioUrl, String videoUrl,
			LiveSongStudio.SongStudioMod mod, boolean video) {
		super(activity, song, audioUrl, videoUrl, mod, video);
		mVideoShowView = root;
		if (isVideo && mVideoShowView != null) {
			int width = VideoUtils.getLiveVideoWidth();
			int height = VideoUtils.getLiveVideoHeight();
			initInOutVideo(width, height, width, height, LiveOutQualityType.HIGHR_LOWQ);
			mCameraId = MyCameraPreviewInput.getDefaultCameraId();
			startCamera();
		}
	}

	/**
	 * Opens mCameraId and puts its preview in the video frame. A camera that cannot be opened
	 * shows the camera-not-allowed alert and takes the user off the mic.
	 */
	private void startCamera() {
		// Drops any CameraView bound to a previous camera before the new one is added.
		mVideoShowView.removeAllViews();
		mVideoShowView.setVisibility(View.VISIBLE);
		try {
			mCamera = Camera.open(mCameraId);
		} catch (Exception e) {
			ULog.e(TAG, "open camera failed: " + e.getMessage());
			mCamera = null;
		}
		if (mCamera == null) {
			// Without a camera the alert and the mic drop go through the handler, and no view is
			// added.
			mHandler.sendEmptyMessage(STATUS_ERROR_VIDEO_NOT_ALLOW);
			return;
		}
		mDegrees = RecordLayoutNoFilter.setCameraDisplayOrientation(activity, mCameraId, mCamera);
		try {
			Camera.Parameters parameters = mCamera.getParameters();
			List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
			if (sizes != null) {
				for (Camera.Size size : sizes) {
					// Only an exact 640x480 match is applied; a camera that lists none keeps its
					// default preview size.
					if (size.width == PREVIEW_WIDTH && size.height == PREVIEW_HEIGHT) {
						parameters.setPreviewSize(PREVIEW_WIDTH, PREVIEW_HEIGHT);
						mCamera.setParameters(parameters);
						break;
					}
				}
			}
		} catch (Exception e) {
			ULog.e(TAG, "camera parameters: " + e.getMessage());
		}
		mVideoShowView.addView(new CameraView(activity, mCamera), new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	private void releaseCamera() {
		if (mCamera != null) {
			// Frames stop being pushed before the camera is stopped, and a failing stopPreview
			// does not keep the camera from being released.
			mCamera.setPreviewCallback(null);
			try {
				mCamera.stopPreview();
			} catch (Exception e) {
			}
			mCamera.release();
			mCamera = null;
		}
	}

	private boolean isFrontCamera() {
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(mCameraId, info);
		return info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
	}

	private class CameraView extends SurfaceView implements SurfaceHolder.Callback, Camera.PreviewCallback {
		private final Camera mViewCamera;

		CameraView(Context context, Camera camera) {
			super(context);
			mViewCamera = camera;
			getHolder().addCallback(this);
		}

		@Override
		public void surfaceCreated(SurfaceHolder holder) {
		}

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			// A view left over from a released camera must not restart it; after a switch only the
			// view holding the current camera starts a preview.
			if (holder.getSurface() == null || mViewCamera != mCamera) {
				return;
			}
			try {
				// The running preview is stopped before the display is reset; any exception from
				// stopping is ignored.
				mViewCamera.stopPreview();
			} catch (Exception e) {
			}
			try {
				// The callback is set before the preview starts so the first frames are pushed.
				mViewCamera.setPreviewCallback(this);
				mViewCamera.setPreviewDisplay(holder);
				mViewCamera.startPreview();
			} catch (Exception e) {
				ULog.e(TAG, "start preview failed: " + e.getMessage());
			}
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
		}

		@Override
		public void onPreviewFrame(byte[] data, Camera camera) {
			// Frames still arriving from a camera that has just been switched out are dropped.
			if (data == null || camera != mCamera) {
				return;
			}
			Camera.Size size = camera.getParameters().getPreviewSize();
			// The frame is raw, so the studio turns it by the display angle (the opposite way for
			// the mirrored front camera) before encoding.
			int degrees = isFrontCamera() ? (360 - mDegrees) % 360 : mDegrees;
			// For example mDegrees 90 gives 270 on the front camera and stays 90 on the back one;
			// 0 stays 0 on both.
			pushVideoData(data, size.width, size.height, degrees, 0, false);
		}
	}

	@Override
	public boolean isSupportVideo() {
		return true;
	}

	@Override
	public boolean isSupportFilter() {
		return false;
	}

	@Override
	public boolean isSupportTwoCamer() {
		return Camera.getNumberOfCameras() > 1;
	}

	/**
	 * There is no filter pipeline, so no filter is applied.
	 */
	@Override
	public boolean changeFilter(FilterType type) {
		return false;
	}

	@Override
	public void switchCamera() {
		// Does nothing for audio-only recording, on a one-camera device or while a switch is under
		// way.
		if (!isVideo || mVideoShowView == null || !isSupportTwoCamer() || switchPress) {
			return;
		}
		switchPress = true;
		releaseCamera();
		// Moves to the next id and wraps: with two cameras, 0 goes to 1 and 1 back to 0.
		mCameraId = (mCameraId + 1) % Camera.getNumberOfCameras();
		startCamera();
		switchPress = false;
	}

	@Override
	public void onStartRecord() {
	}

	@Override
	public void onChangeSong(Song song) {
	}

	/**
	 * 提醒用户插入耳机
	 */
	@Override
	public void showHeadsetTip() {
		if (activity != null) {
			Toaster.showLongAtCenter(activity, "请插入耳机");
		}
	}

	@Override
	public void recordingException(AudioNodeMic.RecordErrorException exception) {
		// Posts to the handler instead of alerting here, so the alert runs on the handler's
		// thread.
		mHandler.sendEmptyMessage(STATUS_ERROR_NOT_ALLOW);
	}

	/**
	 * Set by the first recording alert; later recording errors then do nothing.
	 */
	private boolean show = false;
	private static final int STATUS_ERROR_NOT_ALLOW = 1;
	private static final int STATUS_ERROR_VIDEO_NOT_ALLOW = 2;
	/**
	 * Error alerts go through the handler so they show on the UI thread; the recording alert shows
	 * once per recorder.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (activity == null) {
				return;
			}
			switch (msg.what) {
			case STATUS_ERROR_NOT_ALLOW:
				if (!show) {
					show = true;
					CameraUtil.showException(activity, R.string.record_not_allow_alert_info, false);
					callDownMic();
				}
				break;
			case STATUS_ERROR_VIDEO_NOT_ALLOW:
				// The camera alert has no once flag, so each failed open or switch shows it again.
				CameraUtil.showException(activity, R.string.record_camera_not_allow_alert_info, false);
				callDownMic();
				break;
			default:
				break;
			}
		}
	};

	private void callDownMic() {
		// Only a SimpleLiveRoomActivity can take the user off the mic; in any other host the alert
		// shows and the user stays on.
		if (activity instanceof SimpleLiveRoomActivity) {
			((SimpleLiveRoomActivity) activity).callDownMic();
		}
	}

	public void stopVideo() {
		if (isVideo) {
			releaseCamera();
			if (mVideoShowView != null) {
				mVideoShowView.removeAllViews();
				mVideoShowView.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		stopVideo();
	}

	@Override
	public void clean() {
		// Here the camera is released before the base recorder cleans up, the reverse of the order
		// in onStop.
		stopVideo();
		super.clean();
	}
}
