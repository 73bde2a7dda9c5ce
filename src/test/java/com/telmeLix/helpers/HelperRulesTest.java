/*
 * Robolectric tests that pin down the image and file rules of ExifUtil, ImageHelper and
 * AndroidFileIO. picture() draws a 64x32 image in four solid quadrants and writes it to the cache
 * folder. quadrants() reads one pixel from the middle of each quadrant and snaps it to pure
 * colour, so decoded results can be compared exactly with expected tables. No test relies on
 * another's state, apart from the shared cache folder and the public Pictures folder.
 */
package com.telmeLix.helpers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.os.Environment;

import com.telmeLix.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;

/** The rules the helper classes carry that the editors rest on. */
@RunWith(RobolectricTestRunner.class)
public class HelperRulesTest {

    /**
     * Pure colours, so that every channel snapped by quadrants() is exactly 0 or 255.
     */
    private static final int R_ = Color.RED, B_ = Color.BLUE, G_ = Color.GREEN, Y_ = Color.YELLOW;

    private final Context context = RuntimeEnvironment.getApplication();

    /** A 64x32 picture in four quadrants (red, blue / green, yellow), saved in the given format. */
    private File picture(String name, Bitmap.CompressFormat format) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        int[] colors = {R_, B_, G_, Y_};
        for (int i = 0; i < 4; i++) {
            paint.setColor(colors[i]);
            // Quadrant i spans columns i%2 and rows i/2: i=1 draws (32,0)-(64,16) top-right blue,
            // and i=2 draws (0,16)-(32,32) bottom-left green.
            canvas.drawRect(i % 2 * 32, i / 2 * 16, i % 2 * 32 + 32, i / 2 * 16 + 16, paint);
        }
        File file = new File(context.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Quality 100 keeps JPEG colours close enough for the snapping in quadrants(); PNG is
            // lossless and ignores it.
            bitmap.compress(format, 100, out);
        }
        return file;
    }

    /** The colours at the middle of the four quadrants, top-left, top-right, bottom-left, bottom-right. */
    private static int[] quadrants(Bitmap bitmap) {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] result = new int[4];
        for (int i = 0; i < 4; i++) {
            // For 64x32, i=0 samples (16,8) and i=3 samples (16+32, 8+16) = (48,24), each well
            // away from a quadrant edge where JPEG blurs colours.
            int color = bitmap.getPixel(w / 4 + i % 2 * w / 2, h / 4 + i / 2 * h / 2);
            // JPEG leaves the colours near, not equal: snap each channel
            result[i] = Color.rgb(Color.red(color) > 127 ? 255 : 0, Color.green(color) > 127 ? 255 : 0, Color.blue(color) > 127 ? 255 : 0);
        }
        return result;
    }

    @Test
    public void exifOrientationIsTurnedUpright() throws Exception {
        // How an upright viewer shows the stored quadrants (red, blue / green, yellow) for each EXIF orientation.
        int[][] upright = {
                {R_, B_, G_, Y_}, // 1 normal
                {B_, R_, Y_, G_}, // 2 mirrored left to right
                {Y_, G_, B_, R_}, // 3 turned half round
                {G_, Y_, R_, B_}, // 4 mirrored top to bottom
                {R_, G_, B_, Y_}, // 5 mirrored along the main diagonal
                {G_, R_, Y_, B_}, // 6 turned a quarter clockwise
                {Y_, B_, G_, R_}, // 7 mirrored along the other diagonal
                {B_, Y_, R_, G_}, // 8 turned a quarter anticlockwise
        };
        File file = picture("photo.jpg", Bitmap.CompressFormat.JPEG);
        for (int orientation = 1; orientation <= 8; orientation++) {
            // Each pass rewrites only the orientation tag of the same JPEG; the stored pixels stay
            // red, blue / green, yellow throughout.
            ExifInterface exif = new ExifInterface(file.getAbsolutePath());
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
            exif.saveAttributes();
            // The decoded bitmap is always the stored, unturned image; rotateBitmap reads the
            // orientation from the path.
            Bitmap turned = ExifUtil.rotateBitmap(file.getAbsolutePath(), android.graphics.BitmapFactory.decodeFile(file.getAbsolutePath()));
            // Orientations 5 to 8 swap the axes, so the 64x32 image comes back 32 wide.
            assertEquals("width for " + orientation, orientation >= 5 ? 32 : 64, turned.getWidth());
            assertArrayEquals("orientation " + orientation, upright[orientation - 1], quadrants(turned));
        }

        // When there is no orientation to apply, rotateBitmap must hand back the very bitmap it
        // was given: for an empty path, a PNG without EXIF, and a file that does not exist.
        Bitmap resource = Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888);
        assertSame(resource, ExifUtil.rotateBitmap("", resource));
        assertSame(resource, ExifUtil.rotateBitmap(picture("plain.png", Bitmap.CompressFormat.PNG).getAbsolutePath(), resource));
        assertSame(resource, ExifUtil.rotateBitmap(new File(context.getCacheDir(), "missing.jpg").getAbsolutePath(), resource));
    }

    @Test
    public void decodingTakesTheLargestPowerOfTwoSampleThatKeepsTheRequest() throws Exception {
        Bitmap big = Bitmap.createBitmap(1000, 600, Bitmap.Config.ARGB_8888);
        File file = new File(context.getCacheDir(), "big.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            big.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Each row pairs a square request with the expected decoded width of the 1000x600 file.
        // For request 400, sample 2 would give 500x300, with 300 below 400, so the width stays
        // 1000. For request 100, sample 4 gives 250x150, while sample 8 would give 125x75, below
        // 100.
        int[][] requestAndWidth = {{1000, 1000}, {400, 1000}, {200, 500}, {100, 250}, {60, 125}};
        for (int[] row : requestAndWidth) {
            Bitmap decoded = ImageHelper.decodeSampledBitmapFromResource(file.getAbsolutePath(), row[0], row[0]);
            assertEquals("request " + row[0], row[1], decoded.getWidth());
            // Height shrinks by the same sample: 125 wide gives 125*600/1000 = 75.
            assertEquals(row[1] * 600 / 1000, decoded.getHeight());
        }
        // pip_1 is 200x200 at the default density
        assertEquals(200, ImageHelper.decodeSampledBitmapFromResource(context.getResources(), R.drawable.pip_1, 100, 100).getWidth());
        assertEquals(100, ImageHelper.decodeSampledBitmapFromResource(context.getResources(), R.drawable.pip_1, 60, 60).getWidth());
    }

    @Test
    public void theFileWrittenIsTheOneReturnFileNamesInTheAppsPicturesFolder() throws Exception {
        FileIO files = new AndroidFileIO(context);
        // writeFile and returnFile must resolve the same name to the same file, or the bytes
        // written here would not be read back.
        try (OutputStream out = files.writeFile("1.png")) {
            out.write(new byte[]{1, 2, 3});
        }
        File file = files.returnFile("1.png");
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // Pictures/<app_name> is the folder the app writes into.
        assertEquals(new File(pictures, context.getString(R.string.app_name)), file.getParentFile());
        try (FileInputStream in = new FileInputStream(file)) {
            assertArrayEquals(new byte[]{1, 2, 3}, in.readAllBytes());
        }
        // Removed so that MediaStoreProvider, which lists every .png under Pictures, does not pick
        // it up in later tests.
        assertTrue(file.delete());
    }
}
