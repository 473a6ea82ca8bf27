/*
 * Shows one post with a pull-to-refresh list of its comments and an input bar for writing comments
 * or replies. launch passes the post in an intent extra. onCreate resolves it to the thread root,
 * wires the header, input bar and list, and then requests the first comment page. Pages arrive
 * through WeiBoList request objects, whose listeners merge them into commentArrayList or
 * forwardArrayList and rebind the shared CommentAdapter. selectedWeibo holds the reply target;
 * sendMessage writes the comment on it or on the root post, and the listen listener reloads
 * comments two seconds after a successful reply.
 */
package cn.symetix.gallavia.player;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.symetix.gallavia.emoji.EmojiParser;
import cn.symetix.gallavia.pay.HorizontalScrollViewGridView;
import cn.symetix.gallavia.ui.BaseFragmentActivity;
import cn.symetix.gallavia.ui.SendMessageActivity;
import cn.symetix.gallavia.ui.WeiBoListSimpleActivity;
import cn.symetix.gallavia.zone.ZoneActivity;
import cn.symetix.gonghui.R;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.garretra.kshare.Session;
import com.garretra.kshare.adapter.CommentAdapter;
import com.garretra.kshare.http.ContextError;
import com.garretra.kshare.requestobjs.Account;
import com.garretra.kshare.requestobjs.Event;
import com.garretra.kshare.requestobjs.RequestObj;
import com.garretra.kshare.requestobjs.SimpleRequestListener;
import com.garretra.kshare.requestobjs.WeiBo;
import com.garretra.kshare.requestobjs.WeiBoList;
import com.garretra.kshare.utils.KShareUtil;
import com.garretra.kshare.utils.Toaster;
import com.garretra.kshare.widget.MMAlert;
import com.garretra.kshare.widget.PullToRefreshBase;
import com.garretra.kshare.widget.PullToRefreshListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * State is split between the root post (weibo), the post the screen was opened with (inputWeibo)
 * and the current reply target (selectedWeibo). Comment and forward pages live in separate lists,
 * so switching tabs rebinds the adapter without refetching.
 */
public class WeiBoCommentActivity extends BaseFragmentActivity {
	
	private static final String TAG = WeiBoCommentActivity.class.getName();
	
	private EditText inputMessage;
	private LinearLayout emotion_grid_layout;
	private PullToRefreshListView pullListView;
	private ListView mWeiBoListView;
    private ImageView mIconOrInput;
	private CommentAdapter adapter;
	private DisplayImageOptions options;
	/**
	 * Root post whose comments are listed. It equals inputWeibo unless that post is itself a
	 * reply, in which case it is the post replied to.
	 */
	public WeiBo weibo;
	/**
	 * Post passed in the intent, kept unresolved so the avatar taps can read its replyTo and
	 * invite data.
	 */
	public WeiBo inputWeibo;
	/**
	 * Reply target chosen from the list; null means a send comments on the root post. It is
	 * cleared after each send and when the input is tapped while empty.
	 */
	private WeiBo selectedWeibo;
	/**
	 * Paged request for replies; its listener fills commentArrayList.
	 */
	private WeiBoList commentList;
	protected ArrayList<WeiBo> commentArrayList;
	/**
	 * Created on the first forward-tab click and null until then, which initListViewData checks
	 * before reloading forwards.
	 */
	private WeiBoList forwardList;
	protected ArrayList<WeiBo> forwardArrayList;
	protected boolean onClickFavorite;
	
	/**
	 * Saved positions for each tab, swapped by headBtnOnClickListener so switching tabs returns to
	 * the last position on the other tab.
	 */
	protected int forwardListPosition = 0;
	protected int commentListPosition = 0;
	
	public static void launch(Context context, WeiBo weibo) {
		Intent intent = new Intent(context, WeiBoCommentActivity.class);
		// The key "weibo" is the one onCreate reads back with getSerializableExtra.
		intent.putExtra("weibo", weibo);
		context.startActivity(intent);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Restores both posts from onSaveInstanceState, but initWeiBo below sets them again from
		// the intent extra, so the screen ends up showing the extra.
		if(savedInstanceState != null) {
			if(weibo == null) weibo = (WeiBo)savedInstanceState.get("weibo");
			if(inputWeibo == null) inputWeibo = (WeiBo)savedInstanceState.get("input_weibo");
		}
		setContentView(R.layout.activity_weibo_comment_v4);
		
		// Order matters here. initWeiBo must set weibo before initWeiBoView copies weibo.tid into
		// commentList. initListView, called from there, must attach the list listener before
		// initData issues the first request.
		initWeiBo((WeiBo)getIntent().getSerializableExtra("weibo"));
		initHeadView();
		initWeiBoView();
		initData();
	}
	
	/**
	 * Resolves to the thread root so that opening from a reply still lists the whole thread. For
	 * example, given reply R with replyTo P, weibo becomes P while inputWeibo stays R. A null
	 * argument throws on the replyTo read.
	 */
	private void initWeiBo(WeiBo weibo) {
		inputWeibo = weibo;
		if(weibo.replyTo == null) {
			this.weibo = weibo;
		}else {
			this.weibo = weibo.replyTo;
		}
	}
	
	private void initHeadView() {
		((TextView)findViewById(R.id.head_title)).setText(R.string.comment);
		findViewById(R.id.head_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				KShareUtil.hideSoftInputFromActivity(WeiBoCommentActivity.this);
				WeiBoCommentActivity.this.finish();
			}
		});
	}
	
	/**
	 * Re-requests the root post with listen attached. listen acts only on the APIKey_Weibo_Reply
	 * key; other keys fall to its default branch.
	 */
	private void showWeiBoInfo() {
		weibo.setListener(listen);
		weibo.showWeibo();
	}
	
	/**
	 * Loads the first comment page, then sends an Event built from two "listen" labels and the
	 * post's fcid.
	 */
	private void initData() {
		initListViewData();
		Event event = new Event("listen", "listen", weibo.fcid);
		event.SendEvent();
	}
	
	private void initWeiBoView() {
		
		findViewById(R.id.room_message_send_btn).setOnClickListener(mHeadClick);
		inputMessage = (EditText) findViewById(R.id.room_message_input);
		inputMessage.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			// Switches the send button between its normal and active text styles as the input
			// becomes empty or not. It runs on every edit, including setText("") in sendMessage,
			// which restores the normal style.
			public void afterTextChanged(Editable s) {
				if (TextUtils.isEmpty(inputMessage.getText())) {
					((Button) findViewById(R.id.room_message_send_btn))
							.setTextAppearance(WeiBoCommentActivity.this,
									R.style.send_normal_text);
				} else {
					((Button) findViewById(R.id.room_message_send_btn))
							.setTextAppearance(WeiBoCommentActivity.this,
									R.style.send_text);
				}

			}
		});
		// The input, send button and emoji icon share mHeadClick, which routes by view id and
		// blocks anonymous accounts first.
		inputMessage.setOnClickListener(mHeadClick);
		
		mIconOrInput = (ImageView) findViewById(R.id.room_message_gif);
		mIconOrInput.setOnClickListener(mHeadClick);
		
		emotion_grid_layout = (LinearLayout) findViewById(R.id.emotion_grid_layout);
		// The emoji panel starts hidden and empty; showAndHideEmojiDialog builds its grid anew
		// each time it opens.
		emotion_grid_layout.setVisibility(View.GONE);
		emotion_grid_layout.removeAllViews();
		// 20 is the page size passed to WeiBoList; tid ties the request to the root post.
		commentList = new WeiBoList(WeiBoList.WeiBoListType.WeiBoReply, 20);
		commentList.tid = weibo.tid;
		commentArrayList = new ArrayList<WeiBo>();
		initListView();
	}
	
	protected void initListView() {
		pullListView = (PullToRefreshListView) findViewById(R.id.public_items_listview);
		// Labels are set for both pull directions because setPullListViewMode toggles the mode
		// between BOTH and pull-down-only.
		pullListView.setReleaseLabel(getString(R.string.pull_to_refresh_release_label), PullToRefreshBase.Mode.BOTH);
		pullListView.setPullLabel(getString(R.string.pull_to_refresh_pull_label), PullToRefreshBase.Mode.BOTH);
		pullListView.setRefreshingLabel(getString(R.string.pull_to_refresh_refreshing_label), PullToRefreshBase.Mode.BOTH);
		pullListView.setOnRefreshListener(mOnRefreshListener);
		// Reaching the last row runs the same code as a pull-up. The next page loads without
		// dragging, or the no-more toast shows when nothing is left.
		pullListView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
					@Override
					public void onLastItemVisible() {
						if (mOnRefreshListener != null) {
							mOnRefreshListener.onPullUpToRefresh();
						}
					}
				});
		mWeiBoListView = pullListView.getRefreshableView();
		mWeiBoListView.setOnItemClickListener(new CommentListViewOnItemClick());
		mWeiBoListView.setHeaderDividersEnabled(false);
		// One adapter serves both tabs, and refreshUI swaps which list it shows. It receives
		// commentList.tidToName and replyOnClickListener for the reply buttons inside rows.
		adapter = new CommentAdapter(this, commentList.tidToName, replyOnClickListener);
		mWeiBoListView.setAdapter(adapter);
		commentList.setListener(getCommentWeiBolistener);
		
	}
	
	/**
	 * Reloads page one of comments and, if the forward tab was ever opened, clears and reloads
	 * forwards too.
	 */
	protected void initListViewData() {
		commentList.tid = weibo.tid;
		commentList.getNew();
		if (forwardList != null) {
			forwardArrayList.clear();
			forwardList.tid = weibo.tid;
			forwardList.getNew();
		}
	}
	
	/**
	 * Receives the result of writeComment from sendMessage and, through showWeiBoInfo, of the post
	 * reload.
	 */
	private SimpleRequestListener listen = new SimpleRequestListener() {
		@Override
		public void onRequestFinished(RequestObj rObj) {
			if (!isActivityFinishing()) {
				super.onRequestFinished(rObj);
				switch (rObj.getAPIKey()) {
				case APIKey_Weibo_Reply:
					Toaster.showLong(WeiBoCommentActivity.this, "评论成功");
					// After a successful reply, waits 2000 ms, then scrolls to the last header row
					// and shows the refreshing indicator. It then reloads the post and the first
					// comment page so the new reply can appear.
					new Handler().postDelayed(new Runnable() {
						
						@Override
						public void run() {
							mWeiBoListView.smoothScrollToPosition(mWeiBoListView.getHeaderViewsCount() - 1);
							pullListView.setRefreshing(true);
							showWeiBoInfo();
							commentList.getNew();
						}
					}, 2000);
					break;
				default:
					break;
				}
			}
		}

		@Override
		public void onRequestFailed(RequestObj rObj) {
			switch (rObj.getAPIKey()) {
			case APIKey_Weibo_Reply:
				// Shows the text ContextError maps from the errno and error object; failures for
				// other keys are ignored.
				Toaster.showLong(WeiBoCommentActivity.this, ContextError.getErrorString(rObj.getErrno(), rObj.getErrObj()));
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * Receives each comment page; isMore tells a next-page result, which is appended, from a fresh
	 * first page. For example, with 20 loaded, a next page of 20 grows the list to 40, while a
	 * pull-down resets it to the returned 20.
	 */
	private SimpleRequestListener getCommentWeiBolistener = new SimpleRequestListener() {

		@Override
		public void onRequestFinished(RequestObj rObj) {
			if (!isActivityFinishing()) {
				// Stops the refresh spinner before handling data, whichever pull direction started
				// it.
				pullListView.onRefreshComplete();
				if (commentList.isMore) {
					commentArrayList.addAll(commentList.getList());
				} else {
					mWeiBoListView.smoothScrollToPosition(mWeiBoListView.getHeaderViewsCount() - 1);
					// A fresh first page replaces the list, as for forwards.
					commentArrayList.clear();
					commentArrayList.addAll(0, commentList.getList());
				}
				// Rebinds the adapter to commentArrayList and sets the pull mode from commentList,
				// whichever tab is showing.
				adapter.refreshUI(commentArrayList);
				setPullListViewMode(commentList);
			}
		}

		@Override
		public void onRequestFailed(RequestObj rObj) {
			if (!isActivityFinishing()) {
				pullListView.onRefreshComplete();
			}
		}
	};
	
	/**
	 * Same append-or-replace rule as for comments, applied to forwardList and forwardArrayList.
	 */
	private SimpleRequestListener getForwardWeiBolistener = new SimpleRequestListener() {

		@Override
		public void onRequestFinished(RequestObj rObj) {
			if (!isActivityFinishing()) {
				pullListView.onRefreshComplete();
				if (forwardList.isMore) {
					forwardArrayList.addAll(forwardList.getList());
				} else {
					mWeiBoListView.smoothScrollToPosition(mWeiBoListView.getHeaderViewsCount() - 1);
					forwardArrayList.clear();
					forwardArrayList.addAll(0, forwardList.getList());
				}
				adapter.refreshUI(forwardArrayList);
				setPullListViewMode(forwardList);
			}

		}

		@Override
		public void onRequestFailed(RequestObj rObj) {
			if (!isActivityFinishing()) {
				pullListView.onRefreshComplete();
			}
		}
	};
	
	/**
	 * A pull-down reloads the post and the first comment page and stamps the label with the
	 * current date and time; a pull-up pages comments only.
	 */
	private PullToRefreshBase.OnRefreshListener2 mOnRefreshListener = new PullToRefreshBase.OnRefreshListener2() {
		@Override
		public void onPullDownToRefresh() {
			getNew();
		}

		private void getNew() {
			showWeiBoInfo();
			commentList.getNew();
			pullListView.setLastUpdatedLabel("更新时间："
					+ DateUtils.formatDateTime(WeiBoCommentActivity.this,
							System.currentTimeMillis(),
							DateUtils.FORMAT_SHOW_DATE
									| DateUtils.FORMAT_SHOW_TIME
									| DateUtils.FORMAT_ABBREV_ALL));
		}

		@Override
		public void onPullUpToRefresh() {
			// hasMoreData gates paging. Otherwise the spinner started by the pull is stopped here,
			// because no request will reach a listener that calls onRefreshComplete.
			if (commentList.hasMoreData()) {
				commentList.getNextPage();
			} else {
				Toaster.showShort(WeiBoCommentActivity.this,
						R.string.listview_no_more);
				pullListView.onRefreshComplete();
			}
		}
	};
	
	/**
	 * Avatar ids open profiles for anyone; every other id first requires a non-anonymous account.
	 */
	private View.OnClickListener mHeadClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			// 用户头像点击事件
			case R.id.weibo_first_item_user_1_image:
				launchUserZoneActivity();
				break;
			// 邀唱用户头像点击事件
			case R.id.weibo_first_item_user_2_image:
				launchInviteUserZoneActivity();
				break;
			default:
				if(Session.getCurrentAccount().isAnonymous())
				{
					KShareUtil.tipLoginDialog(WeiBoCommentActivity.this);
					return;
				}
				switch (v.getId()) {
				case R.id.room_message_gif:
					showAndHideEmojiDialog();
					break;
				// 输入编辑框点击事件
				case R.id.room_message_input:
					// Tapping an empty input drops any reply target and hint, so the next send
					// comments on the root post; non-empty input keeps the target. Either way the
					// emoji panel closes and the icon returns to the emoji image.
					if (!TextUtils.isEmpty(inputMessage.getText())) {

					} else {
						selectedWeibo = null;
						inputMessage.setHint("");
					}
					if (emotion_grid_layout != null
							&& mIconOrInput != null) {
						emotion_grid_layout.setVisibility(View.GONE);
						emotion_grid_layout.removeAllViews();
						mIconOrInput.setImageResource(R.drawable.room_message_icon_emoji);
					}

					break;
				case R.id.room_message_send_btn:
					sendMessage();
					break;
				}
				break;
			}
		}
	};
	
	/**
	 * Switches between the comment and forward tabs. It saves the position of the tab being left
	 * and restores the other tab's position.
	 */
	private View.OnClickListener headBtnOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_forward:
				commentListPosition = mWeiBoListView.getSelectedItemPosition();
				int headCount = mWeiBoListView.getHeaderViewsCount();
				// If comments are past the header rows but forwards never were, forwards start at
				// the first data row. For example, with one header and comments at row 5,
				// forwardListPosition becomes 1.
				if (commentListPosition >= headCount
						&& forwardListPosition < headCount) {
					forwardListPosition = headCount;
				}
				// The first visit creates and requests the forward list. Until its listener fires,
				// the adapter shows the still-empty forwardArrayList.
				if (forwardList == null) {
					forwardList = new WeiBoList(
							WeiBoList.WeiBoListType.WeiBoForward, 20);
					forwardArrayList = new ArrayList<WeiBo>();
					forwardList.tid = weibo.tid;
					forwardList.setListener(getForwardWeiBolistener);
					forwardList.getNew();
				}

				adapter.refreshUI(forwardArrayList);
				mWeiBoListView.setSelection(forwardListPosition);
				setPullListViewMode(forwardList);
				break;
			case R.id.btn_comment:
				forwardListPosition = mWeiBoListView.getSelectedItemPosition();
				adapter.refreshUI(commentArrayList);
				mWeiBoListView.setSelection(commentListPosition);
				setPullListViewMode(commentList);
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * Reply button inside a row; the row position is read from the view tag, and positions at or
	 * beyond adapter.getItemNum() are ignored.
	 */
	private View.OnClickListener replyOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.comment_reply:
				int position = (Integer) v.getTag();
				if (position < adapter.getItemNum()) {
					selectedWeibo = (WeiBo)adapter.getItem(position);
					inputMessage.setHint("回复" + selectedWeibo.getFullName() + ":");
					showInput();
				}
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * Row tap: the author of the row or of the root post gets a delete-or-reply menu, and anyone
	 * else goes straight to replying.
	 */
	private class CommentListViewOnItemClick implements AdapterView.OnItemClickListener {
		WeiBo.WeiBoType type = null;
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position1,
				long id) {
			// Turns the list position into an adapter index by subtracting header rows. With one
			// header, tapping row 3 gives index 2; header taps go negative and return.
			final int position = position1 - mWeiBoListView.getHeaderViewsCount();
			if (position < 0 || position >= adapter.getList().size()) {
				return;
			}
			if(Session.getCurrentAccount().isAnonymous())
			{
				KShareUtil.tipLoginDialog(WeiBoCommentActivity.this);
				return;
			}
			String[] displayTexts = getResources().getStringArray(
					R.array.reply_item);
			final WeiBo weibo = (WeiBo) adapter.getList().get(position);
			// Offers deletion when the current account's uid matches the tapped comment's author
			// or the root post's author, compared ignoring case.
			if (!TextUtils.isEmpty(WeiBoCommentActivity.this.weibo.uid)
					&& Session.getCurrentAccount() != null
					&& (weibo.uid
							.equalsIgnoreCase(Session.getCurrentAccount().uid) || WeiBoCommentActivity.this.weibo.uid.equalsIgnoreCase(Session.getCurrentAccount().uid))) {
				// type picks which backing list a successful delete removes from; this path sets
				// WriteComment, which selects commentArrayList.
				type = WeiBo.WeiBoType.WriteComment;
				displayTexts = getResources().getStringArray(
						R.array.delete_and_reply_item);
				KShareUtil.hideSoftInputFromActivity(WeiBoCommentActivity.this);
				MMAlert.showAlertListView(WeiBoCommentActivity.this, getString(R.string.please_select),
						displayTexts, null, true,
						new MMAlert.OnAlertSelectId() {
							@Override
							public void onClick(int whichButton) {
								switch (whichButton) {
								// Index 0 deletes the tapped comment; index 1 makes it the reply
								// target.
								case 0:
									weibo.setListener(new SimpleRequestListener() {

										@Override
										public void onRequestFinished(RequestObj rObj) {
											if(!isActivityFinishing())
											{
												// Only errno -1000 is treated as a completed delete;
												// any other errno goes to failToast.
												if(rObj.getErrno() == -1000)
												{
													Toaster.showLong(WeiBoCommentActivity.this, R.string.delete_weibo_ok);
													if(type == WeiBo.WeiBoType.WriteComment)
													{
														commentArrayList.remove(weibo);
													}else
													{
														forwardArrayList.remove(weibo);
													}
													// Also removes the comment from the adapter's own
													// list and notifies it, so the row disappears
													// without a reload.
													adapter.getList().remove(weibo);
													adapter.notifyDataSetChanged();
												}else
												{
													failToast(rObj);
												}
											}
										}

										@Override
										public void onRequestFailed(RequestObj rObj) {
											if(!isActivityFinishing())
											{		
												failToast(rObj);
											}
										}
										
										private void failToast(RequestObj rObj)
										{
											// When ContextError returns the fixed string compared
											// here, the delete_weibo_fail resource is shown in its
											// place.
											if("未知错误".equals(ContextError.getErrorString(rObj.getErrno(), rObj.getErrObj())))
											{
												Toaster.showLong(WeiBoCommentActivity.this, R.string.delete_weibo_fail);
											}else
											{
												Toaster.showLong(WeiBoCommentActivity.this, ContextError.getErrorString(rObj.getErrno(), rObj.getErrObj()));
											}
										}
									});
									weibo.deleteWeibo();
									break;
								case 1:
									selectedWeibo = weibo;
									inputMessage.setHint("回复" + selectedWeibo.getFullName()
											+ ":");
									// showInput runs 100 ms later rather than inside the alert
									// callback.
									new Handler().postDelayed(new Runnable() {
										
										@Override
										public void run() {
											showInput();
										}
									}, 100);
									break;
								default:
									break;
								}
							}
						});
			} else {
				selectedWeibo = (WeiBo) adapter.getItem(position);
				inputMessage.setHint("回复"
						+ selectedWeibo.getFullName() + ":");
				showInput();
			}
		}

	}
	
	
	
	
	/**
	 * Listeners call this before touching views, so results that arrive after finish() are
	 * dropped.
	 */
	private boolean isActivityFinishing() {
		return this == null || this.isFinishing();
	}
	

	/**
	 * Profile of the root author: the opening post's replyTo when set, otherwise the opening
	 * post's own author, turned into an Account from username and uid.
	 */
	private void launchUserZoneActivity() {
		KShareUtil.hideSoftInputFromActivity(WeiBoCommentActivity.this);
		WeiBo replyTo;
		if(inputWeibo.replyTo != null)
		{
			replyTo = inputWeibo.replyTo;
		}else
		{
			replyTo = inputWeibo;
		}
		Account account = new Account(replyTo.username);
		account.uid = replyTo.uid;
		ZoneActivity.launch(this, account);
	}
	
	private void launchInviteUserZoneActivity()
	{
		KShareUtil.hideSoftInputFromActivity(WeiBoCommentActivity.this);
		// Opens the profile only when the invite post exists and is not deleted.
		WeiBo invite = inputWeibo.getInviteWeibo();
		if (invite != null && !invite.isDeleted()) {
			Account account = new Account(invite.username);
			account.uid = invite.uid;
			ZoneActivity.launch(this, account);
		}
	}
	
	/**
	 * Lists ListHeChang posts for the invite's yq_id under a fixed title; nothing happens without
	 * an invite post.
	 */
	private void launchHeChangListActivity()
	{
		KShareUtil.hideSoftInputFromActivity(WeiBoCommentActivity.this);
		WeiBo invite = inputWeibo.getInviteWeibo();
		if (invite != null) {
			WeiBoList weibos = new WeiBoList(WeiBoList.WeiBoListType.ListHeChang);
			weibos.yqid = invite.yq_id;
			weibos.mTitle = "合唱";
			WeiBoListSimpleActivity.launch(this, weibos);
		}
	}
	
	private void sendMessage() {
		String content = inputMessage.getText().toString();
		// Empty content shows a centred toast and sends nothing.
		if (TextUtils.isEmpty(content)) {
			Toaster.showLongAtCenter(
					WeiBoCommentActivity.this, "信息不能为空");
		} else {
			// The target is the selected reply if there is one, otherwise the root post. The
			// content is written onto that object before writeComment, and listen handles the
			// outcome.
			WeiBo sendWeibo = (selectedWeibo != null) ? selectedWeibo : weibo;
			sendWeibo.content = content;
			sendWeibo.setListener(listen);
			sendWeibo.writeComment();
			 KShareUtil.hideSoftInputFromActivity(WeiBoCommentActivity.this);
			emotion_grid_layout.setVisibility(View.GONE);
			emotion_grid_layout.removeAllViews();
			if (mIconOrInput != null) {
				mIconOrInput
						.setImageResource(R.drawable.room_message_icon_emoji);
			}
			// Clearing the text, hint and target resets the bar to commenting on the root post;
			// the text is cleared before the request result comes back.
			inputMessage.setText("");
			inputMessage.setHint("");
			selectedWeibo = null;
			Toaster.showShort(WeiBoCommentActivity.this,
					"正在发送...");
		}
	}
	
	/**
	 * Toggles the emoji panel. When the panel is hidden, it hides the keyboard, shows a new grid
	 * of DEFAULT_EMOJI_RES_IDS and switches the icon to the input image. When the panel is shown,
	 * showInput closes it.
	 */
	private void showAndHideEmojiDialog() {
		if (emotion_grid_layout != null)
		{
			final EmojiParser emoji = EmojiParser.getInstance();
			if (emotion_grid_layout.getVisibility() == View.GONE) {
				KShareUtil.hideSoftInputFromActivity(WeiBoCommentActivity.this);
				Integer iconDefaultIds[] = EmojiParser.DEFAULT_EMOJI_RES_IDS;
				emotion_grid_layout.setVisibility(View.VISIBLE);
				mIconOrInput
						.setImageResource(R.drawable.room_message_icon_input);
				final List<Integer> itemLists = Arrays.asList(iconDefaultIds);
				HorizontalScrollViewGridView listItemGridViews = new HorizontalScrollViewGridView(
						WeiBoCommentActivity.this, itemLists);
				View view = listItemGridViews
						.show(new AdapterView.OnItemClickListener() {

							@Override
							public void onItemClick(AdapterView<?> parent,
									View view, int position, long id) {
								// Maps the tapped item back to its index in itemLists and uses
								// that index into mEmojiTexts, skipping indices outside that
								// array. The span text is inserted at the cursor.
								int iconPos = itemLists.indexOf(parent
										.getAdapter().getItem(position));
								if (iconPos >= 0
										&& iconPos < EmojiParser.mEmojiTexts.length) {
									CharSequence cs = emoji
											.addEmojiSpans(
													EmojiParser.mEmojiTexts[iconPos],
													WeiBoCommentActivity.this);
									if (inputMessage != null) {
										inputMessage
												.getText()
												.insert(inputMessage
														.getSelectionStart(),
														cs);
									}
								}
							}
						});
				emotion_grid_layout.addView(view);
			} else {
				showInput();
			}
		}
	}
	
	/**
	 * Focuses the input and opens the keyboard, then closes the emoji panel so only one of the two
	 * is shown.
	 */
	private void showInput()
	{
		inputMessage.setFocusable(true);
		inputMessage.requestFocus();
		inputMessage.setFocusableInTouchMode(true);
		KShareUtil.showSoftInputFromActivity(WeiBoCommentActivity.this, inputMessage);
		emotion_grid_layout.setVisibility(View.GONE);
		emotion_grid_layout.removeAllViews();
		if (mIconOrInput != null) {
			mIconOrInput.setImageResource(R.drawable.room_message_icon_emoji);
		}
	}
	
	/**
	 * Back first closes an open emoji panel; only when the panel is hidden does the activity
	 * handle back normally.
	 */
	@Override
	public void onBackPressed() {
		if (emotion_grid_layout != null
				&& emotion_grid_layout.getVisibility() == View.VISIBLE
				&& mIconOrInput != null) {
			emotion_grid_layout.setVisibility(View.GONE);
			emotion_grid_layout.removeAllViews();
			mIconOrInput.setImageResource(R.drawable.room_message_icon_emoji);
		} else {
			super.onBackPressed();
		}
	}
	
	/**
	 * With no post given, uses the root post with commentList's tid before launching
	 * SendMessageActivity with the type.
	 */
	private void showSendMessageView(final WeiBo.WeiBoType type, WeiBo weibo) {
		KShareUtil.hideSoftInputFromActivity(WeiBoCommentActivity.this);
		if(weibo == null)
		{
			weibo = this.weibo;
			weibo.tid = this.commentList.tid;
		}
		SendMessageActivity.launch(this, weibo, type, null);
	}
	
	/**
	 * BOTH allows pull-up paging; once the list reports no more data, only pull-down refresh
	 * remains.
	 */
	private void setPullListViewMode(WeiBoList weiboList) {
		if (weiboList.hasMoreData()) {
			pullListView.setMode(PullToRefreshBase.Mode.BOTH);
		} else {
			pullListView.setMode(PullToRefreshBase.Mode.PULL_DOWN_TO_REFRESH);
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Written under the keys onCreate reads; null posts are not stored.
		if(inputWeibo != null)outState.putSerializable("input_weibo", inputWeibo);
		if(weibo != null)outState.putSerializable("weibo", weibo);
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
