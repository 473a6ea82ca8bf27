/*
 * Requests hot program thumbnails and turns the titles array of the response into SimpleProgram
 * entries of plain strings.
 */
package com.garretra.kshare.requestobjs;

import com.garretra.kshare.API.APIKey;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SimpleProgramList extends RequestObj{
	private List<SimpleProgram> mProgramList;
	public SimpleProgramList() {
		mProgramList = new ArrayList<SimpleProgramList.SimpleProgram>();
	}
	public void getHotProgram() {
		doAPI(APIKey.APIKey_Hot_Program_Thumb);
	}
	public List<SimpleProgram> getList() {
		return this.mProgramList;
	}
	public int count() {
		return mProgramList.size();
	}
	public void clear() {
		mProgramList.clear();
	}
	/**
	 * Null programs are ignored.
	 */
	public void add(SimpleProgram program) {
		if (program != null) {
			mProgramList.add(program);
		}
	}
	public void parse(JSONObject obj) {
		// A null object, or one without titles, returns early and keeps the current list;
		// otherwise the list is cleared first, so an empty or non-array titles value leaves it
		// empty.
		if (obj == null || !obj.has("titles")) {
			return;
		}
		JSONArray titles = obj.optJSONArray("titles");
		mProgramList.clear();
		if (titles == null || titles.length() == 0) {
			return;
		}
		for (int i = 0; i < titles.length(); i++) {
			JSONObject title = titles.optJSONObject(i);
			if (title == null)
				continue;
			
			SimpleProgram program = new SimpleProgram();
			// Missing keys yield empty strings, since optString without a default returns "" in
			// org.json.
			program.aid = title.optString("aid");
			program.title = title.optString("title");
			program.etime = title.optString("etime");
			program.btime = title.optString("btime");
			mProgramList.add(program);
			
		}
	}
	public static class SimpleProgram {
		public String title, aid, btime, etime;
	}
}
