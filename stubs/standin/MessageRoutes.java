// Stand-in for the app server's message routes: the hall's offline private messages (those that the
// socket stand-in kept for a user away from the hall, and the seed's), the works of the signed-in
// user that others commented on, the works that mention the user ("@nickname"), and the user's
// friends (the users the user follows who follow back), and the counts of those comments and
// mentions not yet read (listed). Lists come from the store, newest first.
package standin;

import com.garretra.kshare.API.UrlKey;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageRoutes {

	static void register(final ApiServer server) {
		final Store store = server.store;

		// {"tag", "items": [message...]}: the private messages to the caller after the "tag" it
		// sent (the id of the last one it got), each in the socket's stalk form
		server.route(UrlKey.HALL_OFFLINEMSG, new ApiServer.Route() {
			@Override
			public Object answer(ApiServer.Req req) throws Exception {
				String uid = req.signedIn();
				long after = number(req.param("tag", "0"));
				long last = after;
				JSONArray items = new JSONArray();
				synchronized (store.messages) {
					for (JSONObject message : store.messages) {
						long id = number(message.optString("id"));
						if (!uid.equals(message.optString("touid")) || id <= after) {
							continue;
						}
						JSONObject item = new JSONObject(message.toString());
						if (!item.has("from")) {
							item.put("from", store.userJson(item.optString("uid")));
							item.put("to", store.userJson(uid));
							item.put("src", "HALL");
						}
						items.put(item);
						last = Math.max(last, id);
					}
				}
				return new JSONObject().put("tag", String.valueOf(last)).put("items", items);
			}
		});

		// the comments that others wrote on the caller's works, newest first, each a work form
		// whose tid is the comment's and whose "totid" is the work's; the first page counts as read
		server.route(UrlKey.USER_COMMENTME_TOPICS, new ApiServer.Route() {
			@Override
			public Object answer(ApiServer.Req req) throws Exception {
				List<JSONObject> items = replies(store, req.signedIn());
				return read(store, req, "read_reply", items);
			}
		});

		// the works and comments whose text names the caller ("@nickname"), newest first
		server.route(UrlKey.USER_ATME_TOPICS, new ApiServer.Route() {
			@Override
			public Object answer(ApiServer.Req req) throws Exception {
				List<JSONObject> items = mentions(store, req.signedIn());
				return read(store, req, "read_at", items);
			}
		});

		// the caller's unread counts: {"reply": comments on my works, "at": mentions of me} not yet
		// listed on the first page of their list
		server.route(UrlKey.NOTIFY_NOTIFY2, new ApiServer.Route() {
			@Override
			public Object answer(ApiServer.Req req) throws Exception {
				String uid = req.signedIn();
				return new JSONObject().put("reply", unread(store, uid, "read_reply", replies(store, uid)))
						.put("at", unread(store, uid, "read_at", mentions(store, uid)));
			}
		});

		// {"total", "page", "page_count", "items": [user...]}: whom the caller follows and who
		// follow back
		server.route(UrlKey.USER_USER_FRIENDS, new ApiServer.Route() {
			@Override
			public Object answer(ApiServer.Req req) throws Exception {
				String uid = req.signedIn();
				JSONArray follows = store.user(uid).optJSONArray("follows");
				List<JSONObject> items = new ArrayList<JSONObject>();
				for (int i = 0; follows != null && i < follows.length(); i++) {
					JSONObject other = store.user(follows.optString(i));
					JSONArray back = other == null ? null : other.optJSONArray("follows");
					if (back != null && back.toString().contains("\"" + uid + "\"")) {
						items.add(store.userJson(follows.optString(i)));
					}
				}
				return Store.page(items, req.intParam("page", 1), req.intParam("limit", 20));
			}
		});
	}

	private static List<JSONObject> replies(Store store, String uid) throws JSONException {
		List<JSONObject> items = new ArrayList<JSONObject>();
		synchronized (store.comments) {
			for (JSONObject comment : store.comments) {
				JSONObject work = Store.find(store.works, "tid", comment.optString("tid"));
				if (work != null && uid.equals(work.optString("uid")) && !uid.equals(comment.optString("uid"))) {
					items.add(0, commentJson(store, comment, work));
				}
			}
		}
		return items;
	}

	private static List<JSONObject> mentions(Store store, String uid) throws JSONException {
		String at = "@" + store.user(uid).optString("nickname");
		List<JSONObject> items = new ArrayList<JSONObject>();
		synchronized (store.works) {
			for (JSONObject work : store.works) {
				if (work.optString("content").contains(at)) {
					items.add(0, WorkRoutes.workJson(store, work).put("addtime", seconds(work.optString("addtime"))));
				}
			}
		}
		synchronized (store.comments) {
			for (JSONObject comment : store.comments) {
				JSONObject work = Store.find(store.works, "tid", comment.optString("tid"));
				if (work != null && comment.optString("content").contains(at)) {
					items.add(0, commentJson(store, comment, work));
				}
			}
		}
		return items;
	}

	/** The asked page of the items; the first page marks all of them read (their tids in the user's "key"). */
	private static JSONObject read(Store store, ApiServer.Req req, String key, List<JSONObject> items)
			throws Exception {
		int page = req.intParam("page", 1);
		if (page <= 1) {
			JSONArray read = new JSONArray();
			for (JSONObject item : items) {
				read.put(item.optString("tid"));
			}
			store.user(req.signedIn()).put(key, read);
		}
		return Store.page(items, page, req.intParam("limit", 20));
	}

	private static int unread(Store store, String uid, String key, List<JSONObject> items) {
		JSONArray read = store.user(uid).optJSONArray(key);
		int count = 0;
		for (JSONObject item : items) {
			if (read == null || !read.toString().contains("\"" + item.optString("tid") + "\"")) {
				count++;
			}
		}
		return count;
	}

	/** A comment in the work form, with the work it answers as "replyto"; times in seconds. */
	private static JSONObject commentJson(Store store, JSONObject comment, JSONObject work) throws JSONException {
		JSONObject item = store.userJson(comment.optString("uid"));
		item.put("tid", comment.optString("id"));
		item.put("totid", work.optString("tid"));
		item.put("type", "reply");
		item.put("content", comment.optString("content"));
		item.put("addtime", seconds(comment.optString("addtime")));
		item.put("replyto", WorkRoutes.workJson(store, work).put("addtime", seconds(work.optString("addtime"))));
		return item;
	}

	/** A store time ("yyyy-MM-dd HH:mm:ss", or seconds already) as the seconds the app reads. */
	private static String seconds(String time) {
		try {
			return String.valueOf(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(time).getTime() / 1000);
		} catch (ParseException e) {
			return time;
		}
	}

	private static long number(String text) {
		try {
			return Long.parseLong(text);
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
