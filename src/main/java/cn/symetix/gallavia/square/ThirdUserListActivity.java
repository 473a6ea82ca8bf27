/*
 * Shows a paged list of accounts from a UserList passed in the launching Intent, with pull-down to
 * reload and pull-up to fetch the next page. The UserList sends the requests and reports back
 * through requestListen. isPullDown is set before a reload so that the finished callback clears
 * the adapter before adding the new page. Every outcome, whether finished, failed or cancelled,
 * goes through comRequestEnd, which stops the refresh spinner and shows or hides the no-result
 * layout. Tapping a row opens ZoneActivity for that account.
 */
package cn.symetix.gallavia.square;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import cn.symetix.gallavia.ui.BaseFragmentActivity;
import cn.symetix.gallavia.zone.ZoneActivity;
import cn.symetix.gonghui.R;

import com.garretra.kshare.requestobjs.Account;
import com.garretra.kshare.requestobjs.RequestObj;
import com.garretra.kshare.requestobjs.SimpleRequestListener;
import com.garretra.kshare.requestobjs.UserList;
import com.garretra.kshare.widget.PullToRefreshBase;
import com.garretra.kshare.widget.PullToRefreshListView;

public class ThirdUserListActivity extends BaseFragmentActivity implements View.OnClickListener, PullToRefreshBase.OnRefreshListener2{

    private TextView mTitle;
    private View headTitleView;
    private View mHeadBack;

    private PullToRefreshListView mRefreshListView;
    private ListView mListView;
    private ThirdUserAdapter mUserAdapter;

    private UserList mUserList;
    /**
     * Receives every request outcome of mUserList. Rows are added only when a UserList request
     * finishes, and a reload replaces the rows instead of adding to them.
     */
    private SimpleRequestListener requestListen = new SimpleRequestListener() {
        @Override
        public void onRequestFinished(RequestObj rObj) {
            if(rObj instanceof UserList) {
                if(isPullDown) {
                    mUserAdapter.clearItem();
                }
                mUserAdapter.addItem(((UserList)rObj).getList());
            } 
            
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
    
    /**
     * Resets isPullDown so the next page is appended. It must run on every outcome, or
     * onRefreshComplete is never reached for that request.
     */
    private void comRequestEnd() {
        isPullDown = false;
        mRefreshListView.onRefreshComplete();
        isNoResult();
    }

    /**
     * Checked after each request ends, so the empty layout shows only while the adapter holds zero
     * rows.
     */
    private void isNoResult() {
        if(mUserAdapter.getCount() == 0) {
            findViewById(R.id.no_result_layout).setVisibility(View.VISIBLE);
        }else {
            findViewById(R.id.no_result_layout).setVisibility(View.GONE);
        }
    }
    
    public static final String USERLIST = "userlist";
    /**
     * The UserList travels as an extra under USERLIST and is read back in initData with
     * getSerializableExtra.
     */
    public static void launch(Context c, UserList userlist) {
        Intent intent = new Intent(c, ThirdUserListActivity.class);
        intent.putExtra(USERLIST, userlist);
        c.startActivity(intent);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.frag_simplebanzou_list_v3);
        // initView must run first, because initData uses mTitle and mListView, which initView
        // assigns.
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
        
        headTitleView = findViewById(R.id.head_title_linearLayout);
        headTitleView.setOnClickListener(this);
        
        mRefreshListView = (PullToRefreshListView)findViewById(R.id.public_items_listview);
        mRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
        mRefreshListView.setOnRefreshListener(this);
        // The spinner shows from the start and is cleared by comRequestEnd when the first
        // refreshPage request ends.
        mRefreshListView.setRefreshing(true);
        mListView = mRefreshListView.getRefreshableView();
    }
    
    protected void initData() {
        // When the extra is absent, no request is made and mUserAdapter stays null.
        mUserList = (UserList)getIntent().getSerializableExtra(USERLIST);
        if(mUserList != null) {
            if (mUserList.item != null) {
                // item.title is only a fallback; a non-empty mTitle overrides it on the next line.
                mTitle.setText(mUserList.item.title);
            }
            if (!TextUtils.isEmpty(mUserList.mTitle)) {
                mTitle.setText(mUserList.mTitle);
            }
            
            mUserList.setListener(requestListen);
            
            // Set before refreshPage so the first finished page is handled as a reload.
            isPullDown = true;
            mUserList.refreshPage();
            
            mUserAdapter = new ThirdUserAdapter(this);
            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The offset of one expects a single header row ahead of the adapter's items;
                    // for example, tapped position 3 reads adapter item 2.
                    Account account = (Account)mUserAdapter.getItem(position - 1);
                    ZoneActivity.launch(ThirdUserListActivity.this, account);
                }
            });
            mListView.setAdapter(mUserAdapter);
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
        // Marks the next finished page as a replacement for the current rows.
        isPullDown = true;
        mUserList.refreshPage();
    }

    /**
     * Shared by the pull handlers and requestListen. It stays true from a reload request until
     * comRequestEnd runs.
     */
    boolean isPullDown = false;
    @Override
    public void onPullUpToRefresh() {
        // When no next page is available, the pull-up spinner is ended here, since no request will
        // call back.
        if(mUserList.canDoNext()) {
            mUserList.getNextPage();
        }else {
            mRefreshListView.onRefreshComplete();
        }
    }

}
