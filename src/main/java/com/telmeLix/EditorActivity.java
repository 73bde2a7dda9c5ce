/*
 * Runs the photo editor screen: it loads the photo paths it was given into a WorkAreaView inside a
 * container sized to the current aspect ratio, and drives that view from two rows of image buttons
 * plus a text-editing panel. Each button's tag holds an action type; a main-row click picks a
 * section and refills the tool row, while a tool click acts on the work area's selected or last
 * image. Text is typed into a hidden EditText whose watcher re-renders the text image on every
 * change, and a Handler loop blinks a cursor image while the text is empty. Much of the state is
 * static and shared with WorkAreaView and TelmeLix, so initStaticValues resets it on each create,
 * and sizing waits for the first window focus. Finishing renders the center container to a bitmap
 * that is handed to FinishActivity.
 */
package com.telmeLix;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Xfermode;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.kovacnicaCmsLibrary.CMSActivity;
import com.kovacnicaCmsLibrary.CMSMain;
import com.telmeLix.adapters.FontAdapter;
import com.telmeLix.adapters.TextColorGridAdapter;
import com.telmeLix.customComponents.CustomDialog;
import com.telmeLix.customComponents.WorkAreaView;
import com.telmeLix.gpuimage.GPUImage;
import com.telmeLix.gpuimage.GPUImageFilter;
import com.telmeLix.gpuimage.GPUImageView;
import com.telmeLix.helpers.ExifUtil;
import com.telmeLix.helpers.FontItem;
import com.telmeLix.helpers.Frame;
import com.telmeLix.helpers.GPUImageGLSurfaceView;
import com.telmeLix.helpers.appHelpers.TelmeLix;
import com.telmeLix.helpers.appHelpers.Resources;
import com.telmeLix.helpers.textHelpers.TextOptions;
import com.telmeLix.models.Font;
import com.telmeLix.models.Settings;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Besides the editor's own work, it receives WorkAreaView.OnSelectInterface callbacks once
 * onWindowFocusChanged passes it to workArea.setListener. The empty public methods in this class
 * are hooks that a subclass can override; each is called at one fixed point described where it is
 * declared.
 */
public class EditorActivity extends CMSActivity implements WorkAreaView.OnSelectInterface, GPUImageView.OnPictureSavedListener {


    /**
     * Callbacks for one listener registered through setListener; changeMainType and
     * notifyWhatIsSelectChange forward to it only when a listener is set, so with none they do
     * nothing.
     */
    public interface EditorChanges {
        void onCurrentMainTypeChange(int currentMainType);

        void onImageChange(Bitmap b);

        void onWhatIsSelectedChanges(int whatIsSelected);
    }


    /**
     * Static so the static changeLastSticker can reach it; it holds the view of the most recently
     * created editor, assigned in onCreate once the layout is inflated.
     */
    public static WorkAreaView workArea;
    public boolean isCMSReady;
    public Bitmap image, image2;
    public String[] allPath;
    /**
     * The section whose tools fill the tool row; -1 means none, which onCreate and the finish
     * button set. Being static, it outlives this instance until the next onCreate.
     */
    public static int currentMainType;
    /**
     * Value of currentMainType before the latest main-row click; when the two are equal the same
     * section was tapped twice, which reopens the add flow for photos, stickers and texts.
     */
    int previousMainType;
    /**
     * Copy of the hidden field's text after each change; when it is empty, the text-edit button
     * restarts the blinking cursor.
     */
    String currentText = "";
    /**
     * The tool view that was clicked last; the trash branches swap its icon, so they rely on the
     * click having come from the trash view itself.
     */
    public static ImageView currentImage;
    /**
     * The field that receives keyboard input for text; its TextWatcher turns each change into a
     * rendered text image on the work area.
     */
    public EditText hidenEdit;
    /**
     * Preference file and key names: the aspect under AspectValue and the chosen font file under
     * FontValue are written through shared and read back in initStaticValues.
     */
    public static final String MyPREFERENCES = "MyPrefs";
    public static final String BackGroundValue = "BackGroundkey";
    public static final String FontValue = "Fontkey";
    public static final String AspectValue = "AspectKey";
    public static final String BlenderValue = "Blenderkey";
    /**
     * Opacity of the text fill and of its outline, sent to makeBitmapByText on every redraw; both
     * use the 0 to 255 range of the opacity bar and are reset to 255 by initStaticValues and
     * onNewText.
     */
    public static int CURRENT_OPACITY = 255, CURRENT_OUTLINE_OPACITY = 255;
    public static SharedPreferences sharedpreferences;
    public Bitmap backgroundImage;
    public boolean selectBackground = true;
    /**
     * Gates the layout listener: a shrinking root height closes the text panel only while this is
     * true. The font, color and outline buttons clear it before hiding the keyboard, so hiding the
     * keyboard for them keeps the panel open.
     */
    public static boolean permissionToCloseTextOptions = false;
    /**
     * Height of the tool row, stored when text editing starts and subtracted from the container
     * height to get TelmeLix.CURRENT_KEYBOARD_TOP in the layout listener.
     */
    static int toolMenuHeight = 0;
    /**
     * True from initStaticValues until the first window focus has done the size-dependent setup;
     * setAspectRation also skips its final requestLayout while it is true.
     */
    static boolean firstIn;
    /**
     * startFromEditText makes the watcher redraw the existing text image at lastTextImagePosition
     * instead of drawing a new one; isSticker is set whenever the sticker or photo tool rows are
     * filled.
     */
    public static boolean startFromEditText, isSticker;
    /**
     * Chooses where a picked color and the opacity bar go: the outline when true, the text fill
     * when false. The outline panel sets it and the color panel clears it.
     */
    public static boolean outlineSettings;
    /**
     * Set by the layout listener when the height taken from the root view grows, which is when the
     * keyboard appears; closeEditText and onBackPressed act on the text panel only while it is
     * true.
     */
    public static boolean isTextOptionsUp;
    /**
     * Whether the cursor blink loop keeps re-posting itself; clearing it without removeCallbacks
     * still ends the loop, because a queued run checks it first and then stops.
     */
    public static boolean isupdateTimerThreadRun = false;
    /**
     * Passed as the last argument of makeBitmapByText from the watcher; a new text starts with
     * false and it turns true after the first non-empty string has been drawn.
     */
    public static boolean lastValueValid;
    public static boolean isKeyboardVisible;
    /**
     * When true the blinking cursor is drawn over the last text image, at its center, twice its
     * scale and its angle; when false it sits at the center of centerContainer with scale 1 and no
     * rotation.
     */
    public static boolean cursorLookAtLastPlace = false;
    /**
     * Lets the toast about deleting the last photo appear only once; it is armed again after a
     * photo delete succeeds.
     */
    boolean toastPhoto = true;
    /**
     * Layout inflated by onCreate; as a plain field it can be changed before onCreate's
     * setContentView runs.
     */
    public int displayLayout = R.layout.activity_editor;
    private RelativeLayout bannerLayout;
    /**
     * Nav bar height from getNavBarHeight, taken as the height difference the layout listener sees
     * with no keyboard; reaching it again counts as the keyboard being fully gone.
     */
    public static int pomerajTastature = 0;
    /**
     * Previous and latest difference between the root view's height and rootLayout's height,
     * updated on each layout pass; comparing them tells whether the keyboard opened or closed.
     */
    static int predhodnaVisinaTastature = 0, trenutnaVisinaTastature = 0;
    /**
     * Center of centerContainer, written on each blink tick and used as the cursor position for a
     * new text.
     */
    float cursorY, cursorX;

    /**
     * draw your layer here
     **/
    public void initMirrorComponents() {
    }


    static int previousSelectedFont = -1;
    /**
     * Tells dialogClickListener which confirmation is on screen: 0 asks to leave the editor, 1
     * asks to erase the drawing.
     */
    int yesNoChooseMeaning;

    /**
     * applies a picked color to the last text, either as text or outline color
     **/
    TextColorGridAdapter.CustomDialogInterface gridInterface = new TextColorGridAdapter.CustomDialogInterface() {
        // Returns true only when the image at WorkAreaView.lastTextImagePosition is a text and was
        // redrawn in the picked color; any exception is printed and gives false.
        public boolean onClick(int color) {


            try {
                boolean ret = false;
                // Only text images (type 2) carry TextOptions in characteristic, so the type is
                // checked before the cast.
                if (workArea.getImage(WorkAreaView.lastTextImagePosition).resourceType == 2) {

                    TextOptions t = (TextOptions) workArea.getImage(WorkAreaView.lastTextImagePosition).characteristic;
                    String text = t.text;
                    WorkAreaView.isFirstText = false;
                    // The outline mode replaces only the outline color and keeps the text color;
                    // the fill mode does the opposite. Either way the color also becomes the
                    // TelmeLix default for new texts.
                    if (outlineSettings) {
                        workArea.makeBitmapByText(text, CURRENT_OPACITY, t.textColor, t.font, CURRENT_OUTLINE_OPACITY, color, t.outlineWidth, true);
                        ret = true;
                        TelmeLix.CURRENT_OUTLINE_COLOR = color;

                    } else {
                        workArea.makeBitmapByText(text, CURRENT_OPACITY, color, t.font, CURRENT_OUTLINE_OPACITY, t.outlineColor, t.outlineWidth, true);
                        TelmeLix.CURRENT_TEXT_COLOR = color;
                        ret = true;
                        // The cursor bitmap is re-tinted so that the blinking cursor matches the
                        // new text color.
                        changeCursorColor(TelmeLix.CURRENT_TEXT_COLOR);
                    }

                }
                return ret;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return false;
        }
    };

    /**
     * back and finish buttons
     **/
    View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Back asks for confirmation; the answer goes to dialogClickListener with
            // yesNoChooseMeaning 0, which leaves the editor.
            if (v.getId() == R.id.buttonBack) {
                yesNoChooseMeaning = 0;
                AlertDialog.Builder builder = new AlertDialog.Builder(EditorActivity.this);
                builder.setMessage(EditorActivity.this.getString(R.string.GoBackFromEditorMessage))
                        .setPositiveButton(EditorActivity.this.getString(R.string.GoBackFromEditorYes), dialogClickListener)
                        .setNegativeButton(EditorActivity.this.getString(R.string.GoBackFromEditorNo), dialogClickListener).show();
            } else if (v.getId() == R.id.buttonFinish) {
                /* After prepare image for saving intent switch to finish*/
                workArea.nothingSelected();
                // Selection and draw mode are cleared before the snapshot of centerContainer is
                // taken, so the picture is captured in its unselected state.
                WorkAreaView.DRAW_MODE = false;
                Bitmap b = getViewBitmap(centerContainer);
                if (b != null) {
                    // The snapshot is copied again into a mutable bitmap for TelmeLix.finishBitmap
                    // and the intermediate one is recycled; a null snapshot leaves finishBitmap
                    // with its previous value.
                    TelmeLix.finishBitmap = b.copy(b.getConfig(), true);
                    b.recycle();
                }
                Intent i = new Intent(EditorActivity.this, FinishActivity.class);
                EditorActivity.this.startActivity(i);
                // FinishActivity is handed this editor after it is started; the main type then
                // goes back to -1 so the editor shows no section when it returns.
                FinishActivity.setEditor(EditorActivity.this);
                currentMainType = -1;
                previousMainType = -1;
                changeMainType(currentMainType);
            }

        }
    };
    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    switch (yesNoChooseMeaning) {
                        // Leave: defaults are reset and MainActivity is started before the work
                        // area is emptied and this activity finishes.
                        case 0:
                            TelmeLix.isStartedFromEditor = false;
                            TelmeLix.resetToDefaults();
                            Intent i = new Intent(EditorActivity.this, MainActivity.class);
                            startActivity(i);
                            workArea.removeAllImages();
                            finish();
                            break;
                        case 1:
                            // Erase: the drawing canvas is cleared with PorterDuff CLEAR, which
                            // makes every pixel transparent, and the drawn and undone path and
                            // paint lists are emptied so undo and redo have nothing left; both of
                            // their icons are shown disabled.
                            workArea.mCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                            workArea.paths.clear();
                            workArea.paints.clear();
                            workArea.undonePaints.clear();
                            workArea.undonePaths.clear();
                            toolOption4.setImageResource(getResources().getIdentifier("icon_undo_button_disabled", "drawable", EditorActivity.this.getPackageName()));
                            toolOption5.setImageResource(getResources().getIdentifier("icon_redo_button_disabled", "drawable", EditorActivity.this.getPackageName()));
                            workArea.setDraw();
                            workArea.invalidate();
                            // Both lists are empty at this point, so the last draw tool slot,
                            // numbered drawResIDs.size(), gets the disabled trash icon.
                            if (workArea.undonePaths.size() == 0 && workArea.paths.size() == 0) {
                                ImageView im = getImageViewByNumber(Settings.drawResIDs.size(), false);
                                im.setImageResource(getResources().getIdentifier("icon_trash_disabled", "drawable", EditorActivity.this.getPackageName()));
                            }

                            if (CMSMain.isADreadyForActionID(EditorActivity.this, getString(R.string.cms_click))) {
                                CMSMain.showInterstitialForActionID(EditorActivity.this, getString(R.string.cms_click));
                            }
                            break;
                    }
                    break;

                // Declining either question only offers an interstitial when the CMS library has
                // one ready for the click action.
                case DialogInterface.BUTTON_NEGATIVE:
                    if (CMSMain.isADreadyForActionID(EditorActivity.this, getString(R.string.cms_click))) {
                        CMSMain.showInterstitialForActionID(EditorActivity.this, getString(R.string.cms_click));
                    }
                    break;
            }
        }
    };

    /**
     * On click over main and tool menu
     **/
    View.OnClickListener mainButtonClickListener = new View.OnClickListener() {
        // Serves both button rows: each view's tag is parsed as an int type. Tags from -2 to 5
        // switch the main section and refill the tool row; any other tag runs a tool action on the
        // work area. Both paths end in clickedOnSomethingElse unless a branch returns early.
        @Override
        public void onClick(View v) {
            // Saved before the switch so that a second tap on the same section can be recognized
            // below.
            previousMainType = currentMainType;
            int type;
            ImageView current = (ImageView) EditorActivity.this.findViewById(v.getId());
            type = Integer.parseInt(current.getTag().toString());

            // Every click leaves draw mode and clears the highlight on tool slots 1 and 3, the two
            // slots the brush and erase clicks highlight in turn; the DRAW section and the BRUSH
            // click turn draw mode back on.
            WorkAreaView.DRAW_MODE = false;
            getImageViewByNumber(1, false).setBackgroundColor(Color.TRANSPARENT);
            getImageViewByNumber(3, false).setBackgroundColor(Color.TRANSPARENT);
            if (type >= -2 && type <= 5) {
                refreshAlloptions(type);
                visibilityToGone();
                // refreshAlloptions has hidden every tool slot, so each section below shows only
                // the slots it fills.
                toolMenuLayout.setWeightSum(6);
                current.setBackgroundResource(getResources().getIdentifier("footer_btn_selected", "drawable", EditorActivity.this.getPackageName()));
                currentMainType = type;
                changeMainType(currentMainType);

                if (type == TelmeLix.FORMAT) {
                    populateFormat();
                } else if (type == TelmeLix.PHOTO) {
                    // Tapping PHOTO while already in it opens MainActivity to pick more photos,
                    // unless the editor is in single-photo mode or TelmeLix.MAX_PHOTOS is reached;
                    // the result returns through onActivityResult with request code 1.
                    if (previousMainType == currentMainType
                            && !Settings.getInstance(EditorActivity.this.getApplication()).isSinglePhoto()
                            && TelmeLix.NUM_OF_SELECTED_IMAGES < TelmeLix.MAX_PHOTOS) {
                        Intent i = new Intent(EditorActivity.this, MainActivity.class);
                        EditorActivity.this.startActivityForResult(i, 1);
                    }
                    populatePhotoFooter();
                    // Image types as used throughout this class: 0 sticker, 1 photo, 2 text, 3
                    // frame and 4 the blinking cursor.
                    workArea.selectLastImageByType(1);

                } else if (type == TelmeLix.STICKERS) {
                    EditorActivity.this.toolMenuLayout.setVisibility(View.VISIBLE);
                    isSticker = true;
                    for (int i = 1; i <= Settings.stickersResIDs.size(); i++) {
                        getImageViewByNumber(i, false).setImageResource(Settings.stickersResIDs.get(i - 1).first);
                        getImageViewByNumber(i, false).setTag(Settings.stickersResIDs.get(i - 1).second);
                        getImageViewByNumber(i, false).setVisibility(View.VISIBLE);
                    }
                    // The sticker picker opens by itself when there are no stickers yet or when
                    // STICKERS is tapped a second time, as long as the sticker count is below
                    // TelmeLix.MAX_PHOTOS, the same limit used for photos and texts.
                    if ((TelmeLix.NUM_OF_STICKERS == 0 || previousMainType == currentMainType) && TelmeLix.NUM_OF_STICKERS < TelmeLix.MAX_PHOTOS) {
                        openDialog(TelmeLix.ADD, false);
                    }

                    workArea.selectLastImageByType(0);
                } else if (type == TelmeLix.TEXT) {
                    // The text section fills its tool row from stickersResIDs as well, so it shows
                    // the same tool set as the sticker section.
                    for (int i = 1; i <= Settings.stickersResIDs.size(); i++) {
                        getImageViewByNumber(i, false).setImageResource(Settings.stickersResIDs.get(i - 1).first);
                        getImageViewByNumber(i, false).setTag(Settings.stickersResIDs.get(i - 1).second);
                        getImageViewByNumber(i, false).setVisibility(View.VISIBLE);
                    }
                    // As with stickers, a new text starts by itself when there is none yet or when
                    // TEXT is tapped again, while the text count stays below TelmeLix.MAX_PHOTOS.
                    if ((TelmeLix.NUM_OF_TEXT == 0 || previousMainType == currentMainType) && TelmeLix.NUM_OF_TEXT < TelmeLix.MAX_PHOTOS) {
                        openKeyboardAndAllTextOptions();
                    }

                    workArea.selectLastImageByType(2);
                } else if (type == TelmeLix.DRAW) {
                    EditorActivity.this.toolMenuLayout.setVisibility(View.VISIBLE);
                    // Draw mode is switched on before setDraw, and slot 1 starts highlighted.
                    WorkAreaView.DRAW_MODE = true;
                    workArea.setDraw();
                    getImageViewByNumber(1, false).setBackgroundResource(getResources().getIdentifier("sub_footer_btn_selected", "drawable", EditorActivity.this.getPackageName()));

                    for (int i = 1; i <= Settings.drawResIDs.size(); i++) {
                        getImageViewByNumber(i, false).setImageResource(Settings.drawResIDs.get(i - 1).first);
                        getImageViewByNumber(i, false).setTag(Settings.drawResIDs.get(i - 1).second);
                        getImageViewByNumber(i, false).setVisibility(View.VISIBLE);
                    }

                    // The trash sits at the last draw slot; it is shown disabled when nothing has
                    // been drawn or undone.
                    if (getImageViewByNumber(Settings.drawResIDs.size(), false).getTag() == Integer.valueOf(TelmeLix.CLEAR)
                            && workArea.undonePaths.size() == 0 && workArea.paths.size() == 0) {

                        getImageViewByNumber(Settings.drawResIDs.size(), false).setImageResource(getResources().getIdentifier("icon_trash_disabled", "drawable", EditorActivity.this.getPackageName()));
                    }

                    // Undo is disabled when there are no drawn paths and redo when there are no
                    // undone ones.
                    toolOption4.setImageResource(workArea.paths.size() == 0 ? getResources().getIdentifier("icon_undo_button_disabled", "drawable", EditorActivity.this.getPackageName()) : getResources().getIdentifier("icon_undo_button", "drawable", EditorActivity.this.getPackageName()));
                    toolOption5.setImageResource(workArea.undonePaths.size() == 0 ? getResources().getIdentifier("icon_redo_button_disabled", "drawable", EditorActivity.this.getPackageName()) : getResources().getIdentifier("icon_redo_button", "drawable", EditorActivity.this.getPackageName()));

                    // Builds the color button: a 120x120 square of the draw color is scaled onto
                    // the mask and kept, by SRC_IN, only where the mask is opaque; the picker icon
                    // is then drawn behind it with DST_OVER. The result is copied into tool slot
                    // 2, so every temporary bitmap can be recycled afterwards.
                    Bitmap image = Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888);
                    image.eraseColor(TelmeLix.CURRENT_DRAW_COLOR);
                    Bitmap mask = BitmapFactory.decodeResource(getResources(), getResources().getIdentifier("icon_pick_color_mask", "drawable", EditorActivity.this.getPackageName()));
                    Bitmap pomBM = Bitmap.createBitmap(mask.getWidth(), mask.getHeight(), Bitmap.Config.ARGB_4444);

                    Canvas c = new Canvas(pomBM);
                    Paint p = new Paint();
                    p.setAntiAlias(true);
                    p.setFilterBitmap(true);
                    p.setDither(false);
                    Matrix m = new Matrix();
                    c.drawBitmap(mask, m, p);
                    Matrix mx = new Matrix();
                    // The scale maps the 120x120 square onto the mask size; a 60x60 mask, for
                    // example, gives 0.5 on both axes.
                    mx.postScale((float) mask.getWidth() / (float) image.getWidth(), (float) mask.getHeight() / (float) image.getHeight());
                    Xfermode xfer = new PorterDuffXfermode(PorterDuff.Mode.SRC_IN);
                    p.setXfermode(xfer);
                    c.drawBitmap(image, mx, p);

                    m = new Matrix();
                    xfer = new PorterDuffXfermode(PorterDuff.Mode.DST_OVER);
                    p.setXfermode(xfer);


                    Bitmap bmp = BitmapFactory.decodeResource(getResources(), getResources().getIdentifier("icon_pick_color", "drawable", EditorActivity.this.getPackageName()));

                    c.drawBitmap(bmp, m, p);
                    getImageViewByNumber(2, false).setImageBitmap(pomBM.copy(pomBM.getConfig(), true));

                    image.recycle();
                    mask.recycle();
                    pomBM.recycle();
                    bmp.recycle();


                }
            } else {


                // Tool actions: the clicked view is stored in currentImage so later branches can
                // change its icon.
                currentImage = (ImageView) EditorActivity.this.findViewById(v.getId());
                type = Integer.parseInt(currentImage.getTag().toString());
                if (type == TelmeLix.ASPECT || type == TelmeLix.BACKGROUND || type == TelmeLix.FRAME || type == TelmeLix.STICKERS) {
                    openDialog(Integer.parseInt(currentImage.getTag().toString()), false);

                } else if (type == TelmeLix.FILTER) {
                    // Blender and picture-in-picture modes open the filter dialog at once; in
                    // other modes it opens only for a photo, selecting the last photo first when
                    // nothing is selected.
                    if (Settings.getInstance(getApplicationContext()).isBlender()) {
                        openDialog(Integer.parseInt(currentImage.getTag().toString()), false);
                    } else if (Settings.getInstance(getApplicationContext()).isPip()) {
                        openDialog(Integer.parseInt(currentImage.getTag().toString()), false);
                    } else {
                        if (workArea.isImageSelected()) {
                            if (workArea.getSelectedImage().resourceType == 1) {
                                openDialog(Integer.parseInt(currentImage.getTag().toString()), false);
                            }
                        } else {
                            workArea.selectLastImageByType(1);
                            if (workArea.getSelectedImage().resourceType == 1) {
                                openDialog(Integer.parseInt(currentImage.getTag().toString()), false);
                            }
                        }
                    }
                } else if (type == TelmeLix.DUPLICATE) {
                    // A duplicate needs a selection; a selected image with a null b returns early
                    // and skips clickedOnSomethingElse.
                    if (workArea.isImageSelected()) {
                        WorkAreaView.lookAtLastValues = true;
                        // Each duplicate is placed 40 right and down from the last position,
                        // wrapping at the work area edges: with a width of 1080, lastX 1050
                        // becomes 1090 % 1080 = 10.
                        WorkAreaView.lastX = (WorkAreaView.lastX + 40) % workArea.getWidth();
                        WorkAreaView.lastY = (WorkAreaView.lastY + 40) % workArea.getHeight();
                        WorkAreaView.Img im = workArea.getSelectedImage();
                        if (im.b == null) {
                            return;
                        }
                        Bitmap b = im.b.copy(im.b.getConfig(), true);
                        String path = im.path;
                        // addImage gets its own copy, and the local copy b is recycled at the end.
                        // The new image is appended, so index getNumOfImages() - 1 addresses it.
                        boolean added = workArea.addImage(b.copy(b.getConfig(), true), im.resourceType, im.characteristic);
                        // The duplicate keeps the source's nativeBitmap, or the current bitmap
                        // when there is none, along with its flips and filter position, so later
                        // flips and filters start from the same base as the source.
                        if (im.nativeBitmap != null) {
                            workArea.getImage(workArea.getNumOfImages() - 1).nativeBitmap = im.nativeBitmap.copy(im.nativeBitmap.getConfig(), true);
                        } else {
                            workArea.getImage(workArea.getNumOfImages() - 1).nativeBitmap = im.b.copy(im.b.getConfig(), true);
                        }
                        workArea.getImage(workArea.getNumOfImages() - 1).flipX = im.flipX;
                        workArea.getImage(workArea.getNumOfImages() - 1).flipY = im.flipY;
                        workArea.getImage(workArea.getNumOfImages() - 1).filterPosition = im.filterPosition;
                        workArea.selectLastImageByType(im.resourceType);
                        workArea.getImage(workArea.getNumOfImages() - 1).path = path;

                        if (getImageViewByTypeInTag(TelmeLix.TRASH, false) != null) {
                            getImageViewByTypeInTag(TelmeLix.TRASH, false).setImageResource(getResources().getIdentifier("icon_trash", "drawable", EditorActivity.this.getPackageName()));
                        }
                        // Texts are counted here because addImage does not count them; added keeps
                        // a copy that was not added from being counted.
                        if (workArea.getImage(workArea.getNumOfImages() - 1).resourceType == 2 && added) {
                            TelmeLix.NUM_OF_TEXT++;
                        }
                        if (b != null) {
                            b.recycle();
                        }
                    }

                } else if (type == TelmeLix.TRASH) {
                    // The type is read from the last image in the list; removeSelected then
                    // deletes the current selection, and the last image of that type is selected
                    // next.
                    if (workArea.getLastImage() != null) {
                        int resourceType = workArea.getLastImage().resourceType;
                        if (resourceType == 1) {
                            // Photos are recounted from the list first. With one photo or fewer
                            // nothing is removed: the toast shows once and the click returns
                            // early.
                            TelmeLix.NUM_OF_SELECTED_IMAGES = workArea.countImagesByType(1);
                            if (TelmeLix.NUM_OF_SELECTED_IMAGES <= 1) {
                                if (toastPhoto) {
                                    toastPhoto = false;
                                    Toast.makeText(getApplicationContext(), getString(R.string.delete_last_photo), Toast.LENGTH_SHORT).show();
                                }
                                return;
                            } else {
                                // With exactly 2 photos the delete leaves 1, so the trash is
                                // disabled at once.
                                if (TelmeLix.NUM_OF_SELECTED_IMAGES == 2) {
                                    currentImage.setImageResource(getResources().getIdentifier("icon_trash_disabled", "drawable", EditorActivity.this.getPackageName()));
                                }
                                toastPhoto = true;
                                workArea.removeSelected();
                                workArea.selectLastImageByType(resourceType);
                            }
                        } else if (resourceType == 0) {

                            // Sticker and text counts come from TelmeLix. At 1 the delete empties
                            // the section, so the trash is disabled and checkWhatToSelect moves to
                            // the section of the top image.
                            if (TelmeLix.NUM_OF_STICKERS == 0) {
                                Toast.makeText(getApplicationContext(), getString(R.string.delete_sticker), Toast.LENGTH_SHORT).show();
                            } else if (TelmeLix.NUM_OF_STICKERS == 1) {
                                workArea.removeSelected();
                                workArea.selectLastImageByType(resourceType);
                                currentImage.setImageResource(getResources().getIdentifier("icon_trash_disabled", "drawable", EditorActivity.this.getPackageName()));
                                checkWhatToSelect(0);
                            } else {
                                workArea.removeSelected();
                                workArea.selectLastImageByType(resourceType);
                            }
                        } else if (resourceType == 2) {

                            if (TelmeLix.NUM_OF_TEXT == 0) {
                                Toast.makeText(getApplicationContext(), getString(R.string.delete_text), Toast.LENGTH_SHORT).show();
                            } else if (TelmeLix.NUM_OF_TEXT == 1) {
                                workArea.removeSelected();
                                workArea.selectLastImageByType(resourceType);
                                currentImage.setImageResource(getResources().getIdentifier("icon_trash_disabled", "drawable", EditorActivity.this.getPackageName()));
                                checkWhatToSelect(2);
                            } else {
                                workArea.removeSelected();
                                workArea.selectLastImageByType(resourceType);
                            }
                        }
                        if (CMSMain.isADreadyForActionID(EditorActivity.this, getString(R.string.cms_click))) {
                            CMSMain.showInterstitialForActionID(EditorActivity.this, getString(R.string.cms_click));
                        }
                    } else {
                        // With no image at all the trash is disabled and checkWhatToSelect(2) is
                        // asked for another section.
                        currentImage.setImageResource(getResources().getIdentifier("icon_trash_disabled", "drawable", EditorActivity.this.getPackageName()));
                        checkWhatToSelect(2);

                    }
                } else if (type == TelmeLix.ADD && currentMainType == TelmeLix.PHOTO) {
                    // Adding a photo past TelmeLix.MAX_PHOTOS shows a toast and returns early;
                    // otherwise the picker opens with request code 1.
                    if (TelmeLix.NUM_OF_SELECTED_IMAGES >= TelmeLix.MAX_PHOTOS) {
                        Toast.makeText(getApplicationContext(), getString(R.string.too_many_photos), Toast.LENGTH_SHORT).show();
                        return;
                    } else {
                        Intent i = new Intent(EditorActivity.this, MainActivity.class);
                        EditorActivity.this.startActivityForResult(i, 1);
                    }
                } else if (type == TelmeLix.ADD && currentMainType == TelmeLix.STICKERS) {
                    if (TelmeLix.NUM_OF_STICKERS < TelmeLix.MAX_PHOTOS) {
                        openDialog(Integer.parseInt(currentImage.getTag().toString()), false);
                    }
                } else if (type == TelmeLix.EDIT && currentMainType == TelmeLix.STICKERS) {

                    // Editing opens the sticker dialog only when the selection is a sticker.
                    if (workArea.isImageSelected() && workArea.getSelectedImage().resourceType == 0) {
                        openDialog(Integer.parseInt(currentImage.getTag().toString()), false);
                    }
                } else if (type == TelmeLix.ADD && currentMainType == TelmeLix.TEXT) {
                    if (TelmeLix.NUM_OF_TEXT < TelmeLix.MAX_PHOTOS) {
                        openKeyboardAndAllTextOptions();
                    }
                } else if (type == TelmeLix.EDIT && currentMainType == TelmeLix.TEXT) {
                    // Loads the selected text into the hidden field: onTextSelected copies its
                    // style into TelmeLix, startFromEditText makes the watcher redraw this image,
                    // and the selection is placed at the end of the string.
                    if (workArea.getSelectedImage() != null && workArea.getSelectedImage().resourceType == 2) {
                        if (workArea.getSelectedImage().characteristic == null) {
                            return;
                        }
                        changeVisibilityToUpperButtons(false);
                        selectOnlyOneTextOption(textOption1);
                        TextOptions t = (TextOptions) workArea.getSelectedImage().characteristic;
                        onTextSelected();
                        String text = t.text;
                        WorkAreaView.isFirstText = false;
                        // Set before setText, whose watcher redraws the text with its own look.
                        CURRENT_OPACITY = t.textOpacity;
                        CURRENT_OUTLINE_OPACITY = t.outlineOpacity;
                        startFromEditText = true;
                        hidenEdit.setText(text);

                        hidenEdit.setSelection(text.length());
                        WorkAreaView.lookAtLastValues = true;
                        cursorLookAtLastPlace = true;


                        // The window leaves full screen and resizes for the keyboard, so
                        // rootLayout shrinks when it appears and the layout listener can measure
                        // the change.
                        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                        textManipulateLayout.setVisibility(View.VISIBLE);
                        mainMenuLayout.setVisibility(View.GONE);
                        toolMenuLayout.setVisibility(View.GONE);
                        hidenEdit.requestFocus();
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(hidenEdit, InputMethodManager.SHOW_IMPLICIT);


                    }
                } else if (type == TelmeLix.FLIPX || type == TelmeLix.FLIPY) {
                    // A flip toggles the flag and mirrors the current bitmap with a -1 scale on
                    // one axis; the first flip keeps the unflipped bitmap as nativeBitmap, from
                    // which setImageWithFilter later starts.
                    try {
                        if (workArea.isImageSelected()) {
                            WorkAreaView.Img im = workArea.getSelectedImage();
                            String path = im.path;

                            Matrix matrix = new Matrix();

                            if (type == TelmeLix.FLIPX) {
                                matrix.preScale(-1.0f, 1.0f);
                                if (im.flipX) {
                                    im.flipX = false;
                                } else {
                                    im.flipX = true;
                                }


                            } else {
                                matrix.preScale(1.0f, -1.0f);
                                if (im.flipY) {
                                    im.flipY = false;
                                } else {
                                    im.flipY = true;
                                }
                            }


                            int activeImageRecourceType = im.resourceType;
                            WorkAreaView.lastAngle = -im.angle;
                            WorkAreaView.lookAtLastValues = true;

                            if (im.nativeBitmap == null) {
                                im.nativeBitmap = im.b.copy(im.b.getConfig(), true);
                            }
                            im.b = Bitmap.createBitmap(im.b.copy(im.b.getConfig(), true), 0, 0, im.b.getWidth(), im.b.getHeight(), matrix, true);

                            // The flipped copy is added as a new image and the old one is then
                            // removed. The type count is lowered first so it ends where it began;
                            // addImage does not count texts, so theirs is raised again after it.
                            if (im.resourceType == 1) {
                                TelmeLix.NUM_OF_SELECTED_IMAGES--;
                            } else if (im.resourceType == 0) {
                                TelmeLix.NUM_OF_STICKERS--;
                            } else if (im.resourceType == 2) {
                                TelmeLix.NUM_OF_TEXT--;
                            }

                            workArea.addImage(im.b.copy(im.b.getConfig(), true), im.resourceType, im.characteristic);
                            if (im.resourceType == 2) {
                                TelmeLix.NUM_OF_TEXT++;
                            }
                            workArea.getImage(workArea.getNumOfImages() - 1).nativeBitmap = im.nativeBitmap.copy(im.nativeBitmap.getConfig(), true);
                            workArea.getImage(workArea.getNumOfImages() - 1).flipX = im.flipX;
                            workArea.getImage(workArea.getNumOfImages() - 1).flipY = im.flipY;
                            workArea.getImage(workArea.getNumOfImages() - 1).path = path;
                            // The old image is removed only after the copy has taken over its
                            // fields, and the same type is selected again so the copy becomes the
                            // selection.
                            workArea.removeImage(im);
                            workArea.invalidate();
                            workArea.selectLastImageByType(activeImageRecourceType);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (type == TelmeLix.BRUSH) {
                    // Brush turns draw mode on again, after the start of the click turned it off,
                    // and highlights its own slot while clearing slot 3.
                    WorkAreaView.DRAW_MODE = true;
                    getImageViewByNumber(3, false).setBackgroundColor(Color.TRANSPARENT);
                    currentImage.setBackgroundResource(getResources().getIdentifier("sub_footer_btn_selected", "drawable", EditorActivity.this.getPackageName()));
                    openDialog(Integer.parseInt(currentImage.getTag().toString()), false);
                } else if (type == TelmeLix.DRAW_COLOR) {
                    openDialog(Integer.parseInt(currentImage.getTag().toString()), false);
                } else if (type == TelmeLix.ERASE) {
                    // Erase highlights its own slot and clears slot 1; this branch does not set
                    // DRAW_MODE.
                    getImageViewByNumber(1, false).setBackgroundColor(Color.TRANSPARENT);
                    currentImage.setBackgroundResource(getResources().getIdentifier("sub_footer_btn_selected", "drawable", EditorActivity.this.getPackageName()));
                    openDialog(Integer.parseInt(currentImage.getTag().toString()), false);
                } else if (type == TelmeLix.CLEAR) {
                    // Asks for confirmation only when something has been drawn or undone;
                    // yesNoChooseMeaning 1 routes the answer to the erase case. setDraw runs
                    // either way.
                    if (workArea.paths.size() != 0 || workArea.undonePaths.size() != 0) {
                        yesNoChooseMeaning = 1;
                        AlertDialog.Builder builder = new AlertDialog.Builder(EditorActivity.this);
                        builder.setMessage(EditorActivity.this.getString(R.string.EraseDrawingMessage))
                                .setPositiveButton(EditorActivity.this.getString(R.string.GoBackFromEditorYes), dialogClickListener)
                                .setNegativeButton(EditorActivity.this.getString(R.string.GoBackFromEditorNo), dialogClickListener).show();
                    }
                    workArea.setDraw();
                } else if (type == TelmeLix.UNDO) {
                    // Undo and redo are left to the work area.
                    workArea.onClickUndo();
                } else if (type == TelmeLix.REDO) {
                    workArea.onClickRedo();
                }

            }
            // Hook reached by every click that did not return early, with the parsed tag as type.
            clickedOnSomethingElse(v, type);
        }
    };


    /**
     * On click to text options
     **/
    View.OnClickListener textOptionClickListener = new View.OnClickListener() {
        // Switches the text panel between typing, fonts, color and outline. Every panel but typing
        // first stops the blink loop and removes the cursor image, marks the text as existing for
        // the watcher, and hides the keyboard while keeping the panel open.
        @Override
        public void onClick(View v) {
            // textOption6 is the view stored in textOption5, the drop-down button: it stops the
            // cursor and closes the whole text panel.
            if (v.getId() == R.id.textOption6) {
                if (isupdateTimerThreadRun) {
                    isupdateTimerThreadRun = false;
                    customHandler.removeCallbacks(updateTimerThread);
                    workArea.removeLastImageByType(4);
                }
                changeVisibilityToUpperButtons(true);
                permissionToCloseTextOptions = true;
                closeEditText();
                // selectLastImageByType returns null when no text is left, and checkWhatToSelect
                // then moves to the section of the top image.
                if (workArea.selectLastImageByType(2) == null) {
                    checkWhatToSelect(2);
                }

                if (CMSMain.isADreadyForActionID(EditorActivity.this, getString(R.string.cms_click))) {
                    CMSMain.showInterstitialForActionID(EditorActivity.this, getString(R.string.cms_click));
                }
            } else if (v.getId() == R.id.textOption2) {
                permissionToCloseTextOptions = false;
                if (isupdateTimerThreadRun) {
                    isupdateTimerThreadRun = false;
                    customHandler.removeCallbacks(updateTimerThread);

                }
                workArea.removeLastImageByType(4);
                startFromEditText = true;
                cursorLookAtLastPlace = true;
                closeKeyboard();
                // The font panel shows only the font list and hides the grid and both sliders.
                fontListView.setVisibility(View.VISIBLE);
                gridContainer.setVisibility(View.GONE);
                outlineSlider.setVisibility(View.GONE);
                opacitySlider.setVisibility(View.GONE);
                selectOnlyOneTextOption(textOption2);
                textLayout.requestLayout();
            } else if (v.getId() == R.id.textOption3) {
                permissionToCloseTextOptions = false;
                if (isupdateTimerThreadRun) {
                    isupdateTimerThreadRun = false;
                    customHandler.removeCallbacks(updateTimerThread);
                }
                workArea.removeLastImageByType(4);
                outlineSettings = false;
                startFromEditText = true;
                cursorLookAtLastPlace = true;
                closeKeyboard();


                // The color panel shows the grid and the opacity bar; outlineSettings is false, so
                // both act on the fill. A fresh adapter is built each time, and the bar starts at
                // the last text's fill opacity.
                gridContainer.setVisibility(View.VISIBLE);
                fontListView.setVisibility(View.GONE);
                outlineSlider.setVisibility(View.GONE);

                opacitySeekBar.setVisibility(View.VISIBLE);
                opacitySlider.setVisibility(View.VISIBLE);
                opacitySlider.requestLayout();
                selectOnlyOneTextOption(textOption3);
                textLayout.requestLayout();
                Resources r = new Resources();
                gridAdapter = new TextColorGridAdapter(EditorActivity.this, r.getSourcePhotos(TelmeLix.COLOR, getApplicationContext(), true), gridInterface);
                gridTextColor.setAdapter(gridAdapter);
                // Bottom padding equals the main row's height; the outline panel, where both
                // sliders are shown, doubles it.
                gridTextColor.setPadding(0, 0, 0, mainMenuLayout.getHeight());
                try {
                    TextOptions t = (TextOptions) workArea.getImage(WorkAreaView.lastTextImagePosition).characteristic;
                    opacitySeekBar.setProgress(t.textOpacity);

                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            } else if (v.getId() == R.id.textOption4) {
                permissionToCloseTextOptions = false;
                if (isupdateTimerThreadRun) {
                    isupdateTimerThreadRun = false;
                    customHandler.removeCallbacks(updateTimerThread);
                }

                workArea.removeLastImageByType(4);
                // The outline panel shows the grid with both sliders; outlineSettings is true, so
                // the picked color and the opacity bar act on the outline, and the bar starts at
                // the last text's outline opacity.
                outlineSettings = true;
                startFromEditText = true;
                cursorLookAtLastPlace = true;

                closeKeyboard();

                outlineSlider.setVisibility(View.VISIBLE);
                gridContainer.setVisibility(View.VISIBLE);
                opacitySlider.setVisibility(View.VISIBLE);
                fontListView.setVisibility(View.GONE);
                outlineSeekBar.setVisibility(View.VISIBLE);
                opacitySeekBar.setVisibility(View.VISIBLE);
                selectOnlyOneTextOption(textOption4);
                textLayout.requestLayout();

                Resources r = new Resources();
                gridAdapter = new TextColorGridAdapter(EditorActivity.this, r.getSourcePhotos(TelmeLix.COLOR, getApplicationContext(), true), gridInterface);
                gridTextColor.setAdapter(gridAdapter);
                gridTextColor.setPadding(0, 0, 0, mainMenuLayout.getHeight()*2);
                try {
                    TextOptions t = (TextOptions) workArea.getImage(WorkAreaView.lastTextImagePosition).characteristic;
                    opacitySeekBar.setProgress(t.outlineOpacity);

                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            } else if (v.getId() == R.id.textOption1) {

                // Typing: closing is allowed when the panel is not up yet.
                if (!isTextOptionsUp) {
                    permissionToCloseTextOptions = true;
                }

                // An empty text restarts the blink loop; a non-empty one is already drawn by the
                // watcher.
                if (currentText.equals("")) {
                    isupdateTimerThreadRun = true;
                    customHandler.postDelayed(updateTimerThread, 0);

                }
                selectOnlyOneTextOption(textOption1);
                startFromEditText = true;
                cursorLookAtLastPlace = true;


                // With the keyboard hidden, the option panel is hidden, the edit bar and a
                // full-height container are shown, and the keyboard is requested again.
                if(!isKeyboardVisible){
                    textManipulateLayout.setVisibility(View.VISIBLE);
                    textLayout.setVisibility(View.GONE);
                    mainMenuLayout.setVisibility(View.GONE);
                    toolMenuLayout.setVisibility(View.GONE);
                    hidenEdit.requestFocus();
                    RelativeLayout.LayoutParams containerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                    containerParams.setMargins(0, 0, 0, 0);
                    container.setLayoutParams(containerParams);
                    container.requestLayout();
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(hidenEdit, InputMethodManager.SHOW_IMPLICIT);
                    isKeyboardVisible = true;
                    TelmeLix.dontDrawText = false;
                }

            }
        }
    };

    ImageView mainOption0, mainOption1, mainOption2, mainOption3, mainOption4, mainOption5, mainOption6,
            textOption1, textOption2, textOption3, textOption4, textOption5;
    public ImageView toolOption1, toolOption2, toolOption3, toolOption4, toolOption5, toolOption6, progressBar;
    LinearLayout mainMenuLayout, toolMenuLayout;
    RelativeLayout textManipulateLayout, textLayout, gridContainer, rootLayout;
    public static RelativeLayout container;
    public static RelativeLayout centerContainer;

    /**
     * Order matters: static state is reset before the layout is inflated, initView binds the views
     * before initFooters fills them, and the first section is chosen afterwards. Sizes are unknown
     * here, so aspect and image loading wait for onWindowFocusChanged.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        initStaticValues();
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(displayLayout);
        darkSoftKey();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        darkSoftKey();
        // Baseline for keyboard detection: the root height difference the layout listener should
        // see with no keyboard shown.
        pomerajTastature = getNavBarHeight(this);
        predhodnaVisinaTastature = trenutnaVisinaTastature = pomerajTastature;
        initView();
        initFooters();
        // Starts with no section, then opens the photo section when photos are enabled, or the
        // format section when the main row has exactly four entries.
        currentMainType = -1;
        previousMainType = -1;
        changeMainType(currentMainType);
        if(Settings.getInstance(getApplicationContext()).isPhoto()){
            populatePhotoFooter();
        }else if(Settings.getInstance(getApplicationContext()).mainCount == 4){
            populateFormat();
        }
        TelmeLix.isStartedFromEditor = true;
        // workArea is bound only here, after the footers, so the calls above run before it is set.
        workArea = (WorkAreaView) findViewById(R.id.workArea);
        workArea.setBackgroundColor(Color.TRANSPARENT);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Runs once, on the first focus after create, because container sizes are known only after
        // layout; firstIn keeps later focus changes from repeating it.
        if (firstIn) {
            setAspectRation(TelmeLix.CURRENT_ASPECT);
            setScale();
            allPath = getIntent().getStringArrayExtra(MainActivity.EXTRA_ALL_PATH);
            int aspectWidth;
            // The ratio string gives the numbers, so "16:9" gives 16 and 9; an empty ratio falls
            // back to the center container's width.
            if (!TelmeLix.CURRENT_ASPECT.equals("")) {
                aspectWidth = Integer.parseInt(TelmeLix.CURRENT_ASPECT.split(":")[0]);
            } else {
                aspectWidth = centerContainer.getLayoutParams().width;
            }
            int aspectHeight = !TelmeLix.CURRENT_ASPECT.equals("") ? Integer.parseInt(TelmeLix.CURRENT_ASPECT.split(":")[1]) : centerContainer.getLayoutParams().width;
            // orderImages picks the collage grid for the number of paths; 5 paths at 16:9 give {3,
            // 2}. The grid is used only in collage mode.
            int[] rez = orderImages(allPath.length, (double) aspectWidth / aspectHeight);
            workArea.setCenterContainerHeight(centerContainer.getLayoutParams().height);
            workArea.setCenterContainerWidth(centerContainer.getLayoutParams().width);
            startAnimationForProgress();
            workArea.setListener(this);
            ArrayList<String> imagesPath = new ArrayList<String>();
            Collections.addAll(imagesPath, allPath);
            if (Settings.getInstance(getApplicationContext()).isCollage()) {
                workArea.init(imagesPath, rez);
            }
            workArea.setEditorActivity(this);
            // firstIn is cleared before the hook runs, so setAspectRation called from then on ends
            // with a requestLayout.
            firstIn = false;
            centerContainer.requestLayout();
            firstInitWindow();
            centerContainer.setBackgroundColor(TelmeLix.CURRENT_BACKGROUND);
        }
        super.onWindowFocusChanged(hasFocus);
    }


    /**
     * Empty hook, called once from the first window focus after sizes, images and listeners are
     * set.
     */
    public void firstInitWindow() {
    }

    @Override
    public void bannerAvaiableForActionID(String actionID) {
        // Swaps any previous banner for the view the CMS library returns; a null view leaves the
        // layout as it is.
        ViewGroup viewForBannerLayout = CMSMain.bannerViewForActionID(this, getString(R.string.cms_banner));
        if (viewForBannerLayout != null) {
            bannerLayout.removeAllViews();
            bannerLayout.addView(viewForBannerLayout);
            bannerLayout.requestFocus();
        }
        super.bannerAvaiableForActionID(actionID);
    }

    /**
     * columns and rows of a grid that fits the given number of images to the aspect
     **/
    public int[] orderImages(int numOfImages, double aspect) {
        int[] rez = new int[2];
        // A square area with two images is split 2 by 1.
        if (aspect == 1.0 && numOfImages == 2) {
            rez[0] = 2;
            rez[1] = 1;
        } else if (aspect == 1.0 && numOfImages > 1) {
            int root = (int) Math.sqrt(numOfImages);
            rez[0] = rez[1] = (Math.sqrt(numOfImages) - root == 0.0 ? 0 : 1) + root;
        } else if (numOfImages == 1) {
            rez[0] = 1;
            rez[1] = 1;
        } else {
            rez[1] = (int) ((float) numOfImages / (aspect + 1.0) + 0.5);
            rez[0] = (int) ((float) numOfImages / (rez[1] > 0 ? rez[1] : 1) + 0.5);
        }
        // Rounding can leave too few cells; one more goes to rez[0] for tall aspects and to rez[1]
        // otherwise. 7 images at 1.5 give 2 by 3 = 6 cells, so rez[1] becomes 4.
        if (rez[0] * rez[1] < numOfImages) {
            if (aspect < 1.0) {
                rez[0]++;
            } else {
                rez[1]++;
            }
        }
        return rez;
    }

    @Override
    public void onCMSReady(boolean succes) {
        // Stores whether the CMS library started successfully before passing the call on.
        isCMSReady = succes;
        super.onCMSReady(succes);
    }

    /**
     * Prepare layout for editor activity
     **/
    public void initView() {
        // Background images are looked up by drawable name through getIdentifier.
        findViewById(R.id.rootLayout).setBackgroundResource(getResources().getIdentifier("bg", "drawable", EditorActivity.this.getPackageName()));
        findViewById(R.id.textLayout).setBackgroundResource(getResources().getIdentifier("text_editor_bg", "drawable", EditorActivity.this.getPackageName()));
        ((ImageView) findViewById(R.id.iconOpacityView)).setImageResource(getResources().getIdentifier("icon_opacity", "drawable", EditorActivity.this.getPackageName()));
        ((ImageView) findViewById(R.id.iconOutlineView)).setImageResource(getResources().getIdentifier("icon_outline", "drawable", EditorActivity.this.getPackageName()));
        isCMSReady = false;
        bannerLayout = (RelativeLayout) findViewById(R.id.adView);

        progressBar = (ImageView) findViewById(R.id.progressBar);
        rootLayout = (RelativeLayout) findViewById(R.id.rootLayout);
        // Keyboard detection: since the window resizes for the keyboard, the root view's height
        // minus rootLayout's height grows when it appears and shrinks when it hides. Each layout
        // pass compares the new difference with the previous one.
        rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                predhodnaVisinaTastature = trenutnaVisinaTastature;
                // The top of the keyboard area is the container height without the tool row stored
                // by openKeyboardAndAllTextOptions.
                TelmeLix.CURRENT_KEYBOARD_TOP = container.getHeight() - toolMenuHeight;
                int heightDiff = rootLayout.getRootView().getHeight() - rootLayout.getHeight();
                trenutnaVisinaTastature = heightDiff;
                // KEYBOARD_MAX keeps the largest difference seen; closeKeyboard sizes the option
                // panel to it so the panel takes the keyboard's place.
                if (trenutnaVisinaTastature >= TelmeLix.KEYBOARD_MAX) {
                    TelmeLix.KEYBOARD_MAX = trenutnaVisinaTastature;
                }
                // A shrinking difference with the panel up and closing allowed closes text editing
                // the same way the drop-down button does.
                if (trenutnaVisinaTastature < predhodnaVisinaTastature) {
                    if (permissionToCloseTextOptions && isTextOptionsUp) {
                        closeEditText();
                        if (workArea.selectLastImageByType(2) == null) {
                            checkWhatToSelect(2);
                        }
                        if (CMSMain.isADreadyForActionID(EditorActivity.this, getString(R.string.cms_click))) {
                            CMSMain.showInterstitialForActionID(EditorActivity.this, getString(R.string.cms_click));
                        }
                    }
                } else if (trenutnaVisinaTastature > predhodnaVisinaTastature) {
                    isKeyboardVisible = true;
                    isTextOptionsUp = true;
                    permissionToCloseTextOptions = true;
                }
                // Back at the baseline with no keyboard, closing is allowed again.
                if (trenutnaVisinaTastature == pomerajTastature) {
                    permissionToCloseTextOptions = true;
                }
            }
        });

        mainMenuLayout = (LinearLayout) findViewById(R.id.mainManuLayout);
        toolMenuLayout = (LinearLayout) findViewById(R.id.toolMenuLayout);
        textManipulateLayout = (RelativeLayout) findViewById(R.id.textManipulateLayout);
        textLayout = (RelativeLayout) findViewById(R.id.textLayout);
        textLayout.setBackgroundResource(getResources().getIdentifier("text_editor_bg", "drawable", EditorActivity.this.getPackageName()));
        container = (RelativeLayout) findViewById(R.id.Container);
        centerContainer = (RelativeLayout) findViewById(R.id.centerContainer);
        buttonBack = (ImageButton) findViewById(R.id.buttonBack);
        buttonBack.setOnClickListener(buttonClickListener);
        buttonFinish = (ImageButton) findViewById(R.id.buttonFinish);
        buttonFinish.setOnClickListener(buttonClickListener);
        opacitySlider = (LinearLayout) findViewById(R.id.opacitySlider);
        outlineSlider = (LinearLayout) findViewById(R.id.outlineSlider);
        int i;
        mainOption0 = (ImageView) findViewById(R.id.mainOption0);
        mainOption1 = (ImageView) findViewById(R.id.mainOption1);
        mainOption2 = (ImageView) findViewById(R.id.mainOption2);
        mainOption3 = (ImageView) findViewById(R.id.mainOption3);
        mainOption4 = (ImageView) findViewById(R.id.mainOption4);
        mainOption5 = (ImageView) findViewById(R.id.mainOption5);
        mainOption6 = (ImageView) findViewById(R.id.mainOption6);
        // Main slots 0 to 6 and tool slots 1 to 6 share mainButtonClickListener; tool slot 0 maps
        // to toolOption1, which slot 1 already covers.
        for (i = 0; i <= 6; i++) {
            getImageViewByNumber(i, true).setOnClickListener(mainButtonClickListener);
        }
        toolOption1 = (ImageView) findViewById(R.id.toolOption1);
        toolOption2 = (ImageView) findViewById(R.id.toolOption2);
        toolOption3 = (ImageView) findViewById(R.id.toolOption3);
        toolOption4 = (ImageView) findViewById(R.id.toolOption4);
        toolOption5 = (ImageView) findViewById(R.id.toolOption5);
        toolOption6 = (ImageView) findViewById(R.id.toolOption6);
        for (i = 1; i <= 6; i++) {
            getImageViewByNumber(i, false).setOnClickListener(mainButtonClickListener);
        }

        textOption1 = (ImageView) findViewById(R.id.textOption1);
        textOption1.setImageResource(getResources().getIdentifier("icon_edit", "drawable", EditorActivity.this.getPackageName()));
        textOption2 = (ImageView) findViewById(R.id.textOption2);
        textOption2.setImageResource(getResources().getIdentifier("icon_font", "drawable", EditorActivity.this.getPackageName()));
        textOption3 = (ImageView) findViewById(R.id.textOption3);
        textOption3.setImageResource(getResources().getIdentifier("icon_text_color", "drawable", EditorActivity.this.getPackageName()));
        textOption4 = (ImageView) findViewById(R.id.textOption4);
        textOption4.setImageResource(getResources().getIdentifier("icon_text_outline", "drawable", EditorActivity.this.getPackageName()));
        // textOption5 holds the view with id textOption6, the drop-down button that the text click
        // listener matches by that id.
        textOption5 = (ImageView) findViewById(R.id.textOption6);
        textOption5.setImageResource(getResources().getIdentifier("icon_drop_down", "drawable", EditorActivity.this.getPackageName()));

        textOption1.setOnClickListener(textOptionClickListener);
        textOption2.setOnClickListener(textOptionClickListener);
        textOption3.setOnClickListener(textOptionClickListener);
        textOption4.setOnClickListener(textOptionClickListener);
        textOption5.setOnClickListener(textOptionClickListener);
        customHandler = new Handler();
        previousHalfSeconds = 0;
        blink = true;


        // The cursor drawable is scaled to 30x120 and tinted to the text color; when it is missing
        // cursor stays null and changeCursorColor leaves it alone.
        cursor = BitmapFactory.decodeResource(getResources(), getResources().getIdentifier("cursor", "drawable", EditorActivity.this.getPackageName()));
        if (cursor != null) {
            cursor = Bitmap.createScaledBitmap(cursor, 30, 120, false);
        }
        changeCursorColor(TelmeLix.CURRENT_TEXT_COLOR);
        // Blink loop: it re-posts itself while isupdateTimerThreadRun holds and acts only when the
        // half-second count changes, so twice a second. One change adds the cursor image (type 4)
        // and the next removes the last one.
        updateTimerThread = new Runnable() {
            public void run() {
                if (isupdateTimerThreadRun) {
                    /** center of the work area **/
                    cursorX = centerContainer.getWidth() / 2;
                    cursorY = centerContainer.getHeight() / 2;
                    // uptimeMillis / 500 counts half seconds: 1,250 ms and 1,499 ms both give 2,
                    // while 1,500 ms gives 3.
                    int halfSeconds = (int) (SystemClock.uptimeMillis() / 500L);
                    if (previousHalfSeconds != halfSeconds) {
                        if (blink) {
                            WorkAreaView.lookAtLastValues = true;
                            // A new text puts the cursor at the container's center, unscaled and
                            // unrotated; otherwise it follows the last text image. With no text
                            // image the last values stay as they were.
                            if (!cursorLookAtLastPlace) {
                                WorkAreaView.lastX = cursorX;
                                WorkAreaView.lastY = cursorY;
                                WorkAreaView.lastScaleY = 1f;
                                WorkAreaView.lastScaleX = 1f;
                                WorkAreaView.lastAngle = 0f;

                            } else {
                                WorkAreaView.Img image = workArea.getLastImageByType(2);

                                if (image != null) {

                                    WorkAreaView.lastX = image.getCenterX();
                                    WorkAreaView.lastY = image.getCenterY();

                                    WorkAreaView.lastScaleX = image.getScaleX() * 2;
                                    WorkAreaView.lastScaleY = image.getScaleY() * 2;

                                    WorkAreaView.lastAngle = image.getAngle();
                                }

                            }
                            workArea.addImage(cursor, 4, null);
                            workArea.invalidate();
                        } else {
                            workArea.removeLastImageByType(4);
                        }

                        blink = !blink;
                        previousHalfSeconds = halfSeconds;
                    }

                    // Re-posted with no delay, so the loop runs on each pass of the main looper
                    // until the flag is cleared or its callbacks are removed.
                    customHandler.postDelayed(this, 0);
                    isupdateTimerThreadRun = true;
                }
            }
        };

        hidenEdit = (EditText) findViewById(R.id.hidenEdit);
        hidenEdit.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        hidenEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                currentText = hidenEdit.getText().toString();

                // Typing stops the blink loop and removes the cursor; clearing the field starts
                // the loop again.
                if (currentText.length() > 0) {
                    if (isupdateTimerThreadRun) {
                        isupdateTimerThreadRun = false;
                        customHandler.removeCallbacks(updateTimerThread);
                        workArea.removeLastImageByType(4);
                    }

                } else {
                    if (!isupdateTimerThreadRun) {
                        isupdateTimerThreadRun = true;
                        customHandler.postDelayed(updateTimerThread, 0);
                    }
                }


                // Editing an existing text: the image at lastTextImagePosition is redrawn with the
                // new string, its own colors, font and outline width, and the current opacities.
                if (startFromEditText) {
                    // With lastTextImagePosition at -1 the size test passes and the inner test
                    // fails, so nothing is drawn; only a position at or past the end of the list
                    // reaches the else branch.
                    if (workArea.images.size() > WorkAreaView.lastTextImagePosition) {
                        if (WorkAreaView.lastTextImagePosition != -1 && workArea.getImage(WorkAreaView.lastTextImagePosition) != null && workArea.getImage(WorkAreaView.lastTextImagePosition).resourceType == 2) {

                            TextOptions t = (TextOptions) workArea.getImage(WorkAreaView.lastTextImagePosition).characteristic;
                            WorkAreaView.isFirstText = false;

                            workArea.makeBitmapByText(currentText, CURRENT_OPACITY, t.textColor, t.font, CURRENT_OUTLINE_OPACITY, t.outlineColor, t.outlineWidth, lastValueValid);
                            lastValueValid = true;
                            cursorLookAtLastPlace = true;

                            workArea.removeLastImageByType(4);
                            // An empty field sets TelmeLix.CURRENT_TEXT to "Sample text" before
                            // the font list adapter is refreshed with setTextForAdapter.
                            if (currentText.equals("")) {
                                TelmeLix.CURRENT_TEXT = "Sample text";
                            }
                            fontAdapter.setTextForAdapter();
                        }
                    } else {
                        // A position past the end falls back to drawing with the current TelmeLix
                        // style, as for a new text.
                        workArea.makeBitmapByText(currentText, CURRENT_OPACITY, TelmeLix.CURRENT_TEXT_COLOR, TelmeLix.CURRENT_FONT, CURRENT_OUTLINE_OPACITY, TelmeLix.CURRENT_OUTLINE_COLOR, TelmeLix.CURRENT_OUTLINE_WIDTH, lastValueValid);
                        if (!currentText.equals("")) {
                            lastValueValid = true;
                            cursorLookAtLastPlace = true;
                        } else {
                            TelmeLix.CURRENT_TEXT = "Sample text";
                        }
                        fontAdapter.setTextForAdapter();
                        workArea.addImage(cursor, 4, null);
                        workArea.removeLastImageByType(4);
                    }
                } else {

                    // A new text is drawn with the current TelmeLix style; lastValueValid stays
                    // false until a non-empty string has been drawn once.
                    workArea.makeBitmapByText(currentText, CURRENT_OPACITY, TelmeLix.CURRENT_TEXT_COLOR, TelmeLix.CURRENT_FONT, CURRENT_OUTLINE_OPACITY, TelmeLix.CURRENT_OUTLINE_COLOR, TelmeLix.CURRENT_OUTLINE_WIDTH, lastValueValid);
                    if (!currentText.equals("")) {
                        lastValueValid = true;
                        cursorLookAtLastPlace = true;
                    } else {
                        TelmeLix.CURRENT_TEXT = "Sample text";
                    }

                    fontAdapter.setTextForAdapter();
                }
            }
        });
        fontListView = (ListView) findViewById(R.id.fontListView);

        fontListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tapped row is marked with the selection color.
                view.setSelected(true);

                TextView textViewItem = (TextView) view.findViewById(R.id.fontTextView);

                view.setBackgroundColor(fontListColor);

                // Only visible rows exist as children, so the position is shifted by
                // getFirstVisiblePosition: with row 5 first on screen, tapping position 7 keeps
                // child 2 and resets every other child's background and text color.
                int childcount = parent.getChildCount();
                for (int i = 0; i < childcount; i++) {
                    if (i != position - parent.getFirstVisiblePosition()) {
                        View v = parent.getChildAt(i);
                        v.setBackgroundColor(Color.TRANSPARENT);
                        TextView textView = (TextView) v.findViewById(R.id.fontTextView);
                        textView.setTextColor(Color.parseColor("#" + Settings.fontSelectionNotSelectedColor));
                    }
                }

                TelmeLix.CURRENT_FONT_POSITION = position;
                String font = String.valueOf(textViewItem.getTag());
                // The font is applied to the last text when one exists; either way it becomes the
                // current font and is saved under FontValue.
                if (WorkAreaView.lastTextImagePosition != -1 && workArea.getImage(WorkAreaView.lastTextImagePosition) != null && workArea.getImage(WorkAreaView.lastTextImagePosition).resourceType == 2) {
                    TextOptions t = (TextOptions) workArea.getImage(WorkAreaView.lastTextImagePosition).characteristic;
                    String text = t.text;
                    WorkAreaView.isFirstText = false;

                    workArea.makeBitmapByText(text, CURRENT_OPACITY, t.textColor, font, CURRENT_OUTLINE_OPACITY, t.outlineColor, t.outlineWidth, true);

                }
                TelmeLix.CURRENT_FONT = font;
                shared(FontValue, font);

                fontAdapter.notifyDataSetChanged();
                fontAdapter.notifyDataSetInvalidated();

            }
        });
        try {

            // The font list holds three built-in styles with id -1, then every configured font;
            // any failure while building it is printed and leaves the list without an adapter.
            FontItem[] ObjectItemData = new FontItem[Settings.getInstance(getApplicationContext()).getFonts().size() + 3];
            ObjectItemData[0] = new FontItem(-1, "normal", "normal", getApplicationContext());
            ObjectItemData[1] = new FontItem(-1, "bold", "bold", getApplicationContext());
            ObjectItemData[2] = new FontItem(-1, "italic", "italic", getApplicationContext());

            i = 3;
            for (Font f : Settings.getInstance(getApplicationContext()).getFonts()) {
                // The array index is taken before i is incremented and i - 1 is read after, so
                // each font's id equals its slot: the first configured font goes to slot 3 with id
                // 3.
                ObjectItemData[i++] = new FontItem(i - 1, f.getName(), f.getFile(), getApplicationContext());
            }

            fontAdapter = new FontAdapter(this, R.layout.item_font, ObjectItemData);
            ListView listViewItems = new ListView(this);
            listViewItems.setAdapter(fontAdapter);
            fontListView.setAdapter(fontAdapter);
        } catch (Exception e) {
            e.printStackTrace();
        }

        gridContainer = (RelativeLayout) findViewById(R.id.gridContainer);
        gridTextColor = (GridView) findViewById(R.id.gridTextColor);
        Resources r = new Resources();
        // The color grid is filled once here; the color and outline panels replace its adapter
        // each time they open.
        gridAdapter = new TextColorGridAdapter(EditorActivity.this, r.getSourcePhotos(TelmeLix.COLOR, getApplicationContext(), true), gridInterface);
        gridTextColor.setAdapter(gridAdapter);


        opacitySeekBar = (SeekBar) findViewById(R.id.opacitySeekBar);

        // Opacity runs from 0 to 255.
        opacitySeekBar.setMax(255);

        opacitySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            public void onStopTrackingTouch(SeekBar seekBar) {

            }

            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // Progress goes to the outline or the fill opacity depending on outlineSettings;
                // the last text is redrawn only when lastTextImagePosition points at a text within
                // the list.
                if (outlineSettings) {
                    CURRENT_OUTLINE_OPACITY = progress;
                } else {

                    CURRENT_OPACITY = progress;
                }
                if (WorkAreaView.lastTextImagePosition != -1 && WorkAreaView.lastTextImagePosition < workArea.getNumOfImages()) {
                    if (workArea.getImage(WorkAreaView.lastTextImagePosition).resourceType == 2) {
                        TextOptions t = (TextOptions) workArea.getImage(WorkAreaView.lastTextImagePosition).characteristic;
                        String text = t.text;
                        WorkAreaView.isFirstText = false;
                        workArea.makeBitmapByText(text, CURRENT_OPACITY, t.textColor, t.font, CURRENT_OUTLINE_OPACITY, t.outlineColor, TelmeLix.CURRENT_OUTLINE_WIDTH, true);
                    }
                }
            }
        });
        outlineSeekBar = (SeekBar) findViewById(R.id.outlineSeekBar);
        // The outline bar runs from 0 to 1000 and starts at 100.
        outlineSeekBar.setMax(1000);
        outlineSeekBar.setProgress(100);
        outlineSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            public void onStopTrackingTouch(SeekBar seekBar) {

            }

            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Integer division turns the bar into a width from 0 to 20; the start value 100
                // gives 2, and moves of less than 50 within one block give the same width.
                TelmeLix.CURRENT_OUTLINE_WIDTH = progress / 50;
                if (WorkAreaView.lastTextImagePosition != -1 && WorkAreaView.lastTextImagePosition < workArea.getNumOfImages()) {
                    if (workArea.getImage(WorkAreaView.lastTextImagePosition).resourceType == 2) {
                        TextOptions t = (TextOptions) workArea.getImage(WorkAreaView.lastTextImagePosition).characteristic;
                        String text = t.text;
                        WorkAreaView.isFirstText = false;
                        workArea.makeBitmapByText(text, CURRENT_OPACITY, t.textColor, t.font, CURRENT_OUTLINE_OPACITY, t.outlineColor, TelmeLix.CURRENT_OUTLINE_WIDTH, true);
                    }
                }
            }
        });

        ImageView iconOpacityView = (ImageView) findViewById(R.id.iconOpacityView);
        iconOpacityView.setBackgroundResource(getResources().getIdentifier("icon_opacity", "drawable", EditorActivity.this.getPackageName()));

        ImageView iconOutlineView = (ImageView) findViewById(R.id.iconOutlineView);
        iconOutlineView.setBackgroundResource(getResources().getIdentifier("icon_text_outline_size", "drawable", EditorActivity.this.getPackageName()));

    }

    /**
     * Blink loop state: the half-second count last acted on, and whether the next change adds
     * (true) or removes the cursor.
     */
    int previousHalfSeconds;
    boolean blink;
    private Handler customHandler;
    private Runnable updateTimerThread;

    EditorChanges editorChanges;

    /**
     * Resets static state that would otherwise carry over from an earlier editor, loads colors
     * from Settings, and picks the aspect and font. It runs first in onCreate, before any view
     * exists.
     */
    public void initStaticValues() {
        firstIn = true;
        startFromEditText = false;
        isKeyboardVisible = false;
        EditorActivity.CURRENT_OPACITY = 255;
        EditorActivity.CURRENT_OUTLINE_OPACITY = 255;
        lastValueValid = false;
        outlineSettings = false;
        isTextOptionsUp = false;
        permissionToCloseTextOptions = false;
        try {
            // A bad background color falls back to transparent; the text and outline colors have
            // no fallback.
            TelmeLix.CURRENT_BACKGROUND = Color.parseColor("#" + Settings.defaultBackgroundColor);
        } catch (Exception e) {
            TelmeLix.CURRENT_BACKGROUND = Color.TRANSPARENT;
        }
        TelmeLix.CURRENT_TEXT_COLOR = Color.parseColor("#" + Settings.defaultFontColor);
        TelmeLix.CURRENT_OUTLINE_COLOR = Color.parseColor("#" + Settings.defaultFontStrokeColor);
        TelmeLix.DEFAULT_OUTLINE_COLOR = Color.parseColor("#" + Settings.defaultFontStrokeColor);
        DisplayMetrics d = getResources().getDisplayMetrics();
        // Brush and eraser widths start at a fiftieth of the screen width: 1080 px gives 21.
        TelmeLix.CURRENT_BRUSH_STROKE = (int) (d.widthPixels / 50f);
        TelmeLix.CURRENT_ERASE_STROKE = (int) (d.widthPixels / 50f);
        fontListColor = Color.parseColor("#" + Settings.fontSelectionSelectedBackgroundColor);
        sharedpreferences = getSharedPreferences(MyPREFERENCES, Context.MODE_APPEND);
        // With one photo outside mirror mode, the configured aspect closest to the photo's own
        // width-to-height ratio is chosen.
        if (TelmeLix.allPaths.length == 1 && !Settings.getInstance(getApplicationContext()).isMirror()) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            bitmapForSize = BitmapFactory.decodeFile(TelmeLix.allPaths[0], options);
            bitmapForSize = ExifUtil.rotateBitmap(TelmeLix.allPaths[0], bitmapForSize);
            // A photo that cannot be decoded matches no aspect, so the first configured one is used.
            double aspectImage = Double.NaN;
            if (bitmapForSize != null) {
                // A 4000x3000 photo gives 1.333; against "1:1", "4:3" and "16:9" the differences
                // are 0.333, 0 and 0.444, so "4:3" wins.
                aspectImage = (double) bitmapForSize.getWidth() / (double) bitmapForSize.getHeight();
                bitmapForSize.recycle();
                bitmapForSize = null;
            }
            String bestAspect = "";
            double minValue = 100;
            for (String as : Settings.getInstance(getApplicationContext()).getAspects()) {
                double aspect = Double.parseDouble(as.split(":")[0]) / Double.parseDouble(as.split(":")[1]);
                // The test is strictly less, so on a tie the earlier aspect in the list is kept.
                if (Math.abs(aspectImage - aspect) < minValue) {
                    minValue = Math.abs(aspectImage - aspect);
                    bestAspect = as;
                }
            }
            if (bestAspect.equals("")) {
                try {
                    bestAspect = Settings.getInstance(getApplicationContext()).getAspects().get(0);
                } catch (Exception ex) {
                    bestAspect = "1:1";
                    ex.printStackTrace();
                }
            }
            // An aspect that is already saved stays in preferences, while CURRENT_ASPECT still
            // takes the photo's best match.
            if (!sharedpreferences.contains(AspectValue)) {
                shared(AspectValue, bestAspect);
            }
            TelmeLix.CURRENT_ASPECT = bestAspect;
        } else {
            // Otherwise a saved aspect wins; without one the first configured aspect is saved and
            // used, or "1:1" when that lookup fails.
            if (sharedpreferences.contains(AspectValue)) {

                TelmeLix.CURRENT_ASPECT = sharedpreferences.getString(AspectValue, "");

            } else {
                try {
                    shared(AspectValue, Settings.getInstance(getApplicationContext()).getAspects().get(0));
                    TelmeLix.CURRENT_ASPECT = Settings.getInstance(getApplicationContext()).getAspects().get(0);
                } catch (Exception ex) {
                    shared(AspectValue, "1:1");
                    TelmeLix.CURRENT_ASPECT = "1:1";
                    ex.printStackTrace();
                }
            }
        }
        // A saved font file becomes both current and default; otherwise the last configured font
        // is saved and used, and with no fonts configured both keep their previous values.
        if (sharedpreferences.contains(FontValue)) {
            TelmeLix.CURRENT_FONT = sharedpreferences.getString(FontValue, "");
            TelmeLix.DEFAULT_FONT = sharedpreferences.getString(FontValue, "");
        } else {
            if (Settings.getInstance(getApplicationContext()).getFonts().size() != 0) {
                shared(FontValue, Settings.getInstance(getApplicationContext()).getFonts().get(Settings.getInstance(getApplicationContext()).getFonts().size() - 1).getFile());
                TelmeLix.CURRENT_FONT = Settings.getInstance(getApplicationContext()).getFonts().get(Settings.getInstance(getApplicationContext()).getFonts().size() - 1).getFile();
                TelmeLix.DEFAULT_FONT = Settings.getInstance(getApplicationContext()).getFonts().get(Settings.getInstance(getApplicationContext()).getFonts().size() - 1).getFile();
            }
        }
    }

    int fontListColor;

    /**
     * Writes one string to MyPrefs; apply updates the in-memory values at once and writes to disk
     * in the background.
     */
    public void shared(String key, String value) {
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putString(key, value);
        editor.apply();
    }

    /**
     * Fills the main row from Settings from left to right and sets its weight sum to the number of
     * filled slots. Slot 0 holds the mode icon for picture-in-picture, blender or mirror; then
     * come the format buttons, then photo or filter, then mainCount entries from
     * Settings.mainResIDs.
     */
    public void initFooters() {
        int i, counter = 0, tmp;
        i = 0;
        if (Settings.getInstance(getApplicationContext()).isPip()) {
            counter++;
            getImageViewByNumber(i, true).setImageResource(getResources().getIdentifier("picture_in_picture", "drawable", EditorActivity.this.getPackageName()));
            getImageViewByNumber(i, true).setTag(TelmeLix.PIP);
            getImageViewByNumber(i, true).setVisibility(View.VISIBLE);
            i++;
        } else if (Settings.getInstance(getApplicationContext()).isBlender()) {
            counter++;
            getImageViewByNumber(i, true).setImageResource(getResources().getIdentifier("icon_blender", "drawable", EditorActivity.this.getPackageName()));
            getImageViewByNumber(i, true).setTag(TelmeLix.BLENDER);
            getImageViewByNumber(i, true).setVisibility(View.VISIBLE);
            i++;
        } else if (Settings.getInstance(getApplicationContext()).isMirror()) {
            counter++;
            getImageViewByNumber(i, true).setImageResource(getResources().getIdentifier("icon_mirror", "drawable", EditorActivity.this.getPackageName()));
            getImageViewByNumber(i, true).setTag(TelmeLix.MIRROR);
            getImageViewByNumber(i, true).setVisibility(View.VISIBLE);
            i++;
        }
        // With several format entries, collage (unless the row has four main entries) and
        // picture-in-picture put each format tool in the main row; other setups get one FORMAT
        // button that opens them in the tool row.
        if (Settings.formatResIDs.size() > 1) {
            if ((Settings.getInstance(getApplicationContext()).mainCount != 4 && Settings.getInstance(getApplicationContext()).isCollage()) || Settings.getInstance(getApplicationContext()).isPip()) {
                // Format slots start at 1, and slot i uses formatResIDs entry i - 1.
                if (i == 0)
                    i++;
                try {
                    // The aspect slot shows the icon named after the current ratio, so "4:3" gives
                    // icon_aspect_4_3; with a single aspect there is nothing to pick, so an ASPECT
                    // first entry is skipped.
                    if (Settings.getInstance(getApplicationContext()).getAspects().size() > 1) {
                        try {
                            String[] aspect = TelmeLix.CURRENT_ASPECT.split(":");
                            int drawableResourceId = getResources().getIdentifier("icon_aspect_" + aspect[0] + "_" + aspect[1], "drawable", this.getPackageName());
                            counter++;
                            getImageViewByNumber(i, true).setTag(Settings.formatResIDs.get(i - 1).second);
                            getImageViewByNumber(i, true).setImageResource(drawableResourceId);
                            getImageViewByNumber(i, true).setVisibility(View.VISIBLE);
                            i++;
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    } else if (Settings.getInstance(getApplicationContext()).getAspects().size() == 1 && Settings.formatResIDs.size() > 0 && Settings.formatResIDs.get(i - 1).second == TelmeLix.ASPECT) {
                        i++;
                    }
                    // The remaining format entries fill the slots up to formatCount; a failure is
                    // printed and stops the filling.
                    for (; i <= Settings.getInstance(getApplicationContext()).formatCount; i++) {
                        counter++;
                        getImageViewByNumber(i, true).setImageResource(Settings.formatResIDs.get(i - 1).first);
                        getImageViewByNumber(i, true).setTag(Settings.formatResIDs.get(i - 1).second);
                        getImageViewByNumber(i, true).setVisibility(View.VISIBLE);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            } else {
                counter++;
                getImageViewByNumber(i, true).setImageResource(getResources().getIdentifier("icon_format", "drawable", EditorActivity.this.getPackageName()));
                getImageViewByNumber(i, true).setTag(TelmeLix.FORMAT);
                getImageViewByNumber(i, true).setVisibility(View.VISIBLE);
                i++;
            }
        } else {
            // One format entry or none: the slots are laid out the same way, without the outer
            // try.
            if (i == 0)
                i++;


            if (Settings.getInstance(getApplicationContext()).getAspects().size() > 1) {
                try {
                    String[] aspect = TelmeLix.CURRENT_ASPECT.split(":");
                    int drawableResourceId = getResources().getIdentifier("icon_aspect_" + aspect[0] + "_" + aspect[1], "drawable", this.getPackageName());
                    counter++;
                    getImageViewByNumber(i, true).setTag(Settings.formatResIDs.get(i - 1).second);
                    getImageViewByNumber(i, true).setImageResource(drawableResourceId);
                    getImageViewByNumber(i, true).setVisibility(View.VISIBLE);
                    i++;
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else if (Settings.getInstance(getApplicationContext()).getAspects().size() == 1 && Settings.formatResIDs.size() > 0 && Settings.formatResIDs.get(i - 1).second == TelmeLix.ASPECT) {
                i++;
            }
            for (; i <= Settings.getInstance(getApplicationContext()).formatCount; i++) {
                counter++;
                getImageViewByNumber(i, true).setImageResource(Settings.formatResIDs.get(i - 1).first);
                getImageViewByNumber(i, true).setTag(Settings.formatResIDs.get(i - 1).second);
                getImageViewByNumber(i, true).setVisibility(View.VISIBLE);
            }
        }

        // tmp counts the mainResIDs entries taken by the photo or filter button, so the loop below
        // starts after them.
        tmp = 0;
        if (Settings.getInstance(getApplicationContext()).isPhoto()) {
            if (!Settings.getInstance(getApplicationContext()).isBlender() && !Settings.getInstance(getApplicationContext()).isPip() && !Settings.getInstance(getApplicationContext()).isMirror()) {
                // Setups that add several photos get the PHOTO button; a single fixed photo gets
                // FILTER instead.
                if (Settings.getInstance(getApplicationContext()).photoCount > 1 || (Settings.getInstance(getApplicationContext()).photoCount == 1 && !Settings.getInstance(getApplicationContext()).isSinglePhoto())) {
                    counter++;
                    getImageViewByNumber(i, true).setImageResource(getResources().getIdentifier("icon_photo", "drawable", EditorActivity.this.getPackageName()));
                    getImageViewByNumber(i, true).setTag(TelmeLix.PHOTO);
                    getImageViewByNumber(i, true).setVisibility(View.VISIBLE);
                    i++;
                    tmp++;
                } else if (Settings.getInstance(getApplicationContext()).photoCount == 1 && Settings.getInstance(getApplicationContext()).isSinglePhoto()) {
                    counter++;
                    getImageViewByNumber(i, true).setImageResource(getResources().getIdentifier("icon_filter", "drawable", EditorActivity.this.getPackageName()));
                    getImageViewByNumber(i, true).setTag(TelmeLix.FILTER);
                    getImageViewByNumber(i, true).setVisibility(View.VISIBLE);
                    i++;
                    tmp++;
                }
            }
        }
        // Photo setups in picture-in-picture, blender or mirror mode skip one mainResIDs entry as
        // well.
        if (Settings.getInstance(getApplicationContext()).isPhoto() && (Settings.getInstance(getApplicationContext()).isBlender() || Settings.getInstance(getApplicationContext()).isPip() || Settings.getInstance(getApplicationContext()).isMirror())) {
            tmp++;
        }
        getImageViewByNumber(i, true).setVisibility(View.VISIBLE);
        // mainCount entries follow from slot i; a slot past 6 has no view and an index past the
        // list throws, and either failure only leaves that entry out and uncounted.
        for (int j = 0; j < Settings.getInstance(getApplicationContext()).mainCount; j++) {

            try {
                getImageViewByNumber(j + i, true).setImageResource(Settings.mainResIDs.get(j + tmp).first);
                getImageViewByNumber(j + i, true).setTag(Settings.mainResIDs.get(j + tmp).second);
                getImageViewByNumber(j + i, true).setVisibility(View.VISIBLE);
                counter++;
            } catch (Exception e) {

            }


        }

        mainMenuLayout.setWeightSum(counter);

    }

    /**
     * Forwards the new section to the EditorChanges listener, if one is set.
     */
    public void changeMainType(int type) {
        if (editorChanges != null) {
            editorChanges.onCurrentMainTypeChange(type);
        }
    }


    /**
     * Shows the format tools in the tool row; the aspect tool gets the icon for the current ratio,
     * so "16:9" gives icon_aspect_16_9. With one format entry or none the row is shown but left as
     * refreshAlloptions hid it.
     */
    public void populateFormat() {
        refreshAlloptions(TelmeLix.FORMAT);

        toolMenuLayout.setVisibility(View.VISIBLE);
        if (Settings.formatResIDs.size() > 1) {
            previousMainType = currentMainType;
            for (int i = 1; i <= Settings.getInstance(getApplicationContext()).formatCount; i++) {
                if (Settings.formatResIDs.get(i - 1).second == TelmeLix.ASPECT) {
                    String[] aspect = TelmeLix.CURRENT_ASPECT.split(":");
                    String aspect2 = aspect[0] + "_" + aspect[1];
                    int drawableResourceId = getResources().getIdentifier("icon_aspect_" + aspect2, "drawable", this.getPackageName());
                    getImageViewByNumber(i, false).setImageResource(drawableResourceId);
                } else {
                    getImageViewByNumber(i, false).setImageResource(Settings.formatResIDs.get(i - 1).first);
                }
                getImageViewByNumber(i, false).setTag(Settings.formatResIDs.get(i - 1).second);
                getImageViewByNumber(i, false).setVisibility(View.VISIBLE);
            }

        }
    }

    /**
     * Fills the photo tools only when the main row has a PHOTO button, which
     * selectMainOptionByType highlights; otherwise the tool row is hidden but keeps its space. Any
     * open text panel is closed first.
     */
    public void populatePhotoFooter() {
        previousMainType = currentMainType;
        closeEditText();
        toolMenuLayout.setVisibility(View.VISIBLE);
        int i;
        if (selectMainOptionByType(TelmeLix.PHOTO)) {
            for (i = 1; i <= 6; i++) {
                getImageViewByNumber(i, false).setVisibility(View.GONE);
            }
            currentMainType = TelmeLix.PHOTO;
            changeMainType(currentMainType);
            toolMenuLayout.setWeightSum(6f);
            int limit = Settings.getInstance(getApplicationContext()).photoCount;

            // With no photo yet, ADD goes first and the photo tools shift one slot right, capped
            // at slot 6: photoCount 3 puts ADD at 1 and entries 0 to 2 at slots 2 to 4.
            if (TelmeLix.NUM_OF_SELECTED_IMAGES == 0 && (Settings.photoResIDs.get(0).second != TelmeLix.ADD)) {
                getImageViewByNumber(1, false).setImageResource(getResources().getIdentifier("icon_add", "drawable", EditorActivity.this.getPackageName()));
                getImageViewByNumber(1, false).setTag(TelmeLix.ADD);
                getImageViewByNumber(1, false).setVisibility(View.VISIBLE);
                limit++;
                isSticker = false;
                for (i = 2; i <= limit && i <= 6; i++) {
                    getImageViewByNumber(i, false).setImageResource(Settings.photoResIDs.get(i - 2).first);
                    getImageViewByNumber(i, false).setTag(Settings.photoResIDs.get(i - 2).second);
                    getImageViewByNumber(i, false).setVisibility(View.VISIBLE);
                }

            } else {
                isSticker = false;
                for (i = 1; i <= limit; i++) {
                    getImageViewByNumber(i, false).setImageResource(Settings.photoResIDs.get(i - 1).first);
                    getImageViewByNumber(i, false).setTag(Settings.photoResIDs.get(i - 1).second);
                    getImageViewByNumber(i, false).setVisibility(View.VISIBLE);
                }
                // With one photo the trash is shown disabled, matching the trash rule that never
                // removes the last photo.
                if (TelmeLix.NUM_OF_SELECTED_IMAGES == 1 && getImageViewByTypeInTag(TelmeLix.TRASH, false) != null) {
                    getImageViewByTypeInTag(TelmeLix.TRASH, false).setImageResource(getResources().getIdentifier("icon_trash_disabled", "drawable", EditorActivity.this.getPackageName()));
                }
            }

        } else {
            for (i = 1; i <= 6; i++) {
                getImageViewByNumber(i, false).setVisibility(View.GONE);
            }
            toolMenuLayout.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Empty here; populateStickerFooter calls it after closing the text panel and before filling
     * the sticker tools.
     */
    public void clearSpecificLayout() {
        /**
         * remove and cancel all properties which do not suit to new type, blender, draw, mirror etc
         * */
    }

    /**
     * Switches to the sticker section when the main row has a STICKERS button, closing any text
     * panel first; without that button the tool row is hidden but keeps its space.
     */
    public void populateStickerFooter() {
        previousMainType = currentMainType;
        closeEditText();
        clearSpecificLayout();
        toolMenuLayout.setVisibility(View.VISIBLE);
        int i;
        if (selectMainOptionByType(TelmeLix.STICKERS)) {

            currentMainType = TelmeLix.STICKERS;
            changeMainType(currentMainType);
            refreshAlloptions(currentMainType);
            toolMenuLayout.setWeightSum(6f);

            isSticker = true;
            for (i = 1; i <= Settings.stickersResIDs.size(); i++) {
                getImageViewByNumber(i, false).setImageResource(Settings.stickersResIDs.get(i - 1).first);
                getImageViewByNumber(i, false).setTag(Settings.stickersResIDs.get(i - 1).second);
                getImageViewByNumber(i, false).setVisibility(View.VISIBLE);
            }
        } else {
            for (i = 1; i <= 6; i++) {
                getImageViewByNumber(i, false).setVisibility(View.GONE);
            }
            toolMenuLayout.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Switches to the text section when the main row has a TEXT button, reusing the sticker tool
     * set; unlike the sticker version it neither closes the text panel nor hides the row when the
     * button is absent.
     */
    public void populateTextFooter() {
        previousMainType = currentMainType;
        toolMenuLayout.setVisibility(View.VISIBLE);
        if (selectMainOptionByType(TelmeLix.TEXT)) {
            currentMainType = TelmeLix.TEXT;
            changeMainType(currentMainType);
            refreshAlloptions(currentMainType);
            toolMenuLayout.setWeightSum(6f);
            for (int i = 1; i <= Settings.stickersResIDs.size(); i++) {
                getImageViewByNumber(i, false).setImageResource(Settings.stickersResIDs.get(i - 1).first);
                getImageViewByNumber(i, false).setTag(Settings.stickersResIDs.get(i - 1).second);
                getImageViewByNumber(i, false).setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Clears every main highlight, hides all tool slots and makes them fully opaque, then
     * highlights the main button tagged with type; tool slot 0 is toolOption1, so that view is
     * handled twice.
     */
    public void refreshAlloptions(int type) {
        for (int i = 0; i <= 6; i++) {

            getImageViewByNumber(i, true).setBackgroundColor(Color.TRANSPARENT);
            getImageViewByNumber(i, false).setVisibility(View.GONE);
            getImageViewByNumber(i, false).setAlpha(255);
            if (Integer.valueOf(type) == getImageViewByNumber(i, true).getTag()) {
                getImageViewByNumber(i, true).setBackgroundResource(getResources().getIdentifier("footer_btn_selected", "drawable", EditorActivity.this.getPackageName()));
            }
        }

    }

    public void setListener(EditorChanges e) {
        editorChanges = e;
    }

    /**
     * Forwards a change of what is selected to the EditorChanges listener, if one is set.
     */
    public void notifyWhatIsSelectChange(int whatIsSelect) {
        if (editorChanges != null) {
            editorChanges.onWhatIsSelectedChanges(whatIsSelect);
        }
    }

    @Override
    public void onSelectImage(int currentImageId) {

    }

    /**
     * Empty hook, called after each main section switch and when returning from the finish screen
     * to a text.
     */
    public void visibilityToGone() {

    }

    public void clickedOnSomethingElse(View v, int type) {

    }

    /**
     * Moves to the section of the top image, the last in the list, when its type differs from
     * currentType, selecting the last image of that type. The same type, a frame or a cursor
     * changes nothing, and any exception is printed.
     */
    public void checkWhatToSelect(int currentType) {
        try {
            int resType = workArea.images.get(workArea.getNumOfImages() - 1).resourceType;
            if (resType == 2 && currentType != 2) {
                workArea.selectLastImageByType(2);
                populateTextFooter();
            } else if (resType == 1 && currentType != 1) {
                workArea.selectLastImageByType(1);
                populatePhotoFooter();
            } else if (resType == 0 && currentType != 0) {
                workArea.selectLastImageByType(0);
                populateStickerFooter();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }


    /**
     * Starts a new text: resets the text state so the watcher draws a new image
     * (lastTextImagePosition -1), shows the edit bar, a full-height container and the keyboard,
     * clears the field and starts the blink loop.
     */
    public void openKeyboardAndAllTextOptions() {
        changeVisibilityToUpperButtons(false);
        isKeyboardVisible = true;
        startFromEditText = false;
        cursorLookAtLastPlace = false;
        lastValueValid = false;
        WorkAreaView.lastTextImagePosition = -1;
        onNewText();
        selectOnlyOneTextOption(textOption1);
        // Read while the tool row is still shown, before it is hidden a few steps below.
        toolMenuHeight = toolMenuLayout.getHeight();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        textManipulateLayout.setVisibility(View.VISIBLE);
        mainMenuLayout.setVisibility(View.GONE);
        toolMenuLayout.setVisibility(View.GONE);
        hidenEdit.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(hidenEdit, InputMethodManager.SHOW_IMPLICIT);
        // dontDrawText is held true only while the field is cleared, so the watcher pass that the
        // clear triggers runs with it set.
        TelmeLix.dontDrawText = true;
        hidenEdit.setText("");
        TelmeLix.dontDrawText = false;
        WorkAreaView.isFirstText = true;
        RelativeLayout.LayoutParams containerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        containerParams.setMargins(0, 0, 0, 0);
        container.setLayoutParams(containerParams);
        container.requestLayout();
        isupdateTimerThreadRun = true;
        customHandler.postDelayed(updateTimerThread, 0);
    }

    /**
     * Hides the keyboard but keeps text editing open: the edit bar sits at
     * TelmeLix.CURRENT_KEYBOARD_TOP, the option panel below it is KEYBOARD_MAX tall where the
     * keyboard was, and the container keeps a bottom margin of that height. Does nothing when the
     * keyboard is already marked hidden.
     */
    public void closeKeyboard() {
        if (isKeyboardVisible) {
            if (isupdateTimerThreadRun) {
                isupdateTimerThreadRun = false;
                customHandler.removeCallbacks(updateTimerThread);
                workArea.removeLastImageByType(4);
            }
            int top = TelmeLix.CURRENT_KEYBOARD_TOP;
            RelativeLayout.LayoutParams textLayoutParams = new RelativeLayout.LayoutParams(textManipulateLayout.getWidth(), TelmeLix.KEYBOARD_MAX);
            textLayoutParams.setMargins(0, textManipulateLayout.getHeight() + top, 0, 0);
            textLayout.setLayoutParams(textLayoutParams);
            RelativeLayout.LayoutParams textManipulateLayoutParams = new RelativeLayout.LayoutParams(textManipulateLayout.getWidth(), textManipulateLayout.getHeight());
            textManipulateLayoutParams.setMargins(0, top, 0, 0);
            textManipulateLayout.setLayoutParams(textManipulateLayoutParams);
            RelativeLayout.LayoutParams containerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            containerParams.setMargins(0, 0, 0, TelmeLix.KEYBOARD_MAX);
            container.setLayoutParams(containerParams);
            container.requestLayout();

            textManipulateLayout.setVisibility(View.VISIBLE);
            textLayout.setVisibility(View.VISIBLE);
            mainMenuLayout.setVisibility(View.INVISIBLE);
            toolMenuLayout.setVisibility(View.INVISIBLE);
            View view = this.getCurrentFocus();
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            isKeyboardVisible = false;
        }
    }

    /**
     * Leaves text editing only while the panel is up: restores full screen, hides the keyboard,
     * puts the container back above the tool row and shows both rows. An empty last text is
     * removed and the text count lowered, and the blink loop stops.
     */
    public void closeEditText() {
        if (isTextOptionsUp) {
            changeVisibilityToUpperButtons(true);
            isTextOptionsUp = false;
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            View view = this.getCurrentFocus();
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (view != null) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
            isKeyboardVisible = false;
            RelativeLayout.LayoutParams containerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            containerParams.addRule(RelativeLayout.ABOVE, R.id.toolMenuLayout);
            containerParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            containerParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            container.setLayoutParams(containerParams);
            container.requestLayout();

            textManipulateLayout.setVisibility(View.GONE);
            textLayout.setVisibility(View.GONE);
            mainMenuLayout.setVisibility(View.VISIBLE);
            toolMenuLayout.setVisibility(View.VISIBLE);
            // The field is cleared with dontDrawText held, and the empty-text check follows, so
            // the cleared field itself is not turned into a text.
            TelmeLix.dontDrawText = true;
            hidenEdit.setText("");
            WorkAreaView.Img im = workArea.getLastImageByType(2);
            if (im != null) {
                TextOptions t = (TextOptions) im.characteristic;
                if (t.text.equals("")) {
                    workArea.removeLastImageByType(2);
                    TelmeLix.NUM_OF_TEXT--;
                }
            }
            if (isupdateTimerThreadRun) {
                isupdateTimerThreadRun = false;
                customHandler.removeCallbacks(updateTimerThread);
                workArea.removeLastImageByType(4);
            }
            TelmeLix.dontDrawText = false;
            WorkAreaView.isFirstText = true;
        }
    }

    /**
     * Resets the style for a new text to the defaults: outline color and width, both opacities at
     * 255 and the sliders to match.
     */
    public void onNewText() {
        changeVisibilityToUpperButtons(false);
        TelmeLix.CURRENT_OUTLINE_COLOR = TelmeLix.DEFAULT_OUTLINE_COLOR;
        TelmeLix.CURRENT_OUTLINE_WIDTH = TelmeLix.DEFAULT_OUTLINE_WIDTH;
        CURRENT_OPACITY = 255;
        CURRENT_OUTLINE_OPACITY = 255;
        opacitySeekBar.setProgress(255);
        // setProgress calls the outline listener only when the value changes; it then sets the
        // width to 100 / 50 = 2.
        outlineSeekBar.setProgress(100);
        startFromEditText = false;
        cursorLookAtLastPlace = false;
        WorkAreaView.isFirstText = true;

    }

    /**
     * While the text panel is up, copies the style of the text at lastTextImagePosition into the
     * TelmeLix current values and the sliders, but only when some part of it differs.
     */
    public void onTextSelected() {
        if (isTextOptionsUp) {
            TextOptions t = (TextOptions) workArea.getImage(WorkAreaView.lastTextImagePosition).characteristic;
            if (!TelmeLix.CURRENT_TEXT.equals(t.text) || !TelmeLix.CURRENT_FONT.equals(t.font) || TelmeLix.CURRENT_TEXT_COLOR != t.textColor || TelmeLix.CURRENT_OUTLINE_COLOR != t.outlineColor || TelmeLix.CURRENT_OUTLINE_WIDTH != t.outlineWidth) {
                TelmeLix.CURRENT_TEXT = t.text;
                TelmeLix.CURRENT_FONT = t.font;
                TelmeLix.CURRENT_TEXT_COLOR = t.textColor;
                TelmeLix.CURRENT_OUTLINE_COLOR = t.outlineColor;
                TelmeLix.CURRENT_OUTLINE_WIDTH = t.outlineWidth;
                if (outlineSettings) {
                    opacitySeekBar.setProgress(t.outlineOpacity);
                } else {
                    opacitySeekBar.setProgress(t.textOpacity);
                }
                // The listener above divides the bar by 50, so the width is written back times 50.
                outlineSeekBar.setProgress((int) (t.outlineWidth * 50.0f));
                CURRENT_OPACITY = t.textOpacity;

                gridTextColor.setAdapter(gridAdapter);
                fontAdapter.notifyDataSetInvalidated();
                fontAdapter.notifyDataSetChanged();
                startFromEditText = true;
                cursorLookAtLastPlace = true;
            }
        }
    }

    /**
     * Opens at most one CustomDialog: TelmeLix.isDialogUp is set here and nothing opens while it
     * is true. The dialog fills the screen in full-screen mode, the bars are dimmed again when it
     * closes, and its own dismiss callback may show an interstitial.
     */
    public void openDialog(int type, boolean fromShop) {
        if (!TelmeLix.isDialogUp) {
            TelmeLix.isDialogUp = true;
            CustomDialog cd = new CustomDialog(this, this, type, fromShop, new CustomDialog.DialogInterface() {
                @Override
                public boolean onDismiss() {
                    if (CMSMain.isADreadyForActionID(EditorActivity.this, getString(R.string.cms_click))) {
                        CMSMain.showInterstitialForActionID(EditorActivity.this, getString(R.string.cms_click));
                    }
                    return false;
                }
            });

            cd.show();
            cd.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    darkSoftKey();
                }
            });
            cd.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            cd.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            darkSoftKey();

        }
    }

    /**
     * Shows or removes the back and finish buttons; they are removed while text is being edited.
     */
    public void changeVisibilityToUpperButtons(boolean visible) {
        int visibility;
        if (visible) {
            visibility = View.VISIBLE;
        } else {
            visibility = View.GONE;
        }
        buttonBack.setVisibility(visibility);
        buttonFinish.setVisibility(visibility);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 is the photo picker started from the photo section. A single-photo setup
        // replaces the last image; otherwise the new paths are added, and init receives no grid
        // here. An interstitial is offered for any result, including a cancel.
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                String[] allPath = data.getStringArrayExtra(MainActivity.EXTRA_ALL_PATH);
                ArrayList<String> imagesPath = new ArrayList<String>();
                if (Settings.getInstance(getApplicationContext()).isSinglePhoto()) {
                    workArea.removeLastImage();
                }
                startAnimationForProgress();
                Collections.addAll(imagesPath, allPath);
                workArea.init(imagesPath, null);
                workArea.loadImages(null);
                workArea.invalidate();
                for (int i = 1; i <= 6; i++) {
                    getImageViewByNumber(i, false).setVisibility(View.GONE);
                }
                populatePhotoFooter();
                workArea.selectLastImageByType(1);
            }
            if (CMSMain.isADreadyForActionID(this, getString(R.string.cms_click))) {
                CMSMain.showInterstitialForActionID(this, getString(R.string.cms_click));
            }
        }

    }

    public void startAnimationForProgress() {
        Animation rotate = AnimationUtils.loadAnimation(this, R.anim.rotate_picture);
        // The progress image spins and the rotation repeats 200 times.
        rotate.setRepeatCount(200);
        progressBar.startAnimation(rotate);
    }

    /**
     * Resizes centerContainer to the ratio inside the container and, when the ratio differs from
     * TelmeLix.CURRENT_ASPECT, rebuilds frames for it and moves other images to keep their offset
     * from the center. An empty ratio does nothing; otherwise the ratio becomes current and is
     * saved.
     */
    public void setAspectRation(String ratio) {
        if (!ratio.equals("")) {
            String[] widthHeight = ratio.split(":");
            int width = container.getWidth();
            int height = container.getHeight();

            int width2 = Integer.parseInt(widthHeight[0]);
            int height2 = Integer.parseInt(widthHeight[1]);
            float oldWidth, oldHeight;
            if (firstIn) {
                oldWidth = centerContainer.getWidth();
            } else {
                oldWidth = centerContainer.getWidth();
            }

            if (firstIn) {
                oldHeight = centerContainer.getHeight();
            } else {
                oldHeight = centerContainer.getHeight();
            }
            // Wide ratios take the full width: 16:9 in a 1080-wide container gives 9 * 1080 / 16 =
            // 607 in integer division.
            if (width2 > height2) {
                centerContainer.getLayoutParams().width = width;
                centerContainer.getLayoutParams().height = (height2 * width / width2);
            } else if (width2 < height2) {
                float scale = 1;
                while (height * width2 / height2 * scale > width) {
                    scale -= 0.05;
                }
                centerContainer.getLayoutParams().height = (int) (height * scale);
                centerContainer.getLayoutParams().width = (int) (width2 * height / height2 * scale);
            } else {
                // A square ratio is as tall as the container is wide.
                ViewGroup.LayoutParams layoutParams = centerContainer.getLayoutParams();
                centerContainer.getLayoutParams().width = width;
                layoutParams.height = width;
            }

            changesInAspectRatio();
            centerContainer.requestLayout();
            if (workArea.getNumOfImages() > 0 && !ratio.equals(TelmeLix.CURRENT_ASPECT)) {
                TelmeLix.changeAspect = true;
                WorkAreaView.Img image;
                // Walked from the end: addFrame moves the frame to the end of the list, which
                // going forward would skip the image after it and reach the frame twice.
                for (int i = workArea.getNumOfImages() - 1; i >= 0; i--) {
                    image = workArea.getImage(i);
                    if (image.resourceType == 3) {
                        Frame f = (Frame) image.characteristic;
                        // The frame drawable is looked up as prefix + width + "_" + height + "_" +
                        // getRedniBroj(), so ratio "4:3" gives prefix + "4_3_" + that number.
                        String name = f.getPrefix() + ratio.split(":")[0] + "_" + ratio.split(":")[1] + "_" + f.getRedniBroj();
                        int drawableResourceId = getResources().getIdentifier(name, "drawable", this.getPackageName());
                        Frame frame = new Frame(drawableResourceId, name, f.getPrefix(), ratio, f.getRedniBroj(), f.isPatern(), f.getColor(), f.getTextureResource());
                        frame.setFrameWidth(centerContainer.getLayoutParams().width);
                        frame.setFrameHeight(centerContainer.getLayoutParams().height);
                        workArea.addFrame(frame);
                    } else {

                        // Offsets from the center are kept: an image centered at 540 in an old
                        // width of 1080 ends at 450 when the new width is 900.
                        float x = centerContainer.getLayoutParams().width / 2 - (oldWidth / 2 - image.getCenterX());
                        float y = centerContainer.getLayoutParams().height / 2 - (oldHeight / 2 - image.getCenterY());
                        image.setPos(x, y, image.getScaleX(), image.getScaleY(), image.getAngle());
                        workArea.changeImageAt(i, image);
                    }
                }
                TelmeLix.changeAspect = false;
            }

            workArea.invalidate();
            TelmeLix.CURRENT_ASPECT = ratio;
            if (!firstIn) {
                centerContainer.requestLayout();
            }
            shared(AspectValue, ratio);
        }
    }

    Bitmap bitmapForSize;

    /**
     * Empty hook, called right after centerContainer gets its new size and before any image is
     * moved.
     */
    public void changesInAspectRatio() {
        /** do changes in sub classes for changed layer element **/
    }


    @Override
    public void onPause() {
        // Removes the blink callbacks but leaves isupdateTimerThreadRun set, so onResume can
        // restart the loop.
        if (isupdateTimerThreadRun) {
            customHandler.removeCallbacks(updateTimerThread);
        }
        TelmeLix.backFromEditor = true;
        super.onPause();
    }

    /**
     * Empty hook, called when returning from the finish screen after the rows are reset and before
     * the section is chosen.
     */
    public void iAmOnResume() {
        /** do specific actions for child layers **/
    }

    @Override
    public void onResume() {
        // A running blink loop restarts after 500 ms.
        if (isupdateTimerThreadRun) {
            customHandler.postDelayed(updateTimerThread, 500);
        }
        // After the finish screen the footers are rebuilt, all highlights cleared, and the section
        // of the top image opened: text, sticker, photo or, with four main entries, format.
        if (TelmeLix.backFromFinish) {
            initFooters();
            for (int i = 0; i <= 6; i++) {
                getImageViewByNumber(i, false).setVisibility(View.GONE);
                getImageViewByNumber(i, true).setBackgroundColor(Color.TRANSPARENT);
                getImageViewByNumber(i, false).setBackgroundColor(Color.TRANSPARENT);
                getImageViewByNumber(i, false).setAlpha(255);
            }
            iAmOnResume();
            if (workArea.getNumOfImages() != 0) {
                if (workArea.getLastImage().resourceType == 2) {
                    visibilityToGone();
                    populateTextFooter();
                } else if (workArea.getLastImage().resourceType == 0) {
                    populateStickerFooter();
                } else if (Settings.getInstance(getApplicationContext()).isPhoto() ) {
                    populatePhotoFooter();
                }else if(Settings.getInstance(getApplicationContext()).mainCount == 4){
                    populateFormat();
                }
            }
            if (CMSMain.isADreadyForActionID(this, getString(R.string.cms_back))) {
                CMSMain.showInterstitialForActionID(this, getString(R.string.cms_back));
            }
            TelmeLix.backFromFinish = false;
        }
        super.onResume();

    }

    @Override
    public void onBackPressed() {
        // With the text panel up, back closes it and puts the container back above the tool row
        // instead of leaving.
        if (isTextOptionsUp) {
            if (CMSMain.isADreadyForActionID(this, getString(R.string.cms_click))) {
                CMSMain.showInterstitialForActionID(EditorActivity.this, getString(R.string.cms_click));
            }
            permissionToCloseTextOptions = true;
            closeEditText();
            if (workArea.selectLastImageByType(2) == null) {
                checkWhatToSelect(2);
            }
            RelativeLayout.LayoutParams containerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            containerParams.setMargins(0, 0, 0, 0);
            toolMenuLayout.setVisibility(View.VISIBLE);
            containerParams.addRule(RelativeLayout.ABOVE, R.id.toolMenuLayout);
            containerParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            containerParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            container.setLayoutParams(containerParams);
            container.requestLayout();
        } else if (!TelmeLix.isDialogUp) {
            yesNoChooseMeaning = 0;
            AlertDialog.Builder builder = new AlertDialog.Builder(EditorActivity.this);
            builder.setMessage(EditorActivity.this.getString(R.string.GoBackFromEditorMessage))
                    .setPositiveButton(EditorActivity.this.getString(R.string.GoBackFromEditorYes), dialogClickListener)
                    .setNegativeButton(EditorActivity.this.getString(R.string.GoBackFromEditorNo), dialogClickListener).show();
        } else {
            super.onBackPressed();
        }
    }


    @Override
    public void stickeeAvaiableForActionID(String actionID) {
        // Any exception from the CMS library here is ignored.
        try {
            CMSMain.showStickeeForActionID(this, getString(R.string.cms_stickeez));
        } catch (Exception ex) {

        }
    }

    /**
     * Applies a GPUImage filter to the selected photo, always from its nativeBitmap, saved on
     * first use, so a new filter replaces the old one instead of stacking. The filtered copy is
     * added and the old one removed, with NUM_OF_SELECTED_IMAGES lowered before addImage and
     * raised after removeSelected. Does nothing unless a photo is selected.
     */
    public void setImageWithFilter(Context mContext, GPUImageFilter filter,int position) {

        if (workArea.isImageSelected() && workArea.getSelectedImage().resourceType == 1) {
            WorkAreaView.Img im = workArea.getSelectedImage();
            Bitmap b;
            if(im.nativeBitmap == null){
                b = im.b.copy(im.b.getConfig(), true);
                im.nativeBitmap = im.b.copy(im.b.getConfig(), true);
            }else{
                b = im.nativeBitmap.copy(im.nativeBitmap.getConfig(), true);
            }
            boolean flipx = false, flipy = false;
            Matrix m = new Matrix();
            // The base bitmap holds no flips, so the image's flips are applied to it again before
            // filtering.
            if (im.isFlipX()) {
                flipx = true;
                m.preScale(-1.0f, 1.0f);
                b = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), m, true);
            }
            if (im.isFlipY()) {
                flipy = true;
                Matrix m1 = new Matrix();
                m1.preScale(1.0f, -1.0f);
                b = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), m1, true);
            }
            String path = im.path;
            WorkAreaView.lookAtLastValues = true;


            GPUImage mGPUImage = new GPUImage(mContext);
            mGPUImage.setGLSurfaceView(
                    new GPUImageGLSurfaceView(mContext));

            mGPUImage.setImage(b);
            mGPUImage.setFilter(filter);
            mGPUImage.getBitmapWithFilterApplied();

            TelmeLix.NUM_OF_SELECTED_IMAGES--;
            workArea.addImage(mGPUImage.getBitmapWithFilterApplied(), 1,path);
            if(im.nativeBitmap != null){
                workArea.getImage(workArea.getNumOfImages() - 1).nativeBitmap = im.nativeBitmap.copy(im.nativeBitmap.getConfig(), true);
            }
            workArea.getImage(workArea.getNumOfImages() - 1).path = path;
            workArea.getImage(workArea.getNumOfImages() - 1).flipX = flipx;
            workArea.getImage(workArea.getNumOfImages() - 1).flipY = flipy;
            workArea.getImage(workArea.getNumOfImages() - 1).filterPosition = position;
            workArea.removeSelected();
            TelmeLix.NUM_OF_SELECTED_IMAGES++;
            workArea.invalidate();
            b.recycle();
        }
    }

    /**
     * adds a sticker to the work area
     **/
    public void addSticker(Bitmap res, String path) {
        WorkAreaView.lookAtLastValues = false;
        workArea.addImage(res, 0, path);
        workArea.selectLastImageByType(0);
        if (getImageViewByTypeInTag(TelmeLix.TRASH, false) != null) {
            getImageViewByTypeInTag(TelmeLix.TRASH, false).setImageResource(getResources().getIdentifier("icon_trash", "drawable", EditorActivity.this.getPackageName()));
        }

    }

    /**
     * Replaces the selected sticker with bmp, mirrored to match its flips, placing it with
     * lookAtLastValues; a selection that is not a sticker is left alone, and any exception is
     * printed.
     */
    public static void changeLastSticker(Bitmap bmp, String path) {
        try {
            WorkAreaView.Img im = workArea.getSelectedImage();

            Matrix matrix = new Matrix();

            if (im.flipX) {
                matrix.preScale(-1.0f, 1.0f);
                bmp = Bitmap.createBitmap(bmp.copy(bmp.getConfig(), true), 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
            }
            if (im.flipY) {
                Matrix m1 = new Matrix();
                m1.preScale(1.0f, -1.0f);
                bmp = Bitmap.createBitmap(bmp.copy(bmp.getConfig(), true), 0, 0, bmp.getWidth(), bmp.getHeight(), m1, true);
            }


            if (im.resourceType == 0) {
                WorkAreaView.lookAtLastValues = true;
                workArea.addImage(bmp, 0, path);
                workArea.getImage(workArea.getNumOfImages() - 1).flipX = im.flipX;
                workArea.getImage(workArea.getNumOfImages() - 1).flipY = im.flipY;
                workArea.removeSelected();
                workArea.selectLastImageByType(0);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * make bitmap from view
     **/
    private Bitmap getViewBitmap(View v) {
        v.clearFocus();
        v.setPressed(false);

        boolean willNotCache = v.willNotCacheDrawing();
        v.setWillNotCacheDrawing(false);
        int color = v.getDrawingCacheBackgroundColor();
        v.setDrawingCacheBackgroundColor(Color.TRANSPARENT);
        // A cache built earlier with another background color is dropped so it is rebuilt with the
        // transparent one.
        if (color != 0) {
            v.destroyDrawingCache();
        }
        v.buildDrawingCache();
        Bitmap cacheBitmap = v.getDrawingCache();
        if (cacheBitmap == null) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(cacheBitmap);

        v.destroyDrawingCache();
        v.setWillNotCacheDrawing(willNotCache);
        v.setDrawingCacheBackgroundColor(color);
        return bitmap;
    }

    /**
     * Renders the work at twice the center container's size: background color, then photos, then
     * stickers and texts above them, then the drawn paths, then the frame on top. Cursor images
     * and other types are left out.
     */
    public Bitmap makeBitmap() {

        Bitmap bmp = Bitmap.createBitmap(centerContainer.getWidth() * 2, centerContainer.getHeight() * 2, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        canvas.drawColor(TelmeLix.CURRENT_BACKGROUND);

        float ws, hs;
        WorkAreaView.Img image;
        int n = workArea.images.size();
        for (int i = 0; i < n; i++) {
            if (workArea.images.get(i).resourceType == 1) {
                image = workArea.images.get(i);
                // This doubles the positions and scales of the live images in place to draw at
                // twice the size, and halves them back once drawn.
                image.centerX *= 2;
                image.centerY *= 2;
                image.scaleX *= 2;
                image.scaleY *= 2;
                // Bounds come from half the size times the scale: width 200 at scale 0.5 doubles
                // to scale 1, so ws = 100, and a center of 300 doubled to 600 gives 500 to 700.
                ws = ((image.width / 2) * image.scaleX);
                hs = ((image.height / 2) * image.scaleY);
                image.minX = image.centerX - ws;
                image.minY = image.centerY - hs;
                image.maxX = image.centerX + ws;
                image.maxY = image.centerY + hs;
                image.draw(canvas);
                image.centerX /= 2;
                image.centerY /= 2;
                image.scaleX /= 2;
                image.scaleY /= 2;
                // The restored bounds use half of ws and hs: center 300 with 50 gives 250 to 350.
                image.minX = image.centerX - ws / 2;
                image.minY = image.centerY - hs / 2;
                image.maxX = image.centerX + ws / 2;
                image.maxY = image.centerY + hs / 2;
            }
        }
        // Stickers and texts are drawn in a second pass so they are always above every photo.
        for (int i = 0; i < n; i++) {
            if (workArea.images.get(i).resourceType == 0 || workArea.images.get(i).resourceType == 2) {
                image = workArea.images.get(i);
                image.centerX *= 2;
                image.centerY *= 2;
                image.scaleX *= 2;
                image.scaleY *= 2;
                ws = ((image.width / 2) * image.scaleX);
                hs = ((image.height / 2) * image.scaleY);
                image.minX = image.centerX - ws;
                image.minY = image.centerY - hs;
                image.maxX = image.centerX + ws;
                image.maxY = image.centerY + hs;
                image.draw(canvas);
                image.centerX /= 2;
                image.centerY /= 2;
                image.scaleX /= 2;
                image.scaleY /= 2;
                image.minX = image.centerX - ws / 2;
                image.minY = image.centerY - hs / 2;
                image.maxX = image.centerX + ws / 2;
                image.maxY = image.centerY + hs / 2;
            }
        }
        for (int i = 0; i < workArea.paths.size(); i++) {
            Matrix mScaleMatrix = new Matrix();
            RectF bounds = new RectF();
            Path tmpPath = new Path(workArea.paths.get(i));
            tmpPath.computeBounds(bounds, true);
            // A copy of each path is scaled by 2 about the origin, to the doubled coordinates.
            mScaleMatrix.setScale(2, 2);
            tmpPath.transform(mScaleMatrix);
            canvas.drawPath(tmpPath, workArea.paints.get(i));
        }
        if (workArea.frame != null) {
            image = workArea.frame;
            // The frame is centered on the bitmap and stretched over all of it; afterwards center,
            // scale and max bounds are halved while the min bounds stay 0.
            image.centerX = bmp.getWidth() / 2;
            image.centerY = bmp.getHeight() / 2;
            image.scaleX *= 2;
            image.scaleY *= 2;
            image.minX = 0;
            image.minY = 0;
            image.maxX = bmp.getWidth();
            image.maxY = bmp.getHeight();
            workArea.frame.draw(canvas);
            image.centerX /= 2;
            image.centerY /= 2;
            image.scaleX /= 2;
            image.scaleY /= 2;
            image.maxX /= 2;
            image.maxY /= 2;
        }

        return bmp;

    }

    /**
     * maps a slot number to its main or tool option view
     **/
    public ImageView getImageViewByNumber(int i, boolean isMain) {
        ImageView imageView = null;
        switch (i) {
            case 0:
                imageView = isMain ? mainOption0 : toolOption1;
                break;
            case 1:
                imageView = isMain ? mainOption1 : toolOption1;
                break;
            case 2:
                imageView = isMain ? mainOption2 : toolOption2;
                break;
            case 3:
                imageView = isMain ? mainOption3 : toolOption3;
                break;
            case 4:
                imageView = isMain ? mainOption4 : toolOption4;
                break;
            case 5:
                imageView = isMain ? mainOption5 : toolOption5;
                break;
            case 6:
                imageView = isMain ? mainOption6 : toolOption6;
                break;
        }
        return imageView;
    }

    /**
     * Highlights the text option whose id matches and clears the other four, comparing view ids.
     */
    public void selectOnlyOneTextOption(ImageView imageView) {
        if (textOption1.getId() != imageView.getId()) {
            textOption1.setBackgroundColor(Color.TRANSPARENT);
        } else {
            textOption1.setBackgroundResource(getResources().getIdentifier("text_btn_selected", "drawable", EditorActivity.this.getPackageName()));
        }
        if (textOption2.getId() != imageView.getId()) {
            textOption2.setBackgroundColor(Color.TRANSPARENT);
        } else {
            textOption2.setBackgroundResource(getResources().getIdentifier("text_btn_selected", "drawable", EditorActivity.this.getPackageName()));
        }
        if (textOption3.getId() != imageView.getId()) {
            textOption3.setBackgroundColor(Color.TRANSPARENT);
        } else {
            textOption3.setBackgroundResource(getResources().getIdentifier("text_btn_selected", "drawable", EditorActivity.this.getPackageName()));
        }
        if (textOption4.getId() != imageView.getId()) {
            textOption4.setBackgroundColor(Color.TRANSPARENT);
        } else {
            textOption4.setBackgroundResource(getResources().getIdentifier("text_btn_selected", "drawable", EditorActivity.this.getPackageName()));
        }


        if (textOption5.getId() != imageView.getId()) {
            textOption5.setBackgroundColor(Color.TRANSPARENT);
        } else {
            textOption5.setBackgroundResource(getResources().getIdentifier("text_btn_selected", "drawable", EditorActivity.this.getPackageName()));
        }

    }

    public ImageView getImageViewByTypeInTag(int type, boolean isMain) {
        for (int i = 0; i <= 6; i++) {
            // The main row (isMain) or the tool row is searched from slot 0, and the first view
            // whose tag matches is returned. Untagged views are skipped.
            if (getImageViewByNumber(i, isMain).getTag() != null && (Integer) getImageViewByNumber(i, isMain).getTag() == type) {
                return getImageViewByNumber(i, isMain);
            }
        }
        return null;
    }


    /**
     * Highlights the main button tagged with type and clears every other tagged one; untagged
     * slots are left as they are. Returns whether a match was found.
     */
    public boolean selectMainOptionByType(int type) {
        boolean found = false;
        for (int i = 0; i <= 6; i++) {
            if (getImageViewByNumber(i, true).getTag() != null) {
                if (type == (Integer) getImageViewByNumber(i, true).getTag()) {
                    getImageViewByNumber(i, true).setBackgroundResource(getResources().getIdentifier("footer_btn_selected", "drawable", EditorActivity.this.getPackageName()));
                    found = true;
                } else {
                    getImageViewByNumber(i, true).setBackgroundResource(android.R.color.transparent);
                }
            }

        }
        return found;
    }

    Bitmap cursor;

    /**
     * change cursor color with current color
     **/

    public void changeCursorColor(int color) {
        if (cursor != null) {

            Bitmap image = Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888);
            image.eraseColor(color);
            Bitmap pomBM = Bitmap.createBitmap(cursor.getWidth(), cursor.getHeight(), Bitmap.Config.ARGB_4444);

            Canvas c = new Canvas(pomBM);
            Paint p = new Paint();
            p.setAntiAlias(true);
            p.setFilterBitmap(true);
            p.setDither(false);
            Matrix m = new Matrix();
            c.drawBitmap(cursor, m, p);
            Matrix mx = new Matrix();
            mx.postScale((float) cursor.getWidth() / (float) image.getWidth(), (float) cursor.getHeight() / (float) image.getHeight());
            Xfermode xfer = new PorterDuffXfermode(PorterDuff.Mode.SRC_IN);
            p.setXfermode(xfer);
            c.drawBitmap(image, mx, p);
            cursor = pomBM.copy(pomBM.getConfig(), true);

            image.recycle();
            pomBM.recycle();

        }
    }

    ImageButton buttonBack, buttonFinish;
    ListView fontListView;
    FontAdapter fontAdapter;

    GridView gridTextColor;
    SeekBar opacitySeekBar, outlineSeekBar;

    TextColorGridAdapter gridAdapter;
    LinearLayout opacitySlider, outlineSlider;

    @Override
    protected void onDestroy() {
        // Clears the work area and resets TelmeLix before recycling the cursor.
        TelmeLix.isStartedFromEditor = false;
        workArea.clearWorkArea();
        TelmeLix.resetToDefaults();
        if (cursor != null) {
            cursor.recycle();
            cursor = null;
        }
        super.onDestroy();
    }


    /**
     * Set by setScale from the screen density, doubled above 9 inches of diagonal and multiplied
     * by 1.5 above 6.
     */
    public float scale = 0f;
    int numOfChanges = 0;

    @Override
    public void onPictureSaved(Uri uri) {

    }

    /**
     * Starts at 100 and is replaced in setScale by a tenth of the screen width minus 10, so 1080
     * px gives 98.
     */
    public static int MARGIN = 100;
    public static int WHAT_IS_SELECTED = TelmeLix.BLENDER_SELECT_BLENDER;


    /**
     * Only devices without hardware menu and back keys are treated as having a nav bar; its size
     * comes from the platform's dimen resource chosen by orientation and tablet size, and it is 0
     * when none is found.
     */
    public int getNavBarHeight(Context c) {


        int result = 0;
        if (android.os.Build.VERSION.SDK_INT > 13) {
            boolean hasMenuKey = ViewConfiguration.get(c).hasPermanentMenuKey();
            boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
            if (!hasMenuKey && !hasBackKey) {
                //The device has a navigation bar
                android.content.res.Resources resources = getResources();

                int orientation = getResources().getConfiguration().orientation;
                int resourceId;
                // Tablets in landscape use navigation_bar_height_landscape, other devices in
                // landscape navigation_bar_width, and portrait always navigation_bar_height.
                if (isTablet(c)) {
                    resourceId = resources.getIdentifier(orientation == Configuration.ORIENTATION_PORTRAIT ? "navigation_bar_height" : "navigation_bar_height_landscape", "dimen", "android");
                } else {
                    resourceId = resources.getIdentifier(orientation == Configuration.ORIENTATION_PORTRAIT ? "navigation_bar_height" : "navigation_bar_width", "dimen", "android");
                }

                if (resourceId > 0) {
                    result = getResources().getDimensionPixelSize(resourceId);
                }
            }
        }
        return result;
    }

    /**
     * True for the large and xlarge screen size classes.
     */
    private boolean isTablet(Context c) {
        return (c.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * Dims the system bars with SYSTEM_UI_FLAG_LOW_PROFILE; it is applied again in onCreate and
     * when a dialog opens or closes.
     */
    public void darkSoftKey() {
        if (Build.VERSION.SDK_INT > 13) {
            // Dim the system bars
            View decorView = getWindow().getDecorView();
            int uiOptions = View.SYSTEM_UI_FLAG_LOW_PROFILE;
            decorView.setSystemUiVisibility(uiOptions);
        }
    }

    public void setScale() {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        // Diagonal in inches is the pixel diagonal over the dpi: 1080x1920 at 480 dpi gives about
        // 2203 / 480 = 4.6, so scale stays the density; 1600x2560 at 320 dpi gives about 9.4, so
        // the density is doubled.
        double diagonal = Math.sqrt((displayMetrics.widthPixels * displayMetrics.widthPixels + displayMetrics.heightPixels * displayMetrics.heightPixels)) / displayMetrics.densityDpi;
        scale = displayMetrics.density;
        if (diagonal > 9) {
            scale *= 2;
        } else if (diagonal > 6) {
            scale *= 1.5;
        }
        MARGIN = displayMetrics.widthPixels / 10 - 10;
    }

}
