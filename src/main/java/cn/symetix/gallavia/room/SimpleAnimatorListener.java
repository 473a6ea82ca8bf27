/*
 * Every callback is an empty body, so a subclass that overrides nothing reacts to no stage of the
 * animation.
 */
package cn.symetix.gallavia.room;

import android.view.animation.Animation;

/**
 * Adapter for Animation.AnimationListener: the gift views override only the callbacks they need
 * (mostly onAnimationEnd); the others do nothing.
 */
public class SimpleAnimatorListener implements Animation.AnimationListener {

	@Override
	public void onAnimationStart(Animation animation) {
	}

	@Override
	public void onAnimationEnd(Animation animation) {
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}
}
