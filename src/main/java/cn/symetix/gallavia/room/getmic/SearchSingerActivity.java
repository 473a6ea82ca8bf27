/*
 * Shows a SingerList, taken from saved state or from the launching Intent, as a list with a letter
 * index bar beside it and a floating overlay that names the current letter. initData attaches the
 * request listener and calls refresh. When the request finishes, the listener fills the adapter
 * and the index bar and builds alphaIndexer, which maps each group key to the list position where
 * that group starts. Touching a letter jumps the list to that position, while scrolling after the
 * list has been touched shows the first visible singer's pinyin key; the isshow flag on the index
 * view switches between these two modes. The overlay is added to the WindowManager on each resume,
 * removed on each pause, and hidden one second after its last update.
 */
package cn.symetix.gallavia.room.getmic;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import cn.symetix.gallavia.adapter.SingerAdapter;
import cn.symetix.gallavia.ui.BaseFragmentActivity;
import cn.symetix.gonghui.R;

import com.garretra.kshare.dialog.ProgressLoadingDialog;
import com.garretra.kshare.requestobjs.RequestObj;
import com.garretra.kshare.requestobjs.SingerList;
import com.garretra.kshare.utils.KShareUtil;
import com.garretra.kshare.utils.ULog;
import com.garretra.kshare.widget.IndexWordsListView;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SearchSingerActivity extends BaseFragmentActivity implements View.OnClickListener,
		IndexWordsListView.OnTouchingLetterChangedListener, View.OnTouchListener, AbsListView.OnScrollListener {

	public static final String TAG = "SearchSingerFragment";
	private IndexWordsListView indexWordsView;
	private ListView singerListView;
	private SingerAdapter adapter;
	private TextView overlay;
	private TextView mTitle;
	/**
	 * Maps a group key to the position of that group's first singer; it is null until the first
	 * request finishes, so letter touches do nothing before then.
	 */
	private Map<String, Integer> alphaIndexer;
	/**
	 * Indexed by list position; only the positions where a group starts hold that group's key.
	 */
	private String[] sections;
	private String[] indexPinyin;
	private OverlayThread overlayThread;
	private View mHeadBack;
	private ProgressLoadingDialog dialog;
	public SingerList singerList;

	/**
	 * The SingerList goes in as a Serializable extra under "singerlist", the key that onCreate and
	 * initData read back.
	 */
	public static void launch(Context c, SingerList singerList) {
		Intent intent = new Intent(c, SearchSingerActivity.class);
		intent.putExtra("singerlist", singerList);
		c.startActivity(intent);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saved under "singer_list", which is a different key from the intent extra "singerlist".
		if (singerList != null) {
			outState.putSerializable("singer_list", singerList);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Saved state is preferred over the intent extra, so a recreated activity uses the list it
		// saved.
		if (singerList == null) {
			if (savedInstanceState != null) {
				singerList = (SingerList) savedInstanceState.get("singer_list");
			} else {
				singerList = (SingerList) getIntent().getSerializableExtra("singerlist");
			}
		}
		super.onCreate(savedInstanceState);
		setContentView(R.layout.frag_indexsearch_list_v3);
		initView();
		initData();
	}

	public void initView() {
		mTitle = (TextView) findViewById(R.id.head_title);
		mHeadBack = findViewById(R.id.head_back);
		mHeadBack.setOnClickListener(this);
		// 内容列表
		singerListView = (ListView) findViewById(R.id.listview_main);
		// 字母索引
		indexWordsView = (IndexWordsListView) findViewById(R.id.listview_indexword);
	}

	public void initData() {
		if (singerList == null) {
			singerList = (SingerList) getIntent().getSerializableExtra("singerlist");
		}
		if (singerList != null) {
			if (!TextUtils.isEmpty(singerList.title)) {
				mTitle.setText(singerList.title);
			}
			// The listener is attached before refresh so that the request's start, finish and
			// failure callbacks reach this activity's dialog and index building.
			singerList.setListener(this.listener);
			singerList.refresh();

			adapter = new SingerAdapter(this);
			overlayThread = new OverlayThread();
			dialog = new ProgressLoadingDialog(this, "装载中...");

			singerListView.setAdapter(adapter);
			singerListView.setOnItemClickListener(adapter);
			indexWordsView.setOnTouchingLetterChangedListener(this);
			// Any touch on the list sets isshow, which turns on the pinyin overlay in onScroll and
			// turns off letter jumps in onTouchingLetterChanged until onPause clears it.
			singerListView.setOnTouchListener(this);
			singerListView.setOnScrollListener(this);

		}

	}

	@Override
	public void onResume() {
		// A fresh overlay view is added on each resume and the matching removeView runs in
		// onPause, so the two calls stay paired.
		initOverlay();
		super.onResume();
	}

	@Override
	public void onPause() {
		wm.removeView(overlay);
		indexWordsView.isshow = false;
		super.onPause();
	}

	@Override
	public void onClick(final View v) {
		switch (v.getId()) {
			case R.id.head_back:
				finish();
				break;
		}
	}

	/**
	 * The overlay window wraps its text, is translucent, and is neither focusable nor touchable,
	 * so input keeps going to the activity beneath it.
	 */
	private void initOverlay() {
		LayoutInflater inflater = LayoutInflater.from(this);
		overlay = (TextView) inflater.inflate(R.layout.overlay, null);
		overlay.setVisibility(View.INVISIBLE);
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_APPLICATION,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
				PixelFormat.TRANSLUCENT);

		wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		wm.addView(overlay, lp);
	}

	private class OverlayThread implements Runnable {
		@Override
		public void run() {
			overlay.setVisibility(View.GONE);
		}
	}

	private Handler handler = new Handler();
	private WindowManager wm;

	@Override
	public void onTouchingLetterChanged(final String s) {
		// 如果字母列表和索引列表可用且新拖动到的字母在索引列表中已经有了就继续，否则直接返回
		if (alphaIndexer != null && indexWordsView != null && alphaIndexer.get(s) != null && !indexWordsView.isshow) {
			int position = alphaIndexer.get(s);
			singerListView.setSelection(position);
			overlay.setText(sections[position]);
			overlay.setVisibility(View.VISIBLE);
			// Removing the pending hide before posting a new one restarts the one-second timer, so
			// quick letter changes keep the overlay up until a second after the last one.
			handler.removeCallbacks(overlayThread);
			// 延迟一秒后执行，让overlay为不可见
			handler.postDelayed(overlayThread, 1000);
		}
	}

	@Override
	public boolean onTouch(final View v, final MotionEvent event) {
		indexWordsView.isshow = true;
		return false;
	}

	@Override
	public void onScrollStateChanged(final AbsListView view, final int scrollState) {

	}

	@Override
	public void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount,
			final int totalItemCount) {
		// The bound keeps getItem in range, for example while the adapter still has no items.
		if (indexWordsView.isshow && firstVisibleItem < adapter.getCount()) {
			SingerList.Singer mSinger = (SingerList.Singer) adapter.getItem(firstVisibleItem);
			String name = mSinger.pinYinKey;
			overlay.setText(name);
			overlay.setVisibility(View.VISIBLE);
			handler.removeCallbacks(overlayThread);
			// 延迟一秒后执行，让overlay为不可见
			handler.postDelayed(overlayThread, 1000);
		}
	}

	private RequestObj.RequestListener listener = new RequestObj.RequestListener() {

		@Override
		public void onRequesting(RequestObj rObj) {
		}

		@Override
		public void onRequestStarted(RequestObj rObj) {
			// The loading dialog is shown only if it is not already up and the activity is not
			// finishing; the finish and failure handlers cancel it under the matching checks.
			if (!dialog.isShowing() && SearchSingerActivity.this != null
					&& !SearchSingerActivity.this.isFinishing())
				dialog.show();
		}

		@Override
		public void onRequestFinished(RequestObj rObj) {

			if (dialog.isShowing() && SearchSingerActivity.this != null
					&& !SearchSingerActivity.this.isFinishing())
				dialog.cancel();
			Map<String, List<SingerList.Singer>> map = ((SingerList) rObj).getMap();
			// index_num stays one more than the number of singers in the groups already seen.
			// Example: group A with 2 singers and then group B with 3 give A=0 and index_num 3,
			// then B=2 and index_num 6. These positions match the adapter only if getSingerList
			// lists the singers in the map's group order.
			int index_num = 1;
			alphaIndexer = new LinkedHashMap<String, Integer>();
			ULog.i(TAG, "MAXNUM:" + (((SingerList) rObj).length() + 1));
			sections = new String[((SingerList) rObj).length() + 20];
			for (Map.Entry<String, List<SingerList.Singer>> entry : map.entrySet()) {
				ULog.d(TAG, "key: " + entry.getKey() + "; value: " + entry.getValue().size());
				alphaIndexer.put(entry.getKey(), index_num - 1);
				ULog.i(TAG, "index_num" + index_num);
				sections[index_num - 1] = entry.getKey();
				index_num += entry.getValue().size();
			}
			indexPinyin = ((SingerList) rObj).getPinYin();
			indexWordsView.setKeyWordAndRefresh(indexPinyin);
			adapter.addItem(((SingerList) rObj).getSingerList());
			// The map returned by getMap is emptied once its keys have been turned into the index.
			map.clear();

		}

		@Override
		public void onRequestFailed(RequestObj rObj) {
			if (dialog.isShowing() && SearchSingerActivity.this != null
					&& !SearchSingerActivity.this.isFinishing())
				dialog.cancel();
			KShareUtil.showToastJsonStatus(SearchSingerActivity.this, rObj);
		}

		@Override
		public void onRequestCancel(RequestObj rObj) {

		}
	};

}
