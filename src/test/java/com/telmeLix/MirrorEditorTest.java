/*
 * Drives the mirror editor as a user does, with one 400x300 photo of four coloured quadrants.
 * openMirrorEditor resets the mirror statics, adds the photo, and goes through the start screen
 * and picker to the editor. setUp runs it before every test, and MaskableFrameLayoutTest reuses
 * it. Tests check the panes in the holder (their places, sizes and flips, judged by pixels),
 * stepping through the 28 layouts, drag panning and how each layout keeps its pan, the filter and
 * aspect dialogs, a sticker, and the finished picture. tap and drag run only the main looper,
 * while pick uses Host.idle so background work can finish.
 */
package com.telmeLix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.telmeLix.customComponents.CustomGridInfo;
import com.telmeLix.helpers.appHelpers.TelmeLix;
import com.telmeLix.helpers.mirror.MaskableFrameLayout;
import com.telmeLix.helpers.mirror.MirrorsController;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;


/**
 * The mirror editor as a user drives it, after choosing Mirror and one photo.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MirrorEditorTest {

    /** Quadrants of the test photo, left to right, top to bottom. */
    static final int[] QUADRANTS = {Color.RED, Color.BLUE, Color.GREEN, Color.YELLOW};

    /**
     * Set afresh in setUp for each test.
     */
    MirrorEditorActivity editor;
    RelativeLayout holder;

    @Before
    public void setUp() throws Exception {
        Host.install();
        Host.reset();
        editor = openMirrorEditor();
        holder = editor.findViewById(R.id.mirrorHolder);
    }

    /**
     * Resets the mirror's own statics, puts a 400x300 photo of four coloured quadrants on the
     * device, chooses Mirror on the start screen, picks the photo and continues to the editor.
     */
    static MirrorEditorActivity openMirrorEditor() throws Exception {
        // Host.reset leaves these statics alone, so they are set here to give each test the same
        // start; the first test expects layout 1.
        TelmeLix.PREVIOUS_MIRROR = 1;
        MirrorsController.CHANGE_IN_PROGRESS = false;
        Bitmap photo = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 400; x++) {
            for (int y = 0; y < 300; y++) {
                // The index is 0 or 1 by column, plus 2 for the lower half. For example, (250,200)
                // gives 1 + 2 = 3, which is yellow.
                photo.setPixel(x, y, QUADRANTS[(x < 200 ? 0 : 1) + (y < 150 ? 0 : 2)]);
            }
        }
        Host.addPhoto("quadrants", photo);
        // The picker lists the newest photo first, and addPhoto dates each new photo later, so
        // position 0 is this one.
        return Host.openEditor(R.id.mirror, MirrorEditorActivity.class, 0).get();
    }

    static MaskableFrameLayout pane(RelativeLayout holder, int i) {
        return (MaskableFrameLayout) holder.getChildAt(i);
    }

    /** Drags a finger across the mirror picture, as the touch screen reports it. */
    static void drag(View view, float fromX, float fromY, float toX, float toY) {
        long t = SystemClock.uptimeMillis();
        // Down, one move straight to the end point 50 ms later, then up 100 ms later.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, toX, toY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, toX, toY, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void pick(Dialog dialog, int position) throws Exception {
        GridView grid = Host.grid(dialog);
        // Takes the grid's laid-out child, so the position must be a visible cell. Host.pick
        // instead builds the cell from the adapter.
        grid.getChildAt(position).findViewById(R.id.imgQueue).performClick();
        Host.idle();
    }

    /** A tap on a button, and the layout pass that follows it. */
    static void tap(View button) {
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    ImageView tool(int i) {
        // false picks the tool row; true picks the main menu row.
        return editor.getImageViewByNumber(i, false);
    }

    /** On row y, the picture right of the seam is the mirror image of the picture left of it. */
    static void assertMirroredAcross(Bitmap picture, int seamX, int y) {
        for (int d : new int[]{0, 20, 100, 250, 340}) {
            // For seam 360, d = 0 compares 359 with 360, and d = 340 compares 19 with 700.
            assertEquals("x " + d + " from the seam", picture.getPixel(seamX - 1 - d, y), picture.getPixel(seamX + d, y));
        }
    }

    @Test
    public void opensWithThePhotoInMirrorLayoutOneAndTheMirrorMenus() {
        assertEquals(1, TelmeLix.CURRENT_MIRROR);
        assertEquals(2, holder.getChildCount());
        assertEquals(0, pane(holder, 0).getLeft());
        assertEquals(360, pane(holder, 1).getLeft());
        for (int i = 0; i < 2; i++) {
            assertEquals(360, pane(holder, i).getWidth());
            // Layout 1 is two 360x720 panes side by side across the 720 px container.
            assertEquals(720, pane(holder, i).getHeight());
        }
        // centerContainer is a static field of EditorActivity, read here as the whole picture.
        Bitmap picture = Host.pixels(EditorActivity.centerContainer);
        // Left pane: the photo, red left of blue on top and green left of yellow below.
        assertEquals(Color.RED, picture.getPixel(20, 100));
        assertEquals(Color.BLUE, picture.getPixel(340, 100));
        assertEquals(Color.GREEN, picture.getPixel(20, 600));
        assertEquals(Color.YELLOW, picture.getPixel(340, 600));
        // Right pane: its mirror image at the seam.
        assertMirroredAcross(picture, 360, 100);
        assertMirroredAcross(picture, 360, 600);

        int[] mainTags = new int[5];
        for (int i = 0; i < 5; i++) {
            assertEquals(View.VISIBLE, editor.getImageViewByNumber(i, true).getVisibility());
            mainTags[i] = (Integer) editor.getImageViewByNumber(i, true).getTag();
        }
        // The five main menu icons, left to right, carry these tags.
        assertArrayEquals(new int[]{TelmeLix.MIRROR, TelmeLix.FORMAT, TelmeLix.STICKERS, TelmeLix.TEXT, TelmeLix.DRAW}, mainTags);
        int[] toolTags = {TelmeLix.MIRROR_PREVIOUS, TelmeLix.MIRROR_NEXT, TelmeLix.MIRROR_CHOSE, TelmeLix.MIRROR_FILTER};
        for (int i = 1; i <= 4; i++) {
            assertEquals(View.VISIBLE, tool(i).getVisibility());
            assertEquals(toolTags[i - 1], tool(i).getTag());
        }
        assertEquals(View.GONE, tool(5).getVisibility());
        // Alpha 127 dims Previous at the first layout; Next stays at 255.
        assertEquals("previous dimmed at the first layout", 127, tool(1).getImageAlpha());
        assertEquals(255, tool(2).getImageAlpha());
    }

    @Test
    public void nextAndPreviousStepThroughThe28LayoutsAndChooseShowsThePick() throws Exception {
        // paneCounts[k - 1] is the number of panes in layout k.
        int[] paneCounts = {2, 2, 3, 3, 3, 3, 4, 4, 4, 4, 4, 9, 3, 3, 3, 3, 3, 3, 2, 2, 3, 3, 4, 4, 4, 9, 2, 2};
        for (int layout = 2; layout <= 29; layout++) {
            tap(tool(2));
            // The 29th tap stays on layout 28, so the expected layout is capped there.
            int shown = Math.min(layout, 28);
            assertEquals(shown, TelmeLix.CURRENT_MIRROR);
            assertEquals("panes of layout " + shown, paneCounts[shown - 1], holder.getChildCount());
            for (int i = 0; i < holder.getChildCount(); i++) {
                // Each pane is built from a bitmap equal in pixels to the editor's image.
                assertTrue("pane built from the photo", pane(holder, i).bitmap.sameAs(editor.image));
            }
            assertEquals(255, tool(1).getImageAlpha());
            assertEquals(shown == 28 ? 127 : 255, tool(2).getImageAlpha());
        }
        for (int layout = 27; layout >= 0; layout--) {
            tap(tool(1));
            // 28 taps back; the last one stays on layout 1.
            int shown = Math.max(layout, 1);
            assertEquals(shown, TelmeLix.CURRENT_MIRROR);
            assertEquals(paneCounts[shown - 1], holder.getChildCount());
            assertEquals(shown == 1 ? 127 : 255, tool(1).getImageAlpha());
            assertEquals(255, tool(2).getImageAlpha());
        }

        tool(3).performClick();
        Dialog dialog = Host.openedDialog();
        assertEquals(28, Host.grid(dialog).getAdapter().getCount());
        // Cell 11 is layout 12: nine panes, and pane 4, the centre of a 3x3 grid of 240 px cells,
        // starts at (240,240).
        pick(dialog, 11);
        assertEquals(12, TelmeLix.CURRENT_MIRROR);
        assertEquals(9, holder.getChildCount());
        assertEquals(240, pane(holder, 4).getLeft());
        assertEquals(240, pane(holder, 4).getTop());
        assertEquals(255, tool(1).getImageAlpha());
    }

    @Test
    public void aDragPansEveryPaneMirroredAndALayoutKeepsItsPan() throws Exception {
        // A 60 px pan to the right.
        drag(holder, 100, 300, 160, 300);
        for (int i = 0; i < 2; i++) {
            assertEquals(60f, pane(holder, i).currentPositionX, 0f);
        }
        Bitmap panned = Host.pixels(EditorActivity.centerContainer);
        // The red and blue edge moved 60 px right in the left pane (from 180 to 240) and 60 px
        // left in its mirror image.
        assertEquals(Color.RED, panned.getPixel(220, 100));
        // The mirrored column of 220 across the 720 px picture is 719 - 220 = 499.
        assertEquals(Color.RED, panned.getPixel(719 - 220, 100));
        assertMirroredAcross(panned, 360, 100);

        tap(tool(2));
        // The next layout starts with no pan of its own.
        assertEquals(0f, pane(holder, 0).currentPositionX, 0f);
        tap(tool(1));
        assertEquals(60f, pane(holder, 0).currentPositionX, 0f);
        assertEquals(60f, pane(holder, 1).currentPositionX, 0f);
        // Going back restores 60 on both panes, and the picture matches the one before the switch
        // pixel for pixel.
        assertTrue(panned.sameAs(Host.pixels(EditorActivity.centerContainer)));
    }

    @Test
    public void filterPickRebuildsThePanesFromTheRenderersResultAndMarksIt() throws Exception {
        // Keeps the old bitmap object, so the rebuild can be shown to create new ones.
        Bitmap before = pane(holder, 0).bitmap;
        tool(4).performClick();
        Dialog dialog = Host.openedDialog();
        // Opening the filter dialog sets selectedPath to the editor's first photo path.
        assertEquals(editor.allPath[0], TelmeLix.selectedPath);
        pick(dialog, 2);
        assertEquals(2, MirrorEditorActivity.MIRROR_FILTER_POSITION);
        assertEquals(2, holder.getChildCount());
        // The layout stays at two panes, but the pane now holds a different bitmap object.
        assertNotSame(before, pane(holder, 0).bitmap);
        for (int i = 0; i < 2; i++) {
            assertTrue(pane(holder, i).bitmap.sameAs(editor.image));
        }
        assertMirroredAcross(Host.pixels(EditorActivity.centerContainer), 360, 100);

        tool(4).performClick();
        GridView grid = Host.grid(Host.openedDialog());
        for (int i = 0; i < 4; i++) {
            // Reopened, the dialog marks only the picked filter, at cell 2.
            assertEquals("mark on filter " + i, i == 2 ? View.VISIBLE : View.GONE,
                    grid.getChildAt(i).findViewById(R.id.imgCheckDialog).getVisibility());
        }
    }

    /** Checks layout 1's pan from layout 2 and comes back, so the next rebuild again follows a switch. */
    void assertLayoutOneKeptItsPan() {
        // Back to layout 1, where the 60 px horizontal pan is kept, then forward to layout 2 with
        // its 40 px vertical pan. It ends on layout 2.
        tap(tool(1));
        assertEquals(60f, pane(holder, 0).currentPositionX, 0f);
        assertEquals("layout 1 has no vertical pan", 0f, pane(holder, 0).currentPositionY, 0f);
        tap(tool(2));
        assertEquals(40f, pane(holder, 0).currentPositionY, 0f);
    }

    @Test
    public void anAspectOrFilterChangeKeepsTheCurrentLayoutsPanAndLeavesTheOthers() throws Exception {
        drag(holder, 100, 300, 160, 300);
        tap(tool(2));
        // Layout 2 stacks two panes; a vertical drag pans them.
        drag(holder, 300, 100, 300, 140);

        // Main menu icon 1 carries the FORMAT tag; its menu holds the ASPECT tool.
        tap(editor.getImageViewByNumber(1, true));
        tap(editor.getImageViewByTypeInTag(TelmeLix.ASPECT, false));
        Dialog dialog = Host.openedDialog();
        GridView grid = Host.grid(dialog);
        int aspect43 = 0;
        // Finds the 4:3 cell by its value rather than a fixed position.
        while (!"4:3".equals(((CustomGridInfo) grid.getAdapter().getItem(aspect43)).value)) {
            aspect43++;
        }
        pick(dialog, aspect43);
        // 720 wide at 4:3 gives a height of 720 * 3 / 4 = 540.
        assertEquals(540, EditorActivity.centerContainer.getLayoutParams().height);
        assertEquals("aspect change keeps the pan", 40f, pane(holder, 1).currentPositionY, 0f);
        // Main menu icon 0, tagged MIRROR, brings the mirror tools back.
        tap(editor.getImageViewByNumber(0, true));
        assertLayoutOneKeptItsPan();

        tap(tool(4));
        pick(Host.openedDialog(), 1);
        // Picking a filter keeps layout 2.
        assertEquals(2, TelmeLix.CURRENT_MIRROR);
        assertEquals("filter keeps the pan", 40f, pane(holder, 0).currentPositionY, 0f);
        assertLayoutOneKeptItsPan();
    }

    @Test
    public void aStickerGoesOnTopAndFinishShowsTheMirroredPicture() throws Exception {
        Bitmap mirror = Host.pixels(EditorActivity.centerContainer);
        // Main menu icon 2 carries the STICKERS tag; cell 0 adds one image to workArea.
        editor.getImageViewByNumber(2, true).performClick();
        pick(Host.openedDialog(), 0);
        assertEquals(1, EditorActivity.workArea.getNumOfImages());
        Bitmap withSticker = Host.pixels(EditorActivity.centerContainer);
        // The sticker changes the centre but leaves (20,100), in the top left, as it was.
        assertNotEquals("sticker over the middle", mirror.getPixel(360, 360), withSticker.getPixel(360, 360));
        assertEquals(mirror.getPixel(20, 100), withSticker.getPixel(20, 100));

        editor.findViewById(R.id.buttonFinish).performClick();
        FinishActivity finish = Host.startNext(editor, FinishActivity.class).get();
        ImageView shown = finish.findViewById(R.id.finishImageView);
        Bitmap finished = ((BitmapDrawable) shown.getDrawable()).getBitmap();
        // The finished picture is the full 720x720 container, sticker included.
        assertEquals(720, finished.getWidth());
        assertEquals(720, finished.getHeight());
        assertEquals(withSticker.getPixel(360, 360), finished.getPixel(360, 360));
        assertMirroredAcross(finished, 360, 100);
        // Red at x = 20 and blue at x = 340 show that the left pane still holds the photo, not one
        // flat colour.
        assertFalse(finished.getPixel(20, 100) == finished.getPixel(340, 100));
    }
}
