/*
 * Shows the downloaded songs from Channel.getDownloadSongs() in a pull-to-refresh list backed by a
 * SongLoadingListAdapter, which also receives the getmic string given to newInstance. onCreateView
 * builds the list and adapter. onResume then reloads the adapter from the download list, sets the
 * number on the host activity's notify_count_middle button from the shared
 * KShareApplication.downingSongCount through setNumUpIcon, and shows the empty layout when the
 * list is empty. Pulling down repeats the reload, and retDowningNotify zeroes the shared count and
 * broadcasts the change.
 */
package cn.symetix.gallavia.room.getmic;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;

import cn.symetix.gallavia.adapter.SongLoadingListAdapter;
import cn.symetix.gonghui.R;

import com.garretra.kshare.KShareApplication;
import com.garretra.kshare.requestobjs.Channel;
import com.garretra.kshare.requestobjs.RequestObj;
import com.garretra.kshare.requestobjs.SimpleRequestListener;
import com.garretra.kshare.utils.KShareUtil;
import com.garretra.kshare.utils.ULog;
import com.garretra.kshare.widget.PullToRefreshBase;
import com.garretra.kshare.widget.PullToRefreshListView;

public class DownloadedSongFragment extends Fragment implements View.OnClickListener {

	private static final String TAG = "DownloadedSongFragment";
	private SongLoadingListAdapter mSongAdapter;
	private PullToRefreshListView mRefreshListView;
	private ListView mListView;
	private FrameLayout searchResultLayout;
	private View no_result_layout;
	/**
	 * Stays an empty string when no arguments were set; initView reads it when it builds the
	 * adapter.
	 */
	private String mGetMicStr = "";

	/**
	 * The string is stored on the field and in the arguments Bundle, from which onCreate restores
	 * it. initView later hands it to the adapter, so it must be set before the view is created.
	 */
	public static DownloadedSongFragment newInstance(String getmic) {
		DownloadedSongFragment fragment = new DownloadedSongFragment();
		fragment.mGetMicStr = getmic;
		Bundle args = new Bundle();
		args.putString("getmic", getmic);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Only pull-down does any work; initView sets the mode to PULL_DOWN_TO_REFRESH, so no gesture
	 * reaches the empty pull-up handler.
	 */
	private PullToRefreshBase.OnRefreshListener2 mOnRefreshListener = new PullToRefreshBase.OnRefreshListener2() {

		@Override
		public void onPullDownToRefresh() {
			// 下拉刷新
			mSongAdapter.refreshUI(Channel.getDownloadSongs());
			ULog.d(TAG, "getDownloadSongs" + Channel.getDownloadSongs().size());
			// Ends the refresh state so the header goes back and the list can be pulled again.
			mRefreshListView.onRefreshComplete();
		}

		@Override
		public void onPullUpToRefresh() {

		}
	};

	@Override
	public void onCreate(final Bundle savedInstane) {
		super.onCreate(savedInstane);
		// When the system recreates the fragment through its no-argument constructor, the field
		// set in newInstance is lost, so the value is read back from the arguments here.
		if (getArguments() != null) {
			mGetMicStr = getArguments().getString("getmic");
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		ViewGroup view = (ViewGroup) inflater
				.inflate(R.layout.fragment_download_song_v3, null);
		initView(view);
		KShareUtil.setNumUpIcon(
				KShareApplication.downingSongCount,
				(Button) getActivity().findViewById(R.id.notify_count_middle));
		// Assigned before onResume runs, and onResume is where isNoResult reads it.
		no_result_layout = view.findViewById(R.id.no_result_layout);
		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The adapter's items are dropped along with the view; initView builds a new adapter the
		// next time the view is created.
		if (mSongAdapter != null) {
			mSongAdapter.clearItem();
		}
	}

	protected void initView(ViewGroup view) {
		mRefreshListView = (PullToRefreshListView) view.findViewById(R.id.public_items_listview);

		mRefreshListView.setOnRefreshListener(mOnRefreshListener);

		mListView = mRefreshListView.getRefreshableView();
		mSongAdapter = new SongLoadingListAdapter(getActivity(),
				Channel.ChannelType.Download, true, true, mGetMicStr);
		mListView.setAdapter(mSongAdapter);
		mRefreshListView.setMode(PullToRefreshBase.Mode.PULL_DOWN_TO_REFRESH);

	}

	@Override
	public void onResume() {
		super.onResume();
		initData();
		if (getActivity() != null) {
			// A zero count leaves the button's number as it is here; retDowningNotify is what sets
			// it back to zero.
			if (KShareApplication.downingSongCount > 0) {
				KShareUtil.setNumUpIcon(KShareApplication.downingSongCount,
						(Button) getActivity().findViewById(R.id.notify_count_middle));
			}
			isNoResult();
		}
	}

	private void isNoResult() {
		// A null download list leaves the empty layout's visibility unchanged.
		if (Channel.getDownloadSongs() != null) {
			if (Channel.getDownloadSongs().size() == 0) {
				no_result_layout.setVisibility(View.VISIBLE);
			} else {
				no_result_layout.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Acts only when the shared count is positive and the fragment is attached: it zeroes the
	 * count, redraws the button with 0 and sends the update_download_notify_broadcast intent.
	 */
	public void retDowningNotify() {
		if (KShareApplication.downingSongCount > 0) {
			if (getActivity() != null) {
				KShareApplication.downingSongCount = 0;
				KShareUtil.setNumUpIcon(KShareApplication.downingSongCount,
						(Button) getActivity().findViewById(R.id.notify_count_middle));
				getActivity().sendBroadcast(new Intent("update_download_notify_broadcast"));
			}
		}
	}

	public void initData() {
		// The adapter exists only after onCreateView has run, so an earlier call does nothing.
		if (mSongAdapter != null) {
			mSongAdapter.refreshUI(Channel.getDownloadSongs());
			ULog.d(TAG, "getDownloadSongs" + Channel.getDownloadSongs().size());
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.search_close_btn:
				KShareUtil.hideSoftInputFromActivity(getActivity());
				KShareUtil.pop(this);
				searchResultLayout.setVisibility(View.GONE);
				break;
		}
	}
	private SimpleRequestListener simpleRequestListener = new SimpleRequestListener() {

		@Override
		public void onRequestFinished(RequestObj rObj) {
		}
	};
}
