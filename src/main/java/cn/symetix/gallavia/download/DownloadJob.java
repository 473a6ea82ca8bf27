package cn.symetix.gallavia.download;

/**
 * One download: the entry to fetch, the folder it goes to, the file written and how far it has
 * come. A DownloadTask does the transfer and reports start and end back here, and the job passes
 * them on to its listener.
 */
public class DownloadJob {

	public interface DownloadJobListener {
		public void downloadStarted(DownloadJob job);

		public void downloadEnded(DownloadJob job);
	}

	private final PlaylistEntry mPlaylistEntry;
	private final String mDestination;
	private String mFileURL;
	private long mTotalSize;
	private long mDownloadedSize;
	private boolean mRunning;
	private DownloadTask mDownloadTask;
	private DownloadJobListener mListener;

	public DownloadJob(PlaylistEntry playlistEntry, String destination) {
		mPlaylistEntry = playlistEntry;
		mDestination = destination;
	}

	public void setListener(DownloadJobListener listener) {
		mListener = listener;
	}

	/**
	 * Starts the transfer on a new task; a job already running is left alone.
	 */
	public void start() {
		if (mRunning) {
			return;
		}
		mRunning = true;
		mDownloadTask = new DownloadTask(this);
		mDownloadTask.execute();
	}

	public void notifyDownloadStarted() {
		if (mListener != null) {
			mListener.downloadStarted(this);
		}
	}

	public void notifyDownloadEnded() {
		mRunning = false;
		mDownloadTask = null;
		if (mListener != null) {
			mListener.downloadEnded(this);
		}
	}

	/**
	 * True once every byte of a known length is on disk.
	 */
	public boolean isCompleted() {
		return mTotalSize > 0 && mDownloadedSize >= mTotalSize;
	}

	/**
	 * Percent done, 0 while the length is unknown.
	 */
	public int getProgress() {
		if (mTotalSize <= 0) {
			return 0;
		}
		return (int) Math.min(100, mDownloadedSize * 100 / mTotalSize);
	}

	public PlaylistEntry getPlaylistEntry() {
		return mPlaylistEntry;
	}

	public String getDestination() {
		return mDestination;
	}

	public String getFileURL() {
		return mFileURL;
	}

	public void setFileURL(String fileURL) {
		mFileURL = fileURL;
	}

	public long getTotalSize() {
		return mTotalSize;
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
