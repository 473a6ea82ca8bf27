/*
 * Gives every IUiListener callback an empty body, so subclasses override only the callbacks they
 * need.
 */
package com.garretra.kshare.thirdblog;

import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

class QQBaseUiListener implements IUiListener {
	
	@Override
	public void onComplete(Object values) {
	}

	@Override
	public void onError(UiError e) {}

	@Override
	public void onCancel() {}

}
