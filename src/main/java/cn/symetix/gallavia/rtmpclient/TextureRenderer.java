/*
 * Renders frames handed in from any thread: drawFrame copies the luma and chroma planes into
 * direct buffers under mFrameLock and flags them as changed, and the GL thread's onDrawFrame
 * uploads them to two textures under the same lock, then draws one quad outside it. Only the
 * latest frame is kept, so frames arriving between two draws are replaced unseen. When the GL
 * context is recreated, onSurfaceCreated rebuilds program and textures and marks the kept frame
 * for upload again.
 */
package cn.symetix.gallavia.rtmpclient;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import com.garretra.kshare.utils.ULog;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * OpenGL ES 2.0 renderer of GLVideoPlayView. drawFrame keeps a copy of the latest NV21 frame; on
 * the GL thread the Y plane goes into a luminance texture and the interleaved V/U plane into a
 * luminance-alpha texture of half size, and a fragment shader turns them into RGB (BT.601) over
 * the whole view.
 */
public class TextureRenderer implements GLSurfaceView.Renderer {

	private static final String TAG = "TextureRenderer";

	private static final String VERTEX_SHADER =
			"attribute vec4 aPosition;\n"
			+ "attribute vec2 aTexCoord;\n"
			+ "varying vec2 vTexCoord;\n"
			+ "void main() {\n"
			+ "  gl_Position = aPosition;\n"
			+ "  vTexCoord = aTexCoord;\n"
			+ "}\n";

	/**
	 * Y is taken from the 16-235 video range to full range before the chroma terms are added; U
	 * and V are centred on 0.5.
	 */
	private static final String FRAGMENT_SHADER =
			"precision mediump float;\n"
			+ "varying vec2 vTexCoord;\n"
			+ "uniform sampler2D yTexture;\n"
			+ "uniform sampler2D vuTexture;\n"
			+ "void main() {\n"
			+ "  float y = 1.1643 * (texture2D(yTexture, vTexCoord).r - 0.0625);\n"
			+ "  vec4 vu = texture2D(vuTexture, vTexCoord);\n"
			+ "  float v = vu.r - 0.5;\n"
			+ "  float u = vu.a - 0.5;\n"
			+ "  gl_FragColor = vec4(y + 1.5958 * v, y - 0.39173 * u - 0.81290 * v, y + 2.017 * u, 1.0);\n"
			+ "}\n";

	/** Whole-view quad as a triangle strip: x, y. */
	private static final float[] VERTICES = { -1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f };
	/** Texture coordinates with the frame's first row at the top. */
	private static final float[] TEX_COORDS = { 0f, 1f, 1f, 1f, 0f, 0f, 1f, 0f };

	/**
	 * Direct buffers in native order, as client-side vertex arrays need.
	 */
	private final FloatBuffer mVertexBuffer;
	private final FloatBuffer mTexCoordBuffer;

	private int mProgram;
	private int mPositionHandle;
	private int mTexCoordHandle;
	private int mYSamplerHandle;
	private int mVuSamplerHandle;
	/**
	 * Texture 0 holds Y, texture 1 holds the V/U pairs.
	 */
	private final int[] mTextures = new int[2];

	/** Latest frame, written by drawFrame and read on the GL thread. */
	private final Object mFrameLock = new Object();
	private ByteBuffer mYBuffer;
	private ByteBuffer mVuBuffer;
	private int mFrameWidth;
	private int mFrameHeight;
	/**
	 * mFrameChanged means the buffers hold data not yet uploaded; mHasFrame means the textures
	 * hold a frame that can be drawn.
	 */
	private boolean mFrameChanged;
	private boolean mHasFrame;

	public TextureRenderer(Context context) {
		mVertexBuffer = floatBuffer(VERTICES);
		mTexCoordBuffer = floatBuffer(TEX_COORDS);
	}

	private static FloatBuffer floatBuffer(float[] values) {
		FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder())
				.asFloatBuffer();
		buffer.put(values).position(0);
		return buffer;
	}

	/**
	 * Keeps a copy of the frame for the next draw. A frame shorter than width * height * 3 / 2
	 * bytes is dropped.
	 */
	public void drawFrame(int width, int height, byte[] frame) {
		if (frame == null || width <= 0 || height <= 0) {
			return;
		}
		// For 640x480: ySize 307200 and vuSize 320 * 240 * 2 = 153600, 460800 bytes in all.
		int ySize = width * height;
		int vuSize = (width / 2) * (height / 2) * 2;
		if (frame.length < ySize + vuSize) {
			return;
		}
		synchronized (mFrameLock) {
			// Buffers are kept across frames of one size and replaced only when the size changes.
			if (mYBuffer == null || mYBuffer.capacity() != ySize) {
				mYBuffer = ByteBuffer.allocateDirect(ySize);
			}
			if (mVuBuffer == null || mVuBuffer.capacity() != vuSize) {
				mVuBuffer = ByteBuffer.allocateDirect(vuSize);
			}
			mYBuffer.clear();
			mYBuffer.put(frame, 0, ySize).position(0);
			mVuBuffer.clear();
			// Chroma rows are width bytes long; an odd width leaves one byte per row unused.
			int vuRow = (width / 2) * 2;
			for (int row = 0; row < height / 2; row++) {
				// Chroma row r starts at ySize + r * width; with width 5 each row copies 4 of its
				// 5 bytes.
				mVuBuffer.put(frame, ySize + row * width, vuRow);
			}
			mVuBuffer.position(0);
			mFrameWidth = width;
			mFrameHeight = height;
			mFrameChanged = true;
		}
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		// A failed build leaves mProgram 0, and onDrawFrame then only clears.
		mProgram = createProgram(VERTEX_SHADER, FRAGMENT_SHADER);
		mPositionHandle = GLES20.glGetAttribLocation(mProgram, "aPosition");
		mTexCoordHandle = GLES20.glGetAttribLocation(mProgram, "aTexCoord");
		mYSamplerHandle = GLES20.glGetUniformLocation(mProgram, "yTexture");
		mVuSamplerHandle = GLES20.glGetUniformLocation(mProgram, "vuTexture");

		GLES20.glGenTextures(2, mTextures, 0);
		for (int texture : mTextures) {
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
			// Clamping and a non-mipmap filter keep textures whose sizes are not powers of two
			// usable in OpenGL ES 2.0.
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
		}
		// Rows of width or width/2 texels need not start on 4-byte boundaries; the default
		// alignment of 4 would skew odd widths.
		GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
		GLES20.glClearColor(0f, 0f, 0f, 1f);
		synchronized (mFrameLock) {
			// New textures are empty: the last frame must be uploaded again.
			mFrameChanged = mYBuffer != null;
			// Nothing is drawn until that upload has happened.
			mHasFrame = false;
		}
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		// The frame is stretched to the view; its aspect ratio is not kept.
		GLES20.glViewport(0, 0, width, height);
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		// Clearing first leaves the view black until a frame is uploaded.
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
		synchronized (mFrameLock) {
			if (mFrameChanged) {
				GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
				GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextures[0]);
				// Uploading under the lock keeps drawFrame from rewriting the planes halfway;
				// glTexImage2D redefines the storage, so a size change needs nothing else.
				GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, mFrameWidth, mFrameHeight, 0,
						GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, mYBuffer);
				GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
				GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextures[1]);
				// Each luminance-alpha texel takes two bytes: V lands in r, g and b and U in a,
				// matching vu.r and vu.a in the shader.
				GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE_ALPHA, mFrameWidth / 2,
						mFrameHeight / 2, 0, GLES20.GL_LUMINANCE_ALPHA, GLES20.GL_UNSIGNED_BYTE, mVuBuffer);
				mFrameChanged = false;
				mHasFrame = true;
			}
		}
		// Drawing uses only GL state, so it runs outside the lock.
		if (!mHasFrame || mProgram == 0) {
			return;
		}
		GLES20.glUseProgram(mProgram);
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextures[0]);
		GLES20.glUniform1i(mYSamplerHandle, 0);
		GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextures[1]);
		GLES20.glUniform1i(mVuSamplerHandle, 1);

		GLES20.glEnableVertexAttribArray(mPositionHandle);
		GLES20.glVertexAttribPointer(mPositionHandle, 2, GLES20.GL_FLOAT, false, 0, mVertexBuffer);
		GLES20.glEnableVertexAttribArray(mTexCoordHandle);
		GLES20.glVertexAttribPointer(mTexCoordHandle, 2, GLES20.GL_FLOAT, false, 0, mTexCoordBuffer);
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
		GLES20.glDisableVertexAttribArray(mPositionHandle);
		GLES20.glDisableVertexAttribArray(mTexCoordHandle);
	}

	private static int loadShader(int type, String source) {
		int shader = GLES20.glCreateShader(type);
		GLES20.glShaderSource(shader, source);
		GLES20.glCompileShader(shader);
		int[] status = new int[1];
		GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
		// A failed shader is logged and deleted, and 0 is returned as the failure value.
		if (status[0] == 0) {
			ULog.e(TAG, "shader compile failed: " + GLES20.glGetShaderInfoLog(shader));
			GLES20.glDeleteShader(shader);
			return 0;
		}
		return shader;
	}

	private static int createProgram(String vertexSource, String fragmentSource) {
		int vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, vertexSource);
		int fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
		// Either shader failing gives 0 before any program is created.
		if (vertexShader == 0 || fragmentShader == 0) {
			return 0;
		}
		int program = GLES20.glCreateProgram();
		GLES20.glAttachShader(program, vertexShader);
		GLES20.glAttachShader(program, fragmentShader);
		GLES20.glLinkProgram(program);
		int[] status = new int[1];
		GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
		// Link failure is logged and the program deleted; callers see 0.
		if (status[0] == 0) {
			ULog.e(TAG, "program link failed: " + GLES20.glGetProgramInfoLog(program));
			GLES20.glDeleteProgram(program);
			return 0;
		}
		return program;
	}
}
