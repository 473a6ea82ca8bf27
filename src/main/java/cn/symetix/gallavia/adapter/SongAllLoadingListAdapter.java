/*
 * Adapts two song lists to a pinned-header sectioned list: section 0 is mList and an optional
 * section 1 is mOtherList under its own title. Each row shows the song, and its action button
 * shows a label or a progress bar chosen by ctype (Upload, Search or Download) and by the song's
 * upload or download state. Rows drawn while loading are put in mLoadingHash, which starts a 500
 * ms Timer whose ticks reach refreshHandler; the handler drops finished songs, redraws the list,
 * and stops the timer once the map is empty. The click listeners get the song back from a
 * PositionTag stored on the view, then start, pause or resume transfers, or open other screens; a
 * long press on Upload or Download rows deletes the song after a confirm dialog.
 */
package cn.symetix.gallavia.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.symetix.gallavia.accompany.SimpleAccompanyActivity;
import cn.symetix.gallavia.pinnedheaderlistview.SectionedBaseAdapter;
import cn.symetix.gallavia.record.EnjoyOwnWorksActivity;
import cn.symetix.gallavia.ui.BanzouSimpleActivity;
import cn.symetix.gallavia.ui.SendMessageActivity;
import cn.symetix.gallavia.ui.SongProgressLoadingDialog;
import cn.symetix.gallavia.ui.WeiBoListSimpleActivity;
import cn.symetix.gallavia.utils.DialogUtil;
import cn.symetix.gallavia.utils.RoomUtil;
import cn.symetix.gonghui.R;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.garretra.kshare.Session;
import com.garretra.kshare.adapter.ArrayListAdapter;
import com.garretra.kshare.requestobjs.Channel;
import com.garretra.kshare.requestobjs.RequestObj;
import com.garretra.kshare.requestobjs.Song;
import com.garretra.kshare.requestobjs.WeiBo;
import com.garretra.kshare.requestobjs.WeiBoList;
import com.garretra.kshare.thirdblog.SnsService;
import com.garretra.kshare.utils.ImageUtil;
import com.garretra.kshare.utils.KShareUtil;
import com.garretra.kshare.utils.ULog;
import com.garretra.kshare.widget.MMAlert;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("ResourceAsColor")
public class SongAllLoadingListAdapter extends SectionedBaseAdapter {

	/**
	 * Non-null only while the refresh timer runs; timerStart creates it only when null, so
	 * repeated loadingSong calls share one timer, and timerStop cancels it and sets it back to
	 * null.
	 */
	private Timer mTimer;

	protected LayoutInflater mInflater;
	/**
	 * Rows of section 0. Each constructor creates it through initBaseContext; the add and refresh
	 * methods change it, and the click listeners index into it.
	 */
	protected List<Song> mList;
	/**
	 * Holds the same Activity as context; both are set from the constructor argument.
	 */
	public Activity mContext;
	private Activity context;
	private ImageLoader imgLoader;
	/**
	 * Picks the branch taken by getItemView and the click listeners; Upload reads upload progress,
	 * and every other type reads download progress.
	 */
	private Channel.ChannelType ctype = Channel.ChannelType.Search;
	private static final String TAG = "SongLoadingListAdapter";

	private ArrayListAdapter.OnNotifyDataSetChangedListener mNotifyListener = null;

	private boolean isLimit = false;
	private boolean keepHead = false;

	DisplayImageOptions options = ImageUtil.getDefaultOption();

	/**
	 * When false the singer picture is hidden and gets no click listener.
	 */
	private boolean showSingerHead = true;

	/**
	 * When true the button of a downloaded song shows getMicStr, or a default label if that is
	 * empty, and tapping it sends the get-mic broadcast; row and image taps do nothing and
	 * long-press deletion is off.
	 */
	private boolean isGetMic = false;
	private String getMicStr = "";
	private String mOtherTitle = "";
	/**
	 * Null or empty means the list has one section only.
	 */
	private List<Song> mOtherList = null;

	/**
	 * Built with the no-argument Handler, so it is bound to the looper of the thread that creates
	 * the adapter; the Timer thread only posts messages here, and the adapter is touched on that
	 * thread.
	 */
	Handler refreshHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			// A song that no longer downloads leaves the map even when its row is not drawn
			// again (scrolled away or the screen left), so the timer can stop.
			Iterator<String> loading = mLoadingHash.keySet().iterator();
			while (loading.hasNext()) {
				if (!Song.isDownLoading(loading.next())) {
					loading.remove();
				}
			}
			// Both branches redraw, so the last state of a finished song is drawn once more before
			// the timer stops.
			if (mLoadingHash.size() > 0) {
				SongAllLoadingListAdapter.this.notifyDataSetChanged();
			} else {
				SongAllLoadingListAdapter.this.notifyDataSetChanged();
				timerStop();
			}
		}
	};

	/**
	 * Songs being loaded, keyed by uid, so adding the same song twice replaces the entry instead
	 * of duplicating it. loadingSong and the click listener add entries; pauseSong, getItemView
	 * and the handler's pruning remove them.
	 */
	private HashMap<String, Song> mLoadingHash = new HashMap<String, Song>();

	public SongAllLoadingListAdapter(Activity context, Channel.ChannelType type) {
		// initBaseContext must run first because it creates mList; the three constructors differ
		// only in which display flags they set.
		this.initBaseContext(context);
		this.context = context;
		imgLoader = ImageLoader.getInstance();
		this.ctype = type;
		showSingerHead = true;
	}

	public SongAllLoadingListAdapter(Activity context, Channel.ChannelType type,
			boolean showSingerHead) {
		this.initBaseContext(context);
		this.context = context;
		imgLoader = ImageLoader.getInstance();
		this.ctype = type;
		this.showSingerHead = showSingerHead;
	}

	public SongAllLoadingListAdapter(Activity context, Channel.ChannelType type,
			boolean showSingerHead, boolean isGetMic, String getMicStr) {
		this.initBaseContext(context);
		this.context = context;
		imgLoader = ImageLoader.getInstance();
		this.ctype = type;
		this.showSingerHead = showSingerHead;
		this.isGetMic = isGetMic;
		this.getMicStr = getMicStr;
	}
	
	/**
	 * Sets or replaces the second section and redraws; a null or empty list leaves one section,
	 * because getSectionCount then returns 1.
	 */
	public void addOtherMore(String title, List<Song> songs) {
		mOtherTitle = title;
		mOtherList = songs;
		this.notifyDataSetChanged();
	}

	private void initBaseContext(Activity context) {
		mList = new ArrayList<Song>();
		mContext = context;
		mInflater = LayoutInflater.from(context);
	}

	int[] colors = { R.color.left_red, R.color.left_yellow, R.color.left_blue,
			R.color.left_green, R.color.left_zi };
	int[] colorvalues = { -96875, -536462, -7413303, -4986540, -1728029 };

	/**
	 * Wraps the position around the value table, e.g. position 7 gives 7 % 5 = 2, the third value.
	 */
	private int getColor(int position) {
		position = position % colorvalues.length;
		return colorvalues[position];
	}

	/**
	 * Does not notify, so the caller must redraw afterwards, e.g. through addItem with notify set
	 * to true.
	 */
	public void clearItem() {
		mList.clear();
	}

	/**
	 * A null song is skipped, but the redraw still happens when notify is true.
	 */
	public void addItem(Song song, boolean notify) {
		if (song != null) {
			mList.add(song);
		}
		if (notify) {
			notifyDataSetChanged();
		}
	}

	/**
	 * A null list does nothing at all; an empty list adds nothing but still redraws.
	 */
	public void addItem(List<Song> songList) {
		if (songList != null) {
			if (songList.size() > 0) {
				mList.addAll(songList);
			}
			notifyDataSetChanged();
		}
	}

	/**
	 * location must lie within 0..size of mList when songList is non-empty, or List.addAll throws
	 * IndexOutOfBoundsException.
	 */
	public void addItem(int location, List<Song> songList) {
		if (songList != null) {
			if (songList.size() > 0) {
				mList.addAll(location, songList);
			}
			notifyDataSetChanged();
		}
	}

	/**
	 * Replaces the whole content; a null list leaves the current rows as they are.
	 */
	public void refreshUI(List<Song> songList) {
		if (songList != null) {
			mList.clear();
			mList.addAll(songList);
			notifyDataSetChanged();
		}
	}

	/**
	 * Reads the session's progress for uid as a fraction, scales it by 100 and truncates it; e.g.
	 * 0.457 becomes 45.7, which shows as 45 in the format string and on the bar. The button
	 * background is removed while the bar is shown.
	 */
	private void setProgress(Button download_button, ProgressBar download_pbar,
			String uid, int progressStrId) {
		float pro = 0.0f;
		switch (ctype) {
		case Upload:
			pro = Session.getSharedSession().getUploadProgress(uid);
			break;

		default:
			pro = Session.getSharedSession().getDownloadProgress(uid);
			break;
		}

		pro *= 100.0f;

		String progress = String.format(context.getResources().getString(
				progressStrId), (int) pro);
		download_button.setText(progress);
		download_button.setBackgroundDrawable(null);
		download_pbar.setVisibility(View.VISIBLE);
		download_pbar.setProgress((int) pro);
	}

	/**
	 * Hides the soft keyboard before the record dialog opens over the activity.
	 */
	private void showChangAlert(Song song) {
		KShareUtil.hideSoftInputFromActivity(context);
		DialogUtil.showRecordDialog(song, context);
	}

	/**
	 * Cached child views of one row; id keeps the uid of the song last bound, so the picture is
	 * reloaded only when the row shows another song.
	 */
	class ViewHolder {
		RelativeLayout layout;
		ImageView song_pic;
		TextView singer_name, song_name;
		Button download_button;
		public View song_item_btn_layout;
		ProgressBar download_pbar;
		TextView downloadText;
		ImageView nolyric;
		String id;
	}

	/**
	 * Asks for confirmation. On confirm, deletes the local file if it exists, removes the song
	 * from the channel list that matches ctype and from mList, drops it from the loading map and
	 * redraws.
	 */
	private void removeSongFile(final Song song) {

		MMAlert.showMyAlertDialog(
				mContext,
				mContext.getString(R.string.alert),
				mContext.getString(R.string.alert_remove_song) + "\""
						+ song.name + "\"?", R.string.ok, R.string.cancel,
				new MMAlert.OnAlertSelectId() {

					@Override
					public void onClick(int whichButton) {
						switch (whichButton) {
						// confirm button
						case 102:
							File file = new File(song.fileURL);
							ULog.d(TAG, "song.fileURL=" + song.fileURL);
							if (file.exists()) {
								file.delete();
								ULog.d(TAG, "file.delete=" + song.fileURL);
							}

							if (ctype == Channel.ChannelType.Upload) {
								song.removeUpload();
								Channel.getUploadSongs().remove(song);
							} else if (ctype == Channel.ChannelType.Download) {
								song.removeDownload();
								Channel.getDownloadSongs().remove(song);
							}
							mList.remove(song);
							// Without this the timer would keep redrawing for a song that is no
							// longer listed.
							pauseSong(song);
							SongAllLoadingListAdapter.this.notifyDataSetChanged();
							break;
						default:
							break;
						}
					}
				});
	}

	/**
	 * Called each time a loading row is drawn; a repeated put only replaces the entry, and
	 * timerStart does nothing while a timer already runs.
	 */
	public void loadingSong(Song song) {
		mLoadingHash.put(song.uid, song);
		timerStart();
	}

	/**
	 * Does not stop the timer; the handler stops it on its next tick once the map is empty.
	 */
	public void pauseSong(Song song) {
		mLoadingHash.remove(song.uid);
	}

	private void timerStop() {
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
	}

	/**
	 * The first tick fires at once, then one every 500 ms; each tick only posts message 0 to
	 * refreshHandler.
	 */
	private void timerStart() {
		if (mTimer == null) {
			mTimer = new Timer();
			mTimer.scheduleAtFixedRate(new TimerTask() {
				@Override
				public void run() {
					refreshHandler.sendEmptyMessage(0);
				}
			}, 0, 500);
		}
	}

	/**
	 * Section 0 reads mList and section 1 reads mOtherList; a negative or too large position, or
	 * any other section, gives null, which getItemView and the listeners treat as nothing to bind
	 * or act on.
	 */
	@Override
	public Object getItem(int section, int position) {
		Object obj = null;
		if (position >= 0) {
			switch (section) {
			case 0:
				if (mList != null && mList.size() > position) {
					obj = mList.get(position);
				}
				break;
				
			case 1:
				if (mOtherList != null && mOtherList.size()>position) {
					obj = mOtherList.get(position);
				}
				break;

			default:
				break;
			}
		}

		return obj;
	}

	@Override
	public long getItemId(int section, int position) {
		return 0;
	}

	@Override
	public int getSectionCount() {
		if (mOtherList != null && mOtherList.size() > 0) {
			return 2;
		} else {
			return 1;
		}
	}

	/**
	 * Section 1 counts 0 while mOtherList is null or empty.
	 */
	@Override
	public int getCountForSection(int section) {
		int count = 0;

		switch (section) {
		case 0:
			count = mList.size();
			break;
			
		case 1:
			if (mOtherList != null && mOtherList.size()>0) {
				count = mOtherList.size();
			}
			break;

		default:
			break;
		}

		return count;
	}

	/**
	 * When getItem yields null, the given convertView is returned as it is, without binding.
	 */
	@Override
	public View getItemView(int section, int position, View convertView,
			ViewGroup parent) {
		Song song = (Song) this.getItem(section, position);

		ViewHolder viewHolder = null;

		if (song != null) {
			// Reuses a row only if it carries a ViewHolder tag; otherwise it inflates a new row
			// and caches its child views.
			if (convertView != null && convertView.getTag() != null) {
				viewHolder = (ViewHolder) convertView.getTag();
			} else {
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.songlist_item_v3, null);
				viewHolder = new ViewHolder();
				viewHolder.layout = (RelativeLayout) convertView
						.findViewById(R.id.song_item_layout);
				viewHolder.song_pic = (ImageView) convertView
						.findViewById(R.id.song_item_image);
				viewHolder.singer_name = (TextView) convertView
						.findViewById(R.id.song_item_singer);
				viewHolder.song_name = (TextView) convertView
						.findViewById(R.id.song_item_name);
				viewHolder.download_button = (Button) convertView
						.findViewById(R.id.song_item_btn);
				viewHolder.download_pbar = (ProgressBar) convertView
						.findViewById(R.id.song_down_progressbar);
				viewHolder.song_item_btn_layout = convertView
						.findViewById(R.id.song_item_btn_layout);
				viewHolder.nolyric = (ImageView) convertView
						.findViewById(R.id.song_item_no_lyric);
				convertView.setTag(viewHolder);
			}

			// Each clickable view stores its own PositionTag, so listeners find the current song
			// at click time even after the row is reused.
			viewHolder.layout.setTag(new PositionTag(section, position));
			viewHolder.layout.setOnClickListener(itemClickListener);

			if (showSingerHead) {
				if (viewHolder.id != song.uid) { // reload the image only when the row shows another song
					if (ctype == Channel.ChannelType.Upload
							&& song.uploadCoverImg != null) {
						imgLoader.displayImage("file://" + song.uploadCoverImg,
								viewHolder.song_pic, options);
					} else {
						imgLoader.displayImage(song.singer_pic,
								viewHolder.song_pic, options);
					}
				}
				viewHolder.song_pic.setVisibility(View.VISIBLE);
				viewHolder.song_pic
						.setTag(new PositionTag(section, position));
				viewHolder.song_pic.setOnClickListener(itemImageClickListener);
			} else {
				viewHolder.song_pic.setVisibility(View.GONE);
			}
			viewHolder.singer_name.setText(song.singer);
			viewHolder.song_name.setText(song.name);
			// Style, background, progress bar and the no-lyric mark are reset on every bind
			// because a reused row may still show the state of another song.
			viewHolder.download_button
					.setTextAppearance(mContext,
							R.style.text_songitem_song_btn_normal);
			viewHolder.download_button.setTag(new PositionTag(section,
					position));
			viewHolder.download_button.setOnClickListener(clickListener);
			viewHolder.song_item_btn_layout.setTag(new PositionTag(section,
					position));
			viewHolder.song_item_btn_layout.setOnClickListener(clickListener);
			viewHolder.download_button
					.setBackgroundResource(R.drawable.song_item_btn_v3_normal);
			viewHolder.download_pbar.setVisibility(View.GONE);

			// Reset to GONE because the view may be reused.
			viewHolder.nolyric.setVisibility(View.GONE);

			// s is the song whose state drives the button; for Search it is replaced by the
			// downloaded copy, or by null when there is none.
			Song s = song;
			viewHolder.id = song.uid;
			switch (ctype) {
			case Upload:
				if (s.isUploaded()) {
					viewHolder.download_button.setText(R.string.xinshang);
					viewHolder.download_button
							.setTextAppearance(mContext,
									R.style.text_songitem_song_btn);
					// Rows that are not loading leave the map, so the map holds only rows shown as
					// loading.
					pauseSong(s);
				} else if (s.isLoading()) {
					setProgress(viewHolder.download_button,
							viewHolder.download_pbar, s.uid,
							R.string.uploading);
					loadingSong(s);
				} else if (s.isPaused()) {
					viewHolder.download_button.setText(R.string.public_send);
					pauseSong(s);
				} else if (s.isDefault()) {
					viewHolder.download_button.setText(R.string.public_send);
					viewHolder.download_button
							.setBackgroundResource(R.drawable.song_item_btn_v3_press);
					pauseSong(s);
				}
				viewHolder.layout
						.setOnLongClickListener(mOnItemLongClickListener);
				break;
			// Looks up a downloaded copy by uid; with none the button asks to start downloading
			// and s stays null, so the Download branch skips its state checks; otherwise the first
			// copy is used.
			case Search:
				s = null;
				List<Song> sl = Channel.getDownloadSongs(song.uid);
				viewHolder.download_button.setSelected(false);
				if (sl == null || sl.size() == 0) {
					viewHolder.download_button
							.setText(R.string.begin_down);
					viewHolder.download_button
							.setTextAppearance(mContext,
									R.style.text_songitem_song_btn);
				} else {
					s = sl.get(0);
				}

				// Shows the no-lyric mark when the search result's lyric type is anything other
				// than 1; the downloaded copy is checked the same way below.
				if (song != null) {
					if (song.mLrctype != 1) {
						viewHolder.nolyric.setVisibility(View.VISIBLE);
					}
				}
				// falls through to Download
			case Download:
				if (s != null) {
					if (s.mLrctype != 1) {
						viewHolder.nolyric.setVisibility(View.VISIBLE);
					}
					// Checks run in order: downloaded, downloading, paused, error; a song that
					// fits none keeps the reset defaults.
					if (Song.isDownloaded(s.uid)) {
						if (isGetMic) {
							if (TextUtils.isEmpty(getMicStr)) {
								viewHolder.download_button
										.setText(R.string.room_getmic);
							} else {
								viewHolder.download_button.setText(getMicStr);
							}
						} else if (s.is_invite) {
							viewHolder.download_button
									.setText(R.string.hechang);
						} else {
							viewHolder.download_button
									.setText(R.string.singing);
						}
						viewHolder.download_button
								.setBackgroundResource(R.drawable.song_item_btn_v3_press);
						pauseSong(s);
					} else if (Song.isDownLoading(s.uid)) {
						loadingSong(s);
						setProgress(viewHolder.download_button,
								viewHolder.download_pbar, s.uid,
								R.string.downing);
					} else if (Song.isDownloadPaused(s.uid)) {
						viewHolder.download_button.setText(R.string.pause_down);
						viewHolder.download_button
								.setBackgroundResource(R.color.btn_xuchuan_bg_c180bf);
						pauseSong(s);
					} else if (Song.isDownloadError(s.uid)) {
						setProgress(viewHolder.download_button,
								viewHolder.download_pbar, s.uid,
								R.string.downing);
						pauseSong(s);
					}
				}
				viewHolder.layout
						.setOnLongClickListener(mOnItemLongClickListener);
				break;
			}
		}

		return convertView;
	}

	/**
	 * Handles taps on the action button and on its surrounding layout; the tag may be a plain
	 * index into mList or a PositionTag.
	 */
	View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			Object obj = v.getTag();
			Song song = null;

			if (obj != null) {

				if (obj instanceof Integer) {
					song = mList.get((Integer) obj);
				} else if (obj instanceof PositionTag) {
					PositionTag positionTag = (PositionTag) obj;
					song = (Song) getItem(positionTag.section,
							positionTag.position);
				}

				if (song == null)
					return;

				// Prefers the copy held in the download list, so the state checks and actions
				// apply to the object the download channel tracks, as in getItemView.
				Song sl = Channel.getDownloadSong(song.uid);
				if (sl != null) {
					song = sl;
				}

				switch (ctype) {
				case Download:
				case Search:
					// A loading song pauses. A downloaded song whose file is missing shows a toast
					// and downloads again; if the file exists it sends the get-mic broadcast or
					// opens the record dialog.
					if (song.isLoading()) {
						song.pauseLoad();
					} else if (song.isDownloaded()) {
						if (isGetMic) {
							File file = new File(song.fileURL);
							if (file.exists()) {
								RoomUtil.sendGetMicBroadcast(context,
										song);
							} else {
								KShareUtil.showToast(mContext,
										R.string.song_delete_for_error);
								song.download(false);
								mLoadingHash.put(song.uid, song);
								timerStart();
							}
						} else {
							File file = new File(song.fileURL);
							if (file.exists()) {
								showChangAlert(song);
							} else {
								KShareUtil.showToast(mContext,
										R.string.song_delete_for_error);
								song.download(false);
								mLoadingHash.put(song.uid, song);
								timerStart();
							}
						}
					} else {
						// An empty fileURL is handled like a missing file; download() is called
						// only when a local file already exists, otherwise download(false).
						if (TextUtils.isEmpty(song.fileURL)) {
							song.download(false);
						} else {
							File file = new File(song.fileURL);
							if (file.exists()) {
								song.download();
							} else {
								song.download(false);
							}
						}
						loadingSong(song);
					}
					break;
				case Upload:
					// Anonymous accounts are sent to the login prompt before any upload action.
					if (Session.getCurrentAccount().isAnonymous()) {
						KShareUtil.tipLoginDialog(context);
						return;
					}
					if (song.isLoading()) {
						song.pauseLoad();
					} else if (song.isUploaded()) {
						if(song.is_invite) {
							WeiBoList weibos = new WeiBoList(
									WeiBoList.WeiBoListType.ListHeChang);
							weibos.yqid = song.fcid;
							weibos.mTitle = "合唱列表";
							WeiBoListSimpleActivity.launch(context, weibos);
						} else {
							// Works on a copy whose uid is set to bzid, so the listed song keeps
							// its own uid while the accompaniment screen opens.
							Song copy = Song.copySong(song);
							copy.uid = song.bzid;
							SimpleAccompanyActivity.launch(context,
									copy);
						}
					} else if (song.isDefault()) {
						SendMessageActivity.launch(context, song);
					} else {
						// Only uploads that ask for it get a listener, which shows the progress
						// dialog and shares the result when done.
						if(song.isShowUploadLoading()) {
							song.upload(new SongUploadListener(song));
						} else {
							song.upload(null);
						}
						loadingSong(song);
					}
					break;
				default:
					break;
				}

			}
		}
	};

	/**
	 * Row taps: Upload opens the work itself; other types open the chorus list for invite songs,
	 * or the accompaniment screen otherwise.
	 */
	View.OnClickListener itemClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (isGetMic)
				return;

			Object obj = v.getTag();
			Song song = null;

			if (obj != null) {

				if (obj instanceof Integer) {
					song = mList.get((Integer) obj);
				} else if (obj instanceof PositionTag) {
					PositionTag positionTag = (PositionTag) obj;
					song = (Song) getItem(positionTag.section,
							positionTag.position);
				}

				if (song == null)
					return;
				ULog.i(TAG, "singer:" + song.singer + ",url:"
						+ song.singer_pic);
				switch (ctype) {
				case Upload:
					EnjoyOwnWorksActivity.launch(context, song);
					break;
				default:
					if(song.is_invite){
						WeiBoList weibos = new WeiBoList(
								WeiBoList.WeiBoListType.ListHeChang);
						weibos.yqid = song.fcid;
						weibos.mTitle = "合唱列表";
						WeiBoListSimpleActivity.launch(context, weibos);
					}else{
						SimpleAccompanyActivity.launch(context, song);
					}
					break;
				}
			}
		}
	};

	View.OnClickListener itemImageClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (isGetMic)
				return;

			Object obj = v.getTag();
			Song song = null;

			if (obj != null) {

				if (obj instanceof Integer) {
					song = mList.get((Integer) obj);
				} else if (obj instanceof PositionTag) {
					PositionTag positionTag = (PositionTag) obj;
					song = (Song) getItem(positionTag.section,
							positionTag.position);
				}

				if (song == null)
					return;
				switch (ctype) {
				case Upload:
					EnjoyOwnWorksActivity.launch(context, song);
					break;
				default:
					if(song.is_invite){
						WeiBoList weibos = new WeiBoList(
								WeiBoList.WeiBoListType.ListHeChang);
						weibos.yqid = song.fcid;
						weibos.mTitle = "合唱列表";
						WeiBoListSimpleActivity.launch(context, weibos);
					}else{
						if(!TextUtils.isEmpty(song.singer)){
							// Keeps the text before the first & or /, e.g. "A&B/C" splits into "A"
							// and "B/C", so the search is for "A".
							String[] singers = song.singer.split("&|/", 2);
							Channel rObj = new Channel(
									Channel.ChannelType.Search,
									Channel.ChannelSearchType.BySinger,
									singers[0]);
							rObj.title = singers[0];
							BanzouSimpleActivity.launch(mContext, rObj);
						}
					}
					
					break;
				}

			}
		}
	};

	/**
	 * Returns false, so the long press is reported as not consumed; Search rows get this listener
	 * too but nothing happens for them.
	 */
	public View.OnLongClickListener mOnItemLongClickListener = new View.OnLongClickListener() {

		@Override
		public boolean onLongClick(View v) {
			if (!isGetMic) {
				switch (ctype) {
				case Upload:
				case Download:
					Object obj = v.getTag();
					Song song = null;
					if (obj instanceof Integer) {
						song = mList.get((Integer) obj);
					} else if (obj instanceof PositionTag) {
						PositionTag positionTag = (PositionTag) obj;
						song = (Song) getItem(positionTag.section,
								positionTag.position);
					}
					if (song != null) {
						removeSongFile(song);
					}
					break;
				default:
					break;
				}
			}
			return false;
		}
	};

	/**
	 * Stores the section and the position within it, since one flat index cannot tell the two
	 * lists apart.
	 */
	class PositionTag {
		int section;
		int position;

		public PositionTag(int section, int pos) {
			this.section = section;
			this.position = pos;
		}
	}

	/**
	 * Made once for each upload that asks for progress: shows a dialog while the upload runs,
	 * updates it with progress, closes it on finish, failure or cancel, and shares the result
	 * after finishing.
	 */
	private class SongUploadListener implements RequestObj.RequestListener {

		private SongProgressLoadingDialog mSongUploadProgress = null;
		private Song mSong = null;
		private IWXAPI api;

		public SongUploadListener(Song song) {
			mSong = song;
			// The share client is created and registered here so the share calls in
			// onRequestFinished can use it.
			api = WXAPIFactory.createWXAPI(mContext, "YOUR_WEIXIN_APP_ID", true);
			api.registerApp("YOUR_WEIXIN_APP_ID");
		}

		@Override
		public void onRequestStarted(RequestObj rObj) {
			// The dialog is created once per listener and shown again if the request starts again.
			if (mSongUploadProgress == null) {
				mSongUploadProgress = new SongProgressLoadingDialog(
						mContext);
				// Not cancelable by the user, so the pause in the cancel listener runs only if the
				// dialog is cancelled from code.
				mSongUploadProgress.setCancelable(false);
				mSongUploadProgress.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						if (mSong != null) {
							mSong.pauseLoad();
						}
					}
				});
			}

			mSongUploadProgress.setProgress(mSong.progress);

			mSongUploadProgress.show();
		}

		@Override
		public void onRequestFinished(RequestObj rObj) {
			comendLoading();

			// The finished request is the song itself, whose mWeiBo is the post to share.
			Song song = (Song) rObj;

			WeiBo weibo = song.mWeiBo;

			if (mContext != null) {

				// Each flag set on the song adds one share target; both client calls differ only
				// in their integer argument.
				if (song.needWeixin) {
					SnsService.doShareWeiboToWeiXin(mContext, weibo, api,
							null, 0, null);
				}
				if (song.needWeixinFriends) {
					SnsService.doShareWeiboToWeiXin(mContext, weibo, api,
							null, 1, null);
				}

				if (song.needQQClient) {
					SnsService.doShareWeiboToQQSso(weibo,
							mContext, 100001);
				}
			}

		}

		@Override
		public void onRequestFailed(RequestObj rObj) {
			comendLoading();
		}

		@Override
		public void onRequesting(RequestObj rObj) {
			if (mSongUploadProgress != null) {
				mSongUploadProgress.setProgress(rObj.progress);
			}
		}

		@Override
		public void onRequestCancel(RequestObj rObj) {
			comendLoading();
		}

		/**
		 * Dismisses only while the activity is still running; if it is finishing, the dialog
		 * reference is kept.
		 */
		private void comendLoading() {
			if (mContext != null && !mContext.isFinishing()) {
				if (mSongUploadProgress != null) {
					mSongUploadProgress.dismiss();
					mSongUploadProgress = null;
				}
			}
		}

	}
	
	/**
	 * Inflates header_item when no recycled view is given; the title shows only for sections after
	 * the first with a non-empty mOtherTitle, so section 0 gets an empty, hidden header text.
	 */
	@Override
	public View getSectionHeaderView(int section, View convertView,
			ViewGroup parent) {

		LinearLayout layout = null;

		if (convertView == null) {
			LayoutInflater inflator = (LayoutInflater) parent.getContext()
					.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
			layout = (LinearLayout) inflator.inflate(R.layout.header_item,
					null);
		} else {
			layout = (LinearLayout) convertView;
		}

		if (section > 0&&!TextUtils.isEmpty(mOtherTitle)) {
			((TextView) layout.findViewById(R.id.textItem))
					.setText(mOtherTitle);
			layout.findViewById(R.id.textItem).setVisibility(View.VISIBLE);
		}else{
			layout.findViewById(R.id.textItem).setVisibility(View.GONE);
		}

		return (layout);
	}

	/**
	 * Declares a single callback with no arguments, run when loading happens.
	 */
	interface OnLoadingListen {
		void onLoading();
	}
}
