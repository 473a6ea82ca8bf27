/*
 * Binds Club entries to rows of the shared room-item layout. Each row shows the room's welcome
 * text, the club name, the room picture, a count, a password lock and a video icon. The
 * two-argument constructor decides whether the count is the room's online users or the club's
 * member count. Rows reuse a ViewHolder stored in the view tag. getItem returns null past the end
 * of the list, and getView treats that like a club without a room.
 */
package cn.symetix.gallavia.room.farmily;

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
import com.garretra.kshare.requestobjs.Club;
import com.garretra.kshare.requestobjs.Room;
import com.garretra.kshare.utils.ImageUtil;

public class FarmilyRoomAdapter extends ArrayListAdapter<Club>{

	DisplayImageOptions options = ImageUtil.getDefaultOption();
	/**
	 * When true the row count shows the room's online users, otherwise the club's member count;
	 * FarmilyRoomActivity passes true.
	 */
	private boolean mShowOnline = false;
	int i = 0;
	private ImageLoader imgLoader;
	public FarmilyRoomAdapter(Activity activity) {
		super(activity);
		imgLoader = ImageLoader.getInstance();
		mShowOnline = false;
	}
	
	public FarmilyRoomAdapter(Activity activity, boolean showonline) {
		super(activity);
		imgLoader = ImageLoader.getInstance();
		mShowOnline = showonline;

	}


	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		Club club = (Club)getItem(position);
		// A recycled view without a tag is inflated afresh, so a holder always exists below.
		if(null == convertView || null == convertView.getTag()) {
			convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_farmily_room_hot, null);
			
			holder = createHolder(convertView);
			
			convertView.setTag(holder);
		}
		else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		if (club == null || club.mRoom == null) {
			
		}
		else {
			// The layout holds a second panel, layout2, which the sectioned adapter fills with a
			// message; here only the room panel layout1 is made visible.
			holder.layout2.setVisibility(View.GONE);
			holder.layout1.setVisibility(View.VISIBLE);
			Room room = club.mRoom;
			holder.mTvRoomNotice.setText(room.welcome);
			holder.mTvClubName.setText(club.mName);
		
			imgLoader.displayImage(club.mRoom.pic_mid, holder.mImgUserPortrait ,options);

			holder.mImgUserPortrait.setTag(position);
			
			if (mShowOnline)
				holder.mTvRoomUserNum.setText(room.onlineusers + "人");
			else
				holder.mTvRoomUserNum.setText(club.mCount + "成员");
			
			// Both branches set the image, so a recycled row does not keep a lock icon from an
			// earlier club.
			if(room.needpwd)
				holder.mRoomIsNeedPassword.setImageResource(R.drawable.icon_livehall_needpwd);
			else 
				holder.mRoomIsNeedPassword.setImageDrawable(null);
			// Only the exact value 1 shows the video icon; any other value hides it.
			if(room.allowVideo == 1) 
				holder.videoIcon.setVisibility(View.VISIBLE);
			else
				holder.videoIcon.setVisibility(View.GONE);
		}
		
		return convertView;
	}
	
	private static class ViewHolder {
		public View layout1;
		public ImageView mImgUserPortrait;
		public ImageView mRoomIsNeedPassword;
		public TextView  mTvRoomNotice;
		public TextView  mTvClubName;
		public TextView  mTvRoomUserNum;
		public ImageView  videoIcon;
		
		public View layout2;
	}
	
	private ViewHolder createHolder(View convertView) {
		ViewHolder holder = new ViewHolder();
		
		holder.mImgUserPortrait = (ImageView) convertView.findViewById(R.id.room_img_usericon);
		holder.mRoomIsNeedPassword = (ImageView) convertView.findViewById(R.id.room_is_need_password);
		holder.mTvRoomNotice = (TextView) convertView.findViewById(R.id.room_tv_user_notice);
		holder.mTvClubName = (TextView) convertView.findViewById(R.id.room_user_name);
		holder.mTvRoomUserNum = (TextView) convertView.findViewById(R.id.room_tv_user_num);
		holder.videoIcon = (ImageView)convertView.findViewById(R.id.icon_video);
		holder.layout1 = convertView.findViewById(R.id.item_layout1);
		holder.layout2 = convertView.findViewById(R.id.item_layout2);
		return holder;
	}


	@Override
	public Object getItem(int position) {
		// Returns null instead of throwing when the position is at or past the end: with three
		// clubs, position 3 gives null. Negative positions still reach mList.get.
		return mList != null && mList.size() > position ? mList.get(position) : null;
	}
	
}
