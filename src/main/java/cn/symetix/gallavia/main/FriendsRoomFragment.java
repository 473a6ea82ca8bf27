/*
 * Shows the rooms of the current account's friends in a pull-to-refresh list and opens a room when
 * a row is tapped. onCreateView builds the views and, through initData, a single adapter and
 * RoomUserList whose results arrive at requestListen. onResume clears the list for an anonymous
 * account and otherwise loads once per logged-in uid. Each request outcome ends in comRequestEnd,
 * which stops the refresh indicator and updates the empty view.
 */
package cn.symetix.gallavia.main;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import cn.symetix.gallavia.room.message.User;
import cn.symetix.gallavia.room.test.SimpleLiveRoomActivity;
import cn.symetix.gonghui.R;

import com.garretra.kshare.Session;
import com.garretra.kshare.requestobjs.RequestObj;
import com.garretra.kshare.requestobjs.Room;
import com.garretra.kshare.requestobjs.RoomUserList;
import com.garretra.kshare.requestobjs.SimpleRequestListener;
import com.garretra.kshare.utils.KShareUtil;
import com.garretra.kshare.utils.ULog;
import com.garretra.kshare.widget.PullToRefreshBase;
import com.garretra.kshare.widget.PullToRefreshListView;

public class FriendsRoomFragment extends BaseCheckLoginFragment implements View.OnClickListener,
		PullToRefreshBase.OnRefreshListener2 {
	private static final String TAG = "FriendsRoomFragment";

	public static final String USERLIST = "userlist";
	private ListView mListView;
	private FriendsRoomAdapter mAdapter;
	private RoomUserList mUserList;
	private PullToRefreshListView mRefreshListView;
	private View noResultView;

	private boolean hasRequest = false;
	private String mCurrentUid = "";

	public static FriendsRoomFragment newInstance() {
		FriendsRoomFragment fragment = new FriendsRoomFragment();
		return fragment;
	}

	public FriendsRoomFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		ViewGroup rootView = (ViewGroup) inflater.inflate(
				R.layout.fragment_listening_live_v4, null);
		initView(rootView);
		initData();
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	protected void initView(View view) {
		// Assigned during onCreateView, so the base class onResume finds it.
		tv_no_login = view.findViewById(R.id.tv_no_login);
		view.findViewById(R.id.btn_find_friends).setOnClickListener(this);
		mRefreshListView = (PullToRefreshListView) view
				.findViewById(R.id.public_items_listview);
		mRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
		mRefreshListView.setOnRefreshListener(this);
		// Starts in the refreshing state. It stays there until a request outcome or the anonymous
		// path calls comRequestEnd.
		mRefreshListView.setRefreshing(true);

		mListView = mRefreshListView.getRefreshableView();
		mListView.setOnItemClickListener(listener);
		noResultView = view.findViewById(R.id.no_result_layout);
	}

	@Override
	public void onResume() {
		super.onResume();
		if (Session.getCurrentAccount().isAnonymous()) {
			// Storing the anonymous uid means a later login with a different uid fails the
			// comparison below and reloads.
			mCurrentUid = Session.getCurrentAccount().uid;
			if (mAdapter != null) {
				mAdapter.clearItem();
				mAdapter.notifyDataSetChanged();
			}
			comRequestEnd();
		} else {
			// reload when the logged-in account has changed
			if (!Session.getCurrentAccount().uid
					.equalsIgnoreCase(mCurrentUid)) {
				hasRequest = false;
				mCurrentUid = Session.getCurrentAccount().uid;
			}
			if (!hasRequest) {
				// The refresh is posted 100 ms later but hasRequest is set at once, so another
				// resume before it runs does not queue a second refresh.
				new Handler().postDelayed(new Runnable() {

					@Override
					public void run() {
						mUserList.refreshPage();
					}
				}, 100);
				hasRequest = true;
			}
		}
	}

	/**
	 * The adapter and list object are created once per fragment instance. hasRequest and
	 * mCurrentUid are reset on every view creation, so the next resume loads again into the newly
	 * inflated list.
	 */
	private void initData() {
		hasRequest = false;
		mCurrentUid = Session.getCurrentAccount().uid;
		if (mAdapter == null) {
			mAdapter = new FriendsRoomAdapter(getActivity());
			if (mUserList == null) {
				mUserList = new RoomUserList(RoomUserList.UserListType.GetFriendsRoom);
			}
			mUserList.setListener(requestListen);
		}
		mListView.setAdapter(mAdapter);
	}

	private SimpleRequestListener requestListen = new SimpleRequestListener() {
		private boolean useCache = false;

		@Override
		public void onRequestFinished(RequestObj rObj) {
			mRefreshListView.onRefreshComplete();
			// A pull-down result replaces the rows instead of appending to them.
			if (mRefreshListView.getCurrentMode() == PullToRefreshBase.Mode.PULL_DOWN_TO_REFRESH) {
				mAdapter.clearItem();
			}
			// a result that followed cached data replaces it
			if (useCache) {
				mAdapter.clearItem();
			}
			// For example, a cached result arrives with isCache true and is appended, setting the
			// flag. The following network result then clears those rows first, so the cached rows
			// are replaced rather than duplicated.
			useCache = rObj.isCache();
			mAdapter.addItem(mUserList.getList());
			comRequestEnd();
		}

		@Override
		public void onRequestFailed(RequestObj rObj) {
			comRequestEnd();
			KShareUtil.showToastJsonStatus(getActivity(), rObj);
		}

		@Override
		public void onRequestCancel(RequestObj rObj) {
			comRequestEnd();
		}
	};

	private AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// With three rows, positions 1 to 3 map to items 0 to 2. Position 0 and any position
			// past the rows fail the range check below and do nothing.
			ULog.d("luoleiitemclick", "position: " + position + "; count: "
					+ mAdapter.getCount());
			// position is shifted by one for the list header
			if (position - 1 > -1 && position - 1 < mAdapter.getCount()) {
				Room room = ((User) mAdapter.getItem(position - 1)).mRoom;
				SimpleLiveRoomActivity.launch(getActivity(), room);
			}
		}

	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_find_friends:
			RecommendRoomActivity.launch(getActivity());
			break;
		default:
			break;
		}
	}

	private void comRequestEnd() {
		mRefreshListView.onRefreshComplete();
		isNoResult();
	}

	/**
	 * The empty view shows only for a logged-in account whose adapter has no rows. It is hidden
	 * for an anonymous account, where the login prompt is shown instead.
	 */
	private void isNoResult() {
		if (!Session.getCurrentAccount().isAnonymous() && mAdapter != null
				&& mAdapter.getCount() == 0) {
			noResultView.setVisibility(View.VISIBLE);
			((TextView) noResultView.findViewById(R.id.no_result_text_tip))
					.setText("暂无歌友在线，去发现感兴趣的人。");
		} else if (noResultView != null) {
			noResultView.setVisibility(View.GONE);
		}
	}

	@Override
	public void onPullDownToRefresh() {
		mUserList.refreshPage();
	}

	@Override
	public void onPullUpToRefresh() {
		// With no further page, the pull-up indicator is closed right away, since no request will
		// finish it.
		if (mUserList.canDoNext()) {
			mUserList.getNextPage();
		} else {
			mRefreshListView.onRefreshComplete();
		}
	}
}
