/*
 * Robolectric tests that drive the blender editor through its buttons and touch events, then read
 * pixels of imageForBlander to check the blend. setUp adds two photos through Host and clears the
 * TelmeLix statics that hold the tutorial flag and the current and previous blender, so open shows
 * mask 1 with the tutorial up. open reaches the editor through the start screen and the picker, as
 * a user would. reopen goes back and opens a new editor, which shows what outlives one activity.
 * tap and dialogFrom run Host.idle after a click so posted work is done before any check.
 */
package com.telmeLix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;

import com.telmeLix.adapters.CustomDialogAdapter;
import com.telmeLix.helpers.blender.BlenderMasks;
import com.telmeLix.helpers.appHelpers.TelmeLix;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The blender editor, opened as a user does (Start, Blender, two photos: red first, then
 * blue). The centre area is 720x720 px; mask 1 splits it at x = 360, the first photo on the left.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class BlenderEditorTest {

    /**
     * Each photo is one flat colour, so any pixel taken from it is exactly RED or BLUE at whatever
     * scale the editor draws it.
     */
    private static final int RED = Color.RED, BLUE = Color.BLUE;

    /**
     * The editor under test; reopen replaces it with the new activity opened after going back.
     */
    private BlenderEditorActivity editor;

    @Before
    public void setUp() throws Exception {
        Host.install();
        Host.reset();
        // These TelmeLix fields are static and outlive an activity, so they are set here: the
        // tutorial shows on the first editor and no blender carries over from an earlier test.
        TelmeLix.DISPLAY_BLENDER_TUTORIAL = true;
        TelmeLix.CURRENT_BLENDER = null;
        TelmeLix.PREVIOUS_BLENDER = null;
        Host.addPhoto("red", RED, 400, 300);
        Host.addPhoto("blue", BLUE, 400, 300);
    }

    /** Start screen, Blender, the red photo then the blue one (newest first: red is second), continue. */
    private void open() throws Exception {
        // get() yields the started BlenderEditorActivity, so tests can read its fields such as
        // imageForBlander and blenderController.
        editor = Host.openEditor(R.id.blender, BlenderEditorActivity.class, 1, 0).get();
    }

    /** Back from the editor, answered yes, which opens the picker again, and the same two photos. */
    private void reopen() throws Exception {
        editor.findViewById(R.id.buttonBack).performClick();
        // The back button asks first; the positive button confirms the question, and only then
        // does the editor start the picker.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the closing editor's posted work run before the next activity is looked up.
        Host.idle();
        // startNext takes the MainActivity the old editor started, and openEditor picks positions
        // 1 and 0 there again, giving the same red-then-blue order as open.
        editor = Host.openEditor(Host.startNext(editor, MainActivity.class).get(), BlenderEditorActivity.class, 1, 0).get();
    }

    private void tap(int id) throws Exception {
        editor.findViewById(id).performClick();
        Host.idle();
    }

    /** What imageForBlander shows: the first photo as its background, the masked second over it. */
    private Bitmap blend() {
        return Host.pixels(editor.imageForBlander);
    }

    /** Taps a tool that opens a CustomDialog and gives the dialog window focus, as Android does. */
    private Dialog dialogFrom(int toolId) throws Exception {
        tap(toolId);
        return Host.openedDialog();
    }

    /** One touch event on the centre area, pointers given as x, y pairs. */
    private void touch(int action, float... xy) {
        // centerContainer is read statically from EditorActivity, not from editor.
        Host.touch(EditorActivity.centerContainer, action, xy);
    }

    /**
     * Pure RED has blue 0 and pure BLUE has red 0, so neither passes; only a pixel where both
     * photos show, such as mask 20 at half strength, has both channels above 0x20.
     */
    private static boolean mixed(int color) {
        return Color.red(color) > 0x20 && Color.blue(color) > 0x20;
    }

    @Test
    public void tutorialShowsOverTheFirstEditorAndATapHidesItForTheRun() throws Exception {
        open();
        View tutorial = editor.findViewById(R.id.tutorial);
        assertEquals(View.VISIBLE, tutorial.getVisibility());
        // One tap on the tutorial hides it.
        tutorial.performClick();
        assertEquals(View.GONE, tutorial.getVisibility());

        // In the new editor the tutorial stays hidden, so the effect of the tap outlives the
        // activity it happened in.
        reopen();
        assertEquals(View.GONE, editor.findViewById(R.id.tutorial).getVisibility());
    }

    @Test
    public void pictureIsTheFirstPhotoWithTheSecondThroughMask1AndTheMenuStartsWithBlender() throws Exception {
        open();
        Bitmap blend = blend();
        // Mask 1 splits at x = 360: x 100 and 350 are left of it and red, x 370 and 620 right of
        // it and blue, and y runs from 20 to 700, so the edge is a straight vertical line.
        assertEquals(720, blend.getWidth());
        assertEquals(RED, blend.getPixel(100, 360));
        assertEquals(RED, blend.getPixel(350, 700));
        assertEquals(BLUE, blend.getPixel(370, 20));
        assertEquals(BLUE, blend.getPixel(620, 360));
        assertEquals("blender_1", TelmeLix.CURRENT_BLENDER);

        int[] menu = {R.id.mainOption0, R.id.mainOption1, R.id.mainOption2, R.id.mainOption3, R.id.mainOption4};
        int[] types = {TelmeLix.BLENDER, TelmeLix.FORMAT, TelmeLix.STICKERS, TelmeLix.TEXT, TelmeLix.DRAW};
        // Each main menu button's tag is its tool type, parsed from a string; five buttons show in
        // this order and the sixth slot stays hidden.
        for (int i = 0; i < menu.length; i++) {
            View button = editor.findViewById(menu[i]);
            assertEquals(View.VISIBLE, button.getVisibility());
            assertEquals(types[i], Integer.parseInt(button.getTag().toString()));
        }
        assertEquals(View.GONE, editor.findViewById(R.id.mainOption5).getVisibility());
    }

    @Test
    public void nextAndPreviousStepRoundTheTwentyMasksAndTheLastIsRememberedNextTime() throws Exception {
        open();
        // The starting picture is kept as a pixel array so mask 1 can be compared again after the
        // full round.
        int[] start = Host.pixelsOf(blend());
        List<int[]> pictures = new ArrayList<>();
        // Twenty presses of next: n names the mask expected after each press, and the twentieth
        // press wraps past blender_20 back to blender_1.
        for (int n = 2; n <= 21; n++) {
            editor.findViewById(R.id.toolOption2).performClick(); // next
            assertEquals("blender_" + (n == 21 ? 1 : n), TelmeLix.CURRENT_BLENDER);
            int[] picture = Host.pixelsOf(blend());
            // Each new picture must differ from every earlier one, so all twenty masks draw
            // something of their own.
            for (int[] other : pictures) {
                assertFalse("mask " + n + " differs from those before", Arrays.equals(other, picture));
            }
            pictures.add(picture);
        }
        // pictures.get(19) is the picture after the twentieth press, which is mask 1 again.
        assertArrayEquals("round to mask 1", start, pictures.get(19));

        // Previous from mask 1 wraps the other way, to the last mask.
        editor.findViewById(R.id.toolOption1).performClick(); // previous, from mask 1
        assertEquals("blender_20", TelmeLix.CURRENT_BLENDER);
        assertTrue("mask 20 shows both photos at half strength", mixed(blend().getPixel(360, 360)));
        // Two presses of next from mask 20: first to 1, then to 2.
        editor.findViewById(R.id.toolOption2).performClick();
        editor.findViewById(R.id.toolOption2).performClick();
        assertEquals("blender_2", TelmeLix.CURRENT_BLENDER);

        // After reopening, the last chosen mask is shown rather than mask 1, since CURRENT_BLENDER
        // is a static field.
        reopen();
        assertEquals("blender_2", TelmeLix.CURRENT_BLENDER);
        Bitmap blend = blend();
        // Mask 2 splits across at y = 360, with the first photo above.
        assertEquals("mask 2: first photo above", RED, blend.getPixel(360, 100));
        assertEquals("second photo below", BLUE, blend.getPixel(360, 620));
    }

    @Test
    public void chooseOpensTheGridOfTheTwentyBlendersAndAPickShowsIt() throws Exception {
        open();
        Dialog dialog = dialogFrom(R.id.toolOption3);
        // The grid is filled by a CustomDialogAdapter whose items carry each blender's resource
        // name and resource id.
        CustomDialogAdapter adapter = (CustomDialogAdapter) Host.grid(dialog).getAdapter();
        assertEquals(20, adapter.getCount());
        for (int i = 0; i < 20; i++) {
            assertEquals("blender_" + (i + 1), adapter.getItem(i).resourceName);
            // A nonzero id means each name resolves to a resource.
            assertNotEquals(0, adapter.getItem(i).resource);
        }

        // Position 1 is the second item, blender_2; picking it closes the dialog and redraws the
        // blend.
        Host.pick(dialog, 1);
        assertFalse(dialog.isShowing());
        assertEquals("blender_2", TelmeLix.CURRENT_BLENDER);
        assertEquals(RED, blend().getPixel(360, 100));
        assertEquals(BLUE, blend().getPixel(360, 620));

        // Position 19 is the last item, mask 20.
        Host.pick(dialogFrom(R.id.toolOption3), 19);
        assertEquals("blender_20", TelmeLix.CURRENT_BLENDER);
        assertTrue(mixed(blend().getPixel(360, 360)));
    }

    @Test
    public void aDragMovesTheMaskAndAPinchScalesIt() throws Exception {
        open();
        // The tutorial is hidden first, as a user would hide it, before the area is touched.
        editor.findViewById(R.id.tutorial).performClick();
        // Before the drag, x = 280 lies left of the split at 360, so it is red.
        assertEquals(RED, blend().getPixel(280, 360));

        // One finger goes from 360 to 200 in two steps; a travel of -160 in x moves the split from
        // 360 to 200.
        touch(MotionEvent.ACTION_DOWN, 360, 360);
        touch(MotionEvent.ACTION_MOVE, 300, 360);
        touch(MotionEvent.ACTION_MOVE, 200, 360);
        touch(MotionEvent.ACTION_UP, 200, 360);
        Bitmap dragged = blend();
        assertEquals("the edge moved from 360 to 200", BLUE, dragged.getPixel(280, 360));
        // These sample 15 px either side of the new edge at 200: x 215 shows the second photo and
        // x 185 the first.
        assertEquals(BLUE, dragged.getPixel(215, 360));
        assertEquals(RED, dragged.getPixel(185, 360));

        // Two fingers 360 px apart move out to 520 (the pinch begins) and then to 720: 1.38 times.
        touch(MotionEvent.ACTION_DOWN, 180, 360);
        // Pointer index 1 is packed into the action bits, as Android does when a second finger
        // goes down; the span starts at 540 - 180 = 360.
        touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 180, 360, 540, 360);
        touch(MotionEvent.ACTION_MOVE, 100, 360, 620, 360);
        // The span grows from 520 to 720, so 720 / 520 = 1.385.
        touch(MotionEvent.ACTION_MOVE, 0, 360, 720, 360);
        touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 0, 360, 720, 360);
        touch(MotionEvent.ACTION_UP, 0, 360);
        Bitmap pinched = blend();
        // The pinch widens mask 1's soft edge, so x = 240, 40 px right of the dragged edge at 200,
        // now shows both photos.
        assertTrue("a scaled mask 1 fades in from its edge", mixed(pinched.getPixel(240, 360)));
        assertEquals("the edge stays where it was dragged", RED, pinched.getPixel(185, 360));
        assertEquals(BLUE, pinched.getPixel(600, 360));
    }

    @Test
    public void aTwoFingerTapOnAPhotoLeavesItUnturned() throws Exception {
        open();
        editor.findViewById(R.id.tutorial).performClick();
        // blenderOption2 selects the first photo, so the touches below act on the photo, not on
        // the mask.
        tap(R.id.blenderOption2);
        touch(MotionEvent.ACTION_DOWN, 200, 200);
        // Both fingers go down and up without moving, so the angle between them never changes.
        touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 200, 200, 500, 500);
        touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 200, 200, 500, 500);
        touch(MotionEvent.ACTION_UP, 200, 200);
        // A still one-finger tap follows; after it, the corner at (5, 5) must still show the first
        // photo.
        touch(MotionEvent.ACTION_DOWN, 360, 360);
        touch(MotionEvent.ACTION_MOVE, 360, 360);
        touch(MotionEvent.ACTION_UP, 360, 360);
        assertEquals("the corner is still the first photo", RED, blend().getPixel(5, 5));
    }

    @Test
    public void horizontalLinesRunDownTheWholeMaskOfATallView() {
        // BlenderMasks is built directly from 99, 300 and the application context, with no editor
        // running.
        BlenderMasks masks = new BlenderMasks(99, 300, RuntimeEnvironment.getApplication());
        // Mask 10 with 1 as the second argument; its height comes out as 900 px.
        masks.changeMask(10, 1);
        assertEquals(900, masks.mask.getHeight());
        // Samples every 33 px from y = 8: each band is opaque (alpha 255) at y and clear 17 px
        // lower. The last pair checked is 866 and 883, so the lines run down the full height.
        for (int y = 8; y < 900 - 33; y += 33) {
            assertEquals("a band at " + y, 255, Color.alpha(masks.mask.getPixel(50, y)));
            assertEquals("a gap at " + (y + 17), 0, Color.alpha(masks.mask.getPixel(50, y + 17)));
        }
    }

    @Test
    public void switchSwapsThePhotosAndFilterWorksOnThePhotoOfThatOption() throws Exception {
        open();
        // Selecting a photo option gives the photo tools, where toolOption1 is switch.
        tap(R.id.blenderOption2);
        tap(R.id.toolOption1); // switch
        // After the switch blue is on the left at x = 100 and red on the right, with the mask
        // unchanged.
        assertEquals(BLUE, blend().getPixel(100, 360));
        assertEquals(RED, blend().getPixel(620, 360));

        tap(R.id.blenderOption2); // the first photo, blue since the switch
        // The old background Drawable is kept; a different object after the filter proves the
        // blend was redrawn.
        Drawable background = editor.imageForBlander.getBackground();
        Dialog filters = dialogFrom(R.id.toolOption2);
        // More than one filter is offered; position 3 is picked.
        assertTrue(Host.grid(filters).getAdapter().getCount() > 1);
        Host.pick(filters, 3);
        assertNotSame("the blend is redrawn", background, editor.imageForBlander.getBackground());
        // The pixel checks show the photos kept their places through the filter.
        assertEquals(BLUE, blend().getPixel(100, 360));
        assertEquals(RED, blend().getPixel(620, 360));

        tap(R.id.blenderOption3); // the second photo, red since the switch
        // The second photo is the drawable drawn over the background, so here the drawable is the
        // one compared.
        Drawable overlay = editor.imageForBlander.getDrawable();
        Host.pick(dialogFrom(R.id.toolOption2), 3);
        assertNotSame(overlay, editor.imageForBlander.getDrawable());
        assertEquals(BLUE, blend().getPixel(100, 360));
        assertEquals(RED, blend().getPixel(620, 360));
    }

    @Test
    public void aBackgroundColourFromFormatRedrawsTheMaskInThatColourWhereItWas() throws Exception {
        open();
        tap(R.id.toolOption2); // mask 2, the first photo above
        tap(R.id.mainOption1); // format
        // In format, toolOption2 carries the BACKGROUND type.
        assertEquals(TelmeLix.BACKGROUND, Integer.parseInt(editor.findViewById(R.id.toolOption2).getTag().toString()));
        int before = TelmeLix.CURRENT_BACKGROUND;
        // Picks the colour at position 5 of the background dialog.
        Host.pick(dialogFrom(R.id.toolOption2), 5);

        int colour = TelmeLix.CURRENT_BACKGROUND;
        assertNotEquals(before, colour);
        // The colour is applied to the centre area's background as a ColorDrawable.
        assertEquals(colour, ((ColorDrawable) EditorActivity.centerContainer.getBackground()).getColor());
        // At (360, 600), in mask 2's lower part, the mask itself is now opaque and in the chosen
        // colour, allowing 0x11 per channel for rounding.
        int mask = editor.blenderController.blenderMasks.mask.getPixel(360, 600);
        assertEquals(0xff, Color.alpha(mask));
        assertEquals(Color.red(colour), Color.red(mask), 0x11);
        assertEquals(Color.green(colour), Color.green(mask), 0x11);
        assertEquals(Color.blue(colour), Color.blue(mask), 0x11);
        // Neither the mask choice nor the blend changes with the colour.
        assertEquals("blender_2", TelmeLix.CURRENT_BLENDER);
        assertEquals(RED, blend().getPixel(360, 100));
        assertEquals(BLUE, blend().getPixel(360, 620));
    }

    @Test
    public void finishShowsTheBlendOnTheFinishScreen() throws Exception {
        open();
        tap(R.id.toolOption2); // mask 2
        // Finish leaves the editor; FinishActivity shows the blend at the area's full 720 by 720.
        tap(R.id.buttonFinish);
        FinishActivity finish = Host.startNext(editor, FinishActivity.class).get();
        Bitmap shown = ((BitmapDrawable) finish.finishImageView.getDrawable()).getBitmap();
        assertEquals(720, shown.getWidth());
        assertEquals(720, shown.getHeight());
        // Mask 2 sampled on both sides of y = 360 at both x: y 100 and 300 are red, y 420 and 620
        // are blue.
        assertEquals(RED, shown.getPixel(100, 100));
        assertEquals(RED, shown.getPixel(620, 300));
        assertEquals(BLUE, shown.getPixel(100, 420));
        assertEquals(BLUE, shown.getPixel(620, 620));
    }

    @Test
    public void theBlenderTabAndTheFirstOptionOpenTheGridOnlyWhenAlreadyChosen() throws Exception {
        open();
        tap(R.id.mainOption1); // format
        tap(R.id.mainOption0); // back to the blender: its toolbar, no grid
        // No dialog yet: the first tap on a tab only switches to it.
        assertEquals(0, ShadowDialog.getShownDialogs().size());
        // The blender toolbar is back, with BLENDER_PREVIOUS on toolOption1.
        assertEquals(TelmeLix.BLENDER_PREVIOUS, editor.findViewById(R.id.toolOption1).getTag());
        assertEquals(View.VISIBLE, editor.findViewById(R.id.blenderLayout).getVisibility());
        tap(R.id.mainOption0); // again: the grid
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        // Cancel closes the grid, but getShownDialogs still counts it, so the count goes on from
        // 1.
        ShadowDialog.getLatestDialog().findViewById(R.id.cancelButton).performClick();

        // From a photo option, blenderOption1 first returns to the mask tools with BLENDER_NEXT on
        // toolOption2; only a second tap opens a new grid.
        tap(R.id.blenderOption2);
        tap(R.id.blenderOption1); // from a photo option: only back to the masks
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertEquals(TelmeLix.BLENDER_NEXT, editor.findViewById(R.id.toolOption2).getTag());
        tap(R.id.blenderOption1); // again: the grid
        assertEquals(2, ShadowDialog.getShownDialogs().size());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().findViewById(R.id.cancelButton).performClick();
    }
}
