/*
 * Shows the signed-in account's consumption records in a pull-to-refresh list. onCreateView builds
 * the list and its ConsumeRecordAdapter, then starts loading the first page. The shared listener
 * receives every page result, passes the records to the adapter and sets which pull directions are
 * allowed. Pull down reloads from the first page and pull up asks for the next one. After each
 * request, whether it succeeded or failed, the spinner stops and an empty-state tip is shown or
 * hidden.
 */
package cn.symetix.gallavia.pay;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import cn.symetix.gonghui.R;

import com.garretra.kshare.Session;
import com.garretra.kshare.requestobjs.ConsumeRecordList;
import com.garretra.kshare.requestobjs.RequestObj;
import com.garretra.kshare.requestobjs.SimpleRequestListener;
import com.garretra.kshare.utils.ULog;
import com.garretra.kshare.widget.PullToRefreshBase;
import com.garretra.kshare.widget.PullToRefreshListView;

/**
 * 
 * @Description: 我的消费记录
 */
public class ConsumeRecordsFrament extends Fragment implements
		View.OnClickListener, PullToRefreshBase.OnRefreshListener2 {
	private String TAG = "UserAllOrdersFrament";

	private ListView mListView;
	private PullToRefreshBase<ListView> mRefreshListView;
	private View noResultView;

	protected ConsumeRecordList consumeRecordList;

	private ConsumeRecordAdapter adapter;

	public static ConsumeRecordsFrament newInstance() {
		ConsumeRecordsFrament fragment = new ConsumeRecordsFrament();
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		ViewGroup rootView = (ViewGroup) inflater.inflate(
				R.layout.public_pulllistview_v3, null);
		// initView must run before initDate, because the request callback writes into the adapter
		// and the refresh view that initView creates.
		initView(rootView);
		initDate();
		return rootView;
	}

	private void initView(View view) {
		mRefreshListView = (PullToRefreshListView) view
				.findViewById(R.id.public_items_listview);
		mRefreshListView.setOnRefreshListener(this);
		// The spinner is shown at once because initDate starts the first load right after this.
		mRefreshListView.setRefreshing(true);
		mListView = mRefreshListView.getRefreshableView();

		adapter = new ConsumeRecordAdapter(this.getActivity());
		mListView.setAdapter(adapter);

		noResultView = view.findViewById(R.id.no_result_layout);
	}

	private void initDate() {
		// The list is tied to the current account's uid, and refreshPage fetches page one; results
		// arrive later in listener.onRequestFinished.
		consumeRecordList = new ConsumeRecordList(Session.getCurrentAccount().uid);
		consumeRecordList.setListener(listener);
		consumeRecordList.refreshPage();
	}

	private SimpleRequestListener listener = new SimpleRequestListener() {

		@Override
		public void onRequestFinished(RequestObj rObj) {
			// Results that come back after the host activity is gone or finishing are dropped, so
			// no UI is touched.
			if (ConsumeRecordsFrament.this == null
					|| ConsumeRecordsFrament.this.getActivity() == null
					|| ConsumeRecordsFrament.this.getActivity().isFinishing()) {
				return;
			}
			switch (rObj.getAPIKey()) {
			case APIKey_GetConsumeList:
				// An empty result does not clear the adapter, so rows from an earlier load stay on
				// screen.
				if (consumeRecordList.getList().size() > 0) {
					adapter.refreshUI(consumeRecordList.getList());
				}
				ULog.d(TAG, consumeRecordList.toString());
				break;
			default:
				break;
			}
			// Pull-up paging is enabled only while canDoNext reports another page; otherwise only
			// pull-down refresh is allowed.
			if (!consumeRecordList.canDoNext()) {
				mRefreshListView.setMode(PullToRefreshBase.Mode.PULL_DOWN_TO_REFRESH);
			} else {
				mRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
			}
			comRequestEnd();
		}

		@Override
		public void onRequestFailed(RequestObj rObj) {
			// A failed request still has to stop the spinner and recheck the empty state, or the
			// list would stay stuck refreshing.
			comRequestEnd();
		}

	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		}
	}

	private void comRequestEnd() {
		mRefreshListView.onRefreshComplete();
		isNoResult();
	}

	private void isNoResult() {
		// The tip shows only when the adapter holds zero rows. Any rows at all hide the empty
		// view.
		if (null != adapter && 0 == adapter.getCount()) {
			noResultView.setVisibility(View.VISIBLE);
			((TextView) noResultView.findViewById(R.id.no_result_text_tip))
					.setText("您还没有消费过哦，快去送礼物吧");
			return;
		}
		if (null != noResultView)
			noResultView.setVisibility(View.GONE);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onPullDownToRefresh() {
		consumeRecordList.refreshPage();
	}

	@Override
	public void onPullUpToRefresh() {
		// Loads the next page. This is reachable only when the mode is BOTH.
		consumeRecordList.getNextPage();
	}

}
