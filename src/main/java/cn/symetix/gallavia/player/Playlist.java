/*
 * Holds the works to play and the index of the selected one, and moves that index for next and
 * prev by mode. NORMAL steps and wraps round, REPEAT keeps the index, and SHUFFLE picks another
 * index at random. Setting or adding entries keeps the index valid: -1 only while the list is
 * empty.
 */
package cn.symetix.gallavia.player;

import android.text.TextUtils;

import com.garretra.kshare.requestobjs.WeiBo;

import java.util.ArrayList;
import java.util.Random;

/**
 * Ordered list of works (WeiBo) with one selected track. How next and prev move the selection
 * follows the playback mode.
 */
public class Playlist {

	public enum PlaylistPlaybackMode {
		/** 顺序播放：到末尾后回到第一首 */
		NORMAL,
		/** 单曲循环 */
		REPEAT,
		/** 随机播放 */
		SHUFFLE
	}

	/**
	 * getArraylist returns this same list object, so a caller's changes alter the playlist
	 * directly.
	 */
	private ArrayList<WeiBo> mArraylist = new ArrayList<WeiBo>();

	/** Position of the selected track, -1 when nothing is selected. */
	private int mSelected = -1;

	private PlaylistPlaybackMode mPlaybackMode = PlaylistPlaybackMode.NORMAL;

	private Random mRandom = new Random();

	public ArrayList<WeiBo> getArraylist() {
		return mArraylist;
	}

	/**
	 * Replaces the tracks; the first one becomes selected, or none for an empty list.
	 */
	public void setArraylist(ArrayList<WeiBo> arraylist) {
		// A null list becomes an empty one, so the methods never see null.
		mArraylist = arraylist != null ? arraylist : new ArrayList<WeiBo>();
		mSelected = mArraylist.isEmpty() ? -1 : 0;
	}

	/**
	 * Adds a work at the end of the list. A work already in the list (same tid) is not added
	 * twice. With select true the work becomes the selected track.
	 */
	public void addPlaylistEntry(WeiBo weibo, boolean select) {
		if (weibo == null) {
			return;
		}
		int index = indexOf(weibo);
		if (index < 0) {
			mArraylist.add(weibo);
			index = mArraylist.size() - 1;
		}
		// The first entry added to a playlist with no selection becomes selected even when select
		// is false.
		if (select || mSelected < 0) {
			mSelected = index;
		}
	}

	private int indexOf(WeiBo weibo) {
		for (int i = 0; i < mArraylist.size(); i++) {
			WeiBo item = mArraylist.get(i);
			// Entries match by identity, or by equal tid when the new work's tid is non-empty. A
			// work with an empty tid matches only itself.
			if (item == weibo || (!TextUtils.isEmpty(weibo.tid) && weibo.tid.equals(item.tid))) {
				return i;
			}
		}
		return -1;
	}

	public int size() {
		return mArraylist.size();
	}

	public boolean isEmpty() {
		return mArraylist.isEmpty();
	}

	/**
	 * The selected work, or null when the list is empty.
	 */
	public WeiBo getSelectedTrack() {
		if (mSelected < 0 || mSelected >= mArraylist.size()) {
			return null;
		}
		return mArraylist.get(mSelected);
	}

	/**
	 * Selects the track at index; an index outside the list is ignored.
	 */
	public void select(int index) {
		if (index >= 0 && index < mArraylist.size()) {
			mSelected = index;
		}
	}

	public void selectNext() {
		move(true);
	}

	public void selectPrev() {
		move(false);
	}

	private void move(boolean forward) {
		if (isEmpty()) {
			return;
		}
		switch (mPlaybackMode) {
		// REPEAT leaves the index unchanged, so next and prev replay the same track.
		case REPEAT:
			break;
		case SHUFFLE:
			mSelected = randomOther();
			break;
		default:
			if (forward) {
				// With 3 tracks and index 2, forward gives (2 + 1) % 3 = 0.
				mSelected = (mSelected + 1) % mArraylist.size();
			} else {
				// Going back from 0, or from -1, gives the last track.
				mSelected = mSelected <= 0 ? mArraylist.size() - 1 : mSelected - 1;
			}
			break;
		}
	}

	/** A random position other than the selected one while the list holds more than one. */
	private int randomOther() {
		int size = mArraylist.size();
		if (size == 1) {
			return 0;
		}
		// Draws from size - 1 values and skips over the selected index. With 4 tracks and index 1,
		// draws 0, 1 and 2 give 0, 2 and 3, so each other track is equally likely.
		int index = mRandom.nextInt(size - 1);
		return index >= mSelected ? index + 1 : index;
	}

	public PlaylistPlaybackMode getPlaylistPlaybackMode() {
		return mPlaybackMode;
	}

	public void setPlaylistPlaybackMode(PlaylistPlaybackMode mode) {
		// A null mode falls back to NORMAL, so move always has a mode.
		mPlaybackMode = mode != null ? mode : PlaylistPlaybackMode.NORMAL;
	}
}
