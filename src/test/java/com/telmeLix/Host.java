package com.telmeLix;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;

import com.telmeLix.helpers.appHelpers.TelmeLix;
import com.telmeLix.host.MediaStoreProvider;
import com.telmeLix.models.Settings;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.function.BooleanSupplier;

/**
 * The Android host's part under Robolectric: what a device gives the app and Robolectric does not
 * (the media store, the debug signature, window focus, started activities, background work), and
 * the steps the tests share: the static state reset, a module's editor opened as a user opens it,
 * touches, and the grids of CustomDialog.
 */
public final class Host {

    private Host() {
    }

    /** Registers the stand-in media store and signs the app with the debug certificate, as a debug build is. */
    public static void install() throws Exception {
        // Media store queries made under MediaStore.AUTHORITY go to MediaStoreProvider.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        Context app = RuntimeEnvironment.getApplication();
        // The package info is changed in place, so the app reads this signature when it asks for
        // its own.
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        try (InputStream in = Host.class.getResourceAsStream("/debug.cer")) {
            info.signatures = new Signature[]{new Signature(in.readAllBytes())};
        }
    }

    /**
     * Resets the app's static state that outlives an activity and that every editor test starts
     * from: the settings, TelmeLix's defaults, the open-dialog guard and the back-from flags.
     */
    public static void reset() {
        Settings.resetSettings();
        TelmeLix.resetToDefaults();
        // Static fields keep their values from test to test, so a guard left set by an earlier
        // test is cleared here.
        TelmeLix.isDialogUp = false;
        TelmeLix.backFromEditor = TelmeLix.backFromMain = TelmeLix.backFromFinish = false;
    }

    /** Puts a photo of one colour into the device's Pictures folder, newer than those before it. */
    public static File addPhoto(String name, int color, int width, int height) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return addPhoto(name, bitmap);
    }

    /** Puts the bitmap as a photo into the device's Pictures folder, newer than those before it. */
    public static File addPhoto(String name, Bitmap bitmap) throws Exception {
        File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        folder.mkdirs();
        File file = new File(folder, name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless and ignores the quality value, so colours come back exact for pixel
            // comparisons.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // After the write the folder lists the new file too, so the nth entry gets now plus n
        // seconds; for example, the third file in an empty folder gets now + 3000 ms. Any entry in
        // the folder counts, subfolders included.
        file.setLastModified(System.currentTimeMillis() + folder.list().length * 1000L);
        return file;
    }

    /** Delivers what background threads posted to the main thread, until they are done. */
    public static void idle() throws InterruptedException {
        // A fixed 40 rounds of 25 ms, about a second: the sleeps let background threads run and
        // post.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        // Delivers what was posted during the last sleep.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Delivers background work until it shows it is done; the machine may be slow. */
    public static void until(BooleanSupplier done) throws InterruptedException {
        // At most 60 idle rounds, roughly a minute; the assertion below then reports work that
        // never finished.
        for (int i = 0; i < 60 && !done.getAsBoolean(); i++) {
            idle();
        }
        assertTrue("background work done", done.getAsBoolean());
    }

    /** Builds the activity that {@code from} started, as Android would, and gives it window focus. */
    public static <T extends Activity> ActivityController<T> startNext(Activity from, Class<T> type) throws Exception {
        // Takes the intent off the list, so an unrelated start queued first fails the check.
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || !type.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("expected " + type.getSimpleName() + " to start, got " + intent);
        }
        // Built from the intent that was started, so its extras reach the new activity; setup runs
        // create, start and resume.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        // Robolectric does not send window focus, and the screens that load on focus wait for it.
        controller.windowFocusChanged(true);
        idle();
        return controller;
    }

    /** The start screen, with the module behind {@code moduleId} tapped: the picker it opens. */
    public static MainActivity pickerFor(int moduleId) throws Exception {
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        start.findViewById(moduleId).performClick();
        return startNext(start, MainActivity.class).get();
    }

    /** Taps the picker's cells at these positions (the newest photo first), in order, and its continue. */
    public static void pickAndContinue(MainActivity picker, int... positions) {
        GridView gallery = picker.findViewById(R.id.gridGallery);
        for (int position : positions) {
            // The child index equals the position only for cells that are laid out; a position
            // past the visible cells gives null.
            gallery.getChildAt(position).performClick();
        }
        picker.findViewById(R.id.btnGalleryOk).performClick();
    }

    /** The picker's cells at these positions tapped and continued with: the editor it starts. */
    public static <T extends Activity> ActivityController<T> openEditor(MainActivity picker, Class<T> type, int... positions) throws Exception {
        pickAndContinue(picker, positions);
        return startNext(picker, type);
    }

    /**
     * Start screen, the module behind {@code moduleId}, the photos at these positions of the picker,
     * continue: the editor.
     */
    public static <T extends Activity> ActivityController<T> openEditor(int moduleId, Class<T> type, int... positions) throws Exception {
        return openEditor(pickerFor(moduleId), type, positions);
    }

    /** The dialog just opened, given window focus as Android does, so it loads its grid. */
    public static Dialog openedDialog() throws Exception {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Robolectric does not focus dialogs either, and CustomDialog loads its grid on focus.
        dialog.onWindowFocusChanged(true);
        idle();
        return dialog;
    }

    /** The grid of a CustomDialog. */
    public static GridView grid(Dialog dialog) {
        return dialog.findViewById(R.id.dialogGridView);
    }

    /** Taps the cell at {@code position} of a CustomDialog's grid, as its adapter makes it. */
    public static void pick(Dialog dialog, int position) throws Exception {
        GridView grid = grid(dialog);
        // A cell is built from the adapter rather than taken from the laid-out children, so
        // positions off screen work too; the click listener is the one getView attaches.
        grid.getAdapter().getView(position, null, grid).findViewById(R.id.imgQueue).performClick();
        idle();
    }

    /**
     * Delivers one touch event to the view, the fingers (ids 0, 1, ...) at the given x, y pairs, as
     * a touch screen reports it. Returns whether the view took it.
     */
    public static boolean touch(View view, int action, float... xy) {
        // A trailing odd value is ignored.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        long t = SystemClock.uptimeMillis();
        // Meta and button state 0, precision 1, device 0, edge flags 0, flags 0; for pointer down
        // or up the caller puts the pointer index into action.
        MotionEvent event = MotionEvent.obtain(t, t, action, n, properties, coords, 0, 0, 1, 1, 0, 0,
                InputDevice.SOURCE_TOUCHSCREEN, 0);
        boolean taken = view.dispatchTouchEvent(event);
        // Recycled once dispatched, so the view must not keep the event.
        event.recycle();
        return taken;
    }

    /** The bitmap's pixels, row by row, to compare whole pictures. */
    public static int[] pixelsOf(Bitmap bitmap) {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        // The stride equals the width: rows are packed without gaps, width * height ints.
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return pixels;
    }

    /** The pixels a view shows, drawn at its laid-out size. */
    public static Bitmap pixels(View view) {
        // The view must be laid out: createBitmap throws IllegalArgumentException for a width or
        // height of 0.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        // Anything the view does not draw reads as TRANSPARENT, which the mask checks rely on.
        bitmap.eraseColor(Color.TRANSPARENT);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }
}
