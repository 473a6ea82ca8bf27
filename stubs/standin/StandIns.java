// Starts and stops the stand-ins for the servers the app talks to: the API, picture, audio and
// lyric servers (ApiServer, 127.0.0.1:80, and with TLS on 443 for the https URLs) and the live
// hall and room socket server (SocketServer, 127.0.0.1:9100), over one store seeded from
// stubs/standin/seed.json. Their threads are daemons.
// The JVM finds them by the host names in stubs/standin/hosts (-Djdk.net.hosts.file=...).
// One pair runs per JVM: a second start, from any class loader, finds it running.
package standin;

import java.util.ArrayList;
import java.util.List;

public class StandIns {

	public static final String HOST = "127.0.0.1";
	public static final int API_PORT = 80;
	public static final int SOCKET_PORT = 9100;
	/** The https URLs' port (TLS, ApiServer.startTls). */
	public static final int TLS_PORT = 443;
	/** Holds the running pair's stop action (a JDK type, so any class loader can use it). */
	private static final String RUNNING = "standin.stop";

	private static ApiServer sApi;
	private static SocketServer sSocket;

	public static synchronized void start() {
		if (isRunning()) {
			return;
		}
		final Store store;
		try {
			store = Store.load();
		} catch (Exception e) {
			throw new IllegalStateException("stand-ins: cannot read " + Store.SEED_FILE, e);
		}
		final SocketServer socket = new SocketServer(store);
		final ApiServer api = new ApiServer(store, socket);
		final Exception[] failed = new Exception[1];
		// started from a daemon thread, so the HTTP server's dispatcher is a daemon too
		Thread starter = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					socket.start(HOST, SOCKET_PORT);
					api.start(HOST, API_PORT);
					api.startTls(HOST, TLS_PORT);
				} catch (Exception e) {
					api.stop();
					socket.stop();
					failed[0] = e;
				}
			}
		});
		starter.setDaemon(true);
		starter.start();
		try {
			starter.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		if (failed[0] != null) {
			throw new IllegalStateException("stand-ins: cannot listen on " + HOST, failed[0]);
		}
		sApi = api;
		sSocket = socket;
		System.getProperties().put(RUNNING, new Runnable() {
			@Override
			public void run() {
				api.stop();
				socket.stop();
			}
		});
	}

	public static synchronized void stop() {
		Object stop = System.getProperties().remove(RUNNING);
		if (stop instanceof Runnable) {
			((Runnable) stop).run();
		}
		sApi = null;
		sSocket = null;
	}

	public static boolean isRunning() {
		return System.getProperties().get(RUNNING) != null;
	}

	/** The API requests served so far ("METHOD host/path -> route status"), oldest first. */
	public static List<String> apiLog() {
		return sApi == null ? new ArrayList<String>() : new ArrayList<String>(sApi.log);
	}

	/** The socket commands received so far ("uid cmd room"), oldest first. */
	public static List<String> socketLog() {
		return sSocket == null ? new ArrayList<String>() : new ArrayList<String>(sSocket.log);
	}
}
