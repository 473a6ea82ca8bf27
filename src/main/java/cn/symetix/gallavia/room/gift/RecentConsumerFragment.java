/*
 * Shows a pull-to-refresh list of the people who recently sent gifts to an account. The account
 * comes from newInstance or the constructor, is kept in the arguments and read back in onCreate.
 * onCreateView inflates the layout, wires the list to a RecentConsumerAdapter and starts the first
 * GiftList request. mSimpleRequestListener handles every response: it feeds items to the adapter,
 * picks the pull modes and toggles the empty-result view. Pull gestures reuse the same GiftList,
 * fetching newer items or the next page.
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
import com.garretra.kshare.requestobjs.SimpleRequestListener;
import com.garretra.kshare.utils.KShareUtil;
import com.garretra.kshare.widget.PullToRefreshBase;
import com.garretra.kshare.widget.PullToRefreshListView;

/**
 * 最近消费者页
 */
@SuppressLint("ValidFragment")
public class RecentConsumerFragment extends Fragment implements View.OnClickListener {

    private final static String TAG = "DownloadedSongFragment";
    private final static String KEY_CONTENT = "Fragment:Content";

    private PullToRefreshListView mRefreshListView;
    private View no_result_layout;
    private ListView mListView;
    private RecentConsumerAdapter recentConsumerAdapter;
    private FrameLayout searchResultLayout;

    private GiftList mGift;

    private Account account;

    /**
     * The Account is also kept in the arguments Bundle, so a fragment re-created by the system gets
     * it back in onCreate.
     */
    public static RecentConsumerFragment newInstance(Account account) {
        RecentConsumerFragment fragment = new RecentConsumerFragment(account);
        return fragment;
    }

    /**
     * Used when the system re-creates the fragment; the account comes back from the arguments.
     */
    public RecentConsumerFragment() {
        super();
    }

    /**
     * Stores the account both in the field and in the arguments under KEY_CONTENT, which is the
     * key onCreate reads back.
     */
    public RecentConsumerFragment(Account account) {
        this.account = account;
        Bundle args = new Bundle();
        args.putSerializable(KEY_CONTENT, account);
        setArguments(args);
    }


    @Override
    public void onCreate(Bundle savedInstane) {
        super.onCreate(savedInstane);
        // With the no-argument constructor and no setArguments call, there are no arguments, so
        // account stays null and initData sends the request without uid and fcid.
        if (getArguments() != null) {
            account = (Account) getArguments().getSerializable(KEY_CONTENT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_download_song_v3, null);
        initView(rootView);
        no_result_layout = rootView.findViewById(R.id.no_result_layout);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The adapter is null if no view was ever created, so the check avoids calling clearItem
        // on nothing.
        if (recentConsumerAdapter != null) {
            recentConsumerAdapter.clearItem();
        }

    }

    protected void initView(ViewGroup view) {


        mRefreshListView = (PullToRefreshListView) view.findViewById(R.id.public_items_listview);
        mRefreshListView.setOnRefreshListener(mOnRefreshListener);
        mListView = mRefreshListView.getRefreshableView();
        recentConsumerAdapter = new RecentConsumerAdapter(getActivity());
        mListView.setAdapter(recentConsumerAdapter);

        initData();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() == null) {
        }

    }

    /**
     * Does nothing until both the adapter and the empty layout exist; otherwise an adapter count
     * of 0 shows the empty layout and any other count hides it.
     */
    private void isNoResult() {
        if (recentConsumerAdapter != null && no_result_layout != null){
            if(recentConsumerAdapter.getCount() == 0){
                no_result_layout.setVisibility(View.VISIBLE);
            }else{
                no_result_layout.setVisibility(View.GONE);
            }
        }
    }

    private void initData() {
        // The listener is set before refresh so that the response of the first load reaches this
        // fragment.
        mGift = new GiftList(GiftList.GiftListType.UserGiftList);
        if (account != null) {
            mGift.uid = account.uid;
            mGift.fcid = account.mFcid;
        }
        mGift.setListener(mSimpleRequestListener);
        mGift.refresh();
    }

    private SimpleRequestListener mSimpleRequestListener = new SimpleRequestListener() {
        public void onRequestFinished(RequestObj rObj) {
            super.onRequestFinished(rObj);
            // Runs first in every callback, so the refresh indicator stops whatever the result.
            mRefreshListView.onRefreshComplete();
            if (rObj instanceof GiftList) {
                GiftList list = (GiftList) rObj;
                // When isMore is true, the items are appended at the end as a following page;
                // otherwise they are inserted at position 0, so newly fetched items appear on top.
                if (list.isMore) {
                    recentConsumerAdapter.addItem(list.getList());
                } else {
                    recentConsumerAdapter.addItem(0, list.getList());
                }
                // Once the list reports no more data, only pull-down stays enabled and paging by
                // pull-up is switched off; BOTH turns it back on.
                if (!list.hasMoreData()) {
                    mRefreshListView.setMode(PullToRefreshBase.Mode.PULL_DOWN_TO_REFRESH);
                } else {
                    mRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
                }
            }
            isNoResult();
        }

        // Failure and cancel leave the adapter contents as they are, but still stop the indicator
        // and re-check the empty view.
        public void onRequestFailed(RequestObj rObj) {
            mRefreshListView.onRefreshComplete();
            super.onRequestFailed(rObj);
            isNoResult();
        }

        public void onRequestCancel(RequestObj rObj) {
            mRefreshListView.onRefreshComplete();
            super.onRequestCancel(rObj);
            isNoResult();
        }
    };

    private PullToRefreshBase.OnRefreshListener2 mOnRefreshListener = new PullToRefreshBase.OnRefreshListener2() {
        @Override
        public void onPullDownToRefresh() {
            // mGift stays null until initData runs, so a gesture before that does nothing.
            if (mGift != null) {
                mGift.getNew();
            }
        }

        @Override
        public void onPullUpToRefresh() {
            if (mGift != null) {
                mGift.getNextPage();
            }
        }
    };


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.search_close_btn:
                // Hides the soft keyboard before this fragment is popped.
                KShareUtil.hideSoftInputFromActivity(getActivity());
                KShareUtil.pop(this);
                searchResultLayout.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }
}
