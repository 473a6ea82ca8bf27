/*
 * Defines the gallavia_user table and converts between its rows and User objects; CREATE_TABLE is
 * run through DatabaseHelperSupport.createTableSqls. parseCursor and contentValues read and write
 * only userId, full_name, name and face_url. City, gender, json_text and follow_me are therefore
 * left null or at their defaults by these helpers.
 */
package cn.symetix.gallavia.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.provider.BaseColumns;

import cn.symetix.gallavia.room.message.User;

/**
 * Column names and schema for the gallavia_user table.
 */
public final class UserTable implements BaseColumns{
	private static final String TAG = "UserTable";
	
	public static final String TABLE_NAME = "gallavia_user";
	public static final String USER_ID = "userId";
	public static final String FULL_NAME = "full_name";
	public static final String NAME = "name";
	public static final String LOCATION = "location";
	public static final String FACE_URL = "face_url";
	public static final String GENDER = "gender";
	public static final String CITY = "city";
	public static final String JSON_TEXT = "json_text";
	public static final String FOLLOW_ME = "follow_me";
	
	/**
	 * Columns stored for a user.
	 */
	public static final String[] TABLE_COLUMNS = { 
			USER_ID, 
			FULL_NAME,
			NAME,
			FACE_URL
    };
	
	public static final String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME 
			+ " ("
			+ USER_ID + " STRING PRIMARY KEY,"
			+ FULL_NAME + " STRING,"
			+ NAME + " STRING,"
			+ CITY + " STRING,"
			+ FACE_URL + " STRING,"
			+ GENDER + " TEXT,"
			+ JSON_TEXT + " TEXT,"
			+ FOLLOW_ME + " TINYINT(1) DEFAULT 0"
			+ ")";
	
	public static User parseCursor(final Cursor cursor) {
		if(null == cursor || cursor.getCount() == 0) {
			return null;
		}
		User user;
		// A fresh cursor sits before the first row at position -1, so it is moved to row 0. A
		// cursor that is already positioned is read at its current row, which lets a caller step
		// with moveToNext and call this once per row.
		if(-1 == cursor.getPosition()) {
			cursor.moveToFirst();
		}
		user = new User();
		user.mUid = cursor.getString(cursor.getColumnIndex(UserTable.USER_ID));
		user.mFace = cursor.getString(cursor.getColumnIndex(UserTable.FACE_URL));
		user.mNickname = cursor.getString(cursor.getColumnIndex(UserTable.NAME));
		user.setFullName(cursor.getString(cursor.getColumnIndex(UserTable.FULL_NAME)));
		return user;
	}
	
	/**
	 * Inserting these values leaves follow_me at its default of 0 and city, gender and json_text
	 * null.
	 */
	public static ContentValues contentValues(User user) {
		ContentValues values = new ContentValues();
		values.put(UserTable.USER_ID, user.mUid);
		values.put(UserTable.FULL_NAME, user.getFullName());
		values.put(UserTable.NAME, user.mNickname);
		values.put(UserTable.FACE_URL, user.mFace);
		return values;
	}
	
}
