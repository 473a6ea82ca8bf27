/*
 * Plays back a recording passed in as a Song, audio or video, with a seek bar, time labels and
 * lyrics kept in step with playback, and lets the user set or grab a cover image or go on to
 * sharing. onCreate runs initView, initDateFromIntent, pauses the app-wide player, loads the
 * lyrics and starts a LocalMediaPlayer. The player reports back through mPlayerEngineListener,
 * which moves the seek bar, the time labels and the LyricController. A video waits for its
 * SurfaceView before playing. Any cover change sets hasModfine, and onPause then broadcasts the
 * song to the upload receiver.
 */
package cn.symetix.gallavia.record;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.PowerManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.symetix.gallavia.player.PlayerEngineListener;
import cn.symetix.gallavia.songstudio.UploadSongReceiver;
import cn.symetix.gallavia.ui.BaseFragmentActivity;
import cn.symetix.gallavia.ui.SendMessageActivity;
import cn.symetix.gallavia.utils.CameraUtil;
import cn.symetix.gonghui.R;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.garretra.kshare.KShareApplication;
import com.garretra.kshare.Session;
import com.garretra.kshare.http.KHttpRequest;
import com.garretra.kshare.http.OnKHttpRequestListener;
import com.garretra.kshare.lyric.LyricController;
import com.garretra.kshare.lyric.LyricManager;
import com.garretra.kshare.requestobjs.Song;
import com.garretra.kshare.requestobjs.WeiBo;
import com.garretra.kshare.thirdblog.SnsService;
import com.garretra.kshare.utils.CommonUtil;
import com.garretra.kshare.utils.ImageUtil;
import com.garretra.kshare.utils.KShareUtil;
import com.garretra.kshare.utils.Toaster;
import com.garretra.kshare.utils.UIUtil;
import com.garretra.kshare.utils.ULog;
import com.garretra.kshare.widget.KalaOKLyricView;
import com.garretra.kshare.widget.MMAlert;

import java.io.File;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;

public class EnjoyOwnWorksActivity extends BaseFragmentActivity implements View.OnClickListener,
        KalaOKLyricView.SeekToCallback {
    private static final String TAG = "EnjoyOwnWorksActivity";

    /**
     * Screen-bright wake lock, acquired in onResume and released in onPause; null means no lock is
     * held.
     */
    private PowerManager.WakeLock mWakeLock = null;

    /**
     * Shows the current playback position.
     */
    private TextView mTimerTextEscaped = null;
    /**
     * Despite its name, this is set to the player's total duration, not the remaining time.
     */
    private TextView mTimerTextLeft = null;
    private TextView mRecordSongName = null;

    private View mSaveBtn = null;
    private TextView mUploadBtn = null;
    private Button mcloseBtn = null;
    private Button mRerecordBtn = null;
    private ImageView mPlayBtn;

    private SeekBar mSeekbar = null;

    /**
     * The song read from the "song" intent extra; most methods here assume it is non-null.
     */
    private Song mSong = null;
    private LocalMediaPlayer mLocalMediaPlayer;
    /**
     * File handed out by CameraUtil.gotoSysCamera, then passed back to CameraUtil.onActivityResult
     * for request codes 100 and 101.
     */
    private File cameraFile;
    /**
     * Latest cover image file. It is set by a successful CoverTask or a camera or gallery result,
     * and read by the request-code-4 branch of onActivityResult.
     */
    private File scrolFile;

    private ImageView record_bg_face;
    private TextView record_bg_face_btn;

    private SeekBar.OnSeekBarChangeListener mOnSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only user drags seek. The setProgress calls in onTrackProgress arrive with fromUser
            // false, so they do not feed back into a seek. Progress is in milliseconds because the
            // max is the duration; dragging to 30000 seeks to 30 s.
            if (fromUser) {
                ULog.d(TAG, "onProgressChanged = " + progress);
                mLocalMediaPlayer.pause();
                mLocalMediaPlayer.seekToPosition(progress);
                mLocalMediaPlayer.play();
            }
        }
    };
    /**
     * Receives LocalMediaPlayer callbacks and keeps the play icon, seek bar, time labels and
     * lyrics in step with playback.
     */
    private PlayerEngineListener mPlayerEngineListener = new PlayerEngineListener() {

        @Override
        public void onVideoSizeChange(int width, int height) {
        }

        @Override
        public void onTrackStreamError() {
            Toaster.showLong(EnjoyOwnWorksActivity.this, "网络异常");
        }

        @Override
        public void onTrackStop() {
            // A stopped track shows the same image as a paused one.
            mPlayBtn.setImageResource(R.drawable.player_pause_v3);
        }

        @Override
        public boolean onTrackStart() {
            mPlayBtn.setImageResource(R.drawable.player_playing_v3);
            return true;
        }

        @Override
        public void onTrackProgress(final int millisecond) {
            // Both the seek bar progress and the label use milliseconds, matching the max set in
            // setSeekbarMax.
            mSeekbar.setProgress(millisecond);
            mTimerTextEscaped.setText(UIUtil.getInstance().toTime(millisecond));

            // The duration is read again on every tick, so the label stays correct once the player
            // knows the length.
            mTimerTextLeft.setText(UIUtil.getInstance().toTime(
                    mLocalMediaPlayer.getDuration()));

            // Moves the lyric highlight to the same playback time.
            LyricController.getInstance().updateByTime(millisecond);

            ULog.d(TAG, "seconds = " + millisecond);
        }

        @Override
        public void onTrackPlay() {
            // The duration may only become known once playback starts, so the seek bar max is set
            // again here.
            setSeekbarMax();
        }

        @Override
        public void onTrackPause() {
            mPlayBtn.setImageResource(R.drawable.player_pause_v3);
        }

        @Override
        public void onTrackChanged(WeiBo weibo) {
            ULog.d(TAG, "onTrackChanged");
            ULog.d(TAG, "getDuration = " + mLocalMediaPlayer.getDuration());
            setSeekbarMax();

            // Brings the icon into line with the real player state after a track change.
            if (mLocalMediaPlayer.isPlaying()) {
                mPlayBtn.setImageResource(R.drawable.player_playing_v3);
            } else {
                mPlayBtn.setImageResource(R.drawable.player_pause_v3);
            }
        }

        @Override
        public void onTrackBuffering(int percent) {
        }
    };

    /**
     * Packs the song as a Parcelable under "song"; initDateFromIntent reads it back with
     * getParcelableExtra under the same key.
     */
    public static void launch(Context context, Song song) {
        Intent intent = new Intent(context, EnjoyOwnWorksActivity.class);
        intent.putExtra("song", (Parcelable) song);
        context.startActivity(intent);
    }

    /**
     * The order matters. initView must run first because initDateFromIntent writes to
     * mRecordSongName, and initDateFromIntent must run before initLyricData and play, which read
     * mSong. The shared app player is paused so it does not play over this recording.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ULog.d(TAG, "RecordMusicActivity onCreate");
        setContentView(R.layout.activity_enjoy_own_work_v3);
        initView();
        initDateFromIntent();
        KShareApplication.getInstance().getPlayerEngineInterface()
                .pause();
        initLyricData();
        play();
    }

    private void play() {
        // A new player is built for each call and listens through mPlayerEngineListener.
        mLocalMediaPlayer = new LocalMediaPlayer();
        mLocalMediaPlayer.setListener(mPlayerEngineListener);
        mLocalMediaPlayer.setPath(mSong.fileURL);
        mSurfaceView = (SurfaceView) findViewById(R.id.record_video_play);
        // For a video, playback is left to surfaceCreated because frames need a surface. An audio
        // file hides the surface and starts at once.
        if (mSong.getMediaType() == WeiBo.MediaType.Video) {
            mSurfaceView.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
            mSurfaceView.getHolder().setKeepScreenOn(true);// 保持高亮
            mSurfaceView.getHolder().addCallback(new SurfaceListener());

            // A video shows its own frames, so the cover image and its button are hidden.
            record_bg_face.setVisibility(View.GONE);
            findViewById(R.id.record_bg_face_btn).setVisibility(View.GONE);
        } else {
            mSurfaceView.setVisibility(View.GONE);
            mLocalMediaPlayer.play();
        }
    }

    /**
     * Attaches the player to the surface and starts it when the surface exists, and detaches and
     * stops it when the surface goes away. A recreated surface attaches and starts playback again.
     */
    private class SurfaceListener implements SurfaceHolder.Callback {

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            ULog.i(TAG, "surfaceCreated()");
            try {
                mLocalMediaPlayer.setPlayerSurfaceHolder(mSurfaceView.getHolder());
                mLocalMediaPlayer.play();
            } catch (Exception e) {
            }
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            ULog.i(TAG, "surfaceDestroyed()");
            mLocalMediaPlayer.setPlayerSurfaceHolder(null);
            mLocalMediaPlayer.stop();
        }
    };

    private void initDateFromIntent() {
        // If the extra is missing, finish() is called, but the rest of this method still runs.
        mSong = (Song) getIntent().getParcelableExtra("song");
        if (mSong == null) {
            finish();
        }
        record_bg_face = (ImageView) findViewById(R.id.record_bg_face);
        initConvertImage();
        mRecordSongName.setText(mSong.name);
        ULog.d(TAG, "mSong.fileURL = " + mSong.fileURL);

        // An already uploaded song gets its save, upload and cover controls hidden, and no click
        // listeners are registered. For any other song, save, upload and the cover image respond
        // through onClick.
        if (Song.isUploaded(mSong.uid)) {
            findViewById(R.id.record_btn_save).setVisibility(View.INVISIBLE);
            findViewById(R.id.record_btn_upload).setVisibility(View.INVISIBLE);
            findViewById(R.id.record_bg_face_btn).setVisibility(View.INVISIBLE);
            record_bg_face_btn = (TextView) findViewById(R.id.record_bg_face_btn);
            record_bg_face_btn.setVisibility(View.GONE);
        } else {
            mSaveBtn = findViewById(R.id.record_btn_save);
            mSaveBtn.setOnClickListener(this);
            mUploadBtn = (TextView) findViewById(R.id.record_btn_upload);
            mUploadBtn.setOnClickListener(this);
            record_bg_face.setOnClickListener(this);
        }
    }

    /**
     * If the song already has a cover file on disk, it is loaded as the cover view's background
     * and the cover button is hidden once loading completes.
     */
    private void initConvertImage() {
        if (mSong.uploadCoverImg != null) {
            File file_cover = new File(mSong.uploadCoverImg);
            if (file_cover.exists()) {
                if (mSong.uploadCoverImg != null) {
                    ULog.d(TAG, "path: " + mSong.uploadCoverImg);
                    ImageLoader.getInstance().loadImage("file://" + mSong.uploadCoverImg,
                            new SimpleImageLoadingListener() {
                                @Override
                                public void onLoadingComplete(String imageUri, View view,
                                        Bitmap loadedImage) {
                                    findViewById(R.id.record_bg_face_btn).setVisibility(View.GONE);
                                    Drawable drawable = new BitmapDrawable(loadedImage);
                                    record_bg_face.setBackgroundDrawable(drawable);
                                }
                            });
                }
            }
        }
    }

    /**
     * Finds the views and sets the player area's height to the screen width, which makes it square
     * on a portrait screen.
     */
    private void initView() {
        View mMidPlayLayout = findViewById(R.id.record_player_layout);
        ViewGroup.LayoutParams params = mMidPlayLayout.getLayoutParams();
        params.height = UIUtil.getInstance().getmScreenWidth();
        mMidPlayLayout.setLayoutParams(params);

        mRecordSongName = (TextView) findViewById(R.id.head_title);
        mRecordSongName.setVisibility(View.VISIBLE);
        mTimerTextEscaped = (TextView) findViewById(R.id.record_time_escaped_text);
        mTimerTextLeft = (TextView) findViewById(R.id.record_time_left_text);

        findViewById(R.id.head_back).setOnClickListener(this);
        mSeekbar = (SeekBar) findViewById(R.id.record_progressbar);
        mSeekbar.setOnSeekBarChangeListener(mOnSeekBarChangeListener);

        mPlayBtn = (ImageView) findViewById(R.id.playmusic_imgbtn_pauseorplay);
        mPlayBtn.setOnClickListener(this);

        lyricView = (KalaOKLyricView) findViewById(R.id.recordmusic_lyricsview_lyric);
    }

    /**
     * The duration > 0 guard keeps the max from being set while the length is still unknown. Each
     * call also resets progress to 0.
     */
    private void setSeekbarMax() {
        if (mLocalMediaPlayer.getDuration() > 0) {
            mSeekbar.setMax(mLocalMediaPlayer.getDuration());
            mSeekbar.setProgress(0);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Tapping the cover image opens the gallery/camera picker; createUploadDialog does
            // nothing for a video.
            case R.id.record_bg_face:
                createUploadDialog();
                break;

            case R.id.record_btn_save:
                // For a video, save grabs the current frame as the cover and toasts on failure.
                // For audio, it opens the picker.
                if (mSong.getMediaType() == WeiBo.MediaType.Video) {
                    saveCover(true);
                } else {
                    createUploadDialog();
                }
                break;
            case R.id.playmusic_imgbtn_pauseorplay:
                // Toggles playback and updates the icon here at once, without waiting for the
                // listener callbacks.
                if (mLocalMediaPlayer != null) {
                    if (mLocalMediaPlayer.isPlaying()) {
                        mLocalMediaPlayer.pause();
                        mPlayBtn.setImageResource(R.drawable.player_pause_v3);
                    } else {
                        mLocalMediaPlayer.play();
                        mPlayBtn.setImageResource(R.drawable.player_playing_v3);
                    }

                }
                break;

            case R.id.record_btn_upload:
                goShare();
                break;
            case R.id.head_back:
                finish();
                break;
            
            default:
                break;
        }
    }

    /**
     * An anonymous account gets a login prompt. Any other account goes to SendMessageActivity with
     * the song.
     */
    private void goShare() {
        if (mSong != null) {
            if (Session.getCurrentAccount().isAnonymous()) {
                KShareUtil.tipLoginDialog(this);
            } else {
                SendMessageActivity.launch(this, mSong, true);
            }
        }
    }

    /**
     * Item 0 opens the system gallery and item 1 the camera. The camera file is kept in cameraFile
     * so onActivityResult can find the photo.
     */
    private void createUploadDialog() {
        if (mSong.getMediaType() != WeiBo.MediaType.Video) {
            MMAlert.showAlertListView(this,
                    getString(R.string.alert_upload_pic),
                    getResources().getStringArray(R.array.alert_upload_pic_item), null, true,
                    new MMAlert.OnAlertSelectId() {
                        @Override
                        public void onClick(int whichButton) {
                            switch (whichButton) {
                                case 0:
                                    CameraUtil.gotoSysPic(EnjoyOwnWorksActivity.this);
                                    break;
                                case 1:
                                    cameraFile = CameraUtil.gotoSysCamera(EnjoyOwnWorksActivity.this);
                                    break;

                                default:
                                    break;
                            }
                        }
                    });
        }
    }

    /**
     * Runs CoverTask off the UI thread; isToastCrop decides whether a failure is reported to the
     * user.
     */
    private void saveCover(boolean isToastCrop) {
        CoverTask mCoverTask = new CoverTask(isToastCrop);
        mCoverTask.execute();

    }

    /**
     * doInBackground grabs the current video frame and saves it as a JPEG. onPostExecute, back on
     * the UI thread, makes the saved file the song's cover.
     */
    class CoverTask extends AsyncTask<Void, Integer, Integer> {

        /**
         * Set only when the bitmap was saved; onPostExecute reads null as failure.
         */
        private File scrolFile;
        private boolean isToastCrop = false;

        CoverTask(boolean isToastCrop) {
            this.isToastCrop = isToastCrop;
        }

        @Override
        protected Integer doInBackground(Void... params) {

            // The name is the current time in milliseconds plus "crop.jpg", for example
            // "12345crop.jpg" under the root path.
            File scrolFile = new File(CommonUtil.getKshareRootPath(),
                    System.currentTimeMillis() + "crop.jpg");
            if (scrolFile.exists()) {
                scrolFile.delete();
            }
            Bitmap bitmap = mLocalMediaPlayer.getVideoFrame();
            if (ImageUtil.saveBitmap(bitmap, scrolFile.getPath())) {
                this.scrolFile = scrolFile;
            }
            // The return value is not used; the result travels through the scrolFile field.
            return null;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // A failed grab toasts only when the task was started with isToastCrop true.
            if (scrolFile == null) {
                if (isToastCrop) {
                    Toaster.showLong(EnjoyOwnWorksActivity.this, "截图失败!");
                }
            } else {
                // Publishes the saved file to the activity field, where the request-code-4 branch
                // of onActivityResult reads it.
                EnjoyOwnWorksActivity.this.scrolFile = scrolFile;
                if (mSurfaceView != null) {
                    // Recording the path and setting hasModfine makes onPause broadcast the
                    // updated song. The surface then plays the crop animation, and the seek bar is
                    // passed to the layout's setCoverPosition.
                    mSong.uploadCoverImg = scrolFile.getPath();
                    hasModfine = true;
                    mSurfaceView.startAnimation(AnimationUtils.loadAnimation(
                            EnjoyOwnWorksActivity.this, R.anim.crop_cir_anim));

                    MyLinearLayout viewGroup = (MyLinearLayout) findViewById(R.id.record_progressbar_linearlayout);
                    viewGroup.setCoverPosition(mSeekbar);
                }
            }
        }
    }

    /**
     * Every result goes to SnsService first, then to the branches below by request code.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        SnsService.onActivityResult(requestCode, resultCode, data, this);
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 4:
                // Shows the current cover file only when the result is OK and the file exists with
                // content; a zero-length file is skipped.
                if (scrolFile != null && scrolFile.length() > 0 && resultCode == RESULT_OK) {
                    ImageLoader.getInstance().loadImage("file://" + scrolFile.getPath(),
                            new ImageLoadingListener() {

                                @Override
                                public void onLoadingStarted(String imageUri, View view) {
                                }

                                @Override
                                public void onLoadingFailed(String imageUri, View view,
                                        FailReason failReason) {
                                }

                                @Override
                                public void onLoadingComplete(String imageUri, View view,
                                        Bitmap loadedImage) {
                                    findViewById(R.id.record_bg_face_btn).setVisibility(View.GONE);
                                    record_bg_face.setBackgroundDrawable(new BitmapDrawable(
                                            loadedImage));
                                }

                                @Override
                                public void onLoadingCancelled(String imageUri, View view) {
                                }
                            });
                }
                break;
            case 100:
            // Gallery and camera results go through CameraUtil together with cameraFile. A
            // non-null file becomes the new cover path and marks the song as modified.
            case 101: {
                File result = CameraUtil.onActivityResult(requestCode, resultCode, data, cameraFile,
                        this);
                if (result != null) {
                    scrolFile = result;
                    mSong.uploadCoverImg = scrolFile.getPath();
                    hasModfine = true;
                }
            }
                break;

            default:
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The null check keeps a second lock from being acquired while one is held. onPause
        // releases it, so the screen is kept bright only while this screen is in the foreground.
        if (mWakeLock == null) {
            PowerManager mPowerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            mWakeLock = mPowerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "RecordMusic");
            mWakeLock.acquire();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (mWakeLock != null) {
            mWakeLock.release();
            mWakeLock = null;
        }

        // Once set, hasModfine stays true for the activity's life, so every later pause sends the
        // broadcast again. The song goes as a Serializable under "song".
        if (hasModfine) {
            Intent intent = new Intent(UploadSongReceiver.ACTION_UPLOAD_SONG);
            intent.putExtra("song", (Serializable) mSong);
            sendBroadcast(intent);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        ULog.d(TAG, "RecordMusicActivity onStop");
    }

    /**
     * Stops and drops the player and unregisters lyricView from the LyricController singleton, so
     * the controller no longer holds this screen's view.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        ULog.d(TAG, "RecordMusicActivity onDestroy");
        if (mLocalMediaPlayer != null) {
            mLocalMediaPlayer.stop();
            mLocalMediaPlayer = null;
        }
        LyricController.getInstance().removeRender(lyricView);
    }

    /**
     * Seek requests from the lyric view do nothing; seeking happens only through the seek bar.
     */
    @Override
    public void seekTo(int msec) {
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // On HOME the activity is finished before the key goes on to the default handling.
        if (keyCode == KeyEvent.KEYCODE_HOME) {
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Registered with LyricController in bindLyricRender and removed in onDestroy.
     */
    private KalaOKLyricView lyricView;
    private SurfaceView mSurfaceView;
    /**
     * Set when a new cover is chosen or grabbed; it decides whether onPause broadcasts the song.
     */
    private boolean hasModfine = false;
    /**
     * Downloaded lyric text. When it is present, initLyricData uses it rather than downloading it
     * again.
     */
    private String lyricContent = null;

    /**
     * Uses lyricContent if present; otherwise downloads from the song's lyric_path, and
     * mLyricListener handles the reply.
     */
    private void initLyricData() {
        if (!TextUtils.isEmpty(lyricContent)) {
            LyricManager.getInstance().setCurrentLyric(lyricContent);
            bindLyricRender();
        } else {
            getLyricByApi(mSong.lyric_path);
        }
    }

    private void getLyricByApi(String lyricURL) {
        // A null or empty URL skips the download and leaves the lyric view as it is.
        if (!"".equals(lyricURL) && lyricURL != null) {
            // Downloads the URL to the lyric path and reports the outcome to mLyricListener.
            KShareUtil.runAsyncTask(lyricURL, mLyricListener, CommonUtil.getSongLyricPath());
        } else {
            ULog.d(TAG, "歌词url为空");
        }
    }

    /**
     * Loads the current lyric into the controller, registers the view as a renderer, redraws, and
     * moves the highlight back to time 0.
     */
    private void bindLyricRender() {
        if (lyricView != null) {
            LyricController.getInstance().onLyricChangge(
                    LyricManager.getInstance().getCurrentLyric());
            LyricController.getInstance().addRender(lyricView);
            lyricView.postInvalidate();
            LyricController.getInstance().updateByTime(0);
        }
    }

    /**
     * Counts failed lyric downloads; see requestFailed for the retry limit.
     */
    protected int error_num = 0;
    private OnKHttpRequestListener mLyricListener = new OnKHttpRequestListener() {
        @Override
        public void requestFinished(KHttpRequest httpRequest) {
            byte[] responseData = httpRequest.getResponseData();
            try {
                // The response bytes are decoded as UTF-8 and kept in lyricContent.
                lyricContent = new String(responseData, 0, responseData.length, "UTF-8");
                ULog.i(TAG, lyricContent);
                // If the text cannot be set as the current lyric, the view shows an error instead
                // of lyrics.
                boolean isSuccess = LyricManager.getInstance().setCurrentLyric(lyricContent);
                if (isSuccess) {
                    EnjoyOwnWorksActivity.this.bindLyricRender();
                } else {
                    setError("");
                }
            } catch (UnsupportedEncodingException e) {
            }
        }

        @Override
        public void requestFailed(KHttpRequest httpRequest) {
            error_num++;

            // Failures 1 and 2 retry through initLyricData. The third shows the error, so at most
            // three requests are made.
            if (error_num < 3) {
                initLyricData();
            } else {
                setError("");
            }
        }

    };

    /**
     * Passes the message to the lyric view and redraws it; nothing happens if lyricView is null.
     */
    private void setError(String sr) {
        if (lyricView != null) {
            ULog.d(TAG, sr);
            lyricView.setError(sr);
            lyricView.postInvalidate();
        }
    }
}
