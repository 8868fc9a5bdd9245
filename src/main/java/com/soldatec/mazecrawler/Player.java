/*
 * Controls the player piece, which starts at the open cell nearest the top-left corner and moves
 * in pixels rather than whole cells. Each move checks the two corners on the leading edge against
 * the grid and shortens the step until it fits. After a move, the cell position is recomputed from
 * the centre of the rectangle, and resetPos returns the player to its starting cell.
 */
package com.soldatec.mazecrawler;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;

import java.util.List;

@SuppressLint("RtlHardcoded")
public class Player extends MazePiece {

	int startX, startY;
	public final static int UP=1, DOWN=2, RIGHT=3, LEFT=4;

	public Player(Maze theMaze, List<MazePiece> pieces) {
		super(theMaze, pieces);
	}

	@Override
	protected void initialPosition(boolean[][] maze, List<MazePiece> pieces) {
		
		int dist = 0;		
		// This scans diagonals where x+y=dist, from (dist,0) to (0,dist), and an occupied cell is
		// reset to the wall at (0,0) so the scan goes on. In a grid from Maze.newMaze, cell (1,1)
		// is never a wall, so unless another piece holds it the scan ends there at dist 2.
		while (maze[yPos][xPos] && (dist < maze.length) && (dist < maze[0].length)) {
			for (int i=0; (maze[yPos][xPos] && (i <= dist) ); i++) {
				xPos = dist - i;
				yPos = i;
				if (posEqual(pieces)) {
					xPos = 0;
					yPos = 0;
				}
			}
			dist += 1;			
		}
		startX = xPos;
		startY = yPos;		
	}

	/**
	 * The amount is in pixels, and if every step from amount down to 1 is blocked, the player does
	 * not move. For example, with amount 5 and a wall 3 px ahead, 5, 4 and 3 fail and 2 succeeds.
	 */
	protected void move(int direction, int amount) {
			
		switch (direction) {
		case Player.UP:
			while (amount > 0) {
				if ( coordCheck(xCoord, yCoord - amount) 
						&& coordCheck(xCoord + width - 1, yCoord - amount) ) {
					yCoord -= amount;
					yCoordBitmap -= amount;
					break;
				} else {
					amount -= 1;
				}
			}
			break;

		case Player.DOWN:
			while (amount > 0) {
				if ( coordCheck(xCoord, yCoord + height - 1 + amount)
						&& coordCheck(xCoord + width - 1, yCoord + height - 1 + amount) ) {
					yCoord += amount;
					yCoordBitmap += amount;
					break;
				} else {
					amount -= 1;
				}
			}
			break;

		case Player.RIGHT:
			while (amount > 0) {
				if ( coordCheck(xCoord + width - 1 + amount, yCoord)
						&& coordCheck(xCoord + width - 1 + amount, yCoord + height - 1) ) {
					xCoord += amount;
					xCoordBitmap += amount;
					break;
				} else {
					amount -= 1;
				}
			}
			break;

		case Player.LEFT:
			while (amount > 0) {
				if ( coordCheck(xCoord - amount, yCoord)
						&& coordCheck(xCoord - amount, yCoord + height - 1) ) {
					xCoord -= amount;
					xCoordBitmap -= amount;
					break;
				} else {
					amount -= 1;
				}
			}
			break;

		default:
			//Do nothing!
		}

		// This runs even when the player did not move, so xPos and yPos always match the current
		// pixels.
		updatePos();    // update the drawing rects and cell position of the player 

	}
	
	// Checks to see if the corresponding cell in the maze is walkable
	// Only allows movement if space is open
	private boolean coordCheck(int x, int y) {
		// Maps a pixel to a cell by removing the centring offset and dividing by the cell size.
		return !maze[(y - yOffset)/cellHeight][(x - xOffset)/cellWidth];
	}

	private void updatePos() {
		rect.set(xCoord, yCoord, xCoord+width, yCoord+height);
		if (bitmapRect != null) {
			bitmapRect.set(xCoordBitmap, yCoordBitmap, xCoordBitmap+bitmapWidth, yCoordBitmap+bitmapHeight);
		}
		// The cell is taken from the centre of the square, for example (114-57+11)/46=1.
		xPos = ((xCoord - xOffset) + width/2)/cellWidth;
		yPos = ((yCoord - yOffset) + height/2)/cellHeight;
	}
	
	protected void resetPos() {
		xPos = startX;
		yPos = startY;
		xCoord = xPos*cellWidth + (cellWidth-width)/2 + xOffset;
		yCoord = yPos*cellHeight + (cellHeight-height)/2 + yOffset;
		xCoordBitmap = xPos*cellWidth + (cellWidth-bitmapWidth)/2 + xOffset;
		yCoordBitmap = yPos*cellHeight + (cellHeight-bitmapHeight)/2 + yOffset;
		rect.set(xCoord, yCoord, xCoord+width, yCoord+height);
		if (bitmapRect != null) {
			bitmapRect.set(xCoordBitmap, yCoordBitmap, xCoordBitmap+bitmapWidth, yCoordBitmap+bitmapHeight);
		}
	}

	/**
	 * Sets the bitmap used to draw the player.
	 * @param bitmap the new player bitmap
	 */
	protected void rotateBitmap(Bitmap bitmap) {
		// Only the image changes, while bitmapRect and the position stay the same.
		icon = bitmap;
	}


}
