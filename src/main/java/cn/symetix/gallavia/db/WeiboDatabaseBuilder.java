/*
 * Stores a WeiBo post in the same song_id and song_stream columns that SongDatabaseBuilder uses:
 * the tid goes in song_id, and the whole post is written by hand as a JSON string. putWeiboToJson
 * and getWeiboFromJson must use matching keys. Nested posts (replyTo, combinedTo) are written
 * recursively as JSON strings inside the parent, while song and fanchangSong are written as
 * objects through Song.toJson. build parses the stream and then takes tid from the id column.
 */
package cn.symetix.gallavia.db;

import android.content.ContentValues;
import android.database.Cursor;

import com.garretra.kshare.requestobjs.Song;
import com.garretra.kshare.requestobjs.WeiBo;

import org.json.JSONException;
import org.json.JSONObject;

public class WeiboDatabaseBuilder extends DatabaseBuilder<WeiBo> {

	private static final String TRACK_ID = "song_id";
	private static final String TRACK_STREAM = "song_stream";

	@Override
	public WeiBo buildOld(Cursor result) {
		return null;
	}

	@Override
	public WeiBo build(Cursor result) {

		int idx_tid = result.getColumnIndex(TRACK_ID);
		int idx_stream = result.getColumnIndex(TRACK_STREAM);
		WeiBo weibo = null;
		// Any stream column index of 0 or below, including -1 for a missing column, gives null.
		if (0 >= idx_stream) {
			weibo = null;
		} else {
			weibo = new WeiBo();
			// getWeiboFromJson fills this object in place, so if parsing fails partway, the fields
			// set before the failure stay on the returned post.
			try {
				weibo = getWeiboFromJson(weibo, result.getString(idx_stream));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Set after parsing so the id column wins over any tid inside the JSON; it is also set
			// when the JSON could not be parsed.
			weibo.tid = result.getString(idx_tid);
		}

		return weibo;
	}

	@Override
	public ContentValues deconstruct(WeiBo obj) {
		ContentValues values = new ContentValues();
		values.put(TRACK_ID, obj.tid);
		values.put(TRACK_STREAM, putWeiboToJson(obj));
		return values;
	}
	
	/**
	 * Each optString, optInt or optBoolean call falls back to the field's current value. A key
	 * that is absent from the JSON, which putOpt leaves out for null fields, therefore keeps the
	 * fresh WeiBo's default; uid alone falls back to "-1". Throws JSONException if the content, a
	 * nested post or a song is not valid JSON.
	 */
	private WeiBo getWeiboFromJson(WeiBo weibo, String content) throws JSONException {
		JSONObject jo = new JSONObject(content);
		weibo.tid = jo.optString("tid", weibo.tid);
		weibo.uid = jo.optString("uid", "-1");
		weibo.username = jo.optString("username", weibo.username);
		weibo.content = jo.optString("content", weibo.content);
		weibo.type = jo.optString("type", weibo.type);
		weibo.replys = jo.optString("replys", weibo.replys);
		weibo.forwards = jo.optString("forwards", weibo.forwards);
		weibo.totid = jo.optString("totid", weibo.totid);
		weibo.nickname = jo.optString("nickname", weibo.nickname);
		// Read after nickname, so a missing "full" key uses the nickname just parsed; for
		// {"nickname":"Ann"} the full name becomes "Ann".
		weibo.setFullName(jo.optString("full", weibo.nickname));
		weibo.addtime = jo.optString("addtime", weibo.addtime);
		weibo.from_string = jo.optString("from_string", weibo.from_string);
		weibo.is_vote = jo.optString("is_vote", weibo.is_vote);
		weibo.face_url = jo.optString("face_url", weibo.face_url);
		weibo.face = jo.optString("face", weibo.face);
		weibo.validate = jo.optString("validate", weibo.validate);
		weibo.level = jo.optString("level", weibo.level);
		weibo.face_original = jo.optString("face_original",
				weibo.face_original);
		weibo.face_small = jo.optString("face_small", weibo.face_small);
		weibo.cover_img = jo.optString("cover_img", weibo.cover_img);
		weibo.gender_ta = jo.optString("gender_ta", weibo.gender_ta);
		weibo.gender = jo.optInt("gender", weibo.gender);
		weibo.song_singer = jo.optString("song_singer", weibo.song_singer);
		weibo.fcid = jo.optString("fcid", weibo.fcid);
		weibo.bzid = jo.optString("bzid", weibo.bzid);
		weibo.song_name = jo.optString("song_name", weibo.song_name);
		weibo.real_content = jo.optString("real_content", weibo.real_content);

		// The nested post was stored as a string. optString returns it, and the recursive call
		// parses it as its own object, to any depth.
		if (jo.has("replyto_weibo")) {
			weibo.replyTo = new WeiBo();
			weibo.replyTo = getWeiboFromJson(weibo.replyTo,jo.optString("replyto_weibo"));
		}

		weibo.isfavorited = jo.optBoolean("isfavorited", weibo.isfavorited);

		weibo.song_url = jo.optString("song_url", weibo.song_url);
		weibo.songpic_url = jo.optString("songpic_url", weibo.songpic_url);
		weibo.lyrc_url = jo.optString("lyrc_url", weibo.lyrc_url);
		weibo.fc_url = jo.optString("fc_url", weibo.fc_url);
		// The stored key is "listened_count" while the field is listend_count. is_invite and yqid
		// are renamed the same way, and all three must match putWeiboToJson.
		weibo.listend_count = jo
				.optString("listened_count", weibo.listend_count);
		weibo.liked_count = jo.optString("liked_count", weibo.liked_count);
		weibo.isinvite = jo.optString("is_invite", weibo.isinvite);
		weibo.hc_count = jo.optString("hc_count", weibo.hc_count);
		weibo.yq_id = jo.optString("yqid", weibo.yq_id);

		if (jo.has("combined_topics")) {
			weibo.combinedTo = new WeiBo();
			weibo.combinedTo = getWeiboFromJson(weibo.combinedTo,jo.optString("combined_topics"));
		}
		weibo.fanchang_type = jo.optInt("fanchang_type", weibo.fanchang_type);
		weibo.isdeleted = jo.optBoolean("isdeleted", weibo.isdeleted);
		weibo.signature = jo.optString("signature", weibo.signature);
		weibo.fans_count = jo.optString("fans_count", weibo.fans_count);
		// song was written as a JSON object; optString gives its text form, which is parsed again
		// and passed to Song.fromJson.
		if (jo.has("song")) {
			weibo.song = new Song();
			weibo.song = (Song) weibo.song.fromJson(new JSONObject(jo.optString("song")));
		}
		if (jo.has("fanchangSong")) {
			weibo.fanchangSong = new Song();
			weibo.fanchangSong = (Song) weibo.fanchangSong.fromJson(new JSONObject(jo.optString("fanchangSong")));
		}

		return weibo;
	}

	/**
	 * Builds the JSON string stored in song_stream. putOpt skips null values, so those keys are
	 * simply absent. On a JSONException, the keys added so far are still returned as a partial
	 * object.
	 */
	private String putWeiboToJson(WeiBo weibo) {
		JSONObject jo = new JSONObject();
		try {
			jo.putOpt("tid", weibo.tid);
			jo.putOpt("uid", weibo.uid);
			jo.putOpt("username", weibo.username);
			jo.putOpt("content", weibo.content);
			jo.putOpt("type", weibo.type);
			jo.putOpt("replys", weibo.replys);
			jo.putOpt("forwards", weibo.forwards);
			jo.putOpt("totid", weibo.totid);
			jo.putOpt("nickname", weibo.nickname);
			jo.putOpt("full", weibo.getFullName());
			jo.putOpt("addtime", weibo.addtime);
			jo.putOpt("from_string", weibo.from_string);
			jo.putOpt("is_vote", weibo.is_vote);
			jo.putOpt("face_url", weibo.face_url);
			jo.putOpt("face", weibo.face);
			jo.putOpt("validate", weibo.validate);
			jo.putOpt("level", weibo.level);
			jo.putOpt("face_original", weibo.face_original);
			jo.putOpt("face_small", weibo.face_small);
			jo.putOpt("cover_img", weibo.cover_img);
			jo.putOpt("gender_ta", weibo.gender_ta);
			// gender, isfavorited, fanchang_type and isdeleted go in as number and boolean values
			// and are read back with optInt or optBoolean.
			jo.putOpt("gender", weibo.gender);
			jo.putOpt("song_singer", weibo.song_singer);
			jo.putOpt("fcid", weibo.fcid);
			jo.putOpt("bzid", weibo.bzid);
			jo.putOpt("song_name", weibo.song_name);
			jo.putOpt("real_content", weibo.real_content);
			
			if(weibo.replyTo != null) {
				// The nested post is added as an already serialized string, not an object, which
				// is why the reader parses it again.
				jo.putOpt("replyto_weibo",putWeiboToJson(weibo.replyTo));
			}

			jo.putOpt("isfavorited", weibo.isfavorited);

			jo.putOpt("song_url", weibo.song_url);
			jo.putOpt("songpic_url", weibo.songpic_url);
			jo.putOpt("lyrc_url", weibo.lyrc_url);
			jo.putOpt("fc_url", weibo.fc_url);
			jo.putOpt("listened_count", weibo.listend_count);
			jo.putOpt("liked_count", weibo.liked_count);
			jo.putOpt("is_invite", weibo.isinvite);
			jo.putOpt("hc_count", weibo.hc_count);
			jo.putOpt("yqid", weibo.yq_id);
			
			if(weibo.combinedTo != null) {
				jo.putOpt("combined_topics",putWeiboToJson(weibo.combinedTo));
			}
			jo.putOpt("fanchang_type", weibo.fanchang_type);
			jo.putOpt("isdeleted", weibo.isdeleted);

			jo.putOpt("signature", weibo.signature);
			jo.putOpt("fans_count", weibo.fans_count);
			
			if(weibo.song != null) {
				jo.putOpt("song", weibo.song.toJson());
			}
			if(weibo.fanchangSong != null) {
				jo.putOpt("fanchangSong", weibo.fanchangSong.toJson());
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jo.toString();
	}

}
