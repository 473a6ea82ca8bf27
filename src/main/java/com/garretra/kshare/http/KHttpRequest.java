/*
 * Runs one HTTP request for a KURL, either on the caller's thread or on a thread-pool worker, and
 * reports its progress and outcome through a KHttpRequestListener. createHttpRequest turns the
 * KURL into a GET, a form POST or a multipart POST. executeRequest then either runs a resumable
 * file download into destPath plus ".tmp", or reads KCache according to the HttpCachePolicy and
 * fetches the body into responseData or a file. Callbacks other than redirects go through wrap,
 * which calls the listener directly in synchronous mode and posts to mHandler once run() has set
 * isAsync. cancel() only flips mStatus and dequeues the task, and the running code reads mStatus
 * to stop or to report cancellation.
 */
package com.garretra.kshare.http;

import android.os.Handler;
import android.os.Message;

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
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Iterator;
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

public class KHttpRequest implements Runnable {

	/**
	 * Callbacks fired during a request. In async mode all of them except requestRedirected arrive
	 * on the looper thread that constructed the request; in sync mode they arrive on the calling
	 * thread.
	 */
	public interface KHttpRequestListener {

		void requestStarted(KHttpRequest httpRequest);

		void requestRedirected(KHttpRequest httpRequest, String newURL);

		void requestFinished(KHttpRequest httpRequest);

		void requestFailed(KHttpRequest httpRequest);

		/**
		 * size is the latest chunk's byte count and progress is a fraction of the expected total.
		 */
		void requestReceivedBytes(KHttpRequest httpRequest, long size, float progress);

		void requestSendBytes(KHttpRequest httpRequest, long size, float progress);

		void requestCanceled(KHttpRequest httpRequest);
		
	}
	
	
	/**
	 * cancel() moves a request to Status_Paused, which the download loops and mHandler check to
	 * stop or to report cancellation.
	 */
	public enum HttpStatus {
		Status_Running,
		Status_Paused,
		Status_Begin,
	};
	
	/**
	 * How executeRequest combines KCache with the network. NeverUseCache skips reading the cache.
	 * AlwaysUseCache and OnlyUseCache return a cache hit without going online, and OnlyUseCache
	 * also finishes on a miss. UseALL and UserDefine report a hit and still fetch.
	 * UseCacheWhenExpired and UseCacheWhenFailed fetch first and fall back to the cache only on an
	 * error.
	 */
	public enum HttpCachePolicy {
		Cache_Policy_NeverUseCache,
		Cache_Policy_AlwaysUseCache,
		Cache_Policy_UseCacheWhenFailed,
		Cache_Policy_UseCacheWhenExpired,
		Cache_Policy_UseALL,
		Cache_Policy_UserDefine,
		Cache_Policy_OnlyUseCache,
	};


	public static final String TAG = "KHttpRequest";
	public static final boolean DEBUG = true;
	
	/**
	 * Target file. With isFileDownload set, bytes go to this path plus ".tmp" and are renamed to
	 * it when complete; otherwise a 200 body or a cache hit is written straight here instead of to
	 * responseData.
	 */
	public String destPath=null;
	

	private static final String UA_HEADER = "User-Agent";
	private static final String DEFAULT_UA = "Android";

	/**
	 * Body of the last in-memory fetch or cache hit; left untouched when the body goes to
	 * destPath.
	 */
	public byte[] responseData = null;

	/**
	 * Holds -1000 until a failure path stores a code: the HTTP status for an unexpected reply, 500
	 * for timeouts and download exceptions, and 501 for other I/O errors.
	 */
	private int mErrno = -1000;

    /**
     * Executor the task was submitted to; cancel() uses it to dequeue a request that has not
     * started yet.
     */
    private ThreadPoolExecutor mExecutor = null;
    
	private KURL mUrl = null;

	private HttpStatus mStatus = HttpStatus.Status_Begin;
	
	/**
	 * Chooses wrap's delivery path. run() sets it and startSynchronous clears it, so it reflects
	 * the last way the request was started.
	 */
	private boolean isAsync = false;
	
	/**
	 * Together with a non-null destPath, routes executeRequest to the resumable download instead
	 * of the cached fetch.
	 */
	private boolean isFileDownload=false;
	
	/**
	 * Multipart part over an in-memory stream whose size is known up front, so the entity can
	 * state a content length and upload progress can be computed as bytes sent over that length.
	 */
	private class InputStreamKnownSizeBody extends InputStreamBody
	{
	    private int sentBytes = 0;
	    private int length;
	    
	    public InputStreamKnownSizeBody(InputStream in, int length, String mimeType, String filename)
	    {
	        super(in, mimeType, filename);
	        this.length = length;
	    }

	    @Override
	    public long getContentLength()
	    {
	        return length;
	    }
	    
	    /**
	     * Copies in 4096-byte chunks and reports each chunk. For a 10000-byte body the progress
	     * steps are 4096/10000 = 0.41, then 0.82, then 1.0. The stream is closed even if a write
	     * throws.
	     */
	    @Override
	    public void writeTo(OutputStream out) throws IOException
	    {
	        if (out == null)
	            throw new IllegalArgumentException("Output stream may not be null");
	        try
	        {
	            byte[] tmp = new byte[4096];
	            int l;
	            while ((l = getInputStream().read(tmp)) != -1)
	            {
	                out.write(tmp, 0, l);
	                sentBytes+= l;
	                
	            	wrap(msg_sentBytes, l, sentBytes / (float)length, null);
	            }
	            out.flush();
	        }
	        finally
	        {
	            getInputStream().close();
	        }
	    }
	}
	
	
	//回调定义
	private static final int msg_started = 0;
	private static final int msg_redirected = 1;
	private static final int msg_finished = 2;
	private static final int msg_failed = 3;
	private static final int msg_receivedBytes = 4;
	private static final int msg_sentBytes = 5;
	private static final int msg_canceled = 6;
	
	/**
	 * True when the delivered result came from KCache. executeRequest clears it at entry and sets
	 * it only on a cache hit, so the listener can tell the source in requestFinished.
	 */
	private boolean isCache = false;
    /**
     * Created with the no-argument constructor, so it binds to the looper of the thread that
     * constructs the request. Async callbacks run on that thread, which must have a looper.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
        	switch (msg.what) {
        	case msg_started:
        		mListener.requestStarted(KHttpRequest.this);
        		break;
        	case msg_redirected:
        		mListener.requestRedirected(KHttpRequest.this, (String)msg.obj);
        		break;
        	case msg_finished:
        	case msg_failed:
        		// cancel() runs on this thread too: a request cancelled before its answer is handed
        		// on reports canceled instead (a download has already decided that itself)
        		if (mStatus == HttpStatus.Status_Paused && !isFileDownload) {
        			mListener.requestCanceled(KHttpRequest.this);
        		} else if (msg.what == msg_finished) {
        			mListener.requestFinished(KHttpRequest.this);
        		} else {
        			mListener.requestFailed(KHttpRequest.this);
        		}
        		break;
        	case msg_receivedBytes:
        		mListener.requestReceivedBytes(KHttpRequest.this, msg.arg1, (Float)msg.obj);
        		break;
        	case msg_sentBytes:
        		mListener.requestSendBytes(KHttpRequest.this, msg.arg1, (Float)msg.obj);
        		break;
        	case msg_canceled:
        		mListener.requestCanceled(KHttpRequest.this);
        		break;
        	}
        }
    };
	
	/**
	 * Default listener used when the constructor gets null. It only logs, except that a finished
	 * file download renames a leftover destPath.tmp to destPath.
	 */
	public KHttpRequestListener mListener = new KHttpRequestListener() {

		@Override
		public void requestStarted(KHttpRequest httpRequest) {
			ULog.d(TAG, "requestStarted");
		}

		@Override
		public void requestRedirected(KHttpRequest httpRequest, String newURL) {
			ULog.d(TAG, "requestRedirected");
		}

		@Override
		public void requestFinished(KHttpRequest httpRequest) {
			ULog.d(TAG, "requestFinished: " + isFileDownload + "; destPath: " + destPath);
			
			// doDownloadRequestV2 already renames on success, so the .tmp usually no longer exists
			// here and the rename is skipped.
			if( isFileDownload && destPath != null ){
				
				File f = new File( destPath+".tmp" );
				if(f.exists()){
					f.renameTo( new File(destPath) );
				}
			}
		}

		@Override
		public void requestFailed(KHttpRequest httpRequest) {
			ULog.d(TAG, "requestFailed");
		}

		@Override
		public void requestReceivedBytes(KHttpRequest httpRequest, long size, float progress) {
			ULog.d(TAG, "requestReceivedBytes size" + size + "progress: " + progress);
		}

		@Override
		public void requestSendBytes(KHttpRequest httpRequest, long size, float progress) {
			ULog.d(TAG, "requestSendBytes size" + size + "progress: " + progress);
		}

		@Override
		public void requestCanceled(KHttpRequest httpRequest) {
		}
	};

	/**
	 * Shared KCache singleton unless setCache(KCache) supplies another; entries are keyed by
	 * mUrl.getHash().
	 */
	private KCache mCache = KCache.getInstance();
	private HttpCachePolicy mPolicy = KHttpRequest.HttpCachePolicy.Cache_Policy_NeverUseCache;

	/**
	 * Built by HttpFactory for this request. executeRequest and doDownloadRequest shut its
	 * connection manager down when they finish.
	 */
	private final DefaultHttpClient mHttpClient;
	private final String mUserAgent;

	/**
	 * The redirect hook calls mListener directly on the thread executing the request, bypassing
	 * wrap and mHandler, so in async mode requestRedirected runs on the worker. The hook reads
	 * mListener at call time, after the given listener has replaced the default. A null ua falls
	 * back to "Android".
	 */
	public KHttpRequest(final KURL url, final KHttpRequestListener listener, final String ua) {
		mUrl = url;
		mHttpClient = HttpFactory.createHttpClient();
		mHttpClient.setRedirectHandler(new DefaultRedirectHandler() {
			@Override
			public URI getLocationURI(HttpResponse response, HttpContext context) throws ProtocolException {
				URI uri = super.getLocationURI(response, context);
				mListener.requestRedirected(KHttpRequest.this, uri.toString());
				return uri;
			}
		});
		if (listener != null)
			mListener = listener;

		if (ua != null)
			mUserAgent = ua;
		else
			mUserAgent = DEFAULT_UA;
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

	/**
	 * Only takes effect together with a non-null destPath, and both must be set before the request
	 * starts.
	 */
	public void setFileDownload(boolean isFileDownload) {
		this.isFileDownload = isFileDownload;
	}

	/**
	 * Delivers one event, either straight to mListener on the current thread or, when isAsync is
	 * set, as a Message to mHandler carrying newURL or the progress Float as obj.
	 */
	private void wrap(int what,int size,float progress,String newURL,boolean isCache){
		
		if(!isAsync){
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
        		mListener.requestReceivedBytes(this, size,progress);
        		break;
        	case msg_sentBytes:
        		mListener.requestSendBytes(this, size,progress);
        		break;
        	case msg_canceled:
        		mListener.requestCanceled(this);
        		break;
        	}
		}else{
			
			switch (what) {
        	case msg_started:
        		Message.obtain(mHandler, msg_started).sendToTarget();
        		break;
        	case msg_redirected:
        		Message.obtain(mHandler, msg_redirected,newURL).sendToTarget();
        		break;
        	case msg_finished:
        		Message.obtain(mHandler, msg_finished).sendToTarget();
        		break;
        	case msg_failed:
        		Message.obtain(mHandler, msg_failed).sendToTarget();
        		break;
        	case msg_receivedBytes:
        		Message.obtain(mHandler, msg_receivedBytes, progress).sendToTarget();
        		break;
        	case msg_sentBytes:
        		Message.obtain(mHandler, msg_sentBytes, progress).sendToTarget();
        		break;
        	case msg_canceled:
        		Message.obtain(mHandler, msg_canceled).sendToTarget();
        		break;
        	}
		}
	}
	
	/**
	 * Routes events exactly like the five-argument overload.
	 */
	private void wrap(int what,int size,float progress,String newURL){
		
		if(!isAsync){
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
        		mListener.requestReceivedBytes(this, size,progress);
        		break;
        	case msg_sentBytes:
        		mListener.requestSendBytes(this, size,progress);
        		break;
        	case msg_canceled:
        		mListener.requestCanceled(this);
        		break;
        	}
		}else{
			
			switch (what) {
        	case msg_started:
        		Message.obtain(mHandler, msg_started).sendToTarget();
        		break;
        	case msg_redirected:
        		Message.obtain(mHandler, msg_redirected,newURL).sendToTarget();
        		break;
        	case msg_finished:
        		Message.obtain(mHandler, msg_finished).sendToTarget();
        		break;
        	case msg_failed:
        		Message.obtain(mHandler, msg_failed).sendToTarget();
        		break;
        	case msg_receivedBytes:
        		Message.obtain(mHandler, msg_receivedBytes, progress).sendToTarget();
        		break;
        	case msg_sentBytes:
        		Message.obtain(mHandler, msg_sentBytes, progress).sendToTarget();
        		break;
        	case msg_canceled:
        		Message.obtain(mHandler, msg_canceled).sendToTarget();
        		break;
        	}
		}
	}

	/**
	 * Queues this request on KQueue's default executor with the current URL; callbacks then arrive
	 * through mHandler.
	 */
	public void startAsynchronous() {
		startAsynchronous(null, mUrl);
	}

	public void startAsynchronous(KURL url) {
		startAsynchronous(null, url);
	}

	public void startAsynchronous(ThreadPoolExecutor executor) {
		if (executor == null)
			mExecutor = KQueue.defaultInstance();
		else
			mExecutor = executor;
		mExecutor.execute(this);
	}

	/**
	 * A null executor selects KQueue.defaultInstance(). mExecutor is stored before execute so that
	 * cancel() can dequeue the task.
	 */
	public void startAsynchronous(ThreadPoolExecutor executor, KURL url) {
		if (executor == null)
			mExecutor = KQueue.defaultInstance();
		else
			mExecutor = executor;
		mUrl = url;
		mExecutor.execute(this);
	}

	public void startSynchronous(KURL url) {
		startSynchronous(null, url);
	}

	/**
	 * Runs the whole request on the calling thread, blocking until finished or failed fires, and
	 * callbacks reach the listener directly. A null url reports started and then failed.
	 */
	public void startSynchronous(ThreadPoolExecutor executor, final KURL url) {
		mUrl = url;
		isAsync = false;
		
		wrap(msg_started, 0, 0f, null);
		
		if (mUrl != null) {
			executeRequest(createHttpRequest());
		} else {
			wrap(msg_failed, 0, 0f, null);
		}
	}
	
	/**
	 * Only flags the request and removes it from the executor queue. A request that has not
	 * started yet is dropped with no callback, while a running one stops at its next status check.
	 */
	public  void cancel()
	{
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
	 * Builds a multipart POST when binaryParameter is set, a URL-encoded UTF-8 form POST when
	 * there is other post data, and a GET otherwise. The User-Agent header is added only to the
	 * multipart POST and the GET. Returns null when the encoding is unsupported or an image part
	 * cannot be loaded, and run() turns that null into a failed callback.
	 */
	private HttpRequestBase createHttpRequest() {
		HttpRequestBase ret = null;

		KURL url = mUrl;
		try {

			if (url.hasPost()) {
				
				HttpPost httpPost = null;
				httpPost = new HttpPost(url.urlEncode());
				
				ULog.d(TAG, url.urlEncode());
				
				//binaryParameter 包含二进制的内容
				if( url.binaryParameter != null){
					httpPost.addHeader(UA_HEADER, mUserAgent);
					
					MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
					
					// Plain post parameters become UTF-8 text parts ahead of the binary parts.
					List<BasicNameValuePair> namepairs =KURL.getParamsList( url.postParameter );
					for( int i = 0; i < namepairs.size() ; i++ ){
						
						reqEntity.addPart(namepairs.get(i).getName(), new StringBody(namepairs.get(i).getValue(), "text", Charset.forName("UTF-8")));

					}
					
					Iterator<String> iter = url.binaryParameter.keySet().iterator();
					
					byte[] data = null;
					while(iter.hasNext()) {
						
						String key = iter.next();
						KURL.KPostContent pc = url.binaryParameter.get(key);
						
						// In-memory data is added as a ByteArrayBody named after its key.
						// Otherwise the file at getFilePath is loaded through
						// ImageUtil.getResizedImageData and sent with upload progress.
						data = pc.getData();
						
						if( data != null ){	
							
							long length = data.length;
							
							reqEntity.addPart(key, new ByteArrayBody(data,key));
						}else{
							
							try{
								data = ImageUtil.getResizedImageData(KShareApplication.getInstance().getApplicationContext(), pc.getFilePath(), 70,600,600);
								
								InputStream inputStream = new ByteArrayInputStream(data);
								
								long length = data.length;
								
								if(inputStream!=null){
									
									final InputStreamBody isb = new InputStreamKnownSizeBody(inputStream, (int)length, pc.getContentType(), pc.getFilename());
									reqEntity.addPart(key,isb);
								}
							}catch (Exception e){
						 		e.printStackTrace();
						 	}catch( java.lang.OutOfMemoryError o){
						 		ULog.i(TAG, "OOM ERROR!");
						 		o.printStackTrace();
						 	}
							// the image could not be loaded, so no request is built
							if( data == null ){
								return null;
							}
						}
						
					}

					ULog.d(TAG, "reqEntity add post part");
					httpPost.setEntity(reqEntity);
					
				}else{
					httpPost.setEntity(new UrlEncodedFormEntity(KURL.getParamsList(url.postParameter), "UTF-8"));
				}
				ret = httpPost;
			} else {
				String query = url.urlEncode();
				ULog.d(TAG, "GET query: " + query);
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
	 * Replaces the cache only for a non-null argument, but always switches the policy to
	 * UserDefine, which reads the cache first and then still goes to the network. Call
	 * setCachePoicy afterwards to choose another policy.
	 */
	public void setCache(KCache cache) {
		if (cache != null) {
			mCache = cache;
		}
		mPolicy = HttpCachePolicy.Cache_Policy_UserDefine;
	}
	
	/**
	 * Asks the cache for the URL stored under mUrl's hash; returns null when there is no cache.
	 */
	public String  getCacheUrl(){
		return mCache==null?null:mCache.getCacheUrl(mUrl.getHash());
	}

	private int doExecuteRequestStart(){
		return -1;
	}
	
	public void executeRequest(){
	}
	
	/**
	 * Fetches the inclusive byte range start..end with the given request, or with a new GET of url
	 * when request is null, and writes it into file at offset start. For example, start 0 and end
	 * 262144 asks for 262145 bytes. Progress is (start + bytes so far) / total. Returns the byte
	 * count written, or 0 for any status other than 200 or 206.
	 */
	private int downloadFile(HttpRequestBase request,String url,File file,int start,int end,int total) throws ClientProtocolException, IOException{
		
	  int receivedLen=0;
	  
	  final HttpRequestBase httpRequest = (request !=null)?request:new HttpGet(url);
	  
	  // setHeader replaces any Range header left on a reused request by the previous block.
	  httpRequest.setHeader("Range", "bytes="+start+"-"+end);
	  
	  final HttpResponse response = mHttpClient.execute(httpRequest);
	  final int httpcode = response.getStatusLine().getStatusCode();
	  
	  ULog.d(TAG, "downloadFile range: " + start + " - " + end + "; httpcode: " + httpcode);
	  
	  switch(httpcode){
	  
	    case 200:
	    case 206:
	    	byte[] buf = new byte[1024];
	    	int ch = 0;
	    	final HttpEntity entity = response.getEntity();
	    	
	    	final InputStream inputStream = entity.getContent();
	    	final RandomAccessFile tmpFile = new RandomAccessFile( file, "rw" );
	    	tmpFile.seek(start);
	    	ULog.d(TAG, "begin read: " + start);
	    	while( (ch = inputStream.read(buf)) != -1 ){
	    		receivedLen += ch;
	    		tmpFile.write( buf,0, ch );
	    		
	    		float progress = (float)(start+receivedLen) / total;
	    		wrap(msg_receivedBytes, ch, progress, null);
	    		ULog.d(TAG, "downloadFile: "+start+" - "+end);
	    	}
	    	ULog.d(TAG, "begin read readLength: " + ch);
	    	tmpFile.close();
	    	break;
	  }
	  
	  return receivedLen;
	}
	
	/**
	 * Resumable download over HttpURLConnection, using only the request's URI as a GET. Bytes
	 * already in destPath.tmp are kept and requested from that offset onward. Any exception,
	 * including an error status that makes getInputStream throw, reports failure with errno 500.
	 */
	private void doDownloadRequestV2( HttpRequestBase request )
	{
		ULog.d(TAG, "doDownloadRequest");
		
		boolean error = false;
		try {
			
			File f = new File( destPath+".tmp" );
			int hasSize = (int)f.length();
			final String url = request.getURI().toString();
			
			ULog.d(TAG, "doDownloadRequestV2: " + url);
			
			URL url2 = request.getURI().toURL();
			ULog.d(TAG, "doDownloadRequestV2 url: " + url2.toString());

			HttpURLConnection con = (HttpURLConnection) url2.openConnection();
			con.setRequestMethod("GET");
			con.addRequestProperty("Range", "bytes=" + hasSize + "-");
			con.connect();
			// A 200 reply carries the whole body, so the partial data is replaced from the start.
			if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
				hasSize = 0;
			}

			// Example: 4000 bytes on disk and a 206 with Content-Length 6000 give totalSize 10000
			// and a first progress of 0.4. A 200 carrying 10000 bytes resets hasSize, so the same
			// total starts at 0.
			int totalSize=hasSize+con.getContentLength();
			
			int currentSize = hasSize;
			float progress = (float)currentSize / totalSize;
			wrap(msg_receivedBytes, currentSize, progress, null);
			// Opening with "rw" creates the .tmp when it is absent. Its length is then cut to
			// hasSize, which empties it after a 200 reply.
			RandomAccessFile outFile = new RandomAccessFile(f, "rw");
		    // Seeks to hasSize so new bytes are appended after the kept partial data.
		    outFile.setLength(hasSize);
		    outFile.seek(hasSize);
			InputStream in = con.getInputStream();
			if(in==null){
				outFile.close();
				throw new Exception("error");
			}
			byte[] b = new byte[1024];
			int lenght = 0;
			do{
				lenght = in.read(b);
				if(lenght > 0){
					outFile.write(b,0,lenght);
					currentSize += lenght;
					progress = (float)currentSize / totalSize;
					wrap(msg_receivedBytes, lenght, progress, null);
					ULog.d(TAG, "receivedbytes v2: " + lenght + "; progress: " + progress + "; mStatus: " + mStatus);
				}else{
					break;
				}
		    	// Checked after each written chunk, so a cancel takes effect within one 1024-byte
		    	// read.
		    	if(mStatus == HttpStatus.Status_Paused){
		    		break;
		    	}
			}while(true);
			
			outFile.close();
			
			// A cancelled download keeps its .tmp, so the next run resumes from that file's
			// length.
			if(mStatus!=HttpStatus.Status_Paused){
				f.renameTo(new File(destPath));
			}
			
		} catch (Exception e) {

			ULog.e(TAG, "error", e);
			error = true;
			mErrno = 500;
		} 
		
		ULog.d(TAG, "msg_finished 00");
		// Cancellation takes precedence over both error and success: a cancelled run reports only
		// canceled.
		if(mStatus == HttpStatus.Status_Paused){
			wrap( msg_canceled, 0, 0, null );
		}else{
			ULog.d(TAG, "msg_finished 11");
			if(error){
				wrap( msg_failed, 0, 0, null );
				
			}else{
				ULog.d(TAG, "msg_finished");
				wrap( msg_finished, 0, 0, null );
			}
		}
	}
	
	/**
	 * Download path over mHttpClient. After a 200 whose entity length sets the total, it fetches
	 * the file in 256 KiB Range blocks through downloadFile, writing each block at currentSize in
	 * destPath.tmp, until the total is reached or cancel() runs. A 206 to the first request counts
	 * as success with nothing written.
	 */
	private void doDownloadRequest( HttpRequestBase request )
	{
		ULog.d(TAG, "doDownloadRequest");
		
		boolean error = true;
		int httpcode = 200;
		try {
			
			File f = new File( destPath+".tmp" );
			int hasSize = (int)f.length();
			
			mHttpClient.getConnectionManager().closeExpiredConnections();
			
			ULog.d(TAG, request.getURI().toString());
			final HttpResponse response = mHttpClient.execute(request);
		    ULog.d(TAG, response.getStatusLine().toString());
		    httpcode = response.getStatusLine().getStatusCode();
		    switch(httpcode){
		    
		      case 200:
		    	  
		    	final HttpEntity entity = response.getEntity();
		    	if (entity != null) {
		    		
		    		// The total comes from this response's Content-Length. The blocks are
		    		// requested separately, and this response's body is not read.
		    		int totalSize=(int)entity.getContentLength();
		    		
		    		ULog.d(TAG, "contentlenght="+entity.getContentLength()+" isRepeatable="+entity.isRepeatable()+" isStream="+entity.isStreaming()+" threadid="+Thread.currentThread().getId());
		    		
		    		int currentSize = hasSize;
		    		float progress = (float)currentSize / totalSize;
		    		wrap(msg_receivedBytes, currentSize, progress, null);
		    		
		    		final int blockSize = 1024*256;
		    		
		    		do{
		    			
		    			if(currentSize==totalSize){
		    				break;
		    			}
		    			
		    			// Each block asks for currentSize..currentSize+blockSize inclusive, so a
		    			// full block is 262145 bytes and the next block starts where the written
		    			// bytes end.
		    			int downloadsize=downloadFile(request,null,f,currentSize,currentSize+blockSize,totalSize);
		    			
		    			currentSize +=downloadsize;
		    			progress = (float)currentSize / totalSize;
		    			wrap(msg_receivedBytes, downloadsize, progress, null);
		    			ULog.d(TAG, "receivedbytes: " + downloadsize + "; progress: " + progress + "; mStatus: " + mStatus);
				    	if(mStatus == HttpStatus.Status_Paused){
				    			break;
				    	}
		    		}while( true );
		         }
		    	if(this.responseData !=null){
		    		ULog.i(TAG, "request hit internet ");
		    	}
		    	
		    	if(mStatus!=HttpStatus.Status_Paused){
		    		f.renameTo(new File(destPath));
		    	}
		    	
		    	error = false;
		    	break;
		      case 206:
		    	  error = false;
		    	  break;
		      default:
		    	  error = true;
		    	  mErrno = httpcode;
			      break;
		    	  
		    }
		} catch( ConnectTimeoutException ce ){
			
			error = true;
			mErrno = 500;
			
			ULog.d(TAG, "ConnectTimeoutException mError: " + mErrno);
			
		} catch( SocketTimeoutException ce ){
			
			error = true;
			mErrno = 500;
			
			ULog.d(TAG, "SocketTimeoutException mError: " + mErrno);
			
		} catch( IOException e ){
			error = true;
			mErrno = 501;
			e.printStackTrace();
		} catch(Exception e){
			e.printStackTrace();
		} finally {
			// Shuts the client's connection manager down after this single use.
			mHttpClient.getConnectionManager().shutdown();
		}
		
		ULog.d(TAG, "doDownloadRequest mError: " + mErrno);
		
		if(mStatus == HttpStatus.Status_Paused){
			wrap( msg_canceled, 0, 0, null );
		}else{
			if(error){
				wrap( msg_failed, 0, 0, null );
			}else{
				wrap( msg_finished, 0, 0, null );
			}
		}
	}
	
	/**
	 * Main fetch path. File downloads with destPath go straight to doDownloadRequestV2 and skip
	 * the cache entirely. Otherwise the cache is read or not according to mPolicy, and a 200 body
	 * is fetched into responseData or destPath. With UseALL or UserDefine, a cache hit fires
	 * finished and the network result then fires a second callback.
	 */
	public void executeRequest(HttpRequestBase request) {
		isCache = false;
		
		if(isFileDownload&&destPath!=null){
			doDownloadRequestV2(request);
			return;
		}
		
		isCache = false;

		if (mPolicy == HttpCachePolicy.Cache_Policy_AlwaysUseCache
			|| mPolicy == HttpCachePolicy.Cache_Policy_OnlyUseCache
			|| mPolicy == HttpCachePolicy.Cache_Policy_UseALL
			|| mPolicy == HttpCachePolicy.Cache_Policy_UseCacheWhenExpired
			|| mPolicy == HttpCachePolicy.Cache_Policy_UseCacheWhenFailed) {
			// For these five policies the cache's own policy is forced to its always-use mode
			// before any read.
			mCache.setCachePolicy(KCache.CachePolicy.Cache_Policy_AlwaysUseCache);
		}


		// Try to load cached data
		if (mPolicy != HttpCachePolicy.Cache_Policy_NeverUseCache && mPolicy != HttpCachePolicy.Cache_Policy_UseCacheWhenExpired && mPolicy != HttpCachePolicy.Cache_Policy_UseCacheWhenFailed) 
		{
			byte[] bb = mCache.getCache(mUrl.getHash());

			if (bb != null) {
					
				if(destPath!=null){
					
					File outputFile = new File(destPath);
					try {
						OutputStream output = new FileOutputStream(outputFile);
						try {
							output.write(bb);
						} catch (IOException e) {
							e.printStackTrace();
						}
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					}
					
				}else{
					
					ULog.i(TAG, "request hit KCache");
					this.responseData = bb;
				}
				
				isCache = true;
				
				// finished fires before the return check, so policies that go on to the network
				// deliver the cached result first.
				wrap(msg_finished, 0, 0, null);

				if (mPolicy == HttpCachePolicy.Cache_Policy_AlwaysUseCache || mPolicy == HttpCachePolicy.Cache_Policy_OnlyUseCache) {
					return;
				}

			} else if (mPolicy == HttpCachePolicy.Cache_Policy_OnlyUseCache) {
				// An OnlyUseCache miss still reports finished, but responseData is not assigned on
				// this path, so getResponseString returns "{}" unless an earlier run filled it.
				wrap(msg_finished, 0, 0, null);
				return;
			}
		}

		int httpcode = 200;
		boolean error = true;
		try {
			mHttpClient.getConnectionManager().closeExpiredConnections();
			ULog.d(TAG, request.getURI().toString());
			final HttpResponse response = mHttpClient.execute(request);
		    ULog.d(TAG, response.getStatusLine().toString());
		    httpcode = response.getStatusLine().getStatusCode();
		    switch(httpcode){
		    
		      case 200:
		    	final HttpEntity entity = response.getEntity();
		    	if (entity != null) {
		    		int contentlenght=(int)entity.getContentLength();
		    		ULog.d(TAG, "contentlenght="+entity.getContentLength()+" isRepeatable="+entity.isRepeatable()+" isStream="+entity.isStreaming()+" threadid="+Thread.currentThread().getId());
		    		// Without a Content-Length, the 64 KiB guess sizes the buffer and is also the
		    		// progress divisor, so progress can exceed 1 for larger bodies.
		    		if(contentlenght == -1){
		    			contentlenght = 1024*64;
		    		}
		    		
		    		final InputStream inputStream = entity.getContent();
		    		byte[] buf = new byte[1024];
		    		int ch = 0;
		    		int count = 0;
		    		Boolean isFile= false;
		    		
		    		OutputStream outputStream = null;
		    		
		    		float pprogress=0;
		    		if(destPath!=null){
		    			
		    			isFile = true;
			    		final File tmpFile = new File(destPath);
			    		outputStream = new FileOutputStream( tmpFile );
			    		
			    	}else{
			    		outputStream = new ByteArrayOutputStream(contentlenght);
			    	}
					while( (ch = inputStream.read(buf)) != -1 ){
						outputStream.write( buf,0, ch );
						count += ch;
						
						float progress = (float) count / contentlenght;
						
						// Progress is reported only after it has grown by at least 0.01. With a
						// 200000-byte body read 1024 bytes at a time, each read adds 0.00512, so
						// every second read fires and reports only that read's size.
						if((progress-pprogress)>=0.01){
							
							wrap(msg_receivedBytes, ch, progress, null);
							pprogress=progress;
						}
						
					}
					
					if(!isFile){
						responseData = ((ByteArrayOutputStream) outputStream).toByteArray();
						// An in-memory body is cached only when the URL asks for it, whereas a
						// body saved to destPath is always read back and cached.
						if( mUrl.cacheWhenHttp ){
							mCache.putCache(mUrl.getHash(), responseData);
						}	
					}else{
						
						final File outFile = new File(destPath);
						final FileInputStream fis = new FileInputStream(outFile);
						final byte[] data = new byte[(int)outFile.length()];
						fis.read(data);
						mCache.putCache(mUrl.getHash(), data);
						fis.close();
						
					}

					inputStream.close();
					outputStream.close();
		         }
		    	if(this.responseData !=null){
		    		ULog.i(TAG, "request hit internet ");
		    	}
		    	
		    	error = false;
		    	break;
		      // A 206 counts as success without the body being read.
		      case 206:
		    	  error = false;
		    	  break;
		      default:
		    	  error = true;
		    	  mErrno = httpcode;
			      break;
		    	  
		    }
		} catch( ConnectTimeoutException ce ){
			
			error = true;
			mErrno = 500;
			
		} catch( SocketTimeoutException ce ){
			
			error = true;
			mErrno = 500;
			
		} catch( IOException e ){
			error = true;
			mErrno = 501;
			e.printStackTrace();
		} catch(Exception e){
			e.printStackTrace();
		} finally {
			// The connection manager is shut down after this one execute.
			mHttpClient.getConnectionManager().shutdown();
		}

		if(error){
			
			// These two policies skipped the cache up front and use it only here, after a failure.
			// A hit reports finished with isCache set; a miss reports failed.
			if (mPolicy == HttpCachePolicy.Cache_Policy_UseCacheWhenExpired || mPolicy == HttpCachePolicy.Cache_Policy_UseCacheWhenFailed) {
				mCache.setCachePolicy(KCache.CachePolicy.Cache_Policy_AlwaysUseCache);
				byte[] bb = mCache.getCache(mUrl.getHash());
				if (bb != null) {
					
					if(destPath!=null){
						
						File outputFile = new File(destPath);
						try {
							OutputStream output = new FileOutputStream(outputFile);
							try {
								output.write(bb);
							} catch (IOException e) {
								e.printStackTrace();
							}
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						}
						
					}else{
						
						ULog.i(TAG, "request hit KCache");
						this.responseData = bb;
					}
					
					
					isCache = true;
					
					wrap(msg_finished, 0, 0, null);
					return;
				}
			}
			
			wrap( msg_failed, 0, 0, null );
			
		}else{
			
			isCache = false;
			ULog.d(TAG, "msg_finished");
			wrap( msg_finished, 0, 0, null );
			
		}
	}
	
	/**
	 * Stores responseData under mUrl's hash so a later cache-reading policy can return it; does
	 * nothing when there is no data.
	 */
	public void saveResponseDataToCache(){
		if(this.responseData!=null){
			mCache.putCache(mUrl.getHash(), responseData);
		}
	}

	/**
	 * A null or empty user or password clears every stored credential, not just the ones for this
	 * scope.
	 */
	public void setCredential(AuthScope domain, String user, String password) {
		if (user == null || user.length() == 0 || password == null || password.length() == 0)
			mHttpClient.getCredentialsProvider().clear();
		else
			mHttpClient.getCredentialsProvider().setCredentials(domain, new UsernamePasswordCredentials(user, password));
	}

	public boolean hasCredentials(AuthScope domain) {
		return mHttpClient.getCredentialsProvider().getCredentials(domain) != null;
	}

	/**
	 * Executor entry point. It marks the request async before the first callback, so later
	 * callbacks from wrap go through mHandler.
	 */
	@Override
	public void run() {
		isAsync = true;
		
		wrap(msg_started, 0, 0f, null);
		
		// If createHttpRequest returns null, a failed callback follows the started one.
		if (mUrl != null) {
			HttpRequestBase request = createHttpRequest();
			if (request != null) {
				executeRequest(request);
			} else {
				wrap(msg_failed, 0, 0f, null);
			}
		} else {
			wrap(msg_failed, 0, 0f, null);
		}
	}

	public int getErrno() {
		return mErrno;
	}

	/**
	 * Decodes with the platform default charset and returns "{}" when there is no body, so callers
	 * expecting JSON get an empty object.
	 */
	public String getResponseString() {
		return this.responseData==null?"{}":new String(this.responseData);
	}
	
	public byte[] getResponseData() {
		return this.responseData;
	}
	
	/**
	 * Sets the policy read by the next executeRequest. setCache(KCache) overrides it to
	 * UserDefine, so call this after that method.
	 */
	public void setCachePoicy(HttpCachePolicy poicy){
		mPolicy = poicy;
	}
	
}
