/*
 * Runs the whole interactive session as one Robolectric test method: it starts StandIns unless the
 * offline or second flag is set, boots and launches the app through Device, then loops over
 * standard input. Each line that is not blank and does not start with # is echoed after "> " and
 * handed to command, and a command it accepts is followed by settle for one TICK; after every line
 * the screen is printed while the app has not ended. Once the app has ended, only launch is taken,
 * which relaunches it. command splits the line's words into a target and a count and calls the
 * matching Screen or Device method.
 */
package start;

import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import standin.StandIns;

/**
 * The start's session, run by {@link Main}: starts the stand-in servers, launches the manifest's
 * launcher activity and then reads one command a line from standard input, doing the device's part
 * (see README "Start"). After each command the app's work runs (see {@link Device#settle}) and the
 * screen is printed. Not a test of its own: surefire's name patterns leave it out. The screen is
 * 360x640 dp at mdpi; screenshots use Robolectric's native graphics.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp", shadows = { HostShadows.RealTabHost.class, HostShadows.RealTabSpec.class,
		HostShadows.GalleryFling.class })
public class Session {

	/** Fake time that each command lets pass, for the screen to react (layout, short posts). */
	static final long TICK = 250;

	@Test
	public void run() throws Exception {
		// Writes to the process's standard output descriptor in UTF-8 and flushes on every
		// println, so app texts in any script print whatever the default charset is.
		PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, "UTF-8");
		Device d = new Device(out);
		Screen screen = new Screen(d);
		// `bash start.sh offline`: the stand-in servers stay down, as with no network; `bash start.sh
		// second`: a second phone, on the servers of the first start running on this machine
		if (!Boolean.getBoolean("start.offline") && !Boolean.getBoolean("start.second")) {
			StandIns.start();
		}
		try {
			d.boot();
			d.launch();
			d.settle(TICK);
			// The launch itself may already have ended the app; then no screen is printed.
			if (!d.ended()) {
				screen.print();
			}
			BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
			String line;
			while ((line = in.readLine()) != null) {
				line = line.trim();
				if (line.length() == 0 || line.startsWith("#")) {
					continue;
				}
				// While the app has ended, every line but launch is echoed with a note and
				// otherwise ignored.
				if (d.ended() && !line.equals("launch")) {
					out.println("> " + line + "\n(the app has ended: `launch` starts it again)");
					continue;
				}
				out.println("> " + line);
				if (line.equals("launch") && d.ended()) {
					out.println(d.endNote);
					d.relaunch();
					d.settle(TICK);
				} else if (command(line.split("\\s+", 3), d, screen, out)) {
					d.settle(TICK);
				}
				if (!d.ended()) {
					screen.print();
				}
			}
			out.println(d.ended() ? d.endNote : "(end of input)");
		} finally {
			StandIns.stop();
		}
	}

	/** Runs one command; false if it is not one (then it only prints help). */
	static boolean command(String[] w, Device d, Screen screen, PrintStream out) throws Exception {
		String c = w[0];
		// A third word that is only a number is the count: "tap ok 3" gives n 3 and target "ok".
		int n = w.length > 2 && w[2].matches("\\d{1,6}") ? Integer.parseInt(w[2]) : 1;
		// a tap's target is the rest of the line (a text may have spaces), less a number at its end
		String target = w.length > 2 ? (w[1] + " " + w[2]).replaceFirst("\\s+\\d{1,6}$", "") : w.length > 1 ? w[1] : "";
		if (w.length > 2 && !w[2].matches("\\d{1,6}")) {
			// A text target ending in a number takes that number as the count: "tap Sign in 2"
			// splits into tap, Sign and "in 2", so the target becomes "Sign in" and n becomes 2.
			n = w[2].matches(".*\\s\\d{1,6}") ? Integer.parseInt(w[2].replaceFirst(".*\\s", "")) : 1;
		}
		if (c.equals("tap") && w.length > 1) {
			screen.tap(target, n);
		} else if (c.equals("longtap") && w.length > 1) {
			screen.longTap(target, n);
		} else if (c.equals("tapitem") && w.length > 2) {
			// n comes from the third word; a third word that is not a number and does not end in
			// one gives row 1.
			screen.tapItem(w[1], n);
		} else if (c.equals("type") && w.length > 1) {
			screen.type(w[1], w.length > 2 ? w[2] : "");
		} else if (c.equals("back")) {
			screen.back();
		} else if (c.equals("swipe") && w.length > 1) {
			screen.swipe(w[1]);
		} else if (c.equals("screen")) {
			// nothing but the settling and the print
		} else if (c.equals("shot") && w.length > 1) {
			screen.shot(w[1]);
		} else if (c.equals("wait") && w.length > 1 && w[1].matches("\\d+(\\.\\d+)?")) {
			// Seconds may be fractional: "wait 1.5" passes 1500 ms.
			d.pass((long) (Double.parseDouble(w[1]) * 1000));
		} else {
			out.println("(commands: tap ID [N] | longtap ID [N] | tapitem LISTID N | type ID TEXT | back | swipe left|right|up|down"
					+ " | screen | shot FILE.png | wait SECONDS | launch, once the app has ended)");
			// Nothing settles after an unknown command, but the caller still prints the screen.
			return false;
		}
		return true;
	}
}
