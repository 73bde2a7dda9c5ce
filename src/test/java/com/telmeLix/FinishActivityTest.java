/*
 * Drives the finish screen under Robolectric the way a user reaches it. Each test opens the
 * collage editor through Host with one red 60x40 photo, taps Finish, and builds the finish screen
 * from the intent the editor started. The tests then check four things: saving PNGs into
 * Pictures/TelmeLix, sharing through a chooser or one app's package, the New question that leads
 * back to the picker, and Back to a rebuilt editor. The fields are filled by openEditor and then
 * finishFrom, so a test must call them in that order before it drives either lifecycle.
 * TelmeLix.finishBitmap is static state, cleared in setUp and read by every picture check.
 */
package com.telmeLix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import com.telmeLix.helpers.appHelpers.TelmeLix;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;

/** The finish screen's save, share, new picture and back. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class FinishActivityTest {

    /**
     * Filled by openEditor. finishFrom pauses and stops it, and the back test restarts it by hand.
     */
    private ActivityController<EditorActivity> editor;
    /**
     * Filled by each finishFrom call, so after a second call it holds the newer screen; the back
     * test pauses it after Back.
     */
    private ActivityController<FinishActivity> finishScreen;

    @Before
    public void setUp() throws Exception {
        // The media store provider and the debug signature have to be in place before any activity
        // is built; reset then clears the statics left by earlier tests.
        Host.install();
        Host.reset();
        // finishBitmap is static, so without this the previous test's picture would still be there
        // for the assertSame and pixel checks.
        TelmeLix.finishBitmap = null;
        // The only photo, so the picker's position 0 is this one. Red gives the centre check of
        // the shown picture a known colour.
        Host.addPhoto("photo", Color.RED, 60, 40);
    }

    /** Start screen, collage, the photo picked and continued with: the editor. */
    private EditorActivity openEditor() throws Exception {
        // The collage module on the start screen, then picker position 0, which is the single
        // photo added in setUp.
        editor = Host.openEditor(R.id.collage, EditorActivity.class, 0);
        return editor.get();
    }

    /** The editor's Finish after {@link #openEditor}: the finish screen. */
    private FinishActivity finishFromEditor() throws Exception {
        return finishFrom(openEditor());
    }

    /** The editor's Finish button: the finish screen it opens, the editor stopped behind it. */
    private FinishActivity finishFrom(EditorActivity open) throws Exception {
        open.findViewById(R.id.buttonFinish).performClick();
        // Throws an AssertionError unless the editor's next started activity is FinishActivity.
        finishScreen = Host.startNext(open, FinishActivity.class);
        // Covered activities are paused and stopped on a device; leaving the editor stopped is
        // what lets the back test restart it.
        editor.pause().stop();
        // Each call removes one entry, so the empty loop runs until the list returns null.
        while (shadowOf(open).getNextStartedActivityForResult() != null) {
            // Robolectric also lists the plain starts here: only the finish screen's own count below.
        }
        return finishScreen.get();
    }

    /**
     * Host.idle runs the main looper 41 times with 25 ms sleeps in between, so results that
     * background work posts arrive before the assertions.
     */
    private static void tap(Activity activity, int id) throws Exception {
        activity.findViewById(id).performClick();
        Host.idle();
    }

    /** Taps New and answers its question. */
    private static void answerNew(FinishActivity finish, int button) throws Exception {
        finish.findViewById(R.id.buttonNew).performClick();
        // The dialog that New just showed. Checking its message makes the test fail if some other
        // dialog was the latest.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(finish.getString(R.string.CreateNewImageMessage), shadowOf(dialog).getMessage().toString());
        // button is AlertDialog.BUTTON_POSITIVE or BUTTON_NEGATIVE.
        dialog.getButton(button).performClick();
        Host.idle();
    }

    private static void assertShowsPicture(File file) {
        // decodeFile returns null for a file it cannot read as an image, which the named assertion
        // reports.
        Bitmap saved = BitmapFactory.decodeFile(file.getAbsolutePath());
        assertNotNull(file + " decodes", saved);
        assertEquals(TelmeLix.finishBitmap.getWidth(), saved.getWidth());
        // Equal widths plus equal pixel arrays also force equal heights, because each array has
        // width times height entries.
        assertArrayEquals(Host.pixelsOf(TelmeLix.finishBitmap), Host.pixelsOf(saved));
    }

    private static File appFolder() {
        // The public Pictures folder plus the TelmeLix subfolder. Saves are expected here, and so
        // is the share copy's parent.
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "TelmeLix");
    }

    @Test
    public void saveWritesTheFinishedPictureAsANewPngThatThePickerLists() throws Exception {
        FinishActivity finish = finishFromEditor();
        ImageView shown = finish.findViewById(R.id.finishImageView);
        // The same object, not a copy: the view shows exactly the bitmap held in
        // TelmeLix.finishBitmap.
        assertSame(TelmeLix.finishBitmap, ((BitmapDrawable) shown.getDrawable()).getBitmap());
        Bitmap screen = Host.pixels(shown);
        assertEquals(Color.RED, screen.getPixel(screen.getWidth() / 2, screen.getHeight() / 2));

        tap(finish, R.id.mainOption5);
        assertEquals(finish.getString(R.string.ImageSavedToGalleryMessage), ShadowToast.getTextOfLatestToast());
        // Moves the clock on so the second save happens at a later time; the test then expects two
        // PNG files rather than one.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        tap(finish, R.id.mainOption5);
        // Only names ending in .png count.
        File[] saved = appFolder().listFiles((dir, name) -> name.endsWith(".png"));
        assertEquals(2, saved.length);
        for (File file : saved) {
            assertShowsPicture(file);
            // Robolectric logs media scans under the tag MediaScannerConnection, so each saved
            // file's name has to appear in one of those entries.
            assertTrue("media scan of " + file, ShadowLog.getLogsForTag("MediaScannerConnection").stream()
                    .anyMatch(log -> log.msg.contains(file.getName())));
        }

        // A positive answer starts the picker, whose grid items are absolute path strings; both
        // saved files must be among them.
        answerNew(finish, AlertDialog.BUTTON_POSITIVE);
        MainActivity picker = Host.startNext(finish, MainActivity.class).get();
        ArrayList<String> listed = new ArrayList<>();
        GridView grid = picker.findViewById(R.id.gridGallery);
        for (int i = 0; i < grid.getCount(); i++) listed.add((String) grid.getItemAtPosition(i));
        for (File file : saved) assertTrue(listed + " has " + file, listed.contains(file.getAbsolutePath()));
    }

    /** The stream of a share intent, checked to be the finished picture. */
    private static Uri assertSharesPicture(Intent send) {
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The share intent carries a JPEG as a file: URI, whose path is decoded and compared pixel
        // by pixel.
        assertEquals("image/jpeg", send.getType());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("file", stream.getScheme());
        assertShowsPicture(new File(stream.getPath()));
        return stream;
    }

    @Test
    public void shareOpensTheChooserWithTheShareCopyAndAgainOnceItReturns() throws Exception {
        FinishActivity finish = finishFromEditor();
        tap(finish, R.id.mainOption6);
        ShadowActivity.IntentForResult chooser = shadowOf(finish).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        Uri stream = assertSharesPicture(chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT));
        // The share copy sits in the same app folder as the saves.
        assertEquals(appFolder(), new File(stream.getPath()).getParentFile());

        tap(finish, R.id.mainOption6);
        // While the first chooser is still pending, a second tap starts nothing.
        assertNull("one chooser at a time", shadowOf(finish).getNextStartedActivityForResult());
        // Handing back RESULT_OK for the chooser's intent ends the pending share, and the third
        // tap opens a new chooser.
        shadowOf(finish).receiveResult(chooser.intent, Activity.RESULT_OK, null);
        tap(finish, R.id.mainOption6);
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(finish).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void eachAppGetsTheShareCopyWhenInstalledAndIsNamedWhenMissing() throws Exception {
        FinishActivity finish = finishFromEditor();
        // Three parallel arrays, indexed together by i: the button, the message shown when that
        // app is missing, and the app's package.
        int[] buttons = {R.id.mainOption1, R.id.mainOption2, R.id.mainOption3, R.id.mainOption4};
        int[] missing = {R.string.NoGoogleInstalledMessage, R.string.NoFacebookInstalledMessage,
                R.string.NoTwitterInstalledMessage, R.string.NoInstagramInstalledMessage};
        String[] packages = {"com.google.android.apps.plus", "com.facebook.katana", "com.twitter.android", "com.instagram.android"};
        for (int i = 0; i < 4; i++) {
            tap(finish, buttons[i]);
            assertEquals(finish.getString(missing[i]), ShadowToast.getTextOfLatestToast());
            // Before any install, each button only shows its message and starts nothing.
            assertNull(shadowOf(finish).getNextStartedActivityForResult());
        }

        for (String name : packages) {
            // name equals sharer here, so each app also offers its own share activity for
            // image/jpeg.
            install(finish, name, name);
        }
        for (int i = 0; i < 4; i++) {
            // Clearing the toasts lets the null check prove this tap showed none.
            ShadowToast.reset();
            tap(finish, buttons[i]);
            assertNull(ShadowToast.getTextOfLatestToast());
            ShadowActivity.IntentForResult started = shadowOf(finish).getNextStartedActivityForResult();
            // Index 0 starts the ACTION_SEND itself; the other three wrap it in a chooser under
            // EXTRA_INTENT. Both cases must target the app's package.
            Intent send = i == 0 ? started.intent : started.intent.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(i == 0 ? Intent.ACTION_SEND : Intent.ACTION_CHOOSER, started.intent.getAction());
            assertEquals(packages[i], send.getPackage());
            assertEquals(".share.jpg", new File(assertSharesPicture(send).getPath()).getName());
            // Delivers a result so the next button is not held up by the one-share-at-a-time rule.
            shadowOf(finish).receiveResult(started.intent, Activity.RESULT_OK, null);
        }
    }

    /** Installs the app {@code name}, and a share activity for images in the app {@code sharer}. */
    private static void install(FinishActivity finish, String name, String sharer) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.applicationInfo = new android.content.pm.ApplicationInfo();
        info.applicationInfo.packageName = name;
        // Makes the package known to the package manager, which is what turns the missing-app
        // message into a share.
        shadowOf(finish.getPackageManager()).installPackage(info);
        ResolveInfo resolve = new ResolveInfo();
        resolve.activityInfo = new ActivityInfo();
        resolve.activityInfo.packageName = sharer;
        resolve.activityInfo.name = sharer + ".ShareActivity";
        // Resolves ACTION_SEND with image/jpeg to an activity in sharer's package, which can
        // differ from the installed app.
        shadowOf(finish.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("image/jpeg"), resolve);
    }

    @Test
    public void anInstalledAppThatTakesNoImageNeitherCrashesTheShareNorBlocksTheNext() throws Exception {
        FinishActivity finish = finishFromEditor();
        // The app is installed, but the only image share activity belongs to another package, so
        // the app takes no image.
        install(finish, "com.facebook.katana", "com.example.mail");
        ArrayList<Throwable> crashes = new ArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // Collects any crash thrown during the tap. The finally block puts the previous handler
        // back so later tests keep it.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            tap(finish, R.id.mainOption2);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        // Comparing against an empty list puts any crashes into the failure message.
        assertEquals(new ArrayList<Throwable>(), crashes);
        assertNull(shadowOf(finish).getNextStartedActivityForResult());
        tap(finish, R.id.mainOption6);
        // Share still opens its chooser, so the failed attempt left nothing pending.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(finish).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void newAsksThenStartsAFreshPictureAndBackReturnsToTheRebuiltEditor() throws Exception {
        EditorActivity open = openEditor();
        // Opens the format menu, which takes the place of the photo menu with its ADD icon.
        open.getImageViewByTypeInTag(TelmeLix.FORMAT, true).performClick();
        assertNull("the format menu replaced the photo menu", open.getImageViewByTypeInTag(TelmeLix.ADD, false));
        FinishActivity finish = finishFrom(open);
        tap(finish, R.id.buttonBack);
        assertTrue(finish.isFinishing());
        // Back only finishes the screen; the test walks the lifecycle itself, pausing the finish
        // screen and then restarting, starting and resuming the editor.
        finishScreen.pause();
        editor.restart().start().resume();
        Host.idle();
        // The resumed editor shows its photo menu again, with ADD visible.
        assertEquals(View.VISIBLE, open.getImageViewByTypeInTag(TelmeLix.ADD, false).getVisibility());

        finish = finishFrom(open);
        // A negative answer keeps the finish screen open and starts nothing.
        answerNew(finish, AlertDialog.BUTTON_NEGATIVE);
        assertFalse(finish.isFinishing());
        assertNull(shadowOf(finish).getNextStartedActivity());

        answerNew(finish, AlertDialog.BUTTON_POSITIVE);
        // A positive answer finishes both screens, clears isStartedFromEditor and sets
        // NUM_OF_SELECTED_IMAGES to 0.
        assertTrue(open.isFinishing() && finish.isFinishing());
        assertFalse(TelmeLix.isStartedFromEditor);
        assertEquals(0, TelmeLix.NUM_OF_SELECTED_IMAGES);
        MainActivity picker = Host.startNext(finish, MainActivity.class).get();
        // Picking photo 0 in the new picker leads to an editor again.
        Host.pickAndContinue(picker, 0);
        assertEquals(EditorActivity.class.getName(), shadowOf(picker).getNextStartedActivity().getComponent().getClassName());
    }
}
