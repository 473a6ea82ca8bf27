/*
 * Runs a loopback-only TCP relay on Apache MINA. start binds to the first free port counting up
 * from PORT_Begin, and getLocalPort reports which port that was. The handler remembers the most
 * recently opened session and copies every buffer received on any other session to it, so the
 * newest connection acts as the receiver for the rest. stop disposes the acceptor, after which
 * getLocalPort returns -1 again.
 */
package com.garretra.songstudio;

import com.garretra.kshare.utils.ULog;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.service.IoHandler;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.transport.socket.SocketAcceptor;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;

public class NIOServer {

    private static final String TAG = "NIOServer";
	
	/**
	 * First port tried; start adds an offset to it for each failed bind.
	 */
	private int PORT_Begin = 10345;
	
    private SocketAcceptor acceptor = null;

    /**
     * Written in sessionOpened and read in messageReceived, both on MINA I/O threads;
     * sessionClosed does not reset it, so it keeps the last opened session until a newer one
     * opens.
     */
    private IoSession mLastSession;

    public NIOServer() {
    }

    /**
     * The loop has no upper bound: if 10345 is taken, the error is logged and 10346 is tried, and
     * so on until a bind succeeds.
     */
    public void start() {
        acceptor = new NioSocketAcceptor();
        // MINA requires the handler to be set before bind is called.
        acceptor.setHandler(new NIOHandler());
        int i = 0;
        // try successive ports until one can be bound
    	while (true) {
	        try {
	            // Binding to the loopback address means only processes on the same device can
	            // connect.
	            acceptor.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT_Begin + i));
	            break;
	        } catch (IOException e) {
	            e.printStackTrace();
	            ULog.e(TAG, "bind error for port: " + (PORT_Begin + i));
	            i++;
	        }
		}
    }

    /**
     * Nulling the field makes a second stop do nothing and makes getLocalPort return -1.
     */
    public void stop() {
        if (acceptor != null) {
            acceptor.dispose();
        }
        acceptor = null;
    }

    /**
     * Returns -1 before start or after stop; otherwise the port that start actually bound.
     */
    public int getLocalPort() {
        int port = -1;
        if (acceptor != null) {
            port = acceptor.getLocalAddress().getPort();
        }
        return port;
    }

    /**
     * Stateless apart from the log counter; the relay target lives in the outer class so that
     * sessionOpened and messageReceived share it.
     */
    private class NIOHandler implements IoHandler {
        /**
         * Used only to throttle logging.
         */
        int messageCount = 0;
        @Override
        public void exceptionCaught(IoSession arg0, Throwable arg1)
                throws Exception {
        }

        @Override
        public void messageReceived(IoSession session, Object message)
                throws Exception {
            // forward incoming data to the most recently opened session
            if (mLastSession != null) {
                // The counter starts at 0, is reset here and then incremented, so the log lines
                // appear on messages 1, 101, 201 and so on.
                if (messageCount % 100 == 0) {
                    ULog.d(TAG, "messageReceived and send to last Session: "
                            + session);
                    ULog.d(TAG,
                            "messageReceived and send to last Session: "
                                    + mLastSession);
                    messageCount = 0;
                }
                messageCount++;
                // Data from the target session itself is not echoed back to it.
                if (!mLastSession.equals(session)) {
                    // The cast assumes no codec filter is installed, so messages arrive as raw
                    // IoBuffers.
                    IoBuffer buffer = (IoBuffer) message;
                    // duplicate shares the bytes but has its own position and limit, so the write
                    // does not move the received buffer's position.
                    mLastSession.write(buffer.duplicate());
                }
            }
        }

        @Override
        public void messageSent(IoSession session, Object message)
                throws Exception {
        }

        @Override
        public void sessionClosed(IoSession session) throws Exception {
        }

        @Override
        public void sessionCreated(IoSession session) throws Exception {
            // Idle after 10 s with no reads or writes, a 1 MiB read buffer and a 3 s write
            // timeout; sessionIdle does nothing with the idle event.
            session.getConfig().setIdleTime(IdleStatus.BOTH_IDLE, 10);
            session.getConfig().setReadBufferSize(1024 * 1024);
            session.getConfig().setWriteTimeout(3);
        }

        @Override
        public void sessionIdle(IoSession session, IdleStatus status)
                throws Exception {
        }

        @Override
        public void sessionOpened(IoSession session) throws Exception {
            ULog.d(TAG, "sessionOpened: " + session);
            // Each new connection replaces the previous relay target.
            mLastSession = session;
        }

        @Override
        public void inputClosed(IoSession session) throws Exception {
            // The peer closed its side: close ours, as MINA's own handlers do.
            session.closeNow();
        }

    }

}
