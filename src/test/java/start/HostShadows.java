/*
 * Shadows that stand in for Robolectric's own so that TabHost and Gallery code runs as it would on
 * a phone. The two empty TabHost and TabSpec shadows declare no @Implementation, so they only
 * displace the built-in shadows and leave the framework's methods in place. GalleryFling lets at
 * most one real fling step run per frame of SystemClock time and requeues any earlier step.
 */
package start;

import java.lang.reflect.Field;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowViewGroup;

import android.os.SystemClock;
import android.view.View;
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
	 * A Gallery's fling posts itself again until its Scroller's time is up; on a phone a frame's
	 * time passes between the posts, under Robolectric's paused clock none does and the main looper
	 * never comes to rest. Here each step waits for the next frame: a step that comes before it is
	 * posted again for then, so the looper rests between steps and the device's clock moves the
	 * fling on.
	 */
	@Implements(className = "android.widget.Gallery$FlingRunnable", isInAndroidSdk = false)
	public static class GalleryFling {
		private static final long FRAME = 16;

		@RealObject
		Object real;
		/**
		 * Starts one frame back, so the first step's wait is -now, which is never positive, and
		 * that step runs at once.
		 */
		private long last = -FRAME;

		@Implementation
		protected void run() {
			// Example: last = 1000 and now = 1005 give wait = 11, so the step is reposted 11 ms
			// later; at now = 1016 the wait is 0 and it runs.
			long wait = last + FRAME - SystemClock.uptimeMillis();
			if (wait > 0) {
				try {
					// The fling runnable is an inner class, and this$0 is its enclosing Gallery,
					// whose postDelayed requeues it on that view.
					Field outer = real.getClass().getDeclaredField("this$0");
					outer.setAccessible(true);
					((View) outer.get(real)).postDelayed((Runnable) real, wait);
				} catch (ReflectiveOperationException e) {
					throw new IllegalStateException(e);
				}
				return;
			}
			// Stamped before the real step runs, so the repost that step makes is measured from
			// here.
			last = SystemClock.uptimeMillis();
			// Calls the framework's run past this shadow; calling run on real would come straight
			// back here.
			Shadow.directlyOn(real, "android.widget.Gallery$FlingRunnable", "run");
		}
	}
}
