/*
 * Shows a singer list grouped by pinyin key, with a side index bar and a floating letter overlay.
 * The SingerList comes from saved state or the launch intent; initData attaches the listener and
 * calls refresh. onRequestFinished builds alphaIndexer and sections, then fills the index bar and
 * the adapter. Touching the index bar jumps the list through onTouchingLetterChanged. Touching the
 * list sets indexWordsView.isshow, so scrolling shows the first visible row's key instead; onPause
 * clears that flag. The overlay is a separate window added in onResume and removed in onPause, and
 * OverlayThread hides it one second after its last update.
 */
package cn.symetix.gallavia.songstudio;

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

public class SearchSingerActivity extends BaseFragmentActivity implements View.OnClickListener, IndexWordsListView.OnTouchingLetterChangedListener, View.OnTouchListener, AbsListView.OnScrollListener {
	public static final String TAG = "SearchSingerFragment";
	
	private IndexWordsListView indexWordsView;
	private WindowManager wm;
	private ListView singerListView;
	private SingerAdapter adapter;
	private OverlayThread overlayThread;
	/**
	 * Stays null until the first request finishes, and onTouchingLetterChanged does nothing while
	 * it is null.
	 */
	private Map<String, Integer> alphaIndexer; // store index in adapter
	/**
	 * Indexed by adapter position; only the first position of each group is filled, and every
	 * other slot stays null.
	 */
	private String[] sections;
	private String[] indexPinyin;
	
	private ProgressLoadingDialog dialog;
	/**
	 * Created with the activity, so it posts to the main thread; it schedules OverlayThread to
	 * hide the overlay.
	 */
	private Handler handler = new Handler();
	private TextView overlay;
	
	public SingerList singerList;
	
	private TextView mTitle;
	private View mHeadBack;
	
	/**
	 * The list travels as a serializable extra under "singerlist", the key that onCreate and
	 * initData read.
	 */
	public static void launch(Context c, SingerList singerList) {
		Intent intent = new Intent(c, SearchSingerActivity.class);
		intent.putExtra("singerlist", singerList);
		c.startActivity(intent);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if(singerList != null) {
			// Saved under "singer_list", a different key from the intent extra; onCreate reads
			// each key from its own source.
			outState.putSerializable("singer_list", singerList);
		}
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Runs before super.onCreate. Saved state is checked first, so a recreated activity uses
		// the list as it was saved rather than the original intent extra.
		if(singerList==null){
			if(savedInstanceState!=null){
				singerList=(SingerList) savedInstanceState.get("singer_list");
			}else{
				singerList = (SingerList)getIntent().getSerializableExtra("singerlist");
			}
		}
		super.onCreate(savedInstanceState);
		setContentView(R.layout.frag_indexsearch_list_v3);
		initView();
		initData();
	}

	public void initView() {
		mTitle = (TextView) findViewById(R.id.head_title);
		mHeadBack = (View) findViewById(R.id.head_back);
		mHeadBack.setOnClickListener(this);
		
		singerListView = (ListView) findViewById(R.id.listview_main);
		indexWordsView = (IndexWordsListView) findViewById(R.id.listview_indexword);
	}

	public void initData() {
		if (singerList == null) 
			singerList = (SingerList) getIntent().getSerializableExtra("singerlist");
		// Without a SingerList nothing is wired up, and adapter, dialog and overlayThread stay
		// null.
		if (singerList != null) {
			if(!TextUtils.isEmpty(singerList.title)){
				mTitle.setText(singerList.title);
			}
			// The listener is attached before refresh so that the start and finish callbacks reach
			// this activity.
			singerList.setListener(listener);
			singerList.refresh();
			adapter = new SingerAdapter(this);
			overlayThread = new OverlayThread();
			dialog = new ProgressLoadingDialog(this, "\u88c5\u8f7d\u4e2d...");
			singerListView.setAdapter(adapter);
			singerListView.setOnItemClickListener(adapter);
			
			indexWordsView.setOnTouchingLetterChangedListener(this);
			singerListView.setOnTouchListener(this);
			singerListView.setOnScrollListener(this);
		}
	}
	
	@Override
	public void onResume() {
		// The overlay window is added on each resume and removed on each pause, so only one window
		// is attached while the screen is in the foreground.
		initOverlay();
		super.onResume();
	}
	
	@Override
	public void onPause() {
		wm.removeView(overlay);
		// Clearing the flag lets the index bar drive the list again after the user comes back.
		indexWordsView.isshow = false;
		super.onPause();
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
	
	private class OverlayThread implements Runnable {

		@Override
		public void run() {
			overlay.setVisibility(View.GONE);
		}
	}
	
	private void initOverlay() {
		LayoutInflater inflater = LayoutInflater.from(this);
		overlay = (TextView) inflater.inflate(R.layout.overlay, null);
		overlay.setVisibility(View.INVISIBLE);
		// The overlay window is neither focusable nor touchable, so input passes through to the
		// activity underneath.
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_APPLICATION,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
				PixelFormat.TRANSLUCENT);
		wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		wm.addView(overlay, lp);
	}
	
	@Override
	public void onTouchingLetterChanged(String s) {
		if(alphaIndexer==null||indexWordsView==null){
			return;
		}
		// Letters with no group in the data are ignored.
		if(alphaIndexer.get(s)==null){
			return;
		}
		// While the list itself has been touched, letters from the index bar are ignored.
		if(indexWordsView.isshow){
			return;
		}
		int position = (Integer) alphaIndexer.get(s);
		singerListView.setSelection(position);
		// Because sections is indexed by adapter position, the first position of a group yields
		// that group's key.
		overlay.setText(sections[position]);
		overlay.setVisibility(View.VISIBLE);
		handler.removeCallbacks(overlayThread);
		// Cancelling the pending hide before posting again keeps the overlay visible until one
		// second after the most recent change.
		handler.postDelayed(overlayThread, 1000);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Returning false leaves the touch unconsumed, so the ListView still scrolls normally.
		indexWordsView.isshow = true;
		return false;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if (!indexWordsView.isshow) {
			return;
		}
		// This guard skips positions beyond the adapter's rows, for example before any data has
		// arrived.
		if (firstVisibleItem < adapter.getCount()) {
			SingerList.Singer ss = (SingerList.Singer) adapter.getItem(firstVisibleItem);
			String sName = ss.pinYinKey;
			overlay.setText(sName);
			overlay.setVisibility(View.VISIBLE);
			handler.removeCallbacks(overlayThread);
			handler.postDelayed(overlayThread, 1000);
		}
	}
	private RequestObj.RequestListener listener = new RequestObj.RequestListener() {

		@Override
		public void onRequesting(RequestObj rObj) {
		}

		@Override
		public void onRequestStarted(RequestObj rObj) {
			if (!dialog.isShowing() && SearchSingerActivity.this != null && !SearchSingerActivity.this.isFinishing()) {
				dialog.show();
			}
		}

		@Override
		public void onRequestFinished(RequestObj rObj) {
			if (dialog.isShowing() && SearchSingerActivity.this != null && !SearchSingerActivity.this.isFinishing()) {
				dialog.cancel();
			}
			// The map is walked in its own order. Example: with groups A (3 singers) then B (2),
			// index_num starts at 1. A gets position 0 and sections[0] = "A", and index_num
			// becomes 4. B then gets position 3 and sections[3] = "B". These positions match the
			// adapter rows only if getSingerList returns the singers in the same group order.
			Map<String, List<SingerList.Singer>> map = ((SingerList) rObj).getMap();
			alphaIndexer = new LinkedHashMap<String, Integer>();
			int index_num=1;
			
			ULog.i(TAG, "MAXNUM:"+(((SingerList) rObj).length()+1));
			sections = new String[((SingerList) rObj).length() + 20];
			for(Map.Entry<String, List<SingerList.Singer>> entry:map.entrySet()){
				ULog.d(TAG, "key: " + entry.getKey() + "; value: " + entry.getValue().size());
				// 当前汉语拼音首字母出现的位置
				alphaIndexer.put(entry.getKey(), index_num - 1);
				ULog.i(TAG, "index_num" + index_num);
				sections[index_num - 1] = entry.getKey();
				index_num=index_num+entry.getValue().size();
			}
			// The index bar shows the keys from getPinYin, and a touched letter is then looked up
			// in alphaIndexer.
			indexPinyin = ((SingerList) rObj).getPinYin();
			indexWordsView.setKeyWordAndRefresh(indexPinyin);
			adapter.addItem(((SingerList) rObj).getSingerList());
			map.clear();
		}

		@Override
		public void onRequestFailed(RequestObj rObj) {
			if (dialog.isShowing() && SearchSingerActivity.this != null && !SearchSingerActivity.this.isFinishing()) {
				dialog.cancel();
			}
			// On failure the loading dialog is closed and a toast is built from the request's
			// status.
			KShareUtil.showToastJsonStatus(SearchSingerActivity.this, rObj);
		}

		@Override
		public void onRequestCancel(RequestObj rObj) {

		}
	};
}
