/*
 * Runs a song search on one Channel of type Search and search type ByAll, and shows the results in
 * a pinned-header list plus a RotationGallery of matching singers. Each text change, the search
 * button and pull-down start a new search through doSearch(true). Pull-up and reaching the last
 * row ask the same channel for more through doSearch(false), while the IME search action sets the
 * key and refreshes directly. All results come back through simpleRequestListener, which fills the
 * song adapter, the other-channel section and the singer gallery, and allows pull-up gestures only
 * while the channel reports more. onDestroy clears the channel and both adapters.
 */
package cn.symetix.gallavia.room.getmic;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.symetix.gallavia.adapter.SongAllLoadingListAdapter;
import cn.symetix.gallavia.pinnedheaderlistview.PinnedHeaderListView;
import cn.symetix.gallavia.songstudio.RotationGallery;
import cn.symetix.gallavia.ui.BaseFragmentActivity;
import cn.symetix.gonghui.R;

import com.garretra.kshare.requestobjs.Channel;
import com.garretra.kshare.requestobjs.RequestObj;
import com.garretra.kshare.requestobjs.SimpleRequestListener;
import com.garretra.kshare.utils.KShareUtil;
import com.garretra.kshare.utils.Toaster;
import com.garretra.kshare.utils.ULog;
import com.garretra.kshare.widget.PullToRefreshBase;
import com.garretra.kshare.widget.PullToRefreshPinnedHeaderListView;

public class SearchSongActivity extends BaseFragmentActivity implements View.OnClickListener {
	private SearchSingerAdapter mSingerAdapter;
	private RotationGallery singerGallery;
	private SongAllLoadingListAdapter mSongAdapter;
	private PullToRefreshPinnedHeaderListView mRefreshListView;
	private PinnedHeaderListView mListView;
	private EditText inputKeyView;
	/**
	 * Shared by every search trigger; each new search overwrites its key.
	 */
	private Channel mChannel;
	
	public static void launch(Context c) {
		Intent intent = new Intent(c, SearchSongActivity.class);
		c.startActivity(intent);
	}
	
	@Override
	public void onCreate(final Bundle savedInstane) {
		super.onCreate(savedInstane);
		setContentView(R.layout.fragment_search_song_pinner_v3);
		initView();
		initData();
	}
	@Override
	public void onPause() {
		KShareUtil.hideSoftInputFromActivity(this);
		super.onPause();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@SuppressLint("ClickableViewAccessibility")
	protected void initView() {
		ImageView cancelBtn = (ImageView) findViewById(R.id.search_close_btn);
		cancelBtn.setVisibility(View.VISIBLE);
		cancelBtn.setOnClickListener(this);
		findViewById(R.id.search_btn).setOnClickListener(this);
		((TextView) findViewById(R.id.search_btn)).setTextAppearance(this,
				R.style.send_normal_text);
		// 处理搜索布局
		inputKeyView = (EditText) findViewById(R.id.search_edit_text);
		// The watcher starts a search on every edit, so the results update as the user types.
		inputKeyView.addTextChangedListener(getTextWatcher());
		inputKeyView.setFocusable(true);
		inputKeyView.requestFocus();
		inputKeyView.setFocusableInTouchMode(true);
		inputKeyView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				// This path refreshes without cancelling the channel first, unlike doSearch(true).
				// An empty key sends nothing, yet the action is still reported as handled.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					String key = inputKeyView.getText().toString().trim().toLowerCase();
					ULog.i(TAG, "key-search:" + key);
					if (!"".equals(key)) {
						mChannel.key = key;
						mChannel.refresh();
					}
					handled = true;
				}
				return handled;
			}
		});
		KShareUtil.showSoftInput(this);
		// ------------- 搜索 ------------------
		mRefreshListView = (PullToRefreshPinnedHeaderListView) findViewById(R.id.public_items_listview);

		mRefreshListView.setOnRefreshListener(mOnRefreshListener);
		// Reaching the last visible row calls the pull-up path, so scrolling to the end asks for
		// more results without a pull gesture.
		mRefreshListView
				.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {

					@Override
					public void onLastItemVisible() {
						mOnRefreshListener.onPullUpToRefresh();
					}
				});
		mListView = mRefreshListView.getRefreshableView();
		// A Search-type adapter with an empty getmic string; the channel built next fills it
		// through simpleRequestListener.
		mSongAdapter = new SongAllLoadingListAdapter(this,
				Channel.ChannelType.Search, false, true, "");
		mChannel = new Channel(Channel.ChannelType.Search, Channel.ChannelSearchType.ByAll);
		mChannel.setListener(simpleRequestListener);
		mListView.setAdapter(mSongAdapter);
		
		// Hides the keyboard on any touch on the list and returns false so the list still scrolls
		// and handles clicks.
		mListView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				KShareUtil.hideSoftInputFromActivity(SearchSongActivity.this);
				return false;
			}
		});
		mSingerAdapter = new SearchSingerAdapter(this);
        singerGallery = (RotationGallery) findViewById(R.id.listview_search_result_singer);
        singerGallery.setAdapter(mSingerAdapter);
	}
	public void initData() {
	}
	// ***************处理搜索开始*******************
	private TextWatcher getTextWatcher() {
		return new TextWatcher() {
			@Override
			public void onTextChanged(final CharSequence s, final int start, final int before,
					final int count) {
				doSearch(true);
			}
			@Override
			public void beforeTextChanged(final CharSequence s, final int start, final int count,
					final int after) {
			}
			@Override
			public void afterTextChanged(final Editable s) {
				// The search button's style follows the field: send_normal_text while it is empty,
				// send_text once it has text.
				if (TextUtils.isEmpty(inputKeyView.getText())) {
					((TextView) findViewById(R.id.search_btn)).setTextAppearance(
							SearchSongActivity.this, R.style.send_normal_text);
				} else {
					((TextView) findViewById(R.id.search_btn)).setTextAppearance(
							SearchSongActivity.this, R.style.send_text);
				}
			}
		};
	}
	@SuppressLint("DefaultLocale")
	private void doSearch(Boolean isNew) {
		String key = inputKeyView.getText().toString().trim().toLowerCase();
		ULog.i(TAG, "key-search:" + key);
		if (!"".equals(key)) {
			mChannel.key = key;
			if(isNew) {
				mChannel.cancel();
				mChannel.refresh();
			} else {
				mChannel.more();
			}
		} else {
			mRefreshListView.onRefreshComplete();
		}
	}
	// ***************处理搜索结束*******************
	@Override
	public void onClick(final View v) {
		switch (v.getId()) {
			case R.id.search_btn:
				doSearch(true);
				break;
			case R.id.search_close_btn:
				KShareUtil.hideSoftInputFromActivity(this);
				finish();
				break;
		}
	}
	/**
	 * Pull-down starts a new search with the current text; pull-up asks for more results for it.
	 */
	private PullToRefreshBase.OnRefreshListener2 mOnRefreshListener = new PullToRefreshBase.OnRefreshListener2() {
		@Override
		public void onPullDownToRefresh() {
			doSearch(true);
		}
		@Override
		public void onPullUpToRefresh() {
			doSearch(false);
		}
	};
	private SimpleRequestListener simpleRequestListener = new SimpleRequestListener() {
		
		@Override
		public void onRequestFinished(RequestObj rObj) {
			// Each of the finish, failure and cancel callbacks ends the refresh state first, so
			// the pull header closes whichever way the request ends.
			mRefreshListView.onRefreshComplete();
			if (mChannel.mOtherChannel != null) {
				mSongAdapter.addOtherMore(mChannel.mOtherChannel.title,
						mChannel.mOtherChannel.getList());
			} else {
				// When there is no other channel, the adapter gets an empty title and a null list.
				mSongAdapter.addOtherMore("", null);
			}
			// The singer strip is shown when the search finds singers and hidden when it finds
			// none.
			if (mChannel.getSingerList().size() > 0) {
				singerGallery.setVisibility(View.VISIBLE);
				mSingerAdapter.refreshUI(mChannel.getSingerList());
			} else {
				singerGallery.setVisibility(View.GONE);
			}
			mSongAdapter.refreshUI(mChannel.getList());
			
			// The nothing-found toast appears only when the main list is empty and no other
			// channel came back.
			if(mChannel.getList().size() == 0 && mChannel.mOtherChannel == null) {
				Toaster.showLongAtCenter(SearchSongActivity.this, "什么也没有搜到");
			}
			// Pull-up is allowed only while the channel says more results exist; otherwise only
			// pull-down remains.
			if (!mChannel.hasMore) {
				mRefreshListView.setMode(PullToRefreshBase.Mode.PULL_DOWN_TO_REFRESH);
			} else {
				mRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
			}
		}
		
		@Override
		public void onRequestFailed(RequestObj rObj) {
			// On failure the list keeps whatever results it already shows.
			mRefreshListView.onRefreshComplete();
			
		}

		@Override
		public void onRequestCancel(RequestObj rObj) {
			mRefreshListView.onRefreshComplete();
			
		}
	};
	@Override
	public void onDestroy() {
		super.onDestroy();
		if(mChannel != null) mChannel.clear();
		if(mSingerAdapter != null) mSingerAdapter.clearItem();
		if(mSongAdapter != null) mSongAdapter.clearItem();
	}
}
