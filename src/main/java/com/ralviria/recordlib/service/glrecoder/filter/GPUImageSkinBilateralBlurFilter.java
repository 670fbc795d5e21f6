/*
 * Smooths skin by averaging each pixel with 80 neighbours on a 9x9 grid, two texels apart,
 * reaching 8 pixels each way. The centre has weight 1. A neighbour weighs 0.05 * (1 - min(distance
 * * factor, 1)), where distance is the RGB distance between the two colours. With factor 6, a
 * colour 0.1 away weighs 0.02, and one 1/6 or more away weighs 0, which keeps edges sharp. A
 * smaller factor lets colours further apart still blend.
 */
package com.ralviria.recordlib.service.glrecoder.filter;

import android.opengl.GLES20;

/**
 * Smooths the skin: a bilateral blur over a 9x9 neighbourhood, which averages similar colours
 * and keeps edges.
 */
public class GPUImageSkinBilateralBlurFilter extends GPUImageFilter {
    static final String BILATERAL_FRAGMENT_SHADER = "" +
            "precision mediump float;\n" +
            "varying highp vec2 textureCoordinate;\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "uniform highp vec2 texelSize;\n" +
            "uniform float distanceNormalizationFactor;\n" +
            "void main()\n" +
            "{\n" +
            "    lowp vec4 centralColor = texture2D(inputImageTexture, textureCoordinate);\n" +
            "    mediump vec3 sum = centralColor.rgb;\n" +
            "    float weightSum = 1.0;\n" +
            "    for (int i = -4; i <= 4; i++) {\n" +
            "        for (int j = -4; j <= 4; j++) {\n" +
            "            if (i == 0 && j == 0) continue;\n" +
            "            vec2 offset = vec2(float(i), float(j)) * texelSize * 2.0;\n" +
            "            lowp vec3 sampleColor = texture2D(inputImageTexture, textureCoordinate + offset).rgb;\n" +
            "            float w = 0.05 * (1.0 - min(distance(centralColor.rgb, sampleColor) * distanceNormalizationFactor, 1.0));\n" +
            "            sum += sampleColor * w;\n" +
            "            weightSum += w;\n" +
            "        }\n" +
            "    }\n" +
            "    gl_FragColor = vec4(sum / weightSum, centralColor.a);\n" +
            "}";

    private int mTexelSizeLocation;
    private int mDistanceNormalizationFactorLocation;
    private float mDistanceNormalizationFactor;

    public GPUImageSkinBilateralBlurFilter() {
        this(BILATERAL_FRAGMENT_SHADER, 6.0f);
    }

    /**
     * Package-private so a subclass can supply its own shader and its own factor.
     */
    GPUImageSkinBilateralBlurFilter(String fragmentShader, float distanceNormalizationFactor) {
        super(NO_FILTER_VERTEX_SHADER, fragmentShader);
        mDistanceNormalizationFactor = distanceNormalizationFactor;
    }

    @Override
    protected void onInitialized() {
        mTexelSizeLocation = GLES20.glGetUniformLocation(mGLProgId, "texelSize");
        mDistanceNormalizationFactorLocation = GLES20.glGetUniformLocation(mGLProgId, "distanceNormalizationFactor");
    }

    /**
     * Used at the next draw, when onDrawArraysPre uploads it.
     */
    public void setDistanceNormalizationFactor(float factor) {
        mDistanceNormalizationFactor = factor;
    }

    @Override
    protected void onDrawArraysPre() {
        // One texel is 1/size in texture coordinates. At zero size all offsets are 0 and the
        // weights add up to 1 + 80 * 0.05 = 5, so every sample equals the centre and the pixel is
        // unchanged.
        GLES20.glUniform2f(mTexelSizeLocation,
                mOutputWidth > 0 ? 1f / mOutputWidth : 0f, mOutputHeight > 0 ? 1f / mOutputHeight : 0f);
        GLES20.glUniform1f(mDistanceNormalizationFactorLocation, mDistanceNormalizationFactor);
    }
}
