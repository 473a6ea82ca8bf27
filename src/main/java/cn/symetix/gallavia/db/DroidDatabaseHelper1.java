/*
 * Opens a file named "<dbName>_gallavia12.db" at DATABASE_VERSION, the same way as
 * DroidDatabaseHelper, but its schema is only the gallavia_account table from createTableSqls1. On
 * a version rise that table is dropped and recreated through DatabaseHelperSupport.
 */
package cn.symetix.gallavia.db;

import android.content.Context;
import android.database.sqlite.SQLiteOpenHelper;

public class DroidDatabaseHelper1 extends SQLiteOpenHelper {

	private Context mContext = null;
	public DroidDatabaseHelper1(Context context, String dbName) {
		super(context, String.format("%s_%s", dbName, DatabaseHelperSupport.DATABASE_NAME), null, DatabaseHelperSupport.DATABASE_VERSION);
		mContext = context;
	}
	
	@Override
	public void onCreate(android.database.sqlite.SQLiteDatabase db) {
		DatabaseHelperSupport.createTable(new SQLiteDatabase(db), DatabaseHelperSupport.createTableSqls1);
	}
	

	@Override
	public void onUpgrade(android.database.sqlite.SQLiteDatabase db, int oldVersion, int newVersion) {
		DatabaseHelperSupport.upgrade(mContext, new SQLiteDatabase(db), oldVersion, newVersion, DatabaseHelperSupport.dropTableNames1, DatabaseHelperSupport.createTableSqls1);
	}
	
}
