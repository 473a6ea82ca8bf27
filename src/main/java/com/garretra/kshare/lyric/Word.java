/*
 * A plain mutable holder of timing, position and text. Its defaults are zero and empty, so an
 * unset Word has no length and empty text rather than null. The timestamp is a long and the span
 * is an int.
 */
package com.garretra.kshare.lyric;

/**
 * One timed piece of a sentence: its start relative to the sentence start (ms), its length (ms),
 * its text and its position in the sentence.
 */
public class Word {

	private long mTimestamp = 0;
	private int mTimespan = 0;
	private int mIndex = 0;
	private String mContent = "";

	public Word() {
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
}
