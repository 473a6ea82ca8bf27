/*
 * Makes a view blink by looping one alpha animation between fully opaque and fully transparent on
 * that view.
 */
package com.garretra.kshare.utils;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;

public class AnimationUtil {

	/**
	 * 闪烁动画: fades the view out and in again, each half taking duration ms, until the view's
	 * animation is cleared.
	 */
	public static void setBlinkAnima(View view, int duration) {
		// A null view is skipped quietly instead of throwing.
		if (view == null) {
			return;
		}
		// The animation starts at full opacity, so each blink begins by fading out; REVERSE then
		// plays the same fade backwards.
		AlphaAnimation blink = new AlphaAnimation(1.0f, 0.0f);
		blink.setDuration(duration);
		blink.setInterpolator(new LinearInterpolator());
		blink.setRepeatCount(Animation.INFINITE);
		blink.setRepeatMode(Animation.REVERSE);
		view.startAnimation(blink);
	}
}
