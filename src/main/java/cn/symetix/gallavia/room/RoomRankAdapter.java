/*
 * Renders each ranked User as one list row for the rank screens, which fill it through refreshUI.
 * getView reuses a row whose tag holds a ViewHolder. Otherwise it inflates item_roomrank_v3 and
 * caches the row's child views in a new holder from createHolder. Each row then gets a
 * position-numbered name, a gender icon, a portrait, a level image, the high score and an optional
 * auth badge.
 */
package cn.symetix.gallavia.room;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.symetix.gallavia.room.message.User;
import cn.symetix.gallavia.utils.ImageLoaderUtil;
import cn.symetix.gonghui.R;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.garretra.kshare.adapter.ArrayListAdapter;
import com.garretra.kshare.utils.ImageUtil;

public class RoomRankAdapter extends ArrayListAdapter<User>{

	/**
	 * The option sets are built once per adapter and shared by all rows, and levelOptions also
	 * serves the auth badge.
	 */
	DisplayImageOptions options = ImageUtil.getDefaultOption();
	DisplayImageOptions levelOptions = ImageUtil.getDefaultLevelOption();
	private ImageLoader imgLoader;
	public RoomRankAdapter(Activity context) {
		super(context);
		imgLoader = ImageLoader.getInstance();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		User user = (User) this.getItem(position);

		ViewHolder holder = null;
		// A recycled view with no tag is treated like a missing one, so a fresh row is inflated
		// and tagged.
		if (null == convertView || convertView.getTag() == null) {
		    convertView = mInflater.inflate(R.layout.item_roomrank_v3, null);;
			holder = createHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		// The displayed number comes from the position and not from the user, so item 0 shows "1.
		// " plus the name, and the list order alone sets the numbering.
		String nickname = (position + 1) + ". " + user.getFullName();
		
		holder.mNickname.setText(nickname);
		// Gender 1 gives the boy icon and every other value the girl icon. Both branches set the
		// image, so a reused row never keeps the previous user's icon.
		if (user.mGender == 1) {
			holder.mImgGender.setImageResource(R.drawable.zone_image_boy);
		} else {
			holder.mImgGender.setImageResource(R.drawable.zone_image_girl);
		}
		imgLoader.displayImage(user.mFace, holder.mImgUserPortrait, options);
		imgLoader.displayImage(user.mLevelImage, holder.mUserLevel,
				levelOptions);
		holder.mScore.setText(mContext.getString(R.string.high_score,user.mHighScore));
		// Both branches set mAuth's visibility, so a recycled row cannot keep a badge from the
		// user it showed before.
		if(TextUtils.isEmpty(user.auth_info) == false){
		    ImageLoaderUtil.displayImageBg(holder.mAuth, user.authIcon, levelOptions);
		    holder.mAuth.setVisibility(View.VISIBLE);
		}else{
		    holder.mAuth.setVisibility(View.GONE);
		}
		return convertView;
	}

	private static class ViewHolder {
		public ImageView mImgUserPortrait;
		public ImageView mImgGender;
		public TextView mNickname;
		public ImageView mUserLevel;
		public TextView mScore;
		public ImageView mAuth;
	}
	
	private ViewHolder createHolder(View convertView) {
		ViewHolder holder = new ViewHolder();
		holder.mImgUserPortrait = (ImageView)convertView.findViewById(R.id.useritem_img_usericon);
		holder.mImgGender = (ImageView)convertView.findViewById(R.id.useritem_img_gender);
		holder.mNickname = (TextView)convertView.findViewById(R.id.useritem_tv_username);
		holder.mUserLevel = (ImageView)convertView.findViewById(R.id.useritem_img_level);
		holder.mScore = (TextView)convertView.findViewById(R.id.useritem_score);
		holder.mAuth = (ImageView)convertView.findViewById(R.id.useritem_img_auth);
		
		return holder;
	}

}
