/*
 * Issues event, activation and share-log requests: each method stores the fields its request needs
 * on this object and then calls doAPI with one APIKey. afterRequest records a finished activation
 * in preferences.
 */
package com.garretra.kshare.requestobjs;

import com.garretra.kshare.API.APIKey;
import com.garretra.kshare.KShareApplication;
import com.garretra.kshare.utils.PreferencesUtils;

public class Event extends RequestObj{
	public String name = "";
	public String event = "";
	public String description = "";
	public String uid = "" , nick_name = "" , tid = "" , share_type = "";
	public String bzid = "" , rid = "" , touid = "";



	public Event(){}
	
	public Event(String name, String event, String description)
	{
		this.name = name;
		this.event = event;
		this.description = description;
	}
	
	public void SendEvent()
	{
		this.doAPI(APIKey.APIKey_EVENT_SEND);
	}
	
	public void Activate()
	{
		this.doAPI(APIKey.APIKey_ACTIVATE);
	}

	public void log_share_song(String uid , String nickname , String tid , String share_type)
	{
		this.uid = uid;
		this.nick_name = nickname;
		this.tid = tid;
		this.share_type = share_type;
		this.doAPI(APIKey.APIKey_SHARE_LOG);
	}

	public void log_share(String uid , String share_type)
	{
		this.uid = uid;
		this.share_type = share_type;
		this.doAPI(APIKey.APIKey_SHARE_SUCCESS_LOG);
	}
	
	public void dayActivate()
	{
		this.doAPI(APIKey.APIKey_DAY_EVENT);
	}

	@Override
	public boolean afterRequest(RequestStatus prevStatus)
	{
		// The "activate" preference is set only when the request finished and mApiKey is
		// APIKey_ACTIVATE; other events and unfinished requests leave it untouched.
		if(prevStatus == RequestStatus.Finished && this.mApiKey == APIKey.APIKey_ACTIVATE)
		{
			PreferencesUtils.savePrefBoolean(KShareApplication.getInstance(), "activate", true);
		}
		return false;
	}
}
