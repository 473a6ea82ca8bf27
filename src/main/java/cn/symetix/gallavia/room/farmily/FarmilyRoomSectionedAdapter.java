/*
 * Feeds a pinned-header list with two sections. Section 0 is a single row for the user's own club
 * (mClub); section 1 lists recommended clubs held in mList. addItem(Club) stores the response
 * object and appends its recommended clubs. Each section header takes its title from mClub and
 * falls back to string resources. Rows reuse the shared room-item layout; in section 0 a club
 * without a room switches the row to layout2, which shows the club's message.
 */
package cn.symetix.gallavia.room.farmily;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.symetix.gallavia.pinnedheaderlistview.SectionedBaseAdapter;
import cn.symetix.gonghui.R;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.garretra.kshare.requestobjs.Club;
import com.garretra.kshare.requestobjs.Room;
import com.garretra.kshare.utils.ImageUtil;

import java.util.ArrayList;
import java.util.List;

public class FarmilyRoomSectionedAdapter extends SectionedBaseAdapter {
	private static final String TAG = FarmilyRoomSectionedAdapter.class.getName();
	DisplayImageOptions options = ImageUtil.getDefaultOption();
	DisplayImageOptions levelOptions = ImageUtil.getDefaultLevelOption();

	/**
	 * mClub starts as an empty Club, so section 0 and both headers have an object to read before
	 * any response arrives.
	 */
	private List<Club> mList = new ArrayList<Club>();
	private Club mClub = new Club();

	int i = 0;
	private ImageLoader imgLoader;
	public FarmilyRoomSectionedAdapter(Activity activity) {
		imgLoader = ImageLoader.getInstance();
	}
	
	/**
	 * Does not notify the list; a following addItem or refreshUI call triggers the redraw.
	 */
	public void clearItem(){
		mList.clear();
	}
	
	/**
	 * Replaces mClub and appends its recommended clubs without clearing, so a refresh needs
	 * clearItem first or the old entries stay.
	 */
	public void addItem(Club c) {
		mClub = c;
		if (mClub.mTuijianClubs != null && mClub.mTuijianClubs.mClubs.size() > 0)
			mList.addAll(mClub.mTuijianClubs.mClubs);
	
		this.notifyDataSetChanged();
	}
	
	/**
	 * pos must lie between 0 and the current size. A non-null empty list still notifies; a null
	 * list does nothing.
	 */
	public void addItem(int pos, List<Club> list) {
		if (list != null) {
			if(list.size() > 0)
				mList.addAll(pos, list);

			this.notifyDataSetChanged();
		}
	}
	
	/**
	 * Replaces every recommended club but leaves mClub untouched; a null list keeps the current
	 * contents.
	 */
	public void refreshUI(List<Club> list) {
		if (list != null) {
			mList.clear();
			mList.addAll(list);
			this.notifyDataSetChanged();
		}
	}
	
	@Override
	public View getItemView(int section, int position, View convertView,
			ViewGroup parent) {
		ViewHolder holder;
		Club club = (Club)getItem(section, position);
		if(null == convertView || null == convertView.getTag()) {
			convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_farmily_room_hot, null);
			
			holder = createHolder(convertView);
			
			convertView.setTag(holder);
		}
		else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		if (club == null || club.mRoom == null) {
			// For section 0 with no club, the row switches to layout2. The message text is
			// replaced only when mMsg is non-empty; otherwise the layout's own text remains.
			if(section == 0 && !club.hasClub()) {
				holder.layout1.setVisibility(View.GONE);
				holder.layout2.setVisibility(View.VISIBLE);
				if(!TextUtils.isEmpty(club.mMsg))
					((TextView)holder.layout2.findViewById(R.id.farmily_creat_text)).setText(club.mMsg);
			}
		}
		else {
			holder.layout2.setVisibility(View.GONE);
			holder.layout1.setVisibility(View.VISIBLE);
			Room room = club.mRoom;
			holder.mTvRoomNotice.setText(room.welcome);
			holder.mTvClubName.setText(club.mName);
		
			imgLoader.displayImage(club.mRoom.pic_mid, holder.mImgUserPortrait ,options);

			holder.mImgUserPortrait.setTag(position);
			// Unlike FarmilyRoomAdapter, the count here is always the room's online users.
			holder.mTvRoomUserNum.setText(room.onlineusers + "人");
			if(room.needpwd)
				holder.mRoomIsNeedPassword.setImageResource(R.drawable.icon_livehall_needpwd);
			else 
				holder.mRoomIsNeedPassword.setImageDrawable(null);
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
	public Object getItem(int section, int position) {
		Object obj = null;
		if(position >= 0) {
			switch(section) {
			case 0: obj = mClub; break;
			case 1: 
				if(mList == null || mList.size() <= position)
					return obj;
				obj = mList.get(position);
			default:break;
			}
		}
		return obj;
	}
	

	@Override
	public long getItemId(int section, int position) {
		// Every row reports id 0.
		return 0;
	}

	@Override
	public int getSectionCount() {
		return 2;
	}

	@Override
	public int getCountForSection(int section) {
		// Section 0 always has exactly one row, even before data arrives: three recommended clubs
		// make 1 + 3 rows in all.
		int count = 0;
		switch(section) {
		case 0: count = 1; break;
		case 1: count = mList.size(); break;
		default:
			break;
		}
		return count;
	}

	@Override
	public View getSectionHeaderView(int section, View convertView,
			ViewGroup parent) {
		LinearLayout layout=null;
		// Inflates a header only when no view is offered for reuse; a reused view is assumed to be
		// the LinearLayout inflated here.
		if (convertView == null) {
            LayoutInflater inflator = (LayoutInflater) 
                    parent.getContext().getSystemService(
                            Context.LAYOUT_INFLATER_SERVICE);
            layout = (LinearLayout) inflator.inflate(
                    R.layout.farmily_head_item_v4, null);
        } else {
            layout = (LinearLayout) convertView;
        }
		// Section 1 shows the recommended list's title, or a default string when that title is
		// empty. Section 0 shows mClub's own title, or its default string.
		if(section > 0) {
			if(mClub.mTuijianClubs != null && !TextUtils.isEmpty(mClub.mTuijianClubs.mTitle))
				((TextView)layout.findViewById(R.id.head_item_title)).setText(mClub.mTuijianClubs.mTitle);
			else 
				((TextView)layout.findViewById(R.id.head_item_title)).setText(R.string.farmily_head_item_title2);
		}
		else 
		{
			if(TextUtils.isEmpty(mClub.mTitle))
				((TextView)layout.findViewById(R.id.head_item_title)).setText(R.string.farmily_head_item_title1);
			else 
				((TextView)layout.findViewById(R.id.head_item_title)).setText(mClub.mTitle);
		}
		return layout;
	}
	
}
