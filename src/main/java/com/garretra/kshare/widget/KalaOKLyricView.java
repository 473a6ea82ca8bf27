/*
 * Renders karaoke lyrics as two alternating display lines: the current line and the one after it.
 * The sung part of the current line is drawn in pink and the rest in white. A caller pushes
 * playback state through rend. rend copies the current sentence, word and progress out of
 * LyricData, wraps sentences into width-limited display lines with LyricHelper, and works out how
 * far into the current display line the singer is. invalidate then leads to onDraw. Wrapping is
 * redone only when isNewLyric sees a different sentence list. A non-empty error string replaces
 * the lyrics. Before the first sentence starts, a countdown row of bitmaps is drawn.
 */
package com.garretra.kshare.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Region;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import cn.symetix.gonghui.R;

import com.garretra.kshare.lyric.LyricData;
import com.garretra.kshare.lyric.LyricHelper;
import com.garretra.kshare.lyric.LyricRender;
import com.garretra.kshare.lyric.Sentence;
import com.garretra.kshare.lyric.Word;
import com.garretra.kshare.utils.Config;
import com.garretra.kshare.utils.UIUtil;
import com.garretra.kshare.utils.ULog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class KalaOKLyricView extends View implements LyricRender {

	static final int ERROR_COLOR = Color.RED;
	static final int BACK_COLOR = Color.WHITE;
	static final int CUR_COLOR = 0xffff7ff4;
	static final int START_GRAR = Color.GRAY;
	static final int BLACK_COLOR = Color.BLACK;

	/**
	 * Set only in onSizeChanged, so they stay 0 until the first layout; rend bails out while the
	 * width is smaller than the two margins.
	 */
	private int mViewWidth = 0;
	private int mViewHeight = 0;
	private int mHalfLine = 0;

	private boolean mIsInitRend = false;
	/**
	 * Set while changeDrawLyrics runs; rend ignores updates while it is true, as it does while
	 * dragging or paused.
	 */
	private boolean mIsDrawing = false;

	private long mCurrentTime = 0;
	private LyricData mLyricData;

	private ArrayList<Sentence> mAllSentences = null;
	private int mTotalSentencesNum = 0;
	private int mCurrentSentenceIndex = 0;
	private Sentence mCurrentSentence = null;
	private float mSentencePercent = 0;
	private String mCurrentSentenceContent = "";
	private int mCurrentWordIndex = 0;
	private float mCurrentWordPercent = 0;
	private Word mCurrentWord = null;

	/**
	 * Sentences wrapped into display lines that fit the view width; a single Sentence can span
	 * several entries here.
	 */
	private List<LyricHelper.LyricSentence> mAllRealSentences = null;
	private int mRealCurrentSentenceIndex = 0;
	private int mRealTotalSentencesNum = 0;

	private boolean mIsDraging = false;
	private float mScrollX = 0;
	/**
	 * Horizontal offset of the sung/unsung boundary measured from the start of the current display
	 * line rather than the whole sentence.
	 */
	private float mRealScrollX = 0;
	private boolean pause = false;

	private List<Sentence> mLastAllSentences = null;
	private int mLastRealSentenceIndex = -1;
	int mPreIndex = 0;
	int mMaxIndex = 0;

	final int MARGIN = 10;
	private static final int HEIGHT_SPACE = 5;

	private static final int TEXT_SPACE = 2;

	public String error;
	boolean isEnd = false;
	boolean isTop = true;

	/**
	 * Timestamp of the first sentence, captured in rend and used as the target time for the
	 * countdown bitmaps.
	 */
	long onstartDrawWord = 0;
	/**
	 * Field initializers run after the View super constructor, so getResources is already usable
	 * here.
	 */
	float wordMarginTop = ((BitmapDrawable) (getResources()
			.getDrawable(R.drawable.record_img_stop))).getBitmap().getHeight();
	float width = ((BitmapDrawable) (getResources()
			.getDrawable(R.drawable.record_img_stop))).getBitmap().getWidth();
	final float myY = 25.0f;

	/**
	 * Static and shared by every instance; each constructor call overwrites font_size, line_space,
	 * current_font_size and line_height through initPreferences.
	 */
	public static class MyLyricPreference {

		static final float scale_factor = 1.0f;

		public static int align_type = Config.manual_lyric_align_type;

		public static int font_size = Config.record_manual_lyrics_font_size;

		static int current_font_size = Config.record_manual_lyrics_font_size;

		public static boolean literal_mode = Config.manual_lyrics_literal_mode;

		public static int back_font_color = 0xffffffff;

		public static int back_outer_glow_color = 0x0FFF00FF;

		public static int current_font_color = 0xffff7ff4;

		public static int current_outer_glow_color = 0x0FFF0FFF;

		public static int fade_font_color = 0xffffffff;

		public static int fade_outer_glow_color = 0xffffffff;

		static int line_space = Config.record_manual_lyrics_font_size;

		/**
		 * Computed once at class load from the Config-based values; initPreferences recomputes it
		 * with the density-adjusted sizes.
		 */
		static int line_height = MyLyricPreference.line_space
				+ MyLyricPreference.font_size;

		static int left_margin = 40;
		static int right_margin = 40;

		static boolean smooth_move = true;

	}

	private Paint myPaint;
	private Paint myColourPaint;
	private Paint myStartPaint;
	private Paint myBlackPaint;
	private SeekToCallback mSeekToCallback = null;

	/**
	 * Preferences are initialised before the paints so all four paints use the density-adjusted
	 * font size.
	 */
	public KalaOKLyricView(Context context, AttributeSet attrs) {

		super(context, attrs);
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

	/**
	 * Each paint gets a bold monospace face plus fake bold and a small black shadow; only the
	 * colour differs between the four paints.
	 */
	private void initPaint(Paint myPaint, int color, int font_size) {
		myPaint.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.BOLD));
		myPaint.setFakeBoldText(true);
		myPaint.setAntiAlias(true);
		myPaint.setShadowLayer(1.2f, 0.6f, 0.6f, Color.BLACK);
		myPaint.setColor(color);
		myPaint.setTextSize(font_size);
	}

	public void setLyricData(LyricData lyricData) {
		this.mLyricData = lyricData;
	}

	public void setError(String error) {
		this.error = error;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// A non-empty error wins over lyrics and is centred horizontally with its baseline at half
		// height, e.g. width 720 and text 200 wide give x = 260.
		if (!"".equals(error) && error != null) {
			float length = myColourPaint.measureText(error);
			int offset = (int) (mViewWidth - length) >> 1;
			canvas.drawText(error, offset, (((mViewHeight)) >> 1),
					myColourPaint);
		} else if (mIsInitRend && mLyricData != null) {
			changeDrawLyrics(canvas);
		} else if (mLyricData == null) {
			// Placeholder shown before any lyric data arrives; the empty string measures 0, so it
			// is centred at half the width.
			String startStr = "";
			float length = myStartPaint.measureText(startStr);
			int offset = (int) (mViewWidth - length) >> 1;
			canvas.drawText(startStr, offset, (((mViewHeight)) >> 1),
					myStartPaint);
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		this.mViewWidth = w;
		this.mViewHeight = h;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		try {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		} catch (Exception e) {
		}
	}

	/**
	 * Returns the new paused state: true here, false from play.
	 */
	public boolean pause() {
		pause = true;
		return true;
	}

	public boolean play() {
		pause = false;
		return false;
	}

	public interface SeekToCallback {
		public void seekTo(int time);
	}

	public void setSeekToCallback(SeekToCallback callback) {
		mSeekToCallback = callback;
	}

	/**
	 * Without a UIUtil instance the raw Config size is used. line_space equals the font size, so
	 * line_height is twice the font size.
	 */
	private void initPreferences() {

		float font_size = Config.record_manual_lyrics_font_size;
		float current_font_size = Config.record_manual_lyrics_font_size;

		font_size = UIUtil.getInstance() == null ? font_size : UIUtil
				.getInstance().getTextSizeAjustDensity(font_size);
		float line_space = 1.0f * font_size;
		MyLyricPreference.font_size = (int) font_size;
		MyLyricPreference.line_space = (int) line_space;

		if (UIUtil.getInstance() != null) {
			current_font_size = UIUtil.getInstance().getTextSizeAjustDensity(
					current_font_size);
		}

		MyLyricPreference.current_font_size = (int) current_font_size;
		MyLyricPreference.line_height = MyLyricPreference.font_size
				+ MyLyricPreference.line_space;

	}

	/**
	 * Wraps the whole of mLyricData, not srcList, to the usable width, e.g. a 720 px view with 40
	 * px margins gives 640 px per line, measured with myPaint.
	 */
	private List<LyricHelper.LyricSentence> getRealSentenceList(Collection<Sentence> srcList) {
		LyricHelper localFilterLineProcess = new LyricHelper();
		int lineMaxWidth = mViewWidth - MyLyricPreference.left_margin
				- MyLyricPreference.right_margin;
		List<LyricHelper.LyricSentence> realList = localFilterLineProcess.getRealSentence(
				mLyricData, lineMaxWidth, myPaint);
		return realList;
	}

	@Override
	public void rend(LyricData lyricData) {

		if (mViewWidth
				- (MyLyricPreference.left_margin + MyLyricPreference.right_margin) < 0)
			return;
		if (lyricData == null) {
			mLyricData = null;
			postInvalidate();
			return;
		}
		if (mIsDraging || mIsDrawing || pause)
			return;
		this.mLyricData = lyricData;
		// Assumes at least one sentence; an empty collection makes next() throw
		// NoSuchElementException.
		onstartDrawWord = mLyricData.getAllSentences().iterator().next()
				.getTimestamp();
		initLyricData();
		mIsInitRend = true;
		invalidate();
	}

	private void initLyricData() {
		getCurrentData();
		getRealCurrentData();
	}

	/**
	 * Requires getAllSentences to return an ArrayList, or the cast throws ClassCastException. The
	 * content string is kept from the previous call when there is no current sentence.
	 */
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
			if (mCurrentSentence != null) {
				mCurrentSentenceContent = mCurrentSentence.getContent();
			}
			mCurrentWordIndex = mLyricData.getCurrentWordIndex();
		}
	}

	/**
	 * Compares with List.equals. Only when the lists differ is the new list remembered and true
	 * returned, which triggers rewrapping.
	 */
	private boolean isNewLyric(List<Sentence> allScentence) {
		boolean result;
		if (mLastAllSentences != null && allScentence.equals(mLastAllSentences)) {
			result = false;
		} else {
			mLastAllSentences = allScentence;
			result = true;
		}
		return result;
	}

	private void getRealCurrentData() {
		if (isNewLyric(mAllSentences)) {
			List<LyricHelper.LyricSentence> tmpList = getRealSentenceList(mAllSentences);
			// An empty or null wrap result keeps the previous wrapped lines.
			if (tmpList != null && tmpList.size() != 0) {
				mAllRealSentences = tmpList;
				mRealTotalSentencesNum = mAllRealSentences.size();
			}
		}

		// The scroll position within the whole sentence must be known first; both the real line
		// index and the per-line scroll derive from it.
		mScrollX = getLyricScrollX();
		if (mAllRealSentences != null && mAllRealSentences.size() != 0) {
			mRealCurrentSentenceIndex = getRealCurrentSentenceIndex();
			if (MyLyricPreference.literal_mode && !mIsDraging)
				mRealScrollX = getRealScrollX();
		}

	}

	/**
	 * Draws only within the 5000 ms before the first sentence. One bitmap is drawn per remaining
	 * started second, spaced 1.5 bitmap widths apart. For example, start 8000 ms and current 5500
	 * ms give num = 2 + 1 = 3. With a 40 px bitmap they sit at x = 0, 60 and 120.
	 */
	private void drawCircle(Canvas canvas, long onstartDrawWord2,
			long currentTime) {
		if (onstartDrawWord2 - currentTime > 5000
				|| onstartDrawWord2 - currentTime < 0) {
			return;
		}
		int num = (int) ((onstartDrawWord2 - currentTime) / 1000) + 1;
		for (int m = 0; m < num; m++) {
			Bitmap localBitmap = ((BitmapDrawable) (getResources()
					.getDrawable(R.drawable.record_img_stop))).getBitmap();

			float f1 = (int) (m * localBitmap.getWidth() * 1.5);
			canvas.drawBitmap(localBitmap, f1, 0, null);

		}
	}

	/**
	 * Draws the current display line in one slot and the next line in the other. Their positions
	 * swap with the parity of the line index, so each line stays in place while the singer moves
	 * to the next.
	 */
	private void changeDrawLyrics(Canvas canvas) {
		// mIsDrawing is cleared on both branches so rend keeps accepting later updates.
		mIsDrawing = true;
		if (mAllRealSentences != null && mRealCurrentSentenceIndex >= 0
				&& mRealCurrentSentenceIndex <= mRealTotalSentencesNum - 1) {

			// The window bounds are recomputed only when the current display line changes.
			if (mRealCurrentSentenceIndex != mLastRealSentenceIndex) {
				mPreIndex = mRealCurrentSentenceIndex - mHalfLine - 2;
				mMaxIndex = mRealCurrentSentenceIndex + mHalfLine + 1;
				mLastRealSentenceIndex = mRealCurrentSentenceIndex;
			}

			if ((mRealCurrentSentenceIndex - mCurrentSentenceIndex) > mHalfLine)
				mMaxIndex = mRealTotalSentencesNum - 1;
			// 画圆
			drawCircle(canvas, onstartDrawWord, mLyricData.getCurrentTime());

			if (mRealCurrentSentenceIndex == mAllRealSentences.size() - 1) {
				isEnd = true;
			} else {
				isEnd = false;
			}

			LyricHelper.LyricSentence localLyricSentence = mAllRealSentences
					.get(mRealCurrentSentenceIndex);
			int txt_width = (int) myPaint.measureText(localLyricSentence
					.getContent());

			float locationX = MARGIN;
			float locationY = MyLyricPreference.font_size
					+ HEIGHT_SPACE
					+ TEXT_SPACE * 3
					* UIUtil.getInstance().getDensity();

			float nextlocationX;
			float nextlocationY;

			// even lines are drawn top-left, odd lines bottom-right
			if ((mRealCurrentSentenceIndex % 2) != 0) {
				// Odd lines are right-aligned against the screen width and sit line_space + 10 px
				// lower than even lines.
				locationX = UIUtil.getInstance().getmScreenWidth()
						- txt_width - MARGIN;
				locationY = MyLyricPreference.font_size
						+ MyLyricPreference.line_space
						+ 10 + HEIGHT_SPACE
						+ TEXT_SPACE * 3
						* UIUtil.getInstance().getDensity();
				isTop = false;
			} else {
				isTop = true;
			}

			// On API 21 and above, the white pass uses an XOR clip that removes the span from
			// locationX to locationX + mRealScrollX. The pink pass removes the span from there to
			// the view width, so each colour fills the other's gap.
			if (Build.VERSION.SDK_INT > 20) {
				canvas.drawText(localLyricSentence.getContent(), locationX
						+ 2, locationY + 5 + 2, myBlackPaint);
				canvas.save();
				canvas.clipRect(
						locationX,
						locationY + MyLyricPreference.line_space,
						locationX + mRealScrollX,
						locationY - MyLyricPreference.line_height,
						Region.Op.XOR);
				canvas.drawText(localLyricSentence.getContent(), locationX,
						locationY + 5, myPaint);
				canvas.restore();
				canvas.save();
				canvas.clipRect(locationX + mRealScrollX, locationY
						+ MyLyricPreference.line_space, mViewWidth,
						locationY - MyLyricPreference.line_height,
						Region.Op.XOR);
				canvas.drawText(localLyricSentence.getContent(), locationX,
						locationY + 5, myColourPaint);
				canvas.restore();

			} else {
				// Older platforms intersect with the sung span for the shadow and pink passes,
				// then with the remaining span for the shadow and white passes.
				canvas.save();
				canvas.clipRect(locationX,
						locationY + MyLyricPreference.line_space,
						locationX + mRealScrollX,
						locationY - MyLyricPreference.line_height);
				canvas.drawText(localLyricSentence.getContent(),
						locationX + 2, locationY + 5 + 2, myBlackPaint);
				canvas.restore();
				canvas.save();
				canvas.clipRect(locationX,
						locationY + MyLyricPreference.line_space,
						locationX + mRealScrollX,
						locationY - MyLyricPreference.line_height);
				canvas.drawText(localLyricSentence.getContent(), locationX,
						locationY + 5, myColourPaint);
				canvas.restore();

				canvas.save();
				canvas.clipRect(locationX + mRealScrollX,
						locationY + MyLyricPreference.line_space,
						mViewWidth,
						locationY - MyLyricPreference.line_height);
				canvas.drawText(localLyricSentence.getContent(),
						locationX + 2, locationY + 5 + 2, myBlackPaint);
				canvas.restore();
				canvas.save();
				canvas.clipRect(locationX + mRealScrollX,
						locationY + MyLyricPreference.line_space,
						mViewWidth,
						locationY - MyLyricPreference.line_height);
				canvas.drawText(localLyricSentence.getContent(), locationX,
						locationY + 5, myPaint);
				canvas.restore();
			}
			if (!isEnd) {
				LyricHelper.LyricSentence localLyricSentence1 = mAllRealSentences
						.get(mRealCurrentSentenceIndex + 1);
				txt_width = (int) myPaint.measureText(localLyricSentence1
						.getContent());
				// The next line takes the slot the current line is not using, always fully in
				// white.
				if (isTop) {
					nextlocationX = UIUtil.getInstance().getmScreenWidth()
							- txt_width - MARGIN;
					nextlocationY = MyLyricPreference.font_size
							+ MyLyricPreference.line_space
							+ 10 + HEIGHT_SPACE
							+ TEXT_SPACE * 3
							* UIUtil.getInstance().getDensity();
				} else {
					nextlocationX = MARGIN;
					nextlocationY = MyLyricPreference.font_size
							+ HEIGHT_SPACE
							+ TEXT_SPACE * 3
							* UIUtil.getInstance().getDensity();
				}
				nextlocationY = nextlocationY + 5;
				canvas.drawText(localLyricSentence1.getContent(),
						nextlocationX + 2, nextlocationY + 2, myBlackPaint);
				canvas.drawText(localLyricSentence1.getContent(),
						nextlocationX, nextlocationY, myPaint);
			}

			mIsDrawing = false;
		} else {
			ULog.d("kdev", "null  null");
			mIsDrawing = false;
		}
	}

	/**
	 * Near the sentence end (under 10 ms left) the whole sentence width is returned. Otherwise the
	 * result is the width of the preceding words plus the sung fraction of the current word. For
	 * example, 120 px of earlier words and a 40 px word at 0.5 give 140.
	 */
	private float getLyricScrollX() {
		float result = 0f;
		if (mCurrentSentence == null //
				|| "".equals(mCurrentSentence) //
				|| mCurrentWord == null //
				|| "".equals(mCurrentWord.getContent())) {
			return result;
		}
		if (mCurrentSentence.getTimestamp() + mCurrentSentence.getTimespan()
				- mCurrentTime < 10) {
			result = myPaint.measureText(mCurrentSentence.getContent());
		} else {
			result = myPaint.measureText(getWordPreString(mCurrentSentence,
					mCurrentWordIndex))
					+ myPaint.measureText(mCurrentWord.getContent())
					* mCurrentWordPercent;
		}
		return result;
	}

	/**
	 * Concatenates the first preIndex words; an index of 0 yields an empty string.
	 */
	public String getWordPreString(Sentence s, int preIndex) {
		String result = "";

		int i = 0;
		for (Word w : s.getWords()) {
			if (i >= preIndex)
				break;
			result += w.getContent();
			i++;
		}

		return result;
	}

	/**
	 * Subtracts the widths of wrapped lines of the same sentence that come before the current
	 * line. For example, a scroll of 250 with a 200 px first line leaves 50 on the second line.
	 */
	private float getRealScrollX() {
		float result = mScrollX;
		int i = 0;
		int realStartIndex = getRealStartIndex();
		int localNum = mRealCurrentSentenceIndex - realStartIndex;
		while (i < localNum) {
			if (i + realStartIndex < mRealTotalSentencesNum - 1) {
				float txt_width = myPaint
						.measureText(mAllRealSentences.get(i + realStartIndex)
								.getContent());
				result = result - txt_width;
			}
			i++;
		}
		return result;
	}

	/**
	 * Counts wrapped lines produced from the given source sentence. It stops at the first larger
	 * index, so it relies on lines being ordered by source index.
	 */
	private int getSentennceLineNum(List<LyricHelper.LyricSentence> allRealSentences,
			int currentSentenceIndex) {
		int result = 0;
		int i = 0;
		while (true) {
			if (i >= allRealSentences.size())
				return result;

			if (allRealSentences.get(i).getIndex() == currentSentenceIndex)
				result++;
			if (allRealSentences.get(i).getIndex() > currentSentenceIndex)
				return result;
			i++;
		}

	}

	/**
	 * Returns the real index of the first wrapped line from the current source sentence, or 0 when
	 * none matches.
	 */
	private int getRealStartIndex() {
		int result = 0;
		for (LyricHelper.LyricSentence localLyricSentence : mAllRealSentences) {
			if (localLyricSentence.getIndex() == mCurrentSentenceIndex) {
				result = localLyricSentence.getRealIndex();
				break;
			}
		}
		return result;
	}

	/**
	 * For a sentence wrapped over several lines, this accumulates line widths until they reach
	 * mScrollX. For example, lines of 200 and 150 px with a scroll of 250 stop at i = 1, the
	 * second line. A scroll beyond the whole sentence width moves past all its lines.
	 */
	private int getRealCurrentSentenceIndex() {
		int result = 0;
		result = getRealStartIndex();
		int localNum = getSentennceLineNum(mAllRealSentences,
				mCurrentSentenceIndex);
		if (localNum != 1) {
			if (mScrollX > myPaint.measureText(mCurrentSentenceContent)) {
				result += localNum;
			} else {
				if (result + localNum > mRealTotalSentencesNum) {
					result = 0;
				} else {
					int i = 0;
					float width = 0f;
					while (i < localNum) {
						float textWidth = myPaint
								.measureText(mAllRealSentences.get(
										i + result).getContent());
						width = width + textWidth;
						if (width >= mScrollX)
							break;
						i++;
					}
					result += i;
				}
			}
		}

		return result;
	}

}
