/*
 * Binds each User of the list to a friend-room row: name, gender, level badge, avatar, and the
 * fields of the user's room when there is one. Rows are reused through a ViewHolder kept in the
 * view's tag, which createHolder builds once per inflated row. getView stores the row position in
 * the tags of the avatar and the send-message view, and onClick reads it back to pick the user
 * whose account opens a message screen.
 */
package cn.symetix.gallavia.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.symetix.gallavia.dynamic.MessageActivity;
import cn.symetix.gallavia.room.message.User;
import cn.symetix.gallavia.utils.ImageLoaderUtil;
import cn.symetix.gonghui.R;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.garretra.kshare.adapter.ArrayListAdapter;
import com.garretra.kshare.requestobjs.Level;
import com.garretra.kshare.requestobjs.Room;
import com.garretra.kshare.utils.ImageUtil;

/*
 *  Description:好友房间列表的适配器
 */
public class FriendsRoomAdapter extends ArrayListAdapter<User> implements
		View.OnClickListener {

	/**
	 * Caches the row's child views so recycled rows skip repeated lookups.
	 */
	private static class ViewHolder {
		public ImageView mImgUserPortrait;
		public ImageView mRoomIsNeedPassword;
		public ImageView mImgGender;
		public TextView mTvRoomName;
		public TextView mTvUserName;
		public ImageView mImgGrade;
		public TextView mTvRoomUserNum;
		public ImageView authIcon;
		public View mVideoIcon;
		public View mSendMessage;
	}

	/**
	 * Oval options for the avatar. The level options serve both the level badge and the auth icon.
	 */
	DisplayImageOptions options = ImageUtil.getOvalDefaultOption();
	DisplayImageOptions levelOptions = ImageUtil.getDefaultLevelOption();
	int i = 0;
	private ImageLoader imgLoader = ImageLoader.getInstance();

	public FriendsRoomAdapter(Activity c) {
		super(c);
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		User mUser = (User) getItem(position);
		ViewHolder holder;

		// A recycled view without a holder tag is treated like a missing one and replaced by a
		// fresh inflation.
		if (convertView == null || convertView.getTag() == null) {
			convertView = mInflater.inflate(R.layout.item_room_friend, null);
			holder = createHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		Room mRoom = mUser.mRoom;

		// 设置用户名称
		holder.mTvUserName.setText(mUser.getFullName());
		// 设置性别图标
		if (mUser.mGender == 1) {
			holder.mImgGender.setImageResource(R.drawable.zone_image_boy);
		} else {
			holder.mImgGender.setImageResource(R.drawable.zone_image_girl);
		}
		// 设置级别
		imgLoader.displayImage(
				Level.getLevelStaticImage(Level.ImageSize.SIM, mUser.mLevel),
				holder.mImgGrade, levelOptions);

		// 设置用户头像
		imgLoader.displayImage(mUser.mFace, holder.mImgUserPortrait,
				options);
		// The position goes in the tag so the shared click listener can find this row's user. It
		// is rewritten on every bind because a recycled view still carries the tag of its previous
		// row.
		holder.mImgUserPortrait.setTag(Integer.valueOf(position));
		holder.mSendMessage.setTag(Integer.valueOf(position));
		holder.mSendMessage.setOnClickListener(this);

		// A user with no room has the room fields cleared, so a recycled row shows nothing from
		// its previous user's room.
		if (mUser.mRoom != null) {
			if (mUser.mRoom.allowVideo == 1) {
				holder.mVideoIcon.setVisibility(View.VISIBLE);
			} else {
				holder.mVideoIcon.setVisibility(View.GONE);
			}
			// 设置房间名称
			holder.mTvRoomName.setText(mRoom.name);
			// 设置房间在线人数
			holder.mTvRoomUserNum.setText(mRoom.onlineusers + "");
			if (mRoom.needpwd) {
				holder.mRoomIsNeedPassword
						.setImageResource(R.drawable.icon_livehall_needpwd);
			} else {
				// Clearing the drawable hides the password icon while the view itself stays
				// visible, as createHolder set it.
				holder.mRoomIsNeedPassword.setImageDrawable(null);
			}

			// The auth icon is shown only when auth_info has text, though the image it loads comes
			// from the separate authIcon field.
			if (!TextUtils.isEmpty(mUser.auth_info)) {
				ImageLoaderUtil.displayImageBg(holder.authIcon, mUser.authIcon,
						levelOptions);
				holder.authIcon.setVisibility(View.VISIBLE);
			} else {
				holder.authIcon.setVisibility(View.GONE);
			}

		} else {
			holder.mVideoIcon.setVisibility(View.GONE);
			holder.mTvRoomName.setText("");
			holder.mTvRoomUserNum.setText("");
			holder.mRoomIsNeedPassword.setImageDrawable(null);
			holder.authIcon.setVisibility(View.GONE);
		}

		return convertView;
	}

	private ViewHolder createHolder(View convertView) {
		ViewHolder holder = new ViewHolder();
		holder.mImgUserPortrait = (ImageView) convertView
				.findViewById(R.id.room_img_usericon);
		holder.mRoomIsNeedPassword = (ImageView) convertView
				.findViewById(R.id.room_is_need_password);
		holder.mRoomIsNeedPassword.setVisibility(View.VISIBLE);
		holder.mImgGender = (ImageView) convertView
				.findViewById(R.id.room_img_gender);
		holder.mTvRoomName = (TextView) convertView
				.findViewById(R.id.room_tv_room_name);
		holder.mTvUserName = (TextView) convertView
				.findViewById(R.id.room_user_name);
		holder.mImgGrade = (ImageView) convertView
				.findViewById(R.id.room_img_grade);
		holder.mTvRoomUserNum = (TextView) convertView
				.findViewById(R.id.room_tv_user_num);
		holder.authIcon = (ImageView) convertView
				.findViewById(R.id.room_img_auth);
		holder.mSendMessage = convertView
				.findViewById(R.id.room_tv_send_message);
		holder.mVideoIcon = convertView.findViewById(R.id.icon_video);

		return holder;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.room_img_usericon:
			int position = (Integer) v.getTag();
			if (position < mList.size()) {
			}
			break;
		case R.id.room_tv_send_message:
			int position2 = (Integer) v.getTag();
			// The tag was set at bind time, so before indexing it is checked against the current
			// list size and rejected if negative.
			if (position2 < mList.size() && position2 > -1) {
				User user = mList.get(position2);
				// Opens the message screen addressed to that user's account.
				MessageActivity.launch(mContext, user.getAccount());
			}
			break;
		default:
			break;
		}
	}
}
