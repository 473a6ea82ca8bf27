package start;

import java.util.concurrent.TimeUnit;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowViewGroup;

import android.widget.TabHost;

/**
 * Where Robolectric, the host, behaves unlike a phone in ways that the app's screens meet, these
 * shadows (registered by {@link Session}) let the framework's own code run as it does there.
 */
public class HostShadows {

	/**
	 * Robolectric's ShadowTabHost fakes tabs: it adds each indicator to the host itself instead of
	 * its TabWidget and switches no content, so a FragmentTabHost shows its indicators over the
	 * screen. This empty shadow and {@link RealTabSpec} replace it, and TabHost runs.
	 */
	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	/**
	 * A Gallery's fling posts itself again until its Scroller's time is up; on a phone time passes
	 * between the posts, under Robolectric's paused clock none does and the main looper never comes
	 * to rest. Each step of the fling here takes one frame's time.
	 */
	@Implements(className = "android.widget.Gallery$FlingRunnable", isInAndroidSdk = false)
	public static class GalleryFling {
		@RealObject
		Object real;

		@Implementation
		protected void run() {
			ShadowSystemClock.advanceBy(16, TimeUnit.MILLISECONDS);
			Shadow.directlyOn(real, "android.widget.Gallery$FlingRunnable", "run");
		}
	}
}
