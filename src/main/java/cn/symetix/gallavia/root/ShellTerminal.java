/*
 * Keeps one long-lived su shell and runs commands through it one at a time. Two reader threads
 * copy its stdout and stderr into byte buffers under WriteLock and wake waiters on ReadLock.
 * runCommand appends an echo of the exit status as an end marker, waits until that marker reaches
 * stdout and returns a CommandResult. A reader that hits end of stream writes an EOF marker, which
 * makes runCommand throw, and a static install-success flag lets another thread end a wait early.
 */
package cn.symetix.gallavia.root;

import com.garretra.kshare.utils.ULog;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class ShellTerminal {
    private static final String TAG = "ShellTerminal";
	private static ShellTerminal shellTerminalInstance = null;
	private static Lock lock = new ReentrantLock();
	private Process shellProcess;
	private DataOutputStream toProcessSendCommand;
	/**
	 * ReadLock is the monitor runCommand waits on and the readers notify; WriteLock guards both
	 * byte buffers.
	 */
	private final Object ReadLock = new Object();
	private final Object WriteLock = new Object();
	private InputReaderThread inputReaderThread;
	private InputReaderThread errorReaderThread;
	private ByteArrayOutputStream inputOutputStream = new ByteArrayOutputStream();
	private ByteArrayOutputStream errorOutputStream = new ByteArrayOutputStream();
	/**
	 * Set from outside through setInstallAppSuccessFlag and reset at the start of each runCommand;
	 * while it is true, every wake-up without a marker counts toward MAX_TRY_VALUE.
	 */
	private boolean installAppSuccess = false;
  public static final int MAX_TRY_VALUE = 3;
  public int installSuccessMaxTry = 0;

	private ShellTerminal() throws IOException, InterruptedException {
	    ULog.d(TAG, "start ShellTerminal!");
		shellProcess = Runtime.getRuntime().exec("su");
		toProcessSendCommand = new DataOutputStream(
				shellProcess.getOutputStream());

		inputReaderThread = new InputReaderThread(
				shellProcess.getInputStream(), inputOutputStream);
		errorReaderThread = new InputReaderThread(
				shellProcess.getErrorStream(), errorOutputStream);

		Thread.sleep(10);

		inputReaderThread.start();
		errorReaderThread.start();
	}

	public static ShellTerminal getInstance() throws IOException,
			InterruptedException {
		// The unlocked test skips the lock once the shell exists, and the second test under the
		// lock keeps two racing callers from starting two su processes.
		if (shellTerminalInstance == null) {
			try {
				lock.lock();
				if (shellTerminalInstance == null) {
					shellTerminalInstance = new ShellTerminal();
				}
			} finally {
				lock.unlock();
			}
		}

		return shellTerminalInstance;
	}
	
	/**
	 * Returns null until getInstance has succeeded; it never starts a shell.
	 */
	public static ShellTerminal getShellTerminal() {
	    return shellTerminalInstance;
	}

	synchronized public CommandResult runCommand(String command)
			throws Exception {
			// Clear out any existing data
			synchronized (WriteLock) {
				inputOutputStream.reset();
				errorOutputStream.reset();
			}

			// Write the command to process, followed by an echo of its exit status as an end marker.
			toProcessSendCommand.writeBytes(command + "\necho :RET=$?" + "\n");
			toProcessSendCommand.flush();

			// Because the flag is cleared here, only a setInstallAppSuccessFlag(true) made while
			// this call is waiting can end it early.
			setInstallAppSuccessFlag(false);
			installSuccessMaxTry = 0;

		while (true) {
			byte[] inpbyte;
			// The marker check and the wait share the ReadLock monitor, and the readers notify
			// only while holding it, so a notify cannot fall between a failed check and the wait
			// and be lost.
			synchronized (ReadLock) {
				boolean doWait = false;
				synchronized (WriteLock) {
				  ULog.d(TAG, "1");
				  inpbyte = inputOutputStream.toByteArray();
					if (!new String(inpbyte).contains(":RET=")) {
						doWait = true;
					}
				}

				if (doWait) {
				  ULog.d(TAG, "2");
				  long time = System.currentTimeMillis();
					ReadLock.wait();
					ULog.d(TAG, "time = " + (System.currentTimeMillis() - time));
				}
			}

			synchronized (WriteLock) {
			  ULog.d(TAG, "3");
				inpbyte = inputOutputStream.toByteArray();
				byte[] errbyte = errorOutputStream.toByteArray();
				String stdout = new String(inpbyte);
				String stderr = new String(errbyte);

				if (stdout.contains(":RET=")) {
          // The echo makes the marker carry the exit status: exit 0 gives :RET=0 and exitValue 0,
          // while exit 1 gives :RET=1 and exitValue 1. stderr is checked only for the EOF marker.
          if (stdout.contains(":RET=EOF") || stderr.contains(":RET=EOF")) {
            // EOF
            throw new Exception();
          } else if (stdout.contains(":RET=0")) {
              return new CommandResult(0, stdout, stderr);
          } else {
            return new CommandResult(1, stdout, stderr);
          }
				}
			}

			ULog.d(TAG, "Install App Success Flag = " + installAppSuccess);
			CommandResult commandResult = leaveRunCommand(installAppSuccess);
			if (commandResult != null) {
				return commandResult;
			}

		}
	}

	/**
	 * Sends the command without the end marker and without waiting; its output is not collected
	 * and sits in the shared buffers until the next runCommand resets them.
	 */
	public void fastRunCommand(String command) throws Exception {
		// Write the command to process.
		toProcessSendCommand.writeBytes(command + "\n");
		toProcessSendCommand.flush();
	}

	/**
	 * The singleton field still points at this instance, so getInstance keeps returning it after
	 * shutdown.
	 */
	public void shutdown() {
		inputReaderThread.interrupt();
		errorReaderThread.interrupt();
		shellProcess.destroy();
	}

	public class InputReaderThread extends Thread {
		InputStream processInputStream;
		ByteArrayOutputStream resultOutpuStream;

		public InputReaderThread(InputStream processInputStream,
				ByteArrayOutputStream res) {
			this.processInputStream = processInputStream;
			this.resultOutpuStream = res;
		}

		@Override
		public void run() {
			try {
				byte[] buffer = new byte[1024];

				int amountRead;
				// read blocks until output arrives; -1 means the shell closed the stream.
				while ((amountRead = this.processInputStream.read(buffer)) >= 0) {
					if (amountRead > 0) {
						synchronized (WriteLock) {
							this.resultOutpuStream.write(buffer, 0, amountRead);
						}

						synchronized (ReadLock) {
							ReadLock.notifyAll();
						}

					}
				}

				// EOF
				synchronized (WriteLock) {
					buffer = ":RET=EOF".getBytes();
					this.resultOutpuStream.write(buffer);
				}

				synchronized (ReadLock) {
					ReadLock.notifyAll();
				}

			} catch (Exception ex) {
				ex.printStackTrace();
				// A failed read ends the stream too, so report it with the same EOF marker.
				byte[] eof = ":RET=EOF".getBytes();
				synchronized (WriteLock) {
					this.resultOutpuStream.write(eof, 0, eof.length);
				}

				synchronized (ReadLock) {
					ReadLock.notifyAll();
				}
			}
		}
	}

	public static void setInstallAppSuccessFlag(boolean flag) {
		if (shellTerminalInstance != null) {
			shellTerminalInstance.installAppSuccess = flag;
		}
	}

	// After an app install was flagged successful, give up waiting after MAX_TRY_VALUE wake-ups.
	private CommandResult leaveRunCommand(boolean flag) {
		CommandResult commandResult = null;

		if (flag) {
			installSuccessMaxTry ++;
			if (installSuccessMaxTry == MAX_TRY_VALUE) {
				ULog.d(TAG, "install success max Try = " + installSuccessMaxTry);
				String stdout = new String("Success\n:RET=0");
				String stderr = new String("By Intervention Exit!");
				commandResult = new CommandResult(0, stdout, stderr);
			}
		}

		return commandResult;
	}

	public class CommandResult {
		public final Integer exitValue;
		public final String stdout;
		public final String stderr;

		CommandResult(Integer exit_value_in, String stdout_in, String stderr_in) {
			exitValue = exit_value_in;
			stdout = stdout_in;
			stderr = stderr_in;
		}

		CommandResult(Integer exit_value_in) {
			this(exit_value_in, null, null);
		}

		public String result() {
		  ULog.d(TAG, "stdout = " + stdout);
          ULog.d(TAG, "stderr = " + stderr);
          ULog.d(TAG, "exitValue = " + exitValue);
		    // && binds tighter than ||, so stdout is returned when the exit value is 0 or stdout
		    // contains Success. For example, exit 1 with stdout Success still returns stdout;
		    // otherwise stderr is returned.
		    if (exitValue != null && exitValue == 0
		            || -1 != stdout.indexOf("Success") ){
		        return stdout ;
            } else {
                return stderr;
            }

		}
	}
}
