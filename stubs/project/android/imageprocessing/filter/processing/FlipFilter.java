// Stand-in for the FastImageProcessing library's FlipFilter (a GL stage that mirrors the image in
// the direction given). Nothing is drawn here: it holds the direction and hands frames on
// unchanged, as BasicFilter does.
package project.android.imageprocessing.filter.processing;

import project.android.imageprocessing.filter.BasicFilter;

public class FlipFilter extends BasicFilter {

	final int direction;

	public FlipFilter(int direction) {
		this.direction = direction;
	}
}
