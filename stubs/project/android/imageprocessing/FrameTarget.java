// Part of the stand-in for the FastImageProcessing library (a GL image pipeline; see
// FastImageProcessingPipeline): a stage that takes frames, a filter or an output.
package project.android.imageprocessing;

public interface FrameTarget {

	/** A frame from source: the bytes as the input was given them, and their size. */
	void newFrame(FrameSource source, byte[] data, int width, int height);
}
