/*
 * Lists the user's works, taken from Channel.getUploadSongs, in a list that refreshes on pull-down
 * only. onCreateView builds a SongLoadingListAdapter for the Upload channel. refreshWorks feeds
 * that adapter the current upload songs and shows or hides the no-result view. It runs on every
 * onResume and on each pull down. onDestroyView empties the adapter, but the field still holds it
 * until the next onCreateView replaces it.
 */
package cn.symetix.gallavia.songstudio;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import cn.symetix.gallavia.adapter.SongLoadingListAdapter;
import cn.symetix.gonghui.R;

import com.garretra.kshare.requestobjs.Channel;
import com.garretra.kshare.widget.PullToRefreshBase;
import com.garretra.kshare.widget.PullToRefreshListView;

/**
 * The song studio's third page (我的作品): the user's own recordings, saved or uploaded, as kept by
 * Channel's upload list. It is reloaded each time the page comes back, e.g. after a new recording
 * is saved (UploadSongReceiver then selects this page).
 */
@SuppressLint("InflateParams")
public class WorksFragment extends Fragment {
	private PullToRefreshListView mRefreshListView;
	private SongLoadingListAdapter mSongAdapter;
	private View noResultView;

	public static WorksFragment newInstance() {
		return new WorksFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.frag_works_list, null);
		mRefreshListView = (PullToRefreshListView) rootView.findViewById(R.id.public_items_listview);
		// Only pulling down is enabled, so the pull-up handler below has nothing to do.
		mRefreshListView.setMode(PullToRefreshBase.Mode.PULL_DOWN_TO_REFRESH);
		mRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2() {
			@Override
			public void onPullDownToRefresh() {
				// The works are local, so the reload ends at once.
				refreshWorks();
				mRefreshListView.onRefreshComplete();
			}

			@Override
			public void onPullUpToRefresh() {
			}
		});
		ListView listView = mRefreshListView.getRefreshableView();
		mSongAdapter = new SongLoadingListAdapter(getActivity(), Channel.ChannelType.Upload);
		listView.setAdapter(mSongAdapter);
		noResultView = rootView.findViewById(R.id.no_result_layout);
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		refreshWorks();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (mSongAdapter != null) {
			// The list is emptied together with the view, but the adapter reference stays set.
			mSongAdapter.clearItem();
		}
	}

	private void refreshWorks() {
		// SongStudioFragment calls onResume by hand when paging, possibly before the view exists.
		if (mSongAdapter == null) {
			return;
		}
		mSongAdapter.refreshUI(Channel.getUploadSongs());
		// The count is read after refreshUI, so the empty view matches what the list now shows.
		// For example, zero upload songs makes it visible.
		noResultView.setVisibility(mSongAdapter.getCount() == 0 ? View.VISIBLE : View.GONE);
	}
}
