/*
 * SurfaceView that holds the waveform's drawing state and passes surface lifecycle and touch
 * handling to a WaveformController built in the constructor. The scalar fields and the amps list
 * reference are volatile, so a thread other than the one that set them sees new values; marked
 * colours sit in a SparseIntArray guarded by its own lock. The listener setters forward to the
 * controller, which reports cut drags and clicks as floats.
 */
package com.ximalaya.ting.android.library.view.record;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.util.AttributeSet;
import android.util.SparseIntArray;
import android.view.SurfaceView;

import com.ximalaya.ting.android.library.R;

import java.util.List;

/**
 * 录音波形控件。绘制由RenderThread完成，模式切换、颜色和振幅数据通过getController()设置。
 * Modes: 1 recording, 2 edit, 3 play, 4 stopped.
 */
public class WaveformView extends SurfaceView {
	public interface OnCutListener {
		void onStartDrag(float f);
		void onDragging(float f);
		void onStopDrag(float f);
	}

	public interface ClickListener {
		void onClick(float f);
	}

	/**
	 * Bars default to 4 px wide with 2 px between them; mMode starts at 0, which is none of the
	 * listed modes, until setMode is called.
	 */
	private volatile int mBarWidth = 4, mBarPadding = 2, mMode, mWaveformColor;
	private volatile float mPlayerProgress;
	/**
	 * Only the reference is volatile; the list's contents stay whatever the caller keeps changing.
	 */
	private volatile List<Integer> mAmps;
	/**
	 * SparseIntArray is not thread-safe, so each access in this class holds its lock.
	 */
	private final SparseIntArray mMarkedColors = new SparseIntArray();
	private WaveformController mController;

	public WaveformView(Context context) {
		this(context, null);
	}

	public WaveformView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// 透明背景，使清屏后露出下层内容
		setZOrderOnTop(true);
		getHolder().setFormat(PixelFormat.TRANSPARENT);
		// The controller is both the holder callback and the touch listener, so it must exist
		// before these two registrations.
		mController = new WaveformController(this);
		getHolder().addCallback(mController);
		setOnTouchListener(mController);
	}

	public WaveformController getController() {
		return mController;
	}

	public void setOnCutListener(OnCutListener l) {
		mController.setOnCutListener(l);
	}

	/**
	 * Overloads View.setOnClickListener; an implicitly typed lambda matches both, so callers cast
	 * to ClickListener.
	 */
	public void setOnClickListener(ClickListener l) {
		mController.setOnClickListener(l);
	}

	public int getBarWidth() {
		return mBarWidth;
	}

	public void setBarWidth(int barWidth) {
		mBarWidth = barWidth;
	}

	public int getBarPadding() {
		return mBarPadding;
	}

	public void setBarPadding(int barPadding) {
		mBarPadding = barPadding;
	}

	public int getMode() {
		return mMode;
	}

	public void setMode(int mode) {
		mMode = mode;
	}

	public List<Integer> getAmps() {
		return mAmps;
	}

	public void setAmps(List<Integer> amps) {
		mAmps = amps;
	}

	public int getWaveformColor() {
		return mWaveformColor;
	}

	public void setWaveformColor(int color) {
		mWaveformColor = color;
	}

	public float getPlayerProgress() {
		return mPlayerProgress;
	}

	/**
	 * @param progress 播放进度，0到1
	 */
	public void setPlayerProgress(float progress) {
		// Stored as given, with no clamping to the 0 to 1 range.
		mPlayerProgress = progress;
	}

	/**
	 * @return 第index道标记的颜色，未标记时为0
	 */
	public int getMarkedColor(int index) {
		synchronized (mMarkedColors) {
			return mMarkedColors.get(index);
		}
	}

	public void setMarkColor(int index, int color) {
		synchronized (mMarkedColors) {
			mMarkedColors.put(index, color);
		}
	}

	public void clearMarkColor() {
		synchronized (mMarkedColors) {
			mMarkedColors.clear();
		}
	}

	public Bitmap getCutterBitmap() {
		// Decodes the resource on every call, returning a new bitmap each time.
		return BitmapFactory.decodeResource(getResources(), R.drawable.record_cutter);
	}
}
