/*
 * Backs a song list that shows each row's download or upload state and lets the row button start,
 * pause or act on that transfer; the channel type given at construction decides which of these
 * applies. getView binds each row from the song and the Session or Channel state, and any row
 * found transferring registers its song in mLoadingHash through loadingSong, which starts a 500 ms
 * Timer. Each tick goes through refreshHandler, which drops entries Song.isDownLoading no longer
 * reports and redraws the whole list, so progress text moves without any callback from the
 * transfer itself. Click listeners find their song through the list position that getView stores
 * as a view tag. In get-mic mode the row button sends a broadcast instead of opening the record
 * dialog, and row, image and long clicks do nothing.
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
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.symetix.gallavia.accompany.SimpleAccompanyActivity;
import cn.symetix.gallavia.record.EnjoyOwnWorksActivity;
import cn.symetix.gallavia.share.OnekeyShare;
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
import com.garretra.kshare.utils.DateUtil;
import com.garretra.kshare.utils.ImageUtil;
import com.garretra.kshare.utils.KShareUtil;
import com.garretra.kshare.utils.ULog;
import com.garretra.kshare.widget.MMAlert;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("ResourceAsColor")
public class SongLoadingListAdapter extends ArrayListAdapter<Song> {
	private static final String TAG = "SongLoadingListAdapter";
	/**
	 * Passed to WXAPIFactory and registerApp in SongUploadListener so finished uploads can be
	 * shared to WeChat.
	 */
	private static final String WX_APP_ID = "YOUR_WX_APP_ID";
	
	/**
	 * Shared display options for every cover and singer image this adapter loads.
	 */
	DisplayImageOptions options = ImageUtil.getDefaultOption();
	private ImageLoader imgLoader;
	
	private Activity context;
	
	/**
	 * When false, getView hides the cover image and binds no image click, so
	 * itemImageClickListener never fires.
	 */
	private boolean showSingerHead = true;
	/**
	 * Get-mic mode: a downloaded song's button shows getMicStr, or R.string.room_getmic when that
	 * is empty, and a tap calls RoomUtil.sendGetMicBroadcast instead of the record dialog; row,
	 * image and long clicks are ignored.
	 */
	private boolean isGetMic = false;
	private String getMicStr = "";
	
	@SuppressLint("HandlerLeak")
	Handler refreshHandler = new Handler() {
		@Override
		public void handleMessage(Message paramMessage) {
			// The Timer posts here every 500 ms. Each tick redraws the list so progress text
			// updates. Once no song is loading, one last redraw shows the final state and then the
			// timer is cancelled.
			// A song that no longer downloads leaves the map even when its row is not drawn
			// again (scrolled away or the screen left), so the timer can stop.
			Iterator<String> loading = mLoadingHash.keySet().iterator();
			// Removal goes through the iterator; removing through the map inside this loop would
			// throw ConcurrentModificationException.
			while (loading.hasNext()) {
				if (!Song.isDownLoading(loading.next())) {
					loading.remove();
				}
			}
			if (mLoadingHash.size() > 0) {
				SongLoadingListAdapter.this.notifyDataSetChanged();
			} else {
				SongLoadingListAdapter.this.notifyDataSetChanged();
				timerStop();
			}
		}
	};
	
	/**
	 * Null while no polling runs; timerStart and timerStop use this null check to keep at most one
	 * Timer alive.
	 */
	private Timer mTimer;

	/**
	 * Songs keyed by uid whose rows were last drawn in a transferring state; loadingSong adds,
	 * while pauseSong and the refresh tick remove. A second put for the same uid replaces the
	 * first.
	 */
	private HashMap<String, Song> mLoadingHash = new HashMap<String, Song>();
	

	public SongLoadingListAdapter(Activity context,Channel.ChannelType type) {
		super(context);
		this.context = context;
		imgLoader = ImageLoader.getInstance();
		ctype=type;
		showSingerHead=true;
	}
	
	public SongLoadingListAdapter(Activity context,Channel.ChannelType type,boolean showSinger) {
		super(context);
		this.context = context;
		imgLoader = ImageLoader.getInstance();
		ctype=type;
		showSingerHead=showSinger;
	}
	
	/**
	 * The only constructor that turns on get-mic mode; getmicstr may be empty, in which case the
	 * default label is used.
	 */
	public SongLoadingListAdapter(Activity context,Channel.ChannelType type,boolean showSinger, boolean getmic, String getmicstr) {
		super(context);
		this.context = context;
		imgLoader = ImageLoader.getInstance();
		ctype=type;
		showSingerHead=showSinger;
		isGetMic=getmic;
		getMicStr=getmicstr;
	}
	
	
	/**
	 * Every shown constructor assigns ctype, and field initializers run before constructor bodies,
	 * so this Search default is always replaced.
	 */
	private Channel.ChannelType ctype = Channel.ChannelType.Search;
	int[] colors = new int[] { R.color.left_red, R.color.left_yellow, R.color.left_blue,
			R.color.left_green, R.color.left_zi };
	
	@SuppressLint({ "ResourceAsColor", "InflateParams" })
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final Song song = (Song) getItem(position);
		ViewHolder holder;
		// A recycled row is reused only when it carries a ViewHolder tag; a row without one is
		// inflated afresh, the same as when convertView is null.
		if(convertView != null) {
			if (convertView.getTag() != null) {
				holder = (ViewHolder) convertView.getTag();
			}else{
				LayoutInflater inflater = LayoutInflater.from(mContext);
				convertView = inflater.inflate(R.layout.songlist_item_v3, null);
				holder = new ViewHolder();
				holder.layout = (RelativeLayout) convertView.findViewById(R.id.song_item_layout);
				holder.song_pic = (ImageView) convertView.findViewById(R.id.song_item_image);
				holder.singer_name = (TextView) convertView.findViewById(R.id.song_item_singer);
				holder.song_name = (TextView) convertView.findViewById(R.id.song_item_name);
				holder.download_button = (Button) convertView.findViewById(R.id.song_item_btn);
				holder.download_pbar = (ProgressBar)convertView.findViewById(R.id.song_down_progressbar);
				holder.song_item_btn_layout = convertView.findViewById(R.id.song_item_btn_layout);
				holder.nolyric = (ImageView) convertView.findViewById(R.id.song_item_no_lyric);
				holder.song_addtime = (TextView) convertView.findViewById(R.id.song_item_add_time);
				holder.songType = (ImageView) convertView.findViewById(R.id.song_item_type);
				convertView.setTag(holder);
			}
		}else{
			LayoutInflater inflater = LayoutInflater.from(mContext);
			convertView = inflater.inflate(R.layout.songlist_item_v3, null);
			holder = new ViewHolder();
			holder.layout = (RelativeLayout) convertView.findViewById(R.id.song_item_layout);
			holder.song_pic = (ImageView) convertView.findViewById(R.id.song_item_image);
			holder.singer_name = (TextView) convertView.findViewById(R.id.song_item_singer);
			holder.song_name = (TextView) convertView.findViewById(R.id.song_item_name);
			holder.download_button = (Button) convertView.findViewById(R.id.song_item_btn);
			holder.download_pbar = (ProgressBar)convertView.findViewById(R.id.song_down_progressbar);
			holder.song_item_btn_layout = convertView.findViewById(R.id.song_item_btn_layout);
			holder.nolyric = (ImageView) convertView.findViewById(R.id.song_item_no_lyric);
			holder.song_addtime = (TextView) convertView.findViewById(R.id.song_item_add_time);
			holder.songType = (ImageView) convertView.findViewById(R.id.song_item_type);
			convertView.setTag(holder);
		}
		// Rows are recycled, so every visibility, text style, background and listener that a
		// branch below may change is reset here first; otherwise a row would keep the state of the
		// song it showed before.
		holder.song_addtime.setVisibility(View.GONE);
		holder.songType.setVisibility(View.GONE);
		
		// Positions stored as tags let the shared listeners find the song with mList.get; they are
		// rewritten on each bind because a recycled view changes position.
		holder.layout.setTag(position);
		holder.layout.setOnClickListener(itemClickListener);
		
		if(showSingerHead){
			// Skips reloading the image when the recycled row already shows this song's uid, so
			// the 500 ms redraws do not restart image loads. Upload rows prefer the local cover
			// file when one is set.
			if(holder.id!=song.uid){
				if(ctype == Channel.ChannelType.Upload && song.uploadCoverImg != null)
					imgLoader.displayImage("file://" + song.uploadCoverImg, holder.song_pic, options);
				else
					imgLoader.displayImage(song.singer_pic, holder.song_pic, options);
			}
			holder.song_pic.setVisibility(View.VISIBLE);
			holder.song_pic.setTag(position);
			holder.song_pic.setOnClickListener(itemImageClickListener);
		}else{
			holder.song_pic.setVisibility(View.GONE);
		}
		holder.singer_name.setText(song.singer);
		holder.song_name.setText(song.name);
		holder.download_button.setTextAppearance(mContext, R.style.text_songitem_song_btn_normal);
		holder.download_button.setTag(position);
		holder.download_button.setOnClickListener(clickListener);
		holder.song_item_btn_layout.setTag(position);
		holder.song_item_btn_layout.setOnClickListener(clickListener);
		holder.download_button.setBackgroundResource(R.drawable.song_item_btn_v3_normal);
		
		holder.download_pbar.setVisibility(View.GONE);
		holder.nolyric.setVisibility(View.GONE);
		
		Song s = song;
		// Recorded after the check above so the next bind of this view can compare uids.
		holder.id = song.uid;
		
		switch (ctype) {
		case Search:
			// in search lists the state comes from the downloaded copy of the song, if any
			List<Song> sl = Channel.getDownloadSongs(song.uid);
			// s is the first downloaded copy, or null when none exists, which leaves the
			// begin_down label and skips every state branch below.
			s=sl!=null&&sl.size()!=0?sl.get(0):null;
			holder.download_button.setSelected(false);
			if(s==null){
				holder.download_button.setText(R.string.begin_down);
				holder.download_button.setTextAppearance(mContext, R.style.text_songitem_song_btn);
			}
			if (song != null && song.mLrctype != 1) {
				holder.nolyric.setVisibility(View.VISIBLE);
			}
		// Search has no break, so it falls through here and its rows get the same state branches
		// and long-click listener, applied to s rather than the listed song.
		case Download:
			if (s != null) {
				if (s.mLrctype != 1) {
					holder.nolyric.setVisibility(View.VISIBLE);
				}

				// States are checked in this order, so a downloaded song wins over any other flag.
				// Only a song still downloading goes into mLoadingHash; every other state removes
				// it so the timer can stop.
				if(Song.isDownloaded(s.uid)){
					if(isGetMic)
					{
						if(TextUtils.isEmpty(getMicStr))
						{
							holder.download_button.setText(R.string.room_getmic);
						}
						else
						{
							holder.download_button.setText(getMicStr);
						}
					}
					else
					{
						if(s.is_invite) holder.download_button.setText(R.string.hechang);
						else holder.download_button.setText(R.string.singing);
					}
					holder.download_button.setBackgroundResource(R.drawable.song_item_btn_v3_press);
					pauseSong(s);
				}else if (Song.isDownLoading(s.uid)) {
					loadingSong(s);
					setProgress(holder.download_button, holder.download_pbar, s.uid, R.string.downing);
				}else if (Song.isDownloadPaused(s.uid)) {
					holder.download_button.setText(R.string.pause_down);
					holder.download_button.setBackgroundResource(R.color.btn_xuchuan_bg_c180bf);
					pauseSong(s);
				}else if(Song.isDownloadError(s.uid)) {
					// An errored download still shows the progress reached, but is removed from
					// polling so its row stops refreshing.
					setProgress(holder.download_button, holder.download_pbar, s.uid, R.string.downing);
					pauseSong(s);
				}
			}
			holder.layout.setOnLongClickListener(mOnItemLongClickListener);
			break;
		case Upload:
			holder.song_addtime.setVisibility(View.VISIBLE);
			holder.song_addtime.setText(DateUtil.converTime(song.getMakeTime()));
			// Upload rows are first removed from polling and re-added only in the isLoading
			// branch, mirroring the download branches.
			pauseSong(song);
			if(song.isUploaded()){
				// The label depends on tid, the same test clickListener uses to choose between
				// launching a chorus list or accompaniment and opening the share dialog.
				if(TextUtils.isEmpty(song.tid))
					holder.download_button.setText(R.string.xinshang);
				else
					holder.download_button.setText(R.string.forward);
				
				holder.download_button.setTextAppearance(mContext, R.style.text_songitem_song_btn);
			}else if(song.isLoading()){
				setProgress(holder.download_button, holder.download_pbar, song.uid, R.string.uploading);
				loadingSong(song);
			}else if(song.isPaused()){
				holder.download_button.setText(R.string.public_send);
				holder.download_button.setTextColor(mContext.getResources().getColor(R.color.color_c948bc));
			}else if(song.isDefault()){
				holder.download_button.setText(R.string.public_send);
				holder.download_button.setBackgroundResource(R.drawable.song_item_btn_v3_press);
			}
			holder.layout.setOnLongClickListener(mOnItemLongClickListener);
			
			holder.songType.setVisibility(View.VISIBLE);
			// Video overrides the other markers; otherwise is_invite is checked before is_hechang,
			// and the last drawable covers the rest.
			switch(song.getMediaType()) {
			case Video:
				holder.songType.setImageResource(R.drawable.song_type_video);
				break;
			default:
				if(song.is_invite) {
					holder.songType.setImageResource(R.drawable.song_type_invite);
				} else if(song.is_hechang) {
					holder.songType.setImageResource(R.drawable.song_type_hechang);
				} else {
					holder.songType.setImageResource(R.drawable.song_type_duchang);
				}
				break;
			}
			break;
		}

		return convertView;
	}

	/**
	 * Reads a progress fraction from Session, upload progress for Upload lists and download
	 * progress otherwise, scales it to a whole percent and writes it into both the button text and
	 * the bar. The cast truncates, so 0.457 becomes 45 and the text reaches 100 only when the
	 * fraction is exactly 1.0. The button background is removed while the bar is visible.
	 */
	private void setProgress(Button download_button,
			ProgressBar download_pbar, String uid, int textRes) {
		int pro = 0;
		switch(ctype){
		case Upload:
			pro = (int) (Session.getSharedSession().getUploadProgress(uid) * 100);
			break;
		default:
			pro = (int)(Session.getSharedSession().getDownloadProgress(uid)*100);
			break;			
		}		
		// textRes must be a format string taking pro as its one argument.
		String progress = String.format(context.getResources().getString(textRes),pro);
		download_button.setText(progress);
		download_button.setBackgroundDrawable(null);
		download_pbar.setVisibility(View.VISIBLE);
		download_pbar.setProgress(pro);
	}

	View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The tag set in getView gives the list position; the listed song is then swapped for
			// its downloaded copy when Channel has one, so the state checks below read that copy.
			Song song = mList.get((Integer)v.getTag());

			Song sl = Channel.getDownloadSong(song.uid);
			song = sl != null?sl:song;
			
			if (song != null) {
				switch (ctype) {
				case Search:
				case Download:
					if (song.isLoading()) {
						song.pauseLoad();
					} else if (song.isDownloaded()) {
							// A downloaded song with an empty fileURL falls through with no
							// action.
							if (!TextUtils.isEmpty(song.fileURL)) {
								if(isGetMic)
								{
									File file = new File(song.fileURL);
									if (file.exists())
									{
										RoomUtil.sendGetMicBroadcast(context,song);
										
									}
									else
									{
										// The file is gone from disk, so the song is downloaded
										// again with download(false) and registered for polling
										// here, since no getView call has seen it as loading yet.
										KShareUtil.showToast(mContext, R.string.song_delete_for_error);
										song.download(false);
										mLoadingHash.put(song.uid, song);
										timerStart();
									}
								}
								else
								{
									File file = new File(song.fileURL);
									if (file.exists()) {
										showChangAlert(song);
									} else {
										KShareUtil.showToast(mContext, R.string.song_delete_for_error);
										song.download(false);
										mLoadingHash.put(song.uid, song);
										timerStart();
									}
								}
							}
						} else {
							// download() is used only when a file already exists at fileURL; a
							// missing path or missing file uses download(false). Either way
							// polling starts at once through loadingSong.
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
					// Anonymous accounts get the login prompt and no upload action runs.
					if(Session.getCurrentAccount().isAnonymous())
					{
						KShareUtil.tipLoginDialog(context);
						return;
					}
					
					 if (song.isLoading()) {
						 song.pauseLoad();
					 } else if (song.isUploaded()) {
							 if (TextUtils.isEmpty(song.tid)) {
								 if(song.is_invite) {
									 WeiBoList weibos = new WeiBoList(WeiBoList.WeiBoListType.ListHeChang);
									 weibos.yqid = song.fcid;
									 weibos.mTitle = "合唱列表";
									 WeiBoListSimpleActivity.launch(context, weibos);
								 } else {
									 // The accompaniment screen receives a copy whose uid is
									 // replaced by bzid, leaving the listed song's uid untouched.
									 Song copy = Song.copySong(song);
									 copy.uid = song.bzid;
									 SimpleAccompanyActivity.launch(context, copy);
								 }
							 }  else {
								 OnekeyShare key = new OnekeyShare(song.getWeiBo(), context);
								 key.setShowTitle(false);
								 key.show();
							 }
					 } else {
						 // Songs in the default state go to SendMessageActivity instead of
						 // uploading at once; other states start the upload, with a progress
						 // dialog only when isShowUploadLoading is true.
						 if (song.isDefault() ) {
							 SendMessageActivity.launch(context, song);
						 } else {
							 if (song.isShowUploadLoading()) {
							 SongUploadListener sul = new SongUploadListener(song);
							 song.upload(sul);
							 } else {
							 song.upload(null);
							 }
							 loadingSong(song);
						 }
					 }
					break;
				default:
					break;
				}
			}
		}
	};

	private void showChangAlert(final Song song) {
		KShareUtil.hideSoftInputFromActivity(context);
		DialogUtil.showRecordDialog(song, context);
	}

	View.OnClickListener itemClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Get-mic mode disables row navigation entirely.
			if(!isGetMic)
			{
				Song song = mList.get((Integer) v.getTag());
				ULog.i(TAG, "singer:"+song.singer+",url:"+song.singer_pic);
				switch (ctype) {
				case Upload:
					EnjoyOwnWorksActivity.launch(context, song);
					break;
				default:
					if(song.is_invite) {
						 WeiBoList weibos = new WeiBoList(WeiBoList.WeiBoListType.ListHeChang);
						 weibos.yqid = song.fcid;
						 weibos.mTitle = "合唱列表";
						 WeiBoListSimpleActivity.launch(context, weibos);
					 } else {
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
			if(!isGetMic)
			{
				Song song = mList.get((Integer) v.getTag());
				switch (ctype) {
				case Upload:
					EnjoyOwnWorksActivity.launch(context, song);
					break;
				default:
					if(song.is_invite) {
						 WeiBoList weibos = new WeiBoList(WeiBoList.WeiBoListType.ListHeChang);
						 weibos.yqid = song.fcid;
						 weibos.mTitle = "合唱列表";
						 WeiBoListSimpleActivity.launch(context, weibos);
					} else {
						String singer = song.singer;
						if(TextUtils.isEmpty(singer)) return;
						// The singer is split at the first '&' or '/' and only the first name is
						// searched, e.g. "A&B/C" gives "A". An empty singer returns before the
						// split.
						String[] singers = singer.split("&|/", 2);
						
						Channel rObj = new Channel(Channel.ChannelType.Search, Channel.ChannelSearchType.BySinger, singers[0]);
						rObj.title = singers[0];
						BanzouSimpleActivity.launch(mContext, rObj);
						
					}
					break;
				}				
			}
		}

	};
	
	public View.OnLongClickListener mOnItemLongClickListener = new View.OnLongClickListener() {

		@Override
		public boolean onLongClick(View v) {
			if(!isGetMic)
			{
				// Search rows also get this listener through the fall-through in getView, but only
				// Download and Upload lists act on it. Returning true consumes the long press in
				// every case, so no click follows it.
				switch (ctype) {
				case Download:
				case Upload:
					Song song = mList.get((Integer) v.getTag());
					removeSongFile(song);
					break;
				default:
					break;
				}	
			}
			return true;
		}
	};
	
	/**
	 * Asks for confirmation, then deletes the file and drops the song from its Channel list and
	 * from this adapter. Only whichButton 102 acts, and only when fileURL is non-null; any other
	 * choice changes nothing.
	 */
	private void removeSongFile(final Song song){
		MMAlert.showMyAlertDialog(mContext,mContext.getString(R.string.alert),
				mContext.getString(R.string.alert_remove_song) + "\"" + song.name + "\"?",R.string.ok,R.string.cancel,
				new MMAlert.OnAlertSelectId() {
					@Override
					public void onClick(int whichButton) {
						switch (whichButton) {
						case 102:
							if (song != null && song.fileURL != null) {
								
									File file = new File(song.fileURL);
								ULog.d(TAG, "song.fileURL=" + song.fileURL);
								// The lists are updated even when the file is already gone, so an
								// entry whose file vanished can still be removed.
								if(file.exists()){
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
									notifyDataSetChanged();
							}
							break;
						default:
							break;
						}
					}
				});
	}

	/**
	 * Registers the song for polling from getView and the click handler. Re-adding the same uid
	 * only replaces the entry, and timerStart does nothing while a timer already runs.
	 */
	public void loadingSong(Song song) {
		mLoadingHash.put(song.uid, song);
		timerStart();
	}

	/**
	 * Only drops the song from polling; the timer itself stops on the next tick that finds the map
	 * empty.
	 */
	public void pauseSong(Song song) {
		mLoadingHash.remove(song.uid);
	}

	/**
	 * 暂停扫描下载状态
	 */
	private void timerStop() {
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
	}

	/**
	 * 开始扫描下载状态
	 */
	private void timerStart() {
		// A cancelled Timer cannot be rescheduled, which is why timerStop discards it and this
		// creates a new one. The first tick runs at once, then every 500 ms on the Timer thread;
		// it only posts to refreshHandler, which runs on the looper of the thread that created the
		// adapter, so views are touched there.
		if (mTimer == null) {
			mTimer = new Timer();
			mTimer.scheduleAtFixedRate(new TimerTask() {
				public void run() {
					refreshHandler.sendEmptyMessage(0);
				}
			}, 0, 500);
		}
	}


	class ViewHolder {
		RelativeLayout layout;
		ImageView song_pic;
		TextView song_addtime;
		TextView singer_name;
		TextView song_name;
		Button download_button;
		TextView downloadText;
		public View song_item_btn_layout;
		ProgressBar download_pbar;
		ImageView nolyric;
		/**
		 * uid of the song last bound to this row, compared in getView to skip reloading the image.
		 */
		String id;
		ImageView songType;
	}
	
	/**
	 * Shows a blocking progress dialog while one upload runs and, once it finishes, shares the
	 * result to each target the song has flagged. clickListener creates one per upload, only when
	 * isShowUploadLoading is true.
	 */
	private class SongUploadListener implements RequestObj.RequestListener {

		private SongProgressLoadingDialog mSongUploadProgress = null;
		private Song mSong = null;
		
		private IWXAPI api;
		
		public SongUploadListener(Song song) {
			mSong = song;
			api = WXAPIFactory.createWXAPI(mContext, WX_APP_ID, true);
			api.registerApp(WX_APP_ID);
		}
		
		@Override
		public void onRequestStarted(RequestObj rObj) {
			// The dialog is built once per listener and reused if the request starts again; its
			// progress starts from the song's current value.
			if (mSongUploadProgress == null) {
				mSongUploadProgress = new SongProgressLoadingDialog(SongLoadingListAdapter.this.mContext);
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
			// The dialog closes before sharing. needWeixin, needWeixinFriends and needQQClient are
			// tested separately, each triggering its own share call, so one song can go to several
			// targets.
			comendLoading();
			Song song = (Song)rObj;
			WeiBo weibo = song.mWeiBo;
			if (mContext != null) {
				if(song.needWeixin) SnsService.doShareWeiboToWeiXin(mContext, weibo, api, null, 0, null);
				if(song.needWeixinFriends) SnsService.doShareWeiboToWeiXin(mContext, weibo, api, null, 1, null);
				if(song.needQQClient) SnsService.doShareWeiboToQQSso(weibo, mContext, 100001);
			}
		}

		@Override
		public void onRequestFailed(RequestObj rObj) {
			comendLoading();
		}

		@Override
		public void onRequesting(RequestObj rObj) {
			if(mSongUploadProgress!=null){
				mSongUploadProgress.setProgress(rObj.progress);		
			}
		}

		@Override
		public void onRequestCancel(RequestObj rObj) {
			comendLoading();
		}
		
		/**
		 * Closes the dialog for finish, failure and cancel alike; while the context is finishing
		 * the dialog is left as it is.
		 */
		private void comendLoading(){
			if (mContext != null  && !mContext.isFinishing() && mSongUploadProgress != null) {
					mSongUploadProgress.dismiss();
					mSongUploadProgress=null;
			}
		}
	}
	
	interface OnLoadingListen{
		void onLoading();
	}
}
