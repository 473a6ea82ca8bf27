// Stand-in for the FastImageProcessing library's ScreenEndpoint, the output that draws the chain's
// image on the pipeline's view. Nothing is drawn here (see FastImageProcessingPipeline): frames
// that reach it end here.
package project.android.imageprocessing.output;

import project.android.imageprocessing.FastImageProcessingPipeline;
import project.android.imageprocessing.FrameSource;
import project.android.imageprocessing.FrameTarget;

public class ScreenEndpoint implements FrameTarget {

	final FastImageProcessingPipeline pipeline;

	public ScreenEndpoint(FastImageProcessingPipeline pipeline) {
		this.pipeline = pipeline;
	}

	@Override
	public void newFrame(FrameSource source, byte[] data, int width, int height) {
	}
}
