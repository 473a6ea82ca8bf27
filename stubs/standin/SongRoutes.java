// Stand-in for the app server's song catalogue (the song tab): its home page (categories and the
// hot accompaniments), the hot list (most downloaded first), the singer classes and their singers,
// the search by keyword and by singer,
// and the accompaniment, picture and lyric addresses of a song; reports on a song are kept. Songs come from the store; an
// accompaniment is a generated WAV of the song's length (Placeholders), counted as a download each
// time it is fetched; a song marked "nofile" has no accompaniment (404).
package standin;

import com.garretra.kshare.API.UrlKey;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SongRoutes {

	static void register(final ApiServer server) {
		final Store store = server.store;

		// {"items": [a square of categories], "channel": the first page of the hot list}; the same
		// for the song tab and for choosing a song for a room's mic
		ApiServer.Route home = new ApiServer.Route() {
			@Override
			public Object answer(ApiServer.Req req) throws Exception {
				JSONObject hot = new JSONObject().put("title", "热门伴奏").put("data_type", "5")
						.put("url", ApiServer.urlOf(UrlKey.HOT_BANZOU))
						.put("image", "http://pic.singbox.example/category/hot.png");
				JSONObject singers = new JSONObject().put("title", "歌手分类").put("data_type", "10")
						.put("url", ApiServer.urlOf(UrlKey.CATEGORY_HOT))
						.put("image", "http://pic.singbox.example/category/singers.png");
				JSONObject square = new JSONObject().put("type", "square").put("title", "分类点歌")
						.put("view_type", "1").put("items", new JSONArray().put(hot).put(singers));
				JSONObject channel = Store.page(hot(store), 1, 20).put("title", "热门伴奏");
				return new JSONObject().put("items", new JSONArray().put(square)).put("channel", channel);
			}
		};
		server.route(UrlKey.CATEGORY_AOD_YQ_NEW, home);
		server.route(UrlKey.CATEGORY_AOD_LIVE_NEW, home);

		// a channel page of all songs, most downloaded first
		server.route(UrlKey.HOT_BANZOU, new ApiServer.Route() {
			@Override
			public Object answer(ApiServer.Req req) throws Exception {
				return Store.page(hot(store), req.intParam("page", 1), req.intParam("limit", 20))
						.put("title", "热门伴奏");
			}
		});

		// songs whose name or singer holds the key, and the singers whose name holds it
		server.route(UrlKey.SEARCH_SEARCH_ALL, new ApiServer.Route() {
			@Override
			public Object answer(ApiServer.Req req) throws Exception {
				String key = req.param("key", "").toLowerCase();
				List<JSONObject> songs = new ArrayList<JSONObject>();
				Map<String, JSONObject> singers = new LinkedHashMap<String, JSONObject>();
				for (JSONObject song : key.length() == 0 ? new ArrayList<JSONObject>() : all(store)) {
					String singer = song.optString("singer");
					boolean bySinger = singer.toLowerCase().contains(key);
					if (bySinger || song.optString("name").toLowerCase().contains(key)) {
						songs.add(songJson(song));
					}
					if (bySinger) {
						if (!singers.containsKey(singer)) {
							singers.put(singer, singerJson(singer));
						}
						JSONObject s = singers.get(singer);
						s.put("count", s.optInt("count") + 1);
					}
				}
				return Store.page(songs, req.intParam("page", 1), req.intParam("limit", 20))
						.put("singers", new JSONArray(singers.values()));
			}
		});

		// the singer classes (a square entry's list), or with "class" the singers of one: all the
		// singers of the store's songs
		server.route(UrlKey.CATEGORY_HOT, new ApiServer.Route() {
			@Override
			public Object answer(ApiServer.Req req) throws Exception {
				if (req.param("class") == null) {
					JSONObject all = new JSONObject().put("title", "全部歌手").put("data_type", "3")
							.put("url", ApiServer.urlOf(UrlKey.CATEGORY_HOT) + "?class=all");
					return new JSONObject().put("title", "歌手分类").put("items", new JSONArray().put(all));
				}
				Map<String, JSONObject> singers = new LinkedHashMap<String, JSONObject>();
				for (JSONObject song : all(store)) {
					String name = song.optString("singer");
					if (!singers.containsKey(name)) {
						singers.put(name, singerJson(name));
					}
					singers.get(name).put("count", singers.get(name).optInt("count") + 1);
				}
				return new JSONArray(singers.values());
			}
		});

		// the songs of one singer
		server.route(UrlKey.SEARCH_SINGER, new ApiServer.Route() {
			@Override
			public Object answer(ApiServer.Req req) throws Exception {
				String singer = req.param("key", "");
				List<JSONObject> songs = new ArrayList<JSONObject>();
				for (JSONObject song : all(store)) {
					if (song.optString("singer").equals(singer)) {
						songs.add(songJson(song));
					}
				}
				return Store.page(songs, req.intParam("page", 1), req.intParam("limit", 20)).put("title", singer);
			}
		});

		// the accompaniment of song "id"; with the "fcid" of an uploaded work, its take
		server.route(UrlKey.URL_SONG, new ApiServer.Route() {
			@Override
			public Object answer(ApiServer.Req req) throws Exception {
				byte[] take = store.takes.get(req.param("fcid", ""));
				if (take != null) {
					return new ApiServer.Media("application/octet-stream", take);
				}
				JSONObject song = song(store, req.param("id"));
				if (song == null || song.optBoolean("nofile")) {
					return null;
				}
				synchronized (store.songs) {
					song.put("downloads", song.optInt("downloads") + 1);
				}
				return Placeholders.wav(seconds(song), song.optString("id"));
			}
		});

		// the lyric of song "id": getlrcx as word-timed LRCX (the lyric views parse it), the net
		// lyric (getlrct, shown as text) as LRC
		for (final String key : new String[] { UrlKey.URL_LYRIC, UrlKey.URL_NETLYRIC }) {
			server.route(key, new ApiServer.Route() {
				@Override
				public Object answer(ApiServer.Req req) throws Exception {
					JSONObject song = song(store, req.param("id"));
					return song == null ? null : key.equals(UrlKey.URL_LYRIC) ? Placeholders.lrcx(song) : Placeholders.lrc(song);
				}
			});
		}

		// the picture of song "id"
		server.route(UrlKey.URL_SONGPIC, new ApiServer.Route() {
			@Override
			public Object answer(ApiServer.Req req) throws Exception {
				return Placeholders.png("song" + req.param("id", ""));
			}
		});

		// a report on song "bzid" from the record screen (its accompaniment's quality, its lyric's
		// errors or timing: the address's "type"), kept with what the app logged
		ApiServer.Route report = new ApiServer.Route() {
			@Override
			public Object answer(ApiServer.Req req) throws Exception {
				if (Store.find(store.songs, "id", req.param("bzid")) == null) {
					throw new PlayerRoutes.ApiError404(req.param("bzid"));
				}
				JSONObject report = new JSONObject().put("type", "feedback_" + req.param("type")).put("from", req.uid())
						.put("bzid", req.param("bzid")).put("reason", req.param("reason", ""));
				synchronized (store.logs) {
					store.logs.add(report);
				}
				return new JSONObject();
			}
		};
		server.route(UrlKey.FEEDBACK_BANZOU_LOWQUALITY, report);
		server.route(UrlKey.FEEDBACK_LYRC_ERROR, report);
		server.route(UrlKey.FEEDBACK_LYRC_UNALIGN, report);
	}

	/** The song of id: a song's own, an invite's (its tid) or a chorus's ("bzid_yqid", as the app names it). */
	static JSONObject song(Store store, String id) {
		JSONObject invite = Store.find(store.works, "tid", id);
		if (invite != null && invite.optBoolean("invite")) {
			id = invite.optString("song");
		}
		return Store.find(store.songs, "id", id == null ? null : id.split("_")[0]);
	}

	private static List<JSONObject> all(Store store) {
		synchronized (store.songs) {
			return new ArrayList<JSONObject>(store.songs);
		}
	}

	private static List<JSONObject> hot(Store store) throws JSONException {
		List<JSONObject> songs = all(store);
		Collections.sort(songs, new Comparator<JSONObject>() {
			@Override
			public int compare(JSONObject a, JSONObject b) {
				return b.optInt("downloads") - a.optInt("downloads");
			}
		});
		List<JSONObject> out = new ArrayList<JSONObject>();
		for (JSONObject song : songs) {
			out.add(songJson(song));
		}
		return out;
	}

	/** A singer in the form JSGAPI reads; the index letter of a name not in Latin letters is "#". */
	private static JSONObject singerJson(String name) throws JSONException {
		char first = name.length() == 0 ? '#' : Character.toUpperCase(name.charAt(0));
		return new JSONObject().put("name", name).put("pinyin", first >= 'A' && first <= 'Z' ? String.valueOf(first) : "#")
				.put("pic", "http://pic.singbox.example/singer/" + name.hashCode() + ".png").put("count", 0);
	}

	private static int seconds(JSONObject song) {
		return song.optInt("duration", 4);
	}

	/** A song in the form Song.fromJson reads; its size is that of the WAV URL_SONG serves. */
	static JSONObject songJson(JSONObject song) throws JSONException {
		String id = song.optString("id");
		JSONArray lines = song.optJSONArray("lyric");
		JSONObject out = new JSONObject();
		out.put("uid", id);
		out.put("bzid", id);
		out.put("name", song.optString("name"));
		out.put("singer", song.optString("singer"));
		out.put("singerpic", ApiServer.urlOf(UrlKey.URL_SONGPIC) + "?id=" + id);
		out.put("lrcpath", ApiServer.urlOf(UrlKey.URL_LYRIC) + "?id=" + id);
		out.put("lrctype", lines != null && lines.length() > 0 ? 1 : 0);
		out.put("size", String.valueOf(44 + Placeholders.RATE * Math.max(1, seconds(song)) * 2));
		return out;
	}
}
