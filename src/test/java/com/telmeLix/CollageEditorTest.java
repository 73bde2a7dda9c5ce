/*
 * Robolectric tests that open the collage editor from the start screen with three photos, then
 * work it through tool buttons, taps on the work area and the pickers and dialogs it opens. The
 * newest photo is a square of four coloured quarters, so placement and flips can be checked from
 * single pixels. Checks read pixels of EditorActivity.centerContainer and the Img entries of
 * WorkAreaView. tap and shown find tool buttons by their type tag rather than their slot, since
 * which buttons are visible depends on the chosen main tool and the selected image.
 */
package com.telmeLix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import com.telmeLix.customComponents.CustomDialog;
import com.telmeLix.customComponents.WorkAreaView;
import com.telmeLix.helpers.appHelpers.TelmeLix;
import com.telmeLix.models.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The collage editor as a new user meets it after picking three photos. The drag and the
 * pinch of a photo are in MultiTouchTest.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CollageEditorTest {

    /** Colours of the quarters of the newest photo, which goes into the first cell. */
    static final int TL = Color.BLUE, TR = Color.YELLOW, BL = Color.CYAN, BR = Color.MAGENTA;

    EditorActivity editor;
    WorkAreaView workArea;

    /**
     * Start screen, collage, the picker's three newest photos, continue: the editor as it opens,
     * its photos loaded. The statics of an earlier editor in this JVM are reset first.
     */
    static EditorActivity collageEditor() throws Exception {
        Host.install();
        Host.reset();
        Host.addPhoto("red", Color.RED, 400, 300);
        Host.addPhoto("green", Color.GREEN, 300, 400);
        // This photo is added last, so it is the newest and goes into the first cell; it is 300 px
        // square, so each quarter is 150 px.
        addQuarters("quarters", 300);
        // Picker positions 0, 1 and 2 take the three newest photos, in order: quarters, green,
        // red.
        EditorActivity editor = Host.openEditor(R.id.collage, EditorActivity.class, 0, 1, 2).get();
        // The photos load after the editor opens, and the progress bar hiding marks the end, so
        // the test waits for it before any check.
        Host.until(() -> editor.progressBar.getVisibility() == View.GONE);
        return editor;
    }

    private void openCollage() throws Exception {
        editor = collageEditor();
        workArea = editor.findViewById(R.id.workArea);
    }

    /** A square photo in four colours, newer than those before it. */
    private static void addQuarters(String name, int size) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        int h = size / 2;
        int[] colors = {TL, TR, BL, BR};
        for (int i = 0; i < 4; i++) {
            Paint paint = new Paint();
            paint.setColor(colors[i]);
            // Quarter i sits at column i % 2 and row i / 2, each h wide; for size 300, i = 3 (BR)
            // covers 150 to 300 in both x and y.
            canvas.drawRect(i % 2 * h, i / 2 * h, i % 2 * h + h, i / 2 * h + h, paint);
        }
        Host.addPhoto(name, bitmap);
    }

    private int pixel(int x, int y) {
        return Host.pixels(EditorActivity.centerContainer).getPixel(x, y);
    }

    /** Tags of the visible buttons of the main menu or the tool menu, in order. */
    private List<Object> shown(boolean main) {
        List<Object> tags = new ArrayList<>();
        // The main menu starts at slot 0 and the tool menu at slot 1; both end at slot 6.
        for (int i = main ? 0 : 1; i <= 6; i++) {
            View v = editor.getImageViewByNumber(i, main);
            if (v.getVisibility() == View.VISIBLE) tags.add(v.getTag());
        }
        return tags;
    }

    private void tap(boolean main, int type) {
        for (int i = main ? 0 : 1; i <= 6; i++) {
            View v = editor.getImageViewByNumber(i, main);
            // Integer.valueOf(type).equals compares the boxed tag by value, and a hidden button is
            // never clicked.
            if (v.getVisibility() == View.VISIBLE && Integer.valueOf(type).equals(v.getTag())) {
                v.performClick();
                return;
            }
        }
        // The message lists the visible tags, so a failure shows which tools were there.
        throw new AssertionError("no button " + type + " in " + shown(main));
    }

    /** A finger put down and lifted at one point of the picture. */
    private void touch(float x, float y) {
        long t = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // Down and up share one time and one point, so the work area sees a tap, which selects
            // the image under it.
            MotionEvent event = MotionEvent.obtain(t, t, action, x, y, 0);
            workArea.dispatchTouchEvent(event);
            event.recycle();
        }
    }

    private boolean loaded() {
        for (int i = 0; i < workArea.getNumOfImages(); i++) {
            // Returns true only when every image of the work area has a drawable; the add test
            // waits on this.
            if (workArea.getImage(i).getDrawable() == null) return false;
        }
        return true;
    }

    /** The grid dialog just opened, loaded as it is once it has the window focus. */
    private static GridView openedGrid() throws Exception {
        CustomDialog dialog = (CustomDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Focus is handed to the dialog by hand here; the test then waits for its progress bar to
        // go.
        dialog.onWindowFocusChanged(true);
        Host.until(() -> dialog.progressBar.getVisibility() == View.GONE);
        return dialog.findViewById(R.id.dialogGridView);
    }

    private static View cell(GridView grid, int position) {
        // A GridView has children only for its visible rows, so the adapter position is shifted by
        // the first visible one; a position off screen gives null.
        return grid.getChildAt(position - grid.getFirstVisiblePosition());
    }

    private static void pick(GridView grid, int position) throws Exception {
        // The click goes to the imgQueue image inside the cell, not to the cell itself.
        cell(grid, position).findViewById(R.id.imgQueue).performClick();
        Host.idle();
    }

    /** The bitmap mirrored left to right. */
    private static Bitmap mirrored(Bitmap b) {
        android.graphics.Matrix m = new android.graphics.Matrix();
        // preScale(-1, 1) mirrors in x; createBitmap moves the result back into 0 to width, so the
        // size stays the same.
        m.preScale(-1, 1);
        return Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), m, true);
    }

    private static void assertSamePixels(Bitmap expected, Bitmap actual) {
        assertEquals(expected.getWidth(), actual.getWidth());
        assertEquals(expected.getHeight(), actual.getHeight());
        // Every pixel is compared once the sizes match.
        assertArrayEquals(Host.pixelsOf(expected), Host.pixelsOf(actual));
    }

    @Test
    public void opensWithThePhotosInAGridThatFitsTheSquareArea() throws Exception {
        openCollage();
        // At w360dp on xhdpi, 2 px per dp, the area is 720 px square.
        assertEquals(720, EditorActivity.centerContainer.getWidth());
        assertEquals(720, EditorActivity.centerContainer.getHeight());
        // Type 1 counts photos; the sticker test counts stickers with type 0.
        assertEquals(3, workArea.countImagesByType(1));
        // three photos on 1:1 make a 2 x 2 grid, filled column by column; each covers its cell
        float[][] centres = {{180, 180}, {180, 540}, {540, 180}};
        for (int i = 0; i < 3; i++) {
            WorkAreaView.Img im = workArea.getImage(i);
            assertEquals(centres[i][0], im.getCenterX(), 0.5f);
            assertEquals(centres[i][1], im.getCenterY(), 0.5f);
            // Each image is at least 359 px wide and tall, allowing a pixel of rounding, so it
            // covers its 360 px cell.
            assertTrue(im.getMaxX() - im.getMinX() >= 359 && im.getMaxY() - im.getMinY() >= 359);
        }
        Bitmap picture = Host.pixels(EditorActivity.centerContainer);
        // The quarters photo fills cell (0, 0): (90, 90) lies in its top-left quarter and (270,
        // 270) in its bottom-right quarter.
        assertEquals(TL, picture.getPixel(90, 90));
        assertEquals(BR, picture.getPixel(270, 270));
        assertEquals(Color.GREEN, picture.getPixel(180, 540));
        assertEquals(Color.RED, picture.getPixel(540, 180));
        assertEquals("the fourth cell shows the background", Color.WHITE, picture.getPixel(540, 540));

        // List.of compares boxed tags in order; with photos, the main menu starts at FORMAT.
        assertEquals(List.of(TelmeLix.FORMAT, TelmeLix.PHOTO, TelmeLix.STICKERS, TelmeLix.TEXT, TelmeLix.DRAW), shown(true));
        assertEquals(List.of(TelmeLix.ADD, TelmeLix.FILTER, TelmeLix.FLIPX, TelmeLix.FLIPY, TelmeLix.DUPLICATE, TelmeLix.TRASH), shown(false));
    }

    @Test
    public void addOpensThePickerAndThePickedPhotosJoinUpToTen() throws Exception {
        openCollage();
        // Seven more photos, newer than the first three, fill the picker's first seven cells; 3 +
        // 7 reaches ten.
        for (int i = 0; i < 7; i++) {
            Host.addPhoto("more" + i, Color.rgb(200, 100, 20 * i), 200, 200);
        }
        tap(false, TelmeLix.ADD);
        // ADD starts MainActivity for a result; the test builds that activity from the same intent
        // and passes its result back to the editor.
        ShadowActivity.IntentForResult request = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(MainActivity.class.getName(), request.intent.getComponent().getClassName());
        MainActivity picker = Robolectric.buildActivity(MainActivity.class, request.intent).setup().get();
        GridView gallery = picker.findViewById(R.id.gridGallery);
        for (int i = 0; i < 7; i++) {
            // The seven newest photos are tapped newest first, so the oldest of them, rgb(200,
            // 100, 0), is picked last.
            gallery.getChildAt(i).performClick();
        }
        picker.findViewById(R.id.btnGalleryOk).performClick();
        shadowOf(editor).receiveResult(request.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        // Waits until all ten photos exist and each has a drawable.
        Host.until(() -> workArea.getNumOfImages() == 10 && loaded());

        assertEquals(10, workArea.countImagesByType(1));
        assertEquals(10, TelmeLix.NUM_OF_SELECTED_IMAGES);
        // a new photo goes to the middle of the picture, at its own size
        WorkAreaView.Img last = workArea.getImage(9);
        assertEquals(360, last.getCenterX(), 0.5f);
        // The photo picked last is drawn on top at the centre.
        assertEquals("the oldest, picked last, on top", Color.rgb(200, 100, 0), pixel(360, 360));

        // Drains the activities already started, so the null below can only mean that ADD started
        // nothing.
        while (shadowOf(editor).getNextStartedActivityForResult() != null) {
            // what the screens before started
        }
        tap(false, TelmeLix.ADD);
        // With ten photos, ADD starts no picker and shows the too_many_photos toast.
        assertNull("ten is the most", shadowOf(editor).getNextStartedActivityForResult());
        assertEquals(editor.getString(R.string.too_many_photos), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deleteRemovesTheSelectedPhotoButNeverTheLast() throws Exception {
        openCollage();
        // A tap at (540, 100) selects the red photo in the third cell.
        touch(540, 100);
        tap(false, TelmeLix.TRASH);
        assertEquals(2, workArea.countImagesByType(1));
        // Once it is gone, that cell shows the white background, and the other photos keep their
        // places.
        assertEquals(Color.WHITE, pixel(540, 100));
        assertEquals(Color.GREEN, pixel(180, 540));

        touch(180, 540);
        tap(false, TelmeLix.TRASH);
        assertEquals(1, workArea.countImagesByType(1));
        assertEquals(Color.WHITE, pixel(180, 540));

        // A third TRASH, with one photo left, keeps that photo and shows the delete_last_photo
        // toast.
        tap(false, TelmeLix.TRASH);
        assertEquals(1, workArea.countImagesByType(1));
        assertEquals(TL, pixel(90, 90));
        assertEquals(editor.getString(R.string.delete_last_photo), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void duplicateAddsACopyOffsetFromThePhoto() throws Exception {
        openCollage();
        touch(540, 100);
        WorkAreaView.Img red = workArea.getSelectedImage();
        tap(false, TelmeLix.DUPLICATE);
        assertEquals(4, workArea.countImagesByType(1));
        WorkAreaView.Img copy = workArea.getSelectedImage();
        assertNotSame(red, copy);
        // The copy is 40 px right of and 40 px below the red photo, at the same scale, and it
        // becomes the selection.
        assertEquals(red.getCenterX() + 40, copy.getCenterX(), 0.01f);
        assertEquals(red.getCenterY() + 40, copy.getCenterY(), 0.01f);
        assertEquals(red.getScaleX(), copy.getScaleX(), 0.0001f);
        // the copy, drawn over the free cell, sticks out below the original
        assertEquals(Color.RED, pixel(540, 390));
    }

    @Test
    public void flipsMirrorThePhotoAndTwiceRestoreIt() throws Exception {
        openCollage();
        // Selects the quarters photo.
        touch(90, 90);
        // FLIPX swaps left and right: TL at (90, 90) becomes TR, and BR at (270, 270) becomes BL.
        tap(false, TelmeLix.FLIPX);
        assertEquals(TR, pixel(90, 90));
        assertEquals(BL, pixel(270, 270));
        // FLIPY then swaps top and bottom, so the two flips together move each corner to the
        // opposite one.
        tap(false, TelmeLix.FLIPY);
        assertEquals(BR, pixel(90, 90));
        assertEquals(TL, pixel(270, 270));
        // Flipping each way again restores the photo; its centre and the photo count do not
        // change.
        tap(false, TelmeLix.FLIPX);
        tap(false, TelmeLix.FLIPY);
        assertEquals(TL, pixel(90, 90));
        assertEquals(BR, pixel(270, 270));
        assertEquals(180, workArea.getSelectedImage().getCenterX(), 0.5f);
        assertEquals(3, workArea.countImagesByType(1));
    }

    @Test
    public void filterReplacesThePhotoWithTheRenderersResultAndMarksTheFilter() throws Exception {
        openCollage();
        touch(540, 100);
        WorkAreaView.Img red = workArea.getSelectedImage();
        tap(false, TelmeLix.FILTER);
        GridView grid = openedGrid();
        // The expected count comes from the same Resources filter list the editor uses, read with
        // the editor as context.
        int filters = new com.telmeLix.helpers.appHelpers.Resources().getSourcePhotos(TelmeLix.FILTER, editor, true).size();
        assertEquals(filters, grid.getAdapter().getCount());
        // Cell 0's thumbnail is made from the selected photo, checked at its centre pixel.
        Bitmap thumb = ((BitmapDrawable) ((ImageView) cell(grid, 0).findViewById(R.id.imgQueue)).getDrawable()).getBitmap();
        assertEquals("a thumbnail of the photo", Color.RED, thumb.getPixel(thumb.getWidth() / 2, thumb.getHeight() / 2));

        // Picking a filter closes the dialog and puts a new Img in the photo's place: the count
        // stays 3 and the centre stays at 540.
        pick(grid, 4);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        WorkAreaView.Img filtered = workArea.getSelectedImage();
        assertNotSame(red, filtered);
        assertEquals(3, workArea.countImagesByType(1));
        assertEquals(540, filtered.getCenterX(), 0.5f);
        assertEquals(Color.RED, pixel(540, 100));

        tap(false, TelmeLix.FILTER);
        grid = openedGrid();
        // When the grid is reopened, only cell 4, the filter in use, shows its check; only the
        // visible cells are looked at.
        for (int i = grid.getFirstVisiblePosition(); i <= grid.getLastVisiblePosition(); i++) {
            assertEquals("cell " + i, i == 4 ? View.VISIBLE : View.GONE, cell(grid, i).findViewById(R.id.imgCheckDialog).getVisibility());
        }
    }

    @Test
    public void stickersArePickedSwappedFlippedDuplicatedAndDeleted() throws Exception {
        openCollage();
        tap(true, TelmeLix.STICKERS);
        GridView grid = openedGrid();
        assertEquals(37, grid.getAdapter().getCount());
        ((CustomDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.cancelButton).performClick();
        // Cancelling with no sticker picked returns to PHOTO, whose tools include FILTER.
        assertEquals("no sticker picked: back to the photo tools", TelmeLix.PHOTO, EditorActivity.currentMainType);
        assertTrue(shown(false).contains(TelmeLix.FILTER));

        tap(true, TelmeLix.STICKERS);
        pick(openedGrid(), 2);
        // Stickers are type 0; the one just picked is the last of that type.
        WorkAreaView.Img sticker = workArea.getLastImageByType(0);
        Bitmap art = BitmapFactory.decodeResource(editor.getResources(), R.drawable.sticker_3);
        // Position 2 is sticker_3, and the Img holds exactly the art's pixels.
        assertSamePixels(art, sticker.b);
        // A point 15% down the sticker's box, on the area's centre line x = 360, matches the same
        // point of the art, so the sticker is placed centred on x = 360.
        int top = (int) (sticker.getMinY() + (sticker.getMaxY() - sticker.getMinY()) * 0.15f);
        assertEquals(art.getPixel(art.getWidth() / 2, art.getHeight() * 15 / 100), pixel(360, top));
        // For a sticker the tool menu shows EDIT where a photo shows FILTER.
        assertEquals(List.of(TelmeLix.ADD, TelmeLix.EDIT, TelmeLix.FLIPX, TelmeLix.FLIPY, TelmeLix.DUPLICATE, TelmeLix.TRASH), shown(false));

        // FLIPX mirrors the sticker's bitmap itself.
        tap(false, TelmeLix.FLIPX);
        assertSamePixels(mirrored(art), workArea.getSelectedImage().b);
        // EDIT puts position 5, sticker_6, in place of the old sticker, and the flip carries over
        // to it.
        tap(false, TelmeLix.EDIT);
        pick(openedGrid(), 5);
        WorkAreaView.Img swapped = workArea.getSelectedImage();
        assertEquals(1, workArea.countImagesByType(0));
        assertTrue(swapped.isFlipX());
        assertSamePixels(mirrored(BitmapFactory.decodeResource(editor.getResources(), R.drawable.sticker_6)), swapped.b);

        // DUPLICATE, then two TRASH, leave no sticker; with none left the editor is back on the
        // photo tools.
        tap(false, TelmeLix.DUPLICATE);
        assertEquals(2, workArea.countImagesByType(0));
        tap(false, TelmeLix.TRASH);
        tap(false, TelmeLix.TRASH);
        assertEquals(0, workArea.countImagesByType(0));
        assertEquals(TelmeLix.PHOTO, EditorActivity.currentMainType);
        assertTrue(shown(false).contains(TelmeLix.FILTER));
    }

    @Test
    public void backAsksAndYesOpensThePickerAndClosesTheEditor() throws Exception {
        openCollage();
        // No first, then yes: only yes finishes the editor.
        for (int which : new int[]{DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE}) {
            editor.findViewById(R.id.buttonBack).performClick();
            AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(editor.getString(R.string.GoBackFromEditorMessage), shadowOf(ask).getMessage().toString());
            ask.getButton(which).performClick();
            Host.idle();
            assertEquals(which == DialogInterface.BUTTON_POSITIVE, editor.isFinishing());
        }
        assertTrue("every photo is let go", workArea.images.isEmpty());
        // The first activity the editor started at all is MainActivity, so the No answer started
        // none.
        assertEquals(MainActivity.class.getName(), shadowOf(editor).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aPhotoThatCannotBeDecodedOpensTheEditorInTheFirstAspect() throws Exception {
        Host.install();
        Host.reset();
        // A three-byte file is no image. It sits next to the red photo and is made newest by a
        // modification time 100 s ahead, so picker position 0 takes it.
        File broken = new File(Host.addPhoto("red", Color.RED, 40, 30).getParentFile(), "broken.png");
        java.nio.file.Files.write(broken.toPath(), new byte[]{1, 2, 3});
        broken.setLastModified(System.currentTimeMillis() + 100000);
        editor = Host.openEditor(R.id.collage, EditorActivity.class, 0).get();
        // The editor still opens, in the first aspect Settings lists, and its loading ends.
        assertEquals(Settings.getInstance(editor).getAspects().get(0), TelmeLix.CURRENT_ASPECT);
        Host.until(() -> editor.progressBar.getVisibility() == View.GONE);
    }

    @Test
    public void theDoubleSizeBitmapLeavesThePhotosAndTheDrawingWhereTheyAre() throws Exception {
        openCollage();
        WorkAreaView.Img photo = workArea.images.get(0);
        // Values are read straight from the fields before makeBitmap.
        float x = photo.centerX, scale = photo.scaleX, maxX = photo.maxX;
        Path stroke = new Path();
        stroke.moveTo(100, 100);
        stroke.lineTo(200, 100);
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(10);
        // A 100 px horizontal stroke is added straight to the work area's paths, with its own
        // paint.
        workArea.paths.add(stroke);
        workArea.paints.add(paint);
        // makeBitmap runs twice; afterwards the photo's fields and the stroke's bounds are as they
        // were, so nothing it changes on them is left behind.
        Bitmap big = editor.makeBitmap();
        editor.makeBitmap();
        assertEquals(x, photo.centerX, 0f);
        assertEquals(scale, photo.scaleX, 0f);
        assertEquals(maxX, photo.maxX, 0f);
        RectF bounds = new RectF();
        stroke.computeBounds(bounds, true);
        assertEquals(new RectF(100, 100, 200, 100), bounds);
        // The result is twice the size of the area: the stroke's point (150, 100) lands at (300,
        // 200), in black, the default Paint colour.
        assertEquals(Color.BLACK, big.getPixel(300, 200));
        // Area pixel (100, 300) maps to (200, 600) of the large bitmap.
        assertEquals(Host.pixels(EditorActivity.centerContainer).getPixel(100, 300), big.getPixel(200, 600));
    }

    @Test
    public void finishTakesThePictureToTheFinishScreen() throws Exception {
        openCollage();
        tap(true, TelmeLix.STICKERS);
        // A sticker is added so the picture holds more than photos.
        pick(openedGrid(), 0);
        Bitmap picture = Host.pixels(EditorActivity.centerContainer);
        editor.findViewById(R.id.buttonFinish).performClick();
        FinishActivity finish = Host.startNext(editor, FinishActivity.class).get();
        Bitmap shown = ((BitmapDrawable) ((ImageView) finish.findViewById(R.id.finishImageView)).getDrawable()).getBitmap();
        // The finish screen shows the very bitmap held in TelmeLix.finishBitmap, and its pixels
        // equal the area captured before Finish.
        assertSame(TelmeLix.finishBitmap, shown);
        assertSamePixels(picture, shown);
    }
}
