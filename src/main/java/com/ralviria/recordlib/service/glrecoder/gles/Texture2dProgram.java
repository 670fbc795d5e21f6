package com.ralviria.recordlib.service.glrecoder.gles;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import java.nio.FloatBuffer;

/**
 * Draws a texture (2D or external) on a rect, with an mvp and a texture matrix, an alpha from a
 * colour mask, and an optional tint mixed between two colours.
 */
public class Texture2dProgram {

    public enum ProgramType {
        TEXTURE_2D, TEXTURE_EXT
    }

    private static final String VERTEX_SHADER =
            "uniform mat4 uMVPMatrix;\n" +
            "uniform mat4 uTexMatrix;\n" +
            "attribute vec4 aPosition;\n" +
            "attribute vec4 aTextureCoord;\n" +
            "varying vec2 vTextureCoord;\n" +
            "void main() {\n" +
            "    gl_Position = uMVPMatrix * aPosition;\n" +
            "    vTextureCoord = (uTexMatrix * aTextureCoord).xy;\n" +
            "}\n";

    private static final String FRAGMENT_BODY =
            "varying vec2 vTextureCoord;\n" +
            "uniform vec4 uColor;\n" +
            "uniform vec4 uTintFrom;\n" +
            "uniform vec4 uTintTo;\n" +
            "uniform float uTintMix;\n" +
            "void main() {\n" +
            "    vec4 c = texture2D(sTexture, vTextureCoord);\n" +
            "    if (uTintMix >= 0.0) {\n" +
            "        c.rgb = c.rgb * mix(uTintFrom.rgb, uTintTo.rgb, uTintMix);\n" +
            "    }\n" +
            "    gl_FragColor = vec4(c.rgb + uColor.rgb, c.a * uColor.a);\n" +
            "}\n";

    private static final String FRAGMENT_SHADER_2D =
            "precision mediump float;\n" +
            "uniform sampler2D sTexture;\n" + FRAGMENT_BODY;

    private static final String FRAGMENT_SHADER_EXT =
            "#extension GL_OES_EGL_image_external : require\n" +
            "precision mediump float;\n" +
            "uniform samplerExternalOES sTexture;\n" + FRAGMENT_BODY;

    private static final float[] NO_COLOR = {0f, 0f, 0f, 1f};
    private static final float[] WHITE = {1f, 1f, 1f, 1f};

    private final ProgramType mProgramType;
    private final int mTextureTarget;
    private int mProgramHandle;
    private final int muMVPMatrixLoc;
    private final int muTexMatrixLoc;
    private final int muColorLoc;
    private final int muTintFromLoc;
    private final int muTintToLoc;
    private final int muTintMixLoc;
    private final int maPositionLoc;
    private final int maTextureCoordLoc;

    public Texture2dProgram(ProgramType programType) {
        mProgramType = programType;
        if (programType == ProgramType.TEXTURE_EXT) {
            mTextureTarget = GLES11Ext.GL_TEXTURE_EXTERNAL_OES;
            mProgramHandle = GlUtil.createProgram(VERTEX_SHADER, FRAGMENT_SHADER_EXT);
        } else {
            mTextureTarget = GLES20.GL_TEXTURE_2D;
            mProgramHandle = GlUtil.createProgram(VERTEX_SHADER, FRAGMENT_SHADER_2D);
        }
        if (mProgramHandle == 0) {
            throw new RuntimeException("Unable to create program");
        }
        maPositionLoc = GLES20.glGetAttribLocation(mProgramHandle, "aPosition");
        maTextureCoordLoc = GLES20.glGetAttribLocation(mProgramHandle, "aTextureCoord");
        muMVPMatrixLoc = GLES20.glGetUniformLocation(mProgramHandle, "uMVPMatrix");
        muTexMatrixLoc = GLES20.glGetUniformLocation(mProgramHandle, "uTexMatrix");
        muColorLoc = GLES20.glGetUniformLocation(mProgramHandle, "uColor");
        muTintFromLoc = GLES20.glGetUniformLocation(mProgramHandle, "uTintFrom");
        muTintToLoc = GLES20.glGetUniformLocation(mProgramHandle, "uTintTo");
        muTintMixLoc = GLES20.glGetUniformLocation(mProgramHandle, "uTintMix");
    }

    public ProgramType getProgramType() {
        return mProgramType;
    }

    public void release() {
        GLES20.glDeleteProgram(mProgramHandle);
        mProgramHandle = -1;
    }

    /**
     * Null matrices are the identity, a null colour leaves the texture as it is, and a negative
     * tintMix draws no tint.
     */
    public void draw(float[] mvpMatrix, FloatBuffer vertexBuffer, int vertexCount,
                     int coordsPerVertex, int vertexStride, float[] texMatrix,
                     FloatBuffer texBuffer, int textureId, int texStride, float[] color,
                     float[] tintFrom, float[] tintTo, float tintMix) {
        GLES20.glUseProgram(mProgramHandle);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(mTextureTarget, textureId);

        GLES20.glUniformMatrix4fv(muMVPMatrixLoc, 1, false,
                mvpMatrix != null ? mvpMatrix : GlUtil.IDENTITY_MATRIX, 0);
        GLES20.glUniformMatrix4fv(muTexMatrixLoc, 1, false,
                texMatrix != null ? texMatrix : GlUtil.IDENTITY_MATRIX, 0);
        GLES20.glUniform4fv(muColorLoc, 1, color != null ? color : NO_COLOR, 0);
        GLES20.glUniform4fv(muTintFromLoc, 1, tintFrom != null ? tintFrom : WHITE, 0);
        GLES20.glUniform4fv(muTintToLoc, 1, tintTo != null ? tintTo : WHITE, 0);
        GLES20.glUniform1f(muTintMixLoc, (tintFrom != null && tintTo != null) ? tintMix : -1f);

        GLES20.glEnableVertexAttribArray(maPositionLoc);
        GLES20.glVertexAttribPointer(maPositionLoc, coordsPerVertex, GLES20.GL_FLOAT, false,
                vertexStride, vertexBuffer);
        GLES20.glEnableVertexAttribArray(maTextureCoordLoc);
        GLES20.glVertexAttribPointer(maTextureCoordLoc, 2, GLES20.GL_FLOAT, false,
                texStride, texBuffer);

        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, vertexCount);

        GLES20.glDisableVertexAttribArray(maPositionLoc);
        GLES20.glDisableVertexAttribArray(maTextureCoordLoc);
        GLES20.glBindTexture(mTextureTarget, 0);
        GLES20.glUseProgram(0);
    }
}
