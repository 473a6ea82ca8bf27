/*
 * Stores the auto-play choice in preferences under one key, and reads the proxy of the active
 * mobile connection from the framework. NetworkManager uses getProxy to decide whether to connect
 * through a proxy.
 */
package cn.symetix.gallavia.http.netconfig;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import com.garretra.kshare.utils.NetWorkUtil;
import com.garretra.kshare.utils.PreferencesUtils;

import org.apache.http.HttpHost;

/**
 * 网络使用设置: when room video plays by itself, and the proxy of the mobile access point.
 */
public class NetUseConfigSetting {

	/**
	 * The key is stored as written; changing its spelling would lose saved choices and fall back
	 * to the default.
	 */
	private static final String PREF_PLAY_VEDIO_TYPE = "play_vedio_type";

	/** 仅在Wi-Fi下自动播放视频 (1 总是播放, 2 从不播放) */
	private static final int PLAY_VEDIO_ONLY_WIFI = 0;

	/**
	 * The saved choice: 0 only on Wi-Fi (the default), 1 always, 2 never.
	 */
	public static int getPlayVedioType(Context context) {
		return PreferencesUtils.loadPrefInt(context, PREF_PLAY_VEDIO_TYPE, PLAY_VEDIO_ONLY_WIFI);
	}

	public static void setPlayVedioType(Context context, int type) {
		PreferencesUtils.savePrefInt(context, PREF_PLAY_VEDIO_TYPE, type);
	}

	/**
	 * The proxy set on the current mobile access point (as a wap APN has), or null on Wi-Fi, with
	 * no network or when the access point names none.
	 */
	@SuppressWarnings("deprecation")
	public static HttpHost getProxy(Context context) {
		NetworkInfo info = NetWorkUtil.getNetworkInfo(context);
		// A Wi-Fi connection or no connection at all gives no proxy, so requests go direct.
		if (info == null || info.getType() != ConnectivityManager.TYPE_MOBILE) {
			return null;
		}
		// These deprecated framework calls return the default proxy's host and port.
		String host = android.net.Proxy.getHost(context);
		int port = android.net.Proxy.getPort(context);
		// An empty host or a port of zero or less counts as no proxy.
		if (TextUtils.isEmpty(host) || port <= 0) {
			return null;
		}
		return new HttpHost(host, port);
	}
}
