/*
 * Lists the users on a room's mic whitelist, with pull-to-refresh paging and confirmed per-user
 * removal. launch passes the Room as an extra; onCreate reads it, initView binds the header and
 * list, and initData builds the adapter and the UserList request bound to the room id. onResume
 * reloads page one on every resume, so returning from the search screen refreshes the list. Each
 * page response goes through mUserRequestListener, which replaces or appends rows, and
 * comRequestEnd resets the refresh state, dismisses the dialog and toggles the empty view. Removal
 * asks for confirmation, calls UserRelationship.delWhite and then drops the account from the
 * adapter locally.
 */
package cn.symetix.gallavia.room.edit;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import cn.symetix.gallavia.adapter.SimplePeopleAdapter;
import cn.symetix.gallavia.room.LiveDialogUtil;
import cn.symetix.gallavia.room.message.User;
import cn.symetix.gallavia.ui.SearchCommonActivity;
import cn.symetix.gonghui.R;

import com.garretra.kshare.Session;
import com.garretra.kshare.adapter.ArrayListAdapter;
import com.garretra.kshare.dialog.ProgressLoadingDialog;
import com.garretra.kshare.requestobjs.Account;
import com.garretra.kshare.requestobjs.RequestObj;
import com.garretra.kshare.requestobjs.Room;
import com.garretra.kshare.requestobjs.SimpleRequestListener;
import com.garretra.kshare.requestobjs.UserList;
import com.garretra.kshare.requestobjs.UserRelationship;
import com.garretra.kshare.utils.KShareUtil;
import com.garretra.kshare.utils.ULog;
import com.garretra.kshare.widget.MMAlert;
import com.garretra.kshare.widget.PullToRefreshBase;
import com.garretra.kshare.widget.PullToRefreshListView;

@SuppressLint("ValidFragment")
public class WhiteListAcitivity extends FragmentActivity implements
		View.OnClickListener, PullToRefreshBase.OnRefreshListener2 {
	public final static String TAG = WhiteListAcitivity.class.getName();

	private UserList mUserList;
	private SimplePeopleAdapter mUserAdapter;
	private PullToRefreshListView mRefreshListView;
	private ListView mListView;
	private View noResultView;
	private TextView mTitle;
	private ProgressLoadingDialog dialog;
	private Room mRoom = null;
	/**
	 * True from refreshData until comRequestEnd, telling onRequestFinished to replace the rows
	 * rather than append a further page.
	 */
	boolean isPullDown = false;
	private Button headRight;
	/**
	 * Created lazily and reused for every removal; each removal installs a new listener on it.
	 */
	private UserRelationship userRelationship;

	/**
	 * When room is null nothing is started, so the activity only runs with a Room extra present.
	 */
	public static void launch(Context context, Room room ) {

		Intent intent = new Intent(context, WhiteListAcitivity.class);
		if(room != null){
			intent.putExtra("room", room);
			context.startActivity(intent);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ULog.d(TAG, "OnCreate");
		setContentView(R.layout.activity_white_list);
		//获取room 对象
		mRoom = (Room) getIntent().getSerializableExtra("room");
		
		// Order matters: initData uses mListView and mRefreshListView from initView, and onResume
		// needs the mUserList that initData creates.
		initView();
		initData();
	}

	private void initView() {

		dialog = new ProgressLoadingDialog(this, "正在加载...");

		mTitle = (TextView) findViewById(R.id.head_title);
		// Shows a count of 0 until the adapter's notify listener rewrites the title with the real
		// count.
		mTitle.setText(String.format(getString(R.string.room_white_list_title), 0));
		mTitle.setOnClickListener(this);

		View backBtn = findViewById(R.id.head_back);
		backBtn.setOnClickListener(this);

		headRight = (Button) findViewById(R.id.head_right);
		headRight.setText(R.string.search_people);
		headRight.setVisibility(View.VISIBLE);
		headRight.setOnClickListener(this);

		mRefreshListView = (PullToRefreshListView) findViewById(R.id.public_items_listview);
		// Replaced by BOTH in initData, which lets pull-up load further pages.
		mRefreshListView.setMode(PullToRefreshBase.Mode.PULL_DOWN_TO_REFRESH);
		mRefreshListView.setOnRefreshListener(this);
		mListView = mRefreshListView.getRefreshableView();
		noResultView = findViewById(R.id.no_result_layout);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();

		// Runs on every resume, including the first, so no explicit initial load is needed.
		refreshData();
	}

	private void refreshData() {
		isPullDown = true;
		mUserList.refreshPage();
	}

	/**
	 * 用户列表请求回调
	 * */
	private SimpleRequestListener mUserRequestListener = new SimpleRequestListener() {

		@Override
		public void onRequestStarted(RequestObj rObj) {
			if (!dialog.isShowing()) {
				dialog.setTitle("正在加载...");
				dialog.show();
			}
		}

		@Override
		public void onRequestFinished(RequestObj rObj) {
			if (isPullDown) {
				mUserAdapter.clearItem();
			}
			// Appends whatever mUserList currently holds; after a pull-down the adapter was
			// cleared first, so the list shows only the fresh first page.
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

	/**
	 * 数据请求的收尾工作
	 * */
	private void comRequestEnd() {
		// Reached on finish, failure and cancel alike, so the spinner and the refresh state are
		// always reset after a request ends.
		isPullDown = false;
		mRefreshListView.onRefreshComplete();

		dialog.dismiss();

		isNoResult();
	}
	
	private void isNoResult(){
		// An adapter count of 0 shows the empty view with a hint; any rows hide it.
		if (mUserAdapter != null && mUserAdapter.getCount() == 0) {
			noResultView.setVisibility(View.VISIBLE);
			TextView no_result_text_tip = (TextView) noResultView
					.findViewById(R.id.no_result_text_tip);
			no_result_text_tip.setText("还没有指定允许排麦用户，快去搜索添加用户吧");
		} else {
			if (noResultView != null)
				noResultView.setVisibility(View.GONE);
		}
	}

	private void initData() {
		// 创建一个用户列表的适配器对象
		mUserAdapter = new SimplePeopleAdapter(this);
		mUserAdapter
				.setOnNotifyDataSetChangedListener(new ArrayListAdapter.OnNotifyDataSetChangedListener() {

					@Override
					public void onNotifyDataSetChangedEnd() {
						// Keeps the title count in step with the adapter, e.g. after 12 rows load
						// the title is formatted with 12.
						if (mTitle != null)
							mTitle.setText(String.format(getString(R.string.room_white_list_title), 
									mUserAdapter.getCount()));
					}

					@Override
					public void onNotifyDataSetChangedBefore() {
					}
				});

		mUserAdapter.isShowAllowedMicBtn = true;
		mListView.setAdapter(mUserAdapter);
		// 实例化一个用户列表对象
		mUserList = new UserList(UserList.UserListType.GetMicsWhiteList);
		// Reads rid without a null check, relying on launch starting this screen only with a room.
		mUserList.roomid = mRoom.rid;
		mUserList.setListener(mUserRequestListener);
		// 设置下拉刷新模式
		mRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
	}

	/**
	 * scrolllistView 刷新监听
	 * */
	@Override
	public void onPullDownToRefresh() {
		refreshData();
	}

	@Override
	public void onPullUpToRefresh() {
		// When no further page exists no request runs and comRequestEnd is never called, so the
		// refresh animation is stopped here directly.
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
			finish();
			break;

		case R.id.head_right:
			//搜索用户
			SearchCommonActivity.launch(this, SearchCommonActivity.SearchType.People, true, mRoom);
			break;
		// The row button must carry an Account as its tag and be a TextView, as the casts in the
		// confirm callback require.
		case R.id.useritem_add_or_del_btn:
			addOrDeleteWhiteList(v);
			break;

		default:
			break;
		}

	}

	public void addOrDeleteWhiteList(final View view) {
		MMAlert.showMyAlertDialog(WhiteListAcitivity.this, "确定删除该用户吗？",
				new MMAlert.OnAlertSelectId() {
					@Override
					public void onClick(int whichButton) {
						// Only code 102 proceeds to deletion; any other value closes the dialog
						// without a request.
						switch (whichButton) {
						// 确定
						case 102:
							addOrDeleteWhiteList((Account)view.getTag(), (TextView)view);
							break;
						default:
							break;
						}

					}
				});
	}
	
	/**
	 * Shows the progress dialog, sends delWhite for this account and room, and on success removes
	 * the row without reloading the page.
	 */
	private void addOrDeleteWhiteList(final Account account, TextView btn) {
		if (userRelationship == null) {
			userRelationship = new UserRelationship();
		}
		if (dialog == null){
			dialog = new ProgressLoadingDialog(this, "正在添加");
		}
		// Set before the request; the finish callback treats the flag read back as false as a
		// completed removal.
		userRelationship.isAddedWhiteList = true;
		userRelationship.setListener(new SimpleRequestListener() {
			@Override
			public void onRequestFinished(RequestObj rObj) {
				KShareUtil.dismissAlerDialog(dialog);
				if(((UserRelationship) rObj).isAddedWhiteList == false){
					if(mUserAdapter != null){
						// Removes by object from the adapter's backing list; notifyDataSetChanged
						// then also refreshes the title count via the adapter's notify listener.
						mUserAdapter.getList().remove(account);
						mUserAdapter.notifyDataSetChanged();
					}
				}
			}

			@Override
			public void onRequestFailed(RequestObj rObj) {
				KShareUtil.dismissAlerDialog(dialog);
			}
		});
		// This title overrides the one passed when the dialog was constructed.
		dialog.setTitle("正在删除");
		dialog.show();
		userRelationship.delWhite(account.uid, mRoom.rid);
	}

	/**
	 * Ignores a null user and returns early when the user is the current session's own account, so
	 * no dialog is shown for oneself.
	 */
	private void showUserDialog(User user) {
		if (user != null) {
			if (user.mUid != null
					&& user.mUid.equals(Session.getCurrentAccount().uid)) {
				return;
			}
			LiveDialogUtil.showDialog(this, user, mRoom);
		}
	}

}
