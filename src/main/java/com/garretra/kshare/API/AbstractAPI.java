/*
 * Builds request URLs for an API key and handles the string each request returns, while subclasses
 * do the key-specific work. The URL-side parse makes a default KURL unless the subclass supplies
 * its own list, then calls parseIn. The response-side parse either asks parseNext for a follow-up
 * key or passes the response to parseOut.
 */
package com.garretra.kshare.API;

import com.garretra.kshare.requestobjs.RequestObj;
import com.garretra.kshare.utils.ULog;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractAPI implements IKAPI {
	private static String TAG = "API";
	
	@Override
	public List<KURL> parse(APIKey apiKey, RequestObj rObj, Object objRef) {
		List<KURL> urlList = new ArrayList<KURL>();
		
		ULog.d(TAG, "" + rObj.getClass());
		
		// Unless the subclass builds its own list, one KURL is made from urlForApiKey. Marking it
		// KURL_Type_String makes KURL.urlEncode leave out the shared base parameters.
		if (hasListForKey(apiKey) == false) {
			KURL url = new KURL();
			url.baseURL = urlForApiKey(apiKey);
			if (isURLStatic(apiKey))
			{
				url.type = KURL.KURLType.KURL_Type_String;
			}
			
			urlList.add(url);
		}
		parseIn(apiKey, rObj, urlList, objRef);
		return urlList;
	}

	@Override
	public List<Object> parse(APIKey apiKey, RequestObj rObj, String retStrValue) {
		if (retStrValue != null)
		{
			// A chained key gives a two-item list: the next key, then the raw response. Otherwise
			// parseOut takes the response and null is returned.
			if (hasFollowedAPI(apiKey) == true) {
				APIKey nextAPIKey = parseNext(apiKey, rObj, retStrValue);
				List<Object> l = new ArrayList<Object>();
				l.add(nextAPIKey);
				l.add(retStrValue);
				return l;
			} else {
				List<Object> l = new ArrayList<Object>();
				l.add(retStrValue);
				parseOut(apiKey, rObj, retStrValue);
			}
		}
		else {
			ULog.d(TAG, "JSGAPI" + apiKey + "return nil");
		}
		return null;
	}
	
	@Override
	public void setAuth(String mUser, String mPswd) {
	}

	@Override
	public boolean isURLStatic(APIKey apiKey) {
		return false;
	}

	abstract public Boolean hasListForKey(APIKey apiKey);

	abstract public Boolean hasFollowedAPI(APIKey apiKey);
	
	abstract protected void parseIn(APIKey apiKey, RequestObj rObj,
			List<KURL> urlList, Object objRef);

	abstract protected void parseOut(APIKey apiKey, RequestObj rObj,
			Object objRef);

	abstract protected APIKey parseNext(APIKey apiKey, RequestObj rObj,
			String retStrValue);
	
	abstract protected String urlForApiKey(APIKey apiKey);

}
