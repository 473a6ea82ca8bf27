// Stand-in for the app server's user routes that the start sends: the short list of the users that
// the signed-in user follows, the system users, the short list of the user's favourite works, and
// the phone's push id after a sign-in.
// A signed-out caller gets empty lists (the start asks for them whether signed in or not). The
// pictures that these lists show by address: a user's face and a level badge (and, by "pic", a
// picture the app uploaded, from Store.pictures).
package standin;

import com.garretra.kshare.API.UrlKey;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserRoutes {

	static void register(final ApiServer server) {
		final Store store = server.store;

		// {"tag", "items": [user...]}: the users that the signed-in user follows
		server.route(UrlKey.USER_FOCUSFRIEND, new ApiServer.Route() {
			@Override
			public Object answer(ApiServer.Req req) throws Exception {
				JSONObject me = store.user(req.uid());
				List<String> uids = new ArrayList<String>();
				JSONArray follows = me == null ? null : me.optJSONArray("follows");
				for (int i = 0; follows != null && i < follows.length(); i++) {
					uids.add(follows.optString(i));
				}
				return users(store, uids);
			}
		});

		// {"tag", "items": [user...]}: the system's own accounts
		server.route(UrlKey.USER_SYSUSER, new ApiServer.Route() {
			@Override
			public Object answer(ApiServer.Req req) throws Exception {
				List<String> uids = new ArrayList<String>();
				synchronized (store.users) {
					for (JSONObject user : store.users) {
						if (user.optBoolean("system")) {
							uids.add(user.optString("uid"));
						}
					}
				}
				return users(store, uids);
			}
		});

		// {"total", "page", "page_count", "items": [{"tid", "uid"}]}: the user's favourite works
		server.route(UrlKey.USER_MYFAVORITE_TOPICS_SHORT, new ApiServer.Route() {
			@Override
			public Object answer(ApiServer.Req req) throws Exception {
				JSONObject user = store.user(req.param("uid", req.uid()));
				List<JSONObject> items = new ArrayList<JSONObject>();
				JSONArray favorites = user == null ? null : user.optJSONArray("favorites");
				for (int i = 0; favorites != null && i < favorites.length(); i++) {
					JSONObject work = Store.find(store.works, "tid", favorites.optString(i));
					if (work != null) {
						items.add(new JSONObject().put("tid", work.optString("tid")).put("uid", work.optString("uid")));
					}
				}
				return Store.page(items, req.intParam("page", 1), req.intParam("limit", 20));
			}
		});

		// the push client id of the signed-in user's phone, sent after each sign-in, kept on the user
		server.route(UrlKey.USER_UPDATE_GETUI_ID, new ApiServer.Route() {
			@Override
			public Object answer(ApiServer.Req req) throws Exception {
				JSONObject me = store.user(req.signedIn());
				me.put("getuiid", req.param("getuiid", ""));
				return new JSONObject();
			}
		});

		// pictures: a face by uid, a level badge by type and level (the size is the same picture)
		ApiServer.Route picture = new ApiServer.Route() {
			@Override
			public Object answer(ApiServer.Req req) throws Exception {
				byte[] uploaded = store.pictures.get(req.param("pic", ""));
				if (uploaded != null) {
					return new ApiServer.Media("image/jpeg", uploaded);
				}
				return Placeholders.png(req.path + req.param("uid", "") + req.param("type", "") + req.param("level", ""));
			}
		};
		server.route(UrlKey.USER_GETFACE, picture);
		server.route(UrlKey.USER_GETFACE_SYS, picture);
		server.route(UrlKey.LEVEL_LEVELIMG, picture);
	}

	/** {"tag", "items"}: the tag changes with the list. */
	static JSONObject users(Store store, List<String> uids) throws Exception {
		JSONArray items = new JSONArray();
		for (String uid : uids) {
			items.put(store.userJson(uid));
		}
		return new JSONObject().put("tag", Store.hash(items.toString())).put("items", items);
	}
}
