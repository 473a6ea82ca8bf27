/*
 * Reads and appends UTF-8 text files and filters a session log down to the lines worth sending.
 * readUsefulLog reads both files in full through readStringToFile and sorts lines by their leading
 * marker. Every stream opened here is closed in a finally block through closeQuietly, so failures
 * are logged and become empty or false results instead of exceptions.
 */
package com.garretra.kshare.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * File helpers for the log files (MyLogger's ktvIn.log / ktvOut.log) and crash reports, all UTF-8.
 */
public class IOUtil {

	private static final String TAG = "IOUtil";

	/**
	 * 读取文件内容: the whole text of the file, lines joined with "\n". A missing or unreadable
	 * file gives an empty builder, never null.
	 */
	public static StringBuilder readStringToFile(File file) {
		StringBuilder sb = new StringBuilder();
		if (file == null || !file.exists()) {
			return sb;
		}
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
			String line;
			// readLine strips line ends, so "\n" is added back after every line, the last one
			// included: "a\nb" reads as "a\nb\n".
			while ((line = reader.readLine()) != null) {
				sb.append(line).append("\n");
			}
		} catch (IOException e) {
			ULog.e(TAG, "readStringToFile " + file, e);
		} finally {
			closeQuietly(reader);
		}
		return sb;
	}

	/**
	 * The part of the last session's log (logIn) worth keeping in the send file (logOut): the
	 * event records, one per line starting with {"eventTime". The device block that MyLogger
	 * writes at each start ({"time" and the lines after it) is kept only while logOut has none
	 * yet, so the send file carries one device description followed by the events.
	 */
	public static String readUsefulLog(File logIn, File logOut) {
		// The marker is searched anywhere in logOut's text, not only at a line start, and only
		// once before the loop.
		boolean outHasDevice = readStringToFile(logOut).indexOf("{\"time\"") >= 0;
		StringBuilder useful = new StringBuilder();
		boolean inDeviceBlock = false;
		String[] lines = readStringToFile(logIn).toString().split("\n");
		for (String line : lines) {
			if (line.length() == 0) {
				continue;
			}
			// A line with neither marker follows the last marker seen: it is kept after a device
			// start when logOut has none, and dropped after an event or before any marker.
			if (line.startsWith("{\"eventTime\"")) {
				inDeviceBlock = false;
				useful.append(line).append("\n");
			} else if (line.startsWith("{\"time\"")) {
				inDeviceBlock = true;
				if (!outHasDevice) {
					useful.append(line).append("\n");
				}
			} else if (inDeviceBlock && !outHasDevice) {
				useful.append(line).append("\n");
			}
		}
		return useful.toString();
	}

	/**
	 * 追加内容到文件末尾, creating the file and its folder when needed. Null or empty text
	 * changes nothing.
	 */
	public static boolean appendFile(File file, String text) {
		if (file == null || text == null || text.length() == 0) {
			return false;
		}
		File parent = file.getParentFile();
		if (parent != null && !parent.exists()) {
			// The result of mkdirs is not checked; if it fails, opening the stream raises the
			// IOException handled below.
			parent.mkdirs();
		}
		Writer writer = null;
		try {
			// true opens the file in append mode, so existing content stays and the text goes at
			// the end.
			writer = new OutputStreamWriter(new FileOutputStream(file, true), "UTF-8");
			writer.write(text);
			writer.flush();
			return true;
		} catch (IOException e) {
			ULog.e(TAG, "appendFile " + file, e);
			return false;
		} finally {
			closeQuietly(writer);
		}
	}

	private static void closeQuietly(java.io.Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
				// nothing left to do with a stream that will not close
			}
		}
	}
}
