/*
 * Binds WeiBo records into recycled feed rows and routes taps on those rows to other screens.
 * getView inflates or reuses a row and caches its views in a ViewHolderV3 stored as the row's tag.
 * It then resets the row's visibility state and picks a header layout from getWeiBoType. Next it
 * picks a renderer for the embedded post from getFanChangType. Avatar taps carry a uid in the view
 * tag to onClick, which opens ZoneActivity, while whole-row taps reach onItemClick, which shifts
 * the list position by offset and opens PlayerActivity.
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
import com.garretra.kshare.utils.UIUtil;

/**
 * The class listens for avatar clicks and whole-row clicks, but onItemClick fires only if the
 * owning AdapterView registers this adapter as its item click listener.
 */
public class SimpleAndReplyWeiBoAdapterV3 extends ArrayListAdapter<WeiBo>
		implements AdapterView.OnItemClickListener, View.OnClickListener {

	int i;
	int inflateCount;
	final String TAG = "WeiBoAdapter";

	/**
	 * Caches the views of one inflated row so that rebinding a recycled row skips findViewById. It
	 * is stored as the row's tag and read back in getView.
	 */
	private class ViewHolderV3 {
		TextView mForwardUserName;
		TextView mForwardAddTime;
		TextView mForwardMessage;
		ImageView mForwardUserImage;
		View mForwardLayout;

		TextView mFirstAddTime;
		TextView mFirstSongName;
		TextView mFirstListen, mFirstLike, mFirstComment, mFirstForward;
		TextView mFirstMessage, mFirstCommentMessage;
		ImageView mFirstSongImage;
		View mFirstLayout, mFirstDelete, mFirstCommentLayout,
				mFirstContentLayout;
		ImageView mFirstUserOneImage;
		TextView mFirstUserOneText;
		ImageView mFirstUserTwoImage;
		TextView mFirstUserTwoText;

		public ImageView videoIcon;

		View mPosLayout;
		TextView mPosText;
	}

	/**
	 * The oval options are used for user avatars, and optionsNormal is used for song cover images.
	 */
	private DisplayImageOptions options = ImageUtil.getOvalDefaultOption();
	private DisplayImageOptions optionsNormal = ImageUtil.getDefaultOption();

	private ImageLoader loader;

	/**
	 * When true, each row shows a ranking badge. Positions 0 to 2 get the top_1 to top_3
	 * drawables, and later positions get top_back with a number, so position 4 shows "5".
	 */
	private boolean showPos = false;

	public SimpleAndReplyWeiBoAdapterV3(Activity context) {
		super(context);
		loader = ImageLoader.getInstance();
		loader.init(ImageUtil.get200DipConfig());
	}

	public SimpleAndReplyWeiBoAdapterV3(Activity context, boolean showPos) {
		super(context);
		loader = ImageLoader.getInstance();
		loader.init(ImageUtil.get200DipConfig());
		this.showPos = showPos;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
			throws OutOfMemoryError {
		final ViewHolderV3 holder;
		// A recycled view is reused only if it carries a tag. A view without a tag is replaced by
		// a fresh inflation, and a new holder is attached to it.
		if (convertView == null || convertView.getTag() == null) {
			convertView = mInflater.inflate(R.layout.item_reply_weibolist_v3,
					null);
			holder = createHolderV3(convertView);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolderV3) convertView.getTag();
		}

		// A position that is not below getItemNum() gets its row back without any binding.
		if (position < getItemNum()) {
			final WeiBo weibo = (WeiBo) getItem(position);

			// This is a default uid for the first avatar. The fanchang renderers overwrite it with
			// the embedded post's uid, but the deleted paths and the NONE path keep this value.
			holder.mFirstUserOneImage.setTag(weibo.uid);
			holder.mFirstUserOneImage.setOnClickListener(this);

			if (showPos) {
				holder.mPosLayout.setVisibility(View.VISIBLE);
				holder.mPosText.setVisibility(View.GONE);
				switch (position) {
				case 0:
					holder.mPosLayout.setBackgroundResource(R.drawable.top_1);
					break;
				case 1:
					holder.mPosLayout.setBackgroundResource(R.drawable.top_2);
					break;
				case 2:
					holder.mPosLayout.setBackgroundResource(R.drawable.top_3);
					break;

				default:
					holder.mPosLayout
							.setBackgroundResource(R.drawable.top_back);
					holder.mPosText.setVisibility(View.VISIBLE);
					holder.mPosText.setText("" + (position + 1));
					break;
				}
			} else {
				holder.mPosLayout.setVisibility(View.GONE);
				holder.mPosText.setVisibility(View.GONE);
			}

			// Recycled rows may still carry the delete or comment state of an earlier item, so the
			// embedded block is put back into its content state before each bind.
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
		}
		return convertView;
	}

	private void showErrorView(WeiBo weibo, ViewHolderV3 holder) {
	}

	/**
	 * Treats time as seconds, multiplies it by 1000 to get milliseconds, and formats it as
	 * "yy-MM-dd HH:mm", so "1500000000" becomes 1500000000000 ms. If time is null or not numeric,
	 * Long.valueOf throws and the exception is caught, so the TextView keeps whatever text it had
	 * before.
	 */
	private void setForTime(TextView textview, String time) {
		try {
			Long.parseLong(time);
		} catch (Exception e) {
		}
		try {

			textview.setText(DateUtil.getTime(Long.valueOf(time) * 1000,
					"yy-MM-dd HH:mm"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The forward header shows the item's own content, time, name and avatar. The embedded
	 * original is then rendered by the same getFanChangType dispatch that showFirstView uses. A
	 * null weibo leaves the row in its reset state.
	 */
	private void showForwardView(WeiBo weibo, ViewHolderV3 holder) {
		if (weibo != null) {
			showHeadLayout(holder, false);

			holder.mForwardMessage.setText(weibo.real_content);
			setForTime(holder.mForwardAddTime, weibo.addtime);
			holder.mForwardUserName.setText(weibo.getFullName());

			loader.displayImage(weibo.face, holder.mForwardUserImage, options);

			switch (weibo.getFanChangType()) {
			case NORMARE:
				showNorMalFirst(weibo, holder);
				break;
			case HECHANG:
				showHeChangFirst(weibo, holder);
				break;
			case INVITE:
				showInviteFirst(weibo, holder);
				break;
			case NONE:
				showNoneFirst(weibo, holder);
				break;

			default:
				break;
			}
		}
	}

	/**
	 * With isFirst true, the forward header is hidden, mFirstMessage is shown and the embedded
	 * block gets a white background. With isFirst false, the forward header is shown,
	 * mFirstMessage is hidden because mForwardMessage carries the text, and the block gets the
	 * forward background.
	 */
	private void showHeadLayout(ViewHolderV3 holder, boolean isFirst) {
		if (isFirst) {
			holder.mFirstMessage.setVisibility(View.VISIBLE);
			holder.mForwardLayout.setVisibility(View.GONE);
			holder.mForwardUserImage.setVisibility(View.GONE);
			holder.mForwardUserName.setVisibility(View.GONE);
			holder.mForwardAddTime.setVisibility(View.GONE);
			holder.mFirstLayout.setBackgroundColor(Color.WHITE);
		} else {
			holder.mFirstMessage.setVisibility(View.GONE);
			holder.mForwardLayout.setVisibility(View.VISIBLE);
			holder.mForwardUserImage.setVisibility(View.VISIBLE);
			holder.mForwardUserName.setVisibility(View.VISIBLE);
			holder.mForwardAddTime.setVisibility(View.VISIBLE);
			holder.mFirstLayout
					.setBackgroundResource(R.drawable.new_weibo_first_forward);
		}
	}

	private void showFirstView(WeiBo weibo, ViewHolderV3 holder) {
		showHeadLayout(holder, true);

		switch (weibo.getFanChangType()) {
		case NORMARE:
			showNorMalFirst(weibo, holder);
			break;
		case HECHANG:
			showHeChangFirst(weibo, holder);
			break;
		case INVITE:
			showInviteFirst(weibo, holder);
			break;
		case NONE:
			showNoneFirst(weibo, holder);
			break;

		default:
			break;
		}
	}

	private void setVideoIconVisibility(WeiBo weibo, View view) {

		if (weibo.getMediaType() == WeiBo.MediaType.Video) {
			view.setVisibility(View.VISIBLE);
		} else {
			view.setVisibility(View.GONE);
		}
	}

	/**
	 * The next three methods each set one of three exclusive states for the embedded block: a
	 * deleted placeholder, full content, or comment text. showContentFirst applies the same state
	 * that initHanlder sets on every bind.
	 */
	private void showDeleteFirst(ViewHolderV3 holder) {
		holder.mFirstCommentLayout.setVisibility(View.GONE);
		holder.mFirstContentLayout.setVisibility(View.GONE);
		holder.mFirstLayout.setVisibility(View.GONE);
		holder.mFirstDelete.setVisibility(View.VISIBLE);
	}

	private void showContentFirst(ViewHolderV3 holder) {
		holder.mFirstCommentLayout.setVisibility(View.GONE);
		holder.mFirstContentLayout.setVisibility(View.VISIBLE);
		holder.mFirstLayout.setVisibility(View.VISIBLE);
		holder.mFirstDelete.setVisibility(View.GONE);
	}

	private void showCommentFirst(ViewHolderV3 holder) {
		holder.mFirstLayout.setVisibility(View.VISIBLE);
		holder.mFirstCommentLayout.setVisibility(View.VISIBLE);
		holder.mFirstContentLayout.setVisibility(View.GONE);
		holder.mFirstDelete.setVisibility(View.GONE);
	}

	/**
	 * Renders a reply target as comment text, with the prefix chosen by the item's own type rather
	 * than the reply's type. A missing or deleted target shows the deleted placeholder.
	 */
	private void showNoneFirst(WeiBo weibo, ViewHolderV3 holder) {
		WeiBo reply = weibo.replyTo;
		if (reply != null && !reply.isDeleted()) {
			showCommentFirst(holder);
			holder.mFirstCommentMessage.setText(getCommentContent(weibo.type,
					reply.real_content));
		} else {
			showDeleteFirst(holder);
		}
	}

	/**
	 * Uses two user slots. Slot one shows the invite post's owner, and slot two shows a fixed
	 * default image and invite text. Slot two's tag is null, so onClick ignores taps on it. Like
	 * and listen counts come from the outer weibo, while forward and comment counts come from the
	 * invite post.
	 */
	private void showInviteFirst(WeiBo weibo, ViewHolderV3 holder) {
		WeiBo invite = weibo.getInviteWeibo();
		initFirstUserInfo(2, holder);

		// 受邀的唱吧不存在
		if (invite == null || invite.isDeleted()) {
			showDeleteFirst(holder);
		} else {
			setForTime(holder.mFirstAddTime, invite.addtime);
			holder.mFirstMessage.setText(invite.real_content);
			loader.displayImage(invite.getCoverImageUrl(),
					holder.mFirstSongImage, optionsNormal);

			setVideoIconVisibility(invite, holder.videoIcon);

			holder.mFirstSongName.setText(invite.song_name);
			holder.mFirstLike.setText(weibo.liked_count);
			holder.mFirstListen.setText(weibo.listend_count);
			holder.mFirstForward.setText(invite.forwards);
			holder.mFirstComment.setText(invite.replys);

			loader.displayImage(invite.face, holder.mFirstUserOneImage, options);
			holder.mFirstUserOneImage.setTag(invite.uid);
			holder.mFirstUserOneText.setText(invite.getFullName());

			holder.mFirstUserTwoImage.setImageResource(R.drawable.default_invite);
			holder.mFirstUserTwoImage.setTag(null);
			holder.mFirstUserTwoText.setText(R.string.invite_text);
		}
	}

	/**
	 * Slot one shows the getFanchangWeibo post's owner, and slot two shows the invite owner. If
	 * the invite is missing or deleted, slot two shows deleted text and gets a null tag, so
	 * tapping it does nothing. Otherwise slot two gets a click listener and the invite's uid.
	 */
	private void showHeChangFirst(WeiBo weibo, ViewHolderV3 holder) {
		WeiBo hechang = weibo.getFanchangWeibo();
		WeiBo invite = weibo.getInviteWeibo();
		initFirstUserInfo(2, holder);
		if (hechang == null || hechang.isDeleted()) {
			showDeleteFirst(holder);
		} else {
			setForTime(holder.mFirstAddTime, hechang.addtime);
			holder.mFirstMessage.setText(hechang.real_content);
			loader.displayImage(hechang.getCoverImageUrl(),
					holder.mFirstSongImage, optionsNormal);

			setVideoIconVisibility(hechang, holder.videoIcon);
			holder.mFirstSongName.setText(hechang.song_name);
			holder.mFirstLike.setText(weibo.liked_count);
			holder.mFirstListen.setText(weibo.listend_count);
			holder.mFirstForward.setText(hechang.forwards);
			holder.mFirstComment.setText(hechang.replys);
			loader.displayImage(hechang.face, holder.mFirstUserOneImage,
					options);
			holder.mFirstUserOneImage.setTag(hechang.uid);
			holder.mFirstUserOneText.setText(hechang.getFullName());

			if (invite == null || invite.isDeleted()) {

				loader.displayImage("", holder.mFirstUserTwoImage, options);
				holder.mFirstUserTwoImage.setTag(null);
				holder.mFirstUserTwoText.setText(R.string.has_delete);
			} else {
				loader.displayImage(invite.face, holder.mFirstUserTwoImage,
						options);
				holder.mFirstUserTwoText.setText(invite.getFullName());
				holder.mFirstUserTwoImage.setOnClickListener(this);
				holder.mFirstUserTwoImage.setTag(invite.uid);
			}
		}
	}

	/**
	 * Single-slot variant: only the song owner is shown. It takes counts from the same sources as
	 * the other renderers.
	 */
	private void showNorMalFirst(WeiBo weibo, ViewHolderV3 holder) {
		WeiBo song = weibo.getFanchangWeibo();
		initFirstUserInfo(1, holder);
		if (song == null || song.isDeleted()) {
			showDeleteFirst(holder);
		} else {
			setForTime(holder.mFirstAddTime, song.addtime);
			holder.mFirstMessage.setText(song.real_content);
			loader.displayImage(song.getCoverImageUrl(),
					holder.mFirstSongImage, optionsNormal);
			setVideoIconVisibility(song, holder.videoIcon);
			holder.mFirstSongName.setText(song.song_name);
			holder.mFirstLike.setText(weibo.liked_count);
			holder.mFirstListen.setText(weibo.listend_count);
			holder.mFirstForward.setText(song.forwards);
			holder.mFirstComment.setText(song.replys);
			loader.displayImage(song.face, holder.mFirstUserOneImage, options);
			holder.mFirstUserOneImage.setTag(song.uid);
			holder.mFirstUserOneText.setText(song.getFullName());
		}
	}

	/**
	 * The types "reply", "forward" and "both" each return a type-specific prefix followed by the
	 * content in quotes with an ellipsis. For example, "forward" with "abc" gives the prefix, then
	 * `" abc..."` and a trailing space. "first", null and any other type return real_content
	 * unchanged.
	 */
	private String getCommentContent(String type, String real_content) {
		StringBuilder sb = new StringBuilder();
		if ("first".equals(type)) {
			// first-level posts keep their content unchanged
		} else if ("reply".equals(type)) {
			sb.append("回复我的微博:\" ").append(real_content).append("...\" ");
			return sb.toString();
		} else if ("forward".equals(type)) {
			sb.append("转发我的微博:\" ").append(real_content).append("...\" ");
			return sb.toString();
		} else if ("both".equals(type)) {
			sb.append("回复并转发我的微博:\" ").append(real_content)
					.append("...\" ");
			return sb.toString();
		}
		return real_content;
	}

	/**
	 * Makes the view clickable, routes its taps to onClick, and stores the uid that onClick reads
	 * back from the tag.
	 */
	private void setOnClickListener(View view, String uid) {
		view.setClickable(true);
		view.setOnClickListener(this);
		view.setTag(uid);
	}

	private void initHanlder(ViewHolderV3 holder) {
		holder.mFirstDelete.setVisibility(View.GONE);
		holder.mFirstLayout.setVisibility(View.VISIBLE);
		holder.mFirstCommentLayout.setVisibility(View.GONE);
		holder.mFirstContentLayout.setVisibility(View.VISIBLE);
	}

	/**
	 * Forces the embedded message onto one line. It runs both when the holder is created and on
	 * every bind.
	 */
	private void initMessage(ViewHolderV3 holder) {
		holder.mFirstMessage.setSingleLine(true);
	}

	private void createFirstUserInfo(View convertView) {
	}

	/**
	 * num 1 hides slot two and lets slot one's text take the full width. num 2 shows both slots
	 * and fixes slot one's text at 60 dp, so a density of 2.0 gives 120 px. Other values of num
	 * and a null holder change nothing. The LayoutParams object is edited in place and then set
	 * again so the new width takes effect.
	 */
	private void initFirstUserInfo(int num, ViewHolderV3 holder) {
		if (holder != null) {
			ViewGroup.LayoutParams params = holder.mFirstUserOneText.getLayoutParams();
			switch (num) {
			case 1:
				holder.mFirstUserOneImage.setVisibility(View.VISIBLE);
				holder.mFirstUserOneText.setVisibility(View.VISIBLE);
				holder.mFirstUserTwoImage.setVisibility(View.GONE);
				holder.mFirstUserTwoText.setVisibility(View.GONE);
				params.width = ViewGroup.LayoutParams.MATCH_PARENT;
				holder.mFirstUserOneText.setLayoutParams(params);
				break;
			case 2:
				holder.mFirstUserOneImage.setVisibility(View.VISIBLE);
				holder.mFirstUserOneText.setVisibility(View.VISIBLE);
				holder.mFirstUserTwoImage.setVisibility(View.VISIBLE);
				holder.mFirstUserTwoText.setVisibility(View.VISIBLE);
				params.width = (int) (60 * (UIUtil.getInstance().getDensity()));
				holder.mFirstUserOneText.setLayoutParams(params);
				break;

			default:
				break;
			}
		}
	}

	/**
	 * Looks up every view of the row once by id. The ids must exist in item_reply_weibolist_v3, or
	 * the fields are left null and later binds fail.
	 */
	private ViewHolderV3 createHolderV3(View convertView) {
		ViewHolderV3 holder = new ViewHolderV3();

		holder.mForwardLayout = (View) convertView
				.findViewById(R.id.weibo_forward_reply_layout);
		holder.mForwardUserImage = (ImageView) convertView
				.findViewById(R.id.weibo_forward_user_head);
		holder.mForwardUserName = (TextView) convertView
				.findViewById(R.id.weibo_forward_user_name);
		holder.mForwardAddTime = (TextView) convertView
				.findViewById(R.id.weibo_forward_add_time);
		holder.mForwardMessage = (TextView) convertView
				.findViewById(R.id.weibo_forward_message);

		holder.mFirstLayout = (View) convertView
				.findViewById(R.id.weibo_layout_first);
		holder.mFirstSongImage = (ImageView) convertView
				.findViewById(R.id.weibo_first_poster);
		holder.mFirstSongName = (TextView) convertView
				.findViewById(R.id.weibo_first_song_name);
		holder.mFirstAddTime = (TextView) convertView
				.findViewById(R.id.weibo_first_add_time);
		holder.mFirstListen = (TextView) convertView
				.findViewById(R.id.weibo_first_listen_num);
		holder.mFirstLike = (TextView) convertView
				.findViewById(R.id.weibo_first_like_num);
		holder.mFirstComment = (TextView) convertView
				.findViewById(R.id.weibo_first_comment_num);
		holder.mFirstForward = (TextView) convertView
				.findViewById(R.id.weibo_first_forward_num);
		holder.mFirstMessage = (TextView) convertView
				.findViewById(R.id.weibo_first_message);
		holder.mFirstCommentMessage = (TextView) convertView
				.findViewById(R.id.weibo_first_comment_text);
		holder.mFirstCommentLayout = (View) convertView
				.findViewById(R.id.weibo_first_comment_layout);
		holder.mFirstContentLayout = (View) convertView
				.findViewById(R.id.weibo_first_content_layout);
		holder.mFirstDelete = (View) convertView
				.findViewById(R.id.weibo_first_delete_layout);
		initMessage(holder);

		holder.mFirstUserOneImage = (ImageView) convertView
				.findViewById(R.id.weibo_first_item_user_1_image);
		holder.mFirstUserOneText = (TextView) convertView
				.findViewById(R.id.weibo_first_item_user_1_textview);
		holder.mFirstUserTwoImage = (ImageView) convertView
				.findViewById(R.id.weibo_first_item_user_2_image);
		holder.mFirstUserTwoText = (TextView) convertView
				.findViewById(R.id.weibo_first_item_user_2_textview);

		holder.mPosLayout = (View) convertView
				.findViewById(R.id.weibo_poster_position_layout);
		holder.mPosText = (TextView) convertView
				.findViewById(R.id.weibo_poster_position);

		holder.videoIcon = (ImageView) convertView
				.findViewById(R.id.weibo_video_icon);

		return holder;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// List positions are shifted by offset before indexing mList. With the default offset of
		// 1, position 3 maps to mList index 2, and any position whose shifted index falls outside
		// mList is ignored.
		if (position - offset >= 0 && position - offset < mList.size()) {
			WeiBo weibo = mList.get(position - offset);

			PlayerActivity.launch(mContext, weibo);
		}
	}

	@Override
	public void onClick(View v) {
		// Only the two avatar ids are handled. The tag must be a non-empty String uid, which is
		// wrapped in an Account that carries only that uid before ZoneActivity is launched.
		switch (v.getId()) {
		case R.id.weibo_first_item_user_1_image:
		case R.id.weibo_first_item_user_2_image:
			if (!(v.getTag() instanceof String)
					|| TextUtils.isEmpty((String) v.getTag())) {
				return;
			}
			Account account = new Account();
			account.uid = (String) v.getTag();
			ZoneActivity.launch(mContext, account);
			break;

		default:
			break;
		}
	}

	/**
	 * The number of list positions that come before the first WeiBo. It defaults to 1 and is read
	 * by onItemClick.
	 */
	private int offset = 1;

	@Override
	public int getOffset() {
		return offset;
	}

	@Override
	public void setOffset(int offset) {
		this.offset = offset;
	}

}
