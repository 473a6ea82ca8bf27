/*
 * Converts playback progress reports into a LyricData snapshot and pushes it to every registered
 * LyricRender. The single instance registers itself as LyricManager's listener, so each lyric
 * change resets its timing state and reruns an update. updateByTime shifts the reported time by a
 * fixed offset and interpolates repeated identical reports with the wall clock. It then scans
 * timestamps for the current sentence and word and adds word and sentence fractions before calling
 * each render.
 */
package com.garretra.kshare.lyric;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

public class LyricController implements OnLyricChangeListener{

	private Vector<LyricRender> mRenders = new Vector<LyricRender>();
	/**
	 * Wall-clock time and adjusted position of the last new report; -1 until the first update and
	 * after each lyric change.
	 */
	private long mLastTime = -1;
	private long mLastPos = -1;
	
	private static LyricController mInstance = null;
	private LyricManager mLyricManager = LyricManager.getInstance();
	
	private Lyric mLyric;
	private boolean mIsAvaliable = false;
	/**
	 * Runs ahead of a repeated report by the wall-clock time since that report was first seen;
	 * passed to renders and used for the fractions.
	 */
	private long mCurrentTime;
	private LyricData mLyricData;
	
	
	private LyricController(){
		
		mLyricManager.setListener(this);
		mLyric = mLyricManager.getCurrentLyric();
		mIsAvaliable = mLyricManager.isAvaliable();
	}
	
	public static LyricController getInstance(){
		if(mInstance == null){
			mInstance = new LyricController();
		}
		return mInstance;
	}	
	
	public synchronized void addRender(LyricRender render) {
		if (!mRenders.contains(render))
			mRenders.add(render);
	}

	public synchronized void removeRender(LyricRender render) {
		if (mRenders.contains(render))
			mRenders.remove(render);
	}

	public synchronized void clearRender() {
		mRenders.clear();
	}
	
	public Lyric getCurrentLyric(){
		return mLyricManager.getCurrentLyric();
	}
	
	//进度时间的偏移量(毫秒)
	private static int mOffsetTime = 290;
	public synchronized void updateByTime(long time){
		
		time = time - mOffsetTime;
		
		if(this.mLyric == null){
			Iterator<LyricRender> _iterator = mRenders.iterator();   
			while (_iterator.hasNext())   
			{   
				LyricRender render = _iterator.next();   
				render.rend(null);
			} 
			return;
		}
		
		mIsAvaliable = mLyricManager.isAvaliable();
		if(!mIsAvaliable){
			return;
		}
		
		if(mRenders.size() == 0){
			return;
		}
		
		//时间上限预留的空间
		if(time > (this.mLyric.getTotalTimespan()+5000)){
			Iterator<LyricRender> _iterator = mRenders.iterator();   
			while (_iterator.hasNext())   
			{   
				LyricRender render = _iterator.next();   
				render.rend(null);
			} 
			return;
		}
		
	   /**
	    * 当回调方法传进来一个进度，就可以根据这个进度显示
	    * 上次运行到的时间，及上次的进度时间
	    */
		if(time == mLastPos){
			long currentTime = System.currentTimeMillis();
			// Example: adjusted position 5000 reported again 120 ms after it was first seen gives
			// 5120.
			mCurrentTime = (currentTime - mLastTime ) + time;
		}else{
			mLastPos = time;
			mLastTime = System.currentTimeMillis();
			mCurrentTime = time;
		}

		// Only a repeated adjusted position of 0 (raw 290) gets here with mCurrentTime above 0, so
		// such repeats skip rendering.
		if(time == 0 && mCurrentTime > 0){
			return;
		}
		
		ArrayList<Sentence> totalSentences = (ArrayList<Sentence>) this.mLyric
				.getSentences();

		int currentSentenceIndex = -1; // 当前sentence的索引，也就是第几句
		int currentWordIndex = -1; // 当前word的索引，也就是第几个字
		
		if(mCurrentTime ==0){
			currentSentenceIndex = 0;
			currentWordIndex = 0;
		}else{
			
			int totalTimespan = this.mLyric.getTotalTimespan();
			int totalSentencesleng = totalSentences.size();
			for (int i = 0; i < totalSentencesleng; i++) {
				 // Matches on the adjusted report, not the interpolated time: with sentences
				 // spanning 0+2000 and 2000+1500, time 2500 picks index 1.
				 if (totalSentences.get(i).getTimestamp()
				 + totalSentences.get(i).getTimespan() >= time) {
				 currentSentenceIndex = i;
				 break;
				 }
			}
			 
			if(currentSentenceIndex != -1){
				Sentence sentence =  totalSentences.get(currentSentenceIndex);
				Collection<Word> words = sentence.getWords();
				Object[] word_array = words.toArray();
				int wordLen = word_array.length;
				for(int i=0; i< wordLen; i++){
					Word word = (Word) word_array[i];
					//没有匹配时停在最后一个字
					currentWordIndex = i;
					// Word timestamps are offsets within their sentence, so the sentence timestamp
					// is added first.
					if((sentence.getTimestamp() + word.getTimestamp() + word.getTimespan()) >= time){
						currentWordIndex = i;
						break;
					}
				}
			}else{
				//当前时间已经大于所有Sentence的总和，持续显示最后一句
				mCurrentTime = totalTimespan;
				currentSentenceIndex = totalSentences.size() -1;
			}	
		}
		
		if(currentWordIndex == -1){
			currentWordIndex = 0;
		}
		
		//回调LyricRender的 Rend方法
		if(mRenders != null && currentSentenceIndex != -1){
			// Indices are set before the fraction helpers run, since the helpers read them back
			// from this snapshot.
			mLyricData = new LyricData(mLyric);
			mLyricData.setCurrentTime(mCurrentTime);
			mLyricData.setCurrentSentenceIndex(currentSentenceIndex);
			mLyricData.setCurrentWordIndex(currentWordIndex);
			mLyricData.setWordPercent(getWordPercent(mCurrentTime, mLyric, mLyricData));
			mLyricData.setSentencePercent(getSentencePercent(mCurrentTime, mLyric, mLyricData));
			Iterator<LyricRender> _iterator = mRenders.iterator();   
			while (_iterator.hasNext()) {   
				LyricRender render = _iterator.next();   
				render.rend(mLyricData);
			} 
		}	
	}
	
	/**
	 * Fraction of the current sentence elapsed, clamped to 0..1 and 0 when unavailable; timestamp
	 * 2000, timespan 1500 and time 2750 give 0.5.
	 */
	private float getSentencePercent(long currentTime, Lyric lrs, LyricData lrd){

		float result = 0;
		
		 if(mIsAvaliable){
			 if(currentTime == 0){
				 result = 0;			
			 }else{
				    Sentence currentSentence = lrd.getCurrentSentence();
				    long deltaTime = currentTime - currentSentence.getTimestamp();
				    
				    if(deltaTime < 0){
				        return 0;
				    }
				    try{ 
				        // Float division: a zero timespan with a positive delta gives infinity,
				        // which the clamp turns into 1.
				        float temp = deltaTime;
				        result = temp/currentSentence.getTimespan();
					}catch(Exception e){						
					} 
					if (result<0){
						result = 0; 
					}
					
					if (result>1){
						result = 1; 
					}
			 }			
		 }
		 
		 return result;
	}
	
	/**
	 * Word fraction: time minus the sentence timestamp minus the word's offset, over the word's
	 * timespan, clamped to 0..1; sentence 2000, word offset 300 and span 200 at time 2400 give
	 * 0.5.
	 */
	private float getWordPercent(long currentTime, Lyric lrs, LyricData lrd) {

	    float result = 0; 
	    
	    if(mIsAvaliable){
			if(currentTime == 0){
				result = 0;	   
			}
			else{
				 ArrayList<Sentence> totalSentences = (ArrayList<Sentence>) lrs.getSentences();
			     Sentence  currentSentence = totalSentences.get(lrd.getCurrentSentenceIndex());
			     Word[] words = currentSentence.getWords().toArray(new Word[0]);
			     if(words.length == 0){
			         return 0;
			     }
			     Word currentWord = words[lrd.getCurrentWordIndex()];
			     long span = currentTime - currentSentence.getTimestamp();
			     long deltaTime = span - currentWord.getTimestamp();
			     try{ 
			         float temp = deltaTime;
			         result = temp/currentWord.getTimespan();
				}catch(Exception e){
					e.printStackTrace();
				} 
				
			
				if (result<0){
					result = 0; 
				}
				
				if (result>1){
					result = 1; 
				}
			}
		}
	   
	    return result;  
	}
	
	/**
	 * Resetting the last position makes the next report count as new. The update then runs with
	 * adjusted time -290 and sends null for a null lyric. Otherwise, if the lyric is available and
	 * its timestamps are non-negative, it renders sentence 0 and word 0 at zero fractions.
	 */
	@Override
	public synchronized void onLyricChangge(Lyric lyric) {

		mLyric = lyric;
		mLastPos = -1;
		mLastTime =  -1;
		updateByTime(0);
	}
}
