/*
 * Shows a room's user lists as swipeable pages inside a closable header, either as a mic-queue
 * view with two pages or as a watcher view with three. The router, room and mode given to the
 * constructor reach UsersFragmentAdapter, which builds one SimpleUserListFragment per page on
 * first use and maps each page to a list type based on the mode. The pager, the RadioGroup buttons
 * and the three tab labels are kept in step. A swipe or a tap on any of them selects the page,
 * checks the matching radio and highlights the matching label through tabTitleSelect. Child lists
 * report counts back through mUpdateTitleListener, which rewrites the first two tab labels.
 */
package cn.symetix.gallavia.room;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import cn.symetix.gallavia.main.FriendsViewPage;
import cn.symetix.gallavia.room.getmic.SongStudioActivity;
import cn.symetix.gallavia.room.test.SimpleLiveRoomActivity;
import cn.symetix.gonghui.R;

import com.garretra.kshare.requestobjs.Room;
import com.garretra.kshare.utils.KShareUtil;
import com.garretra.kshare.utils.Toaster;
import com.garretra.kshare.utils.ULog;

/**
 * The constructor that takes arguments is the one that passes the router, room and mode, and the
 * lint check against non-default fragment constructors is silenced for it.
 */
@SuppressLint("ValidFragment")
public class TableUserListFragment extends BaseFragment implements
		View.OnClickListener {

	public static final String TAG = "TableUserListFragment";

	public static final String USER_LIST_REFRESH_ACTION = "cn.symetix.gallavia.userlist.refresh";
	/**
	 * Handed unchanged to every child list fragment; it stays null when the no-argument
	 * constructor is used.
	 */
	private SocketRouter mRouter = null;
	/**
	 * Its room class decides whether the head-right button does anything, and it is passed to each
	 * child list.
	 */
	private Room mRoom = null;

	/**
	 * Chooses the layout mode: it sets the header title, the page count and which list type each
	 * page shows. It defaults to Micer_List, so the no-argument constructor gives the two-page mic
	 * view.
	 */
	public UserListType mType = UserListType.Micer_List;

	public enum UserListType {
		Watcher_List, // 观看者列表
		Micer_List, // 排麦者列表
	};

	private View headTitleView;

	private TextView mTitle;// 头部标题
	private ImageView mHeadBack;// 头部关闭按钮
	private Button headRight;
	private TextView mTab1Title;
	private TextView mTab2Title;
	private TextView mTab3Title;

	private UsersFragmentAdapter mAdapter; // 功能列表适配器
	private FriendsViewPage mPager;// 功能滑动区域

	private RadioGroup groupHead;// 顶部切换分组

	boolean isPullDown = false;

	/**
	 * Given to the first two child lists only; the third page gets null, so its count never
	 * reaches a tab label.
	 */
	private TitleUpdateListener mUpdateTitleListener = new TitleUpdateListener() {

		@Override
		public void updateTitle(String title) {
			if (mTitle != null)
				mTitle.setText(title);
		}

		@Override
		public void updateNum(int num, SimpleUserListFragment.UserListType type) {
			// Only the two mic list types change a label. A Micer_List count of 5 sets the first
			// tab to "排麦(5)", and a Multi_Micer_List count sets the second tab; every other type
			// is ignored. The null checks cover callbacks that arrive before initView has assigned
			// the labels.
			switch (type) {
			case VIP_List:
				break;
			case Watcher_List:
				break;
			case Micer_List:
				if (mTab1Title != null) 
					mTab1Title.setText("排麦(" + num + ")");
				break;
			case Multi_Micer_List:
				if (mTab2Title != null) 
					mTab2Title.setText("连麦(" + num + ")");
				break;
			case Watcher_Friends_List:
				break;
			case Micer_Friends_List:
				break;
			default:
				break;
			}
		}
	};

	public TableUserListFragment() {
	}

	public TableUserListFragment(SocketRouter room, Room mRoom,
			UserListType mType) {
		this.mRouter = room;
		this.mRoom = mRoom;
		this.mType = mType;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ULog.d(TAG, "OnCreate");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		ULog.d(TAG, "onCreateView");
		// Inflated without a parent, so the framework attaches the returned view.
		ViewGroup view = (ViewGroup) inflater.inflate(
				R.layout.frag_table_roomuser_list_v3, null);
		initView(view);
		initData();
		return view;
	}

	private void initView(ViewGroup view) {

		mTitle = (TextView) view.findViewById(R.id.head_title);
		mTitle.setOnClickListener(this);

		// Sets a title for each mode. For Micer_List, the second switch below replaces it with the
		// getmic list title, so that later assignment is the one shown.
		switch (mType) {
		case Watcher_List:
			mTitle.setText(R.string.room_users_title);
			break;
		case Micer_List:
			mTitle.setText(R.string.room_mics_title);
			break;
		default:
			break;
		}

		mHeadBack = (ImageView) view.findViewById(R.id.head_back);
		mHeadBack.setImageResource(R.drawable.bg_btn_close);
		mHeadBack.setOnClickListener(this);

		switch (mType) {
		case Watcher_List:
			break;
		case Micer_List:
			((TextView) view.findViewById(R.id.head_title))
					.setText(R.string.room_getmic_list);
			// The head-right button stays hidden for watchers; in mic mode it becomes visible and
			// its click is handled in onClick.
			headRight = (Button) view.findViewById(R.id.head_right);
			headRight.setVisibility(View.VISIBLE);
			headRight.setText("  " + getString(R.string.begin_down) + "  ");
			headRight.setOnClickListener(this);
			break;
		default:
			break;
		}

		mTab1Title = (TextView) view.findViewById(R.id.btn_vip);
		mTab2Title = (TextView) view.findViewById(R.id.btn_hot);
		mTab3Title = (TextView) view.findViewById(R.id.btn_listening);
		headTitleView = view.findViewById(R.id.head_title_linearLayout);
		headTitleView.setOnClickListener(this);

		// The child fragment manager makes the page fragments belong to this fragment rather than
		// to the activity.
		mAdapter = new UsersFragmentAdapter(getChildFragmentManager());

		mPager = (FriendsViewPage) view.findViewById(R.id.pager);
		mPager.setAdapter(mAdapter);
		mPager.setOnPageChangeListener(mOnPageChangeListener);

		groupHead = (RadioGroup) view.findViewById(R.id.head_rb_group);
		view.findViewById(R.id.head_rb_0).setOnClickListener(mOnClickListener);
		view.findViewById(R.id.head_rb_1).setOnClickListener(mOnClickListener);
		view.findViewById(R.id.head_rb_2).setOnClickListener(mOnClickListener);

		// Mic mode hides the third radio, tab label and divider, and renames the two visible
		// labels to match page 0 (the queue) and page 1 (linked mics). tabTitleSelect is called
		// directly so the highlight is correct without waiting for a page-change callback.
		if (mType == UserListType.Micer_List) {
			mPager.setCurrentItem(0);
			view.findViewById(R.id.head_rb_2).setVisibility(View.GONE);
			view.findViewById(R.id.btn_listening).setVisibility(View.GONE);
			view.findViewById(R.id.btn_divider_02).setVisibility(View.GONE);
			((TextView) view.findViewById(R.id.btn_vip)).setText("排麦");
			((TextView) view.findViewById(R.id.btn_hot)).setText("连麦");
			tabTitleSelect(0);
		}
		
		// Watcher mode shows the third tab and opens on page 1, which the adapter fills with the
		// plain watcher list.
		if (mType == UserListType.Watcher_List) {
			mPager.setCurrentItem(1);
			view.findViewById(R.id.head_rb_2).setVisibility(View.VISIBLE);
			view.findViewById(R.id.btn_listening).setVisibility(View.VISIBLE);
			view.findViewById(R.id.btn_divider_02).setVisibility(View.VISIBLE);
			tabTitleSelect(1);
		}

		// The labels share the radio click listener, so tapping a label behaves the same as
		// tapping its radio.
		mTab1Title.setOnClickListener(mOnClickListener);
		mTab2Title.setOnClickListener(mOnClickListener);
		mTab3Title.setOnClickListener(mOnClickListener);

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
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		ULog.d(TAG, "onDestroyView");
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

	private void initData() {
		ULog.d(TAG, "initData 00");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.head_back:
			KShareUtil.pop(this);
			break;

		case R.id.head_right:
			// Acts only for Show-class rooms; for other classes or a null room the tap does
			// nothing. The studio opens only when the host is a SimpleLiveRoomActivity and its
			// static isOnMic reports true; otherwise a centred toast tells the user they are not
			// on the mic.
			if(mRoom != null && mRoom.mClass == Room.RoomClass.Show){
				SimpleLiveRoomActivity activity = null;
				if (getActivity() != null && getActivity() instanceof SimpleLiveRoomActivity) {
					activity = (SimpleLiveRoomActivity) getActivity();
				}
				if(activity != null && SimpleLiveRoomActivity.isOnMic())
					SongStudioActivity.launch(getActivity(), getString(R.string.singing));
				else
					Toaster.showLongAtCenter(getActivity(), getString(R.string.toast_not_inmic));
			}
			break;
		}
	}

	/**
	 * Highlights exactly one of the three labels; an index outside 0 to 2 leaves the current
	 * selection unchanged.
	 */
	private void tabTitleSelect(int item) {
		switch (item) {
		case 0:
			mTab1Title.setSelected(true);
			mTab2Title.setSelected(false);
			mTab3Title.setSelected(false);
			break;
		case 1:
			mTab1Title.setSelected(false);
			mTab2Title.setSelected(true);
			mTab3Title.setSelected(false);
			break;
		case 2:
			mTab1Title.setSelected(false);
			mTab2Title.setSelected(false);
			mTab3Title.setSelected(true);
			break;
		}
	}

	/**
	 * ViewPage更换监听
	 */
	private ViewPager.OnPageChangeListener mOnPageChangeListener = new ViewPager.OnPageChangeListener() {

		@Override
		public void onPageScrollStateChanged(int arg0) {

		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}

		@Override
		public void onPageSelected(int position) {
			// Checks only the radio at the new position and clears the rest, so a swipe moves the
			// radio selection the same way a tap does.
			for (int i = 0; i < groupHead.getChildCount(); i++) {
				if (position == i) {
					((RadioButton) groupHead.getChildAt(position))
							.setChecked(true);
				} else {
					((RadioButton) groupHead.getChildAt(i)).setChecked(false);
				}
			}
			tabTitleSelect(position);

		}
	};

	/**
	 * Radio切换监听
	 */
	private View.OnClickListener mOnClickListener = new View.OnClickListener() {

		@SuppressWarnings("deprecation")
		@Override
		public void onClick(View v) {
			// Each branch moves the pager and sets the radios and labels explicitly. When the page
			// actually changes, onPageSelected then repeats the same radio and label update.
			switch (v.getId()) {
			case R.id.head_rb_0:
			case R.id.btn_vip:
				mPager.setCurrentItem(0);
				((RadioButton) groupHead.getChildAt(0)).setChecked(true);
				((RadioButton) groupHead.getChildAt(1)).setChecked(false);
				((RadioButton) groupHead.getChildAt(2)).setChecked(false);
				tabTitleSelect(0);
				break;
			case R.id.head_rb_1:
			case R.id.btn_hot:
				mPager.setCurrentItem(1);
				((RadioButton) groupHead.getChildAt(1)).setChecked(true);
				((RadioButton) groupHead.getChildAt(0)).setChecked(false);
				((RadioButton) groupHead.getChildAt(2)).setChecked(false);
				tabTitleSelect(1);
				break;
			case R.id.head_rb_2:
			case R.id.btn_listening:
				mPager.setCurrentItem(2);
				((RadioButton) groupHead.getChildAt(2)).setChecked(true);
				((RadioButton) groupHead.getChildAt(0)).setChecked(false);
				((RadioButton) groupHead.getChildAt(1)).setChecked(false);
				tabTitleSelect(2);
				break;
			default:
				break;
			}

		}
	};

	/**
	 * 功能列表的适配器
	 */
	class UsersFragmentAdapter extends FragmentStatePagerAdapter {

		public static final String TAG = "UsersFragmentAdapter";

		/**
		 * Each page's fragment is built once and cached in these fields, so getItem returns the
		 * same instance whenever the pager asks for that page again.
		 */
		private SimpleUserListFragment listfragmentUsers = null;
		private SimpleUserListFragment listfragmentFriends = null;
		private SimpleUserListFragment listfragmentVip = null;

		public UsersFragmentAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			Fragment fragment = null;
			ULog.d(TAG, "getItem = " + position);
			// Mapping of page to list type by mode: page 0 is VIP_List for watchers or Micer_List
			// for mics, page 1 is Watcher_List or Multi_Micer_List, and page 2 is
			// Watcher_Friends_List or Micer_Friends_List. A position beyond 2 returns null.
			switch (position) {
			case 0:
				if (listfragmentVip == null) {
					SimpleUserListFragment.UserListType listType = SimpleUserListFragment.UserListType.VIP_List;
					switch (mType) {
					case Watcher_List:
						listType = SimpleUserListFragment.UserListType.VIP_List;
						break;
					case Micer_List:
						listType = SimpleUserListFragment.UserListType.Micer_List;
						break;
					}
					listfragmentVip = new SimpleUserListFragment(mRouter, mRoom, listType, mUpdateTitleListener, false);
				}
				fragment = listfragmentVip;
				break;

			case 1:
				if (listfragmentUsers == null) {
					SimpleUserListFragment.UserListType listType = SimpleUserListFragment.UserListType.Watcher_List;
					switch (mType) {
					case Watcher_List:
						listType = SimpleUserListFragment.UserListType.Watcher_List;
						break;
					case Micer_List:
						listType = SimpleUserListFragment.UserListType.Multi_Micer_List;
						break;
					}
					listfragmentUsers = new SimpleUserListFragment(mRouter,
							mRoom, listType, mUpdateTitleListener, false);
				}
				fragment = listfragmentUsers;
				break;
			case 2:
				if (listfragmentFriends == null) {
					SimpleUserListFragment.UserListType listType = SimpleUserListFragment.UserListType.Watcher_List;
					switch (mType) {
					case Watcher_List:
						listType = SimpleUserListFragment.UserListType.Watcher_Friends_List;
						break;
					case Micer_List:
						listType = SimpleUserListFragment.UserListType.Micer_Friends_List;
						break;
					}
					listfragmentFriends = new SimpleUserListFragment(mRouter,
							mRoom, listType, null, false);
				}
				fragment = listfragmentFriends;
				break;
			}
			return fragment;
		}

		@Override
		public int getCount() {
			// Three pages for Watcher_List and two for Micer_List; the initial value of 2 also
			// covers any other mode.
			int count = 2;
			switch (mType) {
			case Watcher_List:
				count = 3;
				break;
			case Micer_List:
				count = 2;
				break;
			}
			return count;
		}

	}

	/**
	 * Callback from the child lists back to this fragment, used for the header title and the
	 * per-tab counts.
	 */
	interface TitleUpdateListener {
		public void updateTitle(String title);

		public void updateNum(int num, SimpleUserListFragment.UserListType type);
	}
}
