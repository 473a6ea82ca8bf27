// Stand-in for the app server's routes that KShareApplication.initData, WelcomeActivity and the
// first tab send at the start: the address config (url_config), the third-party texts, the
// machine settings, the room properties, the start pictures, the latest version, the log upload
// and the activation event. The answers come from the store's settings; a client that sends the
// tag it already holds gets the tag alone (nothing new).
package standin;

import com.garretra.kshare.API.UrlKey;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class StartRoutes {

	static void register(final ApiServer server) {
		final Store store = server.store;

		// {"tag", "urls": {name: address}}: where each route served here is found
		server.route(UrlKey.COMMON_CONFIG, new ApiServer.Route() {
			@Override
			public Object answer(ApiServer.Req req) throws Exception {
				String tag = store.settings.optString("config_tag");
				JSONObject out = new JSONObject().put("tag", tag);
				if (!tag.equals(req.param("tag"))) {
					JSONObject urls = new JSONObject();
					for (String name : UrlKey.defaultUrls.keySet()) {
						if (server.serves(name)) {
							urls.put(name, ApiServer.urlOf(name));
						}
					}
					out.put("urls", urls);
				}
				return out;
			}
		});

		// {"tag", platform: {info type: {"msg", "url", "imgurl"}}}
		server.route(UrlKey.COMMON_THIRD, new ApiServer.Route() {
			@Override
			public Object answer(ApiServer.Req req) throws Exception {
				JSONObject third = store.settings.optJSONObject("third");
				String tag = third.optString("tag");
				return tag.equals(req.param("tag")) ? new JSONObject().put("tag", tag) : copy(third);
			}
		});

		// {"tag", "items": [{"items": [start picture...]}]}, the form StartPicList reads
		server.route(UrlKey.COMMON_FLASHSCREEN, new ApiServer.Route() {
			@Override
			public Object answer(ApiServer.Req req) throws Exception {
				String tag = store.settings.optString("start_pic_tag");
				JSONObject out = new JSONObject().put("tag", tag);
				if (!tag.equals(req.param("tag"))) {
					synchronized (store.startPics) {
						JSONObject group = new JSONObject().put("items", ApiServer.array(store.startPics));
						out.put("items", new JSONArray().put(group));
					}
				}
				return out;
			}
		});

		// {name: value}
		server.route(UrlKey.COMMON_ANDROID, new ApiServer.Route() {
			@Override
			public Object answer(ApiServer.Req req) throws Exception {
				return copy(store.settings.optJSONObject("machine"));
			}
		});

		// {"talk_interval": [...], "flower_interval": [...], "level_restrict": [...]}
		server.route(UrlKey.COMMON_PROPERTY, new ApiServer.Route() {
			@Override
			public Object answer(ApiServer.Req req) throws Exception {
				return copy(store.settings.optJSONObject("property"));
			}
		});

		// {"version", "versioncode", "changelog", "url"}: the latest version for the platform
		server.route(UrlKey.COMMON_VERSION_UPDATE, new ApiServer.Route() {
			@Override
			public Object answer(ApiServer.Req req) throws Exception {
				JSONObject version = store.settings.optJSONObject("version");
				if (!version.optString("platform").equals(req.param("platform"))) {
					throw new ApiServer.ApiError(17, "没有这个平台的版本");
				}
				JSONObject out = copy(version);
				out.remove("platform");
				return out;
			}
		});

		// send_log / crash_log / event_send: the log, or the event's "name", "event" and
		// "description", is kept
		server.route(UrlKey.UPLOAD_LOG, new ApiServer.Route() {
			@Override
			public Object answer(ApiServer.Req req) throws Exception {
				if (req.param("log", "").length() == 0 && req.param("event", "").length() == 0) {
					throw new ApiServer.ApiError(10, "内容输入为空");
				}
				JSONObject log = new JSONObject();
				log.put("id", store.newId("log"));
				log.put("type", req.param("type", ""));
				log.put("log", req.param("log"));
				log.put("uid", req.uid());
				for (String key : new String[] {"name", "event", "description"}) {
					log.put(key, req.param(key));
				}
				synchronized (store.logs) {
					store.logs.add(log);
				}
				return new JSONObject().put("id", log.get("id"));
			}
		});

		// the activation event: the device's parameters are kept
		server.route(UrlKey.LOG_ACTIVELOG, new ApiServer.Route() {
			@Override
			public Object answer(ApiServer.Req req) throws Exception {
				JSONObject event = new JSONObject();
				event.put("id", store.newId("event"));
				event.put("event", "activate");
				event.put("device_id", req.param("device_id", "0"));
				event.put("market", req.param("base_market", ""));
				synchronized (store.logs) {
					store.logs.add(event);
				}
				return new JSONObject().put("id", event.get("id"));
			}
		});
	}

	static JSONObject copy(JSONObject o) throws Exception {
		JSONObject out = new JSONObject();
		for (Iterator<?> keys = o.keys(); keys.hasNext();) {
			String key = (String) keys.next();
			out.put(key, o.get(key));
		}
		return out;
	}
}
