/*
 * Keeps one list of songs and singers returned by a paged search. refresh resets the page counters
 * and lists and then issues the search API that matches searchType. more advances page_number and
 * repeats the same request, and afterRequest leaves the handling of results to RequestObj. Two
 * static lists, for downloaded and uploaded songs, are shared by every Channel. Each is loaded
 * lazily from the session cache and kept most-recent-first by the push methods, which also hand
 * each song to the session. Parcelable support writes a chosen set of fields and encodes the two
 * enums as integer codes.
 */
package com.garretra.kshare.requestobjs;

import android.os.Parcel;
import android.os.Parcelable;

import com.garretra.kshare.API.APIKey;
import com.garretra.kshare.Session;
import com.garretra.kshare.utils.ULog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Channel extends RequestObj implements Parcelable {
    private static final long serialVersionUID = 6499984804527361853L;
    private static final String TAG = "Channel";
    public String imageUrl = null;
    public String title = null;

    public int total = 0;
    public int page_previous = 0;
    public int hot_total = 0;
    public int limit = 20;
    public int ret_hit = 0;
    public int ret_rn = 0;
    public int ret_ret = 0;
    public int ret_pn = 0;
    
    /**
     * more returns without sending a request while this is false.
     */
    public boolean hasMore = true;

    /**
     * getList and getSingerList return these lists themselves, so any change a caller makes shows
     * up in the channel.
     */
    private List<Song> mSongList = new ArrayList<Song>();
    private List<SingerList.Singer> mSingerList = new ArrayList<SingerList.Singer>();
    public Channel mOtherChannel = null;
    public GuangChang.Item item = null;
    
    public GuangChang guangChangHead = null;

    public String key = "";
    public int ret_number = 20;
    public int page_number = 0;
    public int page_next = 0;

    public enum ChannelType {
        Search, Download, Upload, Local
    }

    public enum ChannelSearchType {
        BySinger, BySong, ByAll, ByPinYin, ByHotBanZou, ByRank
    }

    public ChannelType type = ChannelType.Search;
    public ChannelSearchType searchType = ChannelSearchType.ByAll;

    public Channel() {

    }

    public Channel(ChannelType ctype, ChannelSearchType stype) {
        type = ctype;
        searchType = stype;
    }

    /**
     * For Download and Upload types, the static list is loaded here, and the returned list is
     * discarded. Search and Local types start empty.
     */
    public Channel(ChannelType ctype, ChannelSearchType stype, String key) {
        type = ctype;
        searchType = stype;
        this.key = key;
        switch (ctype) {
            case Download:
                getDownloadSongs();
                break;
            case Upload:
                getUploadSongs();
                break;
        }
    }
    
    public Channel(ChannelType ctype, ChannelSearchType stype, String key, GuangChang.Item item) {
        type = ctype;
        searchType = stype;
        this.key = key;
        this.item = item;
        switch (ctype) {
            case Download:
                getDownloadSongs();
                break;
            case Upload:
                getUploadSongs();
                break;
        }
    }
    
    //一般是第一次或者 刷新，
    public void refresh() {
        // Only Search channels make a request. Other types leave the lists and page counters as
        // they are.
        if (type == ChannelType.Search) {
            // current is search type
            clear();
            // All three counters go back to zero so the request fetches the first page.
            page_number = 0;
            page_next = 0;
            page_previous = 0;
            switch (searchType) {
                case BySinger:
                    // search by singer name
                    doAPI(APIKey.APIKey_Channel_BySinger);
                    break;
                case BySong:
                    doAPI(APIKey.APIKey_Channel_BySongName);
                    break;
                case ByAll:
                    doAPI(APIKey.APIKey_Channel_ByAll);
                    break;
                case ByPinYin:
                    doAPI(APIKey.APIKey_Channel_ByPinyin);
                    break;
                case ByHotBanZou:
                    doAPI(APIKey.APIKey_Channel_ByTopbanzou);
                    break;
                case ByRank:
                    doAPI(APIKey.APIKey_Channel_Rank);
                    break;
            }
        }
    }
    //还有更多时候的刷新 自动分页
    public void more() {
    	if (!hasMore) {
			return;
		}
    	
    	// The counter advances before the type check, so it also grows for channels that are not
    	// Search, which send no request. After refresh, the first call to more sets page_number to
    	// 1.
    	page_number++;
    	
        if (type == ChannelType.Search) {
            // current is search type
            switch (searchType) {
                case BySinger:
                    // search by singer name
                	doAPI(APIKey.APIKey_Channel_BySinger);
                    break;
                case BySong:
                	doAPI(APIKey.APIKey_Channel_BySongName);
                    break;
                case ByAll:
                	doAPI(APIKey.APIKey_Channel_ByAll);
                    break;
                case ByPinYin:
                	doAPI(APIKey.APIKey_Channel_ByPinyin);
                    break;
                case ByHotBanZou:
                	doAPI(APIKey.APIKey_Channel_ByTopbanzou);
                	break;
                case ByRank:
                	doAPI(APIKey.APIKey_Channel_Rank);
                    break;
            }
        }
    }
    
    //这个在继承里面处理了
    @Override
    public boolean afterRequest(RequestStatus prevStatus) {
        // This only delegates to RequestObj, which handles the response.
        return super.afterRequest(prevStatus);
    }

    public void add(Song song) {
        mSongList.add(song);
    }

    public void addSinger(SingerList.Singer singer) {
        mSingerList.add(singer);
    }

    public void clear() {
        mSongList.clear();
        mSingerList.clear();
    }

    public Song get(int index) {
        // ArrayList.get throws IndexOutOfBoundsException when index is outside 0 to length() - 1.
        return mSongList.get(index);
    }

    public int length() {
        return mSongList.size();
    }

    public List<Song> getList() {
        return mSongList;
    }
    
    public List<SingerList.Singer> getSingerList() {
        return mSingerList;
    }
    
    /**
     * Static, so every Channel instance and every caller share one list.
     */
    static private List<Song> downloadSongs = new ArrayList<Song>();

    static public void updateDownloadSongs(){
        // Emptying the list makes the following getDownloadSongs call reload it from the session
        // cache.
        downloadSongs.clear();
        getDownloadSongs();
    }
    
    static public List<Song> getDownloadSongs() {
        // The list is loaded only while it is empty, so a cache that returns nothing is queried
        // again on each later call. A probe Song with uid "-1" is passed to getCacheObjects as its
        // comparison object.
        if (downloadSongs.isEmpty()) {
            Song s = new Song(null, null);
            s.uid = "-1";
            List<Object> lo = Session.getSharedSession().getCacheObjects(
                    Session.SessionCacheType.Channel4Download, s);
            ULog.d(TAG, "getDownloadSongs " + lo);
            if (lo != null) {
                for (Object o : lo) {
                    downloadSongs.add((Song) o);
                }
            }
        }
        return downloadSongs;
    }
    
    static public List<Song> getDownloadSongsNoInsert() {
        // Returns the current list without loading it from the session cache.
        return downloadSongs;
    }
    
    static public List<Song> getUploadSongsNoInsert() {
        return uploadSongs;
    }

    static public Song getDownloadSong(String uid) {
        // Returns the first song whose uid matches, or null if there is none, loading the list
        // first if it is empty.
        List<Song> dl = getDownloadSongs();
        for (Song s : dl) {
            if (s.uid.equals(uid)) {
                return s;
            }
        }
        return null;
    }
    
    static public List<Song> getDownloadSongs(String uid) {
        // Always returns a new list, which may be empty, holding every song with the given uid.
        List<Song> ls = new ArrayList<Song>();
        List<Song> dl = getDownloadSongs();
        for (Song s : dl) {
            if (s.uid.equals(uid)) {
                ls.add(s);
            }
        }
        return ls;
    }
    
    static public void pushDownloadSong(Song song) {
        // The iterator's remove is needed because removing through the list inside a for-each loop
        // would throw ConcurrentModificationException. Every song that song.match accepts is
        // removed, so pushing a song again moves it to the front rather than adding a second copy.
        for (Iterator<Song> i = getDownloadSongs().iterator(); i.hasNext();) {
            Song s = i.next();
            ULog.d(TAG, "" + s);
            if (song.match(s)) {
                i.remove();
            }
        }

        // This is the list the loop above has already loaded, and the new song goes in at index 0
        // so the newest comes first.
        getDownloadSongsNoInsert().add(0, song);

        ULog.d(TAG, "after push getDownloadSongs " + downloadSongs);
        Session.getSharedSession().putDownloadSong(song);
    }
    
    static private List<Song> uploadSongs = new ArrayList<Song>();
    /**
     * Loads in the same way as getDownloadSongs, but from the Channel4Upload cache type.
     */
    static public List<Song> getUploadSongs() {
        if (uploadSongs.isEmpty()) {
            Song s = new Song(null, null);
            s.uid = "-1";
            List<Object> lo = Session.getSharedSession().getCacheObjects(
                    Session.SessionCacheType.Channel4Upload, s);
            if (lo != null) {
                for (Object o : lo) {
                    uploadSongs.add((Song) o);
                }
            }
        }
        return uploadSongs;
    }

    static public Song getUploadSong(String uid) {
        List<Song> ul = getUploadSongs();
        for (Song s : ul) {
            if (s.uid.equals(uid)) {
                return s;
            }
        }
        return null;
    }

    static public List<Song> getUploadSongs(String uid) {
        List<Song> ls = new ArrayList<Song>();
        List<Song> ul = getUploadSongs();
        for (Song s : ul) {
            if (s.uid.equals(uid)) {
                ls.add(s);
            }
        }
        return ls;
    }

    static public void pushUploadSong(Song song) {
        // Same removal and insert-at-front as pushDownloadSong, but on the upload list, and the
        // song is saved through putUploadSong.
        for (Iterator<Song> i = getUploadSongs().iterator(); i.hasNext();) {
            Song s = i.next();
            ULog.d(TAG, "" + s);
            if (song.match(s)) {
                i.remove();
            }
        }

        getUploadSongsNoInsert().add(0, song);

        ULog.d(TAG, "after push GetUploadSongs " + uploadSongs);
        Session.getSharedSession().putUploadSong(song);
    }

    public ChannelSearchType getSearchType() {
        return searchType;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order in CREATOR exactly. The page counters,
        // hasMore, limit, mOtherChannel and the ret_ fields are not written, so a channel read
        // back from a Parcel starts with their initial values.
        dest.writeString(imageUrl);
        dest.writeString(title);
        dest.writeSerializable(guangChangHead);
        dest.writeSerializable(item);
        dest.writeList(mSongList);
        dest.writeList(mSingerList);
        dest.writeString(key);
        // type and searchType are written as codes 1 to 4 and 1 to 6, and the reader leaves
        // unknown codes at the default.
        switch(type) {
            case Download:
                dest.writeInt(2);
                break;
            case Upload:
                dest.writeInt(3);
                break;
            case Search:
            	dest.writeInt(1);
                break;
            case Local:
                dest.writeInt(4);
                break;
            default:
            	break;
        }
        
        switch(searchType) {
            case BySinger:
                dest.writeInt(1);
                break;
            case BySong:
                dest.writeInt(2);
                break;
            case ByAll:
                dest.writeInt(3);
                break;
            case ByPinYin:
                dest.writeInt(4);
                break;
            case ByHotBanZou:
                dest.writeInt(5);
                break;
            case ByRank:
                dest.writeInt(6);
                break;
            default:
            	break;
        }
    }

    public static final Parcelable.Creator<Channel> CREATOR = new Parcelable.Creator<Channel>() {
        @Override
        public Channel createFromParcel(Parcel source) {
            // The no-argument constructor is used, so every field that is not read back keeps its
            // initializer. For example, an Upload channel searched ByRank is written as 3 and then
            // 6, and is read back as Upload and ByRank.
            Channel ss = new Channel();
            ss.imageUrl = source.readString();
            ss.title = source.readString();
            ss.guangChangHead = (GuangChang) source.readSerializable();
            ss.item = (GuangChang.Item) source.readSerializable();
            // readArrayList replaces the initial lists with new ones, using the given class loader
            // to rebuild the stored elements.
            ss.mSongList = source.readArrayList(Song.class.getClassLoader());
            ss.mSingerList = source.readArrayList(SingerList.Singer.class.getClassLoader());
            ss.key = source.readString();
            
            switch(source.readInt()) {
                case 1:
                    ss.type = ChannelType.Search;
                    break;
                case 2:
                    ss.type = ChannelType.Download;
                    break;
                case 3:
                    ss.type = ChannelType.Upload;
                    break;
                case 4:
                    ss.type = ChannelType.Local;
                    break;
            }
            
            switch(source.readInt()) {
                case 1:
                    ss.searchType = ChannelSearchType.BySinger;
                    break;
                case 2:
                    ss.searchType = ChannelSearchType.BySong;
                    break;
                case 3:
                    ss.searchType = ChannelSearchType.ByAll;
                    break;
                case 4:
                    ss.searchType = ChannelSearchType.ByPinYin;
                    break;
                case 5:
                    ss.searchType = ChannelSearchType.ByHotBanZou;
                    break;
                case 6:
                    ss.searchType = ChannelSearchType.ByRank;
                    break;
            }
            
            return ss;
        }

        @Override
        public Channel[] newArray(int size) {
            return new Channel[size];
        }
    };
}
