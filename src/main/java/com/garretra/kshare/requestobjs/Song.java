/*
 * Models a song that can be downloaded from or uploaded to the server, shared to social services,
 * and stored either as JSON or as an Android Parcel. download() and upload() set mAction and
 * mSongStatus, push the song into the Channel download or upload list, and start the request. The
 * request hooks beforeRequest, duringRequest and afterRequest then use mAction to pick the
 * download or upload branch, record progress in the shared Session keyed by uid, and set the final
 * status. Static queries such as isDownloaded(uid) read the status of the first song in the
 * Channel list for a uid. writeToParcel and CREATOR must keep the same field order, and toJson and
 * fromJson must use the same keys.
 */
package com.garretra.kshare.requestobjs;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import cn.symetix.gallavia.songstudio.UploadSongReceiver;
import cn.symetix.gonghui.R;

import com.garretra.kshare.API.APIKey;
import com.garretra.kshare.KShareApplication;
import com.garretra.kshare.Session;
import com.garretra.kshare.cache.FSCache;
import com.garretra.kshare.cache.KCache;
import com.garretra.kshare.http.ContextError;
import com.garretra.kshare.http.SongUploadTask;
import com.garretra.kshare.thirdblog.SnsService;
import com.garretra.kshare.utils.CommonUtil;
import com.garretra.kshare.utils.KShareUtil;
import com.garretra.kshare.utils.Toaster;
import com.garretra.kshare.utils.ULog;

import java.io.File;
import java.io.Serializable;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * This class representative the Song Object in KShare
 * 
 */
public class Song extends RequestObj implements Serializable,
        RequestObj.RequestCoding, Cloneable, Parcelable {
    private static final long serialVersionUID = 0L;
    public final static String TAG = "Song";
    /**
     * Sentinel uid: match() treats a song whose uid equals this value as matching any other song.
     */
    public final static String LOCAL_BZID = "-1";
    /**
     * Separator between a local id and a UUID in ids built by makeLocalSongUID and split by
     * getLocalSongUID.
     */
    public final static String LOCAL_UUID_MID = "-*-";
    /**
     * Default recording file path under the app root; it is not written to JSON or to a Parcel.
     */
    public String recordFileURL = CommonUtil.getKshareRootPath()
            + "/recording.mp4";
    public String fileURL = null; // 本地保存地址
    public String baseURL = null; // 服务器保存地址
    public String uid = null; // 歌曲服务器对应的uid
    public String tid = "";
    public String hash = null; // 歌曲的hash
    public String singer = null; // 歌手
    public String size = null; // 歌曲的大小
    public String path = null; // 歌曲地址
    public String fullpath = null; // 歌曲地址
    public String type = null; // 歌曲的类型
    public String name = null; // 歌曲名称
    private String user_nike_name = null;
    private String shareContent = null;
    public boolean haslyric = false; // 是否有歌词
    public String singer_pic = null; // 歌手图片
    public String lyric_path = null; // 歌词存放地址
    public boolean is_invite = false; // 是否是翻唱邀请曲目
    public String bzid = null; // bzid-播知歌曲存放的的ID
    public String fcid = null; // fcid-翻唱邀请曲目的id
    public String media = null; // "a" for audio, "v" for video, "b" for both
    public boolean is_delete = false; // 歌曲 是否被删除
    public String r_uid = null;
    public String r_bzid = null;
    public String r_content = null;

    public boolean is_hechang = false;
    public boolean is_upload = false;
    public String uploadCoverImg = null;
    /**
     * Share target used by postWeiBo, postConvertImage and toJson; it is not written to a Parcel.
     */
    public WeiBo mWeiBo = null;
    public boolean needWeibo = false;
    public boolean needSinaWeibo = false;
    public boolean needTencentWeibo = false;
    public boolean needTencentQQ = false;
    public boolean needWeixin = false;
    public boolean needWeixinFriends = false;
    public boolean needQQClient = false;
    public boolean canUpload = false;
    public long delayTime = 0;
    public boolean hasException = false;
    public int mSliceSize = 0; // 文件分片的时候的片段系数
    /**
     * Default lyric type 1; fromJson uses the same default when the key is missing.
     */
    public int mLrctype = 1;
    public boolean isLocal = false;
    public String mDuration = "0";
    /**
     * Each new instance gets a random UUID; clone() replaces it, and fromJson restores it from the
     * stored value.
     */
    public String uuid = UUID.randomUUID().toString();
    public String mNetLyrcUrl = "";
    public long makeTime = 0; // 歌曲作成的时间
    public long singtime = 0;

    /**
     * Selects which branch the request hooks and pauseLoad follow; set by download(), upload() and
     * refresh().
     */
    public enum SongActionType {
        Refresh, Download, Upload
    }

    public enum SongStatus {
        Default(0), // 新状态， 无存储
        Loading(1), // loading时的状态
        Downloaded(2), // 下载到本地， 存在存储，可以播放
        Uploaded(3), // 从本地上传获取歌曲ID， 存储到服务器，可以发唱
        Paused(4), // 暂停
        Mixed(5), // 视频合成
        DownloadError(6); // 下载错误
        /**
         * Lookup table for getStatus; its order must match the int values so that an array index
         * and intValue agree.
         */
        public static SongStatus[] mStatus = { Default, Loading, Downloaded,
                Uploaded, Paused, Mixed, DownloadError };
        private int mType = 0;

        SongStatus(int t) {
            mType = t;
        }

        public int intValue() {
            return mType;
        }

        /**
         * Indexes mStatus directly, so only 0 to 6 are valid; any other value, such as a stored
         * status of 7, throws ArrayIndexOutOfBoundsException.
         */
        public static SongStatus getStatus(int value) {
            return mStatus[value];
        }
    }

    public SongActionType mAction = SongActionType.Refresh;
    public SongStatus mSongStatus = SongStatus.Default;
    /**
     * Caller's listener passed to upload(); SongDefaultRequest forwards each callback to it after
     * its own handling.
     */
    RequestListener uploadListener = null;

    /**
     * Rebuilds a Song by reading values in exactly the order writeToParcel writes them; fields not
     * in the Parcel, such as mSongStatus, mWeiBo, tid and mLrctype, keep their defaults, and uuid
     * gets a fresh random value.
     */
    public static final Parcelable.Creator<Song> CREATOR = new Creator<Song>() {

        public Song createFromParcel(Parcel source) {
            Song m_song = new Song();
            m_song.fileURL = source.readString();
            m_song.baseURL = source.readString();
            m_song.uid = source.readString();
            m_song.hash = source.readString();
            m_song.singer = source.readString();
            m_song.size = source.readString();
            m_song.path = source.readString();
            m_song.fullpath = source.readString();
            m_song.type = source.readString();
            m_song.name = source.readString();
            m_song.singer_pic = source.readString();
            m_song.lyric_path = source.readString();

            m_song.r_uid = source.readString();
            m_song.r_bzid = source.readString();
            m_song.r_content = source.readString();

            // Booleans travel as ints: 0 means false and any other value true.
            int lyric_temp = source.readInt();
            if (lyric_temp == 0) {
                m_song.haslyric = false;
            } else {
                m_song.haslyric = true;
            }
            m_song.bzid = source.readString();
            m_song.fcid = source.readString();

            int is_invite = source.readInt();
            if (is_invite == 0) {
                m_song.is_invite = false;
            } else {
                m_song.is_invite = true;
            }

            // These five flags are read as a group in the same order writeToParcel writes them,
            // then converted to booleans.
            int needWeibo = source.readInt();
            int needSinaWeibo = source.readInt();
            int needTencentWeibo = source.readInt();
            int needTencentQQ = source.readInt();
            int canUpload = source.readInt();
            if (needWeibo == 0) {
                m_song.needWeibo = false;
            } else {
                m_song.needWeibo = true;
            }

            if (needSinaWeibo == 0) {
                m_song.needSinaWeibo = false;
            } else {
                m_song.needSinaWeibo = true;
            }

            if (needTencentWeibo == 0) {
                m_song.needTencentWeibo = false;
            } else {
                m_song.needTencentWeibo = true;
            }

            if (needTencentQQ == 0) {
                m_song.needTencentQQ = false;
            } else {
                m_song.needTencentQQ = true;
            }

            if (canUpload == 0) {
                m_song.canUpload = false;
            } else {
                m_song.canUpload = true;
            }

            m_song.uploadCoverImg = source.readString();
            int is_hechang_temp = source.readInt();
            if (is_hechang_temp == 0) {
                m_song.is_hechang = false;
            } else {
                m_song.is_hechang = true;
            }
            m_song.delayTime = source.readLong();

            // Second group of flags, also read in write order: needWeixin, needWeixinFriends,
            // needQQClient, isLocal.
            int needWeixin = source.readInt();
            int needWeixinFriends = source.readInt();
            int needQQClient = source.readInt();
            int isLocal = source.readInt();
            if (needWeixin == 0) {
                m_song.needWeixin = false;
            } else {
                m_song.needWeixin = true;
            }
            if (needWeixinFriends == 0) {
                m_song.needWeixinFriends = false;
            } else {
                m_song.needWeixinFriends = true;
            }
            if (needQQClient == 0) {
                m_song.needQQClient = false;
            } else {
                m_song.needQQClient = true;
            }
            if (isLocal == 0) {
                m_song.isLocal = false;
            } else {
                m_song.isLocal = true;
            }
            m_song.mDuration = source.readString();
            m_song.media = source.readString();
            m_song.makeTime = source.readLong();
            m_song.singtime = source.readLong();
            return m_song;
        }

        public Song[] newArray(int size) {
            return new Song[size];
        }
    };

    public Song() {
    }

    public Song(String fileURL, String baseURL) {
        this.fileURL = fileURL;
        this.baseURL = baseURL;
    }

    /**
     * Builds an id such as "12-*-abc" from localId "12" and uuid "abc".
     */
    public static String makeLocalSongUID(String localId, String uuid) {
        return localId + LOCAL_UUID_MID + uuid;
    }

    /**
     * Returns the part before the separator, so "12-*-abc" gives "12"; returns null for empty
     * input, for ids without the separator, and when the separator sits at position 0, because the
     * index must be positive.
     */
    public static String getLocalSongUID(String songid) {
        if (!TextUtils.isEmpty(songid)) {
            int index = songid.indexOf(LOCAL_UUID_MID);
            if (index > 0) {
                return songid.substring(0, index);
            }
        }
        return null;
    }

    public void initStatus() {
        mSongStatus = SongStatus.Default;
    }

    /**
     * Returns the cached creation time in seconds; when it is unset, it takes the file's
     * last-modified time in milliseconds divided by 1000. File.lastModified returns 0 for a
     * missing file, so makeTime stays 0 and is recomputed on the next call.
     */
    public long getMakeTime() {
        if (makeTime > 0) {
            return makeTime;
        } else {
            File sf = new File(fileURL);
            makeTime = sf.lastModified() / 1000;
            return makeTime;
        }
    }

    public boolean isDefault() {
        return mSongStatus == SongStatus.Default;
    }

    public boolean isLoading() {
        return mSongStatus == SongStatus.Loading;
    }

    /**
     * Maps the media code, compared case-insensitively: "v" gives Video, "b" gives Both, and
     * empty, "a" or any other code gives Audio.
     */
    public WeiBo.MediaType getMediaType() {
        if (TextUtils.isEmpty(media) || media.equalsIgnoreCase("a")) {
            return WeiBo.MediaType.Audio;
        } else if (media.equalsIgnoreCase("v")) {
            return WeiBo.MediaType.Video;
        } else if (media.equalsIgnoreCase("b")) {
            return WeiBo.MediaType.Both;
        } else {
            return WeiBo.MediaType.Audio;
        }
    }

    /**
     * Only the first song in the Channel download list for this uid is examined; a null or empty
     * list gives false.
     */
    public static boolean isDownLoading(String uid) {
        List<Song> l = Channel.getDownloadSongs(uid);
        if (l != null && l.size() != 0) {
            Song song = l.get(0);
            return song.isLoading();
        }
        return false;
    }

    /**
     * Same lookup as isDownLoading, but over the upload list.
     */
    public static boolean isUpLoading(String uid) {
        List<Song> l = Channel.getUploadSongs(uid);
        if (l != null && l.size() != 0) {
            Song song = l.get(0);
            return song.isLoading();
        }
        return false;
    }

    public boolean isDownloaded() {
        return mSongStatus == SongStatus.Downloaded;
    }

    /**
     * Checks the first download-list song for the uid against Downloaded; false when no song is
     * listed.
     */
    public static boolean isDownloaded(String uid) {
        List<Song> l = Channel.getDownloadSongs(uid);
        if (l != null && l.size() != 0) {
            Song song = l.get(0);
            return song.isDownloaded();
        }
        return false;
    }

    public boolean isUploaded() {
        return mSongStatus == SongStatus.Uploaded;
    }

    /**
     * Checks the first upload-list song for the uid against Uploaded; false when no song is
     * listed.
     */
    public static boolean isUploaded(String uid) {
        List<Song> l = Channel.getUploadSongs(uid);
        if (l != null && l.size() != 0) {
            Song song = l.get(0);
            return song.isUploaded();
        }
        return false;
    }

    /**
     * Checks the first download-list song for the uid against DownloadError; false when no song is
     * listed.
     */
    public static boolean isDownloadError(String uid) {
        List<Song> l = Channel.getDownloadSongs(uid);
        if (l != null && l.size() != 0) {
            Song song = l.get(0);
            return song.isDownloadError();
        }
        return false;
    }

    public boolean isDownloadError() {
        return mSongStatus == SongStatus.DownloadError;
    }

    public boolean isPaused() {
        return mSongStatus == SongStatus.Paused;
    }

    /**
     * Checks the first download-list song for the uid against Paused.
     */
    public static boolean isDownloadPaused(String uid) {
        List<Song> l = Channel.getDownloadSongs(uid);
        if (l != null && l.size() != 0) {
            Song song = l.get(0);
            return song.isPaused();
        }
        return false;
    }

    /**
     * Checks the first upload-list song for the uid against Paused.
     */
    public static boolean isUploadPaused(String uid) {
        List<Song> l = Channel.getUploadSongs(uid);
        if (l != null && l.size() != 0) {
            Song song = l.get(0);
            return song.isPaused();
        }
        return false;
    }

    /**
     * The result comes from doAPI with the picture URL key; unlike getNetLyrc, nothing is cached
     * here.
     */
    public String getSingerPic() {
        return doAPI(APIKey.APIKey_GetSongPicURL);
    }

    /**
     * Produces a new Song carrying only bzid, fcid and mLrctype; every other field, including
     * status and uuid, keeps its fresh default.
     */
    public static Song copySong(Song song) {
        Song cloneSong = new Song();
        cloneSong.bzid = song.bzid;
        cloneSong.fcid = song.fcid;
        cloneSong.mLrctype = song.mLrctype;
        return cloneSong;
    }

    /**
     * super.clone makes a field-by-field shallow copy, so references such as mWeiBo are shared;
     * the copy then gets a new uuid and uses it as its hash, so it differs from the source in
     * both.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        Song songClone = (Song) super.clone();
        songClone.uuid = UUID.randomUUID().toString();
        songClone.hash = songClone.uuid;
        return songClone;
    }

    /**
     * 保存本地文件，不需要上传到服务器
     * */
    public void saveLocal() {
        // Without a uid nothing is stored; with one, the song enters the upload list with Default
        // status, but no upload task starts.
        if (!TextUtils.isEmpty(uid)) {
            mSongStatus = SongStatus.Default;
            Channel.pushUploadSong(this);
        }
    }

    /**
     * Invite songs are identified by fcid, even when it is empty; other songs by bzid, falling
     * back to uid when bzid is empty.
     */
    public String getSongId() {
        if (is_invite) {
            return fcid;
        } else {
            return TextUtils.isEmpty(bzid) ? uid : bzid;
        }
    }

    /**
     * Calls the API only while mNetLyrcUrl is empty, then reuses the stored value.
     */
    public String getNetLyrc() {
        if (TextUtils.isEmpty(mNetLyrcUrl)) {
            mNetLyrcUrl = doAPI(APIKey.APIKey_GetNetLyrcURL);
        }
        return mNetLyrcUrl;
    }

    /**
     * Starts a download only for a song whose uid is non-empty and does not begin with the local
     * separator. The broadcast goes first because sendDownloadBroadcast counts the song only while
     * it is neither paused nor loading; the status becomes Loading only after doAPI. With
     * getProgress true, the stored progress for the uid is read and written back, so a resumed
     * download keeps its value; otherwise progress resets to 0.
     */
    public void download(boolean getProgress) {
        if (!TextUtils.isEmpty(uid)) {
            try {
                if (uid.startsWith(Song.LOCAL_UUID_MID)) {
                    return;
                }
            } catch (Exception e) {
                return;
            }
            sendDownloadBroadcast(this);
            mAction = SongActionType.Download;
            this.setShowErrorLog(true);
            doAPI(APIKey.APIKey_Song_Download);
            mSongStatus = SongStatus.Loading;
            Channel.pushDownloadSong(this);
            if (getProgress) {
                float progress = Session.getSharedSession()
                        .getDownloadProgress(uid);
                Session.getSharedSession().setDownloadProgress(uid, progress);
            } else {
                Session.getSharedSession().setDownloadProgress(uid, 0);
            }
            // Also starts an async task with the lyric path and the lyrics directory.
            KShareUtil.runAsyncTask(lyric_path, null,
                    CommonUtil.getSongLyricPath());
        }

    }

    /* 默认下载既需要获取进度 */
    public void download() {
        download(true);
    }

    /**
     * Increments the app-wide downloading count and sends the notification-update broadcast, but
     * only for a song that is not already paused or loading, so calling download() again while it
     * runs does not count the song twice.
     */
    public void sendDownloadBroadcast(Song song) {
        if (!song.isPaused() && !song.isLoading()) {
            KShareApplication.downingSongCount++;
            Intent updateNotifyIntent = new Intent(
                    "update_download_notify_broadcast");
            KShareApplication.getInstance().sendBroadcast(updateNotifyIntent);
        }
    }

    public void removeDownload() {
        Session.getSharedSession().removeCacheObject(
                Session.SessionCacheType.Channel4Download, this);
    }

    public void removeUpload() {
        Session.getSharedSession().removeCacheObject(
                Session.SessionCacheType.Channel4Upload, this);
    }

    public void upload() {
        upload(null);
    }

    /**
     * Does nothing without a uid or while a request is already running. r_bzid falls back to uid
     * when bzid is empty, and r_uid is the current account's uid. The caller's listener is kept in
     * uploadListener and wrapped by SongDefaultRequest, so the upload toasts and cover image
     * posting happen before the caller is told.
     */
    public void upload(RequestListener listener) {
        if (!TextUtils.isEmpty(uid)) {
            if (mStatus == RequestStatus.Requesting) {
                return;
            }
            if (TextUtils.isEmpty(bzid)) {
                r_bzid = uid;
            } else {
                r_bzid = bzid;
            }
            this.r_uid = Session.getCurrentAccount().uid;
            mAction = SongActionType.Upload;
            uploadListener = listener;
            setListener(new SongDefaultRequest());
            mSongStatus = SongStatus.Loading;
            // The upload task starts before the song is pushed into the upload list with Loading
            // status.
            new SongUploadTask(this, SongUploadTask.SongActions.Song_Upload).upload();
            Channel.pushUploadSong(this);
            // Reads the stored upload progress into the progress field and writes it back, keeping
            // a resumed upload's value.
            progress = Session.getSharedSession().getUploadProgress(uid);
            Session.getSharedSession().setUploadProgress(uid, progress);
        }
    }

    @Override
    public float getProgress() {
        return Session.getSharedSession().getUploadProgress(uid);
    }

    /**
     * Cancels the request, marks the song Paused and, depending on mAction, pushes it back into
     * the matching Channel list and stores its progress with the extra true argument. For uploads,
     * a zero progress field is first replaced by the stored value, so pausing does not overwrite
     * saved progress with 0. For Refresh, only the status changes.
     */
    public void pauseLoad() {
        cancel();
        mSongStatus = SongStatus.Paused;
        switch (mAction) {
        case Download:
            Channel.pushDownloadSong(this);
            Session.getSharedSession().setDownloadProgress(uid, progress, true);
            break;
        case Upload:
            if (progress == 0) {
                progress = Session.getSharedSession()
                        .getUploadProgress(uid);
            }
            Channel.pushUploadSong(this);
            Session.getSharedSession().setUploadProgress(uid, progress, true);
            break;
        default:
            break;
        }
    }

    /**
     * Invite songs query fan-chang info and other songs query song info; mAction Refresh makes the
     * request hooks skip download and upload handling.
     */
    public void refresh() {
        mAction = SongActionType.Refresh;
        if (is_invite) {
            doAPI(APIKey.APIKey_FanChang_Info);
        } else {
            doAPI(APIKey.APIKey_Song_Info);
        }
    }

    @Override
    public boolean match(Object cmpObj) {
        Song s = (Song) cmpObj;
        if (s.uid.equals(this.uid) || this.uid.equals(LOCAL_BZID)) {
            return true;
        }
        return false;
    }

    @Override
    public Object getObj() {
        return this;
    }

    @Override
    public JSONObject toJson() {
        JSONObject jo = new JSONObject();
        try {
            if (uid != null) {
                jo.put("uid", uid);
            }
            if (path != null) {
                jo.put("path", path);
            }
            if (fullpath != null) {
                jo.put("fullpath", fullpath);
            }
            if (fileURL != null) {
                jo.put("fileurl", fileURL);
            }
            if (baseURL != null) {
                jo.put("baseurl", baseURL);
            }
            if (hash != null) {
                jo.put("hash", hash);
            }
            if (size != null) {
                jo.put("size", size);
            }
            if (singer != null) {
                jo.put("singer", singer);
            }
            if (type != null) {
                jo.put("type", type);
            }
            if (name != null) {
                jo.put("name", name);
            }
            if (singer_pic != null) {
                jo.put("singerpic", singer_pic);
            }
            if (lyric_path != null) {
                jo.put("lrcpath", lyric_path);
            }
            if (mStatus != null) {
                // The status is stored as the SongStatus int value, which fromJson passes back to
                // getStatus.
                jo.put("status", mSongStatus.intValue());
            }
            if (fullpath != null) {
                jo.put("fullpath", fullpath);
            }
            if (uuid != null) {
                jo.put("uuid", uuid);
            }
            if (bzid != null) {
                jo.put("bzid", bzid);
            }
            if (fcid != null) {
                jo.put("fcid", fcid);
            }
            jo.put("is_invite", is_invite);
            jo.put("needweibo", needWeibo);
            jo.put("needsinaweibo", needSinaWeibo);
            jo.put("needtencentweibo", needTencentWeibo);
            jo.put("needtencentqq", needTencentQQ);
            if (uploadCoverImg != null)
                jo.put("upload_cover_img", uploadCoverImg);
            jo.put("is_hechang", is_hechang);
            jo.put("delaytime", delayTime);
            jo.put("content", r_content);
            jo.put("needweixin", needWeixin);
            jo.put("needweixinfriends", needWeixinFriends);
            jo.put("needqqclient", needQQClient);
            jo.put("lrctype", mLrctype);
            if (mWeiBo != null) {
                tid = mWeiBo.tid;
                user_nike_name = mWeiBo.nickname;
                shareContent = mWeiBo.real_content;
            }
            jo.put("tid", tid);
            jo.put("user_nike_name", user_nike_name);
            jo.put("share_content", shareContent);

            if (media != null) {
                jo.put("media", media);
            }

            jo.put("maketime", makeTime);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jo;
    }

    @Override
    public Object fromJson(JSONObject jsonObj) {
        Song s = new Song(null, null);
        s.uid = jsonObj.optString("uid");
        s.path = jsonObj.optString("path");
        s.fileURL = jsonObj.optString("fileurl");
        s.baseURL = jsonObj.optString("baseurl");
        s.hash = jsonObj.optString("hash");
        s.size = jsonObj.optString("size");
        s.singer = jsonObj.optString("singer");
        s.type = jsonObj.optString("type");
        s.name = jsonObj.optString("name");
        s.singer_pic = jsonObj.optString("singerpic");
        s.lyric_path = jsonObj.optString("lrcpath");
        s.mSongStatus = SongStatus.getStatus(jsonObj.optInt("status"));
        s.fullpath = jsonObj.optString("fullpath");
        s.uuid = jsonObj.optString("uuid");
        s.bzid = jsonObj.optString("bzid");
        s.fcid = jsonObj.optString("fcid");
        s.is_invite = jsonObj.optBoolean("is_invite");
        s.needWeibo = jsonObj.optBoolean("needweibo");
        s.needSinaWeibo = jsonObj.optBoolean("needsinaweibo");
        s.needTencentWeibo = jsonObj.optBoolean("needtencentweibo");
        s.needTencentQQ = jsonObj.optBoolean("needtencentqq");
        if (jsonObj.opt("upload_cover_img") != null) {
            s.uploadCoverImg = jsonObj.optString("upload_cover_img");
        }
        s.is_hechang = jsonObj.optBoolean("is_hechang", false);
        s.delayTime = jsonObj.optLong("delaytime", 0);
        s.r_content = jsonObj.optString("content");
        s.needWeixin = jsonObj.optBoolean("needweixin", false);
        s.needWeixinFriends = jsonObj.optBoolean("needweixinfriends", false);
        s.needQQClient = jsonObj.optBoolean("needqqclient", false);
        s.mLrctype = jsonObj.optInt("lrctype", 1);
        s.media = jsonObj.optString("media");
        s.makeTime = jsonObj.optLong("maketime", 0);
        // tid, user_nike_name and shareContent fall back to the new Song's own defaults when their
        // keys are absent.
        s.tid = jsonObj.optString("tid", s.tid);
        s.user_nike_name = jsonObj.optString("user_nike_name", s.user_nike_name);
        s.shareContent = jsonObj.optString("share_content", s.shareContent);
        return s;
    }

    /**
     * True when sharing to any of the three chat clients was requested.
     */
    public boolean isShowUploadLoading() {
        return (needWeixin || needWeixinFriends || needQQClient);
    }

    /**
     * Wraps the caller's listener: it runs the base handling, adds upload-specific toasts, then
     * forwards every callback to uploadListener when one is set.
     */
    private class SongDefaultRequest extends SimpleRequestListener {

        @Override
        public void onRequestFinished(RequestObj rObj) {
            super.onRequestFinished(rObj);
            switch (mAction) {
            case Upload:
                Toaster.showShortToast(R.string.upload_ok);
                postConvertImage();
                break;
            default:
                break;
            }
            if (uploadListener != null) {
                uploadListener.onRequestFinished(rObj);
            }
        }

        @Override
        public void onRequestFailed(RequestObj rObj) {
            super.onRequestFailed(rObj);
            switch (mAction) {
            case Upload:
                Toaster.showShortToast(ContextError.getErrorString(getErrno(),
                        getErrObj()));
                break;
            default:
                break;
            }
            if (uploadListener != null) {
                uploadListener.onRequestFailed(rObj);
            }
        }

        @Override
        public void onRequestStarted(RequestObj rObj) {
            super.onRequestStarted(rObj);
            if (uploadListener != null) {
                uploadListener.onRequestStarted(rObj);
            }
        }

        @Override
        public void onRequesting(RequestObj rObj) {
            super.onRequesting(rObj);
            if (uploadListener != null) {
                uploadListener.onRequesting(rObj);
            }
        }

        @Override
        public void onRequestCancel(RequestObj rObj) {
            super.onRequestCancel(rObj);
            if (uploadListener != null) {
                uploadListener.onRequestCancel(rObj);
            }
        }

    }

    /**
     * Builds a fresh WeiBo from the share fields kept by toJson and fromJson; an empty stored
     * nickname falls back to the current account's nickname.
     */
    public WeiBo getWeiBo() {
        WeiBo weibo = new WeiBo();
        weibo.tid = tid;
        weibo.nickname = user_nike_name;
        if (TextUtils.isEmpty(weibo.nickname))
            weibo.nickname = Session.getCurrentAccount().nickname;
        weibo.real_content = shareContent;

        weibo.bzid = bzid; // bzid-播知歌曲存放的的ID
        weibo.fcid = fcid; // fcid-翻唱邀请曲目的id
        weibo.uid = uid;
        weibo.song_url = this.baseURL;
        weibo.lyrc_url = this.lyric_path;
        weibo.song_url = singer_pic;
        weibo.song_name = name;
        weibo.song_singer = singer;
        ULog.d(TAG, "weibo.fcid = " + weibo.fcid + ";" + weibo.toString());
        return weibo;
    }

    @Override
    public void beforeRequest() {
        super.beforeRequest();
        switch (mAction) {
        case Download:
            KCache cache = new KCache();
            cache.setCachePolicy(com.garretra.kshare.cache.KCache.CachePolicy.Cache_Policy_AlwaysUseCache);
            KCache.ICache ics[] = { FSCache.getInstance() };
            cache.setCacheAgent(ics);
            this.getRequest().setCache(cache);
            this.getRequest().setFileDownload(true);
            fileURL = CommonUtil.getSongsDir() + uid;
            this.getRequest().destPath = fileURL;
            ULog.d(TAG, "download to " + fileURL);
            break;

        default:
            break;
        }
    }

    @Override
    public void duringRequest() {
        ULog.d("luolei", "duringRequest: " + progress);
        switch (mAction) {
        case Download:
            Session.getSharedSession().setDownloadProgress(uid, progress);
            break;
        case Upload:
            Session.getSharedSession().setUploadProgress(uid, progress);
            break;
        default:
            break;
        }
    }

    /**
     * Does nothing unless needWeibo is set. The cover image URL and data are fetched first when
     * mWeiBo exists; Sina sharing goes through SnsService, and Tencent sharing goes through a
     * broadcast carrying mWeiBo.
     */
    public void postWeiBo() {
        ULog.d(TAG, "postWeiBo");
        if (needWeibo) {
            if (mWeiBo != null) {
                mWeiBo.getCoverImageUrl();
                mWeiBo.getCoverImageData();
            }
            if (needSinaWeibo) {
                SnsService.doWeiBoShareToSina(null, mWeiBo,
                        null, null, null);
            }
            if (needTencentWeibo) {
                Intent i = new Intent(UploadSongReceiver.ACTION_SHARE_SONG);
                i.putExtra("weibo", mWeiBo);
                KShareApplication.getInstance().sendBroadcast(i);
            }
        }
    }

    /**
     * Needs both an uploaded cover image path and a WeiBo; copies the path into the WeiBo and
     * posts the image.
     */
    public void postConvertImage() {
        if (uploadCoverImg != null && mWeiBo != null) {
            mWeiBo.uploadImg = uploadCoverImg;
            mWeiBo.postCoverImage();
        }
    }

    @Override
    public boolean afterRequest(RequestStatus prevStatus) {
        if (prevStatus == RequestStatus.Finished) {
            switch (mAction) {
            case Download:
                // fileURL is normally set by beforeRequest; it is rebuilt here from uid if empty.
                if (TextUtils.isEmpty(fileURL)) {
                    fileURL = CommonUtil.getSongsDir() + uid;
                }
                File file = new File(fileURL);
                long size = 0;
                // A null or unparsable size leaves 0, which skips the length check below.
                try {
                    size = Long.parseLong(this.size);
                } catch (Exception e) {
                }
                // Only expected sizes above 100 bytes are checked. With size "2048000" and a
                // 2047000-byte file, the song becomes DownloadError with errno -11 and a toast. A
                // matching length, or a small or unknown size, counts as Downloaded with progress
                // 1 and sends a download event for bzid.
                if (size > 100 && file.length() != size) {
                    mSongStatus = SongStatus.DownloadError;
                    Channel.pushDownloadSong(this);
                    // downloaded file size does not match the expected size
                    setErrno(-11);
                    KShareUtil.showToast(KShareApplication.getInstance(),
                            ContextError.getErrorString(getErrno(), getErrObj()));
                } else {
                    mSongStatus = SongStatus.Downloaded;
                    Channel.pushDownloadSong(this);
                    Session.getSharedSession().setDownloadProgress(uid, 1);
                    Event event = new Event("download", "download", bzid);
                    event.SendEvent();
                }
                break;
            case Upload:
                // is_upload must already be true for the upload to count as done; otherwise the
                // song is paused and keeps its progress.
                if (is_upload) {
                    mSongStatus = SongStatus.Uploaded;
                    Channel.pushUploadSong(this);
                    Session.getSharedSession().setUploadProgress(uid, 1);
                    postWeiBo();
                } else {
                    pauseLoad();
                }
                break;
            default:
                break;
            }
        } else if (prevStatus == RequestStatus.Failed) {
            switch (mAction) {
            case Download:
                pauseLoad();
                break;
            case Upload:
                pauseLoad();
                break;
            default:
                break;
            }
        } else if (prevStatus == RequestStatus.Canceled) {
            // The status is set here and again inside pauseLoad, which also cancels the request.
            mSongStatus = SongStatus.Paused;
            switch (mAction) {
            case Download:
                pauseLoad();
                break;
            case Upload:
                pauseLoad();
                break;
            default:
                break;
            }
        }

        return false;
    }

    @Override
    public String toString() {
        return "uid=" + uid + " name=" + name + "; local: " + isLocal;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(fileURL);
        dest.writeString(baseURL);
        dest.writeString(uid);
        dest.writeString(hash);
        dest.writeString(singer);
        dest.writeString(size);
        dest.writeString(path);
        dest.writeString(fullpath);
        dest.writeString(type);
        dest.writeString(name);
        dest.writeString(singer_pic);
        dest.writeString(lyric_path);

        dest.writeString(r_uid);
        dest.writeString(r_bzid);
        dest.writeString(r_content);

        int lyric_temp;
        if (this.haslyric) {
            lyric_temp = 1;
        } else {
            lyric_temp = 0;
        }
        dest.writeInt(lyric_temp);
        dest.writeString(bzid);
        dest.writeString(fcid);

        int is_invite_temp;
        if (this.is_invite) {
            is_invite_temp = 1;
        } else {
            is_invite_temp = 0;
        }
        dest.writeInt(is_invite_temp);

        int needWeibo, needSinaWeibo, needTencentWeibo, needTencentQQ, canUpload;
        if (this.needWeibo) {
            needWeibo = 1;
        } else {
            needWeibo = 0;
        }
        if (this.needSinaWeibo) {
            needSinaWeibo = 1;
        } else {
            needSinaWeibo = 0;
        }
        if (this.needTencentWeibo) {
            needTencentWeibo = 1;
        } else {
            needTencentWeibo = 0;
        }
        if (this.needTencentQQ) {
            needTencentQQ = 1;
        } else {
            needTencentQQ = 0;
        }
        if (this.canUpload) {
            canUpload = 1;
        } else {
            canUpload = 0;
        }
        dest.writeInt(needWeibo);
        dest.writeInt(needSinaWeibo);
        dest.writeInt(needTencentWeibo);
        dest.writeInt(needTencentQQ);
        dest.writeInt(canUpload);
        dest.writeString(uploadCoverImg);
        int is_hechang_temp;
        if (this.is_hechang) {
            is_hechang_temp = 1;
        } else {
            is_hechang_temp = 0;
        }
        dest.writeInt(is_hechang_temp);
        dest.writeLong(delayTime);

        int needWeixin, needWeixinFriends, needQQClient, isLocal;
        if (this.needWeixin) {
            needWeixin = 1;
        } else {
            needWeixin = 0;
        }
        if (this.needWeixinFriends) {
            needWeixinFriends = 1;
        } else {
            needWeixinFriends = 0;
        }
        if (this.needQQClient) {
            needQQClient = 1;
        } else {
            needQQClient = 0;
        }
        if (this.isLocal) {
            isLocal = 1;
        } else {
            isLocal = 0;
        }
        dest.writeInt(needWeixin);
        dest.writeInt(needWeixinFriends);
        dest.writeInt(needQQClient);
        dest.writeInt(isLocal);
        dest.writeString(mDuration);
        // An empty media code is replaced by "a" on this song itself before writing, so both this
        // object and the receiver end up with audio.
        if (TextUtils.isEmpty(media)) {
            media = "a";
        }
        dest.writeString(media);
        dest.writeLong(makeTime);
        dest.writeLong(singtime);
    }

}
