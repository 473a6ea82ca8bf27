/*
 * Pulls decoded WAV audio out of an ffmpeg child process. The thread spawns the process from
 * either one command string or an argument array, parses the header itself, and then just waits
 * for the child. PCM is read on the caller's thread through read, from the same input stream.
 * headerRead, finished and processStartFailed hand state between the two sides, and close may run
 * from either one.
 */
package com.talmelor.media.pipe;

import android.media.AudioFormat;
import android.text.TextUtils;

import com.garretra.kshare.utils.ULog;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Runs one ffmpeg command line that writes WAV to its standard output (pipe:1) and hands the PCM
 * on to a reader. This thread starts the process and reads the WAV header; once the "data" chunk
 * is reached the format getters are valid and initialized() turns true. read() never blocks: it
 * returns what the child has written so far, 0 when nothing is waiting and -1 once the process
 * has ended and everything was read. If the header cannot be read, initialized() throws.
 */
public class FFMPEGAudioOutputPipe extends Thread implements AudioOutputPipe
{
	public static final String TAG = "FFMPEGAudioOutputPipe";
	private static final String IO_ERROR = "I/O error";

	/**
	 * The constructor sets exactly one of command and commands; run uses the array when command is
	 * null or empty.
	 */
	private String command = null;
	private String[] commands = null;
	private Process process;
	private InputStream inputStream;
	private final Object lock = new Object();
	/**
	 * Guarded by lock; it lets run destroy a process that was spawned after close.
	 */
	private boolean closed = false;

	private volatile boolean processStartFailed = false;
	private volatile boolean headerRead = false;
	/**
	 * Set when run ends for any reason, or by close; read uses it to tell a temporary lack of data
	 * from the end.
	 */
	private volatile boolean finished = false;

	/**
	 * Filled by readHeader on the run thread, and made visible to readers by the volatile write of
	 * headerRead that follows it.
	 */
	private int sampleRate = 0;
	private int channels = 0;
	private int bitsPerSample = 0;

	public FFMPEGAudioOutputPipe( String command )
	{
		this.command = command;
	}

	public FFMPEGAudioOutputPipe( String[] commands )
	{
		this.commands = commands;
	}

	@Override
	public void run()
	{
		try {
			Process p;
			if (TextUtils.isEmpty(command)) {
				// A null environment array makes the child inherit this process's environment.
				p = Runtime.getRuntime().exec(commands, null);
			} else {
				p = Runtime.getRuntime().exec(command);
			}
			synchronized (lock) {
				if (closed) {
					p.destroy();
					return;
				}
				process = p;
			}
			ULog.d(TAG, "command: " + (command != null ? command : TextUtils.join(" ", commands)));
			// The stderr drain starts before the header read, so a full error pipe cannot stall
			// the child while this thread waits for WAV bytes.
			new ErrorReader(p.getErrorStream()).start();
			inputStream = p.getInputStream();
			readHeader(new DataInputStream(inputStream));
			// Set only after the whole header has been read, so read never hands out header bytes
			// as samples.
			headerRead = true;
			int ret = p.waitFor();
			ULog.d(TAG, "process end: " + ret);
		} catch (IOException e) {
			ULog.e(TAG, "[ run() ]", e);
			if (!headerRead)
				processStartFailed = true;
		} catch (InterruptedException e) {
			ULog.e(TAG, "[ run() ] interrupted", e);
		} catch (RuntimeException e) {
			ULog.e(TAG, "[ run() ]", e);
			processStartFailed = true;
		}
		// Reached on every path except the early return after close, and close has already set
		// finished itself.
		finished = true;
	}

	/**
	 * Reads RIFF/WAVE up to the start of the "data" chunk, taking the format from "fmt " and
	 * skipping any other chunk (ffmpeg may put a LIST chunk in between).
	 */
	private void readHeader(DataInputStream in) throws IOException
	{
		byte[] id = new byte[4];
		in.readFully(id);
		if (!"RIFF".equals(new String(id, "US-ASCII")))
			throw new IOException("not a RIFF stream");
		// The RIFF size is read and discarded; nothing below depends on it.
		readLE32(in);
		in.readFully(id);
		if (!"WAVE".equals(new String(id, "US-ASCII")))
			throw new IOException("not a WAVE stream");
		while (true) {
			in.readFully(id);
			String chunk = new String(id, "US-ASCII");
			// Masked to unsigned, so a size with the top bit set becomes a large positive count
			// rather than a negative one.
			long size = readLE32(in) & 0xFFFFFFFFL;
			if ("data".equals(chunk)) {
				// A data chunk before fmt would leave sampleRate at 0 and the format getters
				// meaningless, so it is rejected.
				if (sampleRate <= 0)
					throw new IOException("no fmt chunk before data");
				return;
			}
			if ("fmt ".equals(chunk)) {
				readLE16(in); // format tag
				channels = readLE16(in);
				sampleRate = readLE32(in);
				readLE32(in); // byte rate
				readLE16(in); // block align
				bitsPerSample = readLE16(in);
				// The 16 bytes just read are taken off the size, so skipFully drops only fmt's
				// extra bytes; for an 18-byte fmt, 2 bytes are skipped.
				size -= 16;
			}
			// chunks are padded to an even size
			skipFully(in, size + (size & 1));
		}
	}

	/**
	 * Little-endian: the bytes 0x44, 0xAC give 0xAC44, which is 44100.
	 */
	private static int readLE16(DataInputStream in) throws IOException
	{
		int b0 = in.readUnsignedByte();
		int b1 = in.readUnsignedByte();
		return b0 | (b1 << 8);
	}

	private static int readLE32(DataInputStream in) throws IOException
	{
		int lo = readLE16(in);
		int hi = readLE16(in);
		// The high half goes into bits 16 to 31, so a value of 2^31 or more comes out negative;
		// the caller's mask undoes that.
		return lo | (hi << 16);
	}

	/**
	 * Consumes the exact count byte by byte, which a pipe's skip may not; the end of the stream
	 * throws EOFException.
	 */
	private static void skipFully(DataInputStream in, long n) throws IOException
	{
		while (n > 0) {
			in.readUnsignedByte();
			n--;
		}
	}

	public boolean initialized() throws IOException
	{
		if (processStartFailed)
			throw new IOException("Process start failed");
		return headerRead;
	}

	public int getSampleRate()
	{
		return sampleRate;
	}

	public int getChannelConfig()
	{
		// Anything other than two channels is reported as mono.
		return channels == 2 ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO;
	}

	public int getEncoding()
	{
		// Only 8 bits maps to 8-bit PCM; every other depth is reported as 16-bit.
		return bitsPerSample == 8 ? AudioFormat.ENCODING_PCM_8BIT : AudioFormat.ENCODING_PCM_16BIT;
	}

	public int read( byte[] buffer ) throws IOException
	{
		// Before the header is read, this only tells "not yet" (0) from "ended without a header"
		// (-1).
		InputStream in = inputStream;
		if (in == null || !headerRead)
			return finished ? -1 : 0;
		// available counts bytes already waiting in the pipe, so the read below asks for no more
		// than that and does not block.
		int available = in.available();
		if (available <= 0) {
			// the child may have written its last bytes just before it ended
			if (finished && in.available() <= 0)
				return -1;
			return 0;
		}
		// Example: with 10000 bytes waiting and a 4096-byte buffer, this returns 4096, and the
		// rest comes on the next calls.
		return in.read(buffer, 0, Math.min(available, buffer.length));
	}

	public void close()
	{
		// finished is set first, so read reports the end once inputStream has been dropped.
		finished = true;
		// Holding lock while destroying pairs with run's check, so a process started around the
		// same moment is destroyed by one side or the other.
		synchronized (lock) {
			closed = true;
			if (process != null) {
				ULog.d(TAG, "[ close() ] destroying process");
				process.destroy();
				process = null;
			}
		}
		if (inputStream != null) {
			try {
				inputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			inputStream = null;
		}
	}

	private class ErrorReader extends Thread
	{
		private final InputStream errorStream;

		ErrorReader(InputStream errorStream)
		{
			this.errorStream = errorStream;
		}

		@Override
		public void run()
		{
			try {
				BufferedReader reader = new BufferedReader(new InputStreamReader(errorStream), 32);
				String line;
				while ((line = reader.readLine()) != null) {
					// An I/O error line counts only before the header is read; after that it is
					// just logged.
					if (line.indexOf(IO_ERROR) != -1 && !headerRead) {
						processStartFailed = true;
					}
					ULog.d(TAG, line);
				}
			} catch (IOException e) {
				// the stream closes with the process
			}
		}
	}
}
