/*
 * Stores each named playlist as rows of one SQLite table, one row per work, tagged with the list's
 * name and its index. savePlaylist deletes the name's rows and writes the list back inside one
 * transaction. loadPlaylist reads the rows ordered by position and rebuilds each work through
 * WeiboDatabaseBuilder, falling back to buildOld. deletePlaylist drops the rows. OpenHelper opens
 * the database file and leaves table creation and upgrades to DatabaseHelperSupport.
 */
package cn.symetix.gallavia.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;

import cn.symetix.gallavia.player.Playlist;

import com.garretra.kshare.requestobjs.WeiBo;

import java.util.ArrayList;

/**
 * Keeps named playlists of works. Each work is one row of the playlist table, written by
 * WeiboDatabaseBuilder (its tid and its JSON form) with the list's name and its position.
 */
public class DatabaseImpl {

	private static final String DATABASE_NAME = "playlist_" + DatabaseHelperSupport.DATABASE_NAME;
	/**
	 * Raising this number makes OpenHelper.onUpgrade run on installs that already have the
	 * database.
	 */
	private static final int DATABASE_VERSION = 1;

	private static final String TABLE_PLAYLIST = "playlist";
	private static final String PLAYLIST_NAME = "playlist_name";
	private static final String POSITION = "position";

	/**
	 * song_id and song_stream are not named anywhere else in this class; the ContentValues from
	 * WeiboDatabaseBuilder.deconstruct must use exactly these column names for insert to succeed.
	 */
	private static final String[] createTableSqls = new String[] {
			"CREATE TABLE playlist (playlist_name TEXT NOT NULL,position INTEGER,song_id TEXT,song_stream TEXT)"
	};
	private static final String[] dropTableNames = new String[] {
			TABLE_PLAYLIST
	};

	private final OpenHelper mHelper;

	public DatabaseImpl(Context context) {
		mHelper = new OpenHelper(context);
	}

	/**
	 * The playlist stored under the name, in its stored order, or null when none is stored.
	 * Rows that cannot be read are skipped.
	 */
	public Playlist loadPlaylist(String playlistName) {
		SQLiteDatabase db = new SQLiteDatabase(mHelper.getReadableDatabase());
		WeiboDatabaseBuilder builder = new WeiboDatabaseBuilder();
		Cursor cursor = db.query(TABLE_PLAYLIST, null, PLAYLIST_NAME + "=?", new String[] { playlistName },
				null, null, POSITION + " asc");
		if (cursor == null) {
			return null;
		}
		try {
			// A name with no rows returns null, just like a name never saved, so a playlist saved
			// empty loads back as null.
			if (cursor.getCount() == 0) {
				return null;
			}
			ArrayList<WeiBo> list = new ArrayList<WeiBo>();
			while (cursor.moveToNext()) {
				WeiBo weibo = builder.build(cursor);
				// A row that build cannot read is tried once more in the old layout; only when
				// both return null is the row dropped.
				if (weibo == null) {
					weibo = builder.buildOld(cursor);
				}
				if (weibo != null) {
					list.add(weibo);
				}
			}
			Playlist playlist = new Playlist();
			playlist.setArraylist(list);
			return playlist;
		} finally {
			cursor.close();
		}
	}

	/**
	 * Stores the playlist under the name, replacing what was stored under it.
	 */
	public void savePlaylist(String playlistName, Playlist playlist) {
		SQLiteDatabase db = new SQLiteDatabase(mHelper.getWritableDatabase());
		WeiboDatabaseBuilder builder = new WeiboDatabaseBuilder();
		try {
			db.beginTransaction();
			db.delete(TABLE_PLAYLIST, PLAYLIST_NAME + "=?", new String[] { playlistName });
			ArrayList<WeiBo> list = playlist.getArraylist();
			for (int i = 0; i < list.size(); i++) {
				ContentValues values = builder.deconstruct(list.get(i));
				values.put(PLAYLIST_NAME, playlistName);
				// The index written here is what loadPlaylist sorts on, so the loaded order equals
				// the list order at save time.
				values.put(POSITION, i);
				db.insert(TABLE_PLAYLIST, null, values);
			}
			// Unless this is reached, endTransaction rolls back the delete and the inserts
			// together, so a failed save leaves the earlier rows in place.
			db.setTransactionSuccessful();
		} finally {
			// If beginTransaction itself threw, there is no transaction to end, so endTransaction
			// is only called when one is open.
			if (db.inTransaction()) {
				db.endTransaction();
			}
		}
	}

	public void deletePlaylist(String playlistName) {
		SQLiteDatabase db = new SQLiteDatabase(mHelper.getWritableDatabase());
		// A single delete statement needs no transaction; all rows of the name go at once.
		db.delete(TABLE_PLAYLIST, PLAYLIST_NAME + "=?", new String[] { playlistName });
	}

	private static class OpenHelper extends SQLiteOpenHelper {

		/**
		 * Kept only for DatabaseHelperSupport.upgrade, which takes it as its first argument.
		 */
		private Context mContext;

		OpenHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
			mContext = context;
		}

		@Override
		public void onCreate(android.database.sqlite.SQLiteDatabase db) {
			DatabaseHelperSupport.createTable(new SQLiteDatabase(db), createTableSqls);
		}

		@Override
		public void onUpgrade(android.database.sqlite.SQLiteDatabase db, int oldVersion, int newVersion) {
			DatabaseHelperSupport.upgrade(mContext, new SQLiteDatabase(db), oldVersion, newVersion, dropTableNames,
					createTableSqls);
		}
	}
}
