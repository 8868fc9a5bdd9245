/*
 * Robolectric tests drive MazeActivity through Game, which launches it, draws frames of the whole
 * window and sends touches to the activity. Most tests call corridor() to open row 1 and park
 * every piece on row 25, then row() to place chosen pieces along that corridor, all before
 * started() draws the first frame. Game pauses the looper clock, so the game's clock moves only
 * under idleFor, while sleeps and await() let the game's timers move the mouse. Assertions read
 * MazeView fields and the pixel at a cell's centre.
 */
package com.soldatec.mazecrawler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MazeActivityTest {

	/**
	 * These are also the indexes into view.mouse and view.arrowRects; index 0 is the idle mouse.
	 */
	private static final int UP = Player.UP, DOWN = Player.DOWN, RIGHT = Player.RIGHT, LEFT = Player.LEFT;

	@Test
	public void startShowsTheWholeMazeThenFogAndTheClock() throws Exception {
		Game game = new Game();
		MazeView view = game.view;
		Window window = game.activity.getWindow();
		assertTrue(window.hasFeature(Window.FEATURE_NO_TITLE));
		assertTrue((window.getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		boolean[][] grid = view.maze.getMaze();
		assertEquals(27, grid.length);
		assertEquals(51, grid[0].length);
		// The border leaves no open cell nearer the top-left corner than x+y = 2.
		assertEquals(2, view.player.xPos + view.player.yPos);
		Set<Integer> cells = new HashSet<Integer>();
		for (MazePiece piece : view.pieces) {
			assertFalse(grid[piece.yPos][piece.xPos]);
			// The key is unique because x stays below 100, e.g. cell (49,25) gives 2549, so the
			// set size counts the distinct cells the pieces occupy.
			cells.add(piece.yPos * 100 + piece.xPos);
		}
		assertEquals(9, cells.size());

		Bitmap first = game.frame();
		for (int y = 0; y < 27; y++) {
			for (int x = 0; x < 51; x++) {
				assertTrue(game.shows(first, x, y));
			}
		}
		assertFalse(view.start);

		game.await(() -> view.startTime != 0);
		Bitmap fog = game.frame();
		assertTrue(game.shows(fog, view.player.xPos, view.player.yPos));
		// (49,25) is the open cell farthest from the mouse's top-left start, so fog hides it.
		assertFalse(game.shows(fog, 49, 25));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		TimeZone zone = TimeZone.getDefault();
		// A time zone with a half-hour offset makes any zone shift in the clock's formatting show
		// up in the string instead of just 00:01.500.
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata")); // a half-hour offset
		game.frame();
		TimeZone.setDefault(zone);
		assertEquals("00:01.500", view.timeString);
	}

	@Test
	public void pressesSteerTheMouseUpToWallsAndLettingGoStopsItIdle() throws Exception {
		Game game = new Game().corridor();
		MazeView view = game.view;
		Player mouse = view.player;
		game.frame();
		// Moving up, the mouse should stop with its top edge on row 1's top edge, since row 0 is
		// border wall.
		int top = view.maze.mazeRects[1][1].top, startY = mouse.yCoord;
		game.press(DOWN);
		Thread.sleep(100);
		// Before the 2 s start a press neither moves the mouse nor creates the movement timer.
		assertEquals(startY, mouse.yCoord);
		assertNull(view.movementTimer);
		game.release();

		game.await(() -> view.start);
		game.press(UP);
		assertSame(view.mouse[UP], mouse.icon);
		game.await(() -> mouse.yCoord == top);
		Thread.sleep(200);
		// Another 200 ms of pressing up leaves it in place, so the wall stops it.
		assertEquals(top, mouse.yCoord);
		game.release();
		assertSame(view.mouse[0], mouse.icon);

		game.press(RIGHT);
		assertSame(view.mouse[RIGHT], mouse.icon);
		game.await(() -> mouse.xPos >= 4);
		game.release();
		assertSame(view.mouse[0], mouse.icon);
		Thread.sleep(50); // a tick already running may still end
		int x = mouse.xCoord;
		Thread.sleep(200);
		assertEquals(x, mouse.xCoord);
		assertEquals(1, mouse.yPos);

		// A gesture the system cancels stops the mouse as letting go does.
		game.press(RIGHT);
		game.touch(MotionEvent.ACTION_CANCEL, 0, 0);
		assertSame(view.mouse[0], mouse.icon);
		Thread.sleep(50);
		x = mouse.xCoord;
		Thread.sleep(200);
		assertEquals(x, mouse.xCoord);
	}

	@Test
	public void reachingThePrizeWinsShowsTheMazeAndFreezesTheClockRed() throws Exception {
		Game game = new Game().corridor();
		MazeView view = game.view;
		game.row(4, 1, view.prize);
		game.started();
		// With the clock paused, 3 s of looper time is all the game's clock sees; walking uses
		// real time only, so the frozen clock should read 03.000.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		game.frame();
		game.walk(RIGHT, () -> view.winner);
		game.await(() -> view.timePaint.getColor() == Color.RED);
		String clock = view.timeString;
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		// Winning reveals the whole maze, so the far cell shows even though the mouse is at row 1.
		assertTrue(game.shows(game.frame(), 49, 25));
		assertEquals(clock, view.timeString);
		assertTrue(clock, clock.endsWith("03.000"));
	}

	/** Also the rules: blinders stop at 2, a torch after them only restores 3, rocket then brakes nets back. */
	@Test
	public void powerUpsEachActOnceUntilTheirTimersUndoThem() throws Exception {
		Game game = new Game().corridor();
		MazeView view = game.view;
		Player mouse = view.player;
		// Pieces land at x = 3, 6, 9, ..., 21, and each walk below stops one cell past the next
		// piece.
		game.row(3, 3, view.map, view.blinders, view.torch, view.rocket, view.brakes, view.radar, view.restart);
		game.started();
		int speed = view.speed;

		game.walk(RIGHT, () -> mouse.xPos >= 4);
		assertTrue(game.shows(game.frame(), 49, 25));
		game.walk(RIGHT, () -> mouse.xPos >= 7);
		// Blinders cut sight to 2 cells; the torch that follows only brings it back to 3.
		assertEquals(2, view.visibility);
		game.walk(RIGHT, () -> mouse.xPos >= 10);
		assertEquals(3, view.visibility);
		game.walk(RIGHT, () -> mouse.xPos >= 13);
		// The rocket adds half the speed, e.g. 10 becomes 15; brakes then bring it back to 10.
		assertEquals(speed + speed / 2, view.speed);
		game.walk(RIGHT, () -> mouse.xPos >= 16);
		assertEquals(speed, view.speed);
		// The map's whole-maze view must end first, or it would show the far cell during the radar
		// check.
		game.await(() -> !view.allVisible);
		game.walk(RIGHT, () -> mouse.xPos >= 19);
		Bitmap radar = game.frame();
		// The prize was parked at (3,25) by corridor(); the radar reveals that cell but not the
		// far one.
		assertTrue(game.shows(radar, view.prize.xPos, view.prize.yPos));
		assertFalse(game.shows(radar, 49, 25));
		game.walk(RIGHT, () -> view.restart.getFound());
		assertFalse(view.maze.getMaze()[mouse.yPos][mouse.xPos]);
		for (MazePiece piece : view.pieces) {
			// Restart puts the mouse on an open cell that no other piece shares.
			assertTrue(piece == mouse || !mouse.posEqual(piece));
		}

		game.await(() -> !view.radarOn);
		assertEquals(3, view.visibility);
		assertEquals(speed, view.speed);
		mouse.resetPos(); // restart may have put it within sight of the prize
		assertFalse(game.shows(game.frame(), view.prize.xPos, view.prize.yPos));
	}

	@Test
	public void upDownLeftRightTwiceTogglesTheWholeMaze() throws Exception {
		Game game = new Game().corridor().started();
		// Two rounds of up, down, left, right toggle the whole-maze view on; the same eight taps
		// toggle it off.
		game.tap(UP, DOWN, LEFT, RIGHT, UP, DOWN, LEFT, RIGHT);
		assertTrue(game.shows(game.frame(), 49, 25));
		game.tap(UP, DOWN, LEFT, RIGHT, UP, DOWN, LEFT, RIGHT);
		assertFalse(game.shows(game.frame(), 49, 25));
	}

	@Test
	public void stoppingTheActivityCancelsEveryTimer() throws Exception {
		Game game = new Game().corridor();
		MazeView view = game.view;
		// The power-ups sit side by side from x = 2 with blinders last, so once blinders are found
		// each power-up's timer has been started.
		game.row(2, 1, view.map, view.torch, view.rocket, view.radar, view.brakes, view.blinders);
		game.started();
		game.press(RIGHT);
		game.await(() -> view.blinders.getFound());
		// Pausing before stopping follows the activity lifecycle; a cancelled java.util.Timer
		// throws IllegalStateException on schedule, which the loop checks for every timer.
		game.controller.pause().stop();
		Timer[] timers = {view.startTimer, view.timeTimer, view.movementTimer, view.mapTimer, view.torchTimer,
				view.rocketTimer, view.radarTimer, view.brakesTimer, view.blindersTimer};
		for (Timer timer : timers) {
			assertThrows(IllegalStateException.class, () -> timer.schedule(new TimerTask() {
				public void run() {
				}
			}, 1));
		}
	}

	@Test
	public void settingsIsInTheOptionsMenuAndHandled() {
		MazeActivity activity = new Game().activity;
		Menu menu = new RoboMenu(activity);
		// RoboMenu collects the items the activity adds, so the settings item can be looked up by
		// id.
		assertTrue(activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu));
		MenuItem settings = menu.findItem(R.id.action_settings);
		assertEquals("Settings", settings.getTitle().toString());
		assertTrue(activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, settings));
	}

	@Test
	public void touchZonesFollowTheDiagonalsAndADiagonalKeepsTheLastDirection() throws Exception {
		Game game = new Game().started();
		// Pairs on either side of each diagonal near a corner of the 1920x1080 screen.
		int[][] presses = {{UP, 300, 100}, {LEFT, 100, 300}, {DOWN, 1600, 1050}, {RIGHT, 1800, 1000},
				{UP, 1620, 100}, {RIGHT, 1820, 300}, {DOWN, 320, 1050}, {LEFT, 100, 1000}};
		for (int[] press : presses) {
			game.touch(MotionEvent.ACTION_DOWN, press[1], press[2]);
			assertEquals(press[0], game.view.currentDirection);
			// (192,108) lies on the top-left diagonal of the 1920x1080 screen, so moving there
			// must leave the direction unchanged.
			game.touch(MotionEvent.ACTION_MOVE, 192, 108);
			assertEquals(press[0], game.view.currentDirection);
			game.release();
		}
	}

	@Test
	public void cheatRingMatchesFromAnyStartAndOnlyInOrder() throws Exception {
		Game game = new Game().corridor().started();
		// The leading right and left taps do not stop the last eight from matching the up, down,
		// left, right ring twice.
		game.tap(RIGHT, LEFT, UP, DOWN, LEFT, RIGHT, UP, DOWN, LEFT, RIGHT);
		assertTrue(game.view.allVisible);
		// Right and left swapped break the order, so the maze stays shown.
		game.tap(UP, DOWN, RIGHT, LEFT, UP, DOWN, RIGHT, LEFT);
		assertTrue(game.view.allVisible);
	}

	@Test
	public void mazeSidesAreOddWithWallBorderAndOpenOddCells() {
		// Width 20 comes back as 21 columns while 15 rows stays 15, so each side is odd.
		boolean[][] grid = new Maze(20, 15, 0.75, 0.75).getMaze();
		assertEquals(15, grid.length);
		assertEquals(21, grid[0].length);
		for (int y = 0; y < 15; y++) {
			for (int x = 0; x < 21; x++) {
				boolean border = x == 0 || y == 0 || x == 20 || y == 14;
				if (border || x % 2 == 1 && y % 2 == 1) {
					// Border cells must be wall and cells with both coordinates odd must be open;
					// the rest may be either.
					assertEquals(border, grid[y][x]);
				}
			}
		}
	}
}
