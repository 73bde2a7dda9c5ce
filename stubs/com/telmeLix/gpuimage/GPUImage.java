/*
 * Stand-in for the GPU filter renderer (OpenGL ES), which cannot run here. It keeps the image it
 * is given and hands back a new mutable copy of it, unfiltered, whatever filter is set.
 */
package com.telmeLix.gpuimage;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;

public class GPUImage {

    private Bitmap mImage;

    public GPUImage(Context context) {
    }

    public void setGLSurfaceView(GLSurfaceView view) {
    }

    public synchronized void setImage(Bitmap image) {
        mImage = image;
    }

    public void setFilter(GPUImageFilter filter) {
    }

    public synchronized Bitmap getBitmapWithFilterApplied() {
        return mImage == null ? null : mImage.copy(Bitmap.Config.ARGB_8888, true);
    }

    public synchronized void deleteImage() {
        mImage = null;
    }
}
