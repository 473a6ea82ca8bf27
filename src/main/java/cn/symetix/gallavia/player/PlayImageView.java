/*
 * Shows a user's album as a slideshow that changes picture every five seconds. Each initData
 * variant cancels any running timer and asks an Account for its albums with albumListener
 * attached. When that request finishes, a message goes to the handler, which records the album
 * count, prefetches the first image and starts the timer. The timer thread only advances
 * mReadFileIndex and posts PLAY_PHOTO, so image display and prefetching of the next image happen
 * on the handler's thread. albumsAccount, the index and the timer are shared by these paths.
 */
package cn.symetix.gallavia.player;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.garretra.kshare.requestobjs.Account;
import com.garretra.kshare.requestobjs.RequestObj;
import com.garretra.kshare.requestobjs.SimpleRequestListener;
import com.garretra.kshare.requestobjs.UserAlbum;
import com.garretra.kshare.requestobjs.WeiBo;
import com.garretra.kshare.utils.ImageUtil;
import com.garretra.kshare.utils.NetWorkUtil;
import com.garretra.kshare.utils.UIUtil;
import com.garretra.kshare.utils.ULog;

import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class PlayImageView extends ImageView {

    protected static final String TAG = "PlayImageView";
    protected static final int PLAY_PHOTO = 0;

    public PlayImageView(Context context) {
        super(context);
    }

    public PlayImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PlayImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private Account albumsAccount;
    private List<String> list;
    private Timer timer;
    private int totalImageView = 0;
    /**
     * Index of the image last posted by the timer. initData does not reset it, so a new album
     * continues from the old index, which getShowImageUrl wraps with a modulo.
     */
    private int mReadFileIndex = 0;
    /**
     * When false, PLAY_PHOTO still shows the current image but skips prefetching the next one.
     */
    private boolean mCanDownload = true;

    public boolean isCanDownload() {
        return mCanDownload;
    }

    public void setCanDownload(boolean mCanDownload) {
        this.mCanDownload = mCanDownload;
    }

    public Account getAlbumsAccount() {
        return albumsAccount;
    }

    private DisplayImageOptions options;
    private ImageLoader imageloader = ImageLoader.getInstance();

    /**
     * Of the initData variants, only the WeiBo one calls this, and it re-initializes the shared
     * ImageLoader with the screen configuration.
     */
    private void initImageLoader() {
        if (imageloader != null) {
            imageloader.init(ImageUtil.getScreenDipConfig());
        }
    }

    public void initData(WeiBo weibo) {
        initImageLoader();
        mCanDownload = true;
        cancelTimer();
        setBackgroundDrawable(null);
        setImageBitmap(null);
        getAlbumsByAPI(weibo);
    }

    /**
     * Unlike the other two variants, this one keeps the current image and background, so the old
     * picture stays visible until the new album plays.
     */
    public void initData(String uid) {
        cancelTimer();
        mCanDownload = true;
        albumsAccount = new Account();
        albumsAccount.uid = uid;
        albumsAccount.setListener(albumListener);
        albumsAccount.getUserAlbums();
    }

    public void initData(Account account) {
        cancelTimer();
        mCanDownload = true;
        setBackgroundDrawable(null);
        setImageBitmap(null);
        albumsAccount = account;
        albumsAccount.setListener(albumListener);
        albumsAccount.getUserAlbums();
    }

    /**
     * Builds a new Account from the post's username, uid and fcid, so the album results land on
     * that new account.
     */
    private void getAlbumsByAPI(WeiBo weibo) {
        albumsAccount = new Account(weibo.username);
        albumsAccount.uid = weibo.uid;
        albumsAccount.setListener(albumListener);
        albumsAccount.mFcid = weibo.fcid;
        albumsAccount.getUserAlbums();
    }

    @SuppressLint("HandlerLeak")
    Handler hander = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case PLAY_PHOTO:
                    String url = getShowImageUrl(msg.arg1);

                    // The options are made once, from the view's shape at the first PLAY_PHOTO: 1
                    // when width is at least height, otherwise 0. Later size changes keep that
                    // first choice.
                    if (options == null) {
                        options = ImageUtil
                                .getNoDefaultPlayerImageAminOption(
                                        getWidth() >= getHeight() ? 1 : 0);
                    }
                    imageloader.displayImage(url, PlayImageView.this, options);
                    // prefetch the next album image
                    if (isCanDownload()) {
                        downloadPic(msg.arg1 + 1);
                    }
                    break;
                case ALBUM_FINISHED:
                    if (albumsAccount != null
                            && albumsAccount.albums != null) {
                        // The count gates startTimer, which schedules nothing for an empty album.
                        totalImageView = albumsAccount.albums.size();
                        downloadPic(0);
                        startTimer();
                    } else {
                        ULog.d(TAG, "albumsAccount albums null");
                    }
                    break;
            }

        }

    };

    /**
     * Returns null for an empty album. Otherwise the index wraps, so position 7 with five albums
     * gives index 2.
     */
    private String getShowImageUrl(int position) {
        String image = null;
        if (albumsAccount.albums.size() == 0) {
            image = null;
        } else {
            // on network type 0 only pick among the first three images
            if (NetWorkUtil.networkType == 0
                    && albumsAccount.albums.size() > 3) {
                // In this branch the passed position is ignored, so the images are picked in
                // random order.
                Random num = new Random();
                position = num.nextInt(3);
            } else {
                position = position % albumsAccount.albums.size();
            }
            image = albumsAccount.albums.get(position).image;
        }
        return image;
    }

    /**
     * Loads with no listener, which only warms the loader's cache. The wrap lets the prefetch
     * after the last image, for example position 5 of 5, fetch index 0.
     */
    private void downloadPic(int position) {
        if (albumsAccount.albums.size() != 0) {
            position = position % albumsAccount.albums.size();
            imageloader.loadImage(albumsAccount.albums.get(position).image,
                    null);
        }
    }

    protected static final int ALBUM_FINISHED = 1;

    /**
     * download images from APIs;
     */

    private SimpleRequestListener albumImageListener = new SimpleRequestListener() {

        @Override
        public void onRequestFinished(RequestObj rObj) {
            if (list != null)
                list.add(rObj.getCacheUrl());
        }
    };
    private SimpleRequestListener albumListener = new SimpleRequestListener() {
        @Override
        public void onRequestFinished(RequestObj rObj) {
            // Routes the finished album request through the handler with a value of 0, so the
            // album count and the timer start happen on the handler's thread.
            handleMessage(ALBUM_FINISHED, 0);
        }
    };

    private void getPlayPicByAPI(Account account) {
        if (account.albums.size() != 0) {
            List<UserAlbum> albums = account.albums;
            for (UserAlbum album : albums) {
                album.setListener(albumImageListener);
                album.getImageByAPI();
            }
        }
    }

    private void startTimer() {
        // The null check stops a second timer from being scheduled while one is running;
        // cancelTimer clears the field so a later call can restart.
        if (timer == null && totalImageView > 0) {
            timer = new Timer();
            // The delay is 0 and the period 5000 ms, so the first switch happens at once.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Any exception in a tick is caught here, so it does not escape the task and
                    // end the timer's thread.
                    try {
                        if (hander != null) {
                            if (albumsAccount.albums != null
                                    && albumsAccount.albums.size() != 0) {
                                // The index advances before posting, so starting from 0 the first
                                // image shown is index 1. With three albums the order runs 1, 2,
                                // 0, 1, and with a single album it stays at 0.
                                mReadFileIndex = mReadFileIndex < albumsAccount.albums
                                        .size() - 1 ? mReadFileIndex + 1
                                        : 0;
                                Message msg = hander.obtainMessage();
                                ULog.i(TAG, "readFile:" + mReadFileIndex);
                                msg.what = PLAY_PHOTO;
                                msg.arg1 = mReadFileIndex;
                                hander.sendMessage(msg);
                            } else {
                                // With no albums the index becomes -1, so the next tick that finds
                                // albums moves it to 0.
                                mReadFileIndex = -1;
                            }

                        }
                    } catch (Exception e) {
                    }

                }
            }, 0, 5000);
        }
    }

    /**
     * Returns null when list is null or position is past its end. Otherwise it decodes the file
     * cropped to the screen width in both dimensions.
     */
    private Bitmap getImageBitMap(List<String> list, int position) {
        String path = null;
        Bitmap bitmap = null;
        if (list != null && position < list.size()) {
            path = list.get(position);
            bitmap = ImageUtil.decodeFile(path,
                    UIUtil.getInstance().getmScreenWidth(),
                    UIUtil.getInstance().getmScreenWidth(), ImageUtil.ScalingLogic.CROP);
        }
        return bitmap;
    }

    public void cancelTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    private void handleMessage(int what, float percent) {
        Message msg = hander.obtainMessage();
        msg.what = what;
        // The float is truncated to fit the int arg1, so 42.7 becomes 42.
        msg.arg1 = (int) percent;
        ULog.d(TAG, "downprogress" + msg.arg1 + "=" + percent);
        hander.sendMessage(msg);
    }

}
