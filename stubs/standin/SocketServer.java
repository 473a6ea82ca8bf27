// Stand-in for the live hall and room socket server that MessageCenter and the live room reach
// through SocketRouter (MINA, UTF-8 lines ending in "\n"), at the address that the API stand-in's
// hall and room server answers give (127.0.0.1 and this server's port). A client line is its
// command form-encoded (cmd=login&uid=..&room=..&...); each answer is one JSON line whose "type" is
// the command, as SocketMessage and LiveMessage read it: "flag" "ack" back to the sender,
// "broadcast" to the others, "error" holding a code of the room ContextError, "tag" echoed.
// login checks the livesig that the API issued and takes the user; join puts the connection in a
// room (the hall is room "1"), answering with the user, the room and its rtmp addresses, and tells
// the room; talk goes to the room; stalk (private) goes to the target user's connections, kept for
// the hall's offline messages when the target is away; leave and logout take the connection out.
// The mic: reqmic puts the user in the room's queue (ack, broadcast); when the mic is free the first
// in the queue goes up: "changemic" with "up" (the user, its "mid" and song) and the rtmp
// addresses to the room, and "openmic" (cmd "server") with the publish address to that user, who
// answers "media" (ack, and "media" with the "anchor" to the others); cancelmic / closemic take a
// user off the queue or the mic ("changemic" with "down"), and so does leaving the room; a turn that
// left the mic is kept by its "mid" with the times its singing began ("media") and it went down
// ("singat", "downat", ms).
// kickuser (the owner or a vice admin) puts "touid" out of the room, whose joins then get 503 for "time" s.
// Any other command of a room member is passed on to the room as it came (a job adds its own with
// command(name, ...)).
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SocketServer {

	public static final String HALL = "1";

	/** Answers one command of a connection. */
	public interface Command {
		void handle(Conn conn, Map<String, String> line) throws Exception;
	}

	/** One client connection: its user, once logged in, and the room it joined. */
	public class Conn {
		final Socket socket;
		final OutputStream out;
		public String uid;
		public JSONObject user;
		public String room;

		Conn(Socket socket) throws IOException {
			this.socket = socket;
			this.out = socket.getOutputStream();
		}

		public synchronized void send(JSONObject message) {
			try {
				out.write((message.toString() + "\n").getBytes("UTF-8"));
				out.flush();
			} catch (IOException e) {
				close();
			}
		}

		void close() {
			try {
				socket.close();
			} catch (IOException e) {
				// closed already
			}
		}
	}

	private final Store mStore;
	private final List<Conn> mConns = Collections.synchronizedList(new ArrayList<Conn>());
	private final Map<String, Command> mCommands = new HashMap<String, Command>();
	/** Per room, the mic queue: each {"uid", "user", "mid", "media", "bzid", "cdata", "onmic"}. */
	private final Map<String, List<JSONObject>> mMics = new HashMap<String, List<JSONObject>>();
	private final Map<String, JSONObject> mTurns = Collections.synchronizedMap(new HashMap<String, JSONObject>());
	/** "rid uid" of a kicked user: until when (ms) the room refuses that user's join (503). */
	private final Map<String, Long> mKicked = Collections.synchronizedMap(new HashMap<String, Long>());
	/** "uid cmd room", one line per command received, oldest first. */
	public final List<String> log = Collections.synchronizedList(new ArrayList<String>());
	private ServerSocket mServer;
	private Thread mAccept;

	public SocketServer(Store store) {
		mStore = store;
		command("login", new Command() {
			@Override
			public void handle(Conn conn, Map<String, String> line) throws Exception {
				String uid = line.get("uid");
				if (uid == null || !mStore.checkLiveSig(uid, line.get("livesig"))) {
					conn.send(error(line, 500));
					return;
				}
				conn.uid = uid;
				conn.user = user(uid, line);
				JSONObject ack = reply(line, "ack");
				ack.put("uid", uid);
				ack.put("user", conn.user);
				conn.send(ack);
			}
		});
		command("join", new Command() {
			@Override
			public void handle(Conn conn, Map<String, String> line) throws Exception {
				String rid = line.get("room");
				JSONObject room = Store.find(mStore.rooms, "rid", rid);
				if (conn.uid == null) {
					conn.send(error(line, 523));
					return;
				}
				if (room == null && !HALL.equals(rid)) {
					conn.send(error(line, 501));
					return;
				}
				String password = room == null ? "" : room.optString("password", "");
				if (password.length() > 0 && !password.equals(line.get("password"))
						&& !conn.uid.equals(room.optString("owner"))) {
					conn.send(error(line, 509));
					return;
				}
				Long kicked = mKicked.get(rid + " " + conn.uid);
				if (kicked != null && kicked > System.currentTimeMillis()) {
					conn.send(error(line, 503));
					return;
				}
				leave(conn);
				conn.room = rid;
				JSONObject roomJson = roomJson(rid);
				JSONObject ack = reply(line, "ack");
				ack.put("uid", conn.uid);
				ack.put("rid", rid);
				ack.put("user", conn.user);
				ack.put("room", roomJson);
				JSONObject rtmp = new JSONObject();
				rtmp.put("urlaud", "rtmp://livedown.singbox.example/aclive");
				rtmp.put("urlpub", "rtmp://liveup.singbox.example/aclive");
				rtmp.put("urls", new JSONArray());
				ack.put("rtmp", rtmp);
				conn.send(ack);
				JSONObject joined = reply(line, "broadcast");
				joined.remove("tag");
				joined.put("uid", conn.uid);
				joined.put("rid", rid);
				joined.put("user", conn.user);
				joined.put("room", roomJson);
				toRoom(rid, conn, joined);
			}
		});
		command("leave", new Command() {
			@Override
			public void handle(Conn conn, Map<String, String> line) throws Exception {
				conn.send(reply(line, "ack"));
				leave(conn);
			}
		});
		command("logout", new Command() {
			@Override
			public void handle(Conn conn, Map<String, String> line) throws Exception {
				conn.send(reply(line, "ack"));
				leave(conn);
				conn.uid = null;
			}
		});
		command("heartbeat", new Command() {
			@Override
			public void handle(Conn conn, Map<String, String> line) {
				// keeps the connection; nothing to answer
			}
		});
		command("ack", new Command() {
			@Override
			public void handle(Conn conn, Map<String, String> line) {
				// the client got a message; nothing is kept waiting for it
			}
		});
		command("talk", new Command() {
			@Override
			public void handle(Conn conn, Map<String, String> line) throws Exception {
				if (conn.room == null) {
					conn.send(error(line, 507));
					return;
				}
				if (empty(line.get("msg"))) {
					conn.send(error(line, 512));
					return;
				}
				JSONObject chat = chat(conn, line);
				conn.send(chat.put("flag", "ack"));
				JSONObject others = new JSONObject(chat.toString());
				others.remove("tag");
				others.remove("flag");
				toRoom(conn.room, conn, others);
			}
		});
		command("reqmic", new Command() {
			@Override
			public void handle(Conn conn, Map<String, String> line) throws Exception {
				if (conn.room == null || conn.uid == null || conn.uid.startsWith("-")) {
					conn.send(error(line, conn.room == null ? 507 : 523));
					return;
				}
				if (mic(conn.room, conn.uid) != null) {
					conn.send(error(line, 529));
					return;
				}
				JSONObject mic = new JSONObject();
				mic.put("uid", conn.uid);
				mic.put("mid", mStore.newId(""));
				mic.put("media", line.containsKey("media") ? line.get("media") : "audio");
				for (String key : new String[] {"bzid", "cdata", "name", "singer", "bztime"}) {
					if (line.containsKey(key)) {
						mic.put(key, line.get(key));
					}
				}
				mic.put("user", micUser(conn.user, mic));
				mic.put("onmic", false);
				mics(conn.room).add(mic);
				JSONObject ack = reply(line, "ack");
				ack.put("uid", conn.uid).put("rid", conn.room).put("user", mic.get("user")).put("mid", mic.get("mid"));
				conn.send(ack);
				JSONObject others = new JSONObject(ack.toString());
				others.remove("tag");
				others.put("flag", "broadcast");
				toRoom(conn.room, conn, others);
				nextMic(conn.room);
			}
		});
		command("media", new Command() {
			@Override
			public void handle(Conn conn, Map<String, String> line) throws Exception {
				JSONObject mic = conn.room == null ? null : mic(conn.room, conn.uid);
				if (mic == null || !mic.optBoolean("onmic")) {
					conn.send(error(line, 507));
					return;
				}
				if (line.containsKey("media")) {
					mic.put("media", line.get("media"));
				}
				mic.put("singat", mic.optLong("singat", System.currentTimeMillis()));
				JSONObject ack = reply(line, "ack").put("uid", conn.uid).put("rid", conn.room).put("media", mic.get("media"));
				conn.send(ack);
				JSONObject others = new JSONObject(ack.toString());
				others.remove("tag");
				others.put("flag", "broadcast");
				others.put("anchor", mic.get("user"));
				toRoom(conn.room, conn, others);
			}
		});
		Command cancel = new Command() {
			@Override
			public void handle(Conn conn, Map<String, String> line) throws Exception {
				String target = empty(line.get("touid")) ? conn.uid : line.get("touid");
				JSONObject mic = conn.room == null ? null : mic(conn.room, target);
				if (mic == null) {
					conn.send(error(line, 507));
					return;
				}
				JSONObject ack = reply(line, "ack").put("uid", target).put("rid", conn.room).put("mid", mic.get("mid"));
				if (line.containsKey("action")) {
					ack.put("action", Integer.parseInt(line.get("action")));
				}
				conn.send(ack);
				JSONObject others = new JSONObject(ack.toString());
				others.remove("tag");
				others.put("flag", "broadcast");
				others.put("user", mic.get("user"));
				toRoom(conn.room, conn, others);
				offMic(conn.room, mic);
			}
		};
		command("cancelmic", cancel);
		command("closemic", cancel);
		// the owner or a vice admin puts "touid" out of the room (the user list's kick), as live_kickuser
		command("kickuser", new Command() {
			@Override
			public void handle(Conn conn, Map<String, String> line) throws Exception {
				JSONObject room = conn.room == null ? null : Store.find(mStore.rooms, "rid", conn.room);
				if (room != null && !RoomRoutes.mayKick(room, conn.uid)) {
					conn.send(error(line, 506));
				} else if (room == null || count(conn.room, line.get("touid")) == 0) {
					conn.send(error(line, 507));
				} else {
					conn.send(reply(line, "ack"));
					kick(conn.room, line.get("touid"), Long.parseLong(line.containsKey("time") ? line.get("time") : "0"));
				}
			}
		});
		command("stalk", new Command() {
			@Override
			public void handle(Conn conn, Map<String, String> line) throws Exception {
				String to = line.get("touid");
				if (conn.uid == null || conn.uid.startsWith("-")) {
					conn.send(error(line, 523));
					return;
				}
				if (empty(to)) {
					conn.send(error(line, 511));
					return;
				}
				if (empty(line.get("msg"))) {
					conn.send(error(line, 512));
					return;
				}
				JSONObject chat = chat(conn, line);
				JSONObject message = new JSONObject(chat.toString());
				message.remove("tag");
				int delivered = 0;
				for (Conn c : conns()) {
					if (to.equals(c.uid) && c.room != null && c.room.equals(conn.room)) {
						c.send(message);
						delivered++;
					}
				}
				if (delivered == 0) {
					if (!HALL.equals(conn.room)) {
						conn.send(error(line, 508));
						return;
					}
					// kept for the target's offline messages
					message.put("id", mStore.newId(""));
					synchronized (mStore.messages) {
						mStore.messages.add(message);
					}
				}
				conn.send(chat.put("flag", "ack"));
			}
		});
	}

	/** Registers the handler for a command (replacing one registered before). */
	public void command(String cmd, Command command) {
		mCommands.put(cmd, command);
	}

	public void start(String host, int port) throws IOException {
		final ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName(host));
		mServer = server;
		mAccept = new Thread(new Runnable() {
			@Override
			public void run() {
				while (!server.isClosed()) {
					try {
						final Conn conn = new Conn(server.accept());
						mConns.add(conn);
						Thread t = new Thread(new Runnable() {
							@Override
							public void run() {
								serve(conn);
							}
						}, "standin-socket-conn");
						t.setDaemon(true);
						t.start();
					} catch (IOException e) {
						// closed by stop()
					}
				}
			}
		}, "standin-socket");
		mAccept.setDaemon(true);
		mAccept.start();
	}

	public int port() {
		return mServer.getLocalPort();
	}

	public void stop() {
		try {
			if (mServer != null) {
				mServer.close();
			}
		} catch (IOException e) {
			// closed already
		}
		mServer = null;
		for (Conn c : conns()) {
			c.close();
		}
		// the port is free once the accept that held the socket has returned
		try {
			if (mAccept != null) {
				mAccept.join(2000);
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** How many connections are in the room now. */
	public int count(String rid) {
		int n = 0;
		for (Conn c : conns()) {
			if (rid.equals(c.room)) {
				n++;
			}
		}
		return n;
	}

	private int count(String rid, String uid) {
		int n = 0;
		for (Conn c : conns()) {
			if (rid.equals(c.room) && uid != null && uid.equals(c.uid)) {
				n++;
			}
		}
		return n;
	}

	private void serve(Conn conn) {
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(conn.socket.getInputStream(), "UTF-8"));
			String text;
			while ((text = in.readLine()) != null) {
				Map<String, String> line = new LinkedHashMap<String, String>();
				ApiServer.parseForm(text.trim(), line);
				String cmd = line.get("cmd");
				String entry = line.get("uid") + " " + cmd + " " + line.get("room");
				log.add(entry);
				System.err.println("[standin socket] " + entry);
				try {
					Command command = mCommands.get(cmd);
					if (command != null) {
						command.handle(conn, line);
					} else if (conn.room != null && cmd != null) {
						relay(conn, line);
					} else {
						conn.send(error(line, 530));
					}
				} catch (Exception e) {
					e.printStackTrace();
					conn.send(error(line, 530));
				}
			}
		} catch (IOException e) {
			// the client went away
		} finally {
			mConns.remove(conn);
			try {
				leave(conn);
			} catch (JSONException e) {
				// nothing more to tell
			}
			conn.close();
		}
	}

	/** The room's mic queue, the user on the mic first. */
	public List<JSONObject> mics(String rid) {
		synchronized (mMics) {
			if (!mMics.containsKey(rid)) {
				mMics.put(rid, Collections.synchronizedList(new ArrayList<JSONObject>()));
			}
			return mMics.get(rid);
		}
	}

	/** The turn on the mic of that mid once it left the mic; null before. */
	public JSONObject turn(String mid) {
		return mTurns.get(mid);
	}

	/** The users in the room now, each once, as the socket's answers carry them. */
	public List<JSONObject> users(String rid) {
		List<JSONObject> users = new ArrayList<JSONObject>();
		List<String> seen = new ArrayList<String>();
		for (Conn c : conns()) {
			if (rid.equals(c.room) && c.user != null && !seen.contains(c.uid)) {
				seen.add(c.uid);
				users.add(c.user);
			}
		}
		return users;
	}

	private JSONObject mic(String rid, String uid) {
		for (JSONObject mic : new ArrayList<JSONObject>(mics(rid))) {
			if (mic.optString("uid").equals(uid)) {
				return mic;
			}
		}
		return null;
	}

	private static JSONObject micUser(JSONObject user, JSONObject mic) throws JSONException {
		JSONObject out = new JSONObject(user == null ? "{}" : user.toString());
		out.put("mid", mic.get("mid"));
		out.put("media", mic.get("media"));
		// a show room's mic sings no accompaniment: its banzou is "0"
		JSONObject banzou = new JSONObject().put("bzid", mic.optString("bzid", "0")).put("name", mic.optString("name"));
		out.put("banzou", banzou.put("singer", mic.optString("singer")).put("bztime", mic.optLong("bztime", 0)));
		return out;
	}

	/** When no one is on the room's mic, the first of its queue goes up. */
	private void nextMic(String rid) throws JSONException {
		List<JSONObject> queue = mics(rid);
		JSONObject up;
		synchronized (queue) {
			if (queue.isEmpty() || queue.get(0).optBoolean("onmic")) {
				return;
			}
			up = queue.get(0);
			up.put("onmic", true);
		}
		String mid = up.getString("mid");
		JSONObject rtmp = new JSONObject();
		rtmp.put("urlaud", "rtmp://livedown.singbox.example/aclive/" + mid);
		rtmp.put("urlpub", "rtmp://liveup.singbox.example/aclive/" + mid);
		JSONObject url = new JSONObject().put("uid", up.get("uid")).put("media", up.get("media"));
		url.put("a", "rtmp://livedown.singbox.example/aclive/" + mid);
		url.put("v", "rtmp://livedown.singbox.example/acvideo/" + mid);
		rtmp.put("urls", new JSONArray().put(url));
		changeMic(rid, up.getJSONObject("user"), null, rtmp, up);
		JSONObject open = new JSONObject();
		open.put("type", "openmic").put("cmd", "server").put("rid", rid).put("uid", up.get("uid"));
		open.put("mid", mid).put("media", up.get("media")).put("rtmp", rtmp);
		open.put("banzou", up.getJSONObject("user").get("banzou")).put("cdata", up.optString("cdata"));
		for (Conn c : conns()) {
			if (rid.equals(c.room) && up.optString("uid").equals(c.uid)) {
				c.send(open);
			}
		}
	}

	/** Takes the mic entry away; if it was on the mic, the room hears so and the next goes up. */
	private void offMic(String rid, JSONObject mic) throws JSONException {
		mics(rid).remove(mic);
		if (mic.optBoolean("onmic")) {
			mTurns.put(mic.optString("mid"), mic.put("downat", System.currentTimeMillis()));
			changeMic(rid, null, mic.getJSONObject("user"), null, null);
			nextMic(rid);
		}
	}

	private void changeMic(String rid, JSONObject up, JSONObject down, JSONObject rtmp, JSONObject song)
			throws JSONException {
		JSONObject change = new JSONObject();
		change.put("type", "changemic").put("flag", "broadcast").put("rid", rid);
		change.put("up", up == null ? new JSONObject() : up);
		change.put("down", down == null ? new JSONObject() : down);
		if (rtmp != null) {
			change.put("rtmp", rtmp);
		}
		if (song != null) {
			change.put("banzou", up.get("banzou"));
		}
		toRoom(rid, null, change);
	}

	/** An unknown command of a room member: ack to it, the same to the rest of the room. */
	private void relay(Conn conn, Map<String, String> line) throws JSONException {
		JSONObject message = reply(line, "ack");
		for (Map.Entry<String, String> e : line.entrySet()) {
			if (!e.getKey().equals("cmd") && !message.has(e.getKey())) {
				message.put(e.getKey(), e.getValue());
			}
		}
		message.put("user", conn.user);
		message.put("rid", conn.room);
		conn.send(message);
		JSONObject others = new JSONObject(message.toString());
		others.remove("tag");
		others.put("flag", "broadcast");
		toRoom(conn.room, conn, others);
	}

	private void leave(Conn conn) throws JSONException {
		String rid = conn.room;
		if (rid == null) {
			return;
		}
		conn.room = null;
		JSONObject mic = count(rid, conn.uid) == 0 ? mic(rid, conn.uid) : null;
		if (mic != null) {
			offMic(rid, mic);
		}
		JSONObject left = new JSONObject();
		left.put("type", "leave");
		left.put("flag", "broadcast");
		left.put("uid", conn.uid);
		left.put("rid", rid);
		left.put("user", conn.user);
		left.put("room", roomJson(rid));
		toRoom(rid, conn, left);
	}

	/** The user is put out of the room for that long: "kickuser" (cmd "server") to everyone there, then the user leaves. */
	public void kick(String rid, String uid, long seconds) throws JSONException {
		mKicked.put(rid + " " + uid, System.currentTimeMillis() + 1000 * seconds);
		for (Conn c : conns()) {
			if (rid.equals(c.room) && uid.equals(c.uid)) {
				JSONObject kick = new JSONObject();
				kick.put("type", "kickuser").put("cmd", "server").put("rid", rid).put("uid", uid).put("user", c.user);
				toRoom(rid, null, kick);
				leave(c);
			}
		}
	}

	void toRoom(String rid, Conn except, JSONObject message) {
		for (Conn c : conns()) {
			if (c != except && rid.equals(c.room)) {
				c.send(message);
			}
		}
	}

	private List<Conn> conns() {
		synchronized (mConns) {
			return new ArrayList<Conn>(mConns);
		}
	}

	private JSONObject chat(Conn conn, Map<String, String> line) throws JSONException {
		JSONObject chat = reply(line, null);
		chat.put("uid", conn.uid);
		chat.put("touid", line.containsKey("touid") ? line.get("touid") : "");
		chat.put("text", line.get("msg"));
		chat.put("from", conn.user);
		if (!empty(line.get("touid"))) {
			chat.put("to", user(line.get("touid"), null));
		}
		chat.put("rid", conn.room);
		chat.put("src", HALL.equals(conn.room) ? "HALL" : "ROOM");
		chat.put("ts", System.currentTimeMillis() / 1000);
		if (line.containsKey("cdata")) {
			chat.put("cdata", line.get("cdata"));
		}
		return chat;
	}

	/** The user as the socket's answers carry it: the store's user, else what the login line said. */
	private JSONObject user(String uid, Map<String, String> line) throws JSONException {
		JSONObject user = mStore.userJson(uid);
		if (mStore.user(uid) == null && line != null) {
			user.put("nickname", line.containsKey("name") ? line.get("name") : "");
			user.put("name", user.get("nickname"));
			user.put("gender", line.containsKey("gender") ? line.get("gender") : "0");
			user.put("face", line.containsKey("face") ? line.get("face") : "");
		}
		return user;
	}

	private JSONObject roomJson(String rid) throws JSONException {
		JSONObject seeded = Store.find(mStore.rooms, "rid", rid);
		JSONObject room = seeded == null ? new JSONObject().put("rid", rid).put("name", "hall")
				: RoomRoutes.roomJson(mStore, seeded, this);
		room.put("usercount", count(rid));
		return room;
	}

	private static JSONObject reply(Map<String, String> line, String flag) throws JSONException {
		JSONObject reply = new JSONObject();
		reply.put("type", line.get("cmd"));
		if (flag != null) {
			reply.put("flag", flag);
		}
		if (line.containsKey("tag")) {
			reply.put("tag", line.get("tag"));
		}
		return reply;
	}

	private static JSONObject error(Map<String, String> line, int code) {
		try {
			return reply(line, "ack").put("error", code);
		} catch (JSONException e) {
			return new JSONObject();
		}
	}

	private static boolean empty(String s) {
		return s == null || s.trim().length() == 0;
	}
}
