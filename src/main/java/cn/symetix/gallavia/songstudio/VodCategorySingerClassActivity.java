/*
 * Shows the items of a square entry passed to launch as a tappable list. onCreate reads the
 * serialized GuangChang from the intent and shows the no-result view when it is missing. Otherwise
 * it attaches mListener and calls refresh. The listener shows the loading dialog when the request
 * starts. When it finishes, the listener builds a VodCategoryAdapter over itemList that serves as
 * both the list's adapter and its click listener. Every end of the request (finished, failed or
 * cancelled) goes through requestEnd. onDestroy detaches the listener before cancelling, so the
 * cancel does not call back into the activity.
 */
package cn.symetix.gallavia.songstudio;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.symetix.gallavia.adapter.VodCategoryAdapter;
import cn.symetix.gallavia.ui.BaseFragmentActivity;
import cn.symetix.gonghui.R;

import com.garretra.kshare.dialog.ProgressLoadingDialog;
import com.garretra.kshare.requestobjs.GuangChang;
import com.garretra.kshare.requestobjs.RequestObj;
import com.garretra.kshare.requestobjs.SimpleRequestListener;

/**
 * The singer classes of a square entry with datatype 10 (华语男歌手, 女歌手, 组合...): the entry is
 * fetched by item, each of its items is one row, and a tap opens that class's singers.
 */
public class VodCategorySingerClassActivity extends BaseFragmentActivity implements View.OnClickListener {
	/**
	 * Intent extra key under which launch stores the GuangChang and onCreate reads it back with
	 * getSerializableExtra.
	 */
	public static final String GUANGCHANG = "guangchang";

	private GuangChang mGuangChang;
	private ListView mListView;
	private View noResultView;
	private ProgressLoadingDialog dialog;

	public static void launch(Context c, GuangChang guangchang) {
		Intent intent = new Intent(c, VodCategorySingerClassActivity.class);
		intent.putExtra(GUANGCHANG, guangchang);
		c.startActivity(intent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_vod_category_singer_class);
		findViewById(R.id.head_back).setOnClickListener(this);
		mListView = (ListView) findViewById(R.id.vod_singer_class_listview);
		noResultView = findViewById(R.id.no_result_layout);
		dialog = new ProgressLoadingDialog(this, "loading...");

		mGuangChang = (GuangChang) getIntent().getSerializableExtra(GUANGCHANG);
		// A missing extra shows the empty view and returns before any request. mGuangChang stays
		// null, which is why onDestroy checks it.
		if (mGuangChang == null) {
			noResultView.setVisibility(View.VISIBLE);
			return;
		}
		// An entry without a title leaves the layout's own header title in place.
		if (!TextUtils.isEmpty(mGuangChang.mTitle)) {
			((TextView) findViewById(R.id.head_title)).setText(mGuangChang.mTitle);
		}
		mGuangChang.setListener(mListener);
		mGuangChang.refresh();
	}

	private SimpleRequestListener mListener = new SimpleRequestListener() {
		@Override
		public void onRequestStarted(RequestObj rObj) {
			// The dialog is not shown on a finishing activity, and not a second time when a
			// request starts while it is still up.
			if (!isFinishing() && !dialog.isShowing()) {
				dialog.show();
			}
		}

		@Override
		public void onRequestFinished(RequestObj rObj) {
			// A result that arrives while the activity is finishing is dropped without binding it.
			// requestEnd is skipped too, so the dialog is left as it is.
			if (isFinishing()) {
				return;
			}
			VodCategoryAdapter adapter = new VodCategoryAdapter(VodCategorySingerClassActivity.this, mGuangChang.itemList);
			mListView.setAdapter(adapter);
			mListView.setOnItemClickListener(adapter);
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
		// Failed and cancelled requests run the same check, so an entry that loaded no items shows
		// the no-result view.
		noResultView.setVisibility(mGuangChang.itemList.isEmpty() ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onDestroy() {
		if (mGuangChang != null) {
			mGuangChang.setListener(null);
			mGuangChang.cancel();
		}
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
