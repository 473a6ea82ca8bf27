/*
 * Shows one room user list (the mic queue, the multi-mic request queue, watchers, friends in the
 * room or VIPs) in a pull-to-refresh list, with the kind fixed at construction by UserListType.
 * onCreateView builds the views and, for the two mic queues, registers a broadcast receiver. One
 * second later initData creates a PeopleAdapter and a RoomUserList request for that kind and calls
 * refreshData. Every response goes through the shared mUserRequestListener, which merges the page
 * into the adapter by type and then calls comRequestEnd; the isPullDown flag, set before a refresh
 * and cleared after each response, decides whether the adapter is emptied first. Taps on rows open
 * popup menus whose choices become MicMessage or SimpleMessage socket messages sent through
 * SocketRouter, or vice-admin requests through UserRelationship.
 */
package cn.symetix.gallavia.room;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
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
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.symetix.gallavia.room.getmic.SongStudioActivity;
import cn.symetix.gallavia.room.message.MicMessage;
import cn.symetix.gallavia.room.message.SimpleMessage;
import cn.symetix.gallavia.room.message.User;
import cn.symetix.gallavia.room.test.SimpleLiveRoomActivity;
import cn.symetix.gallavia.utils.RoomUtil;
import cn.symetix.gonghui.R;

import com.garretra.kshare.Session;
import com.garretra.kshare.dialog.ProgressLoadingDialog;
import com.garretra.kshare.http.ContextError;
import com.garretra.kshare.requestobjs.RequestObj;
import com.garretra.kshare.requestobjs.Room;
import com.garretra.kshare.requestobjs.RoomUserList;
import com.garretra.kshare.requestobjs.SimpleRequestListener;
import com.garretra.kshare.requestobjs.Song;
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
 * 用户列表
 */
@SuppressLint("ValidFragment")
public class SimpleUserListFragment extends BaseFragment implements
		View.OnClickListener, PullToRefreshBase.OnRefreshListener2, AdapterView.OnItemClickListener,
		UserItemClick {
	public final static String TAG = "SimpleUserListFragment";
	/**
	 * Menu action ids. Each popup builds a label list and a parallel id list, and the
	 * AlertSelected classes turn the tapped row index back into one of these ids. ViewUserInfo
	 * shares the value 0 with VIDEO_CONNECTMIC, but the two sets are only compared inside
	 * different switches.
	 */
	private final static int ViewUserInfo = 0;
	/**
	 * Media choice for sendMessage and doConnectMic: 0 sets media "V" and 1 sets "audio".
	 */
	private final static int VIDEO_CONNECTMIC = 0;
	private final static int AUDIO_CONNECTMIC = 1;

	/**
	 * Ids for the mic-queue menu (AdjustMic, DeleteMic) and the watcher menu (KickUser,
	 * ShieldOrUnShield, AddOrDelVice). They stay distinct from ViewUserInfo (0) so that each
	 * switch can tell them apart.
	 */
	private final static int AdjustMic = 4;
	private final static int DeleteMic = 5;
	private final static int KickUser = 6;
	private final static int ShieldOrUnShield = 7;
	private final static int AddOrDelVice = 8;
	/**
	 * Ids for the multi-mic menu. They only need to differ from each other and from ViewUserInfo,
	 * because AlertSelectedForMultiMicUser switches on just these four values.
	 */
	private final static int DelMultiReq = 1;
	private final static int AudioConnect = 3;
	private final static int VideoConnect = 2;

	/**
	 * Broadcast action that makes a mic-queue instance reload its first page; only Micer_List and
	 * Multi_Micer_List instances register for it.
	 */
	public final static String USER_LIST_REFRESH_ACTION = "cn.symetix.gallavia.userlist.refresh";

	/**
	 * Selects the request type in initData, the merge branch in the request listener, the bottom
	 * button in initView and the popup menu a tapped row opens.
	 */
	public static enum UserListType {
		Watcher_List, Micer_List, Watcher_Friends_List, Micer_Friends_List, VIP_List, Multi_Micer_List
	};

	/**
	 * Socket channel for mic and kick messages; it is null after the no-argument constructor, and
	 * then sendMultiReqMessage and sendMultiDelMessage send nothing.
	 */
	private SocketRouter mRouter = null;
	private PullToRefreshListView mRefreshListView;
	private PeopleAdapter mUserAdapter;
	private TextView mTitle;
	/**
	 * Paged request object created in initData. Besides the last page in mUserList it carries
	 * total, the room's admin, VIP and owner data, and isAllowMic and forbidreason, which the
	 * get-mic handlers read.
	 */
	private RoomUserList mUserList;
	private Room mRoom = null;
	private UserListType mType = UserListType.Micer_List;
	/**
	 * Receives title text and counts. The mic-queue branches of the listener call it without a
	 * null check, so Micer_List, Multi_Micer_List and Micer_Friends_List instances need a
	 * listener.
	 */
	private TableUserListFragment.TitleUpdateListener mListener = null;
	private TextView mBottomButton = null;
	/**
	 * Non-null only while registered. initRefreshReceiver checks it, so being called from both
	 * onCreate and onCreateView registers at most once, and unregisterReceiver sets it back to
	 * null.
	 */
	private refreshDataReceiver mReceiver = null;
	private ListView mListView = null;
	private View mEndView = null;
	private View noResultView;
	/**
	 * Loading indicator created in initView; the listener shows it when a request starts and
	 * comRequestEnd dismisses it.
	 */
	private ProgressLoadingDialog dialog = null;
	/**
	 * Controls whether the header bar with title and close button is visible.
	 */
	private boolean mShowHead = true;

	private Dialog mConnectMicDailog;

	/**
	 * Shared callback for every page request of mUserList. A finish, failure or cancel each ends
	 * in comRequestEnd, so the refresh spinner and loading dialog always close whatever the type.
	 */
	private SimpleRequestListener mUserRequestListener = new SimpleRequestListener() {

		@Override
		public void onRequestStarted(RequestObj rObj) {
			ULog.d(TAG, "onRequestStarted");
			// Checked first so that overlapping requests do not call show on a dialog that is
			// already visible.
			if (!dialog.isShowing())
				dialog.show();
		}

		@Override
		public void onRequestFinished(RequestObj rObj) {
			ULog.d(TAG, "onRequestFinished");
			// Mic-queue types and VIP_List finish inside their own case and return; Watcher_List
			// and Watcher_Friends_List break out to the shared tail below.
			switch (mType) {
			case Micer_List:
				// The title counts one fewer than total, e.g. total 4 gives "3"; a total of 0 or
				// below shows "0" instead of a negative count.
				if (mUserList.total > 0)
					mListener.updateTitle((mUserList.total - 1) + "位在排麦");
				else
					mListener.updateTitle("0位在排麦");
				// A pull-down refresh replaces the content; a next-page load (isPullDown false)
				// appends to it.
				if (isPullDown)
					mUserAdapter.clearItem();
				mListener.updateNum(mUserList.total, mType);
				mUserAdapter.addItem(mUserList.mUserList);
				comRequestEnd();
				return;
			// These types append the page and report the count but leave the title as it is.
			case Multi_Micer_List:
			case Micer_Friends_List:
				if (isPullDown)
					mUserAdapter.clearItem();
				mListener.updateNum(mUserList.total, mType);
				mUserAdapter.addItem(mUserList.mUserList);
				comRequestEnd();
				return;
			// Continues to the shared tail, which sets the title and appends the page without
			// filtering.
			case Watcher_Friends_List:
				break;
			// Rebuilds the page so that the owner comes first, then admins, then users flagged
			// "vip", then online room VIPs, with the ordinary users after them and nobody listed
			// twice.
			case Watcher_List:
				if (isPullDown)
					mUserAdapter.clearItem();

				// The owner, admins, "vip"-flag users and room VIPs are stripped from every page;
				// they are put back at the top only while the adapter is empty.
				mUserList.mUserList = removeAdmin(mUserList.mUserList);
				mUserList.mUserList = removeVice(mUserList.mUserList,
						mUserList);
				// mVips is taken before removeWholeVips runs so that those users can be
				// re-inserted near the top afterwards.
				List<User> mVips = getWholeVips(mUserList.mUserList);
				mUserList.mUserList = removeWholeVips(mUserList.mUserList,
						mVips);
				mUserList.mUserList = removeVip(mUserList.mUserList,
						mUserList);
				// The head section is built only while the adapter is empty, that is on the first
				// load or after a pull-down clear; later pages append plain users. The owner that
				// initData put into the adapter is removed by the pull-down clear above, so the
				// first load also takes this branch.
				if (mRoom.owner != null
						&& mUserAdapter.getCount() == 0) {
					// The owner is flagged as admin and, when the response carries owner data,
					// refreshed with its level and auth fields.
					mRoom.owner.isAdmin = true;
					if (mUserList.mOwner != null) {
						mRoom.owner.mLevel = mUserList.mOwner.mLevel;
						mRoom.owner.mLevelName = mUserList.mOwner.mLevelName;
						mRoom.owner.mLevelImage = mUserList.mOwner.mLevelImage;
						mRoom.owner.auth_info = mUserList.mOwner.auth_info;
						mRoom.owner.authIcon = mUserList.mOwner.authIcon;
					}
					// The owner and admins are filtered out of the room VIP list as well, so that
					// they are not shown twice in the head section.
					mUserList.mVipUserList = removeAdmin(mUserList.mVipUserList);

					mUserList.mVipUserList = removeVice(
							mUserList.mVipUserList, mUserList);

					// Index 0 is reserved for the owner; the following insert offsets count from
					// 1.
					mUserList.mUserList.add(0, mRoom.owner);

					// Insertion offsets: admins start at index 1, "vip" users follow them, then
					// online room VIPs. With 2 admins and 3 vips, the vips land at 3 to 5 and the
					// room VIPs start at 2 + 1 + 3 = 6.
					int combinedirindex = 0;
					int combinevipindex = 0;
					// Only room VIPs whose onLine flag is set are shown.
					List<User> mTUserList = getOnLineUser(mUserList.mVipUserList);
					if (mUserList.mAdminUserList != null) {
						combinedirindex = mUserList.mAdminUserList.size();
						mUserList.mUserList.addAll(1, mUserList.mAdminUserList);
					}
					// Users flagged "vip" are removed from the room VIP list before insertion so
					// they appear once. Clearing mVips afterwards leaves the entries already
					// copied into mUserList in place.
					if (mVips != null) {
						mTUserList = removeWholeVips(mTUserList, mVips);
						combinevipindex = mVips.size();
						mUserList.mUserList.addAll(combinedirindex + 1, mVips);
						mVips.clear();
					}
					if (mTUserList != null) {
						mUserList.mUserList.addAll(combinedirindex + 1
								+ combinevipindex, mTUserList);
					}
				}
				break;
			// Shows the room VIP list from the response, not the regular page, under a fixed
			// title.
			case VIP_List:
				if (isPullDown)
					mUserAdapter.clearItem();
				String mLevelString = "观众列表";
				if (!TextUtils.isEmpty(mLevelString) && mListener != null) {
					mListener.updateTitle(mLevelString);
				}
				mUserAdapter.addItem(mUserList.mVipUserList);
				comRequestEnd();
				return;
			// Any other type, for example Micer_Friends_List, only closes the request.
			default:
				comRequestEnd();
				return;
			}
			if (isPullDown)
				mUserAdapter.clearItem();
			// The final title is a fixed watcher label when total is positive; otherwise the
			// string stays empty and the title is left unchanged.
			String mLevelString = "";
			if (mUserList.total > 0) {
				mLevelString = String.format("观众:%s人", mUserList.total);
				mLevelString = "观众列表";
			}
			if (!TextUtils.isEmpty(mLevelString) && mListener != null) {
				mListener.updateTitle(mLevelString);
			}
			mUserAdapter.addItem(mUserList.mUserList);
			comRequestEnd();
		}

		@Override
		public void onRequestFailed(RequestObj rObj) {
			comRequestEnd();
		};

		@Override
		public void onRequestCancel(RequestObj rObj) {
			comRequestEnd();
		};
	};

	/**
	 * Leaves mRoom null, so initData returns without loading anything and the list stays empty.
	 */
	public SimpleUserListFragment() {

	}

	/**
	 * The room, type and callbacks live only in fields, not in the arguments bundle, so they are
	 * lost if the system re-creates the fragment through the empty constructor.
	 */
	public SimpleUserListFragment(SocketRouter router, Room room,
			UserListType mType, TableUserListFragment.TitleUpdateListener mListener, boolean mShowHead) {
		this.mRouter = router;
		this.mRoom = room;
		this.mType = mType;
		this.mListener = mListener;
		this.mShowHead = mShowHead;
	}

	@Override
	public void onCreate(android.os.Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initRefreshReceiver();
	};

	/**
	 * Registers only for the two mic-queue types and only when no receiver is held; any exception
	 * from registration is swallowed.
	 */
	private void initRefreshReceiver() {
		if ((mType == UserListType.Micer_List || mType == UserListType.Multi_Micer_List)
				&& mReceiver == null) {
			mReceiver = new refreshDataReceiver();
			IntentFilter filter = new IntentFilter();
			filter.addAction(USER_LIST_REFRESH_ACTION);
			try {
				if (getActivity() != null)
					getActivity().registerReceiver(mReceiver, filter);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Runs from both onDestroyView and onDestroy; clearing mReceiver makes the second call do
	 * nothing, and onCreateView registers again if the view is rebuilt.
	 */
	private void unregisterReceiver() {
		try {
			if (mReceiver != null) {
				if (getActivity() != null)
					getActivity().unregisterReceiver(mReceiver);
				mReceiver = null;
			}
		} catch (Exception e) {
		}
	}

	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		ULog.d(TAG, "onCreateView");
		ViewGroup view = (ViewGroup) inflater.inflate(
				R.layout.frag_simple_list_v3, null);
		initView(view);
		initRefreshReceiver();
		delayIninData();
		return view;
	}

	/**
	 * The close button pops this fragment through onClick; the header is hidden when mShowHead is
	 * false.
	 */
	private void initHeadView(ViewGroup view) {
		mTitle = (TextView) view.findViewById(R.id.head_title);
		ImageView back = (ImageView) view.findViewById(R.id.head_back);
		back.setImageResource(R.drawable.bg_btn_close);
		back.setOnClickListener(this);
		if (mShowHead) {
			view.findViewById(R.id.head_layout).setVisibility(View.VISIBLE);
		} else {
			view.findViewById(R.id.head_layout).setVisibility(View.GONE);
		}
	}

	/**
	 * The bottom button starts hidden and is shown and labelled per type below; any other type
	 * keeps it hidden.
	 */
	private void initView(ViewGroup view) {
		initHeadView(view);

		dialog = new ProgressLoadingDialog(getActivity(), "loading...");
		mRefreshListView = (PullToRefreshListView) view
				.findViewById(R.id.public_items_listview);
		mRefreshListView.setMode(PullToRefreshBase.Mode.PULL_DOWN_TO_REFRESH);
		mRefreshListView.setOnRefreshListener(this);
		mListView = mRefreshListView.getRefreshableView();
		noResultView = view.findViewById(R.id.no_result_layout);
		mBottomButton = ((TextView) view
				.findViewById(R.id.bottom_text_button));
		mBottomButton.setOnClickListener(this);
		mBottomButton.setVisibility(View.GONE);
		switch (mType) {
		case Micer_List:
			mBottomButton.setText(R.string.room_getmic);
			// In the mic queue the get-mic button appears only in Show-class rooms.
			if (mRoom != null && mRoom.mClass == Room.RoomClass.Show) {
				mBottomButton.setVisibility(View.VISIBLE);
			}
			break;
		case Multi_Micer_List:
			mBottomButton.setVisibility(View.VISIBLE);
			mBottomButton.setText(R.string.room_multi_getmic);
			// Disabled when the current user is already on mic; this is read once, when the view
			// is created.
			if (SimpleLiveRoomActivity.isOnMic()) {
				mBottomButton.setClickable(false);
				mBottomButton.setEnabled(false);
			}
			break;
		case VIP_List:
			mBottomButton.setVisibility(View.VISIBLE);
			mBottomButton.setText(R.string.text_vip_pay_btn);
			break;
		default:
			break;
		}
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
	 * Setting isPullDown before refreshPage makes the listener clear the adapter when the response
	 * arrives. Before initData has created mUserList this does nothing.
	 */
	private void refreshData() {
		ULog.d(TAG, "refreshData");
		if (mUserList != null) {
			isPullDown = true;
			mUserList.refreshPage();
		}
		ULog.d(TAG, "refreshData end");
	}

	/**
	 * Shared by refreshData and the request listener; comRequestEnd resets it after every
	 * response, so the next page appends.
	 */
	boolean isPullDown = false;

	/**
	 * Stops the pull-to-refresh spinner, hides the loading dialog and updates the empty view after
	 * any request outcome.
	 */
	private void comRequestEnd() {
		ULog.d("JSGAPI", "comRequestEnd");
		isPullDown = false;
		mRefreshListView.onRefreshComplete();
		dialog.dismiss();
		isNoResult();
	}

	/**
	 * Shows the empty view while the adapter has no rows; only Micer_List sets its own tip text.
	 * Before initData creates the adapter the view is left as it is.
	 */
	private void isNoResult() {
		if (mUserAdapter != null && mUserAdapter.getCount() == 0) {
			noResultView.setVisibility(View.VISIBLE);
			switch (mType) {
			case Micer_List:
				((TextView) noResultView
						.findViewById(R.id.no_result_text_tip))
						.setText("现在没有人排麦哦，快去点歌吧");
				break;
			default:
				break;
			}
		} else {
			if (noResultView != null)
				noResultView.setVisibility(View.GONE);
		}
	}

	/**
	 * Posts initData 1000 ms later on the looper of the thread that runs onCreateView; initData
	 * checks getActivity again because the fragment may be detached by then.
	 */
	private void delayIninData() {
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				initData();
			}
		}, 1000);
	}

	/**
	 * Creates the adapter and request object for mType, wires them to the list and starts the
	 * first load. It needs an attached activity and a room, or it does nothing.
	 */
	private void initData() {
		ULog.d(TAG, "initData 00");
		if (getActivity() != null && mRoom != null) {
			// Set only for the watcher types, so the owner appears at the top before the first
			// response arrives.
			boolean isAddOwner = false;
			switch (mType) {
			case Micer_List:
				mUserAdapter = new PeopleAdapter(getActivity(), true, mRoom,
						true);
				mUserList = new RoomUserList(
						RoomUserList.UserListType.GetMics);
				mRefreshListView.setMode(PullToRefreshBase.Mode.PULL_DOWN_TO_REFRESH);
				break;
			case Multi_Micer_List:
				mUserAdapter = new PeopleAdapter(getActivity(), mRoom, true);
				mUserList = new RoomUserList(
						RoomUserList.UserListType.GetMultiReqMics);
				mRefreshListView.setMode(PullToRefreshBase.Mode.PULL_DOWN_TO_REFRESH);
				break;
			case Micer_Friends_List:
				break;
			case VIP_List:
				mUserAdapter = new PeopleAdapter(getActivity(), false, mRoom,
						false);
				mUserList = new RoomUserList(RoomUserList.UserListType.GetUsers);
				mRefreshListView.setMode(PullToRefreshBase.Mode.PULL_DOWN_TO_REFRESH);
				break;
			case Watcher_List:
				mUserAdapter = new PeopleAdapter(getActivity(), false, mRoom, false);
				isAddOwner = true;
				mUserList = new RoomUserList(RoomUserList.UserListType.GetUsers);
				// Watcher lists allow pull-up paging (BOTH); the other types only refresh by
				// pulling down.
				mRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
				break;
			case Watcher_Friends_List:
				mUserAdapter = new PeopleAdapter(getActivity(), false, mRoom, false);
				isAddOwner = true;
				mUserList = new RoomUserList(
						RoomUserList.UserListType.GetFirendsInRoom);
				mRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
				break;
			default:
				break;
			}
			// Micer_Friends_List creates no adapter here, so nothing is attached to the list for
			// it.
			if (mUserAdapter != null) {
				if (isAddOwner && mRoom.owner != null) {
					mRoom.owner.isAdmin = true;
					mUserAdapter.addItem(mRoom.owner, false);
				}
				mUserAdapter.setType(mType);
				mUserAdapter.setUserItemClick(this);
				// Row clicks go to the adapter, which gets this fragment as its UserItemClick
				// callback.
				mListView.setOnItemClickListener(mUserAdapter);
				mListView.setAdapter(mUserAdapter);
			}
			if (mUserList != null) {
				// The room id has to be set before refreshData, because refreshPage sends the
				// first request at once.
				mUserList.roomid = mRoom.rid;
				mUserList.setListener(mUserRequestListener);
			}
			refreshData();
		}
	}

	@Override
	public void onPullDownToRefresh() {
		refreshData();
	}

	/**
	 * Asks for the next page only when canDoNext allows it; otherwise the spinner is stopped at
	 * once.
	 */
	@Override
	public void onPullUpToRefresh() {
		if (mUserList != null && mUserList.canDoNext()) {
			mUserList.getNextPage();
		} else {
			mRefreshListView.onRefreshComplete();
		}
	}

	/**
	 * 0 sets media "V" and 1 sets "audio"; any other value sends the request with mMedia as
	 * MicMessage left it.
	 */
	private void sendMessage(int whichButton) {
		MicMessage mic = new MicMessage(MicMessage.MicType.ReqMic, mRoom);
		switch (whichButton) {
		case 0:// video
			mic.mMedia = "V";
			break;
		case 1:// audio
			mic.mMedia = "audio";
			break;
		}
		mRouter.sendMessage(mic.getSocketMessage(), false);
	}

	/**
	 * Sends a multi-mic request for the room; with no router nothing is sent.
	 */
	private void sendMultiReqMessage() {
		if (mRouter != null) {
			MicMessage mic = new MicMessage(MicMessage.MicType.MultiReqMic,
					mRoom);
			mRouter.sendMessage(mic.getSocketMessage(), false);
		}
	}

	/**
	 * Handles the get-mic button of the mic queue. Show rooms send a mic request directly, other
	 * rooms open the song studio, and a refusal shows a toast.
	 */
	private void reqMicClick() {
		// 点击点歌按钮时，会进行点歌级别验证
		if (mUserList == null) {
			return;
		}
		if (mUserList.isAllowMic) {
			// 去点歌
			if (mRoom != null && mRoom.mClass == Room.RoomClass.Show) {
				// In Show rooms the stored is_allow_video flag is reset to false, and the choice
				// of media goes straight into a mic request over the socket.
				PreferencesUtils.savePrefBooleanWriteable(getActivity(),
						"is_allow_video", false);
				ULog.d("allowVideo",
						"allowVideo="
								+ PreferencesUtils.loadPrefBooleanWriteable(
										getActivity(),
										"is_allow_video",
										false) + "; allow: " + mRoom.allowVideo);
				// allowVideo 0 sends an audio request. Otherwise video is offered only when
				// RoomUtil.isCanVideo(true) passes, and audio is sent when it does not.
				if (mRoom.allowVideo == 0) {
					// 不允许视频
					sendMessage(AUDIO_CONNECTMIC);
				} else {
					if (RoomUtil.isCanVideo(true)) {
						// This local dialog hides the loading-dialog field inside this block.
						final Dialog dialog = new Dialog(getActivity());
						dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
						dialog.getWindow().setBackgroundDrawableResource(
								R.color.transparent);
						View view = LayoutInflater.from(getActivity())
								.inflate(R.layout.layout_record_type, null);
						dialog.setContentView(view);
						dialog.getWindow().setLayout(
								ViewGroup.LayoutParams.MATCH_PARENT,
								ViewGroup.LayoutParams.MATCH_PARENT);
						dialog.setCanceledOnTouchOutside(true);
						if (dialog.isShowing()) {
							dialog.cancel();
						} else {
							// Every button cancels the dialog; only the two mic buttons also send
							// a request.
							View.OnClickListener mOnClickListener = new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									dialog.cancel();
									switch (v.getId()) {
									case R.id.btn_video_on_mic:
										sendMessage(VIDEO_CONNECTMIC);
										break;
									case R.id.btn_audio_on_mic:
										sendMessage(AUDIO_CONNECTMIC);
										break;
									}
								}
							};
							// The bottom record row is hidden and the two top buttons are
							// relabelled for live video or audio.
							view.findViewById(R.id.layout_record_bottom)
									.setVisibility(View.GONE);
							view.findViewById(R.id.btn_video_on_mic)
									.setOnClickListener(mOnClickListener);
							((TextView) view
									.findViewById(R.id.btn_video_on_mic))
									.setText(R.string.video_live);
							view.findViewById(R.id.btn_audio_on_mic)
									.setOnClickListener(mOnClickListener);
							((TextView) view
									.findViewById(R.id.btn_audio_on_mic))
									.setText(R.string.audio_live);
							view.findViewById(R.id.btn_video_record)
									.setOnClickListener(mOnClickListener);
							view.findViewById(R.id.btn_record_close)
									.setOnClickListener(mOnClickListener);
							view.findViewById(R.id.btn_audio_record)
									.setOnClickListener(mOnClickListener);
							view.findViewById(R.id.btn_video_record_hechang)
									.setOnClickListener(mOnClickListener);
							dialog.show();
						}
					} else {
						sendMessage(AUDIO_CONNECTMIC);
					}
				}
			} else {
				// In other rooms the stored flag is true only when allowVideo equals 1, and the
				// song studio opens with an empty title.
				ULog.d("allowVideo", "allowVideo=" + mRoom.allowVideo);
				PreferencesUtils.savePrefBooleanWriteable(getActivity(),
						"is_allow_video",
						mRoom.allowVideo == 1 ? true : false);
				ULog.d("allowVideo",
						"allowVideo="
								+ PreferencesUtils.loadPrefBooleanWriteable(
										getActivity(),
										"is_allow_video",
										false));
				SongStudioActivity.launch(getActivity(), "");
			}
		} else {
			// Shows the server's forbid reason when it has one, else a default string.
			if (TextUtils.isEmpty(mUserList.forbidreason)) {
				Toaster.showLongAtCenter(getActivity(),
						getString(R.string.notallowmic));
			} else {
				Toaster.showLongAtCenter(getActivity(), mUserList.forbidreason);
			}
		}

	}

	private void multiReqMic() {
		// 排麦
		sendMultiReqMessage();
	}

	/**
	 * Routes the close, VIP pay, bottom and header-right buttons; the bottom button's action
	 * depends on mType.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.head_back: // back
			KShareUtil.pop(this);
			break;
		case R.id.vip_pay_btn:
			VipBuyActivity.launch(getActivity(), mRoom);
			break;
		case R.id.bottom_text_button: // button
			switch (mType) {
			case Micer_List:
				reqMicClick();
				break;
			case Multi_Micer_List:
				multiReqMic();
				break;
			case Watcher_List:
				break;
			case Micer_Friends_List:
				break;
			case Watcher_Friends_List:
				break;
			case VIP_List:
				VipBuyActivity.launch(getActivity(), mRoom);
				break;
			default:
				break;
			}
			break;
		// Shares the permission check with reqMicClick, but in Show rooms it opens the studio only
		// for the current account while it is on mic.
		case R.id.head_right:
			// 点歌，有级别验证
			if (mUserList != null && mUserList.isAllowMic) {
				if (mRoom != null && mRoom.mClass == Room.RoomClass.Show) {
					SimpleLiveRoomActivity ac = null;
					if (getActivity() != null
							&& getActivity() instanceof SimpleLiveRoomActivity) {
						ac = (SimpleLiveRoomActivity) getActivity();
					}
					// The current account must be the non-anonymous user on mic, compared by uid
					// ignoring case; a host that is not SimpleLiveRoomActivity also gets the
					// toast.
					if (ac == null || SimpleLiveRoomActivity.mMicUser == null
							|| SimpleLiveRoomActivity.mMicUser.isAnonymous()
							|| !SimpleLiveRoomActivity.mMicUser.mUid
									.equalsIgnoreCase(Session
											.getCurrentAccount().uid)) {
						Toaster.showLongAtCenter(getActivity(),
								getString(R.string.toast_not_inmic));
						return;
					}
					SongStudioActivity.launch(getActivity(),
							getString(R.string.singing));
				} else {
					ULog.d("allowVideo", "allowVideo=" + mRoom.allowVideo);
					PreferencesUtils.savePrefBooleanWriteable(getActivity(),
							"is_allow_video",
							mRoom.allowVideo == 1 ? true : false);
					ULog.d("allowVideo",
							"allowVideo="
									+ PreferencesUtils.loadPrefBooleanWriteable(
											getActivity(),
											"is_allow_video",
											false));
					SongStudioActivity.launch(getActivity(), "");
				}
			} else {
				if (TextUtils.isEmpty(mUserList.forbidreason)) {
					Toaster.showLongAtCenter(getActivity(),
							getString(R.string.notallowmic));
				} else {
					Toaster.showLongAtCenter(getActivity(),
							mUserList.forbidreason);
				}

			}
			break;
		default:
			break;
		}
	}

	/**
	 * Removes the first entry whose uid equals the owner's, exactly as removeAdmin does, and
	 * returns the same list.
	 */
	private List<User> removeAdminViceVip(List<User> mUsers,
			RoomUserList mUserList) {
		if (mUsers == null || mRoom.owner == null
				|| TextUtils.isEmpty(mRoom.owner.mUid)) {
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
	 * Removes the first entry whose uid equals the room owner's (case-sensitive) and returns the
	 * same list. The break right after remove keeps the for-each loop from going on over a changed
	 * list. A null list or missing owner uid returns the input unchanged.
	 */
	private List<User> removeAdmin(List<User> mUsers) {
		if (mUsers == null || mRoom.owner == null
				|| TextUtils.isEmpty(mRoom.owner.mUid)) {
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
	 * Returns a new list holding only users with onLine set; empty input gives an empty list,
	 * never null.
	 */
	private List<User> getOnLineUser(List<User> mUsers) {
		List<User> mTUsers = new ArrayList<User>();
		if (mUsers == null || mUsers.size() <= 0) {
			return mTUsers;
		}
		for (User user : mUsers) {
			if (user.onLine) {
				mTUsers.add(user);
			}
		}
		return mTUsers;
	}

	/**
	 * For each admin, removes the first user with the same uid ignoring case, e.g. admins [a, B]
	 * and users [x, A, b] leave [x]. The inner break stops iterating right after each removal.
	 */
	private List<User> removeVice(List<User> mUsers, RoomUserList mUserList) {
		if (mUsers == null || mUserList == null
				|| mUserList.mAdminUserList == null
				|| mUserList.mAdminUserList.size() <= 0) {
			return mUsers;
		}

		for (int i = 0; i < mUserList.mAdminUserList.size(); i++) {
			for (User user : mUsers) {
				User admin = mUserList.mAdminUserList.get(i);
				if (admin != null && admin.mUid.equalsIgnoreCase(user.mUid)) {
					mUsers.remove(user);
					break;
				}
			}
		}
		return mUsers;
	}

	/**
	 * Collects users whose mVip equals "vip" ignoring case into a new list; a null input gives an
	 * empty list.
	 */
	private List<User> getWholeVips(List<User> mUsers) {
		List<User> mvips = new ArrayList<User>();

		if (mUsers == null)
			return mvips;
		for (User user : mUsers) {
			if ("vip".equalsIgnoreCase(user.mVip)) {
				mvips.add(user);
			}
		}
		return mvips;
	}

	/**
	 * Removes at most one entry per VIP, matched by uid ignoring case, using an index loop that
	 * stops at the first match.
	 */
	private List<User> removeWholeVips(List<User> mUsers, List<User> mvips) {
		if (mUsers == null || mvips == null)
			return mUsers;
		for (User user : mvips) {
			for (int i = 0; i < mUsers.size(); i++) {
				User tuser = mUsers.get(i);
				if (tuser != null && tuser.mUid.equalsIgnoreCase(user.mUid)) {
					mUsers.remove(i);
					break;
				}
			}
		}
		return mUsers;
	}

	/**
	 * Same matching as removeVice, but against the room VIP list of the response.
	 */
	private List<User> removeVip(List<User> mUsers, RoomUserList mUserList) {
		if (mUsers == null || mUserList == null
				|| mUserList.mVipUserList == null
				|| mUserList.mVipUserList.size() <= 0) {
			return mUsers;
		}

		for (int i = 0; i < mUserList.mVipUserList.size(); i++) {
			for (User user : mUsers) {
				User admin = mUserList.mVipUserList.get(i);
				if (admin != null && admin.mUid.equalsIgnoreCase(user.mUid)) {
					mUsers.remove(user);
					break;
				}
			}
		}
		return mUsers;
	}

	/**
	 * Handles the mic-queue menu. It holds the tapped user, the cancel action chosen when the menu
	 * was built and the id list parallel to the labels.
	 */
	private class AlertSelected implements MMAlert.OnAlertSelectId {
		private User user;
		private MicMessage.CannelMicAction action = MicMessage.CannelMicAction.No;
		private List<Integer> mItemIds = null;

		public AlertSelected(User user, MicMessage.CannelMicAction action,
				List<Integer> mItemIds) {
			this.user = user;
			this.action = action;
			this.mItemIds = mItemIds;
		}

		/**
		 * Maps a row index to its action id, e.g. a menu [priority, user info] turns 1 into
		 * ViewUserInfo. A negative index becomes 0, which is ViewUserInfo, and an index past the
		 * list passes through unchanged.
		 */
		private int changeToId(int whichButton) {
			if (whichButton < 0)
				whichButton = 0;
			else if (whichButton < mItemIds.size()) {
				whichButton = mItemIds.get(whichButton);
			}
			return whichButton;
		}

		@Override
		public void onClick(int whichButton) {
			whichButton = changeToId(whichButton);
			switch (whichButton) {
			case ViewUserInfo:
				showUserDialog(user);
				break;
			case AdjustMic:
				// 顶麦
				adjustMic();
				break;
			case DeleteMic:
				downloadMic();
				break;
			}
		}

		/**
		 * mUid is set only when the entry belongs to another user; the mic id identifies which
		 * queue entry to move.
		 */
		private void adjustMic() {
			MicMessage msg = new MicMessage(MicMessage.MicType.AdjustMic, mRoom);
			if (!user.mUid.equalsIgnoreCase(Session.getCurrentAccount().uid)) {
				msg.mUid = this.user.mUid;
			}
			msg.mMicId = user.mMicId;
			mRouter.sendMessage(msg.getSocketMessage(), false);
		}

		/**
		 * action records whether the entry is queued or on mic and whether someone else removes
		 * it, as chosen in showPopItemClickForMic.
		 */
		private void downloadMic() {
			MicMessage msg = new MicMessage(MicMessage.MicType.CancelMic, mRoom);
			if (!user.mUid.equalsIgnoreCase(Session.getCurrentAccount().uid)) {
				msg.mUid = this.user.mUid;
			}
			msg.mMicId = user.mMicId;
			if (action != null) {
				msg.mAction = action;
			}
			mRouter.sendMessage(msg.getSocketMessage(), false);
		}
	}

	/**
	 * Handles the watcher and VIP menu: view info, mute toggle, kick or vice-admin toggle.
	 */
	private class AlertSelectedForUser implements MMAlert.OnAlertSelectId {
		private User user;
		private List<Integer> mItemIds;

		public AlertSelectedForUser(User user, List<Integer> mItemIds) {
			this.user = user;
			this.mItemIds = mItemIds;
		}

		private int changeToId(int whichButton) {
			if (whichButton < 0)
				whichButton = 0;
			else if (whichButton < mItemIds.size()) {
				whichButton = mItemIds.get(whichButton);
			}
			return whichButton;
		}

		@Override
		public void onClick(int whichButton) {
			whichButton = changeToId(whichButton);
			switch (whichButton) {
			case ViewUserInfo:
				showUserDialog(user);
				break;
			case ShieldOrUnShield:
				// The mute flag is stored per uid under the "mk_" prefix; it is toggled by
				// removing the key or saving true.
				boolean isMask = PreferencesUtils.loadPrefBoolean(
						getActivity(), "mk_" + user.mUid, false);
				if (isMask) {
					PreferencesUtils.removePref(getActivity(), "mk_"
							+ user.mUid);
				} else {
					PreferencesUtils.savePrefBoolean(getActivity(), "mk_"
							+ user.mUid, true);
				}
				break;
			case KickUser:
				SimpleMessage msg2 = new SimpleMessage(
						SimpleMessage.SimpleType.Message_Kick, mRoom);
				if (!this.user.mUid.equalsIgnoreCase(Session
						.getCurrentAccount().uid))
					msg2.mUid = this.user.mUid;
				// 86400 is the number of seconds in 24 hours, matching the menu label.
				msg2.mKicktime = 86400L;
				mRouter.sendMessage(msg2.getSocketMessage(), false);
				break;
			case AddOrDelVice:
				// The user counts as vice when the room lists them or the last relation response
				// flagged vice admin; true leads to removal.
				boolean isVice = SimpleLiveRoomActivity.isViceUser(user.mUid);
				if (mViceAdminRelation != null) {
					isVice = isVice || mViceAdminRelation.isViceAdmin;
				}
				addOrDelVice(isVice, user);
				break;
			}
		}
	};

	/**
	 * Handles the multi-mic request menu: view info, delete the request, or invite to a video or
	 * audio connection.
	 */
	private class AlertSelectedForMultiMicUser implements MMAlert.OnAlertSelectId {
		private User user;
		private List<Integer> mItemIds;

		public AlertSelectedForMultiMicUser(User user, List<Integer> mItemIds) {
			this.user = user;
			this.mItemIds = mItemIds;
		}

		private void deleteMultiMic() {
			ULog.d("SocketRouter", "deleteMultiMic user: " + user.mUid
					+ "; micid: " + user.mMicId);
			SimpleUserListFragment.this.sendMultiDelMessage(user.mMicId,
					user.mUid);
		}

		private int changeToId(int whichButton) {
			if (whichButton < 0)
				whichButton = 0;
			else if (whichButton < mItemIds.size()) {
				whichButton = mItemIds.get(whichButton);
			}
			return whichButton;
		}

		@Override
		public void onClick(int whichButton) {
			whichButton = changeToId(whichButton);
			switch (whichButton) {
			case ViewUserInfo:
				showUserDialog(user);
				break;
			case DelMultiReq:
				deleteMultiMic();
				break;
			case VideoConnect:
				doConnectMic(VIDEO_CONNECTMIC, user);
				break;
			case AudioConnect:
				doConnectMic(AUDIO_CONNECTMIC, user);
				break;
			}
		}
	};

	/**
	 * Creates one UserRelationship on first use, with a listener that toasts success or the error
	 * text, and reuses it afterwards. isdel true removes vice admin rights and false grants them;
	 * without a room nothing is sent.
	 */
	private void addOrDelVice(boolean isdel, User user) {
		if (mViceAdminRelation == null) {
			mViceAdminRelation = new UserRelationship();
			mViceAdminRelation.setListener(new SimpleRequestListener() {
				@Override
				public void onRequestFinished(
						com.garretra.kshare.requestobjs.RequestObj arg0) {
					super.onRequestFinished(arg0);
					switch (arg0.getAPIKey()) {
					case APIKey_Add_Vice_Admin:
						Toaster.showLongAtCenter(getActivity(), "操作成功");
						break;
					case APIKey_Del_Vice_Admin:
						Toaster.showLongAtCenter(getActivity(), "操作成功");
					default:
						break;
					}
				};

				@Override
				public void onRequestFailed(
						com.garretra.kshare.requestobjs.RequestObj arg0) {
					super.onRequestFailed(arg0);
					Toaster.showLongAtCenter(
							getActivity(),
							ContextError.getErrorString(arg0.getErrno(),
									arg0.getErrObj()));
				}
			});
		}
		if (mRoom != null) {
			if (isdel) {
				mViceAdminRelation.delAdmin(user.mUid, mRoom.rid);
			} else {
				mViceAdminRelation.addAdmin(user.mUid, mRoom.rid);
			}
		}
	}

	/**
	 * Sends a multi-mic delete for the given mic id and uid; with no router nothing is sent.
	 */
	private void sendMultiDelMessage(String pmicid, String uid) {
		if (mRouter != null) {
			MicMessage mic = new MicMessage(MicMessage.MicType.MultiDelMic,
					mRoom);
			mic.mMicId = pmicid;
			mic.mUid = uid;
			mRouter.sendMessage(mic.getSocketMessage(), false);
		}
	}

	private UserRelationship mViceAdminRelation = null;

	/**
	 * For the own entry only delete is offered. For others there is view info, plus video, audio
	 * and delete when canDoConnectMic passes, or delete alone for admins and VIPs.
	 */
	private void showPopItemClickForMultiMicUser(User user) {
		if (user == null || user.mUid == null) {
			return;
		}
		ArrayList<String> itemList = new ArrayList<String>();
		ArrayList<Integer> itemIds = new ArrayList<Integer>();
		if (user.mUid.equalsIgnoreCase(Session.getCurrentAccount().uid)) {
			itemList.add("删除请求");
			itemIds.add(DelMultiReq);
		} else {
			itemList.add("用户资料");
			itemIds.add(ViewUserInfo);
			if (SimpleLiveRoomActivity.canDoConnectMic()) {
				itemList.add("视频连麦");
				itemIds.add(VideoConnect);
				itemList.add("音频连麦");
				itemIds.add(AudioConnect);
				itemList.add("删除请求");
				itemIds.add(DelMultiReq);
			} else if (SimpleLiveRoomActivity.isAdminUser(Session
					.getCurrentAccount().uid, false)
					|| SimpleLiveRoomActivity.isVipUser(Session
							.getCurrentAccount().uid)) {
				itemList.add("删除请求");
				itemIds.add(DelMultiReq);
			}
		}
		// toArray fills the pre-sized array, so the labels keep the same order as itemIds.
		String[] items = new String[itemList.size()];
		items = itemList.toArray(items);
		String[] array = (String[]) items;
		MMAlert.showAlertListView(getActivity(),
				getResources().getString(R.string.please_select), array, null,
				true, new AlertSelectedForMultiMicUser(user, itemIds));
	}

	/**
	 * No menu is shown for null uids or for the current account. Kick is offered to one-argument
	 * admins, to two-argument admins against non-admins, and to VIPs against users who are neither
	 * admin nor VIP; everyone else gets the mute toggle. The vice toggle appears only for
	 * one-argument admins.
	 */
	private void showPopItemClickForUser(User user) {
		if (user == null || user.mUid == null) {
			return;
		}
		if (user.mUid != null && user.mUid.equals(Session.getCurrentAccount().uid)) {
			return;
		}
		ArrayList<String> itemList = new ArrayList<String>();
		ArrayList<Integer> itemIds = new ArrayList<Integer>();
		itemList.add("查看用户资料");
		itemIds.add(ViewUserInfo);

		boolean isMask = PreferencesUtils.loadPrefBoolean(getActivity(), "mk_"
				+ user.mUid, false);
		if (SimpleLiveRoomActivity.isAdminUser(Session.getCurrentAccount().uid)
				|| (SimpleLiveRoomActivity.isAdminUser(Session
						.getCurrentAccount().uid, false) && !SimpleLiveRoomActivity
						.isAdminUser(user.mUid, false))
				|| (SimpleLiveRoomActivity.isVipUser(Session
						.getCurrentAccount().uid)
						&& !SimpleLiveRoomActivity.isAdminUser(user.mUid,
								false) && !SimpleLiveRoomActivity
							.isVipUser(user.mUid))) {
			itemList.add("踢出房间24小时");
			itemIds.add(KickUser);
		} else {
			if (isMask) {
				itemList.add("解除屏蔽");
			} else {
				itemList.add("屏蔽他的发言");
			}
			itemIds.add(ShieldOrUnShield);
		}

		if (SimpleLiveRoomActivity.isAdminUser(Session.getCurrentAccount().uid)) {
			if (SimpleLiveRoomActivity.isViceUser(user.mUid)) {
				itemList.add(getString(R.string.del_vice));
			} else {
				itemList.add(getString(R.string.add_vice));
			}
			itemIds.add(AddOrDelVice);
		}
		String[] items = new String[itemList.size()];
		items = itemList.toArray(items);
		String[] array = (String[]) items;
		MMAlert.showAlertListView(getActivity(), getResources().getString(R.string.please_select),
				array, null, true, new AlertSelectedForUser(user, itemIds));
	}

	/**
	 * pos 0 is treated as the entry on mic, as are multi-mic entries. Admins and VIPs get priority
	 * on any other row. The current user gets cancel (OnList when queued, OnLine otherwise), while
	 * admins and VIPs get the ByAdmin variants on others; e.g. a VIP tapping another user at pos 2
	 * sees priority, info and cancel with OnListByAdmin.
	 */
	private void showPopItemClickForMic(User user, int pos) {
		if (user == null)
			return;
		MicMessage.CannelMicAction action = MicMessage.CannelMicAction.No;
		ArrayList<String> itemList = new ArrayList<String>();
		ArrayList<Integer> itemIds = new ArrayList<Integer>();
		if ((SimpleLiveRoomActivity.isAdminUser(Session.getCurrentAccount().uid, false) || SimpleLiveRoomActivity
				.isVipUser(Session.getCurrentAccount().uid)) && pos != 0) {
			itemList.add("优先");
			itemIds.add(AdjustMic);
		}
		if (user.mUid.equalsIgnoreCase(Session.getCurrentAccount().uid)) {
			if (pos != 0 && !user.mIsMultiMic) {
				if (mRoom != null && mRoom.mClass == Room.RoomClass.Show) {
					itemList.add("取消排麦");
				} else {
					itemList.add("删除点歌");
				}
				itemIds.add(DeleteMic);
				action = MicMessage.CannelMicAction.OnList;
			} else {
				if (mRoom != null && mRoom.mClass == Room.RoomClass.Show) {
					itemList.add("下麦");
				} else {
					itemList.add("切歌");
				}
				itemIds.add(DeleteMic);
				action = MicMessage.CannelMicAction.OnLine;
			}
		} else {
			itemList.add("查看用户资料");
			itemIds.add(ViewUserInfo);
			if (SimpleLiveRoomActivity.isAdminUser(Session.getCurrentAccount().uid, false)
					|| SimpleLiveRoomActivity.isVipUser(Session.getCurrentAccount().uid)) {
				if (pos != 0 && !user.mIsMultiMic) {
					if (mRoom != null && mRoom.mClass == Room.RoomClass.Show) {
						itemList.add("取消排麦");
					} else {
						itemList.add("删除点歌");
					}
					itemIds.add(DeleteMic);
					action = MicMessage.CannelMicAction.OnListByAdmin;
				} else {
					if (mRoom != null && mRoom.mClass == Room.RoomClass.Show) {
						itemList.add("下麦");
					} else {
						itemList.add("切歌");
					}
					itemIds.add(DeleteMic);
					action = MicMessage.CannelMicAction.OnLineByAdmin;
				}
			} else if (SimpleLiveRoomActivity.canDoConnectMic()) {
				if (user.mIsMultiMic) {
					if (mRoom != null && mRoom.mClass == Room.RoomClass.Show) {
						itemList.add("下麦");
					} else {
						itemList.add("切歌");
					}
					itemIds.add(DeleteMic);
					action = MicMessage.CannelMicAction.OnListByAdmin;
				}
			}
		}
		String[] items = new String[itemList.size()];
		items = itemList.toArray(items);
		String[] array = (String[]) items;
		MMAlert.showAlertListView(getActivity(), getResources().getString(R.string.please_select),
				array, null, true, new AlertSelected(user, action, itemIds));
	}

	/**
	 * The adapter offset is subtracted before the lookup, and the adjusted position is passed on
	 * so that 0 means the first data row.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		User user = (User) mUserAdapter.getItem(position
				- mUserAdapter.getOffset());
		switch (mType) {
		case Micer_List:
		case Micer_Friends_List:
			showPopItemClickForMic(user, position - mUserAdapter.getOffset());
			break;
		case Multi_Micer_List:
			showPopItemClickForMultiMicUser(user);
			break;
		case VIP_List:
		case Watcher_List:
		case Watcher_Friends_List:
			showPopItemClickForUser(user);
			break;
		default:
			break;
		}
	}

	/**
	 * Reloads the first page on a refresh broadcast for the two mic-queue types; the other types
	 * ignore it.
	 */
	public class refreshDataReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null)
				ULog.d(TAG, "key: " + intent.getStringExtra("message_key"));
			switch (mType) {
			case Micer_List:
			case Multi_Micer_List:
				refreshData();
				break;
			case Watcher_List:
				break;
			case Micer_Friends_List:
				break;
			case Watcher_Friends_List:
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Every listed type opens the user dialog for the tapped icon.
	 */
	@Override
	public void onUserIconClick(User user, int position) {
		switch (mType) {
		case Micer_List:
		case Multi_Micer_List:
		case Micer_Friends_List:
			showUserDialog(user);
			break;
		case VIP_List:
		case Watcher_List:
		case Watcher_Friends_List:
			showUserDialog(user);
			break;
		default:
			break;
		}
	}

	/**
	 * No dialog is shown for a null user or for the current account.
	 */
	private void showUserDialog(User user) {
		if (user == null) {
			return;
		}
		if (user.mUid != null && user.mUid.equals(Session.getCurrentAccount().uid)) {
			return;
		}
		LiveDialogUtil.showDialog(getActivity(), user, mRoom);
	}

	/**
	 * Unlike onItemClick, the position from the adapter is used as given.
	 */
	@Override
	public void onUserProcessClick(User user, int position) {
		switch (mType) {
		case Micer_List:
		case Micer_Friends_List:
			showPopItemClickForMic(user, position);
			break;
		case Multi_Micer_List:
			showPopItemClickForMultiMicUser(user);
			break;
		case VIP_List:
		case Watcher_List:
		case Watcher_Friends_List:
			showPopItemClickForUser(user);
			break;
		default:
			break;
		}
	}

	/**
	 * Skips null uids and the current account. Anonymous accounts get a login prompt; otherwise
	 * the host SimpleLiveRoomActivity opens a message to the user.
	 */
	@Override
	public void onSendMessageClick(User user, int position) {
		if (user == null || user.mUid == null) {
			return;
		}
		if (user.mUid != null && user.mUid.equals(Session.getCurrentAccount().uid)) {
			return;
		}
		Activity ac = getActivity();
		if (Session.getCurrentAccount().isAnonymous()) {
			KShareUtil.tipLoginDialog(getActivity());
		} else if (ac != null && ac instanceof SimpleLiveRoomActivity) {
			((SimpleLiveRoomActivity) ac).sendMessage(user, true);
		}
	}

	/**
	 * Sends a multi-mic invite with media "V" or "audio" through the host activity's socket; under
	 * any other host activity nothing is sent.
	 */
	private void doConnectMic(int whichButton, User user) {
		if (getActivity() instanceof SimpleLiveRoomActivity) {
			SimpleLiveRoomActivity ac = (SimpleLiveRoomActivity) getActivity();
			MicMessage mic = new MicMessage(MicMessage.MicType.MultiInviteMic, mRoom);
			mic.mUid = user.mUid;
			switch (whichButton) {
			case VIDEO_CONNECTMIC:
				mic.mMedia = "V";
				break;
			case AUDIO_CONNECTMIC:
				mic.mMedia = "audio";
				break;
			}
			ac.sendSocketMessage(mic);
		}
	}

	/**
	 * Reuses the record-type layout with the top buttons relabelled for connecting; video or audio
	 * sends an invite, and any other button only closes the dialog.
	 */
	public void showConnectMicPopup(final User user) {
		final Dialog dialog = new Dialog(getActivity());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawableResource(R.color.transparent);
		View view = LayoutInflater.from(getActivity()).inflate(
				R.layout.layout_record_type, null);
		dialog.setContentView(view);
		dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		dialog.setCanceledOnTouchOutside(true);
		if (dialog.isShowing()) {
			dialog.cancel();
		} else {
			View.OnClickListener mOnClickListener = new View.OnClickListener() {
				private Song cloneSong;

				@Override
				public void onClick(View v) {
					dialog.cancel();
					switch (v.getId()) {
					case R.id.btn_video_on_mic:
						doConnectMic(VIDEO_CONNECTMIC, user);
						break;
					case R.id.btn_audio_on_mic:
						doConnectMic(AUDIO_CONNECTMIC, user);
						break;
					}
				}
			};
			view.findViewById(R.id.layout_record_bottom).setVisibility(
					View.GONE);
			view.findViewById(R.id.btn_video_on_mic).setOnClickListener(
					mOnClickListener);
			((TextView) view.findViewById(R.id.btn_video_on_mic))
					.setText(R.string.video_connectmic);
			view.findViewById(R.id.btn_audio_on_mic).setOnClickListener(
					mOnClickListener);
			((TextView) view.findViewById(R.id.btn_audio_on_mic))
					.setText(R.string.audio_connectmic);
			view.findViewById(R.id.btn_video_record).setOnClickListener(
					mOnClickListener);
			view.findViewById(R.id.btn_record_close).setOnClickListener(
					mOnClickListener);
			view.findViewById(R.id.btn_audio_record).setOnClickListener(
					mOnClickListener);
			view.findViewById(R.id.btn_video_record_hechang)
					.setOnClickListener(mOnClickListener);
			dialog.show();
		}
	}

	/**
	 * Only the multi-mic queue offers a connect action; other types ignore the tap.
	 */
	@Override
	public void onConnectMicClick(User user, int position) {
		switch (mType) {
		case Multi_Micer_List:
			showConnectMicPopup(user);
			break;
		default:
			break;
		}
	}

}
