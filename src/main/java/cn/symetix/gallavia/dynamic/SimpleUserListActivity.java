package cn.symetix.gallavia.dynamic;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import cn.symetix.gallavia.adapter.SimplePeopleAdapter;
import cn.symetix.gallavia.ui.BaseFragmentActivity;
import cn.symetix.gallavia.zone.ZoneActivity;
import cn.symetix.gonghui.R;

import com.garretra.kshare.http.ContextError;
import com.garretra.kshare.http.KHttpRequest;
import com.garretra.kshare.requestobjs.Account;
import com.garretra.kshare.requestobjs.RequestObj;
import com.garretra.kshare.requestobjs.SimpleRequestListener;
import com.garretra.kshare.requestobjs.UserList;
import com.garretra.kshare.requestobjs.UserRelationship;
import com.garretra.kshare.utils.KShareUtil;
import com.garretra.kshare.utils.Toaster;
import com.garretra.kshare.utils.ULog;
import com.garretra.kshare.widget.MMAlert;

public class SimpleUserListActivity extends BaseFragmentActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener {
    private static final String TAG = "UserListSimpleActivity";

    private View headTitleView;
    private View mHeadBack;

    private UserList mUserList;
    private UserList mShowUserList;
    private SimplePeopleAdapter mUserAdapter;

    private EditText mSearchEdit;
    private ListView mListView;
	private TextView mTitle;
	private ImageView head_arrows;

    public static final int requestCode = 101;

    public static void launch(Activity context, UserList userlist, boolean isSms) {
        Intent intent = new Intent(context, SimpleUserListActivity.class);
        intent.putExtra("issms", isSms);
        intent.putExtra("user_list", userlist);
        context.startActivity(intent);
    }

    public static void launch(boolean isNeedSearch, Activity context, UserList userlist) {
        Intent intent = new Intent(context, SimpleUserListActivity.class);
        intent.putExtra("user_list", userlist);
        intent.putExtra("isNeedSearch", isNeedSearch);
        context.startActivity(intent);
    }

    public static void launchActivityForResult(Activity context, UserList userlist) {
        Intent intent = new Intent(context, SimpleUserListActivity.class);
        intent.putExtra("user_list", userlist);
        context.startActivityForResult(intent, requestCode);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.firends_list_v3);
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

    private TextWatcher getTextWatcher() {
        return new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String content = mSearchEdit.getText().toString().trim();
                ULog.i(TAG, "key-search:" + content);
                if (content == null)
                    content = "";
                new UpdateUserListTask().execute(content);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        };
    }

    protected void initView() {
		mTitle = (TextView) findViewById(R.id.head_title);
        mHeadBack = findViewById(R.id.head_back);
        mHeadBack.setOnClickListener(this);

        headTitleView = findViewById(R.id.head_title_linearLayout);
        headTitleView.setOnClickListener(this);

        head_arrows = (ImageView) findViewById(R.id.head_arrows);

        mListView = (ListView) findViewById(R.id.firends_listview);
        mListView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                KShareUtil.hideSoftInputFromActivity(SimpleUserListActivity.this);
                return false;
            }
        });
        mSearchEdit = (EditText) findViewById(R.id.search_user_edit);
        mSearchEdit.addTextChangedListener(getTextWatcher());
    }

    protected void initData() {
        mUserList = (UserList) getIntent().getSerializableExtra("user_list");
        isSms = getIntent().getBooleanExtra("issms", false);
        if (mUserList != null) {
        	if (mUserList.item != null) {
 	      	   	mTitle.setText(mUserList.item.title);
        	}
    		if (!TextUtils.isEmpty(mUserList.mTitle)) {
 	     	   mTitle.setText(mUserList.mTitle);
    		}
            mUserList.setListener(requestListen);
            if (mUserList != null && mUserList.type != UserList.UserListType.BlackList) {
                mUserList.setCachePolicy(KHttpRequest.HttpCachePolicy.Cache_Policy_UseALL);
            }
            mUserList.refreshPage();
            mUserAdapter = new SimplePeopleAdapter(this);
            mListView.setAdapter(mUserAdapter);
            mListView.setOnItemClickListener(this);
            mShowUserList = new UserList(mUserList.type);
        }

        // 是否需要搜索框，默认需要
        boolean isNeedSearch = getIntent().getBooleanExtra("isNeedSearch", true);
        if (!isNeedSearch) {
            mSearchEdit.setVisibility(View.GONE);
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.head_back:
                finish();
                break;

            default:
                break;
        }
    }

    private SimpleRequestListener requestListen = new SimpleRequestListener() {

        @Override
        public void onRequestFinished(RequestObj rObj) {
            if (rObj instanceof UserList && ((UserList) rObj).getList() != null) {
                new UpdateUserListTask().execute("");
            }
        }

        @Override
        public void onRequestFailed(RequestObj rObj) {

        }

        @Override
        public void onRequestCancel(RequestObj rObj) {

        }

    };
    private String[] items = null;

    protected void MonthHeadParse(UserList userlist) {
        if (userlist != null && userlist.guangChangHead != null
                && userlist.guangChangHead.itemList.size() > 0) {
            items = null;
            items = new String[userlist.guangChangHead.itemList.size()];
            for (int i = 0; i < userlist.guangChangHead.itemList.size(); i++) {
                items[i] = userlist.guangChangHead.itemList.get(i).title;
            }
            head_arrows.setVisibility(View.VISIBLE);
        }
    	if (mUserList.item != null) {
    	      mTitle.setText(mUserList.item.title);
       	}

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ULog.d("UserListSimpleActivity", "POSITION:" + position + ",id:" + id);
        final Account account = (Account) mUserAdapter.getItem(position);
        if (mUserList != null && mUserList.type == UserList.UserListType.BlackList) {
            MMAlert.showAlertListView(this, null, getResources().getStringArray(
                    R.array.blacked_list_item), null, true, new MMAlert.OnAlertSelectId() {

                @Override
                public void onClick(int whichButton) {
                    switch (whichButton) {
                        case 0:
                            blackOrCancelBlack(account);
                            break;
                        case 1:
                        	ZoneActivity.launch(SimpleUserListActivity.this, account);
                            break;

                        default:
                            break;
                    }

                }
            });
        } else {
            if (mUserList.isStartForResult) {
                Intent intent = new Intent();
                intent.putExtra("account", account);
                setResult(SimpleUserListActivity.requestCode, intent);
                finish();
            } else if(isSms) {
            	MessageActivity.launch(this, account);
				finish();
            } else {
            	ZoneActivity.launch(this, account);
            }
        }
    }

    private boolean isSms;

    private void blackOrCancelBlack(final Account account) {
        UserRelationship userRelationship = new UserRelationship();
        userRelationship.setListener(new SimpleRequestListener() {

            @Override
            public void onRequestFinished(RequestObj rObj) {
                if (mUserAdapter != null && SimpleUserListActivity.this != null
                        && (!SimpleUserListActivity.this.isFinishing())) {
                    Toaster.showLong(SimpleUserListActivity.this, "操作成功");
                    mUserAdapter.getList().remove(account);
                    mUserList.getList().remove(account);
                    mUserAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onRequestFailed(RequestObj rObj) {
                if (SimpleUserListActivity.this != null && (!SimpleUserListActivity.this.isFinishing())) {
                    Toaster.showLong(SimpleUserListActivity.this, ContextError.getErrorString(rObj.getErrno(), rObj.getErrObj()));
                }
            }
        });
        userRelationship.delBlack(account.uid);
    }

    private class UpdateUserListTask extends AsyncTask<String, Void, Void> {
        private boolean mShow = false;
        private List<Account> mSource;
        private final List<Account> mResult = new ArrayList<Account>();

        @Override
        protected void onPreExecute() {
            if (mUserList != null) {
                mSource = new ArrayList<Account>(mUserList.getList());
            }
        }

        @Override
        protected Void doInBackground(String... params) {
            mShow = false;
            if (mSource != null && params.length > 0) {
                String search = params[0];
                if (TextUtils.isEmpty(search)) {
                    mShow = true;
                    mResult.addAll(mSource);
                } else {
                    mShow = true;
                    for (Account account : mSource) {
                        if (!TextUtils.isEmpty(account.getFullName())
                                && account.getFullName().indexOf(search) > -1)
                            mResult.add(account);
                    }
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (mShow) {
                mShowUserList.clear();
                mShowUserList.getList().addAll(mResult);
                mUserAdapter.clearItem();
                mUserAdapter.addItem(mShowUserList.getList());
                mUserAdapter.notifyDataSetChanged();
            }
        }

    }

}
