/*
 * Opens a per-name SQLite file at DATABASE_VERSION and builds its schema from createTableSqls.
 * Each framework callback wraps the raw database in the package's SQLiteDatabase and hands off to
 * DatabaseHelperSupport, so a version rise drops and recreates these tables.
 */
package cn.symetix.gallavia.db;

import android.content.Context;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the database holding the user and IM tables, named "<dbName>_gallavia12.db".
 */
public class DroidDatabaseHelper extends SQLiteOpenHelper {

	/**
	 * Kept for onUpgrade, which passes it to DatabaseHelperSupport.upgrade as the first argument.
	 */
	private Context mContext = null;
	public DroidDatabaseHelper(Context context, String dbName) {
		super(context, String.format("%s_%s", dbName, DatabaseHelperSupport.DATABASE_NAME), null, DatabaseHelperSupport.DATABASE_VERSION);
		mContext = context;
	}
	
	@Override
	public void onCreate(android.database.sqlite.SQLiteDatabase db) {
		DatabaseHelperSupport.createTable(new SQLiteDatabase(db), DatabaseHelperSupport.createTableSqls);
	}
	

	@Override
	public void onUpgrade(android.database.sqlite.SQLiteDatabase db, int oldVersion, int newVersion) {
		DatabaseHelperSupport.upgrade(mContext, new SQLiteDatabase(db), oldVersion, newVersion, DatabaseHelperSupport.dropTableNames, DatabaseHelperSupport.createTableSqls);
	}
	
}
