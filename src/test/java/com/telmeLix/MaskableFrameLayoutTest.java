/*
 * Checks MaskableFrameLayout by the pixels it draws, using Host.pixels. Two tests reach the panes
 * through MirrorEditorTest.openMirrorEditor, with its 400x300 photo of four coloured quadrants,
 * and read the mirror holder's children as panes in index order. The third test builds a layout
 * alone, with a mask attribute, and sizes it to 720x720. The corners and opaqueRect helpers work
 * out the expected colours and the mask's opaque area, and the assertions compare these with the
 * drawn bitmap.
 */
package com.telmeLix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.telmeLix.helpers.mirror.MaskableFrameLayout;
import com.telmeLix.helpers.mirror.MirrorsController;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * MaskableFrameLayout as the mirror panes (through MirrorsController, as the mirror
 * editor joins it) and as the picture-in-picture mask.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MaskableFrameLayoutTest {

    /**
     * A field named R would be taken ahead of the R class in R.id and R.drawable, so red is named
     * R_.
     */
    static final int R_ = Color.RED, B = Color.BLUE, G = Color.GREEN, Y = Color.YELLOW;

    @Before
    public void setUp() throws Exception {
        Host.install();
        Host.reset();
    }

    static MaskableFrameLayout pane(RelativeLayout holder, int i) {
        return (MaskableFrameLayout) holder.getChildAt(i);
    }

    /** The photo's colours a pane shows near its corners: top left, top right, bottom left, bottom right. */
    static int[] corners(MaskableFrameLayout pane) {
        // For a 360x720 pane this samples (20,120), (340,120), (20,600) and (340,600), each 20 px
        // in from a side and at one sixth or five sixths of the height.
        Bitmap pixels = Host.pixels(pane);
        int w = pixels.getWidth(), h = pixels.getHeight();
        return new int[]{pixels.getPixel(20, h / 6), pixels.getPixel(w - 20, h / 6),
                pixels.getPixel(20, h * 5 / 6), pixels.getPixel(w - 20, h * 5 / 6)};
    }

    /**
     * One pointer, with down time and event time equal. Unlike MirrorEditorTest.drag, no looper
     * run follows.
     */
    static void touch(View view, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    @Test
    public void sideBySidePanesShowThePhotoAndItsMirrorImageAndEachFlipTurnsItsPane() throws Exception {
        MirrorEditorActivity editor = MirrorEditorTest.openMirrorEditor();
        RelativeLayout holder = editor.findViewById(R.id.mirrorHolder);
        Bitmap left = Host.pixels(pane(holder, 0));
        Bitmap right = Host.pixels(pane(holder, 1));
        // The unflipped left pane shows the quadrants in the photo's own order.
        assertArrayEquals("the photo, covering the pane", new int[]{R_, B, G, Y}, corners(pane(holder, 0)));
        for (int y : new int[]{100, 600}) {
            for (int x : new int[]{0, 20, 100, 250, 359}) {
                // Right pane column x must equal left pane column 359 - x; for example, x = 20 is
                // compared with 339.
                assertEquals("across the seam at " + x + "," + y, left.getPixel(359 - x, y), right.getPixel(x, y));
            }
        }

        // Layout 11: two by two panes, one of each flip, mirrored across both seams.
        for (int i = 2; i <= 11; i++) {
            // Tool 2 steps to the next layout. i runs from 2 to 11, so ten taps take layout 1 to
            // layout 11.
            MirrorEditorTest.tap(editor.getImageViewByNumber(2, false));
        }
        assertEquals(4, holder.getChildCount());
        int[] modes = {MirrorsController.NO_FLIP, MirrorsController.FLIP_Y, MirrorsController.FLIP_X, MirrorsController.FLIP_X_Y};
        // Each row is the corner colours expected for the matching mode. FLIP_Y swaps left and
        // right (R,B,G,Y to B,R,Y,G), FLIP_X swaps top and bottom, and FLIP_X_Y does both.
        int[][] shown = {{R_, B, G, Y}, {B, R_, Y, G}, {G, Y, R_, B}, {Y, G, B, R_}};
        for (int i = 0; i < 4; i++) {
            assertEquals(modes[i], pane(holder, i).mode);
            assertArrayEquals("pane " + i, shown[i], corners(pane(holder, i)));
        }
    }

    @Test
    public void aDragPansThePanesMirroredAndTheOffsetIsKeptAfterTouchUp() throws Exception {
        MirrorEditorActivity editor = MirrorEditorTest.openMirrorEditor();
        RelativeLayout holder = editor.findViewById(R.id.mirrorHolder);
        // The red and blue edge of the photo sits 180 px into the left pane.
        assertEquals(B, Host.pixels(pane(holder, 0)).getPixel(200, 100));

        touch(holder, MotionEvent.ACTION_DOWN, 100, 300);
        // A 60 px drag to the right.
        touch(holder, MotionEvent.ACTION_MOVE, 160, 300);
        // Column 200 was blue; the red and blue edge has moved past it.
        assertEquals("panned while dragging", R_, Host.pixels(pane(holder, 0)).getPixel(200, 100));
        // The right pane shows the same change at its mirrored column, 359 - 200 = 159.
        assertEquals("mirrored", R_, Host.pixels(pane(holder, 1)).getPixel(359 - 200, 100));
        // The offset is still 0 during the move; it is stored only on touch up.
        assertEquals(0f, pane(holder, 0).currentPositionX, 0f);
        touch(holder, MotionEvent.ACTION_UP, 160, 300);
        for (int i = 0; i < 2; i++) {
            // Both panes store 160 - 100 = 60.
            assertEquals(60f, pane(holder, i).currentPositionX, 0f);
            assertEquals(0f, pane(holder, i).currentPositionY, 0f);
        }
        assertEquals("kept after touch up", R_, Host.pixels(pane(holder, 0)).getPixel(200, 100));

        // A second drag goes on from the kept offset.
        touch(holder, MotionEvent.ACTION_DOWN, 200, 300);
        // 30 px more, so the stored offset becomes 60 + 30 = 90 and the edge moves from 180 to
        // 270; column 250 is then red.
        touch(holder, MotionEvent.ACTION_MOVE, 230, 300);
        touch(holder, MotionEvent.ACTION_UP, 230, 300);
        assertEquals(90f, pane(holder, 1).currentPositionX, 0f);
        assertEquals(R_, Host.pixels(pane(holder, 0)).getPixel(250, 100));
        assertEquals(R_, Host.pixels(pane(holder, 1)).getPixel(359 - 250, 100));
    }

    /** The opaque rectangle of a mask drawable, stretched to size x size. */
    static Rect opaqueRect(int maskId, int size) {
        Bitmap mask = BitmapFactory.decodeResource(RuntimeEnvironment.getApplication().getResources(), maskId);
        // The rectangle starts inverted, with left = width, top = height and right = bottom = 0,
        // so the first union sets it. If no pixel is opaque it stays inverted.
        Rect rect = new Rect(mask.getWidth(), mask.getHeight(), 0, 0);
        for (int x = 0; x < mask.getWidth(); x++) {
            for (int y = 0; y < mask.getHeight(); y++) {
                if (Color.alpha(mask.getPixel(x, y)) == 255) {
                    // Adding each fully opaque pixel's 1x1 cell grows the rectangle to the
                    // bounding box of all of them.
                    rect.union(x, y, x + 1, y + 1);
                }
            }
        }
        // The width's scale is used for both axes. For 720 it is 3.6 when the mask is 200 px wide.
        float scale = (float) size / mask.getWidth();
        return new Rect((int) (rect.left * scale), (int) (rect.top * scale), (int) (rect.right * scale), (int) (rect.bottom * scale));
    }

    static void assertShowsOnlyInside(MaskableFrameLayout layout, Rect rect) {
        Bitmap pixels = Host.pixels(layout);
        int midX = rect.centerX(), midY = rect.centerY();
        // 8 px from the edge, past the smoothing of the mask stretched 3.6 times.
        int[][] inside = {{midX, midY}, {rect.left + 8, midY}, {rect.right - 8, midY}, {midX, rect.top + 8}, {midX, rect.bottom - 8}};
        // Past each edge by 8 px, plus two points near opposite corners of the 720 px layout.
        int[][] outside = {{rect.left - 8, midY}, {rect.right + 8, midY}, {midX, rect.top - 8}, {midX, rect.bottom + 8}, {2, 2}, {717, 717}};
        for (int[] p : inside) {
            assertEquals("inside at " + p[0] + "," + p[1], G, pixels.getPixel(p[0], p[1]));
        }
        for (int[] p : outside) {
            // Host.pixels clears its bitmap to transparent first, so anything the mask hides reads
            // as transparent.
            assertEquals("outside at " + p[0] + "," + p[1], Color.TRANSPARENT, pixels.getPixel(p[0], p[1]));
        }
    }

    @Test
    public void aPipMaskShowsTheChildOnlyInsideTheMasksOpaqueRectangle() {
        // As the pip editor's layout inflates it, with the mask named by the layout attribute.
        MaskableFrameLayout layout = new MaskableFrameLayout(Robolectric.buildActivity(StartActivity.class).get(),
                Robolectric.buildAttributeSet().addAttribute(R.attr.mask, "@drawable/pip_1_mask").build());
        View child = new View(layout.getContext());
        // The green child fills the layout, so every pixel the mask lets through is green.
        child.setBackgroundColor(G);
        layout.addView(child);
        // With no parent, the layout is measured and placed by hand at exactly 720x720.
        layout.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY));
        layout.layout(0, 0, 720, 720);
        Rect rect = opaqueRect(R.drawable.pip_1_mask, 720);
        // A real rectangle with room to its right, so right + 8 stays below 708, inside the 720 px
        // bitmap.
        assertTrue(rect.width() > 100 && rect.right < 700);
        assertShowsOnlyInside(layout, rect);

        // The pip editor swaps masks by resource id.
        layout.setMask(R.drawable.pip_2_mask);
        // After the swap, the shown area follows the new mask's rectangle.
        assertShowsOnlyInside(layout, opaqueRect(R.drawable.pip_2_mask, 720));
    }
}
