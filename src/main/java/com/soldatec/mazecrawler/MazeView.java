/*
 * Runs a touch-driven maze game inside a custom Android view. The first onDraw sizes everything
 * from the canvas and loads bitmaps, then each frame draws the maze, pieces, clock and controls
 * from shared fields. A touch picks one of four triangular screen regions, and a repeating
 * movement timer steps the player in that direction while the finger stays down. Stepping onto a
 * power-up changes speed, visibility, radar or full view, and a one-shot Timer undoes that change
 * after the power-up's duration. Timer tasks run on their own threads and write fields that onDraw
 * reads, so player movement takes the view's monitor, which the synchronized onDraw also holds.
 */
package com.soldatec.mazecrawler;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MazeView extends View {
	
	Player player;
	Prize prize;
	
	/**
	 * Player sprites indexed by direction; slot 0 is the sprite shown while not moving.
	 */
	Bitmap mouse[];
	
	Bitmap prizeIcon;
	Bitmap mapIcon;
	Bitmap restartIcon;
	Bitmap rocketIcon;
	Bitmap radarIcon;
	Bitmap brakesIcon;
	Bitmap torchIcon;
	Bitmap blindersIcon;
	
	/**
	 * The map is built with 3000 and the other timed power-ups with 10000; each schedules its
	 * revert task for getDuration() milliseconds. Restart has no duration and no timer.
	 */
	PowerUp map;
	PowerUp restart;
	PowerUp rocket;
	PowerUp torch;
	PowerUp blinders;
	PowerUp brakes;
	PowerUp radar;
	
	private static final int STROKE_WIDTH = 5;

	BitmapFactory.Options options;
	
	/**
	 * A direction of 0 means not moving, because TouchTask moves only when it is above 0.
	 * lastDirection starts at -1, so the first touch always rotates the sprite.
	 */
	int currentDirection;
	int lastDirection;
	
	/**
	 * speed is split into per-tick steps of speed / REFRESH_RATE. On a canvas 1080 wide, speed is
	 * 108, speedDelta is 54 and each tick moves (int)(108 / 30.0) = 3; with a rocket, 162 gives 5.
	 */
	int speed;
	int speedDelta;
	private static final int SPEED_FACTOR = 10;
	
	/**
	 * Visible radius in cells around the player. Starting at 3, the delta is 3 / 2 + 3 % 2 = 2, so
	 * a torch gives 5 and blinders give 1, clamped up to MIN_VISIBILITY.
	 */
	int visibility;
	int visibilityDelta;
	private static final int MIN_VISIBILITY = 2;
	/**
	 * Four bands that cover the screen above, right of, below and left of the visible window; they
	 * overlap at the corners.
	 */
	Rect[] blackoutRects;
	Paint blackoutPaint;
	Paint linePaint;
	Paint timePaint;
	Typeface timeTf;
	
	/**
	 * True while the whole maze is shown: during the start preview, a map power-up, after a win,
	 * or after the cheat toggles it.
	 */
	boolean allVisible;
	/**
	 * Gives a timer period of (int)(1000 / 30.0) = 33 ms for movement and clock ticks.
	 */
	private static final double REFRESH_RATE = 30.0;
	private static final int START_VISIBILITY = 3;
	
	Maze maze;
	private static final double START_COMPLEXITY = 0.75;
	private static final double START_DENSITY = 0.75;
	List<MazePiece> pieces;
	
	private static final int[] CHEAT_BUFFER = {Player.UP, Player.DOWN, Player.LEFT, Player.RIGHT, Player.UP, Player.DOWN, Player.LEFT, Player.RIGHT};
	/**
	 * Ring buffer of the last eight pressed directions; directionIndex is the next slot to write,
	 * which is also the oldest entry.
	 */
	int[] directionBuffer;
	int directionIndex;
	
	/**
	 * startTimer fires StartTask once after 2000 ms, and timeTimer then runs TimeTask every tick
	 * until a win.
	 */
	Timer timeTimer;
	Timer startTimer;
	boolean start;
	boolean winner;
	long startTime;
	long elapsedTime;
	String timeString;

	boolean radarOn;
	
	Timer movementTimer;
	Timer mapTimer;
	Timer torchTimer;
	Timer rocketTimer;
	Timer radarTimer;
	Timer brakesTimer;
	Timer blindersTimer;

	Context context;
	
	int screenWidth;
	int screenHeight;
	/**
	 * height / width, used by the diagonal tests in onTouchEvent.
	 */
	double screenRatio;
	
	private static final int START_WIDTH = 50;
	private static final int START_HEIGHT = 27;
	
	/**
	 * Copy of the fully drawn maze; null makes the next full-view frame redraw every cell and copy
	 * it again.
	 */
	Bitmap mazeBitmap;
	/**
	 * Indexed by the cell codes in Maze.mazePics; a null entry falls back to the cell's own Paint.
	 */
	Bitmap[] wallsAndFloors;
	
	Rect[] arrowRects;
	Bitmap[] arrows;
	int arrowSize;
	
	/**
	 * Pixel sizes are unknown here, so everything that needs them waits for init on the first
	 * draw. The drawing cache must be enabled because drawMazeInit copies it.
	 */
	public MazeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        this.setDrawingCacheEnabled(true);
        maze = new Maze(START_WIDTH, START_HEIGHT, START_COMPLEXITY, START_DENSITY);
        pieces = new ArrayList<MazePiece>();
        constructPieces();
    }
	
    /**
     * Does the same setup as the three-argument constructor, so the two must be changed together.
     */
    public MazeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        this.setDrawingCacheEnabled(true);
        maze = new Maze(START_WIDTH, START_HEIGHT, START_COMPLEXITY, START_DENSITY);
        pieces = new ArrayList<MazePiece>();
        constructPieces();
    }

    /**
     * Every piece gets the same maze and the shared pieces list.
     */
    private void constructPieces() {
	    player = new Player(maze, pieces);
	    prize = new Prize(maze, pieces);
	    map = new PowerUp(maze, pieces, 3000);
	    torch = new PowerUp(maze, pieces, 10000);
	    rocket = new PowerUp(maze, pieces, 10000);
	    radar = new PowerUp(maze, pieces, 10000);
	    brakes = new PowerUp(maze, pieces, 10000);
	    blinders = new PowerUp(maze, pieces, 10000);
	    restart = new PowerUp(maze, pieces);
	}
	
    /**
     * Synchronized so that TouchTask, which moves the player under the same monitor, cannot change
     * positions in the middle of a frame.
     */
    @Override
    public synchronized void onDraw(Canvas canvas) {
    	// init also calls maze.initMaze, so this runs on any frame where the maze still reports
    	// itself uninitialized.
    	if (!maze.initialized) {
    		init(canvas);
    	}
    	
    	// While the whole maze is shown, the first frame draws every cell and keeps a copy of the
    	// drawing cache. Later frames blit that bitmap and redraw only the cells around the
    	// player.
    	if (allVisible) {
    		// draw maze only on change
    		if (mazeBitmap == null) {
    			// The cache-building frame returns early and asks for another frame, so for one
    			// frame no pieces, clock or controls are drawn.
    			drawMazeInit(canvas, maze);
    			postInvalidate();
    			return;
    		}
    		drawMaze(canvas, maze, player.xPos, player.yPos);
	    	if (start) {
	    		prize.draw(canvas);
	    	}
    		drawPowerUps(canvas);
    	} else {
    		// In limited view, only the cells inside the visibility window are repainted, and the
    		// blackout bands hide the rest.
    		drawMazeFrame(canvas, maze, player.xPos, player.yPos);
    		// With radar on, the bands go down first so the prize and power-ups stay visible in
    		// the dark area; otherwise the bands are drawn last and cover them.
    		if (radarOn) {
    			drawBlackoutRects(canvas, player);
    			prize.draw(canvas);
    			drawPowerUps(canvas);
    		} else {
    			prize.draw(canvas);
    			drawPowerUps(canvas);
    			drawBlackoutRects(canvas, player);
    		}
    	}
    	// The player and the controls come last in every branch, so they are always on top.
    	player.draw(canvas);
    	if (start) {
    		drawTime(canvas);
    	}
    	drawController(canvas);
    }

	/**
	 * Blits the cached full maze, then repaints the cells within the visibility radius over it.
	 */
	private void drawMaze(Canvas canvas, Maze theMaze, int xPos, int yPos) {
		canvas.drawBitmap(mazeBitmap, 0, 0, null);
    	drawMazeFrame(canvas, theMaze, xPos, yPos);
	}
	
	private void drawMazeInit(Canvas canvas, Maze theMaze) {
		int mazePics[][] = theMaze.mazePics;
		for (int j=0; j<theMaze.mazeHeight; j++) {
			for (int i=0; i<theMaze.mazeWidth; i++) {
				if (wallsAndFloors[mazePics[j][i]] != null) {
					canvas.drawBitmap(wallsAndFloors[mazePics[j][i]], null, theMaze.mazeRects[j][i], null);
				} else {
					canvas.drawRect(theMaze.mazeRects[j][i], theMaze.mazePaints[j][i]);
				}
			}
		}
		// The cache is copied into an immutable ARGB_8888 bitmap that later full-view frames blit
		// instead of drawing every cell.
		mazeBitmap = this.getDrawingCache().copy(Bitmap.Config.ARGB_8888, false);
	}
	
	/**
	 * Each bound is clamped to the grid. With visibility 3 and width 50, xPos 1 gives columns
	 * 0..4, xPos 48 gives 45..49 (48 >= 47), and xPos 20 gives 17..23.
	 */
	private void drawMazeFrame(Canvas canvas, Maze theMaze, int xPos, int yPos) {
		int mazePics[][] = theMaze.mazePics;
		
		// Cells in maze bounded by frame of visible cells
		int xLow = (xPos < visibility) ? 0 : (xPos - visibility);
		int xHigh = (xPos >= theMaze.mazeWidth - visibility) ? (theMaze.mazeWidth - 1) : (xPos + visibility);
		int yLow = (yPos < visibility) ? 0 : (yPos - visibility);
		int yHigh = (yPos >= theMaze.mazeHeight - visibility) ? (theMaze.mazeHeight - 1) : (yPos + visibility);

		for (int j=yLow; j<=yHigh; j++) {
			for (int i=xLow; i<=xHigh; i++) {
				if (wallsAndFloors[mazePics[j][i]] != null) {
					canvas.drawBitmap(wallsAndFloors[mazePics[j][i]], null, theMaze.mazeRects[j][i], null);
				} else {
					canvas.drawRect(theMaze.mazeRects[j][i], theMaze.mazePaints[j][i]);
				}
			}
		}
	}
	
	/**
	 * Pixel version of the cell window, clamped to the screen. With cellWidth 20, visibility 3 and
	 * xCoord 100, left is 40 and right is 160.
	 */
	private void setBlackoutRects(int xCoord, int yCoord, int cellWidth, int cellHeight) {
		int top = (yCoord < visibility * cellHeight) ? 0 : 
			(yCoord - visibility * cellHeight);
		int bottom = (yCoord >= screenHeight - visibility * cellHeight) ? (screenHeight - 1) : 
			(yCoord + visibility * cellHeight);
		int left = (xCoord < visibility * cellWidth) ? 0 : 
			(xCoord - visibility * cellWidth);
		int right = (xCoord >= screenWidth - visibility * cellWidth) ? (screenWidth - 1) : 
			(xCoord + visibility * cellWidth);
		
		blackoutRects[0].set(0, 0, screenWidth - 1, top);
		blackoutRects[1].set(right, 0, screenWidth - 1, screenHeight - 1);
		blackoutRects[2].set(0, bottom, screenWidth - 1, screenHeight - 1);
		blackoutRects[3].set(0, 0, left, screenHeight - 1);
	}
	
	private void drawBlackoutRects(Canvas canvas, Player thePlayer) {
		// The window is centred on the middle of the player sprite, not on its top-left corner.
		setBlackoutRects(thePlayer.xCoord + thePlayer.width / 2, thePlayer.yCoord + thePlayer.height / 2, thePlayer.cellWidth, thePlayer.cellHeight);
		for (int i=0; i<4; i++) {
			canvas.drawRect(blackoutRects[i], blackoutPaint);
		}
	}
	
	private void drawPowerUps(Canvas canvas) {
    	map.draw(canvas);
    	torch.draw(canvas);
    	rocket.draw(canvas);
    	radar.draw(canvas);
    	brakes.draw(canvas);
    	blinders.draw(canvas);
    	restart.draw(canvas);
	}
	
	/**
	 * The two diagonals mark the four triangular touch regions tested in onTouchEvent; arrow slots
	 * 1..4 are drawn and slot 0 is skipped.
	 */
	private void drawController(Canvas canvas) {
		
    	canvas.drawLine(0, 0, screenWidth, screenHeight, linePaint);
    	canvas.drawLine(0, screenHeight, screenWidth, 0, linePaint);
    	for (int i=1; i<=4; i++) {
    		if (arrows[i] != null) {
        		canvas.drawBitmap(arrows[i], null, arrowRects[i], linePaint);
    		}
    	}
	}
	
	private void drawTime(Canvas canvas) {
		if (start && !winner) {
			elapsedTime = SystemClock.uptimeMillis() - startTime;
			// The elapsed millis are formatted as minutes, seconds and millis, so 83456 ms gives
			// "01:23.456" and minutes wrap after an hour. While running, substring(0, 7) keeps
			// "01:23.4"; after a win the last full string is shown frozen.
			timeString = String.format("%02d:%02d.%03d", elapsedTime / 60000 % 60, elapsedTime / 1000 % 60, elapsedTime % 1000);
	    	// Text is centred horizontally, with its baseline a tenth of the height below the
	    	// middle.
	    	canvas.drawText(timeString.substring(0, 7), (screenWidth / 2.0F), (float) (screenHeight / 2 + screenHeight / 10.0), timePaint);
		} else if (start) {
	    	canvas.drawText(timeString, (screenWidth / 2.0F), (float) (screenHeight / 2 + screenHeight / 10.0), timePaint);
		}
	}
	
	/**
	 * Order matters: options must exist before any decode, the screen size before the arrows,
	 * speed and pieces, and the maze pictures before the maze is initialized.
	 */
	private void init(Canvas canvas) {
		// do not scale bitmap on display
		options = new BitmapFactory.Options();
		options.inScaled = false;
		// Clearing the cache forces a fresh full draw for the newly sized maze.
		mazeBitmap = null;
		
		screenWidth = canvas.getWidth();
		screenHeight = canvas.getHeight();
		screenRatio = (double) screenHeight / screenWidth;
		
		initArrows();
		
		speed = screenWidth / SPEED_FACTOR;
		speedDelta = speed / 2;
		currentDirection = 0;
		lastDirection = -1;
		directionBuffer = new int[CHEAT_BUFFER.length];
		directionIndex = 0;
		
		initMazePics();
		maze.initMaze(screenWidth, screenHeight);
		initPieces();
		
		start = false;
		winner = false;
		visibility = START_VISIBILITY;
		// Half of the visibility, rounded up: 3 gives 1 + 1 = 2.
		visibilityDelta = (visibility / 2) + (visibility % 2);
		allVisible = true;
		radarOn = false;
		
		startTimer = new Timer();
		// Gives the player a 2 s preview of the whole maze before control and the clock start.
		startTimer.schedule(new StartTask(), 2000);

		initTimers();
		
		blackoutRects = new Rect[4];
		for (int i=0; i<4; i++) {
			blackoutRects[i] = new Rect();
		}
		initPaints();
	}
	
	/**
	 * Codes 0..4 are walls and 5..7 are floors, and they must match the values stored in mazePics.
	 */
	private void initMazePics() {
		wallsAndFloors = new Bitmap[8];
		wallsAndFloors[0] = BitmapFactory.decodeResource(context.getResources(), R.drawable.wall_0, options);
		wallsAndFloors[1] = BitmapFactory.decodeResource(context.getResources(), R.drawable.wall_1, options);
		wallsAndFloors[2] = BitmapFactory.decodeResource(context.getResources(), R.drawable.wall_2, options);
		wallsAndFloors[3] = BitmapFactory.decodeResource(context.getResources(), R.drawable.wall_3, options);
		wallsAndFloors[4] = BitmapFactory.decodeResource(context.getResources(), R.drawable.wall_4, options);
		wallsAndFloors[5] = BitmapFactory.decodeResource(context.getResources(), R.drawable.floor_0, options);
		wallsAndFloors[6] = BitmapFactory.decodeResource(context.getResources(), R.drawable.floor_1, options);
		wallsAndFloors[7] = BitmapFactory.decodeResource(context.getResources(), R.drawable.floor_2, options);
	}
	
	private void initArrows() {
		// A quarter of the shorter side. On 1920x1080 it is 270, so the up arrow spans 825..1095
		// across and 45..315 down, centred at (960, 180).
		arrowSize = Math.min(screenWidth, screenHeight) / 4;
		arrows = new Bitmap[5];
		arrows[0] = null;
		arrows[Player.UP] = BitmapFactory.decodeResource(context.getResources(), R.drawable.arrow_up, options);
		arrows[Player.DOWN] = BitmapFactory.decodeResource(context.getResources(), R.drawable.arrow_down, options);
		arrows[Player.RIGHT] = BitmapFactory.decodeResource(context.getResources(), R.drawable.arrow_right, options);
		arrows[Player.LEFT] = BitmapFactory.decodeResource(context.getResources(), R.drawable.arrow_left, options);
		arrowRects = new Rect[5];
		arrowRects[0] = null;
		arrowRects[Player.UP] = new Rect(screenWidth / 2 - arrowSize / 2, screenHeight / 6 - arrowSize / 2, screenWidth / 2 + arrowSize / 2, screenHeight / 6 + arrowSize / 2);
		arrowRects[Player.DOWN] = new Rect(screenWidth / 2 - arrowSize / 2, screenHeight * 5 / 6 - arrowSize / 2, screenWidth / 2 + arrowSize / 2, screenHeight * 5 / 6 + arrowSize / 2);
		arrowRects[Player.RIGHT] = new Rect(screenWidth * 9 / 10 - arrowSize / 2, screenHeight / 2 - arrowSize / 2, screenWidth * 9 / 10 + arrowSize / 2, screenHeight / 2 + arrowSize / 2);
		arrowRects[Player.LEFT] = new Rect(screenWidth / 10 - arrowSize / 2, screenHeight / 2 - arrowSize / 2, screenWidth / 10 + arrowSize / 2, screenHeight / 2 + arrowSize / 2);
	}
	
	private void initMice() {
		mouse = new Bitmap[5];
		mouse[0] = BitmapFactory.decodeResource(context.getResources(), R.drawable.mouse, options);
		mouse[Player.UP] = BitmapFactory.decodeResource(context.getResources(), R.drawable.mouse_up, options);
		mouse[Player.DOWN] = BitmapFactory.decodeResource(context.getResources(), R.drawable.mouse_down, options);
		mouse[Player.RIGHT] = BitmapFactory.decodeResource(context.getResources(), R.drawable.mouse_right, options);
		mouse[Player.LEFT] = BitmapFactory.decodeResource(context.getResources(), R.drawable.mouse_left, options);
	}

	/**
	 * Every piece gets the screen size, a colour and its icon; the player starts with the idle
	 * sprite.
	 */
	private void initPieces() {
		initMice();
		
		prizeIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.prize, options);
		mapIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.map, options);
		torchIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.torch, options);
		rocketIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.rocket, options);
		radarIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.radar, options);
		brakesIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.brakes, options);
		blindersIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.blinders, options);
		restartIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.restart, options);

		player.initPiece(screenWidth, screenHeight, Color.GRAY, mouse[0]);
		 	
		prize.initPiece(screenWidth, screenHeight, Color.BLUE, prizeIcon);
		map.initPiece(screenWidth, screenHeight, Color.YELLOW, mapIcon);
		torch.initPiece(screenWidth, screenHeight, Color.rgb(255, 165, 0), torchIcon);
		rocket.initPiece(screenWidth, screenHeight, Color.RED, rocketIcon);
		radar.initPiece(screenWidth, screenHeight, Color.GREEN, radarIcon);
		brakes.initPiece(screenWidth, screenHeight, Color.MAGENTA, brakesIcon);
		blinders.initPiece(screenWidth, screenHeight, Color.DKGRAY, blindersIcon);
		restart.initPiece(screenWidth, screenHeight, Color.CYAN, restartIcon);
	}
	
	/**
	 * Nulls the power-up timers so that killAllTimers and prizeFound skip any that were never
	 * started.
	 */
	private void initTimers() {
		mapTimer = null;
		torchTimer = null;
		rocketTimer = null;
		radarTimer = null;
		brakesTimer = null;
		blindersTimer = null;
	}
	
	private void initPaints() {
		blackoutPaint = new Paint();
		blackoutPaint.setColor(Color.BLACK);
		
		linePaint = new Paint();
		// Translucent white controls and red clock; TimeTask later changes these alphas depending
		// on the game state.
		linePaint.setColor(Color.argb(64, 255, 255, 255));
		linePaint.setStrokeWidth(STROKE_WIDTH);
		
		timePaint = new Paint();
        timePaint.setTextSize(screenHeight / 3);
        timePaint.setColor(Color.argb(96, 255, 0, 0));
        timePaint.setTextAlign(Paint.Align.CENTER);
        timeTf = Typeface.create("sans-serif", Typeface.BOLD);
        timePaint.setTypeface(timeTf);
	}
	
	/**
	 * Touches are ignored until StartTask sets start, so the preview cannot be skipped.
	 */
	@Override
    public boolean onTouchEvent(MotionEvent event) {
		if (start) {
			if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
				// Releasing, or a gesture the system cancels, stops movement, and direction 0
				// selects the idle sprite through rotateBitmap below.
				currentDirection = 0;
				if (movementTimer != null) {
					movementTimer.cancel();
				}
				if (event.getAction() == MotionEvent.ACTION_UP) {
					performClick();
				}
	    	} else {
	    		// Raw screen coordinates are compared with the view's size, so the regions line up
	    		// only while the view starts at the screen's top-left corner.
	    		final int x = (int) event.getRawX();
	    		final int y = (int) event.getRawY();	    		
	    		// Each test checks which side of both diagonals the point is on. On 1000x500
	    		// (ratio 0.5), (500, 100) is UP since 100 / 0.5 = 200 < 500; (100, 250) fails UP
	    		// and DOWN and is LEFT since 250 > 50. A point exactly on a boundary keeps the old
	    		// direction.
	    		if ((y < screenHeight / 2) && (x > y / screenRatio) && (screenWidth - x > y / screenRatio)) {
	    			currentDirection = Player.UP;
	    		} else if ((y > screenHeight / 2) && (x > (screenHeight - y) / screenRatio) && (screenWidth - x > (screenHeight - y) / screenRatio)) {
	    			currentDirection = Player.DOWN;
	    		} else if ((x > screenWidth / 2) && (y > (screenWidth - x) * screenRatio) && (screenHeight - y > (screenWidth - x) * screenRatio)) {
	    			currentDirection = Player.RIGHT;
	    		} else if ((x < screenWidth / 2) && (y > x * screenRatio) && (screenHeight - y > x * screenRatio)) {
	    			currentDirection = Player.LEFT;
	    		}
	    		
	    		// Only the first press starts a movement timer and records a cheat entry, and
	    		// moving the finger just changes the direction. The timer is cancelled on release.
	    		if (event.getAction() == MotionEvent.ACTION_DOWN) {
	    			movementTimer = new Timer();
	    			movementTimer.scheduleAtFixedRate(new TouchTask(), 0, (int)(1000.0 / REFRESH_RATE));
	    			directionBuffer[directionIndex] = currentDirection;
	    			directionIndex++;
	    			if (directionIndex >= directionBuffer.length) {
	    				directionIndex = 0;
	    			}
	    			checkCheat();
	    		}
	    	}
			// The sprite is swapped only when the direction changes.
			if (currentDirection != lastDirection) {
				rotateBitmap(currentDirection);
				lastDirection = currentDirection;
			}
		}
		return true;
    }
    
    @Override
    public boolean performClick() {
        return super.performClick();
    }
    
    /**
     * Runs on the movement timer's thread under the view's monitor. The prize is checked on its
     * own, while the power-ups are an else-if chain, so at most one triggers per step.
     */
    private void movePlayer(Player thePlayer, int direction, int speed) {
		thePlayer.move(direction, speed);
		
		if (thePlayer.posEqual(prize)) {
			prizeFound();
		}
		
		if (thePlayer.posEqual(map)) {
			mapFound(map);
		} else if (thePlayer.posEqual(torch)) {
			torchFound(torch);
		} else if (thePlayer.posEqual(rocket)) {
			rocketFound(rocket);
		} else if (thePlayer.posEqual(radar)) {
			radarFound(radar);
		} else if (thePlayer.posEqual(brakes)) {
			brakesFound(brakes);
		} else if (thePlayer.posEqual(blinders)) {
			blindersFound(blinders);
		} else if (thePlayer.posEqual(restart)) {
			restartFound(restart);
		}
    }
    
    private void rotateBitmap(int direction) {
    	player.rotateBitmap(mouse[direction]);
    }
    
    /**
     * Cancelling the map timer and setting winner keep the maze fully shown, and winner also
     * freezes the clock in drawTime and TimeTask.
     */
    private void prizeFound() {
    	if (mapTimer != null) {
    		mapTimer.cancel();
    	}
    	allVisible = true;
    	winner = true;
    	postInvalidate();
    }
    
    private void mapFound(PowerUp theMap) {
    	// Every power-up handler acts only while getFound() is false and calls found() first, so
    	// standing on one across several ticks applies it once.
    	if (!theMap.getFound()) {
    		theMap.found();
    		allVisible = true;
			mapTimer = new Timer();
			mapTimer.schedule(new MapTask(), theMap.getDuration());
    		postInvalidate();
    	}
    }

    private void torchFound(PowerUp theTorch) {
    	if (!theTorch.getFound()) {
    		theTorch.found();
    		// A torch during blinders (visibility 2) restores 3 instead of adding, and otherwise 3
    		// becomes 5. TorchTask later subtracts 2 with the floor of 2.
    		if (visibility >= START_VISIBILITY) {
        		visibility = visibility + visibilityDelta;
    		} else {
    			visibility = START_VISIBILITY;
    		}
    		torchTimer = new Timer();
    		torchTimer.schedule(new TorchTask(), theTorch.getDuration());
    		postInvalidate();
    	}
    }
    
    private void rocketFound(PowerUp theRocket) {
    	if (!theRocket.getFound()) {
    		theRocket.found();
    		// Speed only affects movement steps, so no redraw is requested; RocketTask subtracts
    		// the same delta.
    		speed = speed + speedDelta;
    		rocketTimer = new Timer();
    		rocketTimer.schedule(new RocketTask(), theRocket.getDuration());
    	}
    }
    
    private void radarFound(PowerUp theRadar) {
    	if (!theRadar.getFound()) {
    		theRadar.found(); 
        	radarOn = true;
        	radarTimer = new Timer();
        	radarTimer.schedule(new RadarTask(), theRadar.getDuration());
    		postInvalidate();
    	}
    }
    
    private void brakesFound(PowerUp theBrakes) {
    	if (!theBrakes.getFound()) {
    		theBrakes.found();
    		// The inverse of the rocket; BrakesTask adds the delta back.
    		speed = speed - speedDelta;
    		brakesTimer = new Timer();
    		brakesTimer.schedule(new BrakesTask(), theBrakes.getDuration());
    	}
    }
    
    private void blindersFound(PowerUp theBlinders) {
    	if (!theBlinders.getFound()) {
    		theBlinders.found();
    		// 3 - 2 = 1 is clamped to 2. BlindersTask then returns to 3 from below, or adds 2
    		// otherwise.
    		visibility = visibility - visibilityDelta;
    		if (visibility < MIN_VISIBILITY) {
    			visibility = MIN_VISIBILITY;
    		}
    		blindersTimer = new Timer();
    		blindersTimer.schedule(new BlindersTask(), theBlinders.getDuration());
    		postInvalidate();
    	}
    }
    
    private void restartFound(PowerUp theRestart) {
    	if (!theRestart.getFound()) {
    		theRestart.found();
    		// Moves the player to a random spot, using the shared pieces list.
    		player.randomPos(pieces);
    		postInvalidate();
    	}
    }
    
    private class TorchTask extends TimerTask {
        public void run() {
        	visibility = visibility - visibilityDelta;
        	if (visibility < MIN_VISIBILITY) {
        		visibility = MIN_VISIBILITY;
        	}
        	postInvalidate();
        }
    }
    
    private class TimeTask extends TimerTask {
        /**
         * Runs every tick off the UI thread. The clock and lines are dimmer (alpha 64) in limited
         * view and brighter (96) in full view; after a win the clock becomes opaque and this timer
         * cancels itself.
         */
        public void run() {
        	if (winner || allVisible) {
        		timePaint.setColor(Color.argb(96, 255, 0, 0));
        		linePaint.setColor(Color.argb(96, 255, 255, 255));
        		if (winner) {
        			timePaint.setColor(Color.argb(255, 255, 0, 0));
        			linePaint.setColor(Color.argb(96, 255, 255, 255));
        			timeTimer.cancel();
        		}
        	} else {
        		timePaint.setColor(Color.argb(64, 255, 0, 0));
        		linePaint.setColor(Color.argb(64, 255, 255, 255));
        	}
        	postInvalidate();
        }
    }
    
    private class StartTask extends TimerTask {
        public void run() {
        	// A win during the preview keeps full view; the clock starts either way.
        	if (!winner) {
        		allVisible = false;
        	}
        	start = true;
        	startTime = SystemClock.uptimeMillis();
        	timeTimer = new Timer();
    		timeTimer.scheduleAtFixedRate(new TimeTask(), 0, (int)(1000.0 / REFRESH_RATE));
        	postInvalidate();
        }
    }

    private class BlindersTask extends TimerTask {
        public void run() {
        	// Undoes blinders: anything below the start radius returns to it, and otherwise the
        	// delta is added back.
        	if (visibility < START_VISIBILITY) {
        		visibility = START_VISIBILITY;
        	} else {
        		visibility = visibility + visibilityDelta;
        	}
        	postInvalidate();
        }
    }
    
    private class RadarTask extends TimerTask {
        public void run() {
        	radarOn = false;
        	postInvalidate();
        }
    }
    
    private class BrakesTask extends TimerTask {
        public void run() {
        	speed = speed + speedDelta;
        }
    }

    private class RocketTask extends TimerTask {
        public void run() {
        	speed = speed - speedDelta;
        }
    }

    private class MapTask extends TimerTask {
        public void run() {
        	if (!winner) {
        		allVisible = false;
        	}
        	postInvalidate();
        }
    }

    private class TouchTask extends TimerTask {
        /**
         * Each tick moves (int)(speed / 30.0) pixels. After a win TimeTask stops redrawing, so
         * this task keeps frames coming while the finger is down.
         */
        public void run() {
        	if (currentDirection > 0) {
        		synchronized (MazeView.this) {
        			movePlayer(player, currentDirection, (int)(speed / REFRESH_RATE));
        		}
        	}
        	if (winner) {
        		postInvalidate();
        	}
        }
    }

	/**
	 * Cancels every timer that has been created; a task that is already running still finishes.
	 */
	protected void killAllTimers() {
		if (startTimer != null) {
			startTimer.cancel();
		}
		
		if (timeTimer != null) {
			timeTimer.cancel();
		}
    	
    	if (movementTimer != null)
    		movementTimer.cancel();
    	if (mapTimer != null) {
    		mapTimer.cancel();
    	}
    	if (torchTimer != null) {
    		torchTimer.cancel();
    	}
    	if (rocketTimer != null) {
    		rocketTimer.cancel();
    	}
    	if (radarTimer != null) {
    		radarTimer.cancel();
    	}
    	if (brakesTimer != null) {
    		brakesTimer.cancel();
    	}
    	if (blindersTimer != null) {
    		blindersTimer.cancel();
    	}
	}
    
    // Toggles full visibility when the last eight direction presses match CHEAT_BUFFER
    private void checkCheat() {
    	// Reads the ring buffer oldest first, starting at directionIndex, so it matches only the
    	// last eight presses in order.
    	for (int i=0; i<directionBuffer.length; i++) {
    		if (directionBuffer[(directionIndex + i) % directionBuffer.length] != CHEAT_BUFFER[i]) {
    			return;
    		}
    	}
    	// Zeroing the buffer means eight fresh presses are needed before the cheat toggles again.
    	for (int i=0; i<directionBuffer.length; i++) {
    		directionBuffer[i] = 0;
    	}
    	allVisible = !allVisible;
    }
    
}
