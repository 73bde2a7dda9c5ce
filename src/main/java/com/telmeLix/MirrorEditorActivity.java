/*
 * Adapts the shared editor screen to mirror editing: it supplies its own layout and, when the
 * mirror setting is on, shows the mirror holder and fills the tool menu with previous, next,
 * chooser and filter buttons. The chosen mirror lives in the static TelmeLix.CURRENT_MIRROR, kept
 * between 1 and the numOfMirrors string resource. Each change hands the working bitmap and the
 * center container's size to MirrorsController.setViewByMirrorType, then calls refreshAll.
 * Previous and next are dimmed to alpha 127 at the ends of that range and restored to 255
 * otherwise.
 */
package com.telmeLix;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.kovacnicaCmsLibrary.CMSMain;
import com.telmeLix.gpuimage.GPUImage;
import com.telmeLix.gpuimage.GPUImageFilter;
import com.telmeLix.helpers.ExifUtil;
import com.telmeLix.helpers.GPUImageGLSurfaceView;
import com.telmeLix.helpers.ImageHelper;
import com.telmeLix.helpers.appHelpers.TelmeLix;
import com.telmeLix.helpers.mirror.MirrorsController;
import com.telmeLix.models.Settings;

public class MirrorEditorActivity extends EditorActivity {

    /**
     * Reset to -1 at the end of every onCreate and overwritten with the position passed to
     * setImageWithFilter.
     */
    public static int MIRROR_FILTER_POSITION = -1;

    RelativeLayout mirrorHolder;

    MirrorsController mirrorsController;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Assigned before super.onCreate so the inherited setup already sees this layout.
        displayLayout = R.layout.activity_mirror_editor;

        super.onCreate(savedInstanceState);

        if (Settings.getInstance(getApplicationContext()).isMirror()) {
            initMirrorComponents();

            populateMirror();
        }

        // Cleared after the menu is populated, so a new screen starts with no recorded filter
        // position.
        MIRROR_FILTER_POSITION = -1;
    }

    @Override
    public void firstInitWindow() {
        mirrorHolder.setVisibility(View.VISIBLE);
        // Decodes a sampled copy of the first path at 250 scaled by scale, rounded to the nearest
        // pixel (scale 2.0 gives 500), then rotates it according to that file's EXIF data.
        image = ImageHelper.decodeSampledBitmapFromResource(allPath[0], (int) ((250) * scale + 0.5f), (int) ((250) * scale + 0.5f));
        image = ExifUtil.rotateBitmap(allPath[0], image);
        //start with the first mirror option
        TelmeLix.CURRENT_MIRROR = 1;
        if (!MirrorsController.CHANGE_IN_PROGRESS) {
            // Uses the layout params' size directly, unlike changesInAspectRatio, which falls back
            // to the measured size.
            mirrorsController.setViewByMirrorType(mirrorHolder, TelmeLix.CURRENT_MIRROR, image, centerContainer.getLayoutParams().width, centerContainer.getLayoutParams().height);
            mirrorHolder.setOnTouchListener(mirrorsController.mOnTouchListener);
            mirrorsController.refreshAll(mirrorHolder);
        }


        // The progress bar is hidden even when a change in progress stopped the mirror from being
        // built.
        progressBar.setVisibility(View.GONE);
        progressBar.clearAnimation();
    }

    /**
     * Rebuilds the view for the current index, then rescans the menu slots so the button dimming
     * matches that index.
     */
    public void changeMirror() {
        if (!MirrorsController.CHANGE_IN_PROGRESS) {
            mirrorsController.setViewByMirrorType(mirrorHolder, TelmeLix.CURRENT_MIRROR, image, centerContainer.getLayoutParams().width, centerContainer.getLayoutParams().height);
            mirrorHolder.requestLayout();
            mirrorsController.refreshAll(mirrorHolder);


            // Scans slots 0 to 5. Previous is dimmed only at mirror 1 and next only at the last
            // mirror; every other slot goes back to full alpha.
            for (int i = 0; i < 6; i++) {
                if (getImageViewByNumber(i, false).getTag() == Integer.valueOf(TelmeLix.MIRROR_PREVIOUS) && TelmeLix.CURRENT_MIRROR == 1) {
                    getImageViewByNumber(i, false).setAlpha(127);
                } else if (getImageViewByNumber(i, false).getTag() == Integer.valueOf(TelmeLix.MIRROR_NEXT) && TelmeLix.CURRENT_MIRROR == Integer.valueOf(getString(R.string.numOfMirrors))) {
                    getImageViewByNumber(i, false).setAlpha(127);
                } else {
                    getImageViewByNumber(i, false).setAlpha(255);
                }
            }
        }

    }


    @Override
    public void initMirrorComponents() {

    }

    @Override
    public void initView() {
        // Both the holder and the controller are assigned here, and firstInitWindow, changeMirror
        // and the click handlers dereference them.
        mirrorHolder = (RelativeLayout) findViewById(R.id.mirrorHolder);
        mirrorsController = new MirrorsController(getApplicationContext());
        if (Settings.getInstance(getApplicationContext()).isMirror()) {
            mirrorHolder.setVisibility(View.VISIBLE);
        }
        super.initView();
    }

    @Override
    public void initStaticValues() {
        super.initStaticValues();
        // After the inherited statics are reset, the mirror index starts again at the first
        // option.
        TelmeLix.CURRENT_MIRROR = 1;
    }

    /**
     * Marks MIRROR as the main type and fixes the slot layout: 1 previous, 2 next, 3 chooser, 4
     * filter, with each drawable looked up by name. Slot 0, fetched with true, gets the selected
     * background.
     */
    public void populateMirror() {

        toolMenuLayout.setVisibility(View.VISIBLE);

        currentMainType = TelmeLix.MIRROR;

        changeMainType(currentMainType);

        refreshAlloptions(TelmeLix.MIRROR);

        WHAT_IS_SELECTED = TelmeLix.BLENDER_SELECT_BLENDER;

        notifyWhatIsSelectChange(WHAT_IS_SELECTED);

        //set images and backgrounds for options
        getImageViewByNumber(1, false).setImageResource(getResources().getIdentifier("previous_btn", "drawable", this.getPackageName()));
        getImageViewByNumber(1, false).setTag(TelmeLix.MIRROR_PREVIOUS);
        getImageViewByNumber(1, false).setVisibility(View.VISIBLE);
        // At the first mirror there is nothing before it, so previous starts dimmed.
        if (TelmeLix.CURRENT_MIRROR == 1)
            getImageViewByNumber(1, false).setAlpha(127);

        getImageViewByNumber(2, false).setImageResource(getResources().getIdentifier("next_btn", "drawable", this.getPackageName()));
        getImageViewByNumber(2, false).setTag(TelmeLix.MIRROR_NEXT);
        getImageViewByNumber(2, false).setVisibility(View.VISIBLE);

        // numOfMirrors is parsed from a string resource each time; a non-numeric value would make
        // Integer.valueOf throw NumberFormatException.
        if (TelmeLix.CURRENT_MIRROR == Integer.valueOf(getString(R.string.numOfMirrors)))
            getImageViewByNumber(2, false).setAlpha(127);


        getImageViewByNumber(3, false).setImageResource(getResources().getIdentifier("icon_edit", "drawable", this.getPackageName()));
        getImageViewByNumber(3, false).setTag(TelmeLix.MIRROR_CHOSE);
        getImageViewByNumber(3, false).setVisibility(View.VISIBLE);

        getImageViewByNumber(4, false).setImageResource(getResources().getIdentifier("icon_filter", "drawable", this.getPackageName()));
        getImageViewByNumber(4, false).setTag(TelmeLix.MIRROR_FILTER);
        getImageViewByNumber(4, false).setVisibility(View.VISIBLE);

        // Four mirror options fill the menu; the MIRROR branch in clickedOnSomethingElse sets the sum
        // back to 6.
        toolMenuLayout.setWeightSum(4);
        getImageViewByNumber(0, true).setBackgroundResource(getResources().getIdentifier("footer_btn_selected", "drawable", this.getPackageName()));
    }

    @Override
    public void clickedOnSomethingElse(View v, int type) {
        // Looks the clicked view up again by its id and casts it to ImageView; the MIRROR branch
        // draws the selected background on it.
        ImageView current = (ImageView) findViewById(v.getId());
        // MIRROR reselects the main menu entry; if it was already the current type, the mirror chooser
        // opens as well.
        if (type == TelmeLix.MIRROR) {

            refreshAlloptions(type);
            visibilityToGone();

            toolMenuLayout.setWeightSum(6);
            current.setBackgroundResource(getResources().getIdentifier("footer_btn_selected", "drawable", this.getPackageName()));

            currentMainType = type;
            changeMainType(currentMainType);

            if (previousMainType == currentMainType) {
                openDialog(TelmeLix.MIRROR_CHOSE, false);
            }

            populateMirror();
        } else if (type == TelmeLix.MIRROR_CHOSE) {
            openDialog(TelmeLix.MIRROR_CHOSE, false);
        } else if (type == TelmeLix.MIRROR_PREVIOUS) {

            // PREVIOUS_MIRROR is recorded before the bounds check, so it is updated even when the
            // index is already 1. The next branch records it only after its check passes.
            TelmeLix.PREVIOUS_MIRROR = TelmeLix.CURRENT_MIRROR;

            if (TelmeLix.CURRENT_MIRROR - 1 >= 1) {
                if (!MirrorsController.CHANGE_IN_PROGRESS) {
                    // The pre-decrement sits inside the call, so the index moves only when no
                    // change is in progress; from 3, the controller receives 2.
                    mirrorsController.setViewByMirrorType(mirrorHolder, --TelmeLix.CURRENT_MIRROR, image, centerContainer.getLayoutParams().width, centerContainer.getLayoutParams().height);
                    mirrorHolder.requestLayout();

                    // After stepping back, the next mirror is reachable again, so the first slot
                    // tagged next is restored to full alpha.
                    for (int i = 0; i < 6; i++) {
                        if (getImageViewByNumber(i, false).getTag() == Integer.valueOf(TelmeLix.MIRROR_NEXT)) {
                            getImageViewByNumber(i, false).setAlpha(255);
                            break;
                        }
                    }
                    mirrorsController.refreshAll(mirrorHolder);
                    // The interstitial for the change-effect action is requested only after a step
                    // actually happened.
                    CMSMain.showInterstitialForActionID(this, getString(R.string.cms_change_effect));
                }
            }

            if (TelmeLix.CURRENT_MIRROR == 1)
                currentImage.setAlpha(127);

        } else if (type == TelmeLix.MIRROR_NEXT) {
            // With five mirrors, a click at 5 fails this check and leaves the index and the
            // buttons untouched.
            if (TelmeLix.CURRENT_MIRROR + 1 <= Integer.valueOf(getString(R.string.numOfMirrors))) {
                TelmeLix.PREVIOUS_MIRROR = TelmeLix.CURRENT_MIRROR;
                if (!MirrorsController.CHANGE_IN_PROGRESS) {
                    mirrorsController.setViewByMirrorType(mirrorHolder, ++TelmeLix.CURRENT_MIRROR, image, centerContainer.getLayoutParams().width, centerContainer.getLayoutParams().height);
                    mirrorHolder.requestLayout();

                    for (int i = 0; i < 6; i++) {
                        if (getImageViewByNumber(i, false).getTag() == Integer.valueOf(TelmeLix.MIRROR_PREVIOUS)) {
                            getImageViewByNumber(i, false).setAlpha(255);
                            break;
                        }
                    }
                    mirrorsController.refreshAll(mirrorHolder);
                    CMSMain.showInterstitialForActionID(this, getString(R.string.cms_change_effect));
                }
            }

            if (TelmeLix.CURRENT_MIRROR == Integer.valueOf(getString(R.string.numOfMirrors)))
                currentImage.setAlpha(127);

        } else if (type == TelmeLix.MIRROR_FILTER) {
            // setImageWithFilter decodes TelmeLix.selectedPath, so pointing it at the first path
            // makes every filter start from the original photo.
            TelmeLix.selectedPath = allPath[0];
            openDialog(TelmeLix.FILTER, false);
        }
    }

    @Override
    public void checkWhatToSelect(int currentMainType) {
        // With the mirror setting on, menu selection always rebuilds the mirror buttons instead of
        // using the inherited choice.
        if (Settings.getInstance(getApplicationContext()).isMirror()) {
            populateMirror();
        } else {
            super.checkWhatToSelect(currentMainType);
        }
    }

    @Override
    public void changesInAspectRatio() {
        // The null check covers an aspect change that arrives before firstInitWindow has decoded a
        // bitmap.
        if (image != null && !MirrorsController.CHANGE_IN_PROGRESS) {
            TelmeLix.PREVIOUS_MIRROR = TelmeLix.CURRENT_MIRROR;
            // Layout params can hold MATCH_PARENT (-1) or WRAP_CONTENT (-2); in that case the
            // container's measured width or height is used.
            mirrorsController.setViewByMirrorType(mirrorHolder, TelmeLix.CURRENT_MIRROR, image, centerContainer.getLayoutParams().width <= 0 ? centerContainer.getWidth() : centerContainer.getLayoutParams().width, centerContainer.getLayoutParams().height <= 0 ? centerContainer.getHeight() : centerContainer.getLayoutParams().height);
            mirrorsController.refreshAll(mirrorHolder);
        }
    }

    @Override
    public void setImageWithFilter(Context mContext, GPUImageFilter filter, int position) {


        // The source is decoded again on each call, so filters do not stack on an image that was
        // filtered before.
        GPUImage gpuImage = new GPUImage(mContext);
        gpuImage.setGLSurfaceView(new GPUImageGLSurfaceView(mContext));
        Bitmap tmp = ImageHelper.decodeSampledBitmapFromResource(TelmeLix.selectedPath, (int) ((250) * scale + 0.5f), (int) ((250) * scale + 0.5f));
        tmp = ExifUtil.rotateBitmap(TelmeLix.selectedPath, tmp);

        gpuImage.setImage(tmp);

        gpuImage.setFilter(filter);
        // The filtered bitmap replaces image, so later previous, next and aspect-ratio changes
        // show the filtered picture.
        image = gpuImage.getBitmapWithFilterApplied();

        TelmeLix.PREVIOUS_MIRROR = TelmeLix.CURRENT_MIRROR;
        // Unlike the other rebuild paths, this one does not check
        // MirrorsController.CHANGE_IN_PROGRESS.
        mirrorsController.setViewByMirrorType(mirrorHolder, TelmeLix.CURRENT_MIRROR, image, centerContainer.getLayoutParams().width, centerContainer.getLayoutParams().height);
        mirrorHolder.requestLayout();
        mirrorsController.refreshAll(mirrorHolder);

        MIRROR_FILTER_POSITION = position;
    }

    @Override
    public void iAmOnResume() {
        // On resume, the mirror menu is repopulated so the dimming matches the static index, which
        // may have changed.
        if (Settings.getInstance(getApplicationContext()).isMirror()) {
            populateMirror();
        }
    }
}
