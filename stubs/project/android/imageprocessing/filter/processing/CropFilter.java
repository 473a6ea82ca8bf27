// Stand-in for the FastImageProcessing library's CropFilter (a GL stage that crops to a part of
// the image, given as fractions, and turns it by quarter turns). Nothing is drawn here: it holds
// the crop and the turn count and hands frames on unchanged, as BasicFilter does.
package project.android.imageprocessing.filter.processing;

import project.android.imageprocessing.filter.BasicFilter;

public class CropFilter extends BasicFilter {

	final float left;
	final float top;
	final float right;
	final float bottom;
	/** Clockwise quarter turns, 0 to 3. */
	int rotation;

	public CropFilter(float left, float top, float right, float bottom) {
		this.left = left;
		this.top = top;
		this.right = right;
		this.bottom = bottom;
	}

	public void rotateClockwise90Degrees(int numOfTimes) {
		rotation = ((rotation + numOfTimes) % 4 + 4) % 4;
	}

	public void resetCurRotation() {
		rotation = 0;
	}
}
