/*
 * Implements KHttpRequest.KHttpRequestListener with an empty body for each callback, so a subclass
 * overrides only the events it handles, such as requestFinished or requestFailed, and ignores the
 * rest.
 */
package com.garretra.kshare.http;

/**
 * KHttpRequest의 CallBack Function값을 설정하기 위한 클래스 
 *
*/
public class OnKHttpRequestListener implements KHttpRequest.KHttpRequestListener {

    public void requestStarted(KHttpRequest httpRequest) {}

    public void requestRedirected(KHttpRequest httpRequest, String newURL) {}

    public void requestFinished(KHttpRequest httpRequest) {}

    public void requestFailed(KHttpRequest httpRequest) {}

    public void requestReceivedBytes(KHttpRequest httpRequest, long size, float progress) {}

    public void requestSendBytes(KHttpRequest httpRequest, long size, float progress) {}

    public void requestCanceled(KHttpRequest httpRequest) {}

}
