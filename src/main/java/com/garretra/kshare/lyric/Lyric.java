/*
 * Holds one parsed lyric: its sentences, its total timespan and a flag. The controller and
 * LyricData cast the sentences to ArrayList.
 */
package com.garretra.kshare.lyric;

import java.util.Collection;

public class Lyric {

	private Collection<Sentence> mSentences = null;
	/**
	 * Stays -1 until set.
	 */
	private int mTotalTimespan = -1;
	private boolean mIsLycx = false;

	public void setSentences(Collection<Sentence> sentences) {
		mSentences = sentences;
	}

	public Collection<Sentence> getSentences() {
		return mSentences;
	}

	public void setTotalTimespan(int totalTimespan) {
		mTotalTimespan = totalTimespan;
	}

	public int getTotalTimespan() {
		return mTotalTimespan;
	}

	public boolean getIsLycx() {
		return mIsLycx;
	}

	public void setIsLycx(boolean isLycx) {
		mIsLycx = isLycx;
	}
}
