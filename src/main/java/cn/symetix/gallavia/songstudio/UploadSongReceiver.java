/*
 * Handles two broadcasts. An upload saves the "song" extra locally and sets selectWorkFragment, so
 * SongStudioFragment opens its works page on the next resume. A share passes the "weibo" extra to
 * SnsService, with every other argument null.
 */
package cn.symetix.gallavia.songstudio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.garretra.kshare.KShareApplication;
import com.garretra.kshare.requestobjs.Song;
import com.garretra.kshare.requestobjs.WeiBo;
import com.garretra.kshare.thirdblog.SnsService;
import com.garretra.kshare.utils.ULog;

public class UploadSongReceiver extends BroadcastReceiver {

	/**
	 * Public but not final, and compared against the intent's action by equals.
	 */
	public static String ACTION_UPLOAD_SONG = "com.gallavia.action.uploadsong";
	public static String ACTION_SHARE_SONG = "com.gallavia.action.sharesong";

	@Override
	public void onReceive(Context context, Intent intent) {
		if (ACTION_UPLOAD_SONG.equals(intent.getAction())) {
			KShareApplication.getInstance().selectWorkFragment = true;
			ULog.d("UploadSongReceiver", intent.getAction());
			// Assumes the intent carries a "song" extra of type Song.
			Song mixedSong = (Song) intent.getExtras().get("song");
			mixedSong.saveLocal();

		} else if (ACTION_SHARE_SONG.equals(intent.getAction())) {
			WeiBo weibo = (WeiBo) intent.getExtras().getSerializable("weibo");
			SnsService.doWeiboShareToQQWeibo(null, weibo, null, null, null, null);
		}
	}

}
