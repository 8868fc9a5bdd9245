package com.soldatec.mazecrawler;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Holds a wall grid indexed [row][column], plus per-cell rects, paints and picture indexes that
 * initMaze builds once the screen size is known.
 */
public class Maze {
	
	private boolean[][] maze;
	int mazeWidth, mazeHeight;
	boolean initialized;
	int[][] mazePics;
	Rect[][] mazeRects;
	Paint[][] mazePaints;
	
	/**
	 * The size is read back from the grid because newMaze rounds each side up to odd; a 20x15
	 * request gives 21 columns and 15 rows.
	 */
	public Maze(int startWidth, int startHeight, double startComplexity, double startDensity) {
		maze = newMaze(startWidth, startHeight, startComplexity, startDensity);
		mazeWidth = maze[0].length;
		mazeHeight = maze.length;
		initialized = false;
	}
	
	/**
	 * Generate a maze using the specified parameters.
	 * @param width Integer numeric value.
	 * @param height Integer numeric value.
	 * @param complexity Floating point number based on the width and height of the maze.
	 * @param density Floating point number between 0 and 1.
	 * @return Two-dimensional array filled with booleans, where 'true' represents a wall and 
	 * 'false' represents open space.
	 */
	private static boolean[][] newMaze(int width, int height, double complexity, double density) {
		//Only odd shapes are allowed. Assures that edges of maze are always walls
		//icomplexity is incrementor based on width and height of maze
		//idensity is number of of branch starting cells based on size of maze

		Random rand = new Random();
		List<int[]> neighbors = new ArrayList<int[]>();
		// Shape is {rows, columns}. (n/2)*2+1 makes every side odd (20 becomes 21, 15 stays 15),
		// so the border and branch starts fall on even indexes.
		int[] shape = { (height / 2)*2 + 1, (width / 2)*2 + 1 };
		// Steps walked per branch, e.g. complexity 0.5 on 21x21 gives (int)(0.5*(105+21)) = 63.
		int icomplexity = (int)(complexity * (5*shape[0] + shape[1]));
		// Number of branches, e.g. density 0.75 on 21x21 gives (int)(0.75*10*10) = 75.
		int idensity = (int)(density * (shape[0]/2) * (shape[1]/2));
		boolean[][] grid = new boolean[shape[0]][shape[1]];
		    		
	    //Initialize maze to open spaces
		for (int i=0; i<shape[0]; i++) {
			for (int j=0; j<shape[1]; j++) {
	    		grid[i][j] = false;
			}
		}	    
	    //Make edges walls
		for (int i=0; i<shape[0]; i++) {
			grid[i][0] = true;
			grid[i][shape[1]-1] = true;
		}
		for (int j=0; j<shape[1]; j++) {
			grid[0][j] = true;
			grid[shape[0]-1][j] = true;
		}
		 
		//These randomly chosen starting points should not be adjacent
		//(in other words, at an even (x,y) coordinate)
		for (int i=0; i<idensity; i++) {
			// Even indexes only; for 21 rows nextInt(10)*2 yields 0..18.
			int x = (rand.nextInt(shape[0]/2))*2;
			int y = (rand.nextInt(shape[1]/2))*2;
			grid[x][y] = true;
			for (int j=0; j<icomplexity; j++) {
				neighbors.clear();
				// Neighbours are two cells away, so walls stay on even indexes and odd cells
				// remain open passages.
				if (x > 1) {
					neighbors.add(new int[] {x-2, y});
				}
				if (x < shape[0]-2) {
					neighbors.add(new int[] {x+2, y});
				}
				if (y > 1) {
					neighbors.add(new int[] {x, y-2});
				}
				if (y < shape[1]-2) {
					neighbors.add(new int[] {x, y+2});
				}
				if (!neighbors.isEmpty()) {
					int index = rand.nextInt(neighbors.size());
					int x2 = neighbors.get(index)[0];
					int y2 = neighbors.get(index)[1];
					// A step onto an existing wall leaves the walker where it is but still uses up
					// one step.
					if (!grid[x2][y2]) {
						grid[x2][y2] = true;
						// Fills the cell between the old and new position, e.g. (4,6) to (4,8)
						// fills (4,7).
						grid[x2+(x-x2)/2][y2+(y-y2)/2] = true;
						x=x2; y=y2;
					}
				}
			}
		}
		
		return grid;
	}
	
	/**
	 * Must run with the view size before the rects, paints or pictures are read. Pictures are
	 * re-rolled on every call.
	 */
	protected void initMaze(int screenWidth, int screenHeight) {
		mazeRects = getMazeRects(screenWidth, screenHeight, mazeWidth, mazeHeight);
		mazePaints = getMazePaints(maze); 
		mazePics = getMazePics(maze);
		initialized = true;
	}
	
	/**
	 * Accessor method for the current maze being used by the game
	 * @return pointer to the maze in its current state
	 */
	protected boolean[][] getMaze() {
		return maze;
	}
	
	private Rect[][] getMazeRects(int screenW, int screenH, int width, int height) {
		
		Rect[][] mazeRects = new Rect[height][width];
		
		// Cells are square, sized to the tighter axis and centred. A 1080x1920 view with a 21x21
		// maze gives 51px cells, xOffset 4 and yOffset 424.
		int cellWidth = screenW / width;
		int cellHeight = screenH / height;
		cellWidth = Math.min(cellWidth, cellHeight);
		cellHeight = cellWidth;
		int xOffset = (screenW - width*cellWidth)/2;
		int yOffset = (screenH - height*cellHeight)/2;
		
		for (int j=0; j<height; j++) {
			for (int i=0; i<width; i++) {
				mazeRects[j][i] = new Rect(i*cellWidth+xOffset, j*cellHeight+yOffset, (i+1)*cellWidth+xOffset, (j+1)*cellHeight+yOffset);
			}
		}
		
		return mazeRects;
	}
	
	private Paint[][] getMazePaints(boolean[][] maze) {
		
		Paint[][] mazePaints = new Paint[maze.length][maze[0].length];
		
		for (int j=0; j<mazePaints.length; j++) {
			for (int i=0; i<mazePaints[0].length; i++) {
				Paint newPaint = new Paint();
				if (maze[j][i]) {
					newPaint.setColor(Color.BLACK);
				} else {
					newPaint.setColor(Color.WHITE);
				}
				mazePaints[j][i] = newPaint;
			}
		}
		
		return mazePaints;
	}

    /**
     * Walls get picture indexes 0-4 and open cells get 5-7, chosen at random for each cell.
     */
    private int[][] getMazePics(boolean[][] maze) {
	    
    	Random rand = new Random();
    	
    	int[][] mazeImages = new int[maze.length][maze[0].length];
    	
    	for (int j=0; j<mazeImages.length; j++) {
    		for (int i=0; i<mazeImages[0].length; i++) {    		
    			if (maze[j][i]) {
					mazeImages[j][i] = rand.nextInt(5);			    				
    			} else {
    				mazeImages[j][i] = rand.nextInt(3) + 5;	
    			}
    		}
    	}
    	
		return mazeImages;
    }
    
}
