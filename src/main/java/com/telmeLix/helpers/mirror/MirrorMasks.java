/*
 * Builds black mask bitmaps in one of several shapes (rectangle, circle, and six triangle layouts)
 * for a given width and height. Each make method creates a new ARGB_4444 bitmap, wraps it in a new
 * Canvas and fills the shape with the shared anti-aliased black paint. The new mask and canvas
 * replace the ones from the previous call. Pixels outside the shape keep the new bitmap's initial
 * transparent value.
 */
package com.telmeLix.helpers.mirror;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;

public class MirrorMasks {
	public static final int RECTANGLE = 1;
	public static final int TRIANGLE = 2;
	public static final int LEFT_SIDE_TRIANGLE = 3;
	public static final int RIGHT_SIDE_TRIANGLE = 4;
	public static final int CIRCLE = 5;
	
	
	
	Canvas canvas;
	Bitmap mask;
	Path path;
	
	/**
	 * One solid, fully opaque, anti-aliased fill paint is shared by all the make methods.
	 */
	Paint paint = new Paint();
	public MirrorMasks() {
		paint.setColor(Color.BLACK);
		paint.setAlpha(255);
		paint.setFlags(Paint.ANTI_ALIAS_FLAG);
		paint.setStyle(Style.FILL);
		path = new Path();
	}
	
	public void makeMask(int type,int Width, int height){
		switch(type){
		case RECTANGLE:
			break;
		case TRIANGLE:
			break;
		case LEFT_SIDE_TRIANGLE:
			break;
		case RIGHT_SIDE_TRIANGLE:
			break;
		case CIRCLE:
			break;
		default:
			break;
		}
	}
	
	public void makeRectangle(int width, int height){
		mask = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
        canvas = new Canvas(mask); 
        // Covers the whole bitmap, so the mask is opaque everywhere.
        canvas.drawRect(0, 0, width, height, paint);
	}
	
	public void makeCircle(int width, int height){
		mask = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
		canvas = new Canvas(mask);
		// Integer division sets the centre and radius. For 200x100 the circle is centred at
		// (100,50) with radius 50, so it touches the top and bottom edges.
		canvas.drawCircle(width/2, height/2, Math.min(width, height)/2, paint);
	}
	
	public void makeLeftSideRightAngleTriangle(int width, int height){
		mask = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
        canvas = new Canvas(mask); 
        path = new Path();
        // Vertices (0,h), (w,h), (0,0) give a right angle at bottom-left, filling the half below
        // the top-left to bottom-right diagonal. The fill closes the open path.
        path.moveTo(0, height);
        path.lineTo(width, height);
        path.lineTo(0, 0);
        canvas.drawPath(path, paint);
	}
	public void makeAntiLeftSideRightAngleTriangle(int width, int height){
		mask = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
        canvas = new Canvas(mask); 
        path = new Path();
        // Vertices (0,h), (w,0), (0,0) give a right angle at top-left, filling the upper-left
        // half.
        path.moveTo(0, height);
        path.lineTo(width, 0);
        path.lineTo(0, 0);
        canvas.drawPath(path, paint);
	}
	
	public void makeRightSideRightAngleTriangle(int width, int height){
		mask = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
        canvas = new Canvas(mask); 
        path = new Path();
        // Vertices (0,h), (w,h), (w,0) give a right angle at bottom-right, filling the lower-right
        // half.
        path.moveTo(0, height);
        path.lineTo(width, height);
        path.lineTo(width, 0);
        canvas.drawPath(path, paint);
	}
	
	public void makeAntiRightSideRightAngleTriangle(int width, int height){
		mask = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
        canvas = new Canvas(mask); 
        path = new Path();
        // Vertices (0,0), (w,h), (w,0) give a right angle at top-right, filling the upper-right
        // half.
        path.moveTo(0, 0);
        path.lineTo(width, height);
        path.lineTo(width, 0);
        canvas.drawPath(path, paint);
	}
	
	public void makeTriangle(int width, int height){
		mask = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
        canvas = new Canvas(mask); 
        path = new Path();
        // Base along the bottom edge with the apex at top centre; for width 101 the apex x is 50.
        path.moveTo(0, height);
        path.lineTo(width, height);
        path.lineTo(width/2, 0);
        canvas.drawPath(path, paint);
	}
	
	public void makeAntiTriangle(int width, int height){
		mask = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
        canvas = new Canvas(mask); 
        path = new Path();
        // Base along the top edge with the apex at bottom centre, which mirrors makeTriangle
        // vertically.
        path.moveTo(0, 0);
        path.lineTo(width/2, height);
        path.lineTo(width, 0);
        canvas.drawPath(path, paint);
	}
	

}
