/*
 * Lists recommended friends' rooms in a pull-to-refresh list backed by a RoomUserList, whose items
 * are User objects each carrying a Room. onCreate builds the views and binds the adapter. onResume
 * starts the first request once for signed-in users, and requestListen refills the adapter and
 * decides whether to show the empty-state tip. Tapping a row opens that user's room.
 */
package cn.symetix.gallavia.main;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import cn.symetix.gallavia.room.message.User;
import cn.symetix.gallavia.room.test.SimpleLiveRoomActivity;
import cn.symetix.gallavia.ui.BaseFragmentActivity;
import cn.symetix.gonghui.R;

import com.garretra.kshare.Session;
import com.garretra.kshare.requestobjs.RequestObj;
import com.garretra.kshare.requestobjs.Room;
import com.garretra.kshare.requestobjs.RoomUserList;
import com.garretra.kshare.requestobjs.SimpleRequestListener;
import com.garretra.kshare.utils.KShareUtil;
import com.garretra.kshare.widget.PullToRefreshBase;
import com.garretra.kshare.widget.PullToRefreshListView;

/**
 * 推荐歌友房间页面
 * 
 */
public class RecommendRoomActivity extends BaseFragmentActivity implements View.OnClickListener,
        PullToRefreshBase.OnRefreshListener2 {
	public static final String USERLIST = "userlist";

	private ListView mListView;
	private RoomUserList mUserList;
	private PullToRefreshListView mRefreshListView;
	private FriendsRoomAdapter mAdapter;

	private View noResultView;

	/**
	 * Guards onResume so the first page is requested only on the first resume, not each time the
	 * activity returns to the foreground.
	 */
	private boolean hasRequest = false;
	/**
	 * 启动此Activity
	 */
	public static void launch(Context context) {
		Intent intent = new Intent(context, RecommendRoomActivity.class);
		context.startActivity(intent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_recommend_friends_room_v4);
		initView();
		initData();
	}

	protected void initView() {
		findViewById(R.id.btn_find_friends).setOnClickListener(this);
		findViewById(R.id.head_back).setOnClickListener(this);
		((TextView) findViewById(R.id.head_title)).setText(R.string.recommend_friend_room);

		mRefreshListView = (PullToRefreshListView) findViewById(R.id.public_items_listview);
		mRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
		mRefreshListView.setOnRefreshListener(this);
		// The indicator starts spinning before any request; comRequestEnd is what stops it,
		// including for anonymous users who never send a request.
		mRefreshListView.setRefreshing(true);

		mListView = mRefreshListView.getRefreshableView();
		mListView.setOnItemClickListener(listener);

		noResultView = findViewById(R.id.no_result_layout);

	}

	@Override
	public void onResume() {
		super.onResume();
		if (Session.getCurrentAccount().isAnonymous()) {
			comRequestEnd();
		}
		else if(!hasRequest){
			// Relies on onCreate having run initData first, which created mUserList and attached
			// requestListen.
			mUserList.getNextPage();
			hasRequest = true;
		}
		
	}

	private void initData() {
		if (mAdapter == null) {
			mAdapter = new FriendsRoomAdapter(this);
			if (mUserList == null) {
				mUserList = new RoomUserList(RoomUserList.UserListType.GetRecommentRoom);
			}
			mUserList.setListener(requestListen);
		}
		mListView.setAdapter(mAdapter);
	}

	private SimpleRequestListener requestListen = new SimpleRequestListener() {
		// 是否使用了缓存，用来防止 先返回旧的缓存，再返回新数据，导致的数据重复问题。
		private boolean useCache = false;

		public void onRequestFinished(RequestObj rObj) {
			// Same replace rule as the mic room grid: pull-down results, and any result after a
			// cached one, clear the list before adding.
			if (mRefreshListView.getCurrentMode() == PullToRefreshBase.Mode.PULL_DOWN_TO_REFRESH) {
				mAdapter.clearItem();
			}
			if (useCache) {
				mAdapter.clearItem();
			}
			useCache = rObj.isCache();
			mAdapter.addItem(mUserList.getList());
			comRequestEnd();
		}

		public void onRequestFailed(com.garretra.kshare.requestobjs.RequestObj rObj) {
			comRequestEnd();
			KShareUtil.showToastJsonStatus(RecommendRoomActivity.this, rObj);
		}

		public void onRequestCancel(com.garretra.kshare.requestobjs.RequestObj rObj) {
			comRequestEnd();
		}
	};

	boolean isPullDown = false;
	private AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Row 0 is the pull header, so row n maps to adapter item n-1; out-of-range rows are
			// ignored.
			if (position - 1 > -1 && position - 1 < mAdapter.getCount()) {
				Room room = ((User) mAdapter.getItem(position - 1)).mRoom;
				SimpleLiveRoomActivity.launch(RecommendRoomActivity.this, room);
			}
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.head_back:
			finish();
			break;
		}
	}

	private void comRequestEnd() {
		isPullDown = false;
		mRefreshListView.onRefreshComplete();
		isNoResult();
	}

	private void isNoResult() {
		// The tip appears only for a signed-in user with an empty adapter; anonymous users and
		// non-empty lists hide it.
		if (!Session.getCurrentAccount().isAnonymous() && mAdapter != null && mAdapter.getCount() == 0) {
			noResultView.setVisibility(View.VISIBLE);
			((TextView) noResultView.findViewById(R.id.no_result_text_tip)).setText("暂无歌友在线，快去关注吧");
		}
		else if (noResultView != null) {
			noResultView.setVisibility(View.GONE);
		}
	}

	@Override
	public void onPullDownToRefresh() {
		isPullDown = true;
		// Pull-down reloads; onRequestFinished then clears the old rows when the current mode is
		// pull-down.
		mUserList.refreshPage();
	}

	@Override
	public void onPullUpToRefresh() {
		// Past the last page nothing is requested, so the indicator has to be closed here
		// directly.
		if (mUserList.canDoNext()) {
			mUserList.getNextPage();
		}
		else {
			mRefreshListView.onRefreshComplete();
		}
	}

}
