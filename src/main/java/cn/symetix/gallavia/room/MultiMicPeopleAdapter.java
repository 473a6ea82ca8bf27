/*
 * Binds a list of User objects to rows of the item_mic_user_v3 layout, caching each row's child
 * views in a ViewHolder stored as the row's tag. getView fills the nickname, level and auth icons,
 * signature or status text, video icon, title badge and portrait, then caps the nickname width
 * from pixel widths computed once at construction. The constructor that takes a Room forces the
 * non-banzou branch, where badges follow admin, VIP and vice rules. Every clickable child carries
 * its row position as a tag, and onClick maps that position back into mList before calling the
 * UserItemClick listener.
 */
package cn.symetix.gallavia.room;

import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import cn.symetix.gallavia.room.message.User;
import cn.symetix.gallavia.room.test.SimpleLiveRoomActivity;
import cn.symetix.gallavia.utils.ImageLoaderUtil;
import cn.symetix.gonghui.R;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.garretra.kshare.adapter.ArrayListAdapter;
import com.garretra.kshare.requestobjs.Room;
import com.garretra.kshare.utils.ImageUtil;
import com.garretra.kshare.utils.UIUtil;
import com.garretra.kshare.utils.ULog;

public class MultiMicPeopleAdapter extends ArrayListAdapter<User> implements AdapterView.OnItemClickListener, View.OnClickListener {
	private static final String TAG = "PeopleAdapter";

	/**
	 * The oval options are used for the portrait; levelOptions is reused for both the level image
	 * and the auth icon.
	 */
	DisplayImageOptions options = ImageUtil.getOvalDefaultOption();
	DisplayImageOptions levelOptions = ImageUtil.getDefaultLevelOption();

	/**
	 * These are pixel widths set by initUserNameMaxWidth: the nickname cap without a title badge,
	 * the cap with one, and the amount taken off when the animated status icon is shown.
	 */
	private int mWNoTitle;
	private int mWWithTitle;
	private int mWOnPlayIcon;
	
	/**
	 * This selects getView's mode: when true, the signature shows the user's accompaniment, row 0
	 * gets the animated status, and only VIP users get a title badge.
	 */
	private boolean mShowBanzou = true;
	private Room mRoom;
	private boolean showPos = false;
	private boolean hasAdmin = false;

	int i = 0;

	private UserItemClick mUserItemClick = null;

	private ImageLoader imgLoader = ImageLoader.getInstance();

	/**
	 * Both showPos and mShowBanzou are forced false, so getView takes the admin/VIP/vice badge
	 * branch, where mRoom.isonline picks the admin icon.
	 */
	public MultiMicPeopleAdapter(Activity act, Room room) {
		super(act);
		mRoom = room;
		initUserNameMaxWidth();
		showPos = false;
		mShowBanzou = false;
	}

	/**
	 * This constructor leaves mRoom null.
	 */
	public MultiMicPeopleAdapter(Activity act, boolean showbanzou) {
		super(act);
		initUserNameMaxWidth();
		mShowBanzou = showbanzou;
	}

	/**
	 * Converts dp margins to pixels with the screen density. For example, a 1080 px screen at
	 * density 3 gives mWOnPlayIcon 105, mWNoTitle 1080 - 405 = 675 and mWWithTitle 1080 - 495 =
	 * 585.
	 */
	private void initUserNameMaxWidth() {
		int screen = UIUtil.getInstance().getmScreenWidth();
		mWOnPlayIcon = (int) (35 * UIUtil.getInstance().getDensity());
		mWNoTitle = (int) (screen - 135 * UIUtil.getInstance().getDensity());
		mWWithTitle = (int) (screen - 165 * UIUtil.getInstance().getDensity());
	}

	@Override
	public int getCount() {
		// All three accessors read mList from the base adapter directly; the item id is just the
		// position.
		return mList.size();
	}

	@Override
	public Object getItem(int pos) {
		return mList.get(pos);
	}

	@Override
	public long getItemId(int pos) {
		return pos;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		User user = (User) getItem(position);
		ViewHolder viewHolder = null;
		// A row is inflated only when there is no convertView or it has no tag. A tagged view
		// whose tag is not a ViewHolder is returned as is, without binding.
		if (null == convertView || null == convertView.getTag()) {
			convertView = mInflater.inflate(R.layout.item_mic_user_v3, null);
			viewHolder = createHolder(convertView);
			convertView.setTag(viewHolder);
		} else if (convertView.getTag() instanceof ViewHolder) {
			viewHolder = (ViewHolder) convertView.getTag();
		} else {
			return convertView;
		}

		String nickname = null;
		// The cap starts at the no-badge width, switches to mWWithTitle when a badge is shown, and
		// loses mWOnPlayIcon when the status animation runs. It is applied last, so it replaces
		// the auth-based widths set below.
		int mMaxWidthForNick = mWNoTitle;
		boolean hasOnPlayIcon = false;
		// With positions shown, row 0 keeps the plain name and later rows are prefixed, e.g.
		// position 3 gives "3. " plus the full name.
		if (showPos) {
			if(position == 0){
				nickname = user.getFullName();
			}else{
				nickname = position + ". " + user.getFullName();
			}
		} else {
			nickname = user.getFullName();
		}
		// Recycled rows keep the previous user's state, so the badge and status icon are hidden
		// first and shown again only by the branches below.
		viewHolder.mUserTitle.setVisibility(View.GONE);
		viewHolder.mTvNickname.setText(nickname);
		viewHolder.mUserStatus.setVisibility(View.GONE);

		// The level icon appears only for a positive level; otherwise it is hidden.
		if (user.mLevel > 0) {
			viewHolder.mImgLevel.setVisibility(View.VISIBLE);
			imgLoader.displayImage(user.mLevelImage, viewHolder.mImgLevel, levelOptions);
		} else {
			viewHolder.mImgLevel.setVisibility(View.GONE);
		}

		// An auth info string switches on the auth icon and widens the nickname cap from a third
		// to eleven thirtieths of the screen width.
		if (!TextUtils.isEmpty(user.auth_info)) {
			ImageLoaderUtil.displayImageBg(viewHolder.authIcon, user.authIcon, levelOptions);
			viewHolder.authIcon.setVisibility(View.VISIBLE);
			viewHolder.mTvNickname.setMaxWidth(UIUtil.getInstance().getmScreenWidth() * 11 / 30);
		} else {
			viewHolder.authIcon.setVisibility(View.GONE);
			viewHolder.mTvNickname.setMaxWidth(UIUtil.getInstance().getmScreenWidth() / 3);
		}

		// The accompaniment line wins when present in banzou mode. Otherwise, with positions
		// shown, row 0 is labelled live with the animated status and other rows queued. In the
		// remaining case the signature is hidden and the nickname gets the grey style.
		if (null != user.mBanzou && mShowBanzou) {
			viewHolder.mTvSignature.setVisibility(View.VISIBLE);
			viewHolder.mTvSignature.setText(user.mBanzou.name + "-" + user.mBanzou.singer);
		} else {
			if(showPos){
				viewHolder.mTvSignature.setVisibility(View.VISIBLE);
				if(position==0) {
					viewHolder.mTvSignature.setText("直播中");
					viewHolder.mUserStatus.setVisibility(View.VISIBLE);
					viewHolder.mUserStatus
							.setImageResource(R.anim.room_online);
					((AnimationDrawable) viewHolder.mUserStatus
							.getDrawable()).start();
					viewHolder.mLeftView
							.setVisibility(View.VISIBLE);
					hasOnPlayIcon = true;

				}else {
					viewHolder.mTvSignature.setText("排麦中");
				}
			}else{
				viewHolder.mTvSignature.setVisibility(View.GONE);
				viewHolder.mTvNickname.setTextAppearance(mContext, R.style.text_grey_20dip);
			}
		}
		

		ULog.d("mMedia", "mMedia =" + user.mMedia);
		// The video icon shows when the media string equals "video" or "V", ignoring case.
		if (user.mMedia.equalsIgnoreCase("video") || user.mMedia.equalsIgnoreCase("V")) {
			viewHolder.mImgVideoIcon.setVisibility(View.VISIBLE);
		} else {
			viewHolder.mImgVideoIcon.setVisibility(View.GONE);
		}

		// INVISIBLE rather than GONE keeps the left view's space in the layout for rows other than
		// the live one.
		if (mShowBanzou && position == 0) {
			viewHolder.mUserStatus.setVisibility(View.VISIBLE);
			viewHolder.mUserStatus.setImageResource(R.anim.room_online);
			((AnimationDrawable) viewHolder.mUserStatus.getDrawable()).start();
			viewHolder.mLeftView.setVisibility(View.VISIBLE);
			hasOnPlayIcon = true;
		} else {
			viewHolder.mLeftView.setVisibility(View.INVISIBLE);
		}

		// In banzou mode only VIP users, flagged or listed by SimpleLiveRoomActivity, get a badge.
		// Otherwise admin takes precedence over VIP, and VIP over vice.
		if (mShowBanzou) {
			if (user.isVip || SimpleLiveRoomActivity.isVipUser(user.mUid)) {
				viewHolder.mUserTitle.setVisibility(View.VISIBLE);
				viewHolder.mUserTitle.setImageResource((user.onLine ? R.drawable.room_indentity_online:R.drawable.room_indentity_online));
				mMaxWidthForNick = mWWithTitle;
			}else {
				viewHolder.mUserTitle.setVisibility(View.GONE);
			}
		}else{
			viewHolder.mUserTitle.setVisibility(View.VISIBLE);
			if (user.isAdmin) {
				viewHolder.mUserTitle.setImageResource((mRoom != null && mRoom.isonline) ? R.drawable.room_manager_online : R.drawable.room_manager_no_online);
				mMaxWidthForNick = mWWithTitle;
			} else if (user.isVip || SimpleLiveRoomActivity.isVipUser(user.mUid)) {
				if(showPos){
					viewHolder.mUserTitle.setImageResource((user.onLine ? R.drawable.room_indentity_online:R.drawable.room_indentity_online));
				} else{
					viewHolder.mUserTitle.setImageResource(user.onLine ? R.drawable.room_indentity_online : R.drawable.room_indentity_offline);
				}
				mMaxWidthForNick = mWWithTitle;
			} else if (user.isVice) {
				viewHolder.mUserTitle.setImageResource(user.onLine ? R.drawable.room_vice_online : R.drawable.room_vice_offline);
				mMaxWidthForNick = mWWithTitle;
			} else {
				viewHolder.mUserTitle.setVisibility(View.GONE);
			}
		}

		// The portrait is loaded asynchronously with the oval options.
		imgLoader.displayImage(user.mFace, viewHolder.mImgUserPortrait, options);

		// Each clickable child stores its row position so onClick can look up the user in mList.
		viewHolder.mImgUserPortrait.setTag(position);
		viewHolder.mImgUserPortrait.setOnClickListener(this);

		viewHolder.itemView.setTag(position);
		viewHolder.itemView.setOnClickListener(this);

		viewHolder.mSendMessage.setTag(position);
		viewHolder.mSendMessage.setOnClickListener(this);

		// When connect-mic is allowed, the send-message view is replaced by the connect-mic
		// button; otherwise both keep their current visibility.
		if (SimpleLiveRoomActivity.canDoConnectMic()) {
			viewHolder.mSendMessage.setVisibility(View.GONE);
			viewHolder.mConnectMic.setVisibility(View.VISIBLE);

			viewHolder.mConnectMic.setTag(position);
			viewHolder.mConnectMic.setOnClickListener(this);
		}

		// For example, 585 with a badge minus 105 for the play icon leaves a 480 px nickname cap.
		if (hasOnPlayIcon) {
			mMaxWidthForNick -= mWOnPlayIcon;
		}

		viewHolder.mTvNickname.setMaxWidth(mMaxWidthForNick);

		return convertView;
	}

	/**
	 * Each child is found once per inflated row, so recycled rows skip findViewById.
	 */
	private ViewHolder createHolder(View convertView) {
		ViewHolder viewHolder;
		viewHolder = new ViewHolder();
		viewHolder.mLeftView = convertView.findViewById(R.id.item_left_back);
		viewHolder.mImgUserPortrait = (ImageView) convertView.findViewById(R.id.useritem_img_usericon);
		viewHolder.mTvNickname = (TextView) convertView.findViewById(R.id.useritem_tv_username);
		viewHolder.mTvSignature = (TextView) convertView.findViewById(R.id.useritem_tv_signature);
		viewHolder.itemView = (View) convertView.findViewById(R.id.item_layout);
		viewHolder.mUserTitle = (ImageView) convertView.findViewById(R.id.useritem_img_title);
		viewHolder.mUserStatus = (ImageView) convertView.findViewById(R.id.mic_process_btn);
		viewHolder.mImgLevel = (ImageView) convertView.findViewById(R.id.useritem_img_level);
		viewHolder.authIcon = (ImageView) convertView.findViewById(R.id.useritem_img_auth);
		viewHolder.mImgVideoIcon = (ImageView) convertView.findViewById(R.id.icon_video);
		viewHolder.mSendMessage = (View) convertView.findViewById(R.id.room_tv_send_message);
		viewHolder.mConnectMic = (View) convertView.findViewById(R.id.room_tv_connect_mic_btn);
		return viewHolder;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		ULog.d(TAG, "POSITION:" + position + ",id:" + id);
	}

	/**
	 * Dispatches by view id. The size check drops taps whose stored position is past the end of a
	 * list that has shrunk since binding, and nothing is called when no listener is set.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.item_layout:
			int position = (Integer) v.getTag();
			if ((position < mList.size()) && (null != mUserItemClick))
				mUserItemClick.onUserProcessClick(mList.get(position), position);
			break;
		case R.id.useritem_img_usericon:
			position = (Integer) v.getTag();
			if ((position < mList.size()) && (null != mUserItemClick))
				mUserItemClick.onUserIconClick(mList.get(position), position);
			break;
		case R.id.room_tv_send_message:
			position = (Integer) v.getTag();
			if ((position < mList.size()) && (null != mUserItemClick))
				mUserItemClick.onSendMessageClick(mList.get(position), position);
			break;
		case R.id.room_tv_connect_mic_btn:
			position = (Integer) v.getTag();
			if ((position < mList.size()) && (null != mUserItemClick))
				mUserItemClick.onConnectMicClick(mList.get(position), position);
			break;
		default:
			break;
		}
	}

	static private class ViewHolder {
		public View mLeftView;
		public ImageView mImgUserPortrait;
		public TextView mTvSignature;
		public TextView mTvNickname;
		public ImageView mUserTitle;
		public ImageView mUserStatus;
		public ImageView mImgLevel;
		public ImageView authIcon;
		public ImageView mImgVideoIcon;
		public View mSendMessage;
		public View mConnectMic;
		public View itemView;
	}

	/**
	 * @return the mUserItemClick
	 */
	public UserItemClick getUserItemClick() {
		return mUserItemClick;
	}

	/**
	 * @param mUserItemClick
	 *            the mUserItemClick to set
	 */
	public void setUserItemClick(UserItemClick mUserItemClick) {
		// This listener receives all four click callbacks; setting null makes onClick ignore taps.
		this.mUserItemClick = mUserItemClick;
	}

	public boolean isHasAdmin() {
		return hasAdmin;
	}

	public void setHasAdmin(boolean hasAdmin) {
		this.hasAdmin = hasAdmin;
	}
}
