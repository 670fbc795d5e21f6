/*
 * A beauty filter built on the skin bilateral blur, with its own shader; the parent's hooks run
 * first, so the parent's uniforms are also looked up and set. The shader averages 80 neighbours on
 * a 9x9 grid spaced two texels apart. Each neighbour weighs 0.05 times one minus its colour
 * distance times distanceNormalizationFactor, capped at 1, and the centre weighs 1. The blur is
 * mixed in by smoothLevel. Pink then scales green by 0.9 and blue by 0.95 at weight pinkLevel*0.3.
 * Fair mixes toward 1-(1-c)^2 at weight fairLevel*0.5; for example, c = 0.5 at level 0.5 becomes
 * 0.5+0.25*0.25 = 0.5625. Rosy raises red by 10%, capped at 1.
 */
package com.ralviria.recordlib.service.glrecoder.filter;

import android.opengl.GLES20;

/**
 * Beauty filter: the skin bilateral blur mixed in by the smooth level, then a pink tint, a
 * whitening (fair) and a rosy (red) lift by their levels, each 0..1.
 */
public class GPUImageBilateralFaceU extends GPUImageSkinBilateralBlurFilter {
    static final String FACEU_FRAGMENT_SHADER = "" +
            "precision mediump float;\n" +
            "varying highp vec2 textureCoordinate;\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "uniform highp vec2 texelSize;\n" +
            "uniform float distanceNormalizationFactor;\n" +
            "uniform float pinkLevel;\n" +
            "uniform float fairLevel;\n" +
            "uniform float rosyLevel;\n" +
            "uniform float smoothLevel;\n" +
            "void main()\n" +
            "{\n" +
            "    lowp vec4 centralColor = texture2D(inputImageTexture, textureCoordinate);\n" +
            "    vec3 sum = centralColor.rgb;\n" +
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
            "    vec3 color = mix(centralColor.rgb, sum / weightSum, smoothLevel);\n" +
            "    color = mix(color, color * vec3(1.0, 0.9, 0.95), pinkLevel * 0.3);\n" +
            "    color = mix(color, vec3(1.0) - (vec3(1.0) - color) * (vec3(1.0) - color), fairLevel * 0.5);\n" +
            "    color.r = mix(color.r, min(color.r * 1.1, 1.0), rosyLevel);\n" +
            "    gl_FragColor = vec4(color, centralColor.a);\n" +
            "}";

    private int mPinkLocation;
    private int mFairLocation;
    private int mRosyLocation;
    private int mSmoothLocation;
    /**
     * All four levels start at 0.5 until setBeautyLevel is called.
     */
    private float mPink = 0.5f;
    private float mFair = 0.5f;
    private float mRosy = 0.5f;
    private float mSmooth = 0.5f;

    public GPUImageBilateralFaceU() {
        super(FACEU_FRAGMENT_SHADER, 6.0f);
    }

    @Override
    protected void onInitialized() {
        super.onInitialized();
        mPinkLocation = GLES20.glGetUniformLocation(mGLProgId, "pinkLevel");
        mFairLocation = GLES20.glGetUniformLocation(mGLProgId, "fairLevel");
        mRosyLocation = GLES20.glGetUniformLocation(mGLProgId, "rosyLevel");
        mSmoothLocation = GLES20.glGetUniformLocation(mGLProgId, "smoothLevel");
    }

    /**
     * No range check; the values reach the GPU at the next draw.
     */
    public void setBeautyLevel(float pink, float fair, float rosy, float smooth) {
        mPink = pink;
        mFair = fair;
        mRosy = rosy;
        mSmooth = smooth;
    }

    @Override
    protected void onDrawArraysPre() {
        // The parent sets its own uniforms first; this one then adds the four beauty levels.
        super.onDrawArraysPre();
        GLES20.glUniform1f(mPinkLocation, mPink);
        GLES20.glUniform1f(mFairLocation, mFair);
        GLES20.glUniform1f(mRosyLocation, mRosy);
        GLES20.glUniform1f(mSmoothLocation, mSmooth);
    }
}
