// Stand-in for the app server's live-room routes that the start sends: the hot room list, the room
// page's banners, and the hall and room socket servers' address with a live signature
// (hall_hallserver for MessageCenter, live_sigserver for a room), which point at the socket
// stand-in. Rooms come from the store; a room's user count is the number of clients in it now.
// A room's info, gift settings, users and mic queue (from the socket stand-in), its owner's edits
// (kept in the store, an uploaded picture in Store.pictures as ZoneRoutes keeps them) and its rank
// (the room's seeded "scores"); the user's own room for the edit screen, a user's card, the mic white
// list, vice admins, kicking (through the socket stand-in) and VIP bought with coins; the PK result of a
// turn on the mic (live_songscore), which joins the rank; a random room to sing on its mic.
package standin;

import com.garretra.kshare.API.UrlKey;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class RoomRoutes {

	static void register(final ApiServer server) {
		final Store store = server.store;

		// rooms with the most users first; {"total", "page", "page_count", "items": [room...]}
		server.route(UrlKey.LIVE_HOTROOM, new ApiServer.Route() {
			@Override
			public Object answer(ApiServer.Req req) throws Exception {
				List<JSONObject> rooms = new ArrayList<JSONObject>();
				synchronized (store.rooms) {
					for (JSONObject room : store.rooms) {
						rooms.add(roomJson(store, room, server.socket));
					}
				}
				Collections.sort(rooms, new Comparator<JSONObject>() {
					@Override
					public int compare(JSONObject a, JSONObject b) {
						return b.optInt("usercount") - a.optInt("usercount");
					}
				});
				return Store.page(rooms, req.intParam("page", 1), req.intParam("limit", 20));
			}
		});

		// the banners as one "adv" block: {"items": [{"type": "adv", "items": [banner...]}]}
		server.route(UrlKey.COMMON_BANNER, new ApiServer.Route() {
			@Override
			public Object answer(ApiServer.Req req) throws Exception {
				JSONObject block = new JSONObject();
				block.put("type", "adv");
				block.put("title", "");
				synchronized (store.banners) {
					block.put("total", store.banners.size());
					block.put("items", ApiServer.array(store.banners));
				}
				return new JSONObject().put("items", new org.json.JSONArray().put(block));
			}
		});

		// {"addr", "port", "livesig", "rid"}: the socket stand-in, and a signature for the caller
		ApiServer.Route liveServer = new ApiServer.Route() {
			@Override
			public Object answer(ApiServer.Req req) throws Exception {
				String rid = req.param("rid", SocketServer.HALL);
				if (!SocketServer.HALL.equals(rid) && Store.find(store.rooms, "rid", rid) == null) {
					throw new ApiServer.ApiError(614, "房间不存在");
				}
				String uid = req.uid();
				JSONObject out = new JSONObject();
				out.put("addr", "127.0.0.1");
				out.put("port", server.socket.port());
				out.put("livesig", store.issueLiveSig(uid == null ? "-1" : uid, rid));
				out.put("rid", rid);
				return out;
			}
		};
		// one room as roomJson gives it, by "rid"
		server.route(UrlKey.LIVE_GETROOMINFO, new ApiServer.Route() {
			@Override
			public Object answer(ApiServer.Req req) throws Exception {
				return roomJson(store, room(store, req), server.socket);
			}
		});

		// the room's gift settings: {"freegift_freq", "gift": {"mode", "time" (seconds), "minmoney"}}
		server.route(UrlKey.LIVE_ROOMPARAM, new ApiServer.Route() {
			@Override
			public Object answer(ApiServer.Req req) throws Exception {
				JSONObject room = room(store, req);
				JSONObject gift = new JSONObject().put("mode", "0").put("time", 2).put("minmoney", 2000);
				return new JSONObject().put("freegift_freq", room.optInt("freegift_freq", 0)).put("gift", gift);
			}
		});

		// the users in the room now: {"total", "page", "page_count", "items", "owner", "admins",
		// "vips"}; myfriend: those of them the signed-in user follows
		ApiServer.Route users = new ApiServer.Route() {
			@Override
			public Object answer(ApiServer.Req req) throws Exception {
				JSONObject room = room(store, req);
				List<JSONObject> users = server.socket.users(room.optString("rid"));
				if ("1".equals(req.param("myfriend"))) {
					JSONObject me = store.user(req.uid());
					org.json.JSONArray follows = me == null ? null : me.optJSONArray("follows");
					List<JSONObject> friends = new ArrayList<JSONObject>();
					for (JSONObject user : users) {
						for (int i = 0; follows != null && i < follows.length(); i++) {
							if (follows.optString(i).equals(user.optString("uid"))) {
								friends.add(user);
							}
						}
					}
					users = friends;
				}
				JSONObject out = Store.page(users, req.intParam("page", 1), req.intParam("limit", 20));
				out.put("owner", store.userJson(room.optString("owner")));
				out.put("admins", usersOf(store, room.optJSONArray("admins")));
				out.put("vips", usersOf(store, room.optJSONArray("vips")));
				return out;
			}
		};
		server.route(UrlKey.LIVE_GETUSERS, users);
		server.route(UrlKey.LIVE_GETUSERS_MYFRIEND, users);

		// the mic queue, the user on the mic first: that list form with "allowmic" (1 when the
		// signed-in user may queue: the room allows the mic, or it is the owner's) and "forbidreason"
		ApiServer.Route mics = new ApiServer.Route() {
			@Override
			public Object answer(ApiServer.Req req) throws Exception {
				JSONObject room = room(store, req);
				List<JSONObject> users = new ArrayList<JSONObject>();
				for (JSONObject mic : new ArrayList<JSONObject>(server.socket.mics(room.optString("rid")))) {
					JSONObject user = new JSONObject(mic.getJSONObject("user").toString());
					user.put("onmic", mic.optBoolean("onmic"));
					user.put("micorder", users.size() + 1);
					users.add(user);
				}
				JSONObject out = Store.page(users, req.intParam("page", 1), req.intParam("limit", 20));
				boolean allow = room.optInt("allowmic", 1) != 0 || room.optString("owner").equals(req.uid());
				out.put("allowmic", allow ? 1 : 0);
				out.put("forbidreason", allow ? "" : "房主设置了不允许排麦");
				return out;
			}
		};
		server.route(UrlKey.LIVE_GETMICS, mics);
		server.route(UrlKey.LIVE_MULTI_GETMICS, mics);

		// the room's best song scores, highest first, each user with "rank", "highscore" and
		// "songname"; "user": the asker's ("uid") entry, rank -1 when it has none
		server.route(UrlKey.LIVE_ROOMRANK, new ApiServer.Route() {
			@Override
			public Object answer(ApiServer.Req req) throws Exception {
				List<JSONObject> scores = new ArrayList<JSONObject>();
				org.json.JSONArray seeded = room(store, req).optJSONArray("scores");
				for (int i = 0; seeded != null && i < seeded.length(); i++) {
					scores.add(seeded.getJSONObject(i));
				}
				Collections.sort(scores, new Comparator<JSONObject>() {
					@Override
					public int compare(JSONObject a, JSONObject b) {
						return b.optInt("score") - a.optInt("score");
					}
				});
				String uid = req.param("uid", "");
				JSONObject mine = store.userJson(uid).put("rank", -1).put("highscore", -1);
				org.json.JSONArray items = new org.json.JSONArray();
				for (JSONObject score : scores) {
					JSONObject user = store.userJson(score.optString("uid"));
					user.put("rank", items.length() + 1).put("highscore", score.optInt("score"));
					user.put("songname", score.optString("songname"));
					items.put(user);
					if (uid.equals(score.optString("uid"))) {
						mine = user;
					}
				}
				return new JSONObject().put("user", mine).put("items", items);
			}
		});

		// the PK result of "uid"'s turn on the mic ("mid"): the share of the song sung (the time from its
		// "media" to leaving the mic against the song's length, up to 100) plus the coins of the gifts
		// the singer got in that time in the room; "rank": the place of that score among the room's "scores", where it stays if the best
		server.route(UrlKey.LIVE_SONGSCORE, new ApiServer.Route() {
			@Override
			public Object answer(ApiServer.Req req) throws Exception {
				JSONObject room = room(store, req);
				String uid = req.param("uid", "");
				JSONObject turn = server.socket.turn(req.param("mid", ""));
				if (turn == null || !turn.optString("uid").equals(uid)) {
					throw new ApiServer.ApiError(404, "没有找到: " + req.param("mid", ""));
				}
				long down = turn.optLong("downat"), up = turn.optLong("singat", down);
				JSONObject song = Store.find(store.songs, "id", turn.optString("bzid"));
				long length = 1000 * (song != null ? song.optLong("duration") : turn.optLong("bztime"));
				int score = length > 0 ? (int) (100 * Math.min(down - up, length) / length) : 0;
				int count = 0, value = 0;
				for (JSONObject gift : PlayerRoutes.received(store, uid, null)) {
					long time = gift.optLong("time") * 1000;
					if (gift.optString("rid").equals(room.optString("rid")) && time >= up - 999 && time <= down) {
						count++;
						value += gift.optInt("price");
					}
				}
				score += value;
				String name = song != null ? song.optString("name") : turn.optString("name");
				int rank = 1;
				synchronized (store.rooms) {
					org.json.JSONArray scores = room.optJSONArray("scores");
					org.json.JSONArray kept = new org.json.JSONArray();
					boolean best = true;
					for (int i = 0; scores != null && i < scores.length(); i++) {
						JSONObject other = scores.getJSONObject(i);
						if (!other.optString("uid").equals(uid) || other.optInt("score") >= score) {
							kept.put(other);
							best &= !other.optString("uid").equals(uid);
						}
						rank += !other.optString("uid").equals(uid) && other.optInt("score") > score ? 1 : 0;
					}
					if (best) {
						kept.put(new JSONObject().put("uid", uid).put("score", score).put("songname", name));
					}
					room.put("scores", kept);
				}
				JSONObject user = store.userJson(uid).put("score", score).put("rank", rank).put("songname", name);
				return new JSONObject().put("user", user.put("giftcount", count).put("giftvalue", value));
			}
		});

		// the signed-in user's room; a user without one gets a new room ("new": true) to set up
		server.route(UrlKey.LIVE_GETRID, new ApiServer.Route() {
			@Override
			public Object answer(ApiServer.Req req) throws Exception {
				String uid = req.signedIn();
				JSONObject room = Store.find(store.rooms, "owner", uid);
				boolean isNew = room == null;
				if (isNew) {
					room = new JSONObject().put("rid", store.newId("")).put("owner", uid).put("type", "user");
					room.put("name", store.userJson(uid).optString("nickname") + "的房间");
					synchronized (store.rooms) {
						store.rooms.add(room);
					}
				}
				return roomJson(store, room, server.socket).put("new", isNew);
			}
		});

		// a user's card in a room: the profile of "uid", as the zone shows it
		server.route(UrlKey.USER_SIMPLE_USER_INFO, new ApiServer.Route() {
			@Override
			public Object answer(ApiServer.Req req) throws Exception {
				return ZoneRoutes.profile(store, ZoneRoutes.existing(store, req.param("uid", req.uid())));
			}
		});

		// the room's mic white list (the owner's choice of who may take the mic): a page of its users
		server.route(UrlKey.LIVE_WHITELIST, new ApiServer.Route() {
			@Override
			public Object answer(ApiServer.Req req) throws Exception {
				org.json.JSONArray uids = room(store, req).optJSONArray("whitelist");
				List<JSONObject> users = new ArrayList<JSONObject>();
				for (int i = 0; uids != null && i < uids.length(); i++) {
					users.add(store.userJson(uids.optString(i)));
				}
				return Store.page(users, req.intParam("page", 1), req.intParam("limit", 20));
			}
		});
		// {"iswhite"}: whether "uid" is on the room's white list; the owner adds or takes them off
		ApiServer.Route white = new ApiServer.Route() {
			@Override
			public Object answer(ApiServer.Req req) throws Exception {
				String me = req.signedIn();
				JSONObject room = room(store, req);
				String uid = req.param("uid", "");
				ZoneRoutes.existing(store, uid);
				String cmd = req.param("cmd", "");
				synchronized (store.rooms) {
					org.json.JSONArray list = room.optJSONArray("whitelist");
					org.json.JSONArray kept = new org.json.JSONArray();
					boolean in = false;
					for (int i = 0; list != null && i < list.length(); i++) {
						in |= list.optString(i).equals(uid);
						if (!list.optString(i).equals(uid)) {
							kept.put(list.optString(i));
						}
					}
					if (cmd.equals("check_white")) {
						return new JSONObject().put("iswhite", in);
					}
					if (!me.equals(room.optString("owner"))) {
						throw new ApiServer.ApiError(603, "无权进行此操作");
					}
					if (cmd.equals("add_white")) {
						kept.put(uid);
					}
					room.put("whitelist", kept);
					return new JSONObject().put("iswhite", cmd.equals("add_white"));
				}
			}
		};
		server.route(UrlKey.LIVE_CHECKINWHITELIST, white);
		server.route(UrlKey.LIVE_ADDTOWHITELIST, white);
		server.route(UrlKey.LIVE_DELFROMWHITELIST, white);

		// the owner makes "uid" a vice admin of the room or takes that back; live_getusers lists them
		ApiServer.Route admins = new ApiServer.Route() {
			@Override
			public Object answer(ApiServer.Req req) throws Exception {
				String me = req.signedIn();
				JSONObject room = room(store, req);
				String uid = ZoneRoutes.existing(store, req.param("uid", "")).optString("uid");
				if (!me.equals(room.optString("owner"))) {
					throw new ApiServer.ApiError(603, "无权进行此操作");
				}
				synchronized (store.rooms) {
					org.json.JSONArray list = room.optJSONArray("admins");
					org.json.JSONArray kept = new org.json.JSONArray();
					for (int i = 0; list != null && i < list.length(); i++) {
						if (!list.optString(i).equals(uid)) {
							kept.put(list.optString(i));
						}
					}
					if (req.param("cmd", "").equals("add")) {
						kept.put(uid);
					}
					room.put("admins", kept);
				}
				return new JSONObject();
			}
		};
		server.route(UrlKey.ROOM_ADMIN_ADD_ADMIN, admins);
		server.route(UrlKey.ROOM_ADMIN_DEL_ADMIN, admins);

		// the owner or a vice admin puts "uid" out of the room (the socket tells the room and the user)
		server.route(UrlKey.LIVE_KICKUSER, new ApiServer.Route() {
			@Override
			public Object answer(ApiServer.Req req) throws Exception {
				String me = req.signedIn();
				JSONObject room = room(store, req);
				if (!mayKick(room, me)) {
					throw new ApiServer.ApiError(603, "无权进行此操作");
				}
				server.socket.kick(room.optString("rid"), ZoneRoutes.existing(store, req.param("uid", "")).optString("uid"),
						Long.parseLong(req.param("kicktime", "0")));
				return new JSONObject();
			}
		});

		// the room's VIP offers (the seed's "vip_offers"): {"items": [{"gid", "title", "abbr", "price"}]}
		server.route(UrlKey.LIVE_VIP_ORDER, new ApiServer.Route() {
			@Override
			public Object answer(ApiServer.Req req) throws Exception {
				room(store, req);
				return new JSONObject().put("items", store.settings.optJSONArray("vip_offers"));
			}
		});

		// a VIP offer paid with the buyer's coins (621 when too few); the buyer joins the room's "vips"
		server.route(UrlKey.LIVE_BUY_VIP, new ApiServer.Route() {
			@Override
			public Object answer(ApiServer.Req req) throws Exception {
				JSONObject me = store.user(req.signedIn());
				JSONObject room = room(store, req);
				org.json.JSONArray offers = store.settings.optJSONArray("vip_offers");
				JSONObject offer = null;
				for (int i = 0; offers != null && i < offers.length(); i++) {
					if (offers.optJSONObject(i).optString("gid").equals(req.param("gid"))) {
						offer = offers.optJSONObject(i);
					}
				}
				if (offer == null) {
					throw new ApiServer.ApiError(10, "内容输入为空");
				}
				synchronized (store.users) {
					int balance = me.optInt("balance", 0);
					if (balance < offer.optInt("price")) {
						throw new ApiServer.ApiError(621, "余额不足");
					}
					me.put("balance", balance - offer.optInt("price"));
				}
				synchronized (store.rooms) {
					if (room.optJSONArray("vips") == null) {
						room.put("vips", new org.json.JSONArray());
					}
					room.optJSONArray("vips").put(me.optString("uid"));
				}
				return new JSONObject().put("balance", me.optInt("balance"));
			}
		});

		// the owner changes the room's settings; what is posted is kept and read back
		server.route(UrlKey.LIVE_EDIT, new ApiServer.Route() {
			@Override
			public Object answer(ApiServer.Req req) throws Exception {
				String uid = req.signedIn();
				JSONObject room = room(store, req);
				if (!uid.equals(room.optString("owner"))) {
					throw new ApiServer.ApiError(603, "无权进行此操作");
				}
				if (req.param("name", "").trim().length() == 0) {
					throw new ApiServer.ApiError(10, "内容输入为空");
				}
				saveRoom(store, room, req);
				return roomJson(store, room, server.socket);
			}
		});

		server.route(UrlKey.HALL_HALLSERVER, liveServer);
		server.route(UrlKey.LIVE_SIGSERVER, liveServer);

		// a room picked at random for the signed-in user's song on the mic: one open to all, with
		// the mic allowed (and video, for "mediatype" video); 614 when there is none
		server.route(UrlKey.LIVE_RANDOMLIVEROOM, new ApiServer.Route() {
			@Override
			public Object answer(ApiServer.Req req) throws Exception {
				req.signedIn();
				boolean video = "video".equals(req.param("mediatype"));
				List<JSONObject> open = new ArrayList<JSONObject>();
				synchronized (store.rooms) {
					for (JSONObject room : store.rooms) {
						if (room.optString("password").length() == 0 && room.optInt("allowmic", 1) == 1
								&& (!video || room.optInt("allowvideo", 0) == 1)) {
							open.add(room);
						}
					}
				}
				if (open.isEmpty()) {
					throw new ApiServer.ApiError(614, "没有可以上麦的房间");
				}
				return roomJson(store, open.get(new java.util.Random().nextInt(open.size())), server.socket);
			}
		});
	}

	/** The owner's settings of the room as an edit posts them (live_edit, a family's edit and
	 *  creation): those not posted stay; the picture when one came. */
	static void saveRoom(Store store, JSONObject room, ApiServer.Req req) throws JSONException {
		synchronized (store.rooms) {
			for (String key : new String[] {"name", "welcome", "type"}) {
				room.put(key, req.param(key, room.optString(key)));
			}
			room.put("password", "1".equals(req.param("needpwd")) ? req.param("password", "") : "");
			for (String key : new String[] {"allowmic", "allowvideo", "talk_freq", "freegift_freq", "level_restrict"}) {
				room.put(key, req.intParam(key, room.optInt(key, key.equals("allowmic") ? 1 : 0)));
			}
			if (req.files.containsKey("image")) {
				String id = store.newId("p");
				synchronized (store.pictures) {
					store.pictures.put(id, req.files.get("image"));
				}
				room.put("pic", ApiServer.urlOf(UrlKey.USER_GETFACE) + "?pic=" + id);
			}
		}
	}

	/** Whether the user may put others out of the room: its owner or a vice admin. */
	static boolean mayKick(JSONObject room, String uid) {
		return uid.equals(room.optString("owner")) || String.valueOf(room.optJSONArray("admins")).contains("\"" + uid + "\"");
	}

	/** The store's room that the request's "rid" names; error 614 when there is none. */
	static JSONObject room(Store store, ApiServer.Req req) throws ApiServer.ApiError {
		JSONObject room = Store.find(store.rooms, "rid", req.param("rid", ""));
		if (room == null) {
			throw new ApiServer.ApiError(614, "房间不存在");
		}
		return room;
	}

	/** The store's users of the uids, as userJson gives them. */
	static org.json.JSONArray usersOf(Store store, org.json.JSONArray uids) throws JSONException {
		org.json.JSONArray out = new org.json.JSONArray();
		for (int i = 0; uids != null && i < uids.length(); i++) {
			out.put(store.userJson(uids.optString(i)));
		}
		return out;
	}

	/** A room in the form Room.parseRoom reads. */
	static JSONObject roomJson(Store store, JSONObject room, SocketServer socket) throws JSONException {
		String rid = room.optString("rid");
		String pic = room.optString("pic", "http://pic.singbox.example/room/" + rid + ".png");
		int users = socket.count(rid);
		JSONObject out = new JSONObject();
		out.put("rid", rid);
		out.put("name", room.optString("name"));
		out.put("creator", room.optString("owner"));
		out.put("owner", store.userJson(room.optString("owner")));
		out.put("usercount", users);
		out.put("isonline", users > 0 ? "1" : "0");
		out.put("maxuser", room.optInt("maxuser", 100));
		out.put("img_path_s", pic);
		out.put("img_path_m", pic);
		out.put("needpwd", room.optString("password", "").length() > 0 ? "1" : "0");
		out.put("type", room.optString("type", "user"));
		out.put("allowmic", room.optInt("allowmic", 1));
		out.put("allowvideo", room.optInt("allowvideo", 0));
		out.put("welcome", room.optString("welcome", ""));
		out.put("talk_freq", room.optInt("talk_freq", 0));
		out.put("freegift_freq", room.optInt("freegift_freq", 0));
		out.put("level_restrict", room.optInt("level_restrict", 0));
		// the vice admins' and VIPs' uids, as Room.parseRoom reads them (isViceAdmin, isVip)
		out.put("admins", room.has("admins") ? room.get("admins") : new org.json.JSONArray());
		out.put("vips", room.has("vips") ? room.get("vips") : new org.json.JSONArray());
		// the shout gifts (SendGiftMessageFragment), as Room.parseRoom reads them
		out.put("extents", new JSONObject().put("hanhua", store.settingsArray("hanhua")));
		FamilyRoutes.addTo(store, out);
		return out;
	}
}
