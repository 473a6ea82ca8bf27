/*
 * Embeds the song search in a host screen as a fragment. Searches start from text edits and the
 * keyboard's search key, and each one sets the trimmed, lowercased text as the key of one Channel.
 * When a request finishes, the singer and song adapters are emptied and refilled from it. The
 * view, Channel and adapters are built in onCreateView and cleared in onDestroyView. The close
 * button pops the fragment and hides the layout passed to newInstance.
 */
package cn.symetix.gallavia.songstudio;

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

import cn.symetix.gallavia.adapter.SongAllLoadingListAdapter;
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
	private PullToRefreshListView mRefreshListView;
	private EditText inputKeyView;
	
	private Channel mChannel;
	private SearchSingerAdapter mSingerAdapter;
	private SongAllLoadingListAdapter mSongAdapter;
	private ListView mListView;
	private RotationGallery singerGallery;
	/**
	 * Host-owned container hidden when this fragment is closed; it may be null, which onClick
	 * checks.
	 */
	private FrameLayout searchResultLayout;
	
	/**
	 * searchResultLayout is a plain field, not an argument, so it is lost if the system recreates
	 * the fragment, and onClick then cannot hide it.
	 */
	public static SearchSongFragment newInstance(FrameLayout searchResultLayout) {
		SearchSongFragment searchSongFragment = new SearchSongFragment();
		searchSongFragment.searchResultLayout = searchResultLayout;

		return searchSongFragment;
	}

	public void onCreate(Bundle savedInstane) {
		super.onCreate(savedInstane);
		
	}
	
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated without a parent, so the layout root's own layout_ attributes are not applied
		// against a container.
		ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_search_song_v3, null);
		initView(rootView);
		initData();
		return rootView;
	}
	
	@Override
	public void onDestroyView() {
		// Clears the Channel and adapters with the view, since a new set is built in the next
		// onCreateView.
		super.onDestroyView();
		if (mChannel != null)
			mChannel.clear();
		if (mSingerAdapter != null )
			mSingerAdapter.clearItem();
		if (mSongAdapter != null)
			mSongAdapter.clearItem();
	}


	protected void initView(ViewGroup view) {
		ImageView cancelBtn = (ImageView) view.findViewById(R.id.search_close_btn);
		cancelBtn.setVisibility(View.VISIBLE);
		cancelBtn.setOnClickListener(this);
		// The search button is hidden here, so searches come only from typing and the keyboard
		// action.
		view.findViewById(R.id.search_btn).setVisibility(View.GONE);

		inputKeyView = (EditText) view.findViewById(R.id.search_edit_text);
		inputKeyView.addTextChangedListener(getTextWatcher());
		// 第一个参数设置成true，光标停留到搜索前，
		// 第二个参数设置成true，获取焦点，
		inputKeyView.setFocusable(true);
		inputKeyView.requestFocus();
		inputKeyView.setFocusableInTouchMode(true);
		// Refreshes without cancelling first, and returns true even for blank text, so the action
		// counts as handled either way.
		inputKeyView.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				boolean ret = false;
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					String content = inputKeyView.getText().toString().trim().toLowerCase();
					ULog.i(TAG, "key-search:" + content);
					if (!"".equals(content)) {
						mChannel.key = content;
						mChannel.refresh();
					}
					ret = true;
				}
				return ret;
			}

		});
		// Opens the keyboard through the host activity, since the fragment has no window of its
		// own.
		KShareUtil.showSoftInput(getActivity());

		mRefreshListView = (PullToRefreshListView) view.findViewById(R.id.public_items_listview);
		mRefreshListView.setOnRefreshListener(mOnRefreshListener);
		mListView = mRefreshListView.getRefreshableView();

		mSongAdapter = new SongAllLoadingListAdapter(getActivity(), Channel.ChannelType.Search);
		mChannel = new Channel(Channel.ChannelType.Search, Channel.ChannelSearchType.ByAll);
		mChannel.setListener(simpleRequestListener);
		mListView.setAdapter(mSongAdapter);
		// Touching the list hides the keyboard; returning false lets the list still scroll and
		// take clicks.
		mListView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				KShareUtil.hideSoftInputFromActivity(getActivity());
				return false;
			}
		});
		
		// The singer gallery shares this fragment's Channel; its items are replaced on every
		// finished search.
		mSingerAdapter = new SearchSingerAdapter(getActivity());
		singerGallery = (RotationGallery) view.findViewById(R.id.listview_search_result_singer);
		singerGallery.setAdapter(mSingerAdapter);
		
	}
	
	public void initData() {

	}

	private PullToRefreshBase.OnRefreshListener mOnRefreshListener = new PullToRefreshBase.OnRefreshListener() {

		@Override
		public void onRefresh() {
			
		}		
	};

	private TextWatcher getTextWatcher() {
		return new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// As in the activity, the search for an earlier keystroke is cancelled, so only the
				// latest one is answered.
				String content = inputKeyView.getText().toString().trim().toLowerCase();
				ULog.i(TAG, "key-search:" + content);
				// Blank or whitespace-only text sends no request and leaves the current results
				// listed.
				if (!"".equals(content)) {
					mChannel.key = content;
					mChannel.cancel();
					mChannel.refresh();
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		};
	}
	
	private SimpleRequestListener simpleRequestListener = new SimpleRequestListener(){

		@Override
		public void onRequestFinished(RequestObj rObj) {
			// Previous results are cleared first, so each finished request replaces what is listed.
			mSingerAdapter.clearItem();
			mSongAdapter.clearItem();
			// Both lists are refilled from the same finished Channel, so singers and songs always
			// come from one search.
			mSingerAdapter.addItem(mChannel.getSingerList());
			mSongAdapter.addItem(mChannel.getList());
			if (mChannel.mOtherChannel != null) {
				mSongAdapter.addOtherMore(mChannel.title, mChannel.mOtherChannel.getList());
			} else {
				mSongAdapter.addOtherMore("", null);
			}
			
		}
		
	};

	@Override
	public void onClick(View v) {
		// Hides the keyboard, removes this fragment through KShareUtil.pop, then hides the host's
		// result layout if one was given.
		switch (v.getId()) {
		case R.id.search_close_btn:
			KShareUtil.hideSoftInputFromActivity(getActivity());
			KShareUtil.pop(this);
			if (searchResultLayout != null)
				searchResultLayout.setVisibility(View.GONE);
			break;
		}
	}

}
