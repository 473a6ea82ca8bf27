/*
 * Shows a pull-to-refresh list of WeiBo items for a WeiBoList passed in the launch intent. Pulling
 * down calls getNew and pulling up calls getNextPage. requestListen merges each result into
 * mWeiBoAdapter, which is whichever of two adapters initData picked, then comRequestEnd stops the
 * spinner and toggles the empty view. The shared isPullDown flag tells the listener whether a
 * result replaces or appends. When a response carries guangChangHead entries, tapping the title
 * opens a popup that switches mWeiBoList.item and reloads.
 */
package cn.symetix.gallavia.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.symetix.gallavia.adapter.SimpleWeiBoBanzouAdapter;
import cn.symetix.gallavia.adapter.WeiBoAdapterV6;
import cn.symetix.gonghui.R;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.PauseOnScrollListener;
import com.garretra.kshare.Session;
import com.garretra.kshare.adapter.ArrayListAdapter;
import com.garretra.kshare.requestobjs.Channel;
import com.garretra.kshare.requestobjs.RequestObj;
import com.garretra.kshare.requestobjs.SimpleRequestListener;
import com.garretra.kshare.requestobjs.WeiBo;
import com.garretra.kshare.requestobjs.WeiBoList;
import com.garretra.kshare.utils.CommonUtil;
import com.garretra.kshare.utils.ULog;
import com.garretra.kshare.widget.MMAlert;
import com.garretra.kshare.widget.PullToRefreshBase;
import com.garretra.kshare.widget.PullToRefreshListView;

public class WeiBoListSimpleActivity extends BaseFragmentActivity implements
		View.OnClickListener, PullToRefreshBase.OnRefreshListener2 {
	private static final String TAG = "WeiBoListSimpleActivity";
    /**
     * Extra keys used by the second launch overload; initData reads them and passes them to
     * SimpleWeiBoBanzouAdapter.
     */
    public static final String GETMIC = "getmic";
    public static final String GETMICSTR = "getmicstr";

    private boolean isGetMic = false;
    private String getMicStr = "";

	private View mHeadBack;
	private View headTitleView;
	private TextView mTitle;
	private ImageView head_arrows;
	private PullToRefreshListView mRefreshListView;
	private ListView mListView;

	private SimpleWeiBoBanzouAdapter mWeiBoSongAdapter;
	private WeiBoAdapterV6 mWeiBoReplyAdapter;
	private ArrayListAdapter<WeiBo> mWeiBoAdapter;

	private WeiBoList mWeiBoList;

	private SimpleRequestListener requestListen = new SimpleRequestListener() {
		@Override
		public void onRequestFinished(RequestObj rObj) {
			if (rObj instanceof WeiBoList) {
				WeiBoList weibos = (WeiBoList) rObj;
				MonthHeadParse(weibos);
				if (isPullDown) {
					// A pull-down result replaces the old items when the page is full or is a
					// non-empty page get; otherwise it is prepended. For example, with limit 20,
					// 20 items replace the list, while 3 items with isPageGet false go on top of
					// the existing ones.
					if (weibos.getList().size() >= weibos.limit) {
						ULog.d(TAG, "onRequestFinished 02");
						mWeiBoAdapter.clearItem();
					} else if (weibos.getList().size() > 0 && weibos.isPageGet()) {
						mWeiBoAdapter.clearItem();
					}
					mWeiBoAdapter.addItem(0, weibos.getList());
				} else {
					// Pull-up pages are appended at the end.
					mWeiBoAdapter.addItem(weibos.getList());
				}
			}
			// Runs even for non-WeiBoList results, so the spinner always stops and isPullDown is
			// reset.
			comRequestEnd();
		}

		@Override
		public void onRequestFailed(RequestObj rObj) {
			comRequestEnd();
		}

		@Override
		public void onRequestCancel(RequestObj rObj) {
			comRequestEnd();
		}


	};

	private void comRequestEnd() {
		isPullDown = false;
		mRefreshListView.onRefreshComplete();
		isNoResult();
	}

	// check weibo list info none
	private void isNoResult() {
		// mWeiBoAdapter is null when no list was passed, and isFinishing keeps a closing
		// activity's views untouched.
		if (mWeiBoAdapter != null && !isFinishing()) {
			if (mWeiBoAdapter.getList().size() == 0) {
				findViewById(R.id.no_result_layout).setVisibility(View.VISIBLE);
			} else {
				findViewById(R.id.no_result_layout).setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Titles of guangChangHead.itemList in the same order, so a popup index is also an itemList
	 * index.
	 */
	private String[] items = null;
	protected void MonthHeadParse(WeiBoList weibos) {
		if (weibos != null && weibos.guangChangHead != null
				&& weibos.guangChangHead.itemList.size() > 0) {
			// Rebuilt only when the response has a non-empty head; otherwise the previous items
			// and arrow stay.
			items = null;
			items = new String[weibos.guangChangHead.itemList.size() ];
			for (int i = 0; i < weibos.guangChangHead.itemList.size() ; i++) {
				items[i] = weibos.guangChangHead.itemList.get(i ).title;
			}
			head_arrows.setVisibility(View.VISIBLE);
		}
		// The title follows mWeiBoList.item, not the weibos argument.
		if(mWeiBoList.item !=null)
		mTitle.setText(mWeiBoList.item.title);
	}

	private void showPopupWindow(View parent) {
		if (items != null) {
			head_arrows.setSelected(true);
			MMAlert.showPopupWindow(parent, this, null, items, CommonUtil.dipToPixel(72), new MMAlert.OnAlertSelectId() {
				@Override
				public void onClick(int whichButton) {
					ULog.d(TAG, "whichButton: " + whichButton);
					// Indices outside itemList, such as the dismiss code, switch nothing. A valid
					// choice sets isPullDown so the reply replaces the list, clears the adapter at
					// once, and reloads for the new item.
					if (whichButton < mWeiBoList.guangChangHead.itemList.size() ) {
						isPullDown = true;
						mWeiBoList.item = mWeiBoList.guangChangHead.itemList
								.get(whichButton );
						mListView.scrollTo(0, 0);
						mRefreshListView.setRefreshing(true);
						mWeiBoAdapter.clearItem();
						mWeiBoList.getNew();
						mTitle.setText(mWeiBoList.item.title);
					}
					// popup dismissed without a selection
					if (whichButton == 101) {
						head_arrows.setSelected(false);
					}
				}
			});

		}
	}

	/**
	 * The list travels as a Serializable extra and is read back with getSerializableExtra; this
	 * overload leaves GETMIC false and GETMICSTR null.
	 */
	public static void launch(Context c, WeiBoList weiboList) {
        Intent intent = new Intent(c, WeiBoListSimpleActivity.class);
        intent.putExtra("weibo_list", weiboList);
        c.startActivity(intent);
    }
	
    public static void launch(Context c, WeiBoList weiboList, boolean getmic, String getmicstr) {
        Intent intent = new Intent(c, WeiBoListSimpleActivity.class);
        intent.putExtra("weibo_list", weiboList);
        intent.putExtra(WeiBoListSimpleActivity.GETMIC, getmic);
        intent.putExtra(WeiBoListSimpleActivity.GETMICSTR, getmicstr);
        c.startActivity(intent);
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.frag_simplebanzou_list_v3);
		initView();
		initData();

	}

	@Override
	public void onStart() {
		super.onStart();
		// Runs each time the screen becomes visible again, not only on creation.
		Session.getSharedSession().updateRobjAndProgress();
		Channel.updateDownloadSongs();
	}

	protected int preContentView() {
		return R.layout.frag_simplebanzou_list_v3;
	}

	protected void initView() {
		mTitle = (TextView) findViewById(R.id.head_title);
		mHeadBack = findViewById(R.id.head_back);
		mHeadBack.setOnClickListener(this);
		headTitleView = findViewById(R.id.head_title_linearLayout);
		headTitleView.setOnClickListener(this);
		head_arrows = ((ImageView) findViewById(R.id.head_arrows));
		
		mRefreshListView = (PullToRefreshListView) findViewById(R.id.public_items_listview);
		// BOTH enables both pull directions; setRefreshing(true) shows the spinner until the first
		// request ends in comRequestEnd.
		mRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
		mRefreshListView.setOnRefreshListener(this);
		mRefreshListView.setRefreshing(true);
		mListView = mRefreshListView.getRefreshableView();
	}

	boolean isPullDown = false;

	protected void initData() {

	    isGetMic = getIntent().getBooleanExtra(WeiBoListSimpleActivity.GETMIC, false);
	    getMicStr = getIntent().getStringExtra(WeiBoListSimpleActivity.GETMICSTR);
	    
		mWeiBoList = (WeiBoList) getIntent().getSerializableExtra(
				"weibo_list");

		if (mWeiBoList != null) {
			if(mWeiBoList.item !=null)
			mTitle.setText(mWeiBoList.item.title);
			
			// A non-empty mTitle overrides item.title only until a response arrives, when
			// MonthHeadParse sets item.title again if item is set.
			if (!TextUtils.isEmpty(mWeiBoList.mTitle)) {
				mTitle.setText(mWeiBoList.mTitle);
			}
			ULog.d(TAG, "size: " + mWeiBoList.getList().size());
			mWeiBoList.setListener(requestListen);
			// The first load counts as a pull-down, so the listener treats it as a refresh.
			isPullDown = true;
			mWeiBoList.getNew();

			boolean isBanzouView = false;
			// View type "4", compared ignoring case, selects the song adapter and passes it the
			// get-mic extras.
			if (mWeiBoList.item != null
					&& !TextUtils.isEmpty(mWeiBoList.item.view_type)
					&& mWeiBoList.item.view_type.equalsIgnoreCase("4")) {
				isBanzouView = true;
			}

			if (isBanzouView) {
				mWeiBoSongAdapter = new SimpleWeiBoBanzouAdapter(this, isGetMic, getMicStr);
				mListView.setAdapter(mWeiBoSongAdapter);
				mListView.setOnItemClickListener(mWeiBoSongAdapter);
				// mWeiBoAdapter aliases the chosen adapter so the listeners work with either.
				mWeiBoAdapter = mWeiBoSongAdapter;
			} else {
				mWeiBoReplyAdapter = new WeiBoAdapterV6(this);
				mListView.setAdapter(mWeiBoReplyAdapter);
				mListView.setOnItemClickListener(mWeiBoReplyAdapter);
				mWeiBoAdapter = mWeiBoReplyAdapter;
			}
		}
		if(mWeiBoList.mTitle != null && "收藏".endsWith(mWeiBoList.mTitle)){
			// At this point listener is the long-click field; the local declared below is a
			// separate scroll listener.
			mListView.setOnItemLongClickListener(listener);
		}
		boolean pauseOnScroll = false;
		// Image loading pauses only during flings, not during ordinary scrolling.
		boolean pauseOnFling = true;
		PauseOnScrollListener listener = new PauseOnScrollListener(
				ImageLoader.getInstance(), pauseOnScroll, pauseOnFling);
		mListView.setOnScrollListener(listener);
		// The offset is the header count, so adapter positions line up with list positions.
		mWeiBoAdapter.setOffset(mListView.getHeaderViewsCount());
	}
	
	private AdapterView.OnItemLongClickListener listener = new AdapterView.OnItemLongClickListener(){
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				final int position, long id) {
			MMAlert.showMyAlertDialog(WeiBoListSimpleActivity.this, getString(R.string.alert), getString(R.string.weibo_cancel_favorites), R.string.ok, R.string.cancel, new MMAlert.OnAlertSelectId(){
				@Override
				public void onClick(int whichButton) {
					switch (whichButton) {
						// confirm button
						case 102:
							// Subtracting the header count turns the list position into an adapter
							// index.
							WeiBo clickWeibo = (WeiBo) mWeiBoAdapter.getItem(position
									- mListView.getHeaderViewsCount());
							clickWeibo.setListener(favorite);
							clickWeibo.cancelStoreWeibo();
							break;
						default:
							break;
					}
				}
			});		
			return true;
		}
	};
	
	private SimpleRequestListener favorite = new SimpleRequestListener() {
		@Override
		public void onRequestFinished(RequestObj rObj) {
			WeiBo weibo = (WeiBo) rObj;
			// The item is removed only when the reply shows it is no longer favorited.
			if(weibo.isfavorited == false){
				if(mWeiBoAdapter!=null){
	        		mWeiBoAdapter.getList().remove(weibo);
	        		mWeiBoAdapter.notifyDataSetChanged();
	        	}
			}

		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.head_back:
			finish();
			break;
		case R.id.head_title_linearLayout:
			showPopupWindow(headTitleView);
			break;
		}
	}

	@Override
	public void onPullDownToRefresh() {
		isPullDown = true;
		mWeiBoList.getNew();
	}

	@Override
	public void onPullUpToRefresh() {
		if(mWeiBoList.hasMoreData()){
			mWeiBoList.getNextPage();
		}else{
			// With no more pages no request is sent, so comRequestEnd will not run; the spinner is
			// stopped here instead.
			mRefreshListView.onRefreshComplete();
		}
	}

}
