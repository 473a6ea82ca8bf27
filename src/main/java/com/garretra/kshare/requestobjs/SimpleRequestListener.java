/*
 * Implements every RequestObj.RequestListener callback as a no-op, so a subclass overrides only
 * the callbacks it needs.
 */
package com.garretra.kshare.requestobjs;

public class SimpleRequestListener implements RequestObj.RequestListener {

	@Override
	public void onRequestStarted(RequestObj rObj) {
	}

	@Override
	public void onRequestFinished(RequestObj rObj) {
	}

	@Override
	public void onRequestFailed(RequestObj rObj) {
	}

	@Override
	public void onRequesting(RequestObj rObj) {
	}

	@Override
	public void onRequestCancel(RequestObj rObj) {
	}

}
