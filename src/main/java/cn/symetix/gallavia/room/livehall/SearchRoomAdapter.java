/*
 * Turns a list of Room objects into search-result rows built from item_search_room. getView reuses
 * rows through a ViewHolder kept in each row's tag. Each row shows the room name, the owner's name
 * with an administrator label, a portrait loaded by the shared ImageLoader, the room id, a
 * password icon and a video icon. The row data and the inflater come from the ArrayListAdapter
 * superclass as mList and mInflater, and the row position is stored on the portrait so onClick can
 * read it back.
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

public class SearchRoomAdapter extends ArrayListAdapter<Room> implements AdapterView.OnItemClickListener,View.OnClickListener {
    private static final String TAG = "PeopleAdapter";

    /**
     * Display options shared by every portrait load this adapter starts.
     */
    DisplayImageOptions options = ImageUtil.getDefaultOption();
    int i = 0;
    private ImageLoader imgLoader;

	/**
	 * The Activity goes to the superclass, and the image loader is the process-wide singleton.
	 */
	public SearchRoomAdapter(Activity c) {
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
		// A view with no holder in its tag is inflated fresh, and the new holder is stored in its
		// tag.
		if (convertView == null || convertView.getTag() == null) {// 如果没有缓存的view，则创建
			convertView = mInflater.inflate(R.layout.item_search_room, null);
			holder = createHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.mTvRoomName.setText(room.name);
		if(room.owner != null) {
			// The owner's full name is prefixed with an administrator label, and the line is set
			// only when an owner exists.
			holder.mTvRoomCreator.setText("管理员：" + room.owner.getFullName());
		}
        imgLoader.displayImage(room.pic_mid, holder.mImgUserPortrait,options);
        holder.mImgUserPortrait.setTag(position);
        holder.mImgUserPortrait.setOnClickListener(this);
        // Shows the room's rid after an "ID: " prefix.
        holder.mTvRoomId.setText("ID: " + room.rid);
        
        // The icon is cleared explicitly when no password is needed, because a recycled row may
        // still be showing it.
        if(room.needpwd)
        	holder.mRoomIsNeedPassword.setImageResource(R.drawable.icon_livehall_needpwd);
        else
        	holder.mRoomIsNeedPassword.setImageDrawable(null);
        // Only allowVideo equal to 1 shows the video icon; GONE takes the icon out of the row's
        // layout rather than just hiding it.
        if(room.allowVideo == 1) {
        	holder.videoIcon.setVisibility(View.VISIBLE);
        } else {
        	holder.videoIcon.setVisibility(View.GONE);
        }
		return convertView;
	}

	/**
	 * Each id must exist in item_search_room; the room name goes into the view with id
	 * room_user_name.
	 */
	private ViewHolder createHolder(View v) {
		ViewHolder holder = new ViewHolder();

		holder.mImgUserPortrait = (ImageView) v
				.findViewById(R.id.room_img_usericon);
		holder.mRoomIsNeedPassword = (ImageView) v
				.findViewById(R.id.room_is_need_password);
		holder.mTvRoomName = (TextView) v.findViewById(R.id.room_user_name);
		holder.mTvRoomId = (TextView) v.findViewById(R.id.room_tv_id);
		holder.mTvRoomCreator = (TextView) v.findViewById(R.id.room_user_sysadmin);
		holder.videoIcon = (ImageView) v.findViewById(R.id.icon_video);
		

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
	
	/**
	 * Caches a search row's child views so a recycled row skips the findViewById lookups.
	 */
	private static class ViewHolder {
        public ImageView mImgUserPortrait;
        public ImageView mRoomIsNeedPassword;
        public TextView mTvRoomName;
        public TextView mTvRoomId;
        public TextView mTvRoomCreator;
        public ImageView videoIcon;
    }
}
