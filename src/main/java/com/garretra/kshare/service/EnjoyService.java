/*
 * Plays one audio file inside a started Android service that is driven by the action strings of
 * incoming intents, and reports back through broadcasts. A START intent creates and prepares a
 * MediaPlayer from BUNDLE_PATH. Once the player is prepared, the service broadcasts the duration,
 * starts playback and starts a Timer that broadcasts the position. PLAY, PAUSE, SEEK and AGAIN act
 * on that same player and start or cancel the timer to match, and completion cancels the timer and
 * broadcasts OVER. STOP cancels the timer, releases the player and stops the service; PLAY, PAUSE
 * and SEEK need START to have created the player first.
 */
package com.garretra.kshare.service;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.IBinder;

import com.garretra.kshare.utils.ULog;

import java.util.Timer;
import java.util.TimerTask;

public class EnjoyService extends Service implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener{

    public static final String ENJOY_START = "com.garretra.kshare.enjoy.START";
    public static final String ENJOY_PLAY = "com.garretra.kshare.enjoy.PLAY";
    public static final String ENJOY_PAUSE = "com.garretra.kshare.enjoy.PAUSE";
    public static final String ENJOY_SEEK = "com.garretra.kshare.enjoy.SEEK";
    public static final String ENJOY_STOP = "com.garretra.kshare.enjoy.STOP";
    public static final String ENJOY_CANCEL = "com.garretra.kshare.enjoy.CANCEL";
    public static final String ENJOY_AGAIN = "com.garretra.kshare.enjoy.AGAIN";
 
    public static final String BENJOY_DURATION = "com.garretra.kshare.enjoy.DURATION";
    public static final String BENJOY_CURRENT = "com.garretra.kshare.enjoy.CURRENT";
    public static final String BENJOY_OVER = "com.garretra.kshare.enjoy.OVER";
    public static final String BENJOY_ERROR = "com.garretra.kshare.enjoy.ERROR";
    
    public static final String BUNDLE_PATH = "bundle_path";
    public static final String BUNDLE_PROGRESS = "bundle_progress";
    public static final String BUNDLE_DURATION = "bundle_duration";
    
    private MediaPlayer mPlayer;
    private Timer timer;
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        
        // CANCEL and any action not listed here do nothing. START_NOT_STICKY keeps the system from
        // recreating the service after it is killed unless new start intents are pending.
        String action = intent.getAction();
        if(action.equals(ENJOY_CANCEL)){
            // cancel is ignored
        }else if(action.equals(ENJOY_START)){
            processStart(intent);
        }else if(action.equals(ENJOY_PLAY)){
            processPlay();
        }else if(action.equals(ENJOY_PAUSE)){
            processPause();
        }else if(action.equals(ENJOY_SEEK)){
            processSeek(intent);
        }else if(action.equals(ENJOY_STOP)){
            processStop();
        }else if(action.equals(ENJOY_AGAIN)){
            processAgain();
        }
        
        return START_NOT_STICKY;
    }
    
	@Override
	public void onCompletion(MediaPlayer mp) {
	    // Cancels the timer before announcing the end, so no further position ticks are scheduled
	    // once OVER is broadcast.
	    cancelTimer();
		sendBroadcast(new Intent(BENJOY_OVER));
	}
    
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
	    // Returning false lets MediaPlayer go on to call onCompletion, so a playback error also
	    // ends in an OVER broadcast.
	    return false;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported; clients reach the service only through start intents and
		// receive broadcasts in return.
		return null;
	}

	@Override
	public void onDestroy() {
	    cancelTimer();
	    if(mPlayer != null){
	        mPlayer.release();
	        mPlayer = null;
	    }
	    super.onDestroy();
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
	    // Broadcasts the duration before playback starts, so receivers know the total length
	    // before the first CURRENT broadcast arrives.
	    int duration = mPlayer.getDuration();
	    Intent intent = new Intent(BENJOY_DURATION);
	    intent.putExtra(BUNDLE_DURATION, duration);
	    sendBroadcast(intent);
	    mPlayer.start();
	    startTimer();
	}

	private void processStart(Intent intent) {
	    String path = intent.getStringExtra(BUNDLE_PATH);
        // Does nothing when a player already exists, so a second START with another path is
        // ignored. On any setup failure the partly built player is released and nulled and ERROR
        // is broadcast, which leaves the service ready for another START.
        if (mPlayer == null) {
            mPlayer = new MediaPlayer();
            mPlayer.setOnCompletionListener(this);
            mPlayer.setOnErrorListener(this);
            mPlayer.setOnPreparedListener(this);
            try {
                mPlayer.setDataSource(path);
                mPlayer.prepare();
                ULog.d("duhao", "mPlayer setDataSource");
            } catch (Exception e) {
                e.printStackTrace();
                mPlayer.release();
                mPlayer = null;
                sendBroadcast(new Intent(BENJOY_ERROR));
            }
    	}
	}
	
	private void startTimer() {
	    // The null check keeps repeated PLAY or AGAIN calls from stacking up several timers.
	    if(timer == null){
	        timer = new Timer();
	        // broadcast the playback position every 100 ms
	        timer.schedule(new TimerTask() {
                
                @Override
                public void run() {
                    // Runs on the Timer's own thread, not on the main thread.
                    Intent intent = new Intent(BENJOY_CURRENT);
                    int current = mPlayer.getCurrentPosition();
                    intent.putExtra(BUNDLE_PROGRESS, current);
                    sendBroadcast(intent);
                }
            }, 0, 100);
	    }
    }
    
    /**
     * A cancelled Timer cannot schedule tasks again, so it is dropped here and startTimer builds a
     * new one.
     */
    private void cancelTimer() {
        if(timer != null){
            timer.cancel();
            timer = null;
        }
        
    }
  
    private void processPause() {
        mPlayer.pause();
        cancelTimer();
    }
  
    private void processPlay() {
        mPlayer.start();
        startTimer();
    }

    private void processSeek(Intent intent) {
        Bundle bundle = intent.getExtras();
        // BUNDLE_PROGRESS is a position in milliseconds, which is what seekTo expects; a missing
        // value reads as 0.
        int progress = bundle.getInt(BUNDLE_PROGRESS);
        mPlayer.seekTo(progress);
    }

    private void processStop() {
        cancelTimer();
        if(mPlayer != null){
            mPlayer.release();
        }
        stopSelf();
    }
    
    /**
     * Plays again from the start; the timer has to be started again because onCompletion cancelled
     * it.
     */
    private void processAgain(){
        if(mPlayer != null){
            mPlayer.seekTo(0);
            mPlayer.start();
            startTimer();
        }
    }

}
