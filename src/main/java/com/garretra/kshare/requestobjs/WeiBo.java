/*
 * Models one post with its song, cover and author data and sends the post-related requests, each
 * through doAPI with a single key. The type string, the isinvite flag and the replyTo and
 * combinedTo links decide a kind from 0 to 9 in getWeiboFanchangType; getFanChangType,
 * getFanchangWeibo, getInviteWeibo and the song builders all branch on that number. getSong and
 * getFanchangSong build their Song from replyTo or this post once and cache it, while the URL
 * getters request a value only when their field is empty and store the result. WriteWeibo
 * dispatches on weiboType, and equals treats two posts as the same when their tid strings match.
 */
package com.garretra.kshare.requestobjs;

import android.text.TextUtils;

import com.garretra.kshare.API.APIKey;
import com.garretra.kshare.Session;
import com.garretra.kshare.utils.ULog;

import java.io.Serializable;
import java.util.List;

public class WeiBo extends RequestObj implements Serializable, Cloneable {
    private static final long serialVersionUID = 4561984804527361853L;
    public String tid = "";
    public String uid = "";
    public String username = "";
    public String content = "";
    public String type = "";
    public String replys = "0";
    public String forwards = "0";
    public String totid = "-1";
    public String nickname = "";
    public String addtime = "";
    public String from_string = "";
    public String is_vote = "";
    public String face_url = "";
    public String face = "";
    public String validate = "";
    public String level = "0";
    public String levelName = "";
    public String face_original = "";
    public String face_small = "";
    public String cover_img = "";//饭唱封面url
    public String cover_img_data = "";//饭唱封面base64
    public String gender_ta = "";
    public int gender = 0;
    public String song_singer = "";
    public String fcid = "";
    public String bzid = "";
    public String song_name = "";
    public String real_content = "";
    public String uploadImg;
    public WeiBo replyTo = null;
    public Song song, fanchangSong;
    public boolean isfavorited = false;
    public String song_url = "";
    public String songpic_url = "";
    public String lyrc_url = "";
    public String fc_url = "";
    public String listend_count = "0";
    public String liked_count = "0";
    public String isinvite = "";
    public String hc_count = "";
    public String yq_id = "";
    public WeiBo combinedTo = null;
    public int fanchang_type = 0;
    public boolean isdeleted = false;
    public String signature = "";
    public String fans_count = "0";
    public Account account = new Account();
    public WeiBoType weiboType = WeiBoType.Default;
    public GuangChang.Item item = null;
    public String auth_info = "";
    /**
     * When empty, getFullName falls back to nickname.
     */
    private String mFullName = "";
    public String media = "a";  // a : audio; v : video; b : both;
    public String authIcon = "";
    public String money = "";
    /**
     * Set by uploadListenTime even when it sends nothing.
     */
    public long mListenSec = 0;

    public enum MediaType {
        Audio,
        Video,
        Both,
    }

    /**
     * Matching ignores case, so "V" gives Video; a null or empty media and any unknown letter fall
     * back to Audio.
     */
    public MediaType getMediaType() {
        if(TextUtils.isEmpty(media) || media.equalsIgnoreCase("a")) {
            return MediaType.Audio;
        } else if(media.equalsIgnoreCase("v")) {
            return MediaType.Video;
        } else if(media.equalsIgnoreCase("b")) {
            return MediaType.Both;
        } else {
            return MediaType.Audio;
        }
    }

    public WeiBo() {
    	
    }

    public WeiBo(WeiBoType t) {
    	weiboType = t;
    }

    public WeiBo(WeiBoType t, GuangChang.Item item) {
    	weiboType = t;
    	this.item = item;
    }

    public String getFullName() {
    	if (TextUtils.isEmpty(mFullName)) {
    		return nickname;
    	}

    	return mFullName;
    }

    public void setFullName(String fullName) {
    	mFullName = fullName;
    }

    /**
     * Adds only the cast to WeiBo; implementing Cloneable is what lets the inherited Object.clone
     * run instead of throwing CloneNotSupportedException.
     */
    @Override
    public Object clone() throws CloneNotSupportedException
    {
    	WeiBo o = (WeiBo)super.clone();
    	return o;
    }

    public enum WeiBoType {
        Default,// 默认、未知
        writeWeibo,// 发送微博
        WriteComment,// 发送评论
        WriteForward,// 发送转发
        WriteBoth,// 转发并评论
        InfoItem,// 微博
    }

    /**
     * Default and InfoItem reach the default branch and send nothing; a null weiboType throws
     * NullPointerException at the switch, unlike showWeibo which checks for null.
     */
    public void WriteWeibo() {
        switch (weiboType) {
            case writeWeibo:
                writePost();
                break;
            case WriteComment:
                writeComment();
                break;
            case WriteForward:
                writeForward();
                break;
            case WriteBoth:
                writeBoth();
                break;
            default:
                break;
        }
    }

    /**
     * Scans Channel.getDownloadSongs for a Song whose uid equals this post's bzid and stops at the
     * first match; an empty uid skips the scan and returns false.
     */
    public boolean isBanzouDownLoad() {
        boolean result = false;
        if(!"".equals(uid)) {
            List<Song> lists = Channel.getDownloadSongs();
            for(Song s : lists) {
                if(bzid.equals(s.uid)) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * A tid that parses to zero or less, or fails to parse because it is null, empty or
     * non-numeric, counts as deleted: "0" and "" give true, "42" gives false.
     */
    public boolean isDeleted() {
        try {
            int tidint = Integer.parseInt(tid);
            return tidint <= 0;
        } catch (Exception e) {
            return true;
        }
    }

    public enum FanchangType {
        NORMARE,// 普通翻唱
        INVITE,// 邀请翻唱
        HECHANG,// 合唱
        NONE;// 非翻唱
    }

    /**
     * Folds the kinds into three groups: 0, 3 and 6 plain, 1, 4 and 7 invite, 2, 5 and 8 chorus;
     * kind 9 matches no case and stays NONE.
     */
    public FanchangType getFanChangType() {
        FanchangType t = FanchangType.NONE;
        switch (getWeiboFanchangType()) {
            case 0:
            case 3:
            case 6:
                t = FanchangType.NORMARE;
                break;
            case 1:
            case 4:
            case 7:
                t = FanchangType.INVITE;
                break;
            case 2:
            case 5:
            case 8:
                t = FanchangType.HECHANG;
                break;
        }

        return t;
    }

    /**
     * Case-insensitive match; a null or unknown type returns ERROR without throwing, since the
     * literal is the receiver of equalsIgnoreCase.
     */
    public TypeWeibo getWeiBoType() {
        if ("first".equalsIgnoreCase(type)) {
            return TypeWeibo.FIRST;
        } else if ("forward".equalsIgnoreCase(type)) {
            return TypeWeibo.FORWARD;
        } else if ("reply".equalsIgnoreCase(type)) {
            return TypeWeibo.COMMENT;
        } else if ("both".equalsIgnoreCase(type)) {
            return TypeWeibo.BOTH;
        }
        return TypeWeibo.ERROR;
    }

    // 0:  普通翻唱
    // 1:  邀请翻唱
    // 2:  合唱
    // 3:  转发普通翻唱
    // 4:  转发邀请翻唱
    // 5:  转发合唱
    // 6:  回复普通翻唱
    // 7:  回复邀请翻唱
    // 8:  回复合唱
    // 9:  回复的回复
    public int getWeiboFanchangType() {
        // Starting at 0 means a type other than first, forward, both or reply also reports the
        // plain kind. type and the isinvite values read below must be non-null, as they are
        // receivers of equalsIgnoreCase.
        int fctype = 0;
        if (type.equalsIgnoreCase("first")) {
            // The invite test comes first, so a first post with isinvite "1" and a combinedTo is
            // kind 1, not 2.
            if (isinvite.equalsIgnoreCase("1")) {
                fctype = 1;
            } else if (combinedTo != null) {
                fctype = 2;
            } else {
                fctype = 0;
            }
        } else if (type.equalsIgnoreCase("forward") || type.equalsIgnoreCase("both")) {
            // Forwards take the invite flag from replyTo rather than this post, and an invite on
            // replyTo wins over a combinedTo.
            if(replyTo != null && replyTo.isinvite.equalsIgnoreCase("1"))
                fctype = 4;
            else if(combinedTo != null)
                fctype = 5;
            else
                fctype = 3;
        } else if (type.equalsIgnoreCase("reply")) {
            // The reply-to-reply check runs first: a reply to an invite post of type "first" gives
            // 7, while the same reply to a post of type "both" gives 9.
            if(replyTo != null && (replyTo.type.equalsIgnoreCase("reply") || replyTo.type.equalsIgnoreCase("both"))) {
                fctype = 9;
            } else if(replyTo != null && replyTo.isinvite.equalsIgnoreCase("1")) {
                fctype = 7;
            } else  if(combinedTo != null) {
                fctype = 8;
            } else {
                fctype = 6;
            }
        }
        return fctype;
    }

    /**
     * For kinds 3 to 8 this returns replyTo, which is null for a forward or reply kind 3, 5, 6 or
     * 8 that has no replyTo; kind 9 returns null.
     */
    public WeiBo getFanchangWeibo() {//获取饭唱微博内容
        WeiBo w = this;
        switch (getWeiboFanchangType()) {
            case 0: // 自身即为翻唱微博
            case 1:
            case 2:
                break;
            case 3: // 转发或回复：取原微博
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
                w = replyTo;
                break;
            case 9: // 回复的回复
            default:
                w = null;
                break;
        }

        return w;
    }

    /**
     * The result is null for kinds 0, 3, 6 and 9 and non-null otherwise: kinds 4 and 7 are only
     * chosen when replyTo is set, and 2, 5 and 8 only when combinedTo is set.
     */
    public WeiBo getInviteWeibo() {//获取被邀请的微博内容
        WeiBo w = this;
        switch (getWeiboFanchangType()) {
            case 1: // 邀请翻唱
                break;
            case 4: // 转发或回复邀请翻唱：取原微博
            case 7:
                w = replyTo;
                break;
            case 2: // 合唱：取被合唱的微博
            case 5:
            case 8:
                w = combinedTo;
                break;
            case 0: // 普通翻唱没有邀请关系
            case 3:
            case 6:
                w = null;
                break;
            default:
                w = null;
                break;
        }

        return w;
    }

    /**
     * Built on first call and cached; later changes to replyTo or the song fields show only after
     * song is set back to null.
     */
    public Song getSong() {
        if (song == null) {
            song = getSongData();
        }
        return song;
    }

    /**
     * setFanchangSong can replace the cached value, and a null there makes the next call rebuild
     * it.
     */
    public Song getFanchangSong() {
        if (fanchangSong == null) {
            fanchangSong = getFanchangData();
        }
        return fanchangSong;
    }
    
    public void setFanchangSong(Song song){
    	this.fanchangSong = song;
    }

    /**
     * Fields come from replyTo when present, else this post, and uid and hash both equal fcid.
     * is_invite is true for every kind with an invite post, which includes the chorus kinds 2, 5
     * and 8.
     */
    public Song getFanchangData() {
        Song fanChangSong = new Song();

        WeiBo w = replyTo != null ? replyTo : this;

        fanChangSong.bzid = w.bzid;
        fanChangSong.lyric_path = w.lyrc_url;
        fanChangSong.singer_pic = w.song_url;
        fanChangSong.name = w.song_name;
        fanChangSong.singer = w.song_singer;
        WeiBo invite = getInviteWeibo();
        if (invite != null) {
            fanChangSong.is_invite = true;
        } else {
            fanChangSong.is_invite = false;
        }

        fanChangSong.fcid = w.fcid;
        fanChangSong.uid = fanChangSong.fcid;
        fanChangSong.hash = fanChangSong.uid;

        // The emptiness test reads this post's song_url; when it is empty the URL comes from
        // getSongURL on the chosen post, which may send a request and stores the URL on that post.
        if(TextUtils.isEmpty(song_url)) {
            fanChangSong.baseURL = w.getSongURL();
        } else {
            fanChangSong.baseURL = song_url;
        }

        return fanChangSong;
    }

    /**
     * Starts from replyTo or this post, then, if an invite post exists, replaces name, lyrics,
     * bzid, picture and singer with its values, taking its face as the picture and its nickname as
     * the singer.
     */
    public Song getSongData() {
        Song songData = new Song();

        WeiBo w = replyTo != null ? replyTo : this;

        songData.bzid = w.bzid;
        songData.lyric_path = w.lyrc_url;
        songData.singer_pic = w.song_url;
        songData.name = w.song_name;
        songData.singer = w.song_singer;
        WeiBo invite = getInviteWeibo();
        if (invite != null) {
            songData.is_invite = true;
            songData.fcid = invite.yq_id;
            // Built before bzid is replaced, so it joins the source post's bzid with the invite's
            // yq_id: bzid "b1" and yq_id "77" give "b1_77", which hash then copies.
            songData.uid = songData.bzid + "_" + songData.fcid;
            // is_delete is only set here, when the invite post counts as deleted by isDeleted.
            if (invite.isDeleted()) {
                songData.is_delete = true;
            }

            songData.bzid = invite.bzid;
            songData.lyric_path = invite.lyrc_url;
            songData.singer_pic = invite.face;
            songData.name = invite.song_name;
            songData.singer = invite.nickname;
        } else {
            songData.is_invite = false;
            // Without an invite post, uid and hash are just the bzid.
            songData.uid = songData.bzid;
        }
        songData.hash = songData.uid;
        return songData;
    }

    public void likeFanchang() {
        doAPI(APIKey.APIKEY_LikeFanchang);
    }

    public void getAccount() {
        account.uid = uid;
        doAPI(APIKey.APIKey_GetUserInfo);
    }

    /**
     * Requests only while song_url is empty and stores the returned string, so an empty result
     * makes the next call request again; the cover, picture and lyric getters follow the same
     * pattern.
     */
    public String getSongURL() {
        if (TextUtils.isEmpty(song_url)) {
            song_url = doAPI(APIKey.APIKey_GetSongURL);
        }
        return song_url;
    }
    public String getCoverImageUrl(){
        if (TextUtils.isEmpty(cover_img)) {
            cover_img = doAPI(APIKey.APIKey_FanChang_Cover);
            ULog.d("weibo", "cover_img = " + cover_img);
        }
        return cover_img;
    }

    public String getCoverImageData(){
        if (TextUtils.isEmpty(cover_img_data)) {
            // Only this getter resets mStatus to Default before its request; getCoverImageUrl does
            // not.
            mStatus = RequestStatus.Default;
            cover_img_data = doAPI(APIKey.APIKey_FanChang_Cover_Data);
            ULog.d("weibo", "cover_img_data = " + cover_img_data);
        }
        return cover_img_data;
    }

    public void postCoverImage(){
        doAPI(APIKey.APIKey_FanChang_Add_Cover);
    }

    public String getSongPicture() {
        if (TextUtils.isEmpty(songpic_url)) {
            songpic_url = doAPI(APIKey.APIKey_GetSongPicURL);
        }
        return songpic_url;
    }

    public String getSongLyrc() {
        if (TextUtils.isEmpty(lyrc_url)) {
            lyrc_url = doAPI(APIKey.APIKey_GetLyrcURL);
        }
        // Returns "" rather than null when the request left lyrc_url null or empty.
        return TextUtils.isEmpty(lyrc_url)? "" : lyrc_url;
    }

    public void downloadBanzou() {
        // Requests the URL again instead of reusing song_url, then starts the download on a new
        // Song built from it.
        Song song = new Song(null, doAPI(APIKey.APIKey_GetSongURL));
        song.download();
    }

    public void downloadFanChang() {
        Song song = new Song(null, doAPI(APIKey.APIKey_GetFanChangURL));
        song.download();
    }

    public void storeUpWeibo() {
        doAPI(APIKey.APIKey_Weibo_Favorite);
    }

    public void cancelStoreWeibo() {
        doAPI(APIKey.APIKey_Weibo_Unfavorite);
    }

    private void writePost() {
        doAPI(APIKey.APIKey_Weibo_Post);
    }

    public void writeComment() {
        doAPI(APIKey.APIKey_Weibo_Reply);
    }

    private void writeForward() {
        doAPI(APIKey.APIKey_Weibo_Forward);
    }

    public void writeBoth() {
        doAPI(APIKey.APIKey_Weibo_ReplyForward);
    }

    public void deleteWeibo() {
        doAPI(APIKey.APIKey_DeleteUserWeibo);
    }

    public void refresh() {
        doAPI(APIKey.APIKey_Weibo_Refresh);
    }

    /**
     * Only InfoItem uses the item key; null and every other weiboType send the plain show request.
     */
    public void showWeibo() {
        if(weiboType == null) {
            doAPI(APIKey.APIKey_Weibo_Show);
            return;
        }

        switch (weiboType) {
        case InfoItem:
            doAPI(APIKey.APIKey_Weibo_Show_Item);
            break;
        default:
            doAPI(APIKey.APIKey_Weibo_Show);
            break;
        }
    }

    public void uploadListenTime(long sec) {
        mListenSec = sec;

        // The request goes out only for a positive value and a non-anonymous session account, so 0
        // or -5 is stored but not sent.
        if(mListenSec > 0 && !Session.getCurrentAccount().isAnonymous()) {
            doAPI(APIKey.APIKey_Weibo_Listen);
        }
    }

    public enum TypeWeibo {
        FIRST,
        FORWARD,
        COMMENT,
        BOTH,
        ERROR
    }

    @Override
    public String toString() {
        String ret = "tid: " + tid + "; type: " + type + "; totid: " + totid + "; content: " + content;

        if(replyTo != null) {
            // No separator precedes this part, so it runs straight on after the content text.
            ret += "reply_tid: " + replyTo.tid + "; reply_type: " + replyTo.type;
        }

        return ret;
    }

    @Override
    public boolean equals(Object o) {
        // Equality rests on tid alone and logs each match; the instanceof test already rules out
        // null.
        if(o != null && o instanceof WeiBo) {
            if(tid.equals(((WeiBo)o).tid)) {
                ULog.d("WeiBo", "add repeat weibo");
                return true;
            }
        }

        return false;
    }
}
