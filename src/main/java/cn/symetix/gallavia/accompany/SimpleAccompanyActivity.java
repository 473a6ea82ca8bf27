/*
 * Shows one accompaniment song taken from the "song" intent extra. A header holds the song's name
 * and singer, an oval copy of the singer picture, a blurred copy as background and a download/sing
 * button. Below the header is a pull-up-paged list of recordings. Download progress reaches the
 * button through handleMessage and mHandler on the main thread. It comes both from the song's
 * request listener and from a runnable that reposts itself every 300 ms while the screen is
 * resumed.
 */
package cn.symetix.gallavia.accompany;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.symetix.gallavia.adapter.WeiBoAdapterV6;
import cn.symetix.gallavia.ui.BanzouSimpleActivity;
import cn.symetix.gallavia.ui.BaseFragmentActivity;
import cn.symetix.gallavia.utils.DialogUtil;
import cn.symetix.gonghui.R;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.PauseOnScrollListener;
import com.garretra.kshare.Session;
import com.garretra.kshare.requestobjs.Channel;
import com.garretra.kshare.requestobjs.RequestObj;
import com.garretra.kshare.requestobjs.SimpleRequestListener;
import com.garretra.kshare.requestobjs.Song;
import com.garretra.kshare.requestobjs.WeiBoList;
import com.garretra.kshare.utils.CommonUtil;
import com.garretra.kshare.utils.ImageUtil;
import com.garretra.kshare.utils.KShareUtil;
import com.garretra.kshare.utils.ULog;
import com.garretra.kshare.widget.PullToRefreshBase;
import com.garretra.kshare.widget.PullToRefreshListView;

import java.io.File;

public class SimpleAccompanyActivity extends BaseFragmentActivity implements PullToRefreshBase.OnRefreshListener2, View.OnClickListener, RequestObj.RequestListener {
	private WeiBoList mList;
	private WeiBoAdapterV6 mAdapter;
	private PullToRefreshListView mRefreshListView;
	private ListView mListView;
	private View headView;
	private ImageView mSingerHead;
	private TextView mDownload;
	private TextView mSongName;
	private View mHeadBack;
	private Song mSong;
	public String bzid;
	private ImageLoader imageloader;
	/**
	 * Set true only when a refresh finishes without a fileURL; downSong() reads it to choose
	 * between starting the download and retrying the refresh.
	 */
	private boolean noDownloaded = false;
	private SimpleRequestListener downListener = new SimpleRequestListener() {

		@Override
		public void onRequestFinished(RequestObj rObj) {
			// A finished request with no fileURL means the file is not local: allow downloading
			// and redraw the header. Otherwise tell the handler the download finished.
			if (mSong.fileURL == null) {
				noDownloaded = true;
				updateView(mSong);
			} else
				handleMessage(DOWNLOAD_FINISH, 0);
		}

		public void onRequestFailed(RequestObj rObj) {
			KShareUtil.showToastJsonStatus(SimpleAccompanyActivity.this, rObj);

		}

		public void onRequesting(RequestObj rObj) {
			if (rObj.getClass() == Song.class) {
				if (mSong.mAction != Song.SongActionType.Refresh) { // refresh 操作不显示下载进度
					// Scaled by 100 for display; handleMessage truncates to int, so 42.9 shows as
					// 42%.
					float progresss = Session.getSharedSession().getDownloadProgress(mSong.uid) * 100;
					handleMessage(DOWNLOAD_PROGRESS, progresss);
				}
			}
		}
	};

	public static void launch(Context c, Song song) {
		Intent intent = new Intent(c, SimpleAccompanyActivity.class);
		// The cast picks the Parcelable overload of putExtra, which initData() reads back with
		// getParcelable("song").
		intent.putExtra("song", (Parcelable) song);
		c.startActivity(intent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Saved values fill only fields that are still null; initData() then replaces mSong from
		// the intent whenever extras exist.
		if (mSong == null && savedInstanceState != null)
			mSong = (Song) savedInstanceState.get("song");
		if (bzid == null && savedInstanceState != null)
			bzid = (String) savedInstanceState.get("bzid");
		// initView() must run before initData(), which uses mSongName, mListView and mDownload.
		setContentView(R.layout.activity_simple_accompany_v3);
		initView();
		initData();
	}

	private void initView() {
		imageloader = ImageLoader.getInstance();
		mHeadBack = findViewById(R.id.head_back);
		TextView headTitle = (TextView) findViewById(R.id.head_title);
		headTitle.setText(R.string.accompany_title);
		mHeadBack.setOnClickListener(this);

		mRefreshListView = (PullToRefreshListView) findViewById(R.id.public_items_listview);
		mRefreshListView.setMode(PullToRefreshBase.Mode.PULL_UP_TO_REFRESH);
		mRefreshListView.setOnRefreshListener(this);

		mListView = mRefreshListView.getRefreshableView();

		headView = LayoutInflater.from(this).inflate(R.layout.headview_accompany_listview, null);
		mSingerHead = (ImageView) headView.findViewById(R.id.zone_userhead_image);
		mSingerHead.setOnClickListener(this);
		mDownload = (TextView) headView.findViewById(R.id.btn_remote_music);
		mDownload.setOnClickListener(this);
		mSongName = (TextView) headView.findViewById(R.id.song_name);

		// The header is added here, before initData() calls setAdapter on the list.
		mListView.addHeaderView(headView);

	}

	private void updateView(Song song) {
		if (song != null) {
			String songinfo = String.format("%s - %s", song.name, song.singer);
			mSongName.setText(songinfo);
			String url = song.getSingerPic();
			

			// Invitations always use singer_pic. Other songs use getSingerPic() unless it is
			// empty, and then fall back to singer_pic; the empty branch keeps url as is.
			if (song.is_invite)
				url = song.singer_pic;
			else if (!TextUtils.isEmpty(url))
				;
			else
				url = song.singer_pic;

			imageloader.loadImage(url, new ImageLoadingListener() {
				@Override
				public void onLoadingStarted(String imageUri, View view) {

				}

				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

				}

				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					// Both tasks work in the background on the same loaded bitmap and update
					// different views.
					new CreateOvaleImageTask(loadedImage).execute();
					new CreateBlurImageTask(loadedImage).execute();
				}

				@Override
				public void onLoadingCancelled(String imageUri, View view) {

				}
			});
		}
	}

	private void initData() {
		if (getIntent().getExtras() != null)
			mSong = (Song) getIntent().getExtras().getParcelable("song");
		if (mSong != null) {
			updateView(mSong);
			bzid = mSong.bzid;
			// An invitation not yet uploaded lists chorus entries keyed by fcid. Every other song
			// lists hot recordings keyed by bzid.
			if (mSong.is_invite && !Song.isUploaded(mSong.uid)) {
				mList = new WeiBoList(WeiBoList.WeiBoListType.ListHeChang);
				mList.yqid = mSong.fcid;
			} else {
				mList = new WeiBoList(WeiBoList.WeiBoListType.HotRecordHistory);
				mList.bzid = bzid;
			}
			// The listener is attached before refresh(), so the refresh result reaches
			// downListener.
			mSong.setListener(downListener);

			// 进入刷新状态
			mSong.refresh();

			mList.setListener(this);
			mAdapter = new WeiBoAdapterV6(this);
			// The offset lets the adapter map click positions past the header row.
			mAdapter.setOffset(mListView.getHeaderViewsCount());
			mListView.setAdapter(mAdapter);
			mListView.setOnItemClickListener(mAdapter);
			PauseOnScrollListener listener = new PauseOnScrollListener(ImageLoader.getInstance(), false, true);
			mListView.setOnScrollListener(listener);

			// Fetches the first page; later pages come from onPullUpToRefresh().
			mList.getNew();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Starts the 300 ms status loop only if the song is downloading.
		showSongStatus();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Without this the runnable would keep reposting itself while the activity is paused.
		mHandler.removeCallbacks(mUpdateTimeTask);
	}

	@Override
	public void onPullDownToRefresh() {

	}

	@Override
	public void onPullUpToRefresh() {
		mList.getNextPage();
	}

	@Override
	public void onRequestStarted(RequestObj rObj) {
	}

	@Override
	public void onRequestFinished(RequestObj rObj) {
		mRefreshListView.onRefreshComplete();
		// isMore means a next-page result, which is appended. A fresh result is inserted at the
		// top instead.
		if (mList.isMore)
			mAdapter.addItem(mList.getList());
		else
			mAdapter.addItem(0, mList.getList());

	}

	@Override
	public void onRequestFailed(RequestObj rObj) {
		mRefreshListView.onRefreshComplete();
	}

	@Override
	public void onRequesting(RequestObj rObj) {
	}

	@Override
	public void onRequestCancel(RequestObj rObj) {
		mRefreshListView.onRefreshComplete();
	}

	private void downSong() {
		// A song recorded as downloaded is expected at songsDir/uid. If that file is gone, the
		// download restarts and the button shows 0%.
		if (Song.isDownloaded(mSong.uid)) {
			mSong.fileURL = CommonUtil.getSongsDir() + "/" + mSong.uid;
			File file = new File(mSong.fileURL);
			if (file.exists())
				showChangAlert(mSong);
			else { // 文件异常，重新下载
				mSong.download();
				handleMessage(DOWNLOAD_PROGRESS, 0);
				KShareUtil.showToast(SimpleAccompanyActivity.this, "文件异常，重新下载中");
			}
		} else {
			// noDownloaded means a refresh confirmed the file is not local, so downloading can
			// start. Otherwise the refresh has not finished, so the user is told and the refresh
			// is retried.
			if (noDownloaded) {
				mSong.download();
				handleMessage(DOWNLOAD_PROGRESS, 0);
			} else {
				KShareUtil.showToast(SimpleAccompanyActivity.this, "网络异常稍后重试！");
				mSong.refresh();
			}
		}

	}

	/**
	 * Routes UI updates through mHandler, so callers on any thread end up updating views on the
	 * handler's thread.
	 */
	private void handleMessage(int what, float arg1) {
		Message message = mHandler.obtainMessage();
		message.what = what;
		message.arg1 = (int) arg1;
		ULog.d(TAG, "downprogress" + message.arg1 + "=" + arg1);
		mHandler.sendMessage(message);
	}

	protected final int DOWNLOAD_PROGRESS = 301;
	protected final int DOWNLOAD_START = 302;
	protected final int DOWNLOAD_FINISH = 303;

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DOWNLOAD_PROGRESS:
				int progresss = msg.arg1;
				mDownload.setText("缓冲.." + progresss + "%");
				break;
			case DOWNLOAD_START:
				mDownload.setText("缓冲..0%");
				break;
			case DOWNLOAD_FINISH:
				// The button changes to its sing or chorus state only if the song is registered as
				// downloaded.
				if (Song.isDownloaded(mSong.uid)) {
					if (mSong.is_invite)
						mDownload.setText(R.string.playmusic_hechang);
					else
						mDownload.setText(R.string.playmusic_sing);
					mDownload.setTextColor(getResources().getColor(R.color.white));
					mDownload.setBackgroundResource(R.drawable.song_item_btn_v3_press);
				}
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.head_back:
			finish();
			break;
		case R.id.zone_userhead_image:
			entrySingerList();
			break;
		case R.id.btn_remote_music:
			downSong();
			break;
		default:
			break;
		}
	}

	private void entrySingerList() {
		if (!TextUtils.isEmpty(mSong.singer)) {
			// Keeps the text before the first '&' or '/', so "A&B/C" gives "A"; that singer is
			// passed on as a singer search.
			String singer = mSong.singer.split("&|/", 2)[0];
			Channel rObj = new Channel(Channel.ChannelType.Search, Channel.ChannelSearchType.BySinger, singer);
			rObj.title = singer;
			BanzouSimpleActivity.launch(SimpleAccompanyActivity.this, rObj);
		}

	}

	private void showSongStatus() {
		// Removing pending callbacks first keeps repeated onResume() calls from starting a second
		// loop.
		if (updateSongStatus(mSong)) {
			mHandler.removeCallbacks(mUpdateTimeTask);
			mHandler.postDelayed(mUpdateTimeTask, 300); // 每300毫秒执行一次
		}
	}

	// Returns true while the song is still downloading
	private boolean updateSongStatus(Song song) {
		// Stays false unless the song is downloading, so callers schedule polling only in that
		// case.
		boolean go = false;
		if (song != null) {
			if (Song.isDownloaded(song.uid)) {
				if (song.is_invite) {
					mDownload.setText(R.string.playmusic_hechang);
				} else {
					mDownload.setText(R.string.playmusic_sing);

				}
				mDownload.setTextColor(getResources().getColor(R.color.white));
				mDownload.setBackgroundResource(R.drawable.song_item_btn_v3_press);
			} else if (Song.isDownLoading(song.uid)) {
				float progresss = Session.getSharedSession().getDownloadProgress(song.uid) * 100;
				handleMessage(DOWNLOAD_PROGRESS, progresss);
				go = true;

			} else {
				// Not downloaded and not downloading: the button offers to start, with a different
				// label for invitations.
				if (song.is_invite) {
					mDownload.setText(R.string.playmusic_wanthechang);
				} else {
					mDownload.setText(R.string.begin_down);

				}
			}
		}
		return go;
	}

	private void showChangAlert(Song song) {
		KShareUtil.hideSoftInputFromActivity(SimpleAccompanyActivity.this);
		DialogUtil.showRecordDialog(song, this);
	}

	private Runnable mUpdateTimeTask = new Runnable() {
		public void run() {
			if (mDownload != null)
				updateSongStatus(mSong);
			ULog.d(TAG, "mUpdateTimeTask");
			// Reposts whatever updateSongStatus() returns, so the loop runs until onPause()
			// removes it.
			mHandler.postDelayed(this, 300); // 300毫秒以后再次执行
		}
	};

	private class CreateOvaleImageTask extends AsyncTask<Void, Void, Bitmap> {
		private Bitmap mBitmap;

		public CreateOvaleImageTask(Bitmap bitmap) {
			mBitmap = bitmap;
		}

		@Override
		protected Bitmap doInBackground(Void... arg0) {
			Bitmap bitmap = null;
			if (mBitmap != null)
				bitmap = ImageUtil.getOvaledCornerBitmap(mBitmap, mSingerHead.getWidth(), mSingerHead.getHeight());
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			if (result != null)
				mSingerHead.setImageBitmap(result);
		}
	}

	private class CreateBlurImageTask extends AsyncTask<Void, Void, Bitmap> {
		private Bitmap mBitmap;

		public CreateBlurImageTask(Bitmap bitmap) {
			mBitmap = bitmap;
		}

		@Override
		protected Bitmap doInBackground(Void... arg0) {
			Bitmap bitmap = null;
			if (mBitmap != null) {
				Bitmap temp = ImageUtil.cutReflectImage(mBitmap, 2);
				bitmap = ImageUtil.blurImageAmeliorate(temp, 1);
			}
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			// The blurred bitmap becomes the whole header's background, behind the song name and
			// button.
			if (result != null)
				headView.setBackgroundDrawable(new BitmapDrawable(result));
		}
	}
}
