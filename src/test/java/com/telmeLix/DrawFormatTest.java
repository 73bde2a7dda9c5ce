/*
 * Robolectric tests that drive the collage editor through its own buttons and dialogs, then check
 * the pixels it draws. Each test adds two solid-colour photos to Host, opens the editor through
 * the picker, taps main or tool menu buttons, and picks cells in CustomDialog grids. It then reads
 * bitmaps of the work area or the centre container. The editor and area fields are set by
 * continueWithTwoPhotos, and TelmeLix statics are reset before each test. Grid contents are read
 * only after openGrid or fills has given the dialog focus and loaded has waited for its background
 * load.
 */
package com.telmeLix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.telmeLix.customComponents.CustomDialog;
import com.telmeLix.customComponents.CustomGridInfo;
import com.telmeLix.customComponents.WorkAreaView;
import com.telmeLix.helpers.Frame;
import com.telmeLix.helpers.appHelpers.TelmeLix;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * The collage editor's drawing, background, frames and aspect, used as a user does:
 * start screen, picker, editor, the menus and the grids of CustomDialog. The area is 720 px wide.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class DrawFormatTest {

    /**
     * The running editor, replaced when a test opens a second picture.
     */
    private EditorActivity editor;
    /**
     * EditorActivity.workArea as read at open; strokes are dispatched to it and its pixels are
     * read back.
     */
    private WorkAreaView area;

    @Before
    public void setUp() throws Exception {
        Host.install();
        Host.reset();
        // TelmeLix fields are static, so without these resets a value from an earlier test in the
        // same JVM would carry over.
        TelmeLix.isDialogFrameUp = false;
        // The first tests draw without picking a colour and expect black, so this default must be
        // set here.
        TelmeLix.CURRENT_DRAW_COLOR = Color.BLACK;
    }

    @Test
    public void strokesDrawInTheBrushSizeAndColourPicked() throws Exception {
        openCollage(Color.RED, Color.BLUE);
        // With no strokes yet, undo and redo start disabled.
        tap(TelmeLix.DRAW, true);
        assertIcon(R.drawable.icon_undo_button_disabled, editor.toolOption4);
        assertIcon(R.drawable.icon_redo_button_disabled, editor.toolOption5);

        // A stroke along y = 200: its middle is black, but 40 px below it is untouched, so the
        // default brush's half-width is under 40 px.
        stroke(100, 200, 600, 200);
        Bitmap picture = Host.pixels(area);
        assertEquals(Color.BLACK, picture.getPixel(300, 200));
        assertNotEquals(Color.BLACK, picture.getPixel(300, 240));

        CustomDialog sizes = openGrid(TelmeLix.BRUSH);
        assertEquals(6, Host.grid(sizes).getAdapter().getCount());
        // Size position 5 gives 720 / 5 = 144 px, so the later green line at y = 450 reaches y =
        // 510 (60 px off, within the 72 px half-width) but not y = 540 (90 px off).
        Host.pick(sizes, 5);
        assertEquals(720 / 5, (int) TelmeLix.CURRENT_BRUSH_STROKE);

        CustomDialog colours = openGrid(TelmeLix.DRAW_COLOR);
        assertEquals(222, Host.grid(colours).getAdapter().getCount());
        // position() looks the cell up by colour value, so the test does not depend on where green
        // sits among the 222 cells.
        Host.pick(colours, position(colours, Color.GREEN));
        // The colour button's own icon is redrawn in the chosen colour; its centre pixel is
        // checked.
        Bitmap button = ((BitmapDrawable) editor.toolOption2.getDrawable()).getBitmap();
        assertEquals(Color.GREEN, button.getPixel(button.getWidth() / 2, button.getHeight() / 2));

        stroke(100, 450, 600, 450);
        picture = Host.pixels(area);
        assertEquals(Color.GREEN, picture.getPixel(300, 450 + 60));
        assertNotEquals(Color.GREEN, picture.getPixel(300, 450 + 90));
        // The new stroke leaves the earlier black one in place.
        assertEquals(Color.BLACK, picture.getPixel(300, 200));
    }

    @Test
    public void eraserOpensSixSizesAndErasesWhereTheFingerGoes() throws Exception {
        openCollage(Color.RED, Color.BLUE);
        tap(TelmeLix.DRAW, true);
        stroke(100, 200, 600, 200);
        // A photo pixel away from the line, taken as the colour the eraser should bring back.
        int photo = Host.pixels(area).getPixel(300, 300);

        CustomDialog sizes = openGrid(TelmeLix.ERASE);
        assertEquals(6, Host.grid(sizes).getAdapter().getCount());
        Host.pick(sizes, 2);
        // A vertical erase at x = 300 crosses the black line at (300, 200); the line at x = 500 is
        // not crossed and stays black.
        stroke(300, 100, 300, 300);

        Bitmap picture = Host.pixels(area);
        assertEquals(photo, picture.getPixel(300, 200));
        assertEquals(Color.BLACK, picture.getPixel(500, 200));
    }

    @Test
    public void undoRedoStepThroughStrokesAndClearAsksFirst() throws Exception {
        openCollage(Color.RED, Color.BLUE);
        tap(TelmeLix.DRAW, true);
        stroke(100, 200, 600, 200);
        stroke(100, 400, 600, 400);

        // One undo removes only the second stroke and enables both buttons; a second undo leaves
        // nothing to undo.
        tap(TelmeLix.UNDO, false);
        Bitmap picture = Host.pixels(area);
        assertEquals(Color.BLACK, picture.getPixel(300, 200));
        assertNotEquals(Color.BLACK, picture.getPixel(300, 400));
        assertIcon(R.drawable.icon_undo_button, editor.toolOption4);
        assertIcon(R.drawable.icon_redo_button, editor.toolOption5);
        tap(TelmeLix.UNDO, false);
        assertNotEquals(Color.BLACK, Host.pixels(area).getPixel(300, 200));
        assertIcon(R.drawable.icon_undo_button_disabled, editor.toolOption4);

        // Two redos replay both strokes in order, after which redo is disabled again.
        tap(TelmeLix.REDO, false);
        tap(TelmeLix.REDO, false);
        picture = Host.pixels(area);
        assertEquals(Color.BLACK, picture.getPixel(300, 200));
        assertEquals(Color.BLACK, picture.getPixel(300, 400));
        assertIcon(R.drawable.icon_redo_button_disabled, editor.toolOption5);

        // Clear asks for confirmation first; only the positive button wipes every stroke and
        // disables the trash button.
        tap(TelmeLix.CLEAR, false);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(editor.getString(R.string.EraseDrawingMessage), shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        picture = Host.pixels(area);
        assertNotEquals(Color.BLACK, picture.getPixel(300, 200));
        assertNotEquals(Color.BLACK, picture.getPixel(300, 400));
        assertIcon(R.drawable.icon_trash_disabled, editor.toolOption6);
    }

    @Test
    public void backgroundColoursTheAreaBehindThePhotosAndIsMarked() throws Exception {
        // See-through photos leave the area behind them in view
        openCollage(Color.TRANSPARENT, Color.TRANSPARENT);
        tap(TelmeLix.FORMAT, true);
        // The Format menu shows the aspect and frame tool buttons.
        assertEquals(View.VISIBLE, editor.getImageViewByTypeInTag(TelmeLix.ASPECT, false).getVisibility());
        assertEquals(View.VISIBLE, editor.getImageViewByTypeInTag(TelmeLix.FRAME, false).getVisibility());

        CustomDialog colours = openGrid(TelmeLix.BACKGROUND);
        assertEquals(222, Host.grid(colours).getAdapter().getCount());
        int green = position(colours, Color.GREEN);
        Host.pick(colours, green);
        // (360, 360) is the middle of the square 1:1 area, where the see-through photos let the
        // background show.
        assertEquals(Color.GREEN, Host.pixels(EditorActivity.centerContainer).getPixel(360, 360));

        colours = openGrid(TelmeLix.BACKGROUND);
        // A reopened grid shows the check mark on the chosen cell and not on its neighbour.
        assertTrue(marked(colours, green));
        assertFalse(marked(colours, green + 1));
    }

    @Test
    public void framesPatternFramesAndNoFrame() throws Exception {
        openCollage(Color.RED, Color.BLUE);
        tap(TelmeLix.FORMAT, true);
        CustomDialog frames = openGrid(TelmeLix.FRAME);
        // The grid's 41 cells start with no_frame at position 0; position 20 is
        // icon_frame_default_20 and the last, 40, is icon_frame_pattern_20.
        assertEquals(41, Host.grid(frames).getAdapter().getCount());
        assertEquals("no_frame", item(frames, 0).value);
        assertEquals("icon_frame_default_20", item(frames, 20).value);
        assertEquals("icon_frame_pattern_20", item(frames, 40).value);
        // The photo's corner pixel before any frame is kept so the no-frame case can be compared
        // against it.
        int photo = Host.pixels(EditorActivity.centerContainer).getPixel(3, 3);

        Host.pick(frames, 5);
        Bitmap picture = Host.pixels(EditorActivity.centerContainer);
        // Frame pixels near both corners match the top-left pixel of the frame art, while the
        // middle still shows the red photo.
        assertEquals(artCorner(R.drawable.frame_default_1_1_5), picture.getPixel(3, 3));
        assertEquals(artCorner(R.drawable.frame_default_1_1_5), picture.getPixel(716, 716));
        assertEquals(Color.RED, picture.getPixel(360, 360));

        frames = openGrid(TelmeLix.FRAME);
        // Position 27 is a pattern frame, which opens a second dialog with colour and texture tabs
        // instead of closing.
        Host.pick(frames, 27);
        CustomDialog fills = fills();
        assertNotSame(frames, fills);
        assertEquals(View.VISIBLE, fills.findViewById(R.id.bottomContainer).getVisibility());
        // Picking a fill closes both dialogs and paints the frame in that colour.
        Host.pick(fills, position(fills, Color.GREEN));
        assertFalse(frames.isShowing() || fills.isShowing());
        assertEquals(Color.GREEN, Host.pixels(EditorActivity.centerContainer).getPixel(3, 3));

        frames = openGrid(TelmeLix.FRAME);
        Host.pick(frames, 27);
        fills = fills();
        // The texture tab reloads the same dialog in the background, so it is waited for again
        // before its 20 cells are read.
        fills.findViewById(R.id.patternButton).performClick();
        loaded(fills);
        assertEquals(20, Host.grid(fills).getAdapter().getCount());
        int texture = item(fills, 2).resource;
        Host.pick(fills, 2);
        assertEquals(artCorner(texture), Host.pixels(EditorActivity.centerContainer).getPixel(3, 3));

        frames = openGrid(TelmeLix.FRAME);
        Host.pick(frames, 0);
        assertEquals(photo, Host.pixels(EditorActivity.centerContainer).getPixel(3, 3));
        // Choosing no frame on a picture that already has none must not push the frame count below
        // zero.
        Host.pick(openGrid(TelmeLix.FRAME), 0);
        assertEquals("no frame, twice", 0, TelmeLix.NUM_OF_FRAMES);
        // Scans every live thread's stack for classes nested in CustomDialog's InitTask, so a
        // background load still running after the grids close fails the test.
        assertTrue("no grid leaves a thread behind", Thread.getAllStackTraces().values().stream().noneMatch(stack ->
                java.util.Arrays.stream(stack).anyMatch(f -> f.getClassName().startsWith(CustomDialog.class.getName() + "$InitTask$"))));
    }

    @Test
    public void aspectReshapesTheAreaSwapsTheFrameAndHoldsForTheNextPicture() throws Exception {
        openCollage(Color.RED, Color.BLUE);
        tap(TelmeLix.FORMAT, true);
        Host.pick(openGrid(TelmeLix.FRAME), 5);
        // Photo centres are recorded before the aspect change, so it can be checked that they stay
        // put.
        float[] offsets = offsetsFromCentre();

        CustomDialog aspects = openGrid(TelmeLix.ASPECT);
        assertEquals(2, Host.grid(aspects).getAdapter().getCount());
        assertEquals("1:1", item(aspects, 0).value);
        assertTrue(marked(aspects, 0));
        assertEquals("4:3", item(aspects, 1).value);
        Host.pick(aspects, 1);

        View picture = EditorActivity.centerContainer;
        assertEquals(720, picture.getWidth());
        // With 4:3 the area keeps its 720 px width and becomes 720 * 3 / 4 = 540 px tall.
        assertEquals(540, picture.getHeight());
        float[] moved = offsetsFromCentre();
        for (int i = 0; i < offsets.length; i++) {
            assertEquals(offsets[i], moved[i], 0.5f);
        }
        // The frame keeps its number (5) but switches to the 4:3 art.
        assertEquals(R.drawable.frame_default_4_3_5, ((Frame) area.frame.characteristic).getResource());
        assertEquals(artCorner(R.drawable.frame_default_4_3_5), Host.pixels(picture).getPixel(716, 536));
        assertIcon(R.drawable.icon_aspect_4_3, editor.getImageViewByTypeInTag(TelmeLix.ASPECT, false));

        // Back, yes, and a new picture of two photos from the picker
        editor.findViewById(R.id.buttonBack).performClick();
        // Confirms leaving the editor; the picker that opens next is used for a fresh two-photo
        // picture.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        MainActivity picker = Host.startNext(editor, MainActivity.class).get();
        continueWithTwoPhotos(picker);
        // The 540 px height shows the 4:3 aspect carried over to the new picture.
        assertEquals(540, EditorActivity.centerContainer.getHeight());
        tap(TelmeLix.FORMAT, true);
        assertIcon(R.drawable.icon_aspect_4_3, editor.getImageViewByTypeInTag(TelmeLix.ASPECT, false));
    }

    @Test
    public void aPhotoRaisedAboveAPatternFrameKeepsItsOffsetAndTheFrameItsFillAndMark() throws Exception {
        openCollage(Color.RED, Color.BLUE);
        tap(TelmeLix.FORMAT, true);
        Host.pick(openGrid(TelmeLix.FRAME), 27);
        CustomDialog fills = fills();
        Host.pick(fills, position(fills, Color.GREEN));
        // The Photo menu selects the last photo, which moves it after the frame in the list
        tap(TelmeLix.PHOTO, true);
        float[] offsets = offsetsFromCentre();

        tap(TelmeLix.FORMAT, true);
        Host.pick(openGrid(TelmeLix.ASPECT), 1);

        float[] moved = offsetsFromCentre();
        for (int i = 0; i < offsets.length; i++) {
            assertEquals(offsets[i], moved[i], 0.5f);
        }
        // Grid position 27 maps to pattern art number 7, now in its 4:3 form.
        assertEquals(R.drawable.frame_pattern_4_3_7, ((Frame) area.frame.characteristic).getResource());
        // (716, 536) lies in the bottom-right corner of the 720 by 540 area, where the green fill
        // must still be drawn.
        assertEquals(Color.GREEN, Host.pixels(EditorActivity.centerContainer).getPixel(716, 536));
        assertTrue("the frame in use is marked", marked(openGrid(TelmeLix.FRAME), 27));
    }

    // ---- driving the app

    /** Start screen, collage, two photos in the picker, continue: the collage editor with focus. */
    private void openCollage(int first, int second) throws Exception {
        // One landscape (400 by 300) and one portrait (300 by 400) photo, each a single colour.
        Host.addPhoto("first", first, 400, 300);
        Host.addPhoto("second", second, 300, 400);
        continueWithTwoPhotos(Host.pickerFor(R.id.collage));
    }

    private void continueWithTwoPhotos(MainActivity picker) throws Exception {
        // Positions 0 and 1 select both photos in the picker; get() returns the started editor.
        editor = Host.openEditor(picker, EditorActivity.class, 0, 1).get();
        // workArea is static on EditorActivity, so it is read again each time a new editor opens.
        area = EditorActivity.workArea;
    }

    /** Taps the main or tool menu button that carries this type. */
    private void tap(int type, boolean main) throws Exception {
        editor.getImageViewByTypeInTag(type, main).performClick();
        // Runs the work the click posted before the test goes on.
        Host.idle();
    }

    /** Taps the tool button and gives the grid dialog it opens its window focus, as Android does. */
    private CustomDialog openGrid(int type) throws Exception {
        Dialog before = ShadowDialog.getLatestDialog();
        tap(type, false);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Comparing with the dialog from before the tap stops a stale dialog from being taken as
        // the new grid.
        assertNotSame("a grid opens", before, dialog);
        dialog.onWindowFocusChanged(true);
        return loaded((CustomDialog) dialog);
    }

    /** The second grid a pattern frame opens (colour and texture tabs), with its window focus. */
    private CustomDialog fills() throws Exception {
        // Takes the latest dialog without a before-and-after check, so it must be called right
        // after the pick that opened the fills.
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.onWindowFocusChanged(true);
        return loaded((CustomDialog) dialog);
    }

    /** Waits for the grid's background load. */
    private CustomDialog loaded(CustomDialog dialog) throws Exception {
        Host.idle();
        // Polls until the dialog reports that its background load is finished; adapter counts
        // before that point may be incomplete.
        Host.until(() -> !dialog.inNewThread);
        return dialog;
    }

    private CustomGridInfo item(CustomDialog dialog, int position) {
        return (CustomGridInfo) Host.grid(dialog).getAdapter().getItem(position);
    }

    private View cell(CustomDialog dialog, int position) {
        // Builds a fresh cell view with no recycled view, so the check mark reflects the adapter's
        // current state.
        return Host.grid(dialog).getAdapter().getView(position, null, Host.grid(dialog));
    }

    private boolean marked(CustomDialog dialog, int position) {
        return cell(dialog, position).findViewById(R.id.imgCheckDialog).getVisibility() == View.VISIBLE;
    }

    private int position(CustomDialog dialog, int color) {
        for (int i = 0; i < Host.grid(dialog).getAdapter().getCount(); i++) {
            if (item(dialog, i).color == color) {
                return i;
            }
        }
        // For example, a missing Color.GREEN reports "no colour ff00ff00".
        throw new AssertionError("no colour " + Integer.toHexString(color));
    }

    /** A finger stroke on the work area, in small steps. */
    private void stroke(float x0, float y0, float x1, float y1) throws Exception {
        long t = SystemClock.uptimeMillis();
        area.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        // Ten moves, 10 ms apart, each a tenth of the way; for example x runs 150, 200 … 600 when
        // stroking from 100 to 600.
        for (int i = 1; i <= 10; i++) {
            area.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE,
                    x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10, 0));
        }
        // The finger lifts at t + 120, after the last move at t + 100.
        area.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x1, y1, 0));
        Host.idle();
    }

    /** Each photo's centre as x and y offsets from the centre of the area, the left photo first. */
    private float[] offsetsFromCentre() {
        View picture = EditorActivity.centerContainer;
        float[] offsets = new float[4];
        int n = 0;
        for (WorkAreaView.Img image : area.images) {
            // Only images of resourceType 1 are counted as photos; exactly two must be found.
            if (image.resourceType == 1) {
                // Measured from the centre given by the layout params, so the offsets use the size
                // the area was set to.
                offsets[n++] = image.getCenterX() - picture.getLayoutParams().width / 2f;
                offsets[n++] = image.getCenterY() - picture.getLayoutParams().height / 2f;
            }
        }
        assertEquals(4, n);
        // Puts the photo with the smaller x offset first, so reordering the image list (as the
        // Photo menu does) does not change the result.
        return offsets[0] <= offsets[2] ? offsets : new float[]{offsets[2], offsets[3], offsets[0], offsets[1]};
    }

    private int artCorner(int drawable) {
        // The top-left pixel of the decoded art, compared against frame pixels drawn near the
        // area's corners.
        return BitmapFactory.decodeResource(editor.getResources(), drawable).getPixel(0, 0);
    }

    private void assertIcon(int drawable, ImageView view) {
        // Robolectric's shadow records the resource id a drawable was created from, so icons are
        // compared by resource rather than by pixels.
        assertEquals(drawable, shadowOf(view.getDrawable()).getCreatedFromResId());
    }
}
