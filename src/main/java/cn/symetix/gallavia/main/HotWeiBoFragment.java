/*
 * Shows a pull-to-refresh list of WeiBo posts: the first post fills a large header view, and the
 * remaining posts are laid out two per row by HotWeiboAdapter. onCreate inflates the layout once
 * and keeps it, onCreateView hands back that same view, and onDestroyView detaches it from its old
 * parent so it can be returned again. Data loads half a second after creation through a WeiBoList
 * whose callbacks arrive in onRequestFinished and onRequestFailed. Pulling down calls
 * refreshRecorder, while pulling up or reaching the last row calls getNextPage.
 */
package cn.symetix.gallavia.main;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.symetix.gonghui.R;

import com.garretra.kshare.http.KHttpRequest;
import com.garretra.kshare.requestobjs.RequestObj;
import com.garretra.kshare.requestobjs.WeiBo;
import com.garretra.kshare.requestobjs.WeiBoList;
import com.garretra.kshare.utils.KShareUtil;
import com.garretra.kshare.utils.Toaster;
import com.garretra.kshare.utils.UIUtil;
import com.garretra.kshare.widget.PullToRefreshBase;
import com.garretra.kshare.widget.PullToRefreshListView;

@SuppressLint("InflateParams")
public class HotWeiBoFragment extends Fragment implements PullToRefreshBase.OnRefreshListener2,
		RequestObj.RequestListener {

	private PullToRefreshListView mHotRefreshListView;
	private ListView mHotListView;
	private WeiBoList mWeiBoList;
	private HotWeiboAdapter mAdapter;
	private ViewGroup container;
	/**
	 * Used when newInstance gets a null type or the fragment is built with its plain constructor.
	 */
	private WeiBoList.WeiBoListType mWeiBoListType = WeiBoList.WeiBoListType.HotRecordToday;
	private View headView;
	/**
	 * Set to true when initData switches the list to its cache policy. onRequestFinished then
	 * clears the adapter before inserting the next non-paged result, and resets the flag to
	 * whether that result came from cache, so a cached first page is replaced by the next fresh
	 * one.
	 */
	private boolean useCache = false;

	public static HotWeiBoFragment newInstance(WeiBoList.WeiBoListType type) {
		HotWeiBoFragment fragment = new HotWeiBoFragment();
		if( type != null )
			fragment.mWeiBoListType = type;
		return fragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Inflated once with no parent, so the same view and the fields initView fills survive
		// across view destruction and recreation.
		container = (ViewGroup) getActivity().getLayoutInflater().inflate(
				R.layout.public_pulllistview_v3, null);
		initView(container);
		// Defers the first load by 500 ms; mAdapter already exists because initView ran on the
		// line above.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				initData();
			}
		},500);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup view,
			Bundle savedInstanceState) {
		return container;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The retained container can have only one parent, so it is taken out of the previous one
		// before onCreateView returns it again; note this removes every child of that parent.
		ViewGroup mGroup = (ViewGroup) container.getParent();
		if (mGroup != null) {
			mGroup.removeAllViewsInLayout();
		}
	}

	protected void initView(ViewGroup container) {
		mHotRefreshListView = (PullToRefreshListView) container
				.findViewById(R.id.public_items_listview);
		mHotRefreshListView.setOnRefreshListener(this);
		
		mHotListView = mHotRefreshListView.getRefreshableView();
		mHotListView.setDividerHeight(0);
		// Reaching the last row loads the next page exactly as a pull-up does.
		mHotRefreshListView
				.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
					@Override
					public void onLastItemVisible() {
						onPullUpToRefresh(); 
					}
				});
		// The header is added before setAdapter, because on older platform versions ListView
		// rejects addHeaderView after an adapter is set.
		addHeaderView();
		mAdapter = new HotWeiboAdapter(getActivity());
		mHotListView.setAdapter(mAdapter);
	}
	
	@SuppressLint("InflateParams")
	private void addHeaderView(){
		headView = LayoutInflater.from(getActivity()).inflate(R.layout.item_hot_weibo_v4, null);
		// Kept hidden until onRequestFinished has a post to show; the second slot is hidden so the
		// header shows a single post.
		headView.setVisibility(View.GONE);
		headView.findViewById(R.id.hot_item_02).setVisibility(View.GONE);
		ImageView head_image_01 = (ImageView)headView.findViewById(R.id.hot_item_image_01);
		head_image_01.setBackgroundResource(R.drawable.default_my);
		((TextView )headView.findViewById(R.id.hot_item_text_01)).setMaxWidth(UIUtil.getInstance().getmScreenWidth()*3/4);
		View view = headView.findViewById(R.id.hot_item_layout_top);
		ViewGroup.LayoutParams params = view.getLayoutParams();
		params.height = UIUtil.getInstance().getmScreenWidth()*5/8;
		view.setLayoutParams(params);
		mHotListView.addHeaderView(headView);
	}
	
	protected void initData() {
		// Only the first call creates the list; later calls reuse it, reattach the listener, and
		// pass any posts it already holds straight to the adapter without a request.
		if( mWeiBoList == null )
		{
			mWeiBoList = new WeiBoList(mWeiBoListType, 20);
			mWeiBoList.setCachePolicy(KHttpRequest.HttpCachePolicy.Cache_Policy_UseALL);
			useCache = true ;
		}
		mWeiBoList.setListener(this);
		if (mWeiBoList.getList().size() > 0) {
			mAdapter.addItem(mWeiBoList.getList());
		} else {
			// An empty list requests its first page; the result arrives in onRequestFinished.
			mWeiBoList.getNew();
		}
	}

	@Override
	public void onRequestStarted(RequestObj rObj) {

	}

	@Override
	public void onRequestFinished(RequestObj rObj) {
		// Ends the refresh indicator whichever request finished.
		mHotRefreshListView.onRefreshComplete();
		// A next-page result is appended; otherwise the result replaces the current items, cleared
		// when it fills the limit or when useCache is set, then inserted at index 0.
		if (mWeiBoList.isMore) {
			mAdapter.addItem(mWeiBoList.getList());
		} else {
			if( mWeiBoList.getList().size() >= mWeiBoList.limit )
				mAdapter.clearItem();
			if( useCache )
			{
				mAdapter.clearItem();
			}
			useCache = rObj.isCache();
			mAdapter.addItem(0, mWeiBoList.getList());
		}
		// The adapter's first post goes to the header, since the adapter's rows start from its
		// second post.
		if( mAdapter.getList().size() > 0 )
			adapterHeaderView(mAdapter.getList().get(0));
		else 
			adapterHeaderView(null);
	}
	
	private void adapterHeaderView(WeiBo weibo)
	{
		if( headView != null )
		{
			if( weibo != null )
			{
				headView.setVisibility(View.VISIBLE);
				// Builds a fresh holder each time; passing false keeps the header's own 5/8 height
				// instead of the row height.
				mAdapter.showWeibo(mAdapter.createHolder(headView,false),weibo);
			}
			else
				headView.setVisibility(View.GONE);
		}
	}

	@Override
	public void onRequestFailed(RequestObj rObj) {
		mHotRefreshListView.onRefreshComplete();
		// A failed request ends the refresh and shows a toast built from the request's status.
		KShareUtil.showToastJsonStatus(getActivity(), rObj);
	}

	@Override
	public void onRequesting(RequestObj rObj) {
	}

	@Override
	public void onRequestCancel(RequestObj rObj) {
	}

	boolean isPullDown = false;

	@Override
	public void onPullDownToRefresh() {
		isPullDown = true;
		// Before initData has run there is no list, so the refresh is ended at once instead of
		// leaving the indicator spinning.
		if (mWeiBoList == null) {
			mHotRefreshListView.onRefreshComplete();
			return;
		}
		mWeiBoList.refreshRecorder();
	}

	@Override
	public void onPullUpToRefresh() {
		if (mWeiBoList != null) {
			if (mWeiBoList.hasMoreData()) {
				// Later pages always come from the network; the policy stays set on this list for
				// any request after it.
				mWeiBoList.setCachePolicy(KHttpRequest.HttpCachePolicy.Cache_Policy_NeverUseCache);
				mWeiBoList.getNextPage();
			} else {
				// With no more data, the user gets a short toast and the refresh is ended.
				Toaster.showShort(getActivity(),
						R.string.listview_no_more);
				mHotRefreshListView.onRefreshComplete();
			}
		}
	}

}
