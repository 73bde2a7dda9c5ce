/*
 * Composites two photos through a movable, scalable mask for the blender editor mode. The first
 * photo is set as the background drawable of one ImageView; the second is drawn into a bitmap,
 * clipped by the mask with SRC_ATOP in changeBlender, and set as that view's image. One touch
 * listener, active only in blender mode, sends drags, pinches and two-finger rotation to the mask
 * or photo that WHAT_IS_SELECTED names. Each target keeps a committed placement, and the live
 * gesture delta is added on top. LoadTask decodes and places the photos, InitTask swaps them, and
 * changeBlenderMask saves and restores a placement per mask.
 */
package com.telmeLix.helpers.blender;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Xfermode;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.telmeLix.EditorActivity;
import com.telmeLix.R;
import com.telmeLix.helpers.ExifUtil;
import com.telmeLix.helpers.ImageHelper;
import com.telmeLix.helpers.appHelpers.TelmeLix;

public class BlenderController implements EditorActivity.EditorChanges {
    /**
     * Last layer rendered by changeImage, at mask size; a second-photo render is later copied into
     * image on ACTION_UP or by the tasks.
     */
    public Bitmap changeImageBitmap;
    public String path;
    public int currentMainType;
    public BlenderMasks blenderMasks;
    /**
     * Second-photo layer, already placed, which changeBlender clips with the mask when it is
     * passed no other bitmap.
     */
    public Bitmap image;
    public ImageView imageForBlander;
    EditorActivity editorActivity;
    Matrix matrix, matrix2;
    /**
     * Source bitmap of the first photo, drawn unclipped behind the masked layer.
     */
    public Bitmap backgroundImage;
    /**
     * Source bitmap of the second photo, the one shown through the mask.
     */
    public Bitmap image2;
    Bitmap mask, pomBM;
    Canvas canvas;
    Paint paint;
    /**
     * Set when changeImage renders the second photo, so the next ACTION_UP copies that render into
     * image.
     */
    public boolean haveChanges = false;
    float currentAngleFirst = 0f;
    float currentAngleSecond = 0f;
    /**
     * Static, so every instance shares the selection; the tasks and update set it briefly to
     * choose which photo changeImage draws.
     */
    static public int WHAT_IS_SELECTED;
    Xfermode srcAtop = new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP);
    float angleFirst, angleSecond;
    float touchStartXFirst, touchStartXSecond;
    float touchStartYFirst, touchStartYSecond;
    float currentXFirst, currentXSecond;
    float currentYFirst, currentYSecond;
    float firstTouchAngleFirst, firstTouchAngleSecond;
    /**
     * Committed scale of each photo; the live pinch factor currentScale multiplies it until the
     * gesture commits.
     */
    float scaleFirst = 1f;
    float scaleSecond = 1f;
    float currentScale = 1f;
    /**
     * Committed mask scale; currentScaleBlender is this times the running pinch factor and is the
     * scale the mask was last drawn with.
     */
    float scaleBlender = 1f;
    public float currentScaleBlender = 1f;
    float scaleFactor;
    /**
     * dontMove blocks ACTION_MOVE after pointer 0 lifts or a mask pinch runs, until ACTION_UP
     * clears it; isScale makes the next allowed mask move draw nothing.
     */
    boolean isScale = false, dontMove = false, firstFingerUp = false;
    /**
     * Once any pointer of a gesture lifts, rotation and scale stop following the fingers and only
     * the committed values are drawn.
     */
    boolean anyFingerUp = false;

    /**
     * Registers as the activity's EditorChanges listener, so mode, image and selection updates
     * arrive through the callbacks below; the photos, and a new blenderMasks, come later from
     * LoadTask.
     */
    public BlenderController(BlenderMasks bm, ImageView v, EditorActivity a){
        blenderMasks = bm;
        imageForBlander = v;
        editorActivity = a;
        editorActivity.setListener(BlenderController.this);

        // onScale returns false, so the detector keeps accumulating and getScaleFactor stays
        // relative to the last handled event, here the pinch start; that is why it multiplies the
        // committed base scale, not the last live value.
        mScaleDetector = new ScaleGestureDetector(editorActivity, new ScaleGestureDetector.OnScaleGestureListener() {
            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {

            }

            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                return true;
            }

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                scaleFactor = detector.getScaleFactor();
                if (WHAT_IS_SELECTED == TelmeLix.BLENDER_SELECT_BLENDER) {

                    // Clamps the product by shrinking the base: with scaleBlender 2, factor 1.5
                    // and maxScale 2.5 the product 3 is too big, so scaleBlender becomes 2.5 / 1.5
                    // ≈ 1.667 and currentScaleBlender lands on 2.5. Reversing the pinch then
                    // responds at once, since later factors apply to the reduced base.
                    if (scaleBlender * scaleFactor >= blenderMasks.maxScale)
                        scaleBlender = blenderMasks.maxScale / scaleFactor;

                    else if (scaleBlender * scaleFactor <= blenderMasks.minScale)
                        scaleBlender = blenderMasks.minScale / scaleFactor;
                    currentScaleBlender = scaleBlender * scaleFactor;
                    blenderMasks.changeMask(-1, currentScaleBlender);
                    changeBlender(-1, -1, null);

                    isScale = true;
                    // Blocks drags for the rest of the gesture, so the mask does not move with
                    // pointer 0 while it is being scaled.
                    dontMove = true;
                } else if (WHAT_IS_SELECTED == TelmeLix.BLENDER_SELECT_FIRST_IMAGE) {
                    // For photos the factor is only held as live state; ACTION_POINTER_UP
                    // multiplies it into scaleFirst or scaleSecond.
                    currentScale = scaleFactor;
                } else if (WHAT_IS_SELECTED == TelmeLix.BLENDER_SELECT_SECOND_IMAGE) {
                    currentScale = scaleFactor;
                }

                return false;
            }
        });
    }

    /**
     * Saved mask placements indexed by zero-based mask number, created on the first
     * changeBlenderMask call with one slot per numOfBlenders.
     */
    float lastBlenderX[];
    float lastBlenderY[];
    float lastBlenderScale[];

    /**
     * Draws the mask into a fresh ARGB_4444 bitmap of mask size at the translation
     * setMatrixTranslation builds from mX, mY. It then draws the photo layer with SRC_ATOP, so the
     * photo shows only where the mask has alpha. Passing -1, -1 keeps the last position, which the
     * pinch and redraw paths use, and a null mImage falls back to image.
     */
    public void changeBlender(float x, float y, Bitmap mImage) {
        // Both coordinates must differ from -1 for the stored position to change, so one -1 also
        // leaves mX and mY as they were.
        if (x != -1 && y != -1) {
            mX = x;
            mY = y;
        }

        pomBM = Bitmap.createBitmap(blenderMasks.width, blenderMasks.height, Bitmap.Config.ARGB_4444);
        canvas = new Canvas(pomBM);

        paint = new Paint();
        matrix2 = new Matrix();
        paint.setFilterBitmap(true);
        paint.setDither(false);

        blenderMasks.setMatrixTranslation(mX, mY, matrix2);
        canvas.drawBitmap(blenderMasks.mask, matrix2, paint);
        // Identity matrix, because changeImage has already rendered and placed the photo layer at
        // mask size.
        matrix2 = new Matrix();
        paint.setXfermode(srcAtop);

        canvas.drawBitmap(mImage == null ? image : mImage, matrix2, paint);
        imageForBlander.setImageBitmap(pomBM);
    }

    public float mX, mY;
    /**
     * Moves draw committed placement plus (current − start) without storing it; the delta is
     * folded into the committed value on a pointer lift or ACTION_UP.
     */
    public View.OnTouchListener onTouchListener = new View.OnTouchListener() {
        public boolean onTouch(View v, MotionEvent event) {
            // Clamps pointer 0 into the view, so a drag past an edge acts as if at the edge: on a
            // 720-wide view x = −15 becomes 0 and 800 becomes 720.
            x = event.getX() < 0 ? 0 : event.getX() > v.getWidth() ? v.getWidth() : event.getX();
            y = event.getY() < 0 ? 0 : event.getY() > v.getHeight() ? v.getHeight() : event.getY();

            // In other editor modes events are ignored but still consumed, since true is returned
            // below.
            if (currentMainType == TelmeLix.BLENDER) {
                mScaleDetector.onTouchEvent(event);
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        anyFingerUp = false;
                        if (!dontMove) {
                            // Resets the live pinch factor and records where the drag starts for
                            // the selected target; the mask uses firstTouchX and firstTouchY.
                            currentScale = 1;
                            if (WHAT_IS_SELECTED == TelmeLix.BLENDER_SELECT_FIRST_IMAGE) {
                                touchStartXFirst = x;
                                touchStartYFirst = y;
                            } else if (WHAT_IS_SELECTED == TelmeLix.BLENDER_SELECT_SECOND_IMAGE) {
                                touchStartXSecond = x;
                                touchStartYSecond = y;
                            } else {
                                firstTouchX = x;
                                firstTouchY = y;
                            }
                        }
                        break;
                    // A second pointer sets the baseline angle that ACTION_MOVE measures rotation
                    // against.
                    case MotionEvent.ACTION_POINTER_DOWN:
                        if (WHAT_IS_SELECTED == TelmeLix.BLENDER_SELECT_FIRST_IMAGE) {
                            firstTouchAngleFirst = angleFirst = rotation(event);
                        } else if (WHAT_IS_SELECTED == TelmeLix.BLENDER_SELECT_SECOND_IMAGE) {
                            firstTouchAngleSecond = angleSecond = rotation(event);
                        }
                        break;
                    case MotionEvent.ACTION_POINTER_UP:
                        // Only pointer index 0 lifting commits the drag, because x and y track
                        // pointer 0 and would jump to the remaining finger on the next event.
                        // dontMove then freezes moves until ACTION_UP.
                        if (event.getActionIndex() == 0) {
                            firstFingerUp = true;
                            dontMove = true;

                            if (WHAT_IS_SELECTED == TelmeLix.BLENDER_SELECT_BLENDER) {
                                blenderMasks.widthForStep = (int) (blenderMasks.width * blenderMasks.lastScale);

                                // The mask's drawn position becomes its committed one, so a later
                                // drag starts from where it now is.
                                currentX = mX;
                                currentY = mY;
                                scaleBlender = currentScaleBlender;
                            }

                            if (WHAT_IS_SELECTED == TelmeLix.BLENDER_SELECT_FIRST_IMAGE) {
                                currentXFirst += x - touchStartXFirst;
                                currentYFirst += y - touchStartYFirst;

                            } else if (WHAT_IS_SELECTED == TelmeLix.BLENDER_SELECT_SECOND_IMAGE) {
                                currentXSecond += x - touchStartXSecond;
                                currentYSecond += y - touchStartYSecond;
                            }
                        }

                        // Rotation and scale are committed only by the first pointer to lift;
                        // later lifts in the same gesture would add the same delta again.
                        if (!anyFingerUp) {
                            if (WHAT_IS_SELECTED == TelmeLix.BLENDER_SELECT_FIRST_IMAGE) {
                                currentAngleFirst += angleFirst - firstTouchAngleFirst;
                                scaleFirst *= currentScale;
                            } else if (WHAT_IS_SELECTED == TelmeLix.BLENDER_SELECT_SECOND_IMAGE) {
                                currentAngleSecond += angleSecond - firstTouchAngleSecond;
                                scaleSecond *= currentScale;
                            }
                        }

                        // The mask scale is committed on every pointer lift, whatever is selected,
                        // making a finished pinch the new base.
                        scaleBlender = currentScaleBlender;
                        anyFingerUp = true;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (!dontMove) {
                            if (WHAT_IS_SELECTED == TelmeLix.BLENDER_SELECT_BLENDER) {


                                // A committed x of exactly 0.0 counts as unset, and both
                                // coordinates take the mask centre, e.g. (360, 640) on a 720 by
                                // 1280 mask.
                                if (currentX == 0.0f) {
                                    currentX = blenderMasks.width / 2;
                                    currentY = blenderMasks.height / 2;
                                }

                                // The first allowed move after a mask pinch only clears isScale
                                // and leaves the mask where the pinch drew it.
                                if (!isScale) {

                                    if (dontMove) {
                                        firstTouchX = x;
                                        firstTouchY = y;
                                        dontMove = false;
                                    }
                                    // Draws at committed position plus drag delta, and
                                    // changeBlender stores the result in mX, mY for the bounds
                                    // check. Example: committed (300, 400), start (100, 100) and
                                    // pointer (150, 80) draw at (350, 380).
                                    changeBlender(currentX + x - firstTouchX, currentY + y - firstTouchY, null);

                                    // keep the mask inside its allowed bounds
                                    if (blenderMasks.isOverscrole){
                                        // At a limit the committed position is pinned one pixel
                                        // inside it and the start point moved to the pointer, so
                                        // the next move measures from the limit. The mask is still
                                        // drawn once past the limit in this event.
                                        if(blenderMasks.minX >= mX) {
                                            currentX = blenderMasks.minX + 1;
                                            firstTouchX = x;
                                        }
                                        else if (blenderMasks.maxX <= mX) {
                                            currentX = blenderMasks.maxX - 1;
                                            firstTouchX = x;
                                        }
                                        if(blenderMasks.minY >= mY) {
                                            currentY = blenderMasks.minY + 1;
                                            firstTouchY = y;
                                        }
                                        else if (blenderMasks.maxY <= mY) {
                                            currentY = blenderMasks.maxY - 1;
                                            firstTouchY = y;
                                        }
                                    }

                                } else isScale = false;

                            } else if (WHAT_IS_SELECTED == TelmeLix.BLENDER_SELECT_FIRST_IMAGE) {
                                // Rotation follows the fingers only while at least two pointers
                                // are down and none has lifted.
                                if (event.getPointerCount() >= 2 && !anyFingerUp) {
                                    angleFirst = rotation(event);
                                }
                                // Keeps committed plus drag between MARGIN − scaled width and mask
                                // width − MARGIN by changing the committed value. With scaled
                                // width 400, committed 10 and drag −500, the sum −490 is below
                                // MARGIN − 400, so committed becomes MARGIN − 400 + 500 and the
                                // drawn x equals the bound. Reversing the drag then moves the
                                // photo back at once.
                                currentXFirst = currentXFirst + x - touchStartXFirst < EditorActivity.MARGIN - backgroundImage.getWidth() * (scaleFirst * currentScale) ? EditorActivity.MARGIN - backgroundImage.getWidth() * (scaleFirst * currentScale) - (x - touchStartXFirst) : currentXFirst + x - touchStartXFirst > blenderMasks.width - EditorActivity.MARGIN ? blenderMasks.width - EditorActivity.MARGIN - (x - touchStartXFirst) : currentXFirst;
                                // The same bound vertically, against the photo's scaled height and
                                // the mask height.
                                currentYFirst = currentYFirst + y - touchStartYFirst < EditorActivity.MARGIN - backgroundImage.getHeight() * (scaleFirst * currentScale) ? EditorActivity.MARGIN - backgroundImage.getHeight() * (scaleFirst * currentScale) - (y - touchStartYFirst) : currentYFirst + y - touchStartYFirst > blenderMasks.height - EditorActivity.MARGIN ? blenderMasks.height - EditorActivity.MARGIN - (y - touchStartYFirst) : currentYFirst;
                                // Before any lift the live rotation delta and pinch factor apply;
                                // after one, only the committed values, which the lift already
                                // updated.
                                if (!anyFingerUp)
                                    changeImage(currentXFirst + x - touchStartXFirst, currentYFirst + y - touchStartYFirst, currentAngleFirst + angleFirst - firstTouchAngleFirst, scaleFirst * currentScale);
                                else
                                    changeImage(currentXFirst + x - touchStartXFirst, currentYFirst + y - touchStartYFirst, currentAngleFirst, scaleFirst);
                            } else if (WHAT_IS_SELECTED == TelmeLix.BLENDER_SELECT_SECOND_IMAGE) {
                                if (event.getPointerCount() >= 2 && !anyFingerUp) {
                                    angleSecond = rotation(event);
                                }
                                // Mirrors the first-photo bounds using image2's size and
                                // scaleSecond.
                                currentXSecond = currentXSecond + x - touchStartXSecond < EditorActivity.MARGIN - image2.getWidth() * (scaleSecond * currentScale) ? EditorActivity.MARGIN - image2.getWidth() * (scaleSecond * currentScale) - (x - touchStartXSecond) : currentXSecond + x - touchStartXSecond > blenderMasks.width - EditorActivity.MARGIN ? blenderMasks.width - EditorActivity.MARGIN - (x - touchStartXSecond) : currentXSecond;
                                currentYSecond = currentYSecond + y - touchStartYSecond < EditorActivity.MARGIN - image2.getHeight() * (scaleSecond * currentScale) ? EditorActivity.MARGIN - image2.getHeight() * (scaleSecond * currentScale) - (y - touchStartYSecond) : currentYSecond + y - touchStartYSecond > blenderMasks.height - EditorActivity.MARGIN ? blenderMasks.height - EditorActivity.MARGIN - (y - touchStartYSecond) : currentYSecond;
                                if (!anyFingerUp)
                                    changeImage(currentXSecond + x - touchStartXSecond, currentYSecond + y - touchStartYSecond, currentAngleSecond + angleSecond - firstTouchAngleSecond, scaleSecond * currentScale);
                                else
                                    changeImage(currentXSecond + x - touchStartXSecond, currentYSecond + y - touchStartYSecond, currentAngleSecond, scaleSecond);
                            }
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        // Only second-photo renders set haveChanges; copying one into image makes
                        // it the layer that later mask moves clip, since they call changeBlender
                        // without a bitmap.
                        if (haveChanges) {
                            image = changeImageBitmap.copy(changeImageBitmap.getConfig(), true);
                            haveChanges = false;
                        }


                        if (WHAT_IS_SELECTED == TelmeLix.BLENDER_SELECT_BLENDER) {
                            // A mask drag is committed here unless dontMove shows that a pointer
                            // lift or a pinch already handled this gesture.
                            if (!dontMove) {
                                blenderMasks.widthForStep = (int) (blenderMasks.width * blenderMasks.lastScale);

                                currentX = mX;
                                currentY = mY;
                                scaleBlender = currentScaleBlender;
                            }
                        } else {
                            if (WHAT_IS_SELECTED == TelmeLix.BLENDER_SELECT_FIRST_IMAGE) {
                                // The drag delta is added unless a pointer-0 lift already added it
                                // and froze moves.
                                if (!firstFingerUp || !dontMove) {
                                    currentXFirst += x - touchStartXFirst;
                                    currentYFirst += y - touchStartYFirst;
                                }
                                // Angles return to zero so the next gesture's rotation delta
                                // starts fresh.
                                firstTouchAngleFirst = angleFirst = 0;
                            } else if (WHAT_IS_SELECTED == TelmeLix.BLENDER_SELECT_SECOND_IMAGE) {
                                if (!firstFingerUp || !dontMove) {
                                    currentXSecond += x - touchStartXSecond;
                                    currentYSecond += y - touchStartYSecond;
                                }
                                firstTouchAngleSecond = angleSecond = 0;
                            }
                            firstFingerUp = true;
                            currentScale = 1;

                        }
                        // Re-enables moves for the next gesture.
                        dontMove = false;
                        break;
                }
            }
            return true;
        }
    };
    /**
     * Clamped coordinates of pointer 0 from the latest event, read by every branch of the
     * listener.
     */
    float x, y;

    // angle in degrees of the line between the first two pointers
    private float rotation(MotionEvent event) {
        double delta_x = (event.getX(0) - event.getX(1));
        double delta_y = (event.getY(0) - event.getY(1));
        // atan2 returns a value in (−180°, 180°]; pointer 0 at (10, 10) and pointer 1 at (0, 0)
        // give 45°. Two pointers must be down, which ACTION_POINTER_DOWN and the pointer-count
        // check in ACTION_MOVE ensure.
        double radians = Math.atan2(delta_y, delta_x);
        return (float) Math.toDegrees(radians);
    }

    /**
     * Created in the constructor and fed every event in blender mode before the action switch.
     */
    private ScaleGestureDetector mScaleDetector;
    float firstTouchX;
    float firstTouchY;
    /**
     * Committed mask position; mX and mY hold the last drawn one.
     */
    float currentX;
    float currentY;

    @Override
    public void onCurrentMainTypeChange(int currentType) {
        // Only stored; the touch listener checks it on every event.
        currentMainType = currentType;
    }

    @Override
    public void onImageChange(Bitmap image) {
        // Replaces the layer changeBlender clips when it is called without a bitmap.
        this.image = image;
    }

    @Override
    public void onWhatIsSelectedChanges(int whatIsSelected) {
        // Writes the static field, so every instance sees the change.
        WHAT_IS_SELECTED = whatIsSelected;
    }

    /**
     * Swaps the stored position, angle and scale of the two photos without touching the bitmaps,
     * the same exchange InitTask makes after swapping them.
     */
    public void changeAtributes(){
        float pom = currentXFirst;
        currentXFirst = currentXSecond;
        currentXSecond = pom;
        pom = currentYFirst;
        currentYFirst = currentYSecond;
        currentYSecond = pom;
        pom = currentAngleFirst;
        currentAngleFirst = currentAngleSecond;
        currentAngleSecond = pom;
        pom = scaleFirst;
        scaleFirst = scaleSecond;
        scaleSecond = pom;
    }

    /**
     * Switches to mask id (zero-based, −1 for none): saves the current placement under the
     * previous mask, restores the one saved for id, redraws, and stores "blender_" + (id + 1)
     * under "Blenderkey", so −1 is stored as "blender_0".
     */
    public void changeBlenderMask(int id) {
        // The first call only fills every slot with the centre and scale 1, since there is no
        // earlier placement to save.
        if (lastBlenderX == null) {
            lastBlenderX = new float[Integer.valueOf(editorActivity.getString(R.string.numOfBlenders))];
            lastBlenderY = new float[Integer.valueOf(editorActivity.getString(R.string.numOfBlenders))];
            lastBlenderScale = new float[Integer.valueOf(editorActivity.getString(R.string.numOfBlenders))];

            for (int j = 0; j < Integer.valueOf(editorActivity.getString(R.string.numOfBlenders)); j++) {
                lastBlenderScale[j] = 1;
                lastBlenderX[j] = blenderMasks.width / 2;
                lastBlenderY[j] = blenderMasks.height / 2;

            }
        } else {
            try {

                // The slot is the number after the underscore minus one, so "blender_3" gives slot
                // 2; PREVIOUS_BLENDER is used when set, else CURRENT_BLENDER.
                lastBlenderX[Integer.parseInt((TelmeLix.PREVIOUS_BLENDER != null ? TelmeLix.PREVIOUS_BLENDER : TelmeLix.CURRENT_BLENDER).split("_")[1]) - 1] = currentX;
                lastBlenderY[Integer.parseInt((TelmeLix.PREVIOUS_BLENDER != null ? TelmeLix.PREVIOUS_BLENDER : TelmeLix.CURRENT_BLENDER).split("_")[1]) - 1] = currentY;
                lastBlenderScale[Integer.parseInt((TelmeLix.PREVIOUS_BLENDER != null ? TelmeLix.PREVIOUS_BLENDER : TelmeLix.CURRENT_BLENDER).split("_")[1]) - 1] = scaleBlender;
            } catch (Exception e) {
                // A name without a number after an underscore, or one outside the array, ends here
                // and the placement goes to slot 0.
                lastBlenderX[0] = currentX;
                lastBlenderY[0] = currentY;
                lastBlenderScale[0] = scaleBlender;
            }
        }
        // Resets the live scale state so no pinch factor carries over to the new mask.
        blenderMasks.widthForStep = blenderMasks.width;
        currentScale = 1;
        currentScaleBlender = 1;
        // Mask −1 gets scale 1 and the centre instead of a saved slot.
        blenderMasks.changeMask(id, id >= 0 ? lastBlenderScale[id] : 1);
        currentX = id >= 0 ? lastBlenderX[id] : blenderMasks.width / 2;
        currentY = id >= 0 ? lastBlenderY[id] : blenderMasks.height / 2;
        scaleBlender = id >= 0 ? lastBlenderScale[id] : 1;
        changeBlender(currentX, currentY, null);

        editorActivity.shared("Blenderkey", "blender_" + (id + 1));
    }

    /**
     * Count of photo swaps; its parity tells which allPath entry the first slot holds.
     */
    public int numOfChanges = 0;

    /**
     * On Honeycomb and later InitTask goes to the thread pool executor, so it can run alongside
     * other tasks instead of the serial default.
     */
    public void changeImages() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            new InitTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
        } else {
            new InitTask().execute((Void) null);
        }
    }

    public void loadImages() {
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB) {
            new LoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
        }
        else {
            new LoadTask().execute((Void) null);
        }
    }
    /**
     * True from InitTask's onPreExecute until its onPostExecute.
     */
    public boolean changeImageInProgress = false;

    /**
     * Swaps the two photos on a background thread, then re-renders both on the UI thread in
     * onPostExecute.
     */
    public class InitTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void[] params) {

            // Afterwards backgroundImage holds the old second photo, and image and image2 hold the
            // old first; tmp keeps the old background from being overwritten before it is read.
            Bitmap tmp = backgroundImage.copy(backgroundImage.getConfig(), true);
            backgroundImage = image2.copy(image2.getConfig(), true);
            image = tmp.copy(tmp.getConfig(), true);
            image2 = tmp.copy(tmp.getConfig(), true);

            numOfChanges++;
            // Picks the selected photo's path: after the first swap numOfChanges is 1, so a
            // first-photo selection gives allPath[1], which LoadTask put in the second slot and
            // which now sits in the first.
            if (WHAT_IS_SELECTED == TelmeLix.BLENDER_SELECT_FIRST_IMAGE)
                TelmeLix.selectedPath = editorActivity.allPath[numOfChanges % 2];
            else
                TelmeLix.selectedPath = editorActivity.allPath[(numOfChanges + 1) % 2];

            // Placements follow the photos, so each keeps its position, angle and scale in its new
            // slot.
            float pom = currentXFirst;
            currentXFirst = currentXSecond;
            currentXSecond = pom;
            pom = currentYFirst;
            currentYFirst = currentYSecond;
            currentYSecond = pom;
            pom = currentAngleFirst;
            currentAngleFirst = currentAngleSecond;
            currentAngleSecond = pom;
            pom = scaleFirst;
            scaleFirst = scaleSecond;
            scaleSecond = pom;

            return true;
        }

        @Override
        protected void onPreExecute() {
            changeImageInProgress = true;
            // Shows the current masked layer as the view background while the swap runs.
            imageForBlander.setBackgroundDrawable(new BitmapDrawable(editorActivity.getResources(), image));
            editorActivity.progressBar.setVisibility(View.VISIBLE);
            Animation a = AnimationUtils.loadAnimation(editorActivity, R.anim.rotate_picture);

            // Repeated 200 times as a spinner; onPostExecute or onCancelled stops it.
            a.setRepeatCount(200);
            editorActivity.progressBar.startAnimation(a);

            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // changeImage picks its bitmap from WHAT_IS_SELECTED, so the selection is set for each
            // render and restored at the end.
            int tmp = WHAT_IS_SELECTED;
            WHAT_IS_SELECTED = TelmeLix.BLENDER_SELECT_FIRST_IMAGE;
            changeImage(currentXFirst, currentYFirst, currentAngleFirst, scaleFirst);
            WHAT_IS_SELECTED = TelmeLix.BLENDER_SELECT_SECOND_IMAGE;
            changeImage(currentXSecond, currentYSecond, currentAngleSecond, scaleSecond);
            // Copying the second render into image and clearing haveChanges keeps the next
            // ACTION_UP from copying it again.
            image = changeImageBitmap.copy(changeImageBitmap.getConfig(), true);
            haveChanges = false;
            editorActivity.progressBar.setVisibility(View.GONE);
            editorActivity.progressBar.clearAnimation();

            changeBlender(-1, -1, null);
            WHAT_IS_SELECTED = tmp;
            changeImageInProgress = false;
        }

        @Override
        protected void onCancelled() {
            editorActivity.progressBar.setVisibility(View.GONE);
            editorActivity.progressBar.clearAnimation();
        }
    }

    /**
     * Decodes both photos, fits and centres them on the mask, draws them, then applies the mask
     * named by CURRENT_BLENDER.
     */
    public class LoadTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            path = editorActivity.allPath[1];

            // Builds a mask set sized to the centre container's layout size, on the UI thread,
            // before doInBackground reads its width and height.
            blenderMasks = new BlenderMasks(EditorActivity.centerContainer.getLayoutParams().width, EditorActivity.centerContainer.getLayoutParams().height, editorActivity);
            editorActivity.progressBar.setVisibility(View.VISIBLE);
            Animation a = AnimationUtils.loadAnimation(editorActivity, R.anim.rotate_picture);

            a.setRepeatCount(200);
            editorActivity.progressBar.startAnimation(a);

            super.onPreExecute();
        }

        /**
         * Returns a scale, stepped by 0.05 from 1, at which the photo's shorter side covers the
         * matching mask side (width for portrait photos, else height). A 500-wide portrait photo
         * on a 720-wide mask gives 1.45 (725 px); a 1500 by 1000 photo on a 640-high mask steps
         * down to 0.6 (600 px), then up to 0.65 (650 px).
         */
        public float initializeImage(Bitmap bmp) {

            int manjaStranicaSlike = 0;

            // A square photo counts as landscape and is matched to the mask height.
            boolean widthmanji = bmp.getWidth() < bmp.getHeight() ? true : false;
            if (widthmanji)
                manjaStranicaSlike = bmp.getWidth();
            else
                manjaStranicaSlike = bmp.getHeight();

            float scale = 1f;

            while (manjaStranicaSlike * scale > (widthmanji ? blenderMasks.width : blenderMasks.height)) {
                scale-=0.05;
            }
            while (manjaStranicaSlike*scale < (widthmanji?blenderMasks.width:blenderMasks.height)) {
                scale+=0.05;
            }

            return scale;
        }

        /**
         * The same fit as initializeImage, except the side length comes from image2 while the
         * orientation comes from bmp; it is called with image2, so both agree.
         */
        public float initializeSecond(Bitmap bmp) {

            int manjaStranicaSlike = 0;

            boolean widthmanji = bmp.getWidth() < bmp.getHeight() ? true : false;
            if (widthmanji)
                manjaStranicaSlike = image2.getWidth();
            else
                manjaStranicaSlike = image2.getHeight();

            float scale = 1;

            while (manjaStranicaSlike * scale > (widthmanji ? blenderMasks.width : blenderMasks.height)) {
                scale-=0.05;
            }
            while (manjaStranicaSlike*scale < (widthmanji?blenderMasks.width:blenderMasks.height)) {
                scale+=0.05;
            }

            return scale;
        }

        @Override
        protected Boolean doInBackground(Void[] params) {

            // Decoding is sampled to about 250 dp per side: 250 times the density, rounded, e.g.
            // 750 px at density 3.
            float densityMultiplyer = editorActivity.scale;


            // The second path is decoded twice into separate bitmaps, and each one is rotated by
            // its EXIF orientation.
            image = ImageHelper.decodeSampledBitmapFromResource(editorActivity.allPath[1], (int) (250 * densityMultiplyer + 0.5f), (int) (250 * densityMultiplyer + 0.5f));
            image = ExifUtil.rotateBitmap(editorActivity.allPath[1], image);
            image2 = ImageHelper.decodeSampledBitmapFromResource(editorActivity.allPath[1], (int) (250 * densityMultiplyer + 0.5f), (int) (250 * densityMultiplyer + 0.5f));
            image2 = ExifUtil.rotateBitmap(editorActivity.allPath[1], image2);

            backgroundImage = ImageHelper.decodeSampledBitmapFromResource(editorActivity.allPath[0], (int) (250 * densityMultiplyer + 0.5f), (int) (250 * densityMultiplyer + 0.5f));
            backgroundImage = ExifUtil.rotateBitmap(editorActivity.allPath[0], backgroundImage);

            scaleFirst = initializeImage(backgroundImage);
            scaleSecond = initializeSecond(image2);

            // Centres each scaled photo on the mask: with mask width 720, photo width 500 and
            // scale 1.45, x = 360 − 250 × 1.45 = −2.5. Both halves use integer division before
            // scaling.
            currentXFirst = blenderMasks.width / 2 - (backgroundImage.getWidth() / 2)*scaleFirst;
            currentYFirst = blenderMasks.height / 2 - (backgroundImage.getHeight() / 2)*scaleFirst;
            currentXSecond = blenderMasks.width / 2 - (image2.getWidth() / 2)*scaleSecond;
            currentYSecond = blenderMasks.height / 2 - (image2.getHeight() / 2)*scaleSecond;
            // Draws the fitted photos on the UI thread before the task returns.
            publishProgress();

            TelmeLix.selectedPath = editorActivity.allPath[1];

            return true;
        }

        protected void onProgressUpdate(Void[] values) {
            // Renders each photo with a matching selection, copies the second render into image
            // for the mask, and leaves the mask selected.
            WHAT_IS_SELECTED = TelmeLix.BLENDER_SELECT_FIRST_IMAGE;
            changeImage(currentXFirst, currentYFirst, currentAngleFirst, scaleFirst);
            WHAT_IS_SELECTED = TelmeLix.BLENDER_SELECT_SECOND_IMAGE;
            changeImage(currentXSecond, currentYSecond, currentAngleSecond, scaleSecond);
            image = changeImageBitmap.copy(changeImageBitmap.getConfig(), true);
            WHAT_IS_SELECTED = TelmeLix.BLENDER_SELECT_BLENDER;

            imageForBlander.setTag(editorActivity.allPath[1]);

            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(Boolean result) {

            // CURRENT_BLENDER names the mask as "blender_N", and N − 1 is the zero-based id; if
            // the saved-placement arrays do not exist yet, this call creates them.
            changeBlenderMask(Integer.parseInt(TelmeLix.CURRENT_BLENDER.split("_")[1]) - 1);
            editorActivity.progressBar.setVisibility(View.GONE);
            editorActivity.progressBar.clearAnimation();

        }

        @Override
        protected void onCancelled() {
            editorActivity.progressBar.setVisibility(View.GONE);
            editorActivity.progressBar.clearAnimation();
        }
    }

    /**
     * Re-renders both photos from their committed placements, then changeBlenderMask(−1) saves the
     * mask placement and redraws the mask centred at scale 1.
     */
    public void update() {
        int tmp = WHAT_IS_SELECTED;
        WHAT_IS_SELECTED = TelmeLix.BLENDER_SELECT_FIRST_IMAGE;
        changeImage(currentXFirst, currentYFirst, currentAngleFirst, scaleFirst);
        WHAT_IS_SELECTED = TelmeLix.BLENDER_SELECT_SECOND_IMAGE;
        changeImage(currentXSecond, currentYSecond, currentAngleSecond, scaleSecond);
        WHAT_IS_SELECTED = tmp;

        changeBlenderMask(-1);
    }

    public void updateFirst() {
        // changeImage draws the bitmap chosen by WHAT_IS_SELECTED, so this placement reaches
        // backgroundImage only when the second photo is not selected.
        changeImage(currentXFirst, currentYFirst, currentAngleFirst, scaleFirst);
    }

    public void updateSecond() {
        // Likewise this draws image2 only when the second photo is selected.
        changeImage(currentXSecond, currentYSecond, currentAngleSecond, scaleSecond);
    }

    /**
     * Renders the selected photo into a new mask-size bitmap, scaled, with its top-left at (X, Y)
     * and rotated by angle degrees about its scaled centre. A second-photo render goes through the
     * mask via changeBlender and sets haveChanges; a first-photo render becomes the background
     * under the masked image. Example: a 200 by 100 photo at (10, 20) with scale 2 rotates about
     * (210, 120).
     */
    public void changeImage(float X, float Y, float angle, float scale) {
        matrix = new Matrix();

        if (WHAT_IS_SELECTED == TelmeLix.BLENDER_SELECT_SECOND_IMAGE) {
            changeImageBitmap = Bitmap.createBitmap(blenderMasks.width, blenderMasks.height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(changeImageBitmap);
            // Canvas transforms act on drawing in reverse order: the matrix scales each pixel, the
            // last translate moves it to (X, Y), then the translate–rotate–translate sequence
            // turns it about the pivot.
            canvas.translate(X + (image2.getWidth() / 2) * scale, Y + (image2.getHeight() / 2)*scale);
            canvas.rotate(angle);
            canvas.translate(-(X + (image2.getWidth() / 2)*scale), -(Y + (image2.getHeight() / 2)*scale));
            canvas.translate(X, Y);
            matrix.postScale(scale, scale);
            canvas.drawBitmap(image2, matrix, new Paint());
            changeBlender(-1, -1, changeImageBitmap);
            haveChanges = true;
        } else {
            changeImageBitmap = Bitmap.createBitmap(blenderMasks.width, blenderMasks.height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(changeImageBitmap);
            canvas.translate(X + (backgroundImage.getWidth() / 2) * scale, Y + (backgroundImage.getHeight() / 2)*scale);
            canvas.rotate(angle);
            canvas.translate(-(X + (backgroundImage.getWidth() / 2)*scale), -(Y + (backgroundImage.getHeight() / 2)*scale));
            canvas.translate(X, Y);
            matrix.postScale(scale, scale);
            canvas.drawBitmap(backgroundImage, matrix, new Paint());
            imageForBlander.setBackgroundDrawable(new BitmapDrawable(editorActivity.getResources(), changeImageBitmap));


        }

    }

}
