/*
 * Serializable album image record (pid, image, simage, imageSavePath) that can itself request
 * album data.
 */
package com.garretra.kshare.requestobjs;

import com.garretra.kshare.API.APIKey;
import com.garretra.kshare.http.KHttpRequest;

import java.io.Serializable;

public class UserAlbum extends RequestObj implements
		Serializable {

	private static final long serialVersionUID = 143201653121232L;

	public String pid;

	public String image;

	public String simage;

	public String imageSavePath;

	public void getImageByAPI() {
		// The always-use-cache policy is set before doAPI reads it.
		setCachePolicy(KHttpRequest.HttpCachePolicy.Cache_Policy_AlwaysUseCache);
		doAPI(APIKey.APIKey_GetAlbums);
	}

}
