// Stand-in for the app server's share routes: a work passed on to the sender's own feed (a new
// work of type "forward" that plays the original's recording, listed with the sender's works by
// ZoneRoutes), optionally with a comment on the original too ("both"), and the share log that the
// share sheet and the platforms' callbacks send (kept in Store.logs as type "share"), and the hot
// topics (seed.json "programs") that a post can name, and the feed where the forwards show.
package standin;

import com.garretra.kshare.API.UrlKey;

import org.json.JSONObject;

public class ShareRoutes {

	static void register(final ApiServer server) {
		final Store store = server.store;

		server.route(UrlKey.WEIBO_NEW_FORWARD, new ApiServer.Route() {
			@Override
			public Object answer(ApiServer.Req req) throws Exception {
				return new JSONObject().put("tid", forward(store, req, false));
			}
		});

		server.route(UrlKey.WEIBO_NEW_COMMENT_FORWARD, new ApiServer.Route() {
			@Override
			public Object answer(ApiServer.Req req) throws Exception {
				return new JSONObject().put("tid", forward(store, req, true));
			}
		});

		// {"total", "page", "page_count", "items": [work...]}: the feed (动态) of the signed-in user,
		// the works and forwards of the user and of those the user follows, newest first
		server.route(UrlKey.USER_MYFRIEND_TOPICS, new ApiServer.Route() {
			@Override
			public Object answer(ApiServer.Req req) throws Exception {
				JSONObject me = store.user(req.signedIn());
				java.util.List<JSONObject> items = new java.util.ArrayList<JSONObject>();
				synchronized (store.works) {
					for (JSONObject work : store.works) {
						JSONObject owner = store.user(work.optString("uid"));
						if (owner != null && (owner == me || ZoneRoutes.follows(me, owner))) {
							items.add(0, WorkRoutes.workJson(store, work));
						}
					}
				}
				return Store.page(items, req.intParam("page", 1), req.intParam("limit", 20));
			}
		});

		// {"titles": [{"aid", "title", "btime", "etime"}]}: the hot topics (activities) of the seed
		server.route(UrlKey.COMMON_STIR_THUMB, new ApiServer.Route() {
			@Override
			public Object answer(ApiServer.Req req) throws Exception {
				return new JSONObject().put("titles", store.settingsArray("programs"));
			}
		});

		// {"id"}: one share of a work ("tid") or a room ("rid") to a platform ("share_type")
		server.route(UrlKey.LOG_SHARELOG, new ApiServer.Route() {
			@Override
			public Object answer(ApiServer.Req req) throws Exception {
				if (req.param("share_type", "").length() == 0) {
					throw new ApiServer.ApiError(10, "内容输入为空");
				}
				JSONObject log = new JSONObject();
				log.put("id", store.newId("log"));
				log.put("type", "share");
				log.put("share_type", req.param("share_type"));
				log.put("uid", req.param("uid", ""));
				log.put("tid", req.param("tid", ""));
				log.put("rid", req.param("rid", ""));
				synchronized (store.logs) {
					store.logs.add(log);
				}
				return new JSONObject().put("id", log.get("id"));
			}
		});
	}

	/** The signed-in user's forward of work "totid" with text "content"; its tid. */
	private static String forward(Store store, ApiServer.Req req, boolean comment) throws Exception {
		String uid = req.signedIn();
		String totid = req.param("totid", "");
		String content = req.param("content", "").trim();
		JSONObject work = Store.find(store.works, "tid", totid);
		if (work == null) {
			throw new ApiServer.ApiError(404, "没有找到: " + totid);
		}
		if (content.length() == 0) {
			throw new ApiServer.ApiError(400, "信息不能为空");
		}
		String now = String.valueOf(System.currentTimeMillis() / 1000);
		JSONObject forward = new JSONObject();
		forward.put("tid", store.newId(""));
		forward.put("uid", uid);
		forward.put("song", work.optString("song"));
		forward.put("fcid", work.optString("fcid", totid));
		forward.put("type", "forward");
		forward.put("content", content);
		forward.put("media", work.optString("media", "a"));
		forward.put("addtime", now);
		forward.put("forwardof", totid);
		synchronized (store.works) {
			store.works.add(forward);
		}
		if (comment) {
			JSONObject reply = new JSONObject();
			reply.put("id", store.newId(""));
			reply.put("tid", totid);
			reply.put("uid", uid);
			reply.put("content", content);
			reply.put("addtime", now);
			synchronized (store.comments) {
				store.comments.add(reply);
			}
		}
		return forward.getString("tid");
	}
}
