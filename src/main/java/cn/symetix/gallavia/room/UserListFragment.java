/*
 * Shows a live room's mic queue or its audience list, picked by UserListType, and turns taps on
 * its rows into room actions. onCreateView inflates the layout and binds the header and
 * pull-to-refresh list; initData then builds a PeopleAdapter and a RoomUserList request, and
 * mUserRequestListener fills the adapter page by page. Row taps and adapter callbacks open option
 * menus, whose AlertSelected and AlertSelectedForUser handlers send MicMessage or SimpleMessage
 * through the shared SocketRouter. The isPullDown flag links refreshData to the listener, so a
 * refresh replaces rows while later pages append. A USER_LIST_REFRESH_ACTION broadcast reloads the
 * mic queue.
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.symetix.gallavia.room.getmic.SongStudioActivity;
import cn.symetix.gallavia.room.message.MicMessage;
import cn.symetix.gallavia.room.message.SimpleMessage;
import cn.symetix.gallavia.room.message.User;
import cn.symetix.gallavia.room.test.SimpleLiveRoomActivity;
import cn.symetix.gallavia.ui.UIUtils;
import cn.symetix.gallavia.utils.RoomUtil;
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
 * The lint suppression covers the three-argument constructor. A fragment rebuilt through the empty
 * constructor has a null router and room, so initData returns at once and the list stays empty.
 */
@SuppressLint("ValidFragment")
public class UserListFragment extends BaseFragment implements View.OnClickListener, PullToRefreshBase.OnRefreshListener2, AdapterView.OnItemClickListener, UserItemClick {
	public static final String TAG = "UserListFragment";
	/**
	 * Broadcasts with this action reach refreshDataReceiver, which reloads only the Micer_List
	 * variant.
	 */
	public static final String USER_LIST_REFRESH_ACTION = "cn.symetix.gallavia.userlist.refresh";
	private SocketRouter mRouter = null;
	private Room mRoom = null;
	private PeopleAdapter mUserAdapter = null;
	/**
	 * Picks the header title, the adapter flags, the server list type, the pull mode and which
	 * option menu a tap opens; it defaults to the mic queue.
	 */
	public UserListType mType = UserListType.Micer_List;

	private PullToRefreshListView mRefreshListView = null;
	private ListView mListView = null;
	private ProgressLoadingDialog dialog;
	private View mGetMicView;

	/**
	 * Created at most once while the field is non-null; unregisterReceiver clears it so a rebuilt
	 * view can register a fresh one.
	 */
	private refreshDataReceiver mReceiver = null;
	
	private TextView mTitle;
	private ImageView mHeadBack;
	private Button headRight;
	private View headTitleView;
	private View noResultView;

	public enum UserListType {
		Watcher_List, Micer_List
	};

	public UserListFragment() {

	}

	/**
	 * The router is used for every socket message sent from the menus, and the room supplies the
	 * rid and class that most branches check.
	 */
	public UserListFragment(SocketRouter router, Room room, UserListType type) {
		mRouter = router;
		mRoom = room;
		mType = type;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		initRefreshReceiver();
		ULog.d(TAG, "OnCreate");
	}
	
    /**
     * Runs from both onCreate and onCreateView; the null check stops a second registration of the
     * same receiver. Any exception from registerReceiver is swallowed.
     */
    private void initRefreshReceiver()
    {
        if(mReceiver == null)
        {
            mReceiver = new refreshDataReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction(USER_LIST_REFRESH_ACTION);
            try {
                if(getActivity() != null ) {
                    getActivity().registerReceiver(mReceiver, filter);
                }
            } catch (Exception e) {

            }
        }
    }

    /**
     * Called from both onDestroyView and onDestroy; nulling the field makes the second call a
     * no-op, and exceptions from unregistering are swallowed.
     */
    private void unregisterReceiver()
    {
        try {
            if(mReceiver != null ) {
                if(getActivity() != null) {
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
		
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.frag_simplebanzou_list_v3, null);
        initView(view);
        initRefreshReceiver();
		delayIninData();
		return view;
	}
	
	private void initView(ViewGroup view)
	{

        
        // Shown by onRequestStarted and dismissed in comRequestEnd, so one dialog covers every
        // page request.
        dialog = new ProgressLoadingDialog(getActivity(), "loading...");
        
        mTitle = (TextView) view.findViewById(R.id.head_title);
        mTitle.setOnClickListener(this);
        switch (mType) {
        case Micer_List:
            mTitle.setText(R.string.room_mics_title);
            break;
        case Watcher_List:
            mTitle.setText(R.string.room_users_title);
            break;
        default:
            break;
        }
        mHeadBack = (ImageView)view.findViewById(R.id.head_back);
        mHeadBack.setImageResource(R.drawable.bg_btn_close);
        mHeadBack.setOnClickListener(this);
        // For the mic queue the title set above is replaced and the right-hand button is shown;
        // its click is handled by the head_right case in onClick.
        switch (mType) {
        case Micer_List:
            ((TextView)view.findViewById(R.id.head_title)).setText(R.string.room_getmic_list);
            headRight = (Button) view.findViewById(R.id.head_right);
            headRight.setVisibility(View.VISIBLE);
            if(mRoom != null && mRoom.mClass == Room.RoomClass.Show)
                headRight.setText("  " + getString(R.string.room_getmic) + "  ");
            else 
                headRight.setText("  " + getString(R.string.begin_down) + "  ");
        
            headRight.setText("  " + getString(R.string.begin_down) + "  ");
            headRight.setOnClickListener(this);
            break;
        default:
            break;
        }
        
        headTitleView = view.findViewById(R.id.head_title_linearLayout);
        headTitleView.setOnClickListener(this);
	    
        // Starts as pull-down only; initData switches the audience list to BOTH so that pull-up
        // can fetch further pages.
        mRefreshListView = (PullToRefreshListView) view.findViewById(R.id.public_items_listview);
        mRefreshListView.setMode(PullToRefreshBase.Mode.PULL_DOWN_TO_REFRESH);
        mRefreshListView.setOnRefreshListener(this);
        mListView = mRefreshListView.getRefreshableView();
        
        mGetMicView = view.findViewById(R.id.room_mic_req_layout);
        // Only Show rooms get the request-mic panel, whose req_mic button is handled in onClick;
        // other room classes hide it.
        if(mRoom != null && mRoom.mClass == Room.RoomClass.Show) {
            mGetMicView.findViewById(R.id.req_mic).setOnClickListener(this);
            mGetMicView.setVisibility(View.VISIBLE);
            UIUtils.addEmptyFooterView(getActivity(), mListView);
        } else {
            mGetMicView.setVisibility(View.GONE);
        }
        noResultView = view.findViewById(R.id.no_result_layout);
	    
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
	 * Setting isPullDown makes onRequestFinished clear the adapter before adding the first page.
	 * Before initData has created mUserList this does nothing.
	 */
	private void refreshData() {
		ULog.d(TAG, "refreshData");
		if (mUserList != null) {
		    isPullDown = true;
			mUserList.refreshPage();
		}
	}
	
	/**
	 * Shared ending for finish, failure and cancel. Resetting isPullDown makes later pages append,
	 * and the list spinner and the dialog are both stopped.
	 */
	private void comRequestEnd() {
	    isPullDown = false;
	    mRefreshListView.onRefreshComplete();
	    dialog.dismiss();
	    isNoResult();
	}
	
	/**
	 * Shows the empty-state view only when an adapter exists and holds zero rows; the mic queue
	 * also gets its own tip text. With no adapter yet the view is hidden.
	 */
	private void isNoResult() {
	    if(mUserAdapter != null && mUserAdapter.getCount() == 0) {
	        noResultView.setVisibility(View.VISIBLE);
	        switch (mType) {
            case Micer_List:
                ((TextView)noResultView.findViewById(R.id.no_result_text_tip)).setText("现在没有人排麦哦，快去点歌吧");
                break;
            default:
                break;
            }
	    } else if(noResultView != null) {
	        noResultView.setVisibility(View.GONE);
	    }
	}
	
	/**
	 * initData runs 400 ms after the view is created rather than inside onCreateView; the list
	 * widgets it uses are already bound by initView. A fragment that has left its screen by then
	 * loads nothing.
	 */
	private void delayIninData()
	{
	    // The Handler binds to the looper of the thread running onCreateView, so initData later
	    // runs on that same UI thread.
	    new Handler().postDelayed(new Runnable() {
            
            @Override
            public void run() {
                initData();
            }
        }, 400);
	}

	/**
	 * Needs both a room and an attached activity. The mic queue hides the accompaniment flag in
	 * Show rooms and asks for GetMics. The audience list shows the owner, marked admin, before any
	 * response arrives, asks for GetUsers and allows pull-up paging. Both end by starting the
	 * first page.
	 */
	private void initData() {
	    ULog.d(TAG, "initData 00");
	    if (mRoom == null || getActivity() == null) {
	        return;
	    }
		switch (mType) {
		case Micer_List:
		    boolean showBanzou = true;
		    if(mRoom != null && mRoom.mClass == Room.RoomClass.Show) {
		        showBanzou = false;
		    }
			mUserAdapter = new PeopleAdapter(getActivity(), true, mRoom, showBanzou);
			mUserAdapter.setUserItemClick(this);
			mListView.setOnItemClickListener(mUserAdapter);
			mListView.setAdapter(mUserAdapter);
			
			mUserList = new RoomUserList(RoomUserList.UserListType.GetMics);
			mUserList.roomid = mRoom.rid;
			mUserList.setListener(mUserRequestListener);
			mRefreshListView.setMode(PullToRefreshBase.Mode.PULL_DOWN_TO_REFRESH);
			break;
		case Watcher_List:
		    mUserAdapter = new PeopleAdapter(getActivity(), false, mRoom, false);
			if(mRoom.owner != null) {
			    mRoom.owner.isAdmin = true;
	            mUserAdapter.addItem(mRoom.owner, false);
			}
			mUserAdapter.setUserItemClick(this);
            mListView.setOnItemClickListener(mUserAdapter);
			mListView.setAdapter(mUserAdapter);
			mUserList = new RoomUserList(RoomUserList.UserListType.GetUsers);
			mUserList.roomid = mRoom.rid;
			mUserList.setListener(mUserRequestListener);
			mRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
			break;
		default:
			break;
		}
		refreshData();
	}

	private SimpleRequestListener mUserRequestListener = new SimpleRequestListener() {
		@Override
		public void onRequestStarted(RequestObj rObj) {
            // Paging requests reuse the same dialog, so it is shown only if it is not already
            // visible.
            if(!dialog.isShowing()) {
                dialog.show();
            }
		}

		@Override
		public void onRequestFinished(RequestObj rObj) {
			switch (mType) {
			case Micer_List:
			    // After refreshData the old rows are cleared; for a pull-up page isPullDown is
			    // false and the rows are appended.
			    if(isPullDown) {
			        mUserAdapter.clearItem();
			    }
			    // The count shown is one less than the server total: a total of 5 gives "4位在排麦",
			    // and a total of 0 or less shows 0.
			    if(mUserList.total > 0) {
			        mTitle.setText((mUserList.total-1)+"位在排麦");
			    } else {
			        mTitle.setText("0位在排麦");
			    }
			    mUserAdapter.addItem(mUserList.mUserList);
				break;
			case Watcher_List:
			    if(isPullDown) {
                    mUserAdapter.clearItem();
                }
			    String title = "";
			    if(mUserList.total > 0) {
                    title = "观众列表";
                }
				// The owner and the admins are removed from the page. On the first fill, when the
				// adapter is empty, the owner is put back at index 0 with level fields copied from
				// the response, and the admin list is inserted from index 1. Example: page [A,
				// owner, B] with admins [B] becomes [owner, B, A].
				mUserList.mUserList = removeAdmin(mUserList.mUserList);
				mUserList.mUserList = removeVice(mUserList.mUserList, mUserList);
				if (mRoom.owner != null && mUserAdapter.getCount() == 0) {
				    mRoom.owner.isAdmin = true;
				    if(mUserList.mOwner != null) {
				        mRoom.owner.mLevel = mUserList.mOwner.mLevel;
				        mRoom.owner.mLevelName = mUserList.mOwner.mLevelName;
				        mRoom.owner.mLevelImage = mUserList.mOwner.mLevelImage;
				    }
					mUserList.mUserList.add(0, mRoom.owner);
					if(mUserList.mAdminUserList != null) {
					    mUserList.mUserList.addAll(1, mUserList.mAdminUserList);
					}
					
				}
				if(!TextUtils.isEmpty(title)) {
				    mTitle.setText(title);
				}
			    mUserAdapter.addItem(mUserList.mUserList);
				break;
			default:
				break;
			}
			comRequestEnd();
		}

		// A failed or cancelled request only ends the loading state; rows already shown are kept.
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
	 * Null until initData runs; onPullUpToRefresh and onClick dereference it, so they assume the
	 * delayed load has already happened.
	 */
	private RoomUserList mUserList = null;
	/**
	 * True from refreshData until comRequestEnd, and read only by onRequestFinished to decide
	 * between replacing and appending rows.
	 */
	boolean isPullDown = false;

	@Override
	public void onPullDownToRefresh() {
		refreshData();
	}

	/**
	 * When no further page is available, the spinner is stopped right away; otherwise it stays
	 * until the next page's comRequestEnd.
	 */
	@Override
	public void onPullUpToRefresh() {
		if (mUserList.canDoNext()) {
			mUserList.getNextPage();
		} else {
			mRefreshListView.onRefreshComplete();
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.head_back:
			KShareUtil.pop(UserListFragment.this);
			break;
		case R.id.head_right:
			// Both mic buttons are gated by isAllowMic from the last list response. When denied,
			// the server's forbidreason is shown if present, otherwise a generic string.
			if (mUserList.isAllowMic) {
				// In Show rooms the studio opens only inside SimpleLiveRoomActivity, and only for
				// a non-anonymous mic holder whose uid matches the current account, compared
				// without case.
				if (mRoom != null && mRoom.mClass == Room.RoomClass.Show) {
					SimpleLiveRoomActivity mRoomActivity = null;
					if(getActivity() != null && getActivity() instanceof SimpleLiveRoomActivity) mRoomActivity = (SimpleLiveRoomActivity)getActivity();
					if (mRoomActivity != null && SimpleLiveRoomActivity.mMicUser != null && !SimpleLiveRoomActivity.mMicUser.isAnonymous() && SimpleLiveRoomActivity.mMicUser.mUid.equalsIgnoreCase(Session.getCurrentAccount().uid)) {
						SongStudioActivity.launch(getActivity(), getString(R.string.singing));
					} else {
						Toaster.showLongAtCenter(getActivity(), getString(R.string.toast_not_inmic));
					}
				} else {
					ULog.d("allowVideo", "allowVideo="+mRoom.allowVideo);
					//视频
                    PreferencesUtils.savePrefBooleanWriteable(getActivity(), "is_allow_video", mRoom.allowVideo==1?true:false);
                    ULog.d("allowVideo", "allowVideo="+PreferencesUtils.loadPrefBooleanWriteable(getActivity(), "is_allow_video", false));
					SongStudioActivity.launch(getActivity(), "");
				}
			} else {
				if(TextUtils.isEmpty(mUserList.forbidreason))
					Toaster.showLongAtCenter(getActivity(), getString(R.string.notallowmic));
				else 
					Toaster.showLongAtCenter(getActivity(), mUserList.forbidreason);
			}
			break;
		case R.id.req_mic:
			if (mUserList.isAllowMic) {
			    if(mRoom != null && mRoom.mClass == Room.RoomClass.Show) {
			        // For Show rooms the video flag is first reset to false. The user is offered a
			        // choice only when the room allows video and RoomUtil.isCanVideo(true) holds;
			        // otherwise an audio request is sent directly.
			        PreferencesUtils.savePrefBooleanWriteable(getActivity(), "is_allow_video", false);
			        ULog.d("allowVideo", "allowVideo="+PreferencesUtils.loadPrefBooleanWriteable(getActivity(), "is_allow_video", false));
			        if(mRoom.allowVideo != 0 && RoomUtil.isCanVideo(true)) {
	                    MMAlert.showAlertListView(getActivity(), null, getActivity().getResources().getStringArray(R.array.room_up_mic_type_item), null , true, new MMAlert.OnAlertSelectId() {
	                        
	                        @Override
	                        public void onClick(int whichButton) {
	                            
	                            // The chosen list index goes to sendMessage, where 0 means video
	                            // and 1 means audio; a value of 101 sends nothing.
	                            if(whichButton == 101) {
	                                
	                            } else {
	                                sendMessage(whichButton);
	                            }
	                            
	                        }
	                    });
			        } else {
			        	sendMessage(1);
			        }
			    } else {
			        ULog.d("allowVideo", "allowVideo="+mRoom.allowVideo);
			        //视频
                    PreferencesUtils.savePrefBooleanWriteable(getActivity(), "is_allow_video", mRoom.allowVideo==1?true:false);
                    ULog.d("allowVideo", "allowVideo="+PreferencesUtils.loadPrefBooleanWriteable(getActivity(), "is_allow_video", false));
			        SongStudioActivity.launch(getActivity(), "");
			    }
			} else {
                if(TextUtils.isEmpty(mUserList.forbidreason))
                    Toaster.showLongAtCenter(getActivity(), getString(R.string.notallowmic));
                else 
                    Toaster.showLongAtCenter(getActivity(), mUserList.forbidreason);
			}
		default:
			break;
		}
	}

	/**
	 * type=0视频
	 * type=1音频
	 */
	private void sendMessage(int type)
	{
	    MicMessage mMicMsg = new MicMessage(MicMessage.MicType.ReqMic, mRoom);
	    switch (type) {
        case 0: //视频
            mMicMsg.mMedia = "V";
            break;
        case 1: //音频
            mMicMsg.mMedia = "audio";
            break;
        default:
            break;
        }
		mRouter.sendMessage(mMicMsg.getSocketMessage(), false);
	}

	/**
	 * Removes at most the first entry whose uid equals the owner's. Breaking right after the
	 * removal ends the for-each loop before it can step an iterator over the modified list, which
	 * would throw ConcurrentModificationException. The same list is returned.
	 */
	private List<User> removeAdmin(List<User> mUsers) {
		if (mUsers != null && mRoom.owner != null && !TextUtils.isEmpty(mRoom.owner.mUid)) {
			for (User mUser : mUsers) {
				if (mRoom.owner.mUid.equals(mUser.mUid)) {
					mUsers.remove(mUser);
					break;
				}
			}
		}
		return mUsers;
	}
	
	/**
	 * For each admin, removes at most the first user with that uid, compared without case,
	 * breaking for the same iterator reason. Example: users [A, B, C] with admins [C, A] become
	 * [B].
	 */
	private List<User> removeVice(List<User> mUsers,RoomUserList list) {
        if (mUsers != null && list != null && list.mAdminUserList != null && list.mAdminUserList.size() > 0) {
            for(int i=0;i<list.mAdminUserList.size();i++) {
                for (User mUser : mUsers) {
                    User vice = list.mAdminUserList.get(i);
                    if (vice != null && vice.mUid.equalsIgnoreCase(mUser.mUid)) {
                        mUsers.remove(mUser);
                        break;
                    }
                }
            }
        }
        return mUsers;
    }

	
	/**
	 * Created lazily by addOrDelVice; until then the menus read its isViceAdmin as false.
	 */
	private UserRelationship mViceAdminRelation = null;
	/**
	 * The response listener is attached only once, on creation. A true del calls delAdmin,
	 * otherwise addAdmin; nothing is sent when there is no room.
	 */
	private void addOrDelVice(boolean del,User mUser) {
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
				mViceAdminRelation.delAdmin(mUser.mUid, mRoom.rid);
			} else {
				mViceAdminRelation.addAdmin(mUser.mUid, mRoom.rid);
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The adapter offset is subtracted to turn a list position into a data index. For the mic
		// queue that index also serves as the queue position, where 0 is the user currently on
		// mic.
		User mUser = (User) mUserAdapter.getItem(position - mUserAdapter.getOffset());
		switch (mType) {
		case Micer_List:
			showPopItemClickForMic(mUser, position - mUserAdapter.getOffset());
			break;
		case Watcher_List:
			showPopItemClickForUser(mUser);
			break;
		default:
			break;
		}
	}

	/**
	 * Skips null uids and the current account. Index 0 is always the profile. Index 1 is a kick
	 * when isAdminUser(current) holds, when isAdminUser(current,false) holds but not for the
	 * target, or when the current user is VIP and the target is neither; otherwise it is a mask
	 * toggle. Index 2 appears only for isAdminUser(current).
	 */
	private void showPopItemClickForUser(User mUser) {
		if (mUser != null && mUser.mUid != null && (mUser.mUid == null || !mUser.mUid.equals(Session.getCurrentAccount().uid))) {
			ArrayList<String> itemList = new ArrayList<String>();
			itemList.add("查看用户资料");
			boolean isAdmin = false;
			// Masking is kept per target as the local preference "mk_" plus the uid.
			boolean isMask = PreferencesUtils.loadPrefBoolean(getActivity(), "mk_" + mUser.mUid, false);
			if ((!SimpleLiveRoomActivity.isAdminUser(Session.getCurrentAccount().uid) && (!SimpleLiveRoomActivity.isAdminUser(Session.getCurrentAccount().uid, false) || 
			        SimpleLiveRoomActivity.isAdminUser(mUser.mUid, false))) 
			        && (!SimpleLiveRoomActivity.isVipUser(Session.getCurrentAccount().uid) || SimpleLiveRoomActivity.isAdminUser(mUser.mUid, false) || SimpleLiveRoomActivity.isVipUser(mUser.mUid))) {
				
				if (isMask) {
					itemList.add("解除屏蔽");
				} else {
					itemList.add("屏蔽他的发言");
				}
			} else  {
				itemList.add("踢出房间24小时");
				isAdmin = true;
			}
			
			if (SimpleLiveRoomActivity.isAdminUser(Session.getCurrentAccount().uid)) {
				boolean isVice = mViceAdminRelation != null ? mViceAdminRelation.isViceAdmin : false;
				if (SimpleLiveRoomActivity.isViceUser(mUser.mUid) || isVice) {
					itemList.add(getString(R.string.del_vice));
				} else {
					itemList.add(getString(R.string.add_vice));
				}
			}
			String[] items = new String[itemList.size()];
			items = itemList.toArray(items);
			MMAlert.showAlertListView(getActivity(), getResources().getString(R.string.please_select), items, null, true, new AlertSelectedForUser(mUser, isAdmin));
		}
	}

	/**
	 * Menu indexes line up with AlertSelected.onClick. Example: an admin tapping another user at
	 * position 3 gets [priority, profile, remove], giving adjustMic, profile, then CancelMic with
	 * OnListByAdmin. An admin at position 0 gets no priority item, so index 1 cuts with
	 * OnLineByAdmin.
	 */
	private void showPopItemClickForMic(User mUser, int pos) {
		if (mUser == null)
			return;
		ArrayList<String> itemList = new ArrayList<String>();
		MicMessage.CannelMicAction mPopType = MicMessage.CannelMicAction.No;
		boolean isAdmin = false;
		if ((SimpleLiveRoomActivity.isAdminUser(Session.getCurrentAccount().uid,false) || SimpleLiveRoomActivity
				.isVipUser(Session.getCurrentAccount().uid)) && pos != 0) {
			isAdmin = true;
			itemList.add("优先");
		}
		if (mUser.mUid.equalsIgnoreCase(Session.getCurrentAccount().uid)) {
			if (pos == 0) {
				if (mRoom != null && mRoom.mClass == Room.RoomClass.Show)
					itemList.add("下麦");
				else
					itemList.add("切歌");
				mPopType = MicMessage.CannelMicAction.OnLine;
			} else {
				if (mRoom != null && mRoom.mClass == Room.RoomClass.Show)
					itemList.add("取消排麦");
				else
					itemList.add("删除点歌");
				mPopType = MicMessage.CannelMicAction.OnList;
			}
		} else {
			itemList.add("查看用户资料");
			if (SimpleLiveRoomActivity.isAdminUser(Session.getCurrentAccount().uid, false) || SimpleLiveRoomActivity.isVipUser(Session.getCurrentAccount().uid)) {
				if (pos == 0) {
					if (mRoom != null && mRoom.mClass == Room.RoomClass.Show)
						itemList.add("下麦");
					else
						itemList.add("切歌");
					mPopType = MicMessage.CannelMicAction.OnLineByAdmin;

				} else {
					if (mRoom != null && mRoom.mClass == Room.RoomClass.Show)
						itemList.add("取消排麦");
					else
						itemList.add("删除点歌");
					mPopType = MicMessage.CannelMicAction.OnListByAdmin;
				}
			}
		}
		String[] items = new String[itemList.size()];
		items = itemList.toArray(items);
		MMAlert.showAlertListView(getActivity(), getResources().getString(R.string.please_select), items, null, true, new AlertSelected(mUser, mPopType, items.length, pos, isAdmin));
	}

	/**
	 * Holds one tap's context: the row's user, the cancel action, the queue position and whether
	 * "优先" was offered as index 0.
	 */
	private class AlertSelected implements MMAlert.OnAlertSelectId {
		private User mUser = null;
		private MicMessage.CannelMicAction mPopType = MicMessage.CannelMicAction.No;
		private int mAlertLength = 0;
		private int pos = 0;
		private boolean isAdmin = false;

		public AlertSelected(User user, MicMessage.CannelMicAction popType, int length, int pos, boolean isAdmin) {
			mUser = user;
			mPopType = popType;
			mAlertLength = length;
			this.pos = pos;
			this.isAdmin = isAdmin;
		}

		@Override
		public void onClick(int whichButton) {
			switch (whichButton) {
			case 0:
				if (pos == 0) {
					if (!mUser.mUid.equalsIgnoreCase(Session.getCurrentAccount().uid)) {
						showUserDialog(mUser);
					} else {
						downloadMic();
					}
				} else {
					if (isAdmin) {
						adjustMic();
					} else {
						if (pos > 0 && !mUser.mUid.equalsIgnoreCase(Session.getCurrentAccount().uid)) {
							showUserDialog(mUser);
						} else {
							downloadMic();
						}
					}
				}
				break;
			case 1:
				if (pos <= 0) {
					downloadMic();
				} else {
					if (!mUser.mUid.equalsIgnoreCase(Session.getCurrentAccount().uid)) {
						showUserDialog(mUser);
					} else {
						downloadMic();
					}
				}
				break;
			case 2:
				downloadMic();
				break;
			default:
				break;
			}
		}

		/**
		 * The uid is set only when the row is not the current account; the row's mic id picks the
		 * queue entry to move.
		 */
		private void adjustMic() {
			MicMessage micMsg = new MicMessage(MicMessage.MicType.AdjustMic, mRoom);
			if (!mUser.mUid.equalsIgnoreCase(Session.getCurrentAccount().uid)) {
				micMsg.mUid = mUser.mUid;
			}
			micMsg.mMicId = mUser.mMicId;
			mRouter.sendMessage(micMsg.getSocketMessage(), false);
		}

		/**
		 * Same targeting as adjustMic, with the menu's cancel action attached when one was chosen.
		 */
		private void downloadMic() {
			MicMessage micMsg = new MicMessage(MicMessage.MicType.CancelMic, mRoom);
			if (!mUser.mUid.equalsIgnoreCase(Session.getCurrentAccount().uid)) {
				micMsg.mUid = mUser.mUid;
			}
			micMsg.mMicId = mUser.mMicId;
			if (mPopType != null)
				micMsg.mAction = mPopType;
			mRouter.sendMessage(micMsg.getSocketMessage(), false);
		}

	}
	public class refreshDataReceiver extends BroadcastReceiver
	{
	    @Override
	    public void onReceive(Context context, Intent intent)
	    {
	    	// The optional "message_key" extra is only logged; every broadcast is handled the same
	    	// way.
	    	if(intent != null)
	    		ULog.d(TAG, "key: "+intent.getStringExtra("message_key"));
	        switch (mType) {
	        case Micer_List:
	            refreshData();
	            break;
	        default:
	            break;
	        }
	    }
	}

	/**
	 * Maps indexes from showPopItemClickForUser: 0 opens the profile, 1 kicks or toggles masking
	 * depending on isAdmin, and 2 adds or removes a vice admin.
	 */
	private class AlertSelectedForUser implements MMAlert.OnAlertSelectId {
		private User mUser = null;
		private boolean isAdmin = false;

		public AlertSelectedForUser(User user, boolean isAdmin) {
			mUser = user;
			this.isAdmin = isAdmin;
		}

		@Override
		public void onClick(int whichButton) {
			switch (whichButton) {
			case 0:
				showUserDialog(mUser);
				break;
			case 1:
				if (isAdmin) {
					SimpleMessage mSocketMessage = new SimpleMessage(SimpleMessage.SimpleType.Message_Kick, mRoom);
					if (!mUser.mUid.equalsIgnoreCase(Session.getCurrentAccount().uid)) {
						mSocketMessage.mUid = mUser.mUid;
					}
					// 24 * 60 * 60 = 86400, the number of seconds in the 24 hours named in the
					// menu item.
					mSocketMessage.mKicktime = 24 * 60 * 60;
					mRouter.sendMessage(mSocketMessage.getSocketMessage(), false);
				} else {
					boolean isMask = PreferencesUtils.loadPrefBoolean(getActivity(), "mk_" + mUser.mUid, false);
					if (isMask) {
						PreferencesUtils.removePref(getActivity(), "mk_" + mUser.mUid);
					} else {
						PreferencesUtils.savePrefBoolean(getActivity(), "mk_" + mUser.mUid, true);
					}
				}
				break;
			case 2:
				// Removes the vice role when the room lists the target as vice or the last
				// relation request reported one; otherwise it adds it.
				boolean isVice = mViceAdminRelation != null ? mViceAdminRelation.isViceAdmin : false;
				addOrDelVice(SimpleLiveRoomActivity.isViceUser(mUser.mUid) || isVice, mUser);
				break;
			case 3:
				SimpleMessage mSocketMessage = new SimpleMessage(SimpleMessage.SimpleType.Message_Kick, mRoom);
				if (!mUser.mUid.equalsIgnoreCase(Session.getCurrentAccount().uid)) {
					mSocketMessage.mUid = mUser.mUid;
				}
				mSocketMessage.mKicktime = 24 * 60 * 60;
				mRouter.sendMessage(mSocketMessage.getSocketMessage(), false);
				break;
			default:
				break;
			}
		}

	}

    @Override
    public void onUserIconClick(User user, int pos) {
        switch (mType) {
        case Micer_List:
            showUserDialog(user);
            break;
        case Watcher_List:
            showUserDialog(user);
            break;
        default:
            break;
        }
        
    }

    /**
     * The current account never gets its own dialog, while a user with a null uid still does.
     */
    private void showUserDialog(User user) {
        if (user != null && (user.mUid == null || !user.mUid.equals(Session.getCurrentAccount().uid))) {
            LiveDialogUtil.showDialog(getActivity(), user, mRoom);
        } 
    }

    /**
     * Adapter button taps open the same menus as row taps, using the position the adapter passes
     * in.
     */
    @Override
    public void onUserProcessClick(User user, int pos) {
        switch (mType) {
        case Micer_List:
            showPopItemClickForMic(user, pos);
            break;
        case Watcher_List:
            showPopItemClickForUser(user);
            break;
        default:
            break;
        }
        
    }

    @Override
    public void onSendMessageClick(User user, int pos) {
        // Anonymous accounts get a login prompt. Otherwise the message is sent only when the host
        // activity is a SimpleLiveRoomActivity, passing true.
        if (user != null && user.mUid != null && (user.mUid == null || !user.mUid.equals(Session.getCurrentAccount().uid))) {
            Activity activity = getActivity();
            if (Session.getCurrentAccount().isAnonymous()) {
                KShareUtil.tipLoginDialog(getActivity());
            } else if (activity != null && activity instanceof SimpleLiveRoomActivity){
                ((SimpleLiveRoomActivity)activity).sendMessage(user, true);
            }
        }
    }

    @Override
    public void onConnectMicClick(User user, int pos) {
        
    }
}
