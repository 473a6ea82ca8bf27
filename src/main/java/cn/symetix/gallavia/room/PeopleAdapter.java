/*
 * Binds a list of room users into reused rows of the item_mic_user_v3 layout, choosing for each
 * row the nickname text, level and auth badges, a status line, a live animation, a role icon and a
 * message or connect-mic button. The constructor picks a display mode (queue positions,
 * accompaniment, connect-mic) and computes pixel width limits from the screen width and density.
 * getView combines that mode, the list type set through setType and each user's flags, then sets
 * the nickname's maximum width last. Each clickable child stores its row position as a tag, and
 * onClick uses it to look up the user and pass it to the UserItemClick callback.
 */
package cn.symetix.gallavia.room;

import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import cn.symetix.gallavia.room.message.User;
import cn.symetix.gallavia.room.test.SimpleLiveRoomActivity;
import cn.symetix.gallavia.utils.ImageLoaderUtil;
import cn.symetix.gonghui.R;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.garretra.kshare.adapter.ArrayListAdapter;
import com.garretra.kshare.requestobjs.Room;
import com.garretra.kshare.utils.ImageUtil;
import com.garretra.kshare.utils.UIUtil;
import com.garretra.kshare.utils.ULog;

public class PeopleAdapter extends ArrayListAdapter<User> implements AdapterView.OnItemClickListener, View.OnClickListener {
    private static final String TAG = "PeopleAdapter";
    /**
     * Oval portrait options; levelOptions is used for both the level badge and the auth icon.
     */
    DisplayImageOptions options = ImageUtil.getOvalDefaultOption();
    DisplayImageOptions levelOptions = ImageUtil.getDefaultLevelOption();
    private boolean mShowBanzou = true;
    private boolean mIsConnectMic = false;// 连麦邀请
    private boolean isSimple = false;
    private boolean showPos = false;
    private boolean hasAdmin = false;
    private SimpleUserListFragment.UserListType mType = SimpleUserListFragment.UserListType.Watcher_List;
    int i = 0;
    private UserItemClick mUserItemClick = null;
    private ImageLoader imgLoader = ImageLoader.getInstance();
    private Room mRoom;

    private int mWOnPlayIcon; // 播放图标+左边条所占的宽度
    private int mWNoTitle; // 没有身份图标（管理员、VIP）时，名字显示最大宽度
    private int mWWithTitle; // 有身份图标时，名字显示最大宽度

    /**
     * Width limits are in pixels and the int cast truncates. For example, with screen 1080 and
     * density 3: mWOnPlayIcon = 105, mWNoTitle = 1080 - 405 = 675, mWWithTitle = 1080 - 495 = 585.
     */
    private void initUserNameMaxWidth()
    {
        int screen = UIUtil.getInstance().getmScreenWidth();

        mWOnPlayIcon = (int) (35.0 * UIUtil.getInstance().getDensity()); // 播放图标+左边动画条
        mWNoTitle = (int) (screen - 135.0 * UIUtil.getInstance().getDensity()); // 屏幕宽度-135
        mWWithTitle = (int) (screen - 165.0 * UIUtil.getInstance().getDensity()); // 屏幕宽度-165, 多出身份图标的位置
    }

    /**
     * Only this constructor stores isSimple; mIsConnectMic keeps its default of false.
     */
    public PeopleAdapter(Activity c, boolean showPos, Room room, boolean isSimple, boolean showbanzou) {
        super(c);
        this.showPos = showPos;
        this.isSimple = isSimple;
        this.mRoom = room;
        this.mShowBanzou = showbanzou;

        initUserNameMaxWidth();
    }

    /**
     * This constructor also calls initUserNameMaxWidth, so the three width limits are filled for
     * adapters built through it.
     */
    public PeopleAdapter(Activity c, boolean showbanzou) {
        // showPos stays false and mRoom stays null with this constructor.
        super(c);
        this.mShowBanzou = showbanzou;

        initUserNameMaxWidth();
    }

    /**
     * Connect-mic mode forces showPos and mShowBanzou to false, so getView takes the role-icon
     * branch, and the connect-mic button can replace send-message.
     */
    public PeopleAdapter(Activity c, Room room, boolean isConnect) {
        super(c);
        showPos = false;
        this.mRoom = room;
        mShowBanzou = false;
        this.mIsConnectMic = isConnect;

        initUserNameMaxWidth();
    }

    public PeopleAdapter(Activity c, boolean showPos, Room room, boolean showbanzou) {
        super(c);
        this.showPos = showPos;
        this.mRoom = room;
        this.mShowBanzou = showbanzou;

        initUserNameMaxWidth();
    }

    /**
     * Caches the row's child views so findViewById runs once per inflated row; the holder is
     * stored as the row view's tag.
     */
    private static class ViewHolder {
        public View mLeftView;
        public ImageView mImgUserPortrait;
        public TextView mTvNickname;
        public TextView mTvSignature;
        public ImageView mImgLevel;
        public ImageView authIcon;
        View mSendMessage;
        View mConnectMic;
        ImageView mUserTitle;
        ImageView mUserStatus;
        View itemView;
        ImageView mImgVideoIcon;
    }

    /**
     * Counts and items come straight from mList, which the ArrayListAdapter base holds, and an
     * item's id is just its position.
     */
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
        final User user = (User) getItem(position);

        ViewHolder holder;
        // A missing or null tag means a fresh inflate; a row whose tag is not a ViewHolder is
        // returned unchanged, with no binding.
        if (convertView == null || convertView.getTag() == null) {
            convertView = mInflater.inflate(R.layout.item_mic_user_v3, null);
            holder = createHolder(convertView);
            convertView.setTag(holder);
        } else {
            if (!(convertView.getTag() instanceof ViewHolder)) {
                return convertView;
            }
            holder = (ViewHolder) convertView.getTag();
        }

        // Starts at the no-title width; a shown role icon narrows it to mWWithTitle, and a play
        // icon takes away mWOnPlayIcon before it is applied at the end.
        int mMaxWidthForNick = mWNoTitle; // 默认昵称显示最大范围。 因为默认无身份图标
        boolean hasOnPlayIcon = false; // 是否显示了“播放中”的图标

        String nickname;
        // In position mode, row 0 is the current performer and shows no number; later rows are
        // queue slots, so position 2 shows "2. " followed by the name.
        if (showPos) {
            if (position == 0) {
                nickname = user.getFullName();
            } else {
                nickname = position + ". " + user.getFullName();
            }
        } else {
            nickname = user.getFullName();
        }
        // Title and status icons are reset to GONE first because a recycled row may still show the
        // previous user's icons.
        holder.mUserTitle.setVisibility(View.GONE);
        holder.mTvNickname.setText(nickname);

        holder.mUserStatus.setVisibility(View.GONE);

        // The level badge is shown only for levels above zero.
        if (user.mLevel > 0) {
            holder.mImgLevel.setVisibility(View.VISIBLE);
            imgLoader.displayImage(user.mLevelImage, holder.mImgLevel, levelOptions);
        } else
            holder.mImgLevel.setVisibility(View.GONE);

        // With auth info the nickname may use 11/30 of the screen, otherwise 1/3 (396 or 360 px on
        // a 1080 px screen); the setMaxWidth call at the end of getView replaces this value.
        if (!TextUtils.isEmpty(user.auth_info)) {
            ImageLoaderUtil.displayImageBg(holder.authIcon, user.authIcon, levelOptions);
            holder.authIcon.setVisibility(View.VISIBLE);
            holder.mTvNickname.setMaxWidth(UIUtil.getInstance().getmScreenWidth() * 11 / 30);
        } else {
            holder.authIcon.setVisibility(View.GONE);
            holder.mTvNickname.setMaxWidth(UIUtil.getInstance().getmScreenWidth() / 3);
        }

        // Status line choices: when accompaniment is enabled and the user has one, it shows
        // "song-singer"; otherwise position mode shows "直播中" with animation on row 0 and "排麦中" on
        // the other rows; in any remaining case the line is hidden and the nickname gets the grey
        // style.
        if (user.mBanzou != null && mShowBanzou) {
            holder.mTvSignature.setVisibility(View.VISIBLE);
            holder.mTvSignature.setText(user.mBanzou.name + "-" + user.mBanzou.singer);
        } else {
            if (showPos) {
                holder.mTvSignature.setVisibility(View.VISIBLE);
                if (position == 0) {
                    holder.mTvSignature.setText("直播中");

                    holder.mUserStatus.setVisibility(View.VISIBLE);
                    // The cast works only if room_online is an animation-list drawable; start()
                    // runs its frames.
                    holder.mUserStatus.setImageResource(R.anim.room_online);
                    ((AnimationDrawable) holder.mUserStatus.getDrawable()).start();

                    holder.mLeftView.setVisibility(View.VISIBLE);
                    hasOnPlayIcon = true;
                } else {
                    holder.mTvSignature.setText("排麦中");
                }
            } else {
                holder.mTvSignature.setVisibility(View.GONE);
                holder.mTvNickname.setTextAppearance(mContext, R.style.text_grey_20dip);
            }
        }
        ULog.d("mMedia", "mMedia =" + user.mMedia);
        // mMedia must be non-null here; "video" or "V", in any case, shows the video icon.
        if (user.mMedia.equalsIgnoreCase("video") || user.mMedia.equalsIgnoreCase("V"))
        {
            holder.mImgVideoIcon.setVisibility(View.VISIBLE);
        } else {
            holder.mImgVideoIcon.setVisibility(View.GONE);
        }
        // In accompaniment mode, row 0 always gets the live animation whoever the user is; in
        // other cases only multi-mic users get it, and either case sets hasOnPlayIcon.
        if (mShowBanzou && position == 0) {
            holder.mUserStatus.setVisibility(View.VISIBLE);
            holder.mUserStatus.setImageResource(R.anim.room_online);
            ((AnimationDrawable) holder.mUserStatus.getDrawable()).start();

            holder.mLeftView.setVisibility(View.VISIBLE);
            hasOnPlayIcon = true;
        } else {
            if (user.mIsMultiMic) {
                holder.mUserStatus.setVisibility(View.VISIBLE);
                holder.mUserStatus.setImageResource(R.anim.room_online);
                ((AnimationDrawable) holder.mUserStatus.getDrawable()).start();

                holder.mLeftView.setVisibility(View.VISIBLE);
                hasOnPlayIcon = true;
            }
            holder.mLeftView.setVisibility(View.INVISIBLE);
        }


        // On the friends list every user is marked online on the shared User object itself, so the
        // online icon variants are chosen below.
        if (mType == SimpleUserListFragment.UserListType.Watcher_Friends_List) {
            user.onLine = true;
        }

        // Without accompaniment, the role icon goes by priority: admin (its variant follows the
        // room's isonline, not the user's), then VIP (by flag or
        // SimpleLiveRoomActivity.isVipUser), then vice. Each matched role narrows the nickname
        // width, including a VIP in connect-mic mode whose icon is hidden.
        if (!mShowBanzou) {
            holder.mUserTitle.setVisibility(View.VISIBLE);
            if (user.isAdmin) {
                holder.mUserTitle.setImageResource(mRoom.isonline ? R.drawable.room_manager_online : R.drawable.room_manager_no_online);
                mMaxWidthForNick = mWWithTitle;
            } else if (user.isVip || SimpleLiveRoomActivity.isVipUser(user.mUid)) {
                if (showPos) {
                    holder.mUserTitle.setImageResource(user.onLine ? R.drawable.room_indentity_online : R.drawable.room_indentity_online);
                } else {
                    if (mIsConnectMic) {
                        holder.mUserTitle.setVisibility(View.GONE);
                    } else {
                        holder.mUserTitle.setImageResource(user.onLine ? R.drawable.room_indentity_online : R.drawable.room_indentity_offline);
                    }
                }
                mMaxWidthForNick = mWWithTitle;
            } else if (user.isVice) {
                holder.mUserTitle.setImageResource(user.onLine ? R.drawable.room_vice_online : R.drawable.room_vice_offline);
                mMaxWidthForNick = mWWithTitle;
            } else {
                holder.mUserTitle.setVisibility(View.GONE);
            }
        } else {
            // In accompaniment mode only VIPs get an icon, and not in connect-mic mode.
            if (user.isVip || SimpleLiveRoomActivity.isVipUser(user.mUid)) {
                if (!mIsConnectMic) {
                    holder.mUserTitle.setVisibility(View.VISIBLE);
                    holder.mUserTitle.setImageResource(user.onLine ? R.drawable.room_indentity_online : R.drawable.room_indentity_online);
                    mMaxWidthForNick = mWWithTitle;
                } else
                    holder.mUserTitle.setVisibility(View.GONE);
            } else
                holder.mUserTitle.setVisibility(View.GONE);
        }

        // After that, the list type can replace the icon without changing the width. On the
        // watcher list, vice users get the vice icon again and users who are not admin or vice
        // with mVip "vip" get vip_icon; other non-VIP lists check only mVip. Calling
        // equalsIgnoreCase on the literal means a null mVip is simply not matched.
        if (mType != SimpleUserListFragment.UserListType.VIP_List) {
            if (mType == SimpleUserListFragment.UserListType.Watcher_List) {
                if (user.isAdmin || user.isVice) {
                    if (user.isVice) {
                        holder.mUserTitle.setVisibility(View.VISIBLE);
                        holder.mUserTitle.setImageResource(user.onLine ? R.drawable.room_vice_online : R.drawable.room_vice_offline);
                    }
                } else {
                    if ("vip".equalsIgnoreCase(user.mVip)) {
                        holder.mUserTitle.setVisibility(View.VISIBLE);
                        holder.mUserTitle.setImageResource(R.drawable.vip_icon);
                    }
                }
            } else if ("vip".equalsIgnoreCase(user.mVip)) {
                holder.mUserTitle.setVisibility(View.VISIBLE);
                holder.mUserTitle.setImageResource(R.drawable.vip_icon);
            }
        }

        // Each clickable view's tag holds its row position, and onClick reads it back as an
        // Integer.
        imgLoader.displayImage(user.mFace, holder.mImgUserPortrait, options);
        holder.mImgUserPortrait.setTag(position);
        holder.mImgUserPortrait.setOnClickListener(this);
        holder.itemView.setTag(position);
        holder.itemView.setOnClickListener(this);

        holder.mSendMessage.setTag(position);
        holder.mSendMessage.setOnClickListener(this);
        // Both conditions are needed to swap send-message for the connect-mic button; otherwise
        // both buttons keep the visibility they already had.
        if (mIsConnectMic && SimpleLiveRoomActivity.canDoConnectMic()) {
            holder.mSendMessage.setVisibility(View.GONE);
            holder.mConnectMic.setVisibility(View.VISIBLE);
            holder.mConnectMic.setTag(position);
            holder.mConnectMic.setOnClickListener(this);
        }

        // With the example widths, a titled row that has a play icon gets 585 - 105 = 480 px.
        if(hasOnPlayIcon)
            mMaxWidthForNick -= mWOnPlayIcon;

        // This call comes last, so it replaces the auth-based width set earlier.
        holder.mTvNickname.setMaxWidth(mMaxWidthForNick);

        return convertView;
    }

    private ViewHolder createHolder(View convertView) {
        ViewHolder holder = new ViewHolder();
        holder.mLeftView = (View) convertView.findViewById(R.id.item_left_back);
        holder.mImgUserPortrait = (ImageView) convertView.findViewById(R.id.useritem_img_usericon);
        holder.mTvNickname = (TextView) convertView.findViewById(R.id.useritem_tv_username);
        holder.mTvSignature = (TextView) convertView.findViewById(R.id.useritem_tv_signature);
        holder.itemView = (View) convertView.findViewById(R.id.item_layout);
        holder.mUserTitle = (ImageView) convertView.findViewById(R.id.useritem_img_title);
        holder.mUserStatus = (ImageView) convertView.findViewById(R.id.mic_process_btn);
        holder.mImgLevel = (ImageView) convertView.findViewById(R.id.useritem_img_level);
        holder.authIcon = (ImageView) convertView.findViewById(R.id.useritem_img_auth);
        holder.mImgVideoIcon = (ImageView) convertView.findViewById(R.id.icon_video);

        holder.mSendMessage = convertView.findViewById(R.id.room_tv_send_message);
        holder.mConnectMic = convertView.findViewById(R.id.room_tv_connect_mic_btn);

        return holder;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Item clicks are only logged; row actions come from the child views' listeners in
        // onClick.
        ULog.d(TAG, "POSITION:" + position + ",id:" + id);
    }

    @Override
    public void onClick(View v) {
        int pos = 0;
        // Dispatches by view id. The pos < mList.size() check skips clicks whose stored position
        // is no longer in the list, and clicks are ignored when no callback is set.
        switch (v.getId()) {
            case R.id.item_layout:
                pos = (Integer) v.getTag();
                if (pos < mList.size() && mUserItemClick != null)
                    mUserItemClick.onUserProcessClick(mList.get(pos), pos);
                break;
            case R.id.useritem_img_usericon:// 头像的点击事件
                pos = (Integer) v.getTag();
                if (pos < mList.size() && mUserItemClick != null)
                    mUserItemClick.onUserIconClick(mList.get(pos), pos);
                break;
            case R.id.room_tv_send_message:
                pos = (Integer) v.getTag();
                if (pos < mList.size() && mUserItemClick != null)
                    mUserItemClick.onSendMessageClick(mList.get(pos), pos);
                break;
            case R.id.room_tv_connect_mic_btn:
                pos = (Integer) v.getTag();
                if (pos < mList.size() && mUserItemClick != null)
                    mUserItemClick.onConnectMicClick(mList.get(pos), pos);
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
     * hasAdmin is only stored and returned here; getView never reads it.
     */
    public boolean isHasAdmin() {
        return hasAdmin;
    }

    public void setHasAdmin(boolean hasAdmin) {
        this.hasAdmin = hasAdmin;
    }

    public SimpleUserListFragment.UserListType getType() {
        return mType;
    }

    /**
     * The type controls online forcing and the icon override in getView, so it affects only rows
     * bound after this call.
     */
    public void setType(SimpleUserListFragment.UserListType mType) {
        this.mType = mType;
    }
}
