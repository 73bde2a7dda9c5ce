/*
 * Feeds a grid of colour swatches for picking the text or outline colour. getView draws each
 * swatch by filling a mask drawable with the item's colour, marks the cell whose colour equals the
 * current global colour, and attaches a click handler. A click asks the CustomDialogInterface for
 * approval, then stores the colour globally and moves the check mark from the previous cell to the
 * clicked one. The last selected position and view live in static fields that every instance
 * shares.
 */
package com.telmeLix.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Xfermode;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.telmeLix.EditorActivity;
import com.telmeLix.R;
import com.telmeLix.customComponents.CustomGridInfo;
import com.telmeLix.helpers.appHelpers.TelmeLix;

import java.util.ArrayList;

public class TextColorGridAdapter extends BaseAdapter {

	Context context;
	
	/**
	 * Cell view and position of the most recent selection; -1 means none yet. Both are static, so
	 * they outlive one adapter and are overwritten by getView matches and by clicks.
	 */
	static View lastPositionView;
	static int lastPosition=-1;
	
	CustomDialogInterface mInterface;
	ArrayList<CustomGridInfo> data;
	static LayoutInflater inflater = null;
	/**
	 * True until position 0 is first bound; after that, rebinding position 0 no longer reapplies
	 * the current-colour match.
	 */
	boolean firstIn;
	
	public TextColorGridAdapter(EditorActivity mainActivity, ArrayList<CustomGridInfo> data, CustomDialogInterface mI) {
		
		context=mainActivity;

		mInterface=mI;
		
		this.data = data;
		
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		firstIn=true;
		
	}

	public int getCount() {
		return data.size();
	}

	public CustomGridInfo getItem(int position) {
		return data.get(position);
	}

	public long getItemId(int position) {
		return position;
	}
	
	public class Holder
	{		
		ImageView img;
		ImageView imgCheckDialog;
		
		String colorValue;
	}
	
    /**
     * Toggles the item's selection: selecting stamps the current time, deselecting resets
     * timestamp to 0, and the check icon of v follows. Returns the new state; v's tag must be a
     * Holder.
     */
    public boolean changeSelection(View v, int position){
		
    	boolean isSelected=false;
    	
		if(data.get(position).isSeleted){
			data.get(position).isSeleted=false;
			data.get(position).timestamp=0;
			((Holder)v.getTag()).imgCheckDialog.setVisibility(View.GONE);
			isSelected=false;
		} else{
			data.get(position).isSeleted=true;
			data.get(position).timestamp=System.currentTimeMillis();
			((Holder)v.getTag()).imgCheckDialog.setVisibility(View.VISIBLE);
			isSelected=true;
		}
		
		return isSelected;
	}
    
    /**
     * Same toggle, applied to the stored last position and view; lastPosition must be a valid
     * index, which holds only after a match in getView or a click.
     */
    public boolean changeLastSelection(){
		
    	boolean isSelected=false;
    	
		if(data.get(lastPosition).isSeleted){
			data.get(lastPosition).isSeleted=false;
			data.get(lastPosition).timestamp=0;
			((Holder)lastPositionView.getTag()).imgCheckDialog.setVisibility(View.GONE);
			isSelected=false;
		} else{
			data.get(lastPosition).isSeleted=true;
			data.get(lastPosition).timestamp=System.currentTimeMillis();
			((Holder)lastPositionView.getTag()).imgCheckDialog.setVisibility(View.VISIBLE);
			isSelected=true;
		}
		
		return isSelected;
	}
    
    /**
     * Sets the state instead of toggling, so the return value always equals selection.
     */
    public boolean changeSelectionTo(View v, int position, boolean selection){
		
    	boolean isSelected=false;
    	
		if(!selection){
			data.get(position).isSeleted=false;
			data.get(position).timestamp=0;
			((Holder)v.getTag()).imgCheckDialog.setVisibility(View.GONE);
			isSelected=false;
		} else{
			data.get(position).isSeleted=true;
			data.get(position).timestamp=System.currentTimeMillis();
			((Holder)v.getTag()).imgCheckDialog.setVisibility(View.VISIBLE);
			isSelected=true;
		}
		
		return isSelected;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {

		Holder holder;
		
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_dialog_text_color, null);
			holder = new Holder();
			holder.img = (ImageView) convertView.findViewById(R.id.imgQueue);
			holder.imgCheckDialog=(ImageView) convertView.findViewById(R.id.imgCheckDialog);

			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}

		// A recycled view may still show another item's check, so it is hidden before the match
		// below shows it again.
		holder.imgCheckDialog.setVisibility(View.GONE);
		
		Bitmap image = Bitmap.createBitmap( 120, 120, Bitmap.Config.ARGB_8888);
		try{
			image.eraseColor(data.get(position).color);
		}
		catch (Exception e)
		{
			image.eraseColor(Color.BLACK);
		}
		
		
		// The mask is looked up by name and decoded again on every bind.
		Bitmap mask=BitmapFactory.decodeResource(context.getResources(), context.getResources().getIdentifier("thumb_mask", "drawable", context.getPackageName()));
		Bitmap pomBM=Bitmap.createBitmap(mask.getWidth(), mask.getHeight(), Bitmap.Config.ARGB_4444);
		
		Canvas c=new Canvas(pomBM);
		Paint p=new Paint();
		p.setAntiAlias(true);
		p.setFilterBitmap(true);
		p.setDither(false);
		
		Matrix matrix=new Matrix();
		c.drawBitmap(mask, matrix, p);		

		// Fill the mask shape with the color swatch
		matrix=new Matrix();
		// Stretches the 120x120 swatch to the mask size; a 240x240 mask gives a scale of 2.0 on
		// each axis.
		matrix.postScale((float)mask.getWidth()/(float)image.getWidth(), (float)mask.getHeight()/(float)image.getHeight());
		// SRC_IN keeps the swatch only where the mask already drew opaque pixels, so the colour
		// takes the mask's shape.
		Xfermode newMode=new PorterDuffXfermode(PorterDuff.Mode.SRC_IN);
		p.setXfermode(newMode);
		c.drawBitmap(image.copy(image.getConfig(), true), matrix, p);
		
		holder.img.setImageBitmap(pomBM);
		
		if(position==0){
		
			if(firstIn){
				
				if(EditorActivity.outlineSettings){
				
					// A stored colour of 0 counts as none chosen, so no cell is marked in that
					// case.
					if(TelmeLix.CURRENT_OUTLINE_COLOR!=0&&TelmeLix.CURRENT_OUTLINE_COLOR==data.get(position).color){
						changeSelectionTo(convertView, position, true);
						lastPosition=position;
						lastPositionView=convertView;
					}
					
				}
				
				else{
					
					if(TelmeLix.CURRENT_TEXT_COLOR!=0&&TelmeLix.CURRENT_TEXT_COLOR==data.get(position).color){
						changeSelectionTo(convertView, position, true);
						lastPosition=position;
						lastPositionView=convertView;
					}
					
				}
			}
			
			firstIn=false;
			
		}
		
		else{
		
			if(EditorActivity.outlineSettings){
				
				if(TelmeLix.CURRENT_OUTLINE_COLOR!=0&&TelmeLix.CURRENT_OUTLINE_COLOR==data.get(position).color){
					changeSelectionTo(convertView, position, true);
					lastPosition=position;
					lastPositionView=convertView;
				}
				
			}
			
			else{
				
				if(TelmeLix.CURRENT_TEXT_COLOR!=0&&TelmeLix.CURRENT_TEXT_COLOR==data.get(position).color){
					changeSelectionTo(convertView, position, true);
					lastPosition=position;
					lastPositionView=convertView;
				}
				
			}
		
		}
		
		image.recycle();

		convertView.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				
				// The interface can reject the choice by returning false, and then nothing
				// changes.
				if(mInterface.onClick(data.get(position).color)){
					
					if(EditorActivity.outlineSettings){
						TelmeLix.CURRENT_OUTLINE_COLOR=data.get(position).color;
					} 
					
					else TelmeLix.CURRENT_TEXT_COLOR=data.get(position).color;
					
					// The old cell is toggled, then the new one: clicking the same cell again
					// turns it off and back on, so it stays selected.
					if(lastPositionView!=null)	changeSelection(lastPositionView, lastPosition);
					changeSelection(v, position);
					
					lastPosition=position;
					lastPositionView=v;
					
				}
				
			}
		});
		
		return convertView;
	}

	public interface CustomDialogInterface{
		
		public boolean onClick(int Color);
		
	}
	
}
