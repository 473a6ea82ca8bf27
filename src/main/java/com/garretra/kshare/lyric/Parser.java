/*
 * Turns lyric text into a Lyric of time-sorted Sentence objects, each split into Word entries with
 * their own timings. Input comes from a file read line by line (readLyricsFile) or a whole string
 * (parseLyric); both feed parseLyrics, which strips header tags, reads the key tag, turns each
 * line into sentences through processLyrics and insertLyrics, sorts them and derives durations.
 * Plain mode spreads each sentence's duration evenly over its characters, while the word-timed
 * mode reads per-word timings from "<a,b>" tags decoded with the two key fields. The mode and key
 * fields live on the instance and persist between calls, so one Parser should handle one lyric at
 * a time.
 */
package com.garretra.kshare.lyric;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

public class Parser {
    /**
     * Accepts only digits, '|', ':', '.' and '-' in any count, so "01:23.45" passes as a time tag
     * while "ti:Song" does not; an empty string also matches.
     */
    public static final Pattern pattern = Pattern.compile("([0-9|\\:|\\.|\\-])*");

    private static final int LAST_SENTENCE_TIMESPAN = 4000;// 最后一句默认有4秒

    /**
     * Set from the key tag in parseLyrics and used as divisors in insertWord; they stay at their
     * previous values when a lyric has no key tag.
     */
    private int mKey1;
    private int mKey2;
    /**
     * Selects word-timed parsing; readLyricsFile sets it from the file extension, but parseLyric
     * leaves it as the last call set it, which is true for a fresh instance.
     */
    private boolean mIsLycx = true;
    /**
     * Becomes true once the key tag is read; while it is false, each word-timed line processed
     * clears every sentence collected so far, so only sentences after the key tag survive.
     */
    private boolean isRealLrcx = false;

    public Lyric parseLyric(String content) {
        List<String> contents = new ArrayList<>();
        // Splitting at "]" followed by a newline drops that closing bracket, so a header like
        // "[ti:x]" becomes "[ti:x", while lines ending in text stay joined to the next line by
        // their newline.
        String[] strTitle = content.split("]\n|]\r\n");
        int i = 0, len = strTitle.length;
        while (i < len) {
            contents.add(strTitle[i]);
            i = i + 1;
        }
        Lyric lyric = parseLyrics(contents);

        // Prints the two key values on standard output after every parse.
        System.out.println(mKey1 + "  -  " + mKey2);

        return lyric;
    }

    /**
     * Returns null instead of throwing when the file cannot be read or parsed, after printing the
     * stack trace.
     */
    public Lyric paraLyricFile(File file) {
        Lyric lyric = null;
        try {
            lyric = readLyricsFile(file.getAbsolutePath());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return lyric;
    }

    public Lyric readLyricsFile(String path) throws Exception {
        // Only a path ending in "lrcx" selects word-timed mode; every other path is parsed as
        // plain timed lyrics.
        mIsLycx = path.endsWith("lrcx");
        String strLine = null, encoding = "utf-8";

        List<String> content = new ArrayList<>();

        FileInputStream fis = new FileInputStream(path);
        InputStreamReader isr = new InputStreamReader(fis, encoding);
        BufferedReader reader = new BufferedReader(isr, 1024);

        Lyric lyric = null;
        try {
            int i = -1;
            while ((strLine = reader.readLine()) != null) {
                if (mIsLycx) {
                    // readLine has already removed the line terminator, so this split normally
                    // yields the whole line unchanged.
                    String[] strTitle = strLine.split("]\n");
                    i = 0;
                    int len = strTitle.length;
                    while (i < len) {
                        content.add(strTitle[i]);
                        i = i + 1;
                    }
                    // Resetting after each line means parseLyrics always starts with the flag
                    // false when any line was read, so sentences before the key tag are discarded.
                    isRealLrcx = false;
                } else {
                    content.add(strLine);
                }
            }

            lyric = parseLyrics(content);
            if (lyric != null) {
                lyric.setIsLycx(mIsLycx);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Closing in the finally block releases the file even when parsing fails; the reader
            // is closed before the underlying streams.
            reader.close();
            isr.close();
            fis.close();
        }

        return lyric;

    }

    /**
     * Returns null for empty input or when no line yields a sentence, so callers must check for
     * null.
     */
    private Lyric parseLyrics(List<String> content) {
        if (content == null || content.size() <= 0)
            return null;
        Lyric lyric = new Lyric();
        Collection<Sentence> sentences = new ArrayList<>();

        try {
            int i = 0, len = content.size();
            while (i < len) {
                String contStr = content.get(i);

                // Lines not starting with '[' carry no timing and are skipped.
                if (contStr == null || contStr.length() == 0 || !contStr.startsWith("[")) {
                    i = i + 1;
                    continue;
                }

                boolean needContinue = true;
                int index;
                // Strips leading header tags one at a time, so "[ti:A][ar:B][00:01.00]hi" leaves
                // "[00:01.00]hi"; a line made only of header tags is dropped through needContinue.
                while (contStr.startsWith("[ver") || contStr.startsWith("[ti") || contStr.startsWith("[ar") || contStr.startsWith("[al") || contStr.startsWith("[by") || contStr.startsWith("[t_time") || contStr.startsWith("[offset")) {
                    index = contStr.indexOf("]");
                    if (index == -1 || index == contStr.length() - 1) {
                        needContinue = false;
                        break;
                    }

                    contStr = contStr.substring(index + 1);
                }

                if (needContinue) {
                    if (contStr.startsWith("[kuwo")) {
                        int startKey = content.get(i).indexOf(":");
                        String strKey = contStr.substring(startKey + 1);
                        if (strKey.endsWith("]")) {
                            strKey = strKey.substring(0, strKey.length() - 1);
                        }
                        // The key text is read in base 8, then its decimal tens part becomes mKey1
                        // and its last decimal digit mKey2; octal "152" is 106, giving keys 10 and
                        // 6.
                        int key = Integer.valueOf(strKey, 8);

                        mKey1 = key / 10;
                        mKey2 = key % 10;

                        isRealLrcx = true;
                        i = i + 1;
                        continue;
                    }

                    if (mIsLycx) {
                        if (mIsLycx && !isRealLrcx) {
                            sentences.clear();
                        }

                        String[] strLine = contStr.split("\n");
                        int k = 0;
                        int len1 = strLine.length;
                        while (k < len1) {
                            Collection<Sentence> innerSentences = processLyrics(strLine[k]);
                            if (innerSentences != null) {
                                sentences.addAll(innerSentences);
                            }
                            k = k + 1;
                        }
                    } else {
                        Collection<Sentence> innerSentences = processLyrics(contStr);
                        if (innerSentences != null) {
                            sentences.addAll(innerSentences);
                        }
                    }
                }
                i = i + 1;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        if (sentences.size() == 0) {
            return null;
        }

        // Insertion sort: each sentence goes before the first kept sentence whose timestamp is not
        // smaller, so inserting 2000 into [1000, 3000] stops at index 1. Equal timestamps put the
        // later sentence first, and the cost grows with the square of the count.
        List<Sentence> orderSentences = new ArrayList<>();
        for (Sentence sentence : sentences) {
            if (orderSentences.size() == 0) {
                orderSentences.add(sentence);
                continue;
            }

            int insertPos = 0, idx = 0;
            while (orderSentences.get(idx).getTimestamp() < sentence.getTimestamp()) {
                idx++;
                if (idx == orderSentences.size()) {
                    break;
                }
            }
            insertPos = idx;

            orderSentences.add(insertPos, sentence);
        }

        // Each sentence except the last lasts until the next one starts; in plain mode the
        // timespan must be set before insertWordLyric, which divides it among the characters.
        int i = 0, len = orderSentences.size() - 1;
        while (i < len) {
            Sentence sentence = orderSentences.get(i);
            sentence.setTimespan((int) (orderSentences.get(i + 1).getTimestamp() - sentence
                    .getTimestamp()));
            sentence.setIndex(i);

            if (!mIsLycx)
                insertWordLyric(sentence.getContent(), sentence);
            i++;
        }

        // The last sentence has no successor, so plain mode gives it a fixed 4000 ms and
        // word-timed mode sums its word timespans.
        Sentence lastSentence = orderSentences.get(orderSentences.size() - 1);
        lastSentence.setIndex(orderSentences.size() - 1);
        if (!mIsLycx) {
            lastSentence.setTimespan(LAST_SENTENCE_TIMESPAN);
            insertWordLyric(lastSentence.getContent(), lastSentence);
        } else {
            int timespan = getLyrixSentenceTime(lastSentence);
            lastSentence.setTimespan(timespan);
        }

        // A last sentence at 60000 ms in plain mode gives a total of 64000 ms.
        lyric.setTotalTimespan((int) (lastSentence.getTimestamp() + lastSentence.getTimespan()));
        lyric.setSentences(orderSentences);

        // Overwrites each word's timespan with the gap to the next word's timestamp; the last word
        // of a sentence keeps the timespan it was given at creation. This runs after the last
        // sentence's duration was summed, so that sum uses the original word timespans.
        i = 0;
        len = orderSentences.size();
        while (i < len) {
            List<Word> words = (List<Word>) orderSentences.get(i).getWords();
            int j = 0, len1 = words.size();
            while (j < len1) {
                if (j + 1 != words.size()) {
                    words.get(j).setTimespan((int) (words.get(j + 1).getTimestamp() - words.get(j).getTimestamp()));
                }
                j = j + 1;
            }
            i = i + 1;
        }

        return lyric;
    }

    /**
     * Sums the timespans stored on the words, giving 0 when the sentence has no words.
     */
    private int getLyrixSentenceTime(Sentence sentence) {
        int timespan = 0;

        Iterator<Word> words = sentence.getWords().iterator();
        while (words.hasNext()) {
            Word word = words.next();
            timespan += word.getTimespan();
        }

        return timespan;
    }

    /**
     * Calls insertLyrics once for every '[' in the line, so a line with several time tags yields
     * one sentence per valid tag; tags whose inner text fails the time pattern, or that carry no
     * text, add nothing.
     */
    private Collection<Sentence> processLyrics(String line) {
        int startStamp = line.indexOf("["), lastStamp = line.lastIndexOf("[");
        if (startStamp == -1) {
            return null;
        }

        Collection<Sentence> sentences = new ArrayList<>();

        // With one '[' the first ']' closes the tag; otherwise each search for ']' starts from the
        // current '['.
        if (startStamp == lastStamp) {
            try {
                Sentence sentence = insertLyrics(line, startStamp + 1, line.indexOf("]"));
                if (sentence != null && !isEmpty(sentence.getContent())) {
                    sentences.add(sentence);
                }
            } catch (Exception e) {
                System.out.println("lyrics invalid, parse failed");
                e.printStackTrace();
            }

        } else {
            try {
                Sentence sentence;
while (startStamp != -1 && startStamp <= lastStamp) {
    sentence = insertLyrics(line, startStamp + 1, line.indexOf("]", startStamp));
    if (sentence != null && !isEmpty(sentence.getContent())) {
        sentences.add(sentence);
    }
    startStamp = line.indexOf("[", startStamp + 1);
}
            } catch (Exception e) {
                System.out.println("lyrics invalid, parse failed");
                e.printStackTrace();
            }
        }

        return sentences;
    }

    /**
     * timeStartIdx is just after '[' and timeEndIdx is the index of ']'; a null result means the
     * tag is not a time or no text follows it.
     */
    private Sentence insertLyrics(String line, int timeStartIdx, int timeEndIdx) {
        Sentence sentence = null;

        if (timeStartIdx >= 0 && timeEndIdx >= 0 && timeEndIdx >= timeStartIdx && timeEndIdx < line.length()) {
            String time = line.substring(timeStartIdx, timeEndIdx);

            if(pattern.matcher(time).matches()) {
                Sentence lyricSentence = new Sentence();
                long timestamp = this.parseTime(time);
                lyricSentence.setTimestamp(timestamp);

                String value = null;
                int currentTimeEndIndex = timeEndIdx;
                int nextTimeStartIndex;
// Skips over tags that follow directly or with blank text between, so "[00:01.00][00:05.00]hello"
// gives "hello" to both tags, and text after the last tag is taken whole.
do {
    nextTimeStartIndex = line.indexOf("[", currentTimeEndIndex);
    if (nextTimeStartIndex == -1) {
        value = line.substring(currentTimeEndIndex + 1);
    } else if (nextTimeStartIndex == currentTimeEndIndex + 1) {
        currentTimeEndIndex = line.indexOf("]", nextTimeStartIndex);
    } else {
        String maybeContent = line.substring(currentTimeEndIndex + 1, nextTimeStartIndex);
        if (maybeContent.trim().length() != 0) {
            value = maybeContent;
            break;
        }
        currentTimeEndIndex = line.indexOf("]", nextTimeStartIndex);
    }
} while (nextTimeStartIndex != -1 && currentTimeEndIndex != -1);

                if(value != null)
                {
                    if (mIsLycx)
                        insertWord(value, lyricSentence);
                    else
                        lyricSentence.setContent(value);

                    sentence = lyricSentence;
                }
            }
        }

        return sentence;
    }

    /**
     * Does nothing when the value has no '<'; otherwise each "<a,b>" tag starts a word whose text
     * runs up to the next '<' or the line's end.
     */
    private void insertWord(String value, Sentence sentence) {
        int startWord = value.indexOf("<"), lastWord = value.lastIndexOf("<");

        if (startWord != -1) {
List<Word> words = new ArrayList<Word>();
sentence.setWords(words);

StringBuffer strWord;
String sentenceContent = value;

try {
    int hasContentCount = 0;
    while (startWord != -1 && startWord <= lastWord) {
        int end = value.indexOf(">", startWord);
        int comma = value.indexOf(",", startWord);
        // Removes every occurrence of this tag from the sentence text, so the content ends up with
        // all timing tags stripped.
        sentenceContent = sentenceContent.replace(value.substring(startWord, end + 1), "");

        int timestampRelativeSecond;
        int timespanSecond;
        try {
            timestampRelativeSecond = Integer.valueOf(value.substring(startWord + 1, comma));
            timespanSecond = Integer.valueOf(value.substring(comma + 1, end));
        } catch (Exception e) {
            e.printStackTrace();
            // A tag with non-numeric parts ends the loop, keeping the words built so far and still
            // setting the stripped content.
            break;
        }

        hasContentCount += 1;

        // word timings are encoded with the keys read from the [kuwo] tag
        int timestamp = (timestampRelativeSecond + timespanSecond) / (mKey1 * 2);
        // With a=500, b=100, mKey1=2 and mKey2=1 the word starts at 600/4 = 150 and lasts 400/2 =
        // 200; integer division truncates, and zero keys make these divisions throw, which the
        // outer catch prints.
        int timespan = (timestampRelativeSecond - timespanSecond) / (mKey2 * 2);

        Word word = new Word();
        word.setTimestamp(timestamp);
        word.setTimespan(timespan);

        startWord = value.indexOf("<", end);
        strWord = new StringBuffer();
        if (startWord != -1) {
            strWord.append(value.substring(end + 1, startWord));
        } else {
            strWord.append(value.substring(end + 1));
        }

        word.setContent(strWord.toString());
        word.setIndex(words.size());
        words.add(word);
    }

    sentence.setContent(sentenceContent);

} catch (Exception e) {
    e.printStackTrace();
}

        }
    }

    /**
     * Splits plain text into words timed by character position: each character gets an equal share
     * of the sentence timespan, truncated, so a 1000 ms span over 3 characters gives 333 ms each.
     */
    private void insertWordLyric(String value, Sentence sentence) {
        if (!isEmpty(value)) {
            List<Word> words = new ArrayList<Word>();
            sentence.setWords(words);

            int wordTimespan = sentence.getTimespan() / value.length();
            try {
                char[] content = value.toCharArray();
                int i = 0, len = content.length;
                while (i < len) {
                    int lenEng = 1;
                    // A run of letters (including '-') becomes one word, taking one following
                    // space with it; for "Hi you" over 1200 ms, "Hi " starts at 0 lasting 600 and
                    // "you" starts at 600 lasting 600, while every other character is its own
                    // word.
                    if (isLetter(content[i])) {
                        int j = i + 1;
                        while (j < content.length) {
                            if (!isLetter(content[j])) {
                                if (Character.isSpace(content[j])) {
                                    lenEng++;
                                }
                                break;
                            }
                            lenEng++;
                            j += 1;
                        }
                    }

                    if (i + lenEng > value.length()) {
                        lenEng = 1;
                    }

                    Word word = new Word();
                    word.setTimestamp(wordTimespan * i);
                    word.setTimespan(wordTimespan * lenEng);
                    word.setContent(value.substring(i, i + lenEng));
                    word.setIndex(words.size());
                    words.add(word);
                    // Moves i past every character the word consumed before the next loop step.
                    i = i + lenEng - 1;
                    i = i + 1;
                }

                if (words.size() > 0) {
                    Word word = words.get(words.size() - 1);
                }

                sentence.setContent(value);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads "mm:ss.fff" into milliseconds: "01:23.45" gives 1 min, 23 s and 450 ms, so 83450.
     * Fractions of 1, 2 or 3 digits scale to milliseconds, longer ones count as 0, and text
     * without ':' gives 0.
     */
    private long parseTime(String time) {
        int min = 0, sec = 0, milsec = 0;
        try {
            int colonIndex = time.indexOf(":");
            if (colonIndex != -1) {
                min = Integer.parseInt(time.substring(0, colonIndex));
                int dotIndex = time.indexOf(".");

                if (dotIndex != -1) {
                    String dotString = time.substring(dotIndex + 1);
                    switch (dotString.length()) {
                        case 0:
                            milsec = 0;
                            break;
                        case 2:
                            milsec = Integer.parseInt(dotString.substring(0, 2)) * 10;
                            break;
                        case 1:
                            milsec = Integer.parseInt(dotString.substring(0, 1)) * 100;
                            break;
                        case 3:
                            milsec = Integer.parseInt(dotString.substring(0, 3));
                            break;
                        default:
                            break;
                    }

                    sec = Integer.parseInt(time.substring(colonIndex + 1, dotIndex));
                } else {
                    sec = Integer.parseInt(time.substring(colonIndex + 1));
                }

            }
        } catch (NumberFormatException ex) {
            ex.printStackTrace();

        }

        long timestamp = (min * 60 + sec) * 1000 + milsec;

        return timestamp;
    }

    public static boolean isEmpty(CharSequence str) {
        return str == null || str.length() == 0;
    }

    public static boolean isLetter(char ch) {
        // Tests a single ASCII letter or '-'; letters outside A–Z, such as CJK characters, return
        // false.
        return Pattern.matches("[a-zA-Z\\-]", ch + "");
    }


}
