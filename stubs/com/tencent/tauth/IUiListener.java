// Stand-in for the QQ connect SDK's IUiListener: the listener of a QQ sign-in or share, as the
// project's QQBaseUiListener implements it. No QQ app or network here.
package com.tencent.tauth;

public interface IUiListener {

	void onComplete(Object values);

	void onError(UiError e);

	void onCancel();
}
