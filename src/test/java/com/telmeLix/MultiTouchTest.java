/*
 * Drives the collage editor's work area with raw touch events and checks how one- and two-finger
 * gestures move, scale and turn the photo under the fingers, judged by image centres, scale, angle
 * and the pixels drawn in the centre container. Each test opens a fresh editor in setUp. Every
 * event goes through send, which fails unless the view reports the event handled. A move the view
 * refuses, or a pinch that would scale too far, must leave the photo where and as it was.
 */
package com.telmeLix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.view.MotionEvent;

import com.telmeLix.customComponents.WorkAreaView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * MultiTouchController, through WorkAreaView as the collage editor joins it. The editor
 * opens with three photos on a 720 px square: the first in the cell around (180, 180), a green one
 * around (180, 540), a red 400 x 300 one scaled to 480 x 360 around (540, 180); the cell around
 * (540, 540) is empty.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MultiTouchTest {

    /**
     * Pointer index 1 placed in the action's index bits, so ACTION_POINTER_DOWN | POINTER_1 and
     * ACTION_POINTER_UP | POINTER_1 refer to the second finger.
     */
    static final int POINTER_1 = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;

    WorkAreaView workArea;
    WorkAreaView.Img red;

    @Before
    public void setUp() throws Exception {
        workArea = CollageEditorTest.collageEditor().findViewById(R.id.workArea);
        // Image index 2 is the red photo, whose box spans x 300 to 780 and y 0 to 360 around its
        // centre (540, 180).
        red = workArea.getImage(2);
    }

    /** One touch event with the fingers (ids 0, 1, ...) at the given x, y pairs. */
    private void send(int action, float... xy) {
        // An unhandled event fails the test here, rather than later through a photo that did not
        // move.
        assertTrue(Host.touch(workArea, action, xy));
    }

    private void assertCentre(WorkAreaView.Img img, float x, float y) {
        assertEquals(x, img.getCenterX(), 0.01f);
        assertEquals(y, img.getCenterY(), 0.01f);
    }

    private int pixel(int x, int y) {
        return Host.pixels(EditorActivity.centerContainer).getPixel(x, y);
    }

    @Test
    public void aDragMovesTheTouchedPhotoByTheDrag() {
        WorkAreaView.Img first = workArea.getImage(0);
        float scale = red.getScaleX();
        // The finger starts inside red's box, and the moves add up to (-40, +60), so the centre
        // goes from (540, 180) to (500, 240).
        send(MotionEvent.ACTION_DOWN, 540, 100);
        send(MotionEvent.ACTION_MOVE, 530, 120);
        send(MotionEvent.ACTION_MOVE, 500, 160);
        send(MotionEvent.ACTION_UP, 500, 160);
        assertCentre(red, 500, 240);
        assertEquals(scale, red.getScaleX(), 0);
        assertCentre(first, 180, 180);
        // Red's bottom edge moves from 360 to 420 and now covers row 410, while its top edge drops
        // to 60 and uncovers (700, 30).
        assertEquals(Color.RED, pixel(540, 410));
        assertEquals(Color.WHITE, pixel(700, 30));
    }

    @Test
    public void aPinchScalesAndTurnsThePhotoAroundTheFingersAndLiftingOneGoesOnAsADrag() {
        float scale = red.getScaleX();
        // the fingers' midpoint (490, 100) is 50 left of and 80 above the photo's centre
        send(MotionEvent.ACTION_DOWN, 440, 100);
        send(MotionEvent.ACTION_POINTER_DOWN | POINTER_1, 440, 100, 540, 100);
        send(MotionEvent.ACTION_MOVE, 415, 100, 565, 100);
        // The finger spacing grows from 100 to 150 around the same midpoint, so the scale is 1.5
        // times and the centre's offset (50, 80) from the midpoint becomes (75, 120).
        assertEquals(scale * 1.5f, red.getScaleX(), 0.001f);
        assertEquals(scale * 1.5f, red.getScaleY(), 0.001f);
        assertCentre(red, 490 + 50 * 1.5f, 100 + 80 * 1.5f);
        assertEquals(0, red.getAngle(), 0.001f);
        assertEquals("the photo, now 540 px high, reaches the empty cell", Color.RED, pixel(540, 480));

        // a quarter turn clockwise carries the centre round the midpoint with it
        send(MotionEvent.ACTION_MOVE, 490, 25, 490, 175);
        // The line from finger 0 to finger 1 turns from (150, 0) to (0, 150) at the same length,
        // so the angle is π/2 and the offset (75, 120) rotates to (-120, 75), giving (370, 175).
        assertEquals((float) Math.PI / 2, red.getAngle(), 0.001f);
        assertEquals(scale * 1.5f, red.getScaleX(), 0.001f);
        assertCentre(red, 490 - 80 * 1.5f, 100 + 50 * 1.5f);

        send(MotionEvent.ACTION_POINTER_UP | POINTER_1, 490, 25, 490, 175);
        // Lifting finger 1 moves nothing, and finger 0 carries on from (490, 25): its step to
        // (500, 45) shifts the centre by (10, 20).
        assertCentre(red, 370, 175);
        send(MotionEvent.ACTION_MOVE, 500, 45);
        send(MotionEvent.ACTION_UP, 500, 45);
        assertCentre(red, 380, 195);
        assertEquals((float) Math.PI / 2, red.getAngle(), 0.001f);
    }

    @Test
    public void aTouchOnTheEmptyAreaSelectsNothing() {
        send(MotionEvent.ACTION_DOWN, 540, 100);
        send(MotionEvent.ACTION_UP, 540, 100);
        // The tap inside red selects it, so the next check shows that a DOWN in the empty cell
        // clears that selection.
        assertTrue(workArea.isImageSelected());

        send(MotionEvent.ACTION_DOWN, 600, 600);
        assertFalse(workArea.isImageSelected());
        // With nothing selected, the move must leave all three photos at their opening centres.
        send(MotionEvent.ACTION_MOVE, 500, 500);
        send(MotionEvent.ACTION_UP, 500, 500);
        assertCentre(workArea.getImage(0), 180, 180);
        assertCentre(workArea.getImage(1), 180, 540);
        assertCentre(red, 540, 180);
        assertEquals(Color.WHITE, pixel(600, 600));
    }

    @Test
    public void aStepTheViewRejectsLeavesThePhotoWhereItWas() {
        send(MotionEvent.ACTION_DOWN, 540, 100);
        send(MotionEvent.ACTION_MOVE, 540, 160);
        assertCentre(red, 540, 240);
        // Taking the finger to x 1400 would carry the centre far past the 720 px area, so the step
        // is refused and red stays put.
        send(MotionEvent.ACTION_MOVE, 1400, 160);
        assertCentre(red, 540, 240);
        assertEquals(Color.RED, pixel(540, 410));
        send(MotionEvent.ACTION_MOVE, 560, 160);
        // The next accepted move, at x 560, leaves the centre at 560, 20 right of the start, so
        // the refused step left no offset behind.
        send(MotionEvent.ACTION_UP, 560, 160);
        assertCentre(red, 560, 240);

        // more than three times its size
        float scale = red.getScaleX();
        send(MotionEvent.ACTION_DOWN, 510, 240);
        send(MotionEvent.ACTION_POINTER_DOWN | POINTER_1, 510, 240, 610, 240);
        // The spacing goes from 100 to 300, a threefold scale, which is refused; the gesture then
        // ends with a plain ACTION_UP and no pointer-up.
        send(MotionEvent.ACTION_MOVE, 410, 240, 710, 240);
        send(MotionEvent.ACTION_UP, 410, 240);
        assertEquals(scale, red.getScaleX(), 0.0001f);
        assertCentre(red, 560, 240);
    }
}
