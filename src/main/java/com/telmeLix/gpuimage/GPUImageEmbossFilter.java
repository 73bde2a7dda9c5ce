package com.telmeLix.gpuimage;

public class GPUImageEmbossFilter extends GPUImage3x3ConvolutionFilter {

    /**
     * Kept so that a value passed before onInit can be applied once the kernel exists.
     */
    private float mIntensity;

    public GPUImageEmbossFilter() {
        this(1.f);
    }

    public GPUImageEmbossFilter(float intensity) {
        mIntensity = intensity;
    }

    @Override
    public void onInit() {
        super.onInit();
        // Deferred to onInit so that the kernel is set only after the parent filter is
        // initialized.
        setIntensity(mIntensity);
    }

    /**
     * Sets the intensity of the emboss, with 1.0 as the normal level
     *
     * @param intensity The strength of the emboss, with 1.0 as normal
     */
    public void setIntensity(float intensity) {
        // Row-major 3x3 kernel. The centre weight stays 1 and the others scale with intensity. At
        // 0 the kernel is the identity, and at 1 the diagonal runs from -2 to +2.
        mIntensity = intensity;
        float[] mat = new float[9];
        mat[0] = -2.0f * intensity;
        mat[1] = -1.0f * intensity;
        mat[2] = 0.0f;
        mat[3] = -1.0f * intensity;
        mat[4] = 1.0f;
        mat[5] = 1.0f * intensity;
        mat[6] = 0.0f;
        mat[7] = 1.0f * intensity;
        mat[8] = 2.0f * intensity;
        setConvolutionKernel(mat);
    }

    public float getIntensity() {
        return mIntensity;
    }


}
