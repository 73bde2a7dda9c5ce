/*
 * Stand-in for the GPU filter renderer (OpenGL ES), which cannot run here: a plain filter class
 * that carries no shader and changes no pixel.
 */
package com.telmeLix.gpuimage;

import android.graphics.Bitmap;

public class GPUImageTwoInputFilter extends GPUImageFilter {

    public void setBitmap(Bitmap bitmap) {
    }
}
