/*
 * Renders a feed of WeiBo posts. Each row shows the author, the time and the text, followed by
 * either the post's own song card or a nested block for the post it forwards or replies to.
 * getView takes a ViewHolderV3 from the row tag and resets shared visibility with initHanlder,
 * then branches on the post type. showHeadLayout chooses which of the two song-card holders
 * mSongView points to, and showWeiboSong fills that holder. A row tap subtracts offset from the
 * position to find the post and open the player; a tap on either avatar reads the uid stored in
 * its tag to open that user's zone.
 */
package cn.symetix.gallavia.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import cn.symetix.gallavia.player.PlayerActivity;
import cn.symetix.gallavia.utils.ImageLoaderUtil;
import cn.symetix.gallavia.zone.ZoneActivity;
import cn.symetix.gonghui.R;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.garretra.kshare.adapter.ArrayListAdapter;
import com.garretra.kshare.requestobjs.Account;
import com.garretra.kshare.requestobjs.Level;
import com.garretra.kshare.requestobjs.WeiBo;
import com.garretra.kshare.utils.DateUtil;
import com.garretra.kshare.utils.ImageUtil;
import com.garretra.kshare.utils.PreferencesUtils;
import com.garretra.kshare.utils.ULog;

public class WeiBoAdapterV6 extends ArrayListAdapter<WeiBo> implements
		AdapterView.OnItemClickListener, View.OnClickListener {

	final String TAG = "WeiBoAdapter";

	/**
	 * Holds one song card's views. createHolderV3 builds two per row: one for the post's own card
	 * and one for the card inside the forwarded block.
	 */
	private class WeiboSongViewHolder {
		ImageView mPoster;
		ImageView mType;
		TextView mName;
		TextView mListen;
		TextView mLike;
		TextView mReply;
	}

	/**
	 * mSongView is never looked up by id. On each bind, showHeadLayout points it at mWeiboSongView
	 * or at mForwardWeiboSongView.
	 */
	private class ViewHolderV3 {
		ImageView mWeiboUserImage;
		TextView mWeiboUserName;
		ImageView mWeiboUserGender;
		ImageView mWeiboUserGrade;
		ImageView mWeiboUserAuth;
		TextView mWeiboContent;

		TextView mWeiboAddTime;

		View mHadReply;

		WeiboSongViewHolder mSongView;

		ViewGroup mWeiboSongLayout;

		WeiboSongViewHolder mWeiboSongView;

		View mForwardedLayout;
		View mForwardedUserInfoLayout;

		ImageView mForwardedUserImage;
		TextView mForwardedUserName;
		ImageView mForwardedUserGender;
		ImageView mForwardedUserGrade;
		ImageView mForwardedUserAuth;
		TextView mForwardedWeiboContent;
		ViewGroup mForwardedWeiboSongLayout;

		WeiboSongViewHolder mForwardWeiboSongView;

	}

	/**
	 * Counts the list positions that come before the first post. With the default of 1, position 1
	 * maps to mList index 0. setOffset changes it.
	 */
	private int offset = 1;
	/**
	 * options (oval) is used for avatars; optionsNormal is used for song covers.
	 */
	private DisplayImageOptions options, optionsNormal;

	private ImageLoader loader;

	public WeiBoAdapterV6(Activity c) {
		super(c);
		this.options = ImageUtil.getOvalDefaultOption();
		this.optionsNormal = ImageUtil.getDefaultOption();
		this.levelOptions = ImageUtil.getDefaultLevelOption();
		this.loader = ImageLoader.getInstance();
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolderV3 holder;
		WeiBo weibo = (WeiBo) getItem(position);
		if (convertView == null || convertView.getTag() == null) {
			convertView = mInflater.inflate(R.layout.item_weibolist_v6, null);
			holder = createHolderV3(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolderV3) convertView.getTag();
		}
		// Recycled rows keep the visibility left by their previous post, so this reset must run
		// before any binding. For example, a reply marker shown for an earlier post would
		// otherwise stay visible.
		initHanlder(holder);

		WeiBo.TypeWeibo type = weibo.getWeiBoType();
		setForTime(holder.mWeiboAddTime, weibo.addtime);

		// The reply marker is shown only when the preference "r_" plus the post's tid is stored as
		// true; a missing preference counts as false.
		if (PreferencesUtils.loadPrefBoolean(mContext, "r_" + weibo.tid, false)) {
			holder.mHadReply.setVisibility(View.VISIBLE);
		}

		holder.mWeiboUserName.setText(weibo.getFullName());
		loader.displayImage(weibo.face, holder.mWeiboUserImage, options);
		showUserIcon(holder.mWeiboUserGender, holder.mWeiboUserGrade,
				holder.mWeiboUserAuth, weibo);

		holder.mWeiboContent.setText(weibo.real_content);

		// FIRST fills the post's own song card. BOTH, COMMENT and FORWARD all use the forwarded
		// block. ERROR binds nothing beyond the header.
		switch (type) {
		case FIRST:
			showFirstView(weibo, holder);
			break;
		case BOTH:
		case COMMENT:
		case FORWARD:
			showForwardView(weibo, holder);
			break;
		case ERROR:
			showErrorView(weibo, holder);
			break;
		}

		// The listener and tag are reset on every bind, so a recycled row always carries the uid
		// of the post it currently shows.
		holder.mWeiboUserImage.setOnClickListener(this);
		holder.mWeiboUserImage.setTag(weibo.uid);
		return convertView;
	}

	private void showErrorView(WeiBo weibo, ViewHolderV3 holder) {
	}

	private void showUserIcon(ImageView gender, ImageView grade,
			ImageView auth, WeiBo weibo) {
		// gender 1 gets the boy icon; every other value gets the girl icon.
		if (weibo.gender == 1)
			gender.setImageResource(R.drawable.zone_image_boy);
		else
			gender.setImageResource(R.drawable.zone_image_girl);

		// level must be a decimal integer string, because Integer.valueOf throws
		// NumberFormatException on anything else.
		loader.displayImage(
				Level.getLevelStaticImage(Level.ImageSize.SIM,
						Integer.valueOf(weibo.level)), grade, levelOptions);
		// The auth icon is shown only when auth_info is non-empty. Otherwise it is set to GONE so
		// that a recycled row drops an icon left from its previous post.
		if (!TextUtils.isEmpty(weibo.auth_info)) {
			ImageLoaderUtil.displayImageBg(auth, weibo.authIcon, levelOptions);
			auth.setVisibility(View.VISIBLE);
		} else {
			auth.setVisibility(View.GONE);
		}
	}

	/**
	 * If addtime is null, empty or not a number, the catch leaves date at 0, and 0 is what
	 * DateUtil.converTime receives.
	 */
	private void setForTime(TextView textview, String addtime) {
		long date = 0;
		try {
			date = Long.parseLong(addtime);
		} catch (Exception e) {
		}
		textview.setText(DateUtil.converTime(date));
	}

	/**
	 * Switches the row to the forwarded block. If the referenced post is missing or deleted, this
	 * shows the deletion text and binds no author. Otherwise it binds the original author and then
	 * the song into the forwarded card.
	 */
	private void showForwardView(WeiBo weibo, ViewHolderV3 holder) {
		if (weibo == null)
			return;
		showHeadLayout(holder, false);
		if (PreferencesUtils.loadPrefBoolean(mContext, "r_" + weibo.tid, false))
			;
		WeiBo forwarded = weibo.replyTo;
		if (forwarded == null || forwarded.isDeleted()) {
			showDeleteForwarded(holder);
			return;
		}
		holder.mForwardedUserName.setText(forwarded.getFullName());
		loader.displayImage(forwarded.face, holder.mForwardedUserImage, options);

		showUserIcon(holder.mForwardedUserGender, holder.mForwardedUserGrade,
				holder.mForwardedUserAuth, forwarded);

		// isforward is true here, so a missing song also falls back to the forwarded deletion
		// text.
		showWeiboSong(weibo, holder, true);

		holder.mForwardedUserImage.setOnClickListener(this);
		holder.mForwardedUserImage.setTag(forwarded.uid);

	}

	/**
	 * Must run before showWeiboSong, because that method writes into whichever holder mSongView is
	 * set to here. Passing true shows the own-song layout and hides the forwarded block; passing
	 * false does the reverse.
	 */
	private void showHeadLayout(ViewHolderV3 holder, boolean first) {
		if (first) {
			holder.mForwardedWeiboSongLayout.setVisibility(View.GONE);
			holder.mForwardedLayout.setVisibility(View.GONE);
			if (holder.mWeiboSongLayout.getChildCount() == 0) {
			}
			holder.mSongView = holder.mWeiboSongView;
			holder.mWeiboSongLayout.setVisibility(View.VISIBLE);
		} else {
			holder.mWeiboSongLayout.setVisibility(View.GONE);
			holder.mForwardedLayout.setVisibility(View.VISIBLE);
			if (holder.mWeiboSongLayout.getChildCount() == 0) {
			}
			holder.mSongView = holder.mForwardWeiboSongView;
			holder.mForwardedWeiboSongLayout.setVisibility(View.VISIBLE);
		}
	}

	private void showFirstView(WeiBo weibo, ViewHolderV3 holder) {
		showHeadLayout(holder, true);
		showWeiboSong(weibo, holder, false);
	}

	/**
	 * FanchangType NONE means the post references no song, so showNoneFirst shows the replied-to
	 * text instead. Otherwise the song post comes from getFanchangWeibo. A missing or deleted song
	 * picks the deletion view that matches isforward.
	 */
	private void showWeiboSong(WeiBo weibo, ViewHolderV3 holder,
			boolean isforward) {
		WeiBo.FanchangType type = weibo.getFanChangType();
		if (type == WeiBo.FanchangType.NONE) {
			showNoneFirst(weibo, holder);
			return;
		}
		WeiBo song = weibo.getFanchangWeibo();
		if (song == null || song.isDeleted()) {
			if (isforward)
				showDeleteForwarded(holder);
			else
				showDeleteFirst(holder);
			return;
		}

		showWeiboSongView(holder.mSongView, song, type, weibo.getInviteWeibo());
	}

	private void showDeleteFirst(ViewHolderV3 holder) {
	}

	/**
	 * Resets only the three views that the later binding steps toggle per post. The song layouts
	 * are set by showHeadLayout.
	 */
	private void initHanlder(ViewHolderV3 holder) {
		holder.mForwardedWeiboContent.setVisibility(View.GONE);
		holder.mForwardedUserInfoLayout.setVisibility(View.VISIBLE);
		holder.mHadReply.setVisibility(View.GONE);
	}

	/**
	 * Hides the forwarded author and song, then shows the deleted-post string in the forwarded
	 * text view.
	 */
	private void showDeleteForwarded(ViewHolderV3 holder) {
		holder.mForwardedUserInfoLayout.setVisibility(View.GONE);
		holder.mForwardedWeiboSongLayout.setVisibility(View.GONE);
		holder.mForwardedWeiboContent.setVisibility(View.VISIBLE);
		holder.mForwardedWeiboContent.setText(R.string.default_weibo_delete);
	}

	private void showCommentForwarded(ViewHolderV3 holder) {
		holder.mForwardedWeiboSongLayout.setVisibility(View.GONE);
		holder.mForwardedWeiboContent.setVisibility(View.VISIBLE);
		holder.mForwardedUserInfoLayout.setVisibility(View.GONE);
	}

	/**
	 * Handles a text-only reference. It hides the forwarded song and author and shows the
	 * replied-to content, with a prefix built by getCommentContent from this post's type.
	 */
	private void showNoneFirst(WeiBo weibo, ViewHolderV3 holder) {
		WeiBo reply = weibo.replyTo;
		if (reply == null || reply.isDeleted()) {
			showDeleteFirst(holder);
			return;
		}
		showCommentForwarded(holder);
		holder.mForwardedWeiboContent.setText(getCommentContent(weibo.type,
				reply.real_content));
	}

	private void showWeiboSongView(WeiboSongViewHolder holderView, WeiBo song,
			WeiBo.FanchangType type, WeiBo invite) {
		// If either argument is null, the method returns before touching any view.
		if (song == null || holderView == null)
			return;

		holderView.mType.setVisibility(View.VISIBLE);
		loader.displayImage(song.getCoverImageUrl(), holderView.mPoster,
				optionsNormal);

		String name = song.song_name;
		String song_singer = song.song_singer;
		String like = song.liked_count;
		String listen = song.listend_count;
		String reply = song.replys;

		// HECHANG uses the duet icon and takes its name from the invite post when one exists.
		// INVITE uses the invite icon. Every other type uses the default icon.
		switch (type) {
		case HECHANG:
			holderView.mType.setImageResource(R.drawable.song_type_hechang);
			name = invite == null ? name : invite.song_name;
			song_singer = invite == null ? song_singer : invite.song_singer;
			break;
		case INVITE:
			holderView.mType.setImageResource(R.drawable.song_type_invite);
			break;
		default:
			holderView.mType.setImageResource(R.drawable.song_type_duchang);
			break;
		}

		holderView.mName.setText(name);
		holderView.mLike.setText(like);
		holderView.mListen.setText(listen);
		holderView.mReply.setText(reply);

		// This check runs after the switch, so a video's icon replaces whatever icon the type set.
		if (song.getMediaType() == WeiBo.MediaType.Video) {
			holderView.mType.setImageResource(R.drawable.song_type_video);
		}

	}

	/**
	 * For "reply", "forward" and "both", the content is wrapped as a fixed label, an opening quote
	 * and a space, the content, then an ellipsis and a closing quote. For example, "forward" with
	 * "hi" gives the forward label followed by a quoted "hi...". "first", any other type and a
	 * null type all return the content unchanged.
	 */
	private String getCommentContent(String type, String real_content) {
		StringBuilder sb = new StringBuilder();
		String content;
		if ("first".equals(type)) {
			content = real_content;
		} else if ("reply".equals(type)) {
			sb.append("回复我的评论:\" ").append(real_content).append("...\" ");
			content = sb.toString();
		} else if ("forward".equals(type)) {
			sb.append("转发我的微博:\" ").append(real_content).append("...\" ");
			content = sb.toString();
		} else if ("both".equals(type)) {
			sb.append("回复并转发我的微博:\" ").append(real_content).append("...\" ");
			content = sb.toString();
		} else {
			content = real_content;
		}
		return content;
	}

	@SuppressLint("InflateParams")
	private ViewHolderV3 createHolderV3(View view) {
		ViewHolderV3 holder = new ViewHolderV3();

		holder.mWeiboUserImage = (ImageView) view
				.findViewById(R.id.weibo_user_head);
		holder.mWeiboUserName = (TextView) view
				.findViewById(R.id.weibo_user_name);
		holder.mWeiboUserGender = (ImageView) view
				.findViewById(R.id.weibo_img_gender);
		holder.mWeiboUserGrade = (ImageView) view
				.findViewById(R.id.weibo_img_grade);
		holder.mWeiboUserAuth = (ImageView) view
				.findViewById(R.id.weibo_img_auth);
		holder.mWeiboContent = (TextView) view.findViewById(R.id.weibo_content);

		holder.mWeiboSongLayout = (ViewGroup) view
				.findViewById(R.id.weibo_view_layout);
		holder.mWeiboAddTime = (TextView) view.findViewById(R.id.weibo_add_time);

		holder.mHadReply = view.findViewById(R.id.weibo_had_reply);

		// //// ---------------------- 转发的部分---------------------

		holder.mForwardedLayout = view
				.findViewById(R.id.forwarded_weibo_layout);
		holder.mForwardedUserInfoLayout = view
				.findViewById(R.id.forwarded_weibo_user_layout);

		holder.mForwardedUserImage = (ImageView) view
				.findViewById(R.id.forwarded_weibo_user_head);
		holder.mForwardedUserName = (TextView) view
				.findViewById(R.id.forwarded_weibo_user_name);
		holder.mForwardedUserGender = (ImageView) view
				.findViewById(R.id.forwarded_weibo_img_gender);
		holder.mForwardedUserGrade = (ImageView) view
				.findViewById(R.id.forwarded_weibo_img_grade);
		holder.mForwardedUserAuth = (ImageView) view
				.findViewById(R.id.forwarded_weibo_img_auth);
		holder.mForwardedWeiboContent = (TextView) view
				.findViewById(R.id.forwarded_weibo_content);

		holder.mForwardedWeiboSongLayout = (ViewGroup) view
				.findViewById(R.id.forwarded_weibo_view_layout);

		// Song views for the own weibo and for the forwarded one
		holder.mWeiboSongView = new WeiboSongViewHolder();
		holder.mWeiboSongView.mPoster = (ImageView) view
				.findViewById(R.id.weibo_poster);
		holder.mWeiboSongView.mName = (TextView) view
				.findViewById(R.id.weibo_song_name);
		holder.mWeiboSongView.mType = (ImageView) view
				.findViewById(R.id.weibo_song_type);
		holder.mWeiboSongView.mListen = (TextView) view
				.findViewById(R.id.weibo_song_listen_num);
		holder.mWeiboSongView.mLike = (TextView) view
				.findViewById(R.id.weibo_song_like_num);
		holder.mWeiboSongView.mReply = (TextView) view
				.findViewById(R.id.weibo_song_reply_num);

		holder.mForwardWeiboSongView = new WeiboSongViewHolder();
		holder.mForwardWeiboSongView.mPoster = (ImageView) view
				.findViewById(R.id.forwarded_weibo_poster);
		holder.mForwardWeiboSongView.mName = (TextView) view
				.findViewById(R.id.forwarded_weibo_song_name);
		holder.mForwardWeiboSongView.mType = (ImageView) view
				.findViewById(R.id.forwarded_weibo_song_type);
		holder.mForwardWeiboSongView.mListen = (TextView) view
				.findViewById(R.id.forwarded_weibo_song_listen_num);
		holder.mForwardWeiboSongView.mLike = (TextView) view
				.findViewById(R.id.forwarded_weibo_song_like_num);
		holder.mForwardWeiboSongView.mReply = (TextView) view
				.findViewById(R.id.forwarded_weibo_song_reply_num);
		return holder;
	}

	/**
	 * Display options for the level badge and the auth icon, assigned in the constructor.
	 */
	DisplayImageOptions levelOptions;

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		ULog.e("adapter_debug", "position: " + position + "; offset: " + offset);
		// The index position minus offset must fall within 0 to size minus 1. With offset 1,
		// position 0 (a header) gives -1 and is ignored, and so is any position past the last
		// post.
		if (position - offset > -1 && position - offset < mList.size()) {
			WeiBo weibo = mList.get(position - offset);
			PlayerActivity.launch(mContext, weibo);
		}
	}

	@Override
	public void onClick(View v) {
		// Both avatar ids open a zone, but only when the tag is a non-empty String uid. Any other
		// tag does nothing.
		switch (v.getId()) {
		case R.id.weibo_user_head:
		case R.id.forwarded_weibo_user_head:
			if (v.getTag() instanceof String
					&& !TextUtils.isEmpty((String) v.getTag())) {
				Account account = new Account();
				account.uid = (String) v.getTag();
				ZoneActivity.launch(mContext, account);
			}
			break;
		}
	}

	@Override
	public int getOffset() {
		return offset;
	}

	/**
	 * Should equal the number of rows placed before the posts, so that onItemClick maps taps to
	 * the right post.
	 */
	@Override
	public void setOffset(int offset) {
		this.offset = offset;
	}

}
