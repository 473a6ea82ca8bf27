/*
 * Runs one external command on a worker thread and records its exit code, while a second thread
 * reads the command's error stream and logs each line. run() waits 200 ms, starts the process from
 * either the single string or the argument array, and publishes it under the lock unless close()
 * has already run. It then starts the error reader and blocks until the process exits. close()
 * shares that lock to destroy whichever process has been published, then closes the error stream
 * to end the reader. A stderr line containing "I/O error" sets processStartFailed, which
 * initialized() turns into an IOException.
 */
package com.garretra.songstudio;

import android.text.TextUtils;

import com.garretra.kshare.utils.ULog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class FFCmdRunThread extends Thread{
    public static final String TAG = "FFCmdRunThread";
    /**
     * Appended to every logged stderr line.
     */
    private static final String LINE_SEPARATOR = System.getProperty("line.separator");
    /**
     * Substring searched for in each stderr line.
     */
    private static final String IO_ERROR = "I/O error";

    private String command = null;
    private String[] commands = null;
    private InputstreamReaderThread errorStreamReaderThread;
    private Process process;
    /**
     * Guards closed and process, so a close() racing with run() either destroys the published
     * process or makes run() destroy the one it just started.
     */
    private final Object lock = new Object();
    private boolean closed = false;
    private boolean processRunning;
    protected boolean processStartFailed;

    private int mRet = 0;
    public int mTimeCount = 0;

    /**
     * Only TIME_OUT is compared in this class, against the exit code in run().
     */
    public static final int EBADF = 9;
    public static final int ECONNREFUSED = 111;
    public static final int ECONNRESET = 104;
    public static final int ENETUNREACH = 101;
    public static final int TIME_OUT = 110;
    public static final int EIO = 5;

    public FFCmdRunThread(String cmds) {
        this.command = cmds;
    }

    public FFCmdRunThread(String[] cmds) {
        this.commands = cmds;
    }

    /**
     * Works before or after run() has published the process; once closed is set, a later publish
     * is refused.
     */
    public void close() {
        synchronized (lock) {
            closed = true;
            if (process != null) {
                ULog.d(TAG, "[ close() ] destroying process");
                process.destroy();
                process = null;
            }else{
                ULog.d(TAG, "[ close() ] can not destroy process -> is null");
            }
        }
        ULog.i(TAG, "[ close() ] closing outputstream");
        try {
            // Closing the stream ends the reader's readLine loop; any exception from this step is
            // only printed.
            errorStreamReaderThread.finish();
        } catch (Exception e) {
           e.printStackTrace();
        }
    }

    /**
     * Throws once the reader has seen an I/O error line; otherwise returns processRunning.
     */
    public boolean initialized() throws IOException
    {
        if (processStartFailed)
            throw new IOException("Process start failed");
        return processRunning;
    }

    /**
     * Stays 0 until run() finishes; an exec failure or an interrupted wait leaves -1.
     */
    public int getProcessRet() {
        return mRet;
    }

    /**
     * Joins the non-empty arguments, each preceded by a space, and quotes any argument with a
     * space after its first character, e.g. {"ffmpeg","-i","my song.mp3"} logs cmd:  ffmpeg -i "my
     * song.mp3".
     */
    private void dumpCommand(String[] cmds) {
        if (cmds != null) {
            String s;
            String cmd = "";
            for (int i = 0; i < cmds.length; i++) {
                s = cmds[i];

                if(TextUtils.isEmpty(s))
                    continue;

                if(s.indexOf(" ") >0 && s.indexOf(" ") < s.length())
                    s = "\""+s+"\"";
                cmd+= " "+s;
            }
            ULog.d(TAG,"cmd: "+ cmd);
        }
    }

    @Override
    public void run() {
        int ret = 0;
        // Keeps the result 0 while the command runs.
        mRet = ret;

        try {
            try {
				// An interrupt during this delay is only printed, and the command still starts.
				Thread.sleep(200);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

            Process p;
            // The string form wins when it is non-empty; a null environment makes the child
            // inherit this process's environment.
            if (TextUtils.isEmpty(command)) {
                p = Runtime.getRuntime().exec(commands, null);
                dumpCommand(commands);
            } else {
                p = Runtime.getRuntime().exec(command);
                ULog.d(TAG,"command: "+ command);
            }
            // If close() ran first, the new process is destroyed and mRet stays 0.
            synchronized (lock) {
                if (closed) {
                    p.destroy();
                    return;
                }
                process = p;
            }

            errorStreamReaderThread = new InputstreamReaderThread(p.getErrorStream());
            errorStreamReaderThread.start();

            ULog.d(TAG, "Thread waitfor");
            try {
                ret = p.waitFor();
            } catch (Exception e) {
                e.printStackTrace();
                if (e instanceof InterruptedException) {
                    // Restores the interrupt flag that catching InterruptedException cleared.
                    Thread.currentThread().interrupt();
                }
                ret = -1;
                ULog.d(TAG, "Exception: ret: "+ret);
            }

        } catch (IOException e) {
            e.printStackTrace();
            ret = -1;
            ULog.d(TAG, "IOException: "+ret);
        }
        ULog.d(TAG, "Thread end: "+ret);
        mRet = ret;
        // An exit code equal to TIME_OUT is only logged, together with mTimeCount.
        if (ret == TIME_OUT) {
            ULog.d(TAG, "time out: " + ret+"; count: "+mTimeCount);
        }
    }

    class InputstreamReaderThread extends Thread {

        private InputStream inputStream;

        public InputstreamReaderThread(InputStream inputStream) {
            this.inputStream = inputStream;
        }

        @Override
        public void run() {
            try {
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                // Uses a 32-character buffer, so lines reach the log soon after the process writes
                // them.
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader, 32);

                String line;
                while ((line = bufferedReader.readLine()) != null) {
                if (line.indexOf(IO_ERROR) != -1) {
                		ULog.e(TAG, "IOERRRRRORRRRR -> putting to processStartFailed");
                		processStartFailed = true;
                	}
                    ULog.d(TAG, line + LINE_SEPARATOR);
                }

            } catch (final Exception e) {
                e.printStackTrace();
            }
            ULog.d(TAG, "Thread end");
        }

        public void finish() {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

    }

}
