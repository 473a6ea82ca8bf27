// Stand-in for the FastImageProcessing library's ScreenBlendFilter (a GL "screen" blend of two
// images). Nothing is drawn here: it hands frames on as MultiInputFilter does.
package project.android.imageprocessing.filter.blend;

import project.android.imageprocessing.filter.MultiInputFilter;

public class ScreenBlendFilter extends MultiInputFilter {
}
