// Stand-in for the FastImageProcessing library's MultiInputFilter, a GL stage that joins the
// frames of several registered sources. Nothing is drawn here (see FastImageProcessingPipeline):
// it hands on unchanged each frame that comes from a registered source, and drops the others.
package project.android.imageprocessing.filter;

import java.util.ArrayList;
import java.util.List;

import project.android.imageprocessing.FrameSource;

public abstract class MultiInputFilter extends BasicFilter {

	private final List<FrameSource> mRegistered = new ArrayList<FrameSource>();

	public void registerFilterLocation(FrameSource source) {
		synchronized (getLockObject()) {
			if (!mRegistered.contains(source)) {
				mRegistered.add(source);
			}
		}
	}

	public void clearRegisteredFilterLocations() {
		synchronized (getLockObject()) {
			mRegistered.clear();
		}
	}

	@Override
	public void newFrame(FrameSource source, byte[] data, int width, int height) {
		boolean registered;
		synchronized (getLockObject()) {
			registered = mRegistered.contains(source);
		}
		if (registered) {
			// Each frame goes on alone; the library waits for one from every registered source and
			// draws them together.
			passOn(data, width, height);
		}
	}
}
