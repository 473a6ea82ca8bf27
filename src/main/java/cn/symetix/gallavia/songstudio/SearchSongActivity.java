/*
 * Runs a song-and-singer search screen. Typing, the search button, the keyboard's search key, pull
 * gestures and scrolling to the end all read the trimmed, lowercased text of the input box and
 * pass it as the key of one shared Channel. A new search cancels the running request before
 * refreshing, while pull-up asks the Channel for more of the same key. When a request finishes,
 * simpleRequestListener fills the song list and the singer gallery and sets which pull directions
 * are allowed. initView must run before any of these callbacks fire, since it builds the Channel
 * and both adapters that they use.
 */
package cn.symetix.gallavia.songstudio;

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

public class SearchSongActivity extends BaseFragmentActivity implements
		View.OnClickListener {
	/**
	 * Its pull mode is reset after each finished search: pull-down only when the Channel has no
	 * more pages, both directions otherwise.
	 */
	private PullToRefreshPinnedHeaderListView mRefreshListView;
	private EditText inputKeyView;

	/**
	 * Single request object shared by every search trigger; its key is overwritten before each
	 * request, so the latest text always wins.
	 */
	private Channel mChannel;
	private SearchSingerAdapter mSingerAdapter;
	private SongAllLoadingListAdapter mSongAdapter;
	private PinnedHeaderListView mListView;
	private RotationGallery singerGallery;

	/**
	 * Starts the screen with no extras, so it always opens with an empty query and no results.
	 */
	public static void launch(Context c) {
		Intent intent = new Intent(c, SearchSongActivity.class);
		c.startActivity(intent);
	}

	public void onCreate(Bundle savedInstane) {
		super.onCreate(savedInstane);
		setContentView(R.layout.fragment_search_song_pinner_v3);
		
		initView();
		initData();
	}

	public void onPause() {
		// Hides the keyboard before leaving so it is not left open over the next screen.
		KShareUtil.hideSoftInputFromActivity(this);
		super.onPause();
	}

	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	protected void initView() {
		ImageView cancelBtn = (ImageView) this.findViewById(R.id.search_close_btn);
		cancelBtn.setVisibility(View.VISIBLE);
		cancelBtn.setOnClickListener(this);
		
		// The button starts in the normal style; afterTextChanged switches it to send_text once
		// the box holds any text and back when it is emptied.
		this.findViewById(R.id.search_btn).setOnClickListener(this);
		((TextView)this.findViewById(R.id.search_btn)).setTextAppearance(this, R.style.send_normal_text);
				
		inputKeyView = (EditText) this.findViewById(R.id.search_edit_text);
		// Each edit runs doSearch(true), so results follow the text while it is typed.
		inputKeyView.addTextChangedListener(getTextWatcher());
		// 第一个参数设置成true，光标停留到搜索前，
		// 第二个参数设置成true，获取焦点，
		inputKeyView.setFocusable(true);
		inputKeyView.requestFocus();
		inputKeyView.setFocusableInTouchMode(true);
		// The keyboard's search key refreshes without cancelling first, and it returns true even
		// for blank text, so the action counts as handled in both cases.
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
		// Opens the keyboard at once because the input box already holds focus.
		KShareUtil.showSoftInput(this);

		mRefreshListView = (PullToRefreshPinnedHeaderListView) this
				.findViewById(R.id.public_items_listview);
		mRefreshListView.setOnRefreshListener(mOnRefreshListener);
		// Reaching the last visible row loads the next page by the same path as a pull-up gesture.
		mRefreshListView
				.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {

					@Override
					public void onLastItemVisible() {
						mOnRefreshListener.onPullUpToRefresh();
					}
				});

		mListView = mRefreshListView.getRefreshableView();

		mSongAdapter = new SongAllLoadingListAdapter(this,
				Channel.ChannelType.Search,false);
		// The listener is attached before any request can start, so every result, failure or
		// cancel reaches simpleRequestListener.
		mChannel = new Channel(Channel.ChannelType.Search, Channel.ChannelSearchType.ByAll);
		mChannel.setListener(simpleRequestListener);
		mListView.setAdapter(mSongAdapter);
		// Any touch on the list hides the keyboard; returning false lets the list still scroll and
		// take clicks.
		mListView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				KShareUtil.hideSoftInputFromActivity(SearchSongActivity.this);
				return false;
			}
		});
		
		mSingerAdapter = new SearchSingerAdapter(this);
		singerGallery = (RotationGallery) this.findViewById(R.id.listview_search_result_singer);
		singerGallery.setAdapter(mSingerAdapter);
		
	}
	
	public void initData() {

	}

	/**
	 * Pull-down starts a new search for the current text; pull-up fetches the next page of the
	 * same key.
	 */
	private PullToRefreshBase.OnRefreshListener2 mOnRefreshListener = new PullToRefreshBase.OnRefreshListener2() {

		public void onPullDownToRefresh() {
			doSearch(true);
		}

		public void onPullUpToRefresh() {
			doSearch(false);
		}
	};

	private TextWatcher getTextWatcher() {
		return new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				doSearch(true);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Checks the box's current text rather than the Editable argument; both hold the
				// same content here.
				if (TextUtils.isEmpty(inputKeyView.getText())) {
					((TextView)SearchSongActivity.this.findViewById(R.id.search_btn)).setTextAppearance(SearchSongActivity.this, R.style.send_normal_text);
				} else {
					((TextView)SearchSongActivity.this.findViewById(R.id.search_btn)).setTextAppearance(SearchSongActivity.this, R.style.send_text);
				}
			}
		};
	}

	/**
	 * Text is trimmed and lowercased first, so "  Love Song " is sent as "love song". With isNew
	 * true the running request is cancelled before refresh() so an older answer cannot overwrite a
	 * newer one; with false, more() asks for the next page. Blank text sends nothing but still
	 * ends the pull indicator, which would otherwise keep spinning.
	 */
	private void doSearch(Boolean isNew) {
		String content = inputKeyView.getText().toString().trim().toLowerCase();
		ULog.i(TAG, "key-search:" + content);
		if (!"".equals(content)) {
			mChannel.key = content;
			if (isNew) {
				mChannel.cancel();
				mChannel.refresh();
			} else
				mChannel.more();
		} else {
			mRefreshListView.onRefreshComplete();
		}
	}

	private SimpleRequestListener simpleRequestListener = new SimpleRequestListener() {

		@Override
		public void onRequestFinished(RequestObj rObj) {
			// Ends the pull indicator first, before the adapters are filled, whatever the result.
			mRefreshListView.onRefreshComplete();
			if (mChannel.mOtherChannel != null) {
				mSongAdapter.addOtherMore(mChannel.mOtherChannel.title,
						mChannel.mOtherChannel.getList());
			} else {
				mSongAdapter.addOtherMore("", null);
			}
			// The gallery is shown when the search finds singers and hidden when it finds none.
			if(mChannel.getSingerList().size()>0){
				singerGallery.setVisibility(View.VISIBLE);
				mSingerAdapter.refreshUI(mChannel.getSingerList());
			} else {
				singerGallery.setVisibility(View.GONE);
			}
			
			// The main song list is refreshed after the other-channel section and the singers have
			// been set.
			mSongAdapter.refreshUI(mChannel.getList());
			// The "nothing found" toast shows only when the main list is empty and there is no
			// second channel either; singers found alone do not prevent it.
			if (mChannel.getList().size() == 0
					&& mChannel.mOtherChannel == null) {
				Toaster.showLongAtCenter(SearchSongActivity.this, "什么也没有搜到");
			}

			// Without more pages only pull-down stays enabled, so the pull-up gesture cannot ask
			// for a page that does not exist.
			if (!mChannel.hasMore) {
				mRefreshListView
						.setMode(PullToRefreshBase.Mode.PULL_DOWN_TO_REFRESH);
			} else {
				mRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
			}
		}

		@Override
		public void onRequestFailed(RequestObj rObj) {
			// Failure and cancel only stop the pull indicator; whatever results were listed before
			// stay on screen.
			mRefreshListView.onRefreshComplete();
		}

		@Override
		public void onRequestCancel(RequestObj rObj) {
			mRefreshListView.onRefreshComplete();
		}
	};

	@Override
	public void onClick(View v) {
		// The search button starts a fresh search; the close button hides the keyboard and then
		// finishes the activity.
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

	@Override
	public void onDestroy() {
		// Releases the Channel's data and both adapters' items; each is null-checked before use.
		super.onDestroy();
		if (mChannel != null)
			mChannel.clear();
		if (mSingerAdapter != null)
			mSingerAdapter.clearItem();
		if (mSongAdapter != null)
			mSongAdapter.clearItem();
	}
}
