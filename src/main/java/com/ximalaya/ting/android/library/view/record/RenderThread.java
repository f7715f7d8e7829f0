/*
 * Background loop that, about every 100 ms, locks the surface canvas, clears it and draws bars for
 * the amplitude list it takes from the view on each frame. What it draws depends on the view's
 * mode: right-aligned raw bars while recording, width-fitted bars in modes 2 and 4, and bars in
 * played and unplayed colours in mode 3. Modes 2 and 3 also get the cutter bitmap and a shaded
 * area after it. The controller passes in the surface through surfaceChanged, pauses, resumes and
 * stops the loop, and reads and moves the cutter, which is clamped to mEndPos.
 */
package com.ximalaya.ting.android.library.view.record;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.view.SurfaceHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * 绘制线程，负责在Surface上绘制波形、播放进度和剪切标记
 *
 */
public class RenderThread extends Thread {
	
	
	private static final int REFRESH_TIME = 100 ;//刷新时间

	/**
	 * Taken from the view at the start of each frame; it is also the lock held while that frame
	 * draws its bars.
	 */
	private List<Integer> mAmps;
	
	private int mWidth, mHeight, mBarPadding, mBarWidth, mBaseLine;
	
	private Paint mCutterPaint,mClearPaint;
	
	private volatile boolean mStop = false, mPause = false;
	
	/**
	 * Right edge in pixels of the last bar drawn in the latest frame; a pass sets it to 0 while it
	 * lays the bars out.
	 */
	private volatile int mEndPos;
	
	private volatile int mStartPos;

	private SurfaceHolder mSurfaceHolder;
	
	private WaveformView mView;
	
	private WaveformController mController;
	
	/**
	 * Scaled copy of mAmps fitted to the surface width; mLastAmpSize holds the source size it was
	 * built from, so an unchanged size reuses it unless a rebuild is forced.
	 */
	private List<Integer> mCachedScaledAmp = new ArrayList<Integer>();
	
	private int mLastAmpSize;
	
	private volatile int mCutterPos;
	
	public RenderThread(WaveformController controller,WaveformView view) {
		mController = controller;
		mView = view;
		mCutterPaint = new Paint();
		mClearPaint = new Paint();
		mWidth = mView.getWidth();
		mHeight = mView.getHeight();
		// The cutter starts at the right edge; the first edit frame in drawEditor pulls it back to
		// mEndPos.
		mCutterPos = mWidth;
	}

	/**
	 * 
	 * 更新绘制所用的Surface及尺寸
	 * 
	 * @param holder
	 */
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		this.mSurfaceHolder = holder;
		this.mWidth = width;
		this.mHeight = height;
	}
	
	// Pause the drawing thread
	public void pauseRender() {
		mPause = true;
	}

	// Resume the drawing thread
	public void resumeRender() {
		mPause = false;
		synchronized (this) {
			notify();
		}
	}

	// Stop the drawing thread
	public void stopRender() {
		mStop = true;
		synchronized (this) {
			notify();
		}
	}
	
	private void clearCanvas(Canvas canvas){
		// CLEAR wipes every pixel to transparent; the paint is then set back to SRC.
		mClearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));	
		canvas.drawPaint(mClearPaint); 	
		mClearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));	
	}
	
	private void drawBase(Canvas canvas){
	}
	
	private void drawEditor(Canvas canvas){
		// The cutter is drawn at lower opacity while the user is dragging it.
		if(mController.isInDrag()){
			mCutterPaint.setAlpha(155);
		}else{
			mCutterPaint.setAlpha(255);
		}
		if(mCutterPos > mEndPos){
			mCutterPos = mEndPos;
		}
		// The bitmap is placed so that its right edge sits on mCutterPos.
		canvas.drawBitmap(mController.getScaledCutter(), mCutterPos - mController.getScaledCutterWidth(), 0, mCutterPaint);	
		//遮盖剪切位置之后的区域
		Paint p = PaintBuffer.obtain();
		p.setColor(Color.parseColor("#eceef1"));
		p.setAlpha(200);
		canvas.drawRect(mCutterPos, 0, mWidth, mHeight, p);
		PaintBuffer.recycle(p);
	}

	private void drawWaveform(Canvas canvas){
		List<Integer> amps ;
		boolean isRecording = true;
		// Modes 2, 3 and 4 stretch or squeeze the amplitudes to fill the width; other modes draw
		// the raw list one bar per sample.
		if(mView.getMode() == 2 || mView.getMode() == 3 || mView.getMode() == 4){
			isRecording = false;
			amps  = computeScaledAmp(false);
		}else{
			amps = mAmps;
		}
		if(amps == null)
			return;
		int size = amps.size();
		if(size==0)
			return;
		int wf = (size - 1) * (mBarWidth + mBarPadding) + mBarWidth;
		mStartPos = 0;
		mEndPos = 0;
		int end = 0;
		// With too many bars to fit, end counts the oldest bars to skip so the newest ones fill
		// from x = 0. With width 100, bar 4 and padding 1, (100 + 1) / 5 = 20 bars fit, so 30
		// samples give end = 10 and indices 10 to 29 are drawn.
		if(wf > mWidth){//超出屏幕宽度
			end = size - ((mWidth + mBarPadding) / (mBarWidth + mBarPadding));
			mStartPos = 0;
		}else if(isRecording){
			// Bars that fit while recording are right-aligned: 5 bars of width 4 and padding 1
			// give wf = 24, so on a 100-wide surface they start at x = 76.
			mStartPos = mWidth - wf;
		}
		for(int i=0;i < size - end;i++){
			int left = mStartPos + ( mBarWidth  + mBarPadding ) * i;
			int top = mHeight - mBaseLine - amps.get(i + end);
			int right = left + mBarWidth;
			int bottom = mHeight - mBaseLine;
			Paint p = PaintBuffer.obtain();
			if(isRecording){
				int c = mView.getMarkedColor(i + end);
				// A marked colour of 0 means the bar has no mark, so the recording colour is used.
				if(c == 0){
					c = mController.getRecordingColor();
				}
				p.setColor(c);
			}else{
				p.setColor(mView.getWaveformColor());
			}
			canvas.drawRect(left, top, right, bottom, p);
			PaintBuffer.recycle(p);
			mEndPos = mBarWidth + left;
		}
	}
	
	private void drawPlayer(Canvas canvas){
		// The rebuild is forced, so the scaled list is recomputed on every play frame even when
		// the source size is unchanged.
		List<Integer> amps = computeScaledAmp(true);
		if(amps == null)
			return;
		int size = amps.size();
		if(size==0)
			return;
		mStartPos = 0;
		mEndPos = 0;
		// Bars below this index get the played colour: 20 bars at progress 0.25 give 5 played
		// bars.
		int playSize = (int) (size * mView.getPlayerProgress());
		for(int i=0;i < size;i++){
			int left = mStartPos + ( mBarWidth  + mBarPadding ) * i;
			int top = mHeight - mBaseLine - amps.get(i);
			int right = left + mBarWidth;
			int bottom = mHeight - mBaseLine;
			Paint p = PaintBuffer.obtain();
			if(i < playSize){
				p.setColor(mController.getPlayedColor());
			}else{
				p.setColor(mController.getBackgroundSoundColor());
			}
			canvas.drawRect(left, top, right, bottom, p);
			PaintBuffer.recycle(p);
			mEndPos = mBarWidth + left;
		}
	}
	
	int getStartPos() {
		return mStartPos;
	}

	int getEndPos() {
		// Locks mAmps, so the caller waits for any drawing pass that is rewriting mEndPos. Before a
		// frame has set mAmps, or while the view has none, no pass is drawing bars.
		List<Integer> amps = mAmps;
		if (amps == null)
			return mEndPos;
		synchronized (amps) {
			return mEndPos;
		}
	}

	void setCutterPos(float x){
		mCutterPos = (int) x;
	}
	
	int getCutterPos(){
		return mCutterPos;
	}

	/**
	 * Fits mAmps to ceil(width / (bar width + padding)) entries, e.g. width 100 with a step of 6
	 * gives 17. mAmps must be non-null; run only draws after checking that it is non-empty.
	 */
	private List<Integer> computeScaledAmp(boolean force){
		if(mLastAmpSize != mAmps.size() || force){
			mLastAmpSize = mAmps.size();
			mCachedScaledAmp.clear();
			int sourceSize = mAmps.size();
			int width = mWidth;
			int offset = mView.getBarWidth() + mView.getBarPadding();
			int desSize = 	width / offset;
			if(width%offset != 0){
				desSize++;
			}
			// Down-sampling: each of the first desSize - 1 outputs averages steps samples, and the
			// last output averages all the remaining ones. For 40 samples into 17, steps is 2,
			// outputs 0 to 15 average samples 0 to 31 in pairs, and the last averages samples 32
			// to 39.
			if(sourceSize > desSize){//获取平均值
				int steps = sourceSize / desSize;
				int i = 0,j,k,start;
				for(i=0;i<desSize - 1;i++){
					int totalAmp = 0;
					j = i * steps;
					k = (i + 1) * steps;
					start = j;
					for(;j < k;j++){
						totalAmp = totalAmp + mAmps.get(j);
					}
					totalAmp = totalAmp / (k - start);
					mCachedScaledAmp.add(totalAmp);
				}
				int totalAmp = 0;
				j = (i) * steps;
			    k = sourceSize;
			    start = j;
			    for(;j < k;j++){
			    	totalAmp = totalAmp + mAmps.get(j);
			    }
				totalAmp = totalAmp / (k - start);
				mCachedScaledAmp.add(totalAmp);
			}else{//插值
				// Up-sampling: after each sample except the last, segment values interpolated
				// toward the next sample are added, then the last sample. For 5 samples into 17,
				// segment is 12 / 4 = 3, giving 4 * (1 + 3) + 1 = 17 entries; any remainder of
				// that division adds no entries.
				int emptySize = desSize - sourceSize;
				int segment = emptySize / Math.max(sourceSize - 1, 1);
				int start,end;
				for(int i=0;i < sourceSize -1 ;i++){
					start = i * segment;
					end = (i + 1) * segment;
					mCachedScaledAmp.add(mAmps.get(i));
					for(int j=start;j < end;j++){
						int amp = mAmps.get(i) + (mAmps.get(i + 1) - mAmps.get(i)) * (j - start)/(end - start);
						mCachedScaledAmp.add(amp);
					}
				}
				mCachedScaledAmp.add(mAmps.get(sourceSize - 1));
			}
		}
		return mCachedScaledAmp;
	}
	
	@Override
	public void run() {
		super.run();
		// The flags are reset when the loop starts, so a pause or stop requested before start() is
		// cleared.
		mStop = false;
		mPause = false;
		while (true) {
			if (mStop)
				break;
			// Pause if asked to
			if (mPause) {
				synchronized (this) {
					try {
						// Blocks until resumeRender or stopRender calls notify. The flags are checked
						// under the lock, so a notify sent before the wait is not lost.
						while (mPause && !mStop)
							wait();
					} catch (InterruptedException e) {
						// An interrupt ends the wait; mStop is checked again just below.
						e.printStackTrace();
					}
				}
			}

			if (mStop)
				break;
			
			Canvas c = null;
			try {
				// Nothing is drawn until surfaceChanged has supplied a holder; the continue in the
				// else branch skips the sleep.
				if (mSurfaceHolder != null && !mSurfaceHolder.isCreating()) {
					c = mSurfaceHolder.lockCanvas();
					if (c != null) {
						mBarWidth = mView.getBarWidth();
						mBarPadding = mView.getBarPadding();
						clearCanvas(c);
						drawBase(c);
						mAmps = mView.getAmps();
						if(mAmps == null || mAmps.size() == 0){
							// This continue still runs the finally block, so the cleared canvas is
							// posted.
							continue;
						}
						//绘制期间锁定振幅数据
						synchronized (mAmps) {
							// Mode 2 draws fitted bars plus the cutter, mode 3 draws play progress
							// plus the cutter, and every other mode draws bars only.
							switch (mView.getMode()) {
							case 2:
								drawWaveform(c);
								drawEditor(c);
								break;
							case 3:
								drawPlayer(c);
								drawEditor(c);
								break;
							default:// 录音及录音完毕等其他状态
								drawWaveform(c);
								break;
							}
						}
					}
				} else {
					continue;
				}
			} catch(Exception e){
				e.printStackTrace();
			} finally {
				if (c != null) {
					mSurfaceHolder.unlockCanvasAndPost(c);
				}
			}
			try {
				// Sleeping 100 ms between frames caps drawing at about ten frames a second.
				sleep(REFRESH_TIME);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
}
