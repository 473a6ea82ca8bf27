/*
 * Runs a song upload on a background pool and reports its progress to the song's listener.
 * upload() marks the song as requesting and submits the task to the KQueue pool, whose thread
 * calls run(), then executeAction(), then songUpload(). songUpload() first requests an upload
 * address, then sends each slice URL that the response yields, one after another, checking for a
 * pause between steps. Status changes pass through wrap() as Messages to mHandler, which updates
 * mSong.mStatus and calls mSong.mListener on the handler's thread.
 */
package com.garretra.kshare.http;

import android.os.Handler;
import android.os.Message;

import com.garretra.kshare.API.APIKey;
import com.garretra.kshare.API.KURL;
import com.garretra.kshare.KQueue;
import com.garretra.kshare.Session;
import com.garretra.kshare.requestobjs.RequestObj;
import com.garretra.kshare.requestobjs.Song;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

public class SongUploadTask implements Runnable {

	public enum SongActions {
		Song_Upload, Song_Download;
	}

	public enum SongStatus {
		Begin, Loading, End, Error
	}

	private ThreadPoolExecutor mExecutor = null;
	private SongActions mAction = SongActions.Song_Upload;
	private Song mSong = null;
	private SongStatus mStatus = SongStatus.Begin;

	private static final int msg_started = 0;
	private static final int msg_redirected = 1;
	private static final int msg_finished = 2;
	private static final int msg_failed = 3;
	private static final int msg_receivedBytes = 4;
	private static final int msg_sentBytes = 5;
	private static final int msg_canceled = 6;
	private static final int msg_inithttprequest = 7;

	public SongUploadTask(Song song) {
		this.mSong = song;
		this.mAction = SongActions.Song_Upload;
	}

	/**
	 * Only Song_Upload does any work: executeAction ignores Song_Download.
	 */
	public SongUploadTask(Song song, SongActions action) {
		this.mSong = song;
		this.mAction = action;
	}

	public void run() {
		// Also false when mSong is null, so a task without a song does nothing.
		if (this.mSong instanceof Song) {
			executeAction(this.mAction);
		}
	}

	/**
	 * Entry point: the status is set to Requesting before the task is queued, so it already reads
	 * as requesting while the task waits for a pool thread.
	 */
	public void upload() {
		this.mSong.mStatus = RequestObj.RequestStatus.Requesting;
		this.mExecutor = KQueue.defaultInstance();
		this.mExecutor.execute(this);
	}

	/**
	 * 把状态封装成消息发给 mHandler
	 */
	private void wrap(int what, int size, float progress, String newURL,
			Song song) {
		// Only started, finished, failed, canceled and the two byte-count cases produce a message;
		// the byte cases carry progress, boxed as a Float, in msg.obj. No bundle is attached, so
		// the handler falls back to mSong.
		Message m = null;
		switch (what) {
		case msg_started:
			m = Message.obtain(mHandler, msg_started);
			break;
		case msg_finished:
			m = Message.obtain(mHandler, msg_finished);
			break;
		case msg_failed:
			m = Message.obtain(mHandler, msg_failed);
			break;
		case msg_sentBytes:
			m = Message.obtain(mHandler, msg_sentBytes, progress);
			break;
		case msg_receivedBytes:
			m = Message.obtain(mHandler, msg_receivedBytes, progress);
			break;
		case msg_canceled:
			m = Message.obtain(mHandler, msg_canceled);
			break;
		case msg_inithttprequest:// 暂时不需要
			break;
		case msg_redirected:// 暂时不需要
			break;
		default:
			break;
		}
		if (m != null)
			m.sendToTarget();
	}

	/**
	 * Built when the task is constructed, so it binds to the Looper of the constructing thread and
	 * all listener callbacks run there, not on the upload thread.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Song song = msg.getData().getParcelable("song");
			if (song == null) {
				song = mSong;
			}
			switch (msg.what) {
			case msg_started:
				mSong.mListener.onRequestStarted(song);
				break;
			case msg_finished:
				mSong.mStatus = RequestObj.RequestStatus.Finished;
				mSong.mListener.onRequestFinished(song);
				break;
			case msg_failed:
				mSong.mStatus = RequestObj.RequestStatus.Failed;
				mSong.mListener.onRequestFailed(song);
				break;
			case msg_sentBytes:
				mSong.duringRequest();
				mSong.mStatus = RequestObj.RequestStatus.Requesting;
				mSong.mListener.onRequesting(song);
				break;
			case msg_receivedBytes:
				mSong.duringRequest();
				mSong.mStatus = RequestObj.RequestStatus.Requesting;
				mSong.mListener.onRequesting(song);
				break;
			case msg_canceled:
				mSong.mStatus = RequestObj.RequestStatus.Canceled;
				mSong.mListener.onRequestCancel(song);
				break;
			default:
				break;
			}
		}
	};

	private KHttpRequest firstHttpRequest = null;
	private List<KHttpRequest> httpRequests = new ArrayList<KHttpRequest>();

	private void executeAction(SongActions action) {
		switch (action) {
		case Song_Upload:
			songUpload();
			break;
		default:
			break;
		}
	}

	/**
	 * Checked after the address request and after each slice: a paused song is finished as
	 * Canceled and a cancel message is posted, and the caller must stop when this returns true.
	 */
	private boolean pauseUpload(){
		//暂停的话，就不接着往下执行了
		if(mSong.isPaused()){
			mSong.afterRequest(RequestObj.RequestStatus.Canceled);
			mSong.mStatus = RequestObj.RequestStatus.Canceled;
			wrap(msg_canceled,0,0,null,mSong);
			return true ;
		}
		return false;
	}

	/**
	 * 歌曲分片上传
	 */
	private void songUpload() {
		//先请求上传地址，再根据返回结果获取各个 slice url 逐个上传
		CopyOfKHttpRequest mRequest = null;
		List<KURL> kurlSlice = Session.getDefaultAPI().parse(APIKey.APIKey_Song_Upload,
				(RequestObj) mSong, (Object) null);
		// With no upload address, the attempt is reported to the listener as failed.
		if(kurlSlice == null || kurlSlice.size() == 0){
			wrap(msg_failed, 0, 0, null, mSong);
			return;
		}
		wrap(msg_started, 0, 0, null, mSong);
		
		KURL kurl = kurlSlice.get(0);
		mRequest = new CopyOfKHttpRequest(kurl, null, null);
		mSong.beforeRequest();
		mRequest.startSynchronous();//此处为同步请求
		
		// Any errno other than -1000 counts as failure here; the first request gets no retry.
		if (mRequest.getErrno() != -1000) {
			mSong.setErrno(mRequest.getErrno());
			wrap(msg_failed, 0, 0, null, mSong);
			return;
		}
		
		//如果暂停了的话，那么也就不接着往下执行了。。。
		if(pauseUpload()) return;
		
		//解析分片上传地址
		kurlSlice = Session.getDefaultAPI().parse(APIKey.APIKey_Song_Upload_Slice,
				(RequestObj) mSong, (Object) mRequest.getResponseString());
		
		// A parse error flagged on the song ends the upload with errno 2001.
		if(mSong.hasException){
			mSong.setErrno(2001);
			mSong.afterRequest(RequestObj.RequestStatus.Failed);
			wrap(msg_failed, 0, 1, null, mSong);
			return ;
		}
		
		// A response that yields no slice URLs is treated as a finished upload, not a failure.
		if (kurlSlice == null || kurlSlice.size() == 0) {
			mSong.afterRequest(RequestObj.RequestStatus.Finished);
			wrap(msg_finished, 0, 1, null, mSong);
			return;
		}

		Iterator<KURL> mKURLs = kurlSlice.iterator();
		KURL _kurl = null;
		int errno = -1000;
		while (mKURLs.hasNext()) {
			_kurl = mKURLs.next();
			mRequest = new CopyOfKHttpRequest(_kurl, null, null);
			mRequest.startSynchronous();
			// Each slice gets up to three tries. Only a third failure sets errno, and the loop
			// still goes on to the next slice.
			if (mRequest.getErrno() != -1000) {
				// 一共请求3次，分片上传视频
				mRequest.startSynchronous();
				if (mRequest.getErrno() != -1000) {
					mRequest.startSynchronous();
					if (mRequest.getErrno() != -1000)
						errno = mRequest.getErrno();
				}
			}
			// The last attempt's response is parsed even when it failed, which updates progress
			// and is_upload on the song.
			String response = mRequest.getResponseString();
			Session.getDefaultAPI().parse(
					APIKey.APIKey_Song_Upload_Slice, (RequestObj) mSong,
					response);
			if (!mSong.is_upload) {
				wrap(msg_sentBytes, 0, mSong.progress, null, mSong);
			}
			
			if(pauseUpload()) return;
		}

		// errno keeps the last slice that failed all three tries. For example, if slice 2 of 5
		// fails three times, the remaining slices are still sent and the upload then ends as
		// Error, so Loading is never reached.
		if (errno != -1000) {
			mStatus = SongStatus.Error;
		} else {
			mStatus = SongStatus.End;
		}
		switch (mStatus) {
		case Loading:
			break;
		case End:
			mSong.afterRequest(RequestObj.RequestStatus.Finished);
			wrap(msg_finished, 0, 1, null, mSong);
			break;
		case Error:
			mSong.setErrno(errno);
			mSong.afterRequest(RequestObj.RequestStatus.Failed);
			wrap(msg_failed, 0, 1, null, mSong);
			break;
		default:
			break;
		}
	}
}
