/*
 * Sets Robolectric's system properties and the start's mode flags from the first argument, runs
 * Session through JUnitCore, prints each failure's trace to standard error and turns the result
 * into the exit status.
 */
package start;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * The start (README "Start", start.sh): runs the app under Robolectric outside surefire, as one
 * Robolectric "test", {@link Session}, which launches the manifest's launcher and reads typed
 * commands on standard input. Exits 0 at the end of input or when the app closes, 1 when the app
 * throws.
 */
public class Main {

	public static void main(String[] args) {
		// Set only when absent, so a value given to the JVM with -D wins.
		if (System.getProperty("robolectric.usePreinstrumentedJars") == null) {
			System.setProperty("robolectric.usePreinstrumentedJars", "false");
		}
		// bindService creates the app's own service and hands its binder to the caller
		System.setProperty("robolectric.bindRealServices", "true");
		if (args.length > 0 && args[0].equals("offline")) {
			System.setProperty("start.offline", "true");
		}
		if (args.length > 0 && args[0].equals("second")) {
			System.setProperty("start.second", "true");
		}
		Result result = new JUnitCore().run(Session.class);
		System.out.flush();
		for (Failure f : result.getFailures()) {
			System.err.println(f.getTrace());
		}
		// A run in which no test ran at all also exits 1, even though JUnit reports it as
		// successful.
		System.exit(result.wasSuccessful() && result.getRunCount() == 1 ? 0 : 1);
	}
}
