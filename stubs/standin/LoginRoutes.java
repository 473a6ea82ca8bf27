// Stand-in for the app server's sign-in routes: login and logout, the SMS code sent to a phone (the
// stand-in "sends" it: it keeps the code for that phone and prints it on stderr, where the user of
// the start command reads it; smsCode(phone) gives it to a test), registering or finding a password
// with that code, binding a phone, changing the password, and the picture code (a PNG of four
// digits, also printed on stderr) that VerificationCodeActivity asks for after an error 24: a
// sign-in after three wrong passwords in a row is risky, and the requests with its token answer 24
// until the picture code is typed, which gives a new token. A user's password is kept as
// md5(password) ("password" in the seed is the plain text); the app signs in with
// md5(name + md5(password)), the name being what it typed: the user's name or phone.
package standin;

import com.garretra.kshare.API.UrlKey;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import javax.imageio.ImageIO;

import org.json.JSONObject;

public class LoginRoutes {

	/** Codes sent so far, phone -> {sid, code}, kept in a JDK map that any class loader can read. */
	private static final String SMS = "standin.sms";
	private static final Random RANDOM = new Random();

	static void register(final ApiServer server) {
		final Store store = server.store;

		// {user..., "token", "password", "phone"}: the name (user name, phone or uid) and its hash
		server.route(UrlKey.USER_LOGIN, new ApiServer.Route() {
			@Override
			public Object answer(ApiServer.Req req) throws Exception {
				String name = req.param("username", "");
				JSONObject user = Store.find(store.users, "username", name);
				if (user == null) {
					user = Store.find(store.users, "phone", name);
				}
				if (user == null) {
					user = store.user(name);
				}
				if (user == null) {
					throw new ApiError(15);
				}
				String uid = user.optString("uid");
				String[] failed = codes().remove("failed:" + uid);
				int failures = failed == null ? 0 : Integer.parseInt(failed[1]);
				if (!Store.hash(name + passwordMd5(user)).equals(req.param("password"))) {
					codes().put("failed:" + uid, new String[] { uid, String.valueOf(failures + 1) });
					throw new ApiError(15);
				}
				String token = failures >= 3 ? store.signInRisky(uid) : store.signIn(uid);
				return signedIn(store, user, name, token, false);
			}
		});

		server.route(UrlKey.USER_LOGOUT, new ApiServer.Route() {
			@Override
			public Object answer(ApiServer.Req req) throws Exception {
				store.signOut(req.param("sig"));
				return new JSONObject();
			}
		});

		// {"sid", "uid", "nickname"}: a new code for the phone; uid and nickname when it is a user's
		server.route(UrlKey.COMMON_SMSCODE_V2, new ApiServer.Route() {
			@Override
			public Object answer(ApiServer.Req req) throws Exception {
				String phone = req.param("phone", "");
				if (!phone.matches("1\\d{10}")) {
					throw new ApiError(31);
				}
				String[] sent = codes().get(phone);
				String sid = req.param("sid", "");
				if (sid.length() > 0 && (sent == null || !sid.equals(sent[0]))) {
					throw new ApiError(28);
				}
				String code = String.format("%06d", RANDOM.nextInt(1000000));
				codes().put(phone, new String[] { sent == null ? store.newId("sms") : sent[0], code });
				System.err.println("[standin] SMS to " + phone + ": your code is " + code);
				JSONObject user = Store.find(store.users, "phone", phone);
				JSONObject out = new JSONObject().put("sid", codes().get(phone)[0]);
				if (user != null) {
					out.put("uid", user.optString("uid")).put("nickname", user.optString("nickname"));
				}
				return out;
			}
		});

		// register (a new phone) or set a new password (a user's phone): the user signed in
		server.route(UrlKey.COMMON_EXCHANGEPHONE, new ApiServer.Route() {
			@Override
			public Object answer(ApiServer.Req req) throws Exception {
				String phone = checkCode(req);
				String token = new JSONObject(req.param("opentoken", "{}")).optString("token");
				JSONObject user = Store.find(store.users, "phone", phone);
				boolean created = user == null;
				if (created) {
					user = new JSONObject().put("uid", store.newId("")).put("username", phone).put("phone", phone)
							.put("nickname", "爱唱" + phone.substring(7)).put("level", 1);
					synchronized (store.users) {
						store.users.add(user);
					}
				}
				user.put("pwmd5", token);
				return signedIn(store, user, phone, store.signIn(user.optString("uid")), created);
			}
		});

		// the signed-in user binds a phone that no other user holds, with a password for it
		server.route(UrlKey.USER_BINDPHONE, new ApiServer.Route() {
			@Override
			public Object answer(ApiServer.Req req) throws Exception {
				JSONObject user = store.user(req.signedIn());
				String phone = checkCode(req);
				JSONObject holder = Store.find(store.users, "phone", phone);
				if (holder != null && holder != user) {
					throw new ApiError(-10);
				}
				user.put("phone", phone);
				user.put("pwmd5", new JSONObject(req.param("opentoken", "{}")).optString("token"));
				return signedIn(store, user, req.param("username", user.optString("username")), req.param("sig"), false);
			}
		});

		// the signed-in user's share platform "account_type" unbound: the user as user_login gives it
		server.route(UrlKey.USER_UNBIND, new ApiServer.Route() {
			@Override
			public Object answer(ApiServer.Req req) throws Exception {
				JSONObject user = store.user(req.signedIn());
				synchronized (store.users) {
					JSONObject auth = user.optJSONObject("auth");
					if (auth != null) {
						auth.remove(req.param("account_type", ""));
					}
				}
				return signedIn(store, user, user.optString("username"), req.param("sig"), false);
			}
		});

		// {"password"}: the new hash for the name the app signed in with, after the old password
		server.route(UrlKey.USER_CHANGEPASSWORD, new ApiServer.Route() {
			@Override
			public Object answer(ApiServer.Req req) throws Exception {
				JSONObject user = store.user(req.signedIn());
				if (!passwordMd5(user).equals(req.param("oldpassword"))) {
					throw new ApiError(30);
				}
				String token = new JSONObject(req.param("opentoken", "{}")).optString("token");
				user.put("pwmd5", token);
				return new JSONObject().put("password", Store.hash(req.param("username", "") + token));
			}
		});

		// {"image"}: a new picture code for the signed-in user, a PNG of its digits in Base64
		server.route(UrlKey.COMMON_VALIDCODE, new ApiServer.Route() {
			@Override
			public Object answer(ApiServer.Req req) throws Exception {
				return new JSONObject().put("image", picture(riskyOrSignedIn(store, req)));
			}
		});

		// {"token"}: the typed picture code was right, a new sign-in; else error 25 with a new "image"
		server.route(UrlKey.COMMON_VALIDATE, new ApiServer.Route() {
			@Override
			public Object answer(ApiServer.Req req) throws Exception {
				String uid = riskyOrSignedIn(store, req);
				String[] shown = codes().remove("picture:" + uid);
				if (shown == null || !shown[1].equals(req.param("code"))) {
					JSONObject failed = ApiServer.error(25, "").put("image", picture(uid));
					return new ApiServer.Media("application/json; charset=utf-8",
							failed.toString().getBytes("UTF-8"));
				}
				store.signOut(req.param("sig"));
				return new JSONObject().put("token", store.signIn(uid));
			}
		});
	}

	/** The uid of the request's risky token, else of its signed-in one. */
	private static String riskyOrSignedIn(Store store, ApiServer.Req req) throws ApiServer.ApiError {
		String risky = store.riskyUid(req.param("sig"));
		return risky != null ? risky : req.signedIn();
	}

	/** The picture code last shown to the user, or null. */
	public static String pictureCode(String uid) {
		String[] shown = codes().get("picture:" + uid);
		return shown == null ? null : shown[1];
	}

	/** The code last sent to the phone, or null. */
	public static String smsCode(String phone) {
		String[] sent = codes().get(phone);
		return sent == null ? null : sent[1];
	}

	@SuppressWarnings("unchecked")
	private static Map<String, String[]> codes() {
		synchronized (System.getProperties()) {
			Object map = System.getProperties().get(SMS);
			if (!(map instanceof Map)) {
				map = java.util.Collections.synchronizedMap(new HashMap<String, String[]>());
				System.getProperties().put(SMS, map);
			}
			return (Map<String, String[]>) map;
		}
	}

	/** The request's phone, when its "smscode" is the one sent to it (used up then). */
	private static String checkCode(ApiServer.Req req) throws ApiError {
		String phone = req.param("phone", "");
		String[] sent = codes().get(phone);
		if (sent == null || !sent[0].equals(req.param("sid"))) {
			throw new ApiError(28);
		}
		if (!sent[1].equals(req.param("smscode"))) {
			throw new ApiError(27);
		}
		codes().remove(phone);
		return phone;
	}

	/** md5(password) of a user. */
	static String passwordMd5(JSONObject user) {
		return user.has("pwmd5") ? user.optString("pwmd5") : Store.hash(user.optString("password"));
	}

	private static JSONObject signedIn(Store store, JSONObject user, String name, String token, boolean created)
			throws Exception {
		JSONObject out = store.userJson(user.optString("uid"));
		out.put("username", name);
		out.put("token", token);
		out.put("password", Store.hash(name + passwordMd5(user)));
		out.put("phone", user.optString("phone", ""));
		out.put("isnew", created ? 1 : 0);
		// the share platforms the user has bound, as Account keeps them ("authStr")
		if (user.has("auth")) {
			out.put("authStr", user.get("auth").toString());
		}
		return out;
	}

	private static String picture(String uid) throws Exception {
		String code = String.format("%04d", RANDOM.nextInt(10000));
		codes().put("picture:" + uid, new String[] { uid, code });
		BufferedImage image = new BufferedImage(96, 36, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, 96, 36);
		g.setColor(Color.BLACK);
		g.setFont(new Font(Font.MONOSPACED, Font.BOLD, 24));
		g.drawString(code, 12, 27);
		g.dispose();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		System.err.println("[standin] picture code for " + uid + ": " + code);
		return java.util.Base64.getEncoder().encodeToString(png.toByteArray());
	}

	/** An error whose text is the app's own (ContextError's) for the code. */
	private static class ApiError extends ApiServer.ApiError {
		private static final long serialVersionUID = 1L;

		ApiError(int errno) {
			super(errno, "");
		}
	}
}
