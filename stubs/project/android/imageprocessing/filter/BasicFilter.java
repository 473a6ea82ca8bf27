// Stand-in for the FastImageProcessing library's BasicFilter, a GL shader stage. Nothing is
// drawn here (see FastImageProcessingPipeline): a filter hands each frame on unchanged to its
// targets.
package project.android.imageprocessing.filter;

import project.android.imageprocessing.FrameSource;
import project.android.imageprocessing.FrameTarget;

public class BasicFilter extends FrameSource implements FrameTarget {

	@Override
	public void newFrame(FrameSource source, byte[] data, int width, int height) {
		passOn(data, width, height);
	}
}
