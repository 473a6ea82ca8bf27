// Stand-in for the FastImageProcessing library's ImageResourceInput, an input that draws a
// drawable resource (here a watermark) into the chain as a GL texture. Nothing is drawn here (see
// FastImageProcessingPipeline): it holds the resource id and gives no frames of its own.
package project.android.imageprocessing.input;

import android.content.Context;
import android.opengl.GLSurfaceView;

import project.android.imageprocessing.FrameSource;

public class ImageResourceInput extends FrameSource {

	final int resourceId;

	/**
	 * The view and context go unused in this stub, unlike the library's ImageResourceInput, which
	 * decodes the drawable through the context.
	 */
	public ImageResourceInput(GLSurfaceView view, Context context, int resourceId) {
		this.resourceId = resourceId;
	}
}
