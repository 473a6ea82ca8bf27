// Stand-in for the app server's family routes (live/family.php and live/fam_apply.php): the
// user's family with the recommended ones, a family's info and the user's relation to it, its
// members and applications (apply, agree, refuse, remove, quit), and its owner's edit, creation
// and deletion. Families are the seed's "families" ({"fid", "family_name", "owner", "rid",
// "members", "applies", "qqgroup"}), each with a room of the store whose fields it answers with;
// errors carry the app's own family codes (640 no such family, 641 in another family, 642 applied
// already, 643 not allowed, 644 name taken) with no text, so the app's own message shows. An
// application, its answer and a member's leaving are told to the family's room as a "family" line.
package standin;

import com.garretra.kshare.API.UrlKey;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FamilyRoutes {

	static void register(final ApiServer server) {
		final Store store = server.store;

		// the user's family (a room's fields with the family's; none: no "fid"), whether one may be
		// made ("allow", "reason"), and with tuijian=1 the families the user is not in
		server.route(UrlKey.FAMILY_MY_FAMILY, new ApiServer.Route() {
			@Override
			public Object answer(ApiServer.Req req) throws Exception {
				String uid = req.signedIn();
				synchronized (store.settings) {
					JSONObject mine = familyOf(store, uid);
					JSONObject out = mine == null ? new JSONObject() : familyJson(store, mine, server.socket);
					out.put("allow", mine == null ? 1 : 0);
					out.put("reason", mine == null ? "" : "你已经有家族了");
					if ("1".equals(req.param("tuijian"))) {
						JSONArray others = new JSONArray();
						JSONArray families = store.settingsArray("families");
						for (int i = 0; i < families.length(); i++) {
							if (!has(families.getJSONObject(i), "members", uid)) {
								others.put(familyJson(store, families.getJSONObject(i), server.socket));
							}
						}
						out.put("tuijian", new JSONObject().put("title", "推荐家族").put("items", others));
					}
					return out;
				}
			}
		});

		// one family by "fid" (-1: the user's own) as FAMILY_MY_FAMILY gives it
		server.route(UrlKey.FAMILY_GET_FAMILY, new ApiServer.Route() {
			@Override
			public Object answer(ApiServer.Req req) throws Exception {
				synchronized (store.settings) {
					return familyJson(store, family(store, req), server.socket);
				}
			}
		});

		// {"relation": "member" | "apply" | "hasfamily" (in another) | "no"}
		server.route(UrlKey.FAMILY_RELATION_FAMILY, new FamilyRoute(store) {
			@Override
			Object answer(ApiServer.Req req, String uid, JSONObject family) throws Exception {
				JSONObject other = familyOf(store, uid);
				String relation = has(family, "members", uid) ? "member" : has(family, "applies", uid) ? "apply"
						: other != null ? "hasfamily" : "no";
				return new JSONObject().put("relation", relation);
			}
		});

		// the members (the owner "admin") or the applications, as a room's user list
		server.route(UrlKey.FAMILY_LIST_MEMBER, users(store, "members"));
		server.route(UrlKey.FAMILY_APPLY_LIST, users(store, "applies"));

		// the signed-in user asks to join
		server.route(UrlKey.FAMILY_ADD_APPLY, new FamilyRoute(store) {
			@Override
			Object answer(ApiServer.Req req, String uid, JSONObject family) throws Exception {
				if (familyOf(store, uid) != null) {
					throw new ApiServer.ApiError(641, "");
				}
				if (has(family, "applies", uid)) {
					throw new ApiServer.ApiError(642, "");
				}
				list(family, "applies").put(uid);
				tell(server, family, uid, "apply", null, null);
				return new JSONObject().put("relation", "apply");
			}
		});

		// an application taken back by its user, or refused by the owner
		server.route(UrlKey.FAMILY_DEL_APPLY, new FamilyRoute(store) {
			@Override
			Object answer(ApiServer.Req req, String uid, JSONObject family) throws Exception {
				String who = target(family, req, uid);
				if (remove(list(family, "applies"), who) && !who.equals(uid)) {
					tell(server, family, who, "apply_result", "result", "deny");
				}
				return new JSONObject();
			}
		});

		// the owner agrees to an application: its user becomes a member
		server.route(UrlKey.FAMILY_ADD_MEMBER, new FamilyRoute(store) {
			@Override
			Object answer(ApiServer.Req req, String uid, JSONObject family) throws Exception {
				owner(family, uid);
				String who = req.param("uid", "");
				if (familyOf(store, who) != null) {
					throw new ApiServer.ApiError(641, "");
				}
				if (!remove(list(family, "applies"), who)) {
					throw new ApiServer.ApiError(643, "");
				}
				list(family, "members").put(who);
				tell(server, family, who, "apply_result", "result", "allow");
				return new JSONObject();
			}
		});

		// the owner removes a member (not himself), or a member leaves
		ApiServer.Route leave = new FamilyRoute(store) {
			@Override
			Object answer(ApiServer.Req req, String uid, JSONObject family) throws Exception {
				String who = target(family, req, uid);
				if (who.equals(family.optString("owner")) || !remove(list(family, "members"), who)) {
					throw new ApiServer.ApiError(643, "");
				}
				tell(server, family, who, "leave", "src", who.equals(uid) ? "user" : "admin");
				return new JSONObject();
			}
		};
		server.route(UrlKey.FAMILY_DEL_MEMBER, leave);
		server.route(UrlKey.FAMILY_QUIT_FAMILY, leave);

		// the owner's edit: the family's group and its room's settings (the name stays)
		server.route(UrlKey.FAMILY_EDIT_FAMILY, new FamilyRoute(store) {
			@Override
			Object answer(ApiServer.Req req, String uid, JSONObject family) throws Exception {
				owner(family, uid);
				if (req.param("name", "").trim().length() == 0) {
					throw new ApiServer.ApiError(10, "");
				}
				family.put("qqgroup", req.param("qqgroup", ""));
				JSONObject room = Store.find(store.rooms, "rid", family.optString("rid"));
				if (room != null) {
					RoomRoutes.saveRoom(store, room, req);
				}
				return familyJson(store, family, server.socket);
			}
		});

		// a new family of the signed-in user, in the user's room (a new one if he has none)
		server.route(UrlKey.FAMILY_ADD_FAMILY, new ApiServer.Route() {
			@Override
			public Object answer(ApiServer.Req req) throws Exception {
				String uid = req.signedIn();
				String name = req.param("family_name", "").trim();
				synchronized (store.settings) {
					if (familyOf(store, uid) != null) {
						throw new ApiServer.ApiError(641, "");
					}
					if (name.length() == 0 || req.param("name", "").trim().length() == 0) {
						throw new ApiServer.ApiError(10, "");
					}
					JSONArray families = store.settingsArray("families");
					for (int i = 0; i < families.length(); i++) {
						if (name.equals(families.getJSONObject(i).optString("family_name"))) {
							throw new ApiServer.ApiError(644, "");
						}
					}
					JSONObject room = Store.find(store.rooms, "owner", uid);
					if (room == null) {
						room = new JSONObject().put("rid", store.newId("")).put("owner", uid).put("type", "user");
						synchronized (store.rooms) {
							store.rooms.add(room);
						}
					}
					RoomRoutes.saveRoom(store, room, req);
					JSONObject family = new JSONObject().put("fid", store.newId("")).put("family_name", name)
							.put("owner", uid).put("rid", room.optString("rid"))
							.put("members", new JSONArray().put(uid)).put("qqgroup", req.param("qqgroup", ""));
					families.put(family);
					return familyJson(store, family, server.socket);
				}
			}
		});

		// the owner disbands his family (its room stays his)
		server.route(UrlKey.FAMILY_DEL_FAMILY, new FamilyRoute(store) {
			@Override
			Object answer(ApiServer.Req req, String uid, JSONObject family) throws Exception {
				owner(family, uid);
				JSONArray families = store.settingsArray("families");
				for (int i = 0; i < families.length(); i++) {
					if (families.getJSONObject(i) == family) {
						families.remove(i);
					}
				}
				return new JSONObject();
			}
		});
	}

	/** A route about the family that "fid" names (see family()), for the signed-in user "uid", under
	 *  the store's lock. */
	private abstract static class FamilyRoute implements ApiServer.Route {
		final Store store;

		FamilyRoute(Store store) {
			this.store = store;
		}

		@Override
		public Object answer(ApiServer.Req req) throws Exception {
			String uid = req.signedIn();
			synchronized (store.settings) {
				return answer(req, uid, family(store, req));
			}
		}

		abstract Object answer(ApiServer.Req req, String uid, JSONObject family) throws Exception;
	}

	/** The family fields of the room's family, if it has one, put into the room's answer. */
	static void addTo(Store store, JSONObject roomJson) throws JSONException {
		JSONArray families = store.settingsArray("families");
		for (int i = 0; i < families.length(); i++) {
			JSONObject family = families.getJSONObject(i);
			if (family.optString("rid").equals(roomJson.optString("rid"))) {
				roomJson.put("fid", family.optString("fid"));
				roomJson.put("family_name", family.optString("family_name"));
				roomJson.put("family_owner", family.optString("owner"));
				roomJson.put("population", String.valueOf(list(family, "members").length()));
				roomJson.put("qqgroup", family.optString("qqgroup", ""));
			}
		}
	}

	private static ApiServer.Route users(final Store store, final String which) {
		return new ApiServer.Route() {
			@Override
			public Object answer(ApiServer.Req req) throws Exception {
				synchronized (store.settings) {
					JSONObject family = family(store, req);
					JSONArray uids = list(family, which);
					List<JSONObject> users = new ArrayList<JSONObject>();
					for (int i = 0; i < uids.length(); i++) {
						JSONObject user = store.userJson(uids.getString(i));
						user.put("admin", uids.getString(i).equals(family.optString("owner")));
						users.add(user);
					}
					return Store.page(users, req.intParam("page", 1), req.intParam("limit", 20));
				}
			}
		};
	}

	/** A "family" line to the family's room, as ClubMessage reads it: the op (with its "result" or
	 *  "src"), the user it is about and the family, at the top level. */
	private static void tell(ApiServer server, JSONObject family, String uid, String op, String key, String value)
			throws JSONException {
		JSONObject line = server.store.userJson(uid).put("type", "family").put("flag", "broadcast").put("op", op);
		line.put("rid", family.optString("rid")).put("fid", family.optString("fid")).put("family_name", family.optString("family_name"));
		if (key != null) {
			line.put(key, value);
		}
		server.socket.toRoom(family.optString("rid"), null, line);
	}

	private static JSONObject familyJson(Store store, JSONObject family, SocketServer socket) throws JSONException {
		JSONObject room = Store.find(store.rooms, "rid", family.optString("rid"));
		JSONObject out = room == null ? new JSONObject().put("rid", family.optString("rid"))
				: RoomRoutes.roomJson(store, room, socket);
		addTo(store, out);
		return out;
	}

	/** The family that "fid" names (-1 or none: the signed-in user's); error 640 when there is none. */
	private static JSONObject family(Store store, ApiServer.Req req) throws Exception {
		String fid = req.param("fid", "-1");
		JSONObject family = "-1".equals(fid) ? familyOf(store, req.signedIn()) : null;
		JSONArray families = store.settingsArray("families");
		for (int i = 0; family == null && i < families.length(); i++) {
			if (fid.equals(families.getJSONObject(i).optString("fid"))) {
				family = families.getJSONObject(i);
			}
		}
		if (family == null) {
			throw new ApiServer.ApiError(640, "");
		}
		return family;
	}

	/** The family the user is a member of (its owner's first), or null. */
	private static JSONObject familyOf(Store store, String uid) throws JSONException {
		JSONArray families = store.settingsArray("families");
		JSONObject member = null;
		for (int i = 0; i < families.length(); i++) {
			JSONObject family = families.getJSONObject(i);
			if (uid != null && uid.equals(family.optString("owner"))) {
				return family;
			}
			if (member == null && has(family, "members", uid)) {
				member = family;
			}
		}
		return member;
	}

	/** The user that "uid" names, the signed-in one when none; only the owner may name another (643). */
	private static String target(JSONObject family, ApiServer.Req req, String uid) throws ApiServer.ApiError {
		String who = req.param("uid", uid);
		if (!who.equals(uid)) {
			owner(family, uid);
		}
		return who;
	}

	private static void owner(JSONObject family, String uid) throws ApiServer.ApiError {
		if (!family.optString("owner").equals(uid)) {
			throw new ApiServer.ApiError(643, "");
		}
	}

	private static JSONArray list(JSONObject family, String name) throws JSONException {
		if (family.optJSONArray(name) == null) {
			family.put(name, new JSONArray());
		}
		return family.optJSONArray(name);
	}

	private static boolean has(JSONObject family, String name, String uid) throws JSONException {
		JSONArray uids = list(family, name);
		for (int i = 0; i < uids.length(); i++) {
			if (uids.getString(i).equals(uid)) {
				return true;
			}
		}
		return false;
	}

	private static boolean remove(JSONArray uids, String uid) {
		for (int i = 0; i < uids.length(); i++) {
			if (uids.optString(i).equals(uid)) {
				uids.remove(i);
				return true;
			}
		}
		return false;
	}
}
