package com.garretra.kshare.lyric;

import java.util.ArrayList;
import java.util.Collection;

/**
 * One timed line of a lyric: its start (ms from the song start), its length (ms), its position
 * among the sentences, its text and the timed words it is made of.
 */
public class Sentence {

	private long mTimestamp = 0;
	private int mTimespan = 0;
	private int mIndex = 0;
	private String mContent = "";
	private Collection<Word> mWords = new ArrayList<Word>();

	public Sentence() {
	}

	public long getTimestamp() {
		return mTimestamp;
	}

	public void setTimestamp(long timestamp) {
		mTimestamp = timestamp;
	}

	public int getTimespan() {
		return mTimespan;
	}

	public void setTimespan(int timespan) {
		mTimespan = timespan;
	}

	public int getIndex() {
		return mIndex;
	}

	public void setIndex(int index) {
		mIndex = index;
	}

	public String getContent() {
		return mContent;
	}

	public void setContent(String content) {
		mContent = content;
	}

	/**
	 * The words in order; callers cast this to a List, so it is always one.
	 */
	public Collection<Word> getWords() {
		return mWords;
	}

	public void setWords(Collection<Word> words) {
		mWords = words;
	}
}
