/*
 * Collects the file paths of images on shared external storage from MediaStore, newest first by
 * date taken, and returns them as a list.
 */
package com.telmeLix.helpers;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.ArrayList;

public class Helper {

    public static ArrayList<String> getImagesPath(Activity activity) {
        Uri uri;
        Cursor cursor;
        int column_index_data;
        ArrayList<String> listOfAllImages = new ArrayList<String>();
        String absolutePathOfImage = null;
        uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

        String[] projection = { MediaStore.MediaColumns.DATA,
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME };

        // Newest images first
        cursor = activity.getContentResolver().query(uri, projection, null,
                null, "datetaken DESC");

        try {
            column_index_data = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);

            // Throws IllegalArgumentException if the bucket name column is absent; its values are
            // not read.
            cursor.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);

            // Paths are added in cursor order, so the list stays newest first; no rows gives an
            // empty list.
            while (cursor.moveToNext()) {

                absolutePathOfImage = cursor.getString(column_index_data);

                listOfAllImages.add(absolutePathOfImage);
            }

            return listOfAllImages;
        } finally {
            // Runs on both the normal return and an exception, so the cursor is released either
            // way.
            cursor.close();
        }
    }
}
