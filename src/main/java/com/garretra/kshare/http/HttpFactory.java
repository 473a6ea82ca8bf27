/*
 * Configures one Apache DefaultHttpClient per call. Protocol, charset, user agent, timeouts and
 * buffer size go into a BasicHttpParams, and the access point's proxy is added when there is one.
 * The params are then bound to a new pooling connection manager. Each call returns a new client
 * whose connection manager the caller must shut down, as post in SnsService does.
 */
package com.garretra.kshare.http;

import android.content.Context;
import android.os.Build;

import cn.symetix.gallavia.http.netconfig.NetUseConfigSetting;

import com.garretra.kshare.KShareApplication;
import com.garretra.kshare.utils.ULog;

import org.apache.http.HttpHost;
import org.apache.http.HttpVersion;
import org.apache.http.conn.params.ConnManagerPNames;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;

/**
 * Makes the HTTP client of one KHttpRequest: UTF-8, connect and read timeouts, the app's user
 * agent, redirects followed, and the proxy of the current mobile access point when it names one
 * (NetUseConfigSetting.getProxy); on Wi-Fi or a direct access point there is no proxy.
 */
public class HttpFactory {

	private static final String TAG = "HttpFactory";

	/** 连接超时 */
	public static final int CONNECTION_TIMEOUT = 20 * 1000;
	/** 读取超时 */
	public static final int SO_TIMEOUT = 30 * 1000;
	/** Wait for a free pooled connection. */
	public static final long CONNECTION_POOL_TIMEOUT = 10 * 1000;
	public static final int SOCKET_BUFFER_SIZE = 8 * 1024;

	public static DefaultHttpClient createHttpClient() {
		HttpParams params = new BasicHttpParams();
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);
		// No "Expect: 100-continue" handshake, so a request body is sent without first waiting for
		// the server's go-ahead.
		HttpProtocolParams.setUseExpectContinue(params, false);
		HttpProtocolParams.setUserAgent(params, getUserAgent());
		HttpConnectionParams.setConnectionTimeout(params, CONNECTION_TIMEOUT);
		HttpConnectionParams.setSoTimeout(params, SO_TIMEOUT);
		HttpConnectionParams.setSocketBufferSize(params, SOCKET_BUFFER_SIZE);
		// Pooled connections are checked before reuse, so a connection the server has already
		// closed is not handed to a request.
		HttpConnectionParams.setStaleCheckingEnabled(params, true);
		params.setLongParameter(ConnManagerPNames.TIMEOUT, CONNECTION_POOL_TIMEOUT);

		// Without an application context, no proxy lookup is made and the client connects
		// directly.
		Context context = KShareApplication.getInstance();
		if (context != null) {
			HttpHost proxy = NetUseConfigSetting.getProxy(context);
			if (proxy != null) {
				ULog.d(TAG, "proxy: " + proxy);
				params.setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
			}
		}

		// A pooling manager, so a request object may run its redirects and retries on one client
		// from the executor's thread while another thread cancels it.
		return new DefaultHttpClient(new PoolingClientConnectionManager(), params);
	}

	/**
	 * e.g. "gonghui/4.1.0 (Linux; Android 4.4.2; MI 3)"; the version is the app's versionName.
	 */
	public static String getUserAgent() {
		// Stays empty while the application instance is not available, which gives a user agent
		// with nothing between the slash and the space.
		String version = "";
		if (KShareApplication.getInstance() != null) {
			version = KShareApplication.getPackInfo();
		}
		return "gonghui/" + version + " (Linux; Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ")";
	}
}
