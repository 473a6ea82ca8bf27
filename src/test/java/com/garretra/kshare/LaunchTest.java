package com.garretra.kshare;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.app.Activity;

import cn.symetix.gonghui.R;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	@Test
	public void applicationAndLauncherComeFromTheManifest() {
		assertTrue(RuntimeEnvironment.getApplication() instanceof KShareApplication);
		Activity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		assertNotNull("a first launch shows the user guide",
				welcome.findViewById(R.id.welcome_viewflipper_container));
	}
}
