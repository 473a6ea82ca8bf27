/*
 * Renders karaoke lyrics as two alternating lines: the current wrapped line is highlighted and the
 * next line sits in the other slot. A caller pushes playback state through rend. rend copies the
 * LyricData fields into mirror fields (getCurrentData), re-wraps sentences to the view width when
 * the sentence list changes, and turns the sung pixel width of the current sentence into the index
 * of the wrapped line being sung (getRealCurrentData). onDraw then paints from those mirrors, or
 * paints centered error text instead when error is set. Font sizes and margins live in static
 * MyLyricPreference fields shared by every instance.
 */
package com.garretra.kshare.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;

import cn.symetix.gonghui.R;

import com.garretra.kshare.lyric.LyricData;
import com.garretra.kshare.lyric.LyricHelper;
import com.garretra.kshare.lyric.LyricHelper.LyricSentence;
import com.garretra.kshare.lyric.LyricRender;
import com.garretra.kshare.lyric.Sentence;
import com.garretra.kshare.lyric.Word;
import com.garretra.kshare.utils.Config;
import com.garretra.kshare.utils.UIUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class TwoLineLyricView extends View implements LyricRender {

	static final int BACK_COLOR = 0xffffffff;// 背景颜色
	static final int CUR_COLOR = 0xffff7ff4;// 高亮颜色
	static final int START_GRAR = 0xff888888;
	static final int BLACK_COLOR = 0xff000000;
	static final int ERROR_COLOR = 0xffff0000;

	/**
	 * Set by onSizeChanged; until then it stays 0, which makes rend return early.
	 */
	private int mViewWidth = 0;
	private int mViewHeight = 0;

	private int mHalfLine = 0;

	private boolean mIsInitRend = false;
	private boolean mIsDrawing = false;

	private LyricData mLyricData;

	// ////////////////////////////////////////////////////////////////////////
	// 原始数据
	private long mCurrentTime = 0;
	private ArrayList<Sentence> mAllSentences = null;
	private int mTotalSentencesNum = 0;

	private int mCurrentSentenceIndex = 0;
	private Sentence mCurrentSentence = null;
	private float mSentencePercent = 0;
	private String mCurrentSentenceContent = "";

	private int mCurrentWordIndex = 0;
	private float mCurrentWordPercent = 0;
	private Word mCurrentWord = null;

	// ////////////////////////////////////////////////////////////////////////
	// 根据屏幕宽度所得到的真实数据
	private List<LyricSentence> mAllRealSentences = null;
	private int mRealCurrentSentenceIndex = 0;
	private int mRealTotalSentencesNum = 0;

	// ////////////////////////////////////////////////////////////////////////
	private boolean mIsDraging = false;
	// ////////////////////////////////////////////////////////////////////////
	// scroll位置
	private float mScrollX = 0.0f;
	private float mRealScrollX = 0.0f;
	// ////////////////////////////////////////////////////////////////////////
	private boolean pause = false;

	/**
	 * Last sentence list seen by isNewLyric; lines are re-wrapped only when a list not equal to
	 * this one arrives.
	 */
	private List<Sentence> mLastAllSentences = null;
	/**
	 * Starts at -1 so the first draw always computes mPreIndex and mMaxIndex.
	 */
	private int mLastRealSentenceIndex = -1;
	// ////////////////////////////////////////////////////////////////////////

	int mPreIndex = 0;
	int mMaxIndex = 0;

	/**
	 * Height and width of the record_img_stop bitmap; width sets the spacing of the countdown
	 * icons in drawCircle.
	 */
	float wordMarginTop;
	float width;

	/**
	 * Static layout settings shared across all instances; initPreferences rescales font_size,
	 * current_font_size, line_space and line_height on every construction.
	 */
	public static class MyLyricPreference {
		final static float scale_factor = 1;

		public static int align_type = Config.manual_lyric_align_type;

		public static int font_size = Config.record_manual_lyrics_font_size; // 歌词字体大小
		static int current_font_size = Config.record_manual_lyrics_font_size; // 当前歌词字体大小
		public static boolean literal_mode = Config.manual_lyrics_literal_mode;

		public static int back_font_color = BACK_COLOR; // 背景歌词颜色
		public static int back_outer_glow_color = 0x0fff00ff; // 描边颜色

		public static int current_font_color = CUR_COLOR; // 当前歌词颜色
		public static int current_outer_glow_color = 0x0fff0fff; // 描边颜色

		public static int fade_font_color = 0xffffffff;
		public static int fade_outer_glow_color = 0xffffffff;

		static int line_space = Config.record_manual_lyrics_font_size; // 行间距
		/**
		 * This initial value uses the unscaled font size; initPreferences recomputes it after
		 * density scaling.
		 */
		static int line_height = font_size + line_space; // 每行歌词行高
		static int left_margin = 40;
		static int right_margin = 40;

		static boolean smooth_move = true;
	};

	private static final int TEXT_SPACE = 2;
	private Paint myPaint;
	private Paint myColourPaint;
	private Paint myStartPaint;
	private Paint myBlackPaint;

	final int MARGIN = 10;

	/**
	 * Sets up bold monospace anti-aliased text with a small black shadow offset 0.6px down and
	 * right.
	 */
	private void initPaint(Paint winePaint, int color, int textSize) {
		winePaint.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.BOLD));
		winePaint.setFakeBoldText(true);
		winePaint.setAntiAlias(true);

		winePaint.setShadowLayer(1.2f, 0.6f, 0.6f, 0xff000000);
		winePaint.setColor(color);
		winePaint.setTextSize(textSize);
	}

	public TwoLineLyricView(Context context, AttributeSet attrs) {
		super(context, attrs);
		wordMarginTop = ((BitmapDrawable) getResources().getDrawable(R.drawable.record_img_stop)).getBitmap().getHeight();
		width = ((BitmapDrawable) getResources().getDrawable(R.drawable.record_img_stop)).getBitmap().getWidth();
		// Must run before the paints are built, because they read the density-scaled
		// MyLyricPreference.font_size.
		initPreferences();

		myPaint = new Paint();
		myColourPaint = new Paint();
		myStartPaint = new Paint();
		myBlackPaint = new Paint();
		initPaint(myPaint, BACK_COLOR, MyLyricPreference.font_size);
		initPaint(myColourPaint, CUR_COLOR, MyLyricPreference.font_size);
		initPaint(myStartPaint, START_GRAR, MyLyricPreference.font_size);
		initPaint(myBlackPaint, BLACK_COLOR, MyLyricPreference.font_size);
	}

	public void setLyricData(LyricData LyricData) {
		this.mLyricData = LyricData;
	}

	public String error;
	/**
	 * Sentinel for setEmptyLyric: onDraw treats it as an error, so no lyrics are drawn, but it
	 * paints empty text instead of the sentinel.
	 */
	public static final String EMPTY_ERROR = "___xxx___";

	public void setEmptyLyric() {
		error = EMPTY_ERROR;
		this.postInvalidate();
	}

	/**
	 * Unlike setEmptyLyric this does not invalidate, so the text appears on the next redraw.
	 */
	public void setError(String error) {
		this.error = error;
	}

	final float myY = 25;

	@Override
	protected void onDraw(Canvas canvas) {
		// A null or empty error means normal lyric rendering; any other value replaces the lyrics
		// entirely.
		if ("".equals(error) || error == null) {

			// mIsInitRend becomes true only after rend accepts data, so no lyrics are drawn before
			// the first update.
			if (mIsInitRend && mLyricData != null) {
				changeDrawLyrics(canvas);
			} else if (mLyricData == null) {
				String str = "";

				float measureText = myStartPaint.measureText(str);

				// Centers horizontally by halving the leftover width with a shift, and uses the
				// vertical midpoint as the text baseline.
				canvas.drawText(str, (int) (mViewWidth - measureText) >> 1, mViewHeight >> 1, myStartPaint);
			}

		} else {
			String errstr = error;
			if (error.equalsIgnoreCase(EMPTY_ERROR)) {
				errstr = "";
			}
			float measureText = myColourPaint.measureText(errstr);

			canvas.drawText(errstr, (int) (mViewWidth - measureText) >> 1, mViewHeight >> 1, myColourPaint);

		}

	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		mViewWidth = w;
		mViewHeight = h;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Any exception from the default measure is swallowed, so a measuring failure does not
		// propagate to the parent layout.
		try {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		} catch (Exception e) {
		}
	}

	/**
	 * Returns the new paused state; while paused, rend drops incoming data, so the display
	 * freezes.
	 */
	public boolean pause() {
		pause = true;
		return true;
	}

	public boolean play() {
		pause = false;
		return false;
	}

	@Override
	public void rend(LyricData LyricData) {
		// The margins total 80, so any width below 80 skips the update, including the initial 0
		// before onSizeChanged.
		int tempWidth = mViewWidth - (MyLyricPreference.left_margin + MyLyricPreference.right_margin);
		if (tempWidth < 0) { // 小于0代表还未加载成功
			return;
		}
		if (LyricData == null) {
			this.mLyricData = null;
			postInvalidate();
		} else {
			// Updates that arrive during a drag, a draw or a pause are dropped, not queued.
			if (!mIsDraging && !mIsDrawing && !pause) {
				this.mLyricData = LyricData;
				this.error = "";
				// Timestamp of the first sentence, which is the target of the drawCircle
				// countdown; this needs at least one sentence or iterator().next() throws.
				onstartDrawWord = mLyricData.getAllSentences().iterator().next().getTimestamp();

				initLyricData();
				mIsInitRend = true;
				invalidate();
			}
		}
	}

	/**
	 * Order matters: getRealCurrentData reads mAllSentences, mCurrentSentence and
	 * mCurrentWordIndex, which getCurrentData fills.
	 */
	private void initLyricData() {
		getCurrentData();
		getRealCurrentData();
	}

	private void getCurrentData() {
		if (mLyricData.getAllSentences() != null) {
			mAllSentences = (ArrayList<Sentence>) mLyricData.getAllSentences();
			mCurrentTime = mLyricData.getCurrentTime();
			mTotalSentencesNum = mLyricData.getSentenceCount();

			mCurrentSentenceIndex = mLyricData.getCurrentSentenceIndex();
			mSentencePercent = mLyricData.getSentencePercent();
			mCurrentSentence = mLyricData.getCurrentSentence();

			mCurrentWord = mLyricData.getCurrentWord();
			mCurrentWordPercent = mLyricData.getWordPercent();

			// Without a current sentence, the previous sentence's content is kept.
			if (mCurrentSentence != null) {
				mCurrentSentenceContent = mCurrentSentence.getContent();
			}
			mCurrentWordIndex = mLyricData.getCurrentWordIndex();
		}
	}

	/**
	 * Uses List.equals, so an element-by-element equal list counts as the same lyric even if it is
	 * a different object.
	 */
	private boolean isNewLyric(List<Sentence> allScentence) {
		if (mLastAllSentences != null && allScentence.equals(mLastAllSentences)) {
			return false;
		} else {
			mLastAllSentences = allScentence;
			return true;
		}
	}

	private void getRealCurrentData() {
		// Wraps only when the sentence list changes; a null or empty wrapping result keeps the
		// previous lines.
		if (isNewLyric(mAllSentences)) {
			List<LyricSentence> realSentenceIndex = getRealSentenceList(mAllSentences);

			if (realSentenceIndex != null && realSentenceIndex.size() != 0) {
				mAllRealSentences = realSentenceIndex;
				mRealTotalSentencesNum = mAllRealSentences.size();
			}
		}
		// Computed before the index, because getRealCurrentSentenceIndex compares line widths
		// against mScrollX.
		mScrollX = getLyricScrollX();
		if (mAllRealSentences != null && mAllRealSentences.size() != 0) {
			mRealCurrentSentenceIndex = getRealCurrentSentenceIndex();
			// In literal mode, the offset of the sung position within the current wrapped line is
			// refreshed, except while dragging.
			if (MyLyricPreference.literal_mode && !mIsDraging) {
				mRealScrollX = getRealScrollX();
			}
		}
	}

	long onstartDrawWord = 0;

	/**
	 * Draws one stop icon per remaining second when the first sentence starts within 5000 time
	 * units. For example, 2500 left gives 2500/1000+1 = 3 icons at x = 0, 1.5w and 3w. Nothing is
	 * drawn once the start has passed.
	 */
	private void drawCircle(Canvas canvas, long onstartDrawWord2, long time) {

		long mCountdown = (onstartDrawWord2 - time);

		if (mCountdown <= 5 * 1000 && (onstartDrawWord2 - time) >= 0) {
			int num = (int) ((onstartDrawWord2 - time) / 1000) + 1;
			for (int m = 0; m < num; m++) {

				Bitmap bitmap = ((BitmapDrawable) (getResources().getDrawable(R.drawable.record_img_stop))).getBitmap();
				canvas.drawBitmap(bitmap, (int) (width * m * 1.5), 0, null);
			}
		}

	}

	boolean isEnd = false;
	boolean isTop = true;

	private void changeDrawLyrics(Canvas canvas) {

		mIsDrawing = true;

		// Bails out when no wrapping exists or the index is outside the wrapped list; mIsDrawing
		// must be reset on this path too, or rend would reject every later update.
		if (mAllRealSentences == null || mRealCurrentSentenceIndex < 0 || mRealCurrentSentenceIndex > mRealTotalSentencesNum - 1) {
			mIsDrawing = false;
			return;
		}
		// The index window is recomputed only when the current wrapped line changes.
		if (mRealCurrentSentenceIndex != mLastRealSentenceIndex) {
			mPreIndex = mRealCurrentSentenceIndex - mHalfLine - 2;
			mMaxIndex = mRealCurrentSentenceIndex + mHalfLine + 1;
			mLastRealSentenceIndex = mRealCurrentSentenceIndex;
		}

		if ((mRealCurrentSentenceIndex - mCurrentSentenceIndex > mHalfLine)) {
			mMaxIndex = mRealTotalSentencesNum - 1;
		}

		// isEnd prevents the next-line lookup below from reading past the end of the list.
		if (mRealCurrentSentenceIndex == mAllRealSentences.size() - 1) {
			isEnd = true;
		} else {
			isEnd = false;
		}

		LyricSentence sentence = mAllRealSentences.get(mRealCurrentSentenceIndex);
		int measureText = (int) myPaint.measureText(sentence.getContent());

		// Baselines of the two slots. For example, font 30, line_space 30 and density 2 give y0 =
		// 30+5+12 = 47 and y1 = 30+30+15+12 = 87.
		float y0 = MyLyricPreference.font_size + 5 + 6.0f * UIUtil.getInstance().getDensity();
		float y1 = MyLyricPreference.font_size + MyLyricPreference.line_space + 15 + 6.0f * UIUtil.getInstance().getDensity();

		int left = 10;
		float x, x2, y, y2;
		// Even wrapped lines go top-left; odd lines go at the bottom, right-aligned 10px from the
		// screen edge (not the view edge), so consecutive lines alternate slots.
		if (mRealCurrentSentenceIndex % 2 == 0) {
			x = left;
			y = y0;

			isTop = true;
		} else {
			x = UIUtil.getInstance().getmScreenWidth() - measureText - 10;
			y = y1;

			isTop = false;
		}
		// A black copy offset by 2px is drawn first and acts as a drop shadow under the
		// highlighted text.
		canvas.drawText(sentence.getContent(), x + 2, y + 2, myBlackPaint);
		canvas.drawText(sentence.getContent(), x, y, myColourPaint);
		if (!isEnd) {

			// The next line takes the slot the current line does not use, in the non-highlight
			// paint.
			sentence = mAllRealSentences.get(mRealCurrentSentenceIndex + 1);
			int measureTextNext = (int) myPaint.measureText(sentence.getContent());
			if (isTop) {
				x2 = UIUtil.getInstance().getmScreenWidth() - measureTextNext - 10;
				y2 = y1;

			} else {
				x2 = left;
				y2 = y0;
			
			}
			canvas.drawText(sentence.getContent(), x2 + 2, y2 + 2, myBlackPaint);

			canvas.drawText(sentence.getContent(), x2, y2, myPaint);
		}

		mIsDrawing = false;

	}

	/**
	 * Returns the pixel width of the sung part of the current sentence: the width of the words
	 * before the current word plus the current word's width times its progress. For example,
	 * preceding words of 120px and a 40px word at 0.5 give 140. Within 10 time units of the
	 * sentence end, the full sentence width is returned. It returns 0 without a current sentence
	 * or with an empty word.
	 */
	private float getLyricScrollX() {
		if (mCurrentSentence != null && !"".equals(mCurrentSentence) && mCurrentWord != null && !"".equals(mCurrentWord.getContent())) {
			if ((mCurrentSentence.getTimestamp() + mCurrentSentence.getTimespan() - mCurrentTime) < 10) {
				return myPaint.measureText(mCurrentSentence.getContent());
			} else {
				return myPaint.measureText(getWordPreString(mCurrentSentence, mCurrentWordIndex)) + myPaint.measureText(mCurrentWord.getContent())
						* mCurrentWordPercent;
			}
		} else {
			return 0.0f;
		}
	}

	/**
	 * Concatenates the contents of the first index words: words "a", "bc", "d" with index 2 give
	 * "abc", and index 0 gives "".
	 */
	public String getWordPreString(Sentence sentence, int index) {
		String preString = "";
		int i = 0;
		for (Word word : sentence.getWords()) {
			if (i >= index) {
				break;
			}
			preString += word.getContent();
			i++;
		}
		return preString;
	}

	/**
	 * Turns the sentence-wide scroll offset into an offset within the current wrapped line by
	 * subtracting the widths of the sentence's earlier wrapped lines. The last wrapped line of the
	 * list is never subtracted.
	 */
	private float getRealScrollX() {
		float scrollX = mScrollX;
		int realSentenceIndex = getRealStartIndex();
		int startIndex = mRealCurrentSentenceIndex - realSentenceIndex;
		for (int i = 0; i < startIndex; i++) {
			if (i + realSentenceIndex < mRealTotalSentencesNum - 1) {
				scrollX -= myPaint.measureText(mAllRealSentences.get(i + realSentenceIndex).getContent());
			}
		}
		return scrollX;
	}

	/**
	 * Counts the wrapped lines belonging to sentenceIndex and stops at the first line of a later
	 * sentence, so it relies on lines being ordered by sentence index.
	 */
	private int getSentennceLineNum(List<LyricSentence> sentences, int sentenceIndex) {
		int LineNum = 0;
		for (int i = 0; i < sentences.size(); i++) {
			if (sentences.get(i).getIndex() == sentenceIndex) {
				LineNum++;
			}
			if (sentences.get(i).getIndex() > sentenceIndex) {
				break;
			}
		}
		return LineNum;
	}

	/**
	 * Returns getRealIndex of the current sentence's first wrapped line, or 0 when no line
	 * matches.
	 */
	private int getRealStartIndex() {
		int indexIndex = 0;
		for (LyricSentence sentence : mAllRealSentences) {
			if (sentence.getIndex() == mCurrentSentenceIndex) {
				indexIndex = sentence.getRealIndex();
				break;
			}
		}
		return indexIndex;
	}

	public interface SeekToCallback {
		public void seekTo(int time);
	}

	private SeekToCallback mSeekToCallback = null;

	public void setSeekToCallback(SeekToCallback seekCallback) {
		mSeekToCallback = seekCallback;
	}

	/**
	 * Scales the configured font size by density when UIUtil is available; line space equals the
	 * font size, so line_height is twice the font size.
	 */
	private void initPreferences() {
		float font_size = Config.record_manual_lyrics_font_size;

		if (null != UIUtil.getInstance())
			font_size = UIUtil.getInstance().getTextSizeAjustDensity(font_size);

		MyLyricPreference.font_size = (int) (font_size);
		MyLyricPreference.line_space = (int) (font_size * 1.0f);

		font_size = Config.record_manual_lyrics_font_size;
		if (null != UIUtil.getInstance())
			font_size = UIUtil.getInstance().getTextSizeAjustDensity(font_size);
		MyLyricPreference.current_font_size = (int) (font_size);

		MyLyricPreference.line_height = MyLyricPreference.font_size + MyLyricPreference.line_space;
	}

	/**
	 * Wraps the sentences of mLyricData to the width between the margins, using myPaint's text
	 * metrics.
	 */
	private List<LyricSentence> getRealSentenceList(Collection<Sentence> sentenceList) {
		LyricHelper lyricHelper = new LyricHelper();
		int maxWidth = mViewWidth - MyLyricPreference.left_margin - MyLyricPreference.right_margin;
		return lyricHelper.getRealSentence(mLyricData, maxWidth, myPaint);
	}

	/**
	 * 得到真实realCurrentSentenceIndex
	 * mScrollX代表一句歌词所占的长度，curLineNum为当前句歌词有多少行
	 * 
	 * @return int
	 */
	private int getRealCurrentSentenceIndex() {
		int realSentenceIndex = getRealStartIndex();
		float matchWidth = 0;
		int curLineNum = getSentennceLineNum(mAllRealSentences, mCurrentSentenceIndex);
		// A single-line sentence keeps its start index. For a multi-line sentence, a scroll beyond
		// the whole sentence width moves past all its lines; otherwise line widths are summed
		// until they reach mScrollX. For example, with lines of 100px and 80px and mScrollX 130,
		// the sum 100 < 130, then 180 ≥ 130 stops at j = 1, giving start + 1.
		if (curLineNum != 1) {
			float len = myPaint.measureText(mCurrentSentenceContent);
			if (mScrollX > len) {
				realSentenceIndex = realSentenceIndex + curLineNum;
			} else {
				if (curLineNum + realSentenceIndex <= mRealTotalSentencesNum) {
					int j;
					for (j = 0; j < curLineNum; j++) {
						matchWidth += myPaint.measureText(mAllRealSentences.get(j + realSentenceIndex).getContent());
						if (matchWidth >= mScrollX) {
							break;
						}
					}
					realSentenceIndex = realSentenceIndex + j;
				} else {
					// Falls back to 0 when the sentence's lines would run past the end of the
					// list.
					realSentenceIndex = 0;
				}
			}
		}
		return realSentenceIndex;
	}
}
