/*
 * Plays a slideshow of image files on a transparent surface kept above other views, bringing each
 * picture in with one of seven transition effects. The owner supplies file paths and playback
 * settings. A single drawing thread, started on the first surface creation, loops: it locks the
 * canvas, waits, clears it and calls computerBitmap, which picks the next file, decodes it and
 * advances the chosen effect by one frame. Once an effect finishes, the picture is redrawn
 * unchanged until a hold counter runs out. Surface callbacks and the pause, resume and stop
 * methods drive the thread through a shared state field, and surfaceDestroyed takes the thread's
 * lock so no pass is left drawing on a gone surface.
 */
package com.garretra.kshare.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import cn.symetix.gonghui.R;

import com.garretra.kshare.utils.ImageUtil;
import com.garretra.kshare.utils.UIUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

public class ShowPicView extends SurfaceView implements SurfaceHolder.Callback {

	/**
	 * Created by setTotalNum and null until that is called with a nonzero count; computerBitmap
	 * shows the preparing message while it is null or empty. It is synchronized because the owner
	 * adds paths while the drawing thread reads its size and entries.
	 */
	public List<String> filePaths ;
	
	/**
	 * Made once in the constructor; a Java thread can be started only once, so later surface
	 * creations resume it instead.
	 */
	private ViewThread thread ;
	private Context mContext ;
	/**
	 * When 0, computerBitmap shows the no-pictures message even if paths were loaded.
	 */
	private int totalNum = 0 ;
	private boolean threadStarted = false ;
	
	/**
	 * 0 picks a random effect for every picture; a value n selects effect n-1, so 1 to 7 map onto
	 * the seven effects.
	 */
	private int mDrawType;
	/**
	 * Milliseconds the thread sleeps before each frame while an effect or error text is running.
	 */
	private int mDrawSwitchTime;
	/**
	 * Each picture is held for mShowTime*10 passes of 300 ms after its effect ends, so 2 gives 20
	 * passes, about 6 seconds.
	 */
	private int mShowTime;
	/**
	 * 0 steps through the paths in order and wraps to the first; any other value picks a random
	 * index each time.
	 */
	private int mReadFileType;
	
	private static final int THREAD_STATE_STOP = 0;
	private static final int THREAD_STATE_RUN = 1;
	private static final int THREAD_STATE_PAUSE = 2;

	/**
	 * Read by the drawing loop and by pause/resume on the caller's thread; written only by
	 * ViewThread.
	 */
	private int mThreadState;
		
	public ShowPicView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		mContext =  context;
		
		SurfaceHolder holder = getHolder();
		
		// Keeps the surface above the window and transparent, so cleared pixels show what lies
		// beneath the view.
		setZOrderOnTop(true);
		holder.setFormat(PixelFormat.TRANSPARENT);
		
		holder.addCallback(this); 
		
		mDrawType = 0;
		mDrawSwitchTime = 0;
		mShowTime = 0;
		mReadFileType = 0;
				
		// create thread only; it's started in surfaceCreated()
		thread = new ViewThread(holder);
		setFocusable(false);
	}
	
	/**
	 * Must be called with a nonzero count before addLoadFile, which otherwise finds filePaths
	 * null. Each such call replaces the list with a new empty one; num 0 leaves any current list
	 * in place.
	 */
	public void setTotalNum(int num)
	{
		this.totalNum = num ;
		if(num != 0)
			filePaths = Collections.synchronizedList(new ArrayList<String>(num));
	}
	
	public void addLoadFile(String filename)
	{
		filePaths.add(filename);		
	}
	
	public void setDrawType(int value)
	{
		mDrawType = value;
	}

	public void setDrawSwitchTime(int value)
	{
		mDrawSwitchTime = value;
	}

	public void setShowTime(int value)
	{
		mShowTime = value;
	}

	public void setReadFileType(int value)
	{
		mReadFileType = value;
	}
	
	/**
	 * Only a running thread is paused; the loop then polls every 300 ms without touching the
	 * surface.
	 */
	public void pauseThread() {
		if(mThreadState == THREAD_STATE_RUN)
		{
			thread.setThreadState(THREAD_STATE_PAUSE);
		}
	}

	/**
	 * The flag is acted on only while run is still looping.
	 */
	public void resumeThread() {		
		if(mThreadState == THREAD_STATE_PAUSE || mThreadState == THREAD_STATE_STOP)
		{
			thread.setThreadState(THREAD_STATE_RUN);
		}
	}

	/**
	 * STOP ends the run loop after its current pass; the join is retried until it completes
	 * without interruption. If the thread was never started, join returns at once.
	 */
	public void stopThread() {
		boolean retry = true;
		thread.setThreadState(THREAD_STATE_STOP);
		while (retry) {
			try {
				thread.join();
				retry = false;
			} catch (InterruptedException e) {
			}
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		// Used to center pictures and place text; both values are 0 until this first runs.
		thread.setScreenSize(width, height);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {		
		// The first creation starts the thread; later creations, which follow a pause by
		// surfaceDestroyed, only resume it.
		if (!threadStarted) {
			threadStarted = true;
			thread.setThreadState(THREAD_STATE_RUN);
			thread.start();
		}
		else
		{
			resumeThread();			
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// waits for the drawing pass under way to post its canvas before the surface goes
		synchronized (thread) {
			pauseThread();
		}
	}

	/**
	 * Each loop pass renders one whole frame of the current effect or status message, because the
	 * canvas is cleared every pass.
	 */
	private class ViewThread extends Thread {
		private SurfaceHolder mSurfaceHolder;
		private int mScreenWidth;
		private int mScreenHeight;
		private Bitmap mDrawingBitmap;
		private boolean mDrawing;
		/**
		 * Set to mShowTime*10 when a picture is chosen and counted down once per 300 ms pass after
		 * its effect ends, or once per pass by showText. A new picture is chosen only when this is
		 * 0 or less and mDrawing is false.
		 */
		private int mShowDelayCounter;
		private Random mRnd;
		/**
		 * Effect progress: pixels revealed or moved, or the alpha value during the fade.
		 */
		private int mMovingDistance;
		/**
		 * Each effect clamps this to the distance left, so the last frame lands exactly on the end
		 * and later hold frames add 0.
		 */
		private int mStep;
		private Rect mDrawSrcRect;
		private Rect mDrawDstRect;
		/**
		 * 0 to 6 select an effect; 7 means decoding failed and the file's path is shown as text.
		 */
		private int mCurrentDrawType;
		private int mReadFileIndex;

		private Paint mPaint;

		/**
		 * Bounce state of the status text: true moves right; the position is its x in pixels.
		 */
		private boolean mTextMoveDirection;
		private int mTextMovePosition;
		
		private static final int DRAW_TYPE_VMOVE = 0;
		private static final int DRAW_TYPE_HMOVE = 1;
		private static final int DRAW_TYPE_VMELT = 2;
		private static final int DRAW_TYPE_HMELT = 3;
		private static final int DRAW_TYPE_APHLA = 4;
		private static final int DRAW_TYPE_VBYC = 5;
		private static final int DRAW_TYPE_HBYC = 6;
		private static final int DRAW_TYPE_MAX = 7;
		
		/**
		 * Band size in pixels for the strip effects, used as a height vertically and as a width
		 * horizontally.
		 */
		private static final int BYC_ITEM_HIGHT = 40;
		private static final int BYC_STEP = 2;
		private static final int MOVE_STEP = 15;
		private static final int ALPHA_STEP = 4;
		
		public ViewThread(SurfaceHolder surfaceHolder) {
			mSurfaceHolder = surfaceHolder;
			mThreadState = THREAD_STATE_STOP;
			
			mPaint = new Paint();
	    	mPaint.setSubpixelText(true);
	    	mPaint.setAntiAlias(true);
	    	
	    	mDrawingBitmap = null;
	    	
    		mCurrentDrawType = DRAW_TYPE_VMOVE;

	    	// mShowTime is still 0 here, so the first pass chooses a picture at once.
	    	mShowDelayCounter = mShowTime; 
	    	
	    	mReadFileIndex = 0;

	    	mDrawing = false;
	    	mRnd = new Random();
	    	mMovingDistance = 0;
	    	mDrawSrcRect= new Rect();
	    	mDrawDstRect= new Rect();

	    	mTextMoveDirection = true; 
	    	mTextMovePosition = 0;
		}

		public void setThreadState(int threadState) {
			mThreadState = threadState;
		}

		public void setScreenSize(int width, int height) {
			mScreenWidth = width;
			mScreenHeight = height;
		}
		
		/**
		 * Returns false for an index past the end of the list or when decoding gives null, keeping
		 * the previous bitmap. On success the old drawing bitmap is recycled and replaced.
		 */
		private boolean decodeBitmap(int index) 
		{
			boolean bGood = false;
			Bitmap src = null;
			
			int fileListCount = filePaths.size();
			if(index >= fileListCount)
				return false;
			
			// Both target dimensions are the UIUtil screen width, with CROP scaling.
			src = ImageUtil.decodeFile(filePaths.get(index),UIUtil.getInstance().getmScreenWidth(), UIUtil.getInstance().getmScreenWidth(), ImageUtil.ScalingLogic.CROP);
			if(src!=null)
			{	
				Bitmap scaledBitmap = ImageUtil.createScaledBitmap(src, UIUtil.getInstance().getmScreenWidth(), UIUtil.getInstance().getmScreenWidth(), ImageUtil.ScalingLogic.CROP );
				// The decoded source is recycled right after scaling; only scaledBitmap is kept.
				src.recycle();
				src = null;
				
				if(mDrawingBitmap != null && !mDrawingBitmap.isRecycled())
				{
					mDrawingBitmap.recycle();
					mDrawingBitmap = null;
				}
				
				mDrawingBitmap = scaledBitmap;
				bGood = true;
			}
			else
			{
				bGood = false;
			}
			
			return bGood;
		}

		/**
		 * Slides the picture in from the top edge and then down to vertical center. Until the
		 * whole bitmap is visible, its bottom mMovingDistance rows are drawn at y 0; after that
		 * the full bitmap moves down. Example: bitmap 720, screen 1280 gives DrawHeight 1000; at
		 * distance 900 the picture's top is at 180, and it ends at 280, which is (1280-720)/2.
		 */
		private void verticalMove(Canvas canvas, boolean newDraw){
			if(newDraw)	{
				mMovingDistance = 0;
				mStep = MOVE_STEP;
				mDrawSrcRect.left = 0;
				// Top equals bottom, so the first frame draws an empty rect.
				mDrawSrcRect.top = mDrawingBitmap.getHeight();
				mDrawSrcRect.right = mDrawingBitmap.getWidth();
				mDrawSrcRect.bottom = mDrawingBitmap.getHeight();
				mDrawDstRect.left = (mScreenWidth - mDrawingBitmap.getWidth()) / 2;
				mDrawDstRect.top = 0;
				mDrawDstRect.right = mDrawDstRect.left + mDrawSrcRect.width();
				mDrawDstRect.bottom = mDrawDstRect.top + mDrawSrcRect.height();
			}else{
				// The end distance is the bitmap height plus the centered top offset, since
				// (h+H)/2 = h + (H-h)/2.
				int DrawHeight = (mDrawingBitmap.getHeight() + mScreenHeight) / 2;
				if(mStep > DrawHeight - mMovingDistance)
					mStep = DrawHeight - mMovingDistance; 
				mMovingDistance += mStep;
				
				if(mMovingDistance >= DrawHeight)
					mDrawing = false;

				mDrawSrcRect.left = 0;
				if(mDrawingBitmap.getHeight() > mMovingDistance)
					mDrawSrcRect.top = mDrawingBitmap.getHeight() - mMovingDistance;
				else
					mDrawSrcRect.top = 0;
				mDrawSrcRect.right = mDrawingBitmap.getWidth();
				mDrawSrcRect.bottom = mDrawingBitmap.getHeight();
				mDrawDstRect.left = (mScreenWidth - mDrawingBitmap.getWidth()) / 2;
				if(mDrawingBitmap.getHeight() > mMovingDistance)
					mDrawDstRect.top = 0;
				else
					mDrawDstRect.top = mMovingDistance - mDrawingBitmap.getHeight();
				mDrawDstRect.right = mDrawDstRect.left + mDrawSrcRect.width();
				mDrawDstRect.bottom = mDrawDstRect.top + mDrawSrcRect.height();
			}
			
			canvas.drawBitmap(mDrawingBitmap, mDrawSrcRect, mDrawDstRect, mPaint);
		}

		/**
		 * Works like verticalMove along x: the rightmost columns appear at the left edge, then the
		 * picture moves right to horizontal center while staying vertically centered.
		 */
		private void horizontalMove(Canvas canvas, boolean newDraw){
			if(newDraw)	{
				mMovingDistance = 0;
				mStep = MOVE_STEP;
				mDrawSrcRect.left = mDrawingBitmap.getWidth();
				mDrawSrcRect.top = 0;
				mDrawSrcRect.right = mDrawingBitmap.getWidth();
				mDrawSrcRect.bottom = mDrawingBitmap.getHeight();
				mDrawDstRect.left = 0;
				mDrawDstRect.top = (mScreenHeight - mDrawingBitmap.getHeight()) / 2;
				mDrawDstRect.right = mDrawDstRect.left + mDrawSrcRect.width();
				mDrawDstRect.bottom = mDrawDstRect.top + mDrawSrcRect.height();
			}else{
				int DrawWidth = (mDrawingBitmap.getWidth() + mScreenWidth) / 2;
				if(mStep > DrawWidth - mMovingDistance)
					mStep = DrawWidth - mMovingDistance; 
				mMovingDistance += mStep;
				
				if(mMovingDistance >= DrawWidth)
					mDrawing = false;

				if(mDrawingBitmap.getWidth() > mMovingDistance)
					mDrawSrcRect.left = mDrawingBitmap.getWidth() - mMovingDistance;
				else
					mDrawSrcRect.left = 0;
				mDrawSrcRect.top = 0;
				mDrawSrcRect.right = mDrawingBitmap.getWidth();
				mDrawSrcRect.bottom = mDrawingBitmap.getHeight();
				if(mDrawingBitmap.getWidth() > mMovingDistance)
					mDrawDstRect.left = 0;
				else
					mDrawDstRect.left = mMovingDistance - mDrawingBitmap.getWidth();
				mDrawDstRect.top = (mScreenHeight - mDrawingBitmap.getHeight()) / 2;
				mDrawDstRect.right = mDrawDstRect.left + mDrawSrcRect.width();
				mDrawDstRect.bottom = mDrawDstRect.top + mDrawSrcRect.height();
			}
			
			canvas.drawBitmap(mDrawingBitmap, mDrawSrcRect, mDrawDstRect, mPaint);
		}

		/**
		 * Reveals the centered picture from the top, MOVE_STEP rows per frame. The destination
		 * height equals the source height, so nothing is stretched; a 720-row bitmap takes 48
		 * frames.
		 */
		private void verticalMelt(Canvas canvas, boolean newDraw){
			if(newDraw)	{
				mMovingDistance = 0;
				mStep = MOVE_STEP;
				mDrawSrcRect.left = 0;
				mDrawSrcRect.top = 0;
				mDrawSrcRect.right = mDrawingBitmap.getWidth();
				mDrawSrcRect.bottom = mMovingDistance;
				mDrawDstRect.left = (mScreenWidth - mDrawingBitmap.getWidth()) / 2;
				mDrawDstRect.top = (mScreenHeight - mDrawingBitmap.getHeight()) / 2;
				mDrawDstRect.right = mDrawDstRect.left + mDrawSrcRect.width();
				mDrawDstRect.bottom = mDrawDstRect.top + mDrawSrcRect.height();
			}else{
				if(mStep > mDrawingBitmap.getHeight() - mMovingDistance)
					mStep = mDrawingBitmap.getHeight() - mMovingDistance; 
				mMovingDistance += mStep;
				
				if(mMovingDistance >= mDrawingBitmap.getHeight())
					mDrawing = false;

				mDrawSrcRect.left = 0;
				mDrawSrcRect.top = 0;
				mDrawSrcRect.right = mDrawingBitmap.getWidth();
				mDrawSrcRect.bottom = mMovingDistance;
				mDrawDstRect.left = (mScreenWidth - mDrawingBitmap.getWidth()) / 2;
				mDrawDstRect.top = (mScreenHeight - mDrawingBitmap.getHeight()) / 2;
				mDrawDstRect.right = mDrawDstRect.left + mDrawSrcRect.width();
				mDrawDstRect.bottom = mDrawDstRect.top + mDrawSrcRect.height();
			}
			
			canvas.drawBitmap(mDrawingBitmap, mDrawSrcRect, mDrawDstRect, mPaint);
		}

		/**
		 * Reveals the centered picture from the left, MOVE_STEP columns per frame.
		 */
		private void horizontalMelt(Canvas canvas, boolean newDraw){
			if(newDraw)	{
				mMovingDistance = 0;
				mStep = MOVE_STEP;
				mDrawSrcRect.left = 0;
				mDrawSrcRect.top = 0;
				mDrawSrcRect.right = mMovingDistance;
				mDrawSrcRect.bottom = mDrawingBitmap.getHeight();
				mDrawDstRect.left = (mScreenWidth - mDrawingBitmap.getWidth()) / 2;
				mDrawDstRect.top = (mScreenHeight - mDrawingBitmap.getHeight()) / 2;
				mDrawDstRect.right = mDrawDstRect.left + mDrawSrcRect.width();
				mDrawDstRect.bottom = mDrawDstRect.top + mDrawSrcRect.height();
			}else{
				if(mStep > mDrawingBitmap.getWidth() - mMovingDistance)
					mStep = mDrawingBitmap.getWidth() - mMovingDistance; 
				mMovingDistance += mStep;
				
				if(mMovingDistance >= mDrawingBitmap.getWidth())
					mDrawing = false;

				mDrawSrcRect.left = 0;
				mDrawSrcRect.top = 0;
				mDrawSrcRect.right = mMovingDistance;
				mDrawSrcRect.bottom = mDrawingBitmap.getHeight();
				mDrawDstRect.left = (mScreenWidth - mDrawingBitmap.getWidth()) / 2;
				mDrawDstRect.top = (mScreenHeight - mDrawingBitmap.getHeight()) / 2;
				mDrawDstRect.right = mDrawDstRect.left + mDrawSrcRect.width();
				mDrawDstRect.bottom = mDrawDstRect.top + mDrawSrcRect.height();
			}
			
			canvas.drawBitmap(mDrawingBitmap, mDrawSrcRect, mDrawDstRect, mPaint);
		}

		/**
		 * Reveals every 40-row band of the centered picture at once, BYC_STEP rows per frame, so
		 * the effect takes 20 frames whatever the bitmap height.
		 */
		private void verticalBYC(Canvas canvas, boolean newDraw){
			if(newDraw)	{
				mMovingDistance = 0;
				mStep = BYC_STEP;
				mDrawSrcRect.left = 0;
				mDrawSrcRect.top = 0;
				mDrawSrcRect.right = mDrawingBitmap.getWidth();
				mDrawSrcRect.bottom = mMovingDistance;
				mDrawDstRect.left = (mScreenWidth - mDrawingBitmap.getWidth()) / 2;
				mDrawDstRect.top = (mScreenHeight - mDrawingBitmap.getHeight()) / 2;
				mDrawDstRect.right = mDrawDstRect.left + mDrawSrcRect.width();
				mDrawDstRect.bottom = mDrawDstRect.top + mDrawSrcRect.height();
			}else{
				if(mStep > BYC_ITEM_HIGHT - mMovingDistance)
					mStep = BYC_ITEM_HIGHT - mMovingDistance; 
				mMovingDistance += mStep;
				
				if(mMovingDistance >= BYC_ITEM_HIGHT)
					mDrawing = false;

				mDrawSrcRect.left = 0;
				mDrawSrcRect.top = 0;
				mDrawSrcRect.right = mDrawingBitmap.getWidth();
				mDrawSrcRect.bottom = mMovingDistance;
				mDrawDstRect.left = (mScreenWidth - mDrawingBitmap.getWidth()) / 2;
				mDrawDstRect.top = (mScreenHeight - mDrawingBitmap.getHeight()) / 2;
				mDrawDstRect.right = mDrawDstRect.left + mDrawSrcRect.width();
				mDrawDstRect.bottom = mDrawDstRect.top + mDrawSrcRect.height();
			}

			// Number of bands the loop draws before the last one. Example: height 100 gives 99/40
			// = 2, so bands are drawn at 0 and 40, then a last band at 80 whose bottom is clipped
			// to 100. The -1 makes height 80 give bands at 0 and 40 rather than an extra band
			// starting at 80.
			int bycCounter = (mDrawingBitmap.getHeight() - 1) / BYC_ITEM_HIGHT;
			// Copies, so the member rects stay on the first band for the next frame.
			Rect sr = new Rect(mDrawSrcRect);
			Rect dr = new Rect(mDrawDstRect);
			for(int i = 0; i < bycCounter; i++) {
				canvas.drawBitmap(mDrawingBitmap, sr, dr, mPaint);
				sr.top += BYC_ITEM_HIGHT;
				sr.bottom += BYC_ITEM_HIGHT;
				dr.top += BYC_ITEM_HIGHT;
				dr.bottom += BYC_ITEM_HIGHT;
			}
			// Clipping keeps the source inside the bitmap and shrinks the destination to match.
			if(sr.bottom > mDrawingBitmap.getHeight()) {
				sr.bottom = mDrawingBitmap.getHeight();
				dr.bottom = dr.top + sr.height();
			}
			canvas.drawBitmap(mDrawingBitmap, sr, dr, mPaint);
		}

		/**
		 * Column version of verticalBYC: each 40-column band grows from its left edge.
		 */
		private void horizontalBYC(Canvas canvas, boolean newDraw){
			if(newDraw)	{
				mMovingDistance = 0;
				mStep = BYC_STEP;
				mDrawSrcRect.left = 0;
				mDrawSrcRect.top = 0;
				mDrawSrcRect.right = mMovingDistance;
				mDrawSrcRect.bottom = mDrawingBitmap.getHeight();
				mDrawDstRect.left = (mScreenWidth - mDrawingBitmap.getWidth()) / 2;
				mDrawDstRect.top = (mScreenHeight - mDrawingBitmap.getHeight()) / 2;
				mDrawDstRect.right = mDrawDstRect.left + mDrawSrcRect.width();
				mDrawDstRect.bottom = mDrawDstRect.top + mDrawSrcRect.height();
			}else{
				if(mStep > BYC_ITEM_HIGHT - mMovingDistance)
					mStep = BYC_ITEM_HIGHT - mMovingDistance; 
				mMovingDistance += mStep;
				
				if(mMovingDistance >= BYC_ITEM_HIGHT)
					mDrawing = false;

				mDrawSrcRect.left = 0;
				mDrawSrcRect.top = 0;
				mDrawSrcRect.right = mMovingDistance;
				mDrawSrcRect.bottom = mDrawingBitmap.getHeight();
				mDrawDstRect.left = (mScreenWidth - mDrawingBitmap.getWidth()) / 2;
				mDrawDstRect.top = (mScreenHeight - mDrawingBitmap.getHeight()) / 2;
				mDrawDstRect.right = mDrawDstRect.left + mDrawSrcRect.width();
				mDrawDstRect.bottom = mDrawDstRect.top + mDrawSrcRect.height();
			}

			int bycCounter = (mDrawingBitmap.getWidth() - 1) / BYC_ITEM_HIGHT;
			Rect sr = new Rect(mDrawSrcRect);
			Rect dr = new Rect(mDrawDstRect);
			for(int i = 0; i < bycCounter; i++) {
				canvas.drawBitmap(mDrawingBitmap, sr, dr, mPaint);
				sr.left += BYC_ITEM_HIGHT;
				sr.right += BYC_ITEM_HIGHT;
				dr.left += BYC_ITEM_HIGHT;
				dr.right += BYC_ITEM_HIGHT;
			}
			if(sr.right > mDrawingBitmap.getWidth()) {
				sr.right = mDrawingBitmap.getWidth();
				dr.right = dr.left + sr.width();
			}
			canvas.drawBitmap(mDrawingBitmap, sr, dr, mPaint);
		}

		/**
		 * Fades the centered picture in by raising the paint alpha from 0 in steps of ALPHA_STEP.
		 * 63 steps of 4 reach 252, and a clamped step of 3 ends at 255, which leaves the shared
		 * paint opaque for later effects.
		 */
		private void Alpha(Canvas canvas, boolean newDraw){
			if(newDraw)	{
				mMovingDistance = 0;
				mStep = ALPHA_STEP;
				mDrawSrcRect.left = 0;
				mDrawSrcRect.top = 0;
				mDrawSrcRect.right = mDrawingBitmap.getWidth();
				mDrawSrcRect.bottom = mDrawingBitmap.getHeight();
				mDrawDstRect.left = (mScreenWidth - mDrawingBitmap.getWidth()) / 2;
				mDrawDstRect.top = (mScreenHeight - mDrawingBitmap.getHeight()) / 2;
				mDrawDstRect.right = mDrawDstRect.left + mDrawSrcRect.width();
				mDrawDstRect.bottom = mDrawDstRect.top + mDrawSrcRect.height();
				mPaint.setAlpha(mMovingDistance);
			}else{
				if(mStep > 255 - mMovingDistance)
					mStep = 255 - mMovingDistance; 
				mMovingDistance += mStep;
				
				if(mMovingDistance >= 255)
					mDrawing = false;

				mPaint.setAlpha(mMovingDistance);
			}
			
			canvas.drawBitmap(mDrawingBitmap, mDrawSrcRect, mDrawDstRect, mPaint);
		}

		/**
		 * Bounces a red line of text 1 pixel per pass between x 0 and the screen width less the
		 * text width, at half the screen height. It also counts down the hold counter and ends the
		 * drawing state, which times the decode error text at mShowTime*10 passes before the next
		 * file is tried.
		 */
		private void showText(String text, Canvas canvas) {
			mPaint.setColor(Color.RED);
		    mPaint.setTextSize(30);
		    mPaint.setAntiAlias(true);
		    
		    float fontlen = mPaint.measureText(text);
		    if(mTextMoveDirection) {
		    	mTextMovePosition++;
		    	if(mTextMovePosition >= mScreenWidth - fontlen) {
		    		mTextMoveDirection = false;
		    	}
		    }else {
		    	mTextMovePosition--;
		    	if(mTextMovePosition <= 0)
		    		mTextMoveDirection = true;
		    }
		    
	    	if(mShowDelayCounter > 0) {
	    		mShowDelayCounter--;
	    	}
	    	// With no show time the counter is already 0, and the text still ends its pass.
	    	if(mShowDelayCounter <= 0) {
	    		mDrawing = false;
	    	}
		    
			canvas.drawText(text, mTextMovePosition, mScreenHeight / 2, mPaint);
		}
		
		/**
		 * Decides what one frame shows: the preparing message while there are no paths, the
		 * no-pictures message when totalNum is 0, and otherwise the current picture's effect. A
		 * new picture and effect are chosen only between pictures, when no effect is running and
		 * the hold counter has run out.
		 */
		private void computerBitmap(Canvas screen) {
			boolean newDraw = false;
			int fileListCount;

			if(filePaths == null){
				String showStr = mContext.getString(R.string.play_photo_preparing);
				showText(showStr, screen);
			}else if((fileListCount = filePaths.size()) == 0){
				String showStr = mContext.getString(R.string.play_photo_preparing);
				showText(showStr, screen);
			}else if(totalNum == 0){
				String showStr = mContext.getString(R.string.play_photo_no_pictures);
				showText(showStr, screen);
			}else {

				if(!mDrawing && mShowDelayCounter <= 0){
					if(mReadFileType == 0){
						// Example with 3 paths: the index goes 1, 2, then wraps to 0.
						mReadFileIndex = mReadFileIndex >= fileListCount - 1 ? 0 : mReadFileIndex + 1;
					}else{
						mReadFileIndex = mRnd.nextInt(fileListCount);
					}
					// Set before decoding, so a failed decode still counts as a running item and
					// is timed by showText.
					mDrawing = true;

					newDraw = true;
					boolean ret = decodeBitmap(mReadFileIndex);
					if(ret)
					{
						// 0 draws a random effect from 0 to 6; values 1 to 7 fix one effect.
						if(mDrawType == 0)
							mCurrentDrawType = mRnd.nextInt(DRAW_TYPE_MAX);
						else
							mCurrentDrawType = mDrawType - 1;
					}
					else
					{
						// Sends the switch to the error text instead of an effect.
						mCurrentDrawType = 7;
					}
					// The counter runs down only after the effect clears mDrawing, so the hold
					// starts after the animation.
					mShowDelayCounter = mShowTime * 10;
				}
							
				// Runs on every pass, during the hold too; the clamped step is 0 then, so the
				// finished frame is redrawn on the cleared canvas.
				switch(mCurrentDrawType) {
				case DRAW_TYPE_VMOVE:
					verticalMove(screen, newDraw);
					break;
				case DRAW_TYPE_HMOVE:
					horizontalMove(screen, newDraw);
					break;
				case DRAW_TYPE_VMELT:
					verticalMelt(screen, newDraw);
					break;
				case DRAW_TYPE_HMELT:
					horizontalMelt(screen, newDraw);
					break;
				case DRAW_TYPE_APHLA:
					Alpha(screen, newDraw);
					break;
				case DRAW_TYPE_VBYC:
					verticalBYC(screen, newDraw);
					break;
				case DRAW_TYPE_HBYC:
					horizontalBYC(screen, newDraw);
					break;
				case 7:
					String showStr = mContext.getString(R.string.play_photo_decode_error) + filePaths.get(mReadFileIndex);
					showText(showStr,screen);				
					break;
				// Other values draw nothing on the cleared canvas.
				default:
					break;
				}	
			}
		}

		@Override
		public void run() {
			// Polls the shared state: PAUSE sleeps 300 ms without touching the surface, RUN draws
			// one frame per pass, and STOP ends the loop.
			while (mThreadState != THREAD_STATE_STOP) {
				if (mThreadState == THREAD_STATE_PAUSE) {
					try {
						Thread.sleep(300);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					continue;
				}
				// A whole pass, from locking the canvas to posting it, runs under the thread's lock;
				// surfaceDestroyed takes the same lock, so it returns only once the pass is over.
				synchronized (this) {
					// Checked again under the lock: if surfaceDestroyed paused the thread while
					// this pass waited, no canvas is locked on the gone surface.
					if (mThreadState != THREAD_STATE_RUN) {
						continue;
					}
					Canvas screen = null;
					try {
						// lock the surface and take control of the canvas.
						screen = mSurfaceHolder.lockCanvas(null);
						synchronized (mSurfaceHolder) {
							try {
								// The delay before drawing sets the pace: 300 ms per hold pass,
								// mDrawSwitchTime per animation or error-text frame, and no sleep
								// at all while a status message shows with the counter at 0.
								if(!mDrawing){
									if(mShowDelayCounter > 0){
										Thread.sleep(300);
										mShowDelayCounter--;
									}
								}else{
									Thread.sleep(mDrawSwitchTime);
								}								
							} catch (InterruptedException e1) {
								e1.printStackTrace();
							}
							// lockCanvas can return null; nothing is then drawn or posted.
							if (screen != null) {
								screen.drawARGB(255, 0, 0, 0);
							
								// CLEAR makes every pixel transparent, so each frame starts empty
								// and computerBitmap redraws the whole picture state.
								screen.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
								computerBitmap(screen);
							}
						}
					} finally {
						// unlock the screen.
						if (screen != null) {
							// Posted in finally, so a locked canvas is always released even if
							// drawing throws.
							mSurfaceHolder.unlockCanvasAndPost(screen);
						}
					}
				}
			}
		}

	}
}
