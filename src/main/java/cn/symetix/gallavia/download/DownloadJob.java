/*
 * Holds the state of one download as plain fields with no checks or locking. The entry and
 * destination are read through getters; the file URL and total size are set through setters; the
 * downloaded size can be both set and read, so progress can be carried from one call to the next.
 */
package cn.symetix.gallavia.download;

/**
 * One download: the entry to fetch, the folder it goes to, the file written and how far it has
 * come. A DownloadTask does the transfer and reports start and end back here. No job is made in
 * the app (nothing starts a download), so its start and end go to no one.
 */
public class DownloadJob {

	private PlaylistEntry mPlaylistEntry;
	private String mDestination;
	private String mFileURL;
	private long mTotalSize;
	private long mDownloadedSize;

	public void notifyDownloadStarted() {
	}

	public void notifyDownloadEnded() {
	}

	public PlaylistEntry getPlaylistEntry() {
		return mPlaylistEntry;
	}

	public String getDestination() {
		return mDestination;
	}

	public void setFileURL(String fileURL) {
		mFileURL = fileURL;
	}

	public void setTotalSize(long totalSize) {
		mTotalSize = totalSize;
	}

	public long getDownloadedSize() {
		return mDownloadedSize;
	}

	public void setDownloadedSize(long downloadedSize) {
		mDownloadedSize = downloadedSize;
	}
}
