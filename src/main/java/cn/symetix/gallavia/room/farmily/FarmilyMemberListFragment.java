/*
 * Loads the family's member list or application list page by page through RoomUserList: a
 * pull-down reloads and a pull-up fetches the next page. Every request end closes the refresh
 * indicator and updates the empty view. Room admins get a menu on a row tap. On success answer()
 * sends an agree, refuse or remove request through Club, then updates the row or the list in
 * place. The room and list type come only from the three-argument constructor.
 */
package cn.symetix.gallavia.room.farmily;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import cn.symetix.gallavia.room.BaseFragment;
import cn.symetix.gallavia.room.LiveDialogUtil;
import cn.symetix.gallavia.room.SocketRouter;
import cn.symetix.gallavia.room.message.User;
import cn.symetix.gallavia.room.test.SimpleLiveRoomActivity;
import cn.symetix.gonghui.R;

import com.garretra.kshare.Session;
import com.garretra.kshare.http.ContextError;
import com.garretra.kshare.requestobjs.Club;
import com.garretra.kshare.requestobjs.RequestObj;
import com.garretra.kshare.requestobjs.Room;
import com.garretra.kshare.requestobjs.RoomUserList;
import com.garretra.kshare.requestobjs.SimpleRequestListener;
import com.garretra.kshare.utils.KShareUtil;
import com.garretra.kshare.utils.Toaster;
import com.garretra.kshare.widget.MMAlert;
import com.garretra.kshare.widget.PullToRefreshBase;
import com.garretra.kshare.widget.PullToRefreshListView;

/**
 * The family room's member list (家族成员) or its pending applications (待处理申请), pushed over the
 * live room. The room admin may remove a member, and agree to or refuse an application; everyone
 * else only opens a user's card.
 */
@SuppressLint("ValidFragment")
public class FarmilyMemberListFragment extends BaseFragment implements View.OnClickListener,
		PullToRefreshBase.OnRefreshListener2, FarmilyMemberAdapter.UserItemClick {
	public static final String TAG = "FarmilyMemberListFragment";

	public enum UserListType {
		Farmily_Member_list, // 家族成员
		Farmily_Apply_For_list // 申请加入家族的用户
	}

	/**
	 * The no-argument constructor leaves these null, so a fragment created that way shows the
	 * empty view with nothing to load.
	 */
	private SocketRouter mRouter = null;
	private Room mRoom = null;
	private UserListType mType = UserListType.Farmily_Member_list;

	private TextView mTitle;
	private PullToRefreshListView mRefreshListView;
	private ListView mListView;
	private View noResultView;
	private FarmilyMemberAdapter mAdapter;
	private RoomUserList mUserList;
	/**
	 * True from refreshData until the request ends; it tells onRequestFinished to replace the rows
	 * instead of appending.
	 */
	private boolean isPullDown = false;

	public FarmilyMemberListFragment() {
	}

	public FarmilyMemberListFragment(SocketRouter router, Room room, UserListType type) {
		mRouter = router;
		mRoom = room;
		mType = type;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.frag_farmily_member_list, null);
		mTitle = (TextView) view.findViewById(R.id.head_title);
		mTitle.setText(mType == UserListType.Farmily_Apply_For_list ? "待处理申请" : "家族成员");
		View back = view.findViewById(R.id.head_back);
		back.setOnClickListener(this);
		noResultView = view.findViewById(R.id.no_result_layout);

		mRefreshListView = (PullToRefreshListView) view.findViewById(R.id.public_items_listview);
		// BOTH lets a pull-down reload the first page and a pull-up fetch the next one.
		mRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
		mRefreshListView.setOnRefreshListener(this);
		mListView = mRefreshListView.getRefreshableView();

		mAdapter = new FarmilyMemberAdapter(getActivity(), mRoom, mType);
		// The admin flag is read once, when the view is built.
		mAdapter.setHasAdmin(isRoomAdmin());
		mAdapter.setUserItemClick(this);
		mListView.setAdapter(mAdapter);

		initData();
		return view;
	}

	/**
	 * Without a family (mRoom.mClub) there is nothing to list: the empty view shows at once.
	 */
	private void initData() {
		if (mRoom == null || mRoom.mClub == null) {
			isNoResult();
			return;
		}
		// The list type picks which family request RoomUserList makes.
		mUserList = new RoomUserList(mType == UserListType.Farmily_Apply_For_list
				? RoomUserList.UserListType.Club_Apply_List : RoomUserList.UserListType.Club_User_List);
		mUserList.roomid = mRoom.rid;
		mUserList.clubid = mRoom.mClub.mId;
		mUserList.setListener(mListListener);
		refreshData();
	}

	private void refreshData() {
		if (mUserList != null) {
			isPullDown = true;
			mUserList.refreshPage();
		}
	}

	private SimpleRequestListener mListListener = new SimpleRequestListener() {
		@Override
		public void onRequestFinished(RequestObj rObj) {
			// A result that arrives after the fragment has left its activity is dropped.
			if (getActivity() == null) {
				return;
			}
			// A pull-down replaces the rows; a next page is appended.
			if (isPullDown) {
				mAdapter.clearItem();
			}
			mAdapter.addItem(mUserList.mUserList);
			// Only the member list shows a count, and only a positive total replaces the plain
			// title.
			if (mType == UserListType.Farmily_Member_list && mUserList.total > 0) {
				mTitle.setText("家族成员(" + mUserList.total + ")");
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
	 * Runs on success, failure and cancel alike, so the indicator always closes and the empty view
	 * always matches the rows.
	 */
	private void comRequestEnd() {
		isPullDown = false;
		if (mRefreshListView != null) {
			mRefreshListView.onRefreshComplete();
		}
		isNoResult();
	}

	private void isNoResult() {
		if (noResultView != null) {
			noResultView.setVisibility(mAdapter == null || mAdapter.getCount() == 0 ? View.VISIBLE : View.GONE);
		}
	}

	@Override
	public void onPullDownToRefresh() {
		refreshData();
	}

	/**
	 * Without a next page the pull indicator is closed here, as no request will close it.
	 */
	@Override
	public void onPullUpToRefresh() {
		if (mUserList != null && mUserList.canDoNext()) {
			mUserList.getNextPage();
		} else {
			mRefreshListView.onRefreshComplete();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.head_back:
			// Back pops this fragment off the stack.
			KShareUtil.pop(this);
			break;
		default:
			break;
		}
	}

	private boolean isRoomAdmin() {
		return SimpleLiveRoomActivity.isAdminUser(Session.getCurrentAccount().uid);
	}

	private boolean isSelf(User user) {
		// A user without an mUid never counts as self.
		return user.mUid != null && user.mUid.equals(Session.getCurrentAccount().uid);
	}

	private void showUserDialog(User user) {
		// No card is opened for the current user.
		if (user != null && !isSelf(user) && getActivity() != null) {
			LiveDialogUtil.showDialog(getActivity(), user, mRoom);
		}
	}

	@Override
	public void onItemClick(final User user, int position) {
		if (user == null) {
			return;
		}
		// Non-admins, and admins tapping themselves, only get the card path, which does nothing
		// for self.
		if (!isRoomAdmin() || isSelf(user)) {
			showUserDialog(user);
			return;
		}
		final boolean apply = mType == UserListType.Farmily_Apply_For_list;
		// Only an application still waiting (status 0) can be answered; the family owner is not
		// removed from his own family.
		if (apply ? user.applyStatu != 0 : user.isAdmin) {
			showUserDialog(user);
			return;
		}
		// Menu index 0 opens the card; 1 agrees in the apply list and removes in the member list;
		// 2, refuse, exists only in the apply list.
		String[] items = apply ? new String[] { "查看用户资料", "同意", "拒绝" } : new String[] { "查看用户资料", "移出家族" };
		MMAlert.showAlertListView(getActivity(), getResources().getString(R.string.please_select), items, null, true,
				new MMAlert.OnAlertSelectId() {
					@Override
					public void onClick(int whichButton) {
						if (whichButton == 0) {
							showUserDialog(user);
						} else if (whichButton == 1) {
							answer(user, apply ? AGREE : REMOVE);
						} else if (whichButton == 2 && apply) {
							answer(user, REFUSE);
						}
					}
				});
	}

	/**
	 * The status button shows only in the apply list, and is clickable only while the
	 * application waits: it agrees.
	 */
	@Override
	public void onUserProcessClick(User user, int position) {
		if (user != null && mType == UserListType.Farmily_Apply_For_list && user.applyStatu == 0 && isRoomAdmin()) {
			answer(user, AGREE);
		}
	}

	@Override
	public void onUserIconClick(User user, int position) {
		showUserDialog(user);
	}

	/**
	 * AGREE and REFUSE are written into applyStatu after success, so they must stay equal to the
	 * row statuses 1 (agreed) and 2 (refused).
	 */
	private static final int REMOVE = 0;
	private static final int AGREE = 1;
	private static final int REFUSE = 2;

	/**
	 * Agreeing adds the user to the family; refusing deletes the application. The row then shows
	 * 已同意 (status 1) or 已拒绝 (status 2). A removed member leaves the list and its count.
	 */
	private void answer(final User user, final int action) {
		// Nothing is sent without a family or a target uid.
		if (mRoom == null || mRoom.mClub == null || TextUtils.isEmpty(user.mUid)) {
			return;
		}
		Club club = new Club(mRoom.mClub.mId);
		club.setListener(new SimpleRequestListener() {
			@Override
			public void onRequestFinished(RequestObj rObj) {
				// A removal drops the row, lowers the stored total by one and rewrites the title.
				// An answer only changes the row's status.
				if (mAdapter != null && action == REMOVE) {
					mAdapter.removeItem(user, true);
					isNoResult();
					mUserList.total--;
					mTitle.setText("家族成员(" + mUserList.total + ")");
				} else if (mAdapter != null) {
					user.applyStatu = action;
					mAdapter.notifyDataSetChanged();
				}
				// The toast shows only while the fragment is still attached.
				if (getActivity() != null) {
					Toaster.showLongAtCenter(getActivity(), "操作成功");
				}
			}

			@Override
			public void onRequestFailed(RequestObj rObj) {
				if (getActivity() != null) {
					Toaster.showLongAtCenter(getActivity(), ContextError.getErrorString(rObj.getErrno(), rObj.getErrObj()));
				}
			}
		});
		// The listener is attached before the request is sent, so the result is never missed.
		if (action == AGREE) {
			club.addUser(user.mUid);
		} else if (action == REFUSE) {
			club.applyDel(user.mUid);
		} else {
			club.delUser(user.mUid);
		}
	}
}
