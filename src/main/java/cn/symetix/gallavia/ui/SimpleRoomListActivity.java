/*
 * Shows a pull-to-refresh list of rooms and opens SimpleLiveRoomActivity for the room whose row is
 * tapped. onCreate runs initView before initData because initData uses the list view and title
 * that initView looks up. The room list comes from the launching intent; without one, a hot room
 * list is created and its first page is requested. RoomList reports back through the
 * RequestListener callbacks on this activity, which fill the adapter. Pulling down reloads the
 * list and pulling up asks for the next page.
 */
package cn.symetix.gallavia.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import cn.symetix.gallavia.room.livehall.ListeningLiveAdapter;
import cn.symetix.gallavia.room.test.SimpleLiveRoomActivity;
import cn.symetix.gonghui.R;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.PauseOnScrollListener;
import com.garretra.kshare.http.KHttpRequest;
import com.garretra.kshare.requestobjs.RequestObj;
import com.garretra.kshare.requestobjs.Room;
import com.garretra.kshare.requestobjs.RoomList;
import com.garretra.kshare.utils.KShareUtil;
import com.garretra.kshare.utils.Toaster;
import com.garretra.kshare.utils.ULog;
import com.garretra.kshare.widget.PullToRefreshBase;
import com.garretra.kshare.widget.PullToRefreshListView;

public class SimpleRoomListActivity extends BaseFragmentActivity implements PullToRefreshBase.OnRefreshListener2,
        RequestObj.RequestListener, View.OnClickListener{
    private static final String TAG = "HotRoomActivity";

    private PullToRefreshListView mHotRefreshListView;
    private ListView mHotListView;

    private TextView mTitle;
    private View mHeadBack;

    private ListeningLiveAdapter mAdapter;
    private RoomList mRoomList;

    /**
     * Position 0 and positions past the last adapter item are ignored, so position 3 opens the
     * room at adapter index 2.
     */
    private AdapterView.OnItemClickListener roomItemClick = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                long id) {
            // the list has a header row, so list positions are shifted by one
            if (position - 1 > -1 && position - 1 < mAdapter.getCount()) {
                Room room = (Room) mAdapter.getItem(position - 1);
                SimpleLiveRoomActivity.launch(SimpleRoomListActivity.this, room);
            }
        }
    };


    /**
     * The list travels under the key "room_list", which initData reads back with
     * getSerializableExtra, so both keys must stay the same.
     */
    public static void launch(Context c, RoomList roomList) {
        ULog.d(TAG, "launch");
        Intent intent = new Intent(c, SimpleRoomListActivity.class);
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

        // Image loading pauses only while the list flings, not during an ordinary scroll.
        boolean pauseOnScroll = false; // or true
        boolean pauseOnFling = true; // or false
        PauseOnScrollListener listener = new PauseOnScrollListener(
                ImageLoader.getInstance(), pauseOnScroll, pauseOnFling);
        mHotListView.setOnScrollListener(listener);

        mHotListView.setOnItemClickListener(roomItemClick);
    }

    /**
     * True when the last finished request was served from cache, so the next result clears the
     * adapter and replaces those rows instead of adding to them.
     */
    private boolean useCache = false;

    /**
     * 初始化数据接口
     */
    protected void initData() {
        if (getIntent().getSerializableExtra("room_list") != null) {
            mRoomList = (RoomList) getIntent().getSerializableExtra("room_list");
        }

        // This runs only while no adapter exists: rooms the list already holds are shown at once;
        // otherwise the first page is requested and arrives in onRequestFinished.
        if (mAdapter == null) {
            mAdapter = new ListeningLiveAdapter(this);
            if (mRoomList == null) {
                mRoomList = new RoomList(RoomList.RoomListType.HOT);
            }
            // The listener must be set before getNextPage, or the result would not reach this
            // activity.
            mRoomList.setListener(this);
            if (mRoomList.getList().size() > 0) {
                mAdapter.addItem(mRoomList.getList());
            } else {
                mRoomList.getNextPage();
            }
        }
        mHotListView.setAdapter(mAdapter);
        // Without an item, the title keeps the text from the layout.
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
        // With no further page, no request runs and no callback will end the refresh, so it is
        // ended here.
        if (mRoomList.canDoNext()) {
            // Later pages always skip the cache.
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
        // A pull-down clears old rows only when the new list has rooms, so an empty reload leaves
        // the current rows on screen.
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
        // A failed request also has to end the refresh animation, or the list stays in its loading
        // state.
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
        // The back arrow in the header is the only view that uses this listener.
        switch (v.getId()) {
        case R.id.head_back:
            finish();
            break;
        }
    }
}
