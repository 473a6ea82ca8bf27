// Stand-in for the FastImageProcessing library's YUVOutput, an output that reads the rendered
// image back as YUV bytes at its render size. Nothing is rendered here (see
// FastImageProcessingPipeline): the callback gets each frame as the input was given it.
package project.android.imageprocessing.output;

import project.android.imageprocessing.FrameSource;
import project.android.imageprocessing.FrameTarget;

public class YUVOutput implements FrameTarget {

	public interface YUVOutputCallback {
		void yuvDataCreated(byte[] yuvdata);
	}

	private final YUVOutputCallback mCallback;
	int renderWidth;
	int renderHeight;

	public YUVOutput(YUVOutputCallback callback) {
		mCallback = callback;
	}

	public void setRenderSize(int width, int height) {
		renderWidth = width;
		renderHeight = height;
	}

	@Override
	public void newFrame(FrameSource source, byte[] data, int width, int height) {
		if (mCallback != null) {
			mCallback.yuvDataCreated(data);
		}
	}
}
