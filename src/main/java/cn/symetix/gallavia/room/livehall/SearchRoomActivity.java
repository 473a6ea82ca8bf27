/*
 * Searches rooms by keyword and shows the results in a pull-to-refresh list. The keyboard search
 * action, the search button or a pull-down starts a new search, and a pull-up asks for the next
 * page. Every search goes through doSearch, which stores the trimmed key on the single RoomList
 * and asks it to load. RoomList answers through simpleRequestListener, which fills the
 * ListeningLiveAdapter, turns pull-up on or off and closes the progress dialog. initView has to
 * run first, because it creates the list, adapter, RoomList and dialog that every later path uses.
 */
package cn.symetix.gallavia.room.livehall;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.symetix.gallavia.room.test.SimpleLiveRoomActivity;
import cn.symetix.gallavia.ui.BaseFragmentActivity;
import cn.symetix.gonghui.R;

import com.garretra.kshare.dialog.ProgressLoadingDialog;
import com.garretra.kshare.requestobjs.RequestObj;
import com.garretra.kshare.requestobjs.Room;
import com.garretra.kshare.requestobjs.RoomList;
import com.garretra.kshare.requestobjs.SimpleRequestListener;
import com.garretra.kshare.utils.KShareUtil;
import com.garretra.kshare.utils.Toaster;
import com.garretra.kshare.utils.ULog;
import com.garretra.kshare.widget.PullToRefreshBase;
import com.garretra.kshare.widget.PullToRefreshListView;

public class SearchRoomActivity extends BaseFragmentActivity implements View.OnClickListener{

	private  EditText inputKeyView;
	
    private RoomList mRoomList;
    private ListeningLiveAdapter mAdapter = null;
    private PullToRefreshListView mRefreshListView;
    private ListView mListView;
    private ProgressLoadingDialog dialog;
    
    /**
     * A pull-down calls refreshPage and a pull-up calls getNextPage, both with the current text in
     * the box.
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
    
	/**
	 * Starts this screen from the given Context.
	 */
	public static void launch(Context c) {
		Intent intent = new Intent(c, SearchRoomActivity.class);
		c.startActivity(intent);
	}
    
    /**
     * Each RoomList callback stops the pull-to-refresh animation and dismisses the loading dialog;
     * success also redraws the rows.
     */
    private SimpleRequestListener simpleRequestListener = new SimpleRequestListener()
    {
    	@Override
    	public void onRequestFinished(RequestObj rObj) {
    		// Skips the whole update when initView has not yet created the adapter.
    		if(mAdapter != null) {
    			mRefreshListView.onRefreshComplete();
    			// Replaces the adapter's rows with RoomList's current list.
    			mAdapter.refreshUI(mRoomList.getList());
    			// An empty result shows a centered toast saying nothing was found.
    			if(mRoomList.getList().size() == 0)
           		{
           			Toaster.showLongAtCenter(SearchRoomActivity.this, "什么也没有搜到");
           		}
    			// When RoomList reports no further page, pull-up is turned off and only pull-down
    			// remains; otherwise both directions are on.
    			if(!mRoomList.canDoNext())
                    mRefreshListView.setMode(PullToRefreshBase.Mode.PULL_DOWN_TO_REFRESH);
                else
                    mRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
    			if(dialog.isShowing())
    				dialog.cancel();
    		}
    	}
    	
    	@Override
    	public void onRequestFailed(RequestObj rObj) {
    		mRefreshListView.onRefreshComplete();
    		if(dialog.isShowing())
				dialog.cancel();
    	}
    	
    	@Override
    	public void onRequestCancel(RequestObj rObj) {
    		mRefreshListView.onRefreshComplete();
    		if(dialog.isShowing())
				dialog.cancel();
    	}
    };
    
    private AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// List positions sit one ahead of adapter items, so list position 1 is adapter item 0;
			// position 0 and anything past the last item do nothing.
			if (position - 1 > -1 && position - 1 < mAdapter.getCount()) {
	            Room item = (Room) mAdapter.getItem(position - 1);
	            SimpleLiveRoomActivity.launch(SearchRoomActivity.this, item);
	         }
		}
    	
    };
    
    @Override
    public void onCreate(Bundle savedInstane) {
    	super.onCreate(savedInstane);
    	// This layout must hold every id that initView looks up.
    	setContentView(R.layout.fragment_search_song_v3);
    	initView();
    	initData();
    }

    @Override
    public void onPause() {
        // Hides the keyboard before the screen loses the foreground.
        KShareUtil.hideSoftInputFromActivity(this);
        super.onPause();
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
    
    // init search input and room result list
    protected void initView() {
    	// The close button is forced visible and ends the screen through onClick.
    	ImageView cancelBtn = (ImageView) findViewById(R.id.search_close_btn);
    	cancelBtn.setVisibility(View.VISIBLE);
    	cancelBtn.setOnClickListener(this);
        findViewById(R.id.search_btn).setOnClickListener(this);
        inputKeyView = (EditText) findViewById(R.id.search_edit_text);
        inputKeyView.setHint(R.string.search_room_hint);
        // Every callback of this watcher is empty, so typing alone never starts a search.
        inputKeyView.addTextChangedListener(getTextWatcher());
        // 输入框可用
        inputKeyView.setFocusable(true);
        inputKeyView.requestFocus();
        inputKeyView.setFocusableInTouchMode(true);
        
        inputKeyView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean ret = false;
				// Only the keyboard's search action starts a new search and consumes the event;
				// other actions fall through to the default handling.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					doSearch(true);
					ret = true;
				}
				return ret;
			}
		});
        
        // Opens the keyboard so the user can type right away.
        KShareUtil.showSoftInput(this);
        
        mRefreshListView = (PullToRefreshListView) findViewById(R.id.public_items_listview);
        mRefreshListView.setOnRefreshListener(mOnRefreshListener);
        // The click listener and the adapter go on the inner ListView, not on the pull-to-refresh
        // wrapper.
        mListView = mRefreshListView.getRefreshableView();
        mListView.setOnItemClickListener(listener);
    	mAdapter = new ListeningLiveAdapter(this);
    	// One Search-type RoomList lives for the whole screen and is reused for every query; its
    	// listener reports back to this activity.
    	mRoomList = new RoomList(RoomList.RoomListType.Search);
    	mRoomList.setListener(simpleRequestListener);
        mListView.setAdapter(mAdapter);
        // Any touch on the list hides the keyboard, and returning false lets scrolling and item
        // clicks go on as usual.
        mListView.setOnTouchListener(new View.OnTouchListener()
        {
        	@Override
    		public boolean onTouch(View v, MotionEvent event) {
        		KShareUtil.hideSoftInputFromActivity(SearchRoomActivity.this);
        		return false;
        	}	
        });
        // The layout also holds a singer result view, which this screen hides.
        findViewById(R.id.listview_search_result_singer).setVisibility(View.GONE);
        // Created last, and doSearch and the callbacks use it, so no search may run before
        // initView finishes.
        dialog = new ProgressLoadingDialog(this, "正在搜索...");
    }
    
    public void initData() {
    	
    }
    
    private TextWatcher getTextWatcher() {
        return new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };
    }
     
    /**
     * Blank or whitespace-only input only ends the refresh animation and sends no request.
     * Otherwise the dialog is shown if it is not already, the key is stored, and isNew picks
     * refreshPage (true) or getNextPage (false); for example, a pull-up with "  jazz " asks for
     * the next page of "jazz".
     */
    private void doSearch(Boolean isNew) {
    	final String content = inputKeyView.getText().toString().trim();
    	ULog.i(TAG, "key-search:" + content);
        if (!"".equals(content)) {
        	if (!dialog.isShowing()) {
        		dialog.show();
        	}
        	// The key is written before either call, so a next-page load uses whatever is in the
        	// box now, even if the text changed since the first page.
        	mRoomList.mSearchKey = content;
        	if (isNew)
				mRoomList.refreshPage();
			else 
				mRoomList.getNextPage();
        } else {
        	mRefreshListView.onRefreshComplete();
        }
    }

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.search_btn:
			doSearch(true);
			break;
			
		// Hides the keyboard, then finishes the activity.
		case R.id.search_close_btn:
			KShareUtil.hideSoftInputFromActivity(this);
			finish();
			break;

		default:
			break;
		}

	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Clears the adapter's rows and the RoomList's data, and the null checks skip either one
		// if it was never created.
		if(mAdapter != null)
			mAdapter.clearItem();
		if(mRoomList != null)
			mRoomList.clear();
	}
}
