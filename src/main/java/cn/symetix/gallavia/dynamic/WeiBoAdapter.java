/*
 * Binds a list of WeiBo feed posts to recycled row views and handles taps on rows and avatars.
 * getView resets a cached ViewHolderV3, then branches on the post's type: original posts fill the
 * header with the nested post's author, time and text, while forwards, comments and both-type
 * posts keep their own header and show the nested author in a separate reply strip. A second
 * branch on getFanChangType() picks the single-author, duet, invite or reply layout, and a missing
 * or deleted nested post swaps the content for a delete placeholder. Avatars carry a uid tag that
 * onClick reads to open that user's zone, and row taps open the player.
 */
package cn.symetix.gallavia.dynamic;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.Fragment;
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
import com.garretra.kshare.requestobjs.WeiBoList;
import com.garretra.kshare.utils.DateUtil;
import com.garretra.kshare.utils.ImageUtil;
import com.garretra.kshare.utils.Toaster;

public class WeiBoAdapter extends ArrayListAdapter<WeiBo> implements
		AdapterView.OnItemClickListener, View.OnClickListener {

	final String TAG = "WeiBoAdapter";

	/**
	 * Display options for every avatar in the row; defaultOptions below is used only for the song
	 * poster.
	 */
	private DisplayImageOptions smallOvalOptions = ImageUtil
			.getOvalDefaultOption();
	private DisplayImageOptions defaultOptions = ImageUtil.getDefaultOption();

	private Fragment fragment;

	/**
	 * Caches the row's child views so that findViewById runs once per inflated row, and is stored
	 * as the row's tag for reuse.
	 */
	private class ViewHolderV3 {
		/*************** 上部分：用户名，头像，时间，歌词 ****/
		ImageView mWeiBoUserImage;

		ImageView mWeiBoInviteUserImage;

		TextView mWeiBoUserName;

		TextView mWeiBoAddTime;

		TextView mWeiBoMessage;

		View mWeiBoMessageLayout;

		/**************** 歌曲部分，包括合唱 ******************/

		View mWeiBoMusicLayout;

		// 回复・合唱
		View mWeiBoReplyCombinedLayout;

		// 回复评论用户头像
		ImageView mWeiBoReplyUserImage;

		// 合唱用户头像
		ImageView mWeiBoCombinedUserImage;

		TextView mWeiBoReplyCombinedUsersText;

		// 海报，和歌曲详情（名字，赞，听，转发，评论）
		ImageView mWeiBoMusicPoster;

		ImageView videoIcon;

		TextView mWeiBoMusicName;

		TextView mWeiBoMusicLike;

		TextView mWeiBoMusicListen;

		TextView mWeiBoMusicForward;

		TextView mWeiBoMusicComment;

		/****************************   删除 *******************************/

		View mWeiBoDelete;

		/*************************** 内容・评论 *********************************/

		View mWeiBoContentLayout;
	}

	/**
	 * Gets the shared ImageLoader and calls init on it each time an adapter is built, then
	 * prepares defaultInviteBitmap, the fixed image that stands in for the invited side's avatar.
	 */
	public WeiBoAdapter(Fragment fragment, WeiBoList.WeiBoListType type) {
		super(fragment.getActivity());
		this.fragment = fragment;
		loader = ImageLoader.getInstance();
		loader.init(ImageUtil.get200DipConfig());
		// The cast needs default_invite to resolve to a bitmap drawable; any other drawable type
		// throws ClassCastException here.
		BitmapDrawable bd = (BitmapDrawable) fragment.getResources()
				.getDrawable(R.drawable.default_invite);
		// Converted once by ImageUtil.getOvaledCornerBitmap at the drawable's own width and height
		// and reused for every row.
		defaultInviteBitmap = ImageUtil.getOvaledCornerBitmap(bd.getBitmap(),
				3, bd.getBitmap().getWidth(), bd.getBitmap().getHeight());
	}

	private ImageLoader loader;

	int inflateCount = 0;
	private Bitmap defaultInviteBitmap;

	int i = 0;

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		WeiBo weibo = (WeiBo) getItem(position);
		ViewHolderV3 holder = null;
		// A recycled view without a holder tag is treated like a new one and re-inflated, so the
		// cast in the else branch only meets holders set here.
		if (convertView == null || convertView.getTag() == null) {
			convertView = mInflater.inflate(R.layout.new_item_weibolist_v3,
					null);
			holder = createHolderV3(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolderV3) convertView.getTag();
		}
		// Visibility and background are reset before branching because each show method sets only
		// what its own case needs, and a recycled row would otherwise keep the delete placeholder
		// or reply strip of an earlier post.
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
			// The ERROR case reaches a method with an empty body and then falls into default, so
			// such a row shows only the reset state.
			case ERROR:
				showErrorView(weibo, holder);
			default:
				break;
		}
		// 绑定点击事件，查看用户资料
		holder.mWeiBoUserImage.setOnClickListener(this);
		holder.mWeiBoUserImage.setTag(weibo.uid);
		WeiBo hechang = weibo.getFanchangWeibo();
		WeiBo invite = weibo.getInviteWeibo();
		// The reply and combined heads get a listener only when the layout made them visible and
		// the matching weibo exists. Otherwise their uid tags are cleared, so a recycled view does
		// not open an earlier row's user.
		if (holder.mWeiBoReplyUserImage.getVisibility() == View.VISIBLE
				&& hechang != null) {
			holder.mWeiBoReplyUserImage.setOnClickListener(this);
			holder.mWeiBoReplyUserImage.setTag(hechang.uid);
		} else {
			// Only the tag is cleared here while the listener stays; onClick ignores a view whose
			// tag is not a String, so tapping this head does nothing.
			holder.mWeiBoReplyUserImage.setTag(null);
		}
		if (holder.mWeiBoCombinedUserImage.getVisibility() == View.VISIBLE
				&& invite != null) {
			holder.mWeiBoCombinedUserImage.setOnClickListener(this);
			holder.mWeiBoCombinedUserImage.setTag(invite.uid);
		} else {
			holder.mWeiBoCombinedUserImage.setTag(null);
		}
		return convertView;
	}

	private void showErrorView(WeiBo weibo, ViewHolderV3 holder) {
		
	}

	private void setForTime(TextView textview, String time) {
		// If the string does not parse as a long, including null, the exception is swallowed and
		// time 0 is passed on; for example "abc" is formatted as 0.
		long date = 0;
		try {
			date = Long.parseLong(time);
		} catch (Exception e) {
		}
		textview.setText(DateUtil.converTime(date));
	}

	/***
	 * 微博转发
	 * 
	 * @param weibo
	 * @param holder
	 */
	private void showForwardView(WeiBo weibo, ViewHolderV3 holder) {
		if (weibo != null) {
			// A forward keeps its own header from this weibo's fields, and the nested post is
			// drawn below it with the reply strip made visible.
			holder.mWeiBoMusicLayout
					.setBackgroundResource(R.drawable.new_weibo_first_forward);
			holder.mWeiBoReplyCombinedLayout.setVisibility(View.VISIBLE);
			holder.mWeiBoMessage.setText(weibo.real_content);
			setForTime(holder.mWeiBoAddTime, weibo.addtime);
			holder.mWeiBoUserName.setText(weibo.getFullName());
			loader.displayImage(weibo.face, holder.mWeiBoUserImage,
					smallOvalOptions);
			// Passing true makes each show method put the nested author in the reply strip and
			// leave the header's time and message as set above.
			switch (weibo.getFanChangType()) {
				case NORMARE:
					showNorMalFirst(weibo, holder, true);
					break;
				case HECHANG:
					showHeChangFirst(weibo, holder, true);
					break;
				case INVITE:
					showInviteFirst(weibo, holder, true);
					break;
				case NONE:
					showNoneFirst(weibo, holder, true);
					break;
				default:
					break;
			}
		}
	}

	/**
	 * 微博首部
	 * 
	 * @param weibo
	 * @param holder
	 */
	private void showFirstView(WeiBo weibo, ViewHolderV3 holder) {
		// Repeats the reset from initHanlder, so an original post never shows the forward
		// background or the reply strip.
		holder.mWeiBoMusicLayout.setBackgroundDrawable(null);
		holder.mWeiBoReplyCombinedLayout.setVisibility(View.GONE);
		// Passing false makes each show method write the nested post's time, content, face and
		// name into the top header.
		switch (weibo.getFanChangType()) {
			case NORMARE:
				showNorMalFirst(weibo, holder, false);
				break;
			case HECHANG:
				showHeChangFirst(weibo, holder, false);
				break;
			case INVITE:
				showInviteFirst(weibo, holder, false);
				break;
			case NONE:
				showNoneFirst(weibo, holder, false);
				break;
			default:
				break;
		}
	}

	/**
	 * 微博删除
	 * 
	 * @param holder
	 */
	private void showDeleteFirst(ViewHolderV3 holder) {
		// The delete placeholder replaces the whole content block; initHanlder reverses both
		// settings on the next bind of this view.
		holder.mWeiBoDelete.setVisibility(View.VISIBLE);
		holder.mWeiBoContentLayout.setVisibility(View.GONE);
	}

	private void showContentFirst(ViewHolderV3 holder) {

	}

	private void showCommentFirst(ViewHolderV3 holder) {
		
	}

	private void showNoneFirst(WeiBo weibo, ViewHolderV3 holder,
			boolean isForward) {
		// isForward is not read here; only replyTo decides between the prefixed reply text and the
		// delete placeholder.
		WeiBo reply = weibo.replyTo;
		if (reply != null && !reply.isDeleted()) {
			showCommentFirst(holder);
			holder.mWeiBoMessage.setText(getCommentContent(weibo.type,
					reply.real_content));
		} else {
			showDeleteFirst(holder);
		}
	}

	private void showInviteFirst(WeiBo weibo, ViewHolderV3 holder,
			boolean isForward) {
		WeiBo invite = weibo.getInviteWeibo();
		// Mode 2 makes all five head views visible; the branches below then hide the ones this
		// layout does not use.
		initFirstUserInfo(2, holder);
		if (invite != null && !invite.isDeleted()) {
			if (!isForward) {
				setForTime(holder.mWeiBoAddTime, invite.addtime);
				holder.mWeiBoMessage.setText(invite.real_content);
			}
			loader.displayImage(invite.getCoverImageUrl(),
					holder.mWeiBoMusicPoster, defaultOptions);
			setVideoIconVisibility(invite, holder.videoIcon);
			holder.mWeiBoMusicName.setText(invite.song_name);
			// Like and listen counts come from the outer weibo, while forward and comment counts
			// come from the invite post.
			holder.mWeiBoMusicLike.setText(weibo.liked_count);
			holder.mWeiBoMusicListen.setText(weibo.listend_count);
			holder.mWeiBoMusicForward.setText(invite.forwards);
			holder.mWeiBoMusicComment.setText(invite.replys);
			if (isForward) {
				loader.displayImage(invite.face, holder.mWeiBoReplyUserImage,
						smallOvalOptions);
				// In a forward the invite author fills the reply head and name text, the combined
				// head shows the fixed invite bitmap and the header's invite head is hidden.
				holder.mWeiBoReplyCombinedUsersText.setText(invite.getFullName());
				holder.mWeiBoCombinedUserImage
						.setImageBitmap(defaultInviteBitmap);
				holder.mWeiBoInviteUserImage.setVisibility(View.GONE);
			} else {
				loader.displayImage(invite.face, holder.mWeiBoUserImage,
						smallOvalOptions);
				holder.mWeiBoUserName.setText(invite.getFullName());
				// In an original post the invite author takes over the top head and name, the
				// invite head shows the fixed bitmap and the combined head is hidden.
				holder.mWeiBoCombinedUserImage.setVisibility(View.GONE);
				holder.mWeiBoInviteUserImage.setImageBitmap(defaultInviteBitmap);
			}

		} else {
			showDeleteFirst(holder);
		}
	}

	private void showHeChangFirst(WeiBo weibo, ViewHolderV3 holder,
			boolean isForward) {
		WeiBo hechang = weibo.getFanchangWeibo();
		WeiBo invite = weibo.getInviteWeibo();
		initFirstUserInfo(2, holder);
		// In a forward the header's invite head is hidden because the partner appears in the reply
		// strip instead.
		if (isForward) {
			holder.mWeiBoInviteUserImage.setVisibility(View.GONE);
		}
		if (hechang != null && !hechang.isDeleted()) {
			boolean noShowInvite = false;
			// A null or deleted invite does not block the duet; only the partner's name and face
			// are replaced.
			if (invite == null || invite.isDeleted()) {
				noShowInvite = true;
			}

			if (!isForward) {
				setForTime(holder.mWeiBoAddTime, hechang.addtime);
				holder.mWeiBoMessage.setText(hechang.real_content);
			}
			loader.displayImage(hechang.getCoverImageUrl(),
					holder.mWeiBoMusicPoster, defaultOptions);
			setVideoIconVisibility(hechang, holder.videoIcon);
			holder.mWeiBoMusicName.setText(hechang.song_name);
			holder.mWeiBoMusicLike.setText(weibo.liked_count);
			holder.mWeiBoMusicListen.setText(weibo.listend_count);
			holder.mWeiBoMusicForward.setText(hechang.forwards);
			holder.mWeiBoMusicComment.setText(hechang.replys);

			// Joins the two names with the connective, e.g. "A 和 B"; when the invite is missing,
			// the second name becomes the fixed deleted label.
			String names = "";
			if (noShowInvite) {
				names = hechang.getFullName() + " 和 " + "已删除";
			} else {
				names = hechang.getFullName() + " 和 " + invite.getFullName();
			}

			if (isForward) {

				loader.displayImage(hechang.face, holder.mWeiBoReplyUserImage,
						smallOvalOptions);
				holder.mWeiBoReplyCombinedUsersText.setText(names);
				if (noShowInvite) {
					// invite.face is not read in this branch because invite may be null when
					// noShowInvite is true.
					loader.displayImage("", holder.mWeiBoCombinedUserImage,
							smallOvalOptions);
				} else {
					loader.displayImage(invite.face,
							holder.mWeiBoCombinedUserImage, smallOvalOptions);
				}

			} else {
				loader.displayImage(hechang.face, holder.mWeiBoUserImage,
						smallOvalOptions);
				holder.mWeiBoUserName.setText(names);
				if (noShowInvite) {
					loader.displayImage("", holder.mWeiBoInviteUserImage,
							smallOvalOptions);
				} else {
					loader.displayImage(invite.face,
							holder.mWeiBoInviteUserImage, smallOvalOptions);
				}
			}
		} else {
			showDeleteFirst(holder);
		}
	}

	private void showNorMalFirst(WeiBo weibo, ViewHolderV3 holder,
			boolean isForward) {
		WeiBo song = weibo.getFanchangWeibo();
		// Mode 1 shows the main and reply heads and hides the invite and combined heads, since a
		// plain song has one author.
		initFirstUserInfo(1, holder);
		if (song != null && !song.isDeleted()) {
			if (!isForward) {
				setForTime(holder.mWeiBoAddTime, song.addtime);
				holder.mWeiBoMessage.setText(song.real_content);
			}
			loader.displayImage(song.getCoverImageUrl(),
					holder.mWeiBoMusicPoster, defaultOptions);
			setVideoIconVisibility(song, holder.videoIcon);
			holder.mWeiBoMusicName.setText(song.song_name);
			holder.mWeiBoMusicLike.setText(weibo.liked_count);
			holder.mWeiBoMusicListen.setText(weibo.listend_count);
			holder.mWeiBoMusicForward.setText(song.forwards);
			holder.mWeiBoMusicComment.setText(song.replys);
			if (isForward) {
				loader.displayImage(song.face, holder.mWeiBoReplyUserImage,
						smallOvalOptions);
				holder.mWeiBoReplyCombinedUsersText.setText(song.getFullName());
			} else {
				loader.displayImage(song.face, holder.mWeiBoUserImage,
						smallOvalOptions);
				holder.mWeiBoUserName.setText(song.getFullName());
			}

		} else {
			showDeleteFirst(holder);
		}
	}

	/**
	 * Both branches set visibility, so a recycled row never keeps the icon from an earlier video
	 * post.
	 */
	private void setVideoIconVisibility(WeiBo weibo, View view) {
		if (weibo.getMediaType() == WeiBo.MediaType.Video) {
			view.setVisibility(View.VISIBLE);
		} else {
			view.setVisibility(View.GONE);
		}
	}

	/**
	 * Wraps replied-to content in a prefix chosen by type; "first", null and unknown types return
	 * the content unchanged. For example type "reply" with content "hi" gives the reply prefix,
	 * then hi, then `..."` and a space.
	 */
	private String getCommentContent(String type, String real_content) {
		StringBuilder sb = new StringBuilder();
		if (!"first".equals(type)) {
			if ("reply".equals(type)) {
				sb.append("回复我的微博:\" ").append(real_content).append("...\" ");
				real_content = sb.toString();

			} else if ("forward".equals(type)) {
				sb.append("转发我的微博:\" ").append(real_content).append("...\" ");
				real_content = sb.toString();

			} else if ("both".equals(type)) {
				sb.append("回复并转发我的微博:\" ").append(real_content)
						.append("...\" ");
				real_content = sb.toString();

			}
		}
		return real_content;
	}

	/**
	 * Makes the view clickable, sends its clicks to onClick and stores the uid that onClick reads
	 * from the tag.
	 */
	private void setOnClickListener(View view, String uid) {
		view.setClickable(true);
		view.setOnClickListener(this);
		view.setTag(uid);
	}

	/**
	 * Restores the defaults that the show methods may change: no song background, reply strip
	 * hidden, delete placeholder hidden and content shown.
	 */
	private void initHanlder(ViewHolderV3 holder) {
		holder.mWeiBoMusicLayout.setBackgroundDrawable(null);
		holder.mWeiBoReplyCombinedLayout.setVisibility(View.GONE);

		holder.mWeiBoDelete.setVisibility(View.GONE);

		holder.mWeiBoContentLayout.setVisibility(View.VISIBLE);
	}

	private void initMessage(ViewHolderV3 holder) {
		// Reapplied on every bind so the message can wrap over several lines whatever a recycled
		// row last set.
		holder.mWeiBoMessage.setSingleLine(false);
	}

	private void createFirstUserInfo(View convertView) {

	}

	/**
	 * Mode 1 is the single-author layout and mode 2 the two-author layout; a null holder or any
	 * other number leaves visibility unchanged.
	 */
	private void initFirstUserInfo(int num, ViewHolderV3 holder) {
		if (holder != null) {
			switch (num) {
				case 1:
					holder.mWeiBoUserImage.setVisibility(View.VISIBLE);
					holder.mWeiBoUserName.setVisibility(View.VISIBLE);
					holder.mWeiBoInviteUserImage.setVisibility(View.GONE);
					holder.mWeiBoReplyUserImage.setVisibility(View.VISIBLE);
					holder.mWeiBoCombinedUserImage.setVisibility(View.GONE);
					break;
				case 2:
					holder.mWeiBoUserImage.setVisibility(View.VISIBLE);
					holder.mWeiBoUserName.setVisibility(View.VISIBLE);
					holder.mWeiBoInviteUserImage.setVisibility(View.VISIBLE);
					holder.mWeiBoReplyUserImage.setVisibility(View.VISIBLE);
					holder.mWeiBoCombinedUserImage.setVisibility(View.VISIBLE);
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Looks up each child view once for a newly inflated row; every lookup must succeed, because
	 * the show methods dereference these fields without checks.
	 */
	private ViewHolderV3 createHolderV3(View convertView) {
		ViewHolderV3 holder = new ViewHolderV3();
		// 每条微博一样
		holder.mWeiBoUserImage = (ImageView) convertView
				.findViewById(R.id.weibo_user_head_first);
		// invite
		holder.mWeiBoInviteUserImage = (ImageView) convertView
				.findViewById(R.id.weibo_user_head_invite);

		holder.mWeiBoUserName = (TextView) convertView
				.findViewById(R.id.weibo_user_name);
		holder.mWeiBoAddTime = (TextView) convertView
				.findViewById(R.id.weibo_add_time);
		holder.mWeiBoMessage = (TextView) convertView
				.findViewById(R.id.weibo_content_text);
		holder.mWeiBoMessageLayout = convertView
				.findViewById(R.id.weibo_content_message_layout);

		holder.mWeiBoMusicLayout = convertView
				.findViewById(R.id.weibo_song_layout);
		holder.mWeiBoReplyCombinedLayout = convertView
				.findViewById(R.id.weibo_replyto_combined_layout);

		holder.mWeiBoReplyUserImage = (ImageView) convertView
				.findViewById(R.id.weibo_replyto_user_head);

		holder.mWeiBoCombinedUserImage = (ImageView) convertView
				.findViewById(R.id.weibo_combined_user_head);
		holder.mWeiBoReplyCombinedUsersText = (TextView) convertView
				.findViewById(R.id.weibo_replyto_combined_users_text);

		holder.mWeiBoMusicPoster = (ImageView) convertView
				.findViewById(R.id.weibo_song_poster_image);
		holder.videoIcon = (ImageView)convertView.findViewById(R.id.weibo_video_icon);
		holder.mWeiBoMusicName = (TextView) convertView
				.findViewById(R.id.weibo_song_name);
		holder.mWeiBoMusicLike = (TextView) convertView
				.findViewById(R.id.weibo_song_like_num);
		holder.mWeiBoMusicListen = (TextView) convertView
				.findViewById(R.id.weibo_song_listen_num);
		holder.mWeiBoMusicForward = (TextView) convertView
				.findViewById(R.id.weibo_song_forward_num);
		holder.mWeiBoMusicComment = (TextView) convertView
				.findViewById(R.id.weibo_song_comment_num);

		holder.mWeiBoDelete = convertView.findViewById(R.id.weibo_first_delete);

		holder.mWeiBoContentLayout = convertView
				.findViewById(R.id.weibo_song_first_layout);
		// The message layout also carries the holder as its tag, so code holding only that child
		// view can reach the holder.
		holder.mWeiBoMessageLayout.setTag(holder);
		initMessage(holder);
		return holder;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// List positions are offset by one: position 3 opens mList.get(2), and position 0 or any
		// position past the list does nothing.
		if (position - 1 >= 0 && position - 1 < mList.size()) {
			WeiBo weibo = (WeiBo) mList.get(position - 1);
			WeiBo fangchangWeibo = weibo.getFanchangWeibo();
			// The player opens only when the nested song post exists and is not deleted; otherwise
			// a long toast reports the deletion.
			if (fangchangWeibo != null && !fangchangWeibo.isDeleted()) {
				PlayerActivity.launch(mContext, weibo);
			} else {
				Toaster.showLong(mContext, R.string.default_weibo_delete);
			}
		}
	}

	@Override
	public void onClick(View v) {
		// All three avatar views share this handler and are told apart only by their uid tags set
		// in getView.
		switch (v.getId()) {
			case R.id.weibo_replyto_user_head:
			case R.id.weibo_combined_user_head:
			case R.id.weibo_user_head_first: {
				// A null tag, as set for hidden or unmatched heads, and an empty uid are both
				// ignored; otherwise an Account holding only the uid opens the zone screen.
				if (v.getTag() instanceof String) {
					String uid = (String) v.getTag();
					if (!TextUtils.isEmpty(uid)) {
						Account account = new Account();
						account.uid = uid;
						ZoneActivity.launch(mContext, account);
					}
				}
			}
				break;			
			default:
				break;
		}
	}

}
