/*
 * Applies a colour look to each camera frame through three 256-entry byte tables and passes the
 * new frame on. The type fixed at construction picks the contrast, lift, saturation and tint that
 * buildTables bakes into the tables. newFrame maps every Y byte, then each V and U byte pair, and
 * free() clears the tables. Both hold the filter's lock, so a frame is never mapped with tables
 * that were cleared halfway.
 */
package cn.symetix.gallavia.filter;

import android.content.Context;

import project.android.imageprocessing.FrameSource;
import project.android.imageprocessing.filter.BasicFilter;

/**
 * The app's own colour looks for the camera picture, chosen by type: 2 流年 (faded and warm),
 * 7 浓郁 (more contrast and colour), 3 胶片 (film: some contrast, muted colour, a cool tint). Any
 * other type leaves the picture as it is. Frames are YUV420 semi-planar (NV21): the look is a
 * lookup table for the Y bytes and one each for the V and U bytes. free() drops the tables; they
 * are built again when the filter next gets a frame.
 */
public class MyFilter extends BasicFilter {

	private final int mType;
	private byte[] mYTable;
	private byte[] mUTable;
	private byte[] mVTable;

	public MyFilter(Context context, int type) {
		mType = type;
	}

	/**
	 * Releases the lookup tables of a filter not in use.
	 */
	public void free() {
		synchronized (getLockObject()) {
			mYTable = null;
			mUTable = null;
			mVTable = null;
		}
	}

	@Override
	public void newFrame(FrameSource source, byte[] data, int width, int height) {
		// Frames that cannot be mapped are passed on as they came.
		if (data == null || width <= 0 || height <= 0) {
			passOn(data, width, height);
			return;
		}
		byte[] out;
		synchronized (getLockObject()) {
			// The three tables are always built and cleared together, so checking one of them is
			// enough.
			if (mYTable == null) {
				buildTables();
			}
			// The output is a new buffer, so the source's array is never changed.
			out = new byte[data.length];
			// min protects against a buffer shorter than width × height.
			int ySize = Math.min(width * height, data.length);
			for (int i = 0; i < ySize; i++) {
				out[i] = mYTable[data[i] & 0xFF];
			}
			// NV21 chroma: V then U for each 2x2 block.
			int end = data.length - 1;
			int i = ySize;
			for (; i < end; i += 2) {
				out[i] = mVTable[data[i] & 0xFF];
				out[i + 1] = mUTable[data[i + 1] & 0xFF];
			}
			// With an odd number of chroma bytes the last one has no partner and is copied
			// unchanged.
			if (i < data.length) {
				out[i] = data[i];
			}
		}
		passOn(out, width, height);
	}

	private void buildTables() {
		// contrast and lift act on luma; saturation scales chroma around 128; the shifts tint it.
		float contrast;
		float lift;
		float saturation;
		int uShift;
		int vShift;
		switch (mType) {
		case 2: // 流年
			contrast = 0.85f;
			lift = 12f;
			saturation = 0.8f;
			uShift = -8;
			vShift = 10;
			break;
		case 7: // 浓郁
			contrast = 1.2f;
			lift = 0f;
			saturation = 1.35f;
			uShift = 0;
			vShift = 0;
			break;
		case 3: // 胶片
			contrast = 1.1f;
			lift = 0f;
			saturation = 0.85f;
			uShift = 4;
			vShift = -4;
			break;
		default:
			contrast = 1f;
			lift = 0f;
			saturation = 1f;
			uShift = 0;
			vShift = 0;
			break;
		}
		mYTable = new byte[256];
		mUTable = new byte[256];
		mVTable = new byte[256];
		for (int i = 0; i < 256; i++) {
			// Example for type 7: Y=200 gives 72×1.2+128 = 214.4, stored as 214; Y=20 gives -1.6,
			// which rounds to -2 and is clamped to 0.
			mYTable[i] = clamp((i - 128) * contrast + 128 + lift);
			mUTable[i] = clamp((i - 128) * saturation + 128 + uShift);
			// Example for type 2: neutral V=128 becomes 138 and neutral U becomes 120, so grey
			// pixels shift warm.
			mVTable[i] = clamp((i - 128) * saturation + 128 + vShift);
		}
	}

	private static byte clamp(float value) {
		int v = Math.round(value);
		if (v < 0) {
			v = 0;
		} else if (v > 255) {
			v = 255;
		}
		// A value from 128 to 255 becomes a negative byte, and the & 0xFF in newFrame reads it
		// back as 128 to 255.
		return (byte) v;
	}
}
