/*
 * Performs a blocking HTTP GET and returns the whole response body as a string. detectProxy asks
 * NetUseConfigSetting.getProxy for the mobile access point's proxy and turns it into a
 * java.net.Proxy. SendAndWaitResponse opens the connection through that proxy when there is one
 * and directly otherwise. Every failure is logged and returned as null, so callers must treat null
 * as no answer. The call blocks until the timeouts run out, so on Android it must run off the main
 * thread.
 */
package cn.symetix.gallavia.alipay;

import android.content.Context;

import cn.symetix.gallavia.http.netconfig.NetUseConfigSetting;

import com.garretra.kshare.utils.ULog;

import org.apache.http.HttpHost;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;

/**
 * 网络服务管理类: fetches a URL and hands back the response body, going through the mobile access
 * point's proxy when it has one.
 */
public class NetworkManager {

	private static final String TAG = "NetworkManager";
	/**
	 * The connect and read timeouts are separate, and the read timeout applies to each read, so
	 * one call can take longer than 30 s in total.
	 */
	private static final int CONNECT_TIMEOUT = 30 * 1000;
	private static final int READ_TIMEOUT = 30 * 1000;

	private final Context mContext;

	public NetworkManager(Context context) {
		mContext = context;
	}

	/**
	 * The proxy of the current mobile access point, or null.
	 */
	private Proxy detectProxy() {
		HttpHost host = NetUseConfigSetting.getProxy(mContext);
		if (host == null) {
			return null;
		}
		return new Proxy(Proxy.Type.HTTP, new InetSocketAddress(host.getHostName(), host.getPort()));
	}

	/**
	 * Sends a GET to the URL and waits for the answer: the body as UTF-8 text, or null when the
	 * request fails or the server does not answer 200.
	 */
	public String SendAndWaitResponse(String strUrl) {
		HttpURLConnection connection = null;
		try {
			URL url = new URL(strUrl);
			Proxy proxy = detectProxy();
			connection = (HttpURLConnection) (proxy != null ? url.openConnection(proxy) : url.openConnection());
			connection.setConnectTimeout(CONNECT_TIMEOUT);
			connection.setReadTimeout(READ_TIMEOUT);
			connection.setRequestMethod("GET");
			// getResponseCode sends the request and waits for the status line; a redirect or error
			// status ends the call here with null.
			int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				ULog.e(TAG, "response code " + code + " for " + strUrl);
				return null;
			}
			InputStream in = connection.getInputStream();
			try {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				int read;
				// Reads the body in 4 KB chunks until read returns -1, so a body of any length is
				// collected whole in memory.
				while ((read = in.read(buffer)) != -1) {
					out.write(buffer, 0, read);
				}
				// The bytes are decoded as UTF-8 whatever charset the response headers name.
				return new String(out.toByteArray(), "UTF-8");
			} finally {
				// The inner finally closes the stream even when decoding throws; the outer finally
				// disconnects on every path, the early returns included.
				in.close();
			}
		} catch (IOException e) {
			ULog.e(TAG, "request failed: " + strUrl, e);
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
