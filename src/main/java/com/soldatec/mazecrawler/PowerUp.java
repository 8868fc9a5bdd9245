package com.soldatec.mazecrawler;

import android.graphics.Canvas;

import java.util.List;
import java.util.Random;

public class PowerUp extends MazePiece {

	// Duration of the power-up; '-1' is used when no duration is given.
	private int duration; 
	
	private boolean found;

	/**
	 * A duration of -1 marks a power-up created without one.
	 */
	public PowerUp(Maze theMaze, List<MazePiece> pieces) {
		super(theMaze, pieces);
		found = false;
		duration = -1;
	}
	
	public PowerUp(Maze theMaze, List<MazePiece> pieces, int dur) {
		super(theMaze, pieces);
		found = false;
		duration = dur;
	}

	@Override
	protected void initialPosition(boolean[][] maze, List<MazePiece> pieces) {
		Random rand = new Random();
		xPos = 0; yPos = 0;
		// (0,0) is always a wall, so at least one interior cell is drawn. The loop never ends if
		// every open cell is taken.
		while ( maze[yPos][xPos] || posEqual(pieces) ) {
			xPos = rand.nextInt(maze[0].length-2) + 1;
			yPos = rand.nextInt(maze.length-2) + 1;
		}
	}

	@Override
	protected void draw(Canvas canvas) {
		// A power-up will be drawn if it's "in play", i.e. if it hasn't been found yet. 
		if (!found) { 
			if (icon != null) {
				canvas.drawBitmap(icon, null, bitmapRect, null);
			} else {
				canvas.drawRect(rect, paint);
			}
		}
	}
	
	protected boolean getFound() {
		return found;
	}
	
	protected void found() {
		found = true;
	}
	
	protected int getDuration() {
		return duration;
	}

}
