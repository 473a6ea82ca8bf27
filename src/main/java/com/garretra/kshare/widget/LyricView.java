/*
 * Shows karaoke-style lyrics in a ScrollView, highlighting the line being sung and letting the
 * user drag to seek. A caller pushes a LyricData snapshot through rend, which copies its timing
 * state (getCurrentData) and wraps each sentence into display lines with LyricHelper
 * (getRealCurrentData). It then works out the highlighted display line and the horizontal and
 * vertical scroll before invalidating; onDraw paints the lines around that line. During a drag,
 * onTouchEvent moves the highlighted line directly and blocks rend, then reports the chosen
 * sentence's timestamp through SeekToCallback. Layout settings live in the static
 * MyLyricPreference, which initPreferences rewrites.
 */
package com.garretra.kshare.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

import cn.symetix.gallavia.player.PlayerActivity;

import com.garretra.kshare.lyric.LyricData;
import com.garretra.kshare.lyric.LyricHelper;
import com.garretra.kshare.lyric.LyricHelper.LyricSentence;
import com.garretra.kshare.lyric.LyricRender;
import com.garretra.kshare.lyric.Sentence;
import com.garretra.kshare.lyric.Word;
import com.garretra.kshare.utils.Config;
import com.garretra.kshare.utils.UIUtil;
import com.garretra.kshare.utils.ULog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class LyricView extends ScrollView implements LyricRender {
	final String TAG = "LyricView";
    static final int ERROR_COLOR = 0xffff0000;
    static final int BACK_COLOR = Color.WHITE;
    static final int CUR_COLOR = 0xffff7ff4;
    static final int START_GRAR = 0xff888888;
    /**
     * When error equals this value (ignoring case), onDraw draws an empty string in place of the
     * error text.
     */
    public static final String EMPTY_ERROR = "___xxx___";
    /**
     * A non-null, non-empty value takes precedence over the lyrics in onDraw.
     */
    public String error;
    /**
     * Static, so every LyricView shares these values, and each constructor call rewrites the sizes
     * through initPreferences. line_height is the vertical step for drag seeking and scroll Y,
     * while drawLyrics spaces lines by 2 * line_space.
     */
    public static class MyLyricPreference {
        static final float scale_factor = 1.0f;
        public static int align_type = Config.manual_lyric_align_type;
        public static int font_size = Config.manual_lyrics_font_size;
        static int current_font_size = Config.manual_lyrics_font_size;
        public static boolean literal_mode = false;
        public static int back_font_color = 0xFFFFFFFF;
        public static int back_outer_glow_color = 0x0FFF00FF;
        public static int current_font_color = 0xFFFF7FF4;
        public static int current_outer_glow_color = 0x0FFF0FFF;
        public static int fade_font_color = 0xFFFFFFFF;
        public static int fade_outer_glow_color = 0xFFFFFFFF;
        static int line_space = Config.manual_lyrics_font_size;
        static int line_height = font_size + line_space;
        static int left_margin = 40;
        static int right_margin = 40;
        static boolean smooth_move = true;
    }


    /**
     * The three paints get the same serif italic fake-bold face, anti-aliasing and a small black
     * shadow, and differ only in colour.
     */
    private void initPaint(Paint tPaint, int color, int fontSize) {
        tPaint.setTypeface(Typeface.create(Typeface.SERIF, Typeface.ITALIC));
        tPaint.setFakeBoldText(true);
        tPaint.setAntiAlias(true);
        tPaint.setShadowLayer(1.2f, 0.6f, 0.6f, 0xFF000000);
        tPaint.setColor(color);
        tPaint.setTextSize(fontSize);
    }

    /**
     * myPaint draws past and future lines and does all width measuring for wrapping and scroll X;
     * myColourPaint draws the current line and error text; myStartPaint draws the no-data
     * placeholder.
     */
    private Paint myPaint;
    private Paint myColourPaint;
    private Paint myStartPaint;

    /**
     * Set in onSizeChanged and 0 before the first layout, which makes rend return early until a
     * size is known.
     */
    private int mViewWidth = 0;
    private int mViewHeight = 0;

    /**
     * Nothing in this class assigns it, so it stays 0 wherever the draw window bounds use it.
     */
    private int mHalfLine = 0;
    /**
     * Set once rend has processed data; it gates lyric drawing and touch seeking.
     */
    private boolean mIsInitRend = false;
    /**
     * True while drawLyrics runs; rend skips updates while it is set.
     */
    private boolean mIsDrawing = false;
    private LyricData mLyricData;
    private boolean mIsCanTouch = true;

    /**
     * The fields from here down to mCurrentWord are a snapshot copied from LyricData by
     * getCurrentData.
     */
    private long mCurrentTime = 0L;
    private ArrayList<Sentence> mAllSentences = null;
    private int mTotalSentencesNum = 0;
    private int mCurrentSentenceIndex = 0;
    private Sentence mCurrentSentence = null;
    private float mSentencePercent = 0f;
    private String mCurrentSentenceContent = "";
    private int mCurrentWordIndex = 0;
    private float mCurrentWordPercent = 0f;
    private Word mCurrentWord = null;

    /**
     * Sentences wrapped to the view width. getIndex gives the source sentence and getRealIndex
     * gives the display line.
     */
    private List<LyricHelper.LyricSentence> mAllRealSentences = null;
    private int mRealCurrentSentenceIndex = 0;
    private int mRealTotalSentencesNum = 0;

    private boolean mIsDraging = false;
    private int mSeekBeginIndex = 0;
    private float mSeekStartY = 0;

    /**
     * Horizontal progress in pixels through the whole current source sentence, from
     * getLyricScrollX.
     */
    private float mScrollX = 0f;
    private float mOffsetYStart = 0f;
    private final long SCROLL_Y_TIME = 0;
    private float mRealScrollY = 0f;
    private float mRealScrollX = 0f;

    /**
     * Last scroll Y that led to an invalidate, used by rend to skip redundant redraws.
     */
    private float mLastRealScrollY = 0f;

    /**
     * While true, rend ignores incoming data.
     */
    private boolean pause = false;
    public LyricView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Must run before the paints are built so they use the density-adjusted font size.
        initPreferences();
        myPaint = new Paint();
        myColourPaint = new Paint();
        myStartPaint = new Paint();
        initPaint(myPaint, BACK_COLOR, MyLyricPreference.font_size);
        initPaint(myColourPaint, CUR_COLOR, MyLyricPreference.font_size);
        initPaint(myStartPaint, START_GRAR, MyLyricPreference.font_size);
    }

    /**
     * Only stores the data; wrapped lines and indexes are computed in rend.
     */
    public void setLyricData(LyricData ld) {
        mLyricData = ld;
    }

    public void setEmptyLyric() {
    	error = LyricView.EMPTY_ERROR;
        // postInvalidate queues the redraw through the UI thread's message queue, so this can be
        // called from other threads.
        postInvalidate();
    }

    /**
     * Does not trigger a redraw; the text appears on the next draw. null or "" lets lyrics draw
     * again.
     */
    public void setError(String err) {
        this.error = err;
    }

    /**
     * Text is centred with x = (width - textWidth) >> 1 and baseline y = height >> 1, e.g. width
     * 720 and text 200 give x 260. When data is set but not yet rendered, no branch draws
     * anything.
     */
    protected void onDraw(Canvas canvas) {
    	if(!"".equals(error) && error != null) {
    		String errstr = error;
            if(error.equalsIgnoreCase(LyricView.EMPTY_ERROR)) errstr = "";
    		float length = myColourPaint.measureText(errstr);
    		canvas.drawText(errstr, (int)(mViewWidth - length) >> 1, mViewHeight >> 1, myColourPaint);
    	} else if (mIsInitRend && null != mLyricData) {
            drawLyrics(canvas);
        } else if (null == mLyricData){
            String text = "";
            float length = myStartPaint.measureText(text);
            canvas.drawText(text, (int)(mViewWidth - length) >> 1, mViewHeight >> 1, myStartPaint);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    	super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The stored size drives centring, alignment and the wrap width. The wrapped list is only
        // rebuilt when the sentence list changes, not on resize.
        super.onSizeChanged(w, h, oldw, oldh);
        mViewWidth = w;
        mViewHeight = h;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Any exception from ScrollView's measuring is caught and dropped here.
        try {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } catch (Exception e) {
        }
    }

    final float myY = 100.f;
    /**
     * Baseline of the highlighted line; drawLyrics replaces it with half of
     * PlayerActivity.MID_HEIGHT when that is positive.
     */
    private int margin_top = 150;
    /**
     * The return value reports the paused state: true after pause, false after play.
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
    public void rend(LyricData ld) {
        // Width minus margins is negative before layout (0 - 80), so nothing is computed until the
        // view has a size.
        if(mViewWidth - (MyLyricPreference.left_margin + MyLyricPreference.right_margin) < 0) {
            return;
        }

        if(ld == null) {
            mLyricData = null;
            postInvalidate();
        }
        else if (!mIsDraging && !mIsDrawing && !pause) {
            mLyricData = ld;
            initLyricData();
            mIsInitRend = true;

            // mLastRealSentenceIndex is updated in drawLyrics, so these checks compare against the
            // last drawn line. A scroll that moved back within that line, or an unchanged scroll
            // outside literal mode, returns without invalidating.
            mRealScrollY = getLyricScrollY();
            if (mLastRealScrollY > mRealScrollY && mLastRealSentenceIndex == mRealCurrentSentenceIndex)
                return;
            if(mLastRealScrollY == mRealScrollY && mLastRealSentenceIndex == mRealCurrentSentenceIndex
                    && !MyLyricPreference.literal_mode && mRealScrollY != 0)
                return;
            mLastRealScrollY = mRealScrollY;
            invalidate();
        }
    }

    /**
     * getCurrentData must run first because getRealCurrentData reads mAllSentences,
     * mCurrentSentence and mCurrentWordIndex.
     */
    private void initLyricData() {
        getCurrentData();
        getRealCurrentData();
    }

    private void getCurrentData() {
        // When the data has no sentence list, the previous snapshot is kept.
        if(mLyricData.getAllSentences() != null) {
            mAllSentences = (ArrayList<Sentence>) mLyricData.getAllSentences();
            mCurrentTime = mLyricData.getCurrentTime();
            mTotalSentencesNum = mLyricData.getSentenceCount();
            mCurrentSentenceIndex = mLyricData.getCurrentSentenceIndex();
            mSentencePercent = mLyricData.getSentencePercent();
            mCurrentSentence = mLyricData.getCurrentSentence();
            mCurrentWord = mLyricData.getCurrentWord();
            mCurrentWordPercent = mLyricData.getWordPercent();
            // Logs the current word only when there is one.
            if (mCurrentWord != null)
                ULog.i(TAG, "mCurrentTime:" + mCurrentTime + ",mCurrentWord_Timespan:" + mCurrentWord.getTimespan() + ",mCurrentTimestamp:" + mCurrentWord.getTimestamp()
                + "; current: " + mCurrentWord.getContent());

            // With no current sentence, mCurrentSentenceContent keeps its earlier text.
            if(mCurrentSentence != null)
                mCurrentSentenceContent = mCurrentSentence.getContent();
            mCurrentWordIndex = mLyricData.getCurrentWordIndex();
        }
    }

    /**
     * Compares with List.equals (element equality) and remembers the new list, so a wrap runs once
     * per changed list. The first call always returns true.
     */
    private boolean isNewLyric(List<Sentence> allScentence) {
        if(mLastAllSentences == null || !allScentence.equals(mLastAllSentences)) {
            mLastAllSentences = allScentence;
            return true;
        }
        else
            return false;
    }
    private List<Sentence> mLastAllSentences = null;
    private int mLastRealSentenceIndex = -1;
    private void getRealCurrentData() {
        // The wrapped list is rebuilt only for a new lyric. An empty or null result keeps the
        // previous list.
        if(isNewLyric(mAllSentences)) {
            List<LyricHelper.LyricSentence> list = getRealSentenceList(mAllSentences);
            if(list != null && list.size() != 0) {
                mAllRealSentences = list;
                mRealTotalSentencesNum = mAllRealSentences.size();
            }
        }


        mScrollX = getLyricScrollX();

        if (mAllRealSentences == null || mAllRealSentences.size() == 0)
            return;

        mRealCurrentSentenceIndex = getRealCurrentSentenceIndex();

        // In literal mode, mRealScrollX becomes the progress within the highlighted display line
        // rather than the whole sentence.
        if (MyLyricPreference.literal_mode && !mIsDraging) { // 逐字效果
            mRealScrollX = getRealScrollX();
        }
    }

    int mPreIndex = 0, mMaxIndex = 0;
    /**
     * Each line's baseline is margin_top + (realIndex - current) * 2 * line_space. For example,
     * margin_top 150, line_space 30 and a line two below the current one give 150 + 120 = 270. The
     * highlighted line uses myColourPaint and all others use myPaint.
     */
    private void drawLyrics(Canvas canvas) {
        mIsDrawing = true;
        if(PlayerActivity.MID_HEIGHT > 0)
            margin_top = PlayerActivity.MID_HEIGHT / 2;
        // An index outside the wrapped list draws nothing and clears mIsDrawing so rend is not
        // blocked.
        if (mAllRealSentences == null || mRealCurrentSentenceIndex < 0
                || mRealCurrentSentenceIndex > mRealTotalSentencesNum - 1) {
            mIsDrawing = false;
            return;
        }

        // The window bounds are recomputed only when the highlighted line changes.
        if(mRealCurrentSentenceIndex != mLastRealSentenceIndex) {
            mPreIndex = mRealCurrentSentenceIndex - mHalfLine - 2;
            mMaxIndex = mRealCurrentSentenceIndex + mHalfLine + 1;
            mLastRealSentenceIndex = mRealCurrentSentenceIndex;
        }
        // When wrapping puts the display index more than mHalfLine ahead of the source index, the
        // window extends to the last line.
        if(mRealCurrentSentenceIndex - mCurrentSentenceIndex > mHalfLine)
            mMaxIndex = mRealTotalSentencesNum - 1;
        for(int i = 0; i < mAllRealSentences.size(); i++) {
            LyricHelper.LyricSentence rs = mAllRealSentences.get(i);
            int senRealIndex = rs.getRealIndex();
            int senIndex = rs.getIndex();
            String content = rs.getContent();
            // Measured with myColourPaint, which has the same font settings as myPaint.
            int width = (int) myColourPaint.measureText(content);
            float offX = getLyricOffsetX(content, width);
            int myY = margin_top + (senRealIndex - mRealCurrentSentenceIndex) * (2 * MyLyricPreference.line_space);
            if(senRealIndex == mRealCurrentSentenceIndex) {
                canvas.save();
                // 画新歌词
                canvas.drawText(content, offX, myY, myColourPaint);
                canvas.restore();
                continue;
            }

            if(senRealIndex < mRealCurrentSentenceIndex) {
                // 画老歌词
                canvas.drawText(content, offX, myY, myPaint);
                continue;
            }

            if(senRealIndex > mRealCurrentSentenceIndex) {
                // 画将来的歌词
                canvas.drawText(content, offX, myY, myPaint);
                continue;
            }
        }
        mIsDrawing = false;
    }

    /**
     * Pixels of the current sentence already sung. Within 10 time units of the sentence's end, the
     * whole sentence width is returned. Otherwise it is the width of the earlier words plus the
     * current word's width times its progress; e.g. earlier words 120 px and a word of 80 px at
     * 0.25 give 140.
     */
    private float getLyricScrollX() {
        float ret = 0;
        if (mCurrentSentence != null && !"".equals(mCurrentSentence)
                && mCurrentWord != null && !"".equals(mCurrentWord.getContent())) {
            if(mCurrentSentence.getTimestamp() + mCurrentSentence.getTimespan() - mCurrentTime < 10) {
                ret = myPaint.measureText(mCurrentSentence.getContent());
            } else {
                ret = myPaint.measureText(getWordPreString(mCurrentSentence, mCurrentWordIndex))
                        + myPaint.measureText(mCurrentWord.getContent()) * mCurrentWordPercent;
            }
        }
        return ret;
    }

    /**
     * Joins the contents of the first wdIndex words. 0 or a negative index gives "", and an index
     * past the end gives the whole sentence.
     */
    public String getWordPreString(Sentence sentence, int wdIndex) {
        String ret = "";
        int i = 0;
        for (Word word : sentence.getWords()) {
            if (i >= wdIndex)
                break;
            ret += word.getContent();
            i++;
        }
        return ret;
    }

    private float getRealScrollX() {
        float realScrollX = mScrollX;
        int index = getRealStartIndex();
        int line = mRealCurrentSentenceIndex - index;
        for (int i = 0; i < line; i++) {
            if (i + index < mRealTotalSentencesNum - 1) {
                LyricSentence rstmp = mAllRealSentences.get(i + index);
                realScrollX -= myPaint.measureText(rstmp.getContent());
            }
        }
        return realScrollX;
    }
    
    /**
     * After the first display line, the usual result is lineNum * line_height minus the lines
     * already passed within the sentence. A sentence wrapped to 3 lines, with line_height 60, on
     * its second line gives 180 - 60 = 120. The first display line returns line_height.
     */
    private float getLyricScrollY() {
        float ret = 0;
        if (mCurrentSentence != null
                && mCurrentSentenceIndex >= 0 && mCurrentSentenceIndex <= mTotalSentencesNum - 1) {
            int lineNum = getSentennceLineNum(mAllRealSentences, mCurrentSentenceIndex);
            int titlesplitlineheight = lineNum * MyLyricPreference.line_height;
            long time = 0;
            if (mRealCurrentSentenceIndex == 0) {
                ret = MyLyricPreference.line_height * 1f;
            } else {
                if (mCurrentSentence.getTimespan() < time) {
                    ret = mSentencePercent * titlesplitlineheight;
                }
                 else if ((mCurrentTime - mCurrentSentence.getTimestamp()) < time
                        && (mCurrentTime - mCurrentSentence.getTimestamp()) >= 0) {
                    ret = ((float) (mCurrentTime - mCurrentSentence.getTimestamp()))
                            / (float) time * titlesplitlineheight;
                } else {

                    ret = titlesplitlineheight;
                }

                ret -= (mRealCurrentSentenceIndex - getRealStartIndex()) * MyLyricPreference.line_height;
            }
        }
        return ret;
    }

    /**
     * Counts display lines whose source index matches and stops at the first larger index, so it
     * relies on the list being ordered by source index. An absent index gives 0.
     */
    private int getSentennceLineNum(List<LyricSentence> real, int index) {
        int lineNum = 0;
        for (int i = 0; i < real.size(); i++) {
            LyricSentence lyricSentence = real.get(i);
            if (lyricSentence.getIndex() == index) {
                lineNum++;
            }
            if (lyricSentence.getIndex() > index)
                break;
        }
        return lineNum;
    }

    /**
     * align_type 0 is left at left_margin, 1 is centred and 2 is right-aligned with left_margin as
     * the right gap; other values give 0. For view 720 and text 300, centre is 210 and right is
     * 380.
     */
    private float getLyricOffsetX(String text, int lenght) {
        float ret = 0;
        int tmpwidth = mViewWidth - lenght;
        switch (MyLyricPreference.align_type) {
        case 0:
            ret = MyLyricPreference.left_margin;
            break;
        case 1:
            ret = tmpwidth >> 1;
            break;
        case 2:
            ret = tmpwidth - MyLyricPreference.left_margin;
            break;
        default:
            break;
        }
        return ret;
    }
    
    /**
     * First display line of the current source sentence, or 0 when none matches, which cannot be
     * told apart from a real 0.
     */
    private int getRealStartIndex() {
        int index = 0;
        for (LyricSentence tmp : mAllRealSentences) {
            if (tmp.getIndex() == mCurrentSentenceIndex) {
                index = tmp.getRealIndex();
                break;
            }
        }
        return index;
    }

    /**
     * Receives the chosen sentence's timestamp, cast to int.
     */
    public interface  SeekToCallback {
        public void seekTo(int pos);
    }

    private SeekToCallback mSeekToCallback = null;

    public void setSeekToCallback(SeekToCallback cb) {
        this.mSeekToCallback = cb;
    }

    private float downTime = -1, upTime = -1, moveTime = -1, downY = -1, moveY = -1;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mIsInitRend) {
            return super.onTouchEvent(event);
        }
        if (!isCanTouch()) {
            return super.onTouchEvent(event);
        }
        // Returning true below consumes every event once rendered and touchable, so ScrollView's
        // own scrolling does not run then.
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            mSeekBeginIndex = mRealCurrentSentenceIndex;
            // Setting mIsDraging blocks rend until the gesture ends.
            mIsDraging = true;
            mSeekStartY = event.getY();
            downTime = event.getEventTime();
            downY = event.getY();
            break;

        case MotionEvent.ACTION_UP:
            upTime = event.getEventTime();
            moveY = event.getY();
            // A gesture counts as a seek only if it lasts at least 150 ms and moves more than 10
            // px; shorter taps just end the drag.
            if (upTime - downTime >= 150 && Math.abs(moveY - downY) > 10) {
                seekToLyric(mSeekStartY, event.getY());
                if (mSeekToCallback != null)
                    mSeekToCallback.seekTo((int) getSeekToPos());
            }
            mSeekStartY = 0;
            mIsDraging = false;
            break;

        case MotionEvent.ACTION_MOVE:
            seekingLyric(mSeekStartY, event.getY());
            moveTime = event.getEventTime();
            moveY = event.getY();
            break;

        case MotionEvent.ACTION_CANCEL:
            seekToLyric(mSeekStartY, event.getY());
            if (mSeekToCallback != null && moveTime - downTime >= 150 && Math.abs(moveY - downY) > 10)
                mSeekToCallback.seekTo((int) getSeekToPos());
            mIsDraging = false;
            break;

        default:
            break;
        }
        // moveTime and moveY are not reset on DOWN, so this can use values from the last MOVE.
        // When they qualify, literal mode fills the whole line, mCurrentTime jumps to the seek
        // target and the view redraws.
        if (moveTime - downTime >= 150 && Math.abs(moveY - downY) > 10) {
            if (MyLyricPreference.literal_mode)
                mRealScrollX = this.mViewWidth;
            if (mAllRealSentences != null) {
                mCurrentTime = getSeekToPos();
            }
            postInvalidate();
        }
        return true;

    }

    /**
     * Maps the highlighted display line to its source sentence, updating mCurrentSentenceIndex as
     * a side effect, and returns that sentence's timestamp. Without data it returns 0.
     */
    private long getSeekToPos() {
        long realCurrentTime = 0;
        if (mAllRealSentences != null && mRealCurrentSentenceIndex >= 0 && mRealCurrentSentenceIndex < mAllRealSentences.size()) {
            LyricHelper.LyricSentence lyricSentence = mAllRealSentences
                    .get(mRealCurrentSentenceIndex);
            mCurrentSentenceIndex = lyricSentence.getIndex();
        }
        if (mAllSentences != null && mCurrentSentenceIndex <= mAllSentences.size() - 1) {
            realCurrentTime = mAllSentences.get(mCurrentSentenceIndex).getTimestamp();
        }
        return realCurrentTime;
    }

    private void seekingLyric(float startY, float curY) {
        mRealCurrentSentenceIndex = mSeekBeginIndex - (int) (curY - startY) / MyLyricPreference.line_height;
        mRealScrollY = MyLyricPreference.line_height - ((curY - startY)
                % MyLyricPreference.line_height);
        // Clamps to the first or last display line and resets scroll Y to one line_height.
        if (mRealCurrentSentenceIndex <= 0) {
            mRealCurrentSentenceIndex = 0;
            mRealScrollY = MyLyricPreference.line_height;
        } else if (mRealCurrentSentenceIndex >= mRealTotalSentencesNum - 1) {
            mRealCurrentSentenceIndex = mRealTotalSentencesNum - 1;
            mRealScrollY = MyLyricPreference.line_height;
        }
    }

    private void seekToLyric(float startY, float curY) {

        mRealCurrentSentenceIndex = mSeekBeginIndex - (int) (curY - startY) / MyLyricPreference.line_height;
        mRealScrollY = (float) ((curY - startY) % MyLyricPreference.line_height);
        // Round to the nearer line: a remainder beyond half a line_height moves one more sentence
        // in the drag direction, e.g. a downward remainder of 40 of 60 subtracts 1.
        mRealCurrentSentenceIndex -= Math.round(mRealScrollY / MyLyricPreference.line_height);
        if (mRealCurrentSentenceIndex >= mRealTotalSentencesNum - 1) {
            mRealCurrentSentenceIndex = mRealTotalSentencesNum - 1;
            mRealScrollY = MyLyricPreference.line_height;
        } else if (mRealCurrentSentenceIndex <= 0) {
            mRealCurrentSentenceIndex = 0;
            mRealScrollY = MyLyricPreference.line_height;
        }
    }
    
    /**
     * Uses the density-adjusted size when UIUtil has an instance, else the raw Config size.
     * line_space equals the font size, so line_height is twice it; e.g. 24 gives 48.
     */
    private void initPreferences() {
        float textSize = Config.manual_lyrics_font_size;
        if(UIUtil.getInstance() != null)
            textSize = UIUtil.getInstance().getTextSizeAjustDensity(textSize);
        MyLyricPreference.font_size = (int) textSize;
        MyLyricPreference.line_space = (int) (1.0f * textSize);
        textSize = Config.manual_lyrics_font_size;
        if(UIUtil.getInstance() != null)
            textSize = UIUtil.getInstance().getTextSizeAjustDensity(textSize);
        MyLyricPreference.current_font_size = (int) textSize;
        MyLyricPreference.line_height = MyLyricPreference.font_size + MyLyricPreference.line_space;
    }

    private List<LyricHelper.LyricSentence> getRealSentenceList(Collection<Sentence> srcList) {
        LyricHelper tmp = new LyricHelper();
        // Wrap width is the view width minus both margins, e.g. 720 - 80 = 640.
        int lineWidth = mViewWidth - MyLyricPreference.left_margin - MyLyricPreference.right_margin;
        return tmp.getRealSentence(mLyricData, lineWidth, myPaint);
    }

    /**
     * A single-line sentence returns its first display line. Progress past the full sentence width
     * returns the line after the sentence. Otherwise line widths are summed until they reach
     * mScrollX; for lines of 250 and 200 and scroll 300, the sum reaches 450 on the second line,
     * giving index + 1.
     */
    private int getRealCurrentSentenceIndex() {
        // 取得当前歌词的行数
        int index = getRealStartIndex();
        int lineNum = getSentennceLineNum(mAllRealSentences, mCurrentSentenceIndex);
        if(lineNum == 1)
            return index;
        if(mScrollX > myPaint.measureText(mCurrentSentenceContent))
            return index + lineNum;
        else {
            // Returns 0 rather than reading past the list when the wrapped lines of the current
            // sentence would run past the last real line.
            if (index + lineNum > mRealTotalSentencesNum)
                return 0;
            float count = 0;
            int line = 0;
            for (line = 0; line < lineNum; line++) {
                LyricSentence rstmp = mAllRealSentences.get(line + index);
                count += myPaint.measureText(rstmp.getContent());
                if(count >= mScrollX)
                    break;
            }
            // If no line reached mScrollX, the loop leaves line at lineNum.
            index += line;
            return index;
        }
    }

    public boolean isCanTouch() {
        return mIsCanTouch;
    }

    /**
     * When false, touches go to ScrollView's default handling instead of seeking.
     */
    public void setCanTouch(boolean canTouch) {
        mIsCanTouch = canTouch;
    }
}
