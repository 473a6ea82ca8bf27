// Stand-in for the app server's live-room routes that the start sends: the hot room list, the room
// page's banners, and the hall and room socket servers' address with a live signature
// (hall_hallserver for MessageCenter, live_sigserver for a room), which point at the socket
// stand-in. Rooms come from the store; a room's user count is the number of clients in it now.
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
					throw new ApiServer.ApiError(501, "该房间不存在");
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
		server.route(UrlKey.HALL_HALLSERVER, liveServer);
		server.route(UrlKey.LIVE_SIGSERVER, liveServer);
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
		return out;
	}
}
