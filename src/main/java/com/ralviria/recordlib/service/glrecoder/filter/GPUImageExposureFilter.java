/*
 * Multiplies rgb by 2 to the power exposure and leaves alpha as it is, so 1 doubles brightness and
 * -1 halves it. On a normal fixed-point target, results above 1 clamp. The value is stored and
 * sent again at every draw.
 */
package com.ralviria.recordlib.service.glrecoder.filter;

import android.opengl.GLES20;

/**
 * Exposure in stops, -10..10; 0 leaves the picture as it is.
 */
public class GPUImageExposureFilter extends GPUImageFilter {
    public static final String EXPOSURE_FRAGMENT_SHADER = "" +
            "varying highp vec2 textureCoordinate;\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "uniform highp float exposure;\n" +
            "void main()\n" +
            "{\n" +
            "    highp vec4 textureColor = texture2D(inputImageTexture, textureCoordinate);\n" +
            "    gl_FragColor = vec4(textureColor.rgb * pow(2.0, exposure), textureColor.w);\n" +
            "}";

    private int mExposureLocation;
    private float mExposure;

    public GPUImageExposureFilter(float exposure) {
        super(NO_FILTER_VERTEX_SHADER, EXPOSURE_FRAGMENT_SHADER);
        mExposure = exposure;
    }

    @Override
    protected void onInitialized() {
        mExposureLocation = GLES20.glGetUniformLocation(mGLProgId, "exposure");
    }

    /**
     * Takes effect at the next draw; the value is not range-checked.
     */
    public void setExposure(float exposure) {
        mExposure = exposure;
    }

    @Override
    protected void onDrawArraysPre() {
        GLES20.glUniform1f(mExposureLocation, mExposure);
    }
}
