/*
 * Defines the SQLite table for accounts and converts between its rows and Account objects. The
 * whole account is stored as JSON text in a single column; only the id and JSON columns are
 * written or read here.
 */
package cn.symetix.gallavia.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.provider.BaseColumns;

import com.garretra.kshare.requestobjs.Account;

import org.json.JSONException;
import org.json.JSONObject;

public final class AccountTable implements BaseColumns {  
    public final static String USER_ID = "account_Id";
    public final static String FULL_NAME = "account_full_name";
    public final static String NAME = "account_name";
    public final static String JSON_TEXT = "account_json_text";
    
    public final static String[] TABLE_COLUMNS = {USER_ID,FULL_NAME,NAME,JSON_TEXT};  
    public final static String TABLE_NAME = "gallavia_account"; 
    public final static String CREATE_TABLE = "CREATE TABLE "+TABLE_NAME+" ("+USER_ID+" STRING PRIMARY KEY,"+FULL_NAME+" STRING,"+NAME+" STRING,"+JSON_TEXT+" TEXT)";
    
    private static final String TAG = AccountTable.class.getName();
    
    public static Account parseCursor(Cursor c){
    	// A null or empty cursor yields a blank Account, never null.
    	if(c == null || c.getCount() == 0){
    		return new Account();
    	}
    	// A cursor that has not been moved yet is placed on its first row; otherwise, the current
    	// row is read.
    	if(-1 == c.getPosition()){
    		c.moveToFirst();
    	}
    	
    	Account accoutn = new Account();
    	accoutn.uid = c.getString(c.getColumnIndex(USER_ID));
    	try {
    		String jsonText = c.getString(c.getColumnIndex(JSON_TEXT));
			// On success, the object returned by fromJson replaces the one that holds the column
			// uid; if parsing fails, the account keeps only that uid.
			accoutn = ((Account) accoutn.fromJson(new JSONObject(jsonText)));
		} catch (JSONException e) {
			e.printStackTrace();
		}

    	
    	return accoutn;
    	
    	
    }
    
    public static ContentValues contentValues(Account user){
    	ContentValues values = new ContentValues();
    	// The full-name and name columns are left unset here.
    	values.put(USER_ID, user.uid);
    	values.put(JSON_TEXT, user.toJson().toString());
    	return values;
    }
}
