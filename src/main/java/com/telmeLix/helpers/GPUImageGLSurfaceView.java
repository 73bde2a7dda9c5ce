package com.telmeLix.helpers;

import android.content.Context;
import android.opengl.GLSurfaceView;

/**
 * Surface handed to GPUImage.setGLSurfaceView for off-screen filtering. It is never added to a
 * layout; GPUImage sets it up.
 */
public class GPUImageGLSurfaceView extends GLSurfaceView {

    public GPUImageGLSurfaceView(Context context) {
        // Without a (Context, AttributeSet) constructor this view cannot be inflated from a
        // layout.
        super(context);
    }
}
