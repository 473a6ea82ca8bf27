/*
 * Keeps the schema for two database layouts as paired arrays of CREATE statements and table names,
 * and runs them for the open helpers. createTable and dropTables each run their statements inside
 * one transaction on the package's SQLiteDatabase wrapper. upgrade chains the two, dropping first
 * and then recreating, so a version rise leaves the tables empty.
 */
package cn.symetix.gallavia.db;

import android.content.Context;

public class DatabaseHelperSupport {
	public static final String DATABASE_NAME = "gallavia12.db";
	public static final int DATABASE_VERSION = 2;
	public static final String TAG = "DroidDatabaseHelper";

	/**
	 * Run in order by createTable. im_talk is keyed by the pair (ID, is_group), and im_message
	 * rejects a second row with the same from_id and created_at.
	 */
	public static String[] createTableSqls = new String[] {
			UserTable.CREATE_TABLE,
			"CREATE TABLE im_talk (ID INTEGER,TOP TINYINT(1) DEFAULT 0,NOTIFY TINYINT(1) DEFAULT 0,UNREAD INTEGER DEFAULT 0,summary TEXT,json_text TEXT,broadcast_type TEXT,rid TEXT,type TEXT,is_group TINYINT(1) DEFAULT 0,last_time INTEGER DEFAULT 0,target_read_at INTEGER DEFAULT 0,read_at INTEGER DEFAULT 0,failed TINYINT(1) DEFAULT 1,PRIMARY KEY(ID, is_group))",
			"CREATE TABLE im_message(id INTEGER PRIMARY KEY AUTOINCREMENT,sequence INTEGER, type TEXT,status INTEGER,json_text TEXT,summary TEXT,broadcast_type TEXT,from_id INTEGER,to_id INTEGER,is_to_group TINYINT(1) DEFAULT 0,is_from_group TINYINT(1) DEFAULT 0,created_at INTEGER, UNIQUE(from_id, created_at))"
	};
	public static String[] createTableSqls1 = new String[] {
			"CREATE TABLE gallavia_account (account_Id STRING PRIMARY KEY,account_full_name STRING,account_name STRING,account_json_text TEXT)"
	};
	/**
	 * Must name every table in createTableSqls so that upgrade can remove them before recreating;
	 * dropTableNames1 pairs with createTableSqls1 the same way.
	 */
	public static String[] dropTableNames = new String[] {
			UserTable.TABLE_NAME,
			"im_talk",
			"im_message"
	};
	public static String[] dropTableNames1 = new String[] {
			"gallavia_account"
	};
	
	public static void createTable(SQLiteDatabase database, String[] strs) {
		try {
			database.beginTransaction();
			for(String str : strs) {
				database.execSQL(str);
			}
			database.setTransactionSuccessful();
		} catch (Exception e) {
			// A failing statement is only printed, not rethrown, and the transaction ends without
			// being marked successful, so the caller sees a normal return.
			e.printStackTrace();
		} finally {
			if(database.inTransaction()) {
				database.endTransaction();
			}
		}	
	}
	
	public static void dropTables(SQLiteDatabase database, String[] strs) {
		try {
			database.beginTransaction();
			for(String str : strs) {
				database.execSQL("DROP TABLE IF EXISTS " + str);
			}
			database.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if(database.inTransaction()) {
				database.endTransaction();
			}
		}			
	}
	
	public static void upgrade(Context context, SQLiteDatabase db, int oldVersion, int newVersion, String[] dropStr, String[] createStr) {
		// Dropping must come first because the CREATE statements have no IF NOT EXISTS and would
		// fail on tables that still exist.
		if (oldVersion < newVersion) {
			dropTables(db, dropStr);
			
			createTable(db, createStr);
		}
	}
	
}
