/*
 * Extends Word with an ordered list of words, so a line is timed like a word and also carries its
 * words. The list starts empty, and setWords replaces it with the given collection itself.
 */
package com.garretra.kshare.lyric;

import java.util.ArrayList;
import java.util.Collection;

/**
 * One timed line of a lyric: as a Word, its start (ms from the song start), its length (ms), its
 * position among the sentences and its text; then the timed words it is made of.
 */
public class Sentence extends Word {

	private Collection<Word> mWords = new ArrayList<Word>();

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
