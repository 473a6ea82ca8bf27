/*
 * A GLSurfaceView that shows video frames through an OpenGL ES 2 TextureRenderer. It renders only
 * on request, so each drawFrame hands the frame to the renderer and then asks for one redraw.
 */
package cn.symetix.gallavia.rtmpclient;

import android.content.Context;
import android.opengl.GLSurfaceView;

public class GLVideoPlayView extends GLSurfaceView implements VideoPlayerInterface
{

	private TextureRenderer Renderer;
	
	public GLVideoPlayView(Context context) {
		super(context);
		Renderer=new TextureRenderer(context);
		// GLSurfaceView requires the client version to be set before setRenderer.
		this.setEGLContextClientVersion(2);
		this.setRenderer(Renderer);
		this.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
	}

	@Override
	public void drawFrame(int width, int height, byte[] f) {
		if(Renderer!=null){
			Renderer.drawFrame(width, height, f);
			this.requestRender();	
		}
	}

	@Override
	public int getwidth() {
		return getWidth();
	}

	@Override
	public int getheight() {
		return getHeight();
	}

}
