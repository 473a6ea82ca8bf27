/*
 * Lays posts out two per row, skipping the list's first post, which showWeibo fills into a
 * separate header view. getCount, getListSize and getWeibo map row and slot numbers to list
 * indexes, and showWeibos resets both slots of a row before filling them, since rows are recycled.
 * With showback set, the left slot of row 0 stays empty and every post moves one slot right. A tap
 * on an avatar reads the object stored in its tag and opens the matching activity.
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
import com.garretra.kshare.requestobjs.Level;
import com.garretra.kshare.requestobjs.Room;
import com.garretra.kshare.requestobjs.WeiBo;
import com.garretra.kshare.utils.ImageUtil;
import com.garretra.kshare.utils.UIUtil;
import com.garretra.kshare.utils.ULog;

public class HotWeiboAdapter extends ArrayListAdapter<WeiBo> implements View.OnClickListener {
	
	private static final String TAG = "HotWeiboAdapter";
	/**
	 * Posts per row; getCount and showWeibos both index by it.
	 */
	private static final int ITEMS = 2;
	
	/**
	 * options is used for avatars; levelOptions is used for auth icons and the header's level
	 * icon.
	 */
	DisplayImageOptions options = ImageUtil.getDefaultPlayerImageAminOption(1);
	DisplayImageOptions levelOptions = ImageUtil.getDefaultLevelOption();
	private ImageLoader imgLoader;
	private Activity activity;
	/**
	 * When true, getCount adds one slot and showWeibos shifts every post one slot right, leaving
	 * row 0's left slot empty.
	 */
	private boolean showback = false;
	/**
	 * Row top height, computed once on the first row and reused; -1 means not yet computed.
	 */
	private int item_height = -1;
	private static final int ITEM_MARGE = 20;

	public HotWeiboAdapter(Activity activity) {
		super(activity);
		this.activity = activity;
		imgLoader = ImageLoader.getInstance();
	}
	
	public HotWeiboAdapter(Activity activity,boolean showback)
	{
		super(activity);
		this.activity = activity;
		imgLoader = ImageLoader.getInstance();
		this.showback = showback;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Only tagged views carry a holder, so an untagged view is inflated afresh and tagged.
		if (convertView != null && convertView.getTag() != null) {
			// reuse old view
			holder = (ViewHolder) convertView.getTag();
		} else {
			convertView = mInflater
					.inflate(R.layout.item_hot_weibo_v4, null);
			holder = createHolder(convertView,true);
			convertView.setTag(holder);
		}
		// Reset first because a recycled row may have been the last one; only the final row shows
		// the footer.
		holder.footer.setVisibility(View.GONE);
		if( position == getCount() - 1)
		{
			holder.footer.setVisibility(View.VISIBLE);
		}
		showWeibos(holder, position);
		return convertView;
	}

	@Override
	public int getCount() {
		ULog.d(TAG,"mList.size() = "+mList.size());
		// Rows are the posts after the first, two per row, rounded up: 7 items give 6 posts and
		// 3 rows, 8 items give 7 posts and 4 rows, the last one half filled.
		return (getListSize() + (showback ? 1 : 0) + ITEMS - 1) / ITEMS;
	}
	
	public int getListSize(){
		// An empty list yields 0, not -1, so with showback off getCount gives (0+1)/2 = 0 rows,
		// while with showback on it gives (0+1+1)/2 = 1 row.
		return mList.size() == 0 ? 0 : mList.size()-1 ;
	}
	
	public WeiBo getWeibo(int position){
		// The position counts from the second post, so getWeibo(0) returns mList.get(1); anything
		// past the end returns null.
		return position+1 < mList.size() ? mList.get(position+1) : null ;
	}

	private void showWeibos(ViewHolder holder, int position) {
		ULog.d(TAG,"showWeibos 001 ; position: "+position);
		View views[] = {holder.item1, holder.item2};
		ImageView images[] = {holder.image01, holder.image02};
		ImageView[] sexs = {holder.sex01,holder.sex02};
		ImageView[] grades = {holder.grade01,holder.grade02};
		ImageView[] authIcon = {holder.authIcon1, holder.authIcon2};
		ImageView[] videoIcon = {holder.videoIcon1, holder.videoIcon2};
		TextView titles[] = {holder.title01, holder.title02};
		TextView peopleNum[] = { holder.peopleNum1, holder.peopleNum2 };
		ULog.d(TAG,"showWeibos 002 ; position: "+position);
		for (int i = 0; i < images.length; i++) {
			views[i].setVisibility(View.VISIBLE);
			// For row 0 with showback set, the reset is skipped; every other slot starts with the
			// placeholder avatar and its title, sex and grade hidden, since a recycled view still
			// shows the previous post.
			if( showback && position == 0 )
			{
			}else
			{
				images[i].setImageBitmap(null);
				images[i].setBackgroundResource(R.drawable.default_my);
				titles[i].setVisibility(View.GONE);	
				sexs[i].setVisibility(View.GONE);
				grades[i].setVisibility(View.GONE);
			}
		}	
		ULog.d(TAG,"showWeibos 003 ; position: "+position);
		WeiBo weibos[] = new WeiBo[ITEMS];
		int size = getListSize();
		// The slot index is position*ITEMS + i, less one with showback. Without showback, row 1
		// slot 1 gives index 3 and mList.get(4); with showback, row 1 slot 0 gives index 1 and
		// mList.get(2).
		for( int i = 0 ; i < weibos.length ; i ++ )
		{
			if( i == 0 && showback && position == 0 )
				weibos[0] = null;
			else if( showback )
			{
				if( position * ITEMS + i - 1 < size )
				{
					weibos[i] = getWeibo(position * ITEMS + i -1);
				}else
					weibos[i] = null;
			}else{
				if( position * ITEMS + i  < size )
				{
					weibos[i] = getWeibo(position * ITEMS + i);
				}else
					weibos[i] = null;
			}
		}
		ULog.d(TAG,"showWeibos 004 ; position: "+position);
		for (int i = 0; i < weibos.length; i++) {
			WeiBo weibo = weibos[i];
			if (weibo == null) {
				// INVISIBLE rather than GONE keeps the empty slot's width, so a lone post in the
				// last row stays in its own column.
				views[i].setVisibility(View.INVISIBLE);
			} else {
				titles[i].setVisibility(View.VISIBLE);
				// setSex picks the drawable, but the sex icon stays hidden.
				sexs[i].setVisibility(View.GONE);
				grades[i].setVisibility(View.VISIBLE);
				setSex(sexs[i], weibo);
				imgLoader.displayImage(Level.getLevelStaticImage(Level.ImageSize.SIM, Integer.valueOf(weibo.level)), grades[i]);
				imgLoader.displayImage(weibo.face, images[i], options);
				String title = weibo.song_name;
				// HECHANG and INVITE posts get a string prefix before the song name; any other
				// type shows the song name alone.
				switch (weibo.getFanChangType()) {
				case HECHANG:
					title = mContext.getResources().getString(R.string.hot_hechang)
							+ title;
					break;
				case INVITE:
					title = mContext.getResources().getString(R.string.hot_invate)
							+ title;
					break;
				}
				// onClick reads this tag to decide which activity to open.
				images[i].setTag(weibo);
				titles[i].setText(weibo.getFullName());
				images[i].setOnClickListener(this);
				peopleNum[i].setText(title);
				// The auth icon appears only when auth_info is non-empty.
				if (!TextUtils.isEmpty(weibo.auth_info)) {
					ImageLoaderUtil.displayImageBg(authIcon[i], weibo.authIcon,levelOptions);
					authIcon[i].setVisibility(View.VISIBLE);
				} else {
					authIcon[i].setVisibility(View.GONE);
				}
				if (weibo.getMediaType() == WeiBo.MediaType.Video) {
					videoIcon[i].setVisibility(View.VISIBLE);
				} else {
					videoIcon[i].setVisibility(View.GONE);
				}
			}
		}
		ULog.d(TAG,"showWeibos 005 ; position: "+position);
	}
	
	private void setSex(ImageView view,WeiBo weibo){
		// Gender 1 gets the boy icon; any other value, including 0, gets the girl icon.
		if( weibo.gender == 1 )
			view.setImageResource(R.drawable.zone_image_boy);
		else
			view.setImageResource(R.drawable.zone_image_girl);
	}
	
	
	/**
	 * Fills only the first slot of a holder, as the fragment's header does; a null post leaves the
	 * holder untouched.
	 */
	public void showWeibo(ViewHolder holder,WeiBo weibo){
		if( weibo != null )
		{
			
			holder.title01.setVisibility(View.VISIBLE);
			holder.sex01.setVisibility(View.GONE);
			setSex(holder.sex01, weibo);
			imgLoader.displayImage(Level.getLevelStaticImage(Level.ImageSize.SIM, 
					Integer.valueOf(weibo.level)), 
					holder.grade01,levelOptions);
			imgLoader.displayImage(weibo.face, holder.image01, options);
			String title = weibo.song_name;
			switch (weibo.getFanChangType()) {
			case HECHANG:
				title = mContext.getResources().getString(R.string.hot_hechang)
						+ title;
				break;
			case INVITE:
				title = mContext.getResources().getString(R.string.hot_invate)
						+ title;
				break;
			}
			holder.image01.setTag(weibo);
			holder.title01.setText(weibo.getFullName());
			holder.peopleNum1.setText(title);
			holder.image01.setOnClickListener(this);
			
			// The header holder never shows the list footer.
			holder.footer.setVisibility(View.GONE);
			if (!TextUtils.isEmpty(weibo.auth_info)) {
				ImageLoaderUtil.displayImageBg(holder.authIcon1, weibo.authIcon,levelOptions);
				holder.authIcon1.setVisibility(View.VISIBLE);
			} else {
				holder.authIcon1.setVisibility(View.GONE);
			}
			if (weibo.getMediaType() == WeiBo.MediaType.Video) {
				holder.videoIcon1.setVisibility(View.VISIBLE);
			} else {
				holder.videoIcon1.setVisibility(View.GONE);
			}
			
		}
	}
	
	private void initHolderHeight(View convertView)
	{
		if( item_height < 0 )
			item_height = UIUtil.getInstance().getmScreenWidth()*188/480;
		View view = convertView.findViewById(R.id.hot_item_layout_top);
		ViewGroup.LayoutParams params = view.getLayoutParams();
		params.height = item_height;
		view.setLayoutParams(params);
		ULog.d(TAG, "item_height: "+ item_height);
	}
	
	/**
	 * Passing false keeps the layout's own top height, as the header needs.
	 */
	public ViewHolder createHolder(View convertView,Boolean isInitHolderHeight){
		ViewHolder holder = new ViewHolder();
		if( isInitHolderHeight )
			initHolderHeight(convertView);
		holder.item1 = convertView.findViewById(R.id.hot_item_01);
		holder.item2 = convertView.findViewById(R.id.hot_item_02);
		holder.image01 = (ImageView) convertView
				.findViewById(R.id.hot_item_image_01);
		holder.image02 = (ImageView) convertView
				.findViewById(R.id.hot_item_image_02);
		holder.grade01 = (ImageView) convertView.findViewById(R.id.hot_item_grade_btn_01);
		holder.grade02 = (ImageView) convertView.findViewById(R.id.hot_item_grade_btn_02);
		holder.authIcon1 = (ImageView) convertView
				.findViewById(R.id.hot_item_auth_btn_01);
		holder.authIcon2 = (ImageView) convertView
				.findViewById(R.id.hot_item_auth_btn_02);
		holder.sex01 = (ImageView) convertView.findViewById(R.id.hot_item_sex_btn_01);
		holder.sex02 = (ImageView) convertView.findViewById(R.id.hot_item_sex_btn_02);
		// Both sex icons start hidden, and showWeibos keeps them so.
		holder.sex01.setVisibility(View.GONE);
		holder.sex02.setVisibility(View.GONE);
		holder.title01 = (TextView) convertView.findViewById(R.id.hot_item_text_01);
		holder.title02 = (TextView) convertView.findViewById(R.id.hot_item_text_02);
		holder.peopleNum1 = (TextView) convertView
				.findViewById(R.id.hot_item_num_01);
		holder.peopleNum2 = (TextView) convertView
				.findViewById(R.id.hot_item_num_02);
		holder.videoIcon1 = (ImageView) convertView
				.findViewById(R.id.weibo_video_icon_01);
		holder.videoIcon2 = (ImageView) convertView
				.findViewById(R.id.weibo_video_icon_02);
		holder.footer = convertView.findViewById(R.id.listview_item_footer);
		return holder;
	}

	class ViewHolder {
		View item1,item2;
		ImageView image01,image02;
		ImageView grade01,grade02;//等级
		ImageView sex01,sex02;//性别
		TextView title01,title02;
		public TextView peopleNum1, peopleNum2;
		public ImageView authIcon1,authIcon2;
		public ImageView videoIcon1, videoIcon2;
		View footer;
	}

	@Override
	public void onClick(View v) {
		// Only the two avatar images are handled. A WeiBo tag opens the player, an Account tag the
		// zone and a Room tag the live room; in this adapter the tags are always WeiBo.
		switch(v.getId()){
		case R.id.hot_item_image_01:
		case R.id.hot_item_image_02:
			Object obj = v.getTag();
			if( obj instanceof WeiBo )
				PlayerActivity.launch(activity, (WeiBo)obj);
			if(obj instanceof Account)
			  ZoneActivity.launch(activity, (Account)obj);
			if (obj instanceof Room) {
				SimpleLiveRoomActivity.launch(activity, (Room) obj);
			}
			break;
		}
	}
}
