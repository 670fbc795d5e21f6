package com.ralviria.recordlib.service.glrecoder.filter;

/**
 * The default beauty smoothing: the skin bilateral blur, tuned softer (colours further apart
 * still average).
 */
public class GPUImageBilateralKSYPlus extends GPUImageSkinBilateralBlurFilter {

    public GPUImageBilateralKSYPlus() {
        super(BILATERAL_FRAGMENT_SHADER, 4.0f);
    }
}
