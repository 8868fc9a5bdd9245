/*
 * Places the goal piece at a random open, unoccupied cell away from the top-left start.
 */
package com.soldatec.mazecrawler;

import java.util.List;
import java.util.Random;

public class Prize extends MazePiece {

	public Prize(Maze theMaze, List<MazePiece> pieces) {
		super(theMaze, pieces);
	}
		
	@Override
	protected void initialPosition(boolean[][] maze, List<MazePiece> pieces) {
		Random rand = new Random();
		xPos = 0; yPos = 0;
		// The cell must be at least three cells in from each border and have x+y at least the
		// smaller grid dimension.
		while ( maze[yPos][xPos] || (xPos+yPos < Math.min(maze[0].length, maze.length)) || posEqual(pieces) ) {
			xPos = rand.nextInt(maze[0].length-6) + 3;
			yPos = rand.nextInt(maze.length-6) + 3;
		}
	}

}
