/*
 * Opens the picture-in-picture editor on a photo whose halves differ in colour and checks the
 * drawing: a blurred background fills the square area, the photo is cut to the current frame's
 * window, and the frame art lies on top. window recovers the window from the frame's mask
 * drawable, and assertFrame compares it with the mask view's padding and pixels. Tests step
 * through frames, drag photos with touches dispatched through the view tree, and pick filters or
 * frames from dialog grids. They also swap photos through the picker as an activity result, add a
 * sticker and finish.
 */
package com.telmeLix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import com.telmeLix.customComponents.WorkAreaView;
import com.telmeLix.helpers.appHelpers.TelmeLix;
import com.telmeLix.helpers.pip.PiPController;
import com.telmeLix.helpers.pip.PipAreaView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/**
 * The picture-in-picture editor, opened through the start screen and the picker with
 * one photo whose left half is red and right half blue.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PipEditorTest {

    PipEditorActivity editor;
    File photo;
    View mask;

    @Before
    public void setUp() throws Exception {
        Host.install();
        Host.reset();
        // These are static and persist across tests, so each test starts again at frame 1 with the
        // view's first-init state.
        TelmeLix.CURRENT_PIP = 1;
        TelmeLix.selectedPath = null;
        PipAreaView.firstCanvasInit = true;
        PipAreaView.lookAtLastValues = false;
        PipAreaView.isImageSelected = false;
    }

    /** Start screen, picture-in-picture, the picker with the red/blue photo, continue. */
    private void open() throws Exception {
        photo = photo("redBlue", Color.RED, Color.BLUE);
        // Goes through the pip button, the picker and a pick of position 0, the photo just added.
        editor = Host.openEditor(R.id.pip, PipEditorActivity.class, 0).get();
        mask = editor.findViewById(R.id.maskableMask);
    }

    /** A 400x300 photo, left half one colour, right half another, newest in the gallery. */
    private static File photo(String name, int left, int right) throws Exception {
        // Columns 0 to 199 take the left colour and 200 to 399 the right, so any point just inside
        // either side of the photo shows which half is there.
        Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(left);
        Paint paint = new Paint();
        paint.setColor(right);
        new Canvas(bitmap).drawRect(200, 0, 400, 300, paint);
        return Host.addPhoto(name, bitmap);
    }

    private View view(int id) {
        return editor.findViewById(id);
    }

    private Bitmap picture() {
        return Host.pixels(EditorActivity.centerContainer);
    }

    /** Frame n's window: pip_n_mask's opaque rectangle (left, top, right, bottom) scaled to the area. */
    private int[] window(int n) {
        Bitmap art = BitmapFactory.decodeResource(editor.getResources(), editor.getResources().getIdentifier("pip_" + n + "_mask", "drawable", editor.getPackageName()));
        // The box starts inverted as {width, height, 0, 0}, so the first pixel with alpha above
        // 127 sets all four sides; right and bottom are exclusive through the + 1.
        int[] r = {art.getWidth(), art.getHeight(), 0, 0};
        for (int y = 0; y < art.getHeight(); y++) {
            for (int x = 0; x < art.getWidth(); x++) {
                if (Color.alpha(art.getPixel(x, y)) > 127) {
                    r[0] = Math.min(r[0], x);
                    r[1] = Math.min(r[1], y);
                    r[2] = Math.max(r[2], x + 1);
                    r[3] = Math.max(r[3], y + 1);
                }
            }
        }
        for (int i = 0; i < 4; i++) {
            // All four values, the vertical ones too, are scaled by the width ratio, rounding down
            // after the multiply: x 250 in a 1000 px wide mask becomes 180 in a 720 px view.
            r[i] = r[i] * mask.getWidth() / art.getWidth();
        }
        return r;
    }

    /** The colour of frame n's ring, just left of its window, as the art has it. */
    private int frameColor(int n, int[] window) {
        Bitmap art = BitmapFactory.decodeResource(editor.getResources(), editor.getResources().getIdentifier("pip_" + n, "drawable", editor.getPackageName()));
        // The point 6 px left of the window's left edge, on its middle row, is mapped back into
        // the art's pixels using the width and height ratios separately.
        return art.getPixel((window[0] - 6) * art.getWidth() / mask.getWidth(), (window[1] + window[3]) / 2 * art.getHeight() / mask.getHeight());
    }

    /**
     * Frame n is shown: the mask is padded to its window (within one pixel of the art), the
     * photo in the window shows its two halves, and the frame n is drawn over the photos.
     */
    private void assertFrame(int n, int left, int right) {
        assertEquals(n, TelmeLix.CURRENT_PIP);
        int[] w = window(n);
        // Allows about half a percent of the width plus one pixel: a 720 px mask gives 720 / 200 +
        // 1 = 4 px, and the pip's width gets twice that.
        int tolerance = mask.getWidth() / 200 + 1;
        assertEquals(w[0], mask.getPaddingLeft(), tolerance);
        assertEquals(w[1], mask.getPaddingTop(), tolerance);
        assertEquals(mask.getWidth() - w[2], mask.getPaddingRight(), tolerance);
        assertEquals(mask.getHeight() - w[3], mask.getPaddingBottom(), tolerance);
        assertEquals(w[2] - w[0], editor.pip.getWidth(), 2 * tolerance);
        Bitmap inWindow = Host.pixels(mask);
        Bitmap picture = picture();
        int middle = (w[1] + w[3]) / 2;
        // Eight pixels inside each side of the window, the mask's own drawing shows the two
        // halves. Eight pixels outside the left side it is fully transparent.
        assertEquals(left, inWindow.getPixel(w[0] + 8, middle));
        assertEquals(right, inWindow.getPixel(w[2] - 8, middle));
        assertEquals("the photo is cut to the window", 0, Color.alpha(inWindow.getPixel(w[0] - 8, middle)));
        // The composed picture shows the same halves, and at 6 px left of the window it shows the
        // frame's ring colour, so the frame is drawn over the photos.
        assertEquals(left, picture.getPixel(w[0] + 8, middle));
        assertEquals(right, picture.getPixel(w[2] - 8, middle));
        assertEquals(frameColor(n, w), picture.getPixel(w[0] - 6, middle));
    }

    /** A one-finger drag by (dx, dy) from (x, y), delivered to the picture as the screen does. */
    private static void drag(float x, float y, float dx, float dy) {
        View v = EditorActivity.centerContainer;
        // The events are stamped 10 ms apart from the current uptime and dispatched through the
        // view tree. The move comes in quarters, so dx 100 passes x + 25, 50, 75 and 100 before
        // the UP at t + 50.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 4; i++) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x + dx * i / 4, y + dy * i / 4, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
    }

    /** Gives the latest dialog window focus, as Android does, and waits for its grid. */
    private static GridView dialogGrid() throws Exception {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog's window gets focus and the looper is idled before the grid is looked up, so
        // callers see any work queued by the focus change.
        dialog.getWindow().getDecorView().dispatchWindowFocusChanged(true);
        Host.idle();
        return dialog.findViewById(R.id.dialogGridView);
    }

    /** Taps item {@code position} of the latest dialog's grid. */
    private static void pick(int position) throws Exception {
        dialogGrid();
        Host.pick(ShadowDialog.getLatestDialog(), position);
        // A pick must dismiss the dialog.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /** The tapped "change" opens the picker for a result; Back there, or a pick of the newest photo. */
    private void changePhoto(boolean pickOne) throws Exception {
        ShadowActivity.IntentForResult request = shadowOf(editor).getNextStartedActivityForResult();
        // The tapped tool must have opened the picker for a result.
        assertEquals(MainActivity.class.getName(), request.intent.getComponent().getClassName());
        MainActivity picker = Robolectric.buildActivity(MainActivity.class, request.intent).setup().get();
        if (pickOne) {
            // Position 0 is the newest photo, so this picks the one most recently added with
            // photo().
            picker.onPhotoClicked(0);
            picker.findViewById(R.id.btnGalleryOk).performClick();
        } else {
            picker.onBackPressed();
        }
        assertTrue(picker.isFinishing());
        // Whatever result the picker set, an OK with paths or the outcome of Back, goes to the
        // editor as its activity result; the idle lets the editor load it.
        shadowOf(editor).receiveResult(request.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        Host.idle();
    }

    @Test
    public void opensWithThePhotoAsBackgroundAndInFrameOnesWindowUnderTheFrame() throws Exception {
        open();
        PipAreaView.Img background = editor.backgroundPip.getLastImage();
        PipAreaView.Img inWindow = editor.pip.getLastImage();
        assertEquals(photo.getPath(), background.path);
        assertEquals(photo.getPath(), inWindow.path);
        // The background carries filter position 20, while -1 marks the window's photo as
        // unfiltered.
        assertEquals("the background went through the blur", 20, background.filterPosition);
        assertEquals(-1, inWindow.filterPosition);
        assertEquals(View.VISIBLE, editor.pip.getVisibility());

        Bitmap picture = picture();
        int size = picture.getWidth();
        assertEquals("1:1", TelmeLix.CURRENT_ASPECT);
        assertEquals(size, picture.getHeight());
        // Near the top and bottom rows the left edge is red and the right edge blue, so the
        // background spans the full square in both directions.
        for (int y : new int[]{2, size - 3}) {
            assertEquals("the background fills the area", Color.RED, picture.getPixel(2, y));
            assertEquals(Color.BLUE, picture.getPixel(size - 3, y));
        }
        assertFrame(1, Color.RED, Color.BLUE);
    }

    @Test
    public void nextAndPreviousStepThroughTheEightFramesAndChooseShowsThePickedOne() throws Exception {
        open();
        ImageView previous = (ImageView) view(R.id.toolOption1);
        ImageView next = (ImageView) view(R.id.toolOption2);
        // Previous is dimmed to alpha 127 at frame 1, and tapping it there keeps frame 1.
        assertEquals("dimmed at frame 1", 127, previous.getImageAlpha());
        assertEquals(255, next.getImageAlpha());
        previous.performClick();
        Host.idle();
        assertEquals(1, TelmeLix.CURRENT_PIP);

        // Each tap of next advances one frame until frame 8.
        for (int n = 2; n <= 8; n++) {
            next.performClick();
            Host.idle();
            assertEquals(n, TelmeLix.CURRENT_PIP);
        }
        assertFrame(8, Color.RED, Color.BLUE);
        assertEquals("dimmed at frame 8", 127, next.getImageAlpha());
        assertEquals(255, previous.getImageAlpha());
        // At frame 8 next is dimmed and tapping it keeps frame 8.
        next.performClick();
        Host.idle();
        assertEquals(8, TelmeLix.CURRENT_PIP);
        previous.performClick();
        Host.idle();
        assertFrame(7, Color.RED, Color.BLUE);
        assertEquals(255, next.getImageAlpha());

        view(R.id.toolOption3).performClick();
        GridView grid = dialogGrid();
        assertEquals(8, grid.getAdapter().getCount());
        // Grid positions count from 0, so frame 7 is position 6 and pick(2) shows frame 3.
        assertEquals("the current frame is marked", View.VISIBLE,
                grid.getAdapter().getView(6, null, grid).findViewById(R.id.imgCheckDialog).getVisibility());
        pick(2);
        assertFrame(3, Color.RED, Color.BLUE);
    }

    @Test
    public void aNextTappedWhileTheFrameLoadsShowsTheFrameItAskedFor() throws Exception {
        open();
        view(R.id.toolOption2).performClick();
        view(R.id.toolOption2).performClick();
        // Both taps land before the first frame change has finished. Waiting until
        // changeInProgress clears shows the second tap was kept, so the editor ends on frame 3.
        Host.until(() -> !editor.changeInProgress);
        Host.idle();
        assertFrame(3, Color.RED, Color.BLUE);
    }

    @Test
    public void aMaskBorderIsFoundForAWideMaskWhoseAreaReachesTheLastRow() {
        // A 4:3 frame: opaque all round its edge.
        PiPController controller = new PiPController(RuntimeEnvironment.getApplication(), 720, 720, 1);
        int id = RuntimeEnvironment.getApplication().getResources().getIdentifier("frame_default_4_3_1", "drawable", "com.telmeLix");
        int[] border = controller.getMaskBorder(id);
        assertTrue(controller.mask.getWidth() > controller.mask.getHeight());
        // The expected border for this mask is {0, 0, mask height, mask width - 1}.
        assertArrayEquals(new int[]{0, 0, controller.mask.getHeight(), controller.mask.getWidth() - 1}, border);
    }

    @Test
    public void secondOptionDragsFiltersAndChangesTheBackground() throws Exception {
        open();
        view(R.id.pipOption2).performClick();
        // The second option rebinds the tools to filter and change-background.
        assertEquals(TelmeLix.FILTER, view(R.id.toolOption1).getTag());
        assertEquals(TelmeLix.PIP_CHANGE_BACKGROUND, view(R.id.toolOption2).getTag());
        PipAreaView.Img background = editor.backgroundPip.getLastImage();
        float x = background.centerX;
        float pipX = editor.pip.getLastImage().centerX;

        // Near the top, x 400 lies in the background's blue half before any drag.
        assertEquals(Color.BLUE, picture().getPixel(400, 10));
        // A 100 px drag moves the background by 100 within half a pixel, so its red half now
        // reaches x 400, while the pip's centre does not move at all.
        drag(40, 10, 100, 0);
        assertEquals(x + 100, background.centerX, 0.5f);
        assertEquals(Color.RED, picture().getPixel(400, 10));
        assertEquals("the pip stays", pipX, editor.pip.getLastImage().centerX, 0f);
        // Another 500 px would pass the edge, so the background stops with minX at 0 and red at x
        // 1.
        drag(40, 10, 500, 0);
        assertEquals("too far stops flush with the edge", 0, background.minX, 0.5f);
        assertEquals(Color.RED, picture().getPixel(1, 10));

        view(R.id.toolOption2).performClick();
        changePhoto(false);
        assertEquals("Back in the picker keeps the photo", photo.getPath(), background.path);
        // The new photo is the newest, so changePhoto(true) picks it at position 0.
        File greenYellow = photo("greenYellow", Color.GREEN, Color.YELLOW);
        view(R.id.toolOption2).performClick();
        changePhoto(true);
        // Read again from the view after the change, so the checks below apply to the image it now
        // holds last.
        background = editor.backgroundPip.getLastImage();
        assertEquals(greenYellow.getPath(), background.path);
        assertEquals("blurred", 20, background.filterPosition);
        Bitmap picture = picture();
        int size = picture.getWidth();
        // Each corner, one pixel in, shows one of the new photo's two colours.
        for (int[] p : new int[][]{{1, 1}, {size - 2, 1}, {1, size - 2}, {size - 2, size - 2}}) {
            int color = picture.getPixel(p[0], p[1]);
            assertTrue(Integer.toHexString(color), color == Color.GREEN || color == Color.YELLOW);
        }
        assertEquals(photo.getPath(), editor.pip.getLastImage().path);

        Bitmap base = background.nativeBitmap;
        // Each filter gives a new shown bitmap b but keeps the blurred nativeBitmap as its source,
        // so filter 4 applies to the base rather than on top of filter 3.
        for (int position : new int[]{3, 4}) {
            Bitmap shown = background.b;
            view(R.id.toolOption1).performClick();
            pick(position);
            assertEquals(position, background.filterPosition);
            assertNotSame(shown, background.b);
            assertSame("filters start from the blurred photo, they do not stack", base, background.nativeBitmap);
        }
        // Filters picked here never reach the window's photo.
        assertEquals(-1, editor.pip.getLastImage().filterPosition);
    }

    @Test
    public void thirdOptionDragsFiltersAndChangesThePhotoInTheWindow() throws Exception {
        open();
        view(R.id.pipOption2).performClick();
        // Dragging the background first records where it sits, so the pip drag below can be shown
        // to leave it alone.
        drag(40, 10, 100, 0);
        float backgroundX = editor.backgroundPip.getLastImage().centerX;

        view(R.id.pipOption3).performClick();
        assertEquals(TelmeLix.FILTER, view(R.id.toolOption1).getTag());
        assertEquals(TelmeLix.PIP_CHANGE_PIP, view(R.id.toolOption2).getTag());
        PipAreaView.Img inWindow = editor.pip.getLastImage();
        float x = inWindow.centerX;
        int[] w = window(1);
        int middle = (w[1] + w[3]) / 2;
        // 30 px right of the window's centre the window photo shows its blue half.
        int probe = (w[0] + w[2]) / 2 + 30;
        assertEquals(Color.BLUE, picture().getPixel(probe, middle));
        // A 60 px drag moves the window photo by 60, bringing its red half under the probe.
        drag(probe, middle, 60, 0);
        assertEquals(x + 60, inWindow.centerX, 0.5f);
        assertEquals(Color.RED, picture().getPixel(probe, middle));
        assertEquals("moving the pip leaves the background", backgroundX, editor.backgroundPip.getLastImage().centerX, 0f);

        view(R.id.toolOption1).performClick();
        pick(5);
        assertEquals(5, inWindow.filterPosition);
        // Filter 5 goes to the window photo only; the background keeps its 20.
        assertEquals(20, editor.backgroundPip.getLastImage().filterPosition);

        File cyanMagenta = photo("cyanMagenta", Color.CYAN, Color.MAGENTA);
        view(R.id.toolOption2).performClick();
        // The newest photo replaces only the window photo, with no filter.
        changePhoto(true);
        inWindow = editor.pip.getLastImage();
        assertEquals(cyanMagenta.getPath(), inWindow.path);
        assertEquals("a new photo has no filter", -1, inWindow.filterPosition);
        Bitmap picture = picture();
        // Four pixels inside the left edge and five inside the right both show the new photo's
        // colours.
        for (int px : new int[]{w[0] + 4, w[2] - 5}) {
            int color = picture.getPixel(px, middle);
            assertTrue(Integer.toHexString(color), color == Color.CYAN || color == Color.MAGENTA);
        }
        assertEquals(photo.getPath(), editor.backgroundPip.getLastImage().path);
        // The background still holds the original photo.
        assertEquals(Color.RED, picture.getPixel(1, 1));
    }

    @Test
    public void aStickerGoesOnTopAndFinishShowsTheWholePicture() throws Exception {
        open();
        view(R.id.mainOption3).performClick();
        // The first sticker in the sticker dialog lands in the shared work area as its last image.
        pick(0);
        WorkAreaView.Img sticker = EditorActivity.workArea.getLastImage();
        assertEquals(0, sticker.resourceType);
        int sx = (int) (sticker.minX + (sticker.maxX - sticker.minX) * 0.3f);
        int sy = (int) ((sticker.minY + sticker.maxY) / 2);
        // The same point, 30 % across and halfway down, is read from the sticker's bitmap; the
        // picture must show that colour at (sx, sy).
        int stickerColor = sticker.b.getPixel((int) (sticker.b.getWidth() * 0.3f), sticker.b.getHeight() / 2);
        Bitmap picture = picture();
        assertEquals(stickerColor, picture.getPixel(sx, sy));
        // A colour other than red shows the pixel comes from the sticker, not from the red
        // background under it.
        assertNotEquals(Color.RED, stickerColor);

        view(R.id.buttonFinish).performClick();
        // Finish starts FinishActivity, whose image view holds the saved picture.
        FinishActivity finish = Host.startNext(editor, FinishActivity.class).get();
        ImageView shown = finish.findViewById(R.id.finishImageView);
        Bitmap finished = ((BitmapDrawable) shown.getDrawable()).getBitmap();
        assertEquals(picture.getWidth(), finished.getWidth());
        assertEquals(picture.getHeight(), finished.getHeight());
        int[] w = window(1);
        int middle = (w[1] + w[3]) / 2;
        // The sample points are two top corners, a point inside the window, the frame ring and the
        // sticker; each must match the screen.
        for (int[] p : new int[][]{{2, 2}, {picture.getWidth() - 3, 2}, {w[0] + 8, middle}, {w[0] - 6, middle}, {sx, sy}}) {
            assertEquals(picture.getPixel(p[0], p[1]), finished.getPixel(p[0], p[1]));
        }
        assertEquals(frameColor(1, w), finished.getPixel(w[0] - 6, middle));
        assertEquals(stickerColor, finished.getPixel(sx, sy));
    }

    @Test
    public void thePipKeepsItsOwnFilterThroughAFrameChange() throws Exception {
        open();
        view(R.id.pipOption2).performClick();
        view(R.id.toolOption1).performClick();
        pick(3);
        view(R.id.pipOption3).performClick();
        view(R.id.toolOption1).performClick();
        pick(5);

        // The first option's next moves to frame 2 while both photos keep their filters.
        view(R.id.pipOption1).performClick();
        view(R.id.toolOption2).performClick();
        Host.idle();
        PipAreaView.Img inWindow = editor.pip.getLastImage();
        assertEquals(2, TelmeLix.CURRENT_PIP);
        // After the frame change the window photo still has filter 5 and the background filter 3.
        assertEquals("the filter grid marks the pip's own filter", 5, inWindow.filterPosition);
        assertEquals(3, editor.backgroundPip.getLastImage().filterPosition);
        assertFrame(2, Color.RED, Color.BLUE);
    }
}
