/*
 * Links a WaveformView, its surface and a RenderThread. The surface callbacks start the render
 * thread, pass it the holder and size, and stop it. In modes 2 and 3 a touch either reports a
 * click or drags the cutter; the cutter is moved through the thread, and positions go to the
 * listeners as fractions of the drawn width. The start and stop methods push the stored amplitude
 * list, colours and mode to the view, and the thread picks them up on its next frame.
 */
package com.ximalaya.ting.android.library.view.record;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;

import com.ximalaya.ting.android.library.util.BitmapUtils;

import java.math.BigDecimal;
import java.util.List;

public class WaveformController implements SurfaceHolder.Callback, View.OnTouchListener {
	// 剪切相关
	private Bitmap mCutter;
	private WaveformView mView;
	private WaveformView.OnCutListener mCutListener;
	private WaveformView.ClickListener mClickListener;
	/**
	 * Extra pixels on each side of the cutter that still count as grabbing it; the constructor
	 * replaces this with 5 dp.
	 */
	private int mDragOffset = 10;
	private float mPreX;
	/**
	 * Null before surfaceCreated and after surfaceDestroyed.
	 */
	private RenderThread mRender;
	/**
	 * Read by the render thread, which dims the cutter while a drag is in progress.
	 */
	private volatile boolean mInDrag = false;
	private Resources mResources;
	private int mCutterWidth;
	/**
	 * Surface height from surfaceChanged; it is 0 until then.
	 */
	private int mViewHeight;
	private List<Integer> mAmps;
	private int mRecordingColor, mBgSoundColor, mPlayedColor;
	private int mCurrCutterPos;
	private int mBarPadding,mBarWidth;
	public WaveformController(WaveformView view){
		mView = view;
		// The view's bar size at construction time, put back on the view by startRecord.
		mBarPadding = mView.getBarPadding();
		mBarWidth = mView.getBarWidth();
		mResources = mView.getResources();
		mDragOffset = dp2px(5);
	}
	
    /**
     * 根据手机的分辨率从 dp 的单位 转成为 px(像素)
     */
    private int dp2px(float dpValue) {
        final float scale = mResources.getDisplayMetrics().density;
        // Adding 0.5 rounds to the nearest pixel: 5 dp at density 1.5 is 7.5 + 0.5 = 8 px.
        return (int) (dpValue * scale + 0.5f);
    }
	
	void setOnCutListener(WaveformView.OnCutListener l){
		mCutListener = l;
	}
	
	void setOnClickListener(WaveformView.ClickListener l){
		mClickListener = l;
	}
	
	public void onPause(){
		if(mRender != null)
			mRender.pauseRender();
	}
	
	public void onResume(){
		if(mRender != null)
			mRender.resumeRender();
	}
	
	public void clearMarkColor(){
		mView.clearMarkColor();
	}
	
	public void cutFinish(){
		if(mRender != null){
			// Puts the cutter at the right edge of the last bar drawn.
			mRender.setCutterPos(mRender.getEndPos());
		}
	}
	
	Bitmap getScaledCutter(){
		// Rebuilt when missing or when the surface height has changed; while the height is still
		// 0, an existing bitmap is kept. This is called from the render thread.
		if(mCutter == null || (mViewHeight != 0 && mCutter.getHeight() != mViewHeight)){
			mCutter = BitmapUtils.extractBitmap(mView.getCutterBitmap(), 0, mViewHeight);
			mCutterWidth = mCutter.getWidth();
		}
		return mCutter;
	}
	
	int getScaledCutterWidth(){
		return mCutterWidth;
	}
	
	boolean isInDrag(){
		return mInDrag;
	}

	private int getMinCutterPos(){
		return mCutterWidth;
	}
	
	/**
	 * 处理根据手势滑到的位置，转换为第几道的位置
	 */
	private int getTruePos(int x){
		int pos = 0;
		// A position past the last bar snaps to the end.
		if(x > mRender.getEndPos()){
			pos = mRender.getEndPos();
		}else{
			// Rounds x to a whole bar count, at least 3, and returns that bar's right edge. With
			// bar 4, padding 1 and x = 23, 4.6 rounds to 5 bars, so the result is 4 * 5 + 4 * 1 =
			// 24.
			int selectedLine = new BigDecimal(((float)x) / (mView.getBarWidth() + mView.getBarPadding())).setScale(0,BigDecimal.ROUND_HALF_UP).intValue();
			if(selectedLine <= 3){//最少三跳
				selectedLine = 3;
			}
			pos = mView.getBarWidth() * selectedLine + (selectedLine - 1) * mView.getBarPadding();
		}
		return pos;
	}
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		boolean res = false;
		// Only modes 2 and 3 are handled here; every other mode passes the event to the view's own
		// handler.
		switch (this.mView.getMode()) {
			case 1 :
				res = v.onTouchEvent(event);
				break;
			case 2 :
			case 3:
				res = handleEditEvent(event);
				break;
			default:
				res = v.onTouchEvent(event);
				break;
		}
		return res;
	}

	private boolean handleEditEvent(MotionEvent e){
		mCurrCutterPos = mRender.getCutterPos();
		float x = e.getX();
		switch (e.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:{
				// The grab zone runs from the cutter's left edge (cutter minus its width) to its
				// right edge, widened by mDragOffset on both sides; a touch outside it counts as a
				// click.
				if (x > mCurrCutterPos + mDragOffset || x < mCurrCutterPos - mCutterWidth - mDragOffset) {
					mInDrag = false;
					// Waveform
					if(mClickListener != null){				
						float f = 0;
						int end = mRender == null ? 0 : mRender.getEndPos();
						if(end != 0){
							// The click is reported as a fraction of the drawn width: x = 50 with
							// an end of 200 gives 0.25.
							f = x / mRender.getEndPos();
						}
						mClickListener.onClick(f);
						// Returning true claims the gesture, so the later move and up events
						// arrive here; with no listener, false is returned.
						return true;
					}
					return false;
				}else{
					mPreX = x;
					mInDrag = true;
					if(mCutListener != null){
						float f = 0;
						int end = mRender == null ? 0 : mRender.getEndPos();
						if(end != 0){
							f = x / mRender.getEndPos();
						}
						mCutListener.onStartDrag(f);
						return true;
					}
					return false;
				}
			}
			case MotionEvent.ACTION_MOVE:{
				if(mInDrag){					
					float offset = x - mPreX;
					// The cutter moves only after the finger has travelled more than half a bar
					// step: more than 2 px when bar plus padding is 5, because of integer
					// division.
					if(Math.abs(offset) > (mView.getBarWidth() + mView.getBarPadding()) / 2){
						mCurrCutterPos += offset;
						if(mCurrCutterPos > mRender.getEndPos()){
							mCurrCutterPos = mRender.getEndPos();
						}
						if(mCurrCutterPos < 0){
							mCurrCutterPos = 0;
						}
						mRender.setCutterPos(mCurrCutterPos);
						// The reference point becomes the clamped cutter position, not the raw
						// touch x.
						mPreX = mCurrCutterPos;
						if(mCutListener != null){				
							float f = 0;
							try{
								f = (float)mCurrCutterPos / mRender.getEndPos();
							}catch(Exception ex){
								ex.printStackTrace();
							}
							mCutListener.onDragging(f);
						}
						return false;
					}
				}	
				return false;
			}
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:{
				// Only a touch that started a drag reports its stop.
				boolean wasInDrag = mInDrag;
				mInDrag = false;
				mPreX = 0;
				if(wasInDrag && mCutListener != null){
					float f = 0;
					try{
						f = x/mRender.getEndPos();
					}catch(Exception ex){
						ex.printStackTrace();
					}
					mCutListener.onStopDrag(f);
				}
				return false;
			}
			default:
				return false;
		}
	}

	
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Log.d("","surfaceCreated");
		// A live thread is reused; a finished one is replaced, since a Thread cannot be started
		// twice.
		if(mRender != null && mRender.isAlive()){
			return;
		}else{
			// The new thread gets its holder only in the surfaceChanged that follows and draws
			// nothing until then.
			mRender = new RenderThread(this,mView);
			mRender.start();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,int height) {
		Log.d("","surfaceChanged");
		mViewHeight = height;
		if(mRender != null)
			mRender.surfaceChanged(holder, format, width, height);
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		Log.d("","surfaceDestroyed");
		if(mRender != null)
			mRender.stopRender();
		// Dropping the reference lets the next surfaceCreated start a fresh thread.
		mRender = null;
	}
	
	public int getRecordingColor() {
		return mRecordingColor;
	}

	public int getBackgroundSoundColor() {
		return mBgSoundColor;
	}

	public int getPlayedColor() {
		return mPlayedColor;
	}

	public void setRecordingColor(int recordingColor) {
		this.mRecordingColor = recordingColor;
	}

	public void setBackgroundSoundClolor(int backgroundSoundColor) {
		this.mBgSoundColor = backgroundSoundColor;
	}

	public void setPlayedColor(int playedColor) {
		this.mPlayedColor = playedColor;
	}

	public void setAmps(List<Integer> amps) {
		this.mAmps = amps;
	}

	public void startRecord() {
		mView.setBarPadding(mBarPadding);
		mView.setBarWidth(mBarWidth);
		mView.setAmps(mAmps);
		mView.setMode(1);
	}
	
	public void startEdit() {
		int mode = mView.getMode();
		mView.setWaveformColor(mBgSoundColor);
		mView.setAmps(mAmps);
		mView.setMode(2);
		if(mRender != null){
			// Coming from play mode keeps the cutter where it was; from any other mode the cutter
			// moves to the end of the bars drawn in the latest frame.
			if(mode != 3){
				mRender.setCutterPos(mRender.getEndPos());
			}
		}
	}
	
	public void stopRecord(){
		mView.setWaveformColor(mRecordingColor);
		// In mode 4 the thread draws width-fitted bars in the view's waveform colour, set here to
		// the recording colour.
		mView.setMode(4);
	}
	
	public void startPlay(){
		mView.setWaveformColor(mPlayedColor);
		mView.setAmps(mAmps);
		mView.setMode(3);		
	}
}
