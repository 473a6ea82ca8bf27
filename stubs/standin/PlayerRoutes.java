// Stand-in for the app server's routes behind the player (a work's audio, lyric and singer picture
// are SongRoutes' song files, by the work's song id): one work (weibo_show), its song's details,
// the listen count, favourites, the work's comments and new comments, and gifts on a work: the
// gift list, the signed-in user's coins ("balance" on the user in the store) and a gift bought
// with them (refused with errno 621 when the coins are too few). Gifts sent are kept in the
// store's "gifts_sent"; a work's super fans are their senders, by the coins they gave it, and so is
// a room's spend top and a user's givers. A gift bought in a room ("rid"), and a room's shout (a
// seeded "hanhua" gift with its text), go to the room's socket as a "gift" line. A user's gifts
// received: the newest first and by kind with their count (of one work, by its fcid, when asked).
package standin;

import com.garretra.kshare.API.UrlKey;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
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
				JSONObject song = SongRoutes.song(store, req.param("id"));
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
				JSONObject item = workOrComment(store, totid);
				JSONObject repliedTo = Store.find(store.works, "tid", totid) == null ? item : null;
				if (content.length() == 0) {
					throw new ApiServer.ApiError(400, "信息不能为空");
				}
				JSONObject comment = new JSONObject();
				comment.put("id", store.newId(""));
				comment.put("tid", item.optString("tid"));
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
				JSONObject gift = gift(store, req.param("gid"));
				if (!gift.has("name") || store.user(req.param("touid")) == null) {
					throw new ApiError404(req.param("gid"));
				}
				return buy(server, req, gift, req.param("touid"), gift.optString("name"));
			}
		});

		// a shout in a room (SendGiftMessageFragment): a "hanhua" gift bought, its text to the room
		server.route(UrlKey.LIVE_SHOUT, new ApiServer.Route() {
			@Override
			public Object answer(ApiServer.Req req) throws Exception {
				JSONObject gift = gift(store, req.param("gid"));
				if (!gift.has("name") || req.param("rid", "").length() == 0) {
					throw new ApiError404(req.param("gid"));
				}
				return buy(server, req, gift, "0", req.param("msg", ""));
			}
		});

		// a work's super fans: who sent gifts to it (gifts_sent by fcid), the most coins first
		server.route(UrlKey.LIVE_GIFTTOPSBYFCID, new ApiServer.Route() {
			@Override
			public Object answer(ApiServer.Req req) throws Exception {
				return tops(store, "fcid", req.param("fcid"));
			}
		});

		// a room's spend top: who sent gifts in it (gifts_sent by rid), in the same form
		server.route(UrlKey.LIVE_ROOMGIFT, new ApiServer.Route() {
			@Override
			public Object answer(ApiServer.Req req) throws Exception {
				return tops(store, "rid", req.param("rid"));
			}
		});

		// a user's gifts (GiftActivity): received ones newest first with their senders, who gave
		// the most, and each kind received with its count
		server.route(UrlKey.LIVE_RECENTGIFT, new ApiServer.Route() {
			@Override
			public Object answer(ApiServer.Req req) throws Exception {
				JSONArray items = new JSONArray();
				for (JSONObject sent : received(store, req.param("uid"), req.param("fcid"))) {
					JSONObject from = store.user(sent.optString("uid"));
					JSONObject gift = new JSONObject(gift(store, sent.optString("gid")).toString()).put("uid", sent.optString("uid"));
					gift.put("nickname", from == null ? "" : from.optString("nickname")).put("face", from == null ? "" : from.optString("face"));
					items.put(gift.put("recvtime", sent.optLong("time")));
				}
				return new JSONObject().put("items", items);
			}
		});
		server.route(UrlKey.LIVE_GETGIFTBYUSER, new ApiServer.Route() {
			@Override
			public Object answer(ApiServer.Req req) throws Exception {
				return tops(store, "touid", req.param("uid"));
			}
		});
		server.route(UrlKey.LIVE_GETMYGIFTGROUP, new ApiServer.Route() {
			@Override
			public Object answer(ApiServer.Req req) throws Exception {
				List<JSONObject> kinds = new ArrayList<JSONObject>();
				for (JSONObject sent : received(store, req.param("uid"), req.param("fcid"))) {
					JSONObject kind = Store.find(kinds, "gid", sent.optString("gid"));
					if (kind == null) {
						kinds.add(kind = new JSONObject(gift(store, sent.optString("gid")).toString()).put("giftcount", 0));
					}
					kind.put("giftcount", kind.optInt("giftcount") + 1);
				}
				return new JSONObject().put("items", new JSONArray(kinds));
			}
		});
	}

	/**
	 * The gift paid with the signed-in user's coins (621 when too few) and kept in "gifts_sent";
	 * with a room ("rid") the room hears of it on its socket, the sender too: a "gift" line
	 * (GiftMessage) with the text. The balance left.
	 */
	static JSONObject buy(ApiServer server, ApiServer.Req req, JSONObject gift, String touid, String text) throws Exception {
		Store store = server.store;
		JSONObject me = store.user(req.signedIn());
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
		sent.put("touid", touid);
		sent.put("fcid", req.param("fcid", ""));
		sent.put("rid", req.param("rid", ""));
		sent.put("price", price);
		sent.put("time", System.currentTimeMillis() / 1000);
		synchronized (store.settings) {
			store.settingsArray("gifts_sent").put(sent);
		}
		if (sent.optString("rid").length() > 0) {
			JSONObject line = new JSONObject().put("type", "gift").put("flag", "broadcast").put("rid", sent.get("rid"));
			line.put("uid", sent.get("uid")).put("touid", touid).put("gid", sent.get("gid")).put("from", store.userJson(sent.getString("uid")));
			line.put("giftname", gift.optString("name")).put("subtype", gift.optString("type")).put("text", text).put("content", price);
			if (store.user(touid) != null) {
				line.put("to", store.userJson(touid));
			}
			server.socket.toRoom(sent.getString("rid"), null, line);
		}
		return new JSONObject().put("balance", me.optInt("balance"));
	}

	/** The gifts kept that the user received (for work fcid only, when given), newest first. */
	static List<JSONObject> received(Store store, String uid, String fcid) throws JSONException {
		List<JSONObject> out = new ArrayList<JSONObject>();
		JSONArray sent = store.settingsArray("gifts_sent");
		for (int i = 0; i < sent.length(); i++) {
			if (sent.optJSONObject(i).optString("touid").equals(uid)
					&& (fcid == null || fcid.equals(sent.optJSONObject(i).optString("fcid")))) {
				out.add(0, sent.optJSONObject(i));
			}
		}
		return out;
	}

	/** The seed's gift (or the rooms' shout gift, "hanhua") of that id, or one with no name. */
	static JSONObject gift(Store store, String gid) throws Exception {
		for (String list : new String[] {"gifts", "hanhua"}) {
			JSONArray gifts = store.settingsArray(list);
			for (int i = 0; i < gifts.length(); i++) {
				if (gifts.optJSONObject(i).optString("gid").equals(gid)) {
					return gifts.optJSONObject(i);
				}
			}
		}
		return new JSONObject().put("gid", gid);
	}

	/** The senders of the gifts kept with that key's value, the most coins first. */
	static JSONObject tops(Store store, String key, String value) throws Exception {
		List<JSONObject> fans = new ArrayList<JSONObject>();
		JSONArray sent = store.settingsArray("gifts_sent");
		for (int i = 0; i < sent.length(); i++) {
			JSONObject gift = sent.optJSONObject(i);
			JSONObject user = store.user(gift.optString("uid"));
			if (user == null || !gift.optString(key).equals(value)) {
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

	/** The work of that tid, else the comment of that id; errno 404 when there is neither. */
	static JSONObject workOrComment(Store store, String tid) throws ApiError404 {
		JSONObject work = Store.find(store.works, "tid", tid);
		JSONObject found = work != null ? work : Store.find(store.comments, "id", tid);
		if (found == null) {
			throw new ApiError404(tid);
		}
		return found;
	}

	/** Nothing of that id: errno 404. */
	static class ApiError404 extends ApiServer.ApiError {
		private static final long serialVersionUID = 1L;

		ApiError404(String id) {
			super(404, "没有找到: " + id);
		}
	}
}
