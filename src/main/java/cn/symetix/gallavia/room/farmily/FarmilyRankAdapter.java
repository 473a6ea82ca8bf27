/*
 * Renders a ranked list of User entries as rows of the shared room-item layout. Each row shows the
 * user's room name, a numbered user name, an avatar loaded asynchronously, the room's online count
 * and a lock icon when the room needs a password. Rows are recycled through a ViewHolder kept in
 * the row's tag, so child views are looked up only when a row is first inflated. The strip on the
 * left of each row takes its colour from a fixed palette, cycled by position.
 */
package cn.symetix.gallavia.room.farmily;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.symetix.gallavia.room.message.User;
import cn.symetix.gonghui.R;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.garretra.kshare.adapter.ArrayListAdapter;
import com.garretra.kshare.requestobjs.Room;
import com.garretra.kshare.utils.ImageUtil;

public class FarmilyRankAdapter extends ArrayListAdapter<User>{

	DisplayImageOptions options = ImageUtil.getDefaultOption();
	DisplayImageOptions levelOptions = ImageUtil.getDefaultLevelOption();
	
	/**
	 * Palette for the left strip of each row; getColor picks an entry by position modulo the array
	 * length.
	 */
	int[] colorvalues = new int[] {-96875, -536462, -7413303, -4986540, -1728029};
	
	int i = 0;
	private ImageLoader imgLoader;
	public FarmilyRankAdapter(Activity activity) {
		super(activity);
		imgLoader = ImageLoader.getInstance();
	}
	
	/**
	 * Wraps the position around the palette: with five entries, position 7 gives 7 % 5 = 2, the
	 * third colour. The position must not be negative, since Java's % keeps the sign of the
	 * dividend and would give a negative index.
	 */
	private int getColor(int position) {
		int item = position % (colorvalues.length);
		return colorvalues[item];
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

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		User user = (User)getItem(position);
		// A recycled view that carries no tag is handled as if there were no view, so a holder is
		// present for every row after this block.
		if(null == convertView || null == convertView.getTag()) {
			convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_farmily_room_hot, null);
			
			holder = createHolder(convertView);
			
			convertView.setTag(holder);
		}
		else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		if (user == null || user.mRoom == null) {
			
		}
		else {
			Room room = user.mRoom;
			holder.mTvRoomNotice.setText(room.name);
			// The rank shown is 1-based: position 0 is shown as "1." followed by the user's full
			// name.
			holder.mTvUserName.setText((position + 1) + "." + user.getFullName());
			holder.mLeftView.setBackgroundColor(getColor(position));
		
			imgLoader.displayImage(user.mFace,holder.mImgUserPortrait ,options);

			// Tags the avatar with the row position it was last bound for, since the image loads
			// asynchronously into a view that may be reused.
			holder.mImgUserPortrait.setTag(position);
			
			holder.mTvRoomUserNum.setText(room.onlineusers + "人");
			
			// Both branches set the image, so a recycled row never keeps the lock icon from the
			// room it showed before.
			if(room.needpwd)
				holder.mRoomIsNeedPassword.setImageResource(R.drawable.icon_livehall_needpwd);
			else 
				holder.mRoomIsNeedPassword.setImageDrawable(null);		

		}
		
		return convertView;
	}
	
	/**
	 * Caches the child views of one inflated row so getView can rebind it without calling
	 * findViewById again.
	 */
	private static class ViewHolder {
		public View mLeftView;
		public ImageView mImgUserPortrait;
		public ImageView mRoomIsNeedPassword;
		public TextView  mTvRoomNotice;
		public TextView  mTvUserName;
		public TextView  mTvRoomUserNum;
	}
	
	private ViewHolder createHolder(View convertView) {
		ViewHolder holder = new ViewHolder();
		
		holder.mLeftView = convertView.findViewById(R.id.item_left_back);
		holder.mImgUserPortrait = (ImageView) convertView.findViewById(R.id.room_img_usericon);
		holder.mRoomIsNeedPassword = (ImageView) convertView.findViewById(R.id.room_is_need_password);
		holder.mTvRoomNotice = (TextView) convertView.findViewById(R.id.room_tv_user_notice);
		holder.mTvUserName = (TextView) convertView.findViewById(R.id.room_user_name);
		holder.mTvRoomUserNum = (TextView) convertView.findViewById(R.id.room_tv_user_num);
		
		return holder;
	}
	
}
