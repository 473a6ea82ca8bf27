/*
 * Robolectric tests of app launch on a 360x640 dp device, using the host shadows for TabHost and
 * Gallery flings. Before each test the StandIns servers are restarted and a fresh Device and
 * Screen are booted. Each test then taps, presses back and settles or passes device time. It
 * checks the activity on top, what is shown, the StandIns API and socket logs, or a toast.
 */
package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static start.JobTests.shows;

import java.io.PrintStream;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.TabHost;

import cn.symetix.gallavia.main.MainTabHostActivity;
import cn.symetix.gonghui.R;

import com.garretra.kshare.WelcomeActivity;

import standin.StandIns;

/** The launch job: a first start goes from the user guide to the five tabs, fed by the stand-ins. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp", shadows = { HostShadows.RealTabHost.class, HostShadows.RealTabSpec.class,
		HostShadows.GalleryFling.class })
public class LaunchJobTest {
	private Device device;
	private Screen screen;

	@Before
	public void setUp() throws Exception {
		// Stopped before being started, so every test gets servers started anew.
		StandIns.stop();
		StandIns.start();
		// Autoflush and UTF-8, so the device's output appears as it is written and non-ASCII text
		// prints intact.
		device = new Device(new PrintStream(System.out, true, "UTF-8"));
		screen = new Screen(device);
		device.boot();
	}

	@After
	public void tearDown() {
		StandIns.stop();
	}

	// Matches the part anywhere in a line.
	private static boolean logged(List<String> log, String part) {
		for (String line : log) {
			if (line.contains(part)) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void firstLaunchShowsTheGuideThenTheTabsWithTheServersData() throws Exception {
		device.launch();
		device.settle(Session.TICK);
		assertTrue(device.top() instanceof WelcomeActivity);
		assertNotNull(device.top().findViewById(R.id.welcome_viewflipper_container));

		screen.tap("image_guide_end", 1);
		device.settle(Session.TICK);
		Activity main = device.top();
		assertTrue(main instanceof MainTabHostActivity);
		TabHost tabs = (TabHost) main.findViewById(android.R.id.tabhost);
		// Relies on RealTabHost: Robolectric's own tab shadow would add each indicator to the host
		// rather than to its TabWidget.
		assertEquals(5, tabs.getTabWidget().getTabCount());
		List<String> api = StandIns.apiLog();
		// The whole log is the failure message, so a failure shows what was actually requested.
		assertTrue(api.toString(), logged(api, "common_config") && logged(api, "common_android"));
		assertTrue(StandIns.socketLog().toString(), logged(StandIns.socketLog(), "login"));

		screen.tap("tabText", 2);
		device.settle(Session.TICK);
		assertTrue("the live tab lists the server's rooms",
				shows(main.getWindow().getDecorView(), "晴天K歌房"));
	}

	@Test
	public void aLaterLaunchShowsTheStartPictureThenTheTabs() throws Exception {
		device.launch();
		device.settle(Session.TICK);
		screen.tap("image_guide_end", 1);
		device.pass(2000);
		screen.back();
		device.settle(Session.TICK);
		screen.back();
		device.settle(Session.TICK);
		// Two back presses close the tab activity and what lies under it, which ends the app.
		assertTrue(device.ended());

		// The guide was finished in the first run, so this start shows the start picture instead.
		device.relaunch();
		device.pass(600);
		Activity welcome = device.top();
		assertTrue(String.valueOf(welcome), welcome instanceof WelcomeActivity);
		assertNull("no guide", welcome.findViewById(R.id.welcome_viewflipper_container));
		View picture = welcome.findViewById(R.id.welcome_img_bg);
		// Polls up to 100 times, sleeping 20 ms of real time and passing 1 ms of device time each
		// round, for at most about 2 s while the picture loads.
		for (int i = 0; i < 100 && !(picture.getBackground() instanceof BitmapDrawable); i++) {
			Thread.sleep(20);
			device.pass(1);
		}
		assertTrue("the served start picture", picture.getBackground() instanceof BitmapDrawable);
		// The picture must be as wide as the window's decor view.
		assertEquals("over the whole screen", welcome.getWindow().getDecorView().getWidth(), picture.getWidth());
		// the picture's 2 s count from the end of the welcome screen's half second
		device.pass(2500);
		assertTrue(device.top() instanceof MainTabHostActivity);
	}

	@Test
	public void withTheServersDownTheAppShowsItsOwnFailure() throws Exception {
		// Stops the servers that setUp started; tearDown's stop then runs a second time.
		StandIns.stop();
		device.launch();
		device.settle(Session.TICK);
		screen.tap("image_guide_end", 1);
		device.settle(Session.TICK);
		Activity main = device.top();
		assertTrue(main instanceof MainTabHostActivity);
		screen.tap("tabText", 2);
		device.settle(Session.TICK);
		// rooms that an earlier test in this JVM left in the app's cache may still show
		assertTrue("the live tab stays up", main == device.top());
		assertTrue(ShadowToast.showedToast("网络访问异常"));
	}
}
