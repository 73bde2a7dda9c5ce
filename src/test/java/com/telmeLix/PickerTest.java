/*
 * Exercises the photo picker with photos added to a test media store. It checks how the picker
 * lists them, marks and unmarks cells on tap, and limits picks for each module. It also checks
 * that the chosen paths reach the matching editor in tap order, in the all_path extra. addPhotos
 * fills photos and colors in the grid's newest-first order, so a cell position is also an index
 * into both arrays. The pick count lives in the static TelmeLix.NUM_OF_SELECTED_IMAGES, so tests
 * follow it across pickers, through results returned to an open editor, and through Back.
 */
package com.telmeLix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.telmeLix.helpers.appHelpers.TelmeLix;
import com.telmeLix.host.MediaStoreProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The photo picker (MainActivity) every module goes through. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PickerTest {

    /** Photos on the device, newest first as the picker lists them, and their colours. */
    private String[] photos;
    /**
     * colors[i] is the colour photos[i] was filled with.
     */
    private int[] colors;

    @Before
    public void setUp() throws Exception {
        Host.install();
        Host.reset();
        // allPaths is static and outlives any activity, so it is nulled here; otherwise paths left
        // by an earlier test could satisfy the path checks.
        TelmeLix.allPaths = null;
    }

    private void addPhotos(int count) throws Exception {
        photos = new String[count];
        colors = new int[count];
        for (int i = 0; i < count; i++) {
            // Photos are added oldest first and stored from the end, so index 0 holds the last one
            // added. For example, with count 4, photo3 (rgb(72, 128, 64)) lands at index 0 and
            // photo0 (rgb(0, 128, 64)) at index 3. The red channel 24 * i stays within 255 for
            // counts up to 11.
            colors[count - 1 - i] = Color.rgb(24 * i, 0x80, 0x40);
            photos[count - 1 - i] = Host.addPhoto("photo" + i, colors[count - 1 - i], 40, 30).getAbsolutePath();
        }
    }

    /** A tap on the grid's cell at {@code position}. */
    private static void tap(MainActivity picker, int position) {
        GridView grid = picker.findViewById(R.id.gridGallery);
        // The click goes to the cell's frmQueue child; the main looper is then idled so the marks
        // read afterwards are current.
        grid.getChildAt(position).findViewById(R.id.frmQueue).performClick();
        // the grid rebinds its cells on the next layout pass
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean marked(MainActivity picker, int position) {
        GridView grid = picker.findViewById(R.id.gridGallery);
        // A cell counts as picked when its check overlay is visible.
        return grid.getChildAt(position).findViewById(R.id.imgCheck).getVisibility() == View.VISIBLE;
    }

    private static Intent continueFrom(MainActivity picker, Class<? extends Activity> editor) {
        picker.findViewById(R.id.btnGalleryOk).performClick();
        // Continuing must finish the picker and start exactly the given editor; the started intent
        // is returned so callers can read its all_path extra.
        assertTrue(picker.isFinishing());
        Intent intent = shadowOf(picker).getNextStartedActivity();
        assertEquals(editor.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** The media store, keeping the last cursor it answered with. */
    public static class RecordingMediaStore extends MediaStoreProvider {
        static Cursor last;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Each query overwrites last, so after the picker lists photos, last holds the cursor
            // it was given.
            return last = super.query(uri, projection, selection, selectionArgs, sortOrder);
        }
    }

    @Test
    public void listingThePhotosClosesTheMediaStoresCursor() throws Exception {
        // Registering the recording provider under the media store authority routes the picker's
        // query through it.
        Robolectric.setupContentProvider(RecordingMediaStore.class, MediaStore.AUTHORITY);
        addPhotos(2);
        MainActivity picker = Host.pickerFor(R.id.collage);
        assertEquals(2, ((GridView) picker.findViewById(R.id.gridGallery)).getCount());
        // The grid already shows both photos, so the picker read what it needed before closing the
        // cursor.
        assertTrue(RecordingMediaStore.last.isClosed());
    }

    @Test
    public void pickingPhotosStartsTheModulesEditorWithThePathsInOrder() throws Exception {
        addPhotos(4);

        MainActivity picker = Host.pickerFor(R.id.collage);
        GridView grid = picker.findViewById(R.id.gridGallery);
        assertEquals(4, grid.getCount());
        Bitmap thumbnail = Host.pixels(grid.getChildAt(1).findViewById(R.id.imgQueue));
        // Cell 1's thumbnail centre carries colors[1], so the grid order matches the photos array.
        assertEquals(colors[1], thumbnail.getPixel(thumbnail.getWidth() / 2, thumbnail.getHeight() / 2));
        tap(picker, 2);
        tap(picker, 0);
        tap(picker, 3);
        // A second tap on cell 3 unmarks it, leaving cells 2 and 0 picked.
        tap(picker, 3);
        assertTrue(marked(picker, 0) && marked(picker, 2) && !marked(picker, 3));
        assertEquals(2, TelmeLix.NUM_OF_SELECTED_IMAGES);
        Intent intent = continueFrom(picker, EditorActivity.class);
        // Paths follow tap order, not grid order: photo 2 was tapped before photo 0.
        String[] expected = {photos[2], photos[0]};
        assertArrayEquals(expected, intent.getStringArrayExtra("all_path"));
        assertArrayEquals(expected, TelmeLix.allPaths);

        picker = Host.pickerFor(R.id.blender);
        // The blender picker shows its own limit text.
        assertEquals(picker.getString(R.string.blendMaxPhotosInfo), ((TextView) picker.findViewById(R.id.infoTextView)).getText().toString());
        tap(picker, 1);
        tap(picker, 3);
        assertArrayEquals(new String[]{photos[1], photos[3]}, continueFrom(picker, BlenderEditorActivity.class).getStringArrayExtra("all_path"));

        picker = Host.pickerFor(R.id.mirror);
        tap(picker, 0);
        // In the mirror picker a new tap replaces the earlier pick: cell 0 loses its mark and the
        // count stays at 1.
        tap(picker, 1);
        assertFalse(marked(picker, 0));
        assertEquals(1, TelmeLix.NUM_OF_SELECTED_IMAGES);
        assertArrayEquals(new String[]{photos[1]}, continueFrom(picker, MirrorEditorActivity.class).getStringArrayExtra("all_path"));

        picker = Host.pickerFor(R.id.pip);
        tap(picker, 3);
        assertArrayEquals(new String[]{photos[3]}, continueFrom(picker, PipEditorActivity.class).getStringArrayExtra("all_path"));
    }

    @Test
    public void addingToAnOpenEditorReturnsThePicksAsTheResult() throws Exception {
        addPhotos(10);
        MainActivity picker = Host.pickerFor(R.id.collage);
        tap(picker, 0);
        tap(picker, 1);
        // The editor is built from the intent the picker started; window focus and an idle let it
        // load the two photos.
        ActivityController<EditorActivity> controller = Robolectric.buildActivity(EditorActivity.class, continueFrom(picker, EditorActivity.class)).setup();
        controller.windowFocusChanged(true);
        Host.idle();
        EditorActivity editor = controller.get();
        assertEquals(2, editor.workArea.getNumOfImages());

        editor.getImageViewByTypeInTag(TelmeLix.ADD, false).performClick();
        Intent request = shadowOf(editor).getNextStartedActivityForResult().intent;
        // The ADD tool opens the picker for a result, and that same request is the next started
        // activity.
        assertEquals(request, shadowOf(editor).getNextStartedActivity());
        picker = Robolectric.buildActivity(MainActivity.class, request).setup().get();
        Host.idle();
        for (int i = 2; i < 10; i++) tap(picker, i);
        // Eight taps bring the count to MAX_PHOTOS, so the count includes the two photos already
        // in the editor (2 + 8).
        assertEquals(TelmeLix.MAX_PHOTOS, TelmeLix.NUM_OF_SELECTED_IMAGES);
        tap(picker, 0);
        // The extra tap is refused with an alert and cell 0 stays unmarked.
        assertEquals(picker.getString(R.string.MoreThen10PhotosSelectedMessage), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(marked(picker, 0));
        // Unmarking cells 3 to 9 leaves only cell 2 as a new pick.
        for (int i = 3; i < 10; i++) tap(picker, i);

        picker.findViewById(R.id.btnGalleryOk).performClick();
        assertTrue(picker.isFinishing());
        // A picker opened for a result hands the picks back through its result instead of starting
        // an editor. all_path holds only the new pick, while the count of 3 still includes the
        // editor's two.
        assertNull(shadowOf(picker).getNextStartedActivity());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        Intent data = shadowOf(picker).getResultIntent();
        assertArrayEquals(new String[]{photos[2]}, data.getStringArrayExtra("all_path"));
        assertEquals(3, TelmeLix.NUM_OF_SELECTED_IMAGES);
        // Delivering that result adds the one photo to the editor's two.
        shadowOf(editor).receiveResult(request, Activity.RESULT_OK, data);
        Host.idle();
        assertEquals(3, editor.workArea.getNumOfImages());
    }

    @Test
    public void tooManyAndTooFewPicksAreRefusedWithTheirMessages() throws Exception {
        addPhotos(3);
        MainActivity picker = Host.pickerFor(R.id.blender);
        tap(picker, 0);
        picker.findViewById(R.id.btnGalleryOk).performClick();
        // One photo is too few for the blender: a toast, and the picker stays open without
        // starting anything.
        assertEquals(picker.getString(R.string.error_photos), ShadowToast.getTextOfLatestToast());
        assertFalse(picker.isFinishing());
        assertNull(shadowOf(picker).getNextStartedActivity());

        tap(picker, 1);
        tap(picker, 2);
        // A third pick in the blender is refused with a dialog, so cell 2 stays unmarked and the
        // count stays at 2.
        assertEquals(picker.getString(R.string.MoreThen2PhotosSelectedMessage), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(marked(picker, 2));
        assertEquals(2, TelmeLix.NUM_OF_SELECTED_IMAGES);
    }

    @Test
    public void anEmptyGalleryShowsNoMedia() throws Exception {
        // No photos were added, so the media store lists nothing.
        MainActivity picker = Host.pickerFor(R.id.collage);
        assertEquals(View.VISIBLE, picker.findViewById(R.id.imgNoMedia).getVisibility());
        assertEquals(View.GONE, picker.findViewById(R.id.gridGallery).getVisibility());
    }

    @Test
    public void backDropsThePicksFromTheCountAndLetsTheStartScreenChooseAgain() throws Exception {
        addPhotos(2);
        ActivityController<StartActivity> start = Robolectric.buildActivity(StartActivity.class).setup();
        start.get().findViewById(R.id.collage).performClick();
        MainActivity picker = Host.startNext(start.get(), MainActivity.class).get();
        // The start screen is paused and stopped as the picker covers it, and it is restarted
        // below after Back.
        start.pause().stop();
        tap(picker, 0);
        tap(picker, 1);
        assertEquals(2, TelmeLix.NUM_OF_SELECTED_IMAGES);
        picker.onBackPressed();
        assertTrue(picker.isFinishing());
        // Back finishes the picker and returns the shared count to 0, so the next module starts
        // from no picks.
        assertEquals(0, TelmeLix.NUM_OF_SELECTED_IMAGES);

        start.restart().resume();
        start.get().findViewById(R.id.mirror).performClick();
        picker = Host.startNext(start.get(), MainActivity.class).get();
        // With the count cleared, the mirror picker accepts a single tap and continues to its
        // editor.
        tap(picker, 1);
        assertArrayEquals(new String[]{photos[1]}, continueFrom(picker, MirrorEditorActivity.class).getStringArrayExtra("all_path"));
    }
}
