/*
 * Shows a song search box whose results fill a singer gallery and a song list. The fragment's own
 * TextWatcher and search-key handler each take the trimmed, lowercased input. If it is not blank,
 * they store it as the key of a Search channel and refresh that channel. When a request finishes,
 * simpleRequestListener hands the channel's singer list and song list to the two adapters.
 * initView builds the views, the adapters and the channel together, and onDestroyView clears all
 * three. The close button hides the keyboard, pops the fragment and hides the outer result layout.
 */
package cn.symetix.gallavia.room.getmic;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.symetix.gallavia.adapter.SongLoadingListAdapter;
import cn.symetix.gallavia.songstudio.RotationGallery;
import cn.symetix.gonghui.R;

import com.garretra.kshare.requestobjs.Channel;
import com.garretra.kshare.requestobjs.RequestObj;
import com.garretra.kshare.requestobjs.SimpleRequestListener;
import com.garretra.kshare.utils.KShareUtil;
import com.garretra.kshare.utils.ULog;
import com.garretra.kshare.widget.PullToRefreshBase;
import com.garretra.kshare.widget.PullToRefreshListView;

public class SearchSongFragment extends Fragment implements View.OnClickListener {
	private static final String TAG = "SearchSongFragment";
	private static final String KEY_CONTENT = "Fragment:Content";
	private EditText inputKeyView;
	private PullToRefreshListView mRefreshListView;
	private ListView 			mListView;
	private SongLoadingListAdapter mSongAdapter;
	private SearchSingerAdapter mSingerAdapter;
	private RotationGallery singerGallery;
	private FrameLayout searchResultLayout;
	private Channel mChannel;

	/**
	 * The result layout is kept in a field, not the arguments Bundle, so it is null if the system
	 * recreates this fragment; onClick then cannot hide it.
	 */
	public static SearchSongFragment newInstance(FrameLayout searchResultLayout) {
		final SearchSongFragment fragment = new SearchSongFragment();
		fragment.searchResultLayout = searchResultLayout;
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstane) {
		super.onCreate(savedInstane);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// With a null parent the inflated root is returned unattached, and the fragment manager
		// adds it to the container itself.
		ViewGroup rootView = (ViewGroup) inflater.inflate(
				R.layout.fragment_search_song_v3, null);
		// The text watcher is attached before mChannel is created inside initView. This is
		// harmless because its callbacks only run on later user input, by which time the channel
		// exists.
		initView(rootView);
		initData();
		return rootView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Each step is null-guarded so the method does nothing extra if initView never ran. If the
		// view is made again, initView builds a new channel and new adapters.
		if (mChannel != null) {
			mChannel.clear();
		}
		if (mSingerAdapter != null) {
			mSingerAdapter.clearItem();
		}
		if (mSongAdapter != null) {
			mSongAdapter.clearItem();
		}
	}

	protected void initView(ViewGroup view) {
		ImageView cancelBtn = (ImageView) view
				.findViewById(R.id.search_close_btn);
		cancelBtn.setVisibility(View.VISIBLE);
		cancelBtn.setOnClickListener(this);

		View searchBtn = view.findViewById(R.id.search_btn);
		searchBtn.setVisibility(View.GONE);

		inputKeyView = (EditText) view.findViewById(R.id.search_edit_text);
		inputKeyView.addTextChangedListener(getTextWatcher());
		inputKeyView.setFocusable(true);
		inputKeyView.requestFocus();
		inputKeyView.setFocusableInTouchMode(true);
		inputKeyView.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// Only the search action is consumed (returns true), and any other action falls
				// through to default handling. Unlike the text watcher, this path refreshes
				// without cancelling a request first.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					String content = inputKeyView.getText().toString().trim()
							.toLowerCase();
					ULog.i(TAG, "key-search:" + content);
					// Blank input, such as "   " trimmed to "", keeps the previous key and the
					// results already shown.
					if (!"".equals(content)) {
						mChannel.key = content;
						mChannel.refresh();
					}
					return true;
				}
				return false;
			}

		});

		// Paired with requestFocus above, so the keyboard opens with the cursor already in the
		// search box.
		KShareUtil.showSoftInput(getActivity());

		mRefreshListView = (PullToRefreshListView) view
				.findViewById(R.id.public_items_listview);
		mRefreshListView.setOnRefreshListener(mOnRefreshListener);
		mListView = mRefreshListView.getRefreshableView();

		mSongAdapter = new SongLoadingListAdapter(getActivity(),
				Channel.ChannelType.Search, true, true, "");
		mChannel = new Channel(Channel.ChannelType.Search, Channel.ChannelSearchType.ByAll);
		// This listener is the only path from a finished request to the adapters.
		mChannel.setListener(simpleRequestListener);

		mListView.setAdapter(mSongAdapter);

		// 隐藏软键盘
		mListView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				KShareUtil.hideSoftInputFromActivity(getActivity());
				return false;
			}
		});
		
		mSingerAdapter = new SearchSingerAdapter(getActivity());
		singerGallery = (RotationGallery) view.findViewById(R.id.listview_search_result_singer);
		singerGallery.setAdapter(mSingerAdapter);
	}

	public void initData() {

	}

	private TextWatcher getTextWatcher() {
		return new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			// Every keystroke with non-blank text starts a new refresh and cancels the one before,
			// so only the latest is answered. The key is lowercased, so "ABC" and "abc" search the
			// same.
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				String content = inputKeyView.getText().toString().trim()
						.toLowerCase();
				ULog.i(TAG, "key-search:" + content);
				if (!"".equals(content)) {
					mChannel.key = content;
					mChannel.cancel();
					mChannel.refresh();
				}
			}
		};
	}

	private PullToRefreshBase.OnRefreshListener mOnRefreshListener = new PullToRefreshBase.OnRefreshListener() {
		@Override
		public void onRefresh() {
		}
	};

	/**
	 * Each finished request passes both lists from the same channel, so the singer gallery and the
	 * song list are updated together for the latest key.
	 */
	private SimpleRequestListener simpleRequestListener = new SimpleRequestListener() {
		@Override
		public void onRequestFinished(RequestObj rObj) {
			mSingerAdapter.addItem(mChannel.getSingerList());
			mSongAdapter.addItem(mChannel.getList());
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.search_close_btn:
			KShareUtil.hideSoftInputFromActivity(getActivity());
			// The keyboard is hidden before the pop, while getActivity still refers to the host.
			KShareUtil.pop(this);
			if (searchResultLayout != null) {
				searchResultLayout.setVisibility(View.GONE);
			}
			break;

		default:
			break;
		}
	}

}
