/*
 * Looks up one track in the external audio media store by its _id and turns the row into a local
 * Song. Columns are read by position, so the order of projection must match the indices used in
 * getLocalSong. A missing row, an empty id, a null context or any exception, such as a null column
 * value, gives null, and the cursor is closed in every case once opened.
 */
package cn.symetix.gallavia.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.garretra.kshare.requestobjs.Song;
import com.garretra.kshare.utils.ULog;

public class LocalSongUtils {
    private static final String TAG = "LocalSongUtils";

    /**
     * Column order is part of the contract: getLocalSong reads index 0 as title through index 7 as
     * _id, so inserting or reordering entries here shifts every value read.
     */
    public static String[] projection = new String[] {
        "title",
        "artist",
        "album",
        "duration", 
        "_size", 
        "_data", 
        "_display_name",
        "_id"
    };

    public static Song getLocalSong(Context context, String localid) {
        if (TextUtils.isEmpty(localid) || context == null) {
            return null;
        }

        Song tmpS = null;

        // The id is bound as a selection argument instead of being joined into the query text.
        String selection = "_id = ? ";
        String[] selectionArgs = {localid};
        Cursor localCursor = null;
        try {
            ContentResolver cr = context.getContentResolver();
            localCursor = cr.query(
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 
                    projection, selection, selectionArgs, null);

            if (localCursor == null) {
                return null;
            }

            // A count of zero means no track has that id, so null is returned; otherwise only the
            // first row is used.
            int i = localCursor.getCount();
            if (i == 0) {
                return null;
            }

            localCursor.moveToFirst();
            
            
            // 歌曲名称 0
            String mpTitle = localCursor.getString(0).toString();
            // 歌曲歌手 1
            String mpArtist = localCursor.getString(1).toString();
            // 专辑名称 2
            String mpAlbum = localCursor.getString(2).toString();
            // 歌曲时长 3
            String mpDuration = localCursor.getString(3).toString();
            // 文件大小 4
            String mpSize = localCursor.getString(4).toString();
            // 文件绝对路径 5
            String mpFilename = localCursor.getString(5).toString();
            // 显示名称 6
            String mpDisplayName = localCursor.getString(6).toString();
            
            // id 7
            String mpId = localCursor.getString(7).toString();

            ULog.d(TAG, "filename: " + mpFilename + "\n" +
                    "title: " + mpTitle + "\n" +
                    "artist: " + mpArtist + "\n" +
                    "album: " + mpAlbum + "\n" +
                    "duration: " + mpDuration + "\n" +
                    "size: " + mpSize + "\n" +
                    "displayname: " + mpDisplayName + "\n" +
                    "id: " + mpId);

            // The media file path becomes the Song's file; bzid "-1" and isLocal mark a local
            // track, and uid combines the media store id with the song's uuid.
            tmpS = new Song(mpFilename, (String)null);
            
            tmpS.bzid = "-1";
            tmpS.name = mpTitle;
            tmpS.singer = mpArtist;
            tmpS.isLocal = true;
            tmpS.uid = Song.makeLocalSongUID(mpId, tmpS.uuid);
            // Duration is kept as the raw string from the media store.
            tmpS.mDuration = mpDuration;
            
        }catch (Exception e) {
            e.printStackTrace();
            tmpS = null;
        } finally {
            if (localCursor != null) {
                localCursor.close();
            }
        }

        return tmpS;
    }
}
