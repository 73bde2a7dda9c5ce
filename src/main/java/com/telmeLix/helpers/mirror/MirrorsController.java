/*
 * Builds a set of masked mirror panes inside a RelativeLayout from one bitmap, and sends each
 * touch gesture to all of them at once. setViewByMirrorType first saves the first pane's position
 * and tears down the old panes with unbindDrawables. It then picks a layout by type and creates
 * each pane through getMirror, which applies the mask mirrorMasks holds at that moment and a flip
 * mode. mOnTouchListener clamps each touch point into the shared x and y fields, and the three
 * broadcast methods copy that point to every child. The listener and refreshAll cast every child
 * of the layout to MaskableFrameLayout.
 */
package com.telmeLix.helpers.mirror;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.telmeLix.R;
import com.telmeLix.helpers.appHelpers.TelmeLix;

public class MirrorsController {

	/**
	 * Flip modes that getMirror stores in each pane's mode field.
	 */
	public static final int NO_FLIP=1,FLIP_X=2,FLIP_Y=3,FLIP_X_Y=4;
	Context mContext;
	
	/**
	 * Last touch point, clamped to the touched view's bounds by mOnTouchListener; the broadcast
	 * methods read it, so they see the point of the event being handled.
	 */
	float x,y;
	
	/**
	 * Static, so one flag is shared by every instance; it is set true before the old panes are
	 * removed and set false after the new ones are added.
	 */
	public static boolean CHANGE_IN_PROGRESS=false;
	
	/**
	 * Saved pane positions per mirror, indexed by mirror number minus one; they are allocated on
	 * the first setViewByMirrorType call, so getMirror needs that method to have run first.
	 */
	float[] lastMirrorX,lastMirrorY;
	
	public MirrorsController(Context mContext)
	{
		this.mContext=mContext;
	}

	/**
	 * Walks a view tree depth first and releases it: clears masked panes, recycles ImageView
	 * bitmaps, detaches background callbacks, then empties every ViewGroup except AdapterView,
	 * whose removeAllViews throws UnsupportedOperationException. Children are visited before their
	 * parent is emptied, since removing them first would leave nothing to recurse into.
	 */
	protected void unbindDrawables(View view) {
        if (view instanceof MaskableFrameLayout)
        	((MaskableFrameLayout)view).clearLayout();
	     
		if (view instanceof ImageView && ((BitmapDrawable) ((ImageView) view).getDrawable())!=null)
		        ((BitmapDrawable) ((ImageView) view).getDrawable()).getBitmap().recycle();

		 	// Detaching the callback stops the drawable from holding a reference back to the view.
		 	if (view.getBackground() != null) {
		            view.getBackground().setCallback(null);
		    }
	        if (view instanceof ViewGroup) {
	            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
	                unbindDrawables(((ViewGroup) view).getChildAt(i));
	            }
	            if (!(view instanceof AdapterView)) {
	                ((ViewGroup) view).removeAllViews();
	            }
	        }
	}
	
	
	
	/**
	 * Shared mask builder; getMirror reads its mask field, so a shape must be made before the
	 * panes that use it are created.
	 */
	MirrorMasks mirrorMasks=new MirrorMasks();
	
 	/**
 	 * Rebuilds the layout for one mirror type. Width and height are the full area, and each pane
 	 * comes from getMirror(paneWidth, paneHeight, {left, top, right, bottom} margins, bitmap,
 	 * flip). Example: type 3 with width 1080 gives three panes 360 wide at left margins 0, 360 and
 	 * 720. A type outside 1 to 28 leaves the layout empty, because unbindDrawables has already
 	 * removed the old panes.
 	 */
 	public void setViewByMirrorType(RelativeLayout layout,int type,Bitmap bitmap,int width,int height)
 	{ 
 		if(lastMirrorX==null){
	 		// The size comes from the numOfMirrors string resource, parsed as an integer.
	 		lastMirrorX = new float[Integer.valueOf(mContext.getString(R.string.numOfMirrors))];
	 		lastMirrorY = new float[Integer.valueOf(mContext.getString(R.string.numOfMirrors))];
 		}
 		
 		CHANGE_IN_PROGRESS=true;
 		// Stores the first pane's position in the previous mirror's slot before the panes are
 		// destroyed; if the layout has no children, getChildAt(0) is null, the exception is caught
 		// and nothing is saved.
 		try{
	 		lastMirrorX[TelmeLix.PREVIOUS_MIRROR-1] = ((MaskableFrameLayout)layout.getChildAt(0)).currentPositionX;
	 		lastMirrorY[TelmeLix.PREVIOUS_MIRROR-1] = ((MaskableFrameLayout)layout.getChildAt(0)).currentPositionY;
 		}catch (Exception e) {
			e.printStackTrace();
		}
 		
    	// Must come after the position is read above, since it removes the child that holds it.
    	unbindDrawables(layout);
    	
 		switch (type) {
		// Two halves side by side, the right one FLIP_Y.
		case 1:
			
			mirrorMasks.makeRectangle(width/2, height);
			layout.addView(getMirror(width/2, height, new int[]{0,0,0,0}, bitmap, NO_FLIP));
			layout.addView(getMirror(width/2, height, new int[]{width/2,0,0,0}, bitmap, FLIP_Y));
			break;
		case 2:
			
			mirrorMasks.makeRectangle(width, height/2);
			layout.addView(getMirror(width, height/2, new int[]{0,0,0,0}, bitmap, NO_FLIP));
			layout.addView(getMirror(width, height/2, new int[]{0,height/2,0,0}, bitmap, FLIP_X));
			break;
		case 3:
			
			mirrorMasks.makeRectangle(width/3, height);
			layout.addView(getMirror(width/3, height, new int[]{0,0,0,0}, bitmap, NO_FLIP));
			layout.addView(getMirror(width/3, height, new int[]{width/3,0,0,0}, bitmap, FLIP_Y));
			layout.addView(getMirror(width/3, height, new int[]{2*width/3,0,0,0}, bitmap, NO_FLIP));
			break;
		case 4:
			
			mirrorMasks.makeRectangle(width/3, height);
			layout.addView(getMirror(width/3, height, new int[]{0,0,0,0}, bitmap, FLIP_Y));
			layout.addView(getMirror(width/3, height, new int[]{width/3,0,0,0}, bitmap, NO_FLIP));
			layout.addView(getMirror(width/3, height, new int[]{2*width/3,0,0,0}, bitmap, FLIP_Y));
			break;
		case 5:
			
			mirrorMasks.makeRectangle(width, height/3);
			layout.addView(getMirror(width, height/3, new int[]{0,0,0,0}, bitmap, NO_FLIP));
			layout.addView(getMirror(width, height/3, new int[]{0,height/3,0,0}, bitmap, FLIP_X));
			layout.addView(getMirror(width, height/3, new int[]{0,2*height/3,0,0}, bitmap, NO_FLIP));
			
			break;
		case 6:
			
			mirrorMasks.makeRectangle(width, height/3);
			layout.addView(getMirror(width, height/3, new int[]{0,0,0,0}, bitmap, FLIP_X));
			layout.addView(getMirror(width, height/3, new int[]{0,height/3,0,0}, bitmap, NO_FLIP));
			layout.addView(getMirror(width, height/3, new int[]{0,2*height/3,0,0}, bitmap, FLIP_X));
			
			break;
		case 7:
			
			// Example with width 1002: width/4 is 250 and width/2 is 501, so the panes start at 0,
			// 250, 501 and 751, and the second pane is 251 wide so it reaches 501.
			mirrorMasks.makeRectangle(width/4, height);
			layout.addView(getMirror(width/4, height, new int[]{0,0,0,0}, bitmap, NO_FLIP));
			layout.addView(getMirror(width/4+1, height, new int[]{width/4,0,0,0}, bitmap, FLIP_Y));
			layout.addView(getMirror(width/4, height, new int[]{width/2,0,0,0}, bitmap, NO_FLIP));
			layout.addView(getMirror(width/4, height, new int[]{3*width/4,0,0,0}, bitmap, FLIP_Y));
			
			break;
		case 8:
			
			mirrorMasks.makeRectangle(width/4, height);
			layout.addView(getMirror(width/4, height, new int[]{0,0,0,0}, bitmap, FLIP_Y));
			layout.addView(getMirror(width/4+1, height, new int[]{width/4,0,0,0}, bitmap, NO_FLIP));
			layout.addView(getMirror(width/4, height, new int[]{width/2,0,0,0}, bitmap, FLIP_Y));
			layout.addView(getMirror(width/4, height, new int[]{3*width/4,0,0,0}, bitmap, NO_FLIP));
			
			break;
		case 9:
			
			mirrorMasks.makeRectangle(width, height/4);
			
			layout.addView(getMirror(width, height/4, new int[]{0,0,0,0}, bitmap, FLIP_X));
			layout.addView(getMirror(width, height/4+1, new int[]{0,height/4,0,0}, bitmap, NO_FLIP));
			layout.addView(getMirror(width, height/4, new int[]{0,2*height/4,0,0}, bitmap, FLIP_X));
			layout.addView(getMirror(width, height/4, new int[]{0,3*height/4,0,0}, bitmap, NO_FLIP));
			
			break;
		case 10:
			
			mirrorMasks.makeRectangle(width, height/4);
			
			layout.addView(getMirror(width, height/4, new int[]{0,0,0,0}, bitmap, NO_FLIP));
			layout.addView(getMirror(width, height/4+1, new int[]{0,height/4,0,0}, bitmap, FLIP_X));
			layout.addView(getMirror(width, height/4, new int[]{0,2*height/4,0,0}, bitmap, NO_FLIP));
			layout.addView(getMirror(width, height/4, new int[]{0,3*height/4,0,0}, bitmap, FLIP_X));
			
			break;
		// Two by two grid: top-left NO_FLIP, top-right FLIP_Y, bottom-left FLIP_X and bottom-right
		// FLIP_X_Y.
		case 11:
			
			mirrorMasks.makeRectangle(width/2, height/2);
			layout.addView(getMirror(width/2, height/2, new int[]{0,0,0,0}, bitmap, NO_FLIP));
			layout.addView(getMirror(width/2, height/2, new int[]{width/2,0,0,0}, bitmap, FLIP_Y));
			layout.addView(getMirror(width/2, height/2, new int[]{0,height/2,0,0}, bitmap, FLIP_X));
			layout.addView(getMirror(width/2, height/2, new int[]{width/2,height/2,0,0}, bitmap, FLIP_X_Y));
			
			break;

		// Three by three grid: the corners use FLIP_X and the top and bottom centres FLIP_X_Y; the
		// middle row is NO_FLIP at the sides and FLIP_Y in the centre.
		case 12:
			
			mirrorMasks.makeRectangle(width/3, height/3);
			layout.addView(getMirror(width/3, height/3, new int[]{0,0,0,0}, bitmap, FLIP_X));
			layout.addView(getMirror(width/3, height/3, new int[]{width/3,0,0,0}, bitmap, FLIP_X_Y));
			layout.addView(getMirror(width/3, height/3, new int[]{2*width/3,0,0,0}, bitmap, FLIP_X));
			layout.addView(getMirror(width/3, height/3, new int[]{0,height/3,0,0}, bitmap, NO_FLIP));
			layout.addView(getMirror(width/3, height/3, new int[]{width/3,height/3,0,0}, bitmap, FLIP_Y));
			layout.addView(getMirror(width/3, height/3, new int[]{2*width/3,height/3,0,0}, bitmap, NO_FLIP));
			layout.addView(getMirror(width/3, height/3, new int[]{0,2*height/3,0,0}, bitmap, FLIP_X));
			layout.addView(getMirror(width/3, height/3, new int[]{width/3,2*height/3,0,0}, bitmap, FLIP_X_Y));
			layout.addView(getMirror(width/3, height/3, new int[]{2*width/3,2*height/3,0,0}, bitmap, FLIP_X));
			
			break;	
		case 13:
			
			// A full-size pane is added first, then two half-size panes at bottom-left and
			// top-right; a RelativeLayout draws later children over earlier ones, so the small
			// panes sit on top.
			mirrorMasks.makeRectangle(width, height);
			layout.addView(getMirror(width, height, new int[]{0,0,0,0}, bitmap, NO_FLIP));
			
			// The mask is remade smaller before the next two panes, which both use it.
			mirrorMasks.makeRectangle(width/2, height/2);
			layout.addView(getMirror(width/2, height/2, new int[]{0,height/2,0,0}, bitmap, NO_FLIP));
			
			layout.addView(getMirror(width/2, height/2, new int[]{width/2,0,0,0}, bitmap, NO_FLIP));
			
			break;	
		case 14:
			
			mirrorMasks.makeRectangle(width, height);
			layout.addView(getMirror(width, height, new int[]{0,0,0,0}, bitmap, NO_FLIP));
			
			mirrorMasks.makeRectangle(width/2, height/2);
			layout.addView(getMirror(width/2, height/2, new int[]{0,0,0,0}, bitmap, NO_FLIP));
			
			layout.addView(getMirror(width/2, height/2, new int[]{width/2,height/2,0,0}, bitmap, NO_FLIP));
			
			break;	
		case 15:
			
			mirrorMasks.makeRectangle(width, height);
			layout.addView(getMirror(width, height, new int[]{0,0,0,0}, bitmap, NO_FLIP));
			
			// Same placement as type 13, but the two small panes get a circle mask.
			mirrorMasks.makeCircle(width/2, height/2);
			layout.addView(getMirror(width/2, height/2, new int[]{0,height/2,0,0}, bitmap, NO_FLIP));
			
			layout.addView(getMirror(width/2, height/2, new int[]{width/2,0,0,0}, bitmap, NO_FLIP));
			
			break;	
		case 16:
			
			mirrorMasks.makeRectangle(width, height);
			layout.addView(getMirror(width, height, new int[]{0,0,0,0}, bitmap, NO_FLIP));
			
			mirrorMasks.makeCircle(width/2, height/2);
			layout.addView(getMirror(width/2, height/2, new int[]{0,0,0,0}, bitmap, NO_FLIP));
			
			layout.addView(getMirror(width/2, height/2, new int[]{width/2,height/2,0,0}, bitmap, NO_FLIP));
			
			break;	
		case 17:
			
			// A full triangle pane goes underneath, then left and right half panes, each with a
			// right-angle triangle mask made just before it.
			mirrorMasks.makeTriangle(width, height);
			layout.addView(getMirror(width, height, new int[]{0,0,0,0}, bitmap, NO_FLIP));
			
			mirrorMasks.makeAntiLeftSideRightAngleTriangle(width/2, height);
			layout.addView(getMirror(width/2, height, new int[]{0,0,0,0}, bitmap, NO_FLIP));
			
			mirrorMasks.makeAntiRightSideRightAngleTriangle(width/2, height);
			// The right half mirrors the left half across the vertical centre line.
			layout.addView(getMirror(width/2, height, new int[]{width/2,0,0,0}, bitmap, FLIP_Y));
			
			break;	
		case 18:
			
			mirrorMasks.makeAntiTriangle(width, height);
			layout.addView(getMirror(width, height, new int[]{0,0,0,0}, bitmap, NO_FLIP));
			
			mirrorMasks.makeLeftSideRightAngleTriangle(width/2, height);
			layout.addView(getMirror(width/2, height, new int[]{0,0,0,0}, bitmap, NO_FLIP));
			
			mirrorMasks.makeRightSideRightAngleTriangle(width/2, height);
			layout.addView(getMirror(width/2, height, new int[]{width/2,0,0,0}, bitmap, FLIP_Y));
			
			break;	
			
		case 19:
			
			// Types 19 to 26 repeat the splits of types 1, 2, 3, 5, 7, 9, 11 and 12 with every
			// pane NO_FLIP, giving plain tiles.
			mirrorMasks.makeRectangle(width/2, height);
			layout.addView(getMirror(width/2, height, new int[]{0,0,0,0}, bitmap, NO_FLIP));
			
			layout.addView(getMirror(width/2, height, new int[]{width/2,0,0,0}, bitmap, NO_FLIP));
			
			break;	
			
		case 20:
			
			mirrorMasks.makeRectangle(width, height/2);
			layout.addView(getMirror(width, height/2, new int[]{0,0,0,0}, bitmap, NO_FLIP));
			
			layout.addView(getMirror(width, height/2, new int[]{0,height/2,0,0}, bitmap, NO_FLIP));
			
			break;	
			
		case 21:
			
			mirrorMasks.makeRectangle(width/3, height);
			layout.addView(getMirror(width/3, height, new int[]{0, 0, 0, 0}, bitmap, NO_FLIP));
			
			layout.addView(getMirror(width/3, height, new int[]{width/3, 0, 0, 0}, bitmap, NO_FLIP));
			layout.addView(getMirror(width/3, height, new int[]{2*width/3, 0, 0, 0}, bitmap, NO_FLIP));
			
			break;	
		case 22:
			
			mirrorMasks.makeRectangle(width, height/3);
			layout.addView(getMirror(width, height/3, new int[]{0, 0, 0, 0}, bitmap, NO_FLIP));
			
			layout.addView(getMirror(width, height/3, new int[]{0, height/3, 0, 0}, bitmap, NO_FLIP));
			layout.addView(getMirror(width, height/3, new int[]{0, 2*height/3, 0, 0}, bitmap, NO_FLIP));
			
			break;
		case 23:
			
			mirrorMasks.makeRectangle(width/4, height);
			layout.addView(getMirror(width/4, height, new int[]{0, 0, 0, 0}, bitmap, NO_FLIP));
			layout.addView(getMirror(width/4+1, height, new int[]{width/4, 0, 0, 0}, bitmap, NO_FLIP));
			
			layout.addView(getMirror(width/4, height, new int[]{width/2,0,0,0}, bitmap, NO_FLIP));
			layout.addView(getMirror(width/4, height, new int[]{3*width/4,0,0,0}, bitmap, NO_FLIP));
			
			break;	
		case 24:
			
			mirrorMasks.makeRectangle(width, height/4);
			layout.addView(getMirror(width, height/4, new int[]{0,0,0,0}, bitmap, NO_FLIP));
			
			layout.addView(getMirror(width, height/4+1, new int[]{0,height/4,0,0}, bitmap, NO_FLIP));
			layout.addView(getMirror(width, height/4, new int[]{0,2*height/4,0,0}, bitmap, NO_FLIP));
			layout.addView(getMirror(width, height/4, new int[]{0,3*height/4,0,0}, bitmap, NO_FLIP));
			
			break;	
		case 25:
			
			mirrorMasks.makeRectangle(width/2, height/2);
			layout.addView(getMirror(width/2, height/2, new int[]{0,0,0,0}, bitmap, NO_FLIP));
			layout.addView(getMirror(width/2, height/2, new int[]{width/2,0,0,0}, bitmap, NO_FLIP));
			
			layout.addView(getMirror(width/2, height/2, new int[]{0,height/2,0,0}, bitmap, NO_FLIP));
			layout.addView(getMirror(width/2, height/2, new int[]{width/2,height/2,0,0}, bitmap, NO_FLIP));
			
			break;	

		case 26:
			
			mirrorMasks.makeRectangle(width/3, height/3);
			layout.addView(getMirror(width/3, height/3, new int[]{0,0,0,0}, bitmap, NO_FLIP));
			layout.addView(getMirror(width/3, height/3, new int[]{width/3,0,0,0}, bitmap, NO_FLIP));
			layout.addView(getMirror(width/3, height/3, new int[]{2*width/3,0,0,0}, bitmap, NO_FLIP));
			layout.addView(getMirror(width/3, height/3, new int[]{0,height/3,0,0}, bitmap, NO_FLIP));
			layout.addView(getMirror(width/3, height/3, new int[]{width/3,height/3,0,0}, bitmap, NO_FLIP));
			layout.addView(getMirror(width/3, height/3, new int[]{2*width/3,height/3,0,0}, bitmap, NO_FLIP));
			layout.addView(getMirror(width/3, height/3, new int[]{0,2*height/3,0,0}, bitmap, NO_FLIP));
			layout.addView(getMirror(width/3, height/3, new int[]{width/3,2*height/3,0,0}, bitmap, NO_FLIP));
			layout.addView(getMirror(width/3, height/3, new int[]{2*width/3,2*height/3,0,0}, bitmap, NO_FLIP));
			
			break;

		case 27:
			
			mirrorMasks.makeRectangle(width, height);
			layout.addView(getMirror(width, height, new int[]{0,0,0,0}, bitmap, NO_FLIP));
			// A centred half-size circle over a full pane: in a 1000 by 800 area the inner pane is
			// 500 by 400 at margins 250 and 200, so it ends at 750 and 600.
			mirrorMasks.makeCircle(width/2, height/2);
			
			layout.addView(getMirror(width/2, height/2, new int[]{width/4,height/4,0,0}, bitmap, NO_FLIP));
			
			break;
		case 28:
			
				mirrorMasks.makeRectangle(width, height);
				layout.addView(getMirror(width, height, new int[]{0,0,0,0}, bitmap, NO_FLIP));
				// Same centring as type 27, with a triangle mask.
				mirrorMasks.makeTriangle(width/2, height/2);
				
				layout.addView(getMirror(width/2, height/2, new int[]{width/4,height/4,0,0}, bitmap, NO_FLIP));
				
				break;
					
		default:
			break;
		}
 		CHANGE_IN_PROGRESS=false;
	}
	
	/**
	 * Creates one pane: a MaskableFrameLayout sized and placed by RelativeLayout margins, holding
	 * an ImageView that fills it and carrying the flip mode. Its start position is read from the
	 * current mirror's slot in lastMirrorX and lastMirrorY, so those arrays must already exist.
	 */
	public MaskableFrameLayout getMirror(int width,int height,int[] margins,Bitmap bitmap,int flipMode)
	{
		MaskableFrameLayout maskableFrameLayout = new MaskableFrameLayout(mContext);
		// Takes the mask mirrorMasks holds now, so the caller must build the matching shape before
		// this call.
		maskableFrameLayout.setMask(new BitmapDrawable(mContext.getResources(), mirrorMasks.mask));
		RelativeLayout.LayoutParams paneParams = new RelativeLayout.LayoutParams(
				width, height);
		paneParams.setMargins(margins[0], margins[1], margins[2], margins[3]);
		maskableFrameLayout.setLayoutParams(paneParams);
		ImageView imageView = new ImageView(mContext);
		RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		imageView.setLayoutParams(imageParams);
		maskableFrameLayout.addView(imageView);
		maskableFrameLayout.mode=flipMode;
		// Each pane gets its own mutable copy, so the bitmap a pane holds is never the caller's
		// bitmap.
		maskableFrameLayout.bitmap=bitmap.copy(bitmap.getConfig(), true);
		
		maskableFrameLayout.currentPositionX=lastMirrorX[TelmeLix.CURRENT_MIRROR-1];
		maskableFrameLayout.currentPositionY=lastMirrorY[TelmeLix.CURRENT_MIRROR-1];
		
		return maskableFrameLayout;
	}
	
	 /**
	  * Makes every pane lay out again and redraw through its drawSomething.
	  */
	 public void refreshAll(RelativeLayout layout)
	    {
	    	for (int i = 0; i < layout.getChildCount(); i++) {
	    		((MaskableFrameLayout)layout.getChildAt(i)).requestLayout();
	    		((MaskableFrameLayout)layout.getChildAt(i)).drawSomething();
			}
	    	
	    }
	
	
	/**
	 * Must be attached to the RelativeLayout that holds the panes, since the view is cast to
	 * RelativeLayout. Returning true consumes ACTION_DOWN, which lets the MOVE and UP events of
	 * the same gesture reach this listener.
	 */
	public View.OnTouchListener mOnTouchListener = new View.OnTouchListener()
	{
	    @Override
	    public boolean onTouch(View v, MotionEvent event){
	    	
	    	// Clamps to the view: on a view 1080 wide, a getX of -15 gives 0 and a getX of 1200
	    	// gives 1080.
	    	x=event.getX()<0?0:event.getX()>v.getWidth()?v.getWidth():event.getX();
	    	y=event.getY()<0?0:event.getY()>v.getHeight()?v.getHeight():event.getY();
	    
	    	switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				setToAllChildrensFirstTouch((RelativeLayout) v);
				break;
			case MotionEvent.ACTION_MOVE:
				setToAllChildrensCurrentTouch((RelativeLayout) v);
				break;

			case MotionEvent.ACTION_UP:
				onTouchUp((RelativeLayout) v);
				break;
			default:
				break;
			}
	       
	        return true;
		    }
	};
	
	/**
	 * Runs on ACTION_DOWN with the point the listener has just clamped; every pane gets the same
	 * start point.
	 */
	public void setToAllChildrensFirstTouch(RelativeLayout layout)
	{
		int count = layout.getChildCount();
		for (int i =0; i < count; i++) {
			((MaskableFrameLayout)layout.getChildAt(i)).firstTouchX=x;
			((MaskableFrameLayout)layout.getChildAt(i)).firstTouchY=y;
		}
		
	}
	
	/**
	 * Sends the current point to every pane and has it redraw with drawSomething; invalidate then
	 * schedules the pane to be drawn on screen again.
	 */
	public void setToAllChildrensCurrentTouch(RelativeLayout layout)
	{
		for (int i =0; i < layout.getChildCount(); i++) {
			((MaskableFrameLayout)layout.getChildAt(i)).x=x;
			((MaskableFrameLayout)layout.getChildAt(i)).y=y;
			((MaskableFrameLayout)layout.getChildAt(i)).drawSomething();
			((MaskableFrameLayout)layout.getChildAt(i)).invalidate();
		}
		
	}
	
	/**
	 * Passes the clamped release point to each pane's own onTouchUp.
	 */
	public void onTouchUp(RelativeLayout layout)
	{
		for (int i =0; i < layout.getChildCount(); i++) {
			((MaskableFrameLayout)layout.getChildAt(i)).onTouchUp(x,y);
		}
	}
	
	 
}
