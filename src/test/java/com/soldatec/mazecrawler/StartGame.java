package com.soldatec.mazecrawler;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import android.view.Window;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The game's start here, where Robolectric stands in for the device: launches MazeActivity as the
 * launcher does, saves each frame as target/start-N.png and says what it shows. Presses given as
 * -Dpresses=right,down,... are each held for one second.
 * Run: mvn -q test -Dtest=StartGame
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartGame {

	// Player's direction codes are the indexes.
	private static final List<String> DIRECTIONS = Arrays.asList("", "up", "down", "right", "left");

	@Test
	public void start() throws Exception {
		Game game = new Game();
		System.out.println("MazeActivity started by the launcher's intent; no title: "
				+ game.activity.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
		show(game, "first frame, the maze alone", 1);
		show(game, "next frame, with the mouse, prize, power-ups and arrows", 2);
		game.await(() -> game.view.startTime != 0);
		show(game, "after the 2 s start", 3);
		int n = 4;
		for (String press : System.getProperty("presses", "").split(",")) {
			int direction = DIRECTIONS.indexOf(press);
			if (direction <= 0) {
				continue;
			}
			game.press(direction);
			Thread.sleep(1000);
			// Robolectric's clock, which the game's clock reads, moves only when told.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			game.release();
			show(game, "after holding " + press + " for 1 s", n++);
		}
	}

	private static void show(Game game, String when, int n) throws Exception {
		MazeView view = game.view;
		Bitmap frame = game.frame();
		String file = "target/start-" + n + ".png";
		try (FileOutputStream out = new FileOutputStream(file)) {
			frame.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		int farX = view.maze.mazeWidth - 2, farY = view.maze.mazeHeight - 2;
		System.out.println(file + ", " + when + ": " + frame.getWidth() + "x" + frame.getHeight() + ", maze "
				+ view.maze.mazeWidth + "x" + view.maze.mazeHeight + "; mouse in cell (" + view.player.xPos + ","
				+ view.player.yPos + "), " + (game.shows(frame, view.player.xPos, view.player.yPos) ? "shown" : "hidden")
				+ "; far cell (" + farX + "," + farY + ") " + (game.shows(frame, farX, farY) ? "shown" : "hidden")
				+ "; prize in (" + view.prize.xPos + "," + view.prize.yPos + "); sight " + view.visibility
				+ "; clock " + (view.start ? view.timeString : "not started") + (view.winner ? ", WON" : ""));
	}
}
