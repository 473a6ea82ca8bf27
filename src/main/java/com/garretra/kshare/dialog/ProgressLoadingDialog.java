/*
 * Modal loading dialog in the app's dialog style, showing a progress bar and a title text that
 * setTitle can replace later.
 */
package com.garretra.kshare.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.symetix.gonghui.R;

public class ProgressLoadingDialog extends Dialog {
	private TextView date;
	private ProgressBar bar;

	public ProgressLoadingDialog(Context context, String titile) {
		super(context, R.style.MyDialog);
		setContentView(R.layout.dialog_progress_loading);
		date = (TextView) findViewById(R.id.title);
		bar = (ProgressBar) findViewById(R.id.dialog_progress);
		date.setText(titile);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
	}

	/**
	 * Looks the title view up again instead of using the date field; both refer to R.id.title.
	 */
	public void setTitle(String title) {
		TextView im = (TextView) findViewById(R.id.title);
		im.setText(title);
	}
}
