/*
 * Shows a pull-to-refresh list of users loaded page by page through the UserList request passed in
 * the launch Intent. initData registers requestListen and asks for the first page. Each result is
 * either appended to the adapter or replaces its contents, depending on isPullDown, which every
 * refresh sets and every response or cancel clears. When a response carries header categories, the
 * title opens a popup that swaps the list's item and reloads. In the blacklist type, tapping a row
 * asks for confirmation and removes the row once the server reports the user unblocked.
 */
package cn.symetix.gallavia.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.symetix.gallavia.adapter.SimplePeopleAdapter;
import cn.symetix.gonghui.R;

import com.garretra.kshare.adapter.ArrayListAdapter;
import com.garretra.kshare.requestobjs.Account;
import com.garretra.kshare.requestobjs.RequestObj;
import com.garretra.kshare.requestobjs.SimpleRequestListener;
import com.garretra.kshare.requestobjs.UserList;
import com.garretra.kshare.requestobjs.UserRelationship;
import com.garretra.kshare.utils.CommonUtil;
import com.garretra.kshare.utils.Toaster;
import com.garretra.kshare.utils.ULog;
import com.garretra.kshare.widget.MMAlert;
import com.garretra.kshare.widget.PullToRefreshBase;
import com.garretra.kshare.widget.PullToRefreshListView;

/**
 * 黑名单固定走 SimplePeopleAdapter
 */
public class UserListSimpleActivity extends BaseFragmentActivity implements
		View.OnClickListener, PullToRefreshBase.OnRefreshListener2 {

	/**
	 * Intent extra key for the serialized UserList.
	 */
	public static final String USERLIST = "userlist";

	/**
	 * Intent extra key for the boolean that selects simple mode.
	 */
	public static final String IS_SIMPLE = "simple";

	private static final String TAG = "UserListSimpleActivity";

	private TextView mTitle;
	private View mHeadBack;

	private View headTitleView;

	private ArrayListAdapter mAdapter;

	private SimplePeopleAdapter mSimpleUserAdapter;
	private SimplePeopleAdapter mUserAdapter;

	private ListView mListView;

	private PullToRefreshListView mRefreshListView;

	private UserList mUserList;
	private ImageView head_arrows;

	private boolean isSimple = false;

	/**
	 * Every outcome, whether finished, failed or cancelled, ends in comRequestEnd, so the spinner
	 * stops and isPullDown is cleared even when no data arrives.
	 */
	private SimpleRequestListener requestListen = new SimpleRequestListener() {
		@Override
		public void onRequestFinished(RequestObj rObj) {
			if (rObj instanceof UserList) {
				MonthHeadParse((UserList) rObj);
				if (isPullDown) {
					mAdapter.clearItem();
				}
				mAdapter.addItem(((UserList) rObj).getList());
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
	 * Titles of the header categories, shown in the title popup. It stays null, and the popup
	 * never opens, until a response carries a non-empty header.
	 */
	private String[] items = null;

	public static void launch(Context c, UserList userlist, boolean isSimple) {
		Intent intent = new Intent(c, UserListSimpleActivity.class);
		intent.putExtra(USERLIST, userlist);
		intent.putExtra(IS_SIMPLE, isSimple);
		c.startActivity(intent);
	}

	/**
	 * Without the IS_SIMPLE extra, initData reads false and the activity uses the non-simple
	 * branch.
	 */
	public static void launch(Context c, UserList userlist) {
		Intent intent = new Intent(c, UserListSimpleActivity.class);
		intent.putExtra(USERLIST, userlist);
		c.startActivity(intent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.frag_simplebanzou_list_v3);
		// initView must run first, because initData writes to mTitle and mListView.
		initView();
		initData();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	/**
	 * Returns the same layout that onCreate sets.
	 */
	protected int preContentView() {
		return R.layout.frag_simplebanzou_list_v3;
	}

	protected void initView() {
		mTitle = (TextView) findViewById(R.id.head_title);
		mTitle.setOnClickListener(this);
		mHeadBack = findViewById(R.id.head_back);
		mHeadBack.setOnClickListener(this);

		headTitleView = (View) findViewById(R.id.head_title_linearLayout);
		headTitleView.setOnClickListener(this);
		head_arrows = (ImageView) findViewById(R.id.head_arrows);

		mRefreshListView = (PullToRefreshListView) findViewById(R.id.public_items_listview);
		mRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
		mRefreshListView.setOnRefreshListener(this);
		// Shows the refresh spinner right away for the first load started in initData.
		mRefreshListView.setRefreshing(true);
		mListView = mRefreshListView.getRefreshableView();
	}

	protected void initData() {
		mUserList = (UserList) getIntent().getSerializableExtra(USERLIST);
		isSimple = getIntent().getBooleanExtra(IS_SIMPLE, false);

		if (mUserList != null) {
			if (mUserList.item != null) {
				mTitle.setText(mUserList.item.title);
			}
			// A non-empty mTitle on the list takes precedence over the item's title.
			if (!TextUtils.isEmpty(mUserList.mTitle)) {
				mTitle.setText(mUserList.mTitle);
			}

			mUserList.setListener(requestListen);
			// Marks the first load as a refresh, so its result replaces rather than appends.
			isPullDown = true;
			mUserList.refreshPage();
			if (mUserList.item != null
					&& !TextUtils.isEmpty(mUserList.item.view_type)
					&& mUserList.item.view_type.equals("1")) {
			}

			// Both modes use SimplePeopleAdapter. Outside the blacklist type, only the non-simple
			// mode makes the adapter handle row taps; simple mode sets no click listener there.
			if (isSimple) {
				mSimpleUserAdapter = new SimplePeopleAdapter(this);
				mAdapter = mSimpleUserAdapter;
				mListView.setAdapter(mSimpleUserAdapter);
				if (mUserList.type == UserList.UserListType.BlackList) {
					mListView.setOnItemClickListener(new BlackOnItemClickListener());
				}

			} else {
				mUserAdapter = new SimplePeopleAdapter(this);
				mAdapter = mUserAdapter;
				mListView.setAdapter(mUserAdapter);

				if (mUserList.type == UserList.UserListType.BlackList) {
					mListView
							.setOnItemClickListener(new BlackOnItemClickListener());
				} else {
					mListView.setOnItemClickListener(mUserAdapter);
				}
			}
		}
	}

	/**
	 * True from the start of a full refresh until its response, cancel or failure arrives. While
	 * true, the next result clears the adapter before its rows are added.
	 */
	boolean isPullDown = false;

	private void comRequestEnd() {
		isPullDown = false;
		mRefreshListView.onRefreshComplete();
	}

	/**
	 * Example: a header with 3 items yields items of length 3 and shows the arrow. A missing or
	 * empty header leaves the earlier items and arrow as they were. The title is then reset to the
	 * current item's title.
	 */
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

	/**
	 * Example: with 3 categories, whichButton 2 makes category 2 the list's item, scrolls to the
	 * top, clears the rows and reloads page one. 101 is out of that range here and only clears the
	 * arrow's selected state.
	 */
	private void showPopupWindow(final View parent) {
		if (items != null) {
			head_arrows.setSelected(true);
			MMAlert.showPopupWindow(parent, this, null, items,
					CommonUtil.dipToPixel(72), new MMAlert.OnAlertSelectId() {

						@Override
						public void onClick(int whichButton) {
							ULog.d(TAG, "whichButton: " + whichButton);
							if (whichButton < mUserList.guangChangHead.itemList.size()) {
								isPullDown = true;
								mUserList.item = mUserList.guangChangHead.itemList
										.get(whichButton);
								mListView.scrollTo(0, 0);
								mRefreshListView.setRefreshing(true);
								mAdapter.clearItem();
								mUserList.refreshPage();
								mTitle.setText(mUserList.item.title);
							}

							if (whichButton == 101) {
								head_arrows.setSelected(false);
							}
						}

					});
		}
	}

	/**
	 * On confirm (102), sends delBlack for the account. isBlacked starts true, so only a finished
	 * response that turns it false counts as success. Then the row at position is removed if it is
	 * still in range.
	 */
	public void showPopupWindow(final Account account, final int position) {
		MMAlert.showMyAlertDialog(this, getString(R.string.alert), 
				getString(R.string.dialog_cancel_black_title), 
				R.string.ok, R.string.cancel,
				new MMAlert.OnAlertSelectId() {
					@Override
					public void onClick(int whichButton) {
						switch (whichButton) {
						case 102:
							UserRelationship mUserRelationship = new UserRelationship();
							mUserRelationship.isBlacked = true;
							mUserRelationship
									.setListener(new SimpleRequestListener() {

										@Override
										public void onRequestFinished(
												RequestObj rObj) {
											if (!((UserRelationship) rObj).isBlacked) {
												if (UserListSimpleActivity.this == null
														|| isFinishing()) {
													return;
												}
												if (mAdapter != null) {
													// The bounds check guards against the list having
													// changed while the request was in flight.
													if (position >= 0
															&& position < mAdapter
																	.getList()
																	.size()) {
														mAdapter.getList()
																.remove(
																		position);
													}
													mAdapter
															.notifyDataSetChanged();
													Toaster.showLong(
															UserListSimpleActivity.this,
															"解除拉黑成功");
												}
											} else {
												Toaster.showLong(
														UserListSimpleActivity.this,
														"");
											}
										}

										@Override
										public void onRequestFailed(
												RequestObj rObj) {
											Toaster.showLong(
													UserListSimpleActivity.this,
													"");
										}
									});

							mUserRelationship.delBlack(account.uid);
							break;
						default:
							break;
						}
					}
				});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.head_back:
			finish();
			break;
		case R.id.head_title:
			// Tapping the title jumps back to the top, but only when the list has rows.
			if (mAdapter.getCount() > 0) {
				mListView.setSelection(0);
			}
			break;
		case R.id.head_title_linearLayout:
			showPopupWindow(headTitleView);
			break;
		}
	}

	@Override
	public void onPullDownToRefresh() {
		// Refreshing reloads from page one, and the flag makes the result replace the current
		// rows.
		isPullDown = true;
		mUserList.refreshPage();
	}

	@Override
	public void onPullUpToRefresh() {
		if (mUserList.canDoNext()) {
			mUserList.getNextPage();
		} else {
			// With no next page no request is sent, so the listener will not stop the spinner; it
			// is stopped here instead.
			mRefreshListView.onRefreshComplete();
		}
	}

	/**
	 * Used only for blacklist lists; it maps a tapped row to an Account and asks whether to
	 * unblock it.
	 */
	private class BlackOnItemClickListener implements
			android.widget.AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// 列表头占第一个位置
			if ((position - 1) >= 0
					&& (position - 1) < mAdapter.getList().size()) {
				// Example: a tap at list position 3 opens the dialog for adapter row 2. A tap on
				// the header, or past the last row, fails the range check and is ignored.
				showPopupWindow(
						(Account) mAdapter.getList().get(position - 1),
						position - 1);
			}

		}

	}

}
