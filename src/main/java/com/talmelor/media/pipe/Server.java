/*
 * Runs a TCP listener on a system-chosen port and accepts clients in a loop on this thread. Each
 * accepted socket's output stream is stored in one shared field, so the latest client replaces the
 * previous one. The socket itself goes to a pool task that reads the client's bytes in 1024-byte
 * blocks. Construction creates the socket and pool; run must then be started for any client to be
 * accepted.
 */
package com.talmelor.media.pipe;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class Server extends Thread {

    private static final String TAG = "Server";

    private ServerSocket mServer = null;
    private ThreadPoolExecutor mThreadPool = null;
    private boolean mRunState = false;
    private OutputStream mOutputStream = null;

    public Server() {
        initServer();
    }

    private void initServer() {
        try {
            // Port 0 lets the system pick a free port, which getLocalPort reports. If binding
            // fails, mServer stays null, run returns at once and getLocalPort gives -1.
            mServer = new ServerSocket(0);
            // Up to 10 read tasks run and 5 wait in the queue. Past that, DiscardPolicy drops the
            // new client's task without running it.
            mThreadPool = new ThreadPoolExecutor(
                    5, 10, 0, TimeUnit.SECONDS,
                    new LinkedBlockingQueue<Runnable>(5),
                    Executors.defaultThreadFactory(),
                    new ThreadPoolExecutor.DiscardPolicy());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public String getLocalAddress () {
        // The socket is bound to the wildcard address, so this returns the any-local address
        // rather than a specific interface.
        return mServer != null? mServer.getInetAddress().getHostAddress() : null;
    }

    public int getLocalPort () {
        return mServer != null? mServer.getLocalPort() : -1;
    }

    public void stopServer() {
        // The accept loop checks this flag only after the next accept returns, so stopping takes
        // effect after one more client connects or accept fails.
        mRunState = false;
    }

    private void acceptClient(Socket socket) {
        try {
            // Shared by all read tasks. Only the most recent client's stream is kept, and a failed
            // lookup clears it to null.
            mOutputStream = socket.getOutputStream();
        } catch (IOException e) {
            e.printStackTrace();
            mOutputStream = null;
        }
        mThreadPool.execute(new ReadRunable(socket));
    }

    @Override
    public void run() {
        super.run();
        if (mServer == null) {
            return;
        }
        mRunState = true;
        try {
            while (mRunState) {
                Socket socket = mServer.accept();
                acceptClient(socket);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                mServer.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // shutdown stops new tasks, but read tasks already running go on until their clients
            // close.
            mThreadPool.shutdown();
        }
    }

    private class ReadRunable implements Runnable {
        private Socket mSocket = null;
        public ReadRunable(Socket socket) {
            mSocket = socket;
        }
        @Override
        public void run() {
            InputStream is = null;
            try {
                is = mSocket.getInputStream();
                byte[] b = new byte[1024];
                while (true) {
                    // fill the whole buffer before going on
                    int len = b.length;
                    // Keeps reading until all 1024 bytes are filled. For example, reads of 600 and
                    // then 424 complete one block. If the stream ends partway through, the partial
                    // block is dropped and the task ends.
                    while (len > 0) {
                        int n = is.read(b, b.length - len, len);
                        if (n < 0) {
                            return;
                        }
                        len -= n;
                    }
                    Log.d(TAG, "read and write message: " + mOutputStream);
                    // The block is only logged. When no output stream is set, the task waits 100
                    // ms after each block.
                    if (mOutputStream == null) {
                        Log.d(TAG, "sleep");
                        Thread.sleep(100l);
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                Log.d(TAG, "IOException: ", e);
            } catch (InterruptedException e) {
                e.printStackTrace();
                Log.d(TAG, "InterruptedException: ", e);
            } finally {
                try {
                    // Runs on every exit, including end of stream, so each accepted socket is
                    // closed by its own task.
                    mSocket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
