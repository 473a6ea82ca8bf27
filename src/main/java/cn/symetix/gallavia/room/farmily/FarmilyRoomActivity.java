/*
 * Shows the current account's club page: a pull-to-refresh list of recommended clubs, plus a
 * header button that either starts creating a club or enters the user's own club room. onCreate
 * builds the views and then the adapter and the Club request object. Each onResume and each
 * pull-down calls getMyClub, and requestListen rebuilds the list from the recommended clubs in the
 * response. Anonymous accounts get a login prompt in place of the list. Tapping a row opens that
 * club's room in SimpleLiveRoomActivity.
 */
package cn.symetix.gallavia.room.farmily;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import cn.symetix.gallavia.login.LoginByThirdActivity;
import cn.symetix.gallavia.room.test.SimpleLiveRoomActivity;
import cn.symetix.gallavia.ui.BaseFragmentActivity;
import cn.symetix.gonghui.R;

import com.garretra.kshare.Session;
import com.garretra.kshare.http.KHttpRequest;
import com.garretra.kshare.requestobjs.Club;
import com.garretra.kshare.requestobjs.RequestObj;
import com.garretra.kshare.requestobjs.SimpleRequestListener;
import com.garretra.kshare.utils.KShareUtil;
import com.garretra.kshare.utils.Toaster;
import com.garretra.kshare.utils.ULog;
import com.garretra.kshare.widget.PullToRefreshBase;
import com.garretra.kshare.widget.PullToRefreshListView;

/**
 * 歌房页面
 */
public class FarmilyRoomActivity extends BaseFragmentActivity implements View.OnClickListener, PullToRefreshBase.OnRefreshListener2{
	
	public static final String USERLIST = "userlist";
	
	private Button farmilyBtn;
	private PullToRefreshListView mRefreshListView;
	private ListView mListView;

	/**
	 * Request object shared by the request listener, the header button and addItem; after a
	 * request finishes, its fields (hasClub, mAllow, mRoom, mTuijianClubs) hold the latest
	 * response.
	 */
	private Club mClub;
	
	private FarmilyRoomAdapter mAdapter;
	
	
	/**
	 *  无网无数据时加载的view
	 */
	private View noResultView;
	private View noLoginIV;

	public static void launch(Context context) {
		Intent intent = new Intent(context, FarmilyRoomActivity.class);
		context.startActivity(intent);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate so the value is already in place when the base class's
		// onCreate runs.
		isRegisterUpdateUIReceiver = false;
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_family_room_v4);

		// initView runs before initData, so mAdapter and mClub only exist after the views are
		// wired; both are first used in onResume, which follows onCreate.
		initView();

		initData();

	}
	
	protected void initView() {

		farmilyBtn = ((Button)findViewById(R.id.head_right));
		farmilyBtn.setVisibility(View.VISIBLE);
		farmilyBtn.setText(R.string.farmily_creat_item);
		farmilyBtn.setOnClickListener(this);
		
		findViewById(R.id.head_back).setOnClickListener(this);
		((TextView)findViewById(R.id.head_title)).setText(R.string.farmily);

		mRefreshListView = (PullToRefreshListView)findViewById(R.id.public_items_listview);
		// Only pull-down is enabled, which is why onPullUpToRefresh does nothing and why the
		// listener treats every response as a pull-down.
		mRefreshListView.setMode(PullToRefreshBase.Mode.PULL_DOWN_TO_REFRESH);		
		mRefreshListView.setOnRefreshListener(this);

		// Shows the refresh indicator at once, because onResume starts the first request straight
		// after creation.
		mRefreshListView.setRefreshing(true);
		
		mListView = mRefreshListView.getRefreshableView();
		mListView.setOnItemClickListener(listener);

		noResultView = findViewById(R.id.no_result_layout);
		noLoginIV = findViewById(R.id.tv_no_login);
	
	}
	

	@Override
	public void onResume() {
		super.onResume();
		
		// Anonymous accounts stop here, so no club request is sent until the user logs in and the
		// activity resumes again.
		if(Session.getCurrentAccount().isAnonymous()){
			showAnonymousToView();
			return ;
		}
		
		noLoginIV.setVisibility(View.GONE);
		mRefreshListView.setVisibility(View.VISIBLE);
		
		// mClub is created in initData during onCreate, so it exists before the first onResume.
		mClub.getMyClub(true);
	}
	
	/**
	 * 显示未登录显示界面
	 */
	private void showAnonymousToView() {
		if(mAdapter != null){
			mAdapter.clearItem();
		}
		
		noLoginIV.setVisibility(View.VISIBLE);
		noLoginIV.setOnClickListener(this);
		mRefreshListView.setVisibility(View.GONE);
	}
	

	private void initData() {
		mAdapter = new FarmilyRoomAdapter(this, true);
		mClub = new Club(Club.ClubType.MyClub);
		// Never reads a cached response, so every resume and every pull fetches fresh data.
		mClub.setCachePolicy(KHttpRequest.HttpCachePolicy.Cache_Policy_NeverUseCache);
		mClub.setListener(requestListen);
	}

	private SimpleRequestListener requestListen = new SimpleRequestListener() {
		@Override
		public void onRequestFinished(RequestObj rObj) {
			mRefreshListView.onRefreshComplete();
			
			// Since the only mode set is pull-down, the adapter is emptied before each response's
			// items are added; responses replace the list rather than append to it.
			if (mRefreshListView.getCurrentMode() == PullToRefreshBase.Mode.PULL_DOWN_TO_REFRESH) {
				mAdapter.clearItem();
			}

			addItem();

			// The adapter is attached here and not in initView, so the list stays without an
			// adapter until the first response arrives.
			mListView.setAdapter(mAdapter);
			
			// Also updates the empty-state view from the adapter's count.
			comRequestEnd();
		}

		@Override
		public void onRequestFailed(RequestObj rObj) {
			comRequestEnd();
			KShareUtil.showToastJsonStatus(FarmilyRoomActivity.this, rObj);
		}

		@Override
		public void onRequestCancel(RequestObj rObj) {
			comRequestEnd();
		}
	};
	
	/**
	 * List positions are one ahead of adapter positions: position 1 maps to adapter item 0. The
	 * check rejects position 0 and any index at or past the adapter's count.
	 */
	private AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			if(position - 1 > -1 && (position - 1) < mAdapter.getCount() && mAdapter.getItem(position - 1) != null) {
				Club mClub = (Club)mAdapter.getItem(position - 1);
				if(mClub.mRoom != null)
					SimpleLiveRoomActivity.launch(FarmilyRoomActivity.this, mClub.mRoom);
			}
		}
	};
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_no_login:
			LoginByThirdActivity.launch(FarmilyRoomActivity.this);
			break;
		case R.id.head_back:
			finish();
			break;
		case R.id.head_right:
			// With no club, creation opens only when the response allows it; otherwise a toast
			// shows the server's reason, or a default text when that reason is empty. With a club,
			// the button enters its room.
			if(!mClub.hasClub()){
				if(!mClub.mAllow) {
					Toaster.showLong(FarmilyRoomActivity.this, TextUtils.isEmpty(mClub.mAllowReason) ? getString(R.string.farmily_creat_condition) : mClub.mAllowReason);
				}
				else {
					EditFarmilyRoomActivity.launch(FarmilyRoomActivity.this, null);
				}
			}
			else {
				if(mClub.mRoom != null)
					SimpleLiveRoomActivity.launch(FarmilyRoomActivity.this, mClub.mRoom);
			}
			break;
		}
	}
	
	/**
	 * Updates the header button text and appends the response's recommended clubs. It does not
	 * clear the adapter; the request listener does that first.
	 */
	public void addItem() {
		// 添加网络数据来的item
		if(mClub.hasClub())
			farmilyBtn.setText(R.string.farmily_head_item_title1);
		else 
			farmilyBtn.setText(R.string.farmily_creat_item);
		
		if(mClub.mTuijianClubs != null && mClub.mTuijianClubs.mClubs.size() > 0) {
			mAdapter.getList().addAll(mClub.mTuijianClubs.mClubs);
			mAdapter.notifyDataSetChanged();
		}

	}
	

	private void comRequestEnd() {
		mRefreshListView.onRefreshComplete();
		
		isNoResult();
	}

	private void isNoResult() {
		// The empty-state view is shown only when the adapter has no items and the account is
		// logged in, or the debug flag is set. In every other case it is hidden.
		if ((ULog.debug || !Session.getCurrentAccount().isAnonymous())
				&& mAdapter != null) {
			if (mAdapter.getCount() == 0) {

				this.noResultView.setVisibility(View.VISIBLE);
				((TextView) this.noResultView
						.findViewById(R.id.no_result_text_tip)).setText("\u6682\u65e0\u6b4c\u53cb\u5728\u7ebf\uff0c\u53bb\u53d1\u73b0\u611f\u5174\u8da3\u7684\u4eba\u3002");
			} else {
				if (this.noResultView != null)
					this.noResultView.setVisibility(View.GONE);
			}

		} else {
			if (this.noResultView != null)
				this.noResultView.setVisibility(View.GONE);
		}
	}

	@Override
	public void onPullDownToRefresh() {
		mClub.getMyClub(true);
	}

	/**
	 * Left empty because the list is set to pull-down-only mode in initView.
	 */
	@Override
	public void onPullUpToRefresh() {
	}
}
