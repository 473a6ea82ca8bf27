/*
 * Lists rooms from a RoomList object stored on the device under the key "room_list" and opens the
 * tapped room in SimpleLiveRoomActivity. onCreate sets the layout, then initView wires the header,
 * the pull-to-refresh list and its item listener and finds the empty-state view. Only then does
 * initData build the adapter and either fill the list or call isNoResult. initData uses mListView
 * and noResultView, so the two calls must keep this order. No network request is made here, and
 * pulling to refresh only ends the refresh animation.
 */
package cn.symetix.gallavia.room;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import cn.symetix.gallavia.room.test.SimpleLiveRoomActivity;
import cn.symetix.gallavia.ui.BaseFragmentActivity;
import cn.symetix.gallavia.utils.SharedPreferencesUtil;
import cn.symetix.gonghui.R;

import com.garretra.kshare.KShareApplication;
import com.garretra.kshare.Session;
import com.garretra.kshare.requestobjs.Room;
import com.garretra.kshare.requestobjs.RoomList;
import com.garretra.kshare.utils.ULog;
import com.garretra.kshare.widget.PullToRefreshBase;
import com.garretra.kshare.widget.PullToRefreshListView;

public class RoomRordActivity extends BaseFragmentActivity implements View.OnClickListener{

	private PullToRefreshListView mRefreshListView;
	private ListView mListView;
	private RoomRordAdapter mAdapter;
	private View noResultView;
	public static void launch(Context c) 
    {
		Intent intent = new Intent(c, RoomRordActivity.class);
    	c.startActivity(intent);
    }
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_family_room_v4);
        initView();
        initData();
    }
    protected void initView()
    {

    	findViewById(R.id.head_back).setOnClickListener(this);
        ((TextView)findViewById(R.id.head_title)).setText("最常访问");
        
        mRefreshListView = (PullToRefreshListView) findViewById(R.id.public_items_listview);
        mRefreshListView.setMode(PullToRefreshBase.Mode.PULL_DOWN_TO_REFRESH);
        mRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener(){

			@Override
			public void onRefresh() {
				// Ends the refresh at once; the list is not reloaded, so its contents stay as read
				// in initData.
				mRefreshListView.onRefreshComplete();
			}
        	
        });
        
        mListView = mRefreshListView.getRefreshableView();
        mListView.setOnItemClickListener(listener);
        noResultView = findViewById(R.id.no_result_layout);
    }
    
    private AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        	
        	// List position p maps to adapter item p - 1, so position 0 is never an item; e.g.
        	// tapping position 3 opens item 2, and positions outside 1..count are ignored.
        	if((position - 1 > -1) && (position - 1 < mAdapter.getCount()) 
        			&& mAdapter.getItem(position - 1) != null )
        	{   
        		Room room = (Room) mAdapter.getItem(position - 1);
        		
        		if(room != null) 
        			SimpleLiveRoomActivity.launch(RoomRordActivity.this,room);
        	}
        }
    };
    
    @Override
    public void onResume()
    {
    	super.onResume();
    }
    
    private void initData() 
    {		
    	mAdapter = new RoomRordAdapter(this);
    	
    	// Yields null when nothing is stored under the key, which leads to the empty-state branch
    	// below.
    	RoomList list = (RoomList)SharedPreferencesUtil.getObjectFromFile(KShareApplication.getInstance(), "room_list");
    	
    	if(null != list && list.length()!=0){
    		
    		mAdapter.addItem(list.getList());
    		// The adapter is attached only when rooms exist; otherwise the list gets no adapter
    		// and the empty view is handled instead.
    		mListView.setAdapter(mAdapter);
    	}else{
    		isNoResult();
    	}		
	}
    
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.head_back:
			finish();
			break;
		}
	}
	
	private void isNoResult() {
        // In non-debug builds an anonymous account gets no empty-state view at all, even with zero
        // rooms.
        if (!ULog.debug && Session.getCurrentAccount().isAnonymous()) {
            if (noResultView != null) {
                noResultView.setVisibility(View.GONE);
            }
            return;
        }
        // Called from initData right after a fresh adapter is made, so the count is 0 here and the
        // empty-state view with its tip text is shown.
        if (mAdapter != null && mAdapter.getCount() == 0) {
            noResultView.setVisibility(View.VISIBLE);
            ((TextView) noResultView.findViewById(R.id.no_result_text_tip)).setText("暂无歌友在线，去发现感兴趣的人。");
        } else {
            if (noResultView != null) {
                noResultView.setVisibility(View.GONE);
            }
        }
    }
}
