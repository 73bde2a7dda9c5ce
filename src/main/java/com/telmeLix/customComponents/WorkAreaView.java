/*
 * A custom Android view that layers photos, stickers, texts, a frame and freehand drawing on one
 * canvas, and lets the user drag, scale and rotate the objects with touch. Each object is an inner
 * Img that keeps a bitmap, a center, a scale, an angle and axis-aligned bounds; onDraw paints them
 * grouped by resourceType, then composites the offscreen drawing layer on top. InitTask adds the
 * first batch of images to the list on the UI thread and decodes them in the background, placing
 * them in grid cells when a layout is given. Touches go either to the stroke handlers, which build
 * paths with undo and redo lists, or to MultiTouchController, which calls back into the hit-test,
 * selection and position methods. Much of the state is static and shared with EditorActivity and
 * the TelmeLix counters; lastX, lastY, the last scales and lastAngle hold the most recently
 * accepted placement, which places the next loaded image and also restores an image after a
 * rejected move.
 */
package com.telmeLix.customComponents;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.Xfermode;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.telmeLix.EditorActivity;
import com.telmeLix.R;
import com.telmeLix.helpers.ExifUtil;
import com.telmeLix.helpers.Frame;
import com.telmeLix.helpers.ImageHelper;
import com.telmeLix.helpers.MultiTouchController;
import com.telmeLix.helpers.MultiTouchController.MultiTouchObjectCanvas;
import com.telmeLix.helpers.MultiTouchController.PointInfo;
import com.telmeLix.helpers.MultiTouchController.PositionAndScale;
import com.telmeLix.helpers.appHelpers.TelmeLix;
import com.telmeLix.helpers.textHelpers.TextOptions;
import com.telmeLix.models.Settings;

import java.util.ArrayList;

public class WorkAreaView extends View implements MultiTouchObjectCanvas<WorkAreaView.Img> {

    /**
     * Minimum movement in pixels, on either axis, before a drawing stroke is extended; eraser
     * strokes use a threshold of 2 instead.
     */
    private static final float TOUCH_TOLERANCE = 8;
    /**
     * Stays true until makeBitmapByText first runs; once false, each later text call replaces the
     * newest text image instead of adding one, and the bitmap addImage skips the text cap.
     */
    public static boolean isFirstText = true;
    /**
     * Overwritten by setScale with a tenth of the screen width minus 10 (integer division), e.g.
     * 1080 px wide gives 98; setPos uses it to keep part of each object inside the container.
     */
    private static float SCREEN_MARGIN = 100;
    /**
     * UIMode is read as bit flags: bit value 2 switches the controller to separate x and y
     * scaling, and bit value 1 enables rotation.
     */
    private static final int UI_MODE_ANISOTROPIC_SCALE = 2;
    private static final int UI_MODE_ROTATE = 1;
    /**
     * Size of one collage cell, computed in InitTask.doInBackground; Img.load(Resources) fits each
     * image to it while firstInit is set.
     */
    static float imageWidth, imageHeight;
    /**
     * Placement from the most recent accepted setPos; a load reads it when lookAtLastValues is
     * set, and a rejected setPos copies it back into the image.
     */
    public static float lastX, lastY, lastScaleX = 1, lastScaleY = 1, lastAngle = 0;
    /**
     * One-shot flag: the next load call that sees it true places the image at the last values and
     * clears it.
     */
    public static boolean lookAtLastValues = false;
    /**
     * Index in images of the current text image, or -1; because it is an index, removing or
     * reordering earlier entries shifts which image it points at.
     */
    public static int lastTextImagePosition = -1;
    public static int penultimateImagePosition = -1;

    /**
     * Static, so it is shared by every instance; only an onSizeChanged call made while it is true
     * creates the drawing bitmap.
     */
    public static boolean firstCanvasInit = true;
    /**
     * Set when selectObject or selectLastImageByType picks an image, cleared by nothingSelected.
     */
    public static boolean isImageSelected = false;

    /**
     * List order is the stacking order within each resourceType; selecting an image moves it to
     * the end. In this code type 0 is counted as a sticker, 1 as a photo, 2 holds TextOptions, 3
     * is a frame from addFrame, and only the newest type 4 is drawn.
     */
    public ArrayList<Img> images = new ArrayList<Img>();
    /**
     * The frame Img, also held in images; onDraw paints it after type 1 photos and before
     * stickers.
     */
    public Img frame;
    /**
     * Selection is tracked by id rather than index so it survives the list reordering done on
     * selection; -1 until something is selected.
     */
    int currentImageId = -1;
    /**
     * Raised before each new Img is built, which gives ids unique within this view.
     */
    int nextImageID = 0;

    /**
     * The controller calls back into this view through the MultiTouchObjectCanvas methods below.
     */
    private MultiTouchController<Img> multiTouchController = new MultiTouchController<Img>(this);

    // pointInfo is a working storage for MultiTouchController to communicate
    // points to us.
    private PointInfo currTouchPoint = new PointInfo();

    /**
     * Starts with rotation and uniform scaling; trackballClicked cycles the value 1, 2, 0.
     */
    private int UIMode = UI_MODE_ROTATE;

    // Draw Events

    public static boolean DRAW_MODE = false;
    /**
     * Chooses between the setDraw and setErase paints and changes how touch_start and touch_move
     * apply strokes.
     */
    boolean eraser;
    /**
     * Set by touch_up so the next onDraw draws the newest committed path onto the layer; it stays
     * set until the next touch_start.
     */
    public boolean touchUp;
    /**
     * Offscreen drawing layer sized in onSizeChanged; mCanvas draws into it, and undo or redo
     * replaces both with a blank bitmap of the same size.
     */
    private Bitmap bitmap;
    public Canvas mCanvas;
    /**
     * The stroke in progress; touch_up moves it into paths and starts a new Path.
     */
    public Path path;
    public Paint paint, bitmapPaint;
    public float mX, mY;
    /**
     * Parallel lists: paints.get(i) is the paint for paths.get(i), and the undone lists keep the
     * same pairing as the redo stack.
     */
    public ArrayList<Path> paths, undonePaths;
    public ArrayList<Paint> paints, undonePaints;

    private Paint linePaintTouchPointCircle = new Paint();
    Bitmap bmpForText;
    /**
     * Display density, multiplied by 2 on screens over 9 inches diagonal or by 1.5 over 6;
     * Img.load(Resources) multiplies its decode target size by it.
     */
    float scale = 0;
    /**
     * Set by the caller before init; InitTask divides these by the grid columns and rows to get
     * cell sizes.
     */
    public float centerContainerWidth, centerContainerHeight;
    /**
     * Size of the current frame; while realWidth is 0, setPos stretches a frame to the center
     * container instead.
     */
    public int realWidth = 0, realHeight = 0;
    /**
     * One-shot request for onDraw to replay every stored path onto a fresh layer, set by undo and
     * redo.
     */
    boolean drawAll = false;
    EditorActivity editorActivity;
    /**
     * Lets the bitmap addImage show only one cap toast in a row; a successful add turns it back
     * on.
     */
    boolean toast = true;
    /**
     * Receives currentImageId on every selection and on nothingSelected.
     */
    OnSelectInterface listener;

    public void setEditorActivity(EditorActivity e) {
        this.editorActivity = e;
    }

    Context context;

    /**
     * Chains to the two-argument constructor, which already creates the paint, path and lists, and
     * then builds the lists again.
     */
    public WorkAreaView(Context context) {
        this(context, null);

        this.context = context;
        this.frame = null;
        paths = new ArrayList<Path>();
        undonePaths = new ArrayList<Path>();
        paints = new ArrayList<Paint>();
        undonePaints = new ArrayList<Paint>();
    }

    public void setListener(OnSelectInterface s) {
        this.listener = s;
    }

    /**
     * The only constructor that calls super; the other two chain to it and then repeat the same
     * setup.
     */
    public WorkAreaView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);


        this.context = context;

        setScale();


        this.frame = null;

        //Draw events
        path = new Path();

        paint = new Paint();
        paths = new ArrayList<Path>();
        undonePaths = new ArrayList<Path>();
        paints = new ArrayList<Paint>();
        undonePaints = new ArrayList<Paint>();


    }

    /**
     * Example: 1080×1920 at 480 dpi gives a diagonal of about 2203 px, which is 4.59 in, so scale
     * stays at the density of 3.0 and SCREEN_MARGIN becomes 98.
     */
    public void setScale() {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;
        final int Dp = metrics.densityDpi;

        // Diagonal in pixels; dividing by densityDpi turns it into inches, treating x and y
        // density as equal.
        final double d = Math.sqrt(height * height + width * width);
        final double diagonalInches = d / Dp;
        scale = metrics.density;
        if (diagonalInches > 9) {
            scale *= 2;
        } else if (diagonalInches > 6) {

            scale *= 1.5;
        }
        SCREEN_MARGIN = (width / 10) - 10;
    }

    public WorkAreaView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);

        this.context = context;

        setScale();


        this.frame = null;

        //Draw Events
        path = new Path();

        paint = new Paint();
        paths = new ArrayList<Path>();
        undonePaths = new ArrayList<Path>();
        paints = new ArrayList<Paint>();
        undonePaints = new ArrayList<Paint>();
    }

    /**
     * Recycles the image bitmaps and the drawing layer and empties the undo and redo lists; images
     * is left null, so no method here that reads images may be called afterwards.
     */
    public void clearWorkArea() {
        unloadImages();
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }

        this.paths.clear();
        this.paints.clear();
        this.undonePaths.clear();
        this.undonePaints.clear();

        this.images.clear();
        this.images = null;
        System.gc();
    }

    public void setCenterContainerWidth(float centerContainerWidth) {
        this.centerContainerWidth = centerContainerWidth;
    }

    public void setCenterContainerHeight(float centerContainerHeight) {
        this.centerContainerHeight = centerContainerHeight;
    }

    public static boolean firstInit = false;

    /**
     * rez holds grid columns and rows, and null means no grid. From Honeycomb on, the task runs on
     * the thread pool executor so it does not queue behind other AsyncTasks on the serial
     * executor.
     */
    public void init(ArrayList<String> imagesPath, int[] rez) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            new InitTask(imagesPath, rez).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
        else
            new InitTask(imagesPath, rez).execute((Void) null);
    }

    public class InitTask extends AsyncTask<Void, Void, Boolean> {
        ArrayList<String> imagesPath;
        int rez[];

        public InitTask(ArrayList<String> imagesPath, int[] rez) {
            this.imagesPath = imagesPath;
            this.rez = rez;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The list, the ids and the paints are filled here on the UI thread that draws them;
            // only the decoding runs in the background.
            Resources res = context.getResources();
            // With a null imagesPath nothing is added, and paint, path and bitmapPaint are not
            // recreated here.
            if (imagesPath != null) {
                nextImageID++;

                // firstInit turns on cell fitting in Img.load(Resources) and lifts the scale
                // limits in setPos until doInBackground finishes.
                if (rez != null)
                    firstInit = true;

                for (int i = 0; i < imagesPath.size(); i++) {
                    // In blender mode the last path gets no Img and the others become type 5;
                    // otherwise every path becomes a type 1 photo. The path also serves as the
                    // image's characteristic.
                    if (Settings.getInstance(context).isBlender()) {
                        if (i < imagesPath.size() - 1)
                            images.add(new Img(nextImageID, imagesPath.get(i), -1, res, 5, imagesPath.get(i)));
                    } else
                        images.add(new Img(nextImageID, imagesPath.get(i), -1, res, 1, imagesPath.get(i)));
                    // The id counter advances even for the skipped blender entry.
                    nextImageID++;
                }


                // Fresh drawing objects for a new session; the dithered bitmapPaint is used to
                // composite the drawing layer.
                paint = new Paint();
                path = new Path();

                bitmapPaint = new Paint(Paint.DITHER_FLAG);
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            Resources res = context.getResources();
            int n = images.size();
            ArrayList<Pair<Integer, Integer>> position = new ArrayList<Pair<Integer, Integer>>();

            // Cells are listed column by column. Example: rez {2,3} with a 1000×1500 container
            // gives 500×500 cells with centers (250,250), (250,750), (250,1250), (750,250) and so
            // on, so the second image sits below the first. A count of 0 or less uses one column
            // or row spanning the whole container.
            if (firstInit && rez != null) {

                imageWidth = rez[0] > 0 ? centerContainerWidth / rez[0] : centerContainerWidth;
                imageHeight = rez[1] > 0 ? centerContainerHeight / rez[1] : centerContainerHeight;
                Integer posX, posY;
                for (int i = 0; i < (rez[0] > 0 ? rez[0] : 1); i++) {
                    for (int j = 0; j < (rez[1] > 0 ? rez[1] : 1); j++) {
                        posY = (int) (imageHeight / 2 + j * imageHeight);
                        posX = (int) (imageWidth / 2 + i * imageWidth);

                        position.add(new Pair<Integer, Integer>(posX, posY));
                    }
                }
                // Setting the flag before each load makes it place the image at its cell center
                // with the fitted scale.
                lookAtLastValues = true;
                if (Settings.getInstance(context).isCollage())
                    for (int i = 0; i < n; i++) {
                        // Images beyond the cell count are never loaded in collage mode, so their
                        // drawable stays null and draw() only logs. When the collage setting is
                        // off in this branch, no image is loaded at all.
                        if (position.size() > i) {
                            lookAtLastValues = true;
                            lastX = position.get(i).first;
                            lastY = position.get(i).second;
                            images.get(i).load(res);
                        }
                    }
            } else
                for (int i = 0; i < n; i++)
                    images.get(i).load(res);

            // Reset after the whole batch, so later single adds get no cell fitting and the normal
            // scale limits, and addImage(String) counts photos again.
            firstInit = false;
            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Runs on the UI thread; editorActivity must have been set through setEditorActivity
            // before init, or this throws.
            invalidate();
            editorActivity.progressBar.setVisibility(View.GONE);
            editorActivity.progressBar.clearAnimation();
        }

        @Override
        protected void onCancelled() {

        }
    }

    public void loadImages(int[] rez) {
    }

    public int getNumOfImages() {
        return images.size();
    }

    public boolean noImages() {
        return images.size() == 0;
    }

    public Img getImage(int index) {
        return images.get(index);
    }

    /**
     * The old image is returned without being unloaded, so its bitmaps stay allocated until the
     * caller unloads it.
     */
    public Img changeImageAt(int position, Img img) {
        Img oldImage = images.get(position);
        images.set(position, img);
        return oldImage;

    }

    public void unloadImages() {
        int n = images.size();
        for (int i = 0; i < n; i++)
            images.get(i).unload();
    }

    /**
     * Layering: type 1 photos at the bottom, then the frame, then type 0, then type 2, then only
     * the newest type 4 found from the end of the list, and finally the drawing layer. Type 3
     * images are drawn only through the frame field.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        final int n = images.size();
        for (int i = 0; i < n; i++)
            if (images.get(i).resourceType == 1)
                images.get(i).draw(canvas);
        if (frame != null)
            frame.draw(canvas);

        for (int i = 0; i < n; i++)
            if (images.get(i).resourceType == 0)
                images.get(i).draw(canvas);

        for (int i = 0; i < n; i++)
            if (images.get(i).resourceType == 2)
                images.get(i).draw(canvas);
        for (int i = n - 1; i >= 0; i--)
            if (images.get(i).resourceType == 4) {
                images.get(i).draw(canvas);
                break;
            }

        // The layer was just replaced with a blank bitmap, so every stored stroke is painted back
        // before compositing; the live path is not drawn in this pass.
        if (drawAll) {
            for (int i = 0; i < paths.size(); i++)
                mCanvas.drawPath(paths.get(i), paints.get(i));
            canvas.drawBitmap(bitmap, 0, 0, bitmapPaint);
            drawAll = false;
        } else {
            // Draws the finished stroke onto the layer; because touchUp stays set, each later
            // redraw repeats this until the next touch_start.
            if (touchUp && this.paths.size() > 0)
                mCanvas.drawPath(this.paths.get(this.paths.size() - 1), this.paints.get(this.paints.size() - 1));
            if (bitmap != null)
                canvas.drawBitmap(bitmap, 0, 0, bitmapPaint);
            // Eraser strokes are applied straight to the layer in touch_move, so only drawing
            // strokes get a live preview.
            if (!eraser)
                canvas.drawPath(path, paint);
        }

    }

    /**
     * Steps UIMode through 1, 2, 0: rotation with uniform scale, then separate x and y scaling,
     * then neither.
     */
    public void trackballClicked() {
        UIMode = (UIMode + 1) % 3;
        invalidate();
    }

    /**
     * In draw mode, feeds the touch to the drawing handlers; the event is
     * then passed to MultiTouchController for dragging and scaling.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // DRAW_MODE is static and is set by setDraw or setErase.
        if (DRAW_MODE) {

            float x = event.getX();
            float y = event.getY();

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    touch_start(x, y);
                    invalidate();
                    break;
                case MotionEvent.ACTION_MOVE:
                    touch_move(x, y);
                    invalidate();
                    break;
                case MotionEvent.ACTION_UP:
                    touch_up();
                    invalidate();
                    break;
            }
        } else {
            // In blender, mirror or pip mode with the matching main type, the event is left
            // unconsumed, so objects cannot be moved.
            if ((Settings.getInstance(context).isBlender() && EditorActivity.currentMainType == TelmeLix.BLENDER)
                    || (Settings.getInstance(context).isMirror() && EditorActivity.currentMainType == TelmeLix.MIRROR)
                    || (Settings.getInstance(context).isPip() && EditorActivity.currentMainType == TelmeLix.PIP))
                return false;
        }
        // In draw mode the event still reaches the controller, but getDraggableObjectAtPoint and
        // selectObject do nothing while DRAW_MODE is on.
        return multiTouchController.onTouchEvent(event);
    }

    private void touch_start(float x, float y) {
        // Shows the trash icon on the tool view picked by the count of Settings.drawResIDs.
        editorActivity.getImageViewByNumber(Settings.drawResIDs.size(), false).setImageResource(getResources().getIdentifier("icon_trash", "drawable", editorActivity.getPackageName()));

        // A new stroke empties the redo stack, so the redo icon is shown disabled and undo
        // enabled.
        touchUp = false;
        undonePaths.clear();
        undonePaints.clear(); //otkazuva redo akcija

        editorActivity.toolOption4.setImageResource(context.getResources().getIdentifier("icon_undo_button", "drawable", context.getPackageName()));
        editorActivity.toolOption5.setImageResource(context.getResources().getIdentifier("icon_redo_button_disabled", "drawable", context.getPackageName()));

        path.reset();
        path.moveTo(x, y);
        // The one-pixel curve gives a single tap a visible dot.
        path.quadTo(x, y, x + 1, y + 1);
        // The erase paint uses CLEAR mode, so a filled circle half the erase width wide is cleared
        // at the touch point at once.
        if (eraser) {
            paint.setStyle(Paint.Style.FILL);
            mCanvas.drawCircle(x, y, TelmeLix.CURRENT_ERASE_STROKE / 2.0f, paint);
            paint.setStyle(Paint.Style.STROKE);
        }
        mX = x;
        mY = y;
    }

    /**
     * Smooths strokes by curving toward the midpoint with the previous point as control. Example:
     * previous (100,100), new (120,100): dx = 20 ≥ 8, so quadTo(100,100,110,100); a move of 5 px
     * on both axes is ignored while drawing.
     */
    private void touch_move(float x, float y) {
        float dx = Math.abs(x - mX);
        float dy = Math.abs(y - mY);
        if (eraser) {
            if (dx >= 2 || dy >= 2) {
                // Erasing writes straight into the layer as the finger moves, so pixels vanish at
                // once instead of at touch_up.
                mCanvas.drawLine(mX, mY, x, y, paint);
                path.quadTo(mX, mY, (mX + x) / 2, (mY + y) / 2);
                mX = x;
                mY = y;
            }
        } else if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
            path.quadTo(mX, mY, (mX + x) / 2, (mY + y) / 2);
            mX = x;
            mY = y;
        }
    }

    private void touch_up() {
        touchUp = true;
        // Ends the path at the last accepted point before it is committed to the layer.
        path.lineTo(mX, mY);
        // commit the path to our offscreen
        mCanvas.drawPath(path, paint);

        paths.add(path);

        // The stored paint copies the current color, alpha, width, style and transfer mode,
        // because paint is replaced or changed for the next stroke; anti-alias, dither and round
        // join and cap are set on the copy in every case.
        Paint pt = new Paint();

        pt.setStyle(paint.getStyle());


        pt.setAntiAlias(true);
        pt.setDither(true);
        pt.setStrokeJoin(Paint.Join.ROUND);
        pt.setStrokeCap(Paint.Cap.ROUND);
        pt.setXfermode(paint.getXfermode());
        pt.setAlpha(paint.getAlpha());
        pt.setColor(paint.getColor());

        pt.setStrokeWidth(paint.getStrokeWidth());
        paints.add(pt);
        // A new Path keeps the stored one from being reset by the next touch_start.
        path = new Path();

        // setDraw rebuilds the paint from the current TelmeLix color and brush width; setErase
        // changes the existing paint.
        if (eraser)
            setErase();
        else
            setDraw();

    }

    /**
     * Like undo, redo rebuilds the layer from scratch, with drawAll replaying every stroke; the
     * layer bitmap must already exist, i.e. onSizeChanged must have run.
     */
    public void onClickRedo() {
        if (!eraser)
            setDraw();
        else
            setErase();
        if (undonePaths.size() > 0) {
            bitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
            mCanvas = new Canvas(bitmap);

            paths.add(undonePaths.remove(undonePaths.size() - 1)); //se vrakja nazad
            paints.add(undonePaints.remove(undonePaints.size() - 1));
            if (undonePaths.size() == 0) {
                editorActivity.toolOption5.setImageResource(context.getResources().getIdentifier("icon_redo_button_disabled", "drawable", context.getPackageName()));
            }
            editorActivity.toolOption4.setImageResource(context.getResources().getIdentifier("icon_undo_button", "drawable", context.getPackageName()));
            drawAll = true;

            invalidate();
        }
    }

    /**
     * The layer holds merged pixels, so dropping one stroke means starting from a blank bitmap and
     * replaying the rest through drawAll in the next onDraw.
     */
    public void onClickUndo() {
        //undo akcija
        if (paths.size() > 0) {
            bitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
            mCanvas = new Canvas(bitmap);
            undonePaths.add(paths.remove(paths.size() - 1));
            undonePaints.add(paints.remove(paints.size() - 1));
            if (paths.size() == 0) {
                editorActivity.toolOption4.setImageResource(context.getResources().getIdentifier("icon_undo_button_disabled", "drawable", context.getPackageName()));
            }
            editorActivity.toolOption5.setImageResource(context.getResources().getIdentifier("icon_redo_button", "drawable", context.getPackageName()));
            drawAll = true;
            invalidate();
        }

        // The paint is reset whether or not anything was undone.
        if (!eraser)
            setDraw();
        else
            setErase();
    }

    /**
     * The layer is created only on the first call while firstCanvasInit is true; later size
     * changes keep the first size.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (firstCanvasInit) {
            bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            mCanvas = new Canvas(bitmap);
            firstCanvasInit = false;
        }
    }

    /**
     * Creates a new Paint each time, so the current TelmeLix color and brush width are read at
     * this point.
     */
    public void setDraw() {
        DRAW_MODE = true;
        eraser = false;
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setColor(TelmeLix.CURRENT_DRAW_COLOR);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(TelmeLix.CURRENT_BRUSH_STROKE);
        paint.setXfermode(null);

    }

    /**
     * CLEAR mode clears destination pixels under the stroke; touch_up copies this transfer mode
     * into the stored paint, so replaying an erase stroke clears again.
     */
    public void setErase() {
        DRAW_MODE = true;
        eraser = true;

        paint.setXfermode(null);
        paint.setAlpha(0);
        paint.setColor(Color.TRANSPARENT);
        float strokeWidth = TelmeLix.CURRENT_ERASE_STROKE;
        paint.setStrokeWidth(strokeWidth);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
    }

    //---------------------------------------------------
    // MultiTouchObjectCanvas stuff
    //---------------------------------------------------

    public Img getDraggableObjectAtPoint(PointInfo touchPoint) {
        // Hit-test order: texts first, then stickers, then any type other than 0 and 3, each
        // searched from the end of the list so the topmost match wins. Bounds are the unrotated
        // rectangle, and null comes back in draw mode or when nothing contains the point.
        int n = images.size();
        Img im = null;
        if (!DRAW_MODE) {
            float x = touchPoint.getX(), y = touchPoint.getY();
            for (int i = n - 1; i >= 0; i--) {
                if (images.get(i).resourceType == 2) {
                    im = images.get(i);
                    if (im.containsPoint(x, y))
                        return im;
                }
            }
            for (int i = n - 1; i >= 0; i--) {
                if (images.get(i).resourceType == 0) {
                    im = images.get(i);
                    if (im.containsPoint(x, y))
                        return im;
                }
            }
            for (int i = n - 1; i >= 0; i--) {
                if (images.get(i).resourceType != 0 && images.get(i).resourceType != 3) {
                    im = images.get(i);
                    if (im.containsPoint(x, y))
                        return im;
                }
            }
            im = null;
        }
        return im;
    }

    /**
     * Counts the images in the list whose resourceType equals type; 0 on an empty list.
     */
    public int countImagesByType(int type) {
        int n = images.size();
        int counter = 0;
        for (int i = n - 1; i >= 0; --i)
            counter += images.get(i).resourceType == type ? 1 : 0;
        return counter;
    }

    public boolean isImageSelected() {
        return isImageSelected;
    }

    /**
     * Looks the selection up by id; null when nothing is selected or the selected image was
     * removed.
     */
    public Img getSelectedImage() {
        for (Img i : images)
            if (i.id == currentImageId)
                return i;
        return null;
    }

    /**
     * Selects the newest image of a type as a touch would, notifying the listener and seeding the
     * last values, but without changing the footer UI; null if the type is absent.
     */
    public Img selectLastImageByType(int type) {
        int n = images.size();
        Img im = null;
        for (int i = n - 1; i >= 0; i--) {
            im = images.get(i);
            if (im.resourceType == type) {
                currentImageId = im.id;

                if (listener != null)
                    listener.onSelectImage(currentImageId);

                // Moves the image to the end of the list so it draws on top within its type.
                // Indexes held elsewhere can point at other images after this.
                images.remove(im);
                images.add(im);

                if (im.path != null)
                    TelmeLix.selectedPath = im.path;

                // Seeding the last values from the image means a later rejected move, or the next
                // placement, uses this image's position.
                lastX = im.getCenterX();
                lastY = im.getCenterY();
                lastScaleX = im.getScaleX();
                lastScaleY = im.getScaleY();
                lastAngle = im.getAngle();

                // Records the text's new end position, where makeBitmapByText finds it.
                if (type == 2)
                    lastTextImagePosition = images.size() - 1;

                isImageSelected = true;
                return im;
            }
        }
        return null;
    }

    /**
     * Called by the controller with the hit image or null; null only records the touch point and
     * redraws.
     */
    public void selectObject(Img img, PointInfo touchPoint) {

        if (!DRAW_MODE) {
            currTouchPoint.set(touchPoint);
            if (img != null) {
                currentImageId = img.id;

                if (listener != null)
                    listener.onSelectImage(currentImageId);

                // Moving the image to the end puts it on top within its type and makes it the
                // first candidate of its type in hit-tests.
                images.remove(img);
                images.add(img);

                if (img.path != null)
                    TelmeLix.selectedPath = img.path;

                // The last values now describe this image, so a rejected drag puts it back where
                // it was.
                lastX = img.getCenterX();
                lastY = img.getCenterY();
                lastScaleX = img.getScaleX();
                lastScaleY = img.getScaleY();
                lastAngle = img.getAngle();

                isImageSelected = true;
                if (img.resourceType == 1) {
                    TelmeLix.selectedPath = img.path;
                    EditorActivity.permissionToCloseTextOptions = true;
                    editorActivity.populatePhotoFooter();
                } else if (img.resourceType == 0) {
                    EditorActivity.permissionToCloseTextOptions = true;
                    editorActivity.populateStickerFooter();
                    if (img.characteristic != null)
                        TelmeLix.CURRENT_STICKER = (String) img.characteristic;
                } else if (img.resourceType == 2) {
                    // With the keyboard showing, the text footer is not rebuilt, but
                    // lastTextImagePosition and onTextSelected still run.
                    if (!EditorActivity.isKeyboardVisible) {
                        EditorActivity.cursorLookAtLastPlace = true;
                        TextOptions txtOptions = (TextOptions) img.characteristic;

                        TelmeLix.CURRENT_TEXT = txtOptions.text;

                        editorActivity.populateTextFooter();
                    }

                    // The image was just moved to the end, so this finds index images.size() - 1.
                    for (int i = 0; i < images.size(); i++) {
                        if (images.get(i).id == img.id) {
                            lastTextImagePosition = i;
                            break;
                        }
                    }

                    editorActivity.onTextSelected();
                }
            }
            invalidate();
        }
    }

    /**
     * The listener gets the previous id; currentImageId is kept, so getSelectedImage can still
     * return that image.
     */
    @Override
    public void nothingSelected() {

        if (listener != null)
            listener.onSelectImage(currentImageId);

        isImageSelected = false;
        invalidate();
    }

    public Img getLastImage() {
        return images.size() > 0 ? images.get(images.size() - 1) : null;
    }

    public Img getLastImageByType(int type) {
        int n = images.size();
        for (int i = n - 1; i >= 0; i--) {
            if (images.get(i).resourceType == type) {
                return images.get(i);
            }
        }
        return null;
    }

    /**
     * Type 4 images are removed without unload, so their bitmaps are not recycled here; no counter
     * changes.
     */
    public void removeLastImage() {
        if (images.size() > 0) {
            if (images.get(images.size() - 1).resourceType != 4) {
                images.get(images.size() - 1).unload();
            }
            images.remove(images.size() - 1);
            invalidate();
        }
    }

    /**
     * Matches by reference, unloads and removes the first match from the end; counters and the
     * display are left unchanged.
     */
    public void removeImage(Img image) {
        int n = images.size();
        for (int i = n - 1; i >= 0; i--) {
            if (images.get(i) == image) {
                images.get(i).unload();
                images.remove(i);
                break;
            }
        }
    }

    /**
     * Every image is unloaded and removed, the last first.
     */
    public void removeAllImages() {
        // Counters such as NUM_OF_STICKERS are left unchanged.
        int n = images.size();
        for (int i = n - 1; i >= 0; i--) {
            images.get(i).unload();
            images.remove(i);
        }
    }

    /**
     * Removes only the newest image of the type; type 4 again skips unload.
     */
    public void removeLastImageByType(int type) {
        int n = images.size();
        for (int i = n - 1; i >= 0; i--) {
            if (images.get(i).resourceType == type) {
                if (type != 4)
                    images.get(i).unload();
                images.remove(i);
                invalidate();
                break;
            }
        }
    }

    /**
     * Tells the controller, from the UIMode bits, whether uniform scale, separate x and y scale
     * and rotation are active; the uniform scale given is the mean of the two axes.
     */
    public void getPositionAndScale(Img img, PositionAndScale objPosAndScaleOut) {
        objPosAndScaleOut.set(img.getCenterX(), img.getCenterY(),
                (UIMode & UI_MODE_ANISOTROPIC_SCALE) == 0, (img.getScaleX() + img.getScaleY()) / 2,
                (UIMode & UI_MODE_ANISOTROPIC_SCALE) != 0, img.getScaleX(), img.getScaleY(),
                (UIMode & UI_MODE_ROTATE) != 0, img.getAngle());
    }

    /**
     * Redraws only when the move was accepted; on rejection setPos has already reset the image to
     * the last values.
     */
    public boolean setPositionAndScale(Img img, PositionAndScale newImgPosAndScale,
                                       PointInfo touchPoint) {
        currTouchPoint.set(touchPoint);
        boolean ok = img.setPos(newImgPosAndScale);
        if (ok)
            invalidate();
        return ok;
    }

    // ---------------------------------------------------
    // dodadi ja slikata
    // ---------------------------------------------------
    public void addImage(int resId, int resType, Object characteristic) {
        // Photos, stickers and texts each have their own cap of TelmeLix.MAX_PHOTOS. The text
        // counter is not raised here; makeBitmapByText does that.
        if ((TelmeLix.NUM_OF_SELECTED_IMAGES >= TelmeLix.MAX_PHOTOS && resType == 1)
                || (TelmeLix.NUM_OF_STICKERS >= TelmeLix.MAX_PHOTOS && resType == 0)
                || (TelmeLix.NUM_OF_TEXT >= TelmeLix.MAX_PHOTOS && resType == 2)) {

            Toast.makeText(context,
                    context.getString(R.string.too_many_photos), Toast.LENGTH_SHORT)
                    .show();

        } else {
            // The new image goes to the end, on top within its type; load(Resources) decodes it on
            // the calling thread.
            nextImageID++;
            images.add(new Img(nextImageID, "", resId, context.getResources(), resType, characteristic));
            images.get(images.size() - 1).load(context.getResources());
            if (resType == 0)
                TelmeLix.NUM_OF_STICKERS++;
            else if (resType == 1)
                TelmeLix.NUM_OF_SELECTED_IMAGES++;
            invalidate();
        }
    }

    /**
     * Returns whether the image was added. The text cap applies only while isFirstText is true, so
     * replacing an existing text passes it.
     */
    public boolean addImage(Bitmap bmp, int resType, Object characteristic) {
        if ((TelmeLix.NUM_OF_SELECTED_IMAGES >= TelmeLix.MAX_PHOTOS && resType == 1)
                || (TelmeLix.NUM_OF_STICKERS >= TelmeLix.MAX_PHOTOS && resType == 0)
                || (TelmeLix.NUM_OF_TEXT >= TelmeLix.MAX_PHOTOS
                && resType == 2 && isFirstText)) {

            if (toast) {
                toast = false;

                try {
                    Toast.makeText(context, context
                            .getString(R.string.too_many_photos), Toast.LENGTH_SHORT)
                            .show();
                } catch (Exception e) {
                    e.printStackTrace();
                    // Plain message used when looking up the string resource throws.
                    Toast.makeText(context, "You have too many photos on your work area", Toast.LENGTH_SHORT)
                            .show();
                }
            }
            return false;
        } else {
            toast = true;
            nextImageID++;
            // The Img keeps this bitmap and recycles it in unload, so callers hand over their own
            // copy.
            images.add(new Img(nextImageID, bmp, 0, context.getResources(), resType, characteristic));
            images.get(images.size() - 1).load(bmp);
            if (resType == 0)
                TelmeLix.NUM_OF_STICKERS++;
            else if (resType == 1)
                TelmeLix.NUM_OF_SELECTED_IMAGES++;
            invalidate();
            return true;
        }
    }

    /**
     * Decodes the whole file and shrinks it to a third of the container width when wider; while
     * firstInit is set, photos added here are not counted.
     */
    public void addImage(String path, int resType, Object characteristic) {
        if ((TelmeLix.NUM_OF_SELECTED_IMAGES >= TelmeLix.MAX_PHOTOS && resType == 1)
                || (TelmeLix.NUM_OF_STICKERS >= TelmeLix.MAX_PHOTOS && resType == 0)
                || (TelmeLix.NUM_OF_TEXT >= TelmeLix.MAX_PHOTOS && resType == 2)) {
            Toast.makeText(context,
                    context.getString(R.string.too_many_photos), Toast.LENGTH_SHORT)
                    .show();
        } else {
            nextImageID++;
            images.add(new Img(nextImageID, path, -1, context.getResources(), resType, characteristic));
            images.get(images.size() - 1).load(path);
            if (resType == 0)
                TelmeLix.NUM_OF_STICKERS++;
            else if (resType == 1 && !firstInit)
                TelmeLix.NUM_OF_SELECTED_IMAGES++;
            invalidate();
        }
    }

    /**
     * removeImage unloads the frame's bitmaps; realWidth and realHeight keep the old frame's size.
     */
    public void removeFrame() {
        if (frame != null) {
            removeImage(frame);
            frame = null;
            TelmeLix.NUM_OF_FRAMES--;
            invalidate();
        }
    }

    /**
     * A new frame replaces the old one, which is taken out of the list without unload. Pattern
     * frames use the resource as a mask and fill it with a tiled texture or a solid color; other
     * frames load the resource as is, both as type 3.
     */
    public void addFrame(Frame newFrame) {
        if (TelmeLix.NUM_OF_FRAMES > 0) {
            images.remove(frame);
            TelmeLix.NUM_OF_FRAMES--;
        }

        if (newFrame.isPatern()) {

            Bitmap bmp = BitmapFactory.decodeResource(context.getResources(), newFrame.getResource());

            // If decoding fails nothing is added, and the previous frame has already been taken
            // out above.
            if (bmp != null) {
                Bitmap pomBM = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), Bitmap.Config.ARGB_8888);

                Canvas c = new Canvas(pomBM);
                Paint p = new Paint();
                p.setAntiAlias(true);
                p.setFilterBitmap(true);
                p.setDither(false);

                Bitmap image;
                android.graphics.Matrix matrix;

                //Crteze frame okolu
                matrix = new android.graphics.Matrix();

                // The mask goes down first with an identity matrix; its pixels decide where the
                // fill may appear.
                c.drawBitmap(bmp, matrix, p);

                //zos teksturata
                matrix = new android.graphics.Matrix();
                if (newFrame.getTextureResource() != 0) {
                    image = BitmapFactory.decodeResource(context.getResources(), newFrame.getTextureResource());
                    // The texture is tiled to the mask size; without one a solid color of that
                    // size is used.
                    image = makeBitmapFromTexture(image, bmp.getWidth(), bmp.getHeight());
                } else {
                    image = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), Bitmap.Config.ARGB_8888);
                    try {
                        image.eraseColor(newFrame.getColor());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Both branches produce an image the size of the mask, so this scale is 1 on each
                // axis.
                matrix.postScale((float) bmp.getWidth() / image.getWidth(),
                        (float) bmp.getHeight() / image.getHeight());

                // SRC_IN keeps the fill only where the mask has alpha, shaped by that alpha.
                Xfermode srcIn = new PorterDuffXfermode(PorterDuff.Mode.SRC_IN);
                p.setXfermode(srcIn);

                c.drawBitmap(image, matrix, p);

                realWidth = newFrame.getFrameWidth();
                realHeight = newFrame.getFrameHeight();

                nextImageID++;
                // The Img gets copies, so recycling pomBM below does not affect the frame.
                images.add(new Img(nextImageID, pomBM.copy(pomBM.getConfig(), true), 0, context.getResources(), 3, newFrame));
                images.get(images.size() - 1).load(pomBM.copy(pomBM.getConfig(), true));
                frame = images.get(images.size() - 1);

                TelmeLix.NUM_OF_FRAMES++;

                invalidate();
                image.recycle();
                bmp.recycle();
                if (pomBM != null)
                    pomBM.recycle();
            }

        } else {
            realWidth = newFrame.getFrameWidth();
            realHeight = newFrame.getFrameHeight();

            nextImageID++;
            images.add(new Img(nextImageID, "", newFrame.getResource(), context.getResources(), 3, newFrame));
            images.get(images.size() - 1).load(context.getResources());
            frame = images.get(images.size() - 1);

            TelmeLix.NUM_OF_FRAMES++;

            invalidate();
        }
    }

    /**
     * Tiles a texture over width × height. Example: a 100×100 texture on 250×250 gives 250/100 + 1
     * = 3 tiles per axis, each scaled to 250/3 = 83 px, drawn in a 3×3 grid.
     */
    public Bitmap makeBitmapFromTexture(Bitmap texture, float width, float height) {
        int sizeWidth = ((int) width / texture.getWidth()) + 1;
        int sizeHeight = ((int) height / texture.getHeight()) + 1;

        Bitmap bitmap = Bitmap.createScaledBitmap(texture, (int) width / sizeWidth,
                (int) height / sizeHeight, false);

        Bitmap bmp = Bitmap.createBitmap((int) width, (int) height, Bitmap.Config.ARGB_8888);
        Canvas comboImage = new Canvas(bmp);

        for (int i = 0; i < sizeWidth; i++)
            for (int j = 0; j < sizeHeight; j++) {
                comboImage.drawBitmap(bitmap, bitmap.getWidth() * i, bitmap.getHeight()
                        * j, null);
            }
        return bmp;
    }

    /**
     * Lowers the counter for the removed image's type; removing the current text also resets
     * lastTextImagePosition and CURRENT_TEXT before nothingSelected notifies the listener.
     */
    public void removeSelected() {
        for (int i = 0; i < images.size(); i++) {
            if (currentImageId == images.get(i).id) {
                if (images.get(i).resourceType == 0)
                    TelmeLix.NUM_OF_STICKERS--;
                else if (images.get(i).resourceType == 1)
                    TelmeLix.NUM_OF_SELECTED_IMAGES--;
                else if (images.get(i).resourceType == 2)
                    TelmeLix.NUM_OF_TEXT--;

                if (images.get(i).resourceType == 2 && lastTextImagePosition == i) {
                    lastTextImagePosition = -1;
                    TelmeLix.CURRENT_TEXT = "Sample text";
                }

                images.get(i).unload();
                images.remove(i);
                nothingSelected();
                break;
            }
        }
    }

    /**
     * Renders text to a bitmap in two passes, an outline stroke and then a fill, reapplies the
     * previous text's flips, takes out the previous text image, and adds the result as a type 2
     * image at the last or default placement. Nothing happens while TelmeLix.dontDrawText is set.
     */
    public void makeBitmapByText(String t, int textOpacity, int color, String font, int outlineOpacity,
                                 int outlineColor, float outlineSize, boolean lastValue) {
        if (!TelmeLix.dontDrawText) {
            DisplayMetrics dm = new DisplayMetrics();
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            display.getMetrics(dm);
            int width = dm.widthPixels;
            int height = dm.heightPixels;
            int dens = dm.densityDpi;
            double widthInches = (double) width / dens;
            double heightInches = (double) height / dens;
            double widthSquared = Math.pow(widthInches, 2);
            double heightSquared = Math.pow(heightInches, 2);
            // The diagonal is truncated to whole inches; 9 or more doubles the size, which starts
            // at twice the DefaultFontSize string.
            int screenInches = (int) Math.sqrt(widthSquared + heightSquared);
            int textSize = Integer.parseInt(context.getString(R.string.DefaultFontSize)) * 2;
            if (screenInches >= 9)
                textSize *= 2;

            Paint textPaint = new Paint();
            textPaint.setFlags(Paint.ANTI_ALIAS_FLAG);

            // outline pass
            if (outlineColor == 0) {
                textPaint.setColor(Color.BLACK);
            } else {
                textPaint.setColor(outlineColor);
                textPaint.setAlpha(outlineOpacity);
            }

            Typeface typeface = null;
            // normal, bold and italic use built-in styles; any other name is loaded from
            // assets/fonts and falls back to normal if that throws. A null font leaves the paint's
            // default typeface.
            if (font != null) {
                if (font.equals("normal"))
                    typeface = Typeface.create((Typeface) null, Typeface.NORMAL);
                else if (font.equals("bold"))
                    typeface = Typeface.create((Typeface) null, Typeface.BOLD);
                else if (font.equals("italic"))
                    typeface = Typeface.create((Typeface) null, Typeface.ITALIC);
                else {
                    try {
                        typeface = Typeface.createFromAsset(context.getAssets(), "fonts/" + font);
                    } catch (Exception e) {
                        typeface = Typeface.create((Typeface) null, Typeface.NORMAL);
                    }
                }
            }
            textPaint.setTypeface(typeface);
            textPaint.setStyle(Paint.Style.STROKE);
            textPaint.setStrokeWidth(outlineSize);
            textPaint.setStrokeJoin(Paint.Join.ROUND);
            textPaint.setStrokeCap(Paint.Cap.ROUND);

            // cap the text size on API 19 and 20
            if (textSize > 256 && Build.VERSION.SDK_INT > 18 && Build.VERSION.SDK_INT < 21)
                textSize = 256;
            textPaint.setTextSize(textSize);

            Rect bounds = new Rect();
            // Measured over the whole string; its height serves as the per-line height when sizing
            // the bitmap.
            textPaint.getTextBounds(t, 0, t.length(), bounds);

            // The longest line is picked by character count, and its measured width sets the
            // bitmap width.
            int maxLengthPerLine = 0;
            String longestLine = "";
            for (String line : t.split("\n")) {
                if (maxLengthPerLine < line.length()) {
                    maxLengthPerLine = line.length();
                    longestLine = line;
                }
            }

            Rect maxWidth = new Rect();
            textPaint.getTextBounds(longestLine, 0, maxLengthPerLine, maxWidth);

            // Empty or blank text measures 0 wide and gets a 1×1 bitmap.
            if (maxWidth.width() == 0) {
                bmpForText = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_4444);
            } else {
                try {
                    // Adds half the text size as padding on both axes; if allocation throws, a 1×1
                    // bitmap is used.
                    bmpForText = Bitmap.createBitmap(maxWidth.width() + textSize / 2,
                            bounds.height() * t.split("\n").length + textSize / 2, Bitmap.Config.ARGB_4444);
                } catch (Exception e) {
                    bmpForText = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_4444);
                }
            }

            Canvas textCanvas = new Canvas(bmpForText);
            // These reduce to -maxWidth.left and bounds.height() - bounds.bottom. Example: a
            // height of 60 with bottom 12 puts the first baseline at 48, plus the quarter-size
            // margin, and each later line is textSize lower.
            double textX = maxWidth.width() / 2f - maxWidth.width() / 2f - maxWidth.left;
            double textY = bounds.height() / 2f + bounds.height() / 2f - bounds.bottom;

            int lineIndex = 0;
            for (String line : t.split("\n")) {
                textCanvas.drawText(line, (int) textX + textSize / 4,
                        (int) textY + lineIndex * textSize + textSize / 4, textPaint);
                lineIndex++;
            }

            // fill pass
            textPaint.setStrokeWidth(0);
            textPaint.setStyle(Paint.Style.FILL);
            if (color == 0) {
                textPaint.setColor(Color.CYAN);
            } else {
                textPaint.setColor(color);
                textPaint.setAlpha(textOpacity);
            }
            textPaint.setTextSize(textSize);
            // setFlags replaces all flags, leaving only anti-aliasing.
            textPaint.setFlags(Paint.ANTI_ALIAS_FLAG);

            lineIndex = 0;
            for (String line : t.split("\n")) {
                textCanvas.drawText(line, (int) textX + textSize / 4,
                        (int) textY + lineIndex * textSize + textSize / 4, textPaint);
                lineIndex++;
            }

            boolean flipX = false;
            boolean flipY = false;
            // selectLastImageByType(2) selects the newest text, sets lastTextImagePosition to its
            // index and copies its placement into the last values. Its flips are applied to the
            // new bitmap and then the old text is taken out of the list. If no text exists, the
            // null result throws and is caught before any flip or removal.
            if (!isFirstText) {
                try {
                    Matrix matrix = new Matrix();
                    if (selectLastImageByType(2).isFlipX()) {
                        matrix.preScale(-1, 1);
                        bmpForText = Bitmap.createBitmap(bmpForText, 0, 0, bmpForText.getWidth(),
                                bmpForText.getHeight(), matrix, true);
                        flipX = true;
                    }
                    if (selectLastImageByType(2).isFlipY()) {
                        Matrix flipYMatrix = new Matrix();
                        flipYMatrix.preScale(1, -1);
                        bmpForText = Bitmap.createBitmap(bmpForText, 0, 0, bmpForText.getWidth(),
                                bmpForText.getHeight(), flipYMatrix, true);
                        flipY = true;
                    }
                    images.remove(lastTextImagePosition);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // With lastValue false the text goes to the container center at half scale; with true
            // it takes the last values, which the selection above seeded from the previous text.
            lookAtLastValues = true;
            if (!lastValue) {
                lastY = EditorActivity.centerContainer.getHeight() / 2;
                lastX = EditorActivity.centerContainer.getWidth() / 2;
                lastScaleX = 0.5f;
                lastScaleY = 0.5f;
            }

            TextOptions textOptions = new TextOptions(t, font, color, textOpacity, outlineColor, outlineOpacity,
                    outlineSize);
            // A copy is passed because bmpForText is recycled below.
            boolean added = addImage(bmpForText.copy(bmpForText.getConfig(), true), 2, textOptions);
            // NUM_OF_TEXT counts only the first text; later calls replace it.
            if (isFirstText && added)
                TelmeLix.NUM_OF_TEXT++;
            isFirstText = false;

            // A text that was added is now last in the list.
            if (added) {
                // The flags are recorded so the next call can reapply them; the bitmap already
                // holds the flip.
                lastTextImagePosition = images.size() - 1;
                images.get(lastTextImagePosition).flipX = flipX;
                images.get(lastTextImagePosition).flipY = flipY;
            }

            bmpForText.recycle();
            bmpForText = null;
            TelmeLix.CURRENT_TEXT = t;
        }
    }


    /**
     * One layered object: a bitmap wrapped in a drawable, a center, x and y scales, an angle in
     * radians, and axis-aligned bounds from the unrotated size times the scale. It is created
     * empty; a load method fills it once and places it through setPos.
     */
    public class Img {
        public int width, height;
        public float centerX, centerY;
        public float scaleX, scaleY, angle;
        public float minX, minY, maxX, maxY;
        public int displayWidth, displayHeight;
        public int resourceType;
        public String path;
        public boolean flipY, flipX;
        /**
         * Recycled and cleared in unload.
         */
        public Bitmap nativeBitmap;
        public Bitmap b;
        public int filterPosition = -1;
        private Drawable drawable;
        private boolean firstLoad = true;
        private int id;
        private int resourceId;
        /**
         * Type-specific data: TextOptions for texts, a String read as the current sticker for
         * stickers, the Frame for frames, or the file path for images from init.
         */
        public Object characteristic;


        public Img(int id, Bitmap bmp, int resId, Resources res, int type, Object characteristic) {
            this.id = id;
            this.b = bmp;
            this.resourceId = resId;
            this.resourceType = type;
            this.characteristic = characteristic;
            flipY = false;
            flipX = false;
            nativeBitmap = null;
            filterPosition = -1;
            getMetrics(res);
        }

        public Img(int id, String path, int resId, Resources res, int type, Object characteristic) {
            this.id = id;
            this.path = path;
            this.resourceId = resId;
            this.resourceType = type;
            this.characteristic = characteristic;
            flipY = false;
            flipX = false;
            nativeBitmap = null;
            filterPosition = -1;
            getMetrics(res);
        }

        public boolean isFlipY() {
            return flipY;
        }

        public boolean isFlipX() {
            return flipX;
        }

        /**
         * The longer screen side becomes the width in landscape and the height otherwise, e.g.
         * 1080×1920 in portrait gives 1080 wide and 1920 high.
         */
        private void getMetrics(Resources res) {
            DisplayMetrics metrics = res.getDisplayMetrics();
            displayWidth = res.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? Math.max(
                    metrics.widthPixels, metrics.heightPixels)
                    : Math.min(metrics.widthPixels, metrics.heightPixels);
            displayHeight = res.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? Math.min(
                    metrics.widthPixels, metrics.heightPixels)
                    : Math.max(metrics.widthPixels, metrics.heightPixels);

        }

        /**
         * Decodes a resource sampled toward 250 × scale px, or the file path toward 125 × scale
         * px, and applies EXIF rotation when a path is set; the firstLoad flag makes later calls
         * do nothing.
         */
        public void load(Resources res) {
            if (firstLoad) {
                getMetrics(res);

                float sx, sy;
                if (resourceId > 0) {
                    b = ImageHelper.decodeSampledBitmapFromResource(res, resourceId, (int) (250 * scale + 0.5f), (int) (250 * scale + 0.5f));
                    if (path != null)
                        b = ExifUtil.rotateBitmap(path, b);
                } else {
                    b = ImageHelper.decodeSampledBitmapFromResource(path, (int) (125 * scale + 0.5f), (int) (125 * scale + 0.5f));
                    if (path != null)
                        b = ExifUtil.rotateBitmap(path, b);
                }
                drawable = new BitmapDrawable(getResources(), b);
                width = drawable.getIntrinsicWidth();
                height = drawable.getIntrinsicHeight();

                float cx = EditorActivity.centerContainer.getLayoutParams().width / 2;
                float cy = EditorActivity.centerContainer.getLayoutParams().height / 2;
                float sc = 1;

                // Grows by 10% until both sides reach the cell, then shrinks by 0.5% while both
                // exceed it. Example: 400×300 into a 500×500 cell grows to 1.1^6 ≈ 1.77 (709×531),
                // then 13 shrink steps give about 1.66, roughly 664×498.
                if (firstInit && width > 0 && height > 0) {
                    while (width * sc < imageWidth || height * sc < imageHeight) {
                        sc *= 1.1;
                    }
                    while (width * sc > imageWidth && height * sc > imageHeight) {
                        sc -= (0.005 * sc);
                    }
                }

                sy = sx = sc;

                firstLoad = false;
                // Collage placement: cell center, fitted scale, no rotation.
                if (firstInit && lookAtLastValues) {
                    setPos(lastX, lastY, sx, sy, 0);
                    lookAtLastValues = false;
                } else if (lookAtLastValues) {
                    setPos(lastX, lastY, lastScaleX, lastScaleY, lastAngle);
                    lookAtLastValues = false;
                } else {
                    // Default placement at the container center; setPos may still reject it and
                    // leave the image at the last values.
                    setPos(cx, cy, sx, sy, 0);
                }
            }
        }

        public void load(Bitmap bmp) {
            if (firstLoad) {
                b = bmp;
                drawable = new BitmapDrawable(getResources(), b);
                width = drawable.getIntrinsicWidth();
                height = drawable.getIntrinsicHeight();

                float cx, cy;
                if (resourceType == 2) {
                    // Texts are centered on the display, with up to 10 px of random horizontal
                    // offset; other bitmaps go to the container center at scale 1.
                    cx = displayWidth / 2 + (float) Math.random() * 10;
                    cy = displayHeight / 2;
                } else {
                    cx = EditorActivity.centerContainer.getLayoutParams().width / 2;
                    cy = EditorActivity.centerContainer.getLayoutParams().height / 2;
                }
                float sc = 1;

                float sx, sy;

                sy = sx = sc;

                firstLoad = false;
                if (lookAtLastValues) {
                    setPos(lastX, lastY, lastScaleX, lastScaleY, lastAngle);
                    lookAtLastValues = false;
                } else {

                    setPos(cx, cy, sx, sy, 0);
                }

            }
        }

        /**
         * Full-size decode. Example: a 900 px container and a 600 px image give 600 > 300, so the
         * scale is 300 / 600 = 0.5.
         */
        public void load(String path) {
            if (firstLoad) {

                b = BitmapFactory.decodeFile(path);
                drawable = new BitmapDrawable(getResources(), b);
                width = drawable.getIntrinsicWidth();
                height = drawable.getIntrinsicHeight();

                float cx = EditorActivity.centerContainer.getLayoutParams().width / 2;
                float cy = EditorActivity.centerContainer.getLayoutParams().height / 2;
                float sc = 1;

                float sx, sy;

                if (width > EditorActivity.centerContainer.getLayoutParams().width / 3) {
                    sc = (float) (EditorActivity.centerContainer.getLayoutParams().width / 3) / (float) width;
                }
                sy = sx = sc;

                firstLoad = false;
                if (lookAtLastValues) {
                    setPos(lastX, lastY, lastScaleX, lastScaleY, lastAngle);
                    lookAtLastValues = false;
                } else {
                    setPos(cx, cy, sx, sy, 0);
                }
            }
        }

        /**
         * Afterwards draw only logs. firstLoad stays false, so a later load call does nothing for
         * this image.
         */
        public void unload() {
            drawable = null;
            if (b != null) {
                b.recycle();
                b = null;
            }

            if (nativeBitmap != null) {
                nativeBitmap.recycle();
                nativeBitmap = null;
            }
            characteristic = null;
            System.gc();
        }

        /**
         * Uses the uniform scale for both axes unless the anisotropic bit is set in UIMode.
         */
        public boolean setPos(PositionAndScale newImgPosAndScale) {
            return setPos(
                    newImgPosAndScale.getXOff(),
                    newImgPosAndScale.getYOff(),
                    (UIMode & UI_MODE_ANISOTROPIC_SCALE) != 0 ? newImgPosAndScale.getScaleX() : newImgPosAndScale.getScale(),
                    (UIMode & UI_MODE_ANISOTROPIC_SCALE) != 0 ? newImgPosAndScale.getScaleY() : newImgPosAndScale.getScale(),
                    newImgPosAndScale.getAngle());
        }

        /**
         * Half the integer size times the scale gives the bounds, e.g. width 400, scaleX 0.5 and
         * centerX 300 give minX 200 and maxX 400. Frames ignore the requested values and fill the
         * container or the frame size from the origin.
         */
        public boolean setPos(float centerX, float centerY, float scaleX, float scaleY, float angle) {
            float ws = (width / 2) * scaleX;
            float hs = (height / 2) * scaleY;
            float newMinX = centerX - ws;
            float newMinY = centerY - hs;
            float newMaxX = centerX + ws;
            float newMaxY = centerY + hs;

            if (resourceType == 3) {

                if (realWidth == 0) {
                    centerX = EditorActivity.centerContainer.getWidth() / 2;
                    centerY = EditorActivity.centerContainer.getHeight() / 2;
                    newMinX = 0;
                    newMinY = 0;
                    newMaxX = EditorActivity.centerContainer.getWidth();
                    newMaxY = EditorActivity.centerContainer.getHeight();
                    angle = 0;
                } else {
                    centerX = realWidth / 2;
                    centerY = realHeight / 2;
                    newMinX = 0;
                    newMinY = 0;
                    newMaxX = realWidth;
                    newMaxY = realHeight;
                    angle = 0;
                }
            } else {

                // An object is rejected when it would sit entirely beyond SCREEN_MARGIN pixels of
                // any container edge, so at least a strip of it stays reachable by touch. The
                // check is skipped while TelmeLix.changeAspect is set.
                if (((newMinX > (EditorActivity.centerContainer.getLayoutParams().width - SCREEN_MARGIN)
                        || newMaxX < SCREEN_MARGIN
                        || newMinY > (EditorActivity.centerContainer.getLayoutParams().height - SCREEN_MARGIN)
                        || newMaxY < SCREEN_MARGIN))
                        && !TelmeLix.changeAspect) {

                    // A rejected move restores the last accepted placement into this image and
                    // returns false.
                    this.centerX = lastX;
                    this.centerY = lastY;
                    this.scaleX = lastScaleX;
                    this.scaleY = lastScaleY;
                    this.angle = lastAngle;
                    return false;
                }

                float maxScale;
                if (resourceType == 2)
                    maxScale = 1.5f;
                else
                    maxScale = 3.0f;

                // Scale must stay within 0.1 to 1.5 for texts and 0.1 to 3 for the rest, except
                // while firstInit is set.
                if ((scaleX > maxScale && !firstInit)
                        || (scaleY > maxScale && !firstInit)
                        || (scaleX < 0.1 && !firstInit)
                        || (scaleY < 0.1 && !firstInit)) {
                    this.centerX = lastX;
                    this.centerY = lastY;
                    this.scaleX = lastScaleX;
                    this.scaleY = lastScaleY;
                    this.angle = lastAngle;
                    return false;
                }
            }

            // An accepted placement becomes the new fallback for the next rejection.
            lastX = centerX;
            lastY = centerY;
            lastScaleX = scaleX;
            lastScaleY = scaleY;
            lastAngle = angle;

            this.centerX = centerX;
            this.centerY = centerY;
            // The stored scale is capped at 3, which matters for placements allowed while
            // firstInit is set.
            this.scaleX = scaleX > 3 ? (float) 3 : scaleX;
            this.scaleY = scaleY > 3 ? (float) 3 : scaleY;
            this.angle = angle;
            this.minX = newMinX;
            this.minY = newMinY;
            this.maxX = newMaxX;
            this.maxY = newMaxY;

            return true;
        }

        /**
         * Tests the unrotated rectangle, so a rotated image is hit by its unrotated bounds.
         */
        public boolean containsPoint(float scrnX, float scrnY) {
            return (scrnX >= minX && scrnX <= maxX && scrnY >= minY && scrnY <= maxY);
        }

        /**
         * The drawable is stretched to the bounds, which applies both scales, and rotated about
         * the bounds center; the angle is in radians, so π/2 draws as 90 degrees. Without a
         * drawable, as after unload, only a log line is written.
         */
        public void draw(Canvas canvas) {
            if (drawable != null) {
                canvas.save();

                float dx = (maxX + minX) / 2;
                float dy = (maxY + minY) / 2;
                drawable.setBounds((int) minX, (int) minY, (int) maxX, (int) maxY);
                canvas.translate(dx, dy);
                canvas.rotate(angle * 180 / (float) Math.PI);
                canvas.translate(-dx, -dy);
                drawable.draw(canvas);

                canvas.restore();
            } else
                Log.v("testLog", "drawable null");
        }

        public Drawable getDrawable() {
            return drawable;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }

        public float getCenterX() {
            return centerX;
        }

        public float getCenterY() {
            return centerY;
        }

        public float getScaleX() {
            return scaleX;
        }

        public float getScaleY() {
            return scaleY;
        }

        public float getAngle() {
            return angle;
        }

        public float getMinX() {
            return minX;
        }

        public float getMaxX() {
            return maxX;
        }

        public float getMinY() {
            return minY;
        }

        public float getMaxY() {
            return maxY;
        }
    }

    /**
     * Callback that receives the selected image id from selectObject, selectLastImageByType and
     * nothingSelected.
     */
    public interface OnSelectInterface {
        void onSelectImage(int id);
    }
}
