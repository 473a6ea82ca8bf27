/*
 * Shows the signed-in account's recharge orders in a pull-to-refresh list, using OrderAdapter.
 * onCreateView builds the list, shows the spinner, then creates a PayOderInfoList of type Order
 * and loads its first page. Every page result comes through the shared listener, which updates the
 * adapter, allows pull-up only while more pages exist, and then stops the spinner and updates the
 * empty-state tip. Failures take the same end path, so the spinner never stays on.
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
import com.garretra.kshare.requestobjs.PayOderInfoList;
import com.garretra.kshare.requestobjs.RequestObj;
import com.garretra.kshare.requestobjs.SimpleRequestListener;
import com.garretra.kshare.utils.ULog;
import com.garretra.kshare.widget.PullToRefreshBase;
import com.garretra.kshare.widget.PullToRefreshListView;

/**
 * 
 * @Description: 我的所有订单
 */
public class OrdersFrament extends Fragment implements View.OnClickListener,
		PullToRefreshBase.OnRefreshListener2 {
	private String TAG = "UserAllOrdersFrament";

	private ListView mListView;
	private PullToRefreshBase<ListView> mRefreshListView;
	private View noResultView;

	protected PayOderInfoList payOderInfoList;

	private OrderAdapter orderAdapter;

	public static OrdersFrament newInstance() {
		OrdersFrament fragment = new OrdersFrament();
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
		initView(rootView);
		// initView has to come first, because the callbacks started by initDate use orderAdapter,
		// mRefreshListView and noResultView.
		initDate();
		return rootView;
	}

	private void initView(View view) {
		mRefreshListView = (PullToRefreshListView) view
				.findViewById(R.id.public_items_listview);
		mRefreshListView.setOnRefreshListener(this);
		// The spinner is turned on before the first request, which starts immediately in initDate.
		mRefreshListView.setRefreshing(true);
		mListView = mRefreshListView.getRefreshableView();

		orderAdapter = new OrderAdapter(this.getActivity());
		mListView.setAdapter(orderAdapter);

		noResultView = view.findViewById(R.id.no_result_layout);
	}

	private void initDate() {
		// The query is fixed to the current account's uid and the Order list type. refreshPage
		// loads page one asynchronously.
		payOderInfoList = new PayOderInfoList(Session.getCurrentAccount().uid,
				PayOderInfoList.PayOderInfoListType.Order);
		payOderInfoList.setListener(listener);
		payOderInfoList.refreshPage();
	}

	private SimpleRequestListener listener = new SimpleRequestListener() {

		@Override
		public void onRequestFinished(RequestObj rObj) {
			// Callbacks that arrive after the activity is gone or finishing are ignored, so no
			// views of a finishing activity are touched.
			if (OrdersFrament.this == null
					|| OrdersFrament.this.getActivity() == null
					|| OrdersFrament.this.getActivity().isFinishing()) {
				return;
			}
			switch (rObj.getAPIKey()) {
			case APIKey_GetAllOrders:
				// An empty page leaves the adapter untouched, so rows already shown stay.
				if (payOderInfoList.getList().size() > 0) {
					orderAdapter.refreshUI(payOderInfoList.getList());
				}
				ULog.d(TAG, payOderInfoList.toString());
				break;
			default:
				break;
			}
			// Pull-up paging is turned off once canDoNext says no further page exists.
			if (!payOderInfoList.canDoNext()) {
				mRefreshListView.setMode(PullToRefreshBase.Mode.PULL_DOWN_TO_REFRESH);
			} else {
				mRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
			}
			comRequestEnd();
		}

		@Override
		public void onRequestFailed(RequestObj rObj) {
			// The failure path shares the end step, so the refresh indicator is always cleared.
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
		// The tip shows only when the adapter holds zero rows. Otherwise the empty view is hidden.
		if (null != orderAdapter && 0 == orderAdapter.getCount()) {
			noResultView.setVisibility(View.VISIBLE);
			((TextView) noResultView.findViewById(R.id.no_result_text_tip))
					.setText("您还没有充值过哦");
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
		// Reloads from the first page.
		payOderInfoList.refreshPage();
	}

	@Override
	public void onPullUpToRefresh() {
		// Fetches the next page. This is reachable only in BOTH mode.
		payOderInfoList.getNextPage();
	}

}
