// Stand-in for the app server's database: the in-memory store behind the API and socket
// stand-ins (users, rooms, works, songs, comments, messages, and the server-side settings that the
// start reads: config tag, third-party texts, machine settings, room properties, start pictures,
// banners, latest version). It is seeded from stubs/standin/seed.json, read from the working
// directory (the project root, for mvn test and the start command); what the app posts is added
// here and read back. Sign-in tokens ("sig") and live signatures ("livesig") are issued here.
package standin;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Store {

	public static final String SEED_FILE = "stubs/standin/seed.json";

	/** The server-side settings of the seed: "config_tag", "third", "machine", "property", "version"... */
	public final JSONObject settings;
	public final List<JSONObject> users;
	public final List<JSONObject> rooms;
	public final List<JSONObject> works;
	public final List<JSONObject> songs;
	public final List<JSONObject> comments;
	public final List<JSONObject> messages;
	public final List<JSONObject> banners;
	public final List<JSONObject> startPics;
	/** What the app sent to the log and event routes. */
	public final List<JSONObject> logs = new ArrayList<JSONObject>();
	/** Pictures the app uploaded (faces, album pictures), by id. */
	public final Map<String, byte[]> pictures = new HashMap<String, byte[]>();
	/** The takes of the works the app uploaded (the file it sent), by the work's tid. */
	public final Map<String, byte[]> takes = new HashMap<String, byte[]>();

	private final Map<String, String> mTokens = new HashMap<String, String>();
	private final Map<String, String> mLiveSigs = new HashMap<String, String>();
	/** Tokens of a risky sign-in: not signed in until the picture code is typed (error 24). */
	private final Map<String, String> mRisky = new HashMap<String, String>();
	private int mNextId = 1;

	public Store(JSONObject seed) {
		settings = seed;
		users = list(seed, "users");
		rooms = list(seed, "rooms");
		works = list(seed, "works");
		songs = list(seed, "songs");
		comments = list(seed, "comments");
		messages = list(seed, "messages");
		banners = list(seed, "banners");
		startPics = list(seed, "start_pics");
		for (JSONObject user : users) {
			if (user.has("token")) {
				mTokens.put(user.optString("token"), user.optString("uid"));
			}
		}
	}

	public static Store load() throws IOException, JSONException {
		File file = new File(SEED_FILE);
		InputStream in = new FileInputStream(file);
		try {
			return new Store(new JSONObject(new String(readAll(in), "UTF-8")));
		} finally {
			in.close();
		}
	}

	static byte[] readAll(InputStream in) throws IOException {
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) > 0) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}

	/** The settings' array "name"; when the seed has none, an empty one, kept there for what is added. */
	public JSONArray settingsArray(String name) throws JSONException {
		JSONArray array = settings.optJSONArray(name);
		if (array == null) {
			synchronized (settings) {
				if (settings.optJSONArray(name) == null) {
					settings.put(name, new JSONArray());
				}
				array = settings.optJSONArray(name);
			}
		}
		return array;
	}

	private static List<JSONObject> list(JSONObject seed, String name) {
		List<JSONObject> list = new ArrayList<JSONObject>();
		JSONArray array = seed.optJSONArray(name);
		for (int i = 0; array != null && i < array.length(); i++) {
			if (array.optJSONObject(i) != null) {
				list.add(array.optJSONObject(i));
			}
		}
		return list;
	}

	/** A new id for something the app posts, e.g. "90001". */
	public synchronized String newId(String prefix) {
		return prefix + (90000 + mNextId++);
	}

	public static JSONObject find(List<JSONObject> list, String key, String value) {
		synchronized (list) {
			for (JSONObject item : list) {
				if (value != null && value.equals(item.optString(key, null))) {
					return item;
				}
			}
		}
		return null;
	}

	public JSONObject user(String uid) {
		return find(users, "uid", uid);
	}

	// ------------------------------------------------------------------ sign-in

	/** A new token for uid (a seeded user may hold one as "token"); the app sends it back as "sig". */
	public synchronized String signIn(String uid) {
		String token = hash("token:" + uid + ":" + mNextId++);
		mTokens.put(token, uid);
		return token;
	}

	/** A token for uid that asks for the picture code first (requests with it answer error 24). */
	public synchronized String signInRisky(String uid) {
		String token = hash("risky:" + uid + ":" + mNextId++);
		mRisky.put(token, uid);
		return token;
	}

	/** The uid that a risky token was issued to, or null. */
	public synchronized String riskyUid(String token) {
		return token == null ? null : mRisky.get(token);
	}

	/** The token is no longer signed in. */
	public synchronized void signOut(String token) {
		mTokens.remove(token);
		mRisky.remove(token);
	}

	/** The uid that the token was issued to, or null. */
	public synchronized String uidForToken(String token) {
		return token == null ? null : mTokens.get(token);
	}

	/** A live signature for uid in room rid, checked by the socket stand-in at login. */
	public synchronized String issueLiveSig(String uid, String rid) {
		String sig = hash("live:" + uid + ":" + rid + ":" + mNextId++);
		mLiveSigs.put(sig, uid);
		return sig;
	}

	public synchronized boolean checkLiveSig(String uid, String sig) {
		return sig != null && uid != null && uid.equals(mLiveSigs.get(sig));
	}

	public static String hash(String text) {
		try {
			byte[] d = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : d) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	// ------------------------------------------------------------------ answers' shapes

	/** A user in the form User.parseUser and the app's user lists read. */
	public JSONObject userJson(String uid) throws JSONException {
		JSONObject user = user(uid);
		JSONObject out = new JSONObject();
		out.put("uid", uid);
		if (user != null) {
			out.put("username", user.optString("username", ""));
			out.put("nickname", user.optString("nickname", ""));
			out.put("name", user.optString("nickname", ""));
			out.put("gender", user.optInt("gender", 0));
			out.put("face", user.optString("face", ""));
			out.put("level", user.optInt("level", 0));
			out.put("levelname", user.optString("levelname", ""));
			out.put("signature", user.optString("signature", ""));
		}
		return out;
	}

	/**
	 * One page of items in the list form the app's paged lists read: {"total", "page",
	 * "page_count", "items"}; page counts from 1.
	 */
	public static JSONObject page(List<JSONObject> items, int page, int limit) throws JSONException {
		if (limit <= 0) {
			limit = 20;
		}
		int pageCount = (items.size() + limit - 1) / limit;
		page = Math.max(1, page);
		JSONArray array = new JSONArray();
		for (int i = (page - 1) * limit; i < items.size() && i < page * limit; i++) {
			array.put(items.get(i));
		}
		JSONObject out = new JSONObject();
		out.put("total", items.size());
		out.put("page", page);
		out.put("page_count", pageCount);
		out.put("items", array);
		return out;
	}
}
