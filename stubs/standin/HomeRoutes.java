// Stand-in for the app server's routes of the home, live and discovery lists and of search: the
// newest rooms with a top room (the live tab's third page), the rooms of the users one follows and
// of those one might like, the search of users, rooms and families by a keyword, and the discovery
// page's blocks (banners, people, rooms, families, boards). Rooms, users and families come from
// the store (families and discovery blocks from the seed's "families" and "discovery").
package standin;

import com.garretra.kshare.API.UrlKey;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeRoutes {

	static void register(final ApiServer server) {
		final Store store = server.store;

		// the newest rooms first, the first of them also as "top":
		// {"total", "page", "page_count", "items": [room...], "top": room}
		ApiServer.Route newestRooms = new ApiServer.Route() {
			@Override
			public Object answer(ApiServer.Req req) throws Exception {
				List<JSONObject> rooms = new ArrayList<JSONObject>();
				synchronized (store.rooms) {
					for (int i = store.rooms.size() - 1; i >= 0; i--) {
						rooms.add(RoomRoutes.roomJson(store, store.rooms.get(i), server.socket));
					}
				}
				JSONObject out = Store.page(rooms, req.intParam("page", 1), req.intParam("limit", 20));
				if (!rooms.isEmpty()) {
					out.put("top", rooms.get(0));
				}
				return out;
			}
		};
		server.route(UrlKey.LIVE_LIVEROOMLIST, newestRooms);
		server.route(UrlKey.LIVE_ALL_LIVEROOM, newestRooms);

		// the signed-in user's follows (followplay) or the others (interest) that own a room, each
		// a user with its "room": {"total", "page", "page_count", "items": [user...]}
		server.route(UrlKey.LIVE_FOLLOWPLAY, new ApiServer.Route() {
			@Override
			public Object answer(ApiServer.Req req) throws Exception {
				return roomOwners(server, req, true);
			}
		});
		server.route(UrlKey.LIVE_INTEREST, new ApiServer.Route() {
			@Override
			public Object answer(ApiServer.Req req) throws Exception {
				return roomOwners(server, req, false);
			}
		});

		// users whose nickname, user name or uid holds the keyword "key"
		server.route(UrlKey.USER_SEARCH, new ApiServer.Route() {
			@Override
			public Object answer(ApiServer.Req req) throws Exception {
				String key = keyword(req);
				List<JSONObject> found = new ArrayList<JSONObject>();
				synchronized (store.users) {
					for (JSONObject user : store.users) {
						if (holds(key, user, "nickname", "username", "uid")) {
							found.add(store.userJson(user.optString("uid")));
						}
					}
				}
				return Store.page(found, req.intParam("page", 1), req.intParam("limit", 20));
			}
		});

		// rooms whose name or rid holds the keyword
		server.route(UrlKey.LIVE_SEARCHROOM, new ApiServer.Route() {
			@Override
			public Object answer(ApiServer.Req req) throws Exception {
				String key = keyword(req);
				List<JSONObject> found = new ArrayList<JSONObject>();
				synchronized (store.rooms) {
					for (JSONObject room : store.rooms) {
						if (holds(key, room, "name", "rid")) {
							found.add(RoomRoutes.roomJson(store, room, server.socket));
						}
					}
				}
				return Store.page(found, req.intParam("page", 1), req.intParam("limit", 20));
			}
		});

		// families whose name or id holds the keyword, each with its room's fields
		server.route(UrlKey.FAMILY_SEARCH_FAMILY, new ApiServer.Route() {
			@Override
			public Object answer(ApiServer.Req req) throws Exception {
				String key = keyword(req);
				List<JSONObject> found = new ArrayList<JSONObject>();
				JSONArray families = store.settingsArray("families");
				for (int i = 0; i < families.length(); i++) {
					JSONObject family = families.getJSONObject(i);
					if (holds(key, family, "family_name", "fid")) {
						JSONObject room = Store.find(store.rooms, "rid", family.optString("rid"));
						JSONObject out = room == null ? new JSONObject()
								: RoomRoutes.roomJson(store, room, server.socket);
						out.put("fid", family.optString("fid"));
						out.put("family_name", family.optString("family_name"));
						out.put("family_owner", family.optString("owner"));
						out.put("population", String.valueOf(family.optJSONArray("members") == null ? 0
								: family.optJSONArray("members").length()));
						found.add(out);
					}
				}
				return Store.page(found, req.intParam("page", 1), req.intParam("limit", 20));
			}
		});

		// the discovery page's blocks as the seed holds them: {"items": [{"type", "title",
		// "items": [item...]}...]}
		server.route(UrlKey.COMMON_DISCOVERY, new ApiServer.Route() {
			@Override
			public Object answer(ApiServer.Req req) throws Exception {
				return new JSONObject().put("items", store.settingsArray("discovery"));
			}
		});
	}

	private static JSONObject roomOwners(ApiServer server, ApiServer.Req req, boolean followed)
			throws Exception {
		Store store = server.store;
		String uid = req.signedIn();
		JSONObject me = store.user(uid);
		JSONArray follows = me == null ? null : me.optJSONArray("follows");
		List<JSONObject> found = new ArrayList<JSONObject>();
		synchronized (store.rooms) {
			for (JSONObject room : store.rooms) {
				String owner = room.optString("owner");
				if (!owner.equals(uid) && contains(follows, owner) == followed) {
					JSONObject user = store.userJson(owner);
					user.put("room", RoomRoutes.roomJson(store, room, server.socket));
					found.add(user);
				}
			}
		}
		return Store.page(found, req.intParam("page", 1), req.intParam("limit", 20));
	}

	private static String keyword(ApiServer.Req req) throws ApiServer.ApiError {
		String key = req.param("key", "").trim().toLowerCase();
		if (key.length() == 0) {
			throw new ApiServer.ApiError(400, "请输入关键字");
		}
		return key;
	}

	private static boolean holds(String key, JSONObject item, String... fields) {
		for (String field : fields) {
			if (item.optString(field).toLowerCase().contains(key)) {
				return true;
			}
		}
		return false;
	}

	private static boolean contains(JSONArray array, String value) throws JSONException {
		for (int i = 0; array != null && i < array.length(); i++) {
			if (value.equals(array.getString(i))) {
				return true;
			}
		}
		return false;
	}
}
