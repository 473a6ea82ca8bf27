/*
 * Turns a list of Room objects into rows built from item_room_friend for a list view. getView
 * reuses rows through a ViewHolder stored in each row's tag, then fills in the room name, a
 * colored left strip picked by row position, the owner's gender icon and name, a portrait loaded
 * by the shared ImageLoader, the online user count and a password icon. The row data and the
 * inflater come from the ArrayListAdapter superclass as mList and mInflater. getView writes the
 * row position into the portrait's tag, and onClick reads it back.
 */
package cn.symetix.gallavia.room.livehall;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import cn.symetix.gonghui.R;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.garretra.kshare.adapter.ArrayListAdapter;
import com.garretra.kshare.requestobjs.Room;
import com.garretra.kshare.utils.ImageUtil;
import com.garretra.kshare.utils.ULog;

public class ListeningLiveAdapter extends ArrayListAdapter<Room> implements AdapterView.OnItemClickListener,View.OnClickListener {
    private static final String TAG = "PeopleAdapter";

    /**
     * Display options shared by every portrait load this adapter starts.
     */
    DisplayImageOptions options = ImageUtil.getDefaultOption();
    /**
     * Five-entry palette that the row strips cycle through.
     */
    int[] colorvalues = new int[] { -96875, -536462,
            -7413303, -4986540, -1728029 };
    int i = 0;
    /**
     * Wraps the position into the palette with modulo, so rows repeat every five: position 7 gives
     * 7 % 5 = 2, the third color.
     */
    private int getColor(int position) {
    	position = position % colorvalues.length;
        return colorvalues[position];
    }
    
    /**
     * Caches a row's child views so a recycled row skips the findViewById lookups.
     */
    private static class ViewHolder {
    	public View mLeftView;
        public ImageView mImgUserPortrait;
        public ImageView mRoomIsNeedPassword;
        public ImageView mImgGender;
        public TextView mTvRoomName;
        public TextView mTvRoomCreator;
        public TextView mTvRoomUserNum;
    }
    
	private ImageLoader imgLoader;

	/**
	 * The Activity goes to the superclass, and the image loader is the process-wide singleton.
	 */
	public ListeningLiveAdapter(Activity c) {
		super(c);
		imgLoader = ImageLoader.getInstance();
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int postion) {
		return mList.get(postion);
	}

	@Override
	public long getItemId(int postion) {
		// Ids are just positions, so the same room can get a different id after the list changes.
		return postion;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final Room room = (Room) getItem(position);
		final ViewHolder holder;
		// A view with no holder in its tag is treated as not reusable and is inflated fresh, and
		// the new holder is then stored in its tag.
		if (convertView == null || convertView.getTag() == null) {// 如果没有缓存的view，则创建
			convertView = mInflater.inflate(R.layout.item_room_friend, null);
			holder = createHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.mTvRoomName.setText(room.name);
		ULog.d(TAG,"color: " + getColor(position));
		// The strip color depends only on the row position, not on the room.
		holder.mLeftView.setBackgroundColor(getColor(position));
		if(room.owner != null)
		{
			// Only gender 1 shows the boy icon, and any other value shows the girl icon.
			if(room.owner.mGender == 1)
				holder.mImgGender.setImageResource(R.drawable.zone_image_boy);
			else
				holder.mImgGender.setImageResource(R.drawable.zone_image_girl);
			holder.mTvRoomCreator.setText(room.owner.getFullName());
		}
        imgLoader.displayImage(room.pic_mid, holder.mImgUserPortrait,options);
        // The position tag lets onClick find which row's portrait was tapped.
        holder.mImgUserPortrait.setTag(position);
        holder.mImgUserPortrait.setOnClickListener(this);
        // Appending an empty string turns the count into text, because passing the int itself to
        // setText would be read as a string resource id.
        holder.mTvRoomUserNum.setText(room.onlineusers +"");
        
        // The icon is cleared explicitly when no password is needed, because a recycled row may
        // still be showing it.
        if(room.needpwd)
        	holder.mRoomIsNeedPassword.setImageResource(R.drawable.icon_livehall_needpwd);
        else
        	holder.mRoomIsNeedPassword.setImageDrawable(null);
		return convertView;
	}

	/**
	 * Each id must exist in item_room_friend, or the matching holder field is null and getView
	 * fails on it.
	 */
	private ViewHolder createHolder(View v) {
		ViewHolder holder = new ViewHolder();

		holder.mLeftView = (View) v.findViewById(R.id.item_left_back);
		holder.mImgUserPortrait = (ImageView) v
				.findViewById(R.id.room_img_usericon);
		holder.mRoomIsNeedPassword = (ImageView) v
				.findViewById(R.id.room_is_need_password);
		holder.mImgGender = (ImageView) v.findViewById(R.id.room_img_gender);
		holder.mTvRoomName = (TextView) v.findViewById(R.id.room_tv_room_name);
		holder.mTvRoomCreator = (TextView) v.findViewById(R.id.room_user_name);
		holder.mTvRoomUserNum = (TextView) v.findViewById(R.id.room_tv_user_num);

		return holder;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Only logs the tap and does nothing else.
		ULog.d(TAG,"POSITION:"+ position + ",id:" + id);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.room_img_usericon:
			// The tag is the row position that getView set on this portrait.
			int pos = (Integer) v.getTag();
			if (pos < mList.size()) {
			}
			break;
		}
	}

}
