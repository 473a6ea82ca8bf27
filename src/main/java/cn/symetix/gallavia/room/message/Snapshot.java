/*
 * Sends image snapshots as UDP datagrams through an Apache MINA NioDatagramConnector, tagged with
 * the current room and account. mStatus moves from DisConnect to Connectting in connect(), and
 * becomes Connectted or DisConnect once the connect future completes. The exceptionCaught and
 * sessionClosed callbacks set it back to DisConnect. publishSnapshot sends only while connected;
 * in the disconnected state it starts a reconnect and drops that frame. mRoom serves as the lock
 * that setRoom and publishSnapshot hold while touching the room.
 */
package cn.symetix.gallavia.room.message;

import android.net.Uri;

import com.garretra.kshare.Session;
import com.garretra.kshare.requestobjs.Room;
import com.garretra.kshare.utils.ULog;

import java.net.InetSocketAddress;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.future.ConnectFuture;
import org.apache.mina.core.future.IoFutureListener;
import org.apache.mina.core.service.IoConnector;
import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.transport.socket.nio.NioDatagramConnector;

public class Snapshot extends IoHandlerAdapter {

    private static final String TAG = "Snapshot";
    
    private IoConnector mConnector;
    private IoSession mSession;
    private ConnectStatus mStatus = ConnectStatus.DisConnect;
    
    private Room mRoom;
    private String mUrl;
    private int mPort;
    public Snapshot(Room room, String url, int port) {
        mRoom = room;
        mUrl = url;
        mPort = port;
    }
    
    /**
     * Takes the monitor of the room being replaced, which is the same monitor publishSnapshot
     * holds while it reads room fields.
     */
    public void setRoom(Room room) {
        synchronized (mRoom) {
            mRoom = room;
        }
    }

    private enum ConnectStatus {
        Connectting,
        Connectted,
        DisConnect
    }
    
    public static class SnapshotConfig {
        public String mHost;
        public int mPort;
        public int mTime;
    }

    /**
     * Closes the session immediately instead of flushing pending writes, blocks until the close
     * completes, then releases the connector's threads. It always returns false and leaves the
     * state at DisConnect, so the next publishSnapshot reconnects.
     */
    public boolean disconnect() {
        if (mSession != null) {
            // Asks the session to close, then waits until it has.
            mSession.close(true);
            mSession.getCloseFuture().awaitUninterruptibly();
            mSession = null;
        }
        if (mConnector != null) {
            mConnector.dispose(true);
            mConnector = null;
        }
        mStatus = ConnectStatus.DisConnect;
        return false;
    }
    /**
     * Acts only from DisConnect, and marks Connectting first so that repeated calls do not open a
     * second connector. Any old session and connector are released before the new ones are made.
     * The calling thread blocks until the connect attempt finishes.
     */
    public void connect() {
        if (mStatus == ConnectStatus.DisConnect)  {
            mStatus = ConnectStatus.Connectting;
            if (mSession != null) {
                mSession.close(true);
                mSession = null;
            }
            if (mConnector != null) {
                mConnector.dispose(true);
                mConnector = null;
            }
            // Registering this object as the handler is what lets exceptionCaught and
            // sessionClosed reset mStatus.
            mConnector = new NioDatagramConnector();
            mConnector.setHandler(this);
            ConnectFuture connFuture = mConnector.connect(new InetSocketAddress(mUrl, mPort));
            ULog.d(TAG, "About to wait.");
            connFuture.awaitUninterruptibly();
            ULog.d(TAG, "Adding a future listener.");
            // The status is set in this listener: Connectted with the session stored when the
            // connect succeeded, otherwise back to DisConnect so a later publish tries again.
            connFuture.addListener(new IoFutureListener<ConnectFuture>() {
                @Override
                public void operationComplete(ConnectFuture future) {
                    if (future.isConnected()) {
                        ULog.d(TAG, "...connected");
                        mSession = future.getSession();
                        mStatus = ConnectStatus.Connectted;
                    } else {
                        mStatus = ConnectStatus.DisConnect;
                    }
                }
            });
        }
        
    }
    
    /**
     * Writes one datagram laid out as a 2-byte query length, the query bytes, a 2-byte picture
     * length and the picture bytes. For example, a 40-byte query with a 1000-byte picture gives a
     * 1044-byte buffer. The lengths are cast to signed shorts, so a size above 32767 wraps in its
     * field. flip resets the position to 0 so the whole buffer is written. Nothing is sent while
     * there is no session.
     */
    private void sendData(String query, byte[] pic) {
        if (mSession != null) {
            byte[] queryByte = query.getBytes();
            short sizeQuery = (short) (queryByte.length);
            short sizeData = (short) (pic.length);
            IoBuffer buffer = IoBuffer.allocate(queryByte.length + 4 + pic.length);
            buffer.putShort(sizeQuery);
            buffer.put(query.getBytes());
            buffer.putShort(sizeData);
            buffer.put(pic);
            buffer.flip();
            mSession.write(buffer);
        }
    }
    
    /**
     * A frame that arrives while connecting is dropped. A frame that arrives while disconnected
     * starts a blocking connect and is also dropped, so sending resumes with a later frame.
     */
    public void publishSnapshot(byte[] pic) {
        ULog.d(TAG, "publishSnapshot: " + pic.length + "; mStatus: " + mStatus);
        switch (mStatus) {
        case Connectting:
            break;
        case Connectted:
            synchronized (mRoom) {
                // The names are free text, so they are encoded: an "&" or "=" in one stays in its field.
                String query = String.format("rid=%s&uid=%s&nickname=%s&usercount=%s&roomname=%s", mRoom.rid, 
                        Session.getCurrentAccount().uid, 
                        Uri.encode(Session.getCurrentAccount().nickname), 
                        mRoom.onlineusers, 
                        Uri.encode(mRoom.name)
                        );
                sendData(query, pic);
            }
            break;
        case DisConnect:
            connect();
            break;
        default:
            break;
        }
    }
    
    /**
     * Only marks the state as disconnected; the old session is closed by the next connect() call.
     */
    @Override
    public void exceptionCaught(IoSession session, Throwable cause) throws Exception {
        super.exceptionCaught(session, cause);
        mStatus = ConnectStatus.DisConnect;
        ULog.d(TAG, "exceptionCaught");
    }
    
    @Override
    public void sessionClosed(IoSession session) throws Exception {
        super.sessionClosed(session);
        mStatus = ConnectStatus.DisConnect;
        ULog.d(TAG, "sessionClosed");
    }
    
    @Override
    public void messageSent(IoSession session, Object message) throws Exception {
        super.messageSent(session, message);
        ULog.d(TAG, "messageSent");
    }
}
