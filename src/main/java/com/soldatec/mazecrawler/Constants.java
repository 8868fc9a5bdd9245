package com.soldatec.mazecrawler;

/**
 * Constants is a storage class for constants for use within the Maze Crawler game.
 */
public class Constants {
	
	/**
	 * Maze generation constants (used to index buttons and levels)
	 */
	public static final int EASY = 1, MEDIUM = 2, HARD = 3, EXTREME = 4;
	
	/**
	 * Constants used with main menu/pause menu button index
	 */
	public static final int PLAYBUTTON = 1, SETTINGSBUTTON = 2, 
			DIRECTIONSBUTTON = 3, EXITBUTTON = 4;
	
	/**
	 * Key values for saving SharedPreferences
	 */
	public static final String SETTINGS = "SETTINGS";
	/**
	 * Renaming either key makes values already saved under the old name unreadable.
	 */
	public static final String DIFFICULTY = "DIFFICULTY";
	
}
