/*
 * Shows a list of feed entries as song rows, each with an action button whose label and style
 * follow the song's download state. Taps on a row or button lead to fetching song info,
 * downloading, a record dialog, a mic-request broadcast or a detail screen. getView reads download
 * state from Channel, Song and Session on every bind, and it registers rows found downloading in
 * mLoadingHash through loadingSong. While that map is non-empty, a Timer posts to refreshHandler
 * every 500 ms, which drops songs that stopped downloading and redraws the list so progress labels
 * advance; the timer stops once the map empties. The isGetMic flag, fixed at construction,
 * switches the button to mic-request mode and turns off the row-tap detail screens.
 */
package cn.symetix.gallavia.adapter;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.symetix.gallavia.accompany.SimpleAccompanyActivity;
import cn.symetix.gallavia.ui.WeiBoListSimpleActivity;
import cn.symetix.gallavia.utils.DialogUtil;
import cn.symetix.gallavia.utils.RoomUtil;
import cn.symetix.gonghui.R;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.garretra.kshare.Session;
import com.garretra.kshare.adapter.ArrayListAdapter;
import com.garretra.kshare.http.ContextError;
import com.garretra.kshare.requestobjs.Channel;
import com.garretra.kshare.requestobjs.RequestObj;
import com.garretra.kshare.requestobjs.SimpleRequestListener;
import com.garretra.kshare.requestobjs.Song;
import com.garretra.kshare.requestobjs.WeiBo;
import com.garretra.kshare.requestobjs.WeiBoList;
import com.garretra.kshare.utils.ImageUtil;
import com.garretra.kshare.utils.KShareUtil;
import com.garretra.kshare.utils.ULog;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

public class SimpleWeiBoBanzouAdapter extends ArrayListAdapter<WeiBo> implements AdapterView.OnItemClickListener {

	private static final String TAG = "SimpleWeiBoBanzouAdapter";
	/**
	 * When true, the action button requests the mic instead of offering to sing, and row taps open
	 * nothing.
	 */
	private boolean isGetMic = false;
	/**
	 * Custom mic-request label; null or empty falls back to R.string.room_getmic wherever the
	 * label is set.
	 */
	private String getMicStr = "";
	DisplayImageOptions options = ImageUtil.getDefaultOption();
	private ImageLoader imgLoader;
	/**
	 * Songs keyed by uid whose rows must keep redrawing; the refresh timer runs only while this
	 * map is non-empty.
	 */
	private HashMap<String, Song> mLoadingHash = new HashMap<String, Song>();

	/**
	 * Receives the result of song.refresh(), which clickListener starts for a song that has no
	 * baseURL yet; a result still lacking baseURL shows an error toast, otherwise the download
	 * begins through downloadSong.
	 */
	private SimpleRequestListener songInfoListener = new SimpleRequestListener() {

		@Override
		public void onRequestFinished(RequestObj rObj) {
			super.onRequestFinished(rObj);
			if (rObj instanceof Song) {
				Song song = (Song) rObj;
				if (TextUtils.isEmpty(song.baseURL)) {
					KShareUtil.showToast(mContext, R.string.get_song_info_error);
				} else {
					downloadSong(song);
				}
			}
		}

		@Override
		public void onRequestFailed(RequestObj rObj) {
			super.onRequestFailed(rObj);
			// A failure with errno -1000 shows no toast; any other code is turned into a message
			// by ContextError.
			if (rObj.getErrno() != -1000) {
				KShareUtil.showToast(mContext, ContextError.getErrorString(rObj.getErrno(), rObj.getErrObj()));
			}
		}

		@Override
		public void onRequestCancel(RequestObj rObj) {
			super.onRequestCancel(rObj);
			if (rObj.getErrno() != -1000) {
				KShareUtil.showToast(mContext, ContextError.getErrorString(rObj.getErrno(), rObj.getErrObj()));
			}
		}
	};

	public SimpleWeiBoBanzouAdapter(Activity context, boolean getmic, String getmicstr) {
		super(context);
		this.isGetMic = getmic;
		this.getMicStr = getmicstr;
		imgLoader = ImageLoader.getInstance();
	}

	/**
	 * Returns null for an out-of-range position or a null entry, in which case getView binds
	 * nothing and hands back convertView unchanged.
	 */
	private Song getItemForSong(int position) {
		Song song = null;
		if (position >= 0 && position < getCount()) {
			WeiBo weibo = (WeiBo) getItem(position);
			if (weibo != null) {
				song = weibo.getSong();
			}
		}
		return song;
	}

	/**
	 * Binds a row in two passes: first the default label for the mode with the normal background
	 * and a hidden progress bar, then an override by download state. Each state branch also
	 * updates mLoadingHash: only the downloading state registers the song with the timer and the
	 * others unregister it, so redraws continue only for active downloads.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Song song = getItemForSong(position);
		if (song != null) {
			ViewHolder holder = null;
			// A recycled view without a tag is inflated anew, because the holder is read back from
			// the tag.
			if (convertView == null || convertView.getTag() == null) {
				convertView = LayoutInflater.from(mContext).inflate(R.layout.songlist_item_v3, null);
				holder = createHolder(convertView);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Clears visibility left on a recycled row before this song's state is applied.
			initHolder(holder, position);
			// Positions go into tags so the shared click listeners can look the item up again;
			// they are reset on every bind because rows are reused for other positions.
			holder.layout.setTag(Integer.valueOf(position));
			holder.layout.setOnClickListener(itemClickListener);
			holder.singer_name.setText(song.singer);
			holder.song_name.setText(song.name);

			imgLoader.displayImage(song.singer_pic, holder.song_pic, options);
			if (isGetMic) {
				if (getMicStr == null || getMicStr.isEmpty()) {
					holder.download_button.setText(R.string.room_getmic);
				} else {
					holder.download_button.setText(getMicStr);
				}
			} else {
				holder.download_button.setText(R.string.diange);
			}
			holder.download_button.setTag(Integer.valueOf(position));
			holder.download_button.setOnClickListener(clickListener);
			holder.song_item_btn_layout.setTag(Integer.valueOf(position));
			holder.song_item_btn_layout.setOnClickListener(clickListener);
			holder.download_button.setBackgroundResource(R.drawable.song_item_btn_v3_normal);
			holder.download_button.setTextAppearance(mContext, R.style.text_songitem_song_btn);

			ULog.d(TAG, "getview: " + song.uid);
			Song db_s = Channel.getDownloadSong(song.uid);
			if (db_s != null) {
				ULog.d(TAG, "getDownloadSong: " + db_s.uid + "; status: " + db_s.mSongStatus);
			}
			// States are tested in this order; a song matching none keeps the default label set
			// above.
			if (Song.isDownloaded(song.uid)) {
				ULog.d(TAG, "isDownloaded");
				if (isGetMic) {
					if (getMicStr == null || getMicStr.isEmpty()) {
						holder.download_button.setText(R.string.room_getmic);
					} else {
						holder.download_button.setText(getMicStr);
					}
				} else if (song.is_invite) {
					holder.download_button.setText(R.string.hechang);
				} else {
					holder.download_button.setText(R.string.singing);
				}
				holder.download_button.setBackgroundResource(R.drawable.song_item_btn_v3_press);
				holder.download_button.setTextAppearance(mContext, R.style.text_songitem_song_btn_normal);
				pauseSong(song);
			} else if (Song.isDownLoading(song.uid)) {
				ULog.d(TAG, "song downloading: " + song.uid);
				loadingSong(song);
				setProgress(holder.download_button, holder.download_pbar, song.uid, R.string.downing);
			} else if (Song.isDownloadPaused(song.uid)) {
				ULog.d(TAG, "isDownloadPaused");
				holder.download_button.setText(R.string.pause_down);
				holder.download_button.setTextAppearance(mContext, R.style.text_songitem_song_btn_normal);
				pauseSong(song);
			} else if (Song.isDownloadError(song.uid)) {
				ULog.d(TAG, "isDownloadError");
				// An error row shows the same progress label and bar as a running download, but is
				// not registered for refresh.
				setProgress(holder.download_button, holder.download_pbar, song.uid, R.string.downing);
				pauseSong(song);
			}
		}
		return convertView;
	}

	/**
	 * Session progress is a fraction scaled to a whole percent, e.g. 0.456 * 100 = 45.6, cast to
	 * 45; that number is formatted into textRes and also set on the progress bar.
	 */
	private void setProgress(Button download_button, ProgressBar download_pbar, String uid, int textRes) {
		int pro = (int) (Session.getSharedSession().getDownloadProgress(uid) * 100);
		ULog.d(TAG, "song progress: " + pro + "; uid: " + uid);
		String progress = String.format(mContext.getResources().getString(textRes), pro);
		download_button.setText(progress);
		download_button.setBackgroundDrawable(null);
		download_button.setTextAppearance(mContext, R.style.text_songitem_song_btn_normal);
		download_pbar.setVisibility(View.VISIBLE);
		download_pbar.setProgress(pro);
	}

	private void initHolder(ViewHolder holder, int position) {
		if (holder == null)
			return;
		holder.song_pic.setVisibility(View.VISIBLE);
		holder.download_pbar.setVisibility(View.GONE);
		holder.nolyric.setVisibility(View.GONE);
	}

	private ViewHolder createHolder(View convertView) {
		ViewHolder holder = new ViewHolder();
		holder.layout = (RelativeLayout) convertView.findViewById(R.id.song_item_layout);
		holder.song_pic = (ImageView) convertView.findViewById(R.id.song_item_image);
		holder.singer_name = (TextView) convertView.findViewById(R.id.song_item_singer);
		holder.song_name = (TextView) convertView.findViewById(R.id.song_item_name);
		holder.download_button = (Button) convertView.findViewById(R.id.song_item_btn);
		holder.download_pbar = (ProgressBar) convertView.findViewById(R.id.song_down_progressbar);
		holder.song_item_btn_layout = convertView.findViewById(R.id.song_item_btn_layout);
		holder.nolyric = (ImageView) convertView.findViewById(R.id.song_item_no_lyric);
		return holder;
	}

	// the song item onclick event
	View.OnClickListener clickListener = new View.OnClickListener() {

		// Uses the Channel's download record for this uid when one exists, so state is read from
		// that record. Then: no baseURL and not loading fetches song info (continued in
		// songInfoListener); loading pauses; downloaded sends the mic broadcast or opens the
		// record dialog, or downloads again if the file is gone; any other state starts the
		// download.
		@Override
		public void onClick(View v) {
			Song song = getItemForSong((Integer) v.getTag());

			Song sl = Channel.getDownloadSong(song.uid);
			if (sl != null) {
				song = sl;
			}
			if (TextUtils.isEmpty(song.baseURL) && !song.isLoading()) {
				song.setListener(songInfoListener);
				song.refresh();
			} else if (song.isLoading()) {
				song.pauseLoad();
			} else if (song.isDownloaded()) {
				// dianchang
				if (isGetMic) {
					File songfile = new File(song.fileURL);
					if (songfile.exists()) {
						RoomUtil.sendGetMicBroadcast(mContext, song);
					} else {
						KShareUtil.showToast(mContext, R.string.song_delete_for_error);
						song.download(false);
						loadingSong(song);
					}
				} else {
					File songfile = new File(song.fileURL);
					if (songfile.exists()) {
						showChangAlert(song);
					} else {
						KShareUtil.showToast(mContext, R.string.song_delete_for_error);
						song.download(false);
						loadingSong(song);
					}
				}
			} else {
				// download() with no argument is called only when a file already exists at
				// fileURL; an empty or missing path uses download(false).
				if (TextUtils.isEmpty(song.fileURL)) {
					song.download(false);
				} else {
					File songfile = new File(song.fileURL);
					if (songfile.exists()) {
						song.download();
					} else {
						song.download(false);
					}
				}
				// Registering the song starts the refresh timer so the row's label shows progress.
				loadingSong(song);
			}
		}
	};

	// 显示伴奏功能
	private void showChangAlert(Song song) {
		// 关闭软件盘
		KShareUtil.hideSoftInputFromActivity(mContext);
		DialogUtil.showRecordDialog(song, mContext);
	}

	// the song item onclick event
	View.OnClickListener itemClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (!isGetMic) {
				Song song = getItemForSong((Integer) v.getTag());
				ULog.i(TAG, "singer:" + song.singer + ",url:" + song.singer_pic);
				// 加入合唱
				if (song.is_invite) {
					// Invite songs open the chorus list for song.fcid; other songs open
					// SimpleAccompanyActivity.
					WeiBoList weibos = new WeiBoList(WeiBoList.WeiBoListType.ListHeChang);
					weibos.yqid = song.fcid;
					weibos.mTitle = "合唱列表";
					WeiBoListSimpleActivity.launch(mContext, weibos);
				} else {
					SimpleAccompanyActivity.launch(mContext, song);
				}

			}
		}
	};

	// 下载歌曲
	private void downloadSong(Song song) {
		// Clears the listener first so later refreshes of this song no longer reach
		// songInfoListener; the baseURL check repeats the listener's own check before downloading.
		if (song != null) {
			song.setListener(null);

			if (TextUtils.isEmpty(song.baseURL)) {
				KShareUtil.showToast(mContext, R.string.get_song_info_error);
			} else {
				if (TextUtils.isEmpty(song.fileURL)) {
					song.download(false);
				} else {
					File songfile = new File(song.fileURL);
					if (songfile.exists()) {
						song.download();
					} else {
						song.download(false);
					}
				}
				loadingSong(song);
			}
		}
	}

	/**
	 * Caches a row's child views on the row's tag so getView avoids repeated lookups.
	 */
	class ViewHolder {
		TextView downloadText;
		RelativeLayout layout;
		ImageView song_pic;
		TextView singer_name;
		TextView song_name;
		Button download_button;
		ProgressBar download_pbar;
		View song_item_btn_layout;
		ImageView nolyric;
		String id;
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
		if (!isGetMic) {
			Song song = getItemForSong(position);
			// 加入合唱
			if (song != null) {
				if (song.is_invite) {
					WeiBoList weibos = new WeiBoList(WeiBoList.WeiBoListType.ListHeChang);
					weibos.yqid = song.fcid;
					weibos.mTitle = "合唱列表";
					WeiBoListSimpleActivity.launch(mContext, weibos);
				} else {
					SimpleAccompanyActivity.launch(mContext, song);
				}
			}
		}
	}

	// 下载动画
	public void loadingSong(Song song) {
		// put replaces any earlier entry with the same uid, so each song is tracked once;
		// timerStart does nothing if the timer already runs.
		mLoadingHash.put(song.uid, song);
		timerStart();
	}

	public void pauseSong(Song song) {
		// Only stops redrawing for this song; it does not pause the download itself, which
		// clickListener does with pauseLoad.
		mLoadingHash.remove(song.uid);
	}

	private Timer mTimer;

	/**
	 * Nulling the field lets a later timerStart build a new Timer, since a cancelled
	 * java.util.Timer cannot be scheduled again.
	 */
	private void timerStop() {
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
	}

	private void timerStart() {
		if (mTimer == null) {
			mTimer = new Timer();
			// The timer thread only posts a message; list work runs in refreshHandler on the
			// looper of the thread that created the adapter.
			mTimer.scheduleAtFixedRate(new TimerTask() {
				@Override
				public void run() {
					refreshHandler.sendEmptyMessage(0);
				}

			}, 0, 500);
		}
	}

	Handler refreshHandler = new Handler() {
		@Override
		public void handleMessage(Message paramMessage) {
			// A song that no longer downloads leaves the map even when its row is not drawn
			// again (scrolled away or the screen left), so the timer can stop.
			Iterator<String> loading = mLoadingHash.keySet().iterator();
			while (loading.hasNext()) {
				if (!Song.isDownLoading(loading.next())) {
					loading.remove();
				}
			}
			// The list is redrawn once more when the map is empty, so final labels show before the
			// timer stops.
			if (mLoadingHash.size() > 0) {
				notifyDataSetChanged();
			} else {
				notifyDataSetChanged();
				timerStop();
			}
		}
	};
}
