/*
 * Provides the shared base for anything placed on a maze grid: it holds the grid's cell position
 * and pixel rectangles, and draws either a coloured square or a bitmap. The constructor takes the
 * grid from the Maze, has the subclass choose a cell, and then appends the piece to the shared
 * pieces list. initPiece must be called with the screen size before draw or randomPos, because
 * rect stays null until then.
 */
package com.soldatec.mazecrawler;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import java.util.List;
import java.util.Random;

public abstract class MazePiece {
	
	/**
	 * rect is the half-cell square used for plain drawing, while bitmapRect fills the whole cell
	 * and stays null unless the bitmap form of initPiece was used.
	 */
	Rect rect;
	Rect bitmapRect;
	int height, width;
	int bitmapHeight, bitmapWidth;
	int cellHeight, cellWidth;
	int yOffset, xOffset;
	/**
	 * xPos and yPos are the column and row of the cell, and the grid is indexed as
	 * maze[row][column]; xCoord and yCoord are the top-left pixel of rect.
	 */
	int xPos, yPos;
	int yCoord, xCoord;
	int yCoordBitmap, xCoordBitmap;
	Paint paint;
	Bitmap icon;
	boolean[][] maze;
	
	public MazePiece(Maze theMaze, List<MazePiece> pieces) {
		super();
		
		maze = theMaze.getMaze();
		// This runs before any subclass field initializer or constructor body, and before this
		// piece is in the list, so posEqual never matches the piece itself.
		initialPosition(maze, pieces);
		pieces.add(this);
	}
	
	protected abstract void initialPosition(boolean[][] maze, List<MazePiece> pieces);
	
	protected void initPiece(int screenW, int screenH, int color) {
		
		int mazeWidth = maze[0].length;
		int mazeHeight = maze.length;
		// Cells are kept square by using the smaller fit, for example a 1080x1920 screen with a
		// 21x41 grid gives min(51,46)=46, xOffset=(1080-966)/2=57 and yOffset=(1920-1886)/2=17.
		cellWidth = screenW / mazeWidth;
		cellHeight = screenH / mazeHeight;
		cellWidth = Math.min(cellWidth, cellHeight);
		cellHeight = cellWidth;
		xOffset = (screenW - cellWidth*mazeWidth)/2;
		yOffset = (screenH - cellHeight*mazeHeight)/2;
		width = cellWidth/2;
		height = cellHeight/2;
		// The piece is half a cell and centred in it, so a 46 px cell gives a 23 px square inset
		// by 11 px.
		xCoord = xPos*cellWidth + (cellWidth-width)/2 + xOffset;
		yCoord = yPos*cellHeight + (cellHeight-height)/2 + yOffset;
		rect = new Rect(xCoord, yCoord, xCoord+width, yCoord+height);
		bitmapRect = null;
		paint = new Paint();
		paint.setColor(color);
		icon = null;
	}
	
	protected void initPiece(int screenW, int screenH, int color, Bitmap theIcon) {
		
		int mazeWidth = maze[0].length;
		int mazeHeight = maze.length;
		cellWidth = screenW / mazeWidth;
		cellHeight = screenH / mazeHeight;
		cellWidth = Math.min(cellWidth, cellHeight);
		cellHeight = cellWidth;
		xOffset = (screenW - cellWidth*mazeWidth)/2;
		yOffset = (screenH - cellHeight*mazeHeight)/2;
		width = cellWidth/2;
		height = cellHeight/2;
		bitmapWidth = cellWidth;
		bitmapHeight = cellHeight;
		xCoord = xPos*cellWidth + (cellWidth-width)/2 + xOffset;
		yCoord = yPos*cellHeight + (cellHeight-height)/2 + yOffset;
		xCoordBitmap = xPos*cellWidth + (cellWidth-bitmapWidth)/2 + xOffset;
		yCoordBitmap = yPos*cellHeight + (cellHeight-bitmapHeight)/2 + yOffset;
		rect = new Rect(xCoord, yCoord, xCoord+width, yCoord+height);
		bitmapRect = new Rect(xCoordBitmap, yCoordBitmap, xCoordBitmap+bitmapWidth, yCoordBitmap+bitmapHeight);
		paint = new Paint();
		paint.setColor(color);
		icon = theIcon;
	}
	
	protected boolean posEqual(MazePiece other) {
		if ( (xPos == other.xPos) && (yPos == other.yPos) ) {
			return true;
		}
		return false;
	}
	
	/**
	 * Returns true if any listed piece shares this cell, including this piece if it is already in
	 * the list.
	 */
	protected boolean posEqual(List<MazePiece> pieces) {
		for (int i=0; i<pieces.size(); i++) {
			if (posEqual(pieces.get(i))) {
				return true;
			}
		}
		return false;
	}
	
	protected void draw(Canvas canvas) {
		if (icon != null) {   // Draw the bitmap of the piece if one is set
			canvas.drawBitmap(icon, null, bitmapRect, null);
		} else {    // Otherwise draw it as a plain rectangle
			canvas.drawRect(rect, paint);
		}
	}
	
	/**
	 * The piece removes itself first so its own current cell does not block it, and starting at
	 * (0,0), a border cell, forces at least one random draw from rows and columns 1 through
	 * length-2.
	 */
	protected void randomPos(List<MazePiece> pieces) {
		pieces.remove(this);
		Random rand = new Random();
		xPos = 0; yPos = 0;
		while ( maze[yPos][xPos] || posEqual(pieces) ) {
			xPos = rand.nextInt(maze[0].length-2) + 1;
			yPos = rand.nextInt(maze.length-2) + 1;
		}
		xCoord = xPos*cellWidth + (cellWidth-width)/2 + xOffset;
		yCoord = yPos*cellHeight + (cellHeight-height)/2 + yOffset;
		xCoordBitmap = xPos*cellWidth + (cellWidth-bitmapWidth)/2 + xOffset;
		yCoordBitmap = yPos*cellHeight + (cellHeight-bitmapHeight)/2 + yOffset;
		rect.set(xCoord, yCoord, xCoord+width, yCoord+height);
		if (bitmapRect != null) {
			bitmapRect.set(xCoordBitmap, yCoordBitmap, xCoordBitmap+bitmapWidth, yCoordBitmap+bitmapHeight);
		}
		// The piece is re-appended, so its place in the list moves to the end.
		pieces.add(this);
	}
	
}
