/*
 * Shows a pull-to-refresh list of rooms through HotRoomAdapter; no row click handler is set here.
 * onCreate runs initView before initData because initData needs the list view and title. The rooms
 * come from the launching intent or, if none is given, a new hot room list that requests its first
 * page. RoomList results reach the adapter through the RequestListener callbacks below. Pull-down
 * reloads the list and pull-up fetches the next page.
 */
package cn.symetix.gallavia.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.symetix.gallavia.main.HotRoomAdapter;
import cn.symetix.gonghui.R;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.PauseOnScrollListener;
import com.garretra.kshare.http.KHttpRequest;
import com.garretra.kshare.requestobjs.RequestObj;
import com.garretra.kshare.requestobjs.RoomList;
import com.garretra.kshare.utils.KShareUtil;
import com.garretra.kshare.utils.Toaster;
import com.garretra.kshare.utils.ULog;
import com.garretra.kshare.widget.PullToRefreshBase;
import com.garretra.kshare.widget.PullToRefreshListView;

public class SimpleRoomListIconActivity extends BaseFragmentActivity implements PullToRefreshBase.OnRefreshListener2,
        RequestObj.RequestListener, View.OnClickListener{
    private static final String TAG = "HotRoomActivity";

    private PullToRefreshListView mHotRefreshListView;
    private ListView mHotListView;

    private TextView mTitle;
    private View mHeadBack;

    private HotRoomAdapter mAdapter;
    private RoomList mRoomList;


    /**
     * initData reads the list back under the same "room_list" key.
     */
    public static void launch(Context c, RoomList roomList) {
        ULog.d(TAG, "launch");
        Intent intent = new Intent(c, SimpleRoomListIconActivity.class);
        intent.putExtra("room_list", roomList);
        c.startActivity(intent);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.frag_simplebanzou_list_v3);
        initView();
        initData();
    }


    /**
     * 初始化VIEW视图
     */
    protected void initView() {
        mTitle = (TextView) this.findViewById(R.id.head_title);

        mHeadBack = (View) this.findViewById(R.id.head_back);
        mHeadBack.setOnClickListener(this);

        mHotRefreshListView = (PullToRefreshListView) this
                .findViewById(R.id.public_items_listview);
        mHotRefreshListView.setOnRefreshListener(this);
        mHotListView = mHotRefreshListView.getRefreshableView();

        // Images pause while the list flings, not during an ordinary scroll.
        boolean pauseOnScroll = false; // or true
        boolean pauseOnFling = true; // or false
        PauseOnScrollListener listener = new PauseOnScrollListener(
                ImageLoader.getInstance(), pauseOnScroll, pauseOnFling);
        mHotListView.setOnScrollListener(listener);
    }

    /**
     * Set from the last finished request; when true, the next result clears the adapter first so
     * cached rows are replaced rather than added to.
     */
    private boolean useCache = false;

    /**
     * 初始化数据接口
     */
    protected void initData() {
        if (getIntent().getSerializableExtra("room_list") != null) {
            mRoomList = (RoomList) getIntent().getSerializableExtra("room_list");
        }

        // Rooms already in the list are shown without a request; an empty list triggers the first
        // page, which arrives in onRequestFinished.
        if (mAdapter == null) {
            mAdapter = new HotRoomAdapter(this);
            if (mRoomList == null) {
                mRoomList = new RoomList(RoomList.RoomListType.HOT);
            }
            // Must come before getNextPage so results are delivered here.
            mRoomList.setListener(this);
            if (mRoomList.getList().size() > 0) {
                mAdapter.addItem(mRoomList.getList());
            } else {
                mRoomList.getNextPage();
            }
        }
        mHotListView.setAdapter(mAdapter);
        // Without an item, the title from the layout is kept.
        if (mRoomList.item != null) {
            mTitle.setText(mRoomList.item.title);
        }
    }

    /**
     * 加载刷新数据
     */
    @Override
    public void onPullDownToRefresh() {
        mRoomList.refreshPage();
    }

    @Override
    public void onPullUpToRefresh() {
        // When no page is left, no callback will arrive, so the refresh is ended here.
        if (mRoomList.canDoNext()) {
            mRoomList.setCachePolicy(KHttpRequest.HttpCachePolicy.Cache_Policy_NeverUseCache);
            mRoomList.getNextPage();
        } else {
            Toaster.showShort(this, R.string.listview_no_more);
            mHotRefreshListView.onRefreshComplete();
        }
    }

    /**
     * 请求接口启动项
     */
    @Override
    public void onRequestStarted(RequestObj rObj) {
    }

    /**
     * 请求接口结果接口
     */
    @Override
    public void onRequestFinished(RequestObj rObj) {
        mHotRefreshListView.onRefreshComplete();
        // Old rows are cleared on a pull-down only when the reload brought rooms back.
        if (mHotRefreshListView.getCurrentMode() == PullToRefreshBase.Mode.PULL_DOWN_TO_REFRESH
                && mRoomList.getList().size() > 0) {
            mAdapter.clearItem();
        }
        if (useCache) {
            mAdapter.clearItem();
        }
        useCache = rObj.isCache();
        mAdapter.addItem(mRoomList.getList());
    }

    /**
     * 请求接口失败接口
     */
    @Override
    public void onRequestFailed(RequestObj rObj) {
        // Ends the refresh and shows a toast built from the request's status.
        mHotRefreshListView.onRefreshComplete();
        KShareUtil.showToastJsonStatus(this, rObj);
    }

    /**
     * 请求中状态
     */
    @Override
    public void onRequesting(RequestObj rObj) {
    }

    /**
     * 请求取消接口
     */
    @Override
    public void onRequestCancel(RequestObj rObj) {
    }

    /**
     * 点击操作
     */
    @Override
    public void onClick(View v) {
        // Only the header's back arrow is handled, and it closes the screen.
        switch (v.getId()) {
        case R.id.head_back:
            finish();
            break;
        }
    }
}
