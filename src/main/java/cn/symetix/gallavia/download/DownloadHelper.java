/*
 * Maps a download destination and a song uid to a file; getAbsolutePath settles the folder, and
 * getDownloadedFile names the file inside it.
 */
package cn.symetix.gallavia.download;

import com.garretra.kshare.utils.CommonUtil;

import java.io.File;

/**
 * Where downloads go on disk.
 */
public class DownloadHelper {

	/**
	 * Folder, under the app's root folder, that finished works are kept in.
	 */
	public static final String DOWNLOAD_DESTINATION = "download";

	/**
	 * An absolute destination is kept as it is; a relative one is taken under the app's root
	 * folder.
	 */
	public static String getAbsolutePath(String destination) {
		if (destination != null && destination.startsWith(File.separator)) {
			return destination;
		}
		// Example: "download" becomes the root folder plus /download, and null gives the root
		// folder itself.
		return new File(CommonUtil.getKshareRootPath(), destination == null ? "" : destination)
				.getAbsolutePath();
	}

	/**
	 * The file a downloaded song is stored in: its uid inside the destination folder.
	 */
	public static File getDownloadedFile(String destination, String songUid) {
		// No file is created here; callers check exists() themselves.
		return new File(getAbsolutePath(destination), songUid);
	}
}
