/*
 * Grid adapter that builds one thumbnail for each CustomGridInfo item and shows a check overlay on
 * the currently selected one. Solid colors are drawn through a thumb_mask shape, and filters and
 * frames come from the prebuilt bitmapArray indexed by position. Other items are loaded as
 * drawable resources by Universal Image Loader and masked in its completion callback. Selection is
 * decided by comparing each item with static current-value fields in TelmeLix, while currentType
 * and isPalleteSelected choose the layout and the branch. Clicks are passed, with the item, its
 * row view and its position, to the CustomDialogInterface given to the constructor.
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
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.telmeLix.R;
import com.telmeLix.customComponents.CustomGridInfo;
import com.telmeLix.helpers.appHelpers.TelmeLix;

import java.util.ArrayList;

/**
 * Custom adapter for grid views that holds timelines, themes, frames...
 * it loads them from drawable folder
 *
 */
public class CustomDialogAdapter extends BaseAdapter {
	/**
	 * List that keeps information about grid
	 */
	public ArrayList<CustomGridInfo> data = new ArrayList<CustomGridInfo>();
	/**
	 * Inflater interface
	 */
	private LayoutInflater inflater;
	
	/**
	 * Type of adapter that tells is it frame/timeline
	 */
	public int currentType;
	/**
	 * Context
	 */
	private Context context;
	/**
	 * Image loader for drawable thumbnails
	 */
	ImageLoader imageLoader;
	/**
	 * Callback to observer events like click on filter
	 */
	CustomDialogInterface mInterface;
	/**
	 * Position of current filter
	 */
	public int filterPosition = -1;
	/**
	 * Thumbnails of filter bitmaps
	 */
	public ArrayList<Bitmap> bitmapArray;
	/**
	 * Part of logic for displaying frames
	 */
	public Bitmap bitmapForFilters;
	/**
	 * Part of logic for displaying frames
	 */
	Bitmap pomBM;
	/**
	 * Part of logic for displaying timeline
	 */
	Bitmap mask;
	/**
	 * Part of logic for displaying frames
	 */
	Bitmap image;
	/**
	 * True if editor pallete is selected and frame2 pallete will be show
	 */
	public boolean isPalleteSelected;
	/**
	 * Contructor
	 * @param c
	 * Context
	 * @param imageLoader
	 * Image loader
	 * @param Interface
	 * Callback interface
	 */
	public CustomDialogAdapter(Context c, ImageLoader imageLoader, CustomDialogInterface Interface ) {
		// The constructor clears both caches of the image loader, so each new adapter loads its
		// drawables afresh; the loader passed in must not be null.
		inflater = (LayoutInflater) c.getSystemService(c.LAYOUT_INFLATER_SERVICE);
		context = c;
		this.imageLoader = imageLoader;
		bitmapArray = new ArrayList<Bitmap>();
		mInterface = Interface;
		clearCache();
	}
	
	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public CustomGridInfo getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	/**
	 * Sets type of adapter
	 * @param type type of adapter
	 */
	public void addAll(int type) {
		// Only records the type and redraws; the data list itself is filled separately through the
		// public field.
		currentType=type;
		notifyDataSetChanged();
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent){
		final ViewHolder holder;
		final View finalConvertView;
		// New rows choose a layout. Color-like items, and all FRAME2 rows, use
		// item_dialog_text_color, except FRAME2 without the pallete, which uses item_dialog like
		// every other item.
		if (convertView == null) {
			if(data.get(position).type == TelmeLix.COLOR || data.get(position).type == TelmeLix.BACKGROUND || data.get(position).type == TelmeLix.DRAW_COLOR 
					|| (currentType == TelmeLix.FRAME2)){
				if((currentType == TelmeLix.FRAME2 && !isPalleteSelected))
					convertView = inflater.inflate(R.layout.item_dialog, null);
				else
					convertView = inflater.inflate(R.layout.item_dialog_text_color, null);
			}
			else
				convertView = inflater.inflate(R.layout.item_dialog, null);
			
			holder = new ViewHolder();
			holder.imgQueue = (ImageView) convertView.findViewById(R.id.imgQueue);
			holder.imgQueueMultiSelected = (ImageView) convertView.findViewById(R.id.imgCheckDialog);
			convertView.setTag(holder);
		} else{
			holder = (ViewHolder) convertView.getTag();
		}
		
		finalConvertView = convertView;
		holder.imgQueue.setTag(position);
		try {
		// Every row starts as the no_picture placeholder with the check hidden, so a reused view
		// never shows the previous item's image or selection until the branches below set them.
		holder.imgQueue.setImageResource(context.getResources().getIdentifier("no_picture", "drawable", context.getPackageName()));	
		holder.imgQueueMultiSelected.setVisibility(View.GONE);
		
		// A 120 by 120 bitmap filled with the item's color is scaled to the mask's size and drawn
		// with SRC_IN, so color appears only where the mask is opaque. For example, a 240 by 240
		// mask gives a scale of 2 on each axis.
		if(data.get(position).type == TelmeLix.COLOR){
			image	= Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888);
			image.eraseColor(data.get(position).color);
			mask = BitmapFactory.decodeResource(context.getResources(), context.getResources().getIdentifier("thumb_mask", "drawable",context.getPackageName()));
			pomBM = Bitmap.createBitmap(mask.getWidth(), mask.getHeight(), Bitmap.Config.ARGB_4444);
			Canvas c = new Canvas(pomBM);
			Paint p = new Paint();
			p.setAntiAlias(true);
			p.setFilterBitmap(true);
			p.setDither(false);
			Matrix m = new Matrix();
			c.drawBitmap(mask, m, p);			
			m = new Matrix();
			m.postScale((float) mask.getWidth()/image.getWidth(),
					(float) mask.getHeight()/image.getHeight());
			Xfermode xferMode = new PorterDuffXfermode(PorterDuff.Mode.SRC_IN);	
			p.setXfermode(xferMode);
			c.drawBitmap(image.copy(image.getConfig(), true), m, p);
			// The view gets a copy, so the working bitmaps can be recycled right after this.
			holder.imgQueue.setImageBitmap(pomBM.copy(pomBM.getConfig(), true));
			
			// The check shows on a color equal to the current background or draw color. A current
			// value of 0 never matches, so nothing is marked in that case.
			if(currentType == TelmeLix.BACKGROUND){
				if(TelmeLix.CURRENT_BACKGROUND!=0 && TelmeLix.CURRENT_BACKGROUND == data.get(position).color )
					holder.imgQueueMultiSelected.setVisibility(View.VISIBLE);
			}else{
				if(currentType == TelmeLix.DRAW_COLOR){
					if(TelmeLix.SELECTED_DRAW_COLOR!=0 && TelmeLix.SELECTED_DRAW_COLOR == data.get(position).color )
					holder.imgQueueMultiSelected.setVisibility(View.VISIBLE);
				}
			}
			if(mask!=null){
				mask.recycle();
				mask=null;
			}
			if(pomBM!=null){
				pomBM.recycle();
				pomBM=null;
			}
			image.recycle();
			image=null;
			
		}else if(data.get(position).type == TelmeLix.FILTER || data.get(position).type == TelmeLix.FRAME || currentType == TelmeLix.FRAME2){
			// show prebuilt thumbnails
			if(bitmapArray.get(position)!=null && bitmapArray.get(position).isRecycled() != true) {
				// Filter, frame and FRAME2 rows take the bitmap at the same position in
				// bitmapArray, so that list must hold at least as many entries as data. A null or
				// recycled entry falls back to no_picture.
				holder.imgQueue.setScaleType(ImageView.ScaleType.CENTER_CROP);
				holder.imgQueue.setImageBitmap(bitmapArray.get(position));
				// Filters are marked by filterPosition and frames by a resource equal to
				// CURRENT_FRAME_RESOURCE. FRAME2 is marked by color when the pallete is shown and
				// no texture is selected, or by resource when the pallete is hidden and a texture
				// is selected.
				if(data.get(position).type == TelmeLix.FILTER) {
					if(filterPosition == position) {
						holder.imgQueueMultiSelected.setVisibility(View.VISIBLE);
					}
				}
				else {
					if(data.get(position).type == TelmeLix.FRAME) {
						if(TelmeLix.CURRENT_FRAME_RESOURCE == data.get(position).resource){
							holder.imgQueueMultiSelected.setVisibility(View.VISIBLE);
						}
					}
					else if(data.get(position).type == TelmeLix.FRAME2){
						if(isPalleteSelected){
							if(!TelmeLix.IS_TEXTURE_SELECT){
								if(data.get(position).color == TelmeLix.CURRENT_FRAME2_COLOR)
									holder.imgQueueMultiSelected.setVisibility(View.VISIBLE);
							}
						}else{
							if(TelmeLix.IS_TEXTURE_SELECT){
								if(data.get(position).resource == TelmeLix.CURRENT_FRAME2_TEXTURE_RESOURCE)
									holder.imgQueueMultiSelected.setVisibility(View.VISIBLE);
							}							
						}
					}
				}
			}else{
				holder.imgQueue.setImageResource(context.getResources().getIdentifier("no_picture", "drawable", context.getPackageName()));
			}
			
		}else {
			// load thumbnails from drawables
			imageLoader.displayImage(Uri.parse("drawable://"+data.get(position).resource).toString(), 
					holder.imgQueue, new ImageLoadingListener() {
				@Override
				public void onLoadingStarted(String imageUri, View view) {
					holder.imgQueue.setImageResource(context.getResources().getIdentifier("no_picture", "drawable", context.getPackageName()));
				}

				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
					holder.imgQueue.setImageResource(context.getResources().getIdentifier("no_picture", "drawable", context.getPackageName()));
				}

				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					// The loaded image is drawn into a new bitmap of the mask's size. For every
					// type except ADD and EDIT, the mask is drawn first and the image is drawn
					// with SRC_IN so it takes the mask's shape; ADD and EDIT draw the image
					// unmasked.
					mask = BitmapFactory.decodeResource(context.getResources(), context.getResources().getIdentifier("thumb_mask", "drawable",context.getPackageName()));
					pomBM = Bitmap.createBitmap(mask.getWidth(), mask.getHeight(), Bitmap.Config.ARGB_4444);
					Canvas c = new Canvas(pomBM);
					c.drawColor(Color.TRANSPARENT); // empty the canvas(pomBM) for that batch. only interested in fill from src bitmap used in img PorterDuff
					Paint p = new Paint();
					p.setAntiAlias(true);
					p.setFilterBitmap(true);
					p.setDither(true);
					Matrix m = new Matrix();
					if(currentType != TelmeLix.ADD && currentType != TelmeLix.EDIT)
						c.drawBitmap(mask, m, new Paint(Paint.DITHER_FLAG));			
					m = new Matrix();
					if(loadedImage!=null){
						// Both scale factors divide by the image's longer side, so the whole image
						// fits. For example, a 200 by 100 image on a 100 by 100 mask gives 0.5 for
						// both factors and a scaled size of 100 by 50.
						float sW = (float) mask.getWidth()/Math.max(loadedImage.getWidth(), loadedImage.getHeight());
						float sH = (float) mask.getHeight()/Math.max(loadedImage.getWidth(), loadedImage.getHeight());
						m.postScale(sW, sH);
						float x=0;
						float y=0;
						// Portrait images are offset horizontally and landscape images vertically,
						// while a square image goes through both. For the 200 by 100 example, y =
						// 50 - 50 * 0.5 = 25, which centers it vertically.
						if(loadedImage.getWidth()<=loadedImage.getHeight()){
							x=(mask.getWidth()/2-loadedImage.getWidth()/2*sW);
						}
						if(loadedImage.getWidth()>=loadedImage.getHeight()){
							y=(mask.getHeight()/2-loadedImage.getHeight()/2*sH);
						}
						m.postTranslate(x, y); // centers the image on the mask
						Xfermode xferMode = new PorterDuffXfermode(PorterDuff.Mode.SRC_IN);	
						p.setXfermode(xferMode);
						if(currentType != TelmeLix.ADD && currentType != TelmeLix.EDIT)
							c.drawBitmap(loadedImage, m, p);
						else
							c.drawBitmap(loadedImage, m, new Paint(Paint.DITHER_FLAG));
						// A copy goes to the view, and then both the working bitmap and the loaded
						// bitmap are recycled.
						holder.imgQueue.setImageBitmap(pomBM.copy(pomBM.getConfig(), true));
						pomBM.recycle();
						pomBM=null;
					}
					if(loadedImage!=null){
						loadedImage.recycle();
						loadedImage=null;
					}
					if(mask!=null){
						mask.recycle();
						mask=null;
					}
				}
				
				@Override
				public void onLoadingCancelled(String imageUri, View view) {}
			});
		}
		
		// Clicks pass the item, the row view and the position to the callback; its boolean result
		// is not used here.
		holder.imgQueue.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//callback
				mInterface.onClick(data.get(position), finalConvertView, position);
			}
		});

		// Other selectable types are marked by matching a static current value. Stickers and
		// blenders match by resourceName, aspects by value, mirrors and pips by redniBroj, and
		// brush and erase strokes by value parsed as a float.
		if(data.get(position).type == TelmeLix.EDIT) {
			if (TelmeLix.CURRENT_STICKER.equals(data.get(position).resourceName)){
				holder.imgQueueMultiSelected.setVisibility(View.VISIBLE);
			}
		}
		else if(data.get(position).type == TelmeLix.ASPECT) {
			if (TelmeLix.CURRENT_ASPECT.equals(data.get(position).value)){
				holder.imgQueueMultiSelected.setVisibility(View.VISIBLE);
			}
		}
		else if(data.get(position).type == TelmeLix.BLENDER_CHOSE) {
			if (TelmeLix.CURRENT_BLENDER.equals(data.get(position).resourceName)){
				holder.imgQueueMultiSelected.setVisibility(View.VISIBLE);
			}
		}
		else if(data.get(position).type == TelmeLix.MIRROR_CHOSE) {
			if (TelmeLix.CURRENT_MIRROR == data.get(position).redniBroj){
				holder.imgQueueMultiSelected.setVisibility(View.VISIBLE);
			}
		}
		else if(data.get(position).type == TelmeLix.PIP_CHOSE) {
			if (TelmeLix.CURRENT_PIP == data.get(position).redniBroj){
				holder.imgQueueMultiSelected.setVisibility(View.VISIBLE);
			}
		}
		else if(data.get(position).type == TelmeLix.BRUSH) {
			if (TelmeLix.CURRENT_BRUSH_STROKE == Float.valueOf(data.get(position).value)){
				holder.imgQueueMultiSelected.setVisibility(View.VISIBLE);
			}
		}
		else if(data.get(position).type == TelmeLix.ERASE) {
			if (TelmeLix.CURRENT_ERASE_STROKE == Float.valueOf(data.get(position).value)){
				holder.imgQueueMultiSelected.setVisibility(View.VISIBLE);
			}
		}
		
		
	}catch(Exception e){
		// Any exception while building the row is printed, and the view is still returned,
		// possibly still showing the placeholder.
		e.printStackTrace();
	}
		return convertView;
	}
	/**
	 * Clears the image loader disc and memory caches
	 */
	public void clearCache(){
		imageLoader.clearDiscCache();
		imageLoader.clearMemoryCache();
	}
	/**
	 * Empty data
	 */
	public void clear(){
		// Empties only the item list; bitmapArray and filterPosition are left as they were.
		data.clear();
		notifyDataSetChanged();
	}
	
	/**
	 * Stored in each row's tag: the thumbnail view and the check overlay shown on the selected
	 * item.
	 */
	public final class ViewHolder {
		ImageView imgQueue;
		ImageView imgQueueMultiSelected;
	}
	/**
	 * Callback for clicks on grid items
	 *
	 */
	public interface CustomDialogInterface{
		/**
		 * Implemented by the owner of the grid and called once for each click on a thumbnail.
		 */
		public boolean onClick(CustomGridInfo gridInfo, View view, int position);
	}
}
