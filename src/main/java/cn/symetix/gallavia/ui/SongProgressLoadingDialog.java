/*
 * Dialog with a title, a progress bar and a cancel button; callers push progress as a fraction
 * from 0 to 1, and the button cancels the dialog.
 */
package cn.symetix.gallavia.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.symetix.gonghui.R;

public class SongProgressLoadingDialog extends Dialog implements
		View.OnClickListener {

	private TextView date;
	private ProgressBar bar;
	private Button mButton = null;

	public SongProgressLoadingDialog(Context context) {
		super(context, R.style.MyDialog);

		setContentView(R.layout.songupload_dialog_progress);
		date = ((TextView) findViewById(R.id.title));
		bar = ((ProgressBar) findViewById(R.id.song_down_progressbar));
		mButton = (Button) findViewById(R.id.dialog_cancel_button);
		mButton.setOnClickListener(this);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
	}

	/**
	 * Values outside 0..1 are ignored; others scale to the bar's max, so 0.25 with max 100 gives
	 * 25, and the int cast truncates fractions.
	 */
	public void setProgress(float progress) {
		if (bar != null) {
			if ((progress < 0) || (progress > 1.0D))
				return;
			bar.setProgress((int) (bar.getMax() * progress));
		}
	}

	/**
	 * Overload for String; it looks up the title view again, the same view that the date field
	 * holds.
	 */
	public void setTitle(String value) {
		((TextView) this.findViewById(R.id.title)).setText(value);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.dialog_cancel_button:
			setCancelable(true);
			cancel();
			break;
		default:
			break;
		}

	}
}
