package com.soldatec.mazecrawler;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

/**
 * MazeActivity started by the launcher's intent under Robolectric, which stands in for the
 * device: frames are drawn through the window's decor view, presses go to the activity.
 */
class Game {

	final ActivityController<MazeActivity> controller;
	final MazeActivity activity;
	final MazeView view;

	Game() {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		controller = Robolectric.buildActivity(MazeActivity.class, launch).setup();
		activity = controller.get();
		view = activity.findViewById(R.id.maze_view);
		// Once laid out, the clock moves only when a test says so, not on each frame the looper runs.
		ShadowChoreographer.setPaused(true);
	}

	/**
	 * Runs what the game's timers posted, then draws the window as the screen would, the game's
	 * view afresh rather than from its drawing cache, whether or not a timer has asked yet.
	 */
	Bitmap frame() {
		shadowOf(Looper.getMainLooper()).idle();
		view.invalidate();
		View decor = activity.getWindow().getDecorView();
		Bitmap frame = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(frame));
		return frame;
	}

	/** True when the centre of the maze cell (x, y) is not hidden in black. */
	boolean shows(Bitmap frame, int x, int y) {
		Rect cell = view.maze.mazeRects[y][x];
		return frame.getPixel(cell.centerX(), cell.centerY()) != Color.BLACK;
	}

	/** Draws the first frame, then waits out the 2 s start until the clock has its start time. */
	Game started() throws InterruptedException {
		frame();
		await(() -> view.startTime != 0);
		return this;
	}

	void await(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
	}

	/** Presses on the arrow drawn in the direction's triangle. */
	void press(int direction) {
		Rect arrow = view.arrowRects[direction];
		touch(MotionEvent.ACTION_DOWN, arrow.centerX(), arrow.centerY());
	}

	void touch(int action, int x, int y) {
		MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
		activity.dispatchTouchEvent(event);
		event.recycle();
	}

	void release() {
		touch(MotionEvent.ACTION_UP, 0, 0);
	}

	void tap(int... directions) {
		for (int direction : directions) {
			press(direction);
			release();
		}
	}

	/**
	 * Before the first frame places anything: opens row 1 from the mouse's corner and parks the
	 * prize and power-ups on row 25, out of its way.
	 */
	Game corridor() {
		boolean[][] grid = view.maze.getMaze();
		for (int x = 1; x < grid[0].length - 1; x++) {
			grid[1][x] = false;
		}
		MazePiece[] parked = {view.prize, view.map, view.torch, view.rocket, view.radar,
				view.brakes, view.blinders, view.restart};
		for (int i = 0; i < parked.length; i++) {
			put(parked[i], 3 + 4 * i, 25);
		}
		return this;
	}

	private void put(MazePiece piece, int x, int y) {
		view.maze.getMaze()[y][x] = false;
		piece.xPos = x;
		piece.yPos = y;
	}

	/** Puts the pieces on row 1 from column x, step cells apart, before the first frame. */
	void row(int x, int step, MazePiece... pieces) {
		for (MazePiece piece : pieces) {
			put(piece, x, 1);
			x += step;
		}
	}

	/** Holds the press until the condition holds, then lets go. */
	void walk(int direction, BooleanSupplier until) throws InterruptedException {
		press(direction);
		await(until);
		release();
	}
}
