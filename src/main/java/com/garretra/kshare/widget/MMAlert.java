package com.garretra.kshare.widget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.garretra.kshare.widget.AlertAdapter.MenuItem;

import cn.symetix.gonghui.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's alerts: a list of choices sliding up from the bottom (optional title row, optional
 * exit and cancel rows, built by AlertAdapter), a drop-down list under a view, and a two-button
 * message or view dialog. Choices come back as the item's index counted without the title; the
 * positive button of a two-button dialog gives 102, its negative button, the cancel row and
 * closing without a choice (back key, touch outside) give 101.
 */
public class MMAlert {

	private static final int ID_CANCEL = 101;
	private static final int ID_OK = 102;

	public interface OnAlertSelectId {
		void onClick(int whichButton);
	}

	public interface onItemClickListener {
		void onClick(int whichButton, MenuItem item);
	}

	/**
	 * @param exit
	 *            text of a closing row under the items, or null; chosen, it reports its index
	 *            (items.length)
	 * @param cancel
	 *            whether a cancel row is shown last
	 */
	public static Dialog showAlertListView(Context context, String title, String[] items, String exit,
			boolean cancel, final OnAlertSelectId alertDo) {
		List<MenuItem> menus = new ArrayList<MenuItem>();
		if (items != null) {
			for (String text : items) {
				MenuItem item = new MenuItem();
				item.text = text;
				menus.add(item);
			}
		}
		return showMenuItemListView(context, title, menus, exit, cancel, new onItemClickListener() {
			@Override
			public void onClick(int whichButton, MenuItem item) {
				if (alertDo != null) {
					alertDo.onClick(whichButton);
				}
			}
		});
	}

	public static Dialog showMenuItemListView(Context context, String title, List<MenuItem> items, String exit,
			boolean cancel, final onItemClickListener alertDo) {
		String cancelText = context.getString(R.string.cancel);
		// AlertAdapter adds its title, exit and cancel rows into the list it gets, so it gets a copy
		final AlertAdapter adapter = new AlertAdapter(context, title,
				items == null ? null : new ArrayList<MenuItem>(items), exit, cancel ? cancelText : null);
		final boolean hasTitle = title != null && !title.equals("");
		final MenuItem cancelItem = new MenuItem(cancelText, -1, 0);
		final boolean[] chosen = { false };

		final Dialog dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		ListView list = new ListView(context);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				chosen[0] = true;
				dialog.dismiss();
				if (alertDo == null) {
					return;
				}
				MenuItem item = (MenuItem) adapter.getItem(position);
				if (adapter.types[position] == AlertAdapter.TYPE_CANCEL) {
					alertDo.onClick(ID_CANCEL, item);
				} else {
					alertDo.onClick(hasTitle ? position - 1 : position, item);
				}
			}
		});
		dialog.setContentView(list);
		dialog.setCanceledOnTouchOutside(true);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface d) {
				if (!chosen[0] && alertDo != null) {
					chosen[0] = true;
					alertDo.onClick(ID_CANCEL, cancelItem);
				}
			}
		});
		Window window = dialog.getWindow();
		if (window != null) {
			window.setGravity(Gravity.BOTTOM);
			WindowManager.LayoutParams lp = window.getAttributes();
			lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
			window.setAttributes(lp);
		}
		dialog.show();
		return dialog;
	}

	/**
	 * A list dropping down under parent, width pixels wide; a choice reports its index, closing it
	 * without one reports 101.
	 */
	public static PopupWindow showPopupWindow(View parent, Context context, String title, String[] items,
			int width, final OnAlertSelectId alertDo) {
		List<MenuItem> menus = new ArrayList<MenuItem>();
		if (items != null) {
			for (String text : items) {
				MenuItem item = new MenuItem();
				item.text = text;
				menus.add(item);
			}
		}
		final AlertAdapter adapter = new AlertAdapter(context, title, menus, null, null);
		final boolean hasTitle = title != null && !title.equals("");
		final boolean[] chosen = { false };

		ListView list = new ListView(context);
		list.setAdapter(adapter);
		final PopupWindow popup = new PopupWindow(list, width, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		popup.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
		popup.setOutsideTouchable(true);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> p, View view, int position, long id) {
				chosen[0] = true;
				popup.dismiss();
				if (alertDo != null) {
					alertDo.onClick(hasTitle ? position - 1 : position);
				}
			}
		});
		popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				if (!chosen[0] && alertDo != null) {
					chosen[0] = true;
					alertDo.onClick(ID_CANCEL);
				}
			}
		});
		popup.showAsDropDown(parent);
		return popup;
	}

	/**
	 * A message with an OK and a cancel button, titled with the "alert" string.
	 */
	public static Dialog showMyAlertDialog(Context context, String msg, OnAlertSelectId alertDo) {
		return showMyAlertDialog(context, context.getString(R.string.alert), msg, R.string.ok, R.string.cancel,
				alertDo);
	}

	public static Dialog showMyAlertDialog(Context context, String title, String msg, int okText, int cancelText,
			OnAlertSelectId alertDo) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setMessage(msg);
		return showButtons(builder, okText, cancelText, alertDo);
	}

	/**
	 * A dialog around the given view with an OK and a cancel button.
	 */
	public static Dialog showViewDialog(Context context, String title, View view, int okText, int cancelText,
			OnAlertSelectId alertDo) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setView(view);
		return showButtons(builder, okText, cancelText, alertDo);
	}

	private static Dialog showButtons(AlertDialog.Builder builder, int okText, int cancelText,
			final OnAlertSelectId alertDo) {
		builder.setPositiveButton(okText, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (alertDo != null) {
					alertDo.onClick(ID_OK);
				}
			}
		});
		builder.setNegativeButton(cancelText, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (alertDo != null) {
					alertDo.onClick(ID_CANCEL);
				}
			}
		});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (alertDo != null) {
					alertDo.onClick(ID_CANCEL);
				}
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
		return dialog;
	}
}
