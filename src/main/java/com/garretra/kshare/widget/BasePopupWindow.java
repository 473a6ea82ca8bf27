/*
 * Base popup window that fixes the setup order: preContentView supplies the content view, then
 * initView runs, focus is enabled, and initData runs last.
 */
package com.garretra.kshare.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;

public abstract class BasePopupWindow extends PopupWindow {
	protected Context context;
	protected View view;
	

	/**
	 * The abstract methods run inside this constructor, before any subclass field initialisers.
	 */
	public BasePopupWindow(Context context) {
		super(context);
		this.context = context;
		view = preContentView();
		setContentView(view);
		initView();
		setFocusable(true);
		initData();
	}
	

	/**
	 * Inflates with no parent, so the layout's root layout parameters are not applied.
	 */
	protected View getViewFromRes(int res) {
		return LayoutInflater.from(context).inflate(res, null);
	}

	/**
	 * popupwindow的视图, 此方法调用了setContentView(返回view, ...).
	 * 
	 * @return 应该是一个使用inflate产生的view, 并且是PopupWindow的view.
	 */
	protected abstract View preContentView();

	protected abstract void initView();

	protected abstract void initData();

}
