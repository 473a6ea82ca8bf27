/*
 * Shows a pull-to-refresh consumption list in one of two modes, fixed by the constructor used. A
 * Room requests that room's top spenders (RoomGiftSpendTop). An Account, or no argument, requests
 * UserGiftListByUser. initView builds the ConsumerAdapter, which gets the same room, and then
 * calls initData to start the first request on one GiftList. mSimpleRequestListener puts every
 * result into the adapter, sets the pull modes and updates the empty-result view. The pull
 * gestures ask that same GiftList for fresh data or the next page.
 */
package cn.symetix.gallavia.room.gift;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;

import cn.symetix.gonghui.R;

import com.garretra.kshare.requestobjs.Account;
import com.garretra.kshare.requestobjs.GiftList;
import com.garretra.kshare.requestobjs.RequestObj;
import com.garretra.kshare.requestobjs.Room;
import com.garretra.kshare.requestobjs.SimpleRequestListener;
import com.garretra.kshare.utils.KShareUtil;
import com.garretra.kshare.widget.PullToRefreshBase;
import com.garretra.kshare.widget.PullToRefreshListView;

@SuppressLint({ "ValidFragment", "InflateParams" })
public class ConsumerListFragment extends Fragment implements View.OnClickListener {
   
	// Created in initView, so it is null until the view exists. The listener callbacks use it
	// without a null check.
	private ConsumerAdapter consumerAdapter;
    // The one request object for this fragment. It is created in initData and reused by both pull
    // directions.
    private GiftList mGift;
    
    private ListView mListView;
    private PullToRefreshListView mRefreshListView;
    private FrameLayout searchResultLayout;
	
    private View no_result_layout;

    private Account account;
    // Builds the account mode. The room stays null, so no ranking header is added and clicks in
    // the adapter open zone pages.
    public static ConsumerListFragment newInstance(Account account) {
    	ConsumerListFragment fragment = new ConsumerListFragment(account);
        return fragment;
    }
    
    private Room room;
    // Builds the room mode, with the ranking header and the in-room user dialog on click.
    public static ConsumerListFragment newInstance(Room room) {
    	ConsumerListFragment fragment = new ConsumerListFragment(room);
        return fragment;
    }
    
    // Non-default constructors are why ValidFragment is suppressed. If the system re-creates the
    // fragment, room and account come back from the arguments.
    public ConsumerListFragment(){
    }
    
    public ConsumerListFragment(Room room){
    	super();
    	this.room=room;
    	Bundle args = new Bundle();
    	args.putSerializable("room", room);
    	setArguments(args);
    }
    
    public ConsumerListFragment(Account account){
    	super();
    	this.account=account;
    	Bundle args = new Bundle();
    	args.putSerializable("account", account);
    	setArguments(args);
    }

    
    // Reads both keys back from the arguments. A key that was never put in returns null, so only
    // the one that was passed is set.
    @Override
    public void onCreate(Bundle savedInstane){
    	super.onCreate(savedInstane);
    	if(getArguments()!=null){
    		room=(Room)getArguments().getSerializable("room");
    		account=(Account)getArguments().getSerializable("account");
    	}
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates with no parent, so the root's layout params from XML are not applied.
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_download_song_v3, null);
        initView(rootView);
        
        // isNoResult checks this for null, so a callback that arrives before this lookup skips the
        // empty-view toggle.
        no_result_layout = rootView.findViewById(R.id.no_result_layout); 
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears the adapter's items when the view is destroyed. A new view builds a new adapter
        // and request in initView.
        if (consumerAdapter != null) {
        	consumerAdapter.clearItem();
        }
    }

    protected void initView(ViewGroup view) {
    	mRefreshListView = (PullToRefreshListView)view.findViewById(R.id.public_items_listview);
        mRefreshListView.setOnRefreshListener(mOnRefreshListener);
        mListView = mRefreshListView.getRefreshableView();

        // The room is passed on, and it may be null. A null room gives zone-page clicks and no
        // level badges.
        consumerAdapter = new ConsumerAdapter(getActivity(),room);
        if(this.room!=null){
        	mListView.addHeaderView(LayoutInflater.from(getActivity()).inflate(R.layout.head_spend_top,null));
        }
        mListView.setAdapter(consumerAdapter);
        // This must run after the adapter is set, because the request's callbacks write into
        // consumerAdapter.
        initData();   
    }
    
    @Override
    public void onResume(){
    	super.onResume();
    	if(getActivity()==null){
		}
    }
    
    // Shows the empty layout when the adapter has zero items and hides it otherwise. It is called
    // after every finish, failure and cancel.
    private void isNoResult() {
        if(consumerAdapter != null && no_result_layout != null) {
            /**
             * 设置搜索结果为空时，显示的布局
             */
            if(consumerAdapter.getCount() == 0) {
                no_result_layout.setVisibility(View.VISIBLE);
            } else {
                no_result_layout.setVisibility(View.GONE);
            }
        }
    }

    private void initData() {
    	if(this.room!=null){
    		mGift=new GiftList(GiftList.GiftListType.RoomGiftSpendTop);
    		mGift.rid=this.room.rid;
    		// The ranking header is added only in room mode. initView adds it before setting the
    		// adapter.
    	}else{
    		mGift=new GiftList(GiftList.GiftListType.UserGiftListByUser);  
    		// With no account the uid is never set, so the request goes out without one.
    		if(account!=null){
    			mGift.uid=this.account.uid;
    		}
    	}
        // The listener is attached before refresh so that the first result reaches the adapter.
        mGift.setListener(mSimpleRequestListener);
        mGift.refresh();
    }
    
    private SimpleRequestListener mSimpleRequestListener = new SimpleRequestListener()
    {
        @Override
        public void onRequestFinished(RequestObj rObj)
        {
            super.onRequestFinished(rObj);
            // The refresh indicator is stopped before the results are looked at, so it also stops
            // for a result that is not a GiftList.
            mRefreshListView.onRefreshComplete();
            if(rObj instanceof GiftList) {
                GiftList req = (GiftList)rObj;
                // isMore marks a next-page result, which is appended. Any other result replaces
                // the whole list.
                if(req.isMore) {
                    consumerAdapter.addItem(req.getList());
                } else {
                    consumerAdapter.refreshUI(req.getList());
                }
                // When no more data remains, pull-up is turned off so getNextPage can no longer be
                // triggered.
                if(!req.hasMoreData()) {
                    // 设置只支持下拉刷新
                    mRefreshListView.setMode(PullToRefreshBase.Mode.PULL_DOWN_TO_REFRESH);
                } else {
                    // 设置支持两种刷新模式，下拉刷新下拉加载
                    mRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
                }
            }
            
            isNoResult();
        }
        
        @Override
        public void onRequestFailed(RequestObj rObj) {
        	// A failure or cancel keeps the current items. It only stops the indicator and updates
        	// the empty view.
        	mRefreshListView.onRefreshComplete();
            super.onRequestFailed(rObj);
            isNoResult();
        }
        
        @Override
        public void onRequestCancel(RequestObj rObj) {
        	mRefreshListView.onRefreshComplete();
            super.onRequestCancel(rObj);
            isNoResult();
        }
    };
    
    // Pull-down calls getNew and pull-up calls getNextPage on the same GiftList. Nothing happens
    // before initData has run.
    private PullToRefreshBase.OnRefreshListener2 mOnRefreshListener = new PullToRefreshBase.OnRefreshListener2()
    {
        @Override
        public void onPullDownToRefresh()
        {
        	if(mGift != null)
        		mGift.getNew();
        }
        
        @Override
        public void onPullUpToRefresh()
        {
        	if(mGift != null)
        		mGift.getNextPage();
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.search_close_btn:
                KShareUtil.hideSoftInputFromActivity(getActivity());
                KShareUtil.pop(this);
                searchResultLayout.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }
}
