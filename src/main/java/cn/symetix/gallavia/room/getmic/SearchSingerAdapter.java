/*
 * Adds nothing of its own: the one constructor hands the activity to the song studio adapter,
 * which does all the work.
 */
package cn.symetix.gallavia.room.getmic;

import android.app.Activity;

/**
 * The room's song search shows the same singer strip as the song studio's; this is that adapter,
 * under the name the room's search screens use.
 */
public class SearchSingerAdapter extends cn.symetix.gallavia.songstudio.SearchSingerAdapter {

	public SearchSingerAdapter(Activity c) {
		super(c);
	}
}
