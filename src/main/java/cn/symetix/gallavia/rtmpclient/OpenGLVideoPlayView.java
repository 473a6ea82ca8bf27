/*
 * Adapts a YUVInput to VideoPlayerInterface: drawFrame passes each frame and its size to
 * setYuvData, and the size getters return YUVInput's own width and height.
 */
package cn.symetix.gallavia.rtmpclient;

import android.opengl.GLSurfaceView;

import project.android.imageprocessing.input.YUVInput;

public class OpenGLVideoPlayView extends YUVInput implements VideoPlayerInterface
{

	public OpenGLVideoPlayView(GLSurfaceView view) {
		super(view);
	}

	@Override
	public void drawFrame(int width, int height, byte[] f) {
		setYuvData(f, width, height);
	}

	@Override
	public int getwidth() {
		return super.getWidth();
	}

	@Override
	public int getheight() {
		// Returns the height.
		return super.getHeight();
	}

}
