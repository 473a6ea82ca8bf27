/*
 * Snapshot of lyric playback position that the controller builds for each update: the lyric,
 * current time, current sentence and word indices, and their elapsed fractions. Getters derive the
 * current sentence and word from the indices with bounds checks, and gather neighbouring sentences
 * for context display. Indices and times are -1 until set.
 */
package com.garretra.kshare.lyric;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class LyricData {
	
  private Lyric mLyric = null;
  private long mCurrentTime = -1;
  private int  mCurrentSentenceIndex = -1;
  private int  mCurrentWordIndex = -1;
  private long mTotalTime = -1;
  private float mSentencePercent;
  private float mWordPercent;

  public LyricData(Lyric lyric) {
	  mLyric = lyric;
  }

  public long getTotalTime() {
    return mTotalTime;
  }

  public void setTotalTime(long totalTime) {
    mTotalTime = totalTime;
  }

  public void setCurrentTime(long currentTime){
    mCurrentTime = currentTime;
  }

  public long getCurrentTime(){
    return mCurrentTime;
  }
  
  public void setCurrentSentenceIndex(int currentSentenceIndex) {
    mCurrentSentenceIndex = currentSentenceIndex;
  }

  public int getCurrentSentenceIndex() {
    return mCurrentSentenceIndex;
  }

  public void setCurrentWordIndex(int currentWordIndex) {
    mCurrentWordIndex = currentWordIndex;
  }

  public int getCurrentWordIndex() {
    return mCurrentWordIndex;
  }

  public void setSentencePercent(float sentencePercent) {
	  mSentencePercent = sentencePercent;
  }

  public float getSentencePercent(){
	  return mSentencePercent;
  }
  
  

  public void setWordPercent(float wordPercent) {
	  mWordPercent = wordPercent;
  }

  public float getWordPercent() {
	  return mWordPercent;
  }

  public Sentence getCurrentSentence() {
    // Returns null for a missing lyric or an index outside the sentence list; the cast below
    // requires an ArrayList.
    if (mLyric == null || mCurrentSentenceIndex < 0 || mCurrentSentenceIndex >=  mLyric.getSentences().size()){
      return null;
    }
    ArrayList<Sentence> sentences = (ArrayList<Sentence>) mLyric.getSentences();
    return sentences.get(mCurrentSentenceIndex);
  }

  public Word getCurrentWord() {
    if (mLyric != null){
      Sentence sentence = getCurrentSentence();
      if (sentence != null) {
        // Requires the sentence's words to be a List; a word index out of range returns null.
        List<Word> words = (List<Word>) sentence.getWords();
        if (mCurrentWordIndex < 0 || mCurrentWordIndex >= words.size())
          return null;
        return words.get(mCurrentWordIndex);
      }
    }
  
    return null;
  }

  public Collection<Sentence> getAllSentences() {
  
    return  mLyric != null ? mLyric.getSentences() : null;
  }

  public int getSentenceCount() {
    return  (mLyric !=null && mLyric.getSentences() != null) ? mLyric.getSentences().size() : 0;
  }
  
  /**
   * Character offset of the current word within its sentence, found by summing the content lengths
   * of the words before it; words of lengths 3 and 2 with word index 1 give 3. Requires a current
   * sentence, which getCurrentSentence returns as null when the index is out of range.
   */
  public int getWordCharIndex(){
	  int wordIndex = 0;
	  int wordCount = 0;
	  Sentence currentSentence = getCurrentSentence();
	  for (Word word : currentSentence.getWords()) {
		  if(wordCount >= mCurrentWordIndex){
			  break;
		  }
		  wordIndex += word.getContent().length();
		  wordCount++;
	  }
	  return wordIndex;
  }

  /**
   * Up to sentenceCount sentences before the current one, nearest first; the loop stops before
   * index 0, so current index 3 with count 5 yields sentences 2 and 1. Returns an empty list when
   * none qualify and null without a lyric.
   */
  public Collection<Sentence> getPreSentences(int sentenceCount) {
    if (mLyric != null) {
      List<Sentence> result = null;

      ArrayList<Sentence> totalSentences = (ArrayList<Sentence>) mLyric.getSentences();

      result = new ArrayList<Sentence>();
      for (int i = 1; i <= sentenceCount; i++){
        if (mCurrentSentenceIndex - i > 0){
           Sentence s = totalSentences.get(mCurrentSentenceIndex - i);
           result.add(s);
        }
        else
          break;
      }

      return result;
    }
    else {
      return null;
    }
  }

  /**
   * Up to sentenceCount sentences after the current one, in order, stopping at the list end:
   * current index 3 of 6 sentences with count 5 yields sentences 4 and 5.
   */
  public Collection<Sentence> getPostSentences(int sentenceCount){
      if (mLyric != null) {
          List<Sentence> result = null;

          ArrayList<Sentence> totalSentences = (ArrayList<Sentence>) mLyric.getSentences();

          result = new ArrayList<Sentence>();
          for (int i = 1; i <= sentenceCount; i++){
            if (mCurrentSentenceIndex + i < totalSentences.size()){
               Sentence s = totalSentences.get(mCurrentSentenceIndex + i);
               result.add(s);
            }
            else
              break;
          }

          return result;
        }
        else {
          return null;
        }
  }
}
