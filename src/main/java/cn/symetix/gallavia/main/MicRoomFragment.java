/*
 * Shows a pull-to-refresh grid of mic rooms loaded through a RoomList, with a header of shortcut
 * buttons and a featured top room outside family mode. onCreateView builds the views, then
 * initData wires the adapter and listener and schedules the first load; each response goes to
 * requestListen, which refills the adapter and shows or hides the featured room. isFarmily
 * switches the list type, the title bar and the click offset, so it has to be set before the view
 * is created. Taps on cells, the featured room and header buttons open a live room, the caller's
 * own room, room records or a login prompt.
 */
package cn.symetix.gallavia.main;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import cn.symetix.gallavia.room.RoomRordActivity;
import cn.symetix.gallavia.room.edit.EditRoomActivity;
import cn.symetix.gallavia.room.test.SimpleLiveRoomActivity;
import cn.symetix.gallavia.widget.GridViewWithHeaderAndFooter;
import cn.symetix.gonghui.R;

import com.garretra.kshare.Session;
import com.garretra.kshare.http.KHttpRequest;
import com.garretra.kshare.requestobjs.RequestObj;
import com.garretra.kshare.requestobjs.Room;
import com.garretra.kshare.requestobjs.RoomList;
import com.garretra.kshare.requestobjs.SimpleRequestListener;
import com.garretra.kshare.utils.CommonUtil;
import com.garretra.kshare.utils.KShareUtil;
import com.garretra.kshare.utils.UIUtil;
import com.garretra.kshare.widget.PullToRefreshBase;
import com.garretra.kshare.widget.PullToRefreshGridViewWithHeaderAndFooter;

public class MicRoomFragment extends Fragment implements View.OnClickListener,
        PullToRefreshBase.OnRefreshListener2 {
    private static final String TAG = MicRoomFragment.class.getName();
	public static final String USERLIST = "userlist";

	private GridViewWithHeaderAndFooter mListView;
	private RoomList mUserList;
	private PullToRefreshGridViewWithHeaderAndFooter mRefreshListView;
	private MicRoomAdapter mAdapter;
	/**
	 * Read in initView and initData, both run from onCreateView; changing it afterwards does not
	 * change the list type or the header.
	 */
	public boolean isFarmily = false;

	private View room_img_layout;
	private View noResultView;

	public static MicRoomFragment newInstance() {
		final MicRoomFragment f = new MicRoomFragment();
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	        Bundle savedInstanceState) {
		ViewGroup view = (ViewGroup) inflater.inflate(
				R.layout.fragment_mic_room_v5, null);
		initView(view);
		initData();
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

	}

	protected void initView(View view) {
		mRefreshListView = (PullToRefreshGridViewWithHeaderAndFooter) view.findViewById(R.id.public_items_listview);
		mRefreshListView.setMode(PullToRefreshBase.Mode.PULL_DOWN_TO_REFRESH);
		mRefreshListView.setOnRefreshListener(this);

		mListView = mRefreshListView.getRefreshableView();
		mListView.setOnItemClickListener(listener);
		mListView.setHorizontalSpacing(CommonUtil.dipToPixel(3));
		mListView.setVerticalSpacing(CommonUtil.dipToPixel(3));

		noResultView = view.findViewById(R.id.no_result_layout);
		// Family mode shows its own title bar and adds no header, so room_img_layout stays null.
		if (isFarmily) {
			view.findViewById(R.id.public_header_layout).setVisibility(
					View.VISIBLE);
			((TextView) view.findViewById(R.id.head_title)).setText("热门家族");
			view.findViewById(R.id.head_back).setOnClickListener(this);
		}
		else {
			addHeadView();
		}

	}

	public void addHeadView() {
		View headView = LayoutInflater.from(getActivity()).inflate(
				R.layout.header_room_mic, null);
		room_img_layout = headView.findViewById(R.id.room_img_layout);
		room_img_layout.setOnClickListener(this);
		ViewGroup.LayoutParams params = room_img_layout.getLayoutParams();
		// The featured area is five eighths of the screen width tall; a screen 1080 px wide gives
		// 675 px.
		params.height = UIUtil.getInstance().getmScreenWidth() * 5 / 8;
		room_img_layout.setLayoutParams(params);
		mListView.addHeaderView(headView);
		headView.findViewById(R.id.mic_on_friends_btn).setOnClickListener(this);
		headView.findViewById(R.id.mic_jiazu_room_btn).setOnClickListener(this);
		headView.findViewById(R.id.mic_my_room_btn).setOnClickListener(this);
		headView.findViewById(R.id.mic_history_room_btn).setOnClickListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();

	}

	private void initData() {
		// The adapter and RoomList are created once and kept for the fragment's lifetime; only the
		// grid is re-bound to the adapter each time the view is built.
		if (mAdapter == null) {
			mAdapter = new MicRoomAdapter(getActivity());
			mAdapter.isFarmily = isFarmily;
			if (mUserList == null) {
				if (isFarmily) {
					mUserList = new RoomList(RoomList.RoomListType.GetFaymilyMicRoomList);
				}
				else {
					mUserList = new RoomList(RoomList.RoomListType.GetMicRoomList);
				}
			}
			mUserList.setListener(requestListen);
		}
		mListView.setAdapter(mAdapter);

		// The first load runs 100 ms later on the UI thread and may accept cached data, which is
		// why requestListen tracks useCache.
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				mUserList.setCachePolicy(KHttpRequest.HttpCachePolicy.Cache_Policy_UseALL);
				mUserList.refreshPage();
			}

		}, 100);
	}


	private SimpleRequestListener requestListen = new SimpleRequestListener() {
		// 是否使用了缓存，用来防止 先返回旧的缓存，再返回新数据，导致的数据重复问题。
		private boolean useCache = false;

		public void onRequestFinished(RequestObj rObj) {
			mRefreshListView.onRefreshComplete();
			// A pull-down result replaces the list, and so does any result that follows a cached
			// one. For example, with a cached response followed by a network response, the cache
			// fills the grid and sets useCache, and the network response then clears it before
			// adding, so the rows are not doubled.
			if (mRefreshListView.getCurrentMode() == PullToRefreshBase.Mode.PULL_DOWN_TO_REFRESH) {
				mAdapter.clearItem();
			}
			if (useCache) {
				mAdapter.clearItem();
			}
			useCache = rObj.isCache();
			mAdapter.addItem(mUserList.getList());
			comRequestEnd();

			// Present only outside family mode. The topRoom is shown in the header using the same
			// binding as a grid cell, and is kept as the tag that onClick reads when the header
			// image is tapped.
			if (room_img_layout != null) {
				if (mUserList.topRoom != null) {
					room_img_layout.setVisibility(View.VISIBLE);
					room_img_layout.setTag(mUserList.topRoom);
					mAdapter.initDate(mUserList.topRoom, mAdapter.createHolder(room_img_layout));
				}
				else {
					room_img_layout.setVisibility(View.GONE);
				}
			}
		}

		public void onRequestFailed(com.garretra.kshare.requestobjs.RequestObj rObj) {
			comRequestEnd();
			KShareUtil.showToastJsonStatus(getActivity(), rObj);
		}

		public void onRequestCancel(com.garretra.kshare.requestobjs.RequestObj rObj) {
			comRequestEnd();
		}
	};

	private AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Subtracts 1 for the pull header's row, and 1 more for the header added outside family
			// mode; clicks outside the adapter's range are ignored.
			int newPoSition = isFarmily ? position - 1 : position - 2;
			if (newPoSition > -1 && newPoSition < mAdapter.getCount()) {
				Room room = (Room) mAdapter.getItem(newPoSition);
				SimpleLiveRoomActivity.launch(getActivity(), room);
			}
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.head_back:
			getActivity().finish();
			break;
		case R.id.mic_my_room_btn:
			// Anonymous users get a login prompt; signed-in users enter their own room, or the
			// room editor when they have none.
			if (Session.getCurrentAccount().isAnonymous()) {
				KShareUtil.tipLoginDialog(getActivity());
			}
			else {
				if (Session.getCurrentAccount().mRoom != null) {
					SimpleLiveRoomActivity.launch(getActivity(), Session.getCurrentAccount().mRoom);
				}
				else {
					EditRoomActivity.launch(getActivity());
				}
			}
			break;
		case R.id.mic_history_room_btn:
			RoomRordActivity.launch(getActivity());
			break;
		case R.id.room_img_layout:
			Room room = (Room) v.getTag();
			SimpleLiveRoomActivity.launch(getActivity(), room);
			break;
		}
	}

	/**
	 * Shared end step for finished, failed and cancelled requests, so the refresh indicator is
	 * dismissed on every outcome.
	 */
	private void comRequestEnd() {
		mRefreshListView.onRefreshComplete();
		isNoResult();
	}

	private void isNoResult() {
	}

	@Override
    public void onPullDownToRefresh() {
		// Pull-down reloads with a different cache policy than the initial load.
		mUserList.setCachePolicy(KHttpRequest.HttpCachePolicy.Cache_Policy_UseCacheWhenFailed);
		mUserList.refreshPage();
	}

	@Override
    public void onPullUpToRefresh() {
		// Fetches the next page without cache only while the list reports more pages; otherwise it
		// just closes the indicator.
		if (mUserList.canDoNext()) {
			mUserList.setCachePolicy(KHttpRequest.HttpCachePolicy.Cache_Policy_NeverUseCache);
			mUserList.getNextPage();
		}
		else {
			mRefreshListView.onRefreshComplete();
		}
	}

}
