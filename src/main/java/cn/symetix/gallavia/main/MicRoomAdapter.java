/*
 * Binds a list of Room objects into grid cells inflated from item_room_mic, reusing a ViewHolder
 * stored in each cell's tag. getView finds or builds the holder, then initDate fills the counts
 * line, the title and two images and sets the auth badge. initDate and createHolder are public, so
 * another view with the same ids can be filled the same way. When isFarmily is set, the title
 * shows the owner's club name instead of the room name.
 */
package cn.symetix.gallavia.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.symetix.gallavia.utils.ImageLoaderUtil;
import cn.symetix.gonghui.R;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.garretra.kshare.adapter.ArrayListAdapter;
import com.garretra.kshare.requestobjs.Level;
import com.garretra.kshare.requestobjs.Room;
import com.garretra.kshare.utils.ImageUtil;

public class MicRoomAdapter extends ArrayListAdapter<Room> {
	public boolean isFarmily = false;
	DisplayImageOptions options = ImageUtil.getDefaultPlayerImageAminOption(1);
	DisplayImageOptions levelOptions = ImageUtil.getDefaultLevelOption();
	int index = 0;
	private ImageLoader imgLoader = ImageLoader.getInstance();

	public MicRoomAdapter(Activity activity) {
		super(activity);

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
		Room room = (Room) getItem(position);
		ViewHolder holder;
		// A recycled view is reused only when it carries a holder tag; otherwise a fresh cell is
		// inflated and tagged.
		if (convertView != null && convertView.getTag() != null) {
			holder = (ViewHolder) convertView.getTag();
		}
		else {
			// No parent is passed, so layout params from the grid are not applied to the inflated
			// root.
			convertView = mInflater.inflate(R.layout.item_room_mic, null);
			holder = createHolder(convertView);
			convertView.setTag(holder);
		}
		if (room != null) {
			initDate(room, holder);
		}
		return convertView;
	}

	public void initDate(Room room, ViewHolder holder) {
		// Mic count comes first, then online users: micnt 3 and onlineusers 120 give "3麦 / 120人".
		holder.mTvRoomMicNum.setText(room.micnt + "麦 / " + room.onlineusers + "人");
		// The club name is used only when isFarmily is true and both the owner and its club exist;
		// any missing link falls back to the room name.
		if (isFarmily && room.owner != null && room.owner.mClub != null)
			holder.mTvUserName.setText(room.owner.mClub.mName);
		else
			holder.mTvUserName.setText(room.name);

		imgLoader.displayImage(room.pic_mid, holder.mImgUserPortrait, options);
		// Like the name branch above, a Room with a null owner is allowed; it shows no level image.
		imgLoader.displayImage(room.owner != null ? Level.getLevelStaticImage(Level.ImageSize.SIM, room.owner.mLevel) : null, holder.mImgGender, levelOptions);
		// A null owner or an empty or null auth_info hides the badge. Setting GONE explicitly matters, because
		// recycled rows may still be VISIBLE from an earlier room.
		if (room.owner != null && !TextUtils.isEmpty(room.owner.auth_info)) {
			ImageLoaderUtil.displayImageBg(holder.authIcon, room.owner.authIcon, levelOptions);
			holder.authIcon.setVisibility(View.VISIBLE);
		}
		else {
			holder.authIcon.setVisibility(View.GONE);
		}

	}

	/**
	 * Looks up the five child views by id; any id that is absent from the given view leaves a null
	 * field.
	 */
	public ViewHolder createHolder(View convertView) {
		ViewHolder holder = new ViewHolder();
		holder.mImgUserPortrait = (ImageView) convertView.findViewById(R.id.room_img_usericon);
		holder.mImgGender = (ImageView) convertView.findViewById(R.id.room_img_gender);
		holder.mTvRoomMicNum = (TextView) convertView.findViewById(R.id.room_tv_mic_num);
		holder.mTvUserName = (TextView) convertView.findViewById(R.id.room_user_name);
		holder.authIcon = (ImageView) convertView.findViewById(R.id.room_img_auth);
		return holder;
	}

	static class ViewHolder {

		public ImageView mImgUserPortrait;
		public ImageView mImgGender;
		public TextView mTvRoomMicNum;
		public TextView mTvUserName;
		public ImageView authIcon;

	}

}
