// Stand-in for the app server's lists of works (the app calls a posted work a weibo, its id tid)
// that the first tab shows: today's hot works, most listened first, and the selected works; a
// song's works, a user's favourites and chorus invites, and the choruses sung to an invite (a work
// marked "invite"; a chorus names its invite's tid as "combined"). Works come from the store, each
// with its singer (a user) and its song. A work, or a comment, is deleted by its writer (a comment
// also by the work's singer).
package standin;

import com.garretra.kshare.API.UrlKey;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WorkRoutes {

	static void register(final ApiServer server) {
		final Store store = server.store;

		// {"total", "page", "page_count", "items": [work...]}, most listened first
		server.route(UrlKey.HOT_TODAY_TOPICS, new ApiServer.Route() {
			@Override
			public Object answer(ApiServer.Req req) throws Exception {
				List<JSONObject> works = works(store, false);
				Collections.sort(works, new Comparator<JSONObject>() {
					@Override
					public int compare(JSONObject a, JSONObject b) {
						return b.optInt("listend_count") - a.optInt("listend_count");
					}
				});
				return Store.page(works, req.intParam("page", 1), req.intParam("limit", 20));
			}
		});

		// the same form, the works marked selected, newest first
		server.route(UrlKey.HOT_TODAY_SELECTED, new ApiServer.Route() {
			@Override
			public Object answer(ApiServer.Req req) throws Exception {
				List<JSONObject> works = works(store, true);
				Collections.reverse(works);
				return Store.page(works, req.intParam("page", 1), req.intParam("limit", 20));
			}
		});

		// the same form, newest first: the works of song "bzid", the choruses sung to invite "yqid",
		// and the invites of user "uid"
		server.route(UrlKey.HOT_HISTORY_TOPICS, worksOf(store, "song", "bzid", false));
		server.route(UrlKey.WEIBO_COMBINED_TOPICS, worksOf(store, "combined", "yqid", false));
		server.route(UrlKey.USER_HECHANG_TOPICS, worksOf(store, "uid", "uid", true));

		// the same form: the favourite works of "uid" (of the signed-in user when none is given)
		server.route(UrlKey.USER_MYFAVORITE_TOPICS, new ApiServer.Route() {
			@Override
			public Object answer(ApiServer.Req req) throws Exception {
				JSONArray favorites = ZoneRoutes.existing(store, req.param("uid", req.uid())).optJSONArray("favorites");
				List<JSONObject> items = new ArrayList<JSONObject>();
				for (int i = 0; favorites != null && i < favorites.length(); i++) {
					JSONObject work = Store.find(store.works, "tid", favorites.optString(i));
					if (work != null) {
						items.add(0, workJson(store, work));
					}
				}
				return Store.page(items, req.intParam("page", 1), req.intParam("limit", 20));
			}
		});

		// work or comment "tid" taken out by the signed-in user: 404 when there is none, 603 when
		// it is another's
		server.route(UrlKey.WEIBO_DEL, new ApiServer.Route() {
			@Override
			public Object answer(ApiServer.Req req) throws Exception {
				String uid = req.signedIn();
				String tid = req.param("tid", "");
				JSONObject item = PlayerRoutes.workOrComment(store, tid);
				// the work it is, or the work it is on
				JSONObject on = Store.find(store.works, "tid", item.optString("tid"));
				if (!uid.equals(item.optString("uid")) && (on == null || !uid.equals(on.optString("uid")))) {
					throw new ApiServer.ApiError(603, "");
				}
				List<JSONObject> list = item == on ? store.works : store.comments;
				synchronized (list) {
					list.remove(item);
				}
				return new JSONObject().put("tid", tid);
			}
		});
	}

	/** One page of the works whose field holds the request's param (invites only, when asked). */
	private static ApiServer.Route worksOf(final Store store, final String field, final String param, final boolean invites) {
		return new ApiServer.Route() {
			@Override
			public Object answer(ApiServer.Req req) throws Exception {
				String value = req.param(param, "");
				List<JSONObject> out = new ArrayList<JSONObject>();
				synchronized (store.works) {
					for (JSONObject work : store.works) {
						if (value.length() > 0 && value.equals(work.optString(field)) && (!invites || work.optBoolean("invite"))) {
							out.add(0, workJson(store, work));
						}
					}
				}
				return Store.page(out, req.intParam("page", 1), req.intParam("limit", 20));
			}
		};
	}

	private static List<JSONObject> works(Store store, boolean selectedOnly) throws JSONException {
		List<JSONObject> out = new ArrayList<JSONObject>();
		synchronized (store.works) {
			for (JSONObject work : store.works) {
				if (!selectedOnly || work.optBoolean("selected")) {
					out.add(workJson(store, work));
				}
			}
		}
		return out;
	}

	/** A work in the form JSGAPI reads into a WeiBo. */
	static JSONObject workJson(Store store, JSONObject work) throws JSONException {
		String tid = work.optString("tid");
		JSONObject out = store.userJson(work.optString("uid"));
		JSONObject song = Store.find(store.songs, "id", work.optString("song"));
		out.put("tid", tid);
		// the recording's id, which the player asks the audio by
		out.put("fcid", work.optString("fcid", tid));
		out.put("type", work.optString("type", "first"));
		out.put("content", work.optString("content", ""));
		out.put("addtime", PlayerRoutes.seconds(work.optString("addtime", "")));
		out.put("media", work.optString("media", "a"));
		out.put("bzid", work.optString("song"));
		// the work's word-timed lyric file on the lyric host (Placeholders serves it)
		out.put("lyrc_url", "http://lyric.singbox.example/lrcx/" + work.optString("song") + ".lrcx");
		out.put("song_name", song == null ? "" : song.optString("name"));
		out.put("song_singer", song == null ? "" : song.optString("singer"));
		JSONArray likes = work.optJSONArray("likes");
		out.put("listend_count", String.valueOf(work.optInt("listens", 0)));
		out.put("liked_count", String.valueOf(likes == null ? 0 : likes.length()));
		int replys = 0;
		synchronized (store.comments) {
			for (JSONObject comment : store.comments) {
				replys += tid.equals(comment.optString("tid")) ? 1 : 0;
			}
		}
		out.put("replys", String.valueOf(replys));
		// a forward (ShareRoutes): the work it passes on
		JSONObject original = Store.find(store.works, "tid", work.optString("forwardof", "-"));
		if (original != null) {
			out.put("replyto", workJson(store, original));
		}
		// an invite, its id for the choruses and their count; a chorus, the invite it was sung to
		if (work.optBoolean("invite")) {
			int choruses = 0;
			synchronized (store.works) {
				for (JSONObject other : store.works) {
					choruses += tid.equals(other.optString("combined")) ? 1 : 0;
				}
			}
			out.put("isinvite", "1").put("yqid", tid).put("hc_count", String.valueOf(choruses));
		}
		JSONObject invite = Store.find(store.works, "tid", work.optString("combined", "-"));
		if (invite != null) {
			out.put("combined_topics", workJson(store, invite));
		}
		return out;
	}
}
