/*
 * A FrameLayout that adds no behavior; its three constructors forward context, XML attributes and
 * style to FrameLayout so layouts can inflate it.
 */
package cn.symetix.gallavia.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MainNavigateMenu extends FrameLayout {

	
	public MainNavigateMenu(Context context) {
		super(context);
	}

	public MainNavigateMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MainNavigateMenu(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

}
