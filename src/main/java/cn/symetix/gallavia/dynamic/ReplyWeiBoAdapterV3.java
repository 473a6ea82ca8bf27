/*
 * Binds WeiBo items into reply-list rows, each with an optional header (author, message, time,
 * replied mark) above a "first" block showing the weibo being answered. getView resets the row's
 * visibility, then routes by weibo type: FIRST hides the header, while FORWARD, COMMENT and BOTH
 * show it. Both paths then fill the first block by the getFanChangType result: HECHANG and NORMARE
 * show getFanchangWeibo, INVITE shows getInviteWeibo, and NONE shows a prefixed quote of replyTo.
 * A null or deleted target shows the deleted notice instead. Item clicks open the player, shifted
 * by offset, and header avatar clicks open the author's zone.
 */
package cn.symetix.gallavia.dynamic;

import android.app.Activity;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import cn.symetix.gallavia.player.PlayerActivity;
import cn.symetix.gallavia.zone.ZoneActivity;
import cn.symetix.gonghui.R;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.garretra.kshare.adapter.ArrayListAdapter;
import com.garretra.kshare.requestobjs.Account;
import com.garretra.kshare.requestobjs.WeiBo;
import com.garretra.kshare.utils.DateUtil;
import com.garretra.kshare.utils.ImageUtil;
import com.garretra.kshare.utils.PreferencesUtils;

public class ReplyWeiBoAdapterV3 extends ArrayListAdapter<WeiBo> implements AdapterView.OnItemClickListener, View.OnClickListener {
	final String TAG = "WeiBoAdapter";
	private DisplayImageOptions options = ImageUtil.getOvalDefaultOption();
	private DisplayImageOptions optionsNormal = ImageUtil.getDefaultOption();
	/**
	 * Number of list positions before the first data item; onItemClick subtracts it from the
	 * clicked position.
	 */
	private int offset = 1;
	private ImageLoader loader;
	int i, inflateCount;
	public ReplyWeiBoAdapterV3(Activity activity) {
		super(activity);
		loader = ImageLoader.getInstance();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final WeiBo weibo = (WeiBo) getItem(position);
		ViewHolderV3 holder = null;
		// Rows without a holder tag are inflated anew.
		if (convertView == null || convertView.getTag() == null) {
			convertView = mInflater.inflate(R.layout.item_simple_reply_weibolist_v3, null);
			holder = createHolderV3(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolderV3) convertView.getTag();
		}

		// Must run before the type dispatch: the show methods change only some views, so these
		// defaults undo state left over from a recycled row.
		initHanlder(holder);
		initMessage(holder);
		WeiBo.TypeWeibo type = weibo.getWeiBoType();
		switch (type) {
		case FIRST:
			showFirstView(weibo, holder);
			break;
		case FORWARD:
		case COMMENT:
		case BOTH:
			showForwardView(weibo, holder);
			break;
		case ERROR:
			showErrorView(weibo, holder);
			break;
		default:
			break;
		}
		// The avatar tag is refreshed on every bind, so a recycled row opens the current weibo's
		// author.
		holder.mForwardUserImage.setOnClickListener(this);
		holder.mForwardUserImage.setTag(weibo.uid);
		return convertView;
	}
	
	private void showErrorView(WeiBo weibo, ViewHolderV3 holder) {
		
	}
	
	/**
	 * Parses the string as a long and formats it with DateUtil.converTime. A null or non-numeric
	 * string leaves date at 0, so "abc" is formatted as converTime(0).
	 */
	private void setForTime(TextView textview, String time) {
		long date = 0;
		try {
			date = Long.parseLong(time);
		} catch (Exception e) {
		}
		textview.setText(DateUtil.converTime(date));
	}
	
	private void showForwardView(WeiBo weibo, ViewHolderV3 holder) {
		if (null != weibo) {
			showHeadLayout(holder, false);
			holder.mForwardMessage.setText(weibo.real_content);
			setForTime(holder.mForwardAddTime, weibo.addtime);
			// The replied mark comes from a boolean preference keyed "r_" plus the tid, such as
			// "r_42". It is only switched on here, and initHanlder switches it off on each bind.
			if (PreferencesUtils.loadPrefBoolean(mContext, "r_" + weibo.tid, false)) {
				holder.mHadReply.setVisibility(View.VISIBLE);
			}
			holder.mForwardUserName.setText(weibo.getFullName());
			loader.displayImage(weibo.face, holder.mForwardUserImage, options);
			// Same dispatch as showFirstView, so forwarded and original rows fill the first block
			// the same way.
			switch (weibo.getFanChangType()) {
			case HECHANG:
				showHeChangFirst(weibo, holder);
				break;
			case INVITE:
				showInviteFirst(weibo, holder);
				break;
			case NONE:
				showNoneFirst(weibo, holder);
				break;
			case NORMARE:
				showNorMalFirst(weibo, holder);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * true hides the four header views and paints the first block white; false shows them and
	 * gives the first block the forward background drawable.
	 */
	private void showHeadLayout(ViewHolderV3 holder, boolean isFirst) {
		if (isFirst) {
			holder.mForwardLayout.setVisibility(View.GONE);
			holder.mForwardUserImage.setVisibility(View.GONE);
			holder.mForwardUserName.setVisibility(View.GONE);
			holder.mForwardAddTime.setVisibility(View.GONE);
			
			holder.mFirstLayout.setBackgroundColor(Color.WHITE);
		} else {
			holder.mForwardLayout.setVisibility(View.VISIBLE);
			holder.mForwardUserImage.setVisibility(View.VISIBLE);
			holder.mForwardUserName.setVisibility(View.VISIBLE);
			holder.mForwardAddTime.setVisibility(View.VISIBLE);
			
			holder.mFirstLayout.setBackgroundResource(R.drawable.new_weibo_first_forward);
		}
	}
	private void showFirstView(WeiBo weibo, ViewHolderV3 holder) {
		showHeadLayout(holder, true);

		switch (weibo.getFanChangType()) {
		case HECHANG:
			showHeChangFirst(weibo, holder);
			break;
		case INVITE:
			showInviteFirst(weibo, holder);
			break;
		case NONE:
			showNoneFirst(weibo, holder);
			break;
		case NORMARE:
			showNorMalFirst(weibo, holder);
			break;
		default:
			break;
		}
	}

	/**
	 * Order matters: all three layouts are hidden, then showCommentFirst shows the first and
	 * comment layouts again. The final state is first and comment visible, content gone, with the
	 * deleted-weibo text.
	 */
	private void showDeleteFirst(ViewHolderV3 holder) {
		holder.mFirstCommentLayout.setVisibility(View.GONE);
		holder.mFirstContentLayout.setVisibility(View.GONE);
		holder.mFirstLayout.setVisibility(View.GONE);
		showCommentFirst(holder);
		holder.mFirstCommentMessage.setText(R.string.default_weibo_delete);
	}
	
	private void showContentFirst(ViewHolderV3 holder) {
		holder.mFirstCommentLayout.setVisibility(View.GONE);
		holder.mFirstContentLayout.setVisibility(View.VISIBLE);
		holder.mFirstLayout.setVisibility(View.VISIBLE);
	}
	
	private void showCommentFirst(ViewHolderV3 holder) {
		holder.mFirstLayout.setVisibility(View.VISIBLE);
		
		holder.mFirstCommentLayout.setVisibility(View.VISIBLE);
		holder.mFirstContentLayout.setVisibility(View.GONE);
	}

	/**
	 * Shows replyTo's text in the comment layout, prefixed by getCommentContent according to this
	 * weibo's type. A null or deleted replyTo falls back to the deleted notice.
	 */
	private void showNoneFirst(WeiBo weibo, ViewHolderV3 holder) {
		final WeiBo w = weibo.replyTo;
		if (null != w && !w.isDeleted()) {
			showCommentFirst(holder);
			holder.mFirstCommentMessage.setText(getCommentContent(weibo.type, w.real_content));
		} else {
			showDeleteFirst(holder);
		}
	}

	/**
	 * Fills the song block (time, cover, video icon, song name) from the invite weibo.
	 */
	private void showInviteFirst(WeiBo weibo, ViewHolderV3 holder) {
		WeiBo item = weibo.getInviteWeibo();
		if (null != item && !item.isDeleted()) {
			setForTime(holder.mFirstAddTime, item.addtime);
			loader.displayImage(item.getCoverImageUrl(), holder.mFirstSongImage, optionsNormal);
			setVideoIconVisibility(item, holder.videoIcon);
			holder.mFirstSongName.setText(item.song_name);
		} else {
			showDeleteFirst(holder);
		}
	}

	/**
	 * Fills the song block from getFanchangWeibo, or shows the deleted notice when that is null or
	 * deleted.
	 */
	private void showHeChangFirst(WeiBo weibo, ViewHolderV3 holder) {
		final WeiBo song = weibo.getFanchangWeibo();
		final WeiBo w = weibo.getInviteWeibo();
		if (null != song && !song.isDeleted()) {
			setForTime(holder.mFirstAddTime, song.addtime);
			loader.displayImage(song.getCoverImageUrl(), holder.mFirstSongImage, optionsNormal);
			setVideoIconVisibility(song, holder.videoIcon);
			holder.mFirstSongName.setText(song.song_name);
			if (null != w && w.isDeleted()) {
			}
		} else {
			showDeleteFirst(holder);
		}
	}

	/**
	 * Same song-block fill as showHeChangFirst, without fetching the invite weibo.
	 */
	private void showNorMalFirst(WeiBo weibo, ViewHolderV3 holder) {
		final WeiBo song = weibo.getFanchangWeibo();
		if (null != song && !song.isDeleted()) {
			setForTime(holder.mFirstAddTime, song.addtime);
			loader.displayImage(song.getCoverImageUrl(), holder.mFirstSongImage, optionsNormal);
			setVideoIconVisibility(song, holder.videoIcon);
			holder.mFirstSongName.setText(song.song_name);
		} else {
			showDeleteFirst(holder);
		}
	}
	
	/**
	 * Sets both states explicitly because the icon view is reused across rows.
	 */
	private void setVideoIconVisibility(WeiBo weibo, View view) {
		if (weibo.getMediaType() == WeiBo.MediaType.Video) {
			view.setVisibility(View.VISIBLE);	
		} else {
			view.setVisibility(View.GONE);
		}
	}

	/**
	 * Types "reply", "forward" and "both" wrap the text in a type-specific prefix and quotes,
	 * ending with "..."; "first", null or any other type returns the text unchanged. Example: type
	 * "reply" with "hi" gives 回复我的评论:" hi..." followed by a space.
	 */
	private String getCommentContent(String type, String real_content) {
		StringBuilder sb = new StringBuilder();
		if (!"first".equals(type)) {
			if ("reply".equals(type)) {
				sb.append("回复我的评论:\" ").append(real_content).append("...\" ");
				real_content = sb.toString();
			} else if ("forward".equals(type)) {
				sb.append("转发我的微博:\" ").append(real_content).append("...\" ");
				real_content = sb.toString();
			} else if ("both".equals(type)) {
				sb.append("回复并转发我的微博:\" ").append(real_content).append("...\" ");
				real_content = sb.toString();
			}
		}
		return real_content;
	}

	private void setOnClickListener(View view, String uid) {
		view.setClickable(true);
		view.setOnClickListener(this);
		view.setTag(uid);
	}

	/**
	 * Default state for each bind: first block and content layout visible, comment layout and
	 * replied mark hidden.
	 */
	private void initHanlder(ViewHolderV3 holder) {
		holder.mFirstLayout.setVisibility(View.VISIBLE);
		holder.mFirstCommentLayout.setVisibility(View.GONE);
		holder.mFirstContentLayout.setVisibility(View.VISIBLE);
		holder.mHadReply.setVisibility(View.GONE);
	}

	private void initMessage(ViewHolderV3 holder) {
	}

	private void createFirstUserInfo(View convertView) {
	}

	/**
	 * Looks up every row view once per inflated row; getView stores the holder as the row tag.
	 */
	private ViewHolderV3 createHolderV3(View convertView) {
		ViewHolderV3 holder = new ViewHolderV3();
		holder.mForwardLayout = convertView.findViewById(R.id.weibo_forward_reply_layout);
		holder.mForwardUserImage = (ImageView) convertView.findViewById(R.id.weibo_forward_user_head);
		holder.mForwardUserName = (TextView) convertView.findViewById(R.id.weibo_forward_user_name);
		holder.mForwardAddTime = (TextView) convertView.findViewById(R.id.weibo_forward_add_time);
		holder.mForwardMessage = (TextView) convertView.findViewById(R.id.weibo_forward_message);

		holder.mFirstLayout = convertView.findViewById(R.id.weibo_layout_first);
		holder.mFirstSongImage = (ImageView) convertView.findViewById(R.id.weibo_first_poster);
		holder.videoIcon = (ImageView) convertView.findViewById(R.id.weibo_video_icon);
		holder.mFirstSongAdd = (ImageView) convertView.findViewById(R.id.weibo_song_add_btn);
		holder.mFirstSongName = (TextView) convertView.findViewById(R.id.weibo_first_song_name);
		holder.mFirstAddTime = (TextView) convertView.findViewById(R.id.weibo_first_add_time);
		holder.mFirstCommentMessage = (TextView) convertView.findViewById(R.id.weibo_first_comment_text);
		holder.mFirstCommentLayout = convertView.findViewById(R.id.weibo_first_comment_layout);
		holder.mFirstContentLayout = convertView.findViewById(R.id.weibo_first_content_layout);
		holder.mHadReply = (TextView) convertView.findViewById(R.id.weibo_had_reply);
		
		initMessage(holder);
		return holder;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// With the default offset of 1, list position 1 opens mList item 0 and position 3 opens
		// item 2.
		WeiBo weibo = mList.get(position - this.offset);
		PlayerActivity.launch(mContext, weibo);
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.weibo_forward_user_head:
			// Only a non-empty String tag opens a zone; any other tag is ignored.
			if (v.getTag() != null && v.getTag() instanceof String && !TextUtils.isEmpty((String)(v.getTag()))) {
				Account account = new Account();
				account.uid = (String)(v.getTag());
				ZoneActivity.launch(mContext, account);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Views of one row, cached as the row view's tag.
	 */
	private class ViewHolderV3 {

		View mForwardLayout;
		ImageView mForwardUserImage;
		TextView mForwardAddTime;
		TextView mForwardUserName;
		TextView mForwardMessage;
		ImageView mFirstSongAdd;
		ImageView mFirstSongImage;
		public ImageView videoIcon;
		TextView mFirstSongName;
		TextView mFirstAddTime;
		TextView mFirstCommentMessage;
		View mFirstLayout;
		View mFirstCommentLayout;
		View mFirstContentLayout;
		TextView mHadReply;
	}

	@Override
	public int getOffset() {
		return offset;
	}

	@Override
	public void setOffset(int offset) {
		this.offset = offset;
	}
}
