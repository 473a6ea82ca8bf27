// Stand-in for the Android-PullToRefresh library's PullToRefreshScrollView: PullToRefreshBase
// (see there) wrapping a ScrollView; a view nested in it in a layout goes into the ScrollView.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

public class PullToRefreshScrollView extends PullToRefreshBase {

	public PullToRefreshScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected View createRefreshableView(Context context, AttributeSet attrs) {
		// attrs is ignored here; the library passes them to the ScrollView it builds.
		return new ScrollView(context);
	}
}
