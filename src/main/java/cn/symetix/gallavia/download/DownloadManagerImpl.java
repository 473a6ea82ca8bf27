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
 * Runs downloads one job per entry into DownloadHelper.DOWNLOAD_DESTINATION and keeps the finished
 * works in the "download_list" playlist of DatabaseImpl, so the list survives a restart. A work
 * counts as downloaded only while its file exists.
 */
public class DownloadManagerImpl implements DownloadManager, DownloadJob.DownloadJobListener {

	public static final String TAG = "DownloadManagerImpl";
	private static final String DOWNLOAD_PLAYLIST = "download_list";

	private final DatabaseImpl mDatabase;
	private final ArrayList<DownloadJob> mQueuedJobs = new ArrayList<DownloadJob>();
	private final ArrayList<DownloadObserver> mObservers = new ArrayList<DownloadObserver>();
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

	private static boolean sameWork(WeiBo a, WeiBo b) {
		return a == b || (a != null && b != null && !TextUtils.isEmpty(a.tid) && a.tid.equals(b.tid));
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
			return null;
		}
		return DownloadHelper.getDownloadedFile(DownloadHelper.DOWNLOAD_DESTINATION, uid);
	}

	@Override
	public void download(PlaylistEntry entry) {
		if (entry == null || entry.getWeiBo() == null) {
			return;
		}
		WeiBo weibo = entry.getWeiBo();
		for (DownloadJob job : mQueuedJobs) {
			if (sameWork(job.getPlaylistEntry().getWeiBo(), weibo)) {
				job.start();
				return;
			}
		}
		for (WeiBo done : getArrayList()) {
			if (sameWork(done, weibo)) {
				return;
			}
		}
		DownloadJob job = new DownloadJob(entry, DownloadHelper.DOWNLOAD_DESTINATION);
		job.setListener(this);
		mQueuedJobs.add(job);
		notifyObservers();
		job.start();
	}

	@Override
	public ArrayList<DownloadJob> getQueuedDownloads() {
		return mQueuedJobs;
	}

	@Override
	public ArrayList<WeiBo> getArrayList() {
		ArrayList<WeiBo> list = getCompleted().getArraylist();
		boolean changed = false;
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
		return list;
	}

	@Override
	public void registerDownloadObserver(DownloadObserver observer) {
		if (observer != null && !mObservers.contains(observer)) {
			mObservers.add(observer);
		}
	}

	@Override
	public void deregisterDownloadObserver(DownloadObserver observer) {
		mObservers.remove(observer);
	}

	private void notifyObservers() {
		for (DownloadObserver observer : new ArrayList<DownloadObserver>(mObservers)) {
			observer.onDownloadChanged(this);
		}
	}

	@Override
	public void downloadStarted(DownloadJob job) {
		ULog.d(TAG, "download started: " + job.getPlaylistEntry().getWeiBo().tid);
		notifyObservers();
	}

	/**
	 * A finished job leaves the queue and its work joins the downloaded list; a job that ended
	 * short stays queued so download() can resume it.
	 */
	@Override
	public void downloadEnded(DownloadJob job) {
		ULog.d(TAG, "download ended: " + job.getDownloadedSize() + "/" + job.getTotalSize());
		if (job.isCompleted()) {
			mQueuedJobs.remove(job);
			getCompleted().addPlaylistEntry(job.getPlaylistEntry().getWeiBo(), false);
			saveCompleted();
		}
		notifyObservers();
	}
}
