/*
 * Static helpers for Robolectric job tests. signIn puts a built Account into the app's shared
 * session, and pass advances the paused main looper while sleeping on the wall clock so the app's
 * own threads also get real time; run waits on that loop for a request's listener to fire. find
 * walks the view tree for text. onPhone boots a Device and Screen and keeps them in static fields,
 * which onSamePhone then reuses, so onPhone must be called first. Phone is a raw socket client
 * that fetches its server's address and livesig over HTTP and then logs in and joins a room.
 */
package start;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garretra.kshare.http.ContextError;
import com.garretra.kshare.requestobjs.Account;
import com.garretra.kshare.requestobjs.RequestObj;
import com.garretra.kshare.requestobjs.SimpleRequestListener;

import standin.StandIns;

/** Helpers that the job tests share: the signed-in user, time passing, what is shown, requests run. */
public final class JobTests {

	private JobTests() {
	}

	/** A seeded user's account as the login answer gives it, not yet signed in. */
	public static Account account(String uid, String userName, String nickname, String token) {
		// Only fills the fields; nothing is registered until signIn passes it to the session.
		Account me = new Account();
		me.uid = uid;
		me.userName = userName;
		me.nickname = nickname;
		me.mToken = token;
		return me;
	}

	/** Signs the seeded user in, as the login does. */
	public static void signIn(String uid, String userName, String nickname, String token) {
		com.garretra.kshare.Session.getSharedSession().addAccount(account(uid, userName, nickname, token), true);
	}

	/** Lets ms pass: the main looper runs and the app's threads answer. */
	public static void pass(long ms) throws Exception {
		// Uses the wall clock, not SystemClock, because worker threads need real time. Example:
		// pass(120) runs rounds at about 0, 50 and 100 ms, so the looper advances 150 ms.
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			// Moves the paused main looper's clock 50 ms on and runs whatever falls due.
			ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
			Thread.sleep(50);
		}
	}

	/** Whether a shown TextView under the view reads the text. */
	public static boolean shows(View view, String text) {
		return find(view, text) != null;
	}

	/** The shown TextView under the view that reads the text, or null. */
	public static View find(View view, String text) {
		// A hidden or gone view is skipped with its whole subtree, so text inside it never
		// matches.
		if (view.getVisibility() != View.VISIBLE) {
			return null;
		}
		// The whole text must be equal; a TextView that only contains the text does not match.
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			return view;
		}
		// Depth-first in child order, so the first match wins; the instanceof test in the
		// condition ends the loop at once for plain views.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = find(((ViewGroup) view).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/**
	 * Set by onPhone and read by onSamePhone; each onPhone call replaces both.
	 */
	private static Device phone;
	private static Screen screen;

	/**
	 * Runs the intent's activity on the start's phone (its activity stack, media store, camera and
	 * crop), then the start's commands (`tap ID`, `wait SECONDS`, `back` ...) as `bash start.sh`
	 * reads them, and returns the activity on top at the end.
	 */
	public static Activity onPhone(Intent intent, String... commands) throws Exception {
		phone = new Device(System.out);
		screen = new Screen(phone);
		phone.boot();
		return onSamePhone(intent, commands);
	}

	/** As onPhone, on the phone of the last onPhone: the intent's activity (none if null) opens over what it shows. */
	public static Activity onSamePhone(Intent intent, String... commands) throws Exception {
		if (intent != null) {
			// The application context is not an activity, so Android requires
			// FLAG_ACTIVITY_NEW_TASK to start one from it.
			RuntimeEnvironment.getApplication().startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
			phone.settle(Session.TICK);
		}
		for (String command : commands) {
			// Splits into at most three parts, so "tap ID 2 x" gives ["tap", "ID", "2 x"]. The
			// device settles only when the command handler returns true.
			if (Session.command(command.split("\\s+", 3), phone, screen, System.out)) {
				phone.settle(Session.TICK);
			}
		}
		return phone.top();
	}

	/** Runs the request's call and waits for its end; the text of its error, "" when it succeeded. */
	public static String run(RequestObj r, Runnable call) throws Exception {
		// A one-element array, so the anonymous listener can set the flag that the loop below
		// reads.
		final boolean[] done = new boolean[1];
		r.setListener(new SimpleRequestListener() {
			@Override
			public void onRequestFinished(RequestObj rObj) {
				done[0] = true;
			}

			@Override
			public void onRequestFailed(RequestObj rObj) {
				done[0] = true;
			}
		});
		call.run();
		// Each pass(50) is about one 50 ms round, so the wait gives up after about 10 s; the error
		// text is read whether or not the request ended.
		for (int i = 0; i < 200 && !done[0]; i++) {
			pass(50);
		}
		return ContextError.getErrorString(r.getErrno(), r.getErrObj());
	}

	/** How many lines of the stand-in servers' API log end with what. */
	public static int served(String what) {
		int n = 0;
		List<String> log = StandIns.apiLog();
		for (String line : log) {
			// Matches only at the end of a line, unlike LaunchJobTest's logged, which matches
			// anywhere.
			n += line.endsWith(what) ? 1 : 0;
		}
		return n;
	}

	/** Another phone on the socket stand-in: the seeded user uid, signed in with the livesig that the API
	 *  issues for its token, in room rid (the hall is room "1"); its lines to and from the server. */
	public static class Phone {
		public final Socket socket;
		public final BufferedReader in;
		private final OutputStream out;

		public Phone(String uid, String rid) throws Exception {
			// The sig parameter is built from uid. The answer's first line is JSON whose result
			// holds addr, port and livesig.
			URL sig = new URL("http://api.singbox.example/apiv5/live/liveserver.sig.php?cmd=livesig&rid=" + rid
					+ "&sig=standin-token-" + uid);
			BufferedReader answer = new BufferedReader(new InputStreamReader(sig.openStream(), "UTF-8"));
			JSONObject server = new JSONObject(answer.readLine()).getJSONObject("result");
			answer.close();
			socket = new Socket(server.getString("addr"), server.getInt("port"));
			// Reads time out after 5 s, so next() throws instead of hanging when no matching line
			// arrives.
			socket.setSoTimeout(5000);
			in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
			out = socket.getOutputStream();
			// Login must go before join; both are sent in the constructor, before any reads.
			send("cmd=login&uid=" + uid + "&livesig=" + server.getString("livesig"));
			send("cmd=join&uid=" + uid + "&room=" + rid);
		}

		public void send(String line) throws Exception {
			// Each message is one newline-ended line of UTF-8, flushed at once.
			out.write((line + "\n").getBytes("UTF-8"));
			out.flush();
		}

		/** The next line of that type (and flag, when given). */
		public JSONObject next(String type, String flag) throws Exception {
			while (true) {
				// Lines of other types are read and dropped, so a later next() cannot see them.
				JSONObject line = new JSONObject(in.readLine());
				if (type.equals(line.optString("type")) && (flag == null || flag.equals(line.optString("flag")))) {
					return line;
				}
			}
		}
	}
}
