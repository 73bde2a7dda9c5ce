/*
 * Adds a blend mode to the photo editor, where two chosen images are merged through a switchable
 * mask that BlenderController draws into imageForBlander. A strip of three option buttons switches
 * between editing the mask and editing the first or second image. Each option reconfigures tool
 * slots 1 to 3 with icons and tags whose values are the type constants that clickedOnSomethingElse
 * dispatches on. The state shared across these methods is the static WHAT_IS_SELECTED,
 * TelmeLix.selectedPath and the selectBackground flag. setImageWithFilter reads that state to
 * decide whether a filtered bitmap replaces the background image or the second image.
 */
package com.telmeLix;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.kovacnicaCmsLibrary.CMSMain;
import com.telmeLix.gpuimage.GPUImage;
import com.telmeLix.gpuimage.GPUImageFilter;
import com.telmeLix.helpers.ExifUtil;
import com.telmeLix.helpers.GPUImageGLSurfaceView;
import com.telmeLix.helpers.ImageHelper;
import com.telmeLix.helpers.appHelpers.TelmeLix;
import com.telmeLix.helpers.blender.BlenderController;
import com.telmeLix.helpers.blender.BlenderMasks;
import com.telmeLix.models.Settings;

/**
 * Extends the generic editor screen by overriding its lifecycle hooks and click dispatch rather
 * than adding its own entry points.
 */
public class BlenderEditorActivity extends EditorActivity{

   ImageView blenderOption1,blenderOption2,blenderOption3,tutorial;
   /**
    * Static, so the last chosen mode is shared by every instance of the screen; it starts in mask
    * mode, and populateBlender resets it to that mode.
    */
   public static int WHAT_IS_SELECTED = TelmeLix.BLENDER_SELECT_BLENDER;
   LinearLayout blenderLayout;
   /**
    * Receives the controller's touch listener, so gestures on the blended picture are handled by
    * BlenderController.
    */
   public ImageView imageForBlander;
   public BlenderController blenderController;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The layout id is stored before super.onCreate runs, so anything the base class does
        // during that call already sees this screen's layout.
        displayLayout = R.layout.activity_blender_editor;
        super.onCreate(savedInstanceState);

        // Uses toolMenuLayout, blenderLayout and the three option views, so these must already be
        // bound when onCreate reaches this call.
        populateBlender();
    }


    @Override
    public void firstInitWindow()
    {
        // Must come before loadImages, because the controller used on the next lines is created
        // here.
        initBlenderComponents();
        imageForBlander.setVisibility(View.VISIBLE);
        blenderController.loadImages();


        // The base window setup runs only after the blend view is visible and its images have
        // started loading.
        super.firstInitWindow();
    }



    public void initBlenderComponents()
    {
        // The masks are sized from the container's layout params as they are at this moment;
        // changesInAspectRatio pushes new sizes later.
        BlenderMasks blenderMasks = new BlenderMasks(centerContainer.getLayoutParams().width,
                centerContainer.getLayoutParams().height,this);


        imageForBlander = (ImageView) findViewById(R.id.imageForBlander);

        blenderController = new BlenderController(blenderMasks,imageForBlander,this);

        imageForBlander.setOnTouchListener(blenderController.onTouchListener);
    }
    @Override
    public void initView()
    {

        // The flag is cleared when the overlay is tapped, so while it stays false later initView
        // calls skip the tutorial.
        if(TelmeLix.DISPLAY_BLENDER_TUTORIAL){
            tutorial = (ImageView) findViewById(R.id.tutorial);
            tutorial.setImageResource(this.getResources().getIdentifier("blender_tutorial", "drawable",
                    this.getPackageName()));
            tutorial.setVisibility(View.VISIBLE);
            tutorial.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        v.setVisibility(View.GONE);
                        TelmeLix.DISPLAY_BLENDER_TUTORIAL = false;
                    }
                }
            );
        }
       // The option views are bound before super.initView, so they exist for any base logic that
       // runs in that call.
       blenderLayout = (LinearLayout) findViewById(R.id.blenderLayout);
       blenderOption1 = (ImageView)  findViewById(R.id.blenderOption1);
       blenderOption1.setOnClickListener(blenderClickListener);
       blenderOption2 = (ImageView)  findViewById(R.id.blenderOption2);
       blenderOption2.setOnClickListener(blenderClickListener);
       blenderOption3 = (ImageView)  findViewById(R.id.blenderOption3);
       blenderOption3.setOnClickListener(blenderClickListener);

       super.initView();
    }

    @Override
    public void initStaticValues()
    {
        super.initStaticValues();
        // Restores the saved mask name; on first run it writes the default "blender_1" and reads
        // it back, so CURRENT_BLENDER comes from the preferences in both branches.
        if(sharedpreferences.contains("Blenderkey")){
            TelmeLix.CURRENT_BLENDER = sharedpreferences.getString("Blenderkey","");
        }
        else
        {
            shared("Blenderkey","blender_1");
            TelmeLix.CURRENT_BLENDER = sharedpreferences.getString("Blenderkey","");
        }

    }

    /**
     * Every option button shares this listener; populateBlenderOptions tells them apart by view
     * id.
     */
    View.OnClickListener blenderClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            populateBlenderOptions(v);
        }
    };

    /**
     * First resets all three option icons to their unselected drawables, so only the tapped option
     * ends up highlighted.
     */
    public void populateBlenderOptions(View v)
    {

        blenderOption1.setImageResource(this.getResources().getIdentifier("icon_blender_switch",
                "drawable", this.getPackageName()));
        blenderOption2.setImageResource(this.getResources().getIdentifier("icon_picture1_switch",
                "drawable", this.getPackageName()));
        blenderOption3.setImageResource(this.getResources().getIdentifier("icon_picture2_switch",
                "drawable", this.getPackageName()));

        switch (v.getId())
        {
            case R.id.blenderOption1:
                // The chooser dialog opens only when mask mode was already active; a first tap
                // from an image mode just switches back to mask mode.
                if(WHAT_IS_SELECTED == TelmeLix.BLENDER_SELECT_BLENDER)
                {
                    openDialog(TelmeLix.BLENDER_CHOSE,false);
                }
                blenderOption1.setImageResource(this.getResources().getIdentifier("icon_blender_switch_sel",
                        "drawable", this.getPackageName()));

                // Slots 1 to 3 become previous, next and chooser, tagged with the constants
                // clickedOnSomethingElse handles for those actions.
                getImageViewByNumber(1,false).setImageResource(this.getResources().getIdentifier("previous_btn",
                        "drawable", this.getPackageName()));
                getImageViewByNumber(1,false).setTag(TelmeLix.BLENDER_PREVIOUS);
                getImageViewByNumber(1,false).setVisibility(View.VISIBLE);
                getImageViewByNumber(2,false).setImageResource(this.getResources().getIdentifier("next_btn",
                        "drawable", this.getPackageName()));
                getImageViewByNumber(2,false).setTag(TelmeLix.BLENDER_NEXT);
                getImageViewByNumber(2,false).setVisibility(View.VISIBLE);
                getImageViewByNumber(3,false).setImageResource(this.getResources().getIdentifier("icon_edit",
                        "drawable", this.getPackageName()));
                getImageViewByNumber(3,false).setTag(TelmeLix.BLENDER_CHOSE);
                getImageViewByNumber(3,false).setVisibility(View.VISIBLE);
                // The weight sum of 3 matches the three visible slots, so they share the bar width
                // equally.
                toolMenuLayout.setWeightSum(3);
                WHAT_IS_SELECTED = TelmeLix.BLENDER_SELECT_BLENDER;

                notifyWhatIsSelectChange(WHAT_IS_SELECTED);
                break;
            case R.id.blenderOption2:
                blenderOption2.setImageResource(this.getResources().getIdentifier("icon_picture1_switch_sel",
                        "drawable", this.getPackageName()));
                // Only two slots stay visible in image mode, so the weight sum drops to 2 and slot
                // 3 is hidden.
                toolMenuLayout.setWeightSum(2);
                getImageViewByNumber(1,false).setImageResource(this.getResources().getIdentifier("switch_icon",
                        "drawable", this.getPackageName()));
                getImageViewByNumber(1,false).setTag(TelmeLix.BLENDER_CHANGE_IMAGES);
                getImageViewByNumber(1,false).setVisibility(View.VISIBLE);
                getImageViewByNumber(2,false).setImageResource(this.getResources().getIdentifier("icon_filter",
                        "drawable", this.getPackageName()));
                getImageViewByNumber(2,false).setTag(TelmeLix.FILTER);
                getImageViewByNumber(2,false).setVisibility(View.VISIBLE);
                getImageViewByNumber(3,false).setVisibility(View.GONE);
                TelmeLix.selectedPath = allPath[0];
                // Tells setImageWithFilter that filtered results go to the controller's background
                // image rather than to the second image.
                selectBackground = true;
                WHAT_IS_SELECTED = TelmeLix.BLENDER_SELECT_FIRST_IMAGE;

                notifyWhatIsSelectChange(WHAT_IS_SELECTED);
                // After the listeners are notified, the path is chosen from the swap count: with
                // numOfChanges 3, 3 % 2 = 1 picks allPath[1], while option 3 takes (3 + 1) % 2 =
                // 0, so for a given count the two options pick different entries.
                TelmeLix.selectedPath = allPath[blenderController.numOfChanges % 2];
                break;
            case R.id.blenderOption3:
                blenderOption3.setImageResource(this.getResources().getIdentifier("icon_picture2_switch_sel",
                        "drawable", this.getPackageName()));
                toolMenuLayout.setWeightSum(2);

                getImageViewByNumber(1,false).setImageResource(this.getResources().getIdentifier("switch_icon",
                        "drawable", this.getPackageName()));
                getImageViewByNumber(1,false).setTag(TelmeLix.BLENDER_CHANGE_IMAGES);
                getImageViewByNumber(1,false).setVisibility(View.VISIBLE);
                getImageViewByNumber(2,false).setImageResource(this.getResources().getIdentifier("icon_filter",
                        "drawable", this.getPackageName()));
                getImageViewByNumber(2,false).setTag(TelmeLix.FILTER);
                getImageViewByNumber(2,false).setVisibility(View.VISIBLE);
                getImageViewByNumber(3,false).setVisibility(View.GONE);
                TelmeLix.selectedPath = allPath[1];
                // False routes filtered results into the second-image branch of
                // setImageWithFilter.
                selectBackground = false;
                WHAT_IS_SELECTED = TelmeLix.BLENDER_SELECT_SECOND_IMAGE;

                notifyWhatIsSelectChange(WHAT_IS_SELECTED);
                TelmeLix.selectedPath = allPath[(blenderController.numOfChanges + 1) % 2];
                break;

            default:
                break;
        }

    }


    /**
     * Puts the screen into mask mode: it highlights the blender tab, selects option 1 and
     * configures the same three slots as option 1 does, but without opening the chooser dialog.
     */
    public void populateBlender()
    {

        toolMenuLayout.setVisibility(View.VISIBLE);
        currentMainType = TelmeLix.BLENDER;
        changeMainType(currentMainType);//High light the blender option
        refreshAlloptions(TelmeLix.BLENDER);//refresh telmeLix section options

        blenderLayout.setVisibility(View.VISIBLE);
        blenderOption1.setImageResource(this.getResources().getIdentifier("icon_blender_switch_sel",
                "drawable", this.getPackageName()));
        blenderOption2.setImageResource(this.getResources().getIdentifier("icon_picture1_switch",
                "drawable", this.getPackageName()));
        blenderOption3.setImageResource(this.getResources().getIdentifier("icon_picture2_switch",
                "drawable", this.getPackageName()));

        WHAT_IS_SELECTED = TelmeLix.BLENDER_SELECT_BLENDER;

        notifyWhatIsSelectChange(WHAT_IS_SELECTED);
        // Pads the option strip 20 pixels on the left.
        blenderLayout.setPadding(20, 0, 0, 0);
        getImageViewByNumber(1,false).setImageResource(this.getResources().getIdentifier("previous_btn",
                "drawable", this.getPackageName()));
        getImageViewByNumber(1,false).setTag(TelmeLix.BLENDER_PREVIOUS);
        getImageViewByNumber(1,false).setVisibility(View.VISIBLE);
        getImageViewByNumber(2,false).setImageResource(this.getResources().getIdentifier("next_btn",
                "drawable", this.getPackageName()));
        getImageViewByNumber(2,false).setTag(TelmeLix.BLENDER_NEXT);
        getImageViewByNumber(2,false).setVisibility(View.VISIBLE);
        getImageViewByNumber(3,false).setImageResource(this.getResources().getIdentifier("icon_edit",
                "drawable", this.getPackageName()));
        getImageViewByNumber(3,false).setTag(TelmeLix.BLENDER_CHOSE);
        getImageViewByNumber(3,false).setVisibility(View.VISIBLE);
        toolMenuLayout.setWeightSum(3);
    }
    /**
     * Hides only the option strip; the tool slots are reset elsewhere by refreshAlloptions.
     */
    @Override
    public void visibilityToGone() {
        blenderLayout.setVisibility(View.GONE);
    }


    /**
     * Dispatches on the tag constant of the tapped slot or tab; types that match no branch do
     * nothing.
     */
    @Override
    public void clickedOnSomethingElse(View v,int type) {
        ImageView currentImageButton = (ImageView) findViewById(v.getId());
        if(type == TelmeLix.BLENDER){
            refreshAlloptions(type);
            // The weight sum of 6 set here is replaced by 3 when populateBlender runs at the end
            // of this branch.
            toolMenuLayout.setWeightSum(6);
            currentImageButton.setBackgroundResource(this.getResources().getIdentifier("footer_btn_selected",
                    "drawable", this.getPackageName()));
            currentMainType = type;
            changeMainType(currentMainType);
            // Matching types mean the blender tab was tapped while it was already the main type,
            // which opens the mask chooser.
            if(previousMainType == currentMainType)
            {
                openDialog(TelmeLix.BLENDER_CHOSE,false);
                populateBlenderOptions(findViewById(R.id.blenderOption1));
            }


            populateBlender();
        }

        else if(type == TelmeLix.BLENDER_CHANGE_IMAGES)
        {
            // Skips the swap while a previous one is still in progress, so repeated taps do not
            // start overlapping changes.
            if(!blenderController.changeImageInProgress)
            {
                blenderController.changeImages();
            }

        }
        else if(type == TelmeLix.BLENDER_PREVIOUS)
        {
            // Masks are numbered 0 to 19, so stepping back from 0 first sets 20 and the
            // pre-decrement then lands on 19, the last mask.
            if(blenderController.blenderMasks.blenderType == 0){
                blenderController.blenderMasks.blenderType = 20;
            }
            TelmeLix.PREVIOUS_BLENDER = TelmeLix.CURRENT_BLENDER;
            blenderController.changeBlenderMask(--blenderController.blenderMasks.blenderType);
            // The stored name is one above the mask index: index 19 becomes "blender_20", and
            // index 4 becomes "blender_5".
            TelmeLix.CURRENT_BLENDER = "blender_" + ((blenderController.blenderMasks.blenderType+1));
            // Each mask change may show the interstitial configured for this action id.
            CMSMain.showInterstitialForActionID(this,getString(R.string.cms_change_effect));
        }
        else if(type == TelmeLix.BLENDER_NEXT)
        {
            TelmeLix.PREVIOUS_BLENDER = TelmeLix.CURRENT_BLENDER;
            // Only the value passed in is reduced modulo 20; changeMask then stores it back in
            // blenderType. From 19 the field becomes 20, mask 0 is shown and "blender_1" is stored.
            blenderController.changeBlenderMask((++blenderController.blenderMasks.blenderType) % 20);
            // The name is built from the field after the call: from 4 the field becomes 5, mask 5
            // is shown and "blender_6" is stored.
            TelmeLix.CURRENT_BLENDER = "blender_" + ((blenderController.blenderMasks.blenderType + 1) );
            CMSMain.showInterstitialForActionID(this,getString(R.string.cms_change_effect));

        }
        else if(type == TelmeLix.BLENDER_CHOSE)
        {
            // Opens the chooser and also resets the option strip to mask mode so the slots match
            // the dialog's context.
            openDialog(TelmeLix.BLENDER_CHOSE,false);
            populateBlenderOptions(findViewById(R.id.blenderOption1));
        }
        return;
    }

    @Override
    public void checkWhatToSelect(int currentType) {
        // When the saved settings say the blender is active, the blend UI is restored instead of
        // the base class's selection.
        if(Settings.getInstance(getApplicationContext()).isBlender())
        {
            populateBlender();
        }
        else
            super.checkWhatToSelect(currentType);
    }

    @Override
    public void changesInAspectRatio() {
        super.changesInAspectRatio();
        // blenderController is only created in initBlenderComponents, so an aspect change before
        // that point only runs the base handling.
        if(blenderController != null) {
            blenderController.blenderMasks.width = centerContainer.getLayoutParams().width;
            blenderController.blenderMasks.height   = centerContainer.getLayoutParams().height;

            blenderController.update();
        }
    }


    @Override
    public void iAmOnResume() {
        // Re-applies the blend UI on resume whenever the saved settings mark the blender as
        // active.
        if(Settings.getInstance(getApplicationContext()).isBlender())
            populateBlender();
    }

    @Override
    public void setImageWithFilter(Context mContext, GPUImageFilter filter,int position) {
        GPUImage gpuImageLocal = new GPUImage(mContext);
        gpuImageLocal.setGLSurfaceView(
                new GPUImageGLSurfaceView(mContext));
         // Decodes at a bound of 250 dp-scaled pixels with rounding: scale 2 gives (int)(500.5) =
         // 500 for width and height.
         Bitmap tmp = ImageHelper.decodeSampledBitmapFromResource(
                TelmeLix.selectedPath,(int)(250*scale+0.5f),(int)(250*scale+0.5f));
        // Applies the file's stored orientation before filtering, so the filtered result is
        // upright.
        tmp = ExifUtil.rotateBitmap(TelmeLix.selectedPath,tmp);
        gpuImageLocal.setImage(tmp);


        gpuImageLocal.setFilter(filter);
        if(selectBackground)
        {
            blenderController.backgroundImage =  gpuImageLocal.getBitmapWithFilterApplied();
            blenderController.updateFirst();

        }
        else
        {
            image = gpuImageLocal.getBitmapWithFilterApplied();
            editorChanges.onImageChange(image);
            // A mutable copy gives the controller its own bitmap, independent of image, which is
            // reassigned two lines later.
            blenderController.image2 = image.copy(image.getConfig(),true);
            blenderController.updateSecond();
            // image then becomes a copy of the controller's changeImageBitmap, and the listeners
            // are notified of that bitmap as well.
            image = blenderController.changeImageBitmap.copy(blenderController.changeImageBitmap.getConfig(),true);
            editorChanges.onImageChange(image);
            // Clears haveChanges before calling changeBlender with -1 coordinates and a null
            // argument.
            blenderController.haveChanges = false;
            blenderController.changeBlender(-1,-1,null);
        }
        // The decoded source is recycled only after every filtered bitmap has been produced from
        // it.
        tmp.recycle();
        super.setImageWithFilter(mContext,filter,position);
    }

    @Override
    public void refreshAlloptions(int type) {
        blenderLayout.setVisibility(View.GONE);
        for(int i = 0; i <= 6;i++){
            getImageViewByNumber(i,true).setBackgroundColor(0);
            getImageViewByNumber(i,false).setVisibility(View.GONE);
            getImageViewByNumber(i,false).setAlpha(255);

            // The slot whose tag is compared equal to the requested type gets the selected-footer
            // background.
            if(Integer.valueOf(type) == getImageViewByNumber(i,true).getTag()){
                getImageViewByNumber(i,true).setBackgroundResource(this.getResources().getIdentifier("footer_btn_selected",
                        "drawable", this.getPackageName()));
            }
        }
    }
}
