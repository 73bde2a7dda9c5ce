/*
 * Drives the collage editor's text tools through Robolectric as a user would, then checks both the
 * TextOptions stored on each text image and the pixels drawn. setUp opens a fresh editor on one
 * photo before each test. The helpers play the device's part. tap and tapOption click and then
 * call settle, which resizes the content for the soft keyboard, lays the window out again and
 * records focus. type and backspace feed hidenEdit through its InputConnection. halfSecond moves
 * the clock and steps the looper. count and near compare pixels within a tolerance, because text
 * bitmaps keep only 4 bits per channel.
 */
package com.telmeLix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.telmeLix.customComponents.CustomGridInfo;
import com.telmeLix.customComponents.WorkAreaView;
import com.telmeLix.helpers.appHelpers.TelmeLix;
import com.telmeLix.helpers.textHelpers.TextOptions;
import com.telmeLix.models.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The collage editor's text tools, driven as a user does: Text opens the text strip, the
 * keyboard's typing arrives in hidenEdit, the strip's buttons open the font list, the colour grid
 * and the sliders, and the drop-down closes it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class TextToolsTest {

    /** Height the soft keyboard takes from the window while it shows. */
    private static final int KEYBOARD_HEIGHT = 600;

    /**
     * Set again by setUp before each test.
     */
    private EditorActivity editor;
    /**
     * The editor's drawing surface; its images list holds photos, texts and the cursor.
     */
    private WorkAreaView area;

    /** A new user's collage of one green photo: start screen, Collage, the picker, its continue. */
    @Before
    public void setUp() throws Exception {
        Host.install();
        Host.reset();
        // The flag is static, so it is cleared before each editor opens rather than left as an
        // earlier test set it.
        EditorActivity.isupdateTimerThreadRun = false;
        Host.addPhoto("photo", Color.rgb(0, 160, 0), 400, 300);
        editor = Host.openEditor(R.id.collage, EditorActivity.class, 0).get();
        // Loading is done once the progress bar is no longer visible; the work area is only
        // checked after that.
        Host.until(() -> editor.progressBar.getVisibility() != View.VISIBLE);
        area = editor.findViewById(R.id.workArea);
        // Type 1 counts photos, so the single added photo must be on the picture before any text
        // test starts.
        assertEquals("the photo is on the picture", 1, area.countImagesByType(1));
    }

    /**
     * The device's part after each tap: the soft keyboard the app asked for shows (or goes), and
     * the window, resized for it, lays out and tells its layout listeners. Robolectric has no
     * keyboard, and its Activity.getCurrentFocus() only answers what it is told.
     */
    private void settle() {
        InputMethodManager imm = (InputMethodManager) editor.getSystemService(Context.INPUT_METHOD_SERVICE);
        View decor = editor.getWindow().getDecorView();
        // An adjustResize window loses the keyboard's height; bottom padding of KEYBOARD_HEIGHT
        // gives the same smaller content area while the shadow reports the keyboard as shown, and
        // 0 when it is hidden.
        editor.findViewById(android.R.id.content).setPadding(0, 0, 0, shadowOf(imm).isSoftInputVisible() ? KEYBOARD_HEIGHT : 0);
        // Exact specs at the decor's current size let the padding change take effect without
        // changing the window itself.
        decor.measure(View.MeasureSpec.makeMeasureSpec(decor.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(decor.getHeight(), View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, decor.getWidth(), decor.getHeight());
        // Layout alone does not call the app's global-layout listeners here, so they are called
        // directly.
        decor.getViewTreeObserver().dispatchOnGlobalLayout();
        // Without this the shadow's getCurrentFocus would keep returning whatever it was last
        // given.
        shadowOf(editor).setCurrentFocus(decor.findFocus());
    }

    private void tap(int id) {
        editor.findViewById(id).performClick();
        settle();
    }

    /** Taps the shown main or tool button that carries this action. */
    private void tapOption(int action) {
        // Main buttons are checked before tool buttons; the first shown button whose tag matches
        // wins.
        for (int id : new int[]{R.id.mainOption0, R.id.mainOption1, R.id.mainOption2, R.id.mainOption3, R.id.mainOption4,
                R.id.mainOption5, R.id.mainOption6, R.id.toolOption1, R.id.toolOption2, R.id.toolOption3,
                R.id.toolOption4, R.id.toolOption5, R.id.toolOption6}) {
            View button = editor.findViewById(id);
            // The tag holds the action as an Integer; equals on a boxed value handles a null tag
            // (false) and avoids comparing by identity.
            if (button.isShown() && Integer.valueOf(action).equals(button.getTag())) {
                tap(id);
                return;
            }
        }
        // Reached only when no visible button carries the action.
        fail("no button for action " + action);
    }

    /** The keyboard's keys, one character each, as the keyboard commits them. */
    private void type(String keys) {
        // commitText with newCursorPosition 1 leaves the cursor after each committed character, so
        // "Hi" arrives as "H" then "i".
        InputConnection input = editor.hidenEdit.onCreateInputConnection(new EditorInfo());
        for (char key : keys.toCharArray()) {
            input.commitText(String.valueOf(key), 1);
        }
    }

    private void backspace() {
        // Deletes one character before the cursor, as the backspace key does.
        editor.hidenEdit.onCreateInputConnection(new EditorInfo()).deleteSurroundingText(1, 0);
    }

    /**
     * Half a second passes. The cursor's timer posts itself again at once, for ever, so the main
     * looper is stepped a task at a time instead of idled.
     */
    private void halfSecond() {
        // idle() would never return while the cursor timer re-posts itself, so a fixed 200 single
        // steps bound the loop after the clock moves.
        ShadowSystemClock.advanceBy(Duration.ofMillis(500));
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
    }

    private List<WorkAreaView.Img> texts() {
        List<WorkAreaView.Img> texts = new ArrayList<WorkAreaView.Img>();
        for (WorkAreaView.Img image : area.images) {
            // resourceType 2 marks a text; the cursor (type 4) and photos are left out.
            if (image.resourceType == 2) texts.add(image);
        }
        return texts;
    }

    private WorkAreaView.Img text() {
        List<WorkAreaView.Img> texts = texts();
        // Fails when the picture holds no text or more than one.
        assertEquals("one text on the picture", 1, texts.size());
        return texts.get(0);
    }

    private static TextOptions options(WorkAreaView.Img text) {
        // For a text image the characteristic is its TextOptions.
        return (TextOptions) text.characteristic;
    }

    private static boolean near(int a, int b, int tolerance) {
        // Alpha is not compared, only each RGB channel: (255,0,0) against (240,10,0) differs by
        // 15, 10 and 0, all within 17, so it matches.
        return Math.abs(Color.red(a) - Color.red(b)) <= tolerance && Math.abs(Color.green(a) - Color.green(b)) <= tolerance
                && Math.abs(Color.blue(a) - Color.blue(b)) <= tolerance;
    }

    /** Pixels of the bitmap in the box with this colour (±17, the step of the text's 4444 bitmap) and alpha in [minAlpha, maxAlpha]. */
    private static int count(Bitmap bitmap, int left, int top, int right, int bottom, int color, int minAlpha, int maxAlpha) {
        int n = 0;
        // The box is clipped to the bitmap and right/bottom are exclusive, so a box of
        // (-5,0,10,10) scans x 0..9.
        for (int x = Math.max(0, left); x < Math.min(bitmap.getWidth(), right); x++) {
            for (int y = Math.max(0, top); y < Math.min(bitmap.getHeight(), bottom); y++) {
                int pixel = bitmap.getPixel(x, y);
                // Both alpha bounds are inclusive; count(..., 255, 255) takes only fully opaque
                // pixels.
                if (Color.alpha(pixel) >= minAlpha && Color.alpha(pixel) <= maxAlpha && near(pixel, color, 17)) n++;
            }
        }
        return n;
    }

    private static int count(Bitmap bitmap, int color, int minAlpha, int maxAlpha) {
        // Same count over the whole bitmap.
        return count(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), color, minAlpha, maxAlpha);
    }

    /** Picks the shown cell of the colour grid whose colour is nearest to this one; returns the cell's colour. */
    private int pickColor(int wanted) {
        GridView grid = editor.findViewById(R.id.gridTextColor);
        int best = -1, bestColor = 0, bestDistance = Integer.MAX_VALUE;
        // Only child views exist for visible cells, so child i maps to adapter item
        // firstVisiblePosition + i.
        for (int i = 0; i < grid.getChildCount(); i++) {
            int color = ((CustomGridInfo) grid.getAdapter().getItem(grid.getFirstVisiblePosition() + i)).color;
            // Colour distance is the sum of channel differences: (230,20,20) against pure red
            // gives 25+20+20 = 65.
            int distance = Math.abs(Color.red(color) - Color.red(wanted)) + Math.abs(Color.green(color) - Color.green(wanted))
                    + Math.abs(Color.blue(color) - Color.blue(wanted));
            // Strict less-than keeps the first cell among equal distances.
            if (distance < bestDistance) {
                best = i;
                bestColor = color;
                bestDistance = distance;
            }
        }
        // A best distance of 250 or more fails the test and names both colours in hex.
        assertTrue("a colour near " + Integer.toHexString(wanted) + ", not " + Integer.toHexString(bestColor), bestDistance < 250);
        // best is a child index, which matches the visible offset used above.
        grid.getChildAt(best).performClick();
        settle();
        return bestColor;
    }

    private void touch(float x, float y, float toX, float toY) {
        // Down, move and up share one down time, 50 ms apart; when (x,y) equals (toX,toY) the
        // gesture is a tap, otherwise a drag.
        long now = SystemClock.uptimeMillis();
        area.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        area.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, toX, toY, 0));
        area.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, toX, toY, 0));
        // Lets focus and layout follow whatever the touch selected.
        settle();
    }

    @Test
    public void textOpensTheStripWithABlinkingCursorAndEachKeyDrawsTheTextInTheSettingsDefaults() {
        // TEXT opens the text strip and hides the main menu.
        tapOption(TelmeLix.TEXT);
        assertEquals(View.VISIBLE, editor.findViewById(R.id.textManipulateLayout).getVisibility());
        assertEquals(View.GONE, editor.findViewById(R.id.mainManuLayout).getVisibility());

        // The cursor is expected at the centre of the work area.
        int cx = area.getWidth() / 2, cy = area.getHeight() / 2;
        // After one half-second tick the cursor is drawn: more than 500 solid black pixels in a 40
        // by 140 box.
        halfSecond();
        assertTrue("the cursor shows at the centre", count(Host.pixels(area), cx - 20, cy - 70, cx + 20, cy + 70, Color.BLACK, 255, 255) > 500);
        halfSecond();
        // The next tick hides it again, so the blink period is half a second.
        assertEquals("and blinks off", 0, count(Host.pixels(area), cx - 20, cy - 70, cx + 20, cy + 70, Color.BLACK, 255, 255));

        type("H");
        TextOptions options = options(text());
        assertEquals("H", options.text);
        assertEquals(Settings.getInstance(editor).getFonts().get(0).getFile(), options.font);
        assertEquals(Color.parseColor("#" + Settings.defaultFontColor), options.textColor);
        assertEquals(Color.parseColor("#" + Settings.defaultFontStrokeColor), options.outlineColor);
        // A copy is kept because the text's bitmap is drawn anew on each key; the later width
        // check needs the earlier one.
        Bitmap first = text().b.copy(Bitmap.Config.ARGB_8888, false);

        type("i");
        assertEquals("Hi", options(text()).text);
        assertTrue("the text grew", text().b.getWidth() > first.getWidth());
        // Type 4 is the cursor image; the first key removes it.
        assertEquals("the cursor went at the first key", 0, area.countImagesByType(4));
        Bitmap shown = Host.pixels(area);
        // The text's bounds are used as the box so only its own pixels in its colour are counted
        // on the shown area.
        assertTrue("the text is on the picture in its colour",
                count(shown, (int) text().getMinX(), (int) text().getMinY(), (int) text().getMaxX(), (int) text().getMaxY(), options(text()).textColor, 255, 255) > 30);
    }

    @Test
    public void fontListsTheFontsMarksTheCurrentAndAPickRedrawsTheTextAndStaysForTheNextText() {
        tapOption(TelmeLix.TEXT);
        type("Hi");
        Bitmap before = text().b.copy(Bitmap.Config.ARGB_8888, false);
        // The second strip button opens the font list.
        tap(R.id.textOption2);

        ListView fonts = editor.findViewById(R.id.fontListView);
        assertTrue(fonts.isShown());
        // Three style names then the font file, each row showing the typed text and tagged with
        // its font.
        String[] expected = {"normal", "bold", "italic", "BradBunR.ttf"};
        assertEquals(expected.length, fonts.getChildCount());
        for (int i = 0; i < expected.length; i++) {
            TextView row = fonts.getChildAt(i).findViewById(R.id.fontTextView);
            assertEquals(expected[i], row.getTag());
            assertEquals("Hi", row.getText().toString());
            // Only the fourth row, the font file a new text starts with, carries the selected
            // colour.
            boolean current = i == 3;
            assertEquals(Color.parseColor("#" + (current ? Settings.fontSelectionSelectedColor : Settings.fontSelectionNotSelectedColor)), row.getCurrentTextColor());
        }
        // The current row also gets the selected background.
        assertEquals(Color.parseColor("#" + Settings.fontSelectionSelectedBackgroundColor), ((ColorDrawable) fonts.getChildAt(3).getBackground()).getColor());

        // Picks row 1, "bold"; settle follows, as the click is not a tap helper.
        fonts.performItemClick(fonts.getChildAt(1), 1, 1);
        settle();
        assertEquals("bold", options(text()).font);
        assertEquals("Hi", options(text()).text);
        // Snapshots are compared, since the bitmap is replaced when redrawn.
        assertFalse("the text is drawn anew", before.sameAs(text().b.copy(Bitmap.Config.ARGB_8888, false)));
        // The selection marks move from row 3 to row 1.
        assertEquals(Color.parseColor("#" + Settings.fontSelectionSelectedColor), ((TextView) fonts.getChildAt(1)).getCurrentTextColor());
        assertEquals(Color.parseColor("#" + Settings.fontSelectionNotSelectedColor), ((TextView) fonts.getChildAt(3)).getCurrentTextColor());

        // The drop-down closes the strip, ADD starts a second text, and the picked font carries
        // over to it.
        tap(R.id.textOption6);
        tapOption(TelmeLix.ADD);
        type("x");
        assertEquals(2, texts().size());
        assertEquals("the next text comes in the picked font", "bold", options(texts().get(1)).font);
    }

    @Test
    public void colourPickRecoloursTheTextAndTheOpacitySliderFadesIt() {
        tapOption(TelmeLix.TEXT);
        type("Hi");
        // The colour button shows the colour grid and opacity slider, not the outline slider or
        // font list.
        tap(R.id.textOption3);
        assertTrue(editor.findViewById(R.id.gridTextColor).isShown());
        assertTrue(editor.findViewById(R.id.opacitySeekBar).isShown());
        assertFalse(editor.findViewById(R.id.outlineSeekBar).isShown());
        assertFalse(editor.findViewById(R.id.fontListView).isShown());

        // pickColor returns the grid's nearest colour, which is then asserted as stored.
        int red = pickColor(Color.RED);
        assertEquals(red, options(text()).textColor);
        assertTrue(count(text().b, red, 255, 255) > 100);
        // No pixel of the old black fill remains.
        assertEquals(0, count(text().b, Color.BLACK, 255, 255));

        ((SeekBar) editor.findViewById(R.id.opacitySeekBar)).setProgress(100);
        // With the colour tool open, the slider sets the fill's opacity and leaves its colour
        // alone.
        assertEquals(100, options(text()).textOpacity);
        assertEquals(red, options(text()).textColor);
        // Alpha is kept in 4-bit steps of 17, so 100 lands near but not at 100; the 80–120 window
        // allows for that and no pixel stays solid.
        assertEquals("no solid text left", 0, count(text().b, red, 200, 255));
        assertTrue("the text shows faded", count(text().b, red, 80, 120) > 100);
    }

    @Test
    public void outlineTakesItsColourWidthAndOpacity() {
        tapOption(TelmeLix.TEXT);
        type("Hi");
        // The outline button shows the grid with both sliders.
        tap(R.id.textOption4);
        assertTrue(editor.findViewById(R.id.gridTextColor).isShown());
        assertTrue(editor.findViewById(R.id.outlineSeekBar).isShown());
        assertTrue(editor.findViewById(R.id.opacitySeekBar).isShown());
        assertFalse(editor.findViewById(R.id.fontListView).isShown());

        Bitmap plain = text().b.copy(Bitmap.Config.ARGB_8888, false);
        int orange = pickColor(Color.rgb(255, 128, 0));
        // Picking a colour here draws an outline, changing the bitmap while the fill colour stays
        // the default.
        assertFalse(plain.sameAs(text().b.copy(Bitmap.Config.ARGB_8888, false)));
        assertEquals(orange, options(text()).outlineColor);
        assertEquals(Color.parseColor("#" + Settings.defaultFontColor), options(text()).textColor);
        int thin = count(text().b, orange, 255, 255);

        ((SeekBar) editor.findViewById(R.id.outlineSeekBar)).setProgress(500);
        // The test expects progress 500 to give width 10, and 400 to give 8 in the last test.
        assertEquals(10f, options(text()).outlineWidth, 0f);
        int wide = count(text().b, orange, 255, 255);
        // The wider outline must add more than 300 opaque orange pixels.
        assertTrue("a wider outline: " + thin + " -> " + wide, wide > thin + 300);

        ((SeekBar) editor.findViewById(R.id.opacitySeekBar)).setProgress(120);
        // With the outline tool open, the opacity slider sets outlineOpacity; textOpacity stays
        // 255.
        assertEquals(120, options(text()).outlineOpacity);
        assertEquals(255, options(text()).textOpacity);
        assertEquals(0, count(text().b, orange, 200, 255));
        // Outline pixels now sit near alpha 120 (window 100–140), still more than half as many as
        // when solid.
        assertTrue("the outline shows faded", count(text().b, orange, 100, 140) > wide / 2);
        // The default fill stays solid black.
        assertTrue("the text itself is not", count(text().b, Color.BLACK, 255, 255) > 100);
    }

    @Test
    public void dropDownClosesTheStripLeavingTheTextSelectedAndAnEmptyTextIsRemoved() {
        tapOption(TelmeLix.TEXT);
        type("Hi");
        // The drop-down hides both text layouts and brings back the main menu, with the text still
        // selected and drawn.
        tap(R.id.textOption6);
        assertEquals(View.GONE, editor.findViewById(R.id.textManipulateLayout).getVisibility());
        assertEquals(View.GONE, editor.findViewById(R.id.textLayout).getVisibility());
        assertTrue(editor.findViewById(R.id.mainManuLayout).isShown());
        assertEquals("Hi", options(text()).text);
        assertSame(text(), area.getSelectedImage());
        assertTrue(count(Host.pixels(area), Color.BLACK, 255, 255) > 30);

        // ADD reopens the strip for a new text.
        tapOption(TelmeLix.ADD);
        assertTrue(editor.findViewById(R.id.textManipulateLayout).isShown());
        type("A");
        assertEquals(2, texts().size());
        // Backspace after "A" leaves the second text empty.
        backspace();
        assertEquals("", options(texts().get(1)).text);
        // Closing the strip removes the empty text, leaving one text and a NUM_OF_TEXT of 1.
        tap(R.id.textOption6);
        assertEquals("Hi", options(text()).text);
        assertEquals(1, TelmeLix.NUM_OF_TEXT);
    }

    @Test
    public void editFlipDuplicateAndDeleteWorkOnTheSelectedTextAndAnEleventhIsRefused() {
        tapOption(TelmeLix.TEXT);
        type("Hi");
        tap(R.id.textOption6);

        // EDIT reopens the strip for the selected text, and keys append to it.
        tapOption(TelmeLix.EDIT);
        assertTrue(editor.findViewById(R.id.textManipulateLayout).isShown());
        type("!");
        assertEquals("Hi!", options(text()).text);
        tap(R.id.textOption6);

        Bitmap before = text().b.copy(Bitmap.Config.ARGB_8888, false);
        // FLIPX mirrors the selected text's bitmap in place.
        tapOption(TelmeLix.FLIPX);
        Bitmap flipped = text().b;
        assertTrue(text().flipX);
        assertEquals(before.getWidth(), flipped.getWidth());
        // Every third pixel is checked against its mirror: with width w, x maps to w - 1 - x.
        for (int x = 0; x < before.getWidth(); x += 3) {
            for (int y = 0; y < before.getHeight(); y += 3) {
                assertEquals(before.getPixel(x, y), flipped.getPixel(before.getWidth() - 1 - x, y));
            }
        }

        // DUPLICATE copies text and flip state and selects the copy.
        tapOption(TelmeLix.DUPLICATE);
        assertEquals(2, texts().size());
        assertEquals("Hi!", options(texts().get(1)).text);
        assertTrue(texts().get(1).flipX);
        assertSame(texts().get(1), area.getSelectedImage());

        // TRASH removes the selected copy, leaving the original.
        tapOption(TelmeLix.TRASH);
        assertEquals("Hi!", options(text()).text);

        // Each duplicate adds one until there are ten texts.
        for (int i = 2; i <= 10; i++) {
            tapOption(TelmeLix.DUPLICATE);
            assertEquals(i, texts().size());
        }
        // An eleventh is refused with the too_many_photos toast.
        tapOption(TelmeLix.DUPLICATE);
        assertEquals(10, texts().size());
        assertEquals(editor.getString(R.string.too_many_photos), ShadowToast.getTextOfLatestToast());
        // At the cap, FLIPX still toggles the selected text back to unflipped without adding one.
        tapOption(TelmeLix.FLIPX);
        assertEquals("a flip at the cap keeps the text", 10, texts().size());
        assertFalse(area.getSelectedImage().flipX);
        // At the cap, ADD does not open the strip either.
        tapOption(TelmeLix.ADD);
        assertFalse("no new text is opened", editor.findViewById(R.id.textManipulateLayout).isShown());
    }

    @Test
    public void editAfterAnotherToolStillReachesTheSelectedText() {
        tapOption(TelmeLix.TEXT);
        type("Hi");
        tap(R.id.textOption3);
        int red = pickColor(Color.RED);
        tap(R.id.textOption6);
        // Switching to the photo tools and back must not lose which text EDIT works on.
        tapOption(TelmeLix.PHOTO);
        tapOption(TelmeLix.TEXT);

        tapOption(TelmeLix.EDIT);
        type("!");
        assertEquals("Hi!", options(text()).text);
        // Editing keeps the earlier colour, and a new pick then replaces it.
        assertEquals(red, options(text()).textColor);
        tap(R.id.textOption3);
        int orange = pickColor(Color.rgb(255, 128, 0));
        assertEquals(orange, options(text()).textColor);
    }

    @Test
    public void selectingAnotherTextWhileTypingKeepsItsOutlineWidth() {
        tapOption(TelmeLix.TEXT);
        type("A");
        // Outline width 10 is set on "A" before the strip closes.
        tap(R.id.textOption4);
        ((SeekBar) editor.findViewById(R.id.outlineSeekBar)).setProgress(500);
        tap(R.id.textOption6);
        WorkAreaView.Img first = text();
        // Dragging "A" 150 px up moves it out of the way of the next text.
        touch(first.getCenterX(), first.getCenterY(), first.getCenterX(), first.getCenterY() - 150);

        tapOption(TelmeLix.ADD);
        type("B");
        first = texts().get(0);
        assertEquals("A", options(first).text);
        // A tap on "A" while "B" is still being typed selects "A".
        touch(first.getCenterX(), first.getCenterY(), first.getCenterX(), first.getCenterY());
        // After that tap "A" is second in the images list.
        first = texts().get(1);
        assertEquals("A", options(first).text);
        // Selecting it while typing leaves its outline width at 10.
        assertEquals(10f, options(first).outlineWidth, 0f);
    }

    @Test
    public void editAfterAnotherTextWasAddedRedrawsTheSelectedTextWithItsOwnLook() {
        tapOption(TelmeLix.TEXT);
        type("Moon");
        tap(R.id.textOption3);
        // Fill red at opacity 90, then an orange outline at width 8; "s" is added through EDIT.
        int red = pickColor(Color.RED);
        ((SeekBar) editor.findViewById(R.id.opacitySeekBar)).setProgress(90);
        tap(R.id.textOption4);
        int orange = pickColor(Color.rgb(255, 128, 0));
        ((SeekBar) editor.findViewById(R.id.outlineSeekBar)).setProgress(400);
        tap(R.id.textOption6);
        tapOption(TelmeLix.EDIT);
        type("s");
        tap(R.id.textOption6);

        tapOption(TelmeLix.ADD);
        // A text typed then emptied is removed on close, so only "Moons" remains.
        type("x");
        backspace();
        tap(R.id.textOption6);
        WorkAreaView.Img moons = text();
        // A tap selects "Moons" again before EDIT, so its own look must be used for the redraw.
        touch(moons.getCenterX(), moons.getCenterY(), moons.getCenterX(), moons.getCenterY());
        tapOption(TelmeLix.EDIT);
        type("!");

        TextOptions options = options(text());
        assertEquals("Moons!", options.text);
        assertEquals(red, options.textColor);
        assertEquals(90, options.textOpacity);
        assertEquals(orange, options.outlineColor);
        assertEquals(8f, options.outlineWidth, 0f);
        // The opacity slider was moved under the colour tool, so the outline stays fully opaque.
        assertEquals(255, options.outlineOpacity);
        assertEquals("no solid fill", 0, count(text().b, red, 200, 255));
        // The wide outline lies under the whole fill, so the faded red fill shows blended into the orange.
        assertTrue("the fill shows faded", count(text().b, Color.rgb(255, 128 * (255 - 90) / 255, 0), 255, 255) > 300);
        // Outside the fill the wide outline still shows in plain orange.
        assertTrue("the outline shows in its colour", count(text().b, orange, 255, 255) > 300);
    }
}
