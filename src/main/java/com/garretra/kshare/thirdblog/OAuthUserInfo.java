/*
 * Carries one user's OAuth credentials and profile from a third-party login, and is Serializable
 * so it can travel as an Intent extra, as the WeChat broadcast in ThirdLoginHandler does.
 */
package com.garretra.kshare.thirdblog;

import android.text.TextUtils;

import cn.symetix.gallavia.utils.TextUtil;

import com.garretra.kshare.utils.ULog;

import java.io.Serializable;

public class OAuthUserInfo implements Serializable {

	private static final long serialVersionUID = -123457172609888683L;
	/**
	 * Only token, expire_in and openId are persisted by AccessTokenKeeper; the profile fields
	 * below exist only in memory or in serialized form.
	 */
	public String token;
	public long expire_in;
	public String openId;
	public String face_url;
	public String nickname;
	public Integer gender;
	public String location;
	public String unionid;
	
	public String getFace_url() {
		return face_url;
	}

	public void setFace_url(String face_url) {
		this.face_url = face_url;
		ULog.d("OAuthUserInfo", "face_url = " + face_url);
	}
	
	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		// A null or empty nickname is replaced by a fixed default before it passes through
		// TextUtil.getUTF8String.
		nickname = nickname = TextUtil.getUTF8String(TextUtils.isEmpty(nickname) ? "爱唱" :nickname);
		this.nickname = nickname;
	}

	public Integer getGender() {
		return gender;
	}

	public void setGender(Integer gender) {
		this.gender = gender;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public long getExpire_in() {
		return expire_in;
	}

	public void setExpire_in(long expire_in) {
		this.expire_in = expire_in;
	}

	public String getOpenId() {
		return openId;
	}

	public void setOpenId(String openId) {
		this.openId = openId;
	}
}
