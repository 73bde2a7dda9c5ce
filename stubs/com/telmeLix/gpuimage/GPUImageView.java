/*
 * Stand-in for the GPU filter renderer's view (OpenGL ES), which cannot run here: only the
 * listener type the code names.
 */
package com.telmeLix.gpuimage;

import android.net.Uri;

public class GPUImageView {

    public interface OnPictureSavedListener {
        void onPictureSaved(Uri uri);
    }
}
