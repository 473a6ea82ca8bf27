/*
 * Shows one kind of room user list (watchers, watcher friends, VIPs or the mic queue) in a
 * pull-to-refresh list and lets the viewer act on a listed user. After the view is built, initData
 * runs 500 ms later. It picks an adapter and a paged RoomUserList request by mType, then calls
 * refreshData. Every request outcome reaches mUserRequestListener, which merges the result into
 * the PeopleAdapter, and comRequestEnd then closes the refresh state; the shared isPullDown flag
 * tells the listener to clear the adapter first. Row taps open a choice dialog whose picked index
 * is handled by AlertSelected or AlertSelectedForUser, which send mic or kick messages through the
 * SocketRouter or change vice-admin status.
 */
package cn.symetix.gallavia.room;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import cn.symetix.gallavia.room.getmic.SongStudioActivity;
import cn.symetix.gallavia.room.message.MicMessage;
import cn.symetix.gallavia.room.message.SimpleMessage;
import cn.symetix.gallavia.room.message.User;
import cn.symetix.gallavia.room.test.SimpleLiveRoomActivity;
import cn.symetix.gallavia.ui.UIUtils;
import cn.symetix.gonghui.R;

import com.garretra.kshare.Session;
import com.garretra.kshare.dialog.ProgressLoadingDialog;
import com.garretra.kshare.http.ContextError;
import com.garretra.kshare.requestobjs.RequestObj;
import com.garretra.kshare.requestobjs.Room;
import com.garretra.kshare.requestobjs.RoomUserList;
import com.garretra.kshare.requestobjs.SimpleRequestListener;
import com.garretra.kshare.requestobjs.UserRelationship;
import com.garretra.kshare.utils.KShareUtil;
import com.garretra.kshare.utils.PreferencesUtils;
import com.garretra.kshare.utils.Toaster;
import com.garretra.kshare.utils.ULog;
import com.garretra.kshare.widget.MMAlert;
import com.garretra.kshare.widget.PullToRefreshBase;
import com.garretra.kshare.widget.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

/**
 * The lint check is silenced because the router, room, type and listener arrive through a
 * non-default constructor; an instance recreated by the framework gets only the defaults of the
 * no-argument constructor.
 */
@SuppressLint("ValidFragment")
public class UserListFragmentNoTitle extends BaseFragment implements View.OnClickListener,
        PullToRefreshBase.OnRefreshListener2, AdapterView.OnItemClickListener, UserItemClick {

    public final static String TAG = "UserListFragment";

    /**
     * Broadcast action that makes a mic-queue list reload from its first page; only Micer_List and
     * Multi_Micer_List instances register for it.
     */
    public static final String USER_LIST_REFRESH_ACTION = "cn.symetix.gallavia.userlist.refresh";

    private View vipPayBtn;
    private SocketRouter mRouter = null;
    private Room mRoom = null;
    /**
     * Chosen once by the constructor; it decides the adapter and request built in initData, how
     * each result is merged and titled, and which dialog a tap opens.
     */
    public UserListType mType = UserListType.Micer_List;
    private PeopleAdapter mUserAdapter;
    /**
     * Paged request object, null until initData runs and left null for list types that initData
     * has no case for.
     */
    private RoomUserList mUserList;
    private PullToRefreshListView mRefreshListView;
    private ListView mListView;
    /**
     * Receives the header text computed from each result; it is null when the no-argument
     * constructor was used.
     */
    private TableUserListFragment.TitleUpdateListener mListener = null;
    private ProgressLoadingDialog dialog;
    private View noResultView;
    /**
     * Kept so it can be unregistered exactly once; null means no registration is held.
     */
    private refreshDataReceiver mReceiver = null;

    public enum UserListType {
        Watcher_List, // 观众列表
        Micer_List, // 麦序列表
        Watcher_Friends_List, // 观众好友列表
        Micer_Friends_List, // 麦序好友列表
        VIP_List, // VIP 列表
        Multi_Micer_List, // 多人麦序
    }

    /**
     * Shared by all pages of one request object, so the same callbacks serve the first page, later
     * pages and pull-down reloads.
     */
    private SimpleRequestListener mUserRequestListener = new SimpleRequestListener() {
        @Override
        public void onRequestStarted(RequestObj rObj) {
            ULog.d(TAG, "onRequestStarted");
            // The check keeps a page request that starts while the dialog is already up from
            // showing it a second time.
            if (!UserListFragmentNoTitle.this.dialog.isShowing()) {
                UserListFragmentNoTitle.this.dialog.show();
            }
        }

        @Override
        public void onRequestFinished(RequestObj rObj) {
            ULog.d(TAG, "onRequestFinished");
            String title = "";
            switch (mType) {
                case Watcher_List:
                    if (isPullDown) {
                        mUserAdapter.clearItem();
                    }
                    // The owner, then every entry that is also in the admin list, then every entry
                    // that is also in the VIP list is stripped from the plain list, so none of
                    // them appears twice once the header block is inserted.
                    mUserList.mUserList = removeAdmin(mUserList.mUserList);
                    mUserList.mUserList = removeVice(mUserList.mUserList, mUserList);
                    mUserList.mUserList = removeVip(mUserList.mUserList, mUserList);
                    // 把主播、在线VIP和管理员依次插入到用户列表顶端
                    if (mRoom.owner != null && mUserAdapter.getCount() == 0) {
                        // Runs only while the adapter is empty. On first load refreshData has set
                        // isPullDown, so the owner placed by initData was just cleared and the
                        // count is 0; later pages find a non-empty adapter and append plain users
                        // only. The owner copies level and auth data from the response's owner
                        // record when one is present.
                        mRoom.owner.isAdmin = true;
                        if (mUserList.mOwner != null) {
                            mRoom.owner.mLevel = mUserList.mOwner.mLevel;
                            mRoom.owner.mLevelName = mUserList.mOwner.mLevelName;
                            mRoom.owner.mLevelImage = mUserList.mOwner.mLevelImage;
                            mRoom.owner.auth_info = mUserList.mOwner.auth_info;
                            mRoom.owner.authIcon = mUserList.mOwner.authIcon;
                        }
                        // The VIP list loses the owner and any admins too, so each person lands in
                        // exactly one header block.
                        mUserList.mVipUserList = removeAdmin(mUserList.mVipUserList);
                        mUserList.mVipUserList = removeVice(mUserList.mVipUserList, mUserList);
                        // Resulting order: owner at 0, online VIPs from 1, admins from 1 + vips.
                        // With 2 online VIPs and 3 admins that gives owner 0, VIPs 1–2, admins 3–5
                        // and plain users from 6.
                        mUserList.mUserList.add(0, mRoom.owner);
                        int vips = 0;
                        // Only VIPs whose onLine flag is set are put back; offline VIPs were
                        // already removed from the plain list by removeVip, so they do not show
                        // here.
                        List<User> onLineVips = getOnLineUser(mUserList.mVipUserList);
                        if (onLineVips != null && onLineVips.size() > 0) {
                            vips=onLineVips.size();
                            mUserList.mUserList.addAll(1, onLineVips);
                        }
                        if (mUserList.mAdminUserList != null) {
                            mUserList.mUserList.addAll(1+vips, mUserList.mAdminUserList);
                        }
                    }
                    // Leaves the switch for the shared tail below, which adds the rebuilt plain
                    // list to the adapter.
                    break;
                // The VIP tab uses the same GetUsers request as watchers but shows only the
                // response's VIP list.
                case VIP_List:
                    if (isPullDown) {
                        mUserAdapter.clearItem();
                    }
                    title = "观众列表";
                    if (!TextUtils.isEmpty(title) && mListener != null) {
                        mListener.updateTitle(title);
                    }
                    mUserAdapter.addItem(mUserList.mVipUserList);
                    comRequestEnd();
                    return;
                case Micer_List:
                case Micer_Friends_List:
                case Multi_Micer_List:
                    if (isPullDown) {
                        mUserAdapter.clearItem();
                    }
                    // One entry of total is not counted as waiting, so a total of 4 gives the
                    // title "3位在排麦"; zero or less gives "0位在排麦".
                    if (mUserList.total > 0) {
                        mListener.updateTitle((mUserList.total - 1) + "位在排麦");
                    } else {
                        mListener.updateTitle("0位在排麦");
                    }

                    mUserAdapter.addItem(mUserList.mUserList);
                    comRequestEnd();
                    return;
                // Watcher friends skip the header block and use the shared tail as returned by the
                // server.
                case Watcher_Friends_List:
                    break;
                default:
                    comRequestEnd();
                    return;
            }
            if (isPullDown) {
                mUserAdapter.clearItem();
            }
            // With a total of zero or less the title stays empty and the header text is left as it
            // was.
            if (mUserList.total > 0) {
                title = String.format("观众:%s人", mUserList.total);
                title = "观众列表";
            }
            if (!TextUtils.isEmpty(title) && mListener != null) {
                mListener.updateTitle(title);
            }
            mUserAdapter.addItem(mUserList.mUserList);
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

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Also called from onCreateView; the null check on mReceiver keeps this to a single
        // registration.
        initRefreshReceiver();
        ULog.d(TAG, "OnCreate");
    }

    private void initRefreshReceiver() {
        ULog.d("UserListFragmentSocketRouter", " initRefreshReceiver 001");
        // Only the mic-queue types listen for the refresh broadcast; other types never register.
        if (mType == UserListType.Micer_List || mType == UserListType.Multi_Micer_List) {
            ULog.d("UserListFragmentSocketRouter", " initRefreshReceiver 002");
            if (mReceiver == null) {
                mReceiver = new refreshDataReceiver();
                IntentFilter filter = new IntentFilter();
                filter.addAction(USER_LIST_REFRESH_ACTION);
                // Any exception from registration is caught and ignored.
                try {
                    if (getActivity() != null) {
                        getActivity().registerReceiver(mReceiver, filter);
                    }
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Called from both onDestroyView and onDestroy; because mReceiver is cleared, the second call
     * does nothing.
     */
    private void unregisterReceiver() {
        try {
            if (mReceiver != null) {
                if (getActivity() != null) {
                    getActivity().unregisterReceiver(mReceiver);
                }
                mReceiver = null;
            }
        } catch (Exception e) {

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ULog.d(TAG, "onCreateView");
        // Inflated without a parent, so the layout's root parameters are not applied against the
        // container.
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.frag_simple_list_nohead_v3, null);
        initView(rootView);
        // Registers again when the view is rebuilt after onDestroyView has unregistered the
        // receiver.
        initRefreshReceiver();
        // 延迟加载数据
        this.delayIninData();
        return rootView;
    }

    private void initView(ViewGroup view) {
        // The loading dialog exists only from here on, so the request listener and comRequestEnd
        // rely on the view having been created.
        dialog = new ProgressLoadingDialog(getActivity(), "loading...");
        mRefreshListView = (PullToRefreshListView) view.findViewById(R.id.public_items_listview);
        // Starting mode; initData switches the watcher types to BOTH so that pulling up fetches
        // the next page.
        mRefreshListView.setMode(PullToRefreshBase.Mode.PULL_DOWN_TO_REFRESH);
        mRefreshListView.setOnRefreshListener(this);
        mListView = mRefreshListView.getRefreshableView();
        noResultView = view.findViewById(R.id.no_result_layout);
        vipPayBtn = view.findViewById(R.id.vip_pay_btn);

        // The pay button is handled in onClick, and initData makes it visible only for VIP_List.
        vipPayBtn.setOnClickListener(this);
    }

    @Override
    public void onStart() {
        ULog.d(TAG, "onStart");
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        ULog.d(TAG, "onResume");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ULog.d(TAG, "onDestroy");
        unregisterReceiver();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ULog.d(TAG, "onDestroyView");
        unregisterReceiver();
    }

    @Override
    public void onPause() {
        super.onPause();
        ULog.d(TAG, "onPause");
    }

    @Override
    public void onStop() {
        super.onStop();
        ULog.d(TAG, "onStop");
    }

    /**
     * Marks the next result as a replacement and reloads from the first page. Before initData has
     * created mUserList, or for a type without a list, it only ends a pull in progress.
     */
    private void refreshData() {
        ULog.d(TAG, "refreshData");
        if (mUserList != null) {
            // The next result from onRequestFinished clears the adapter before adding;
            // comRequestEnd resets the flag afterwards.
            isPullDown = true;
            mUserList.refreshPage();
        } else {
            mRefreshListView.onRefreshComplete();
        }
        ULog.d(TAG, "refreshData end");
    }

    /**
     * Shared between refreshData, the request listener and comRequestEnd; true means the pending
     * result replaces the list instead of appending to it.
     */
    boolean isPullDown = false;

    /**
     * Common end for success, failure and cancel: it resets the replace flag, stops the pull
     * spinner, dismisses the loading dialog and updates the empty view.
     */
    private void comRequestEnd() {
        isPullDown = false;
        mRefreshListView.onRefreshComplete();
        dialog.dismiss();
        isNoResult();
    }

    private void isNoResult() {
        // An adapter with no items shows the empty view, and only Micer_List sets its own tip
        // text. Otherwise the empty view is hidden, including when no adapter was built.
        if (mUserAdapter != null && mUserAdapter.getCount() == 0) {
            noResultView.setVisibility(View.VISIBLE);
            switch (mType) {
                case Micer_List:
                    TextView tv = (TextView) noResultView.findViewById(R.id.no_result_text_tip);
                    tv.setText("现在没有人排麦哦，快去点歌吧");
                    break;
                default:
                    break;
            }
        } else {
            if (noResultView != null) {
                noResultView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A Handler created here posts to the current thread's looper, so initData runs 500 ms after
     * onCreateView has returned.
     */
    private void delayIninData() {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                initData();
            }
        }, 500);
    }

    /**
     * Each type builds its own adapter and request type. Types without a case, such as
     * Micer_Friends_List and Multi_Micer_List, leave mUserList null, so refreshData then only ends
     * a pull. Nothing is loaded once the fragment has left its screen before the delay ends.
     */
    private void initData() {
        ULog.d(TAG, "initData 00");
        // No room means the no-argument constructor was used; no activity means the fragment was
        // detached during the delay. Either way nothing is built or loaded.
        if (mRoom == null || getActivity() == null) {
            return;
        }
        switch (mType) {
            case Watcher_List:
                mUserAdapter = new PeopleAdapter(getActivity(), false, mRoom, false);
                if (mRoom.owner != null) {
                    mRoom.owner.isAdmin = true;
                    // Shows the owner right away, before any response arrives; the first result
                    // clears it and puts it back at the top of the header block.
                    mUserAdapter.addItem(mRoom.owner, false);
                }
                mUserAdapter.setUserItemClick(this);
                mListView.setOnItemClickListener(mUserAdapter);
                mListView.setAdapter(mUserAdapter);
                mUserList = new RoomUserList(RoomUserList.UserListType.GetUsers);
                mUserList.roomid = mRoom.rid;
                mUserList.setListener(mUserRequestListener);
                // BOTH enables pull-up, which reaches onPullUpToRefresh and loads the following
                // page.
                mRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
                break;
            case Watcher_Friends_List:
                mUserAdapter = new PeopleAdapter(getActivity(), false, mRoom, false);
                if (mRoom.owner != null) {
                    mRoom.owner.isAdmin = true;
                    mUserAdapter.addItem(mRoom.owner, false);
                }
                mUserAdapter.setUserItemClick(this);
                mListView.setOnItemClickListener(mUserAdapter);
                mListView.setAdapter(mUserAdapter);
                mUserList = new RoomUserList(RoomUserList.UserListType.GetFirendsInRoom);
                mUserList.roomid = mRoom.rid;
                mUserList.setListener(mUserRequestListener);
                mRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
                break;
            case VIP_List:
                // Only the VIP tab shows the pay button. An empty footer is added to its list
                // through UIUtils.
                vipPayBtn.setVisibility(View.VISIBLE);
                mUserAdapter = new PeopleAdapter(getActivity(), false, mRoom, false);
                mUserAdapter.setUserItemClick(this);
                UIUtils.addEmptyFooterView(getActivity(), mListView);
                mListView.setOnItemClickListener(mUserAdapter);
                mListView.setAdapter(mUserAdapter);
                // Same GetUsers request as the watcher tab; the listener reads mVipUserList from
                // it instead of mUserList.
                mUserList = new RoomUserList(RoomUserList.UserListType.GetUsers);
                mUserList.roomid = mRoom.rid;
                mUserList.setListener(mUserRequestListener);
                mRefreshListView.setMode(PullToRefreshBase.Mode.PULL_DOWN_TO_REFRESH);
                break;
            case Micer_List:
                mUserAdapter = new PeopleAdapter(getActivity(), true, mRoom, true);
                mUserAdapter.setUserItemClick(this);
                mListView.setOnItemClickListener(mUserAdapter);
                mListView.setAdapter(mUserAdapter);
                mUserList = new RoomUserList(RoomUserList.UserListType.GetMics);
                mUserList.roomid = mRoom.rid;
                mUserList.setListener(mUserRequestListener);
                mRefreshListView.setMode(PullToRefreshBase.Mode.PULL_DOWN_TO_REFRESH);
                break;
            default:
                break;
        }
        // Called for every type; when no request was built it only ends a pull in progress.
        refreshData();
    }

    @Override
    public void onPullDownToRefresh() {
        refreshData();
    }

    @Override
    public void onPullUpToRefresh() {
        // canDoNext decides whether another page exists; without one the spinner is stopped at
        // once.
        if (mUserList.canDoNext()) {
            mUserList.getNextPage();
        } else {
            mRefreshListView.onRefreshComplete();
        }
    }

    @Override
    public void onClick(View v) {
        // head_right opens the song studio when the last result allows taking the mic. Otherwise
        // it shows the server's forbid reason, or the default notallowmic string when that reason
        // is empty.
        switch (v.getId()) {
            case R.id.head_back:
                KShareUtil.pop(this);
                break;
            case R.id.vip_pay_btn:
                VipBuyActivity.launch(getActivity(), mRoom);
                break;
            case R.id.head_right:
                if (mUserList.isAllowMic) {
                    SongStudioActivity.launch(getActivity(), "");
                } else {
                    if (TextUtils.isEmpty(mUserList.forbidreason)) {
                        Toaster.showLongAtCenter(getActivity(), getString(R.string.notallowmic));
                    } else {
                        Toaster.showLongAtCenter(getActivity(), mUserList.forbidreason);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Removes the first entry whose mUid equals the owner's, the same steps as removeAdmin.
     */
    private List<User> removeAdminViceVip(List<User> mUsers, RoomUserList list) {
        if (mUsers == null || mRoom.owner == null || TextUtils.isEmpty(mRoom.owner.mUid)) {
            return mUsers;
        }
        for (User user : mUsers) {
            if (mRoom.owner.mUid.equals(user.mUid)) {
                mUsers.remove(user);
                break;
            }
        }
        return mUsers;
    }

    /**
     * Removes at most one entry: the first whose mUid equals the room owner's. The list is changed
     * in place and also returned. Stopping right after remove keeps the for-each iterator from
     * throwing ConcurrentModificationException.
     */
    private List<User> removeAdmin(List<User> mUsers) {
        if (mUsers == null || mRoom.owner == null || TextUtils.isEmpty(mRoom.owner.mUid)) {
            return mUsers;
        }
        for (User user : mUsers) {
            if (mRoom.owner.mUid.equals(user.mUid)) {
                mUsers.remove(user);
                break;
            }
        }
        return mUsers;
    }

    /**
     * Always returns a new list, never null; it is empty for null or empty input.
     */
    private List<User> getOnLineUser(List<User> mUsers) {
        List<User> users = new ArrayList<User>();
        if (mUsers == null || mUsers.size() <= 0) {
            return users;
        }
        for (User u : mUsers) {
            if (u.onLine) {
                users.add(u);
            }
        }
        return users;
    }

    /**
     * For each admin, the first plain entry whose uid matches case-insensitively is removed.
     * Admins [a, b] and users [x, A, b] leave [x]. The break after remove avoids a
     * ConcurrentModificationException.
     */
    private List<User> removeVice(List<User> mUsers, RoomUserList list) {
        if (mUsers == null || list == null || list.mAdminUserList == null || list.mAdminUserList.size() <= 0) {
            return mUsers;
        }
        for (int i = 0; i < list.mAdminUserList.size(); i++) {
            for (User user : mUsers) {
                User admin = list.mAdminUserList.get(i);
                if (admin != null && admin.mUid.equalsIgnoreCase(user.mUid)) {
                    mUsers.remove(user);
                    break;
                }
            }
        }
        return mUsers;
    }

    /**
     * Same steps as removeVice, but driven by the response's VIP list: for each VIP, the first
     * case-insensitive uid match is dropped.
     */
    private List<User> removeVip(List<User> mUsers, RoomUserList list) {
        if (mUsers == null || list == null || list.mVipUserList == null || list.mVipUserList.size() <= 0) {
            return mUsers;
        }
        for (int i = 0; i < list.mVipUserList.size(); i++) {
            for (User user : mUsers) {
                User admin = list.mVipUserList.get(i);
                if (admin != null && admin.mUid.equalsIgnoreCase(user.mUid)) {
                    mUsers.remove(user);
                    break;
                }
            }
        }
        return mUsers;
    }

    /**
     * Created on first use by addOrDelVice and reused afterwards; its isViceAdmin flag also feeds
     * the add-or-remove choice in AlertSelectedForUser.
     */
    private UserRelationship mViceAdminRelation = null;

    /**
     * del true removes the user as vice admin, false adds them. Nothing is sent without a room.
     * Success for either key toasts "操作成功", and failure toasts the error string built from the
     * errno.
     */
    private void addOrDelVice(boolean del, User user) {
        if (mViceAdminRelation == null) {
            mViceAdminRelation = new UserRelationship();
            mViceAdminRelation.setListener(new SimpleRequestListener() {

                @Override
                public void onRequestFinished(RequestObj rObj) {
                    super.onRequestFinished(rObj);
                    switch (rObj.getAPIKey()) {
                        case APIKey_Add_Vice_Admin:
                            Toaster.showLongAtCenter(getActivity(), "操作成功");
                            break;
                        case APIKey_Del_Vice_Admin:
                            Toaster.showLongAtCenter(getActivity(), "操作成功");
                            break;
                        default:
                            break;
                    }
                }

                @Override
                public void onRequestFailed(RequestObj rObj) {
                    super.onRequestFailed(rObj);
                    Toaster.showLongAtCenter(getActivity(), ContextError.getErrorString(rObj.getErrno(), rObj.getErrObj()));
                }
            });
        }
        if (mRoom != null) {
            if (del) {
                mViceAdminRelation.delAdmin(user.mUid, mRoom.rid);
            } else {
                mViceAdminRelation.addAdmin(user.mUid, mRoom.rid);
            }
        }
    }

    /**
     * Handles the mic-queue dialog. The meaning of each index depends on how
     * showPopItemClickForMic built the items, so the cases branch on pos and isAdmin to recover
     * which item was tapped.
     */
    private class AlertSelected implements MMAlert.OnAlertSelectId {
        private User user;
        private MicMessage.CannelMicAction action = MicMessage.CannelMicAction.No;
        private int itemNum = 0;
        private int pos = 0;
        private boolean isAdmin;

        public AlertSelected(User user, MicMessage.CannelMicAction action, int num, int pos, boolean admin) {
            this.user = user;
            this.action = action;
            this.itemNum = num;
            this.pos = pos;
            this.isAdmin = admin;
        }

        @Override
        public void onClick(int whichButton) {
            switch (whichButton) {
                // When neither inner branch breaks, case 0 falls through into case 1. For your own
                // entry at position 0 the only item is the cancel item, and it ends in
                // downloadMic. For a non-admin viewer tapping someone queued, item 0 is "查看用户资料"
                // and ends in showUserDialog.
                case 0:
                    if (pos == 0) {
                        if (!user.mUid.equalsIgnoreCase(Session.getCurrentAccount().uid)) {
                            showUserDialog(user);
                            break;
                        }
                    } else if (isAdmin) {
                        adjustMic();
                        break;
                    }
                case 1:
                    if (pos > 0 && !user.mUid.equalsIgnoreCase(Session.getCurrentAccount().uid)) {
                        showUserDialog(user);
                        break;
                    }
                    // Reached for your own entry at any position, where the cancel item is index 0
                    // or, after 优先, index 1.
                    downloadMic();
                    break;
                case 2:
                    downloadMic();
                    break;
                default:
                    break;
            }
        }

        /**
         * Asks the server to move this mic entry forward; the target uid is set only when it is
         * not the viewer.
         */
        private void adjustMic() {
            MicMessage msg = new MicMessage(MicMessage.MicType.AdjustMic, mRoom);
            if (!user.mUid.equalsIgnoreCase(Session.getCurrentAccount().uid)) {
                msg.mUid = user.mUid;
            }
            msg.mMicId = user.mMicId;
            mRouter.sendMessage(msg.getSocketMessage(), false);
        }

        private void downloadMic() {
            MicMessage msg = new MicMessage(MicMessage.MicType.CancelMic, mRoom);
            if (!user.mUid.equalsIgnoreCase(Session.getCurrentAccount().uid)) {
                msg.mUid = user.mUid;
            }
            msg.mMicId = user.mMicId;
            // The action chosen by the dialog builder says whether the current holder or a queued
            // entry is removed, and whether it is by the user or by an admin.
            if (action != null) {
                msg.mAction = action;
            }
            mRouter.sendMessage(msg.getSocketMessage(), false);
        }

    }

    /**
     * Handles the watcher dialog. The indices follow showPopItemClickForUser: 0 profile, 1 kick or
     * mute toggle depending on isAdmin, 2 vice-admin add or remove.
     */
    private class AlertSelectedForUser implements MMAlert.OnAlertSelectId {
        private User user;
        private boolean isAdmin = false;

        public AlertSelectedForUser(User user, boolean isAdmin) {
            this.user = user;
            this.isAdmin = isAdmin;
        }

        @Override
        public void onClick(int whichButton) {
            switch (whichButton) {
                case 0:
                    showUserDialog(user);
                    break;
                case 1:
                    if (isAdmin) {
                        SimpleMessage msg = new SimpleMessage(SimpleMessage.SimpleType.Message_Kick, mRoom);
                        if (!user.mUid.equalsIgnoreCase(Session.getCurrentAccount().uid)) {
                            msg.mUid = user.mUid;
                        }
                        // 3600 * 24 = 86400, matching the "踢出房间24小时" item.
                        msg.mKicktime = 3600 * 24;
                        mRouter.sendMessage(msg.getSocketMessage(), false);
                    } else {
                        // Muting is only a local preference keyed "mk_" plus uid. An existing key
                        // is removed (unmute); a missing one is saved as true (mute).
                        boolean isMask = PreferencesUtils.loadPrefBoolean(getActivity(), "mk_" + user.mUid, false);
                        if (isMask) {
                            PreferencesUtils.removePref(getActivity(), "mk_" + user.mUid);
                        } else {
                            PreferencesUtils.savePrefBoolean(getActivity(), "mk_" + user.mUid, true);
                        }
                    }
                    break;
                case 2:
                    // Sends a removal when either the room activity lists the user as vice or the
                    // relation object reports isViceAdmin; otherwise sends an add.
                    boolean isVice = false;
                    if (mViceAdminRelation != null) {
                        isVice = mViceAdminRelation.isViceAdmin;
                    }
                    addOrDelVice(SimpleLiveRoomActivity.isViceUser(user.mUid) || isVice, user);
                    break;
                case 3:
                    SimpleMessage msg = new SimpleMessage(SimpleMessage.SimpleType.Message_Kick, mRoom);
                    if (!user.mUid.equalsIgnoreCase(Session.getCurrentAccount().uid)) {
                        msg.mUid = user.mUid;
                    }
                    msg.mKicktime = 3600 * 24;
                    mRouter.sendMessage(msg.getSocketMessage(), false);
                    break;
                default:
                    break;
            }
        }

    }

    /**
     * Used by the framework on recreation. The list type falls back to Micer_List and there is no
     * room, so initData loads nothing.
     */
    public UserListFragmentNoTitle() {
        mRouter = null;
        mRoom = null;
        mType = UserListType.Micer_List;
        mListener = null;
    }

    public UserListFragmentNoTitle(SocketRouter router, Room room, UserListType type,
            TableUserListFragment.TitleUpdateListener listener) {
        mRouter = router;
        mRoom = room;
        mType = type;
        mListener = listener;
    }

    /**
     * Returns without a dialog for a null user, a null uid, or the viewer's own entry.
     */
    private void showPopItemClickForUser(User user) {
        if (user == null || user.mUid == null) {
            return;
        }
        if (user.mUid != null && user.mUid.equals(Session.getCurrentAccount().uid)) {
            return;
        }

        ArrayList<String> itemList = new ArrayList<String>();
        itemList.add("查看用户资料");
        String[] items = null;
        boolean isAdmin = false;
        boolean isMask = PreferencesUtils.loadPrefBoolean(getActivity(), "mk_" + user.mUid, false);
        // Kick is offered when the viewer passes the one-argument admin check; or passes the
        // two-argument check and the target does not; or is a VIP while the target is neither
        // admin nor VIP. Any other viewer gets a mute toggle whose label follows the stored mk_
        // flag.
        if (SimpleLiveRoomActivity.isAdminUser(Session.getCurrentAccount().uid)
                || (SimpleLiveRoomActivity.isAdminUser(Session.getCurrentAccount().uid, false) 
                        && !SimpleLiveRoomActivity.isAdminUser(user.mUid, false))
                || (SimpleLiveRoomActivity.isVipUser(Session.getCurrentAccount().uid) 
                        && !SimpleLiveRoomActivity.isAdminUser(user.mUid, false)
                        && !SimpleLiveRoomActivity.isVipUser(user.mUid))) {
            itemList.add("踢出房间24小时");
            isAdmin = true;
        } else {
            if (isMask) {
                itemList.add("解除屏蔽");
            } else {
                itemList.add("屏蔽他的发言");
            }
        }
        // The vice item, when present, is always third (index 2) and only appears for viewers
        // passing the one-argument admin check.
        if (SimpleLiveRoomActivity.isAdminUser(Session.getCurrentAccount().uid)) {
            if(SimpleLiveRoomActivity.isViceUser(user.mUid)){
                itemList.add(getString(R.string.del_vice));
            }else{
                itemList.add(getString(R.string.add_vice));
            }
        }
        items = new String[itemList.size()];
        items = itemList.toArray(items);
        MMAlert.showAlertListView(getActivity(), getResources().getString(R.string.please_select), items, null, true,
                new AlertSelectedForUser(user, isAdmin));
    }

    /**
     * Position 0 gets the current-mic labels and OnLine or OnLineByAdmin actions, while later
     * positions get the queue labels and OnList or OnListByAdmin. Show rooms use the 下麦/取消排麦
     * wording; other rooms use 切歌/删除点歌.
     */
    private void showPopItemClickForMic(User user, int pos) {
        if (user == null) {
            return;
        }

        ArrayList<String> itemList = new ArrayList<String>();
        MicMessage.CannelMicAction action = MicMessage.CannelMicAction.No;
        boolean isAdmin = false;
        // 优先 is added first, only for entries after position 0, and only for admin or VIP viewers.
        if (SimpleLiveRoomActivity.isAdminUser(Session.getCurrentAccount().uid, false) || SimpleLiveRoomActivity.isVipUser(Session.getCurrentAccount().uid)) {
            if(pos != 0) {
                isAdmin = true;
                itemList.add("优先");
            }
        }
        if (user.mUid.equalsIgnoreCase(Session.getCurrentAccount().uid)) {
            if (pos == 0) {
                if(mRoom != null && mRoom.mClass == Room.RoomClass.Show){
                    itemList.add("下麦");
                }else{
                    itemList.add("切歌");
                }
                action = MicMessage.CannelMicAction.OnLine;
            } else {
                if(mRoom != null && mRoom.mClass == Room.RoomClass.Show){
                    itemList.add("取消排麦");
                }else{
                    itemList.add("删除点歌");
                }
                action = MicMessage.CannelMicAction.OnList;
            }
        } else {
            itemList.add("查看用户资料");
            if (SimpleLiveRoomActivity.isAdminUser(Session.getCurrentAccount().uid, false) || SimpleLiveRoomActivity.isVipUser(Session.getCurrentAccount().uid)) {
                if (pos == 0) {
                    if(mRoom != null && mRoom.mClass == Room.RoomClass.Show){
                        itemList.add("下麦");
                    }else{
                        itemList.add("切歌");
                    }
                    action = MicMessage.CannelMicAction.OnLineByAdmin;
                } else {
                    if(mRoom != null && mRoom.mClass == Room.RoomClass.Show){
                        itemList.add("取消排麦");
                    }else{
                        itemList.add("删除点歌");
                    }
                    action = MicMessage.CannelMicAction.OnListByAdmin;
                }
            }
        }
        String[] items = new String[itemList.size()];
        items = itemList.toArray(items);
        MMAlert.showAlertListView(getActivity(), getResources().getString(R.string.please_select), items, null, true,
                new AlertSelected(user, action, items.length, pos, isAdmin));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // getOffset is subtracted so the list row indexes the adapter's items; the same corrected
        // index becomes pos for the mic dialog. Multi_Micer_List rows open nothing.
        User user = (User) mUserAdapter.getItem(position - mUserAdapter.getOffset());
        switch (mType) {
            case Watcher_List:
            case Watcher_Friends_List:
            case VIP_List:
                showPopItemClickForUser(user);
                break;
            case Micer_Friends_List:
            case Micer_List:
                showPopItemClickForMic(user, position - mUserAdapter.getOffset());
                break;
            default:
                break;
        }
    }

    @Override
    public void onUserIconClick(User user, int pos) {
        switch (mType) {
            case Watcher_List:
            case Watcher_Friends_List:
            case VIP_List:
                showUserDialog(user);
                break;
            case Micer_List:
            case Micer_Friends_List:
                showUserDialog(user);
                break;
            default:
                break;
        }
    }

    /**
     * The viewer's own entry opens no dialog, but a user with a null uid still does.
     */
    private void showUserDialog(User user) {
        if (user == null) {
            return;
        }
        if (user.mUid == null || !user.mUid.equals(Session.getCurrentAccount().uid)) {
            LiveDialogUtil.showDialog(getActivity(), user, mRoom);
        }
    }

    @Override
    public void onUserProcessClick(User user, int pos) {
        switch (mType) {
            case Watcher_List:
            case Watcher_Friends_List:
            case VIP_List:
                showPopItemClickForUser(user);
                break;
            case Micer_Friends_List:
            case Micer_List:
                showPopItemClickForMic(user, pos);
                break;
            default:
                break;
        }
    }

    @Override
    public void onSendMessageClick(User user, int pos) {
        if (user == null || user.mUid == null) {
            return;
        }
        if (user.mUid != null && user.mUid.equals(Session.getCurrentAccount().uid)) {
            return;
        }
        Activity activity = getActivity();
        // Anonymous accounts get the login prompt. Otherwise the private message is opened only
        // when the host activity is a SimpleLiveRoomActivity.
        if (Session.getCurrentAccount().isAnonymous()) {
            KShareUtil.tipLoginDialog(getActivity());
        } else if (activity != null && activity instanceof SimpleLiveRoomActivity) {
            ((SimpleLiveRoomActivity) activity).sendMessage(user, true);
        }
    }

    @Override
    public void onConnectMicClick(User user, int pos) {
    }

    /**
     * Reads the enclosing fragment's mType, so only mic-queue lists reload; registration is
     * limited to those types as well.
     */
    public class refreshDataReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent != null) {
                // Logs the message_key extra for tracing; the reload does not depend on it.
                ULog.d(TAG, "key: " + intent.getStringExtra("message_key"));
                ULog.d("UserListFragmentSocketRouter", " onReceive 001");
            }
            ULog.d("UserListFragmentSocketRouter", " onReceive 002 + " + mType);
            switch (mType) {
                case Micer_List:
                case Multi_Micer_List:
                    refreshData();
                    break;
                default:
                    break;
            }
        }
    }

}
