/*
 * Shows a user's gifts as a pull-to-refresh grid, using the UserGiftListGroup request filtered by
 * the account's uid and mFcid. The account comes from the constructor, or from the fragment
 * arguments when the fragment is created again. initView builds the GiftAdapter and then calls
 * initData to start the first request. mSimpleRequestListener replaces or appends grid items, sets
 * the pull modes from hasMoreData and updates the empty-result view. The pull gestures call getNew
 * or getNextPage on the same GiftList.
 */
package cn.symetix.gallavia.room.gift;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import cn.symetix.gonghui.R;

import com.garretra.kshare.requestobjs.Account;
import com.garretra.kshare.requestobjs.GiftList;
import com.garretra.kshare.requestobjs.RequestObj;
import com.garretra.kshare.requestobjs.SimpleRequestListener;
import com.garretra.kshare.widget.PullToRefreshBase;
import com.garretra.kshare.widget.PullToRefreshGridView;

@SuppressLint("ValidFragment")
public class GiftFragment extends Fragment{
	private GiftAdapter giftAdapter;
    private GiftList mGift;
    private GridView mGridView;
    private PullToRefreshGridView mRefreshGridView;
    
    private View no_result_layout;

    /**
     * Uses the account constructor, which also stores the account in the arguments.
     */
    public static Fragment newInstance(Account account) {
        return new GiftFragment(account);
    }
    
    private Account account;
    
    public GiftFragment(){
    }
    
    /**
     * The argument Bundle lets onCreate restore the account when the no-argument constructor is
     * used.
     */
    public GiftFragment(Account account){
    	this.account=account;
    	Bundle args = new Bundle();
    	args.putSerializable("account", account);
    	setArguments(args);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The account is read again from the arguments. A missing key gives null, and the request
        // then goes out without a uid or fcid.
        if(getArguments()!=null){
        	account=(Account)getArguments().getSerializable("account");
        }
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_gift_classify_v3, null);
        initView(rootView);
        
        // Looked up after initView, so isNoResult skips the toggle while this is still null.
        no_result_layout = rootView.findViewById(R.id.no_result_layout); 
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    protected void initView(ViewGroup view) {
    	mRefreshGridView = (PullToRefreshGridView)view.findViewById(R.id.public_items_gridview);
    	mRefreshGridView.setOnRefreshListener(mOnRefreshListener);
        mGridView = mRefreshGridView.getRefreshableView();

        // The adapter is set before initData so the first result has a grid to fill.
        giftAdapter = new GiftAdapter(getActivity());
        mGridView.setAdapter(giftAdapter);
        initData();   
    }

    private void initData() {
    	mGift=new GiftList(GiftList.GiftListType.UserGiftListGroup);
        
        // Both uid and mFcid come from the same account. With no account neither one is set.
        if(account!=null){
        	mGift.uid=account.uid;
        	mGift.fcid=account.mFcid;
        }
        
        // The listener is attached before refresh so that the first response reaches the adapter.
        mGift.setListener(mSimpleRequestListener);
        mGift.refresh();
    }
    
    private void isNoResult() {
        if(giftAdapter != null && no_result_layout != null) {
            /**
             * 设置搜索结果为空时，显示的布局
             */
            if(giftAdapter.getCount() == 0) {
                no_result_layout.setVisibility(View.VISIBLE);
            } else {
                no_result_layout.setVisibility(View.GONE);
            }
        }
    }

    private SimpleRequestListener mSimpleRequestListener = new SimpleRequestListener() {
        @Override
        public void onRequestFinished(RequestObj rObj) {
            super.onRequestFinished(rObj);
            // The indicator is stopped before any check of the result type.
            mRefreshGridView.onRefreshComplete();
            if(rObj instanceof GiftList) {
            	GiftList req = (GiftList)rObj;
                // isMore appends a next page. Any other result replaces all items.
                if(req.isMore) {
                    giftAdapter.addItem(req.getList());
                } else {
                	giftAdapter.refreshUI(req.getList());
                }
                // With no more data only pull-down stays on. Otherwise both directions are
                // allowed.
                if(!req.hasMoreData()) {
                    // 设置只支持下拉刷新
                    mRefreshGridView.setMode(PullToRefreshBase.Mode.PULL_DOWN_TO_REFRESH);
                } else {
                    // 设置支持两种刷新模式，下拉刷新下拉加载
                    mRefreshGridView.setMode(PullToRefreshBase.Mode.BOTH);
                }
            }
            
            isNoResult();
        }
        
        @Override
        public void onRequestFailed(RequestObj rObj) {
        	// Failure and cancel keep the grid's current items and only update the indicator and
        	// empty view.
        	mRefreshGridView.onRefreshComplete();
            super.onRequestFailed(rObj);
            isNoResult();
        }
        
        @Override
        public void onRequestCancel(RequestObj rObj) {
        	mRefreshGridView.onRefreshComplete();
            super.onRequestCancel(rObj);
            isNoResult();
        }
    };
    
    /**
     * Both directions act on the same GiftList and do nothing until initData has created it.
     */
    private PullToRefreshBase.OnRefreshListener2 mOnRefreshListener = new PullToRefreshBase.OnRefreshListener2() {
        @Override
        public void onPullDownToRefresh() {
        	if(mGift != null)
        		mGift.getNew();
        }
        
        @Override
        public void onPullUpToRefresh() {
        	if(mGift != null)
        		mGift.getNextPage();
        }
    };
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
    }
}
