// Stand-in for the ArrowPopWindows library: a small hint bubble (a PopupWindow) shown beside an
// anchor view. This replacement shows the caller's layout in a dark rounded box, puts the
// caller's message in the layout's first TextView (or in a TextView of its own when the layout
// has none), hands the box to the caller's OnViewCreateListener, and shows it at the anchor on
// the side that show's position names: 0 left, 1 right, 2 above, 3 below. No arrow is drawn.
package com.boelroy.arrowpopwindows.lib;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

public class ArrowPopWindows extends PopupWindow {

	public interface OnViewCreateListener {
		void onViewCreate(ViewGroup viewGroup);
	}

	public ArrowPopWindows(Context context, int layoutId, OnViewCreateListener listener, String message) {
		super(context);
		int pad = (int) (8 * context.getResources().getDisplayMetrics().density);
		LinearLayout box = new LinearLayout(context);
		box.setOrientation(LinearLayout.VERTICAL);
		box.setPadding(pad, pad, pad, pad);
		GradientDrawable bg = new GradientDrawable();
		bg.setColor(0xE0333333);
		bg.setCornerRadius(pad);
		box.setBackgroundDrawable(bg);
		View content = LayoutInflater.from(context).inflate(layoutId, box, false);
		box.addView(content);
		TextView text = firstTextView(content);
		if (text == null) {
			text = new TextView(context);
			text.setTextColor(Color.WHITE);
			box.addView(text);
		}
		text.setText(message);
		setContentView(box);
		setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// A background lets a touch outside close the bubble.
		setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		setOutsideTouchable(true);
		if (listener != null) {
			listener.onViewCreate(box);
		}
	}

	private static TextView firstTextView(View view) {
		if (view instanceof TextView) {
			return (TextView) view;
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				TextView found = firstTextView(group.getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Shows the bubble beside the anchor: position 0 left, 1 right, 2 above, 3 below. */
	public void show(View anchor, int position) {
		View content = getContentView();
		int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		content.measure(unspecified, unspecified);
		int w = content.getMeasuredWidth();
		int h = content.getMeasuredHeight();
		// Offsets are from the anchor's bottom-left corner.
		int x;
		int y;
		switch (position) {
		case 0:
			x = -w;
			y = -(anchor.getHeight() + h) / 2;
			break;
		case 1:
			x = anchor.getWidth();
			y = -(anchor.getHeight() + h) / 2;
			break;
		case 2:
			x = (anchor.getWidth() - w) / 2;
			y = -(anchor.getHeight() + h);
			break;
		default:
			x = (anchor.getWidth() - w) / 2;
			y = 0;
			break;
		}
		showAsDropDown(anchor, x, y);
	}
}
