// Stand-in for the FastImageProcessing library's FastImageProcessingView: the GLSurfaceView that
// a pipeline renders on. Here the pipeline draws nothing (see FastImageProcessingPipeline), so
// the view shows black; it renders only when asked.
package project.android.imageprocessing;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

public class FastImageProcessingView extends GLSurfaceView {

	public FastImageProcessingView(Context context) {
		super(context);
	}

	public FastImageProcessingView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setPipeline(FastImageProcessingPipeline pipeline) {
		setRenderer(pipeline);
		setRenderMode(RENDERMODE_WHEN_DIRTY);
	}
}
