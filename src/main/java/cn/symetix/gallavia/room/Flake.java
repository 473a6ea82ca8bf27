/*
 * Holds the bitmap, position, size and scale state for one item drawn by FlakeView. The gift
 * factory centres the bitmap in a gift-sized box. It sets the scale step to one seventh of the
 * final scale, so FlakeView grows it in about seven frames. It then holds it for noScaleTotalTime
 * before shrinking it by the same step.
 */
package cn.symetix.gallavia.room;

import android.graphics.Bitmap;

import com.garretra.kshare.requestobjs.Gift;

public class Flake {
	Bitmap bitmap;
	int width;
	int height;
	float x, y;
	float speed;
	float rotation;
	float rotationSpeed;
	float SCALE_SPEED_VALULE = 0.06f;
	float scaleSpeed = SCALE_SPEED_VALULE;
	float scaleMaxValue = 1f;
	float scaleValue = 0f;
	long startNoScaleTime = 0;// 开始不用缩放的时间
	long noScaleTotalTime = 3000;// 不缩放的总计时间
	String title = "";

	/**
	 * Starts at a random x above the top edge, with speed 50 to 200, rotation -90 to 90 and spin
	 * -45 to 45.
	 */
	static Flake createFlake(float w, Bitmap bitmap) {
		Flake flake = new Flake();
		flake.width = bitmap.getWidth();
		float ratio = (float) (bitmap.getHeight() / bitmap.getWidth());
		flake.height = bitmap.getHeight();
		flake.x = (float) (Math.random() * (w - flake.width));
		flake.y = 0 - (flake.height + ((float) Math.random() * flake.height));
		flake.speed = 50.0f + (float) (Math.random() * 150);
		flake.rotation = (float) (Math.random() * 180 - 90);
		flake.rotationSpeed = (float) (Math.random() * 90 - 45);
		if (flake.bitmap == null) {
			flake.bitmap = Bitmap.createScaledBitmap(bitmap, flake.width,
					flake.height, true);
		}

		return flake;
	}

	public static Flake createFlake(float w, float h, Gift gift, Bitmap bitmap,
			String title, long totalTime) {
		Flake flake = new Flake();
		flake.width = gift.width;
		flake.height = gift.height;
		// A 200-wide gift with a 100-wide bitmap gives a final scale of 2.
		flake.scaleMaxValue = (float) gift.width / bitmap.getWidth();
		flake.bitmap = bitmap;
		flake.x = (float) (w + flake.width / 2 - flake.bitmap.getWidth()/ 2);
		flake.y = (float) (h + flake.height / 2 - flake.bitmap.getHeight() / 2);
		flake.SCALE_SPEED_VALULE = flake.scaleMaxValue / 7.0f;
		flake.scaleSpeed = flake.SCALE_SPEED_VALULE;
		flake.title = title;
		// Hold time never drops below the 3000 ms default.
		if (totalTime > 3000)// 极限值3s
		{
			flake.noScaleTotalTime = totalTime;
		}
		return flake;
	}
}
