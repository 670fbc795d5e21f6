/*
 * Blends a second texture over the input. The shader moves the input's rgb toward the second
 * texture's rgb by that texture's alpha times mixturePercent, and keeps the input's alpha. For
 * example, alpha 0.5 with mix 0.8 gives weight 0.4. The second texture goes on unit 3 at every
 * draw, while GPUImageFilter.onDraw keeps the input on unit 0.
 */
package com.ralviria.recordlib.service.glrecoder.filter;

import android.opengl.GLES20;

/**
 * Blends a second texture over the picture by mixPercent (0..1) of its alpha.
 */
public class GPUImageAlphaBlendFilter extends GPUImageFilter {
    public static final String ALPHA_BLEND_FRAGMENT_SHADER = "" +
            "varying highp vec2 textureCoordinate;\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "uniform sampler2D inputImageTexture2;\n" +
            "uniform lowp float mixturePercent;\n" +
            "void main()\n" +
            "{\n" +
            "   lowp vec4 textureColor = texture2D(inputImageTexture, textureCoordinate);\n" +
            "   lowp vec4 textureColor2 = texture2D(inputImageTexture2, textureCoordinate);\n" +
            "   gl_FragColor = vec4(mix(textureColor.rgb, textureColor2.rgb, textureColor2.a * mixturePercent), textureColor.a);\n" +
            "}";

    private final float mMix;
    /**
     * -1 means no second texture; the mix is then sent as 0, so the output equals the input.
     */
    private int mTexture2 = -1;
    private int mMixLocation;
    private int mTexture2Location;

    public GPUImageAlphaBlendFilter(float mix) {
        super(NO_FILTER_VERTEX_SHADER, ALPHA_BLEND_FRAGMENT_SHADER);
        mMix = mix;
    }

    /**
     * The texture blended over the picture.
     */
    public void setSecondTexture(int texture) {
        mTexture2 = texture;
    }

    @Override
    protected void onInitialized() {
        mMixLocation = GLES20.glGetUniformLocation(mGLProgId, "mixturePercent");
        mTexture2Location = GLES20.glGetUniformLocation(mGLProgId, "inputImageTexture2");
    }

    @Override
    protected void onDrawArraysPre() {
        GLES20.glUniform1f(mMixLocation, mTexture2 == -1 ? 0f : mMix);
        if (mTexture2 != -1) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTexture2);
            // Points the second sampler at unit 3, where the texture was just bound.
            GLES20.glUniform1i(mTexture2Location, 3);
            // Restores unit 0 so that the unbind at the end of onDraw hits the input texture.
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        }
    }
}
