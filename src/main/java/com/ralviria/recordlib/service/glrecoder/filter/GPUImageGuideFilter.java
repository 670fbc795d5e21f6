/*
 * Samples a 5x5 grid around each pixel, spaced texelStep apart, and works out the per-channel mean
 * and variance. Where the variance is far below eps, a approaches 0 and the pixel takes the local
 * mean; across edges the variance is large, a approaches 1 and the pixel stays as it is. eps and
 * alpha come from fields and are uploaded on every draw.
 */
package com.ralviria.recordlib.service.glrecoder.filter;

import android.opengl.GLES20;

/**
 * Edge-preserving smoothing as a guided filter with the picture as its own guide: over a window
 * of the radius, out = a * I + (1 - a) * mean with a = var / (var + eps); the result is mixed in
 * by alpha.
 */
public class GPUImageGuideFilter extends GPUImageFilter {
    private static final String GUIDE_FRAGMENT_SHADER = "" +
            "precision mediump float;\n" +
            "varying highp vec2 textureCoordinate;\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "uniform highp vec2 texelStep;\n" +
            "uniform float eps;\n" +
            "uniform float alpha;\n" +
            "void main()\n" +
            "{\n" +
            "    lowp vec4 center = texture2D(inputImageTexture, textureCoordinate);\n" +
            "    vec3 mean = vec3(0.0);\n" +
            "    vec3 meanSq = vec3(0.0);\n" +
            "    for (int i = -2; i <= 2; i++) {\n" +
            "        for (int j = -2; j <= 2; j++) {\n" +
            "            vec3 c = texture2D(inputImageTexture, textureCoordinate + vec2(float(i), float(j)) * texelStep).rgb;\n" +
            "            mean += c;\n" +
            "            meanSq += c * c;\n" +
            "        }\n" +
            "    }\n" +
            "    mean /= 25.0;\n" +
            "    meanSq /= 25.0;\n" +
            "    vec3 variance = max(meanSq - mean * mean, vec3(0.0));\n" +
            "    vec3 a = variance / (variance + vec3(eps));\n" +
            "    vec3 smoothed = a * center.rgb + (vec3(1.0) - a) * mean;\n" +
            "    gl_FragColor = vec4(mix(center.rgb, smoothed, alpha), center.a);\n" +
            "}";

    private final float mRadius;
    private float mEps;
    private float mAlpha = 1.0f;
    private int mTexelStepLocation;
    private int mEpsLocation;
    private int mAlphaLocation;

    public GPUImageGuideFilter(float radius, float eps, int width, int height) {
        super(NO_FILTER_VERTEX_SHADER, GUIDE_FRAGMENT_SHADER);
        mRadius = radius;
        mEps = eps;
        // The size is recorded at construction so that texelStep is right at the first draw, even
        // if the output is never resized.
        onOutputSizeChanged(width, height);
    }

    @Override
    protected void onInitialized() {
        mTexelStepLocation = GLES20.glGetUniformLocation(mGLProgId, "texelStep");
        mEpsLocation = GLES20.glGetUniformLocation(mGLProgId, "eps");
        mAlphaLocation = GLES20.glGetUniformLocation(mGLProgId, "alpha");
    }

    /**
     * A larger eps lets stronger detail be flattened. The change takes effect at the next draw.
     */
    public void setEps(float eps) {
        mEps = eps;
    }

    /**
     * 0 gives back the original pixel and 1 the fully smoothed one.
     */
    public void setAlpha(float alpha) {
        mAlpha = alpha;
    }

    @Override
    protected void onDrawArraysPre() {
        // The 5x5 samples are spread over the radius.
        float step = mRadius / 2f;
        // Offsets from -2 to 2 times the step reach radius pixels each way; with radius 4 and
        // width 720, the step is 2 and texelStep.x is 2/720. At zero size every sample is the
        // centre, so the variance is 0 and the output equals the input.
        GLES20.glUniform2f(mTexelStepLocation,
                mOutputWidth > 0 ? step / mOutputWidth : 0f, mOutputHeight > 0 ? step / mOutputHeight : 0f);
        GLES20.glUniform1f(mEpsLocation, mEps);
        GLES20.glUniform1f(mAlphaLocation, mAlpha);
    }
}
