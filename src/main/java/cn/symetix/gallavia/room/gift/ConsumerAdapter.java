/*
 * Shows a ranked list of gift spending, one row per Gift. getView reuses each row through a
 * ViewHolder kept in the view's tag, and it stores the row position in the tags of the avatar and
 * the row layout. The shared click listener reads that position back to find the Gift. mRoom,
 * which may be null, decides what a click does. With a room, the click opens the live-room user
 * dialog through showUserDialog. Without a room, it opens the user's zone page with an Account
 * copied from the gift's user.
 */
package cn.symetix.gallavia.room.gift;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.symetix.gallavia.room.LiveDialogUtil;
import cn.symetix.gallavia.room.message.User;
import cn.symetix.gallavia.room.test.SimpleLiveRoomActivity;
import cn.symetix.gallavia.utils.ImageLoaderUtil;
import cn.symetix.gallavia.zone.ZoneActivity;
import cn.symetix.gonghui.R;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.garretra.kshare.Session;
import com.garretra.kshare.adapter.ArrayListAdapter;
import com.garretra.kshare.requestobjs.Account;
import com.garretra.kshare.requestobjs.Gift;
import com.garretra.kshare.requestobjs.Room;
import com.garretra.kshare.utils.ImageUtil;

@SuppressLint("ResourceAsColor")
public class ConsumerAdapter extends ArrayListAdapter<Gift> {
    /**
     * Avatar options from getOvalDefaultOption, set in the constructor and used for every avatar
     * load in getView.
     */
    private DisplayImageOptions options;
	/**
	 * Shared by the auth badge and the level badge, so a change here alters both.
	 */
	private DisplayImageOptions optionsLevel = ImageUtil.getDefaultLevelOption();
    
	/**
	 * Null when the list is not tied to a room. It switches the click target and is also required
	 * before the level badge is shown.
	 */
	private Room mRoom;
	private Activity context;
	private ImageLoader imgLoader;

    /**
     * The Activity is kept apart from the base class's mContext because ZoneActivity.launch is
     * given this field.
     */
    public ConsumerAdapter(Activity context,Room room) {
        super(context);
        options = ImageUtil.getOvalDefaultOption();
        this.mRoom = room;
        this.context=context;
        imgLoader=ImageLoader.getInstance();
    }

    @Override
    @SuppressLint("ResourceAsColor")
	public View getView(int position, View convertView, ViewGroup parent) {
    	Gift gift = (Gift)getItem(position);
        ViewHolder holder;
        // A view with no tag, such as one not built by this adapter, is inflated again instead of
        // being cast. A view with a tag reuses its holder.
        if (convertView == null || convertView.getTag() == null) {
        	convertView = LayoutInflater.from(mContext).inflate(R.layout.item_gift_consumer_v3, null);
            holder = createViewHolder(convertView);
            convertView.setTag(holder);
        } else {
        	holder = (ViewHolder)convertView.getTag();
        }
    	// The right image is hidden on every bind, so a recycled row never shows it.
    	holder.right.setVisibility(View.GONE);
    	// Both clickable views carry the position, because onClick looks up the Gift only from
    	// v.getTag(). Without these tags the Integer cast there would fail.
    	holder.left.setTag(position);
    	holder.gift_item_layout.setTag(position);
    	holder.position.setVisibility(View.VISIBLE);
    	// The rank is one-based: position 0 shows "1." and position 9 shows "10.".
    	holder.position.setText((position+1)+".");
    	// giftValue is put into the spend label through %s, so it appears exactly as the Gift
    	// holds it.
    	holder.consumer.setText(String.format("消费了%s个爱币", gift.giftValue));
    	// A gift with no user clears the avatar, name and badges a recycled row still shows and
    	// binds its own position, rank and value.
    	if(null!=gift.user){
    		// An empty face URL skips the avatar load here.
    		if(!TextUtils.isEmpty(gift.user.face)){
    			imgLoader.displayImage(gift.user.face, holder.left, options);
    		}
    		// Rows without a user set no listener here. A listener kept from a recycled row still
    		// finds this Gift by position and does nothing for a null user.
    		holder.left.setOnClickListener(itemImageClickListener);
    		holder.gift_item_layout.setOnClickListener(itemImageClickListener);
    		if(!TextUtils.isEmpty(gift.user.getFullName())){
    			imgLoader.displayImage(gift.user.face, holder.left, options);
    			holder.name.setText(gift.user.getFullName());
    		}
    		// The auth badge is shown only when auth_info is non-empty, and its image comes from
    		// the user's icon field.
    		if(!TextUtils.isEmpty(gift.user.auth_info)){
        		ImageLoaderUtil.displayImageBg(holder.authIcon,gift.user.icon, optionsLevel);
        		holder.authIcon.setVisibility(View.VISIBLE);
        	}
    		else{
        		holder.authIcon.setVisibility(View.GONE);
    		}
    		
    		// The level badge needs a level above zero and a room. A user at level 3 in a list
    		// with no room shows no badge.
    		if(gift.user.level>0 && mRoom!=null){
        		holder.mLevelImg.setVisibility(View.VISIBLE);
        		ImageLoaderUtil.getInstance().displayImage(gift.user.mLevelImage,holder.mLevelImg, optionsLevel);
        	}else{
        		holder.mLevelImg.setVisibility(View.GONE);
        	}
    		
    		// The identity badge is shown only for a uid that SimpleLiveRoomActivity.isVipUser
    		// accepts. Otherwise it is hidden.
    		if(SimpleLiveRoomActivity.isVipUser(gift.user.uid)){
				holder.identityImg.setImageResource(gift.user.onLine ? R.drawable.room_indentity_online : R.drawable.room_indentity_online);
				holder.identityImg.setVisibility(View.VISIBLE);
			}else{
				holder.identityImg.setVisibility(View.GONE);
			}
    		
    		// This runs after the isVipUser branch, so an mVip of "vip" in any letter case shows
    		// vip_icon even when that branch hid the badge.
    		if("vip".equalsIgnoreCase(gift.user.mVip)){
    			holder.identityImg.setVisibility(View.VISIBLE);
    			holder.identityImg.setImageResource(R.drawable.vip_icon);
    		}
    	}else{
    		// With a null URI the image loader shows the options' empty-URI image, if one is set,
    		// in place of the avatar left from a recycled row.
    		imgLoader.displayImage(null, holder.left, options);
    		holder.name.setText("");
    		holder.authIcon.setVisibility(View.GONE);
    		holder.mLevelImg.setVisibility(View.GONE);
    		holder.identityImg.setVisibility(View.GONE);
    	}
        return convertView;
    }
    
    /**
     * For a room list, this routes to showUserDialog. Otherwise it needs a non-empty uid and
     * builds an Account for ZoneActivity.
     */
    View.OnClickListener itemImageClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Account account = new Account();
			// This depends on getView having tagged the clicked view with an Integer position.
			int position = (Integer)v.getTag();
			Gift.SimpleUser user = ((Gift)getItem(position)).user;
			if(null != user ){
				if(null!=ConsumerAdapter.this.mRoom){
	   				showUserDialog(user);
	   			}else{
	   				if(TextUtils.isEmpty(user.uid))
	   					return;
	   				account.uid = user.uid;
	   				// Nickname and face are copied only when they are non-empty, so empty values
	   				// never overwrite the Account's defaults.
	   				if(!TextUtils.isEmpty(user.nickname)){
	   					account.nickname = user.nickname;
	   				}
	   				if(!TextUtils.isEmpty(user.face))
	   					account.face = user.face;
	   				// The full name is copied whether or not it is empty.
	   				account.setFullName(user.getFullName());
	   				ZoneActivity.launch(ConsumerAdapter.this.context, account);
	   			}
			}
		}
	};
    
    /**
     * Returns false, so a long press counts as not handled and the event goes on to other
     * handlers.
     */
    public View.OnLongClickListener mOnItemLongClickListener = new View.OnLongClickListener() {

		@Override
		public boolean onLongClick(View v) {
			return false;
		}
    };
    /**
     * Copies the gift's SimpleUser into a room message User and opens the user dialog for mRoom.
     */
    private void showUserDialog(Gift.SimpleUser mSimpleUser) {
    	// Returns early when the user is the signed-in account. A null uid skips this check and
    	// opens the dialog.
    	if(null!=mSimpleUser.uid && mSimpleUser.uid.equals(Session.getCurrentAccount().uid)){
    		return;
    	}
		User user = new User();
		user.mUid = mSimpleUser.uid;
		user.mNickname = mSimpleUser.nickname;
		user.mGender = mSimpleUser.gender;
		user.mFace = mSimpleUser.face;
		user.setFullName(mSimpleUser.mFullName);
		user.mLevel = mSimpleUser.level;
		user.authIcon = mSimpleUser.icon;
		user.auth_info = mSimpleUser.auth_info;
		user.mLevelImage = mSimpleUser.mLevelImage;
		LiveDialogUtil.showDialog(mContext, user, this.mRoom);
	}
    /**
     * Looks up each child view once per inflated row, so getView does no lookups on recycled rows.
     */
    private ViewHolder createViewHolder(View convertView) {
    	ViewHolder holder = new ViewHolder();
    	holder.gift_item_layout = convertView.findViewById(R.id.gift_item_layout);
    	holder.left = (ImageView)convertView.findViewById(R.id.gift_item_image_left);
    	holder.right = (ImageView)convertView.findViewById(R.id.gift_item_image_right);
    	holder.name = (TextView)convertView.findViewById(R.id.gift_item_name);
    	holder.position = (TextView)convertView.findViewById(R.id.gift_item_postion);
    	holder.consumer = (TextView)convertView.findViewById(R.id.gift_item_text);
    	holder.authIcon=(ImageView)convertView.findViewById(R.id.gift_img_auth);
    	holder.mLevelImg=(ImageView)convertView.findViewById(R.id.gift_img_level);
    	holder.identityImg = (ImageView)convertView.findViewById(R.id.gift_img_identity);
    	return holder;
    }
    
    class ViewHolder {
    	TextView name;
    	ImageView left;
    	ImageView right;
    	TextView consumer;
    	TextView position;
    	View gift_item_layout;
    	public ImageView authIcon;
    	public ImageView mLevelImg;
		public ImageView identityImg;
    }
 
}
