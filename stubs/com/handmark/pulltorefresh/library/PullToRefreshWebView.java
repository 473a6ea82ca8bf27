// Stand-in for the Android-PullToRefresh library's PullToRefreshWebView: PullToRefreshBase (see
// there) wrapping a WebView.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebView;

public class PullToRefreshWebView extends PullToRefreshBase {

	public PullToRefreshWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected View createRefreshableView(Context context, AttributeSet attrs) {
		// attrs is ignored here; the library passes them to the WebView it builds.
		return new WebView(context);
	}

	@Override
	public WebView getRefreshableView() {
		return (WebView) super.getRefreshableView();
	}
}
