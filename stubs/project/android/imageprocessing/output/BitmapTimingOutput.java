// Stand-in for the FastImageProcessing library's BitmapTimingOutput, an output that reads the
// rendered image back as a Bitmap once per interval. Nothing is rendered here (see
// FastImageProcessingPipeline), so no Bitmap is made and the callback is never called; it holds
// the interval and the size it was given.
package project.android.imageprocessing.output;

import android.graphics.Bitmap;

import project.android.imageprocessing.FrameSource;
import project.android.imageprocessing.FrameTarget;

public class BitmapTimingOutput implements FrameTarget {

	public interface BitmapOutputCallback {
		void bitmapCreated(Bitmap bitmap);
	}

	final BitmapOutputCallback callback;
	long intervalMillis;
	int renderWidth;
	int renderHeight;

	public BitmapTimingOutput(BitmapOutputCallback callback) {
		this.callback = callback;
	}

	public void setIntervalTime(long millis) {
		intervalMillis = millis;
	}

	public void setRenderSize(int width, int height) {
		renderWidth = width;
		renderHeight = height;
	}

	@Override
	public void newFrame(FrameSource source, byte[] data, int width, int height) {
	}
}
