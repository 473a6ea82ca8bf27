/*
 * Loads the download playlist from the database on first use and keeps it in memory after that.
 * getArrayList checks each work's file on disk, drops the works whose file is gone, and writes the
 * shorter list back. Database errors are only logged, so callers always get a list, never an
 * exception.
 */
package cn.symetix.gallavia.download;

import android.content.Context;
import android.text.TextUtils;

import cn.symetix.gallavia.db.DatabaseImpl;
import cn.symetix.gallavia.player.Playlist;

import com.garretra.kshare.requestobjs.Song;
import com.garretra.kshare.requestobjs.WeiBo;
import com.garretra.kshare.utils.ULog;

import java.io.File;
import java.util.ArrayList;

/**
 * Keeps the downloaded works in the "download_list" playlist of DatabaseImpl, so the list survives
 * a restart. A work counts as downloaded only while its file exists in
 * DownloadHelper.DOWNLOAD_DESTINATION.
 */
public class DownloadManagerImpl implements DownloadManager {

	public static final String TAG = "DownloadManagerImpl";
	private static final String DOWNLOAD_PLAYLIST = "download_list";

	private final DatabaseImpl mDatabase;
	/**
	 * Loaded lazily by getCompleted and then reused, so the database is read at most once per
	 * instance.
	 */
	private Playlist mCompleted;

	public DownloadManagerImpl(Context context) {
		mDatabase = new DatabaseImpl(context);
	}

	private Playlist getCompleted() {
		if (mCompleted == null) {
			try {
				mCompleted = mDatabase.loadPlaylist(DOWNLOAD_PLAYLIST);
			} catch (Exception e) {
				ULog.e(TAG, "load download list failed", e);
			}
			// A failed load and an empty stored list both return null here, and both become an
			// empty Playlist.
			if (mCompleted == null) {
				mCompleted = new Playlist();
			}
		}
		return mCompleted;
	}

	private void saveCompleted() {
		try {
			mDatabase.savePlaylist(DOWNLOAD_PLAYLIST, getCompleted());
		} catch (Exception e) {
			ULog.e(TAG, "save download list failed", e);
		}
	}

	/**
	 * The file the work's song was written to. The name is the song's uid; for a work whose song
	 * is not built yet it is the fcid that WeiBo.getFanchangData would give it, so no request is
	 * made here.
	 */
	private static File fileOf(WeiBo weibo) {
		Song song = weibo.fanchangSong;
		String uid;
		if (song != null) {
			uid = song.uid;
		} else {
			uid = weibo.replyTo != null ? weibo.replyTo.fcid : weibo.fcid;
		}
		if (TextUtils.isEmpty(uid)) {
			// With no uid there is no file to check, so getArrayList drops the work.
			return null;
		}
		return DownloadHelper.getDownloadedFile(DownloadHelper.DOWNLOAD_DESTINATION, uid);
	}

	@Override
	public ArrayList<WeiBo> getArrayList() {
		ArrayList<WeiBo> list = getCompleted().getArraylist();
		boolean changed = false;
		// Walking from the end means a remove(i) never shifts an entry that has not been checked
		// yet.
		for (int i = list.size() - 1; i >= 0; i--) {
			File file = fileOf(list.get(i));
			if (file == null || !file.exists()) {
				list.remove(i);
				changed = true;
			}
		}
		if (changed) {
			saveCompleted();
		}
		// This is the cached list itself, so changes the caller makes show up in later calls.
		return list;
	}
}
