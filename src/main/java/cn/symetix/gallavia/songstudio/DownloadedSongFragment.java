/*
 * Lists the downloaded songs from Channel.getDownloadSongs() in a pull-to-refresh list, through a
 * SongLoadingListAdapter built for the Download channel type. onCreateView wires the list and sets
 * the activity's download-count badge. Each onResume schedules a reload 200 ms later, updates the
 * badge when downloads are running, and shows or hides the empty-result view. A pull-down reloads
 * the list at once, and onDestroyView clears the adapter's items.
 */
package cn.symetix.gallavia.songstudio;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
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

@SuppressLint("InflateParams")
public class DownloadedSongFragment extends Fragment implements
		View.OnClickListener {
	private static final String TAG = "DownloadedSongFragment";
	private View no_result_layout;
	private PullToRefreshListView mRefreshListView;
	private ListView mListView;
	private SongLoadingListAdapter mSongAdapter;
	private FrameLayout searchResultLayout;
	private PullToRefreshBase.OnRefreshListener2 mOnRefreshListener = new PullToRefreshBase.OnRefreshListener2() {
		@Override
		public void onPullDownToRefresh() {
			// The list is re-read from Channel at the moment of the pull, with no request, so the
			// refresh can be marked complete straight away.
			mSongAdapter.refreshUI(Channel.getDownloadSongs());
			ULog.d(TAG, "getDownloadSongs" + Channel.getDownloadSongs().size());
			mRefreshListView.onRefreshComplete();
		}

		@Override
		public void onPullUpToRefresh() {
		}
	};
	
	public DownloadedSongFragment() {
	}

	public static DownloadedSongFragment newInstance() {

		DownloadedSongFragment fragment = new DownloadedSongFragment();
		return fragment;
	}

	public void onCreate(Bundle savedInstane) {

		super.onCreate(savedInstane);
	}

	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		ViewGroup rootView = (ViewGroup) inflater.inflate(
				R.layout.fragment_download_song_v3, null);
		initView(rootView);
		// The badge button belongs to the host activity, not to this fragment's layout, so it is
		// looked up through getActivity().
		KShareUtil.setNumUpIcon(KShareApplication.downingSongCount,
				(Button) getActivity()
						.findViewById(R.id.notify_count_middle));
		
		no_result_layout = rootView.findViewById(R.id.no_result_layout);
		return rootView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (mSongAdapter != null) {
			mSongAdapter.clearItem();
		}
	}

	protected void initView(ViewGroup view) {
		mRefreshListView = (PullToRefreshListView) view
				.findViewById(R.id.public_items_listview);
		mRefreshListView.setOnRefreshListener(mOnRefreshListener);
		mListView = mRefreshListView.getRefreshableView();
		mSongAdapter = new SongLoadingListAdapter(getActivity(), Channel.ChannelType.Download);
		mListView.setAdapter(mSongAdapter);
		// Only pull-down refresh is enabled, which is why the pull-up callback is empty.
		mRefreshListView.setMode(PullToRefreshBase.Mode.PULL_DOWN_TO_REFRESH);
	}

	public void onResume() {
		super.onResume();
		delayIninData();
		if (getActivity() != null) {
			// On resume the badge is rewritten only while the download count is positive, whereas
			// onCreateView sets it whatever the count is.
			if (KShareApplication.downingSongCount > 0)
				KShareUtil.setNumUpIcon(KShareApplication.downingSongCount,
						(Button) getActivity().findViewById(
								R.id.notify_count_middle));
			
			isNoResult();
		}
	}
	private void delayIninData() {
		// The Handler binds to the looper of the thread calling onResume, so initData runs on that
		// thread 200 ms later; initData checks the adapter for null.
		new Handler().postDelayed(new Runnable() {
			
			@Override
			public void run() {
				initData();
			}
		}, 200);
	}
	private void isNoResult() {
		if(Channel.getUploadSongs() != null) {
			// The empty-result view is visible exactly when there are zero downloaded songs; the
			// visibility is left unchanged when Channel.getUploadSongs() returns null.
			if (Channel.getDownloadSongs().size() == 0) {
				no_result_layout.setVisibility(View.VISIBLE);
			} else {
				no_result_layout.setVisibility(View.GONE);
			}
		}
	}

	public void initData() {
		if(mSongAdapter != null) {
			mSongAdapter.refreshUI(Channel.getDownloadSongs());
			ULog.d(TAG, "getDownloadSongs" + Channel.getDownloadSongs().size());
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.search_close_btn:
			// The keyboard is hidden before the fragment is popped, while getActivity() is still
			// available to reach the input method.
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
