/*
 * Queues gift notices for a live room and shows them in one of two ways. In queue mode,
 * playGiftAnim adds a copy of each qualifying gift to gifts, and one PlayGiftRun drains that list
 * one gift at a time through Handler posts. Each cycle fades the panel in, waits the gift's
 * playtime and posts the runnable again; that run fades the panel out, and when the fade ends the
 * runnable is posted once more to take the next gift. Shout gifts fill a reused message row, and
 * other gifts show their loaded icon and the sender name. In the other mode, each gift icon
 * becomes a flake at a random spot on FlakeView, with an optional sound.
 */
package cn.symetix.gallavia.room.test;

import android.annotation.TargetApi;
import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import cn.symetix.gallavia.emoji.EmojiTextView;
import cn.symetix.gallavia.room.Flake;
import cn.symetix.gallavia.room.FlakeView;
import cn.symetix.gallavia.room.SimpleAnimatorListener;
import cn.symetix.gallavia.room.message.GiftMessage;
import cn.symetix.gallavia.room.message.User;
import cn.symetix.gallavia.utils.ImageLoaderUtil;
import cn.symetix.gallavia.utils.SoundUtil;
import cn.symetix.gonghui.R;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.garretra.kshare.Session;
import com.garretra.kshare.requestobjs.Gift;
import com.garretra.kshare.requestobjs.LiveConfig;
import com.garretra.kshare.utils.CommonUtil;
import com.garretra.kshare.utils.ImageUtil;
import com.garretra.kshare.utils.KShareUtil;
import com.garretra.kshare.utils.PreferencesUtils;
import com.garretra.kshare.utils.UIUtil;
import com.garretra.kshare.utils.ULog;

import java.util.ArrayList;
import java.util.Random;

/**
 * Every step posts through new Handler(), which binds to the calling thread's Looper, so this
 * object has to be driven from a Looper thread such as the UI thread.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class LiveGiftView
{
    public static final String TAG = "LiveGiftView";
    
    private ViewGroup mRootView;
    private View mContentView;
    
    /**
     * Starts at three quarters of the screen width, for example 810 for a width of 1080, and is
     * replaced by the root view's height each time a flake is placed.
     */
    private int playAnimHeight;
    /**
     * Static, so all instances share one value; it starts at the screen width and is overwritten
     * with the root view's width on every flake placement.
     */
    public static int playAnimWidth;
    
    /**
     * Created on the first queued gift and reused afterwards; its running flag stops a second
     * chain of posts from starting while one is active.
     */
    private PlayGiftRun playGiftRun;
    /**
     * First-in, first-out list of gift copies waiting for the panel; it stays null until the first
     * gift is queued, and the head is removed when shown.
     */
    private ArrayList<Gift> gifts;
    /**
     * Each animation is loaded once and shared by every gift, so each use replaces its listener to
     * capture the current gift.
     */
    private Animation animationIn, animationOut;
    private DisplayImageOptions options, levelOptions, userIconOptions, defOptions;
    private FlakeView flakeView;
    
    
    /**
     * The outer panel's visibility tells PlayGiftRun whether to hide the current gift or show the
     * next; the two children are the icon layout and the shout-message layout.
     */
    private View playGiftView, playGiftViewShowGift, playGiftViewShowMessage;
    
    private Activity mContext;
    // 聊天礼物的描述方向
    private static class ViewHolder
    {
        public ImageView mUserHead;
        public TextView mNickname, mNicknameRight, mTextMid, mTextEnd;
        public EmojiTextView mMessage;
        public ImageView mLevelImage, authIcon, vipIcon, mUserLevelAnima; // 用户等级
                                                                          // 认证标示
    }
    
    /**
     * Built from the message layout on the first shout gift and reset before every reuse.
     */
    private ViewHolder mHanHuaViewHander = null;
    
    public LiveGiftView(Activity context, ViewGroup root)
    {
        mContext = context;
        mRootView = root;
        // With a null root nothing is inflated and the panel views stay null, so PlayGiftRun then
        // does nothing.
        initView();
    }
    
    private void initView()
    {
        if (mRootView != null)
        {
            // The root is emptied so the content view ends up as its only child.
            mRootView.removeAllViews();
            // The content view and the flake view are created only once, so calling this again
            // reattaches the same instances.
            if (mContentView == null)
            {
                mContentView = ViewGroup.inflate(mContext, R.layout.view_live_show_gift, null);
            }
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            mRootView.addView(mContentView, params);
            
            if (flakeView == null)
            {
                flakeView = new FlakeView(mContext);
                // Build.VERSION.SDK is the API level as a string; level 11 is the first with
                // setLayerType.
                if (Integer.parseInt(Build.VERSION.SDK) >= 11)
                {
                    // draw the flakes with a software layer
                    flakeView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                }
                ViewGroup giftLayout = (ViewGroup) mContentView.findViewById(R.id.room_gift_layout);
                giftLayout.addView(flakeView);
            }
            playAnimHeight = UIUtil.getInstance().getmScreenWidth() * 3 / 4;
            playAnimWidth = UIUtil.getInstance().getmScreenWidth();
            
            options = ImageUtil.getDefaultOptionForGift();
            levelOptions = ImageUtil.getDefaultLevelOption();
            userIconOptions = ImageUtil.getOvalDefaultOption();
            defOptions = ImageUtil.getDefaultOption();
            
            playGiftView = mContentView.findViewById(R.id.room_gift_view);
            playGiftViewShowGift = mContentView.findViewById(R.id.room_gift_view_showgift);
            playGiftViewShowMessage = mContentView.findViewById(R.id.room_gift_view_giftmessage);
            
        }
    }
    
    /**
     * Fades the panel out but marks it GONE at once, so the next run sees it hidden; the end
     * listener posts that run, which shows the next gift or clears running.
     */
    private void stopGiftView()
    {
        if (animationOut == null)
            animationOut = AnimationUtils.loadAnimation(mContext, R.anim.alpha_out);
        animationOut.setAnimationListener(new SimpleAnimatorListener()
        {
            @Override
            public void onAnimationEnd(Animation animation)
            {
                // Posting instead of calling run directly makes the next step run after this
                // callback returns.
                new Handler().postDelayed(playGiftRun, 0);
            }
        });
        animationOut.reset();
        playGiftView.setAnimation(animationOut);
        animationOut.start();
        playGiftView.setVisibility(View.GONE);
    }
    
    /**
     * play=false hides the whole panel; otherwise exactly one of the two children is shown, chosen
     * by showMessage.
     */
    private void showPlayGiftView(boolean play, boolean showMessage)
    {
        if (play)
        {
            playGiftView.setVisibility(View.VISIBLE);
            if (showMessage)
            {
                playGiftViewShowGift.setVisibility(View.GONE);
                playGiftViewShowMessage.setVisibility(View.VISIBLE);
            }
            else
            {
                playGiftViewShowGift.setVisibility(View.VISIBLE);
                playGiftViewShowMessage.setVisibility(View.GONE);
            }
        }
        else
        {
            playGiftView.setVisibility(View.GONE);
        }
    }
    
    /**
     * Callers in this class always pass a non-null bitmap here, because shout gifts go to
     * doHanHuaGiftView and failed icon loads never reach it; the face-URL branch covers a null
     * bitmap.
     */
    private void doNormalGiftView(final Gift gift, Bitmap bitmap)
    {
        if (bitmap == null)
        {
            ImageView icon = (ImageView) playGiftView.findViewById(R.id.room_gift_view_gift_icon);
            ImageLoader.getInstance().displayImage(gift.user.face, icon, defOptions);
        }
        else
        {
            ((ImageView) playGiftView.findViewById(R.id.room_gift_view_gift_icon)).setImageBitmap(bitmap);
        }
        ((TextView) playGiftView.findViewById(R.id.room_gift_view_gift_text)).setText(gift.nickname);
        if (animationIn == null)
            animationIn = AnimationUtils.loadAnimation(mContext, R.anim.alpha_in);
        animationIn.setAnimationListener(new SimpleAnimatorListener()
        {
            
            @Override
            public void onAnimationEnd(Animation animation)
            {
                // The panel stays up for gift.playtime milliseconds, then PlayGiftRun runs, sees
                // it visible and fades it out.
                new Handler().postDelayed(playGiftRun, gift.playtime);
            }
        });
        animationIn.reset();
        playGiftView.setAnimation(animationIn);
        // The panel is made visible before the fade-in starts, so the animation is not applied to
        // a hidden view.
        showPlayGiftView(true, false);
        animationIn.start();
        
        playGiftSound(gift);
    }
    
    /**
     * Looks up the shout row's views once and forces white text on all five text views.
     */
    private ViewHolder createHolder(View convertView)
    {
        ViewHolder holder = new ViewHolder();
        holder.mUserHead = (ImageView) convertView.findViewById(R.id.room_giftmsg_img_usericon);
        holder.mNickname = (TextView) convertView.findViewById(R.id.room_giftmsg_message_nickname);
        holder.mNickname.setTextColor(mContext.getResources().getColor(R.color.white_ff));
        holder.mNicknameRight = (TextView) convertView.findViewById(R.id.room_giftmsg_message_nickname_right);
        holder.mNicknameRight.setTextColor(mContext.getResources().getColor(R.color.white_ff));
        holder.mTextMid = (TextView) convertView.findViewById(R.id.room_giftmsg_message_nickname_mid);
        holder.mTextMid.setTextColor(mContext.getResources().getColor(R.color.white_ff));
        holder.mTextEnd = (TextView) convertView.findViewById(R.id.room_giftmsg_message_nickname_end);
        holder.mTextEnd.setTextColor(mContext.getResources().getColor(R.color.white_ff));
        holder.mMessage = (EmojiTextView) convertView.findViewById(R.id.room_giftmsg_message_message);
        holder.mMessage.setTextColor(mContext.getResources().getColor(R.color.white_ff));
        
        holder.mLevelImage = (ImageView) convertView.findViewById(R.id.room_giftmsg_message_img_level);
        holder.authIcon = (ImageView) convertView.findViewById(R.id.room_giftmsg_message_img_auth);
        holder.mUserLevelAnima = (ImageView) convertView.findViewById(R.id.room_giftmsg_level_animation); // 等级动画
        holder.vipIcon = (ImageView) convertView.findViewById(R.id.room_giftmsg_vip_icon);
        return holder;
    }
    
    /**
     * Puts the row back into a blank state: default head, empty texts, and every optional label
     * and icon hidden, so values from the previous shout don't carry over.
     */
    private void initView(ViewHolder holder)
    {
        if (holder != null)
        {
            try
            {
                holder.mUserHead.setImageResource(R.drawable.default_ovaled);
            }
            catch (OutOfMemoryError e1)
            {
                // If decoding the default head runs out of memory, a collection is requested and
                // the head keeps whatever image it had.
                System.gc();
            }
            holder.mUserHead.setVisibility(View.VISIBLE);
            holder.mUserHead.setTag(null);
            
            holder.mNickname.setText("");
            
            holder.mNicknameRight.setVisibility(View.GONE);
            holder.mNicknameRight.setText("");
            
            holder.mTextMid.setVisibility(View.GONE);
            holder.mTextMid.setText("");
            
            holder.mTextEnd.setVisibility(View.GONE);
            holder.mTextEnd.setText("");
            
            holder.mMessage.setText("");
            
            holder.mLevelImage.setVisibility(View.GONE);
            
            holder.authIcon.setVisibility(View.GONE);
            
            holder.vipIcon.setVisibility(View.GONE);
            holder.mUserLevelAnima.setVisibility(View.GONE);
        }
    }
    
    /**
     * Fills the row. The sender label is the current account's "me" string or the sender's full
     * name, and the message line is "送给" plus the receiver, with "me" for the current account. For
     * a shout, the message line is replaced by the shout text.
     */
    private void showMessageView(final Gift gift, final ViewHolder holder)
    {
        // 用户赠送的礼物展现
        String f = gift.user.uid;
        String func = "";
        Gift m = gift;
        if (gift.user != null)
        {
            if (isMe(f))
            {
                f = mContext.getResources().getString(R.string.room_me);
            }
            else
            {
                f = gift.user.getFullName();
            }
            
            ImageLoaderUtil.getInstance().displayImage(gift.user.getFace(User.FACE_SIZE.SIM), holder.mUserHead,
                    userIconOptions);
            
            func = "送给";
            if (gift.touser != null)
            {
                if (isMe(gift.touser.uid))
                    func = String.format("%s %s", func, mContext.getResources().getString(R.string.room_me));
                else
                    func = String.format("%s %s", func, gift.touser.getFullName());
                
            }
            if (m != null)
            {
                // Only shout gifts reach this method, so the HanHua branch is the one taken; any
                // other type would hide the whole panel.
                switch (m.mType)
                {
                    case HanHua:
                        holder.mNicknameRight.setVisibility(View.VISIBLE);
                        holder.mNicknameRight.setText("发出一个喊话");
                        func = gift.message;
                        break;
                    default:
                        showPlayGiftView(false, false);
                        break;
                }
            }
            
            setAuthIcon(holder, gift.user);
            setVipIcon(holder, gift.user);
        }
        holder.mMessage.setText(func);
        
        holder.mNickname.setText(f);
        
        // The row's head view carries the sender object as its tag, and initView clears it before
        // each reuse.
        holder.mUserHead.setTag(gift.user);
    }
    
    /**
     * Shows the auth icon only when auth_info is non-empty, loading user.icon into it; a null user
     * leaves the icon as it was.
     */
    private void setAuthIcon(ViewHolder holder, Gift.SimpleUser user)
    {
        if (user != null)
        {
            String path = user.auth_info;
            if (!TextUtils.isEmpty(path))
            {
                ImageLoaderUtil.displayImageBg(holder.authIcon, user.icon, levelOptions);
                holder.authIcon.setVisibility(View.VISIBLE);
            }
            else
            {
                holder.authIcon.setVisibility(View.GONE);
            }
        }
    }
    
    /**
     * An empty mVip falls back to the room's VIP lookup by uid. The value "vip" in any case shows
     * vip_icon. Any other non-empty value leaves the icon hidden, as initView set it.
     */
    private void setVipIcon(ViewHolder holder, Gift.SimpleUser user)
    {
        if (user != null)
        {
            if (TextUtils.isEmpty(user.mVip))
            {
                setVipIcon(holder, user.uid);
            }
            else
            {
                if (user.mVip.equalsIgnoreCase("vip"))
                {
                    holder.vipIcon.setVisibility(View.VISIBLE);
                    holder.vipIcon.setImageResource(R.drawable.vip_icon);
                }
            }
        }
    }
    
    /**
     * Uses a different drawable from the mVip path, and hides the icon when the uid is not a room
     * VIP.
     */
    private void setVipIcon(ViewHolder holder, String uid)
    {
        if (SimpleLiveRoomActivity.isVipUser(uid))
        {
            holder.vipIcon.setImageResource(R.drawable.room_indentity_online);
            holder.vipIcon.setVisibility(View.VISIBLE);
        }
        else
        {
            holder.vipIcon.setVisibility(View.GONE);
        }
    }
    
    /**
     * Case-insensitive match against the logged-in account; an empty or null uid is never "me".
     */
    private boolean isMe(String uid)
    {
        return !TextUtils.isEmpty(uid) && uid.equalsIgnoreCase(Session.getCurrentAccount().uid);
    }
    
    /**
     * The holder is reset and filled before the fade-in, so the row is complete when it appears;
     * the dwell and hand-off match the icon path.
     */
    private void doHanHuaGiftView(final Gift gift)
    {
        if (mHanHuaViewHander == null)
        {
            mHanHuaViewHander = createHolder(playGiftViewShowMessage);
        }
        initView(mHanHuaViewHander);
        showMessageView(gift, mHanHuaViewHander);
        
        if (animationIn == null)
            animationIn = AnimationUtils.loadAnimation(mContext, R.anim.alpha_in);
        animationIn.setAnimationListener(new SimpleAnimatorListener()
        {
            
            @Override
            public void onAnimationEnd(Animation animation)
            {
                new Handler().postDelayed(playGiftRun, gift.playtime);
            }
        });
        animationIn.reset();
        playGiftView.setAnimation(animationIn);
        showPlayGiftView(true, true);
        animationIn.start();
    }
    
    /**
     * Routes shout gifts to the message layout and all other types to the icon layout.
     */
    private void playGiftView(final Gift gift, Bitmap bitmap)
    {
        // 根据礼品类型，展示不同的View
        switch (gift.mType)
        {
            case HanHua:
                doHanHuaGiftView(gift);
                break;
            
            default:
                doNormalGiftView(gift, bitmap);
                break;
        }
    }
    
    /**
     * Takes the queue head; PlayGiftRun calls this only when the list is non-empty. If a non-shout
     * icon cannot be loaded, the gift is dropped and the runnable is posted at once, so the queue
     * keeps moving.
     */
    private void playGiftView()
    {
        final Gift gift = gifts.remove(0);
        switch (gift.mType)
        {
            case HanHua:
                playGiftView(gift, null);
                break;
            
            default:
            {
                ImageLoaderUtil.getInstance().loadImage(gift.icon, options, new SimpleImageLoadingListener()
                {
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage)
                    {
                        if (loadedImage != null)
                        {
                            playGiftView(gift, loadedImage);
                        }
                        else
                        {
                            new Handler().postDelayed(playGiftRun, 0);
                        }
                    }
                    
                    public void onLoadingCancelled(String imageUri, View view)
                    {
                        new Handler().postDelayed(playGiftRun, 0);
                    }
                    
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason)
                    {
                        // 失败也动
                        new Handler().postDelayed(playGiftRun, 0);
                    }
                });
            }
        }
    }
    
    /**
     * Queue mode applies when giftMode is "1" or the gift is a shout. Example: with mode "1" and
     * giftPlayMinMoney 100, a gift priced "50" is ignored, while "150" is queued. A price that is
     * not an integer throws, and the catch below drops the gift without notice.
     */
    public void playGiftAnim(LiveConfig liveConfig, final Gift mGift, final GiftMessage giftMsg)
    {
        if ("1".equalsIgnoreCase(liveConfig.giftMode) || mGift.mType == Gift.GiftType.HanHua)
        {
            try
            {
                if (Integer.valueOf(mGift.price).intValue() >= liveConfig.giftPlayMinMoney
                        || mGift.mType == Gift.GiftType.HanHua)
                {
                    // The copy gets the sender, nickname and text from the message. Its playtime
                    // comes from the config in mode "1", and from the gift itself otherwise, which
                    // only happens for shouts.
                    Gift g = mGift.cope();
                    g.user = Gift.getSimpleUser(giftMsg.mFrom);
                    g.nickname = g.user.nickname;
                    if ("1".equalsIgnoreCase(liveConfig.giftMode))
                        g.playtime = liveConfig.giftPlayTime;
                    else
                        g.playtime = mGift.playtime;
                    g.message = giftMsg.mText;
                    if (gifts == null)
                        gifts = new ArrayList<Gift>();
                    gifts.add(g);
                    
                    if (playGiftRun == null)
                        playGiftRun = new PlayGiftRun();
                    // A chain is started only when idle; otherwise the new gift waits for the
                    // running chain to reach it.
                    if (!playGiftRun.running)
                    {
                        playGiftRun.running = true;
                        new Handler().post(playGiftRun);
                    }
                }
            }
            catch (Exception e)
            {
            }
        }
        else
        {
            // Floating mode has no queue: each gift becomes its own flake once its icon loads, and
            // a failed load shows nothing and plays no sound.
            ULog.d(TAG, "play gift anim: " + mGift.icon);
            // 礼物满屏飘
            ImageLoaderUtil.getInstance().loadImage(mGift.icon, options, new SimpleImageLoadingListener()
            {
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage)
                {
                    if (loadedImage != null)
                    {
                        ULog.d(TAG, "playGiftAnim: " + giftMsg.mFrom.getFullName());
                        playGiftAnim(mGift, loadedImage, giftMsg.mFrom.getFullName());
                        // 添加语音
                        playGiftSound(mGift);
                    }
                }
            });
        }
    }
    
    /**
     * Places one flake at a random point scaled to the root view's current size. Precious gifts
     * (ifprecious 1) dim the flake view and go to its second layer; others go to the lower three
     * quarters.
     */
    public void playGiftAnim(Gift gift, Bitmap iconBitmap, String sendName)
    {
        int xRange, yRange;
        
        if (gift.ifprecious == 1)
        {
            View playAnimView = mRootView;
            playAnimWidth = mRootView.getWidth();
            playAnimHeight = mRootView.getHeight();
            // 背景变暗
            flakeView.setBackgroundColor(mContext.getResources().getColor(R.color.black));
            // Alpha 150 out of 255 darkens the background to roughly 59 percent opacity.
            flakeView.getBackground().setAlpha(150);
            
            xRange = playAnimWidth;
            // playAnimView is mRootView, so this is three quarters of the height minus the gift
            // height; for example, 1200 high with a 200 gift gives 700.
            yRange = playAnimHeight - gift.height - playAnimView.getHeight() / 4;
            if (xRange <= 0)
            {
                xRange = playAnimWidth;
            }
            if (yRange <= 0)
            {
                yRange = playAnimHeight;
            }
            
            // 表情随机出現在界面上
            xRange = new Random().nextInt(xRange);
            yRange = new Random().nextInt(yRange);
            // Keeps the gift's right edge inside the width; for example, width 1080 and gift width
            // 200 cap x at 880.
            if (xRange > playAnimWidth - gift.width)
                xRange = playAnimWidth - gift.width;
            flakeView.addToSecondLayerFlake(Flake.createFlake(xRange, yRange, gift, iconBitmap, sendName + "赠送",
                    gift.playtime));
        }
        else
        {
            View playAnimView = mRootView;
            playAnimWidth = mRootView.getWidth();
            playAnimHeight = mRootView.getHeight();
            
            xRange = playAnimWidth;
            yRange = playAnimHeight * 3 / 4;
            
            // 表情随机出現在界面上
            xRange = new Random().nextInt(xRange);
            // y falls in [H/4, H); for example, H 1200 gives 300 to 1199.
            yRange = new Random().nextInt(yRange) + playAnimView.getHeight() / 4; // 中下部飘屏
            if (xRange > playAnimWidth - gift.width)
                xRange = playAnimWidth - gift.width;
            // Caps y so the gift's bottom stays a quarter height above the bottom; with H 1200 and
            // a 200 gift, y is capped at 700.
            if (yRange > playAnimHeight - gift.height - playAnimView.getHeight() / 4)
                yRange = playAnimHeight - gift.height - playAnimView.getHeight() / 4;
            flakeView.addFlake(Flake.createFlake(xRange, yRange, gift, iconBitmap, sendName + "赠送", gift.playtime));
        }
        ULog.d(TAG, "xRange = " + xRange + "yRange = " + yRange);
    }
    
    private SoundUtil mSoundUtil = null;
    
    /**
     * Plays only when the gift has a sound path and the "isShowVoiceGift" preference is on, which
     * is its default.
     */
    private void playGiftSound(Gift gift)
    {
        if (mSoundUtil == null)
        {
            mSoundUtil = new SoundUtil(mContext);
        }
        if (gift != null && !TextUtils.isEmpty(gift.mSoundPath)
                && PreferencesUtils.loadPrefBoolean(mContext, "isShowVoiceGift", true))
        {
            String soundCacheFile = KShareUtil.getCacheFilePath(gift.mSoundPath, CommonUtil.getMessageDir());
            ULog.d(TAG, "sound url: " + gift.mSoundPath + "; cache url: " + soundCacheFile);
            // With no cached file path, the built-in sound for the gift's type plays, and
            // runAsyncTask is started on the sound URL with the message directory.
            if (TextUtils.isEmpty(soundCacheFile))
            {
                mSoundUtil.playSound(gift.getSoundType());
                KShareUtil.runAsyncTask(gift.mSoundPath, null, CommonUtil.getMessageDir());
            }
            else
            {
                mSoundUtil.playSound(mContext, soundCacheFile, gift.getSoundType());
            }
        }
    }
    
    /**
     * Each run either hides the gift on screen or shows the next one, so one gift takes two runs.
     * running stays true across the whole chain and is cleared only when a run finds the list
     * empty.
     */
    public class PlayGiftRun implements Runnable
    {
        public boolean running = false;
        
        @Override
        public void run()
        {
            if (playGiftView != null)
            {
                // A visible panel means the current gift's time is up.
                if (playGiftView.getVisibility() == View.VISIBLE)
                {
                    stopGiftView();
                }
                else
                {
                    running = true;
                    if (gifts.size() == 0)
                    {
                        running = false;
                    }
                    else
                        playGiftView();
                }
            }
        }
    }
    
    /**
     * Removes waiting gifts but not the one on screen; the active chain then finds the list empty
     * and clears running.
     */
    public void cleanGifts()
    {
        if (gifts != null)
        {
            gifts.clear();
        }
    }
    
}
