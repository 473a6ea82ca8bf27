// Stand-in for the FastImageProcessing library's SepiaFilter (a GL colour filter). Nothing is
// drawn here: it hands frames on unchanged, as BasicFilter does.
package project.android.imageprocessing.filter.colour;

import project.android.imageprocessing.filter.BasicFilter;

public class SepiaFilter extends BasicFilter {
}
