package com.garretra.kshare.API;

import com.garretra.kshare.requestobjs.RequestObj;

import java.util.List;
import java.util.Map;

/**
 * A server API as RequestObj and Session use it: it turns a request object into the URLs to fetch
 * (parse with an Object), fills the object from the server's answer (parse with a String), and
 * holds the signed-in user's credentials that go with each request.
 */
public interface IKAPI {

	/**
	 * The URLs to fetch for apiKey with rObj's values; objRef is extra input for the key (e.g. a
	 * previous answer for a follow-up call), null for most.
	 */
	List<KURL> parse(APIKey apiKey, RequestObj rObj, Object objRef);

	/**
	 * Reads the answer into rObj (and its errno). A non-null result asks for a follow-up call:
	 * the next APIKey and the answer it starts from.
	 */
	List<Object> parse(APIKey apiKey, RequestObj rObj, String retStrValue);

	/** The signed-in user's name and MD5 password; null for none. */
	void setAuth(String mUser, String mPswd);

	/**
	 * The sign-in token sent with each request. With force, a null or empty token clears the one
	 * held (signing out); without it, only a non-empty token replaces it.
	 */
	void setToken(String token, boolean force);

	/**
	 * The token's request parameters ("sig" -> token), empty when signed out; a new map each
	 * call, for pages that need the user's credentials in their URL.
	 */
	Map<String, String> getToken();

	/** True when the key's URL is only built and handed back as text, not fetched. */
	boolean isURLStatic(APIKey apiKey);
}
