/*
 * Opens a camera when constructed and feeds each preview frame, together with its actual size,
 * into setYuvData. Frames are taken from the preview callback, with the preview drawn to an
 * offscreen SurfaceTexture. openCamera and releaseCamera are the only places that create or free
 * the Camera and the texture; pausing, resuming and switching all go through them. The current
 * camera id starts at the front camera if there is one, and changing it reopens the camera only if
 * one was open.
 */
package cn.symetix.gallavia.room;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.opengl.GLSurfaceView;

import com.garretra.kshare.utils.ULog;

import java.util.List;

import project.android.imageprocessing.input.YUVInput;

/**
 * The camera at the head of a video chain (live room, recording screens): a YUV input fed by a
 * camera. It opens the camera when made and hands each preview frame (NV21) to its targets, the
 * crop and colour filters and the outputs. onPause releases the camera and onResume opens it
 * again; switchCamera goes to the next camera. The front camera is used first when there is one.
 */
public class MyCameraPreviewInput extends YUVInput {
	private static final String TAG = "MyCameraPreviewInput";
	/**
	 * The preferred preview size; openCamera falls back to the camera's first listed size when
	 * this one is missing.
	 */
	private static final int PREVIEW_WIDTH = 640;
	private static final int PREVIEW_HEIGHT = 480;

	private Camera mCamera = null;
	private SurfaceTexture mPreviewTexture = null;
	private int mCurrentCameraId = 0;
	/**
	 * The size in use now. It goes with every frame, so it must always match what the open camera
	 * delivers.
	 */
	private int mPreviewWidth = PREVIEW_WIDTH;
	private int mPreviewHeight = PREVIEW_HEIGHT;

	public MyCameraPreviewInput(GLSurfaceView view) {
		super(view);
		mCurrentCameraId = getDefaultCameraId();
		// The camera is opened at construction, so frames can arrive before onResume is ever
		// called.
		openCamera();
	}

	/** The front camera's id, or 0 when there is none. */
	public static int getDefaultCameraId() {
		// Picks the first front camera in id order. The fallback 0 is also returned when the
		// device has no camera; openCamera then returns at once.
		int num = Camera.getNumberOfCameras();
		Camera.CameraInfo info = new Camera.CameraInfo();
		for (int i = 0; i < num; i++) {
			Camera.getCameraInfo(i, info);
			if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
				return i;
			}
		}
		return 0;
	}

	private Camera.PreviewCallback mPreviewCallback = new Camera.PreviewCallback() {
		@Override
		public void onPreviewFrame(byte[] data, Camera camera) {
			// Null frames are dropped.
			if (data != null) {
				setYuvData(data, mPreviewWidth, mPreviewHeight);
			}
		}
	};

	/**
	 * Opens the current camera at 640x480 (or the first size it offers) and starts the preview.
	 * A camera that cannot be opened leaves the input without frames.
	 */
	private void openCamera() {
		// Returning when a camera is already open means repeated onResume calls open nothing
		// twice.
		if (mCamera != null || Camera.getNumberOfCameras() == 0) {
			return;
		}
		try {
			mCamera = Camera.open(mCurrentCameraId);
			Camera.Parameters params = mCamera.getParameters();
			// Reset first so a fallback size from an earlier camera does not carry over to this
			// one.
			mPreviewWidth = PREVIEW_WIDTH;
			mPreviewHeight = PREVIEW_HEIGHT;
			List<Camera.Size> sizes = params.getSupportedPreviewSizes();
			if (sizes != null && !sizes.isEmpty()) {
				boolean found = false;
				for (Camera.Size size : sizes) {
					if (size.width == PREVIEW_WIDTH && size.height == PREVIEW_HEIGHT) {
						found = true;
						break;
					}
				}
				// Without an exact 640x480 match, the first listed size is used, whatever it is.
				if (!found) {
					mPreviewWidth = sizes.get(0).width;
					mPreviewHeight = sizes.get(0).height;
				}
			}
			params.setPreviewSize(mPreviewWidth, mPreviewHeight);
			mCamera.setParameters(params);
			// The frames are taken from the preview callback, so the preview goes to an offscreen
			// texture rather than to a surface on screen.
			mPreviewTexture = new SurfaceTexture(0);
			mCamera.setPreviewTexture(mPreviewTexture);
			mCamera.setPreviewCallback(mPreviewCallback);
			mCamera.startPreview();
		} catch (Exception e) {
			// Any failure releases what was opened, so a later onResume or switch can try again
			// from nothing.
			ULog.e(TAG, "open camera " + mCurrentCameraId + " failed: " + e.getMessage());
			releaseCamera();
		}
	}

	private void releaseCamera() {
		if (mCamera != null) {
			try {
				// The callback is cleared before the preview stops. Errors here are swallowed so
				// that release still runs.
				mCamera.setPreviewCallback(null);
				mCamera.stopPreview();
			} catch (Exception e) {
			}
			mCamera.release();
			mCamera = null;
		}
		if (mPreviewTexture != null) {
			mPreviewTexture.release();
			mPreviewTexture = null;
		}
	}

	public void onPause() {
		releaseCamera();
	}

	public void onResume() {
		openCamera();
	}

	public boolean isCanSwitchCamera() {
		return Camera.getNumberOfCameras() > 1;
	}

	/**
	 * Moves to the next camera id, wrapping round; with one camera nothing changes.
	 */
	public void switchCamera() {
		if (!isCanSwitchCamera()) {
			return;
		}
		// Two cameras on id 1 give (1 + 1) % 2 = 0.
		setmCurrentCameraId((mCurrentCameraId + 1) % Camera.getNumberOfCameras());
	}

	public int getmCurrentCameraId() {
		return mCurrentCameraId;
	}

	/**
	 * An id the device does not have is ignored. A running camera is reopened on the new id.
	 */
	public void setmCurrentCameraId(int cameraId) {
		// The same id is ignored, so no needless reopen happens.
		if (cameraId < 0 || cameraId >= Camera.getNumberOfCameras() || cameraId == mCurrentCameraId) {
			return;
		}
		// A paused input stays paused with the new id stored, and the next onResume opens that
		// camera.
		boolean running = mCamera != null;
		releaseCamera();
		mCurrentCameraId = cameraId;
		if (running) {
			openCamera();
		}
	}

	/**
	 * A front camera's picture is mirrored.
	 */
	public boolean isFlipVertical() {
		if (Camera.getNumberOfCameras() == 0) {
			return false;
		}
		Camera.CameraInfo info = new Camera.CameraInfo();
		// Reads the current id's info, so this works while the camera is released.
		Camera.getCameraInfo(mCurrentCameraId, info);
		return info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
	}

	/**
	 * Degrees (0, 90, 180 or 270) the open camera's picture turns clockwise to stand upright on
	 * the activity's display, by RecordLayoutNoFilter's rule; 0 while no camera is open.
	 */
	public int getCameraDisplayOrientation(Activity activity) {
		if (mCamera == null) {
			return 0;
		}
		return RecordLayoutNoFilter.setCameraDisplayOrientation(activity, mCurrentCameraId, mCamera);
	}
}
