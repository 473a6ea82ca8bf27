/*
 * Collects parsed User entries together with paging values from a user-list reply. Both parseUsers
 * overloads append to mUsers and never clear it, so calling them again on one instance adds up
 * users across pages.
 */
package cn.symetix.gallavia.room.message;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserList {
	public List<User> mUsers = new ArrayList<User>();
	
	public int total = 0;
	public int count = 20;
	public int page_count = 1;
	public int page = 0;
	public int page_next = 0;
	public int page_previous = 0;
	
	public int offset = 0;
	public int limit = 500;
	
	/**
	 * Fills only the list; the paging fields are untouched. An entry that is not a JSON object
	 * throws JSONException, which is logged and skipped, so the other entries still load.
	 */
	public void parseUsers(JSONArray users){
		if(users != null){
			for (int i = 0; i < users.length(); i++) {
				User user = new User();
				try {
					user.parseUser(users.getJSONObject(i));
					mUsers.add(user);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Reads the paging values and the "users" array from one object; page_next is page + 1, so
	 * page 3 gives 4, and a missing page defaults to 1 and gives 2. page_count, page_previous and
	 * offset are not set here.
	 */
	public void parseUsers(JSONObject obj){
		if(obj != null){
			total = obj.optInt("total", 0);
			page = obj.optInt("page", 1);
			count = obj.optInt("count", 0);
			limit = obj.optInt("limit", 20);
			page_next = page + 1;
			
			JSONArray users = obj.optJSONArray("users");
			if(users != null){
				for (int i = 0; i < users.length(); i++) {
					User user = new User();
					try {
						user.parseUser(users.getJSONObject(i));
						mUsers.add(user);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
}
