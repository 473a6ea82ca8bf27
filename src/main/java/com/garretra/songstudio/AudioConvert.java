/*
 * Rewrites an mp4 so its index box comes before its media data. mp4Optimize scans the top-level
 * boxes once to find the first moov and the first mdat. It then either copies the file unchanged,
 * or reads moov into memory, lets patchOffsets rewrite the chunk offset tables inside it, and
 * streams the pieces out in the new order through copy. Box headers are read big-endian and
 * compared with fourcc codes as ints. Everything is static, with no shared state.
 */
package com.garretra.songstudio;

import com.garretra.kshare.utils.ULog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/**
 * Prepares a finished recording for playback while it downloads: in an mp4 the index ("moov")
 * usually follows the media data ("mdat"), so a player must fetch the whole file first.
 * mp4Optimize writes a copy with moov moved in front of the media data and every chunk offset in
 * it (stco/co64) moved by the same amount. The source is left untouched.
 */
public class AudioConvert {
	private static final String TAG = "AudioConvert";
	private static final int COPY_BUFFER = 64 * 1024;
	/**
	 * Upper bound on a moov box that will be loaded into one byte array; it also keeps the later
	 * int cast of moovSize in range.
	 */
	private static final long MAX_MOOV_SIZE = 64L * 1024 * 1024;

	/**
	 * @return 0 when the optimized (or already optimized) copy was written to outPath, a negative
	 *         value when the source is missing, not a usable mp4, or a write failed; on failure no
	 *         output file is left behind.
	 */
	public static int mp4Optimize(String inPath, String outPath) {
		// Opening the output stream truncates its file, so writing onto the source would destroy
		// it before it is read; identical paths are refused.
		if (inPath == null || outPath == null || inPath.equals(outPath)) {
			return -1;
		}
		File in = new File(inPath);
		if (!in.isFile()) {
			return -1;
		}
		RandomAccessFile src = null;
		OutputStream out = null;
		File outFile = new File(outPath);
		int ret = -1;
		try {
			src = new RandomAccessFile(in, "r");
			long fileSize = src.length();
			long moovPos = -1, moovSize = 0, mdatPos = -1;
			long pos = 0;
			// top-level boxes: 32-bit size, type; size 1 means a 64-bit size follows, 0 means "to the end"
			while (pos + 8 <= fileSize) {
				src.seek(pos);
				// Masking keeps sizes of 2 GiB and above positive instead of letting readInt
				// sign-extend them.
				long size = src.readInt() & 0xFFFFFFFFL;
				int type = src.readInt();
				if (size == 1) {
					// In the 64-bit form, the full size, which counts the 16 header bytes, follows
					// the type field.
					size = src.readLong();
				} else if (size == 0) {
					size = fileSize - pos;
				}
				// Rejects a size smaller than a bare header, which would stop pos from advancing,
				// and a size running past the end of the file.
				if (size < 8 || pos + size > fileSize) {
					ULog.d(TAG, "bad box at " + pos);
					return -2;
				}
				// Only the first moov and the first mdat are recorded; any later box of the same
				// type is copied through as ordinary data.
				if (type == fourcc("moov") && moovPos < 0) {
					moovPos = pos;
					moovSize = size;
				} else if (type == fourcc("mdat") && mdatPos < 0) {
					mdatPos = pos;
				}
				pos += size;
			}
			// Both boxes are required, and the size cap bounds the buffer allocated below.
			if (moovPos < 0 || mdatPos < 0 || moovSize > MAX_MOOV_SIZE) {
				ULog.d(TAG, "no moov/mdat: moov " + moovPos + ", mdat " + mdatPos);
				return -3;
			}

			out = new FileOutputStream(outFile);
			// Example of the reorder case: ftyp at 0 with size 32, mdat at 32 with size 1000, moov
			// at 1032 with size 500. Offsets pointing into [32, 1032) gain 500, and the output is
			// ftyp, moov, mdat.
			if (moovPos < mdatPos) {
				// already streamable: plain copy
				copy(src, 0, fileSize, out);
			} else {
				byte[] moov = new byte[(int) moovSize];
				src.seek(moovPos);
				src.readFully(moov);
				// everything from the first mdat up to moov moves back by the size of moov
				if (!patchOffsets(moov, 8, moov.length, mdatPos, moovPos, moovSize)) {
					ULog.d(TAG, "chunk offset overflow");
					return -4;
				}
				// Output order is: bytes before mdat, the patched moov, the span from mdat up to
				// moov, then whatever followed moov. The total length equals fileSize.
				copy(src, 0, mdatPos, out);
				out.write(moov);
				copy(src, mdatPos, moovPos - mdatPos, out);
				copy(src, moovPos + moovSize, fileSize - moovPos - moovSize, out);
			}
			out.flush();
			// Success is recorded only after every write and the flush; an earlier return or
			// exception leaves ret negative for the cleanup below.
			ret = 0;
		} catch (IOException e) {
			ULog.e(TAG, "mp4Optimize", e);
			ret = -5;
		} finally {
			if (src != null) {
				try {
					src.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
					// A failed close also counts as a write failure, so the output is removed
					// below.
					ret = -5;
				}
			}
			// Only paths that opened the output can reach the delete: -4, -5, or a failed close.
			// The -2 and -3 returns happen before out exists.
			if (ret != 0 && out != null && outFile.exists()) {
				outFile.delete();
			}
		}
		return ret;
	}

	/**
	 * Walks the boxes in buf[start, end); descends into the containers that lead to the sample
	 * tables and shifts each chunk offset lying in [from, to) by delta. Returns false if a 32-bit
	 * offset would overflow.
	 */
	private static boolean patchOffsets(byte[] buf, int start, int end, long from, long to, long delta) {
		int pos = start;
		while (pos + 8 <= end) {
			long size = readU32(buf, pos);
			int type = (int) readU32(buf, pos + 4);
			// The header length grows to 16 when the box uses the 64-bit size form, so children
			// and table entries are found after it.
			int header = 8;
			if (size == 1) {
				size = (readU32(buf, pos + 8) << 32) | readU32(buf, pos + 12);
				header = 16;
			} else if (size == 0) {
				size = end - pos;
			}
			if (size < header || pos + size > end) {
				return true; // malformed tail: leave it as it is
			}
			int boxEnd = (int) (pos + size);
			// Only this chain of containers is entered; every other box is stepped over whole
			// without looking inside.
			if (type == fourcc("trak") || type == fourcc("mdia") || type == fourcc("minf")
					|| type == fourcc("stbl")) {
				if (!patchOffsets(buf, pos + header, boxEnd, from, to, delta)) {
					return false;
				}
			} else if (type == fourcc("stco") || type == fourcc("co64")) {
				boolean wide = type == fourcc("co64");
				int p = pos + header + 4; // version and flags
				long count = readU32(buf, p);
				p += 4;
				int entry = wide ? 8 : 4;
				// The loop stops at the declared count or at the box end, whichever comes first,
				// so a count larger than the box cannot read past it.
				for (long i = 0; i < count && p + entry <= boxEnd; i++, p += entry) {
					long offset = wide ? (readU32(buf, p) << 32) | readU32(buf, p + 4) : readU32(buf, p);
					// Only offsets into the moved span change. With from 32, to 1032 and delta
					// 500, offset 40 becomes 540, while offset 20, in data kept in place, is left
					// as is.
					if (offset >= from && offset < to) {
						offset += delta;
					}
					if (wide) {
						writeU32(buf, p, offset >>> 32);
						writeU32(buf, p + 4, offset);
					} else {
						// A 32-bit stco entry that no longer fits makes the whole call fail rather
						// than writing a truncated value.
						if (offset > 0xFFFFFFFFL) {
							return false;
						}
						writeU32(buf, p, offset);
					}
				}
			}
			// Continuing at boxEnd also skips sibling boxes that are neither containers nor offset
			// tables.
			pos = boxEnd;
		}
		return true;
	}

	/**
	 * Copies length bytes starting at absolute position from; a file shorter than asked raises
	 * IOException instead of writing fewer bytes.
	 */
	private static void copy(RandomAccessFile src, long from, long length, OutputStream out) throws IOException {
		byte[] buffer = new byte[COPY_BUFFER];
		src.seek(from);
		while (length > 0) {
			int n = src.read(buffer, 0, (int) Math.min(buffer.length, length));
			if (n < 0) {
				throw new IOException("unexpected end of file");
			}
			out.write(buffer, 0, n);
			length -= n;
		}
	}

	/**
	 * Packs four characters big-endian, the same layout readInt and readU32 produce from a box
	 * type field, so types can be compared as ints.
	 */
	private static int fourcc(String s) {
		return (s.charAt(0) << 24) | (s.charAt(1) << 16) | (s.charAt(2) << 8) | s.charAt(3);
	}

	/**
	 * Reads an unsigned big-endian 32-bit value into a long, so values above 0x7FFFFFFF stay
	 * positive.
	 */
	private static long readU32(byte[] b, int p) {
		return ((b[p] & 0xFFL) << 24) | ((b[p + 1] & 0xFFL) << 16) | ((b[p + 2] & 0xFFL) << 8) | (b[p + 3] & 0xFFL);
	}

	/**
	 * Stores the low 32 bits of v big-endian and drops any higher bits, which is why the co64 path
	 * writes the upper half separately.
	 */
	private static void writeU32(byte[] b, int p, long v) {
		b[p] = (byte) (v >>> 24);
		b[p + 1] = (byte) (v >>> 16);
		b[p + 2] = (byte) (v >>> 8);
		b[p + 3] = (byte) v;
	}
}
