/*
 * Runs one HTTP GET, url-encoded POST or multipart POST for a KURL through an Apache
 * DefaultHttpClient, either on the calling thread via startSynchronous or on a ThreadPoolExecutor
 * via startAsynchronous and run. createHttpRequest turns the KURL into a request. executeRequest
 * then either hands off to doDownloadRequest, which writes the body in ranged blocks to destPath +
 * ".tmp", or performs a single fetch into responseData or destPath, using KCache before or after
 * the fetch as mPolicy dictates. Outcome and progress events go through wrap, which calls the
 * listener only while isAsync is false. The connection manager is shut down whenever an execution
 * ends.
 */
package com.garretra.kshare.http;

import com.garretra.kshare.API.KURL;
import com.garretra.kshare.KQueue;
import com.garretra.kshare.KShareApplication;
import com.garretra.kshare.cache.KCache;
import com.garretra.kshare.utils.ImageUtil;
import com.garretra.kshare.utils.ULog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.nio.charset.Charset;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.ProtocolException;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultRedirectHandler;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HttpContext;

public class CopyOfKHttpRequest implements Runnable {

    /**
     * When true, createHttpRequest logs the KURL of every POST it builds.
     */
    public static final boolean DEBUG = true;
    /**
     * Event codes given to wrap; each one selects a single listener callback.
     */
    private static final int msg_started = 0;
    private static final int msg_redirected = 1;
    private static final int msg_finished = 2;
    private static final int msg_failed = 3;
    private static final int msg_receivedBytes = 4;
    private static final int msg_sentBytes = 5;
    private static final int msg_canceled = 6;

    public static final String TAG = "CopyOfKHttpRequest";
    private final DefaultHttpClient mHttpClient;
    /**
     * When set, the body goes to this file instead of responseData; with isFileDownload also set,
     * executeRequest takes the ranged download path, which writes to destPath + ".tmp".
     */
    public String destPath = null;
    /**
     * Body of the last in-memory fetch, or the cached bytes when KCache answered; while it is
     * null, getResponseString returns "{}".
     */
    public byte[] responseData = null;
    private static final String DEFAULT_UA = "Android";
    private static final String UA_HEADER = "User-Agent";
    private final String mUserAgent;
    /**
     * Stays -1000 until an execution fails; then it holds the HTTP status of an unhandled
     * response, 500 for a connect or socket timeout, or 501 for any other IOException.
     */
    private int mErrno = -1000;
    /**
     * Assigned only by startAsynchronous; cancel uses it to take a still-queued request off the
     * queue.
     */
    private ThreadPoolExecutor mExecutor = null;
    private KURL mUrl = null;
    /**
     * Only cancel moves this off Status_Begin, setting Status_Paused, which the download loop and
     * the final callbacks test.
     */
    private HttpStatus mStatus = HttpStatus.Status_Begin;
    /**
     * wrap dispatches only while this is false; run sets it to true and startSynchronous sets it
     * to false.
     */
    private boolean isAsync = false;
    private boolean isFileDownload = false;
    /**
     * Cleared at the start of each non-download execution and set when KCache supplied the data,
     * either before the fetch or after a failed one.
     */
    private boolean isCache = false;
    private KCache mCache = KCache.getInstance();
    /**
     * Under the default NeverUseCache, executeRequest never reads the cache or changes its policy,
     * but a successful 200 body is still stored with putCache.
     */
    private HttpCachePolicy mPolicy = HttpCachePolicy.Cache_Policy_NeverUseCache;

    /**
     * AlwaysUseCache answers from the cache without a fetch on a hit; UseALL and UserDefine read
     * the cache first and fetch anyway; UseCacheWhenFailed and UseCacheWhenExpired read it only
     * after a failed fetch.
     */
    public enum HttpCachePolicy {
        Cache_Policy_NeverUseCache,
        Cache_Policy_AlwaysUseCache,
        Cache_Policy_UseCacheWhenFailed,
        Cache_Policy_UseCacheWhenExpired,
        Cache_Policy_UseALL,
        Cache_Policy_UserDefine
    }

    /**
     * Only Status_Begin and Status_Paused are ever assigned within this class.
     */
    public enum HttpStatus {
        Status_Running,
        Status_Paused,
        Status_Begin
    }

    public boolean isCache() {
        return isCache;
    }

    public void setCache(boolean isCache) {
        this.isCache = isCache;
    }

    public boolean isFileDownload() {
        return isFileDownload;
    }

    public void setFileDownload(boolean isFileDownload) {
        this.isFileDownload = isFileDownload;
    }

    public interface KHttpRequestListener {
        public void requestStarted(CopyOfKHttpRequest httpRequest);

        public void requestRedirected(CopyOfKHttpRequest httpRequest, String newURL);

        public void requestFinished(CopyOfKHttpRequest httpRequest);

        public void requestFailed(CopyOfKHttpRequest httpRequest);

        public void requestReceivedBytes(CopyOfKHttpRequest httpRequest, long size, float progress);

        public void requestSendBytes(CopyOfKHttpRequest httpRequest, long size, float progress);

        public void requestCanceled(CopyOfKHttpRequest httpRequest);
    }

    /**
     * Default listener that logs each event; on requestFinished for a file download it renames
     * destPath + ".tmp" to destPath. A non-null listener passed to the constructor replaces it,
     * and that rename goes with it.
     */
    public KHttpRequestListener mListener = new KHttpRequestListener() {

        @Override
        public void requestStarted(CopyOfKHttpRequest httpRequest) {
            ULog.d(TAG, "requestStarted");
        }

        @Override
        public void requestRedirected(CopyOfKHttpRequest httpRequest, String newURL) {
            ULog.d(TAG, "requestRedirected");
        }

        @Override
        public void requestFinished(CopyOfKHttpRequest httpRequest) {
            ULog.d(TAG, "requestFinished");
            if (isFileDownload && destPath != null) {
                File tmpFile = new File(destPath + ".tmp");
                if (tmpFile.exists()) {
                    tmpFile.renameTo(new File(destPath));
                }
            }
        }

        @Override
        public void requestFailed(CopyOfKHttpRequest httpRequest) {
            ULog.d(TAG, "requestFailed");
        }

        @Override
        public void requestReceivedBytes(CopyOfKHttpRequest httpRequest, long size, float progress) {
            ULog.d(TAG, "requestReceivedBytes size" + size + "progress: " + progress);
        }

        @Override
        public void requestSendBytes(CopyOfKHttpRequest httpRequest, long size, float progress) {
            ULog.d(TAG, "requestSendBytes size" + size + "progress: " + progress);
        }

        @Override
        public void requestCanceled(CopyOfKHttpRequest httpRequest) {

        }
    };


    /**
     * A null ua falls back to "Android". The redirect handler calls mListener directly rather than
     * through wrap, so redirects are reported in asynchronous mode as well.
     */
    public CopyOfKHttpRequest(KURL url, KHttpRequestListener listener, String ua) {
        mUrl = url;
        mHttpClient = HttpFactory.createHttpClient();
        mHttpClient.setRedirectHandler(new DefaultRedirectHandler() {
            public URI getLocationURI(HttpResponse response, HttpContext context)
                    throws ProtocolException {
                URI uri = super.getLocationURI(response, context);
                mListener.requestRedirected(CopyOfKHttpRequest.this, uri.toString());
                return uri;
            }
        });
        // The redirect handler reads mListener only when a redirect happens, so it sees the
        // listener assigned here.
        if (listener != null)
            mListener = listener;
        if (ua != null)
            mUserAgent = ua;
        else
            mUserAgent = DEFAULT_UA;
    }

    /**
     * size is the byte count of the latest chunk or block and progress is the fraction done so
     * far; newURL is used only for msg_redirected. Codes outside the seven known ones are ignored.
     */
    private void wrap(int what, int size, float progress, String newURL) {
        if (!isAsync) {
            switch (what) {
                case msg_started:
                    mListener.requestStarted(this);
                    break;
                case msg_redirected:
                    mListener.requestRedirected(this, newURL);
                    break;
                case msg_finished:
                    mListener.requestFinished(this);
                    break;
                case msg_failed:
                    mListener.requestFailed(this);
                    break;
                case msg_receivedBytes:
                    mListener.requestReceivedBytes(this, size, progress);
                    break;
                case msg_sentBytes:
                    mListener.requestSendBytes(this, size, progress);
                    break;

                case msg_canceled:
                    mListener.requestCanceled(this);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Reuses the current mUrl on the shared KQueue executor.
     */
    public void startAsynchronous() {
        startAsynchronous(null, mUrl);
    }

    public void startAsynchronous(KURL url) {
        startAsynchronous(null, url);
    }

    /**
     * Leaves mUrl unchanged; if it is null, run returns without building a request.
     */
    public void startAsynchronous(ThreadPoolExecutor executor) {
        if (executor == null)
            mExecutor = KQueue.defaultInstance();
        else
            mExecutor = executor;
        mExecutor.execute(this);
    }

    public void startAsynchronous(ThreadPoolExecutor executor, KURL url) {
        if (executor == null)
            mExecutor = KQueue.defaultInstance();
        else
            mExecutor = executor;
        mUrl = url;
        mExecutor.execute(this);
    }

    /**
     * The only entry point that sends requestStarted; run never does.
     */
    public void startSynchronous() {
        isAsync = false;
        if (mUrl != null) {
            wrap(msg_started, 0, 0, null);
            executeRequest(createHttpRequest());
        }
    }

    /**
     * Removes the request if it is still queued; mExecutor is only assigned by startAsynchronous.
     * A download loop that is already running checks Status_Paused after each block and stops.
     */
    public void cancel() {
        // Set before the dequeue, so a download that is already running also sees the flag after
        // its current block.
        mStatus = HttpStatus.Status_Paused;
        if (mExecutor != null)
            mExecutor.remove(this);
    }

    public KURL getUrl() {
        return mUrl;
    }

    public void setUrl(KURL url) {
        mUrl = url;
    }

    /**
     * Create an instance of {@link HttpRequestBase} from the current KURL.
     *
     * @return an instance of HttpRequestBase
     */
    private HttpRequestBase createHttpRequest() {
        HttpRequestBase ret = null;
        KURL url = mUrl;
        try {
            // A KURL with post parameters becomes a POST; the User-Agent header is set on
            // multipart POSTs and GETs, but not on url-encoded form POSTs.
            if (url.hasPost()) {   // POST
                HttpPost httpPost = new HttpPost(url.urlEncode());
                if (DEBUG) {
                    ULog.d(TAG, url.toString());
                }

                // Binary parameters switch to a multipart body: each plain parameter becomes a
                // UTF-8 text part, followed by one part for each binary key.
                if (url.binaryParameter != null) {
                    // BINARY
                    httpPost.addHeader(UA_HEADER, mUserAgent);
                    MultipartEntity reqEntity = new MultipartEntity(
                            HttpMultipartMode.BROWSER_COMPATIBLE);

                    // Add basic parameters to Multipart entity
                    List<BasicNameValuePair> namepairs = KURL.getParamsList(url.postParameter);
                    for (int index = 0; index < namepairs.size(); index++) {
                        reqEntity.addPart(namepairs.get(index).getName(),
                                new StringBody(namepairs.get(index).getValue(), "text",
                                        Charset.forName("UTF-8")));
                    }

                    // Add binary data to Multipart entity
                    InputStream is;
                    byte[] data;
                    for (String key : url.binaryParameter.keySet()) {
                        int size = 0;
                        is = null;
                        KURL.KPostContent pc = url.binaryParameter.get(key);

                        // Each KPostContent carries either raw bytes or a file path; raw bytes
                        // take precedence.
                        data = pc.getData();
                        if (data != null) {
                            // PICTURE from byte[]
                            size = data.length;

                            // The part key also serves as the part's filename.
                            reqEntity.addPart(key, new ByteArrayBody(data, key));
                        } else {
                            // PICTURE FROM FILE (NOT byte[])
                            //Caution!! Image resize in Running Thread;
                            int w = 600, h = 600;

                            try {
                                // The file is read and resized by ImageUtil.getResizedImageData,
                                // with w and h of 600 as bounds, on the thread that builds the
                                // request. An Exception or OutOfMemoryError leaves data null, and
                                // the null check below then abandons the request.
                                data = ImageUtil.getResizedImageData(KShareApplication.getInstance().getApplicationContext(), pc.getFilePath(), 70, w, h);
                                is = new ByteArrayInputStream(data);
                                size = data.length;
                            } catch (Exception e) {
                                e.printStackTrace();
                            } catch (OutOfMemoryError e) {
                                ULog.i(TAG, "OOM ERROR!");
                                e.printStackTrace();
                            }

                            // size gives the part a known length, which also serves as the
                            // denominator for send progress.
                            InputStreamBody isb = new InputStreamKnownSizeBody(is, size,
                                    pc.getContentType(),
                                    pc.getFilename());
                            reqEntity.addPart(key, isb);
                        }

                        // A part whose data could not be read leaves no request (null), which
                        // run() then skips.
                        if (data == null) {
                            return null;
                        }
                    }

                    ULog.d(TAG, "reqEntity add post part");
                    httpPost.setEntity(reqEntity);
                    ret = httpPost;
                } else {
                    // Without binary parameters, the post parameters are sent as an
                    // application/x-www-form-urlencoded body encoded in UTF-8.
                    httpPost.setEntity(new UrlEncodedFormEntity(
                            KURL.getParamsList(url.postParameter), "UTF-8"));
                    ret = httpPost;
                }
            } else {  // GET
                String query = url.urlEncode();
                HttpGet httpGet = new HttpGet(query);
                httpGet.addHeader(UA_HEADER, mUserAgent);
                ret = httpGet;
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * The policy switches to UserDefine even when cache is null, which keeps the current KCache.
     * Under UserDefine the cache is read first and its own policy is left as it is.
     */
    public void setCache(KCache cache) {
        if (cache != null)
            mCache = cache;
        mPolicy = HttpCachePolicy.Cache_Policy_UserDefine;
    }

    /**
     * The cache entry is keyed by the hash of the current KURL, the same key executeRequest uses.
     */
    public String getCacheUrl() {
        return mCache == null ? null : mCache.getCacheUrl(mUrl.getHash());
    }

    private int doExecuteRequestStart() {
        return -1;
    }

    public void executeRequest() {
    }

    /**
     * Multipart body part that reports a fixed byte length instead of an unknown one and emits
     * send progress while it is written.
     */
    private class InputStreamKnownSizeBody extends InputStreamBody {
        private int sentBytes = 0;
        private int length = 0;

        public InputStreamKnownSizeBody(InputStream in, int length, String mimeType,
                String filename) {
            super(in, mimeType, filename);
            this.length = length;
        }

        @Override
        public long getContentLength() {
            return length;
        }

        @Override
        public void writeTo(final OutputStream out) throws IOException {
            if (out == null) {
                throw new IllegalArgumentException("Output stream may not be null");
            }
            try {
                // Copies in 4096-byte chunks and reports sentBytes / length after each one; for a
                // 10000-byte part the first event carries 4096 and 0.4096.
                byte tmp[] = new byte[4096];
                int read;
                while ((read = getInputStream().read(tmp)) != -1) {
                    out.write(tmp, 0, read);
                    sentBytes += read;
                    wrap(msg_sentBytes, read, (float) sentBytes / length, null);
                }
                out.flush();
            } finally {
                // The stream is closed even when a write fails, so this part can be written only
                // once.
                getInputStream().close();
            }
        }
    }

    /**
     * Requests the inclusive byte range start..end and writes a 206 body at offset start in file,
     * so partial data already on disk is kept; a 200 body is the whole file and is written from
     * offset 0. Returns the bytes gained past start, or 0 for any status other than 200 or 206.
     * The request's Range header is overwritten on each call.
     */
    private int downloadFile(HttpRequestBase request, String url, File file, int start, int end) throws ClientProtocolException, IOException {
        int downloadsize = 0;
        HttpRequestBase httpRequest;
        if (request != null)
            httpRequest = request;
        else
            httpRequest = new HttpGet(url);

        // Both ends of the range are inclusive: start 0 and end 262144 ask for 262145 bytes, so
        // the next block starts at 262145.
        httpRequest.setHeader("Range", "bytes=" + start + "-" + end);
        HttpResponse response = mHttpClient.execute(httpRequest);
        int httpcode = response.getStatusLine().getStatusCode();
        switch (httpcode) {
            case HttpURLConnection.HTTP_OK:
            case HttpURLConnection.HTTP_PARTIAL:
                byte[] buffer = new byte[1024];
                HttpEntity entity = response.getEntity();
                InputStream inputStream = entity.getContent();
                RandomAccessFile tmpFile = new RandomAccessFile(file, "rw");
                // A 200 response carries the whole resource, so it overwrites the file from offset
                // 0.
                tmpFile.seek(httpcode == HttpURLConnection.HTTP_PARTIAL ? start : 0);
                int readLength = 0;
                while ((readLength = inputStream.read(buffer)) != -1) {
                    tmpFile.write(buffer, 0, readLength);

                    downloadsize += readLength;
                }
                tmpFile.close();
                // This counts only the bytes past start: a full 1,000,000-byte body fetched with
                // start 262145 yields 737855.
                if (httpcode == HttpURLConnection.HTTP_OK) {
                    downloadsize -= start;
                }

            // Any other status falls through here and returns 0 without reading the body.
            default:
                break;
        }
        return downloadsize;
    }


    /**
     * The first response serves only to confirm a 200 and read Content-Length; downloadFile then
     * fetches in ranged blocks, beginning at the size of any ".tmp" file left from earlier.
     */
    private void doDownloadRequest(HttpRequestBase request) {
        boolean failed = true;
        ULog.d(TAG, "doDownloadRequest");
        try {
            File tmpFile = new File(destPath + ".tmp");
            // Bytes left on disk by an earlier canceled or failed run become the starting offset;
            // a 524290-byte ".tmp" resumes with bytes=524290-786434.
            int hasSize = (int) tmpFile.length();
            mHttpClient.getConnectionManager().closeExpiredConnections();
            ULog.d(TAG, request.getURI().toString());
            HttpResponse response = mHttpClient.execute(request);
            ULog.d(TAG, response.getStatusLine().toString());
            int httpcode = response.getStatusLine().getStatusCode();
            switch (httpcode) {
                case HttpURLConnection.HTTP_OK: {
                    HttpEntity entity = response.getEntity();
                    if (entity != null) {
                        // Content-Length is cast to int and is -1 when the header is absent.
                        int totalSize = (int) entity.getContentLength();
                        ULog.d(TAG, "contentlenght=" + entity.getContentLength()
                                + " isRepeatable=" + entity.isRepeatable()
                                + " isStream=" + entity.isStreaming()
                                + " threadid=" + Thread.currentThread().getId()
                        );
                        int currentSize = hasSize;
                        float progress = (float) currentSize / totalSize;
                        int blockSize = 256 * 1024;
                        // Runs until the file reaches Content-Length. A block returning no bytes
                        // (another status, or past the end when the length is missing) fails the
                        // download and keeps the ".tmp" file.
                        while (currentSize != totalSize) {
                            // The same request object is passed each time, so each block reuses
                            // its URI and headers and replaces only the Range header.
                            int downloadsize = downloadFile(request, null, tmpFile, currentSize, currentSize + blockSize);
                            if (downloadsize <= 0) {
                                throw new IOException("no data at " + currentSize);
                            }
                            currentSize += downloadsize;
                            progress = (float) currentSize / totalSize;
                            wrap(msg_receivedBytes, downloadsize, progress, null);
                            // Pausing stops after the current block and leaves the ".tmp" file,
                            // whose length a later run takes as its resume offset.
                            if (mStatus == HttpStatus.Status_Paused) {
                                break;
                            }
                        }

                    }
                    if (responseData != null) {
                        ULog.i(TAG, "request hit internet ");
                    }
                    // A paused download is not renamed, so the partial data stays in ".tmp".
                    if (mStatus != HttpStatus.Status_Paused) {
                        tmpFile.renameTo(new File(destPath));
                    }
                    failed = false;
                    break;
                }

                // A 206 reply to the first request ends as finished without fetching any block.
                case HttpURLConnection.HTTP_PARTIAL:
                    failed = false;
                    break;

                default:
                    failed = true;
                    mErrno = httpcode;
            }
        } catch (ConnectTimeoutException e) {
            failed = true;
            mErrno = HttpURLConnection.HTTP_INTERNAL_ERROR;

        } catch (SocketTimeoutException e) {
            failed = true;
            mErrno = HttpURLConnection.HTTP_INTERNAL_ERROR;

        } catch (IOException e) {
            failed = true;
            mErrno = HttpURLConnection.HTTP_INTERNAL_ERROR + 1;
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();

        } finally {
            // Runs on success and failure alike, so every execution ends with the connection
            // manager shut down.
            mHttpClient.getConnectionManager().shutdown();
        }
        // As in KHttpRequest, a paused download reports canceled.
        if (mStatus == HttpStatus.Status_Paused) {
            wrap(msg_canceled, 0, 0, null);
        } else {
            wrap(failed ? msg_failed : msg_finished, 0, 0, null);
        }
    }

    /**
     * Steps run in this order: file-download branch, cache pre-read, network fetch, cache fallback
     * after a failure, then one final callback.
     */
    public void executeRequest(HttpRequestBase request) {
        if (isFileDownload && destPath != null) {
            doDownloadRequest(request);
            return;
        }
        boolean failed = true;
        // Cleared so that a cache hit from an earlier execution is not reported for this one.
        isCache = false;

        // The cache is switched to its own AlwaysUseCache for these four policies before any read;
        // UserDefine keeps whatever the cache was set to.
        if (mPolicy == HttpCachePolicy.Cache_Policy_AlwaysUseCache
                || mPolicy == HttpCachePolicy.Cache_Policy_UseALL
                || mPolicy == HttpCachePolicy.Cache_Policy_UseCacheWhenExpired
                || mPolicy == HttpCachePolicy.Cache_Policy_UseCacheWhenFailed) {
            mCache.setCachePolicy(KCache.CachePolicy.Cache_Policy_AlwaysUseCache);
        }

        // The cache is read before the fetch only under AlwaysUseCache, UseALL and UserDefine.
        if (mPolicy != HttpCachePolicy.Cache_Policy_NeverUseCache
                && mPolicy != HttpCachePolicy.Cache_Policy_UseCacheWhenExpired
                && mPolicy != HttpCachePolicy.Cache_Policy_UseCacheWhenFailed) {
            byte[] searchCache = mCache.getCache(mUrl.getHash());
            if (searchCache != null) {
                // With destPath set, cached bytes are written to that file and responseData is
                // left untouched.
                if (destPath != null) {
                    File file = new File(destPath);
                    try {
                        OutputStream outputStream = new FileOutputStream(file);
                        try {
                            outputStream.write(searchCache);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                } else {
                    ULog.i(TAG, "request hit KCache");
                    responseData = searchCache;
                }
                isCache = true;
                // Only AlwaysUseCache stops here. UseALL and UserDefine go on to fetch, and
                // isCache stays true even if that fetch succeeds.
                if (mPolicy == HttpCachePolicy.Cache_Policy_AlwaysUseCache) {
                    wrap(msg_finished, 0, 0, null);
                    return;
                }
            }
        }

        try {
            mHttpClient.getConnectionManager().closeExpiredConnections();
            ULog.d(TAG, request.getURI().toString());
            HttpResponse response = mHttpClient.execute(request);
            ULog.d(TAG, response.getStatusLine().toString());
            int httpcode = response.getStatusLine().getStatusCode();
            switch (httpcode) {
                case HttpURLConnection.HTTP_OK: {
                    HttpEntity entity = response.getEntity();
                    if (entity != null) {
                        int contentLength = (int) entity.getContentLength();
                        ULog.d(TAG, "contentlenght=" + entity.getContentLength()
                                + " isRepeatable=" + entity.isRepeatable()
                                + " isStream=" + entity.isStreaming()
                                + " threadid=" + Thread.currentThread().getId()
                        );
                        // A missing length falls back to 65536, used both as the buffer's starting
                        // size and as the progress denominator, so a 131072-byte body ends at a
                        // progress of 2.0.
                        if (contentLength == -1) {
                            contentLength = 65536;
                        }
                        InputStream inputStream = entity.getContent();
                        byte[] buffer = new byte[1024];
                        Boolean isFile = false;
                        OutputStream outputStream;
                        if (destPath != null) {
                            isFile = true;
                            File file = new File(destPath);
                            outputStream = new FileOutputStream(file);
                        } else {
                            outputStream = new ByteArrayOutputStream(contentLength);
                        }
                        int readedLength = 0;
                        int downloadSize = 0;
                        float progress = 0;
                        float minProgress = 0;
                        // An event fires only after progress has risen by at least 0.01, and it
                        // carries just the latest chunk's size; for a 1,000,000-byte body that is
                        // about every ten 1024-byte chunks.
                        while ((readedLength = inputStream.read(buffer)) != -1) {
                            outputStream.write(buffer, 0, readedLength);
                            downloadSize += readedLength;
                            progress = (float) downloadSize / contentLength;
                            if ((float) (progress - minProgress) >= 0.01) {
                                minProgress = progress;
                                wrap(msg_receivedBytes, readedLength, progress, null);
                            }
                        }
                        // An in-memory body becomes responseData and is cached under the URL hash;
                        // a file body is read back whole into memory and cached under the same
                        // key.
                        if (isFile == false) {
                            responseData = ((ByteArrayOutputStream) outputStream).toByteArray();
                            mCache.putCache(mUrl.getHash(), responseData);
                            ULog.d(TAG, "responseData: " + new String(responseData));
                        } else {
                            File file = new File(destPath);
                            FileInputStream fis = new FileInputStream(file);
                            byte[] Data = new byte[(int) file.length()];
                            fis.read(Data);
                            mCache.putCache(mUrl.getHash(), Data);
                            fis.close();
                        }
                        inputStream.close();
                        outputStream.close();
                    }
                    if (responseData != null) {
                        ULog.i(TAG, "request hit internet ");
                    }
                    failed = false;
                    break;
                }

                // A 206 response counts as success without reading its body.
                case HttpURLConnection.HTTP_PARTIAL:
                    failed = false;
                    break;

                // The unhandled status becomes mErrno and the request is reported as failed.
                default:
                    failed = true;
                    mErrno = httpcode;
            }
        } catch (ConnectTimeoutException e) {
            failed = true;
            mErrno = HttpURLConnection.HTTP_INTERNAL_ERROR;

        } catch (SocketTimeoutException e) {
            failed = true;
            mErrno = HttpURLConnection.HTTP_INTERNAL_ERROR;

        } catch (IOException e) {
            failed = true;
            mErrno = HttpURLConnection.HTTP_INTERNAL_ERROR + 1;
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();

        } finally {
            mHttpClient.getConnectionManager().shutdown();
        }
        // Only UseCacheWhenExpired and UseCacheWhenFailed fall back after a failure; the cache is
        // switched to AlwaysUseCache and read under the URL hash.
        if (failed == true) {
            if (mPolicy == HttpCachePolicy.Cache_Policy_UseCacheWhenExpired
                    || mPolicy == HttpCachePolicy.Cache_Policy_UseCacheWhenFailed) {
                mCache.setCachePolicy(KCache.CachePolicy.Cache_Policy_AlwaysUseCache);
                byte[] searchCache = mCache.getCache(mUrl.getHash());
                if (searchCache != null) {
                    if (destPath != null) {
                        File file = new File(destPath);
                        try {
                            OutputStream outputStream = new FileOutputStream(file);
                            try {
                                outputStream.write(searchCache);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        }
                    } else {
                        ULog.i(TAG, "request hit KCache");
                        responseData = searchCache;
                    }
                    isCache = true;
                }
            }
        }
        // A failure that the cache answered counts as finished, as in KHttpRequest.
        wrap(failed && !isCache ? msg_failed : msg_finished, 0, 0, null);
    }

    /**
     * A null or empty user or password clears every stored credential from the provider, not just
     * the one for domain.
     */
    public void setCredential(AuthScope domain, String user, String password) {
        if (user == null || user.length() == 0 || password == null
                || password.length() == 0) {
            mHttpClient.getCredentialsProvider().clear();
        } else {
            mHttpClient.getCredentialsProvider().setCredentials(domain,
                    new UsernamePasswordCredentials(user, password));
        }
    }

    public boolean hasCredentials(AuthScope domain) {
        return mHttpClient.getCredentialsProvider().getCredentials(domain) != null;
    }

    /**
     * Executor entry point: it sets isAsync, so wrap sends no callbacks during this run, and a
     * null request from createHttpRequest ends the run silently.
     */
    @Override
    public void run() {
        isAsync = true;
        if (mUrl != null) {
            final HttpRequestBase request = createHttpRequest();

            if (request != null) {
                executeRequest(request);
            }
        }
    }

    public int getErrno() {
        return mErrno;
    }

    /**
     * Decodes with the platform default charset; "{}" stands in when there is no data.
     */
    public String getResponseString() {
        return responseData == null ? "{}" : new String(responseData);
    }

    public byte[] getResponseData() {
        return responseData;
    }

    /**
     * Replaces the policy outright, including the UserDefine set by setCache(KCache).
     */
    public void setCachePoicy(HttpCachePolicy policy) {
        mPolicy = policy;
    }

}
