/*
 * JUnit tests of Parser, LyricManager and LyricController on small LRC texts written to a
 * temporary folder. The tests check that an LRC file becomes sentences sorted by time, each
 * spanning to the next and split into timed words, and that header-only or tagless text gives no
 * lyric. They also check that a text with a kuwo header decodes its word times, and that the
 * controller, fed playback times, reports the current sentence and its progress to its renders.
 * LyricManager and LyricController are singletons, so the controller test clears the renders
 * before and after it runs.
 */
package com.garretra.kshare.lyric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LyricTest {
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	/**
	 * The tags are out of time order and [00:05.00][00:20.5] puts chorus at two times, so the
	 * parser must sort the lines and repeat that one: 1000 go home, 5000 chorus, 10000 second,
	 * 20500 chorus.
	 */
	private static final String LRC = "[ti:Song]\n[ar:Singer]\n[00:05.00][00:20.5]chorus\n"
			+ "[00:01.00]go home\n[00:10.00]second\n";

	private File write(String name, String text) throws Exception {
		File f = new File(dir.getRoot(), name);
		FileOutputStream out = new FileOutputStream(f);
		out.write(text.getBytes("utf-8"));
		out.close();
		return f;
	}

	private static List<Sentence> sentences(Lyric lyric) {
		return new ArrayList<Sentence>(lyric.getSentences());
	}

	@Test
	public void lrcFileIsSortedTimedAndSplitIntoWords() throws Exception {
		Lyric lyric = new Parser().paraLyricFile(write("a.lrc", LRC));
		List<Sentence> s = sentences(lyric);
		assertEquals(4, s.size());
		long[] starts = { 1000, 5000, 10000, 20500 };
		// Each span runs to the next sentence's start, so 5000 - 1000 = 4000, and so on. The last
		// sentence has no next and gets 4000, so the total is 20500 + 4000 = 24500.
		int[] spans = { 4000, 5000, 10500, 4000 };
		String[] texts = { "go home", "chorus", "second", "chorus" };
		for (int i = 0; i < 4; i++) {
			assertEquals(starts[i], s.get(i).getTimestamp());
			assertEquals(spans[i], s.get(i).getTimespan());
			assertEquals(texts[i], s.get(i).getContent());
			assertEquals(i, s.get(i).getIndex());
		}
		assertEquals(24500, lyric.getTotalTimespan());
		assertFalse(lyric.getIsLycx());
		// The text is split after each space, into go with its space and then home. home starts
		// 1713 ms into the sentence, just where the span of go ends.
		List<Word> words = new ArrayList<Word>(s.get(0).getWords());
		assertEquals(2, words.size());
		assertEquals("go ", words.get(0).getContent());
		assertEquals("home", words.get(1).getContent());
		assertEquals(1713, words.get(1).getTimestamp());
		assertEquals(1713, words.get(0).getTimespan());
	}

	@Test
	public void headersOnlyOrEmptyTextGiveNoLyric() throws Exception {
		// A file with only header tags has no sentences and gives null; the manager reports false
		// for empty text and for a file with no tags.
		assertNull(new Parser().paraLyricFile(write("b.lrc", "[ti:Song]\n[ar:Singer]\n")));
		assertFalse(LyricManager.getInstance().setCurrentLyric(""));
		assertFalse(LyricManager.getInstance().setCurrentLyric(write("c.lrc", "no tags\n")));
	}

	@Test
	public void lrcxWordTimesAreDecodedWithTheKuwoKeys() {
		// octal 025 = 21: the start divides by 2 * 2, the span by 1 * 2
		assertTrue(LyricManager.getInstance().setCurrentLyric(
				"[kuwo:025]\n[00:01.000]<400,-400>la<1400,200>si\n"));
		// The words join into lasi. Their spans, 400 and 600, add up to the sentence's 1000, and
		// with the sentence starting at 1000 the lyric ends at 2000.
		Lyric lyric = LyricManager.getInstance().getCurrentLyric();
		Sentence s = sentences(lyric).get(0);
		assertEquals("lasi", s.getContent());
		List<Word> words = new ArrayList<Word>(s.getWords());
		assertEquals(0, words.get(0).getTimestamp());
		assertEquals(400, words.get(0).getTimespan());
		assertEquals(400, words.get(1).getTimestamp());
		assertEquals(600, words.get(1).getTimespan());
		assertEquals(1000, s.getTimespan());
		assertEquals(2000, lyric.getTotalTimespan());
	}

	@Test
	public void controllerFollowsPlaybackTimeWithItsOffset() throws Exception {
		final List<LyricData> seen = new ArrayList<LyricData>();
		LyricController controller = LyricController.getInstance();
		// The controller is shared across tests, so renders left by others are cleared first and
		// this one is cleared at the end.
		controller.clearRender();
		controller.addRender(new LyricRender() {
			public void rend(LyricData data) {
				seen.add(data);
			}
		});
		// Setting a lyric notifies the renders at once, at sentence 0.
		assertTrue(LyricManager.getInstance().setCurrentLyric(write("d.lrc", LRC)));
		assertEquals("a new lyric starts at its first sentence", 0,
				seen.get(seen.size() - 1).getCurrentSentenceIndex());

		// At 6290 the controller reports sentence 1 (5000 to 10000) at 0.2 of its 5000 ms span,
		// which is 1000 ms in. The time it places is therefore 6000, 290 ms behind the playback
		// time given.
		controller.updateByTime(6290);
		LyricData data = seen.get(seen.size() - 1);
		assertEquals(1, data.getCurrentSentenceIndex());
		assertEquals("chorus", data.getCurrentSentence().getContent());
		assertEquals(0.2f, data.getSentencePercent(), 0.001f);
		// After sentence 1 only sentences 2 and 3 remain, so asking for three gives two.
		assertEquals(2, data.getPostSentences(3).size());

		// 30000 lies past the lyric's 24500 ms end, and the render is then handed null.
		controller.updateByTime(30000);
		assertNull("past the end and its margin nothing is shown", seen.get(seen.size() - 1));
		controller.clearRender();
	}
}
