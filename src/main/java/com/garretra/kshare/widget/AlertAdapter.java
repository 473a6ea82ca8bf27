/*
 * Adapter for a menu dialog list built from an optional title row, the caller's button items, and
 * optional exit and cancel rows. The constructor inserts the extra rows into the item list and
 * records each position's row type in the types array. getView reads that array to choose a layout
 * for each row, and it reuses a recycled view only when its holder has the same type. A title row
 * at position 0 is reported as disabled.
 */
package com.garretra.kshare.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.symetix.gonghui.R;

import java.util.ArrayList;
import java.util.List;

public class AlertAdapter extends BaseAdapter {
	public final static int TYPE_BUTTON = 0;
	public final static int TYPE_TITLE = 1;
	public final static int TYPE_EXIT = 2;
	public final static int TYPE_CANCEL = 3;

	/**
	 * Holds a row's looked-up text views together with the row type it was inflated for.
	 */
	static class ViewHolder {
		TextView text;
		TextView notifyNum;
		int type;
	}

	public static class MenuItem {
		public String text = "";
		public int notifyNum = 0;
		/**
		 * Left at -1 for rows the constructor adds; getView takes the row type from the types
		 * array, not from this field.
		 */
		public int itemType = -1;

		public MenuItem() {
		}

		public MenuItem(String text, int type, int num) {
			this.text = text;
			this.itemType = type;
			this.notifyNum = num;
		}
	}

	private List<MenuItem> items;
	/**
	 * Row type per position, sized for the caller's items plus three optional rows; entries never
	 * set stay 0, which is TYPE_BUTTON.
	 */
	public int[] types;
	private boolean isTitle = false;
	private boolean btnNormaNoBg = false;
	private Context context;

	/**
	 * 
	 * @param context
	 * @param title
	 *            可能为null 如果不为空 为标题
	 * @param texts
	 *            标题和按钮名称清单
	 * @param exit
	 *            可能为null 一般为应用退出
	 * @param cancel
	 *            可能为null
	 */
	public AlertAdapter(Context context, String title, List<MenuItem> texts,
			String exit, String cancel) {

		// A non-empty list is used as given, so the title, exit and cancel rows are added to the
		// caller's own list object.
		if (texts == null || texts.size() == 0) {
			items = new ArrayList<AlertAdapter.MenuItem>();
		} else {
			items = texts;
		}
		types = new int[items.size() + 3];
		this.context = context;
		// 创建标题
		if (title != null && !title.equals("")) {
			types[0] = TYPE_TITLE;
			isTitle = true;
			MenuItem item = new MenuItem();
			item.text = title;
			items.add(0, item);
		}

		// 退出
		if (exit != null && !exit.equals("")) {
			// Uses the size after any title insertion, so the type lands at the new row's index.
			// Example: a title plus 2 buttons gives size 3, so types[3] = TYPE_EXIT, and the
			// cancel row then gets types[4] inside the array of 5.
			types[items.size()] = TYPE_EXIT;
			MenuItem item = new MenuItem();
			item.text = exit;
			items.add(item);
		}

		// 取消
		if (cancel != null && !cancel.equals("")) {
			types[items.size()] = TYPE_CANCEL;
			MenuItem item = new MenuItem();
			item.text = cancel;
			items.add(item);
		}
	}

	public int getCount() {
		return items.size();
	}

	public Object getItem(int id) {
		return items.get(id);
	}

	public long getItemId(int id) {
		return 0;
	}

	/**
	 * Keeps the title row from being clicked.
	 */
	public boolean isEnabled(int position) {
		if (position == 0 && isTitle) {
			return false;
		} else {
			return super.isEnabled(position);
		}
	}

	public View getView(int position, View reUseableView, ViewGroup parent) {
		MenuItem item = (MenuItem) getItem(position);
		if (item == null) {
			return null;
		}
		String textString = item.text;
		int type = types[position];

		ViewHolder holder;
		// A recycled view of a different type is replaced, because each type has its own layout.
		if (reUseableView == null
				|| ((ViewHolder) reUseableView.getTag()).type != type) {
			holder = new ViewHolder();
			if (type == TYPE_CANCEL) {
				reUseableView = View.inflate(context,
						R.layout.alert_dialog_menu_list_layout_cancel, null);
			} else if (type == TYPE_BUTTON) {
				reUseableView = View.inflate(context,
						R.layout.alert_dialog_menu_list_layout, null);
				// The flag is read only when a button row is first inflated, so changing it later
				// affects only newly inflated rows.
				if (btnNormaNoBg) {
					reUseableView.findViewById(R.id.popup_text)
							.setBackgroundResource(
									R.drawable.btn_style_alert_popupwindow_button);
				}
				// Only button rows look up the count view; for other types holder.notifyNum stays
				// null and the count block below is skipped.
				holder.notifyNum = (TextView) reUseableView
						.findViewById(R.id.popup_notify_count);
			} else if (type == TYPE_TITLE) {
				reUseableView = View.inflate(context,
						R.layout.alert_dialog_menu_list_layout_title, null);
			} else if (type == TYPE_EXIT) {
				reUseableView = View.inflate(context,
						R.layout.alert_dialog_menu_list_layout_special, null);
			}
			holder.text = (TextView) reUseableView.findViewById(R.id.popup_text);
			holder.type = type;
			reUseableView.setTag(holder);
		} else {
			holder = (ViewHolder) reUseableView.getTag();
		}

		holder.text.setText(textString);

		if (holder.notifyNum != null) {
			// A positive count is shown as text and zero hides the badge. A negative count shows
			// the badge with whatever text it already held.
			if (item.notifyNum > 0) {
				holder.notifyNum.setVisibility(View.VISIBLE);
				holder.notifyNum.setText("" + item.notifyNum);
			} else if (item.notifyNum == 0) {
				holder.notifyNum.setVisibility(View.GONE);
			} else {
				holder.notifyNum.setVisibility(View.VISIBLE);
			}
		}

		return reUseableView;
	}

	public void setBtnNormaNoBg(boolean btnNormaNoBg) {
		this.btnNormaNoBg = btnNormaNoBg;
	}
}
