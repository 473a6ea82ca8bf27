/*
 * Maps a Song to and from a row of two columns: the song's uid goes in song_id, and its whole
 * toJson form goes as text in song_stream.
 */
package cn.symetix.gallavia.db;

import android.content.ContentValues;
import android.database.Cursor;

import com.garretra.kshare.requestobjs.Song;

import org.json.JSONException;
import org.json.JSONObject;

public class SongDatabaseBuilder extends DatabaseBuilder<Song> {
	
	private static final String SONG_ID = "song_id";
	private static final String SONG_STREAM = "song_stream";

	@Override
	public Song build(Cursor result) {
		int id = result.getColumnIndex(SONG_ID);
		int profile = result.getColumnIndex(SONG_STREAM);
		Song song = null;
		// getColumnIndex gives -1 for a missing column. Any index of 0 or below yields null, so
		// the stream column must not be the first one selected.
		if (0 >= profile) {
			song = null;
		} else {
			try {
				song = new Song();
				song.uid = result.getString(id);
				JSONObject jsonObject = new JSONObject(result.getString(profile));
				song = (Song) song.fromJson(jsonObject);
			} catch (JSONException e) {
				// If the stream text is not valid JSON, the Song created above is still returned,
				// carrying only the uid.
				e.printStackTrace();
			}
		}
		return song;
	}
	
	@Override
	public ContentValues deconstruct(Song obj) {
		ContentValues values = new ContentValues();
		values.put(SONG_ID, obj.uid);
		values.put(SONG_STREAM, obj.toJson().toString());
		return values;
	}

	@Override
	public Song buildOld(Cursor result) {
		return null;
	}
}
