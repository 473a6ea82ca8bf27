/*
 * Lays out a list of rooms two per row for a ListView, leaving out the first room of the list,
 * which the hosting screen shows on its own through showRoom on a holder built by createHolder.
 * getView reuses or inflates a row and shows the footer only on the last row. It then hands off to
 * showRooms, which maps the row index to two list indexes and fills or hides each slot. With
 * showback set, the first slot of row zero stays empty and each later room shifts one slot right.
 * Tapping a room image opens a screen chosen by the type of the object tagged on it.
 */
package cn.symetix.gallavia.main;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.symetix.gallavia.player.PlayerActivity;
import cn.symetix.gallavia.room.test.SimpleLiveRoomActivity;
import cn.symetix.gallavia.utils.ImageLoaderUtil;
import cn.symetix.gallavia.zone.ZoneActivity;
import cn.symetix.gonghui.R;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.garretra.kshare.adapter.ArrayListAdapter;
import com.garretra.kshare.requestobjs.Account;
import com.garretra.kshare.requestobjs.Room;
import com.garretra.kshare.requestobjs.WeiBo;
import com.garretra.kshare.utils.ImageUtil;
import com.garretra.kshare.utils.UIUtil;
import com.garretra.kshare.utils.ULog;

public class HotRoomAdapter extends ArrayListAdapter<Room> implements View.OnClickListener {

	private static final String TAG = HotRoomAdapter.class.getName();

	/**
	 * Options for the large room picture; levelOptions below is used for both the level badge and
	 * the auth icon.
	 */
	DisplayImageOptions options = ImageUtil.getDefaultPlayerImageAminOption(1);
	DisplayImageOptions levelOptions = ImageUtil.getDefaultLevelOption();
	
	/**
	 * When true, the first slot of row zero is reserved, so every room moves one slot later.
	 */
	private boolean showback = false;
	/**
	 * Slots per row; getListSize also uses ITEMS - 1 as the count of rooms taken out for the
	 * header.
	 */
	private final static int ITEMS = 2;
    private final static int ITEM_MARGE = 20;
    
	private Activity activity;

	private ImageLoader imgLoader;
    
	public HotRoomAdapter(Activity a) {
		super(a);
		activity = a;
		imgLoader = ImageLoader.getInstance();
	}
	
	public HotRoomAdapter(Activity a, boolean show_Back) {
	    super(a);
	    activity = a;
		imgLoader = ImageLoader.getInstance();
		showback = show_Back;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// A recycled view without a holder tag cannot be reused, so a fresh row is inflated for
		// it.
		if (convertView == null || convertView.getTag() == null) {
			convertView = mInflater.inflate(R.layout.item_hot_room_v4, null);
			holder = createHolder(convertView, true);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) (convertView.getTag());
		}
		// Reset first because a recycled view may come from the last row, where the footer was
		// made visible.
		holder.footer.setVisibility(View.GONE);
		if (position == getCount() - 1) {
		    holder.footer.setVisibility(View.VISIBLE);
		}
		showRooms(holder, position);
		return convertView;
	}

	@Override
	public int getCount() {
		ULog.d(TAG, "mList.size() = " + mList.size());
		// Rounded up: with 6 rooms, getListSize is 5 and this gives 3 rows, the last one half
		// filled.
		return ((getListSize() + (showback ? 1 : 0) + ITEMS - 1) / ITEMS);
	}
	
	// The first room of the list is shown in the list header, not in the rows
	public int getListSize () {
		// ITEMS - 1 is 1 here, so 3 rooms give 2; an empty list gives 0 rather than -1.
		return mList.size() == 0 ? 0 : mList.size() - (ITEMS - 1);
	}
	
	public Room getRoom(int position){
		// Shifted one past the header room: position 0 returns the second room, and a position
		// past the end returns null instead of throwing.
		return position + 1 < mList.size() ? mList.get(position + 1) : null;
	}

	/**
	 * 顯示房間，通過 getview
	 * 
	 * @param holder
	 * @param position
	 */
	private void showRooms(ViewHolder holder, int position) {
    	View[] views = {  holder.item1,  holder.item2 };
    	ImageView[] images = {  holder.image01,  holder.image02 };
    	ImageView[] types = {  holder.type01,  holder.type02 };
    	ImageView[] grades = {  holder.grade01,  holder.grade02 };
    	ImageView[] authIcon={  holder.authIcon1,  holder.authIcon2 };
    	TextView[] titles = {  holder.title01,  holder.title02 };
    	TextView[] peopleNum = {  holder.peopleNum1,  holder.peopleNum2 };
    	// Clears each slot before binding so a recycled row does not keep the previous room's
    	// picture, title or badges while the new image loads; row zero is skipped when showback is
    	// set.
    	for (int i = 0; i < images.length; i++) {
    		views[i].setVisibility(View.VISIBLE);
    		if(!showback || position != 0){
				images[i].setImageBitmap(null);
				images[i].setBackgroundResource(R.drawable.default_my);
				titles[i].setVisibility(View.GONE);
				grades[i].setVisibility(View.GONE);
				types[i].setVisibility(View.GONE);
    		}
		}
    	Room[] rooms = new Room[ITEMS];
    	
	    final int size = getListSize();
    	for (int i = 0; i < rooms.length; i++) {
    		// The reserved slot stays empty; the null makes it invisible in the loop below.
    		if(i == 0 && showback && position == 0){
    			rooms[0] = null;
    		}else {
    			if(showback){
        			// One is taken off for the reserved slot: row 0 slot 1 gives index 0, so
        			// getRoom returns the second room of the list.
        			if(position * ITEMS + i - 1 < size){
            			rooms[i] = getRoom(position * ITEMS + i - 1);    		
        			} else {
                        rooms[i] = null;
        			}
        		}else{
        			// With 6 rooms size is 5: row 2 slot 0 gives index 4 and shows the sixth room,
        			// while slot 1 gives index 5, which is not below 5, so that slot is left
        			// empty.
        			if(position * ITEMS + i < size){
            			rooms[i] = getRoom(position * ITEMS + i);    		
        			} else {
                        rooms[i] = null;
        			}
        		}
    		}
		}
    	for (int i = 0; i < rooms.length; i++) {
    		Room room = rooms[i];
    		if(room == null){
				// INVISIBLE rather than GONE keeps the slot's space, so a lone room in the last
				// row stays in its column.
				views[i].setVisibility(View.INVISIBLE);
    		}else {
    			titles[i].setVisibility(View.VISIBLE);
    			grades[i].setVisibility(View.VISIBLE);
    			if(room.owner != null){
            		imgLoader.displayImage(room.owner.mLevelImage, grades[i], levelOptions);
            		if (!TextUtils.isEmpty(room.owner.auth_info)) {
            			authIcon[i].setVisibility(View.VISIBLE);
                		ImageLoaderUtil.displayImageBg(authIcon[i] ,room.owner.authIcon, levelOptions);
            		}else{
                		authIcon[i].setVisibility(View.GONE);
            		}
    			}
        		imgLoader.displayImage(room.pic_mid,images[i], options);
    			// onClick reads this tag to decide which screen to open.
    			images[i].setTag(room);
    			grades[i].setTag(room);
    			titles[i].setText(room.name);
    			images[i].setOnClickListener(this);
    			// The count is shown with the suffix 人.
    			peopleNum[i].setText(room.onlineusers + "人");
    			ULog.d(TAG, "room: ");
    			showRoomType(room ,types[i]);
    		}
		}
	}

	/**
	 * Fills only the first slot of a holder; the fragment uses it for the header card, whose
	 * second slot is hidden.
	 */
	public void showRoom(ViewHolder holder, Room room) {
		if (room != null) {
			   holder.title01.setVisibility(View.VISIBLE);
			   if(room.owner != null){
            		imgLoader.displayImage(room.owner.mLevelImage, holder.grade01, levelOptions);
            		if (!TextUtils.isEmpty(room.owner.auth_info)) {
                		ImageLoaderUtil.displayImageBg(holder.authIcon1 ,room.owner.authIcon, levelOptions);
                		holder.authIcon1.setVisibility(View.VISIBLE);
            		}else{
                		holder.authIcon1.setVisibility(View.GONE);
            		}
			   }
     		imgLoader.displayImage(room.pic_mid,holder.image01, options);
			holder.image01.setTag(room);
			holder.title01.setText(room.name);
			holder.image01.setOnClickListener(this);
			holder.peopleNum1.setText(room.onlineusers + "人");
			holder.footer.setVisibility(View.GONE);
			showRoomType(room, holder.type01);
		}
	}
	
	private void showRoomType(Room room ,ImageView view){
		if(room == null || view == null)
			return ;
		view.setVisibility(View.VISIBLE);
		// Audio hides the marker, while Multi_Mic and Video each get their own drawable.
		switch (room.mOnMicMediaType) {
		case Audio:
			view.setVisibility(View.GONE);
			break;
		case Multi_Mic:
			view.setImageResource(R.drawable.status_connect_mic);
			break;
		case Video:
			view.setImageResource(R.drawable.status_roomvideo);
			break;
		// Any other type leaves the view visible with whatever image it already held.
		default:
			break;
		}
	}

	/**
	 * Computed once from the screen width on first use and reused for every row after that.
	 */
	private int item_height = -1;

	private void initHolderHeight(View convertView) {
		if(item_height < 0){
			// A screen width of 1080 gives 1080 * 188 / 480 = 423.
			item_height = UIUtil.getInstance().getmScreenWidth() * 188 / 480;
		}
		View view = convertView.findViewById(R.id.hot_item_layout_top);
		ViewGroup.LayoutParams params = (ViewGroup.LayoutParams) view.getLayoutParams();
		params.height = item_height;
		view.setLayoutParams(params);
		ULog.d(TAG, "item_height: " + item_height);
	}

    /**
     * Pass false to keep a height already set on the top layout, as the fragment does for its
     * header.
     */
    public ViewHolder createHolder(View convertView, boolean initHeight) {
        ViewHolder holder = new ViewHolder();
        if(initHeight)
        	initHolderHeight(convertView);
        holder.item1 = convertView.findViewById(R.id.hot_item_01);
        holder.item2 = convertView.findViewById(R.id.hot_item_02);
        holder.image01 = (ImageView) convertView.findViewById(R.id.hot_item_image_01);
        holder.image02 = (ImageView) convertView.findViewById(R.id.hot_item_image_02);
        holder.grade01 = (ImageView) convertView.findViewById(R.id.hot_item_grade_btn_01);
        holder.grade02 = (ImageView) convertView.findViewById(R.id.hot_item_grade_btn_02);
        holder.authIcon1=(ImageView) convertView.findViewById(R.id.hot_item_auth_btn_01);
        holder.authIcon2=(ImageView) convertView.findViewById(R.id.hot_item_auth_btn_02);
        holder.title01 = (TextView) convertView.findViewById(R.id.hot_item_text_01);
        holder.title02 = (TextView) convertView.findViewById(R.id.hot_item_text_02);
        holder.peopleNum1 = (TextView) convertView.findViewById(R.id.hot_item_num_01);
        holder.peopleNum2 = (TextView) convertView.findViewById(R.id.hot_item_num_02);
        holder.type01 = (ImageView) convertView.findViewById(R.id.hot_item_type_01);
        holder.type02 = (ImageView) convertView.findViewById(R.id.hot_item_type_02);
        holder.footer = convertView.findViewById(R.id.listview_item_footer);
        return holder;
    }

    	/**
    	 * Holds one row's lookups: the fields ending in 01 or 1 belong to the left slot, and those
    	 * ending in 02 or 2 belong to the right slot.
    	 */
    	class ViewHolder {
    		View item1;
    		ImageView image01 , grade01;
    		TextView title01 , peopleNum1;
    		ImageView  type01;
    		View item2;
    		ImageView  image02 , type02 ,  grade02;
    		public ImageView  authIcon1, authIcon2;
    		TextView title02 , peopleNum2;
    		View footer;
    	}

		@Override
		public void onClick(View v) {
			// Only the two room images react; any other view passed in does nothing.
			switch(v.getId())
			{
			case R.id.hot_item_image_01:
			case R.id.hot_item_image_02:
				// This adapter only tags images with a Room; the WeiBo and Account branches handle
				// other tag types.
				Object obj = v.getTag();
				if(obj instanceof WeiBo){
                    PlayerActivity.launch(activity, (WeiBo)obj);
				}
				
				if(obj instanceof Account){
		            Account acc = (Account) obj;
		            ZoneActivity.launch(activity, acc);
				}
				
				if(obj instanceof Room){
					Room room = (Room)obj;
					SimpleLiveRoomActivity.launch(activity, room);
				}
				
				break;
			}
		}

}
