/*
 * Holds the editor's shared state as public static fields that any class can read or overwrite:
 * menu action ids, the current tool settings (font, colours, stroke widths, frame resources),
 * counts of placed items, the working bitmaps and the chosen image paths. Nothing here runs until
 * resetToDefaults is called, which puts the per-session resource ids, counters and flags,
 * including several WorkAreaView statics, back to their start values. The private constructor and
 * getInstance give a single lazily made instance, though every member is static.
 */
package com.telmeLix.helpers.appHelpers;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.telmeLix.customComponents.WorkAreaView;
import com.telmeLix.helpers.Frame;

public class TelmeLix {
	
	/*---------------------------------*/
	/* !!! Variables for main menu !!! */
	/*---------------------------------*/
	public static int PIP = -3;
	public static int MIRROR = -2;
	public static int BLENDER = 0;
	public static int FORMAT = 1;
	public static int PHOTO = 2;
	public static int STICKERS = 3;
	public static int TEXT = 4;
	public static int DRAW = 5;
	public static int ASPECT = 6;
	public static int BACKGROUND = 7;
	public static int FRAME = 8;
	public static int ADD = 9;
	public static int FILTER = 10;
	public static int EDIT = 11;
	public static int FLIPX = 12;
	public static int FLIPY = 13;
	public static int DUPLICATE = 14;
	public static int TRASH = 15;
	public static int EDIT_TEXT = 16;
	public static int FONT = 17;
	public static int COLOR = 18;
	public static int OUTLINE = 19;
	public static int DOWN_BUTTON = 20;
	public static int BRUSH = 21;
	public static int DRAW_COLOR = 22;
	public static int ERASE = 23;
	public static int UNDO = 24;
	public static int REDO = 25;
	public static int CLEAR = 26;
	public static int FRAME2 = 27;
	public static int BLENDER_CHOSE = 28;
	public static int BLENDER_SELECT_FIRST_IMAGE = 29;
	public static int BLENDER_SELECT_SECOND_IMAGE = 30;
	public static int BLENDER_SELECT_BLENDER = 31;
	public static int BLENDER_CHANGE_IMAGES = 32;
	public static int BLENDER_PREVIOUS = 33;
	public static int BLENDER_NEXT = 34;
	public static int MIRROR_CHOSE = 35;
	public static int MIRROR_PREVIOUS = 36;
	public static int MIRROR_NEXT = 37;
	public static int MIRROR_FILTER = 38;
	public static int PIP_CHOSE = 39;
	public static int PIP_BACKGROUND = 40;
	public static int PIP_CHANGE_BACKGROUND = 41;
	public static int PIP_PIP = 42;
	public static int PIP_CHANGE_PIP = 43;
	public static int PIP_PREVIOUS = 44;
	public static int PIP_NEXT = 45;
	//-----------------------
	public static Frame lastSelectedFrame;
	public static boolean DISPLAY_BLENDER_TUTORIAL = true;
	public static int CURRENT_PIP = 1;
	public static int CURRENT_MIRROR = 1;
	public static int PREVIOUS_MIRROR = 1;
	public static String CURRENT_BLENDER;
	public static String PREVIOUS_BLENDER;
	public static int CURRENT_BACKGROUND = 0;
	public static String CURRENT_STICKER;
	/**
	 * Each of these resource ids starts at -1, and resetToDefaults sets all five back to -1.
	 */
	public static int CURRENT_FRAME_RESOURCE = -1;
	public static int CURRENT_FRAME2_RESOURCE = -1;
	public static int CURRENT_FRAME2_COLOR = -1;
	public static int CURRENT_FRAME2_TEXTURE_RESOURCE = -1;
	public static boolean IS_TEXTURE_SELECT = false;
	public static int SELECTED_FRAME_RESOURCE = -1;
	public static int CURRENT_TEXT_COLOR = 0;
	public static String CURRENT_TEXT = "Sample Text";
	/*--------------------*/
	public static String CURRENT_FONT = "BradBunR.ttf";
	public static String DEFAULT_FONT = "BradBunR.ttf";
	public static int CURRENT_OUTLINE_COLOR = 0;
	public static int DEFAULT_OUTLINE_COLOR = 0;
	public static float CURRENT_OUTLINE_WIDTH = 1;
	public static float DEFAULT_OUTLINE_WIDTH = 1;
	/**
	 * CURRENT_DRAW_COLOR starts as black and, unlike the brush and erase strokes, is not restored
	 * by resetToDefaults.
	 */
	public static int CURRENT_DRAW_COLOR = Color.BLACK;
	public static int SELECTED_DRAW_COLOR = 0;
	public static float CURRENT_BRUSH_STROKE = 10;
	public static float CURRENT_ERASE_STROKE = 10;
	public static int CURRENT_FONT_POSITION = -1;
	
	public static Bitmap myBitmap;
	public static Bitmap finishBitmap;
	/**
	 * These counters start at 0 and are zeroed again by resetToDefaults; MAX_PHOTOS is a separate
	 * fixed value of 10 that nothing here compares against.
	 */
	public static int NUM_OF_SELECTED_IMAGES = 0;
	public static int MAX_PHOTOS = 10;
	public static int NUM_OF_STICKERS = 0;
	public static int NUM_OF_FRAMES = 0;
	public static int NUM_OF_TEXT = 0;
	
	public static boolean isStartedFromEditor = false;
	public static int KEYBOARD_MAX = 100;
	public static int CURRENT_KEYBOARD_TOP;
	
	public static boolean isDialogUp = false;
	public static boolean isDialogFrameUp = false;
	
	public static boolean isCameraOn = false;
	public static boolean dontDrawText = false;
	
	public static String CURRENT_ASPECT;
	public static boolean changeAspect = false;
	public static boolean backFromEditor = false;
	public static boolean backFromMain = false;
	public static boolean backFromFinish = false;
	
	/*----------------------------------*/
	public static String[] allPaths;
	public static String selectedPath;
	/*----------------------------------*/
	
	private static TelmeLix ourInstance;
	/**
	 * Creates the instance on the first call and returns that same object on every later call.
	 */
	public static TelmeLix getInstance() {
	    if(ourInstance == null) {
	        ourInstance = new TelmeLix();
	    }
	    return ourInstance;
	}
	
	private TelmeLix() {
	}
	
	/**
	 * Restores only the fields listed below. CURRENT_TEXT, CURRENT_FONT, the bitmaps, the paths
	 * and the back-navigation flags keep their current values.
	 */
	public static void resetToDefaults(){
		//resources
		CURRENT_FRAME2_TEXTURE_RESOURCE = -1;
		CURRENT_FRAME2_COLOR = -1;
		CURRENT_FRAME2_RESOURCE = -1;
		SELECTED_FRAME_RESOURCE = -1;
		CURRENT_FRAME_RESOURCE = -1;
		//----------------------------
		DEFAULT_OUTLINE_WIDTH = 1;
		CURRENT_OUTLINE_WIDTH = 1;
		CURRENT_ERASE_STROKE = 10;
		CURRENT_BRUSH_STROKE = 10; 
		DEFAULT_OUTLINE_COLOR = 0;
		CURRENT_OUTLINE_COLOR = 0;
		CURRENT_TEXT_COLOR = 0;
		NUM_OF_TEXT = 0;
		NUM_OF_FRAMES = 0;
		NUM_OF_STICKERS = 0;
		NUM_OF_SELECTED_IMAGES = 0;
		//----------------------------
		IS_TEXTURE_SELECT = false;
		isStartedFromEditor = false;
		//work area view
		WorkAreaView.firstCanvasInit = true;
		WorkAreaView.DRAW_MODE = false;
		WorkAreaView.isImageSelected = false;
		WorkAreaView.lookAtLastValues = false;
		WorkAreaView.lastTextImagePosition = -1;
		WorkAreaView.isFirstText = true;
	}
}
