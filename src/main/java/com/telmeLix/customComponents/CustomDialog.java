/*
 * Shows a grid of choices for the editor and applies the tapped item to the editor activity and to
 * static state in TelmeLix. The choice kind is set by `type`: background color, aspect, blender,
 * mirror, pip, filter, sticker, brush, eraser, draw color or frame. The constructor stores the
 * type and a client callback, and onCreate inflates the layout, sets up the image loader and wires
 * the grid and tab buttons. The first window focus change starts InitTask, which builds the item
 * list and preview bitmaps off the UI thread, and onPostExecute hands them to the adapter. Picking
 * a pattern frame opens a second dialog of type FRAME2, linked back through parentDialog, and
 * applying a color or texture there dismisses both dialogs. dismiss clears the dialog flags,
 * restores the editor footer, recycles the adapter's bitmaps and then calls the client callback.
 */
package com.telmeLix.customComponents;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Xfermode;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.telmeLix.BlenderEditorActivity;
import com.telmeLix.EditorActivity;
import com.telmeLix.MirrorEditorActivity;
import com.telmeLix.PipEditorActivity;
import com.telmeLix.R;
import com.telmeLix.adapters.CustomDialogAdapter;
import com.telmeLix.gpuimage.GPUImage;
import com.telmeLix.gpuimage.GPUImageFilter;
import com.telmeLix.helpers.ExifUtil;
import com.telmeLix.helpers.Frame;
import com.telmeLix.helpers.GPUImageGLSurfaceView;
import com.telmeLix.helpers.appHelpers.TelmeLix;
import com.telmeLix.helpers.appHelpers.Resources;
import com.telmeLix.models.Settings;

import java.lang.reflect.Field;
import java.util.ArrayList;

public class CustomDialog extends Dialog {

	
	/**
	 * Set only on a FRAME2 dialog opened from a FRAME dialog; the FRAME2 click branch dismisses
	 * it, so it must be assigned before any FRAME2 item is tapped.
	 */
	CustomDialog parentDialog;
	
	/**
	 * Lets the anonymous adapter callback pass this dialog as the parent of the nested FRAME2
	 * dialog, because `this` inside that callback is the callback itself.
	 */
	CustomDialog thisDialog;

	/**
	 * Static and reassigned by every constructor, so all instances write through the preferences
	 * opened last; shared() depends on it being set.
	 */
	public static SharedPreferences sharedpreferences;
	public static final String MyPREFERENCES = "MyPrefs";

	
	/**
	 * Keys for string values in MyPREFERENCES; a background pick stores its color under
	 * BackGroundValue as a decimal string.
	 */
	public static final String BackGroundValue = "BackGroundkey";
	public static final String FontValue = "Fontkey";
	public static final String AspectValue = "AspectKey";

	/**
	 * Frame that a FRAME2 dialog edits; setSelectedFrame must run before show, since the FRAME2
	 * click branch dereferences it.
	 */
	Frame selectedFrame;
	/**
	 * True when the grid shows palette colors, false when it shows textures; it starts as the
	 * inverse of IS_TEXTURE_SELECT, so a new dialog reopens on the tab chosen last time.
	 */
	boolean isPalleteSelected;
	private ImageLoader imageLoader;

	CustomDialogAdapter adapter;
	GridView gridDialog;
	Context mContext;

	EditorActivity editorActivity;
	int type;
	ImageView cancelButton,paletteButton,patternButton,backButton;
	
	Handler handler;

	LinearLayout bottomContainer,paletteLayout,patternLayout;

	/**
	 * Makes onWindowFocusChanged load the grid only once, on the first focus change.
	 */
	boolean isFirstLoad = true;
	
	/**
	 * When true, init shows the palette and pattern tabs if any frame_texture_ drawables exist;
	 * init clears it afterwards either way.
	 */
	boolean enableBottomButtons;
	public  ImageView progressBar;

	// Interfacse for clients

	CustomDialog.DialogInterface mDialogInterface;

	/**
	 * Called at the very end of dismiss; dismiss discards the returned boolean.
	 */
	public interface DialogInterface {

		public boolean onDismiss();
	}
	
	/**
	 * Raises TelmeLix.isDialogUp, which only dismiss lowers again, so every dialog built here must
	 * eventually be dismissed.
	 */
	public CustomDialog(Context context, EditorActivity ea, int type, boolean enableDbuttons, DialogInterface dialogInterface) {

		super(context,R.style.Dialog);

		TelmeLix.isDialogUp = true;

		mContext = context;
		editorActivity = ea;
		this.type = type;
		isFirstLoad = true;
		enableBottomButtons = enableDbuttons;
		parentDialog = null;
		thisDialog = this;
		selectedFrame = null;
		isPalleteSelected = !TelmeLix.IS_TEXTURE_SELECT;
		
		sharedpreferences = context.getSharedPreferences(MyPREFERENCES,Context.MODE_APPEND);

		mDialogInterface = dialogInterface;

	}

	/**
	 * initImageLoader must run before init, because init builds the adapter with imageLoader;
	 * progressBar must be found before any InitTask touches it.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.custom_dialog);
		initImageLoader();
		progressBar = (ImageView) findViewById(R.id.progressBar);
		init();
		darkSoftKey(); //Dimming the software navigation keys

	}

	/**
	 * SYSTEM_UI_FLAG_LOW_PROFILE was added in API 14, hence the check for SDK_INT above 13.
	 */
	public void darkSoftKey() {

		if (Build.VERSION.SDK_INT > 13) { // API level 14 and up

			View decorView = getWindow().getDecorView();
			
			int uiOptions = View.SYSTEM_UI_FLAG_LOW_PROFILE;
			decorView.setSystemUiVisibility(uiOptions);

		}
	}


	@Override
	public void onWindowFocusChanged(boolean hasFocus) {

		// By the first focus change the tab bar has been measured, so its height is real here; in
		// onCreate it would still read as zero. The grid gets bottom padding equal to that height.
		if (isFirstLoad) {

			gridDialog.setPadding(0, 0, 0, paletteLayout.getHeight());

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				// THREAD_POOL_EXECUTOR lets the task run in parallel instead of queuing behind
				// other AsyncTasks on the default serial executor of API 11 and up.
				new InitTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,null);
			} else {
				new InitTask().execute((Void) null);
			}

			isFirstLoad = false;
		}
		super.onWindowFocusChanged(hasFocus);
	}

	/**
	 * Configures the shared ImageLoader singleton again for every dialog: disc caching, exact
	 * stretched scaling, RGB_565 pixels (2 bytes each) and a weak memory cache.
	 */
	private void initImageLoader() {

		DisplayImageOptions options = new DisplayImageOptions.Builder()

				.cacheOnDisc()

				.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)

				.bitmapConfig(Bitmap.Config.RGB_565)

				.build();

		ImageLoaderConfiguration.Builder builder = new ImageLoaderConfiguration.Builder(mContext)

				.defaultDisplayImageOptions(options)

				.memoryCache(new WeakMemoryCache());

		ImageLoaderConfiguration config = builder.build();

		imageLoader = ImageLoader.getInstance();

		imageLoader.init(config);

	}

	
	/**
	 * apply() stores the value asynchronously; this relies on the static sharedpreferences set by
	 * the constructor.
	 */
	public void shared(String key,String value){
		SharedPreferences.Editor editor = sharedpreferences.edit();
		editor.putString(key,value);
		editor.apply();
	}
	
	private void init() {
		
		handler = new Handler();

		
		gridDialog = (GridView) this.findViewById(R.id.dialogGridView);
		gridDialog.setFastScrollEnabled(false);

		// Color-like types show six items per row; FRAME2 later switches between 4 and 6 columns
		// in InitTask.onPreExecute depending on the tab.
		if (type == TelmeLix.BACKGROUND || type == TelmeLix.COLOR || type == TelmeLix.DRAW_COLOR || type == TelmeLix.FRAME2) {
			gridDialog.setNumColumns(6);
		}	

		// Each branch applies the item for this dialog's type. Returning true marks the tap as
		// handled, and every branch that doesn't return early falls through to dismiss() at the
		// end.
		adapter = new CustomDialogAdapter(mContext, imageLoader, new CustomDialogAdapter.CustomDialogInterface() {

			@Override
			public boolean onClick(CustomGridInfo item, View v, int position) {
				
				// Static fields, so the last tapped position and view outlive this dialog and are
				// shared by all instances.
				lastPosition = position;
				lastPositionView = v;
				
				if (type == TelmeLix.BACKGROUND) {

					EditorActivity.centerContainer.setBackgroundColor(item.color);
					TelmeLix.CURRENT_BACKGROUND = item.color;

					shared(CustomDialog.BackGroundValue, String.valueOf(TelmeLix.CURRENT_BACKGROUND));

					
					// In blender mode, a new background also resets the mask and the blender,
					// passing -1 values.
					if(Settings.getInstance(mContext).isBlender()){
						
						((BlenderEditorActivity) editorActivity).blenderController.blenderMasks.changeMask(-1, ((BlenderEditorActivity) editorActivity).blenderController.currentScaleBlender);
						((BlenderEditorActivity) editorActivity).blenderController.changeBlender(-1.0f, -1.0f, null);
					}

					
				} else if (type == TelmeLix.ASPECT) {
					
					// item.value is an aspect such as "4:3", which becomes the drawable name
					// "icon_aspect_4_3"; a value without a colon makes aspect[1] throw
					// ArrayIndexOutOfBoundsException.
					editorActivity.setAspectRation(item.value);

					TelmeLix.CURRENT_ASPECT = item.value;
					String aspect[] = item.value.split(":");
					int aspectResource = mContext.getResources().getIdentifier(
							"icon_aspect_" + aspect[0] + "_" + aspect[1], "drawable", mContext.getPackageName());
					
					EditorActivity.currentImage.setImageResource(aspectResource);

				} else if (type == TelmeLix.BLENDER_CHOSE) {

					// The current blender is saved as the previous one before the change;
					// changeBlenderMask receives the item's redniBroj less one.
					TelmeLix.PREVIOUS_BLENDER = TelmeLix.CURRENT_BLENDER;
					
					((BlenderEditorActivity) editorActivity).blenderController.changeBlenderMask(item.redniBroj-1);

					TelmeLix.CURRENT_BLENDER = item.resourceName;

	
				} else if (type == TelmeLix.MIRROR_CHOSE) {

					TelmeLix.PREVIOUS_MIRROR = TelmeLix.CURRENT_MIRROR;
					TelmeLix.CURRENT_MIRROR = item.redniBroj;

					((MirrorEditorActivity) editorActivity).changeMirror();

				} 
				else if (type == TelmeLix.PIP_CHOSE) {
					TelmeLix.CURRENT_PIP = item.redniBroj;

					((PipEditorActivity) editorActivity).changePip();

				} 
				else if (type == TelmeLix.FILTER) {

					// For filters, objectValue carries the GPUImageFilter itself, and the position
					// is passed on with it.
					GPUImageFilter filter = (GPUImageFilter)item.objectValue;
					
					editorActivity.setImageWithFilter(mContext,filter,position);
					
					EditorActivity.workArea.selectLastImageByType(1);

				}else if (type == TelmeLix.ADD) {

					int drawableResourceId = mContext.getResources().getIdentifier(item.resourceName,"drawable", mContext.getPackageName());
					// The decoded resource is copied as a mutable bitmap before it is recycled, so
					// the sticker keeps a bitmap of its own.
					Bitmap bmp = BitmapFactory.decodeResource(mContext.getResources(),drawableResourceId);

					editorActivity.addSticker(bmp.copy(bmp.getConfig(),true),item.resourceName);

					TelmeLix.CURRENT_STICKER = item.resourceName;

					bmp.recycle();

				} else if (type == TelmeLix.EDIT) {

					int drawableResourceId = mContext.getResources().getIdentifier(item.resourceName,"drawable", mContext.getPackageName());
					Bitmap bmp = BitmapFactory.decodeResource(mContext.getResources(),drawableResourceId);

					EditorActivity.changeLastSticker(bmp.copy(bmp.getConfig(),true),item.resourceName);

					TelmeLix.CURRENT_STICKER = item.resourceName;

					bmp.recycle();

				} else if (type == TelmeLix.BRUSH) {

					// item.value must be a decimal stroke size; anything else throws
					// NumberFormatException. Footer button 1 is then highlighted and button 3
					// cleared, and draw mode is switched on.
					TelmeLix.CURRENT_BRUSH_STROKE = Integer.parseInt(item.value);


					editorActivity.getImageViewByNumber(3,false).setBackgroundColor(0);
					editorActivity.getImageViewByNumber(1,false).setBackgroundResource(mContext.getResources().getIdentifier("sub_footer_btn_selected", "drawable", mContext.getPackageName()));

					EditorActivity.workArea.setDraw();

				} else if (type == TelmeLix.ERASE) {

					TelmeLix.CURRENT_ERASE_STROKE = Integer.parseInt(item.value);
					EditorActivity.workArea.setErase();	

				}else if (type == TelmeLix.DRAW_COLOR) {

					// Builds the color icon for the tool button: a solid-color square is masked to
					// the shape of icon_pick_color_mask, and icon_pick_color is drawn beneath it.
					TelmeLix.CURRENT_DRAW_COLOR = item.color;
					TelmeLix.SELECTED_DRAW_COLOR = item.color;

					editorActivity.getImageViewByNumber(3,false).setBackgroundColor(0);
					editorActivity.getImageViewByNumber(1,false).setBackgroundResource(mContext.getResources().getIdentifier("sub_footer_btn_selected", "drawable", mContext.getPackageName()));
					
					Bitmap image = Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888);
					image.eraseColor(item.color);

					Bitmap mask = BitmapFactory.decodeResource(mContext.getResources(), mContext.getResources().getIdentifier("icon_pick_color_mask", "drawable", mContext.getPackageName()));

			        // Target bitmap sized like the mask; the mask is drawn first, so its alpha
			        // decides where the color can land.
			        Bitmap pomBM = Bitmap.createBitmap(mask.getWidth(), mask.getHeight(), Bitmap.Config.ARGB_4444);
			        Canvas c = new Canvas(pomBM);
			        Paint p = new Paint();

			        p.setAntiAlias(true);
			        p.setFilterBitmap(true);
			        p.setDither(false);

			        Matrix matrix = new Matrix();

			        c.drawBitmap(mask, matrix, p);

			        Matrix matrix2 = new Matrix();
			        // Scales the 120x120 color square to the mask's size; a 90x90 mask gives 0.75
			        // on both axes.
			        matrix2.postScale((float) mask.getWidth() / image.getWidth(),
			                (float) mask.getHeight() / image.getHeight());
			        // SRC_IN keeps the source color only where the destination (the mask) is
			        // opaque.
			        Xfermode pdmode = new PorterDuffXfermode(PorterDuff.Mode.SRC_IN);
			        p.setXfermode(pdmode);
			        c.drawBitmap(image, matrix2, p);

			        Matrix matrix3 = new Matrix();
			        // DST_OVER paints the icon behind the masked color that is already on the
			        // canvas.
			        Xfermode pdmode2 = new PorterDuffXfermode(PorterDuff.Mode.DST_OVER);
			        p.setXfermode(pdmode2);
			        
			        
					int drawableResourceId = mContext.getResources().getIdentifier("icon_pick_color","drawable", mContext.getPackageName());
					Bitmap bmp = BitmapFactory.decodeResource(mContext.getResources(),drawableResourceId);
					
					c.drawBitmap(bmp, matrix3, p);


					// pomBM stays in use as the button's bitmap; only the temporary color square
					// and mask are recycled below.
					editorActivity.toolOption2.setImageBitmap(pomBM);
					EditorActivity.workArea.setDraw();
					
					
					if (image != null)
	        		{
	        			image.recycle();
	        		}
	        		if (mask != null) {
	        			mask.recycle();
	        		}
				} else if (type == TelmeLix.FRAME) {

					// Remembered so that a later FRAME2 pick can copy it into
					// CURRENT_FRAME_RESOURCE.
					TelmeLix.SELECTED_FRAME_RESOURCE = item.resource;

					// "no_frame" clears the frame state with -1 values and dismisses early; the
					// return skips the common dismiss() at the end.
					if(item.resource == mContext.getResources().getIdentifier("no_frame", "drawable", mContext.getPackageName())){
						TelmeLix.CURRENT_FRAME_RESOURCE = -1;
						TelmeLix.CURRENT_FRAME2_COLOR = -1;
						TelmeLix.CURRENT_FRAME2_TEXTURE_RESOURCE = -1;

						EditorActivity.workArea.removeFrame();
						
						dismiss();
						return true;
					}
					
					// A pattern frame opens a nested FRAME2 dialog. isDialogFrameUp, cleared in
					// dismiss, blocks a second one while it is open. With aspect "3:4" and
					// redniBroj 2 the name is "frame_pattern_3_4_2". This dialog stays open; the
					// nested one dismisses it through parentDialog.
					if (item.value != null && item.value.contains("frame_pattern_") && !TelmeLix.isDialogFrameUp) {
						TelmeLix.isDialogFrameUp = true;
						int redniBroj = item.redniBroj;

						String frameName = "frame_pattern_"
								+ TelmeLix.CURRENT_ASPECT.split(":")[0]
								+ "_" + TelmeLix.CURRENT_ASPECT.split(":")[1] + "_"
								+ redniBroj;

						int frameResource = mContext.getResources()
								.getIdentifier(frameName, "drawable",mContext.getPackageName());

						final Frame frame = new Frame(frameResource, item.value,"frame_pattern_",TelmeLix.CURRENT_ASPECT,item.redniBroj, false, 0, 0);

						TelmeLix.lastSelectedFrame = frame;

						
						// Passing true shows the palette and pattern tabs in the nested dialog;
						// its callback does nothing and returns false.
						CustomDialog dialog = new CustomDialog(editorActivity,editorActivity, TelmeLix.FRAME2, true,
								new CustomDialog.DialogInterface() {
							
							@Override
							public boolean onDismiss() {
								return false;
							}
						});
						dialog.setParentDialog(thisDialog);
						dialog.setSelectedFrame(frame);
						dialog.show();
						dialog.getWindow().setLayout(android.view.ViewGroup.LayoutParams.MATCH_PARENT,android.view.ViewGroup.LayoutParams.MATCH_PARENT);
						dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
						
						return true;	
						
					}else{

					// A default frame is applied at once. With aspect "1:1" and redniBroj 5 it
					// resolves to "frame_default_1_1_5".
					TelmeLix.CURRENT_FRAME_RESOURCE = item.resource;

					WorkAreaView.lookAtLastValues = false;
					
					
					int redniBroj = item.redniBroj;

					String frameName = "frame_default_"
							+ TelmeLix.CURRENT_ASPECT.split(":")[0]
							+ "_" + TelmeLix.CURRENT_ASPECT.split(":")[1] + "_"
							+ redniBroj;

					int frameResource = mContext.getResources()
							.getIdentifier(frameName, "drawable",mContext.getPackageName());

					final Frame frame = new Frame(frameResource, item.value,
							"frame_default_",TelmeLix.CURRENT_ASPECT, item.redniBroj,
							false, 0, 0);

					EditorActivity.workArea.addFrame(frame);

					
					// Clears the FRAME2 color and texture so they aren't applied to this plain
					// frame.
					TelmeLix.CURRENT_FRAME2_COLOR = -1;
					TelmeLix.CURRENT_FRAME2_TEXTURE_RESOURCE = -1;

					}

				}else if (type == TelmeLix.FRAME2) {

					// The grid is hidden while a tab switch reloads it, so taps in that window are
					// ignored, and the dialog stays open.
					if(gridDialog.getVisibility() == View.GONE){
						return false;
					}
					
					TelmeLix.CURRENT_FRAME_RESOURCE = TelmeLix.SELECTED_FRAME_RESOURCE;
					
					TelmeLix.CURRENT_FRAME2_RESOURCE = item.resource;

					WorkAreaView.lookAtLastValues = false;
					
					// Palette picks set a color and texture 0, and texture picks set the texture.
					// In the globals the unused option is marked -1, and IS_TEXTURE_SELECT makes
					// the next dialog open on the same tab.
					selectedFrame.setIsPatern(true);
					if(isPalleteSelected){
						
						
					    selectedFrame.setColor(item.color);
					    
					    selectedFrame.setTextureResource(0);
					    
					    TelmeLix.CURRENT_FRAME2_COLOR = item.color;
					    TelmeLix.CURRENT_FRAME2_TEXTURE_RESOURCE = -1;
					    TelmeLix.IS_TEXTURE_SELECT = false;
					    
					}
				    else
				    {
				      
				    	selectedFrame.setTextureResource(item.resource);
				    	
				    	TelmeLix.CURRENT_FRAME2_TEXTURE_RESOURCE = item.resource;
				    	TelmeLix.CURRENT_FRAME2_COLOR = -1;
				    	TelmeLix.IS_TEXTURE_SELECT = true;
				    }
				    EditorActivity.workArea.addFrame(selectedFrame);
				    
				    // Closes the FRAME dialog that opened this one, before this dialog is
				    // dismissed below.
				    parentDialog.dismiss();

				}
				
				dismiss();
				return true;
			}
		});
		
		gridDialog.setAdapter(adapter);


		bottomContainer = (LinearLayout) findViewById (R.id.bottomContainer);

		paletteLayout = (LinearLayout) findViewById (R.id.palleteLayout);
		paletteLayout.setBackgroundResource(mContext.getResources().getIdentifier("pop_up_btn_left","drawable",mContext.getPackageName()));

		patternLayout = (LinearLayout) findViewById (R.id.patternLayout);
		patternLayout.setBackgroundResource(mContext.getResources().getIdentifier("pop_up_btn_right","drawable",mContext.getPackageName()));
		
		paletteButton = (ImageView) findViewById (R.id.palleteButton);
		paletteButton.setBackgroundResource(mContext.getResources().getIdentifier("text_color_tab","drawable",mContext.getPackageName()));
		paletteButton.setOnClickListener(buttonClickListener);

		patternButton = (ImageView) findViewById (R.id.patternButton);
		patternButton.setBackgroundResource(mContext.getResources().getIdentifier("pattern_tab","drawable",mContext.getPackageName()));
		patternButton.setOnClickListener(buttonClickListener);

		backButton = (ImageView) findViewById (R.id.backButton);
		backButton.setOnClickListener(buttonClickListener);

		cancelButton = (ImageView) findViewById (R.id.cancelButton);
		cancelButton.setOnClickListener(buttonClickListener);

		// listRaw fills resources with the frame_texture_ drawables; if there are none, the tab
		// bar is hidden. The selected tab gets a transparent background and the other gets its
		// button drawable.
		if (enableBottomButtons) {

			listRaw("frame_texture_");	
			if(resources.size() == 0){
				bottomContainer.setVisibility(View.GONE);
			}else {

				if(isPalleteSelected){
					paletteLayout.setBackgroundColor(0);
					patternLayout.setBackgroundResource(mContext.getResources().getIdentifier("pop_up_btn_right","drawable",mContext.getPackageName()));
				}else {	
					patternLayout.setBackgroundColor(0);
					paletteLayout.setBackgroundResource(mContext.getResources().getIdentifier("pop_up_btn_left","drawable",mContext.getPackageName()));
				}

				bottomContainer.setVisibility(View.VISIBLE);
				paletteButton.setVisibility(View.VISIBLE);
				patternButton.setVisibility(View.VISIBLE);
				backButton.setVisibility(View.VISIBLE);	
				
				enableBottomButtons = false;
			}
			
			enableBottomButtons = false;

		}


	}

	/**
	 * Back and cancel dismiss. A tab switch is ignored while InitTask runs (inNewThread), so only
	 * one reload runs at a time; otherwise it hides the grid, sets the tab flag and reloads.
	 */
	View.OnClickListener buttonClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			if (v.getId() == R.id.backButton || v.getId() == R.id.cancelButton) {
				
				dismiss();

			} else if (v.getId() == R.id.palleteButton) {
				
				if (!inNewThread) {

					gridDialog.setVisibility(View.GONE);
					paletteLayout.setBackgroundColor(0);
					patternLayout.setBackgroundResource(mContext.getResources().getIdentifier("pop_up_btn_right","drawable",mContext.getPackageName()));		
					isPalleteSelected = true;

					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						new InitTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,null);
					}else{
						new InitTask().execute((Void) null);
					}

				}


			} else if (v.getId() == R.id.patternButton) {
			
				if (!inNewThread) {

					gridDialog.setVisibility(View.GONE);
					patternLayout.setBackgroundColor(0);
					paletteLayout.setBackgroundResource(mContext.getResources().getIdentifier("pop_up_btn_left","drawable",mContext.getPackageName()));
					isPalleteSelected = false;
				
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						new InitTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,null);
					} else {
						new InitTask().execute((Void) null);
					}

				}

			}
		}

	};

	/**
	 * Set in InitTask.onPreExecute and cleared in onPostExecute; the tab buttons read it.
	 */
	public boolean inNewThread = false;

	public ArrayList<Integer> resources;
	public ArrayList<String> names;

	/**
	 * Scans R.drawable by reflection for names that start with pattern, rebuilding both lists so
	 * that names.get(i) matches resources.get(i). An empty pattern matches every drawable.
	 */
	public void listRaw(String pattern) {
		final Field[] fields = R.drawable.class.getFields();
		resources = new ArrayList<Integer>();
		names = new ArrayList<String>();

		for (Field f : fields) {
			if (f.getName().startsWith(pattern)) {
				int resImg = mContext.getResources().getIdentifier(
						f.getName(), "drawable", mContext.getPackageName());
				names.add(f.getName());
				resources.add(resImg);
			}
		}
	}

	public void setParentDialog(CustomDialog parent){
		parentDialog = parent;
	}
	
	/**
	 * A null frame is replaced by a new Frame, and a null CURRENT_ASPECT falls back to "1:1". The
	 * name is then rebuilt: prefix "frame_pattern_", aspect "1:1" and number 3 give
	 * "frame_pattern_1_1_3".
	 */
	public void setSelectedFrame(Frame lastFrame){
		if(lastFrame == null){
			lastFrame = new Frame();
		}
		selectedFrame = lastFrame;

		String aspect = TelmeLix.CURRENT_ASPECT !=null ?TelmeLix.CURRENT_ASPECT :"1:1";
		selectedFrame.setAspect(aspect);
		selectedFrame.setName(selectedFrame.getPrefix() + aspect.split(":")[0] + "_" + aspect.split(":")[1] + "_" + selectedFrame.getRedniBroj());

	
	}


	/**
	 * Lowers both dialog flags and repopulates the footer for the current mode when the stickers
	 * tab has no stickers. It detaches the grid before recycling the adapter's bitmaps, restores
	 * the brush or eraser state, and calls the client last.
	 */
	@Override
	public void dismiss() {
		
		TelmeLix.isDialogUp = false;
		TelmeLix.isDialogFrameUp = false;

	
		if (EditorActivity.currentMainType == TelmeLix.STICKERS && TelmeLix.NUM_OF_STICKERS == 0) {

			if(Settings.getInstance(mContext).isBlender()){
				((BlenderEditorActivity)editorActivity).populateBlender();
			}else if(Settings.getInstance(mContext).isMirror()){
				((MirrorEditorActivity)editorActivity).populateMirror();
			}else if(Settings.getInstance(mContext).isPip()){
				((PipEditorActivity)editorActivity).populatePip();
			}else if (TelmeLix.NUM_OF_STICKERS == 0){
			editorActivity.populatePhotoFooter();
			}
		}

		// Detaching the adapter first keeps the grid from drawing bitmaps that are recycled just
		// below.
		gridDialog.setAdapter(null);

		if (adapter.bitmapArray != null) {
			for (int i = 0; i < adapter.bitmapArray.size(); i++) {
				if (adapter.bitmapArray.get(i) != null) {
					adapter.bitmapArray.get(i).recycle();
					adapter.bitmapArray.set(i, null);
				}
			}
		}
		
		if (adapter.bitmapForFilters != null) {
			adapter.bitmapForFilters.recycle();
			adapter.bitmapForFilters = null;
		}

		// Drops each item's objectValue, which holds a filter for FILTER dialogs, and then empties
		// the list.
		if (adapter.data != null) {
			for (int i = 0; i < adapter.data.size(); i++) {
				if (adapter.data.get(i) != null) {
					adapter.data.get(i).objectValue = null;
					adapter.data.set(i, null);
				}
			}
			adapter.data.clear();
		}

		// After a brush or eraser pick, the tool matching workArea.eraser is switched on again and
		// its footer button (3 for erase, 1 for draw) highlighted.
		if (type == TelmeLix.ERASE || type == TelmeLix.BRUSH) {
			
			if(EditorActivity.workArea.eraser){
				EditorActivity.workArea.setErase();	
				
				editorActivity.getImageViewByNumber(1,false).setBackgroundColor(0);
				editorActivity.getImageViewByNumber(3,false).setBackgroundResource(getContext().getResources().getIdentifier("sub_footer_btn_selected", "drawable", getContext().getPackageName()));

				
			}else{
			EditorActivity.workArea.setDraw();
				
			editorActivity.getImageViewByNumber(1,false).setBackgroundResource(getContext().getResources().getIdentifier("sub_footer_btn_selected", "drawable", getContext().getPackageName()));
			editorActivity.getImageViewByNumber(3,false).setBackgroundColor(0);
				
			}
		}
		
		super.dismiss();
		
		// mDialogInterface must be non-null; every dismiss path ends with this call.
		mDialogInterface.onDismiss();
	}
	
	/**
	 * doInBackground fills data, bitmaps and scaledBitmap off the UI thread; onPostExecute reads
	 * them on the UI thread once the task completes.
	 */
	public class InitTask extends AsyncTask<Void, Integer, Boolean> {

		ArrayList<CustomGridInfo> data;
		ArrayList<Bitmap> bitmaps;
		GPUImage gpuImage;
		Bitmap scaledBitmap;

		@Override
		protected Boolean doInBackground(Void... arg0) {

			Resources r = new Resources();
			
				// The tab flag decides whether palette colors or textures are returned for FRAME2.
				data = r.getSourcePhotos(type, mContext,isPalleteSelected);

				// The preview is decoded to about 100 px and rotated by its EXIF data; with no
				// selected path, scaledBitmap stays null and GPUImage receives null.
				if (TelmeLix.selectedPath != null && !TelmeLix.selectedPath.equals("")) {
					scaledBitmap = decodeSampledBitmapFromResource(TelmeLix.selectedPath,100, 100);
					scaledBitmap = ExifUtil.rotateBitmap(TelmeLix.selectedPath, scaledBitmap);
				}
			
					gpuImage = new GPUImage(mContext);
				
					gpuImage.setImage(scaledBitmap);

					bitmaps = r.populateBitmapArrayByTypeForAdapter(data,type, gpuImage);

				// the GL surface view is attached through the UI handler from a short-lived thread
				new Thread(){
					
				    public void run(){
				        handler.post(new Runnable() {
				            public void run(){
				            	gpuImage.setGLSurfaceView(new GPUImageGLSurfaceView(mContext));
				            }
				        });
				    }
				}.start();
			
			return true;
		}

		@Override
		protected void onPreExecute() {

			// Marks the task as busy so the tab buttons ignore clicks; the progress image spins
			// for up to 200 repeats.
			inNewThread = true;
			progressBar.setVisibility(View.VISIBLE);
			Animation myAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.rotate_picture);
			myAnimation.setRepeatCount(200);
			progressBar.startAnimation(myAnimation);

			// Gives the adapter the filter position of the current image for collage, pip or
			// mirror mode; any exception is printed so that loading still goes on.
			try{
			if(Settings.getInstance(mContext).isCollage()){
				
				adapter.filterPosition = EditorActivity.workArea.getSelectedImage().filterPosition;
			}else if(Settings.getInstance(mContext).isPip()){
				
				
				if(EditorActivity.WHAT_IS_SELECTED == TelmeLix.PIP_BACKGROUND){
					adapter.filterPosition = ((PipEditorActivity) editorActivity).backgroundPip.getLastImage().filterPosition;	
				}else{
					adapter.filterPosition = ((PipEditorActivity) editorActivity).pip.getLastImage().filterPosition;	
				}	
				
			}
			else	if(Settings.getInstance(mContext).isMirror()){
				
				adapter.filterPosition = MirrorEditorActivity.MIRROR_FILTER_POSITION;
				
			}
			}catch(Exception eee){
				eee.printStackTrace();
			}

			// FRAME2 shows textures in 4 columns and palette colors in 6.
			if(type == TelmeLix.FRAME2){
				
				if(!isPalleteSelected){
					gridDialog.setNumColumns(4);	
				}else {
				gridDialog.setNumColumns(6);	
				}
				
			}
			
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(Boolean result) {

			progressBar.setVisibility(View.GONE);
			progressBar.clearAnimation();
			// The new data goes into the grid, here on the UI thread that draws it, before the
			// preview bitmap is recycled. The adapter works from its own copy.
			adapter.currentType = type;
			adapter.isPalleteSelected = isPalleteSelected;
			adapter.bitmapForFilters = scaledBitmap != null?scaledBitmap.copy(scaledBitmap.getConfig(),true):null;

			try {
				adapter.data.clear();
				adapter.bitmapArray = bitmaps;
				

				adapter.data.addAll(data);

			} catch (Exception e) {
				e.printStackTrace();
			}
			// Runs only after data and bitmapArray are replaced, so the adapter builds from the
			// new list for this type.
			adapter.addAll(type);

			if (scaledBitmap != null) {
				scaledBitmap.recycle();
			}
			scaledBitmap = null;

			// Showing the grid again and clearing inNewThread lets taps and tab switches through
			// once more.
			gridDialog.setVisibility(View.VISIBLE);
			inNewThread = false;
		}

		@Override
		protected void onCancelled() {

			progressBar.setVisibility(View.GONE);
		}
		
		/**
		 * The first pass reads only the dimensions, and the second decodes at the computed
		 * power-of-two reduction, so the full image is never held in memory.
		 */
		public Bitmap decodeSampledBitmapFromResource(String path, int reqWidth, int reqHeight) {

            // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path,options);

        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path,options);
        }	
		
		/**
		 * First shrinks the requested box to the image's aspect ratio, then doubles the factor
		 * while both halves still exceed it. For 4000x3000 at 100x100: reqHeight is 75, the factor
		 * goes 1, 2, 4, 8, 16, 32, and 46 is not above 75, so it returns 32 (about 125x93).
		 */
		public int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		    // Raw height and width of image
		    final int height = options.outHeight;
		    final int width = options.outWidth;
		    int inSampleSize = 1;
		    
		    if(width > height){
		    	reqHeight = height*reqWidth/width;
		    }else{
		    	reqWidth = width*reqHeight/height;
		    }
		    
		    if (height > reqHeight || width > reqWidth) {

		    	int halfHeight = height / 2;
		        int halfWidth = width / 2;

		        // Calculate the largest inSampleSize value that is a power of 2 and keeps both
		        // height and width larger than the requested height and width.
		        while ((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth) {
		            inSampleSize *= 2;
		        }
		    }

		    return inSampleSize;
		}

	}
	
	/**
	 * Written by every item tap in any instance, so it holds the most recent pick across dialogs.
	 */
	static   int lastPosition = -1;
	static View   lastPositionView = null;
}
