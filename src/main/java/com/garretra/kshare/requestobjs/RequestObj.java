/*
 * Runs one API call for a subclass that carries the request fields: doAPI asks the session's
 * default API to turn the key and this object into URLs, then either returns a string result at
 * once, sends one KHttpRequest, or runs several requests through a KQueue. Transport callbacks
 * come back to this object, which asks the same API to parse the response, may chain into a
 * further doAPI, and settles mStatus, mErrno and mErrobj before notifying mListener. Subclasses
 * hook in through beforeRequest, duringRequest and afterRequest, where afterRequest returning true
 * keeps a status it set itself. Saving a successful answer to cache depends on mPolicy and on
 * whether the answer came from cache.
 */
package com.garretra.kshare.requestobjs;

import cn.symetix.gallavia.login.LoginByThirdActivity;
import cn.symetix.gallavia.ui.VerificationCodeActivity;

import com.garretra.kshare.API.APIKey;
import com.garretra.kshare.API.KURL;
import com.garretra.kshare.KQueue;
import com.garretra.kshare.KShareApplication;
import com.garretra.kshare.Session;
import com.garretra.kshare.http.ContextError;
import com.garretra.kshare.http.KHttpRequest;
import com.garretra.kshare.utils.Toaster;
import com.garretra.kshare.utils.ULog;

import java.util.List;

import org.json.JSONObject;

public class RequestObj implements KHttpRequest.KHttpRequestListener,
        KQueue.KQueueListener {
    private static String TAG = "RequestObj";

    /**
     * Default until the first doAPI; Requesting makes doAPI refuse another call, and ReDoApi is
     * set just before a chained call so that guard lets it through.
     */
    public enum RequestStatus {
        Default, Started, Finished, Failed, Requesting, ReDoApi,Canceled
    }

    /**
     * true when the response was served from cache, in which case it is not
     * saved to cache again
     */
    private boolean isCache = false;

    /**
     * if it is true, the default listeners show the error string for the
     * error code from server as a Toast when the request fails
     */
    private boolean showErrorLog = false;

    public RequestStatus mStatus = RequestStatus.Default;

    /**
     * Set only on the single-URL path and kept afterwards, so cancel() can still reach it.
     */
    KHttpRequest mRequest = null;

    /**
     * Created anew for each multi-URL doAPI run; the previous queue is replaced, not reused.
     */
    KQueue mQueue = null;

    /**
     * -1000 means no error; doAPI resets it, and requestFinished treats any other value left by
     * the response parse as failure.
     */
    int mErrno = -1000;

    public interface RequestListener {
        void onRequestStarted(RequestObj rObj);

        void onRequestFinished(RequestObj rObj);

        void onRequestFailed(RequestObj rObj);

        void onRequesting(RequestObj rObj);

        void onRequestCancel(RequestObj rObj);
    }

    public interface RequestCoding {
        JSONObject toJson();

        Object fromJson(JSONObject json);

        boolean match(Object other);

        Object getObj();
    }

    /**
     * Error detail paired with mErrno; doAPI clears it, and the failure toasts pass both to
     * ContextError.
     */
    public ErrorMsg mErrobj = null;

    public int getErrno() {
        return mErrno;
    }

    public APIKey getAPIKey() {
        return mApiKey;
    }

    public void setErrno(int errno) {
        mErrno = errno;
    }

    public ErrorMsg getErrObj() {
        return mErrobj;
    }

    public void setErrObj(ErrorMsg errObj) {
        mErrobj = errObj;
    }

    private String cacheUrl = null;

    public float progress;

    public float getProgress() {
        return progress;
    }

    public void setProgress(float progress) {
        this.progress = progress;
    }

    public RequestStatus getStatus() {
        return mStatus;
    }

    public void setStatus(RequestStatus status) {
        mStatus = status;
    }

    public KHttpRequest getRequest() {
        return mRequest;
    }

    public void setRequest(KHttpRequest request) {
        mRequest = request;
    }

    public KQueue getQueue() {
        return mQueue;
    }

    public void setQueue(KQueue queue) {
        mQueue = queue;
    }

    /**
     * Listener that setListener(null) falls back to; on failure it toasts the error text only when
     * showErrorLog is set, reading errno and error object from this enclosing request rather than
     * from the rObj argument.
     */
    public RequestListener mDefaultListener = new RequestListener() {

        @Override
        public void onRequestStarted(RequestObj rObj) {
            ULog.d(TAG, "default onRequestStarted");

        }

        @Override
        public void onRequestFinished(RequestObj rObj) {
            ULog.d(TAG, "default onRequestFinished");
        }

        @Override
        public void onRequestFailed(RequestObj rObj) {
            ULog.d(TAG, "default onRequestFailed");
            if (isShowErrorLog()) {
                String errorMessage = ContextError.getErrorString(getErrno(),
                        getErrObj());
                Toaster.showShortToast(errorMessage);
            }
        }

        @Override
        public void onRequesting(RequestObj rObj) {
        }

        @Override
        public void onRequestCancel(RequestObj rObj) {
        }
    };

    /**
     * Starts as its own instance behaving like mDefaultListener; every outcome this class reports
     * goes through whatever this field holds.
     */
    public RequestListener mListener = new RequestListener() {

        @Override
        public void onRequestStarted(RequestObj rObj) {
            ULog.d(TAG, "default onRequestStarted");

        }

        @Override
        public void onRequestFinished(RequestObj rObj) {
            ULog.d(TAG, "default onRequestFinished");
        }

        @Override
        public void onRequestFailed(RequestObj rObj) {
            ULog.d(TAG, "default onRequestFailed");
            if (isShowErrorLog()) {
                String errorMessage = ContextError.getErrorString(getErrno(),
                        getErrObj());
                Toaster.showShortToast(errorMessage);
            }
        }

        @Override
        public void onRequesting(RequestObj rObj) {
        }

        @Override
        public void onRequestCancel(RequestObj rObj) {
        }
    };

    /**
     * Key of the call in progress; requestFinished parses the response with it and reuses it when
     * a chain returns a single item.
     */
    APIKey mApiKey;

    /**
     * Counts requests added to queues by doAPI; nothing in this class decrements or resets it.
     */
    int taskCount = 0;

    /**
     * Wraps each queued request so its callbacks reach the owning RequestObj's handlers; the
     * progress callbacks also notify mListener directly before forwarding.
     */
    private class QueueRequestListener implements KHttpRequest.KHttpRequestListener {

        private RequestObj rqobj = null;

        public QueueRequestListener(RequestObj rqobj) {
            this.rqobj = rqobj;
        }

        @Override
        public void requestFailed(KHttpRequest httpRequest) {
            ULog.d(TAG, "InQueue requestFailed");
            rqobj.requestFailed(httpRequest);
        }

        @Override
        public void requestFinished(KHttpRequest httpRequest) {
            ULog.d(TAG, "InQueue requestFinished");
            ULog.d(TAG, "apikey + " + rqobj.mApiKey);
            ULog.d(TAG, "requestFinished: " + httpRequest.getResponseString());
            rqobj.requestFinished(httpRequest);
        }

        @Override
        public void requestStarted(KHttpRequest httpRequest) {
            ULog.d(TAG, "InQueue requestStarted");
            rqobj.requestStarted(httpRequest);
        }

        @Override
        public void requestRedirected(KHttpRequest httpRequest, String newURL) {
            ULog.d(TAG, "InQueue requestRedirected");
            rqobj.requestRedirected(httpRequest, newURL);
        }

        @Override
        public void requestReceivedBytes(KHttpRequest httpRequest, long bytes,
                float progress) {
            ULog.d(TAG, "InQueue requestReceivedBytes");
            mListener.onRequesting(RequestObj.this);
            rqobj.requestReceivedBytes(httpRequest, bytes, progress);

        }

        @Override
        public void requestSendBytes(KHttpRequest httpRequest, long bytes,
                float progress) {
            ULog.d(TAG, "InQueue requestSendBytes");
            mListener.onRequesting(RequestObj.this);

            rqobj.requestSendBytes(httpRequest, bytes, progress);
        }

        @Override
        public void requestCanceled(KHttpRequest httpRequest) {
            rqobj.requestCanceled(httpRequest);
        }

    }

    /**
     * Initial value only; doAPI replaces it with a QueueRequestListener before building the queued
     * requests.
     */
    KHttpRequest.KHttpRequestListener qrlistener = new KHttpRequest.KHttpRequestListener() {
        boolean error = false;

        @Override
        public void requestFailed(KHttpRequest httpRequest) {
            ULog.d(TAG, "InQueue requestFailed");
            error = true;
        }

        @Override
        public void requestFinished(KHttpRequest httpRequest) {
            ULog.d(TAG, "InQueue requestFinished");
            ULog.d(TAG, "apikey + " + mApiKey);
            ULog.d(TAG, "requestFinished: " + httpRequest.getResponseString());
        }

        @Override
        public void requestStarted(KHttpRequest httpRequest) {
            ULog.d(TAG, "InQueue requestStarted");
        }

        @Override
        public void requestRedirected(KHttpRequest httpRequest, String newURL) {
            ULog.d(TAG, "InQueue requestRedirected");
        }

        @Override
        public void requestReceivedBytes(KHttpRequest httpRequest, long bytes,
                float progress) {
            ULog.d(TAG, "InQueue requestReceivedBytes");
            mListener.onRequesting(RequestObj.this);
            RequestObj.this.requestReceivedBytes(httpRequest, bytes, progress);

        }

        @Override
        public void requestSendBytes(KHttpRequest httpRequest, long bytes,
                float progress) {
            ULog.d(TAG, "InQueue requestSendBytes");
            mListener.onRequesting(RequestObj.this);
            RequestObj.this.requestSendBytes(httpRequest, bytes, progress);
        }

        @Override
        public void requestCanceled(KHttpRequest httpRequest) {
            RequestObj.this.requestCanceled(httpRequest);
        }
    };

    public String doAPI(APIKey key) {
        return doAPI(key, null);
    }

    public String doAPI(APIKey key, Object other) {
        // A second call while one is in flight is ignored and returns null; ReDoApi, Finished,
        // Failed and Canceled all let it through.
        if (mStatus == RequestStatus.Requesting) {
            return null;
        }
        // Clears the previous outcome so a stale error code cannot turn this run's result into
        // Failed.
        mErrno = -1000;
        mErrobj = null;

        mStatus = RequestStatus.Requesting;
        mApiKey = key;

        // The API layer reads this object's fields, plus other, to build the URL list for key.
        List<KURL> urls = Session.getDefaultAPI().parse(key, this, other);
        ULog.d(TAG, "doAPI:urls " + urls);
        // Exactly one URL goes straight to a KHttpRequest; zero, two or more URLs take the queue
        // branch, where an empty list gives a queue with no tasks.
        if (urls.size() == 1) {
            ULog.d(TAG, "doAPI:size : 1");
            KURL url = urls.get(0);
            // A string-type URL needs no network: status becomes Finished, its encoded form is the
            // return value, and no listener callback fires.
            if (url.type == KURL.KURLType.KURL_Type_String) {
                mStatus = RequestStatus.Finished;
                return url.urlEncode();
            }
            // This object is the listener, so its own requestStarted, requestFinished and
            // requestFailed handlers decide the outcome.
            mRequest = new KHttpRequest(url, this, null);
            mRequest.setCachePoicy(mPolicy);
            // The subclass hook runs after the request exists and before it starts, on both
            // branches.
            beforeRequest();

            if (isSynchronous()) {
                mRequest.startSynchronous(url);
            } else {
                mRequest.startAsynchronous(url);
            }
        } else {
            ULog.d(TAG, "doAPI:size : mQueue!");
            // This object listens to queue events for overall progress, while each request gets a
            // QueueRequestListener that forwards its own callbacks here.
            mQueue = KQueue.createInstance();
            mQueue.setListener(this);
            qrlistener = new QueueRequestListener(this);
            for (KURL url : urls) {
                KHttpRequest request = new KHttpRequest(url, qrlistener, null);
                mQueue.add(request);
                taskCount++;
            }

            beforeRequest();

            mQueue.go();
        }

        // Only the string-URL branch returns a value; network results arrive through the
        // callbacks.
        return null;
    }

    /* task before request */
    public void beforeRequest() {
    }

    /* work during request */
    public void duringRequest() {
    }

    /* task after request */
    public boolean afterRequest(RequestStatus requssStatus) {
        // Returning false lets the caller set the status it passed in; a subclass returns true
        // after setting mStatus itself, and the dispatch that follows uses that status.
        return false;
    }

    /**
     * The cancelled request is over, so the next doAPI is not refused; a request already under way
     * reports canceled instead of its answer.
     */
    public void cancel() {
        if (mRequest != null)
            mRequest.cancel();

        if (mQueue != null) {
            mQueue.shutdownNow();
            mQueue.removeAllTask();
        }
        mStatus = RequestStatus.Canceled;
    }

    @Override
    public void requestFailed(KHttpRequest httpRequest) {
        // Reads the error from the request that failed, which on the queue path is one of the
        // queued requests.
        mErrno = httpRequest.getErrno();
        // afterRequest sees Failed first; if it returns true having set Finished, listeners get
        // onRequestFinished instead.
        if (!afterRequest(RequestStatus.Failed)) {
            mStatus = RequestStatus.Failed;
        }

        // Any other status, such as Requesting left by afterRequest, notifies no one.
        switch (mStatus) {
        case Failed:
            mListener.onRequestFailed(this);
            break;
        case Finished:
            mListener.onRequestFinished(this);
            break;
        default:
            break;
        }
    }

    @Override
    public void requestFinished(KHttpRequest httpRequest) {
        // The API layer parses the body into this object; a non-null list means another call is
        // needed, while null means parsing is done and it may have set mErrno.
        List<Object> l = Session.getDefaultAPI().parse(mApiKey, this, httpRequest.getResponseString());
        if (l != null) {
            // ReDoApi lifts the Requesting guard so the chained doAPI below is not refused.
            mStatus = RequestStatus.ReDoApi;
            // Two or more items are read as next key and its argument, e.g. l = [K2, x] runs
            // doAPI(K2, x); a single item repeats the same key with the whole list as argument.
            if (l.size() > 1) {
                doAPI((APIKey)l.get(0), l.get(1));
            } else {
                doAPI(mApiKey, l);
            }
        } else {
            // An error code left by parsing makes the result Failed even if afterRequest returns
            // true.
            if (mErrno != -1000) {
                mStatus = RequestStatus.Failed;
            }
            if (!afterRequest(RequestStatus.Finished)) {
                mStatus = RequestStatus.Finished;
            }
            // Checked again because afterRequest returning false overwrites Failed with Finished;
            // e.g. parsing leaves errno 23: Failed, then Finished, then Failed again.
            if (mErrno != -1000) {
                mStatus = RequestStatus.Failed;
            }
            // Recorded for both outcomes so callers can read getCacheUrl() afterwards.
            cacheUrl = httpRequest.getCacheUrl();

            switch (mStatus) {
            case Failed:
                // Codes handled by processSigToken open a screen instead of reporting
                // onRequestFailed.
                if (!processSigToken()) {
                    mListener.onRequestFailed(this);
                }
                break;
            case Finished:
                // Whether this answer itself came from cache; read below so it is not written
                // back.
                setCache(httpRequest.isCache());
                boolean saveflag = false;
                // Cache-using policies save the fresh answer; NeverUseCache and UserDefine fall
                // through to default with saveflag still false.
                switch (mPolicy) {
                case Cache_Policy_AlwaysUseCache:
                case Cache_Policy_OnlyUseCache:
                case Cache_Policy_UseALL:
                case Cache_Policy_UseCacheWhenExpired:
                case Cache_Policy_UseCacheWhenFailed:
                    saveflag = true;
                    break;

                case Cache_Policy_NeverUseCache:
                case Cache_Policy_UserDefine:
                    saveflag = false;

                default:
                    break;
                }
                if (!isCache && saveflag) { // if it is got from cache, then do
                                            // not need to save to cache
                                            // again
                    // save
                    if (mApiKey == APIKey.APIKey_UserFollowList_Short) {
                        ULog.d("luoleicache", httpRequest.getResponseString());
                    }
                    httpRequest.saveResponseDataToCache();
                } else {
                    ULog.d("luoleicache", "saveflag: " + saveflag
                            + "; no save to cache: " + httpRequest.getUrl());
                }
                // Listeners hear of success only after the cache decision, whichever way it went.
                mListener.onRequestFinished(this);
                break;

            default:
                break;
            }
        }

    }

    /**
     * Returns true when mErrno is 23 or 24 and it has shown the error text and launched the
     * matching screen, so the caller skips onRequestFailed; with no application instance or any
     * other code it returns false.
     */
    public boolean processSigToken() {
        boolean already = false;
        if (KShareApplication.getInstance() != null) {
            try {
                switch (mErrno) {
                case 23: {
                    Toaster.showShortToast(ContextError.getErrorString(mErrno,
                            mErrobj));
                    LoginByThirdActivity.launch(KShareApplication.getInstance(), true);
                    already = true;
                }
                    break;
                case 24: {
                    Toaster.showShortToast(ContextError.getErrorString(mErrno,
                            mErrobj));
                    VerificationCodeActivity.launch(KShareApplication.getInstance(),
                            true);
                    already = true;
                }
                    break;
                default:
                    break;
                }
            } catch (Exception e) {
                // If a launch throws, already stays false, so the normal failure callback still
                // runs.
                e.printStackTrace();
            }
        }
        return already;
    }

    @Override
    public void requestStarted(KHttpRequest httpRequest) {
        // Runs for chained calls and for each queued request too, marking the object live again.
        mStatus = RequestStatus.Requesting;
        mListener.onRequestStarted(this);
    }

    @Override
    public void requestRedirected(KHttpRequest httpRequest, String newURL) {

    }

    @Override
    public void requestReceivedBytes(KHttpRequest httpRequest, long bytes,
            float progress) {
        // Stores the transport's fraction before the subclass hook and listeners read it through
        // getProgress().
        this.progress = progress;
        ULog.d(TAG, "requestReceiveBytes progress: " + progress);
        duringRequest();
        mListener.onRequesting(this);
    }

    @Override
    public void requestSendBytes(KHttpRequest httpRequest, long bytes,
            float progress) {
        this.progress = progress;
        duringRequest();
        mListener.onRequesting(this);
    }

    @Override
    public void requestCanceled(KHttpRequest httpRequest) {
        // Same shape as requestFailed, except Canceled is the default status and has its own
        // callback.
        mErrno = httpRequest.getErrno();
        if (!afterRequest(RequestStatus.Canceled)) {
            mStatus = RequestStatus.Canceled;
        }

        switch (mStatus) {
        case Failed:
            mListener.onRequestFailed(this);
            break;
        case Finished:
            mListener.onRequestFinished(this);
            break;
        case Canceled:
            mListener.onRequestCancel(this);
            break;
        default:
            break;
        }
    }

    @Override
    public void onQueueStarted(KQueue queue) {
        // Queue progress runs from 0 here to 1 in onQueueFinished, with onTaskFinished passing the
        // queue's figures in between.
        progress = 0;
    }

    @Override
    public void onQueueFinished(KQueue queue) {
        // No listener fires here; each queued request calls requestFinished on its own, so
        // listeners may hear onRequestFinished once per request.
        progress = 1;
        ULog.d(TAG, "onQueueFinished");
    }

    @Override
    public void onTaskFinished(Runnable task, float progress) {
        this.progress = progress;
        duringRequest();
        mListener.onRequesting(this);

    }

    public RequestListener getListener() {
        return mListener;
    }

    public void setListener(RequestListener mListener) {
        // Passing null restores mDefaultListener instead of storing null.
        if (mListener == null) {
            this.mListener = mDefaultListener;
        } else {
            this.mListener = mListener;
        }
    }

    /**
     * Defaults to never using cache, so nothing is saved unless a caller sets a cache policy
     * before doAPI.
     */
    public KHttpRequest.HttpCachePolicy mPolicy = KHttpRequest.HttpCachePolicy.Cache_Policy_NeverUseCache;

    public void setCachePolicy(KHttpRequest.HttpCachePolicy policy) {
        mPolicy = policy;
    }

    public KHttpRequest.HttpCachePolicy getCachePlicy() {
        return mPolicy;
    }

    public String getCacheUrl() {
        return cacheUrl;
    }

    public void setCacheUrl(String cacheUrl) {
        this.cacheUrl = cacheUrl;
    }

    public boolean isCache() {
        return isCache;
    }

    public void setCache(boolean isCache) {
        this.isCache = isCache;
    }

    /**
     * Read by doAPI only on the single-URL path; the queue branch never checks it.
     */
    private boolean isSynchronous = false;

    public boolean isSynchronous() {
        return isSynchronous;
    }

    public void setSynchronous(boolean isSynchronous) {
        this.isSynchronous = isSynchronous;
    }

    public boolean isShowErrorLog() {
        return showErrorLog;
    }

    public void setShowErrorLog(boolean showErrorLog) {
        this.showErrorLog = showErrorLog;
    }

}
