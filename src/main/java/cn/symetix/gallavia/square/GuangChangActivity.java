/*
 * Loads the top-list square and shows its items in a grid. onCreate creates a GUANGCHANG_TOP
 * GuangChang, attaches mListener and refreshes it. When the request finishes, the header takes the
 * answer's title if there is one. A TopListAdapter over itemList then becomes both the grid's
 * adapter and its item click listener. Finished, failed and cancelled requests all end in
 * requestEnd, which hides the loading dialog and shows the no-result view when itemList is empty.
 * onDestroy detaches the listener before cancelling.
 */
package cn.symetix.gallavia.square;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import cn.symetix.gallavia.ui.BaseFragmentActivity;
import cn.symetix.gonghui.R;

import com.garretra.kshare.dialog.ProgressLoadingDialog;
import com.garretra.kshare.requestobjs.GuangChang;
import com.garretra.kshare.requestobjs.RequestObj;
import com.garretra.kshare.requestobjs.SimpleRequestListener;

/**
 * The square's ranking page (排行榜), opened from the discover page: the top lists of the square
 * in a grid, each opening its ranking through TopListAdapter.
 */
public class GuangChangActivity extends BaseFragmentActivity implements View.OnClickListener {

	private GuangChang mGuangChang;
	private GridView mGridView;
	private View noResultView;
	private ProgressLoadingDialog dialog;

	public static void launch(Context c) {
		Intent intent = new Intent(c, GuangChangActivity.class);
		c.startActivity(intent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_guangchang_top);
		((TextView) findViewById(R.id.head_title)).setText("排行榜");
		findViewById(R.id.head_back).setOnClickListener(this);
		mGridView = (GridView) findViewById(R.id.guangchang_top_grid);
		noResultView = findViewById(R.id.no_result_layout);
		dialog = new ProgressLoadingDialog(this, "loading...");

		// The entry is created here, before any listener call, so it is never null and requestEnd
		// and onDestroy use it without a null check.
		mGuangChang = new GuangChang(GuangChang.GUANGCHANG_TYPE.GUANGCHANG_TOP);
		mGuangChang.setListener(mListener);
		mGuangChang.refresh();
	}

	private SimpleRequestListener mListener = new SimpleRequestListener() {
		@Override
		public void onRequestStarted(RequestObj rObj) {
			// The dialog is not shown on a finishing activity, and not a second time when a
			// request starts while it is already showing.
			if (!isFinishing() && !dialog.isShowing()) {
				dialog.show();
			}
		}

		@Override
		public void onRequestFinished(RequestObj rObj) {
			// An answer that arrives while the activity is finishing is dropped, and the dialog is
			// left as it is.
			if (isFinishing()) {
				return;
			}
			// When the answer has no title, the fixed 排行榜 title set in onCreate stays.
			if (!TextUtils.isEmpty(mGuangChang.mTitle)) {
				((TextView) findViewById(R.id.head_title)).setText(mGuangChang.mTitle);
			}
			TopListAdapter adapter = new TopListAdapter(GuangChangActivity.this, mGuangChang.itemList);
			mGridView.setAdapter(adapter);
			mGridView.setOnItemClickListener(adapter);
			requestEnd();
		}

		@Override
		public void onRequestFailed(RequestObj rObj) {
			requestEnd();
		}

		@Override
		public void onRequestCancel(RequestObj rObj) {
			requestEnd();
		}
	};

	private void requestEnd() {
		if (dialog.isShowing()) {
			dialog.dismiss();
		}
		noResultView.setVisibility(mGuangChang.itemList.isEmpty() ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onDestroy() {
		mGuangChang.setListener(null);
		mGuangChang.cancel();
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.head_back:
			finish();
			break;
		default:
			break;
		}
	}
}
