package cn.symetix.gallavia.download;

import android.os.AsyncTask;

import com.garretra.kshare.utils.ULog;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * AsyncTask that downloads one DownloadJob, notifying the job on the UI thread before the download
 * starts and after it ends, whether it succeeded or not.
 */
public class DownloadTask extends AsyncTask<Void, Integer, Boolean> {

	DownloadJob mJob;

	/**
	 * Set to true only once the response stream is open; cancelRunning clears it to stop the copy
	 * loop.
	 */
	public boolean running = false;

	public DownloadTask(DownloadJob job) {
		mJob = job;
	}

	@Override
	public void onPreExecute() {
		mJob.notifyDownloadStarted();
		super.onPreExecute();
	}

	@Override
	public Boolean doInBackground(Void... params) {
		Boolean result;
		try {
			// An IOException from the connection or the file is logged and reported as false
			// instead of being thrown out of the background thread.
			result = downloadFile(mJob);
		} catch (IOException e) {
			ULog.e("KShareApplication", "Download file faild reason-> " + e.getMessage());
			result = false;
		}

		return result;
	}

	@Override
	public void onPostExecute(Boolean result) {
		mJob.notifyDownloadEnded();
		super.onPostExecute(result);
	}

	public void cancelRunning(Boolean isCancel) {
		running = false;
		this.cancel(isCancel);

	}

	/**
	 * Downloads the job's song into its destination folder, resuming after
	 * the bytes already present in the file.
	 * 
	 * @param job
	 * @return true if the response stream was read, false otherwise
	 * @throws IOException
	 */
	@SuppressWarnings("resource")
	public Boolean downloadFile(DownloadJob job) throws IOException {
		PlaylistEntry mPlaylistEntry = job.getPlaylistEntry();
		String mDestination = job.getDestination();
		ULog.i("KShareApplication", "creating file");
		String path = DownloadHelper.getAbsolutePath(mDestination);
		String fileName = mPlaylistEntry.getFanchangSong().uid;

		// create folder for destination
		try {
			File filePath = new File(path);

			if (filePath.mkdirs()) {
				ULog.i("KShareApplication", "Directory: " + path + " created");
			}

		} catch (Exception e) {
			ULog.e("KShareApplication", "Error creating folder", e);
			return false;
		}

		// create file
		File file = new File(path, fileName);
		mJob.setFileURL(file.getAbsolutePath());

		long fileLength = file.length();

		// request only the bytes not yet on disk
		HttpURLConnection connection = (HttpURLConnection) new URL(mPlaylistEntry
				.getFanchangSong().baseURL).openConnection();
		connection.setRequestMethod("GET");

		// Asks only for bytes from the current file length onward, so a file with 1000 bytes
		// already on disk sends "bytes=1000-".
		connection.addRequestProperty("Range", "bytes=" + fileLength + "-");
		connection.connect();
		if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
			// the server sent the whole body, so start again from the first byte
			fileLength = 0;
		}

		// Total is the bytes kept plus the length of this response, e.g. 1000 + 4000 = 5000;
		// when the content length is unknown, getContentLength returns -1 and the total comes out
		// one short.
		job.setTotalSize(fileLength + connection.getContentLength());
		job.setDownloadedSize(fileLength);

		RandomAccessFile randomAccessFile = new RandomAccessFile(file, "rw");
		// The file is cut to the bytes kept and the new bytes go after them, matching the Range
		// start (or the first byte after a whole-body reply).
		randomAccessFile.setLength(fileLength);
		randomAccessFile.seek(fileLength);
		InputStream in = connection.getInputStream();
		if (in != null) {
			byte[] buffer = new byte[1024];
			int lenght = 0;
			running = true;
			// Clearing running from cancelRunning stops the loop after the current read; the bytes
			// written so far stay in the file for the next resume.
			while (running && ((lenght = in.read(buffer)) > 0)) {
				randomAccessFile.write(buffer, 0, lenght);
				job.setDownloadedSize(job.getDownloadedSize() + lenght);
			}

			randomAccessFile.close();
			return true;
		}

		randomAccessFile.close();
		return false;
	}
}
