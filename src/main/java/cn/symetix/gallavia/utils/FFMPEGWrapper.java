/*
 * Keeps one lazily created instance tied to the application context. Creating it copies the ffmpeg
 * binary from the assets into the files folder and marks it executable. getEmptySound goes through
 * the same instance, so the first call to either method installs ffmpeg. It then writes a
 * one-second silent 16-bit mono WAV if that file is missing or empty. Install and write failures
 * are only logged and the partial file deleted, so callers still get the path even when no usable
 * file is there.
 */
package cn.symetix.gallavia.utils;

import android.content.Context;

import com.garretra.kshare.KShareApplication;
import com.garretra.kshare.utils.ULog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Where the ffmpeg command line program lives, and the silent sound used when a recording has no
 * accompaniment. FFCmdFactory and PipeFactory run data_location + "/ffmpeg"; the program is
 * installed there from the app's assets ("ffmpeg") the first time the wrapper is made.
 */
public class FFMPEGWrapper {

	private static final String TAG = "FFMPEGWrapper";
	private static final String FFMPEG_ASSET = "ffmpeg";
	private static final String EMPTY_SOUND = "empty.wav";

	/** Length of the silent sound: 1 s of 16 bit mono PCM at 24000 Hz. */
	private static final int EMPTY_SAMPLE_RATE = 24000;
	private static final int EMPTY_SECONDS = 1;

	/**
	 * Created on the first getInstance. The synchronized getter keeps two threads from both
	 * constructing it and installing ffmpeg.
	 */
	private static FFMPEGWrapper sInstance;

	/** The app's private files folder, which holds the ffmpeg program. */
	public final String data_location;

	private FFMPEGWrapper(Context context) {
		data_location = context.getFilesDir().getAbsolutePath();
		installFFmpeg(context);
	}

	public static synchronized FFMPEGWrapper getInstance() {
		if (sInstance == null) {
			sInstance = new FFMPEGWrapper(KShareApplication.getInstance());
		}
		return sInstance;
	}

	/**
	 * Copies the ffmpeg program out of the assets and makes it executable, unless it is there
	 * already. Without the asset nothing is copied and the commands cannot start.
	 */
	private void installFFmpeg(Context context) {
		File target = new File(data_location, FFMPEG_ASSET);
		// An existing file counts as installed; its size and content are not checked.
		if (target.exists()) {
			return;
		}
		InputStream in = null;
		OutputStream out = null;
		try {
			in = context.getAssets().open(FFMPEG_ASSET);
			out = new FileOutputStream(target);
			byte[] buffer = new byte[8192];
			int read;
			while ((read = in.read(buffer)) > 0) {
				out.write(buffer, 0, read);
			}
			// The stream is closed before setExecutable and then set to null, so finally does not
			// close it again. A close that throws still reaches the catch, which deletes the file.
			out.close();
			out = null;
			// Passing false for ownerOnly makes the file executable by all users, not only the
			// app's own uid. The result of the call is not checked.
			target.setExecutable(true, false);
		} catch (IOException e) {
			ULog.e(TAG, "ffmpeg not installed: " + e.getMessage());
			// Deleting the partial copy lets a later process retry the install, since only the
			// file's existence is checked.
			target.delete();
		} finally {
			close(in);
			close(out);
		}
	}

	private static void close(java.io.Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Path of a short silent WAV file, written the first time it is asked for.
	 */
	public static String getEmptySound() {
		File file = new File(getInstance().data_location, EMPTY_SOUND);
		// An empty file left by an earlier failed write is also rewritten.
		if (!file.exists() || file.length() == 0) {
			try {
				writeSilentWav(file, EMPTY_SAMPLE_RATE, EMPTY_SECONDS);
			} catch (IOException e) {
				ULog.e(TAG, "empty sound not written", e);
				file.delete();
			}
		}
		return file.getAbsolutePath();
	}

	/** Writes a 16 bit mono PCM WAV file of the given length, all samples zero. */
	private static void writeSilentWav(File file, int sampleRate, int seconds) throws IOException {
		// Each sample takes two bytes. For example, 24000 Hz for 1 s gives 48000 data bytes and a
		// RIFF size of 48036.
		int dataSize = sampleRate * 2 * seconds;
		byte[] header = new byte[44];
		putAscii(header, 0, "RIFF");
		// The RIFF size counts everything after its own first 8 bytes: the remaining 36 header
		// bytes plus the data.
		putInt(header, 4, 36 + dataSize);
		putAscii(header, 8, "WAVE");
		putAscii(header, 12, "fmt ");
		putInt(header, 16, 16); // fmt chunk size
		putShort(header, 20, 1); // PCM
		putShort(header, 22, 1); // mono
		putInt(header, 24, sampleRate);
		putInt(header, 28, sampleRate * 2); // byte rate
		putShort(header, 32, 2); // block align
		putShort(header, 34, 16); // bits per sample
		putAscii(header, 36, "data");
		putInt(header, 40, dataSize);
		OutputStream out = new FileOutputStream(file);
		try {
			out.write(header);
			// A zero-filled array is silence in signed 16-bit PCM.
			out.write(new byte[dataSize]);
		} finally {
			out.close();
		}
	}

	private static void putAscii(byte[] b, int offset, String s) {
		for (int i = 0; i < s.length(); i++) {
			b[offset + i] = (byte) s.charAt(i);
		}
	}

	/**
	 * Writes little-endian, lowest byte first, as WAV requires; putShort does the same with two
	 * bytes.
	 */
	private static void putInt(byte[] b, int offset, int value) {
		b[offset] = (byte) value;
		b[offset + 1] = (byte) (value >> 8);
		b[offset + 2] = (byte) (value >> 16);
		b[offset + 3] = (byte) (value >> 24);
	}

	private static void putShort(byte[] b, int offset, int value) {
		b[offset] = (byte) value;
		b[offset + 1] = (byte) (value >> 8);
	}
}
