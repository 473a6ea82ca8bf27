/*
 * Lists the mp3 files the media store has indexed under the local song directory, and lets the
 * user record with one or request the mic with it. Each onResume starts GetLocalSongTask, which
 * queries MediaStore off the UI thread and turns each row into a Song. updateLocalSong then
 * replaces the adapter contents and shows or hides the empty-result view. The GETMIC and GETMICSTR
 * extras, read in initData, set the row button's label and choose what a click does: send a
 * get-mic broadcast through RoomUtil, or open the record dialog. The inner adapter reads the
 * activity's isGetMic and getMicStr fields directly.
 */
package cn.symetix.gallavia.songstudio;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.symetix.gallavia.ui.BaseFragmentActivity;
import cn.symetix.gallavia.utils.DialogUtil;
import cn.symetix.gallavia.utils.RoomUtil;
import cn.symetix.gonghui.R;

import com.garretra.kshare.adapter.ArrayListAdapter;
import com.garretra.kshare.requestobjs.Song;
import com.garretra.kshare.utils.CommonUtil;
import com.garretra.kshare.utils.KShareUtil;
import com.garretra.kshare.utils.ULog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class LocalSongActivity extends BaseFragmentActivity implements View.OnClickListener {
	private ListView mListView;
	private LocalSongAdapter mAdapter;
	private TextView mTitle;
	private View mHeadBack;
	private View noResultView;
	/**
	 * Intent extra keys written by launch and read in initData: GETMIC carries a boolean flag and
	 * GETMICSTR an optional button label.
	 */
	public static final String GETMIC = "getmic";
	public static final String GETMICSTR = "getmicstr";
	/**
	 * Evaluated once, when the class loads, and used as the prefix of the LIKE pattern in the
	 * query.
	 */
	private static final String LOCAL_SONG_PATH = CommonUtil.getLocalSongDir();
	private boolean isGetMic = false;
	private String getMicStr = "";

	/**
	 * Passing getmic true switches every row button to the mic action; a null or empty getmicstr
	 * makes the rows fall back to the room_getmic string.
	 */
	public static void launch(Context c, boolean getmic, String getmicstr) {
		Intent intent = new Intent(c, LocalSongActivity.class);
		intent.putExtra(GETMIC, getmic);
		intent.putExtra(GETMICSTR, getmicstr);
		c.startActivity(intent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.frag_list_v3);

		initView();
		initData();
	}

	private void initView() {
		mTitle = (TextView) findViewById(R.id.head_title);
		mTitle.setText(R.string.local_song_title);
		mTitle.setOnClickListener(this);
		mHeadBack = (View) findViewById(R.id.head_back);
		mHeadBack.setOnClickListener(this);

		mListView = (ListView) findViewById(R.id.public_items_listview);
		noResultView = findViewById(R.id.no_result_layout);
	}

	private void initData() {
		isGetMic = getIntent().getBooleanExtra(GETMIC, false);
		// This is null when the extra is absent; getView treats null and empty the same way
		// through TextUtils.isEmpty.
		getMicStr = getIntent().getStringExtra(GETMICSTR);
		mAdapter = new LocalSongAdapter(this);

		// The adapter starts empty and is only filled once the task started from onResume
		// finishes.
		mListView.setAdapter(mAdapter);

	}

	/**
	 * Each call starts a new task, so the list is re-read on every resume. If two tasks overlap,
	 * each onPostExecute clears and refills the adapter, so the one that finishes last decides
	 * what is shown.
	 */
	private void refeshLocalSong() {
		new GetLocalSongTask().execute();
	}

	private class GetLocalSongTask extends AsyncTask<Void, Void, List<Song>> {
		/**
		 * The column order fixes the indices read in doInBackground (0 title, 1 artist, 2 album, 3
		 * duration, 4 size, 5 data path, 6 display name, 7 _ID). Reordering these columns means
		 * changing those getString indices too.
		 */
		String[] projection = { MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.DURATION, MediaStore.Audio.Media.SIZE, MediaStore.Audio.Media.DATA,
				MediaStore.Audio.Media.DISPLAY_NAME, MediaStore.Audio.Media._ID };
		String selection = MediaStore.Audio.Media.DATA + " like ? ";
		/**
		 * The % wildcard matches any deeper path as well: for a directory "/sdcard/x/", the
		 * pattern "/sdcard/x/%.mp3" also matches "/sdcard/x/a/b.mp3".
		 */
		String[] selectionArgs = new String[] { LOCAL_SONG_PATH + "%.mp3" };

		/**
		 * Returns null when the resolver gives no cursor or any exception is thrown, and an empty
		 * list when no rows match. updateLocalSong shows the empty view for both.
		 */
		protected List<Song> doInBackground(Void... params) {
			ULog.d(TAG, "do in background");
			List<Song> listSongs = null;
			try
			{
				ContentResolver cr = getContentResolver();
				Uri myUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

				// Only mp3 files under the local song directory
				Cursor cur = cr.query(myUri, projection, selection, selectionArgs, null);

				if (cur == null) {
					return null;
				}
				int totalCount = cur.getCount();
				ULog.d(TAG, "totalCount: " + totalCount);
				String mpTitle = "";
				String mpArtist = "";
				String mpAlbum = "";
				String mpFilename = "";
				String mpDisplayName = "";
				String mpSize = "";
				String mpDuration = "";
				String mpId = "";
				// The loop is bounded by getCount rather than by the result of moveToNext, so the
				// move past the last row is never read.
				cur.moveToFirst();
				listSongs = new ArrayList<Song>();
				for (int i = 0; i < totalCount; i++) {
					mpTitle = cur.getString(0);
					mpArtist = cur.getString(1);
					mpAlbum = cur.getString(2);
					mpDuration = cur.getString(3);
					mpSize = cur.getString(4);
					mpFilename = cur.getString(5);
					mpDisplayName = cur.getString(6);
					mpId = cur.getString(7);
					cur.moveToNext();
					ULog.d(TAG, "filename: " + mpFilename + "\ntitle: " + mpTitle + "\nartist: " + mpArtist + "\nalbum: " + mpAlbum + "\nduration: " + mpDuration + "\nsize: " + mpSize + "\ndisplayname: "
							+ mpDisplayName + "\nid: " + mpId);
					// Each row becomes a Song whose file path is the DATA column. The bzid of "-1"
					// and isLocal set to true mark it as a local file.
					Song song = new Song(mpFilename, null);
					song.bzid = "-1";
					song.name = mpTitle;
					song.singer = mpArtist;
					song.isLocal = true;
					// The uid combines the media store _ID with the song's uuid through
					// Song.makeLocalSongUID.
					song.uid = Song.makeLocalSongUID(mpId, song.uuid);
					song.mDuration = mpDuration;
					listSongs.add(song);
				}
				cur.close();
			}
			catch (Exception e) {
				e.printStackTrace();
				listSongs = null;
			}
			return listSongs;
		}

		@Override
		protected void onPostExecute(List<Song> result) {
			super.onPostExecute(result);
			updateLocalSong(result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

	}

	/**
	 * Clearing first makes a refresh replace the rows rather than append to them; a null or empty
	 * list leaves the adapter empty.
	 */
	private void updateLocalSong(List<Song> list) {
		isNoResult(list);
		if (mAdapter != null) {
			mAdapter.clearItem();
			if (list != null && list.size() > 0) {
				mAdapter.addItem(list);
			}
			mAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Hides the tip view when the list has entries; otherwise shows it and sets the
	 * local_song_empty text.
	 */
	private void isNoResult(List<Song> list) {
		if (list != null && list.size() > 0) {
			if (noResultView != null) {
				noResultView.setVisibility(View.GONE);
			}
		} else {
			noResultView.setVisibility(View.VISIBLE);
			((TextView) noResultView.findViewById(R.id.no_result_text_tip)).setText(R.string.local_song_empty);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		refeshLocalSong();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.head_back:
			finish();
			break;
		// Tapping the title scrolls the list back to the first row, but only when there is at
		// least one row.
		case R.id.head_title:
			if (mAdapter.getCount() > 0) {
				mListView.setSelection(0);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * As an inner class, each row can read isGetMic and getMicStr and call the activity's
	 * getString.
	 */
	public class LocalSongAdapter extends ArrayListAdapter<Song> {

		public LocalSongAdapter(Activity context) {
			super(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final Song song = (Song) getItem(position);
			ViewHolder holder = null;
			// A recycled row is reused only if it carries a ViewHolder tag; otherwise
			// songlist_item_v3 is inflated and a new holder is attached to it.
			if (convertView == null || convertView.getTag() == null) {
				convertView = LayoutInflater.from(mContext).inflate(R.layout.songlist_item_v3, null);
				holder = createHolder(convertView);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Every bind hides the picture and progress bar and shows the no-lyric icon.
			initHolder(holder, position);
			holder.singer_name.setText(song.singer);
			holder.song_name.setText(song.name);

			if (isGetMic) {
				if (TextUtils.isEmpty(getMicStr)) {
					holder.download_button.setText(getString(R.string.room_getmic));
				} else {
					holder.download_button.setText(getMicStr);
				}
			} else {
				holder.download_button.setText(getString(R.string.singing));
			}
			// The position is stored in the button tag so that the single shared clickListener can
			// find the Song for whichever row was tapped.
			holder.download_button.setTag(position);
			holder.download_button.setOnClickListener(clickListener);
			return convertView;
		}

		private void initHolder(ViewHolder holder, int position) {
			if (holder != null) {
				holder.song_pic.setVisibility(View.GONE);
				holder.download_pbar.setVisibility(View.GONE);
				holder.nolyric.setVisibility(View.VISIBLE);
			}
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

		class ViewHolder {
			RelativeLayout layout;
			ImageView song_pic;
			TextView singer_name;
			TextView song_name;
			Button download_button;
			ProgressBar download_pbar;
			TextView downloadText;
			View song_item_btn_layout;
			ImageView nolyric;
			String id;
		}

		View.OnClickListener clickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				int position = (Integer) v.getTag();
				Song song = (Song) mList.get(position);
				if (isGetMic) {
					// The file is checked at click time because a media store entry can still
					// exist after its file is gone. A missing file shows the
					// song_delete_for_error_local toast instead of acting.
					File file = new File(song.fileURL);
					if (file.exists()) {
						RoomUtil.sendGetMicBroadcast(mContext, song);
					} else {
						KShareUtil.showToast(mContext, R.string.song_delete_for_error_local);
					}
				} else {
					File file = new File(song.fileURL);
					if (file.exists()) {
						showChangAlert(song);
					} else {
						KShareUtil.showToast(mContext, R.string.song_delete_for_error_local);
					}
				}
			}
		};

		/**
		 * Hides the soft keyboard before opening the record dialog for the chosen song.
		 */
		private void showChangAlert(Song song) {
			KShareUtil.hideSoftInputFromActivity(mContext);
			DialogUtil.showRecordDialog(song, mContext);
		}
	}
}
