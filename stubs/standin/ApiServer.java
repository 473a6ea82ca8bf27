// Stand-in for the app's HTTP servers (the API hosts of UrlKey and the config reply, and the
// picture, audio and lyric hosts), on the JDK's HTTP server at 127.0.0.1:80 (the https URLs on
// 443, with TlsKey's self-signed key); the hosts file
// stubs/standin/hosts points the code's host names here. A request is matched to the UrlKey name
// whose default URL has its host and path (and the fixed query parameters of that URL, e.g.
// cmd=getmics), and answered by the Route registered under that name: JSON in the form JSGAPI's
// parseOut reads ({"result": data}, or {"errno", "errmsg"} for an error). Routes are grouped by
// area (StartRoutes, RoomRoutes, UserRoutes, WorkRoutes); a job adds its own with route(name, ...).
// Requests that no route answers get a placeholder by their kind: a solid-colour PNG for a picture,
// a generated WAV for audio, an LRC text for a lyric; anything else is a 404.
package standin;

import com.garretra.kshare.API.UrlKey;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.json.JSONArray;
import org.json.JSONObject;

public class ApiServer implements HttpHandler {

	/** Answers one route. Returns a JSONObject or JSONArray (sent as "result") or a Media. */
	public interface Route {
		Object answer(Req req) throws Exception;
	}

	/** An error answer: {"errno": errno, "errmsg": errmsg}. */
	public static class ApiError extends Exception {
		private static final long serialVersionUID = 1L;
		public final int errno;

		public ApiError(int errno, String errmsg) {
			super(errmsg);
			this.errno = errno;
		}
	}

	/** A raw answer: bytes of the given content type. */
	public static class Media {
		public final String type;
		public final byte[] data;

		public Media(String type, byte[] data) {
			this.type = type;
			this.data = data;
		}
	}

	/** One request: where it went, its query and form parameters, and its uploaded files. */
	public static class Req {
		public String method;
		public String host;
		public String path;
		/** Query and form parameters together; a form value wins over a query value. */
		public final Map<String, String> params = new LinkedHashMap<String, String>();
		public final Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();
		final Map<String, String> query = new LinkedHashMap<String, String>();
		Store store;

		public String param(String name) {
			return params.get(name);
		}

		public String param(String name, String fallback) {
			String value = params.get(name);
			return value == null || value.length() == 0 ? fallback : value;
		}

		public int intParam(String name, int fallback) {
			try {
				return Integer.parseInt(params.get(name));
			} catch (Exception e) {
				return fallback;
			}
		}

		/** The signed-in user's uid from the token sent as "sig", or null when signed out. */
		public String uid() {
			return store.uidForToken(params.get("sig"));
		}

		/** As uid(), but answers error 23 when signed out, 24 for a risky sign-in (Store). */
		public String signedIn() throws ApiError {
			String uid = uid();
			if (uid == null && store.riskyUid(params.get("sig")) != null) {
				throw new ApiError(24, "");
			}
			if (uid == null) {
				throw new ApiError(23, "请先登录");
			}
			return uid;
		}
	}

	private static class Entry {
		String name;
		Map<String, String> fixed = new HashMap<String, String>();
	}

	public final Store store;
	private final Map<String, Route> mRoutes = new HashMap<String, Route>();
	private final Map<String, List<Entry>> mIndex = new HashMap<String, List<Entry>>();
	/** "METHOD host/path -> route status", one line per request, oldest first. */
	public final List<String> log = Collections.synchronizedList(new ArrayList<String>());
	private HttpServer mServer;
	private HttpsServer mTlsServer;
	private ExecutorService mExecutor;
	/** The socket stand-in, whose address the hall and room server routes give. */
	public final SocketServer socket;

	public ApiServer(Store store, SocketServer socket) {
		this.store = store;
		this.socket = socket;
		for (Map.Entry<String, String> e : UrlKey.defaultUrls.entrySet()) {
			try {
				URI uri = new URI(e.getValue());
				if (uri.getHost() == null) {
					continue;
				}
				Entry entry = new Entry();
				entry.name = e.getKey();
				parseForm(uri.getRawQuery(), entry.fixed);
				String key = uri.getHost() + uri.getPath();
				if (!mIndex.containsKey(key)) {
					mIndex.put(key, new ArrayList<Entry>());
				}
				mIndex.get(key).add(entry);
			} catch (Exception ignored) {
				// not an address (e.g. a plain number)
			}
		}
		StartRoutes.register(this);
		RoomRoutes.register(this);
		UserRoutes.register(this);
		WorkRoutes.register(this);
		RecordRoutes.register(this);
		LoginRoutes.register(this);
		ZoneRoutes.register(this);
		SongRoutes.register(this);
		PlayerRoutes.register(this);
		MessageRoutes.register(this);
		HomeRoutes.register(this);
		PayRoutes.register(this);
		SettingRoutes.register(this);
		ShareRoutes.register(this);
		FamilyRoutes.register(this);
	}

	/** Registers the route for a UrlKey name (replacing one registered before). */
	public void route(String name, Route route) {
		mRoutes.put(name, route);
	}

	public boolean serves(String name) {
		return mRoutes.containsKey(name);
	}

	public void start(String host, int port) throws IOException {
		mServer = HttpServer.create(new InetSocketAddress(host, port), 0);
		mExecutor = Executors.newCachedThreadPool(new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, "standin-api");
				t.setDaemon(true);
				return t;
			}
		});
		mServer.setExecutor(mExecutor);
		mServer.createContext("/", this);
		mServer.start();
	}

	/** Also answers the https URLs (on the TLS port) with TlsKey's self-signed key; after start. */
	public void startTls(String host, int port) throws Exception {
		mTlsServer = HttpsServer.create(new InetSocketAddress(host, port), 0);
		mTlsServer.setHttpsConfigurator(new HttpsConfigurator(TlsKey.serverContext()));
		mTlsServer.setExecutor(mExecutor);
		mTlsServer.createContext("/", this);
		mTlsServer.start();
	}

	public void stop() {
		if (mTlsServer != null) {
			mTlsServer.stop(0);
			mTlsServer = null;
		}
		if (mServer != null) {
			mServer.stop(0);
			mExecutor.shutdownNow();
			mServer = null;
		}
	}

	// ------------------------------------------------------------------ requests

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		Req req = new Req();
		req.store = store;
		req.method = exchange.getRequestMethod();
		String host = exchange.getRequestHeaders().getFirst("Host");
		req.host = host == null ? "" : host.replaceFirst(":\\d+$", "");
		req.path = exchange.getRequestURI().getRawPath();
		parseForm(exchange.getRequestURI().getRawQuery(), req.query);
		req.params.putAll(req.query);
		byte[] body = Store.readAll(exchange.getRequestBody());
		String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
		if (contentType != null && contentType.startsWith("multipart/form-data")) {
			parseMultipart(body, contentType, req);
		} else if (body.length > 0) {
			parseForm(new String(body, "UTF-8"), req.params);
		}

		String name = null;
		int status = 200;
		byte[] out;
		String type = "application/json; charset=utf-8";
		try {
			Entry entry = match(req);
			Object answer;
			if (entry != null) {
				name = entry.name;
				answer = mRoutes.get(name).answer(req);
			} else {
				answer = Placeholders.forRequest(this, req);
				name = answer == null ? "no route" : "placeholder";
			}
			if (answer instanceof Media) {
				type = ((Media) answer).type;
				out = ((Media) answer).data;
			} else if (answer == null) {
				status = 404;
				out = text(error(404, "no route for " + req.host + req.path));
			} else {
				out = text(new JSONObject().put("result", answer));
			}
		} catch (ApiError e) {
			out = text(error(e.errno, e.getMessage()));
		} catch (Exception e) {
			e.printStackTrace();
			status = 500;
			out = text(error(500, String.valueOf(e)));
		}
		send(exchange, status, type, out);
		String line = req.method + " " + req.host + req.path + " -> " + name + " " + status;
		log.add(line);
		System.err.println("[standin] " + line);
	}

	private Entry match(Req req) {
		List<Entry> candidates = mIndex.get(req.host + req.path);
		Entry best = null;
		if (candidates != null) {
			for (Entry e : candidates) {
				if (!mRoutes.containsKey(e.name)) {
					continue;
				}
				boolean all = true;
				for (Map.Entry<String, String> f : e.fixed.entrySet()) {
					all &= f.getValue().equals(req.query.get(f.getKey()));
				}
				if (all && (best == null || e.fixed.size() > best.fixed.size())) {
					best = e;
				}
			}
		}
		return best;
	}

	static JSONObject error(int errno, String errmsg) {
		JSONObject o = new JSONObject();
		try {
			o.put("errno", errno);
			o.put("errmsg", errmsg == null ? "" : errmsg);
		} catch (Exception e) {
			// keys are not null
		}
		return o;
	}

	/**
	 * The JSON text; characters past ASCII are written as JSON u-escapes, so the text reads the same
	 * in any charset the client decodes it with.
	 */
	private static byte[] text(JSONObject reply) throws IOException {
		String s = reply.toString();
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c > 0x7e) {
				sb.append(String.format("\\u%04x", (int) c));
			} else {
				sb.append(c);
			}
		}
		return sb.toString().getBytes("UTF-8");
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] out) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		String range = exchange.getRequestHeaders().getFirst("Range");
		int from = 0;
		int to = out.length - 1;
		if (status == 200 && range != null && range.startsWith("bytes=") && out.length > 0) {
			String[] r = range.substring(6).split("-", -1);
			try {
				from = Math.min(Integer.parseInt(r[0].trim()), out.length);
				if (r.length > 1 && r[1].trim().length() > 0) {
					to = Math.min(Integer.parseInt(r[1].trim()), out.length - 1);
				}
				status = 206;
				exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + out.length);
			} catch (NumberFormatException e) {
				from = 0;
			}
		}
		int length = Math.max(0, to - from + 1);
		exchange.sendResponseHeaders(status, length == 0 ? -1 : length);
		OutputStream os = exchange.getResponseBody();
		if (length > 0) {
			os.write(out, from, length);
		}
		os.close();
	}

	static void parseForm(String raw, Map<String, String> into) {
		if (raw == null || raw.length() == 0) {
			return;
		}
		for (String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			try {
				String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
				String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
				into.put(key, value);
			} catch (Exception e) {
				// a malformed pair is left out
			}
		}
	}

	/** Text parts go into params (UTF-8), parts with a file name into files. */
	private static void parseMultipart(byte[] body, String contentType, Req req) throws IOException {
		int b = contentType.indexOf("boundary=");
		if (b < 0) {
			return;
		}
		String boundary = contentType.substring(b + 9).replace("\"", "").split(";")[0].trim();
		byte[] delimiter = ("--" + boundary).getBytes("ISO-8859-1");
		int pos = indexOf(body, delimiter, 0);
		while (pos >= 0) {
			int start = pos + delimiter.length;
			if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
				break;
			}
			int headersEnd = indexOf(body, "\r\n\r\n".getBytes("ISO-8859-1"), start);
			int next = indexOf(body, delimiter, start);
			if (headersEnd < 0 || next < 0) {
				break;
			}
			String headers = new String(body, start, headersEnd - start, "UTF-8");
			int contentStart = headersEnd + 4;
			int contentEnd = Math.max(contentStart, next - 2);
			byte[] content = new byte[contentEnd - contentStart];
			System.arraycopy(body, contentStart, content, 0, content.length);
			String name = headerValue(headers, "name");
			if (name != null) {
				if (headerValue(headers, "filename") != null) {
					req.files.put(name, content);
				} else {
					req.params.put(name, new String(content, "UTF-8"));
				}
			}
			pos = next;
		}
	}

	private static String headerValue(String headers, String key) {
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("[; ]" + key + "=\"([^\"]*)\"").matcher(headers);
		return m.find() ? m.group(1) : null;
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer: for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	/** The address of a served route, as the config reply gives it: UrlKey's default URL. */
	public static String urlOf(String name) {
		return UrlKey.defaultUrls.get(name);
	}

	static JSONArray array(List<JSONObject> items) {
		JSONArray a = new JSONArray();
		for (JSONObject o : items) {
			a.put(o);
		}
		return a;
	}
}
