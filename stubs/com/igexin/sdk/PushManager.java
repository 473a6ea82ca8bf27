// Stand-in for Getui's (igexin) PushManager: no push service here, so initialize does nothing,
// no message ever arrives, and the client id is empty.
package com.igexin.sdk;

import android.content.Context;

public class PushManager {

	private static final PushManager INSTANCE = new PushManager();

	private PushManager() {
	}

	public static PushManager getInstance() {
		return INSTANCE;
	}

	public void initialize(Context context) {
	}

	public String getClientid(Context context) {
		return "";
	}
}
