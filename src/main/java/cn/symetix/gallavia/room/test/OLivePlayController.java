/*
 * Drives the overlay of a live room: a header with room name, ID and online count, the on-mic
 * singer's details, and a two-line lyric view that takes the header's place while the header is
 * hidden. Setting a user or a new accompaniment loads its lyrics, either from the cached text or
 * by an async request, then hands them to the shared LyricManager and LyricController singletons.
 * A Handler posts an update task every 100 ms that works out elapsed and remaining song time from
 * beginTime, mTotalTime, mHasTime and mHasTotalTime, moves the lyrics and writes the time label.
 * The header fades out after 10 s through dismissViewTask, and tapping the content area toggles
 * it. showRoomInfo should run before showUserInfo, because the rank button, the Show-room time
 * format and the avatar dialog all read mRoom, and beginTimer does nothing until a user has been
 * set.
 */
package cn.symetix.gallavia.room.test;

import android.app.Activity;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import cn.symetix.gallavia.room.LiveDialogUtil;
import cn.symetix.gallavia.room.RoomRankActivity;
import cn.symetix.gallavia.room.RoomRankFragment;
import cn.symetix.gallavia.room.message.Banzou;
import cn.symetix.gallavia.room.message.User;
import cn.symetix.gallavia.utils.ImageLoaderUtil;
import cn.symetix.gonghui.R;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.garretra.kshare.Session;
import com.garretra.kshare.http.KHttpRequest;
import com.garretra.kshare.http.OnKHttpRequestListener;
import com.garretra.kshare.lyric.LyricController;
import com.garretra.kshare.lyric.LyricManager;
import com.garretra.kshare.requestobjs.Level;
import com.garretra.kshare.requestobjs.Room;
import com.garretra.kshare.requestobjs.WeiBo;
import com.garretra.kshare.utils.CommonUtil;
import com.garretra.kshare.utils.ImageUtil;
import com.garretra.kshare.utils.KShareUtil;
import com.garretra.kshare.utils.UIUtil;
import com.garretra.kshare.utils.ULog;
import com.garretra.kshare.widget.TwoLineLyricView;

import java.io.UnsupportedEncodingException;

/**
 * Acts as the single click listener for the back, more, rank and video buttons and for the content
 * area; onClick dispatches on the view id.
 */
public class OLivePlayController implements View.OnClickListener {

    private static final String TAG = "LivePlayController";

    /**
     * Used to inflate the layout and load animations, and its concrete type decides how video and
     * rank clicks are routed.
     */
    private Activity mContext = null;
    /**
     * Inflated once in initView; showUserInfo, changeBanzou and the update task use it without a
     * null check.
     */
    private View mContentView = null;

    private TwoLineLyricView mLyricView = null;
    private View roomRankButton = null;

    private LiveController.ControllerClick mControllerClick = null;
    /**
     * Written only by setControllerType.
     */
    public LiveController.LiveControllerType mType = null;

    /**
     * levelOptions is used for both the level badge and the auth badge.
     */
    private DisplayImageOptions options, levelOptions, defOptions;

    /**
     * Null means nobody is on mic; it also gates beginTimer and the lyric visibility in
     * dismissView.
     */
    private User mUser;
    private Room mRoom;
    /**
     * The accompaniment whose lyrics are loaded; getLyricByApi reads its bzid.
     */
    private Banzou mBanzou;

    /**
     * initView inflates the layout and wires all listeners here, so getView afterwards returns the
     * same view.
     */
    public OLivePlayController(Activity context) {
        this.mContext = context;
        initView();
    }

    public void setControllerClick(LiveController.ControllerClick cc) {
        mControllerClick = cc;
    }

    /**
     * Only VideoPlay shows the video button and every other type hides it; if no view exists the
     * type is stored but nothing changes on screen.
     */
    public void setControllerType(LiveController.LiveControllerType type) {
        this.mType = type;
        if (mContentView != null) {
            boolean showVideo = false;
            switch (mType) {
                case VideoPlay:
                    showVideo = true;
                    break;
                default:
                    break;
            }
            ULog.d(TAG, "setControllerType: " + type + "; showVideo: " + showVideo);
            if (showVideo) {
                mContentView.findViewById(R.id.room_video_button).setVisibility(View.VISIBLE);
            } else {
                mContentView.findViewById(R.id.room_video_button).setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns null when the layout was never inflated, for example when the activity was null.
     */
    public ImageView getVideoButton() {
        if (mContentView != null) {
            return (ImageView)mContentView.findViewById(R.id.room_video_button);
        }
        return null;
    }

    /**
     * Only removes the update task; beginTime is kept, so time that passed while paused is counted
     * again once start reposts the task.
     */
    public void pause() {
        stopTimer();
    }

    /**
     * Reposts the update task without resetting any timing fields.
     */
    public void start() {
        mHandler.postDelayed(mUpdateTimeTask, 100);
    }

    /**
     * Inflates with a null root, so the caller must add the returned view to its own hierarchy.
     */
    public View getView() {
        if (mContentView != null) {
            return mContentView;
        }
        mContentView = ViewGroup.inflate(mContext, R.layout.view_live_play_controller, null);
        return mContentView;
    }

    /**
     * Runs only with a non-null activity, so with a null one every view field stays null.
     */
    private void initView() {
        if (mContext != null) {
            ULog.d(TAG, "initView");
            getView();
            options = ImageUtil.getDefaultOptionForGift();
            levelOptions = ImageUtil.getDefaultLevelOption();
            defOptions = ImageUtil.getDefaultOption();
            if (mContentView == null) {
                mContentView = ViewGroup.inflate(mContext, R.layout.view_live_play_controller, null);
            }
            mLyricView = (TwoLineLyricView) mContentView.findViewById(R.id.playmusic_lyricsview_lyric);
            mContentView.findViewById(R.id.room_video_button).setOnClickListener(this);
            // The video button starts hidden until setControllerType selects VideoPlay.
            mContentView.findViewById(R.id.room_video_button).setVisibility(View.GONE);
            mContentView.findViewById(R.id.head_back).setOnClickListener(this);
            mContentView.findViewById(R.id.room_more_btn).setOnClickListener(this);
            roomRankButton = mContentView.findViewById(R.id.room_rank_button);
            roomRankButton.setOnClickListener(this);
            mContentView.findViewById(R.id.play_controller_content).setOnClickListener(this);
        }
    }

    /**
     * Name and ID labels are overwritten only by non-empty values, so older text stays otherwise;
     * the online count is written every time.
     */
    public void showRoomInfo(Room room) {
        if (room == null || mContentView == null) {
            return;
        }
        ULog.d(TAG, "showRoomInfo: " + room);
        mRoom = room;
        if (!TextUtils.isEmpty(mRoom.name)) {
            ((TextView) mContentView.findViewById(R.id.head_title)).setText(mRoom.name);
        }
        if (!TextUtils.isEmpty(mRoom.rid)) {
            ((TextView) mContentView.findViewById(R.id.head_title2)).setText("ID:" + mRoom.rid);
        }
        ((TextView) mContentView.findViewById(R.id.head_room_people_num)).setText("" + mRoom.onlineusers);
    }

    /**
     * A null user clears the singer fields, hides the lyrics and stops the timer. With force,
     * beginTimer(-1, 0, 0) primes the timing fields from the accompaniment's bztime, for example
     * 180000 ms, and stopTimer then removes the task that call posted, so nothing ticks until
     * start is called.
     */
    public void showUserInfo(final User user, boolean force) {
        showView();
        ULog.d(TAG, "showUserInfo: " + user);
        // Schedules the header to auto-hide after postDelayedTime even when showView found it
        // already visible.
        mHandler.postDelayed(dismissViewTask, postDelayedTime);
        showRoomRankButton(true);
        ImageView userIcon = (ImageView) mContentView.findViewById(R.id.room_img_usericon);
        mContentView.findViewById(R.id.room_user_level).setVisibility(View.GONE);
        mContentView.findViewById(R.id.room_user_auth).setVisibility(View.GONE);
        mUser = user;
        if (mUser == null) {
            ((TextView) mContentView.findViewById(R.id.room_song_name)).setText("");
            mContentView.findViewById(R.id.room_no_user_onmic).setVisibility(View.VISIBLE);
            userIcon.setVisibility(View.GONE);
            ((TextView) mContentView.findViewById(R.id.room_user_nickname)).setText("");
            ((TextView) mContentView.findViewById(R.id.room_song_time)).setText("");
            ((ImageView) mContentView.findViewById(R.id.room_user_sex)).setImageBitmap(null);
            disableLyricView();
            stopTimer();
        } else {
            mContentView.findViewById(R.id.room_no_user_onmic).setVisibility(View.GONE);
            // The avatar and its click handler are set only when a face URL exists. Otherwise the
            // icon is hidden and its click handler removed.
            if (!TextUtils.isEmpty(user.mFace)) {
                userIcon.setVisibility(View.VISIBLE);
                ImageLoaderUtil.getInstance().displayImage(user.mFace, userIcon, ImageUtil.getOvalDefaultOption());
                userIcon.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Reads the mUser and mRoom fields when clicked, so the dialog shows
                        // whichever user and room are current then.
                        LiveDialogUtil.showDialog(mContext, mUser, mRoom);
                    }
                });
            } else {
                userIcon.setVisibility(View.GONE);
                userIcon.setOnClickListener(null);
            }
            // An empty full name leaves the previous nickname text in place.
            if (!TextUtils.isEmpty(user.getFullName())) {
                ((TextView) mContentView.findViewById(R.id.room_user_nickname)).setText(user.getFullName());
            }
            if (user.mLevel > 0) { // 显示等级
                // Uses the user's own level image URL, falling back to the static image derived
                // from the level number.
                String url = user.mLevelImage;
                if (TextUtils.isEmpty(user.mLevelImage)) {
                    url = Level.getLevelStaticImage(Level.ImageSize.SIM, user.mLevel);
                }
                mContentView.findViewById(R.id.room_user_level).setVisibility(View.VISIBLE);
                ImageLoaderUtil.getInstance().displayImage(url, (ImageView)mContentView.findViewById(R.id.room_user_level), levelOptions);
            } else {
                mContentView.findViewById(R.id.room_user_level).setVisibility(View.GONE);
            }
            // The badge shows only when auth_info is non-empty, but its image comes from authIcon.
            if (!TextUtils.isEmpty(user.auth_info)) {
                ImageLoaderUtil.getInstance().displayImage(user.authIcon, (ImageView)mContentView.findViewById(R.id.room_user_auth), levelOptions);
                mContentView.findViewById(R.id.room_user_auth).setVisibility(View.VISIBLE);
            } else {
                mContentView.findViewById(R.id.room_user_auth).setVisibility(View.GONE);
            }

            if (user.mBanzou != null) {
                // The length label is set only for a positive bztime; otherwise it keeps its
                // previous text until the update task rewrites it.
                if (user.mBanzou.bztime > 0) {
                    ((TextView) mContentView.findViewById(R.id.room_song_time))
                            .setText("歌长:" + UIUtil.getInstance().toTime(user.mBanzou.bztime));
                }
                if (!TextUtils.isEmpty(user.mBanzou.name)) {
                    String name = user.mBanzou.name;
                    if (user.mBanzou.isLocalSong()) {
                        name += "(本地伴奏)";
                    }
                    ((TextView) mContentView.findViewById(R.id.room_song_name)).setText(name);
                }
                initLyricView(user.mBanzou);
                if (force){
                    beginTimer(-1, 0, 0);
                    stopTimer();
                }
            }
            setSex((ImageView) mContentView.findViewById(R.id.room_user_sex), user.mGender);
        }
    }

    /**
     * Gender 1 gets the boy icon, and any other value, including 0, gets the girl icon.
     */
    private void setSex(ImageView view, int gender) {
        if (gender == 1) {
            view.setImageResource(R.drawable.zone_image_boy);
        } else {
            view.setImageResource(R.drawable.zone_image_girl);
        }
    }

    /**
     * Treats only GONE as hidden, which is the state dismissView leaves the header in.
     */
    private void showOrHind() {
        if (mContentView != null) {
            if (mContentView.findViewById(R.id.head_layout).getVisibility() == View.GONE) {
                showView();
            } else {
                dismissView();
            }
        }
    }

    /**
     * Removing the render stops LyricController from drawing into this view.
     */
    private void disableLyricView() {
        mLyricView.setVisibility(View.GONE);
        LyricController.getInstance().removeRender(mLyricView);
    }

    /**
     * Lyrics and header are mutually exclusive: lyrics show only while the header is not visible.
     */
    private void showLyricView() {
        View head = mContentView.findViewById(R.id.head_layout);
        if (head.getVisibility() == View.VISIBLE) {
            mLyricView.setVisibility(View.GONE);
        } else {
            mLyricView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Unlike showUserInfo, the name is written without an empty check, and the timer restarts with
     * the new length while the elapsed room time carries over.
     */
    public void changeBanzou(Banzou banzou) {
        if (banzou != null) {
            String name = banzou.name;
            if (banzou.isLocalSong()) {
                name += "(本地伴奏)";
            }
            ((TextView) mContentView.findViewById(R.id.room_song_name)).setText(name);

            initLyricView(banzou);

            // Adds the time since the last beginTimer to the running total; for example 60000 ms
            // since beginTime plus an earlier 30000 gives 90000, which beginTimer then stores as
            // the new base.
            mHasTotalTime = (System.currentTimeMillis() - beginTime) + mHasTotalTime;
            if (mHasTotalTime < 0) {
                mHasTotalTime = 0;
            }

            // Removes the old update chain before beginTimer posts a new one, so only one chain
            // updates the views.
            stopTimer();
            beginTimer(banzou.bztime, 0, mHasTotalTime);
        }
    }

    /**
     * Cached lyric text; initLyricView clears it so each accompaniment change fetches again.
     */
    private String lyricContent = null;
    /**
     * Order matters: clear the cache and detach the render before initData, so the view never
     * shows the previous song's lyrics.
     */
    private void initLyricView(Banzou banzou) {
        ULog.d(TAG, "initLyricView");
        lyricContent = null;
        mBanzou = banzou;
        LyricController.getInstance().removeRender(mLyricView);
        showLyricView();
        initData();
    }

    /**
     * With cached text the lyrics are bound directly; otherwise a request is sent. requestFailed
     * also calls this to retry.
     */
    private void initData() {
        if (mLyricView != null) {
            mLyricView.setEmptyLyric();
            if (lyricContent != null) {
                setError("");
                LyricManager.getInstance().setCurrentLyric(lyricContent);
                bindLyricRender();
            } else {
                getLyricByApi();
            }
        }
    }

    /**
     * Without a bzid no request is made and the view just shows an empty lyric.
     */
    private void getLyricByApi() {
        if (mBanzou != null && !TextUtils.isEmpty(mBanzou.bzid)) {
            WeiBo weibo = new WeiBo();
            weibo.bzid = mBanzou.bzid;
            ULog.d(TAG, "get lyric url: " + weibo.getSongLyrc());
            // Fetches the lyric URL in the background and reports to mLyricListener; the third
            // argument is the lyric path from CommonUtil.
            KShareUtil.runAsyncTask(weibo.getSongLyrc(), mLyricListener, CommonUtil.getSongLyricPath());
        } else {
            ULog.d(TAG, "歌词url为空");
            mLyricView.setEmptyLyric();
        }
    }

    /**
     * requestFailed retries through initData, and error_num is not reset here, so the count is
     * shared by every request this controller makes.
     */
    private OnKHttpRequestListener mLyricListener = new OnKHttpRequestListener() {
        @Override
        public void requestFinished(KHttpRequest request) {
            byte[] data = request.getResponseData();
            try {
                // Decodes the whole response as UTF-8 and caches it in lyricContent before
                // parsing.
                lyricContent = new String(data, 0, data.length, "UTF-8");
                ULog.i(TAG, lyricContent);
                // A false result means the text could not be used as lyrics, so the view shows an
                // empty lyric instead.
                boolean isSuccess = LyricManager.getInstance().setCurrentLyric(lyricContent);
                if (isSuccess) {
                    setError("");
                    bindLyricRender();
                } else {
                    mLyricView.setEmptyLyric();
                }
            } catch (UnsupportedEncodingException e) {
                return;
            }
        }

        @Override
        public void requestFailed(KHttpRequest request) {
            ++error_num;
            // Retries while fewer than three failures have been counted: failures 1 and 2 call
            // initData again, and failure 3 shows an error text.
            if (error_num < 3) {
                initData();
            } else {
                // A 404 shows a different message from other failures.
                if (request.getErrno() == 404) {
                    setError("爱唱");
                } else {
                    setError("歌词获取失败...");
                }
            }
        }
    };

    /**
     * Clears any error, gives the current lyric to LyricController, registers this view as a
     * render, then redraws and positions at 0 ms until the update task moves it.
     */
    private void bindLyricRender() {
        if (mLyricView != null) {
            setError("");
            LyricController.getInstance().onLyricChangge(LyricManager.getInstance().getCurrentLyric());
            LyricController.getInstance().addRender(mLyricView);
            mLyricView.postInvalidate();
            LyricController.getInstance().updateByTime(0);
        }
    }

    /**
     * An empty string clears the error shown in the lyric view.
     */
    private void setError(String error) {
        if (mLyricView != null) {
            ULog.d(TAG, error);
            mLyricView.setError(error);
            mLyricView.postInvalidate();
        }
    }

    /**
     * The lyric position is held back by this many milliseconds relative to playback time.
     */
    private static final long Default_DelayTime = 5 * 1000;

    private Runnable mUpdateTimeTask = new Runnable() {
        public void run() {
            long now = System.currentTimeMillis();
            // Remaining time, clamped at 0: total 240000, 20000 ms since beginTime and mHasTime 0
            // give 220000.
            long lastTime = mTotalTime - (now - beginTime) - mHasTime;
            if (lastTime < 0) {
                lastTime = 0;
            }
            // Lyric time is elapsed time minus the 5 s delay: with 220000 remaining it is 240000 -
            // 220000 - 5000 = 15000, and it stays at 0 during the first 5 s.
            long time = (long) (mTotalTime - lastTime - Default_DelayTime);
            if (time < 0) {
                time = 0;
            }
            LyricController.getInstance().updateByTime(time);

            // Show rooms display elapsed time including earlier accompaniment switches; other
            // rooms display the remaining time.
            if (mRoom != null && mRoom.mClass == Room.RoomClass.Show) {
                long hastime = now - beginTime + mHasTotalTime;
                ((TextView) mContentView.findViewById(R.id.room_song_time)).setText(UIUtil.getInstance().toTime(hastime));
            } else {
                ((TextView) mContentView.findViewById(R.id.room_song_time)).setText(UIUtil.getInstance().toTime(lastTime));
            }
            // Reposts itself every 100 ms until stopTimer removes it.
            mHandler.postDelayed(this, 100);
        }

    };
    /**
     * Wall-clock start of the current timing run, reset by beginTimer.
     */
    private long beginTime = System.currentTimeMillis();
    private long mTotalTime = 0;
    private long mHasTime = 0; // 主动加进度
    private long mHasTotalTime = 0; // 包括中间切换时间一起计算

    /**
     * Created without a Looper argument, so it uses the creating thread's looper; the view updates
     * in its tasks therefore need this controller to be built on the UI thread.
     */
    private Handler mHandler = new Handler() {};

    /**
     * Shorthand that always starts the update task.
     */
    public void beginTimer(long total, long has, long totalhas) {
        beginTimer(total, has, true, totalhas);
    }

    /**
     * Has no effect while no user is set. A negative total falls back to the user's accompaniment
     * bztime, for example -1 becomes 180000, and is clamped to 0 if still negative. has is clamped
     * at 0, but totalhas is stored as given.
     */
    public void beginTimer(long total, long has, boolean run, long totalhas) {
        ULog.d(TAG, "beginTimer: " + mUser + "; total: " + total);
        if (mUser != null) {
            beginTime = System.currentTimeMillis();
            mTotalTime = total;
            if (mTotalTime < 0) {
                if (mUser.mBanzou != null && mUser.mBanzou.bztime > 0) {
                    mTotalTime = mUser.mBanzou.bztime;
                }
            }
            if (mTotalTime < 0) {
                mTotalTime = 0;
            }
            mHasTime = has;
            if (mHasTime < 0) {
                mHasTime = 0;
            }

            mHasTotalTime = totalhas;

            ULog.d(TAG, "Total: " + mTotalTime + "; mHasTime: " + mHasTime + "; beginTime: " + beginTime + "; hastotaltime: " + mHasTotalTime);
            if (run) {
                mHandler.postDelayed(mUpdateTimeTask, 100);
            }
        }
    }

    /**
     * Removes every pending post of the update task.
     */
    public void stopTimer() {
        mHandler.removeCallbacks(mUpdateTimeTask);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.head_back:
                if (mControllerClick != null) {
                    mControllerClick.onBackClick();
                }
                break;
            case R.id.room_video_button:
                // Only a SimpleLiveRoomActivity host gets the click, forwarded with code 4 as a
                // ViewMessage carrying the view id.
                if (mContext instanceof SimpleLiveRoomActivity) {
                    ((SimpleLiveRoomActivity) mContext).SendMessageToHandle(
                            4,
                            new EventMessage(EventMessage.EventMessageType.ViewMessage, v.getId()));
                }
                break;
            case R.id.room_rank_button:
                // Anonymous accounts get a login prompt instead of the ranking.
                if (Session.getCurrentAccount().isAnonymous()) {
                    KShareUtil.tipLoginDialog(mContext);
                    break;
                }
                // Inside SimpleLiveRoomActivity the ranking is pushed as a fragment into
                // R.id.container, and any other host launches RoomRankActivity.
                if (mContext != null && mRoom != null) {
                    if (mContext instanceof SimpleLiveRoomActivity) {
                        SimpleLiveRoomActivity act = (SimpleLiveRoomActivity) mContext;
                        KShareUtil.pushFromRight(act, new RoomRankFragment(mRoom), R.id.container);
                    } else {
                        RoomRankActivity.launch(mContext, mRoom);
                    }
                }
                break;
            case R.id.room_more_btn:
                // Hides the tip marker beside the more button before the click is passed on.
                mContentView.findViewById(R.id.room_more_btn_tip).setVisibility(View.GONE);
                if (mControllerClick != null) {
                    mControllerClick.onMoreClick();
                }
                break;
            case R.id.play_controller_content:
                showOrHind();
                break;
            default:
                break;
        }
    }

    /**
     * Only Match rooms can show the button, following show; any other class or a missing room
     * hides it whatever show says.
     */
    private void showRoomRankButton(boolean show) {
        if (roomRankButton != null) {
            if (mRoom != null) {
                switch (mRoom.mClass) {
                    case Match:
                        if (show) {
                            roomRankButton.setVisibility(View.VISIBLE);
                        } else {
                            roomRankButton.setVisibility(View.GONE);
                        }
                        return;
                    default:
                        break;
                }
            }
            roomRankButton.setVisibility(View.GONE);
        }
    }

    /**
     * Acts only when the header is not visible: fades in header and user info, hides the lyrics
     * and schedules the auto-hide.
     */
    public void showView() {
        if (mContext != null && mContentView != null) {
            View head = mContentView.findViewById(R.id.head_layout);
            if (head.getVisibility() != View.VISIBLE) {
                head.setAnimation(AnimationUtils.loadAnimation(mContext, R.anim.alpha_in));
                head.setVisibility(View.VISIBLE);
                View info = mContentView.findViewById(R.id.room_user_info_relativelayout);
                info.setAnimation(AnimationUtils.loadAnimation(mContext, R.anim.alpha_in));
                info.setVisibility(View.VISIBLE);
                showRoomRankButton(true);
                mHandler.postDelayed(dismissViewTask, postDelayedTime);
                mLyricView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Cancels any pending auto-hide first, so an older task cannot hide the header again after it
     * is reshown.
     */
    public void dismissView() {
        if (mContext != null && mContentView != null) {
            mHandler.removeCallbacks(dismissViewTask);
            View head = mContentView.findViewById(R.id.head_layout);
            head.setAnimation(AnimationUtils.loadAnimation(mContext, R.anim.alpha_out));
            head.setVisibility(View.GONE);
            View info = mContentView.findViewById(R.id.room_user_info_relativelayout);
            info.setAnimation(AnimationUtils.loadAnimation(mContext, R.anim.alpha_out));
            info.setVisibility(View.GONE);
            showRoomRankButton(false);
            // With nobody on mic the lyric area stays hidden even while the header is gone.
            if (mUser == null) {
                mLyricView.setVisibility(View.GONE);
            } else {
                mLyricView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Failed lyric requests counted by mLyricListener to limit retries.
     */
    protected int error_num = 0;
    private Runnable dismissViewTask = new Runnable() {
        @Override
        public void run() {
            dismissView();
        }
    };
    /**
     * Delay in milliseconds, 10 s, before the header hides itself.
     */
    private int postDelayedTime = 10 * 1000;
}
