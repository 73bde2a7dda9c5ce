/*
 * Stand-in for the GPU filter renderer (OpenGL ES), which cannot run here: a plain filter class
 * that carries no shader and changes no pixel.
 */
package com.telmeLix.gpuimage;

public class GPUImageColorBalanceFilter extends GPUImageFilter {
}
