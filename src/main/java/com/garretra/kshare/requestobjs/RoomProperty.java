/*
 * Requests the common room property options and holds them in three string lists, created empty in
 * the constructor so they are non-null before any request.
 */
package com.garretra.kshare.requestobjs;

import com.garretra.kshare.API.APIKey;

import java.util.ArrayList;

public class RoomProperty extends RequestObj {

	public ArrayList<String> talk_interval;
	public ArrayList<String> flower_interval;
	public ArrayList<String> level_restrict;
	
	/**
	 * 構造方法
	 */
	public RoomProperty() {
		talk_interval = new ArrayList<String>();
		flower_interval = new ArrayList<String>();
		level_restrict = new ArrayList<String>();
	}

	public void getCommonProperty() {
		doAPI(APIKey.APIKey_Common_Property);
	}
}
