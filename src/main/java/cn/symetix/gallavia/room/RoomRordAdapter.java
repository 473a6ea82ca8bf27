/*
 * Renders Room items as rows for the room list screen, reusing row views through a ViewHolder
 * stored in each view's tag. getView looks up the room with getItem and writes its id, owner
 * nickname and name. It then starts an asynchronous load of the room picture with the shared
 * Universal Image Loader instance and sets or clears the password and video icons. getItem returns
 * null for positions at or past the end of the list, so callers such as the room list click
 * handler can test a position without an exception.
 */
package cn.symetix.gallavia.room;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.symetix.gonghui.R;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.garretra.kshare.adapter.ArrayListAdapter;
import com.garretra.kshare.requestobjs.Room;
import com.garretra.kshare.utils.ImageUtil;

public class RoomRordAdapter extends ArrayListAdapter<Room>{
	DisplayImageOptions options = ImageUtil.getDefaultOption();
	private ImageLoader imgLoader = ImageLoader.getInstance();
	public RoomRordAdapter(Activity c) {
		super(c);
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A recycled view without a tag is inflated again, so the cast below always receives a
		// holder.
		if (null == convertView || null == convertView.getTag()) {
		    convertView = LayoutInflater.from(parent.getContext()).inflate(
		            R.layout.item_farmily_room_hot, null);
			holder = createHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		Room room = (Room)getItem(position);
		if (room != null) {
			String name = "";
			if (room.owner != null) {
				name = room.owner.mNickname;
			}
			// The owner name is empty when the room has no owner; e.g. rid 1024 with nickname "A"
			// gives "ID:1024   房主:A".
			holder.mTvRoomNotice.setText("ID:" + room.rid +"   房主:" + name);
			holder.mTvRoomName.setText(room.name);
			imgLoader.displayImage(room.pic_mid,
                    holder.mImgUserPortrait,
                    options);
			holder.mImgUserPortrait.setTag(position);
			holder.mTvRoomUserNum.setVisibility(View.GONE);
			
			if (room.needpwd) {
                holder.mRoomIsNeedPassword.setImageResource(R.drawable.icon_livehall_needpwd);
            } else {
                // Cleared explicitly because a reused row may still show the icon from an earlier
                // room.
                holder.mRoomIsNeedPassword.setImageDrawable(null);
            }
			
			// Only a value of exactly 1 shows the video icon; any other value hides it, so reused
			// rows don't keep an old state.
			if (room.allowVideo == 1) {
                holder.videoIcon.setVisibility(View.VISIBLE);
            } else {
                holder.videoIcon.setVisibility(View.GONE);
            }
					
		}

		return convertView;
	}
	

	private ViewHolder createHolder(View convertView) {
		ViewHolder holder = new ViewHolder();
		holder.mImgUserPortrait = (ImageView) convertView
				.findViewById(R.id.room_img_usericon);
		holder.mRoomIsNeedPassword = (ImageView) convertView
                .findViewById(R.id.room_is_need_password);
		holder.mTvRoomNotice = (TextView) convertView
				.findViewById(R.id.room_tv_user_notice);
		holder.mTvRoomName = (TextView) convertView
				.findViewById(R.id.room_user_name);
		holder.mTvRoomUserNum = (TextView) convertView
				.findViewById(R.id.room_tv_user_num);
		holder.videoIcon = (ImageView) convertView.findViewById(R.id.icon_video);
		return holder;
	}

	/**
	 * Caches the row's child views so findViewById runs only once per inflated row.
	 */
	private static class ViewHolder {
		public ImageView mImgUserPortrait;
        public ImageView mRoomIsNeedPassword;
		public TextView mTvRoomName;
		public TextView mTvRoomNotice;
		public TextView mTvRoomUserNum;
		public ImageView videoIcon;
	}

	@Override
	public Object getItem(int position) {
		// Returns null when the list is missing or the position is at or past its size.
		if (mList == null || mList != null && mList.size() <= position) {
			return null;
		}
		return mList.get(position);
	}
}
