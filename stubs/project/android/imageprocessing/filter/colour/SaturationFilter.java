// Stand-in for the FastImageProcessing library's SaturationFilter (a GL colour filter with a
// saturation factor). Nothing is drawn here: it holds the factor and hands frames on unchanged,
// as BasicFilter does.
package project.android.imageprocessing.filter.colour;

import project.android.imageprocessing.filter.BasicFilter;

public class SaturationFilter extends BasicFilter {

	final float saturation;

	public SaturationFilter(float saturation) {
		this.saturation = saturation;
	}
}
