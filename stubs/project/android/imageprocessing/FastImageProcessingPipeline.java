// Stand-in for the FastImageProcessing library's FastImageProcessingPipeline, which renders a
// chain of GL stages (inputs, filters, outputs) on a FastImageProcessingView. A renderer is not
// rebuilt here: this plain stand-in holds the chain that the caller builds and draws nothing (as
// the view's renderer it only clears the view to black). Frames still go down the chain: what an
// input is given goes unchanged through the filters to the outputs, so a YUVOutput's callback
// gets the frames that the input was given.
package project.android.imageprocessing;

import android.opengl.GLSurfaceView;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class FastImageProcessingPipeline implements GLSurfaceView.Renderer {

	private final List<FrameSource> mRootRenderers = new ArrayList<FrameSource>();

	/** Adds an input at the head of a chain. */
	public synchronized void addRootRenderer(FrameSource input) {
		mRootRenderers.add(input);
	}

	/** Nothing is rendered; frames go down the chain as soon as an input is given them. */
	public void startRendering() {
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		gl.glViewport(0, 0, width, height);
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		gl.glClearColor(0f, 0f, 0f, 1f);
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
	}
}
