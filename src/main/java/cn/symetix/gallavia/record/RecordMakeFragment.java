/*
 * Shows the playback screen for a finished recording. It previews the mix from a SongStudio with a
 * seekbar, elapsed and total time, synced lyrics, a tuning/delay popup, a cover-image picker, and
 * save and share actions. onCreateView builds the views, takes the songs from the studio, starts
 * the preview and starts a 50 ms polling Runnable that feeds position into the seekbar, the timers
 * and the lyrics through a local listener object. Saving goes through renameRecordFile, which
 * either re-renders in the studio or calls afterSave directly. afterSave writes the final file,
 * fills in the song's fields, broadcasts it and hands over to goShare. The isSaved flag and the
 * synchronized afterSave keep those steps to a single run, while the lifecycle methods hold a
 * screen wake lock from resume to pause and stop the studio on destroy.
 */
package cn.symetix.gallavia.record;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.symetix.gallavia.player.PlayerEngineListener;
import cn.symetix.gallavia.share.OnekeyShare;
import cn.symetix.gallavia.share.Platform;
import cn.symetix.gallavia.ui.SendMessageActivity;
import cn.symetix.gallavia.utils.CameraUtil;
import cn.symetix.gallavia.utils.SharedPreferencesUtil;
import cn.symetix.gonghui.R;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.garretra.kshare.KShareApplication;
import com.garretra.kshare.dialog.ProgressLoadingDialog;
import com.garretra.kshare.lyric.LyricController;
import com.garretra.kshare.lyric.LyricManager;
import com.garretra.kshare.requestobjs.Song;
import com.garretra.kshare.requestobjs.WeiBo;
import com.garretra.kshare.utils.CommonUtil;
import com.garretra.kshare.utils.ImageUtil;
import com.garretra.kshare.utils.KShareUtil;
import com.garretra.kshare.utils.Toaster;
import com.garretra.kshare.utils.UIUtil;
import com.garretra.kshare.utils.ULog;
import com.garretra.kshare.widget.KalaOKLyricView;
import com.garretra.kshare.widget.MMAlert;
import com.garretra.kshare.widget.TongingPopupWindow;
import com.garretra.songstudio.AudioConvert;
import com.garretra.songstudio.BaseSongStudio;
import com.garretra.songstudio.SongStudio;

import java.io.File;
import java.io.Serializable;

/**
 * Lint flags fragments that have non-default constructors. The studio arrives only through the
 * second constructor, so a fragment the framework recreates through the no-argument one has a null
 * studio, and initDateFromIntent then finishes the activity.
 */
@SuppressLint("ValidFragment")
public class RecordMakeFragment extends Fragment implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {
    /**
     * Log tag shared by every ULog call in this class.
     */
    private static final String TAG = "RecordMakeActivity";
    /**
     * Polling interval in milliseconds for mUpdateTimeTask, used both for the first post and for
     * each repost, so about twenty updates per second.
     */
    private static final long DELAY_TIME = 50L;
    /**
     * Engine used for preview, seeking and saving; onDestroy stops it and sets it to null, which
     * is why the polling task and the play button check it for null.
     */
    private SongStudio mSongStudio;

    private KalaOKLyricView mLyricView;
    private TextView mTimerTextEscaped = null;
    private TextView mTimerTextLeft = null;
    private TextView mRecordSongName = null;
    private TextView mSaveBtn = null;
    private TextView mUploadBtn = null;
    private Button mEffectBtn = null;
    private Button mRerecordBtn = null;
    private ImageView mPlayBtn;
    private SeekBar mSeekbar = null;
    private ProgressLoadingDialog dialog;
    private PowerManager.WakeLock mWakeLock;
    private Handler mHandler;
    /**
     * Set only inside afterSave; once true, any later save or share press goes straight to goShare
     * without writing the file again.
     */
    private boolean isSaved;
    /**
     * Source song; only its name and fileURL are read here.
     */
    private Song mSong = null;
    /**
     * The recorded mix that is optimized, renamed, filled in, broadcast and shared.
     */
    private Song mixedSong;
    private ImageView record_bg_face;
    public RecordMakeFragment() {
        super();
    }

    public RecordMakeFragment(SongStudio studio) {
        super();
        mSongStudio = studio;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ULog.d(TAG, "RecordMusicActivity onCreate");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated without a parent, so the fragment returns this view itself as its content.
        ViewGroup container111 = (ViewGroup) inflater.inflate(R.layout.activity_record_make_v3, null);

        initView(container111);

        // Must run after initView because it writes into the title view and the seekbar that
        // initView looks up.
        initDateFromIntent();

        // Pauses the app-wide player engine so its playback does not overlap this preview.
        KShareApplication.getInstance().getPlayerEngineInterface().pause();

        // The popup shares the studio and the lyric view; its initdelayTime and isTongingRecord
        // values later decide whether saving needs a re-render.
        tongingPopupWindow = new TongingPopupWindow(this, mSongStudio, mLyricView);
        tongingPopupWindow.setDelayMode();

        return container111;
    }

    private void initDateFromIntent() {

        if(mSongStudio == null) {
            getActivity().finish();
            return;
        }

        mixedSong = mSongStudio.mixedSong;
        mSong = mSongStudio.song;

        mRecordSongName.setText(mSong.name);
        ULog.d(TAG, "mSong.fileURL = " + mSong.fileURL);

        // Starts the studio preview before the polling task begins reading its pointers.
        mSongStudio.preview();

        // Called directly rather than through any engine, only to set the seekbar maximum from the
        // song length before the first poll.
        mPlayerEngineListener.onTrackChanged(null);

        mHandler = new Handler();
        // Removes any pending copy so only one polling loop runs.
        mHandler.removeCallbacks(mUpdateTimeTask);
        mHandler.postDelayed(mUpdateTimeTask, DELAY_TIME);
        bindLyricRender();
        // The loader is initialised once per process; onActivityResult relies on it to decode the
        // chosen cover image.
        if (!ImageLoader.getInstance().isInited()) {
            ImageLoaderConfiguration config = ImageUtil.getScreenDipConfig();
            ImageLoader.getInstance().init(config);
        }
    }

    private void initView(ViewGroup container) {
        View mMidPlayLayout = container.findViewById(R.id.record_player_layout);
        ViewGroup.LayoutParams params = mMidPlayLayout.getLayoutParams();
        // Makes the player area square by setting its height to the screen width.
        params.height = UIUtil.getInstance().getmScreenWidth();
        mMidPlayLayout.setLayoutParams(params);
        container.findViewById(R.id.record_video_play).setVisibility(View.GONE);

        mRecordSongName = (TextView) container.findViewById(R.id.head_title);
        mRecordSongName.setVisibility(View.VISIBLE);

        mTimerTextEscaped = (TextView) container.findViewById(R.id.record_time_escaped_text);
        mTimerTextLeft = (TextView) container.findViewById(R.id.record_time_left_text);


        mSaveBtn = (TextView) container.findViewById(R.id.record_btn_save);
        mSaveBtn.setOnClickListener(this);

        mUploadBtn = (TextView) container.findViewById(R.id.record_btn_upload);
        mUploadBtn.setOnClickListener(this);

        mRerecordBtn = (Button) container.findViewById(R.id.head_back);
        mRerecordBtn.setText(R.string.btn_rerecord_text);
        mRerecordBtn.setTextColor(getActivity().getResources().getColor(R.color.dialog_title_separator));
        mRerecordBtn.setOnClickListener(this);

        mEffectBtn = (Button) container.findViewById(R.id.head_right);
        mEffectBtn.setVisibility(View.VISIBLE);
        mEffectBtn.setText(R.string.tonging);
        mEffectBtn.setOnClickListener(this);

        mLyricView = (KalaOKLyricView) container.findViewById(R.id.recordmusic_lyricsview_lyric);

        /* progress observer */
        mSeekbar = (SeekBar) container.findViewById(R.id.record_progressbar);
        mSeekbar.setOnSeekBarChangeListener(mOnSeekBarChangeListener);

        mPlayBtn = (ImageView) container.findViewById(R.id.playmusic_imgbtn_pauseorplay);
        mPlayBtn.setOnClickListener(this);

        record_bg_face = (ImageView) container.findViewById(R.id.record_bg_face);
        record_bg_face.setOnClickListener(this);

        container.findViewById(R.id.record_screenshot).setVisibility(View.GONE);

        // Created up front but shown only while the studio re-renders; the polling task replaces
        // its title with the percentage.
        dialog = new ProgressLoadingDialog(getActivity(), "正在保存...");

    }

    /**
     * The seekbar works in the studio's byte-position units, the same units as the pointers the
     * polling task writes. If the length is 0 or less, the maximum keeps its layout value.
     */
    private void setSeekbarMax() {
		/* set seekBar max */
        if (mSongStudio.getSongRosLength() > 0) {
            mSeekbar.setMax((int) mSongStudio.getSongRosLength());
            mSeekbar.setProgress(0);
        }
    }


    private TongingPopupWindow tongingPopupWindow;

    /**
     * Each tick reads one of two pointers. While the studio is Saving, it reads the record pointer
     * and shows a percentage; otherwise it reads the song pointer. It then converts the byte
     * position to milliseconds for the timer and the lyrics, and reposts itself until onDestroy
     * removes it.
     */
    private Runnable mUpdateTimeTask = new Runnable() {
        @Override
        public void run() {
            if (mPlayerEngineListener != null) {
                long postion = 0;
                long length = 0;
                if (mSongStudio != null) {
                    if(mSongStudio.status == BaseSongStudio.SongStudioStatus.Saving) {
                        postion = mSongStudio.getRecordRosPointer();
                        length = mSongStudio.getRecordRosLength();
                        // A zero length is replaced by 1000 so the percentage below never divides
                        // by zero.
                        length = length == 0 ? 1000: length;
                        // Example: pointer 1500 with length 3000 gives 1500*100/3000 = 50%.
                        // Reaching 100 calls afterSave, and the isSaved guard makes any repeat
                        // call return at once.
                        int progress = (int) (postion * 100 / length);
                        dialog.setTitle("保存进度：" +progress + "%");
                        if(progress >= 100) {
                            afterSave();
                        }
                    } else {
                        postion = mSongStudio.getSongRosPointer();
                        length = mSongStudio.getSongRosLength();
                    }
                    // During saving the bar follows the record pointer instead of the song
                    // pointer.
                    mSeekbar.setProgress((int)postion);
                    mPlayerEngineListener.onTrackProgress((int) mSongStudio.getMillsByByte(postion));
                }
                mHandler.postDelayed(this, DELAY_TIME);
            }
        }
    };

    /**
     * Only drags by the user seek the studio; the polling task's setProgress calls arrive with
     * fromUser false, so they do not feed back into a seek.
     */
    private SeekBar.OnSeekBarChangeListener mOnSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        private long preTime = 0;

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser && mSongStudio != null) {

                // Progress is in the same byte units as the seekbar maximum set from
                // getSongRosLength.
                mSongStudio.seekToPosition(progress);
            }
        }
    };

    /**
     * Loads the current lyric into the shared controller and rewinds it to time 0; the view draws
     * it once onResume adds mLyricView as a render.
     */
    private void bindLyricRender() {
        LyricController.getInstance().onLyricChangge(LyricManager.getInstance().getCurrentLyric());
        LyricController.getInstance().updateByTime(0);
    }

    /**
     * Not handed to any engine here. The fragment itself calls onTrackChanged once during setup
     * and onTrackProgress on every poll.
     */
    private PlayerEngineListener mPlayerEngineListener = new PlayerEngineListener() {
        @Override
        public void onTrackBuffering(int percent) {
        }

        @Override
        public void onTrackPlay() {
        }

        @Override
        public void onTrackPause() {
            mPlayBtn.setImageResource(R.drawable.player_pause_v3);
        }

        @Override
        public void onTrackStop() {
            mPlayBtn.setImageResource(R.drawable.player_pause_v3);
        }

        @Override
        public void onTrackStreamError() {
            Toaster.showLong(getActivity(),"流错误");
        }

        @Override
        public void onTrackProgress(int millisecond) {
            LyricController.getInstance().updateByTime(millisecond);
            mTimerTextEscaped.setText(UIUtil.getInstance().toTime(millisecond));
            // Holds the whole song length converted from bytes to milliseconds, not the remaining
            // time. The right-hand label therefore shows the total duration, and the icon switch
            // below fires only when that whole length is under one second.
            long leftTime = mSongStudio.getMillsByByte(mSongStudio.getSongRosLength());
            mTimerTextLeft.setText(UIUtil.getInstance().toTime(leftTime));
            if(leftTime < 1000) {
                mPlayBtn.setImageResource(R.drawable.player_pause_v3);
            }

        }


        @Override
        public void onTrackChanged(WeiBo weibo) {
            ULog.d(TAG, "onTrackChanged");
            ULog.d(TAG, "getDuration = " + mSongStudio.getDuration());
            setSeekbarMax();
        }

        @Override
        public void onVideoSizeChange(int mVideoWidth, int mVideoHeight) {
        }

        @Override
        public boolean onTrackStart() {
            mPlayBtn.setImageResource(R.drawable.player_playing_v3);
            return true;
        }

    };

    /**
     * Empty means save without sharing; a non-empty name, set from the share picker, makes goShare
     * open the message screen for that platform.
     */
    private String shareTypeName;
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.record_bg_face:
                createUploadDialog();
                break;
            case R.id.record_btn_save:
                // Cleared so a plain save does not open the share screen for a platform picked
                // earlier.
                shareTypeName="";
                renameRecordFile();
                break;
            case R.id.playmusic_imgbtn_pauseorplay:
                if (mSongStudio != null) {
                    // The icon and the preview state are switched together, based on the studio's
                    // own isPlaying.
                    if (mSongStudio.isPlaying()) {
                        mPlayBtn.setImageResource(R.drawable.player_pause_v3);
                        mSongStudio.previewPause();
                    } else {
                        mPlayBtn.setImageResource(R.drawable.player_playing_v3);
                        mSongStudio.previewPlay();
                    }
                }
                break;
            case R.id.record_btn_upload:
                oneKeyShare();
                break;
            case R.id.head_back:
                reRecord();
                break;
            case R.id.head_right:
                if(this.tongingPopupWindow != null) {
                    this.tongingPopupWindow.showOrDismissAudioProcess();
                }
                break;

            default:
                break;
        }
    }

    /**
     * 分享到微博
     */
    private void oneKeyShare() {
        // The share sheet opens only when processAnonymous returns false. Picking a platform
        // stores its name and runs the same save path as the save button, so the share screen
        // opens from goShare once saving is done.
        if(!KShareUtil.processAnonymous(getActivity())) {
            final OnekeyShare onekey = new OnekeyShare(mixedSong, getActivity(), null, false);
            onekey.setShowTitle(false);
            onekey.setShareTypeOnClickListener(new OnekeyShare.ShareTypeOnClickListener() {

                @Override
                public void onClick(Platform plat, String shareTypeImageViewName) {
                    shareTypeName = shareTypeImageViewName;
                    renameRecordFile();
                }
            });
            onekey.show();

        }
    }

    // 重新录制
    private void reRecord() {
        // Only whichButton 102 acts. It clears the studio's finish listener so no save callback
        // from this screen reaches afterSave, then pushes a recording fragment that reuses the
        // same studio.
        MMAlert.showMyAlertDialog(getActivity(), getActivity().getString(R.string.alert), getString(R.string.rerecord_alert_info), R.string.ok, R.string.cancel, new MMAlert.OnAlertSelectId() {

            @Override
            public void onClick(int whichButton) {
                switch (whichButton) {
                    case 102:
                        mSongStudio.setOnFinishListener(null);
                        RecordMusicFragment fra = new RecordMusicFragment(mSongStudio, true);
                        KShareUtil.push(RecordMakeFragment.this.getActivity(), fra, R.id.hot_frag);
                        break;
                }
            }
        });

    }
    /**
     * cameraFile is the photo target from gotoSysCamera and is passed back to
     * CameraUtil.onActivityResult; scrolFile is the resulting image, which is shown as the cover
     * and stored as uploadCoverImg.
     */
    private File cameraFile,scrolFile;
    private void createUploadDialog() {
        MMAlert.showAlertListView(getActivity(), getString(R.string.alert_upload_pic), getResources()
                .getStringArray(R.array.alert_upload_pic_item), null, true, new MMAlert.OnAlertSelectId() {

            @Override
            public void onClick(int whichButton) {
                switch (whichButton) {
                    case 0:// 系统图片
                        CameraUtil.gotoSysPic(RecordMakeFragment.this);
                        break;
                    case 1:// 系统相机
                        cameraFile = CameraUtil.gotoSysCamera(RecordMakeFragment.this);
                        break;

                }
            }
        });
    }


    /**
     * Request code 4 shows scrolFile in the cover view, but only when the result is OK and the
     * file is non-empty. Any other code goes to CameraUtil, and a non-null file it returns
     * replaces scrolFile; otherwise an earlier choice is kept.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 4:
                if (scrolFile != null && scrolFile.length() > 0
                        && resultCode == Activity.RESULT_OK) {
                    ImageLoader.getInstance().loadImage("file://" + scrolFile.getPath(), new SimpleImageLoadingListener() {
                        @Override
                        public void onLoadingComplete(String arg, View arg1, Bitmap arg2) {
                            // Hides the placeholder button once a real cover image has loaded.
                            getActivity().findViewById(R.id.record_bg_face_btn).setVisibility(View.GONE);
                            record_bg_face.setImageBitmap(arg2);
                        }
                    });
                }
                break;

            default:
                File file = CameraUtil.onActivityResult(requestCode, resultCode, data, cameraFile,this);
                if (file != null) {
                    scrolFile = file;
                }
                break;
        }
    }
    /**
     * Does nothing while mixedSong is null. Otherwise it opens the message screen only for a
     * non-empty shareTypeName, and finishes the activity either way.
     */
    private void goShare() {
        if (mixedSong != null) {
            if(!TextUtils.isEmpty(shareTypeName)){
                SendMessageActivity.launch(getActivity(), mixedSong, false, false, shareTypeName);
            }
            getActivity().finish();

        }
    }


    // 保存文件
    private void renameRecordFile() {
        // Stores the current tuning settings on every press, even when the recording is already
        // saved.
        tongingPopupWindow.saveLastSaveToningSetting();

        if(isSaved) {
            Toaster.showLong(getActivity(), "录音已经被保存");
            goShare();
        } else if (mixedSong != null) {
            // Re-renders only when tuning is on or the delay has moved from its start value. For
            // example, a totalDelayTime of 120 with an initdelayTime of 120 gives 0, so the
            // existing file goes straight to afterSave.
            if(tongingPopupWindow.isTongingRecord  || mSongStudio.totalDelayTime - tongingPopupWindow.initdelayTime != 0) {
                dialog.show();
                // The finish callback and the polling task can both reach afterSave during one
                // save; synchronized together with isSaved lets only the first call proceed.
                mSongStudio.setOnFinishListener(new BaseSongStudio.OnFinishListener() {
                    @Override
                    public void onFinished(BaseSongStudio st) {
                        if(st.status == BaseSongStudio.SongStudioStatus.Saving) {
                            afterSave();
                        }
                    }
                });
                // Puts the studio into its Saving state, which the polling task reads to report
                // progress.
                mSongStudio.save();
            } else {
                afterSave();
            }

        }
    }

    synchronized private void afterSave() {
        if(isSaved){
            return;
        } else{
            isSaved = true;
        }
        // Target path is the record directory plus the mix's uuid with an .mp4 extension.
        String saveFileName = CommonUtil.getRecordSongDir() + mixedSong.uuid + ".mp4";
        int ret = AudioConvert.mp4Optimize(mixedSong.recordFileURL, saveFileName);
        ULog.d(TAG, "recordFileUrl: " + mixedSong.recordFileURL);
        ULog.d(TAG, "mp4Optimize: " + "ret: " + ret);
        // A non-zero return is treated as a failed optimize, and the raw recording is moved to the
        // target path instead. If no raw file exists, fileURL still points at the target path.
        if (ret != 0) {
            File file = new File(mixedSong.recordFileURL);
            if (file.isFile()) {
                ULog.d(TAG, "has file mixedSong: " + mixedSong.recordFileURL);
                file.renameTo(new File(saveFileName));
            } else {
                ULog.d(TAG, "no file mixedSong: " + mixedSong.recordFileURL);
            }
        }

        mixedSong.uid = mixedSong.uuid;
        mixedSong.fileURL = saveFileName;
        mixedSong.initStatus();
        mixedSong.delayTime = tongingPopupWindow.delayTime;
        if (scrolFile != null) {
            mixedSong.uploadCoverImg = scrolFile.getPath();
        }

        // Epoch time in whole seconds.
        mixedSong.makeTime = (long)(System.currentTimeMillis() / 1000);
        // Length in seconds; for example, 180000 ms of song gives 180.
        mixedSong.singtime = mSongStudio.getMillsByByte(mSongStudio.getSongRosLength()) / 1000;
        Intent i = new Intent("com.gallavia.action.uploadsong");
        // The filled-in song travels as a Serializable extra on a broadcast with this action.
        i.putExtra("song", (Serializable) mixedSong);
        getActivity().sendBroadcast(i);
        // Cancelled even when no re-render took place and the dialog was never shown.
        dialog.cancel();
        goShare();
        ULog.d(TAG, "Saving onFinishListener");
    }

    @Override
    public void onResume() {
        super.onResume();

        // Added here and removed in onStop, so the lyric view is drawn only while the fragment is
        // visible.
        LyricController.getInstance().addRender(mLyricView);
        // A bright-screen lock is taken only when none is held. onPause releases it and sets it to
        // null, so each resume takes a new one.
        if (mWakeLock == null) {
            PowerManager pm = (PowerManager) getActivity().getSystemService(Context.POWER_SERVICE);
            mWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "RecordMusic");
            mWakeLock.acquire();
        }

        // Runs on the first tuning visit only, and needs the handler, which is null when the
        // studio was missing. After one second it opens the popup with a hint, and the flag is
        // cleared at once so the hint appears only once.
        if (SharedPreferencesUtil.isFirstTongingTime(getActivity())
                && mHandler != null){
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    tongingPopupWindow.showOrDismissAudioProcess();
                    tongingPopupWindow.setFirstTongingTimeTip("如果伴奏和人声没有对准，可以左右拖拽移动人声");
                }
            }, 1000);
            SharedPreferencesUtil.setNoFirstTongingTime(false, getActivity());
        }

        long serviceDelayTime = SharedPreferencesUtil.getServiceDeltaTime(getActivity());
        // The shift hint appears only when the stored delay equals the popup's start delay.
        // Positive values get one wording and zero or negative values the other, with the signed
        // number shown; for example, -30 shows "-30ms".
        if(serviceDelayTime == tongingPopupWindow.initdelayTime) {
            if(serviceDelayTime > 0) {
                tongingPopupWindow.setFirstTongingTimeTip("根据智能匹配，人声前移" + serviceDelayTime + "ms");
            } else {
                tongingPopupWindow.setFirstTongingTimeTip("根据智能匹配，人声后移" + serviceDelayTime + "ms");
            }
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        // Releases the lock and clears it so the next onResume takes a new one.
        if (mWakeLock != null) {
            mWakeLock.release();
            mWakeLock = null;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        ULog.d(TAG, "RecordMusicActivity onStop");
        LyricController.getInstance().removeRender(mLyricView);

        // Closes the tuning popup so it is not left open while the fragment is stopped.
        if(tongingPopupWindow != null)
            tongingPopupWindow.dismissAudioProcess();
    }

    @Override
    public void onDestroy() {
        // Stops the studio and cancels polling; with mHandler null afterwards, nothing can be
        // reposted.
        super.onDestroy();
        ULog.d(TAG, "RecordMusicActivity onDestroy");
		/* releaseAudioSource */
        if (mSongStudio != null) {
            mSongStudio.stop();
            mSongStudio = null;
        }

        if (mHandler != null) {
            mHandler.removeCallbacks(mUpdateTimeTask);
        }
        mHandler = null;
        tongingPopupWindow = null;
    }

    /**
     * These interface callbacks stay empty because the seekbar is given mOnSeekBarChangeListener
     * instead of this fragment.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

}
