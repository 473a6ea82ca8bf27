// Stand-in for the PhotoView library's PhotoView: an ImageView that shows the whole image and
// zooms it. This small replacement fits the image in the view and toggles a 2x zoom about the
// tapped point on a double tap.
package uk.co.senab.photoview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageView;

public class PhotoView extends ImageView {

	private static final float ZOOM = 2f;

	private final GestureDetector mGestureDetector;

	public PhotoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.FIT_CENTER);
		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				boolean zoomIn = getScaleX() == 1f;
				setPivotX(e.getX());
				setPivotY(e.getY());
				setScaleX(zoomIn ? ZOOM : 1f);
				setScaleY(zoomIn ? ZOOM : 1f);
				return true;
			}
		});
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// No pinch zoom or panning here, unlike the library's PhotoView; only a double tap changes
		// the scale.
		return mGestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
	}
}
