/*
 * Queues incoming gift messages and shows them one at a time in an inflated centre overlay, either
 * as an icon with up to three text lines or, for HanHua gifts, as a sender/recipient message row.
 * playGiftAnim filters and copies each gift into the shared list and starts a single PlayGiftRun
 * when it is idle. That runnable drives a loop: if the overlay is visible it fades it out and
 * reposts itself after 200 ms; otherwise it takes the next gift, loads its icon and fades it in.
 * After the fade-in it reposts itself after the gift's playtime. The running flag keeps a second
 * loop from starting, and it goes false only when a run finds the list empty.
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
import com.garretra.kshare.utils.ULog;

import java.util.ArrayList;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class LiveCenterGiftView {
    public static final String TAG = "LiveCenterGiftView";

    /**
     * Used to inflate the layout, load animations and strings, and build the SoundUtil and
     * preference lookups.
     */
    private Activity mContext;
    private View mContentView;

    /**
     * Image options: options for gift icons, levelOptions for the auth badge, userIconOptions for
     * the oval sender avatar, and defOptions for the sender face when no gift bitmap is supplied.
     */
    private DisplayImageOptions options;
    private DisplayImageOptions levelOptions;
    private DisplayImageOptions userIconOptions;
    private DisplayImageOptions defOptions;

    /**
     * Outer overlay whose visibility PlayGiftRun reads to choose between hiding the current gift
     * and showing the next one; its two children are the gift layout and the message layout.
     */
    private View playGiftView;
    private View playGiftViewShowGift;
    private View playGiftViewShowMessage;

    /**
     * FIFO of pending gift copies; created lazily by playGiftAnim, so it is null until the first
     * accepted gift.
     */
    private ArrayList<Gift> gifts;
    /**
     * Shared fade animations, loaded once; the listener is replaced on each show so the callback
     * captures the current gift.
     */
    private Animation animationIn;
    private Animation animationOut;
    /**
     * Single runnable shared by every post, so the running flag belongs to the whole queue.
     */
    private PlayGiftRun playGiftRun;

    /**
     * Holder over the message layout, built on the first HanHua gift and reset before each reuse.
     */
    private ViewHolder mHanHuaViewHander = null;

    private SoundUtil mSoundUtil = null;

    /**
     * Cached child views of the message layout, so findViewById runs once per holder.
     */
    private static class ViewHolder {
        public ImageView mUserHead, authIcon, vipIcon;
        public TextView mNickname, mNicknameRight, mTextMid, mTextEnd;
        public EmojiTextView mMessage;
        public ImageView mLevelImage;
        public ImageView mUserLevelAnima;
    }

    public LiveCenterGiftView(Activity context) {
        mContext = context;
        initView();
    }

    /**
     * Inflates the layout only once, then fetches the image options and the three overlay views
     * that every later method uses.
     */
    private void initView() {
        if (mContentView == null)
            mContentView = ViewGroup.inflate(mContext, R.layout.view_live_show_center_gift, null);

        options = ImageUtil.getDefaultOptionForGift();
        levelOptions = ImageUtil.getDefaultLevelOption();
        userIconOptions = ImageUtil.getOvalDefaultOption();
        defOptions = ImageUtil.getDefaultOption();

        playGiftView = mContentView.findViewById(R.id.room_gift_view);
        playGiftViewShowGift = mContentView.findViewById(R.id.room_gift_view_showgift);
        playGiftViewShowMessage = mContentView.findViewById(R.id.room_gift_view_giftmessage);
    }

    public View getContentView() {
        return mContentView;
    }

    /**
     * Ends the current display: posts the next PlayGiftRun, starts the fade-out and hides the
     * overlay.
     */
    private void stopGiftView() {
        ULog.d(TAG, "stopGiftView");
        if (animationOut == null) {
            animationOut = AnimationUtils.loadAnimation(mContext, R.anim.alpha_out);
        }
        // Listener only logs; advancing the queue does not depend on the fade-out finishing.
        animationOut.setAnimationListener(new SimpleAnimatorListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                ULog.d(TAG, "onAnimationStart");
                super.onAnimationStart(animation);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                ULog.d(TAG, "onAnimationEnd");
            }
        });
        // The run is posted before the view is hidden, but it fires 200 ms later and finds the
        // overlay GONE, so it takes the next-gift branch.
        int delay = 200;
        new Handler().postDelayed(playGiftRun, delay);
        animationOut.reset();
        playGiftView.clearAnimation();
        playGiftView.setAnimation(animationOut);
        animationOut.start();

        playGiftView.setVisibility(View.GONE);
    }

    /**
     * When shown, exactly one of the gift and message sub-layouts is visible; hiding needs only
     * the outer view.
     */
    private void showPlayGiftView(boolean show, boolean showMessage) {
        if (show) {
            playGiftView.setVisibility(View.VISIBLE);
            if (showMessage) {
                playGiftViewShowGift.setVisibility(View.GONE);
                playGiftViewShowMessage.setVisibility(View.VISIBLE);
            } else {
                playGiftViewShowGift.setVisibility(View.VISIBLE);
                playGiftViewShowMessage.setVisibility(View.GONE);
            }
        } else {
            playGiftView.setVisibility(View.GONE);
        }
    }

    /**
     * Fills the icon-and-text layout: the bitmap if given, otherwise the sender face is loaded
     * into the icon slot.
     */
    private void doNormalGiftView(final Gift gift, Bitmap load) {
        ULog.d(TAG, "doNormalGiftView: " + gift.name);
        if (load == null) {
            ImageLoader.getInstance().displayImage(gift.user.face, (ImageView) playGiftView.findViewById(R.id.room_gift_view_gift_icon), defOptions);
        } else {
            ((ImageView) playGiftView.findViewById(R.id.room_gift_view_gift_icon)).setImageBitmap(load);
        }
        playGiftView.findViewById(R.id.room_gift_view_gift_text).setVisibility(View.VISIBLE);
        playGiftView.findViewById(R.id.room_gift_view_gift_text_2).setVisibility(View.VISIBLE);
        playGiftView.findViewById(R.id.room_gift_view_gift_text_3).setVisibility(View.VISIBLE);
        // Global gifts with custom lines use them instead of the default text; only lines that
        // have text stay visible, e.g. two custom strings fill lines one and two and hide line
        // three.
        if ("1".equalsIgnoreCase(gift.mGlobal) && gift.mCustomMessages != null && gift.mCustomMessages.length > 0) {
            int len = gift.mCustomMessages.length;
            if (len > 2) {
                ((TextView) playGiftView.findViewById(R.id.room_gift_view_gift_text)).setText(gift.mCustomMessages[0]);
                ((TextView) playGiftView.findViewById(R.id.room_gift_view_gift_text_2)).setText(gift.mCustomMessages[1]);
                ((TextView) playGiftView.findViewById(R.id.room_gift_view_gift_text_3)).setText(gift.mCustomMessages[2]);
            } else if (len > 1) {
                ((TextView) playGiftView.findViewById(R.id.room_gift_view_gift_text)).setText(gift.mCustomMessages[0]);
                ((TextView) playGiftView.findViewById(R.id.room_gift_view_gift_text_2)).setText(gift.mCustomMessages[1]);
                playGiftView.findViewById(R.id.room_gift_view_gift_text_3).setVisibility(View.GONE);
            } else {
                ((TextView) playGiftView.findViewById(R.id.room_gift_view_gift_text)).setText(gift.mCustomMessages[0]);
                playGiftView.findViewById(R.id.room_gift_view_gift_text_2).setVisibility(View.GONE);
                playGiftView.findViewById(R.id.room_gift_view_gift_text_3).setVisibility(View.GONE);
            }
        } else {
            ((TextView) playGiftView.findViewById(R.id.room_gift_view_gift_text)).setText(gift.nickname);
            ((TextView) playGiftView.findViewById(R.id.room_gift_view_gift_text_2)).setText(String.format("%s   %s", "赠送", gift.name));
            playGiftView.findViewById(R.id.room_gift_view_gift_text_3).setVisibility(View.GONE);
        }
        if (animationIn == null)
            animationIn = AnimationUtils.loadAnimation(mContext, R.anim.alpha_in);
        animationIn.setAnimationListener(new SimpleAnimatorListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                ULog.d(TAG, "animationIn end");
                // Only after the fade-in ends does the gift's playtime start counting; the next
                // run then sees the overlay visible and hides it.
                new Handler().postDelayed(playGiftRun, gift.playtime);
            }
        });
        animationIn.reset();
        playGiftView.clearAnimation();
        playGiftView.setAnimation(animationIn);
        showPlayGiftView(true, false);
        animationIn.start();
        // Sound starts together with the fade-in, and only for normal gifts.
        playGiftSound(gift);
    }

    /**
     * Binds every message-row view by id; initView and showMessageView expect all of them to be
     * present in the layout.
     */
    private ViewHolder createHolder(View view) {
        ViewHolder holder = new ViewHolder();
        holder.mUserHead = (ImageView) view.findViewById(R.id.room_giftmsg_img_usericon);
        holder.mNickname = (TextView) view.findViewById(R.id.room_giftmsg_message_nickname);
        holder.mNicknameRight = (TextView) view.findViewById(R.id.room_giftmsg_message_nickname_right);
        holder.mTextMid = (TextView) view.findViewById(R.id.room_giftmsg_message_nickname_mid);
        holder.mTextEnd = (TextView) view.findViewById(R.id.room_giftmsg_message_nickname_end);
        holder.mMessage = (EmojiTextView) view.findViewById(R.id.room_giftmsg_message_message);
        holder.mLevelImage = (ImageView) view.findViewById(R.id.room_giftmsg_message_img_level);
        holder.authIcon = (ImageView) view.findViewById(R.id.room_giftmsg_message_img_auth);
        holder.mUserLevelAnima = (ImageView) view.findViewById(R.id.room_giftmsg_level_animation);
        holder.vipIcon = (ImageView) view.findViewById(R.id.room_giftmsg_vip_icon);
        return holder;
    }

    /**
     * Restores the reused holder to blank: default avatar, empty texts, optional labels and badges
     * hidden, so nothing from the previous HanHua gift remains.
     */
    private void initView(ViewHolder holder) {
        if (holder != null) {
            try {
                // On OutOfMemoryError while decoding the default avatar it asks for a collection
                // and carries on with the rest of the reset.
                holder.mUserHead.setImageResource(R.drawable.default_ovaled);
            } catch (OutOfMemoryError e) {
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
     * Builds the message row from the gift's sender and recipient; "me" replaces either name when
     * its uid matches the logged-in account.
     */
    private void showMessageView(final Gift gift, ViewHolder holder) {
        // uid is the initial nickname text; it is replaced by "me" or the full name when the user
        // is set.
        String nickname = gift.user.uid;
        String message = "";
        if (gift.user != null) {
            if (isMe(gift.user.uid)) {
                nickname = mContext.getResources().getString(R.string.room_me);
            } else {
                nickname = gift.user.getFullName();
            }
            ImageLoaderUtil.getInstance().displayImage(gift.user.getFace(User.FACE_SIZE.SIM), holder.mUserHead, userIconOptions);
            // Base text is a fixed label followed by the recipient's name, or "me" when the
            // recipient is the current account.
            message = "送给";
            if (gift.touser != null) {
                if (isMe(gift.touser.uid)) {
                    message = String.format("%s %s", message, mContext.getResources().getString(R.string.room_me));
                } else {
                    message = String.format("%s %s", message, gift.touser.getFullName());
                }
            }
            if (gift != null) {
                // For HanHua the shout text replaces the recipient text and a right-hand label is
                // shown.
                switch (gift.mType) {
                    case HanHua:
                        holder.mNicknameRight.setVisibility(View.VISIBLE);
                        holder.mNicknameRight.setText("发出一个喊话");
                        message = gift.message;
                        break;
                    default:
                        // For any other type the whole overlay is hidden.
                        showPlayGiftView(false, false);
                        break;
                }
            }
            setAuthIcon(holder, gift.user);
            setVipIcon(holder, gift.user);
        }
        holder.mMessage.setText(message);
        holder.mNickname.setText(nickname);

        // The avatar view keeps the sender as its tag; initView clears it on the next reuse.
        holder.mUserHead.setTag(gift.user);
    }

    /**
     * Badge appears only when auth_info is non-empty, and its image comes from user.icon.
     */
    private void setAuthIcon(ViewHolder holder, Gift.SimpleUser user) {
        if (user != null) {
            if (!TextUtils.isEmpty(user.auth_info)) {
                ImageLoaderUtil.displayImageBg(holder.authIcon, user.icon, levelOptions);
                holder.authIcon.setVisibility(View.VISIBLE);
            } else {
                holder.authIcon.setVisibility(View.GONE);
            }
        }
    }

    /**
     * An explicit mVip value takes priority; if it is empty, the room's uid lookup decides. A
     * non-empty value other than "vip" leaves the badge as initView left it (hidden).
     */
    private void setVipIcon(ViewHolder holder, Gift.SimpleUser user) {
        if (user != null) {
            if (TextUtils.isEmpty(user.mVip)) {
                setVipIcon(holder, user.uid);
            } else {
                if (user.mVip.equalsIgnoreCase("vip")) {
                    holder.vipIcon.setVisibility(View.VISIBLE);
                    holder.vipIcon.setImageResource(R.drawable.vip_icon);
                }
            }

        }
    }

    /**
     * Room VIP status shows a different drawable from the explicit "vip" flag.
     */
    private void setVipIcon(ViewHolder info, String uid) {
        if (SimpleLiveRoomActivity.isVipUser(uid)) {
            info.vipIcon.setImageResource(R.drawable.room_indentity_online);
            info.vipIcon.setVisibility(View.VISIBLE);
        } else {
            info.vipIcon.setVisibility(View.GONE);
        }
    }

    /**
     * Case-insensitive match against the current session's uid; an empty or null uid is never
     * "me".
     */
    private boolean isMe(String uid) {
        if (!TextUtils.isEmpty(uid) && uid.equalsIgnoreCase(Session.getCurrentAccount().uid)) {
            return true;
        }
        return false;
    }

    /**
     * Shows a HanHua gift in the message layout, then schedules the next run after the gift's
     * playtime once the fade-in ends, the same as for normal gifts.
     */
    private void doHanHuaGiftView(final Gift gift) {
        if (mHanHuaViewHander == null) {
            mHanHuaViewHander = this.createHolder(playGiftViewShowMessage);
        }
        this.initView(mHanHuaViewHander);
        this.showMessageView(gift, mHanHuaViewHander);
        if (animationIn == null)
            animationIn = AnimationUtils.loadAnimation(mContext, R.anim.alpha_in);
        animationIn.setAnimationListener(new SimpleAnimatorListener() {

            @Override
            public void onAnimationEnd(Animation animation) {
                new Handler().postDelayed(playGiftRun, gift.playtime);
            }
        });
        animationIn.reset();
        playGiftView.setAnimation(animationIn);
        showPlayGiftView(true, true);
        animationIn.start();
    }

    /**
     * Routes by type: HanHua goes to the message layout, every other type goes to the icon layout.
     */
    private void playGiftView(Gift gift, Bitmap load) {
        switch (gift.mType) {
            case HanHua:
                doHanHuaGiftView(gift);
                break;
            default:
                doNormalGiftView(gift, load);
                break;
        }
    }

    /**
     * Removes the head of the queue first, so a gift whose icon loads but yields no bitmap is
     * dropped.
     */
    private void playGiftView() {
        final Gift gift = gifts.remove(0);
        switch (gift.mType) {
            case HanHua:
                playGiftView(gift, null);
                break;
            default:
                ULog.d(TAG, "imageLoader gift: " + gift);
                // Normal gifts are shown only after their icon bitmap loads asynchronously through
                // the listener below.
                ImageLoaderUtil.getInstance().loadImage(gift.icon, options, new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        ULog.d(TAG, "playGiftView onLoadingComplete: " + gift.name);
                        if (loadedImage != null) {
                            playGiftView(gift, loadedImage);
                        } else {
                            // Null bitmap: the gift is discarded and the loop moves straight on to
                            // the next one.
                            new Handler().postDelayed(playGiftRun, 0L);
                        }
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {
                        ULog.d(TAG, "playGiftView onLoadingCancelled");
                        // Failed or cancelled load: the gift goes back to the tail and the loop
                        // tries the next one at once, so one gift with a broken icon does not
                        // block the others.
                        gifts.add(gift);
                        new Handler().postDelayed(playGiftRun, 0L);
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        ULog.d(TAG, "playGiftView onLoadingFailed");
                        gifts.add(gift);
                        new Handler().postDelayed(playGiftRun, 0L);
                    }
                });
                break;
        }
    }

    /**
     * Filters and enqueues a gift received in a message. It passes when the room gift mode is "1",
     * the gift is HanHua, or it is global. It must then meet the price threshold unless it is
     * HanHua or global.
     */
    public void playGiftAnim(LiveConfig liveConfig, Gift mGift, GiftMessage giftMsg) {
        if ("1".equalsIgnoreCase(liveConfig.giftMode) || mGift.mType == Gift.GiftType.HanHua || "1".equalsIgnoreCase(mGift.mGlobal)) {
            ULog.d(TAG, "PlayGiftAnim");
            try {
                // Integer.valueOf throws on a non-numeric price; the catch below logs it and the
                // gift is dropped, even for HanHua or global gifts.
                int price = Integer.valueOf(mGift.price);
                // Example: with giftPlayMinMoney 100, a normal gift priced "50" is skipped and one
                // priced "100" is queued.
                if (price >= liveConfig.giftPlayMinMoney || mGift.mType == Gift.GiftType.HanHua || "1".equalsIgnoreCase(mGift.mGlobal)) {
                    // The copy gets the sender, text and playtime for this message without
                    // changing the shared gift definition.
                    Gift gift = mGift.cope();
                    gift.user = Gift.getSimpleUser(giftMsg.mFrom);
                    gift.nickname = gift.user.nickname;

                    // In gift mode "1" the room's play time overrides the gift's own play time.
                    if ("1".equalsIgnoreCase(liveConfig.giftMode)) {
                        gift.playtime = liveConfig.giftPlayTime;
                    } else {
                        gift.playtime = mGift.playtime;
                    }
                    gift.message = giftMsg.mText;
                    gift.mCustomMessages = giftMsg.mCustoms;
                    if (gifts == null)
                        gifts = new ArrayList<Gift>();
                    gifts.add(gift);

                    if (playGiftRun == null)
                        playGiftRun = new PlayGiftRun();
                    ULog.d(TAG, "PlayGiftAnim " + playGiftRun.running + "; playtime: " + gift.playtime);
                    // Starts the loop only when idle; if it is already running, the new gift waits
                    // in the queue.
                    if (!playGiftRun.running) {
                        playGiftRun.running = true;
                        new Handler().post(playGiftRun);
                    }
                }
            } catch (Exception e) {
                ULog.e(TAG, "PlayGiftAnim error", e);
            }
        } else {
            ULog.d(TAG, "play gift anim: " + mGift.icon);
        }
    }

    /**
     * Plays the gift sound when the gift asks for one, has a sound path, and the "isShowVoiceGift"
     * preference (default true) is on.
     */
    private void playGiftSound(Gift gift) {
        if (mSoundUtil == null)
            mSoundUtil = new SoundUtil(mContext);
        if (gift != null && gift.mPlaySound && !TextUtils.isEmpty(gift.mSoundPath) && PreferencesUtils.loadPrefBoolean(mContext, "isShowVoiceGift", true)) {
            String cache = KShareUtil.getCacheFilePath(gift.mSoundPath, CommonUtil.getMessageDir());
            ULog.d(TAG, "sound url: " + gift.mSoundPath + "; cache url: " + cache);
            // No cached file yet: a built-in sound for the gift's sound type plays now and the
            // file downloads in the background for later gifts.
            if (TextUtils.isEmpty(cache)) {
                mSoundUtil.playSound(gift.getSoundType());
                KShareUtil.runAsyncTask(gift.mSoundPath, null, CommonUtil.getMessageDir());
            } else {
                mSoundUtil.playSound(mContext, cache, gift.getSoundType());
            }
        }
    }

    /**
     * Empties the queue without touching running; the gift now on screen still finishes, and the
     * next run finds the list empty and clears the flag.
     */
    public void cleanGifts() {
        if (gifts != null)
            gifts.clear();
    }

    /**
     * One step of the display loop; every step reposts it, so only one step is pending at a time
     * while the loop runs.
     */
    public class PlayGiftRun implements Runnable {
        public boolean running = false;

        @Override
        public void run() {
            ULog.d(TAG, "PlayGiftRun: running");
            if (playGiftView != null) {
                // A visible overlay means a gift's time is up, so it is hidden first; the next
                // step comes from stopGiftView.
                if (playGiftView.getVisibility() == View.VISIBLE) {
                    ULog.d(TAG, "PlayGiftRun: beginStopGiftView");
                    stopGiftView();
                } else {
                    running = true;
                    ULog.d(TAG, "PlayGiftRun, giftsize: " + gifts.size());
                    // An empty queue ends the loop, so the next playGiftAnim call starts it again.
                    if (gifts.size() == 0)
                        running = false;
                    else
                        playGiftView();
                }
            }
        }
    }
}
