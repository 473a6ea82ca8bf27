/*
 * Shows the songs of a Channel, passed as a parcelable in the launching Intent, in a pinned-header
 * list that loads more pages only on pull-up. Each page comes from Channel.more(). requestListen
 * hands the results to SongAllLoadingListAdapter together with the channel's mOtherChannel
 * section, if there is one. Every outcome ends the refresh spinner.
 */
package cn.symetix.gallavia.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import cn.symetix.gallavia.adapter.SongAllLoadingListAdapter;
import cn.symetix.gallavia.pinnedheaderlistview.PinnedHeaderListView;
import cn.symetix.gonghui.R;

import com.garretra.kshare.requestobjs.Channel;
import com.garretra.kshare.requestobjs.RequestObj;
import com.garretra.kshare.requestobjs.SimpleRequestListener;
import com.garretra.kshare.widget.PullToRefreshBase;
import com.garretra.kshare.widget.PullToRefreshPinnedHeaderListView;

public class BanzouSimpleActivity extends BaseFragmentActivity implements View.OnClickListener, PullToRefreshBase.OnRefreshListener2{

    private View mHeadBack;
    private TextView mTitle;

    private PullToRefreshPinnedHeaderListView mRefreshListView;
    private PinnedHeaderListView mListView;
    private SongAllLoadingListAdapter mSongAdapter;
    
    private Channel mChannel;
    private SimpleRequestListener requestListen = new SimpleRequestListener() {
        @Override
        public void onRequestFinished(final RequestObj rObj) {
            mRefreshListView.onRefreshComplete();
            if (rObj instanceof Channel) {
                // The extra section is read from mChannel, not rObj. When it is absent, an empty
                // title and a null list are passed.
                if(mChannel.mOtherChannel != null) {
                    mSongAdapter.addOtherMore(mChannel.mOtherChannel.title, mChannel.mOtherChannel.getList());
                }else {
                    mSongAdapter.addOtherMore("", null);
                }
                // refreshUI receives the page list of the request that just finished.
                mSongAdapter.refreshUI(((Channel) rObj).getList());
            }
        }

        @Override
        public void onRequestFailed(RequestObj rObj) {
            mRefreshListView.onRefreshComplete();
        }

        @Override
        public void onRequestCancel(RequestObj rObj) {
            mRefreshListView.onRefreshComplete();
        }
    };
    
    public static final String PROGREM = "channel";
    public static final String GETMIC = "getmic";
    
    public static void launch(Context c, Channel channel) {
        Intent intent = new Intent(c, BanzouSimpleActivity.class);
        intent.putExtra(PROGREM, channel);
        c.startActivity(intent);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.frag_simplebanzou_pinnerheaderlist_v3);
        initView();
        initData();
    }

    @Override
    public void onStart() {
        super.onStart();
    }
    protected int preContentView() {
        return R.layout.frag_simplebanzou_list_v3;
    }
    
    protected void initView() {
        mTitle = (TextView) findViewById(R.id.head_title);
        mHeadBack = findViewById(R.id.head_back);
        mHeadBack.setOnClickListener(this);
        
        mRefreshListView = (PullToRefreshPinnedHeaderListView)findViewById(R.id.public_items_listview);
        // Only pull-up is enabled, which is why onPullDownToRefresh is left empty.
        mRefreshListView.setMode(PullToRefreshBase.Mode.PULL_UP_TO_REFRESH);
        mRefreshListView.setOnRefreshListener(this);
        // The spinner shows until the first more() request reports back.
        mRefreshListView.setRefreshing(true);
        mListView = mRefreshListView.getRefreshableView();
    }
    
    protected void initData() {
        mChannel = (Channel) getIntent().getParcelableExtra(PROGREM);
        if(mChannel != null && mChannel instanceof Channel) {
            if (mChannel.item != null) {
                mTitle.setText(mChannel.item.title);
            }
            if (!TextUtils.isEmpty(mChannel.title)) {
                mTitle.setText(mChannel.title);
            }
            mChannel.setListener(requestListen);
            // The first page is requested only when the channel reports that more data exists.
            if(mChannel.hasMore)
                mChannel.more();
            boolean showImage = true;
            // Singer searches show their rows without images.
            if(mChannel.searchType == Channel.ChannelSearchType.BySinger) {
                showImage = false;
            }
            
            // The adapter is built in search mode with the get-mic action from UIUtils.
            mSongAdapter = new SongAllLoadingListAdapter(this, Channel.ChannelType.Search, showImage, UIUtils.GET_MIC, UIUtils.GET_MIC_STR);
            mListView.setAdapter(mSongAdapter);
            
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch(id) {
        case R.id.head_back:
            finish();
            break;
        }
    }

    @Override
    public void onPullDownToRefresh() {
    }

    @Override
    public void onPullUpToRefresh() {
        // Without more data, the spinner ends at once, since no request will report back.
        if(mChannel.hasMore) {
            mChannel.more();
        }else {
            mRefreshListView.onRefreshComplete();
        }
    }

}
