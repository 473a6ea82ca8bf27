/*
 * Forwards each call unchanged to the framework database it wraps, adding no checks, caching or
 * locking. Callers create one around whatever getReadableDatabase or getWritableDatabase returns,
 * and an open helper's callbacks wrap the database they are given. Transactions follow the
 * framework's order: beginTransaction, setTransactionSuccessful, then endTransaction, which
 * commits only if the success call came first.
 */
package cn.symetix.gallavia.db;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * Thin wrapper around android.database.sqlite.SQLiteDatabase that the helpers and DBManager build
 * around the database the open helper hands out. Each call goes to the wrapped database.
 */
public class SQLiteDatabase {

	private final android.database.sqlite.SQLiteDatabase mDatabase;

	public SQLiteDatabase(android.database.sqlite.SQLiteDatabase database) {
		mDatabase = database;
	}

	public void beginTransaction() {
		mDatabase.beginTransaction();
	}

	public void setTransactionSuccessful() {
		mDatabase.setTransactionSuccessful();
	}

	public void endTransaction() {
		mDatabase.endTransaction();
	}

	/**
	 * DatabaseImpl uses this in its finally block so that endTransaction is only called when a
	 * transaction is open.
	 */
	public boolean inTransaction() {
		return mDatabase.inTransaction();
	}

	public void execSQL(String sql) {
		mDatabase.execSQL(sql);
	}

	public Cursor rawQuery(String sql, String[] selectionArgs) {
		return mDatabase.rawQuery(sql, selectionArgs);
	}

	public Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
			String groupBy, String having, String orderBy) {
		return mDatabase.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
	}

	public Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
			String groupBy, String having, String orderBy, String limit) {
		return mDatabase.query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
	}

	/**
	 * Returns the new row id, or -1 when the framework fails to insert the row.
	 */
	public long insert(String table, String nullColumnHack, ContentValues values) {
		return mDatabase.insert(table, nullColumnHack, values);
	}

	/**
	 * Deletes any row that conflicts on a unique key and then inserts the values.
	 */
	public long replace(String table, String nullColumnHack, ContentValues values) {
		return mDatabase.replace(table, nullColumnHack, values);
	}

	/**
	 * Returns the number of rows changed; a null whereClause changes every row.
	 */
	public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
		return mDatabase.update(table, values, whereClause, whereArgs);
	}

	/**
	 * Returns the number of rows removed; a null whereClause removes every row.
	 */
	public int delete(String table, String whereClause, String[] whereArgs) {
		return mDatabase.delete(table, whereClause, whereArgs);
	}
}
