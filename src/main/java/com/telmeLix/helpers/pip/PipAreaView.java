/*
 * Shows one picture-in-picture layer of the editor as an image that can be moved and scaled by
 * touch. init decodes image files on a background task into Img entries. When that task finishes,
 * it either blurs the first entry (when backgroundView is set) or applies PipEditorActivity's
 * filter to it, and onDraw paints only that first entry. Touches go to a MultiTouchController only
 * while EditorActivity's selection matches this view's role, and the MultiTouchObjectCanvas
 * callbacks implemented here read and write each Img's transform through setPos, which keeps the
 * image covering the container and caps the scale at 5. The static last* fields and
 * lookAtLastValues are shared by every instance and carry a transform from one load, selection or
 * move to the next.
 */
package com.telmeLix.helpers.pip;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.telmeLix.EditorActivity;
import com.telmeLix.PipEditorActivity;
import com.telmeLix.gpuimage.GPUImage;
import com.telmeLix.gpuimage.GPUImageGaussianBlurFilter;
import com.telmeLix.helpers.ExifUtil;
import com.telmeLix.helpers.GPUImageGLSurfaceView;
import com.telmeLix.helpers.ImageHelper;
import com.telmeLix.helpers.MultiTouchController;
import com.telmeLix.helpers.MultiTouchController.MultiTouchObjectCanvas;
import com.telmeLix.helpers.MultiTouchController.PointInfo;
import com.telmeLix.helpers.MultiTouchController.PositionAndScale;
import com.telmeLix.helpers.appHelpers.TelmeLix;

import java.util.ArrayList;

public class PipAreaView extends View implements MultiTouchObjectCanvas<PipAreaView.Img>  {
	static float imageHeight;
	static float imageWidth;
	/**
	 * Static, so only the first size change after the flag is true allocates the backing bitmap
	 * and canvas, across every PipAreaView instance, until the flag is set back to true.
	 */
	public static boolean firstCanvasInit = true;
	/**
	 * Static selection flag, set by selectObject and selectLastImageByType and cleared by
	 * nothingSelected.
	 */
	public static boolean isImageSelected = false;
	/**
	 * Last accepted transform, shared by all instances: setPos writes it on every call and builds
	 * the stored position and scale from it, and the select methods seed it from the chosen image
	 * so the next drag starts from that image.
	 */
	public static float lastCenterX;
	public static float lastCenterY;
	public static float lastScaleX = 1;
	public static float lastScaleY = 1;
	public static float lastAngle = 0;
	/**
	 * One-shot request for the next load or reloadImage to place the image from the last* values;
	 * each branch that honours it resets it to false.
	 */
	public static boolean lookAtLastValues = false;
	/**
	 * Recomputed by setScale from the screen width, e.g. 1080 px wide gives 1080/10 - 10 = 98.
	 */
	private static float SCREEN_MARGIN = 100;
	private Bitmap bitmap;
	
	public Canvas mCanvas;
	public Paint bitmapPaint, paint;
	public boolean firstInit;
	/**
	 * List order matters: selected images are moved to the end, hit tests scan from the end, but
	 * onDraw paints only index 0.
	 */
	public ArrayList<Img> images = new ArrayList<>();
	public Img frame;
	OnSelectInterface listener;
	EditorActivity editorActivity;
	
	/**
	 * Size of the area the image must cover; setPos clamps against these values, so they must be
	 * set before images are loaded or positioned.
	 */
	public float centerContainerWidth, centerContainerHeight;
	
	private static final float TOUCH_TOLERANCE = 8;

	public interface OnSelectInterface {
		void onSelectImage(int objId);
	}
	/**
	 * Id of the selected Img, or -1 when nothing is selected; matched against Img.id, not against
	 * a list index.
	 */
	int currentImageId = -1;
	/**
	 * Incremented before each new Img, so ids only grow and are not reused after removals.
	 */
	int nextImageID = 0;
	private MultiTouchController<Img> multiTouchController = new MultiTouchController<Img>(this);
	private PointInfo currTouchPoint = new PointInfo();
	
	private static final int UI_MODE_ROTATE = 1;
	private static final int UI_MODE_ANISOTROPIC_SCALE = 2;
	
	/**
	 * Bit field read by getPositionAndScale and setPos: bit 1 allows rotation, bit 2 switches to
	 * separate X and Y scales.
	 */
	private int UIMode = UI_MODE_ROTATE;
	private Paint linePaintTouchPointCircle = new Paint();
	Context context;
	/**
	 * Decode-size multiplier set by setScale from screen density and diagonal size.
	 */
	float scale = 0;
	
	public int realWidth = 0, realHeight = 0;
	/**
	 * Selects the role of this view: background views accept touches only when the PiP background
	 * is selected and get a Gaussian blur after init.
	 */
	public boolean backgroundView = false;

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if(firstCanvasInit == true){
		bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		mCanvas = new Canvas(bitmap);
		firstCanvasInit = false;
		}
	}
	
	public void setEditorActivity(EditorActivity editor){
		this.editorActivity = editor;
	}

	public void setListener(OnSelectInterface listener) {
		this.listener = listener;
	}

	public PipAreaView(Context context) {
		// Chains through the two-argument constructor into the three-argument one, so setScale
		// runs twice on this path; both runs give the same result.
		this(context, null);
		this.context = context;
		this.frame = null;
	}

	public PipAreaView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
		this.context = context;
		setScale();
		this.frame = null;
	}
	
	public void clearPiPAreaView() {
            unloadImages();
            // Recycles the backing canvas bitmap as well, so mCanvas must not be drawn into after
            // this call.
            if(this.bitmap != null) {this.bitmap.recycle(); this.bitmap = null;}
            this.images.clear();
            System.gc();
	}

	public PipAreaView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		setScale();
		this.frame = null;
	}
	
	public void setScale(){
		// Screen diagonal in inches is the pixel diagonal over densityDpi, e.g. 1080x1920 at 480
		// dpi gives about 2203 / 480 = 4.6 inches.
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        double inches = Math.sqrt((metrics.widthPixels * metrics.widthPixels) + (metrics.heightPixels * metrics.heightPixels));
        inches = inches / metrics.densityDpi;

        this.scale = metrics.density;
        // Phones (6 inches or less) keep the density as is, screens over 6 inches get 1.5 times it
        // and over 9 inches twice it; the 4.6-inch example above keeps density 3.0.
        scale = inches > 9 ? scale * 2 : (inches > 6 ? (float) (scale * 1.5) : scale);
        
        PipAreaView.SCREEN_MARGIN = (metrics.widthPixels / 10) - 10;
	}
	
	public void setCenterContainerWidth(float centerContainerWidth){
		this.centerContainerWidth = centerContainerWidth;
	}
	
	public void setCenterContainerHeight(float centerContainerHeight){
		this.centerContainerHeight = centerContainerHeight;
	}
	
	/**
	 * Starts the asynchronous load; the list is filled on a worker thread, so readers of images
	 * must not assume it is populated until onPostExecute has run.
	 */
	public void init(ArrayList<String> imagesPath, int[] rez) {
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// On Honeycomb and later the thread pool executor lets this task run alongside other
			// AsyncTasks instead of queuing behind them on the serial executor.
			new InitTask(imagesPath, rez).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
		} else {
			new InitTask(imagesPath, rez).execute((Void) null);
		}
	}

	
	public void loadImages(int[] rez) {
	}

	public int getNumOfImages() {
		return images.size();
	}

	public boolean noImages() {
		return (images.size() == 0);
	}

	public Img getImage(int position) {
		return images.get(position);
	}
	
	/**
	 * Replaces the entry without unloading it; the caller receives the old Img and decides whether
	 * to unload it.
	 */
	public Img changeImageAt(int position, Img img) {
		Img old = images.get(position);
		images.set(position, img);
		return old;
	}

	/**
	 * Recycles every image's bitmaps but keeps the entries in the list, so the view draws nothing
	 * until images are loaded again.
	 */
	public void unloadImages() {
		int n = images.size();
		for (int i = 0; i < n; i++) {
			images.get(i).unload();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int n = images.size();
		// Only the first list entry is ever painted; other entries exist for hit testing and
		// selection.
		if (n != 0 && images.get(0) != null) {
			images.get(0).draw(canvas);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// each view reacts to touches only while its own PiP layer is the selected one
		boolean handled = false;
		if (backgroundView) {
			if (EditorActivity.WHAT_IS_SELECTED == TelmeLix.PIP_BACKGROUND
					&& EditorActivity.currentMainType == TelmeLix.PIP) {
				handled = multiTouchController.onTouchEvent(event);
			}
		} else if (EditorActivity.WHAT_IS_SELECTED == TelmeLix.PIP_PIP
				&& EditorActivity.currentMainType == TelmeLix.PIP) {
			handled = multiTouchController.onTouchEvent(event);
		}
		return handled;
	}
	
	public class InitTask extends AsyncTask<Void, Void, Boolean> {
		ArrayList<String> imagesPath;
		int[] rez;
		
		
		public InitTask(ArrayList<String> imagesPath, int[] rez){
			this.imagesPath = imagesPath;
			this.rez = rez;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// Each path becomes an Img with resourceId -1, so load takes the decode-from-path
			// branch and requests about 125*scale pixels per side, e.g. 375 with scale 3.
			final Resources res = context.getResources();
			if(imagesPath != null){
				// The id is bumped once before the loop and once after each image, so with
				// nextImageID 0 and two paths the ids are 1 and 2 and the counter ends at 3.
				nextImageID++;
				for(int i = 0; i < imagesPath.size(); i++){
					images.add(new Img(nextImageID, imagesPath.get(i), -1, res, 1, imagesPath.get(i)));
					nextImageID++;
				}
			     bitmapPaint = new Paint(Paint.DITHER_FLAG);
			}
			
			int n = images.size();
			for (int i = 0; i < n; i++) {
				// Img.load returns at once for entries already loaded, so images that were in the
				// list before are not decoded again.
				images.get(i).load(res);
			}

			return true;
		}
		
		@Override
		protected void onPreExecute() {
			// onPreExecute runs on the UI thread before doInBackground, so every load in this task
			// sees firstInit true and setPos skips its clamping.
			firstInit = true;
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(Boolean success) {
			
                        invalidate();
                        
                        // Requires setEditorActivity to have been called before init, because the
                        // progress bar is reached through that reference.
                        editorActivity.progressBar.setVisibility(View.GONE);
                        editorActivity.progressBar.clearAnimation();
			if (backgroundView == true) {
                            // Filters a copy of the unfiltered source (nativeBitmap when present,
                            // else b), so repeated runs start from the original pixels.
                            Img img = images.get(0);
                            Bitmap bitmap;
                            if (img.nativeBitmap == null) {
                                    bitmap = img.b.copy(img.b.getConfig(), true);
                            } else {
                                    bitmap = img.nativeBitmap.copy(img.nativeBitmap.getConfig(), true);
                            }

                            String path = img.path;
                            // Set before the GPU work so the next load or reloadImage of any
                            // instance places its image from the last* transform.
                            PipAreaView.lookAtLastValues = true;
                            GPUImage mGPUImage = new GPUImage(context);
                            mGPUImage.setGLSurfaceView(new GPUImageGLSurfaceView(context));
                            mGPUImage.setImage(bitmap);
                            mGPUImage.setFilter(new GPUImageGaussianBlurFilter());
                            img.b = mGPUImage.getBitmapWithFilterApplied();
                            // For the background view the blurred result also becomes
                            // nativeBitmap, so later filtering starts from the blurred pixels.
                            img.nativeBitmap = img.b.copy(img.b.getConfig(), true);
                            img.drawable = new BitmapDrawable(getResources(), img.b);
                            // Marks the image as carrying the blur; the value is read by other
                            // code through the public field.
                            img.filterPosition = 20;

                            invalidate();
                            // Only the temporary input copy is recycled; the filtered output lives
                            // on in b and in the drawable.
                            bitmap.recycle();
			}
			else {
                            if (PipEditorActivity.pip_filter != null) {
                                    Img img = images.get(0);
                                    // Only type 1 entries are filtered in the PiP view.
                                    if (img.resourceType == 1) {
                                            Bitmap bitmap;
                                            if (img.nativeBitmap == null) {
                                                    bitmap = img.b.copy(img.b.getConfig(), true);
                                                    // The first time, keeps an unfiltered copy in
                                                    // nativeBitmap so later filters are applied to the
                                                    // original rather than on top of an earlier filter.
                                                    img.nativeBitmap = img.b.copy(img.b.getConfig(), true);
                                            } else {
                                                    bitmap = img.nativeBitmap.copy(img.nativeBitmap.getConfig(), true);
                                            }

                                            PipAreaView.lookAtLastValues = true;
                                            GPUImage mGPUImage = new GPUImage(context);
                                            mGPUImage.setGLSurfaceView(new GPUImageGLSurfaceView(context));
                                            mGPUImage.setImage(bitmap);
                                            mGPUImage.setFilter(PipEditorActivity.pip_filter);
                                            img.b = mGPUImage.getBitmapWithFilterApplied();


                                            img.drawable = new BitmapDrawable(getResources(), img.b);

                                            img.filterPosition = PipEditorActivity.filterPosition;
                                            invalidate();
                                            bitmap.recycle();
                                    }
                                    
                            }
                        }
                            // Clears the flag after all first placements, so later setPos calls
                            // enforce coverage and scale limits.
                            firstInit = false;
			}
		
		@Override		
		protected void onCancelled() {
			// Also cleared on cancel, otherwise setPos would keep skipping its clamping.
			firstInit = false;
		}
	}

	/**
	 * One layer held by the view: its bitmaps, source path or resource id, and a transform kept in
	 * centerX, centerY, scaleX, scaleY and angle, plus the rectangle minX..maxY derived from it
	 * for hit tests and drawing.
	 */
	public class Img {

		/**
		 * -1 means no filter has been applied; the init task writes 20 after blurring or
		 * PipEditorActivity.filterPosition after filtering.
		 */
		public int filterPosition = -1;
		public Drawable drawable;
		/**
		 * b is the bitmap being shown; nativeBitmap, when set, is the copy that filters start
		 * from.
		 */
		public Bitmap b;
		public String path;
		public Bitmap nativeBitmap;
		public float centerX, centerY, scaleX, scaleY, angle;
		public Object characteristic;
		public int resourceType;
		public boolean flipX, flipY;
		private int id;
		private int resourceId;
		public int width, height;
		public int displayWidth, displayHeight;
		public float minX, minY, maxX, maxY; // bounding rect for touch
															// detection
		private boolean firstLoad = true;

		public Img(int id, Bitmap bitmap, int resourceId, Resources res, int resourceType, Object characteristic) {
			this.id = id;
			this.b = bitmap;
			this.resourceId = resourceId;
			this.resourceType = resourceType;
			this.characteristic = characteristic;
			flipY = false;
			flipX = false;
			nativeBitmap = null;
			filterPosition = -1;
			getMetrics(res);
		}
		
		public Img(int id, String path, int resourceId, Resources res, int resourceType, Object characteristic) {
			this.id = id;
			this.path = path;
			this.resourceId = resourceId;
			this.resourceType = resourceType;
			this.characteristic = characteristic;
			flipY = false;
			flipX = false;
			nativeBitmap = null;
			filterPosition = -1;
			getMetrics(res);
		}
		
		public boolean isFlipY(){
			return this.flipY;
		}
		
		public boolean isFlipX(){
			return this.flipX;
		}

		/**
		 * Landscape makes displayWidth the longer screen side, portrait the shorter, e.g.
		 * 1080x1920 in portrait gives 1080 wide and 1920 high.
		 */
		private void getMetrics(Resources res) {
                    DisplayMetrics metrics = res.getDisplayMetrics();
                    if (res.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                            displayWidth = Math.max(metrics.widthPixels, metrics.heightPixels);
                    } else {
                            displayWidth = Math.min(metrics.widthPixels, metrics.heightPixels);
                    }

                    if (res.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                            displayHeight = Math.min(metrics.widthPixels, metrics.heightPixels);
                    } else {
                            displayHeight = Math.max(metrics.widthPixels, metrics.heightPixels);
                    }
		}

		public void load(Resources res) {
                    // Loads happen once per Img; reloadImage is the only way to decode a new
                    // bitmap into an existing entry.
                    if (!firstLoad) {
                        return;
                    }

                    getMetrics(res);
                    if(resourceId > 0) {
                            // Positive resource ids decode a drawable resource at about 250*scale
                            // pixels per side, twice the target used for file paths.
                            this.b = ImageHelper.decodeSampledBitmapFromResource(res, resourceId, (int) (250*scale + 0.5f), (int) (250*scale + 0.5f));
                            if (path != null) {
                                    this.b = ExifUtil.rotateBitmap(path, b);
                            }
                    } else {
                            this.b = ImageHelper.decodeSampledBitmapFromResource(path, (int) (125*scale + 0.5f), (int) (125*scale + 0.5f));
                            if (path != null) {
                                this.b = ExifUtil.rotateBitmap(path, b);
                            }
                    }

                    this.drawable = new BitmapDrawable(getResources(), b);

                    // The intrinsic size of the decoded bitmap is the base that setPos multiplies
                    // by the scale.
                    width = drawable.getIntrinsicWidth();
                    height = drawable.getIntrinsicHeight();
                    float centerX, centerY, scaleX = 1, scaleY = 1, angle = 0.0f;

                    centerX = centerContainerWidth / 2;
                    centerY = centerContainerHeight / 2;
                    Log.e("centriram sliku na : ", String.valueOf(centerX) + ", " + String.valueOf(centerY));

                    // grow the scale until the image covers the whole container
                    while (centerContainerWidth > (width * scaleX)
                                    || centerContainerHeight > (height * scaleX)) {
                            scaleX += 0.05;
                    }
                    scaleX += 0.2;
                    scaleY = scaleX;


                    firstLoad = false;
                    // During the first init a pending request to reuse the last transform is
                    // consumed but ignored, so the image is centred and fitted.
                    if (PipAreaView.this.firstInit == true && PipAreaView.lookAtLastValues == true) {
                            setPos(centerX, centerY, scaleX, scaleY, angle);
                            PipAreaView.lookAtLastValues = false;
                    }
                    else if(PipAreaView.lookAtLastValues == true){
                        setPos(lastCenterX, lastCenterY, lastScaleX, lastScaleY, lastAngle);
                        PipAreaView.lookAtLastValues = false;
                    }
                    else {
                            setPos(centerX, centerY, scaleX, scaleY, angle);
                    }
		}

		public void load(Bitmap bitmap) {
                    if (!firstLoad) {
                        return;
                    }

                    // Uses the bitmap passed in; the constructor already stored the same bitmap,
                    // and the decode branches of the other loads are not used here.
                    this.b = bitmap;
                    this.drawable = new BitmapDrawable(getResources(), b);

                    width = drawable.getIntrinsicWidth();
                    height = drawable.getIntrinsicHeight();
                    float centerX, centerY, scaleX = 1, scaleY = 1, angle = 0.0f;

                    centerX = centerContainerWidth / 2;
                    centerY = centerContainerHeight / 2;

                    while (centerContainerWidth > (width * scaleX)
                                    || centerContainerHeight > (height * scaleX)) {
                            scaleX += 0.05;
                    }
                    scaleX += 0.2;
                    scaleY = scaleX;

                    firstLoad = false;
                    // The stored angle is dropped here, but setPos zeroes the angle in every case
                    // anyway.
                    if (PipAreaView.lookAtLastValues == true) {
                            setPos(lastCenterX, lastCenterY, lastScaleX, lastScaleY, 0.0f);
                            PipAreaView.lookAtLastValues = false;
                    } else {
                            setPos(centerX, centerY, scaleX, scaleY, angle);
                    }
		}
		
		public void load(String path) {
                    if (!firstLoad) {
                        return;
                    }

                    // Decodes the file at full size with no EXIF rotation and, unlike the other
                    // loaders, adds no 0.2 margin to the fitted scale.
                    this.b = BitmapFactory.decodeFile(path);
                    this.drawable = new BitmapDrawable(getResources(), b);

                    width = drawable.getIntrinsicWidth();
                    height = drawable.getIntrinsicHeight();
                    float centerX, centerY, scaleX = 1, scaleY = 1, angle = 0.0f;
                    centerX = centerContainerWidth / 2;
                    centerY = centerContainerHeight / 2;
                    while (centerContainerWidth > (width * scaleX) || centerContainerHeight > (height * scaleX)) {
                            scaleX += 0.05;
                    }
                    scaleY = scaleX;

                    firstLoad = false;
                    if (PipAreaView.lookAtLastValues == true) {
                            setPos(lastCenterX, lastCenterY, lastScaleX, lastScaleY, 0.0f);
                        PipAreaView.lookAtLastValues = false;
                    } else {
                            setPos(centerX, centerY, scaleX, scaleY, angle);
                    }
		}
		
		/**
		 * Not guarded by firstLoad: it always decodes the new path and resets nativeBitmap to a
		 * copy of it, so earlier filters are discarded.
		 */
		public void reloadImage(String path){
                    this.path = path;
                    this.b = ImageHelper.decodeSampledBitmapFromResource(path, (int) (125*scale + 0.5f), (int) (125*scale + 0.5f));
                    if (path != null) {
                        this.b = ExifUtil.rotateBitmap(path, b);
                    }
                    this.nativeBitmap = b.copy(b.getConfig(), true);
                    this.drawable = new BitmapDrawable(getResources(), this.b);

                    width = drawable.getIntrinsicWidth();
                    height = drawable.getIntrinsicHeight();
                    float centerX, centerY, scaleX = 1, scaleY = 1, angle = 0.0f;

                    centerX = centerContainerWidth / 2;
                    centerY = centerContainerHeight / 2;
                    Log.e("centriram sliku na : ", String.valueOf(centerX) + ", " + String.valueOf(centerY));

                    while (centerContainerWidth > (width * scaleX) || centerContainerHeight > (height * scaleX)) {
                        scaleX += 0.05;
                    }
                    scaleX += 0.2;
                    scaleY = scaleX;

                    // Same three-way placement as load(Resources): centre during the first init,
                    // reuse last* when requested, otherwise centre.
                    if (PipAreaView.this.firstInit == true && PipAreaView.lookAtLastValues == true) {
                        setPos(centerX, centerY, scaleX, scaleY, angle);
                        PipAreaView.lookAtLastValues = false;
                    } else if (PipAreaView.lookAtLastValues == true) {
                        setPos(lastCenterX, lastCenterY, lastScaleX, lastScaleY, lastAngle);
                        PipAreaView.lookAtLastValues = false;
                    } else {
                        setPos(centerX, centerY, scaleX, scaleY, angle);
                    }
		}
		
		/**
		 * Frees the bitmaps held by this image.
		 */
		public void unload() {
                    // Clearing the drawable makes draw skip this image; both bitmaps are recycled
                    // and must not be used afterwards.
                    this.drawable = null;
                    if(this.b != null){
                        this.b.recycle();
                        this.b = null;
                    }
                    if (this.nativeBitmap != null) {
                        this.nativeBitmap.recycle();
                        this.nativeBitmap = null;
                    }
                    this.characteristic = null;
                    System.gc();
		}

		/**
		 * Applies a position and scale coming from the multi-touch controller.
		 */
		public boolean setPos(MultiTouchController.PositionAndScale newImgPosAndScale) {
			// In anisotropic mode the separate X and Y scales pass through; otherwise the uniform
			// scale is used for both.
			return setPos( newImgPosAndScale.getXOff(), newImgPosAndScale.getYOff(),
						(UIMode & UI_MODE_ANISOTROPIC_SCALE) != 0 ? newImgPosAndScale.getScaleX() : newImgPosAndScale.getScale(),
						(UIMode & UI_MODE_ANISOTROPIC_SCALE) != 0 ? newImgPosAndScale.getScaleY() : newImgPosAndScale.getScale(),
						newImgPosAndScale.getAngle() );
		}

		public boolean setPos(float centerX, float centerY, float scaleX, float scaleY, float angle) {
                    // width / 2 is integer division, so an odd width of 501 gives 250 before
                    // scaling.
                    float ws = (width / 2) * scaleX;
                    float hs = (height  / 2) * scaleY;
                    float newMinX = centerX - ws;
                    float newMinY = centerY - hs;
                    float newMaxX = centerX + ws;
                    float newMaxY = centerY + hs;
                    // Upper scale limit; the lower limit is the scale at which the image exactly
                    // covers the container.
                    float scaleValue = 5;

                    // E.g. container 1000x800 with a 500x500 image gives max(2.0, 1.6) = 2.0.
                    float minScaleValue = Math.max(centerContainerWidth / (float) width, centerContainerHeight / (float) height);
                    // keep the image covering the container and the scale within limits
                    if((((newMinX > 0 || newMaxX < centerContainerWidth)) || (scaleX > scaleValue)
                                    || (scaleY > scaleValue) || (scaleX < minScaleValue) || (scaleY < minScaleValue)) && !PipAreaView.this.firstInit){
                        // After the first init, a gap at the left or right edge or an out-of-range
                        // scale pulls the centre back so the image edge meets the container edge.
                        lastScaleX = minScaleValue > lastScaleX ? minScaleValue : lastScaleX;
                        // ws is at least half the container width; otherwise it is recomputed from
                        // the current scale, not the requested one.
                        ws = ws < centerContainerWidth / 2 ? centerContainerWidth / 2 : (width / 2) * this.scaleX;
                        // E.g. container 1000 wide, width 500, current scale 2.2, requested
                        // centreX 600: ws is 550, newMinX is 50, so the centre becomes 550 and the
                        // left edge sits at 0.
                        if (newMinX > 0) {
                                lastCenterX = ws;
                                this.centerX = ws;
                        } else if (newMaxX < centerContainerWidth) {
                                lastCenterX = centerContainerWidth - ws;
                                this.centerX = centerContainerWidth - ws;
                        } else {
                                this.centerX = lastCenterX;
                        }

                        // hs is taken from the current vertical scale before the vertical check
                        // below.
                        hs = (height / 2) * this.scaleY;
                    } else {
                            lastCenterX = centerX;
                    }

                    if((((newMinY > 0 || newMaxY < centerContainerHeight)) || (scaleX > scaleValue)
                                    || (scaleY > scaleValue) || (scaleX < minScaleValue) || (scaleY < minScaleValue)) && !PipAreaView.this.firstInit){
                            // Vertical counterpart of the horizontal clamp, moving the top or
                            // bottom edge onto the container edge.
                            lastScaleY = minScaleValue > lastScaleY ? minScaleValue : lastScaleY;
                        hs = hs < centerContainerHeight / 2 ? centerContainerHeight / 2 : (height / 2) * this.scaleY;
                        if (newMinY > 0) {
                                lastCenterY = hs;
                                this.centerY = hs;
                        } else if (newMaxY < centerContainerHeight) {
                                lastCenterY = centerContainerHeight - hs;
                                this.centerY = centerContainerHeight - hs;
                        } else {
                                this.centerY = lastCenterY;
                        }

                        ws = (width / 2) * this.scaleX;
                    } else {
                            lastCenterY = centerY;
                    }
                    
                    // A scale outside [minScaleValue, 5] rejects the whole request: the image
                    // keeps the last accepted transform, with scales raised to at least the
                    // minimum.
                    if(((scaleX > scaleValue) || (scaleY > scaleValue) || (scaleX < minScaleValue) || (scaleY < minScaleValue)) && !PipAreaView.this.firstInit){
                        lastScaleX = minScaleValue > lastScaleX ? minScaleValue : lastScaleX;
                        lastScaleY = minScaleValue > lastScaleY ? minScaleValue : lastScaleY;
                        this.centerX = lastCenterX;
                        this.centerY = lastCenterY;
                        this.scaleX = lastScaleX;
                        this.scaleY = lastScaleY;
                        this.angle = lastAngle;                    
                    }
                    else{
                    lastScaleX = scaleX;
                    lastScaleY = scaleY;
                    }

                    // Rotation is never kept, whatever the gesture reports.
                    lastAngle = 0;
                    
                    // The stored transform always comes from last*, which the branches above have
                    // set to the accepted or clamped values.
                    this.centerX = lastCenterX;
                    this.centerY = lastCenterY;
                    this.scaleX = lastScaleX > scaleValue ? scaleValue : lastScaleX;
                    this.scaleY = lastScaleY > scaleValue ? scaleValue : lastScaleY;
                    this.angle = 0;

                    // The rectangle uses ws and hs from the branches above, which may come from
                    // the current scale rather than the stored one.
                    minX = this.centerX - ws;
                    minY = this.centerY - hs;
                    maxX = this.centerX + ws;
                    maxY = this.centerY + hs;

                    return true;
		}

		public boolean containsPoint(float scrnX, float scrnY) {
			// Axis-aligned test on the last rectangle computed by setPos; edges count as inside.
			return (scrnX >= minX && scrnX <= maxX && scrnY >= minY && scrnY <= maxY);
		}

		public void draw(Canvas canvas){
                    if (this.drawable != null) {
                            canvas.save();
                            float cx = (maxX + minX) / 2;
                            float cy = (maxY + minY) / 2;
                            this.drawable.setBounds((int)this.minX, (int)this.minY, (int)this.maxX, (int)this.maxY);
                            canvas.translate(cx, cy);
                            // Converts radians to degrees and rotates about the rectangle centre;
                            // setPos keeps angle at 0, so this rotation is zero.
                            canvas.rotate(this.angle * 180 / (float) Math.PI );
                            canvas.translate(-cx, -cy);
                            this.drawable.draw(canvas);
                            canvas.restore();
                    }
                    else{
                            Log.v("testLog", "drawable null");
                    }
		}
		
		public Drawable getDrawable(){
			return this.drawable;
		}
		
		public int getWidth(){
			return this.width;
		}
		
		public int getHeight(){
			return this.height;
		}
		
		public float getCenterX(){
			return this.centerX;
		}
		
		public float getCenterY(){
			return this.centerY;
		}

		public float getScaleX() {
			return scaleX;
		}
		
		public float getScaleY() {
			return scaleY;
		}

		public float getAngle(){
			return angle;
		}
		
		public float getMinX(){
                    return this.minX;
		}
		
		public float getMaxX(){
                    return this.maxX;
		}
		
		public float getMinY(){
                    return this.minY;
		}
		
		public float getMaxY(){
                    return this.maxY;
		}
	}

	public int countImagesByType(int resourceType){
		int count = 0;
		int n = images.size();
		// Counts entries whose type matches; returns 0 for an empty list.
		for (int i = n - 1; i >= 0; i--) {
			count = images.get(i).resourceType == resourceType ? count + 1: count;									
		}
		return count;
	}
	
	// Returning the uppermost (last drawn) image at the x,y position touched
	public Img getDraggableObjectAtPoint(PointInfo touchPoint) {
		int n = images.size();
		float x = touchPoint.getX();
		float y = touchPoint.getY();
		Img img;
		for (int i = n - 1; i >= 0; i--) {
			// Only type 1 entries can be grabbed, and the scan from the end returns the entry
			// nearest the end of the list, or null when no rectangle contains the point.
			if(images.get(i).resourceType == 1){
				img = images.get(i);
				if (img.containsPoint(x, y))
					return img;
			}
		}
		return null;
	}

	public boolean isImageSelected(){
		return isImageSelected;
	}
	
	/**
	 * Finds the entry by id; returns null when currentImageId is -1 or the selected image has been
	 * removed.
	 */
	public Img getSelectedImage(){
		Img selectedImage = null;
		for(Img img : images){
			if(img.id == currentImageId){
				selectedImage = img;
				break;
			}
		}
		return selectedImage;
	}
    
    public Img selectLastImageByType(int resourceType){
        Img img;
        int n = images.size();
        // Picks the entry of that type nearest the end of the list and selects it the same way
        // selectObject does, without a touch point.
        for (int i = n - 1; i >= 0; i--) {
            img = images.get(i);
            if(img.resourceType == resourceType){
                currentImageId = img.id;
                if (listener != null) {
                        listener.onSelectImage(currentImageId);
                }
                // Moving the entry to the end makes it the first match for later scans from the
                // end.
                images.remove(img);
                images.add(img);
                if(img.path != null){
                    TelmeLix.selectedPath = img.path;
                }  
                lastCenterX = img.getCenterX();
                lastCenterY = img.getCenterY();
                lastScaleX = img.getScaleX();
                lastScaleY = img.getScaleY();
                lastAngle = img.getAngle();
                isImageSelected = true; 
                return img;
            }
        }
        return null;
    }

	@Override
	public void selectObject(Img img, PointInfo touchPoint) {
		// A null image only stores the touch point and redraws, leaving the current selection
		// unchanged.
		currTouchPoint.set(touchPoint);
		if (img != null) {
			// Bring the selected image to the front
			currentImageId = img.id;
			if (listener != null) {
					listener.onSelectImage(currentImageId);
			}
			images.remove(img);
			images.add(img);
			if(img.path != null) {TelmeLix.selectedPath = img.path;}
			// Seeds the shared last* transform from the chosen image so setPos clamps relative to
			// it during the drag.
			lastCenterX = img.getCenterX();
			lastCenterY = img.getCenterY();
			lastScaleX = img.getScaleX();
			lastScaleY = img.getScaleY();
			lastAngle = img.getAngle();
			isImageSelected = true;
			// Type 1 entries also record their path and set
			// EditorActivity.permissionToCloseTextOptions.
			if(img.resourceType == 1){
                TelmeLix.selectedPath = img.path;
				EditorActivity.permissionToCloseTextOptions = true;
			}
		} 
		invalidate();
	}
	
	public Img getLastImage(){
            // Returns null on an empty list instead of throwing.
            return images.size() > 0 ? images.get(images.size() - 1) : null;
        }
	
	public Img getLastImageByType(int resourceType){
		int n = images.size();
		for (int i = n - 1; i >= 0; i--) {
			if(images.get(i).resourceType == resourceType){
				return images.get(i);
			}
		}
		return null;
	}
	
	public void removeLastImage() {
		if (images.size() > 0) {
                    // Type 4 entries are removed from the list without recycling their bitmaps.
                    if(images.get(images.size() - 1).resourceType != 4){
                        images.get(images.size() - 1).unload();
                    }

                    images.remove(images.size() - 1);

                    invalidate();
		}
	}
	
	public void removeImage(Img img) {
		int n = images.size();
		for (int i = n - 1; i >= 0; i--) {
			if(images.get(i) == img){
				images.get(i).unload();
				images.remove(i);
				break;
			}
		}
	}
	
	public void removeAllImages() {
            int n = images.size();
            // Iterating from the end keeps the remaining indices valid while removing.
            for (int i = n - 1; i >= 0; i--) {
                images.get(i).unload();
                images.remove(i);
            }
	}
	
	public void removeLastImageByType(int resourceType) {
            int n = images.size();
            for (int i = n - 1; i >= 0; i--) {
                if(images.get(i).resourceType == resourceType){
                        // The first match from the end is removed, and type 4 entries are not
                        // unloaded, as in removeLastImage.
                        if(resourceType != 4){
                            images.get(i).unload();
                        }
                        images.remove(i);
                        invalidate();
                        break;
                }		
            }
	}

	@Override
	public void getPositionAndScale(Img img, PositionAndScale objPosAndScaleOut) {
		// Isotropic scale is offered as the mean of both scales when bit 2 is clear, separate
		// scales when it is set, and rotation only when bit 1 is set.
		objPosAndScaleOut.set( img.getCenterX(), img.getCenterY(),
				(UIMode & UI_MODE_ANISOTROPIC_SCALE) == 0, (img.getScaleX() + img.getScaleY()) / 2,
				(UIMode & UI_MODE_ANISOTROPIC_SCALE) != 0, img.getScaleX(), img.getScaleY(),
				(UIMode & UI_MODE_ROTATE) != 0, img.getAngle() );
	}

	@Override
	public boolean setPositionAndScale(Img img, PositionAndScale newImgPosAndScale, PointInfo touchPoints) {
		currTouchPoint.set(touchPoints);
		// setPos always returns true, so every update triggers a redraw.
		boolean result = img.setPos(newImgPosAndScale);
		if ( result )
			invalidate();
		return result;
	}

	public void trackballClicked() {
		// Cycles 1, 2, 0, 1: mode 0 is uniform scale without rotation, 1 adds rotation, 2 uses
		// separate X and Y scales; mode 3 is never reached.
		UIMode = (UIMode + 1) % 3; // Toggle drag modes
		invalidate();
	}
	
	public void addImage(int resource, int resourceType, Object characteristic) {
		nextImageID++;
		// Passes an empty path with the resource id, so load takes the resource branch when the id
		// is positive.
		images.add(new Img(nextImageID, "", resource, context.getResources(), resourceType, characteristic));
		images.get(images.size() - 1).load(context.getResources());
		invalidate();

	}
	
	public boolean addImage(Bitmap bitmap, int resourceType, Object characteristic){
		nextImageID++;
		// Resource id 0 is stored, so the entry never takes the resource-decoding branch, and
		// load(Bitmap) uses the given bitmap directly.
		images.add(new Img(nextImageID, bitmap, 0, context.getResources(), resourceType, characteristic));
		images.get(images.size() - 1).load(bitmap);
		invalidate();
                return true;
	}
	
	public void addImage(String path, int resourceType, Object characteristic){
		nextImageID++;
		images.add(new Img(nextImageID, path, -1, context.getResources(), resourceType, characteristic));
		// load(String) decodes the file at full size, without the sampled decode used by init.
		images.get(images.size() - 1).load(path);
		invalidate();
	}
	
	public void removeSelected(){
		// Removes only the entry whose id matches the selection and then clears the selection;
		// with nothing selected (id -1) nothing is removed.
		for(int i = 0; i < images.size(); i++){
			if(currentImageId == images.get(i).id){
				images.get(i).unload();
				images.remove(i);
				nothingSelected();
				break;
			}
		}
	}

    @Override
    public void nothingSelected() {
        // Notifies the listener with -1 so it can tell that no image is selected.
        currentImageId = -1;
        if (listener != null) {
            listener.onSelectImage(currentImageId);
        }
        isImageSelected = false;
        invalidate();
    }
}
