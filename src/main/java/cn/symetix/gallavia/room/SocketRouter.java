/*
 * Keeps one newline-delimited UTF-8 TCP connection through Apache MINA and matches replies to the
 * requests that asked for them. connect blocks until the socket is up. sendMessage stamps messages
 * that want a callback with a rising tag and stores them in messageList before writing.
 * messageReceived runs on MINA's threads; it looks up that tag and hands the reply to the
 * request's own listener, or else to the router-wide listener. Failures and the closing of the
 * current session reach OnSocketRouterListener.OnSocketError. disconnect leaves connector null, so
 * only reConnect builds a new one afterwards.
 */
package cn.symetix.gallavia.room;

import android.text.TextUtils;

import cn.symetix.gallavia.room.message.SocketMessage;

import com.garretra.kshare.utils.ULog;

import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.mina.core.future.ConnectFuture;
import org.apache.mina.core.future.WriteFuture;
import org.apache.mina.core.service.IoConnector;
import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.core.session.IoSessionConfig;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.codec.textline.LineDelimiter;
import org.apache.mina.filter.codec.textline.TextLineCodecFactory;
import org.apache.mina.transport.socket.nio.NioSocketConnector;

public class SocketRouter extends IoHandlerAdapter {
	public static final String TAG = "SocketRouter";
	private static short TIME_OUT = 5 * 1000;// 连接超时时间【5秒】
	private static int Read_TIME_OUT = 5 * 1000;// 读空闲时间【5秒】

	/**
	 * push message finger
	 */
	private long currentMessageId = 0;
	/**
	 * Pending requests keyed by their tag string. Entries are added on the sending thread and
	 * removed on MINA's threads, hence the concurrent map.
	 */
	private Map<String, SocketMessage> messageList = new ConcurrentHashMap<String, SocketMessage>();

	IoConnector connector = null;
	private String mHost = null;
	private int mPort = 0;
	private ConnectFuture mFuture = null;
	private IoSession mSession = null;
	private OnSocketRouterListener mListener = null;

	public SocketRouter(String host, int port) {
		mHost = host;
		mPort = port;
		initSocketRouter();
	}
	
	private void initSocketRouter() {
		connector = null;
		
		connector = new NioSocketConnector();
		connector.setConnectTimeoutMillis(TIME_OUT);
		IoSessionConfig config = connector.getSessionConfig();
		ULog.d(TAG, "config readeridletime: " + config.getReaderIdleTime());
		 config.setReaderIdleTime(Read_TIME_OUT);
		 ULog.d(TAG, "config readeridletime: " + config.getReaderIdleTime());
		
		// Frames are single lines ending in "\n" in both directions, and each line is capped at 1
		// MiB.
		TextLineCodecFactory lineCodec = new TextLineCodecFactory(
				Charset.forName("UTF-8"), LineDelimiter.UNIX.getValue(),
				LineDelimiter.UNIX.getValue());
		lineCodec.setDecoderMaxLineLength(1024 * 1024);
		lineCodec.setEncoderMaxLineLength(1024 * 1024);

		connector.getFilterChain().addLast("codec",
				new ProtocolCodecFilter(lineCodec));
		connector.setHandler(this);
		config = connector.getSessionConfig();
		ULog.d(TAG, "config readeridletime: " + config.getReaderIdleTime());
	}

	public boolean reConnect() {
		// Builds a new connector each time, after closing the old session and disposing the old
		// connector.
		IoSession oldSession = mSession;
		// Clearing mSession before closing the old session makes sessionClosed see a different
		// session, so no 100404 error is raised for a deliberate reconnect.
		mSession = null;
		if (oldSession != null) {
			oldSession.close(true);
		}
		if (connector != null) {
			connector.dispose(true);
		}
		initSocketRouter();
		return connect();
	}

	public boolean connect() {
		boolean ret = false;
		if (TextUtils.isEmpty(mHost) || mPort > 0) {
			try {
				mFuture = connector.connect(new InetSocketAddress(mHost, mPort));
				// Blocks the calling thread until the connect attempt ends. If it failed,
				// getSession throws, which lands in the catch, leaves ret false and reports error
				// 100405.
				mFuture.awaitUninterruptibly();
				ULog.d(TAG, "getSession");
				mSession = mFuture.getSession();
				for (Object key : mSession.getAttributeKeys()) {
					ULog.d(TAG, "key: " + key + ": " + mSession.getAttribute(key));
				}
				
				ret = true;
			} catch (Exception e) {
				SocketMessage msg = new SocketMessage();
				msg.mError = new SocketMessage.MessageError();
				msg.mError.setError(100405);
				msg.mError.setErrorString("网络异常");
				if (mListener != null) {
					mListener.OnSocketError(msg);
				}
			}
			
		}
		return ret;
	}

	public boolean disconnect() {
		// The listener is dropped before the session closes, so sessionClosed finds it null and
		// reports nothing for this shutdown.
		messageList.clear();
		mListener = null;
		if (mSession != null) {
			mSession.close(true);
			mSession = null;
		}
		if (connector != null) {
			connector.dispose(true);
			connector = null;
		}
		// Always returns false, whatever the outcome of the close.
		return false;
	}

	public boolean isActive() {
		boolean ret = false;
		// Side effect: an inactive connector also reports error 100405 to the listener.
		if (connector != null && connector.isActive()) {
			ret = true;
		} else {
			ULog.d(TAG, "isActive false");
			if (mListener != null) {
				SocketMessage msg = new SocketMessage();
				msg.mError = new SocketMessage.MessageError();
				msg.mError.setError(100405);
				msg.mError.setErrorString("isActive false");
				mListener.OnSocketError(msg);
			}
		}
		return ret;
	}

	/**
	 * Synchronized, so tag numbering and registration happen for one sender at a time.
	 */
	public synchronized void sendMessage(SocketMessage message, boolean needCallBack) {
		if(mSession != null) {
			ULog.d(TAG, "mSession = " + mSession + "; mSession.isConnected = " + mSession.isConnected());
		}
		if (isActive() && mSession != null && mSession.isConnected()) {
		
			// Registers the request before the write, so a reply that arrives quickly already
			// finds its entry.
			processMessage(message, true, needCallBack);
			
			try {
				
				ULog.d(TAG, "sendMessage: write");
				WriteFuture future = mSession.write(message.mCommend.messageEncode());
				// Waits for the write to finish; the result is only logged, and the message stays
				// registered either way.
				future.await();
				if(future.isWritten())
				{
					ULog.d(TAG, "sendMessage: write OK");
				}
				else {
					ULog.d(TAG, "sendMessage: write error ", future.getException());
				}
			} catch (Exception e) {
				e.printStackTrace();
				ULog.d(TAG, "sendMessage: ", e);
			}
		}
	}

	private void processMessage(SocketMessage message, boolean isSend, boolean needCallBack) {
		if (isSend) {
			if(needCallBack) {
				// The counter is pre-incremented, so tags start at 1. For example, the first
				// callback message gets the finger "1", the tag field "1", and the map key "1".
				currentMessageId ++;
				message.mFinger = "" + currentMessageId;
				message.pushCommend("tag", message.mFinger);
				messageList.put(message.mFinger, message);
			}
		} else {
			ULog.d(TAG, "message.mFinger: " + message.mFinger);
			// A reply with an unknown or already used tag is left unchanged and goes to the
			// router-wide listener.
			if(!TextUtils.isEmpty(message.mFinger) && messageList.containsKey(message.mFinger)) {
				SocketMessage msg = messageList.get(message.mFinger);
				if(msg != null) {
					// The reply inherits the original command and listener, and the entry is
					// removed, so each tag is answered at most once.
					message.mCommend = msg.mCommend;
					message.mListener = msg.mListener;
				}
				ULog.d(TAG, "remove: " + message.mFinger);
				messageList.remove(message.mFinger);
			}
		}
	}
	
	@Override
	public void exceptionCaught(IoSession session, Throwable cause)
			throws Exception {
		super.exceptionCaught(session, cause);
		ULog.d(TAG, "exceptionCaught: " + cause.getMessage());
		if (mListener != null) {
			SocketMessage msg = new SocketMessage();
			msg.mError = new SocketMessage.MessageError();
			msg.mError.setError(100405);
			msg.mError.setErrorString(cause.getMessage());
			mListener.OnSocketError(msg);
		}
	}

	@Override
	public void messageReceived(IoSession session, Object message)
			throws Exception {
		super.messageReceived(session, message);
		ULog.d(TAG, "messageReceived: " + message);
		long luStartTime = System.currentTimeMillis();
		// The text-line codec has already decoded the frame into one String line.
		SocketMessage msg = SocketMessage.createMessage((String) message, null);
		msg.mBeginTime = luStartTime;
		ULog.d(TAG, "msg.mFinger: " + msg.mFinger);
		if(!TextUtils.isEmpty(msg.mFinger)) {
			processMessage(msg, false, false);
		}
		// A matched reply goes only to its request's listener; the router-wide listener sees it
		// only when no request listener is set.
		if (msg.mListener != null) {
			msg.mListener.OnMessageReceived(msg);
		} else {
			if (mListener != null) {
				mListener.OnMessageReceived(msg);
			}
		}
	}

	@Override
	public void messageSent(IoSession session, Object message) throws Exception {
		super.messageSent(session, message);
		ULog.d(TAG, "messageSent: " + message);
	}

	@Override
	public void sessionClosed(IoSession session) throws Exception {
		super.sessionClosed(session);
		ULog.d(TAG, "sessionClosed");
		// Closes of sessions other than the current one are ignored; error 100404 marks a close of
		// the live connection.
		if (mListener != null && session == mSession) {
			SocketMessage msg = new SocketMessage();
			msg.mError = new SocketMessage.MessageError();
			msg.mError.setError(100404);
			mListener.OnSocketError(msg);
		}
	}

	@Override
	public void sessionCreated(IoSession session) throws Exception {
		super.sessionCreated(session);
		ULog.d(TAG, "sessionCreated: " + session.getServiceAddress().toString() + "; " + session.getLocalAddress().toString());
	}

	
	@Override
	public void sessionIdle(IoSession session, IdleStatus status) throws Exception {
		super.sessionIdle(session, status);
		ULog.d(TAG, "sessionIdle: " + status);
	}

	@Override
	public void sessionOpened(IoSession session) throws Exception {
		super.sessionOpened(session);
		ULog.d(TAG, "sessionOpened");
	}

	
	public OnSocketRouterListener getListener() {
		return mListener;
	}

	public void setListener(OnSocketRouterListener mListener) {
		this.mListener = mListener;
	}

	/**
	 * Callbacks from messageReceived, exceptionCaught and sessionClosed come on MINA's I/O
	 * threads, not the caller's.
	 */
	public interface OnSocketRouterListener {
		public void OnMessageReceived(SocketMessage msg);
		public void OnSocketError(SocketMessage error);
	}
}
