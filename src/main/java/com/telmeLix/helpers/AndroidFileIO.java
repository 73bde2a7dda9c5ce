package com.telmeLix.helpers;

import android.content.Context;
import android.os.Environment;

import com.telmeLix.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes into a folder named after the app (R.string.app_name) in the device's public Pictures
 * directory, for example /sdcard/Pictures/TelmeLix/1400000000000.png, so the gallery and the apps
 * an image is shared with can read it.
 */
public class AndroidFileIO implements FileIO {

    Context context;
    /**
     * The app's folder. It is created by the first writeFile.
     */
    File folder;

    public AndroidFileIO(Context context) {
        this.context = context;
        // A "/" in the app name would otherwise make nested folders.
        String folderName = context.getString(R.string.app_name).replace('/', '_').trim();
        // Only the path is fixed here; nothing is created on disk until writeFile.
        folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), folderName);
    }

    /**
     * Creates the folder if needed and opens name in it, replacing a file of the same name.
     * Throws when the folder cannot be created or the file cannot be opened, for example when
     * external storage is not mounted or not writable.
     */
    @Override
    public OutputStream writeFile(String name) throws IOException {
        // isDirectory is checked first, since mkdirs returns false for a folder that already
        // exists. A plain file with the folder's name makes both checks fail, so this throws.
        if (!folder.isDirectory() && !folder.mkdirs())
            throw new IOException("Cannot create folder " + folder.getAbsolutePath());
        // FileOutputStream truncates an existing file of this name.
        return new FileOutputStream(returnFile(name));
    }

    @Override
    public File returnFile(String name) {
        // Creates nothing on disk, so the file may not exist.
        return new File(folder, name);
    }
}
