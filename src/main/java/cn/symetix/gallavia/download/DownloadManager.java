package cn.symetix.gallavia.download;

import com.garretra.kshare.requestobjs.WeiBo;

import java.util.ArrayList;

/**
 * Keeps the list of the downloaded works whose files are on the phone.
 */
public interface DownloadManager {

	/**
	 * The downloaded works whose files are still on disk.
	 */
	public ArrayList<WeiBo> getArrayList();
}
