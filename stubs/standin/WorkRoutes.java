// Stand-in for the app server's lists of works (the app calls a posted work a weibo, its id tid)
// that the first tab shows: today's hot works, most listened first, and the selected works. Works
// come from the store, each with its singer (a user) and its song.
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
		return out;
	}
}
