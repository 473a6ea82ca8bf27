// Stand-in for the FastImageProcessing library's YUVInput, an input that uploads YUV frames to a
// GL texture on a GLSurfaceView. Nothing is drawn here (see FastImageProcessingPipeline): each
// frame given to setYuvData goes unchanged to the input's targets, and its size is kept.
package project.android.imageprocessing.input;

import android.opengl.GLSurfaceView;

import project.android.imageprocessing.FrameSource;

public class YUVInput extends FrameSource {

	final GLSurfaceView view;
	private int mWidth;
	private int mHeight;

	public YUVInput(GLSurfaceView view) {
		this.view = view;
	}

	public void setYuvData(byte[] data, int width, int height) {
		mWidth = width;
		mHeight = height;
		passOn(data, width, height);
	}

	/** The width of the last frame, 0 before the first. */
	public int getWidth() {
		return mWidth;
	}

	/** The height of the last frame, 0 before the first. */
	public int getHeight() {
		return mHeight;
	}
}
