/*
 * Builds a four-page onboarding view from a layout and keeps its row of page indicators in step
 * with swipes reported by GuidScrollLayout. Each left or right scroll moves mIndex within 0..3 and
 * enables only the matching indicator. Scrolling beyond either end hands the current index to the
 * UserGuideListener.
 */
package com.garretra.kshare.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.symetix.gonghui.R;

import java.lang.ref.WeakReference;

public class UserGuideView implements GuidScrollLayout.OnScrollListener {

	private final WeakReference<Context> mContext;
	private GuidScrollLayout scrollLayout;
	private LinearLayout pageLayout;
	private ImageView[] pageImages;
	private int mIndex = 0;
	private UserGuideListener mListener;
	private static final int TOTAL_IMAGE = 4;

	private final View mView;

	public UserGuideView(Context context) {
		pageImages = new ImageView[TOTAL_IMAGE];
		mContext = new WeakReference<Context>(context);
		// The weakly held Context is dereferenced only here, during construction, while the caller
		// still holds it.
		mView = LayoutInflater.from(mContext.get()).inflate(R.layout.widget_new_user_guide, null);
		scrollLayout = (GuidScrollLayout) mView.findViewById(R.id.ScrollLayout);
		scrollLayout.setOnScrollListener(this);
		pageLayout = (LinearLayout) mView.findViewById(R.id.seletor);
		pageImages[0] = (ImageView) mView.findViewById(R.id.select1);
		pageImages[1] = (ImageView) mView.findViewById(R.id.select2);
		pageImages[2] = (ImageView) mView.findViewById(R.id.select3);
		pageImages[3] = (ImageView) mView.findViewById(R.id.select4);
		// Syncs the indicators to page 0 at construction.
		onPageChange();
	}

	public void setUserGuidLisnter(UserGuideListener listener) {
		mListener = listener;
	}

	public View getView() {
		return mView;
	}

	/**
	 * Exactly one indicator, the one at mIndex, is enabled; the rest are disabled.
	 */
	private void onPageChange() {
		for (int i = 0; i < TOTAL_IMAGE; i++) {
			if (mIndex == i) {
				pageImages[i].setEnabled(true);
			} else {
				pageImages[i].setEnabled(false);
			}
		}
		pageLayout.requestLayout();

	}

	@Override
	public void onScrollLeft() {
		if (mIndex > 0) {
			mIndex--;
			onPageChange();
		}
	}

	@Override
	public void onScrollRight() {
		if (mIndex < TOTAL_IMAGE - 1) {
			mIndex++;
			onPageChange();
		}
	}

	@Override
	public void onScrollOutOfRange() {
		// Requires setUserGuidLisnter to have been called first; otherwise mListener is null.
		mListener.onUserGuideListener(mIndex);
	}

	public interface UserGuideListener {
		public void onUserGuideListener(int index);
	}

	public void clearImage() {
		for (ImageView imageView : pageImages) {
			imageView.setImageBitmap(null);
		}
	}
}
