package cn.symetix.gallavia.download;

import com.garretra.kshare.requestobjs.WeiBo;

import java.util.ArrayList;

/**
 * Downloads works to the phone and keeps the list of those whose files are on disk.
 */
public interface DownloadManager {

	/**
	 * Told whenever a download is queued, starts, ends or is removed.
	 */
	public interface DownloadObserver {
		public void onDownloadChanged(DownloadManager manager);
	}

	/**
	 * Queues the entry and starts fetching it; an entry already queued or downloaded is skipped.
	 */
	public void download(PlaylistEntry entry);

	/**
	 * Downloads not finished yet, in the order they were queued.
	 */
	public ArrayList<DownloadJob> getQueuedDownloads();

	/**
	 * The downloaded works whose files are still on disk.
	 */
	public ArrayList<WeiBo> getArrayList();

	public void registerDownloadObserver(DownloadObserver observer);

	public void deregisterDownloadObserver(DownloadObserver observer);
}
