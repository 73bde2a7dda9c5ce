package com.telmeLix.helpers;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.telmeLix.helpers.appHelpers.Resources;

public class ImageHelper {

    /**
     * Decodes the drawable resId, downsampled by the largest power of two that keeps both sides
     * above reqWidth x reqHeight (see Resources.calculateInSampleSize). The first pass reads only
     * the dimensions. Returns null if the resource does not decode.
     */
    public static Bitmap decodeSampledBitmapFromResource(android.content.res.Resources res, int resId, int reqWidth, int reqHeight) {

        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // With this flag set the decode allocates no pixels and only fills in the dimensions.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resId, options);

        // Calculate inSampleSize
        options.inSampleSize = Resources.calculateInSampleSize(options, reqWidth, reqHeight);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        // The same options object now carries inSampleSize, and inJustDecodeBounds is false, so
        // real pixels are decoded.
        return BitmapFactory.decodeResource(res, resId, options);
    }

    /**
     * Decodes the image file at path the same way, by Resources.decodeSampledBitmapFromResource.
     * Returns null if the file does not decode.
     */
    public static Bitmap decodeSampledBitmapFromResource(String path, int reqWidth, int reqHeight) {
        // It takes a file path despite its name, and only delegates to Resources.
        return Resources.decodeSampledBitmapFromResource(path, reqWidth, reqHeight);
    }
}
