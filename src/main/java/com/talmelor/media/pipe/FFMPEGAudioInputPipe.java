/*
 * Pushes audio bytes into an ffmpeg child process. Callers start the thread, poll initialized
 * until it returns true or throws, may send writeBootstrap, then call write repeatedly and finally
 * close. run owns the process for its whole life and clears processRunning when the child exits,
 * which makes later writes fail. close may come from another thread at any time, and lock settles
 * the case where it arrives before exec returns.
 */
package com.talmelor.media.pipe;

import com.garretra.kshare.utils.ULog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

/**
 * Runs one ffmpeg command line as a child process and feeds its standard input (pipe:0). The
 * process is started on this thread; writes go straight to the child's stdin. stderr is drained
 * so the child never blocks on it, and an "I/O error" line there marks the start as failed.
 */
public class FFMPEGAudioInputPipe extends Thread implements AudioInputPipe
{
	public static final String TAG = "FFMPEGAudioInputPipe";
	private static final String IO_ERROR = "I/O error";

	// stream header written by writeBootstrap: 16-bit PCM, mono, 44100 Hz (the mic rate)
	private static final int BOOTSTRAP_SAMPLE_RATE = 44100;
	private static final int BOOTSTRAP_CHANNELS = 1;
	private static final int BOOTSTRAP_BITS = 16;

	private final String command;
	private Process process;
	private OutputStream outputStream;
	/**
	 * Becomes true only once the process and its stdin exist and close has not run; every write
	 * checks it.
	 */
	private volatile boolean processRunning = false;
	/**
	 * Set by a failed exec or by an error line on stderr; initialized turns it into an
	 * IOException.
	 */
	private volatile boolean processStartFailed = false;
	private volatile boolean closed = false;
	private final Object lock = new Object();

	public FFMPEGAudioInputPipe( String command )
	{
		this.command = command;
	}

	@Override
	public void run()
	{
		try {
			ULog.d(TAG, "command: " + command);
			Process p = Runtime.getRuntime().exec(command);
			// Publishing process under the lock that close also takes means one of the two always
			// destroys it: close if it sees the process, run if it sees closed.
			synchronized (lock) {
				if (closed) {
					p.destroy();
					return;
				}
				process = p;
			}
			outputStream = p.getOutputStream();
			new ErrorReader(p.getErrorStream()).start();
			// Recomputed from closed, so a close landing between the lock and here does not leave
			// the pipe marked running.
			processRunning = !closed;
			// Blocks this thread until the child exits; the reset after the try then makes writes
			// fail and initialized return false.
			int ret = p.waitFor();
			ULog.d(TAG, "process end: " + ret);
		} catch (IOException e) {
			ULog.e(TAG, "[ run() ] exec failed", e);
			processStartFailed = true;
		} catch (InterruptedException e) {
			ULog.e(TAG, "[ run() ] interrupted", e);
		}
		// Reached on every path except the early return, so a dead child is never reported as
		// running.
		processRunning = false;
	}

	/**
	 * Writes a WAV header whose sizes are left open, so ffmpeg reading pipe:0 can probe the raw
	 * PCM that follows.
	 */
	public void writeBootstrap()
	{
		// For these constants, byteRate is 44100 * 1 * 16 / 8 = 88200 and blockAlign is 2.
		int byteRate = BOOTSTRAP_SAMPLE_RATE * BOOTSTRAP_CHANNELS * BOOTSTRAP_BITS / 8;
		int blockAlign = BOOTSTRAP_CHANNELS * BOOTSTRAP_BITS / 8;
		byte[] header = new byte[44];
		putAscii(header, 0, "RIFF");
		putInt(header, 4, 0xFFFFFFFF);
		putAscii(header, 8, "WAVE");
		putAscii(header, 12, "fmt ");
		// A fmt chunk of size 16 with format tag 1 describes plain PCM with no extension fields.
		putInt(header, 16, 16);
		putShort(header, 20, 1);
		putShort(header, 22, BOOTSTRAP_CHANNELS);
		putInt(header, 24, BOOTSTRAP_SAMPLE_RATE);
		putInt(header, 28, byteRate);
		putShort(header, 32, blockAlign);
		putShort(header, 34, BOOTSTRAP_BITS);
		putAscii(header, 36, "data");
		putInt(header, 40, 0xFFFFFFFF);
		// A failure here is only logged, so callers learn of it from initialized or from their
		// later writes.
		try {
			write(header, 0, header.length);
		} catch (IOException e) {
			ULog.e(TAG, "[ writeBootstrap() ]", e);
		}
	}

	public void write( byte[] b, int off, int len ) throws IOException
	{
		// Copied to a local, so a concurrent close that nulls the field cannot cause a
		// NullPointerException between the check and the write.
		OutputStream out = outputStream;
		if (out == null || !processRunning)
			throw new IOException("pipe not running");
		out.write(b, off, len);
		// Flushing on every call hands the bytes to the child at once instead of leaving them in a
		// stream buffer.
		out.flush();
	}

	public void write( int data ) throws IOException
	{
		OutputStream out = outputStream;
		if (out == null || !processRunning)
			throw new IOException("pipe not running");
		out.write(data);
		out.flush();
	}

	public boolean initialized() throws IOException
	{
		// A start failure outranks the running flag: once it is set, every call throws even while
		// the process is alive.
		if (processStartFailed)
			throw new IOException("Process start failed");
		return processRunning;
	}

	public void close()
	{
		// run checks closed after exec; the rest of close runs without the lock.
		synchronized (lock) {
			closed = true;
		}
		processRunning = false;
		// Closing stdin gives ffmpeg the end of its input before the process is destroyed.
		if (outputStream != null) {
			try {
				outputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			outputStream = null;
		}
		if (process != null) {
			ULog.d(TAG, "[ close() ] destroying process");
			process.destroy();
			process = null;
		}
	}

	private static void putAscii(byte[] b, int off, String s)
	{
		for (int i = 0; i < s.length(); i++)
			b[off + i] = (byte) s.charAt(i);
	}

	private static void putInt(byte[] b, int off, int v)
	{
		b[off] = (byte) v;
		b[off + 1] = (byte) (v >> 8);
		b[off + 2] = (byte) (v >> 16);
		b[off + 3] = (byte) (v >> 24);
	}

	private static void putShort(byte[] b, int off, int v)
	{
		b[off] = (byte) v;
		b[off + 1] = (byte) (v >> 8);
	}

	private class ErrorReader extends Thread
	{
		private final InputStream inputStream;

		ErrorReader(InputStream inputStream)
		{
			this.inputStream = inputStream;
		}

		@Override
		public void run()
		{
			try {
				// Draining stderr continuously keeps the child from stalling once its error pipe
				// fills.
				BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream), 32);
				String line;
				while ((line = reader.readLine()) != null) {
					// Any I/O error line marks failure, even after the pipe was running, so
					// initialized can start throwing mid-stream.
					if (line.indexOf(IO_ERROR) != -1) {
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
