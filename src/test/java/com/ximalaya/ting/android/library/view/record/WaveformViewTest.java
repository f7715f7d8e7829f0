/*
 * Drives WaveformController through a fake SurfaceHolder and checks rendered frames pixel by
 * pixel. setUp wires cut and click listeners that log into events, sets colours and the shared
 * amps list, and starts recording mode; show then hands over the surface and its 100 x 40 size so
 * frames reach BitmapHolder. Each test changes amps, mode or touches and reads a later frame with
 * nextFrame, and tearDown destroys the surface and joins any live render thread so none leaks into
 * the next test.
 */
package com.ximalaya.ting.android.library.view.record;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * A 100 x 40 surface with bars 4 wide and 2 apart: 17 bars fill it, the last ending at x 100.
 * The cutter art scales to 5 x 40, and a touch within 5 px of it grabs it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WaveformViewTest {
	private static final int W = 100, H = 40;
	/**
	 * CUTTER is the colour the cutter art leaves at the sampled points; 0 in the checks means a
	 * fully transparent pixel.
	 */
	private static final int REC = Color.RED, BG = Color.BLUE, PLAYED = Color.GREEN, CUTTER = 0xFFF25C2E;

	private final BitmapHolder holder = new BitmapHolder();
	/**
	 * The same list object goes to the controller, so setAmps edits what the renderer reads
	 * instead of replacing it.
	 */
	private final List<Integer> amps = new ArrayList<>();
	private final List<String> events = new ArrayList<>();
	private WaveformView view;
	private WaveformController controller;

	@Before
	public void setUp() {
		view = new WaveformView(RuntimeEnvironment.getApplication());
		view.setOnCutListener(new WaveformView.OnCutListener() {
			public void onStartDrag(float f) { events.add("start " + f); }
			public void onDragging(float f) { events.add("drag " + f); }
			public void onStopDrag(float f) { events.add("stop " + f); }
		});
		view.setOnClickListener((WaveformView.ClickListener) f -> events.add("click " + f));
		controller = view.getController();
		controller.setRecordingColor(REC);
		controller.setBackgroundSoundClolor(BG);
		controller.setPlayedColor(PLAYED);
		controller.setAmps(amps);
		controller.startRecord();
	}

	@After
	public void tearDown() throws InterruptedException {
		controller.surfaceDestroyed(holder);
		for (Thread t : renderThreads()) {
			t.join(2000);
		}
	}

	@Test
	public void recordDrawsRawBarsRightAlignedInMarkedOrRecordingColour() throws Exception {
		setAmps(10, 20, 30);
		view.setMarkColor(1, Color.YELLOW);
		show();
		Bitmap f = holder.nextFrame();
		// Three bars right-aligned start at 84, 90 and 96, so x 83 stays clear; heights equal the
		// raw amps in pixels, and index 1 takes its marked colour.
		assertEquals(0, f.getPixel(83, H - 1));
		assertBar(f, 84, 10, REC);
		assertBar(f, 90, 20, Color.YELLOW);
		assertBar(f, 96, 30, REC);

		// Clearing the marks turns bar 1 back to the recording colour on a later frame.
		controller.clearMarkColor();
		assertBar(holder.nextFrame(), 90, 20, REC);
	}

	@Test
	public void recordShowsNewestBarsFromTheLeftOnceTheyOverflow() throws Exception {
		show();
		// Twenty amps but room for 17: the oldest three drop off, so the leftmost bar shows amp 4
		// and the rightmost amp 20.
		setAmps(rising(20));
		Bitmap f = holder.nextFrame();
		assertBar(f, 0, 4, REC);
		assertBar(f, 96, 20, REC);
	}

	@Test
	public void stopResamplesDownAndUpToFillTheWidth() throws Exception {
		show();
		controller.stopRecord();
		// After stopRecord, 34 amps fill 17 bars with every second one, so bar i shows 2i + 1; bar
		// 5 at x 30 is 11 high.
		setAmps(rising(34));
		Bitmap f = holder.nextFrame();
		assertBar(f, 0, 1, REC);
		assertBar(f, 30, 11, REC);
		assertBar(f, 96, 33, REC);

		// Five amps stretched over 17 bars: the expected heights step by 4 between the given 4s
		// and 16s, bar i at x 6i.
		setAmps(4, 16, 4, 16, 4);
		f = holder.nextFrame();
		int[] heights = {4, 4, 8, 12, 16, 16, 12, 8, 4, 4, 8, 12, 16, 16, 12, 8, 4};
		for (int i = 0; i < heights.length; i++) {
			assertBar(f, 6 * i, heights[i], REC);
		}
	}

	@Test
	public void editDragsTheCutterAndReportsFractions() throws Exception {
		Bitmap f = showEditing();
		// Edit draws the bars in the background colour with the cutter at the right end, its art
		// at x 97 of the top row while x 80, above the 20 px bars, is clear.
		assertBar(f, 0, 20, BG);
		assertEquals(CUTTER, f.getPixel(97, 0));
		assertEquals(0, f.getPixel(80, 0));

		// A down on the cutter starts a drag at 97/100; the move to 61 is reported as 0.64 and the
		// up at 64 stops there.
		touch(MotionEvent.ACTION_DOWN, 97);
		touch(MotionEvent.ACTION_MOVE, 61);
		touch(MotionEvent.ACTION_UP, 64);
		assertEquals(Arrays.asList("start 0.97", "drag 0.64", "stop 0.64"), events);
		f = holder.nextFrame();
		// The cutter is now drawn at x 61, and x 80 in the top row, right of it, is no longer
		// clear.
		assertEquals(CUTTER, f.getPixel(61, 0));
		assertNotEquals(0, f.getPixel(80, 0));

		// A down away from the cutter is one click at 20/100 = 0.2; the following up adds nothing.
		touch(MotionEvent.ACTION_DOWN, 20);
		touch(MotionEvent.ACTION_UP, 20);
		assertEquals(Arrays.asList("start 0.97", "drag 0.64", "stop 0.64", "click 0.2"), events);

		// cutFinish puts the cutter back at x 97 and clears x 80 again.
		controller.cutFinish();
		f = holder.nextFrame();
		assertEquals(CUTTER, f.getPixel(97, 0));
		assertEquals(0, f.getPixel(80, 0));
	}

	@Test
	public void editAndTouchBeforeAnyFrameDoNotThrow() {
		// With no surfaceChanged no size is known, yet edit mode and a touch must not throw, and
		// the click reports 0.0.
		controller.surfaceCreated(holder);
		controller.startEdit();
		touch(MotionEvent.ACTION_DOWN, 20);
		assertEquals(Arrays.asList("click 0.0"), events);
	}

	@Test
	public void cutterMovesPastHalfABarStepWithinTheBarsAndIsGrabbedNearItsEdges() throws Exception {
		showEditing();

		// A bar step is 6 px: moving 3 px from 97 to 94 does not drag, 4 px to 93 does (0.96),
		// moves to -50 and 300 are held at 0.0 and 1.0, and the up at 100 stops at 1.0.
		touch(MotionEvent.ACTION_DOWN, 97);
		touch(MotionEvent.ACTION_MOVE, 94);
		assertFalse(events.toString().contains("drag"));
		touch(MotionEvent.ACTION_MOVE, 93);
		touch(MotionEvent.ACTION_MOVE, -50);
		touch(MotionEvent.ACTION_MOVE, 300);
		touch(MotionEvent.ACTION_UP, 100);
		assertEquals(Arrays.asList("start 0.97", "drag 0.96", "drag 0.0", "drag 1.0", "stop 1.0"), events);

		// With the cutter at 100 its 5 px art spans 95 to 100: downs at 105 and 90, 5 px out, grab
		// it and report their own x, while 106 and 89, 6 px out, are clicks.
		events.clear();
		touch(MotionEvent.ACTION_DOWN, 105);
		touch(MotionEvent.ACTION_DOWN, 106);
		touch(MotionEvent.ACTION_DOWN, 90);
		touch(MotionEvent.ACTION_DOWN, 89);
		assertEquals(Arrays.asList("start 1.05", "click 1.06", "start 0.9", "click 0.89"), events);
	}

	@Test
	public void playColoursBarsBeforeTheProgressAndKeepsTheCutter() throws Exception {
		showEditing();
		controller.startPlay();
		// At progress 0.5 the bar at 42 is played and the bar at 48, which straddles x 50, is not;
		// the cutter stays at 97.
		view.setPlayerProgress(0.5f);
		Bitmap f = holder.nextFrame();
		assertBar(f, 42, 20, PLAYED);
		assertBar(f, 48, 20, BG);
		assertEquals(CUTTER, f.getPixel(97, 0));

		// Dragging still works in play mode, and a down at 50, away from the moved cutter, is a
		// click.
		touch(MotionEvent.ACTION_DOWN, 97);
		touch(MotionEvent.ACTION_MOVE, 61);
		touch(MotionEvent.ACTION_DOWN, 50);
		assertEquals(Arrays.asList("start 0.97", "drag 0.64", "click 0.5"), events);

		// Returning to edit keeps the cutter where the drag left it.
		controller.startEdit();
		assertEquals(CUTTER, holder.nextFrame().getPixel(61, 0));
	}

	@Test
	public void surfaceLifecycleRunsOneRenderThreadThatPausesAndResumes() throws Exception {
		setAmps(10);
		show();
		// A second surfaceCreated must not start another render thread.
		controller.surfaceCreated(holder);
		assertEquals(1, renderThreads().size());
		holder.nextFrame();

		controller.onPause();
		// The sleep lets a frame already in progress post; with its permits drained, no frame may
		// arrive in 400 ms while paused.
		Thread.sleep(300);
		holder.posted.drainPermits();
		assertFalse(holder.posted.tryAcquire(400, TimeUnit.MILLISECONDS));
		controller.onResume();
		holder.nextFrame();

		Thread render = renderThreads().get(0);
		// Destroying the surface must end the render thread within the join timeout.
		controller.surfaceDestroyed(holder);
		render.join(2000);
		assertFalse(render.isAlive());
	}

	private void show() {
		controller.surfaceCreated(holder);
		controller.surfaceChanged(holder, PixelFormat.RGBA_8888, W, H);
	}

	/** Seventeen bars 20 high, recorded and then in edit: they fill the width, the cutter at 100. */
	private Bitmap showEditing() throws InterruptedException {
		Integer[] flat = new Integer[17];
		Arrays.fill(flat, 20);
		setAmps(flat);
		show();
		holder.nextFrame();
		controller.startEdit();
		return holder.nextFrame();
	}

	private static Integer[] rising(int n) {
		Integer[] values = new Integer[n];
		for (int i = 0; i < n; i++) {
			values[i] = i + 1;
		}
		return values;
	}

	private void setAmps(Integer... values) {
		// Holds the list's lock while swapping contents, so a reader locking the same list never
		// sees it half filled.
		synchronized (amps) {
			amps.clear();
			amps.addAll(Arrays.asList(values));
		}
	}

	private void touch(int action, float x) {
		// Down and event times are 0 and y is fixed at 1; only x varies between calls.
		controller.onTouch(view, MotionEvent.obtain(0, 0, action, x, 1, 0));
	}

	/** A bar whose left edge is at x: `height` px of colour above the bottom, and clear above. */
	private static void assertBar(Bitmap f, int x, int height, int colour) {
		// Column x + 1 lies inside a 4 px bar whose left edge is x.
		assertEquals(colour, f.getPixel(x + 1, H - 1));
		assertEquals(colour, f.getPixel(x + 1, H - height));
		assertEquals(0, f.getPixel(x + 1, H - height - 1));
	}

	private static List<Thread> renderThreads() {
		List<Thread> threads = new ArrayList<>();
		// Scans every thread, since the test holds no reference to the RenderThread the controller
		// starts.
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t instanceof RenderThread && t.isAlive()) {
				threads.add(t);
			}
		}
		return threads;
	}

	/** Plays the host's surface: lockCanvas draws on a bitmap, and each posted frame is kept. */
	private static class BitmapHolder implements SurfaceHolder {
		/**
		 * One bitmap backs every canvas, so a pixel reads 0 only if the renderer cleared it in
		 * that frame.
		 */
		final Bitmap bitmap = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
		final Semaphore posted = new Semaphore(0);
		volatile Bitmap frame;

		/** The last of two frames posted from now on, so one was drawn wholly after the call. */
		Bitmap nextFrame() throws InterruptedException {
			// Posts from before the call are dropped, and a timeout of 5 s fails the test with a
			// message.
			posted.drainPermits();
			assertTrue("no frame drawn", posted.tryAcquire(2, 5, TimeUnit.SECONDS));
			return frame;
		}

		@Override public Canvas lockCanvas() { return new Canvas(bitmap); }
		@Override public Canvas lockCanvas(Rect dirty) { return lockCanvas(); }
		@Override public void unlockCanvasAndPost(Canvas canvas) {
			// The copy is immutable and detached, so later frames cannot change a frame under
			// test.
			frame = bitmap.copy(Bitmap.Config.ARGB_8888, false);
			posted.release();
		}
		@Override public boolean isCreating() { return false; }
		@Override public void addCallback(Callback callback) {}
		@Override public void removeCallback(Callback callback) {}
		@Override public void setType(int type) {}
		@Override public void setFixedSize(int width, int height) {}
		@Override public void setSizeFromLayout() {}
		@Override public void setFormat(int format) {}
		@Override public void setKeepScreenOn(boolean screenOn) {}
		@Override public Rect getSurfaceFrame() { return new Rect(0, 0, W, H); }
		@Override public Surface getSurface() { return null; }
	}
}
