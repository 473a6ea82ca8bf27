/*
 * Searches people, rooms or clubs by a typed key and shows the results in a pull-to-refresh list.
 * initData pairs the current SearchType with a CommonSearch list object and a matching adapter.
 * doSearch sends the trimmed key through that object, and simpleRequestListener adds the returned
 * page to the adapter and turns pull-up paging on or off from commonHasMore. The isPullDown flag
 * is set before a fresh search and cleared in comRequestEnd, and it decides whether a result
 * replaces or extends the list. The type tabs are only shown and wired when no room extra is
 * passed; with a room, people rows can add a user to that room's white list.
 */
package cn.symetix.gallavia.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import cn.symetix.gallavia.adapter.SimplePeopleAdapter;
import cn.symetix.gallavia.room.farmily.FarmilyRoomAdapter;
import cn.symetix.gallavia.room.livehall.SearchRoomAdapter;
import cn.symetix.gallavia.room.test.SimpleLiveRoomActivity;
import cn.symetix.gallavia.zone.ZoneActivity;
import cn.symetix.gonghui.R;

import com.garretra.kshare.adapter.ArrayListAdapter;
import com.garretra.kshare.dialog.ProgressLoadingDialog;
import com.garretra.kshare.requestobjs.Account;
import com.garretra.kshare.requestobjs.Club;
import com.garretra.kshare.requestobjs.ClubList;
import com.garretra.kshare.requestobjs.RequestObj;
import com.garretra.kshare.requestobjs.Room;
import com.garretra.kshare.requestobjs.RoomList;
import com.garretra.kshare.requestobjs.SimpleRequestListener;
import com.garretra.kshare.requestobjs.UserList;
import com.garretra.kshare.requestobjs.UserRelationship;
import com.garretra.kshare.utils.KShareUtil;
import com.garretra.kshare.utils.Toaster;
import com.garretra.kshare.utils.ULog;
import com.garretra.kshare.widget.PullToRefreshBase;
import com.garretra.kshare.widget.PullToRefreshListView;

import java.util.List;

public class SearchCommonActivity extends BaseFragmentActivity implements
        View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Each mode carries the string key that launch puts into the intent and onCreate reads back.
     */
    public static enum SearchType {
        Room("room"), People("people"), Farmily("farmily");
        private String key;

        private SearchType(String key) {
            this.key = key;
        }

        public String getKey() {
            return this.key;
        }

        /**
         * The lookup ignores case, so "ROOM" returns Room; null, empty or unmatched keys return
         * def.
         */
        public static SearchType getType(String key, SearchType def) {
            if (TextUtils.isEmpty(key))
                return def;
            for (SearchType type : SearchType.values()) {
                if (type.key.equalsIgnoreCase(key)) {
                    return type;
                }
            }
            return def;
        }
    }

    /**
     * The contract lets the activity drive any result list the same way: doSearch calls setKey,
     * then commonRefresh for a new search or commonMore for paging, and the listener reads
     * commonGetList and commonHasMore when a request finishes.
     */
    public static interface CommonSearch<T> {
        public void setKey(String key);

        public void commonSetListener(RequestObj.RequestListener l);

        public void commonClean();

        public List<T> commonGetList();

        public void commonRefresh();

        public void commonMore();

        public boolean commonHasMore();
    }

    private EditText inputKeyView;
    private PullToRefreshListView mRefreshListView;

    private ListView mListView;

    private SimplePeopleAdapter mUserAdapter;
    private SearchRoomAdapter mRoomAdapter = null;
    private FarmilyRoomAdapter mFarmilyAdapter = null;
    /**
     * Points at whichever typed adapter initData created last; the list view, the request listener
     * and onItemClick use only this reference.
     */
    private ArrayListAdapter mAdapter = null;

    private UserList mUserList;
    private RoomList mRoomList;
    private ClubList mClubList;

    private static final String TYPE = "type";
    /**
     * The current type's list object, replaced on each initData call and cleaned in onDestroy.
     */
    private CommonSearch mSearchObj = null;

    private RadioGroup groupHead;
    private LinearLayout textviewGroup;

    private SearchType mType = SearchType.People;

    private static final String SHOW_BTN = "isShowAllowedMicBtn";
    /**
     * When true, the people adapter receives the flag, and tapping a person no longer opens the
     * profile screen.
     */
    private boolean isShowAllowedMicBtn = false;

    public static void launch(Context c, SearchType type) {
        Intent intent = new Intent(c, SearchCommonActivity.class);
        if (type != null) {
            intent.putExtra(TYPE, type.getKey());
        }
        c.startActivity(intent);
    }

    /**
     * Passing a room makes onCreate skip the tab header, and its rid becomes the target of
     * addOrDeleteWhiteList; the room travels as a Serializable extra.
     */
    public static void launch(Context c, SearchType type, Boolean isShowAllowedMicBtn,Room room) {
        Intent intent = new Intent(c, SearchCommonActivity.class);
        if (type != null) {
            intent.putExtra(TYPE, type.getKey());
        }
        intent.putExtra(SHOW_BTN,
                isShowAllowedMicBtn);
        intent.putExtra("room", room);
        c.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstane) {
        super.onCreate(savedInstane);
        setContentView(R.layout.fragment_search_song_v3);
        // The type extra picks the starting search mode; a missing or unknown value falls back to
        // People.
        mType = SearchType.getType(getIntent().getStringExtra(TYPE), SearchType.People);
        isShowAllowedMicBtn = getIntent().getBooleanExtra(SHOW_BTN, false);

        // A null room selects the general search mode with switchable tabs.
        mRoom = (Room) getIntent().getSerializableExtra("room");
        if (mRoom == null) {
            findViewById(R.id.layout_head_search).setVisibility(View.VISIBLE);
            groupHead = (RadioGroup) findViewById(R.id.head_rb_group);
            textviewGroup = (LinearLayout) findViewById(R.id.head_textview_group);
            findViewById(R.id.btn_find_friends).setSelected(true);
            findViewById(R.id.head_rb_0).setOnClickListener(this);
            findViewById(R.id.head_rb_1).setOnClickListener(this);
            findViewById(R.id.head_rb_2).setOnClickListener(this);
            findViewById(R.id.btn_find_farmilys).setOnClickListener(this);
            findViewById(R.id.btn_find_rooms).setOnClickListener(this);
            findViewById(R.id.btn_find_friends).setOnClickListener(this);
        }
        // initView must run first because initData sets the hint on inputKeyView and the adapter
        // on mListView, and initView looks both views up.
        initView();
        initData();

    }

    @Override
    public void onPause() {
        // Hides the keyboard so it does not stay open over the next screen.
        KShareUtil.hideSoftInputFromActivity(this);
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    protected void initView() {
        ImageView cancelBtn = (ImageView) findViewById(R.id.search_close_btn);
        cancelBtn.setVisibility(View.VISIBLE);
        cancelBtn.setOnClickListener(this);
        findViewById(R.id.search_btn).setOnClickListener(this);
        ((TextView) findViewById(R.id.search_btn)).setTextAppearance(this,
                R.style.send_normal_text);
        inputKeyView = (EditText) findViewById(R.id.search_edit_text);
        inputKeyView.addTextChangedListener(getTextWatcher());
        inputKeyView.setFocusable(true);
        inputKeyView.requestFocus();
        inputKeyView.setFocusableInTouchMode(true);
        // The keyboard's search key starts a fresh search, the same as the search button.
        inputKeyView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId,
                    KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    doSearch(true);
                    handled = true;
                }
                return handled;
            }
        });
        // Opens the keyboard straight away so the user can type at once.
        KShareUtil.showSoftInput(this);
        mRefreshListView = (PullToRefreshListView) findViewById(R.id.public_items_listview);
        mRefreshListView.setOnRefreshListener(mOnRefreshListener);
        mListView = mRefreshListView.getRefreshableView();
        // Any touch on the results hides the keyboard; returning false lets the list still scroll
        // and take clicks.
        mListView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                KShareUtil.hideSoftInputFromActivity(SearchCommonActivity.this);
                return false;
            }
        });
    }

    /**
     * Runs on create and on every tab switch. Each call builds a new list object and adapter for
     * mType, so swapping the adapter drops the previous type's rows from view.
     */
    public void initData() {
        switch (mType) {
            case People: {
                inputKeyView.setHint(R.string.search_people_hint);
                mUserList = new UserList(UserList.UserListType.Search);
                mUserAdapter = new SimplePeopleAdapter(this);
                mUserAdapter.isShowAllowedMicBtn = isShowAllowedMicBtn;
                mSearchObj = mUserList;
                mAdapter = mUserAdapter;
            }
                break;

            case Farmily: {
                inputKeyView.setHint(R.string.search_farmily_hint);
                mClubList = new ClubList(ClubList.ClubListType.Search);
                mFarmilyAdapter = new FarmilyRoomAdapter(this);
                mSearchObj = mClubList;
                mAdapter = mFarmilyAdapter;
            }
                break;

            case Room: {
                inputKeyView.setHint(R.string.search_room_hint);
                mRoomList = new RoomList(RoomList.RoomListType.Search);
                mRoomAdapter = new SearchRoomAdapter(this);
                mSearchObj = mRoomList;
                mAdapter = mRoomAdapter;
            }
                break;
            default:
                break;
        }
        // Every covered type sets mSearchObj above, so routing its responses into
        // simpleRequestListener here is the step that links requests to the list.
        mSearchObj.commonSetListener(simpleRequestListener);
        mListView.setOnItemClickListener(this);
        mListView.setAdapter(mAdapter);
    }

    private TextWatcher getTextWatcher() {
        return new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The button style reflects only whether the box holds any text.
                if (TextUtils.isEmpty(inputKeyView.getText())) {
                    ((TextView) SearchCommonActivity.this.findViewById(R.id.search_btn))
                            .setTextAppearance(SearchCommonActivity.this,
                                    R.style.send_normal_text);
                }
                else {
                    ((TextView) SearchCommonActivity.this.findViewById(R.id.search_btn))
                            .setTextAppearance(SearchCommonActivity.this,
                                    R.style.send_text);
                }
            }
        };
    }

    private void doSearch(Boolean isNew) {
        // Input is trimmed and lower-cased, so "  Bob " is sent as "bob"; whitespace-only input
        // sends nothing and ends the refresh spinner.
        String content = inputKeyView.getText().toString().trim().toLowerCase();
        Toaster.cancelToast();
        ULog.i(TAG, "key-search:" + content);
        if (!"".equals(content)) {
            // The key is re-read from the box on every call, so a pull-up after editing the text
            // pages with the new key.
            mSearchObj.setKey(content);
            if (isNew) {
                // Setting the flag makes onRequestFinished clear the adapter before adding, so a
                // new search replaces the old rows while paging appends to them.
                isPullDown = true;
                this.mSearchObj.commonRefresh();
            }
            else
                this.mSearchObj.commonMore();
        } else {
            // No request is sent for an empty key, so the refresh state is ended here.
            comRequestEnd();
        }
    }

    /**
     * The index is the child position in both the radio group and the text group, and the two are
     * kept in step. It returns silently when the header is not wired, as in room mode.
     */
    private void setTabChecked(int index) {
        if (groupHead == null || textviewGroup == null) {
            return;
        }
        int i;
        for (i = 0; i < groupHead.getChildCount(); i++) {
            if (index == i) {
                ((RadioButton) groupHead.getChildAt(index)).setChecked(true);
            }
            else {
                ((RadioButton) groupHead.getChildAt(i)).setChecked(false);
            }
        }

        for (i = 0; i < textviewGroup.getChildCount(); i++) {
            if (index == i) {
                ((TextView) textviewGroup.getChildAt(index)).setSelected(true);
            }
            else {
                ((TextView) textviewGroup.getChildAt(i)).setSelected(false);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // For the tab cases, initData must come before doSearch so that the key goes to the new
        // type's list object. With an empty box, the tab just shows the new empty adapter.
        switch (v.getId()) {
            case R.id.head_rb_0:
            case R.id.btn_find_friends: // 用户
                mType = SearchType.People;
                initData();
                doSearch(true);
                setTabChecked(0);
                break;
            case R.id.head_rb_1:
            case R.id.btn_find_rooms:
                mType = SearchType.Room;
                initData();
                doSearch(true);
                setTabChecked(1);
                break;
            case R.id.head_rb_2:
            case R.id.btn_find_farmilys:
                mType = SearchType.Farmily;
                initData();
                doSearch(true);
                setTabChecked(2);
                break;
            case R.id.search_btn: // 搜索
                doSearch(true);
                break;
            case R.id.useritem_add_or_del_btn:
                // The clicked view must be a TextView whose tag holds the Account to add.
                addOrDeleteWhiteList((Account) v.getTag(), (TextView) v);
                break;

            case R.id.search_close_btn:
                KShareUtil.hideSoftInputFromActivity(this);
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The list object and adapter are released when the screen closes.
        if (mSearchObj != null)
            mSearchObj.commonClean();

        if (mAdapter != null) {
            mAdapter.clearItem();
        }
    }

    private Room mRoom;
    private UserRelationship userRelationship;
    protected Dialog loadingDialog;

    /**
     * Creates the relationship request and the loading dialog on first use and reuses them
     * afterwards. Each call replaces the listener, so only the latest button is updated. On
     * success the button text changes and the account's flag is copied. Without a room, the
     * listener is set but no request is sent and no dialog is shown.
     */
    private void addOrDeleteWhiteList(final Account account, final TextView btn) {
        if (userRelationship == null)
            userRelationship = new UserRelationship();

        if (loadingDialog == null)
            loadingDialog = new ProgressLoadingDialog(this, "正在添加");

        userRelationship.setListener(new SimpleRequestListener() {
            @Override
            public void onRequestFinished(RequestObj rObj) {
                KShareUtil.dismissAlerDialog(loadingDialog);
                if (((UserRelationship) rObj).isAddedWhiteList) {
                    btn.setText(btn.getContext().getString(
                            R.string.has_added));
                    account.isAddedWhiteList = ((UserRelationship) rObj).isAddedWhiteList;
                }
            }

            @Override
            public void onRequestFailed(RequestObj rObj) {
                KShareUtil.dismissAlerDialog(loadingDialog);
            }
        });
        if (mRoom != null) {
            loadingDialog.setTitle("正在添加");
            loadingDialog.show();
            userRelationship.addWhite(account.uid, mRoom.rid);
        }

    }

    /**
     * True while a fresh search is pending, so the next result replaces the list instead of
     * appending to it.
     */
    boolean isPullDown = false;
    /**
     * Pulling down restarts the search, and pulling up asks for the next page with the same key.
     */
    private PullToRefreshBase.OnRefreshListener2 mOnRefreshListener = new PullToRefreshBase.OnRefreshListener2() {
        @Override
        public void onPullDownToRefresh() {
            isPullDown = true;
            doSearch(true);
        }

        @Override
        public void onPullUpToRefresh() {
            doSearch(false);
        }
    };

    /**
     * Called on every outcome (finish, failure, cancel, empty key) to reset the flag and stop the
     * spinner.
     */
    private void comRequestEnd() {
        isPullDown = false;
        mRefreshListView.onRefreshComplete();
    }

    private SimpleRequestListener simpleRequestListener = new SimpleRequestListener() {

        @Override
        public void onRequestStarted(RequestObj rObj) {
            // Shows the spinner for searches started by a button or the keyboard, not only for
            // those started by a pull.
            mRefreshListView.setRefreshing(true);
            super.onRequestStarted(rObj);
        }

        @Override
        public void onRequestFinished(RequestObj rObj) {
            if (isPullDown) {
                mAdapter.clearItem();
            }
            mAdapter.addItem(mSearchObj.commonGetList());
            // The toast appears only when the latest page is an empty list; a null list skips it.
            if (mSearchObj.commonGetList() != null
                    && mSearchObj.commonGetList().size() == 0) {
                Toaster.showLongAtCenter(SearchCommonActivity.this, "什么也没有搜到");
            }
            comRequestEnd();
            // Pull-up is enabled only while the list object reports more pages; otherwise only
            // pull-down refresh stays.
            if (!mSearchObj.commonHasMore()) {
                mRefreshListView.setMode(PullToRefreshBase.Mode.PULL_DOWN_TO_REFRESH);
            }
            else {
                mRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
            }

        }

        @Override
        public void onRequestFailed(RequestObj rObj) {
            comRequestEnd();
            // A failure keeps the rows already shown and only ends the refresh.
            Toaster.showLong(SearchCommonActivity.this, "网络异常");
        }

        @Override
        public void onRequestCancel(RequestObj rObj) {
            comRequestEnd();
        }

    };

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ULog.d(TAG, "POSITION:" + position + ",id:" + id);
        // Positions are shifted down by one before indexing the adapter, so position 3 reads
        // adapter item 2 and position 0 is ignored; the bounds check skips anything outside the
        // adapter.
        if (position - 1 > -1 && position - 1 < mAdapter.getCount()) {
            Object item = mAdapter.getItem(position - 1);
            switch (mType) {
                case People:
                    // In mic-button mode, tapping a person row does nothing.
                    if (!isShowAllowedMicBtn && item != null
                            && (item instanceof Account)) {
                        Account account = (Account) item;
                        ZoneActivity.launch(this, account);
                    }
                    break;
                case Farmily:
                    if (item != null && (item instanceof Club)) {
                        Club club = (Club) item;
                        // A club without a room is not opened.
                        if (club.mRoom != null) {
                            SimpleLiveRoomActivity.launch(this, club.mRoom);
                        }
                    }
                    break;
                case Room:
                    if (item != null && (item instanceof Room)) {
                        Room room = (Room) item;
                        SimpleLiveRoomActivity.launch(this, room);
                    }
                    break;
                default:
                    break;
            }

        }

    }

}
