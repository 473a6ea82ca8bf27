// Part of the stand-in for the FastImageProcessing library (a GL image pipeline; see
// FastImageProcessingPipeline): a stage that hands frames on to its targets, an input or a
// filter. The targets list is guarded by the lock object, which is also held while a frame is
// handed on, so a caller that holds it rebuilds the chain without a frame going through.
package project.android.imageprocessing;

import java.util.ArrayList;
import java.util.List;

public abstract class FrameSource {

	private final Object mLock = new Object();
	private final List<FrameTarget> mTargets = new ArrayList<FrameTarget>();

	public void addTarget(FrameTarget target) {
		synchronized (mLock) {
			if (!mTargets.contains(target)) {
				mTargets.add(target);
			}
		}
	}

	/** The live list of targets; change it only while holding getLockObject(). */
	public List<FrameTarget> getTargets() {
		return mTargets;
	}

	public Object getLockObject() {
		return mLock;
	}

	/** Hands a frame to every target. */
	protected void passOn(byte[] data, int width, int height) {
		synchronized (mLock) {
			for (FrameTarget target : new ArrayList<FrameTarget>(mTargets)) {
				// Runs on the feeding thread under this lock, with all targets sharing one array;
				// the library hands on GL textures instead.
				target.newFrame(this, data, width, height);
			}
		}
	}
}
