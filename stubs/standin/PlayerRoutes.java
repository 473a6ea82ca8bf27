// Stand-in for the app server's routes behind the player (a work's audio, lyric and singer picture
// are SongRoutes' song files, by the work's song id): one work (weibo_show), its song's details,
// the listen count, favourites, the work's comments and new comments, and gifts on a work: the
// gift list, the signed-in user's coins ("balance" on the user in the store) and a gift bought
// with them (refused with errno 621 when the coins are too few). Gifts sent are kept in the
// store's "gifts_sent"; a work's super fans are their senders, by the coins they gave it.
package standin;

import com.garretra.kshare.API.UrlKey;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class PlayerRoutes {

	static void register(final ApiServer server) {
		final Store store = server.store;

		// one work in the lists' form; a work that is gone answers fcid "-1" (deleted)
		server.route(UrlKey.WEIBO_SHOW, new ApiServer.Route() {
			@Override
			public Object answer(ApiServer.Req req) throws Exception {
				JSONObject work = Store.find(store.works, "tid", req.param("tid"));
				if (work == null) {
					return new JSONObject().put("tid", req.param("tid", "")).put("fcid", "-1");
				}
				return WorkRoutes.workJson(store, work);
			}
		});

		// a song's details (the player's "I want to sing" button), in SongRoutes' form
		server.route(UrlKey.COMMON_BANZOU_DETAIL, new ApiServer.Route() {
			@Override
			public Object answer(ApiServer.Req req) throws Exception {
				JSONObject song = Store.find(store.songs, "id", req.param("id"));
				if (song == null) {
					throw new ApiError404(req.param("id"));
				}
				return SongRoutes.songJson(song);
			}
		});

		// the player's listened time: one more listen of the work
		server.route(UrlKey.COMMON_LISTEN_END, new ApiServer.Route() {
			@Override
			public Object answer(ApiServer.Req req) throws Exception {
				JSONObject work = Store.find(store.works, "tid", req.param("fcid"));
				if (work == null) {
					throw new ApiError404(req.param("fcid"));
				}
				synchronized (store.works) {
					work.put("listens", work.optInt("listens", 0) + 1);
				}
				return new JSONObject().put("listens", work.optInt("listens"));
			}
		});

		// the signed-in user's favourite works (read back by user_myfavorite_topics_short)
		ApiServer.Route favorite = new ApiServer.Route() {
			@Override
			public Object answer(ApiServer.Req req) throws Exception {
				JSONObject me = store.user(req.signedIn());
				String tid = req.param("tid", "");
				if (Store.find(store.works, "tid", tid) == null) {
					throw new ApiError404(tid);
				}
				boolean add = "favorite".equals(req.param("cmd"));
				synchronized (store.users) {
					JSONArray old = me.optJSONArray("favorites");
					JSONArray now = new JSONArray();
					for (int i = 0; old != null && i < old.length(); i++) {
						if (!tid.equals(old.optString(i))) {
							now.put(old.optString(i));
						}
					}
					if (add) {
						now.put(tid);
					}
					me.put("favorites", now);
				}
				return new JSONObject().put("tid", tid);
			}
		};
		server.route(UrlKey.WEIBO_FAVORITE, favorite);
		server.route(UrlKey.WEIBO_UNFAVORITE, favorite);

		// a work's comments, newest first, each a work form with the comment's id as its tid
		server.route(UrlKey.WEIBO_TOPIC_COMMENTS, new ApiServer.Route() {
			@Override
			public Object answer(ApiServer.Req req) throws Exception {
				String tid = req.param("tid", "");
				List<JSONObject> items = new ArrayList<JSONObject>();
				synchronized (store.comments) {
					for (JSONObject comment : store.comments) {
						if (tid.equals(comment.optString("tid"))) {
							JSONObject item = store.userJson(comment.optString("uid"));
							item.put("tid", comment.optString("id"));
							item.put("totid", tid);
							item.put("type", "reply");
							item.put("content", comment.optString("content"));
							item.put("addtime", seconds(comment.optString("addtime")));
							items.add(0, item);
						}
					}
				}
				return Store.page(items, req.intParam("page", 1), req.intParam("limit", 20));
			}
		});

		// a new comment on a work, or a reply to one of its comments (kept on that comment's work)
		server.route(UrlKey.WEIBO_NEW_COMMENT, new ApiServer.Route() {
			@Override
			public Object answer(ApiServer.Req req) throws Exception {
				String uid = req.signedIn();
				String totid = req.param("totid", "");
				String content = req.param("content", "").trim();
				JSONObject work = Store.find(store.works, "tid", totid);
				JSONObject repliedTo = work == null ? Store.find(store.comments, "id", totid) : null;
				if (work == null && repliedTo == null) {
					throw new ApiError404(totid);
				}
				if (content.length() == 0) {
					throw new ApiServer.ApiError(400, "信息不能为空");
				}
				JSONObject comment = new JSONObject();
				comment.put("id", store.newId(""));
				comment.put("tid", work != null ? totid : repliedTo.optString("tid"));
				comment.put("uid", uid);
				if (repliedTo != null) {
					JSONObject to = store.user(repliedTo.optString("uid"));
					content = "回复" + (to == null ? "" : to.optString("nickname")) + ": " + content;
				}
				comment.put("content", content);
				comment.put("addtime", String.valueOf(System.currentTimeMillis() / 1000));
				store.comments.add(comment);
				return new JSONObject().put("tid", comment.optString("id"));
			}
		});

		// the gifts of the seed
		server.route(UrlKey.LIVE_GIFTLIST, new ApiServer.Route() {
			@Override
			public Object answer(ApiServer.Req req) throws Exception {
				return new JSONObject().put("items", store.settingsArray("gifts"));
			}
		});

		server.route(UrlKey.LIVE_GETBALANCE, new ApiServer.Route() {
			@Override
			public Object answer(ApiServer.Req req) throws Exception {
				JSONObject me = store.user(req.signedIn());
				return new JSONObject().put("balance", me.optInt("balance", 0));
			}
		});

		// a gift to a work's singer, paid with the sender's coins
		server.route(UrlKey.LIVE_BUYGIFT, new ApiServer.Route() {
			@Override
			public Object answer(ApiServer.Req req) throws Exception {
				JSONObject me = store.user(req.signedIn());
				JSONObject gift = null;
				JSONArray gifts = store.settings.optJSONArray("gifts");
				for (int i = 0; gifts != null && i < gifts.length(); i++) {
					if (gifts.optJSONObject(i).optString("gid").equals(req.param("gid"))) {
						gift = gifts.optJSONObject(i);
					}
				}
				if (gift == null || store.user(req.param("touid")) == null) {
					throw new ApiError404(req.param("gid"));
				}
				int price = gift.optInt("price", 0);
				synchronized (store.users) {
					int balance = me.optInt("balance", 0);
					if (balance < price) {
						throw new ApiServer.ApiError(621, "余额不足");
					}
					me.put("balance", balance - price);
				}
				JSONObject sent = new JSONObject();
				sent.put("gid", gift.optString("gid"));
				sent.put("uid", me.optString("uid"));
				sent.put("touid", req.param("touid"));
				sent.put("fcid", req.param("fcid", ""));
				sent.put("price", price);
				sent.put("time", System.currentTimeMillis() / 1000);
				synchronized (store.settings) {
					if (store.settings.optJSONArray("gifts_sent") == null) {
						store.settings.put("gifts_sent", new JSONArray());
					}
					store.settings.optJSONArray("gifts_sent").put(sent);
				}
				return new JSONObject().put("balance", me.optInt("balance"));
			}
		});

		// a work's super fans: who sent gifts to it (gifts_sent by fcid), the most coins first
		server.route(UrlKey.LIVE_GIFTTOPSBYFCID, new ApiServer.Route() {
			@Override
			public Object answer(ApiServer.Req req) throws Exception {
				List<JSONObject> fans = new ArrayList<JSONObject>();
				JSONArray sent = store.settings.optJSONArray("gifts_sent");
				for (int i = 0; sent != null && i < sent.length(); i++) {
					JSONObject gift = sent.optJSONObject(i);
					JSONObject user = store.user(gift.optString("uid"));
					if (user == null || !gift.optString("fcid").equals(req.param("fcid"))) {
						continue;
					}
					JSONObject fan = Store.find(fans, "uid", user.optString("uid"));
					if (fan == null) {
						fan = new JSONObject().put("uid", user.optString("uid")).put("nickname", user.optString("nickname"))
								.put("face", user.optString("face")).put("gender", user.optInt("gender"))
								.put("level", user.optInt("level")).put("gid", gift.optString("gid")).put("giftvalue", 0);
						fans.add(fan);
					}
					fan.put("giftvalue", fan.optInt("giftvalue") + gift.optInt("price"));
				}
				Collections.sort(fans, new Comparator<JSONObject>() {
					@Override
					public int compare(JSONObject a, JSONObject b) {
						return b.optInt("giftvalue") - a.optInt("giftvalue");
					}
				});
				return new JSONObject().put("items", new JSONArray(fans));
			}
		});
	}

	/** A seed's "yyyy-MM-dd HH:mm:ss" as the seconds since 1970 that the app reads; seconds stay. */
	static String seconds(String time) {
		if (time.matches("\\d+")) {
			return time;
		}
		try {
			return String.valueOf(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(time).getTime() / 1000);
		} catch (Exception e) {
			return "0";
		}
	}

	/** Nothing of that id: errno 404. */
	static class ApiError404 extends ApiServer.ApiError {
		private static final long serialVersionUID = 1L;

		ApiError404(String id) {
			super(404, "没有找到: " + id);
		}
	}
}
