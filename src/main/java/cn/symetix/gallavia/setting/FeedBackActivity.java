/*
 * Shows a feedback thread and the replies to it. onCreate builds a WeiBo whose tid comes from the
 * "common_suggestion" config entry and refreshes it. When that load succeeds, listener fills
 * inputWeibo and weibo, builds the list header views and the comment WeiBoList, then fills the
 * header and requests the first page. Comments and forwards share one CommentAdapter, and the
 * first RadioButton of the hidden groupHead records which list is active. Replies go through
 * SendMessageActivity, and mail feedback goes through the KShareUtil mail helper.
 */
package cn.symetix.gallavia.setting;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import cn.symetix.gallavia.ui.BaseFragmentActivity;
import cn.symetix.gallavia.ui.SendMessageActivity;
import cn.symetix.gallavia.utils.ReportUtil;
import cn.symetix.gallavia.zone.ZoneActivity;
import cn.symetix.gonghui.R;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.garretra.kshare.KShareApplication;
import com.garretra.kshare.Session;
import com.garretra.kshare.adapter.CommentAdapter;
import com.garretra.kshare.http.ContextError;
import com.garretra.kshare.requestobjs.Account;
import com.garretra.kshare.requestobjs.Event;
import com.garretra.kshare.requestobjs.RequestObj;
import com.garretra.kshare.requestobjs.SimpleRequestListener;
import com.garretra.kshare.requestobjs.UrlConfig;
import com.garretra.kshare.requestobjs.WeiBo;
import com.garretra.kshare.requestobjs.WeiBo.WeiBoType;
import com.garretra.kshare.requestobjs.WeiBoList;
import com.garretra.kshare.utils.ImageUtil;
import com.garretra.kshare.utils.KShareUtil;
import com.garretra.kshare.utils.NetWorkUtil;
import com.garretra.kshare.utils.Toaster;
import com.garretra.kshare.utils.UIUtil;
import com.garretra.kshare.utils.ULog;
import com.garretra.kshare.widget.MMAlert;
import com.garretra.kshare.widget.PullToRefreshBase;
import com.garretra.kshare.widget.PullToRefreshBase.Mode;
import com.garretra.kshare.widget.PullToRefreshListView;

import java.util.ArrayList;

public class FeedBackActivity extends BaseFragmentActivity {
	private static final String TAG = "CommentActivity";
	int totalImageView = 0;
	int mReadFileIndex = 0;
	/**
	 * inputWeibo is the item exactly as loaded. weibo is its replyTo parent when there is one,
	 * otherwise the same object. Counters, tid and favorite state are all read from weibo.
	 */
	public WeiBo inputWeibo;
	public WeiBo weibo;
	private TextView headTitle;

	private ListView mWeiBoListView;
	private View mWeiBoListHeadView1, mWeiBoListHeadView2;
	private Button mReply;

	private ImageView mWeiBoUser1;
	private TextView mWeiBoUserName1;
	private TextView mWeiBoContent;

	/**
	 * Passes no extras: the thread to show is always taken from config in onCreate, not from the
	 * intent.
	 */
	public static void launch(Context c) {
		Intent intent = new Intent(c, FeedBackActivity.class);
		c.startActivity(intent);
	}

	private ImageLoader imgLoader = ImageLoader.getInstance();
	DisplayImageOptions options = ImageUtil.getOvalDefaultOption();

	/**
	 * Stays GONE, but the checked state of its child 0 is what every listener checks to decide
	 * whether comments (checked) or forwards (unchecked) are on screen.
	 */
	private RadioGroup groupHead; // head_rb_group
	/**
	 * Header-adjusted list positions remembered per tab, so switching tabs returns each list to
	 * where it was left.
	 */
	protected int forwardListPosition = 0;
	protected int commentListPosition = 0;

	private TextView btn_forward, btn_comment, btn_listen_count;
	private TextView btn_forward_top, btn_comment_top, btn_listen_count_top;
	private RadioGroup groupHeadTop; // head_rb_group

	/**
	 * forwardList and forwardArrayList stay null until the forward tab is first opened, so code
	 * that touches them checks forwardList for null first.
	 */
	private WeiBoList forwardList, commentList;
	protected ArrayList<WeiBo> forwardArrayList;
	protected ArrayList<WeiBo> commentArrayList;

	private PullToRefreshListView pullListView;
	private CommentAdapter adapter;

	protected boolean onClickFavorite;

	/**
	 * Order matters on a result whose errno is -1000: initWeiBo must set weibo before
	 * initWeiBoView reads weibo.tid, and initWeiBoView must create the header views and buttons
	 * before initData writes into them. Any other errno leaves the screen with only the title bar.
	 */
	private SimpleRequestListener listener = new SimpleRequestListener() {
		@Override
		public void onRequestFinished(RequestObj rObj) {
			if (rObj.getErrno() == -1000) {
				initWeiBo((WeiBo) rObj);
				initWeiBoView();
				initData();
			}
		}

		@Override
		public void onRequestFailed(RequestObj rObj) {
			Toaster.showShortToast(ContextError.getErrorString(rObj.getErrno(), rObj.getErrObj()));
		}
	};

	protected boolean isRunningBg = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Fills each of the two items from the Bundle under the keys onSaveInstanceState writes,
		// and only while the field is still null.
		if (savedInstanceState != null) {
			if (weibo == null) {
				weibo = (WeiBo) savedInstanceState.get("weibo");
			}
			if (inputWeibo == null) {
				inputWeibo = (WeiBo) savedInstanceState.get("input_weibo");
			}
		}

		setContentView(R.layout.activity_feedback_v4);

		// refresh() loads asynchronously and listener finishes setup. initView only wires the back
		// button and the title, so the list, header and tab views stay null until the load
		// returns.
		inputWeibo = new WeiBo();
		inputWeibo.tid = UrlConfig.getConfigUrl("common_suggestion");
		if (inputWeibo != null) {

			inputWeibo.setListener(listener);
			inputWeibo.refresh();
			initView();
		}
	}

	/**
	 * For example, if the loaded item is a reply to post P, inputWeibo is the reply and weibo
	 * becomes P. A top-level item is stored in both fields.
	 */
	private void initWeiBo(WeiBo weibo) {
		this.inputWeibo = weibo;
		if (weibo.replyTo == null) {
			this.weibo = weibo;
		} else {
			this.weibo = weibo.replyTo;
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Each item is stored as a Serializable only when non-null, so a missing key on restore
		// simply leaves that field as it is.
		if (inputWeibo != null) {
			outState.putSerializable("input_weibo", inputWeibo);
		}
		if (weibo != null) {
			outState.putSerializable("weibo", weibo);
		}
		super.onSaveInstanceState(outState);
	}

	private void initView() {
		findViewById(R.id.head_back).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				FeedBackActivity.this.finish();
			}
		});

		headTitle = (TextView) this.findViewById(R.id.head_title);
		headTitle.setText(R.string.setting_default_suggest);
	}

	/**
	 * Re-fetches the thread details. weiboShowListen rewrites the counter labels when the answer
	 * comes back, so this is called again on every pull-down.
	 */
	private void showWeiBoInfo() {

		// 异步请求微博详情
		weibo.setListener(weiboShowListen);
		weibo.showWeibo();
	}

	/**
	 * Runs only from listener after initWeiBoView. The first check copies the app-wide favorite
	 * list into weibo.isfavorited before setFavoriteState syncs it back.
	 */
	private void initData() {
		if (KShareApplication.getInstance().getFavoriteTidList().contains(weibo.tid)) {
			weibo.isfavorited = true;
		}
		setFavoriteState();
		WeiBo song;

		WeiBo invite_weibo = null;
		// Picks the same item initWeiBo chose for weibo, so the header shows the parent's author
		// and text when the loaded item is a reply.
		if (inputWeibo.replyTo != null) {
			song = inputWeibo.replyTo;
		} else {
			song = inputWeibo;
		}

		imgLoader.displayImage(song.face, mWeiBoUser1, options);
		mWeiBoUserName1.setText(song.getFullName());
		mWeiBoContent.setText(song.real_content);
		setURLSpan(mWeiBoContent);
		invite_weibo = inputWeibo.getInviteWeibo();

		// INVITE and HECHANG give the narrow two-user name width. Other types get the full-width
		// single-user layout.
		switch (inputWeibo.getFanChangType()) {
		case INVITE: // 应邀合唱，
		case HECHANG: // 合唱
			initFirstUserInfo(2);
			break;
		default:
			initFirstUserInfo(1);
			break;
		}
		if (invite_weibo != null) {
			String otherstring = getResources().getString(R.string.playmusic_hechang_num_string);
			String endString = getResources().getString(R.string.playmusic_hechang_num_end_string);
			String hcString = otherstring + invite_weibo.hc_count + endString;
		}

		// With no invite weibo, the single-user layout is applied after the switch, whatever the
		// type chose.
		if (invite_weibo == null) {
			initFirstUserInfo(1);
		}

		// Labels are first set from the values already held and are set again when the detail
		// request returns.
		showWeiBoInfo();

		final String forward_num_string = "转发:";
		final String comment_num_string = "反馈:";
		btn_comment.setText(comment_num_string + weibo.replys);
		btn_forward.setText(forward_num_string + weibo.forwards);
		btn_listen_count.setText(weibo.listend_count);

		initListViewData();

		// send listen count
		Event evt = new Event("listen", "listen", weibo.fcid);
		evt.SendEvent();
	}

	/**
	 * Only 1 and 2 change anything; other values leave the name view as it is. In case 2 the width
	 * is 130 scaled by density, e.g. 130 × 2.0 gives 260 px.
	 */
	private void initFirstUserInfo(int num) { // 1:only first , 2: two
		ViewGroup.LayoutParams pa = mWeiBoUserName1.getLayoutParams();
		switch (num) {
		case 1:
			mWeiBoUser1.setVisibility(View.VISIBLE);
			mWeiBoUserName1.setVisibility(View.VISIBLE);
			mWeiBoUserName1.setGravity(Gravity.CENTER);
			pa.width = LayoutParams.MATCH_PARENT;
			mWeiBoUserName1.setLayoutParams(pa);
			break;
		case 2:
			mWeiBoUser1.setVisibility(View.VISIBLE);
			mWeiBoUserName1.setVisibility(View.VISIBLE);
			mWeiBoUserName1.setGravity(Gravity.CENTER);
			pa.width = (int) (130 * UIUtil.getInstance().getDensity());
			mWeiBoUserName1.setLayoutParams(pa);
			break;
		}
	}

	/**
	 * Avatar and zone taps open the author's zone without a login check, and the second user's
	 * image does nothing. Reply and forward first send an anonymous account to the login dialog.
	 */
	private OnClickListener mHeadClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.comment_user_zone_enter:
			case R.id.weibo_first_item_user_1_image:
				launchUserZoneActivity();
				break;
			case R.id.weibo_first_item_user_2_image:
				break;
			default:
				if (Session.getCurrentAccount().isAnonymous()) {
					KShareUtil.tipLoginDialog(FeedBackActivity.this);
					break;
				}
				switch (v.getId()) {
				case R.id.playmusic_weibo_reply:
					showFeedBackTypePopupWindow();
					break;
				case R.id.playmusic_weibo_forward:
					showSendMessageView(WeiBoType.WriteForward, null, false);
					break;
				}
			}
		}
	};

	protected View stayOnTopTabView;

	/**
	 * Binds the first header's author face, name and text views. Both the face and the zone area
	 * open the same user zone.
	 */
	private void initWeiBoListHead(View v) {
		mWeiBoUser1 = (ImageView) v.findViewById(R.id.comment_user_face);
		mWeiBoUserName1 = (TextView) v.findViewById(R.id.comment_user_name);
		mWeiBoContent = (TextView) v.findViewById(R.id.comment_text);

		// head
		v.findViewById(R.id.comment_user_zone_enter).setOnClickListener(mHeadClick);
		mWeiBoUser1.setOnClickListener(mHeadClick);
	}

	/**
	 * Builds both list headers. The second holds the tab bar, where the forward button, the
	 * divider and the listen count are hidden, so only the comment counter shows. Child 0 is
	 * checked so the comment list starts active.
	 */
	private void initWeiBoView() {
		// menu
		mReply = (Button) findViewById(R.id.playmusic_weibo_reply);
		mReply.setOnClickListener(mHeadClick);

		mWeiBoListHeadView1 = getLayoutInflater().inflate(R.layout.comment_listview_head, null);
		initWeiBoListHead(mWeiBoListHeadView1);
		mWeiBoListHeadView2 = getLayoutInflater().inflate(R.layout.playmusic_weibo_head_layout_2, null);

		groupHead = (RadioGroup) mWeiBoListHeadView2.findViewById(R.id.head_rb_group);
		groupHead.setVisibility(View.GONE);
		((RadioButton) groupHead.getChildAt(0)).setChecked(true);
		((RadioButton) groupHead.getChildAt(1)).setChecked(false);

		// head menu
		btn_comment = (TextView) mWeiBoListHeadView2.findViewById(R.id.btn_comment);
		btn_comment.setOnClickListener(headBtnOnClickListener);
		btn_comment.setSelected(false);

		btn_forward = (TextView) mWeiBoListHeadView2.findViewById(R.id.btn_forward);
		btn_forward.setVisibility(View.GONE);

		btn_forward.setOnClickListener(headBtnOnClickListener);

		mWeiBoListHeadView2.findViewById(R.id.bg_divider).setVisibility(View.GONE);

		btn_listen_count = (TextView) mWeiBoListHeadView2.findViewById(R.id.weibo_song_listen_num);
		btn_listen_count.setVisibility(View.GONE);
		// commentList is bound to the thread's tid here, and initListViewData sets it again before
		// each first-page request.
		commentList = new WeiBoList(WeiBoList.WeiBoListType.WeiBoReply, 20);
		commentList.tid = weibo.tid;
		commentArrayList = new ArrayList<WeiBo>();

		// Must come after both header views exist, because initListView adds them to the ListView
		// and hands commentList.tidToName to the adapter.
		initListView();
	}

	// span to view
	private void setURLSpan(TextView tv) {
		CharSequence text = tv.getText();
		if (text instanceof Spannable) {
			int end = text.length();
			Spannable sp = (Spannable) tv.getText();
			URLSpan[] spans = sp.getSpans(0, end, URLSpan.class);

			SpannableStringBuilder style = new SpannableStringBuilder(text);
			style.clearSpans(); // should clear old spans

			for (URLSpan span : spans) {
				JayceSpan mySpan = new JayceSpan(span.getURL());
				style.setSpan(mySpan, sp.getSpanStart(span), sp.getSpanEnd(span),
						Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
			}
			tv.setText(style);
		}
	}

	/**
	 * Opens its stored URL when tapped.
	 */
	private class JayceSpan extends ClickableSpan {
		private String mSpan;

		JayceSpan(String span) {
			mSpan = span;
		}

		@Override
		public void onClick(View widget) {
			ULog.e(TAG, "span:" + mSpan);
			try {
				// A link containing the mail suffix goes to the mail helper with "mailto:"
				// stripped. Any other link is sent as ACTION_VIEW, and an exception such as having
				// no app to open it is caught and ignored.
				if (mSpan.contains("@mail.example")) {
					KShareUtil.sendMailByIntent(FeedBackActivity.this, Uri.parse(mSpan).toString().replace("mailto:", ""));
				} else {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(mSpan));
					startActivity(intent);
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * stayOnTopTabView is a second copy of the tab bar in the activity layout, pinned above the
	 * list. It gets the same hidden parts and the same click listener as the in-list copy.
	 */
	protected void initListView() {
		stayOnTopTabView = findViewById(R.id.playmusic_weibo_head_layout_2);

		btn_comment_top = (TextView) stayOnTopTabView.findViewById(R.id.btn_comment);
		btn_comment_top.setOnClickListener(headBtnOnClickListener);
		btn_comment_top.setSelected(false);

		stayOnTopTabView.findViewById(R.id.bg_divider).setVisibility(View.GONE);

		btn_forward_top = (TextView) stayOnTopTabView.findViewById(R.id.btn_forward);
		btn_forward_top.setOnClickListener(headBtnOnClickListener);
		btn_forward_top.setVisibility(View.GONE);

		btn_listen_count_top = (TextView) stayOnTopTabView.findViewById(R.id.weibo_song_listen_num);
		btn_listen_count_top.setVisibility(View.GONE);

		groupHeadTop = (RadioGroup) stayOnTopTabView.findViewById(R.id.head_rb_group);
		groupHeadTop.setVisibility(View.GONE);

		pullListView = (PullToRefreshListView) findViewById(R.id.public_items_listview);
		pullListView.setReleaseLabel(getString(R.string.pull_to_refresh_release_label), Mode.BOTH);
		pullListView.setPullLabel(getString(R.string.pull_to_refresh_pull_label), Mode.BOTH);
		pullListView.setRefreshingLabel(getString(R.string.pull_to_refresh_refreshing_label), Mode.BOTH);
		pullListView.setOnRefreshListener(mOnRefreshListener);

		mWeiBoListView = pullListView.getRefreshableView();
		mWeiBoListView.setOnItemClickListener(new CommentListViewOnItemClick());
		mWeiBoListView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// show the pinned tab bar once the list head has scrolled away
				if (firstVisibleItem >= 2) {
					if (stayOnTopTabView.getVisibility() == View.INVISIBLE) {
						stayOnTopTabView.setVisibility(View.VISIBLE);
					}
				} else if (firstVisibleItem <= 1) {
					if (stayOnTopTabView.getVisibility() == View.VISIBLE) {
						stayOnTopTabView.setVisibility(View.INVISIBLE);
					}
				}
			}
		});

		// Adding the headers before setAdapter keeps them ahead of the rows, so item positions are
		// always offset by getHeaderViewsCount().
		mWeiBoListView.setHeaderDividersEnabled(false);
		mWeiBoListView.addHeaderView(mWeiBoListHeadView1);
		mWeiBoListView.addHeaderView(mWeiBoListHeadView2);
		adapter = new CommentAdapter(this, commentList.tidToName, replyOnClickListener);
		mWeiBoListView.setAdapter(adapter);

		// The listener is attached before initListViewData calls getNew, so the first page is
		// always delivered to getCommentWeiBolistener.
		commentList.setListener(getCommentWeiBolistener);
	}

	/**
	 * Writes the pinned tab labels and loads page one of the comments. If the forward list has
	 * already been created, its array is cleared and it is reloaded as well.
	 */
	protected void initListViewData() {
		String forward_num_string = "转发:";
		String comment_num_string = "反馈:";

		btn_comment_top.setText(comment_num_string + weibo.replys);
		btn_forward_top.setText(forward_num_string + weibo.forwards);
		btn_listen_count_top.setText(weibo.listend_count);
		commentList.tid = weibo.tid;
		commentList.getNew();
		if (forwardList != null) {
			forwardArrayList.clear();
			forwardList.tid = weibo.tid;
			forwardList.getNew();
		}
	}

	/**
	 * Reads the counts from weibo rather than from rObj. Each label is null-checked and skipped
	 * while the activity is finishing.
	 */
	private SimpleRequestListener weiboShowListen = new SimpleRequestListener() {
		@Override
		public void onRequestFinished(RequestObj rObj) {
			if (!isActivityFinishing()) {
				super.onRequestFinished(rObj);
				if (btn_comment != null) {
					btn_comment.setText("反馈:" + weibo.replys);
				}
				if (btn_forward != null) {
					btn_forward.setText("转发:" + weibo.forwards);
				}
				if (btn_listen_count != null) {
					btn_listen_count.setText(weibo.listend_count);
				}

				if (btn_comment_top != null) {
					btn_comment_top.setText("反馈:" + weibo.replys);
				}
				if (btn_forward_top != null) {
					btn_forward_top.setText("转发:" + weibo.forwards);
				}
				if (btn_listen_count_top != null) {
					btn_listen_count_top.setText(weibo.listend_count);
				}
			}
		}
	};

	/**
	 * Every outcome ends the pull-to-refresh spinner, including failures.
	 */
	private SimpleRequestListener getCommentWeiBolistener = new SimpleRequestListener() {
		@Override
		public void onRequestFinished(RequestObj rObj) {
			if (!isActivityFinishing()) {
				pullListView.onRefreshComplete();

				// A next-page result is appended. A fresh result replaces what is already held,
				// and the list scrolls back to the tab header (header count - 1 = position
				// 1).
				if (commentList.isMore) {
					commentArrayList.addAll(commentList.getList());
				} else {
					mWeiBoListView.smoothScrollToPosition(mWeiBoListView.getHeaderViewsCount() - 1);
					commentArrayList.clear();
					commentArrayList.addAll(0, commentList.getList());
				}
				// Data is always kept in commentArrayList, but the adapter and pull mode change
				// only when the comment tab is active. A result that lands while the forward tab
				// is open shows up on the next switch back.
				boolean onClickFullComment = ((RadioButton) groupHead.getChildAt(0)).isChecked();
				if (onClickFullComment) {
					adapter.refreshUI(commentArrayList);
					setPullListViewMode(commentList);
				}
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
	 * Mirrors the comment listener for forwards, and checks child 1 instead of child 0 for the
	 * active tab.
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
					// As with the comment list, a fresh forward result replaces the whole array.
					forwardArrayList.clear();
					forwardArrayList.addAll(0, forwardList.getList());
				}
				boolean onClickFullComment = ((RadioButton) groupHead.getChildAt(1)).isChecked();
				if (onClickFullComment) {
					adapter.refreshUI(forwardArrayList);
					setPullListViewMode(forwardList);
				}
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
	 * Pull-down re-fetches the details and page one of whichever tab is active. Pull-up asks for
	 * the next page only when that tab already holds rows, so an empty list never requests page
	 * two.
	 */
	private PullToRefreshBase.OnRefreshListener2 mOnRefreshListener = new PullToRefreshBase.OnRefreshListener2() {

		@Override
		public void onPullDownToRefresh() {
			getNew();
		}

		private void getNew() {
			showWeiBoInfo();
			// Do work to refresh the list here.
			if (((RadioButton) groupHead.getChildAt(0)).isChecked()) {
				commentList.getNew();
			} else {
				forwardList.getNew();
			}
			pullListView.setLastUpdatedLabel("更新时间："
					+ DateUtils.formatDateTime(FeedBackActivity.this, System.currentTimeMillis(),
							DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
		}

		@Override
		public void onPullUpToRefresh() {
			if (((RadioButton) groupHead.getChildAt(0)).isChecked()) {
				if (commentArrayList.size() > 0)
					commentList.getNextPage();
			} else {
				if (forwardArrayList.size() > 0)
					forwardList.getNextPage();
			}
		}
	};

	/**
	 * Serves both the in-list and the pinned tab bars, and the handler keeps both radio groups in
	 * step. Tapping the tab that is already active does nothing.
	 */
	private OnClickListener headBtnOnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_forward:
				if (!((RadioButton) groupHead.getChildAt(1)).isChecked()) {
					// Saves the comment position before leaving. If the comments were scrolled
					// past the headers (e.g. header count 2, position 5) while the saved forward
					// position is still inside them, forwards open at position 2, the first row.
					commentListPosition = mWeiBoListView.getSelectedItemPosition();
					int headViewCount = mWeiBoListView.getHeaderViewsCount();
					if (commentListPosition >= headViewCount && forwardListPosition < headViewCount) {
						forwardListPosition = headViewCount;
					}
					// The forward list is created lazily on the first switch. The adapter briefly
					// shows the empty array until getForwardWeiBolistener fills it.
					if (forwardList == null) {
						forwardList = new WeiBoList(WeiBoList.WeiBoListType.WeiBoForward, 20);
						forwardArrayList = new ArrayList<WeiBo>();
						forwardList.tid = weibo.tid;
						forwardList.setListener(getForwardWeiBolistener);
						forwardList.getNew();
					}

					adapter.refreshUI(forwardArrayList);
					mWeiBoListView.setSelection(forwardListPosition);
					setPullListViewMode(forwardList);

					((RadioButton) groupHead.getChildAt(0)).setChecked(false);
					((RadioButton) groupHead.getChildAt(1)).setChecked(true);

					((RadioButton) groupHeadTop.getChildAt(0)).setChecked(false);
					((RadioButton) groupHeadTop.getChildAt(1)).setChecked(true);
				}
				break;
			case R.id.btn_comment:
				if (!((RadioButton) groupHead.getChildAt(0)).isChecked()) {
					forwardListPosition = mWeiBoListView.getSelectedItemPosition();

					adapter.refreshUI(commentArrayList);
					mWeiBoListView.setSelection(commentListPosition);
					setPullListViewMode(commentList);

					((RadioButton) groupHead.getChildAt(0)).setChecked(true);
					((RadioButton) groupHead.getChildAt(1)).setChecked(false);

					((RadioButton) groupHeadTop.getChildAt(0)).setChecked(true);
					((RadioButton) groupHeadTop.getChildAt(1)).setChecked(false);
				}
				break;

			default:
				break;
			}
		}
	};

	/**
	 * The view tag holds the row's adapter index, checked against getItemNum. On the comment tab
	 * this composes a reply to that row. On the forward tab it opens a forward with no device-info
	 * content.
	 */
	private View.OnClickListener replyOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.comment_reply:
				int position = (Integer) v.getTag();
				if (position < adapter.getItemNum()) {
					boolean onClickComment = ((RadioButton) groupHead.getChildAt(0)).isChecked();
					if (onClickComment) {
						weibo.type = "reply";
						showSendMessageView(WeiBoType.WriteComment, (WeiBo) adapter.getItem(position), false);
					} else {
						SendMessageActivity.launch(FeedBackActivity.this, (WeiBo) adapter.getItem(position), WeiBoType.WriteForward, null);
					}
				}
				break;
			}
		}
	};

	/**
	 * Every async listener calls this before touching views, so a result that arrives after
	 * finish() is dropped.
	 */
	private boolean isActivityFinishing() {
		return this == null || isFinishing();
	}

	/**
	 * Opens the zone of the parent post's author when the loaded item is a reply, otherwise of the
	 * item's own author.
	 */
	private void launchUserZoneActivity() {

		final Account acc;
		if (inputWeibo.replyTo != null) {
			acc = new Account(inputWeibo.replyTo.username);
			acc.uid = inputWeibo.replyTo.uid;
		} else {
			acc = new Account(inputWeibo.username);
			acc.uid = inputWeibo.uid;
		}
		ZoneActivity.launch(this, acc);
	}

	/**
	 * A single report option. The report targets the same author the header shows.
	 */
	public void showPopupWindow() {
		String[] list = new String[] { "举报" };
		MMAlert.showAlertListView(FeedBackActivity.this, null, list, null, true, new MMAlert.OnAlertSelectId() {
			@Override
			public void onClick(int whichButton) {
				if (whichButton == 0) {
					WeiBo destWeibo = null;
					if (inputWeibo.replyTo != null) {
						destWeibo = inputWeibo.replyTo;
					} else {
						destWeibo = inputWeibo;
					}
					ReportUtil.showPopupWindow(FeedBackActivity.this, destWeibo.uid, destWeibo.getFullName());
				}
			}
		});
	}

	/**
	 * Option 0 hands the support address to the mail helper and ignores any exception. Option 1
	 * clears weibo.type and passes a null target, so showSendMessageView replies to the thread
	 * itself.
	 */
	public void showFeedBackTypePopupWindow() {
		String[] list = new String[] { "以邮件方式", "以评论方式" };
		MMAlert.showAlertListView(FeedBackActivity.this, null, list, null, true, new MMAlert.OnAlertSelectId() {
			@Override
			public void onClick(int whichButton) {
				if (whichButton == 0) {
					try {
						KShareUtil.sendMailByIntent(FeedBackActivity.this, "support@mail.example".replace("mailto:", ""));
					} catch (Exception e) {
					}
				} else if (whichButton == 1) {
					weibo.type = "";
					showSendMessageView(WeiBoType.WriteComment, null, true);
				}
			}
		});
	}

	/**
	 * Keeps the app-wide favorite tid list in step with weibo.isfavorited, adding or removing
	 * without duplicates. The toast shows only once per onClickFavorite request, because the flag
	 * is reset before showing it.
	 */
	private void setFavoriteState() {
		if (weibo.isfavorited) {
			if (!KShareApplication.getInstance().getFavoriteTidList().contains(weibo.tid)) {
				KShareApplication.getInstance().getFavoriteTidList().add(weibo.tid);
			}
		} else {
			if (KShareApplication.getInstance().getFavoriteTidList().contains(weibo.tid)) {
				KShareApplication.getInstance().getFavoriteTidList().remove(weibo.tid);
			}
		}
		if (onClickFavorite) {
			onClickFavorite = false;
			Toaster.showShort(this, weibo.isfavorited ? R.string.favorites_succeed : R.string.favorites_cancel);
		}
	}

	private void copyTextToClipboard(String content) {
		ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
		clipboard.setText(content);
		Toaster.showShort(this, "已经复制到剪贴板了！");
	}

	/**
	 * A null target means the thread itself, with its tid taken from commentList. Every compose
	 * gets a bracketed prefix of device model, SDK level, network type name and package info.
	 */
	private void showSendMessageView(WeiBoType type, WeiBo weibo, boolean addCommentText) {
		if (weibo == null) { // 回复本消息的评论
			weibo = this.weibo;
			weibo.tid = commentList.tid;
		}
		String content = "【" + Build.MODEL + "," + Build.VERSION.SDK + "," + NetWorkUtil.getNetworkInfo(this).getTypeName() + "," + KShareApplication.getPackInfo() + "】";
		SendMessageActivity.launch(FeedBackActivity.this, weibo, type, content);
	}

	/**
	 * BOTH allows pull-up paging while the list reports more data. Otherwise only pull-down
	 * refresh stays enabled.
	 */
	private void setPullListViewMode(WeiBoList list) {
		if (list.hasMoreData()) {
			pullListView.setMode(Mode.BOTH);
		} else {
			pullListView.setMode(Mode.PULL_DOWN_TO_REFRESH);
		}
	}

	/**
	 * type is held on this listener and is read again when a delete answer arrives, to pick which
	 * array loses the row.
	 */
	private class CommentListViewOnItemClick implements AdapterView.OnItemClickListener {
		WeiBoType type = null;

		@Override
		public void onItemClick(AdapterView<?> parent, final View view, int clickedPosition, long id) {
			// The header count is removed first, e.g. a tap at position 3 with two headers picks
			// adapter row 1. Taps on the headers fall outside the range and are ignored.
			int position = clickedPosition - mWeiBoListView.getHeaderViewsCount();

			if (position >= 0 && position < adapter.getList().size()) {
				if (Session.getCurrentAccount().isAnonymous()) {
					KShareUtil.tipLoginDialog(FeedBackActivity.this);
				} else {
					// reply, copy, delete
					String[] items = getResources().getStringArray(R.array.feedback_reply_item);
					final WeiBo weibo = (WeiBo) adapter.getList().get(position);
					// A row counts as the user's own when its uid ends with the current account's
					// uid, and that case gets the menu with a delete entry.
					if (!TextUtils.isEmpty(weibo.uid) && Session.getCurrentAccount() != null
							&& weibo.uid.endsWith(Session.getCurrentAccount().uid)) {
						// own item, can be deleted
						items = getResources().getStringArray(R.array.feedback_reply_and_delete_item);
					}
					boolean onClickComment = ((RadioButton) groupHead.getChildAt(0)).isChecked();
					if (onClickComment) {
						type = WeiBoType.WriteComment;
					} else {
						type = WeiBoType.WriteForward;
						// On the forward tab the first menu entry is relabelled, and choosing it
						// composes a forward instead of a reply.
						items[0] = "转发";
					}

					MMAlert.showAlertListView(FeedBackActivity.this, getString(R.string.please_select), items, null, true, new MMAlert.OnAlertSelectId() {
						@Override
						public void onClick(int whichButton) {
							switch (whichButton) {
							case 0: // reply
								weibo.type = "reply";
								showSendMessageView(type, weibo, false);
								break;
							case 1: // copy
								copyTextToClipboard(((TextView) view.findViewById(R.id.comment_tv_content)).getText().toString());
								break;
							case 2: // delete
								// On errno -1000 the row is removed from the active tab's array
								// and from the adapter's list, then the adapter is notified. Any
								// other answer goes to failToast.
								weibo.setListener(new SimpleRequestListener() {
									@Override
									public void onRequestFinished(RequestObj rObj) {
										if (!isActivityFinishing()) {
											if (rObj.getErrno() == -1000) {
												Toaster.showLong(FeedBackActivity.this, R.string.delete_weibo_ok);
												if (CommentListViewOnItemClick.this.type == WeiBoType.WriteComment) {
													commentArrayList.remove(weibo);
												} else {
													forwardArrayList.remove(weibo);
												}
												adapter.getList().remove(weibo);
												adapter.notifyDataSetChanged();
											} else {
												failToast(rObj);
											}
										}
									}

									@Override
									public void onRequestFailed(RequestObj rObj) {
										if (!isActivityFinishing()) {
											failToast(rObj);
										}
									}

									private void failToast(RequestObj rObj) {
										// When the error lookup returns its generic unknown-error
										// text, the delete-failed resource message is shown
										// instead. Otherwise the looked-up text itself is shown.
										if ("未知错误".equals(ContextError.getErrorString(rObj.getErrno(), rObj.getErrObj()))) {
											Toaster.showLong(FeedBackActivity.this, R.string.delete_weibo_fail);
										} else {
											Toaster.showLong(FeedBackActivity.this, ContextError.getErrorString(rObj.getErrno(), rObj.getErrObj()));
										}
									}
								});
								weibo.deleteWeibo();
								break;
							}
						}
					});
				}
			}
		}
	}

}
