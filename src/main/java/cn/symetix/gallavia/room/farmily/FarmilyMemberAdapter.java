/*
 * Renders a list of User rows in one of two modes set at construction: a member list showing a
 * status image, or an apply-for list showing an agree button or result text. getView reuses rows
 * through a ViewHolder stored in the row's tag and rebinds every field on each call. Clickable
 * child views get their row position as a tag and this adapter as listener. onClick maps the
 * clicked view's id and tag back to a User and forwards it to the UserItemClick callback. Clicks
 * do nothing until a callback is set with setUserItemClick.
 */
package cn.symetix.gallavia.room.farmily;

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
import com.garretra.kshare.requestobjs.Room;
import com.garretra.kshare.utils.ImageUtil;
import com.garretra.kshare.utils.UIUtil;

public class FarmilyMemberAdapter extends ArrayListAdapter<User> implements View.OnClickListener {
    /**
     * options is used for the portrait; levelOptions is used for both the level image and the auth
     * icon.
     */
    DisplayImageOptions options = ImageUtil.getOvalDefaultOption();
    DisplayImageOptions levelOptions = ImageUtil.getDefaultLevelOption();
    /**
     * Only the second constructor can set this; when true, rows after the first get a numeric
     * prefix.
     */
    private boolean showPos = false;
    private Room mRoom;
    private boolean hasAdmin = false;
    /**
     * The first constructor replaces this default; the second constructor keeps it.
     */
    private FarmilyMemberListFragment.UserListType type = FarmilyMemberListFragment.UserListType.Farmily_Member_list;
    int i = 0;

    /**
     * Stays null until setUserItemClick is called, and onClick drops every click while it is null.
     */
    private UserItemClick mUserItemClick = null;
    private ImageLoader imgLoader = ImageLoader.getInstance();
    public FarmilyMemberAdapter(Activity c, Room room, FarmilyMemberListFragment.UserListType type) {
        super(c);
        mRoom = room;
        this.type = type;
    }

    /**
     * Leaves type at Farmily_Member_list, so this form always shows member status images.
     */
    public FarmilyMemberAdapter(Activity c,boolean showPos, Room room) {
        super(c);
        this.showPos = showPos;
        mRoom = room;
    }

    public int getCount() {
        return mList.size();
    }

    public Object getItem(int position) {
        return mList.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    /**
     * The position comes from mList, so it must be below getCount; each call sets every view again
     * because rows are recycled.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        final User mUser = (User)getItem(position);
        ViewHolder holder;
        // A view without a tag is inflated fresh and its looked-up children are cached in the tag,
        // so findViewById runs once per inflated row.
        if (convertView == null || convertView.getTag() == null) {
            convertView = mInflater.inflate(R.layout.item_farmily_member_v3, null);
            holder = createHolder(convertView);
            convertView.setTag(holder);
        } else {
            if (convertView.getTag() instanceof ViewHolder) {
                holder = (ViewHolder)convertView.getTag();
            } else {
                // A recycled view whose tag is some other type is handed back as it is, without
                // this row's data.
                return convertView;
            }
        }

        String nickName = "";
        // With showPos, position 0 shows just the name and position 3 shows "3. Name".
        if(showPos){
            if(position == 0){
                nickName = mUser.getFullName();
            }
            else{
                nickName = position+". "+mUser.getFullName();
            }
        }
        else{
            nickName = mUser.getFullName();
        }
        holder.mTvNickname.setText(nickName);

        // A gender of 1 picks the boy image; any other value, including 0, picks the girl image.
        if (mUser.mGender == 1) {
            holder.mImgGender.setImageResource(R.drawable.zone_image_boy);
        } else {
            holder.mImgGender.setImageResource(R.drawable.zone_image_girl);
        }
        // A level of 0 or below hides the image, so a recycled row cannot keep the previous user's
        // level.
        if (mUser.mLevel > 0) {
            holder.mImgLevel.setVisibility(View.VISIBLE);
            imgLoader.displayImage(mUser.mLevelImage, holder.mImgLevel, levelOptions);
        } else {
            holder.mImgLevel.setVisibility(View.GONE);
        }

        // On a 1080 px wide screen, the nickname may be 396 px wide when auth_info is set, or 360
        // px wide when it is not.
        if (!TextUtils.isEmpty(mUser.auth_info)) {
            ImageLoaderUtil.displayImageBg(holder.authIcon, mUser.authIcon, levelOptions);
            holder.authIcon.setVisibility(View.VISIBLE);
            holder.mTvNickname.setMaxWidth(UIUtil.getInstance().getmScreenWidth() * 11 / 30);
        } else {
            holder.authIcon.setVisibility(View.GONE);
            holder.mTvNickname.setMaxWidth(UIUtil.getInstance().getmScreenWidth() / 3);
        }

        // 根据列表类型以及用户权限设置用户状态

        holder.mTvNickname.setTextAppearance(mContext, R.style.text_grey_20dip);

        // Any type other than these two cases leaves both status views as the recycled row last
        // had them.
        switch (type){
            case Farmily_Member_list:
                // The admin image follows the room's isonline flag, while vice and ordinary users
                // follow their own mInFamily flag.
                if(mUser.isAdmin){
                    holder.mUserStatus.setVisibility(View.GONE);
                    holder.mUserStatusImage.setVisibility(View.VISIBLE);
                    holder.mUserStatusImage.setImageResource(mRoom.isonline?R.drawable.farmily_online:R.drawable.farmily_offline);
                }
                else if(mUser.isVice){
                    holder.mUserStatus.setVisibility(View.GONE);
                    holder.mUserStatusImage.setVisibility(View.VISIBLE);
                    holder.mUserStatusImage.setImageResource(mUser.mInFamily?R.drawable.room_vice_online:R.drawable.room_vice_offline);
                }
                else{
                    holder.mUserStatus.setVisibility(View.GONE);
                    holder.mUserStatusImage.setVisibility(View.VISIBLE);
                    holder.mUserStatusImage.setImageResource(mUser.mInFamily?R.drawable.room_user_online:R.drawable.room_user_offline);
                }
                break;
            case Farmily_Apply_For_list:
                holder.mUserStatus.setVisibility(View.VISIBLE);
                holder.mUserStatusImage.setVisibility(View.GONE);
                // Only status 0 makes the button clickable; statuses 1 and 2 clear its background
                // and listener; any other value keeps the text and background from the row's
                // previous binding.
                switch (mUser.applyStatu){
                    case 0:
                        holder.mUserStatus.setText(R.string.agree);
                        holder.mUserStatus
                                .setBackgroundResource(R.drawable.song_item_btn_v3_normal);
                        // onClick reads this tag back to find the user.
                        holder.mUserStatus.setTag(position);
                        holder.mUserStatus.setOnClickListener(this);
                        break;
                    case 1:
                        holder.mUserStatus.setText(R.string.has_agree);
                        holder.mUserStatus.setBackgroundDrawable(null);
                        holder.mUserStatus.setOnClickListener(null);
                        break;
                    case 2:
                        holder.mUserStatus.setText(R.string.has_refuse);
                        holder.mUserStatus.setBackgroundDrawable(null);
                        holder.mUserStatus.setOnClickListener(null);
                        break;
                }
                break;
        }

            // The portrait is loaded asynchronously with the oval options, and its position tag
            // lets onClick resolve the icon tap.
            imgLoader.displayImage(mUser.mFace, holder.mImgUserPortrait, options);
        holder.mImgUserPortrait.setTag(position);
        holder.mImgUserPortrait.setOnClickListener(this);

        // The whole row is tagged the same way, so a row tap and an icon tap on the same row
        // resolve to the same index.
        holder.itemView.setTag(position);
        holder.itemView.setOnClickListener(this);

        return convertView;
    }

    /**
     * Holds the child views found once in createHolder so that later binds skip view lookups.
     */
    private static class ViewHolder {
        public ImageView authIcon;
        public ImageView mImgUserPortrait;
        public ImageView mImgGender;
        public TextView mTvNickname;
        public ImageView mImgLevel;
        public TextView mUserStatus;
        public ImageView mUserStatusImage;
        public View itemView;
    }

    /**
     * Each id must exist in item_farmily_member_v3, or the field stays null and getView fails when
     * it uses it.
     */
    private ViewHolder createHolder(View view) {
        ViewHolder holder = new ViewHolder();
        holder.mImgUserPortrait = (ImageView)view.findViewById(R.id.useritem_img_usericon);
        holder.mImgGender = (ImageView)view.findViewById(R.id.useritem_img_gender);
        holder.mTvNickname = (TextView)view.findViewById(R.id.useritem_tv_username);
        holder.itemView = view.findViewById(R.id.item_layout);
        holder.mUserStatus = (TextView)view.findViewById(R.id.mic_process_btn);
        holder.mUserStatusImage = (ImageView)view.findViewById(R.id.mic_process_btn_image);
        holder.mImgLevel = (ImageView)view.findViewById(R.id.useritem_img_level);
        holder.authIcon = (ImageView) view.findViewById(R.id.useritem_img_auth);
        return holder;
    }

    @Override
    public void onClick(View v) {
        // Every case casts the Integer tag set in getView and checks it against the current list
        // size, because the list can shrink after a row was bound.
        switch (v.getId()) {
            case R.id.item_layout: {
                int position = (Integer)v.getTag();
                if (position < mList.size() && mUserItemClick != null) {
                    mUserItemClick.onItemClick(mList.get(position), position);
                }
            }
                break;
            // Only rows bound with applyStatu 0 have this listener set, so only those rows reach
            // onUserProcessClick.
            case R.id.mic_process_btn: {
                int position = (Integer)v.getTag();
                if (position < mList.size() && mUserItemClick != null) {
                    mUserItemClick.onUserProcessClick(mList.get(position), position);
                }
            }
                break;
            case R.id.useritem_img_usericon: {
                int position = (Integer)v.getTag();
                if (position < mList.size() && mUserItemClick != null) {
                    mUserItemClick.onUserIconClick(mList.get(position), position);
                }
            }
                break;

            default:
                break;
        }
    }

    public UserItemClick getUserItemClick() {
        return mUserItemClick;
    }

    public void setUserItemClick(UserItemClick mUserItemClick) {
        this.mUserItemClick = mUserItemClick;
    }

    /**
     * Each method receives the User from mList and its index in that list.
     */
    interface UserItemClick {
        void onItemClick(User mUser, int position);

        void onUserProcessClick(User mUser, int position);

        void onUserIconClick(User mUser, int position);
    }

    public boolean isHasAdmin() {
        return hasAdmin;
    }

    public void setHasAdmin(boolean hasAdmin) {
        this.hasAdmin = hasAdmin;
    }

}
