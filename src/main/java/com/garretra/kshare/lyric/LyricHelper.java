/*
 * Splits lyric sentences into display lines that fit a view width measured with a Paint, and maps
 * the playback position onto those lines. Each sentence is cut recursively at the last word that
 * fits, avoiding breaks inside Latin words, and the final two lines of a split sentence are then
 * rebalanced by word count. Every line keeps its source sentence index and also gets a realIndex,
 * its position among all lines, which the lookup methods use together with LyricData's sentence
 * and word indices.
 */
package com.garretra.kshare.lyric;

import android.graphics.Paint;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

public class LyricHelper {

	private static String TAG = "LyricHelper";

	/**
	 * 将歌词换行分句,生成不同句子
	 */
	public List<LyricSentence> getRealSentence(LyricData lyricData, int viewWidth, Paint paint){
		List<LyricSentence> result = new ArrayList<LyricSentence>();
		Collection<Sentence> senCollection = lyricData.getAllSentences();
		Iterator<Sentence> iterator = senCollection.iterator();
		while(iterator.hasNext()){
			Sentence sentence = iterator.next();
			List<LyricSentence> curLyricSentences = new ArrayList<LyricSentence>();
			installRealSentences(sentence, curLyricSentences, viewWidth, paint);
			int number = curLyricSentences.size();
			// Last two lines of 7 and 1 words are re-split 4 and 4; with an odd total the extra
			// word goes to the last line.
			if(number > 1){
				LyricSentence lastTowSentence = curLyricSentences.remove(curLyricSentences.size()-2);
				LyricSentence lastSentence = curLyricSentences.remove(curLyricSentences.size()-1);
				List<Word> wordlist = new ArrayList<Word>();
				wordlist.addAll(lastTowSentence.getWords());
				wordlist.addAll(lastSentence.getWords());
				LyricSentence newLastTowSentence = getLyricSentence(wordlist, 0, wordlist.size()/2);
				newLastTowSentence.setIndex(lastTowSentence.getIndex());
				LyricSentence newLastSentence = getLyricSentence(wordlist, wordlist.size()/2, wordlist.size());
				newLastSentence.setIndex(lastSentence.getIndex());
				curLyricSentences.add(newLastTowSentence);
				curLyricSentences.add(newLastSentence);
			}
			result.addAll(curLyricSentences);
		}

		for(int i = 0;i < result.size(); i++){
			LyricSentence lyricSentence = result.get(i);
			lyricSentence.setRealindex(i);
		}

		return result;
	}
	
	/**
	 * 这个递归的方式将一个句子细分为独立的句子
	 */
	private void installRealSentences(Sentence sentence,List<LyricSentence> sentences, int viewWidth, Paint paint){
		// A break at word 0, or no break, keeps the sentence whole; otherwise the words up to
		// index form this line and the rest recurse.
		int index = getNextSentenceWordIndex(sentence, viewWidth, paint);
		if(index > 0){
			List<Word> words = (List<Word>) sentence.getWords();
			LyricSentence thisSentence = getLyricSentence(words, 0,index+1);
			thisSentence.setIndex(sentence.getIndex());
			if(thisSentence != null && !TextUtils.isEmpty(thisSentence.getContent())&&thisSentence.getWords().size()>0 )
				sentences.add(thisSentence);

			Sentence otherSentence = getLyricSentence(words, index+1,words.size());
			if(otherSentence != null && !TextUtils.isEmpty(otherSentence.getContent())&&otherSentence.getWords().size()>0){
				otherSentence.setIndex(sentence.getIndex());
				installRealSentences(otherSentence, sentences, viewWidth, paint);
			}
		}else{
			sentences.add(new LyricSentence(sentence));
		}
	}

	/**
	 * 获取当前显示的分句
	 * @param sentences 分句后的所有分句
	 */
	public LyricSentence getShowLyricSentence(LyricData lyricData,List<LyricSentence> sentences){
		// When the index is -1, the list lookup throws IndexOutOfBoundsException.
		int realindex = getShowLyricSentenceIndex(lyricData,sentences);
		return sentences.get(realindex);
	}


	/**
	 * 获取分句后当前的分句索引值
	 */
	public int getShowLyricSentenceIndex(LyricData lyricData,List<LyricSentence> sentences){
		// Walks the lines of the current sentence, adding up word counts until reaching the line
		// that holds the word index: lines of 4 and 3 words with word index 5 give the second
		// line. Returns -1 if no line matches.
		int sentenceIndex = lyricData.getCurrentSentenceIndex();
		int wordIndex = lyricData.getCurrentWordIndex();
		int number =0;
		for(int i=0;i< sentences.size();i++){
			LyricSentence lyricSentence = sentences.get(i);
			if(lyricSentence.getIndex() == sentenceIndex){
				if((lyricSentence.getWords().size()+number-1) >= wordIndex){
					return i;
				}else{
					number +=lyricSentence.getWords().size();
				}
			}
		}
		return -1;
	}

	/**
	 * 获取当前Sentence的所有分句
	 */
	public List<LyricSentence> getCurrentShowSentenceList(LyricData lyricData,List<LyricSentence> sentences){
		List<LyricSentence> lyricSentences = new ArrayList<LyricSentence>();
		for(int i=0;i< sentences.size();i++){
			LyricSentence lyricSentence = sentences.get(i);
			if(lyricSentence.getIndex() == lyricData.getCurrentSentenceIndex()){
				lyricSentences.add(lyricSentence);
			}
		}
		return lyricSentences;
	}

	/**
	 * Returns null for an empty range; subList gives a view backed by words, not a copy.
	 */
	private LyricSentence getLyricSentence(List<Word> words,int indexStart,int index){
		if(indexStart == index){
			return null;
		}
		final List<Word> subWords = words.subList(indexStart, index);
		LyricHelper.LyricSentence sentence = new LyricSentence();
		sentence.setWords(subWords);
		StringBuffer sb = new StringBuffer();
		for(int i=0;i< subWords.size();i++){
			Word word = subWords.get(i);
			sb.append(word.getContent());
		}
		sentence.setContent(sb.toString());
		return  sentence;
	}

	/**
	 * @return 返回值为句子的具体单词的索引
	 */
	private int getNextSentenceWordIndex(Sentence sentence, int viewWidth, Paint paint){
		// Converts the character break into a word index: with words of lengths 2, 2, 2 and break
		// index 3, the running length first exceeds 4 at word 2, so 1 is returned. If the running
		// length never passes that value, -1 means no split.
		int index = getLineBreakWordIndex(sentence.getContent(),viewWidth, paint);
		if(index > 0){//有多行的情况
			int wordLength = 0;
			for(int i=0; i< sentence.getWords().size();i++){
				Word word = ((List<Word>) sentence.getWords()).get(i);
				wordLength += word.getContent().length();
				if(wordLength > (index+1)){
					return i-1;
				}
			}
		}
		return -1;
	}


	/**
	 * 获取换行的句子单词值
	 */
	private int getLineBreakWordIndex(String sentence,int viewWidth, Paint paint){
		// breakText counts the characters that fit within viewWidth.
		int index = paint.breakText(sentence, true, viewWidth, null);
		// An index of 0 means nothing fits, so no break is reported.
		if (index <= 0)
			return -1;
		float sentCurrWidth = paint.measureText(sentence.substring(0, index - 1));
		// When the whole string fits, breakText returns its full length and this yields length-1,
		// which the caller's word scan never exceeds, so no split happens.
		if (sentCurrWidth < viewWidth)
			index = index - 1;
		else if(index > 0 && index <= sentence.length()){
			// Steps back over ASCII letters and hyphens so a Latin word is not cut mid-word,
			// stopping at index 0 if the whole prefix is letters.
			index = index - 1;
			char ch = sentence.charAt(index);
			while(isLetter(ch) && index > 0){
				index--;
				ch = sentence.charAt(index);
			}
		}
		else {
			index = -1;
		}

		return index;
	}

	/**
	 * 获得当前的sentence占有的行数
	 */
	public int getSentennceLineNum(List<LyricSentence> sentences,int index){
		int num =0;
		for(int i=0;i<sentences.size();i++){
			LyricSentence sentence = sentences.get(i);
			if(sentence.getIndex() == index){
				num++;
			}
		}
		return num;
	}

	/**
	 * Matches a single ASCII letter or hyphen.
	 */
	public static boolean isLetter(char c)   
	{   
		if(Pattern.matches("[a-zA-Z\\-]", c+"")){
			return true;
		}else{
			return false;
		}
	}


	/**
	 * A display line: the inherited index names its source sentence, and realIndex is its position
	 * among all lines.
	 */
	public static class LyricSentence extends Sentence {

		private int realIndex = 0;

		public LyricSentence(){
			super();
		}

		public LyricSentence(Sentence sentence){
			setIndex(sentence.getIndex());
			setWords(sentence.getWords());
			setContent(sentence.getContent());
		}

		public int getRealIndex() {
			return realIndex;
		}


		public void setRealindex(int realindex) {
			this.realIndex = realindex;
		}
	}
}
