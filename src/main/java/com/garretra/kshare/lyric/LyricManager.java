/*
 * Shared holder of the current lyric, loaded from a file or a string with Parser. Each load resets
 * availability, sets it true only if at least one sentence was parsed, and notifies the one
 * registered listener. The listener gets the new lyric, or null for a null file or null or empty
 * text.
 */
package com.garretra.kshare.lyric;

import java.io.File;

public class LyricManager{

	private static LyricManager _instance = null;
	private File mLyricFile = null;
	private String mContent = null;
	private Lyric mLyric = null;
	private boolean mIsAvaliable = false;
	private OnLyricChangeListener mListener = null;
	
    public synchronized static LyricManager getInstance(){
    	if(_instance == null){
    		_instance = new LyricManager();
    	}
    	return _instance;
    }
    
    
    
    /**
     * Replaces any previous listener; only one is notified.
     */
    public void setListener(OnLyricChangeListener listener){
    	mListener = listener;
    }
	
    public boolean setCurrentLyric(File lrcFile){
    	mIsAvaliable = false;
    	mLyricFile = lrcFile;
    	// A null input leaves mLyric at its previous value, so getCurrentLyric still returns it
    	// while isAvaliable reports false.
    	if(mLyricFile == null){
			System.out.println("file is null");
			if(mListener != null){
				mListener.onLyricChangge(null);
			}
			return mIsAvaliable;
		}
		
		Parser _parser = new Parser();
		mLyric = _parser.paraLyricFile(lrcFile);
		if(mLyric != null 
				&& mLyric.getSentences() != null 
				&& mLyric.getSentences().size()>0){
			mIsAvaliable = true;
		}
		if(mListener != null){
			mListener.onLyricChangge(mLyric);
		}
		
		return mIsAvaliable;
    }

	public boolean setCurrentLyric(String lyricContent){
		mIsAvaliable = false;
		mContent = lyricContent;
		if(mContent == null
				|| "".equals(mContent)){
			System.out.println("lyric is null");
			if(mListener != null){
				mListener.onLyricChangge(null);
			}
			return mIsAvaliable;
		}

		Parser _parser = new Parser();
		mLyric = _parser.parseLyric(lyricContent);
		if(mLyric != null
				&& mLyric.getSentences() != null
				&& mLyric.getSentences().size()>0){
			mIsAvaliable = true;
		}
		if(mListener != null){
			mListener.onLyricChangge(mLyric);
		}

		return mIsAvaliable;
	}
	
    public Lyric getCurrentLyric(){
		return mLyric;
	}
	
	public boolean isAvaliable(){
		return mIsAvaliable;
	}
	
	public File getLyricFile(File lrc){
		return mLyricFile;
	}
}
