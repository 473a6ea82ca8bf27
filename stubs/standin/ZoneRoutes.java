// Stand-in for the app server's zone routes: a user's profile with its counts (computed from the
// store's users and works), the user's album and works, the signed-in user's profile edits, face,
// zone picture and album uploads and deletions, and the relation between the signed-in user and
// another (follow, unfollow, live reminders, black list), the lists of a user's fans, follows and
// subscriptions, and reports on a user. A user's follows, subscriptions and blacks are the
// "follows", "subscribes" and "blacks" arrays of the store's user, as in seed.json; uploaded
// pictures are kept in Store.pictures and served back at getface.php?pic=ID (UserRoutes' picture
// route).
package standin;

import com.garretra.kshare.API.UrlKey;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ZoneRoutes {

	static void register(final ApiServer server) {
		final Store store = server.store;

		// the profile of "uid" (or of the signed-in user)
		server.route(UrlKey.USER_INFO, new ApiServer.Route() {
			@Override
			public Object answer(ApiServer.Req req) throws Exception {
				return profile(store, existing(store, req.param("uid", req.uid())));
			}
		});

		// {"items": [{"pid", "image", "simage"}]}: the album of "uid"
		server.route(UrlKey.ALBUM_USER_ALBUM, new ApiServer.Route() {
			@Override
			public Object answer(ApiServer.Req req) throws Exception {
				JSONArray albums = existing(store, req.param("uid", req.uid())).optJSONArray("albums");
				return new JSONObject().put("items", albums == null ? new JSONArray() : albums);
			}
		});

		// a picture ("image") added to the signed-in user's album
		server.route(UrlKey.ALBUM_USER_ADDIMAGE, new ApiServer.Route() {
			@Override
			public Object answer(ApiServer.Req req) throws Exception {
				JSONObject me = store.user(req.signedIn());
				String url = keep(store, req);
				JSONObject album = new JSONObject().put("pid", store.newId("")).put("image", url).put("simage", url);
				synchronized (store.users) {
					if (!me.has("albums")) {
						me.put("albums", new JSONArray());
					}
					me.getJSONArray("albums").put(album);
				}
				return album;
			}
		});

		// the pictures "pids" (comma-separated) taken out of the signed-in user's album
		server.route(UrlKey.ALBUM_USER_DELIMAGE, new ApiServer.Route() {
			@Override
			public Object answer(ApiServer.Req req) throws Exception {
				JSONObject me = store.user(req.signedIn());
				List<String> pids = new ArrayList<String>();
				for (String pid : req.param("pids", "").split(",")) {
					pids.add(pid.trim());
				}
				synchronized (store.users) {
					JSONArray albums = me.optJSONArray("albums");
					JSONArray kept = new JSONArray();
					for (int i = 0; albums != null && i < albums.length(); i++) {
						if (!pids.contains(albums.getJSONObject(i).optString("pid"))) {
							kept.put(albums.getJSONObject(i));
						}
					}
					if (albums == null || kept.length() == albums.length()) {
						throw new ApiServer.ApiError(103, "");
					}
					me.put("albums", kept);
				}
				return new JSONObject().put("pids", req.param("pids"));
			}
		});

		// a new face, or zone picture, for the signed-in user
		server.route(UrlKey.USER_MODIFYFACE, picture(store, "face"));
		server.route(UrlKey.USER_HOMEIMAGE, picture(store, "homeimage"));

		// the signed-in user's profile; a nickname may not be empty, too long or another's
		server.route(UrlKey.USER_MODIFY, new ApiServer.Route() {
			@Override
			public Object answer(ApiServer.Req req) throws Exception {
				String uid = req.signedIn();
				JSONObject me = store.user(uid);
				String nickname = req.param("nickname", "").trim();
				if (nickname.length() == 0) {
					throw new ApiServer.ApiError(10, "");
				}
				if (nickname.length() > 20) {
					throw new ApiServer.ApiError(-13, "");
				}
				JSONObject other = Store.find(store.users, "nickname", nickname);
				if (other != null && other != me) {
					throw new ApiServer.ApiError(-9, "");
				}
				me.put("nickname", nickname);
				for (String key : new String[] { "signature", "birthday", "city" }) {
					if (req.param(key) != null) {
						me.put(key, req.param(key));
					}
				}
				me.put("gender", req.intParam("gender", me.optInt("gender")));
				me.put("single", req.intParam("single", me.optInt("single")));
				return profile(store, me);
			}
		});

		// relations between the signed-in user and "uid"
		ApiServer.Route relation = new RelationRoute(store, null, false, false);
		server.route(UrlKey.USER_RELATIONSHIP, relation);
		server.route(UrlKey.USER_BLACKLISTCHECK, relation);
		server.route(UrlKey.USER_FOLLOWNEW, new RelationRoute(store, "follows", true, false) {
			@Override
			void change(JSONObject me, JSONObject other) throws Exception {
				if (other == me) {
					throw new ApiServer.ApiError(101, "");
				}
				if (follows(me, other)) {
					throw new ApiServer.ApiError(121, "");
				}
				super.change(me, other);
			}
		});
		server.route(UrlKey.USER_FOLLOWDEL, new RelationRoute(store, "follows", false, true));

		// subscribing to a followed user's live reminders, and ending it
		server.route(UrlKey.USER_SUBSCRIBE, new RelationRoute(store, "subscribes", true, true));
		server.route(UrlKey.USER_UNSUBSCRIBE, new RelationRoute(store, "subscribes", false, false));

		// the black list: a blacked user is no longer followed nor subscribed to
		server.route(UrlKey.USER_BLACKLISTADD, new RelationRoute(store, "blacks", true, false) {
			@Override
			void change(JSONObject me, JSONObject other) throws Exception {
				if (other == me) {
					throw new ApiServer.ApiError(101, "");
				}
				super.change(me, other);
				mark(store, me, "follows", other, false);
				mark(store, me, "subscribes", other, false);
			}
		});
		server.route(UrlKey.USER_BLACKLISTDEL, new RelationRoute(store, "blacks", false, false));

		// {"total", "page", "page_count", "items": [user...]}: the fans and follows of "uid", the
		// users it subscribes to, and the signed-in user's black list
		server.route(UrlKey.USER_FANS, new ApiServer.Route() {
			@Override
			public Object answer(ApiServer.Req req) throws Exception {
				JSONObject user = existing(store, req.param("uid", req.uid()));
				List<JSONObject> items = new ArrayList<JSONObject>();
				synchronized (store.users) {
					for (JSONObject other : store.users) {
						if (follows(other, user)) {
							items.add(store.userJson(other.optString("uid")));
						}
					}
				}
				return Store.page(items, req.intParam("page", 1), req.intParam("limit", 20));
			}
		});
		server.route(UrlKey.USER_FOLLOW, listOf(store, "follows", false));
		server.route(UrlKey.USER_SUBSCRIPTION, listOf(store, "subscribes", false));
		server.route(UrlKey.USER_BLACKLIST, listOf(store, "blacks", true));

		// a report on a user (or room), kept with what the app logged
		server.route(UrlKey.FEEDBACK_REPORT, new ApiServer.Route() {
			@Override
			public Object answer(ApiServer.Req req) throws Exception {
				String from = req.signedIn();
				JSONObject report = new JSONObject().put("type", "report").put("from", from)
						.put("touid", req.param("touid", "")).put("rid", req.param("rid", ""))
						.put("reason", req.param("reason", ""));
				synchronized (store.logs) {
					store.logs.add(report);
				}
				return new JSONObject();
			}
		});

		// {"total", "page", "page_count", "items": [work...]}: the works of "uid", newest first
		server.route(UrlKey.USER_RECENT_TOPICS, new ApiServer.Route() {
			@Override
			public Object answer(ApiServer.Req req) throws Exception {
				String uid = existing(store, req.param("uid", req.uid())).getString("uid");
				List<JSONObject> items = new ArrayList<JSONObject>();
				synchronized (store.works) {
					for (JSONObject work : store.works) {
						if (uid.equals(work.optString("uid"))) {
							items.add(0, WorkRoutes.workJson(store, work));
						}
					}
				}
				return Store.page(items, req.intParam("page", 1), req.intParam("limit", 20));
			}
		});
	}

	/** The store's user, or error 101 (a wrong user id). */
	static JSONObject existing(Store store, String uid) throws ApiServer.ApiError {
		JSONObject user = store.user(uid);
		if (user == null) {
			throw new ApiServer.ApiError(101, "");
		}
		return user;
	}

	/**
	 * A route between the signed-in user and "uid": its change, then their relation as the answer.
	 * The change puts "uid" into (in) or takes it out of the user's array "key" (none: no change);
	 * with followed, only while the user follows "uid" (else error 122).
	 */
	private static class RelationRoute implements ApiServer.Route {
		final Store store;
		private final String key;
		private final boolean in;
		private final boolean followed;

		RelationRoute(Store store, String key, boolean in, boolean followed) {
			this.store = store;
			this.key = key;
			this.in = in;
			this.followed = followed;
		}

		@Override
		public Object answer(ApiServer.Req req) throws Exception {
			JSONObject me = store.user(req.signedIn());
			JSONObject other = existing(store, req.param("uid"));
			change(me, other);
			return relation(store, me, other);
		}

		void change(JSONObject me, JSONObject other) throws Exception {
			if (followed && !follows(me, other)) {
				throw new ApiServer.ApiError(122, "");
			}
			if (key != null) {
				mark(store, me, key, other, in);
			}
		}
	}

	/** A new picture "key" (face, homeimage) for the signed-in user. */
	private static ApiServer.Route picture(final Store store, final String key) {
		return new ApiServer.Route() {
			@Override
			public Object answer(ApiServer.Req req) throws Exception {
				JSONObject me = store.user(req.signedIn());
				me.put(key, keep(store, req));
				return new JSONObject().put(key, me.getString(key));
			}
		};
	}

	/** One page of the users in the array "key" of "uid" (of the signed-in user when mine). */
	private static ApiServer.Route listOf(final Store store, final String key, final boolean mine) {
		return new ApiServer.Route() {
			@Override
			public Object answer(ApiServer.Req req) throws Exception {
				JSONObject user = mine ? store.user(req.signedIn()) : existing(store, req.param("uid", req.uid()));
				List<JSONObject> items = new ArrayList<JSONObject>();
				JSONArray uids = user.optJSONArray(key);
				for (int i = 0; uids != null && i < uids.length(); i++) {
					items.add(store.userJson(uids.optString(i)));
				}
				return Store.page(items, req.intParam("page", 1), req.intParam("limit", 20));
			}
		};
	}

	/** Puts other's uid into (or takes it out of) the array "key" of user. */
	private static void mark(Store store, JSONObject user, String key, JSONObject other, boolean in)
			throws Exception {
		String uid = other.getString("uid");
		synchronized (store.users) {
			JSONArray old = user.optJSONArray(key);
			JSONArray kept = new JSONArray();
			for (int i = 0; old != null && i < old.length(); i++) {
				if (!old.optString(i).equals(uid)) {
					kept.put(old.optString(i));
				}
			}
			if (in) {
				kept.put(uid);
			}
			user.put(key, kept);
		}
	}

	static boolean follows(JSONObject user, JSONObject other) {
		JSONArray follows = user == null ? null : user.optJSONArray("follows");
		for (int i = 0; follows != null && i < follows.length(); i++) {
			if (follows.optString(i).equals(other.optString("uid"))) {
				return true;
			}
		}
		return false;
	}

	static JSONObject relation(Store store, JSONObject me, JSONObject other) throws Exception {
		JSONArray blacks = me.optJSONArray("blacks");
		boolean black = false;
		for (int i = 0; blacks != null && i < blacks.length(); i++) {
			black |= blacks.optString(i).equals(other.optString("uid"));
		}
		JSONArray subscribes = me.optJSONArray("subscribes");
		boolean subscribing = false;
		for (int i = 0; subscribes != null && i < subscribes.length(); i++) {
			subscribing |= subscribes.optString(i).equals(other.optString("uid"));
		}
		return new JSONObject().put("isfollow", follows(me, other)).put("isfollowed", follows(other, me))
				.put("isblack", black).put("subscribing", subscribing);
	}

	/** A user's profile with counts from the store, in the form JSGAPI's readAccount reads. */
	static JSONObject profile(Store store, JSONObject user) throws Exception {
		String uid = user.getString("uid");
		JSONObject out = store.userJson(uid);
		int fans = 0;
		synchronized (store.users) {
			for (JSONObject other : store.users) {
				fans += follows(other, user) ? 1 : 0;
			}
		}
		int works = 0;
		int invites = 0;
		synchronized (store.works) {
			for (JSONObject work : store.works) {
				if (uid.equals(work.optString("uid"))) {
					works++;
					invites += work.optBoolean("invite") ? 1 : 0;
				}
			}
		}
		JSONObject room = Store.find(store.rooms, "owner", uid);
		out.put("fans_count", String.valueOf(fans));
		out.put("follow_count", String.valueOf(length(user, "follows")));
		out.put("topic_count", String.valueOf(works));
		out.put("invite_count", String.valueOf(invites));
		out.put("gift_count", String.valueOf(length(user, "gifts")));
		out.put("favorite_count", String.valueOf(length(user, "favorites")));
		out.put("levelname", user.optString("levelname", ""));
		out.put("birthday", user.optString("birthday", ""));
		out.put("city", user.optString("city", ""));
		out.put("single", user.optInt("single", 0));
		out.put("homeimage", user.optString("homeimage", ""));
		out.put("balance", user.optInt("balance", 0));
		out.put("phone", user.optString("phone", ""));
		out.put("roomid", room == null ? "" : room.optString("rid"));
		return out;
	}

	private static int length(JSONObject user, String key) {
		JSONArray array = user.optJSONArray(key);
		return array == null ? 0 : array.length();
	}

	/** Keeps the uploaded "image" in the store; its address, or error 116 when none was sent. */
	private static String keep(Store store, ApiServer.Req req) throws Exception {
		byte[] image = req.files.get("image");
		if (image == null || image.length == 0) {
			throw new ApiServer.ApiError(116, "");
		}
		String id = store.newId("p");
		synchronized (store.pictures) {
			store.pictures.put(id, image);
		}
		return ApiServer.urlOf(UrlKey.USER_GETFACE) + "?pic=" + id;
	}
}
