/*
 * Applies a per-child 3D turn in getChildStaticTransformation whenever a child is drawn, taking
 * the angle from the child's distance to the content centre.
 */
package cn.symetix.gallavia.songstudio;

import android.content.Context;
import android.graphics.Camera;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Transformation;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.SpinnerAdapter;

/**
 * Horizontal strip of the singers found by a search. Items turn about their vertical axis the
 * further they stand from the centre (up to MAX_ANGLE degrees), so the centred singer faces the
 * user. An adapter that handles its own item clicks is registered as the click listener.
 */
@SuppressWarnings("deprecation")
public class RotationGallery extends Gallery {
	private static final int MAX_ANGLE = 50;

	private final Camera mCamera = new Camera();

	public RotationGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Without this the gallery never asks for child transformations.
		setStaticTransformationsEnabled(true);
	}

	@Override
	public void setAdapter(SpinnerAdapter adapter) {
		super.setAdapter(adapter);
		if (adapter instanceof AdapterView.OnItemClickListener) {
			setOnItemClickListener((AdapterView.OnItemClickListener) adapter);
		}
	}

	private int getCenterOfGallery() {
		return (getWidth() - getPaddingLeft() - getPaddingRight()) / 2 + getPaddingLeft();
	}

	@Override
	protected boolean getChildStaticTransformation(View child, Transformation t) {
		t.clear();
		t.setTransformationType(Transformation.TYPE_MATRIX);
		int childWidth = child.getWidth();
		// A child not yet laid out gets no transformation.
		if (childWidth == 0) {
			return false;
		}
		int childCenter = child.getLeft() + childWidth / 2;
		// A child one width away from the centre turns MAX_ANGLE; nearer ones turn less.
		float offset = (float) (getCenterOfGallery() - childCenter) / childWidth;
		float angle = Math.max(-MAX_ANGLE, Math.min(MAX_ANGLE, offset * MAX_ANGLE));

		Matrix matrix = t.getMatrix();
		// save and restore keep one child's turn out of the next child's matrix.
		mCamera.save();
		mCamera.rotateY(angle);
		mCamera.getMatrix(matrix);
		mCamera.restore();
		int halfWidth = childWidth / 2;
		int halfHeight = child.getHeight() / 2;
		// Moving to the child's centre and back turns it about its middle, not its left edge.
		matrix.preTranslate(-halfWidth, -halfHeight);
		matrix.postTranslate(halfWidth, halfHeight);
		return true;
	}
}
