/*
 * Shows one WeiBoList feed (friends, @me or comments) for the current account in a pull-to-refresh
 * list. onCreateView builds the WeiBoList and wires the views, and onResume posts getNewData to
 * load the first page. Pull-down, pull-up and reaching the last item request new or further pages,
 * and likeListener merges each result into mAdapter and toggles the empty view. In the comment
 * list, tapping an item opens a menu to reply, delete or play. initView must run before initData,
 * because initData uses the list view that initView looks up.
 */
package cn.symetix.gallavia.dynamic;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import cn.symetix.gallavia.adapter.WeiBoAdapterV6;
import cn.symetix.gallavia.main.BaseCheckLoginFragment;
import cn.symetix.gallavia.player.PlayerActivity;
import cn.symetix.gallavia.ui.SendMessageActivity;
import cn.symetix.gonghui.R;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.PauseOnScrollListener;
import com.garretra.kshare.Session;
import com.garretra.kshare.adapter.ArrayListAdapter;
import com.garretra.kshare.http.ContextError;
import com.garretra.kshare.http.KHttpRequest;
import com.garretra.kshare.requestobjs.RequestObj;
import com.garretra.kshare.requestobjs.SimpleRequestListener;
import com.garretra.kshare.requestobjs.WeiBo;
import com.garretra.kshare.requestobjs.WeiBoList;
import com.garretra.kshare.utils.Toaster;
import com.garretra.kshare.utils.ULog;
import com.garretra.kshare.widget.MMAlert;
import com.garretra.kshare.widget.PullToRefreshBase;
import com.garretra.kshare.widget.PullToRefreshListView;

public final class DynamicFragmentItem extends BaseCheckLoginFragment {
	private static final String TAG = "DynamicFragmentItem";
	/**
	 * This is the bundle key for the list type, so that a fragment rebuilt by the system, which
	 * skips newInstance, gets its type back.
	 */
	private static final String KEY_CONTENT = "Fragment:Content";

	private PullToRefreshListView mPullToRefreshListView;
	private ListView listView;
	private WeiBoAdapterV6 adapter;
	private WeiBoAdapterV6 mSimpleAdapter;

	/**
	 * Points at whichever of adapter or mSimpleAdapter initData picked; all list updates and count
	 * checks go through it.
	 */
	private ArrayListAdapter<WeiBo> mAdapter;

	private View noResultView;
	private WeiBoList mWeiBoList;
	private boolean showTitle;
	private WeiBoList.WeiBoListType type;
	/**
	 * Set once getNewData has asked for the first page. It is cleared when the view is rebuilt or
	 * the account changes, so the request is made again only then.
	 */
	private boolean isHaveRequest = false;

	/**
	 * The type goes straight into the field, not into arguments, so onSaveInstanceState and
	 * onCreate are what carry it over recreation.
	 */
	public static DynamicFragmentItem newInstance(WeiBoList.WeiBoListType type) {
		DynamicFragmentItem fragment = new DynamicFragmentItem();
		fragment.type = type;
		ULog.d(TAG, "type = " + type);
		return fragment;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable(KEY_CONTENT, type);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if ((savedInstanceState != null)
				&& savedInstanceState.containsKey(KEY_CONTENT)) {
			type = (WeiBoList.WeiBoListType) savedInstanceState
					.getSerializable(KEY_CONTENT);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		ViewGroup root = (ViewGroup) inflater.inflate(
				R.layout.fragment_dynamic_item_v3, null);
		// A new WeiBoList is built with each view, so paging state from an earlier view is
		// dropped. Its uid records which account the list belongs to, and getNewData compares
		// against it.
		mWeiBoList = new WeiBoList(type);

		mWeiBoList.uid = Session.getCurrentAccount().uid;
		mWeiBoList.setListener(likeListener);
		isHaveRequest = false;

		initView(root);
		// Only the comment and @me lists call initHeadView to show a title bar with a back button.
		if (type == WeiBoList.WeiBoListType.CommentMe) {
			initHeadView(root, R.string.comment);
		}
		if (type == WeiBoList.WeiBoListType.AtMe) {
			initHeadView(root, R.string.message_atme);
		}
		initData();
		return root;
	}

	@Override
	public void onResume() {
		super.onResume();

        // The handler is created on the thread running onResume, and the delay lets the view
        // settle before loading. getNewData checks getActivity() because the fragment may be
        // detached by the time it runs.
        Handler h = new Handler();
        h.postDelayed(new Runnable() {
            public void run() {
                getNewData();
            }
        }, 100);

		ULog.d(TAG, "onResume: mAdapter:" + mAdapter);
		// mAdapter is still null if the view was never created.
		if(mAdapter!=null){
			mAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * 处理标题栏
	 */
	private void initHeadView(View view, int nameResId) {
		// Shows the header, sets its title, and makes back finish the host activity.
		view.findViewById(R.id.head_layout).setVisibility(View.VISIBLE);
		((TextView) view.findViewById(R.id.head_title)).setText(nameResId);
		view.findViewById(R.id.head_back).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						getActivity().finish();
					}
				});
	}

	protected void initView(ViewGroup view) {
		tv_no_login = (View) view.findViewById(R.id.tv_no_login);
		mPullToRefreshListView = (PullToRefreshListView) view
				.findViewById(R.id.public_items_listview);
		noResultView = view.findViewById(R.id.no_result_layout);
	}

	public void initData() {
		listView = mPullToRefreshListView.getRefreshableView();
		mPullToRefreshListView.setOnRefreshListener(mOnRefreshListener);
		mPullToRefreshListView
				.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {

					@Override
					public void onLastItemVisible() {
						// Reaching the last row takes the same path as pulling up: it fetches the
						// next page, or shows a no-more toast.
						if (mOnRefreshListener != null) {
							mOnRefreshListener.onPullUpToRefresh();
						}
					}
				});

		// The comment list gets its own click handler, which opens a menu; the other lists let the
		// adapter handle clicks.
		if (type == WeiBoList.WeiBoListType.CommentMe) {
			mSimpleAdapter = new WeiBoAdapterV6(getActivity());
			listView.setOnItemClickListener(new CommentListViewOnItemClick());
			listView.setAdapter(mSimpleAdapter);
			mAdapter = mSimpleAdapter;
		} else {
			adapter = new WeiBoAdapterV6(getActivity());
			listView.setOnItemClickListener(adapter);
			listView.setAdapter(adapter);
			mAdapter = adapter;
		}
		// Image loading pauses only during flings, not during slow scrolling.
		boolean pauseOnScroll = false; // or true
		boolean pauseOnFling = true; // or false
		PauseOnScrollListener listener = new PauseOnScrollListener(
				ImageLoader.getInstance(), pauseOnScroll, pauseOnFling);
		listView.setOnScrollListener(listener);
	}

	/**
	 * 刷新动态列表
	 */
	public void getNewData() {
		// If the account changed (compared ignoring case), the list and rows are reset. A request
		// is then sent only if none is pending for this account and the account is not anonymous.
		// Example: switching from user A to user B clears A's rows, sets uid to B and loads B's
		// first page.
		if (getActivity() != null) {
			if (!Session.getCurrentAccount().uid
					.equalsIgnoreCase(mWeiBoList.uid)) {
				isHaveRequest = false;
				mWeiBoList.reset();
				mWeiBoList.uid = Session.getCurrentAccount().uid;
				mAdapter.clearItem();
			}
			if (!isHaveRequest && !Session.getCurrentAccount().isAnonymous()) {
				mPullToRefreshListView.setRefreshing(true);
				mWeiBoList.getNew();
				isHaveRequest = true;
				ULog.d(TAG, "onPageSelected ID = " + "getNewData");
			}
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	private PullToRefreshBase.OnRefreshListener2 mOnRefreshListener = new PullToRefreshBase.OnRefreshListener2() {

		@Override
		public void onPullDownToRefresh() {
			// When rows are already shown, the cache is used only if the request fails; with an
			// empty list the UseALL policy is set instead.
			if (mAdapter.getCount() > 0) {
				mWeiBoList
						.setCachePolicy(KHttpRequest.HttpCachePolicy.Cache_Policy_UseCacheWhenFailed);
			} else {
				mWeiBoList.setCachePolicy(KHttpRequest.HttpCachePolicy.Cache_Policy_UseALL);
			}

			RefreshList();
		}

		@Override
		public void onPullUpToRefresh() {
			// Without more data, no request runs and likeListener is never called, so the refresh
			// indicator is stopped here.
			if (mWeiBoList.hasMoreData()) {
				mWeiBoList
						.setCachePolicy(KHttpRequest.HttpCachePolicy.Cache_Policy_UseCacheWhenFailed);
				mWeiBoList.getNextPage();

			} else {
				Toaster.showShort(getActivity(), R.string.listview_no_more);
				mPullToRefreshListView.onRefreshComplete();
			}
		}
	};

	/**
	 * Before reloading, the list is reset to the current account when its uid is empty or differs;
	 * this check is case-sensitive. The reset also forces the UseALL cache policy.
	 */
	private void RefreshList() {
		if (TextUtils.isEmpty(mWeiBoList.uid)
				|| (!(mWeiBoList.uid.equals(Session.getCurrentAccount().uid)))) {
			mWeiBoList.setCachePolicy(KHttpRequest.HttpCachePolicy.Cache_Policy_UseALL);
			mWeiBoList.reset();
			mWeiBoList.uid = Session.getCurrentAccount().uid;
			mAdapter.clearItem();
		}
		mWeiBoList.getNew();
	}

	/**
	 * Each outcome ends the refresh indicator started by getNewData or a pull.
	 */
	private SimpleRequestListener likeListener = new SimpleRequestListener() {
		private boolean useCache = false;

		@Override
		public void onRequestCancel(RequestObj rObj) {
			mPullToRefreshListView.onRefreshComplete();
		}

		@Override
		public void onRequestFailed(RequestObj rObj) {
			mPullToRefreshListView.onRefreshComplete();
			processToken(rObj);
		}

		@Override
		public void onRequestFinished(RequestObj rObj) {
			mPullToRefreshListView.onRefreshComplete();
			// A further page is appended. A fresh first page goes on top, and it replaces the rows
			// when it is at least as long as them. Example: 20 shown and 20 fetched gives clear
			// then 20 rows; 25 shown and 10 fetched puts the 10 above the 25.
			if (mWeiBoList.isMore) {
				mAdapter.addItem(mWeiBoList.getList());
			} else {
				if (mWeiBoList.getList().size() >= mAdapter.getList().size()) {
					mAdapter.clearItem();
				}
				mAdapter.addItem(0, mWeiBoList.getList());
			}

			this.useCache = rObj.isCache();
			isNoResult();
		}
	};

	public void processToken(RequestObj obj) {
	}

	private class CommentListViewOnItemClick implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int itemPosition, long id) {
			// Header rows are subtracted, and out-of-range positions are ignored. Example: with
			// one header, itemPosition 3 maps to list index 2.
			int position = itemPosition - listView.getHeaderViewsCount();
			if (position >= 0 && position < mSimpleAdapter.getList().size()) {
				WeiBo weibo = mSimpleAdapter.getList().get(position);
				if (weibo.type.equalsIgnoreCase("reply")) {
					WeiBo replyTo = weibo.replyTo;
				}

				showChangAlert(mSimpleAdapter.getList().get(position));
			}
		}

	}

	/**
	 * With an empty adapter, shows the no-result view with a tip chosen by list type; any other
	 * type gets blank text. Otherwise the view is hidden.
	 */
	private void isNoResult() {
		if (mAdapter != null && mAdapter.getCount() == 0) {
			noResultView.setVisibility(View.VISIBLE);
			switch (type) {
			case MyFriends_Original:
				((TextView) noResultView.findViewById(R.id.no_result_text_tip))
						.setText("暂无作品动态，快去关注吧");
				break;
			case MyFriends:
				((TextView) noResultView.findViewById(R.id.no_result_text_tip))
						.setText("还没有朋友发新歌，去找个朋友吧");
				break;
			case AtMe:
				((TextView) noResultView.findViewById(R.id.no_result_text_tip))
						.setText("还没有人@你哦，去找个朋友吧");
				break;
			case CommentMe:
				((TextView) noResultView.findViewById(R.id.no_result_text_tip))
						.setText("还没有人评论你哦，去找个朋友吧");
				break;
			default:
				((TextView) noResultView.findViewById(R.id.no_result_text_tip))
				.setText("");
			}
		} else {
			if (noResultView != null) {
				noResultView.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Which menu is shown depends on whether the linked fanchang weibo exists and is not deleted.
	 * Choices are handled by index alone: 0 writes a comment, 1 deletes, 2 opens the player,
	 * whichever array was shown.
	 */
	private void showChangAlert(final WeiBo weibo) {
		WeiBo fangchangWeibo = weibo.getFanchangWeibo();

		String[] items = null;
		if (fangchangWeibo != null && (!fangchangWeibo.isDeleted())) {
			items = getResources().getStringArray(R.array.comment_reply_item);
		} else {
			items = getResources().getStringArray(R.array.reply_and_delete_item);
		}

		MMAlert.showAlertListView(
					getActivity(),
					getResources().getString(R.string.please_select),
					items, null,
					true, new MMAlert.OnAlertSelectId() {

						@Override
						public void onClick(int whichButton) {
							switch (whichButton) {
							case 0:
								SendMessageActivity.launch(
										getActivity(),
										weibo,
										WeiBo.WeiBoType.WriteComment,
										null);
								break;
							case 1:
								// The listener is attached before deleteWeibo runs so that it gets
								// the result.
								weibo.setListener(new SimpleRequestListener() {

									@Override
									public void onRequestFinished(
											RequestObj rObj) {
										// A result code of -1000 counts as success, and the weibo
										// is removed from the comment rows.
										if (rObj.getErrno() == -1000) {
											Toaster.showLong(
													getActivity(),
													R.string.delete_weibo_ok);
											mSimpleAdapter.getList()
													.remove(weibo);
											mSimpleAdapter
													.notifyDataSetChanged();
										} else {
											failToast(rObj);
										}
									}

									@Override
									public void onRequestFailed(
											RequestObj rObj) {
										failToast(rObj);
									}

									private void failToast(
											RequestObj rObj) {
										// If the error maps to the generic unknown-error text, a
										// fixed delete-failed message is shown instead; otherwise
										// the mapped text is shown.
										if ("未知错误"
												.equals(ContextError
														.getErrorString(
																rObj.getErrno(),
																rObj.getErrObj()))) {
											Toaster.showLong(
													getActivity(),
													R.string.delete_weibo_fail);
										} else {
											Toaster.showLong(
													getActivity(),
													ContextError
															.getErrorString(
																	rObj.getErrno(),
																	rObj.getErrObj()));
										}
									}
								});
								weibo.deleteWeibo();
								break;
							case 2:
								PlayerActivity.launch(
										getActivity(),
										weibo);
								break;
							default:
								break;
							}
						}
					});
	}

}
