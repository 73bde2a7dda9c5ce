package com.telmeLix.helpers;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;

public class ExifUtil {

    /**
     * Turns bitmap upright according to the EXIF orientation of the file at path, including the
     * mirrored orientations. The bitmap itself is returned when there is nothing to do: a null
     * bitmap, a null or empty path (images from resources), no orientation tag, a normal or
     * unknown orientation, a file that cannot be read, or too little memory for the turned copy.
     * Otherwise a new bitmap is returned and the given one is recycled, so callers must use the
     * returned bitmap only, as in b = ExifUtil.rotateBitmap(path, b).
     */
    public static Bitmap rotateBitmap(String path, Bitmap bitmap) {
        // An empty path is treated like a missing one.
        if (bitmap == null || path == null || path.equals(""))
            return bitmap;

        int orientation;
        try {
            ExifInterface exif = new ExifInterface(path);
            // A missing tag reads as ORIENTATION_NORMAL, so it leaves the bitmap as it is.
            orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        } catch (Exception e) {
            e.printStackTrace();
            // The bitmap is returned untouched and not recycled.
            return bitmap;
        }

        // With y pointing down, a positive rotation is clockwise on screen. Mirrored orientations
        // are the plain rotation followed by a horizontal flip.
        Matrix matrix = new Matrix();
        switch (orientation) {
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                matrix.setScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                matrix.setRotate(180);
                break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                // Turning 180° and then mirroring horizontally amounts to a vertical flip.
                matrix.setRotate(180);
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_TRANSPOSE:
                // Transpose is a 90° turn followed by a horizontal mirror.
                matrix.setRotate(90);
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_90:
                matrix.setRotate(90);
                break;
            case ExifInterface.ORIENTATION_TRANSVERSE:
                matrix.setRotate(-90);
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                matrix.setRotate(-90);
                break;
            default:
                // ORIENTATION_NORMAL, ORIENTATION_UNDEFINED or a value outside 1..8
                return bitmap;
        }

        try {
            // createBitmap computes the output bounds from the matrix, so 90° turns swap width and
            // height. The true argument turns on filtering.
            Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            // createBitmap may hand back the source itself. Recycling it then would break the
            // returned bitmap.
            if (rotated != bitmap)
                bitmap.recycle();
            return rotated;
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            // Nothing has been recycled yet, so the original is still usable.
            return bitmap;
        }
    }
}
