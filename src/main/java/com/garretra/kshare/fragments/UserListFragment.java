/*
 * Shows a pull-up-to-load list of users for one uid, titled as fans or follows according to the
 * list type. initData copies uid into the UserList, registers this fragment as its
 * RequestListener, starts the first page request and shows the loading dialog. The finished and
 * failed callbacks close the dialog and end the pull gesture, and on success they hand the loaded
 * users to the adapter. Each pull-up calls onRefresh, which fetches another page while the list
 * reports one is available. list and uid go into the saved state and are read back in onCreate.
 */
package com.garretra.kshare.fragments;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.symetix.gallavia.adapter.SimplePeopleAdapter;
import cn.symetix.gonghui.R;

import com.garretra.kshare.dialog.ProgressLoadingDialog;
import com.garretra.kshare.requestobjs.RequestObj;
import com.garretra.kshare.requestobjs.UserList;
import com.garretra.kshare.utils.KShareUtil;
import com.garretra.kshare.widget.PullToRefreshBase;
import com.garretra.kshare.widget.PullToRefreshListView;

@SuppressLint("ValidFragment")
public class UserListFragment extends DefaultBaseFragment implements View.OnClickListener,PullToRefreshBase.OnRefreshListener,RequestObj.RequestListener {
	private TextView headTitleTv;
	private PullToRefreshListView mPullToRefreshListView;
	private ListView actualListView;
	private ProgressLoadingDialog dialog;
	private SimplePeopleAdapter adapter;
	/**
	 * Drives paging and holds the loaded users; it is created by the two-argument constructor or
	 * read back from the saved bundle.
	 */
	private UserList list;
	/**
	 * Copied into list.uid in initData before the first request is sent.
	 */
	public String uid;
	public static UserListFragment newInstance(UserList.UserListType type,String uid){
		UserListFragment fragment = new UserListFragment(type,uid);
		return fragment;
	}
	public UserListFragment(){
		
	}
	public UserListFragment(UserList.UserListType type,String uid){
		list = new UserList(type);
		this.uid = uid;
	}
	@Override
	public void onRequestStarted(RequestObj rObj) {
		
	}
	@Override
	public void onRequesting(RequestObj rObj) {
		
	}
	@Override
	public void onRequestFinished(RequestObj rObj) {
		KShareUtil.dismissAlerDialog(dialog);
		mPullToRefreshListView.onRefreshComplete();
		// Passes the list's current contents to the adapter; the dialog and refresh indicator are
		// cleared first whether or not any rows arrive.
		adapter.addItem(list.getList());
	}
	@Override
	public void onRequestFailed(RequestObj rObj) {
		// The adapter is left untouched here, so rows from earlier pages stay visible after a
		// failed page.
		KShareUtil.dismissAlerDialog(dialog);
		mPullToRefreshListView.onRefreshComplete();
	}
	@Override
	public void onRequestCancel(RequestObj rObj) {
		
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.head_back:
			KShareUtil.pop(this);
			break;

		default:
			break;
		}
	}
	
	@Override
	public void onRefresh() {
		// canDoNext gates paging; a page request ends in onRequestFinished or onRequestFailed,
		// which both end the refresh gesture.
		if(list.canDoNext()){
			list.getNextPage();
		}else{
			// With no further pages no callback will arrive, so the pull indicator must be
			// released here or it keeps spinning.
			mPullToRefreshListView.onRefreshComplete();
		}
	}
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if(list!=null)outState.putSerializable("user_list", list);
		if(uid!=null){
			outState.putString("uid", uid);
		}
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// restore state before the base class builds the view
		if(list==null&&savedInstanceState!=null){
			 list = (UserList) savedInstanceState.get("user_list");
		}
		if(uid==null&&savedInstanceState!=null){
			uid = (String) savedInstanceState.get("uid");
		}
		super.onCreate(savedInstanceState);
		adapter = new SimplePeopleAdapter(getActivity());
	}
	@Override
	protected int preContentView() {
		return R.layout.frag_fans_list;
	}
	@Override
	protected void initView(View view) {
		view.findViewById(R.id.head_back).setOnClickListener(this);
		headTitleTv = (TextView) view.findViewById(R.id.head_title);
		view.findViewById(R.id.head_layout_back).setVisibility(View.GONE);
		mPullToRefreshListView = (PullToRefreshListView) view.findViewById(R.id.public_items_listview);
		// Only pulling up at the bottom triggers onRefresh, which loads the next page; there is no
		// pull-down reload.
		mPullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_UP_TO_REFRESH);
		actualListView = mPullToRefreshListView.getRefreshableView();
		actualListView.setAdapter(adapter);
		mPullToRefreshListView.setOnRefreshListener(this);
		// The adapter is also the item click handler, so row taps are handled there rather than in
		// this fragment.
		actualListView.setOnItemClickListener(adapter);
		dialog = new ProgressLoadingDialog(getActivity(), "Loading");
	}
	@Override
	protected void initData() {
		// Needs list to be set and relies on initView having created headTitleTv and dialog; other
		// list types keep the layout's default title.
		switch (list.type) {
		case Fans:
			headTitleTv.setText(R.string.zone_fans);
			break;
		case Follows:
			headTitleTv.setText(R.string.zone_attention);
			break;
			
		default:
			break;
		}
		// uid and the listener are set before getNextPage so the request carries this user and
		// reports back to this fragment.
		list.uid = uid;
		list.setListener(this);
		list.getNextPage();
		dialog.show();
	}
}
