/*
 * Looks up the uniform and attribute locations of a compiled particle shader program once, at
 * construction, and hands them to the code that binds vertex data. The program handle comes from
 * the ShaderProgram superclass, whose constructor runs first so the handle exists before any
 * lookup. A caller activates the program with useProgram, sets per-frame uniforms with
 * setUniforms, then uses the attribute getters to point each attribute at its slice of the vertex
 * buffer; deleteProgram frees the GL program.
 */
package com.cmcm.particle;

import android.content.Context;
import android.opengl.GLES20;

public class ParticleShaderProgram extends ShaderProgram {


    private final int uMatrixLocation;
    private final int uTimeLocation;

    private final int uTextureUnitLocation;

    private final int aPositionLocation;
    private final int aColorLocation;
    private final int aDirectionVectorLocation;
    private final int aParticleStartTimeLocation;

    private final int aPointSize;
    private final int aColorIndex;

    private final int aAlpha;

    public ParticleShaderProgram(Context context, int vertexShaderResourceId,
                                 int fragmentShaderResourceId) {
        super(context, vertexShaderResourceId, fragmentShaderResourceId);
        // Each lookup yields -1 when the shader does not declare or use that name, and GL ignores
        // uniform calls made with -1.
        uMatrixLocation = GLES20.glGetUniformLocation(program, "u_Matrix");
        uTimeLocation = GLES20.glGetUniformLocation(program, "u_Time");
        uTextureUnitLocation = GLES20.glGetUniformLocation(program, "u_TextureUnit");
        aPositionLocation = GLES20.glGetAttribLocation(program, "a_Position");
        aColorLocation = GLES20.glGetAttribLocation(program, "a_Color");
        aDirectionVectorLocation = GLES20.glGetAttribLocation(program, "a_DirectionVector");
        aParticleStartTimeLocation = GLES20.glGetAttribLocation(program, "a_ParticleStartTime");
        aPointSize = GLES20.glGetAttribLocation(program, "a_PointSize");
        aColorIndex = GLES20.glGetAttribLocation(program, "a_ColorIndex");
        aAlpha = GLES20.glGetAttribLocation(program, "a_Alpha");

    }

    public void setUniforms(float[] matrix, float elapsedTime, int textureId) {
        GLES20.glUniform1f(uTimeLocation, elapsedTime);
        // Binds the texture to unit 0 and sets the sampler uniform to unit 0; these two numbers
        // must match.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        GLES20.glUniform1i(uTextureUnitLocation, 0);
    }

    public int getAPositionLocation() {
        return aPositionLocation;
    }

    public int getAColorLocation() {
        return aColorLocation;
    }

    public int getADirectionVectorLocation() {
        return aDirectionVectorLocation;
    }

    public int getAParticleStartTimeLocation() {
        return aParticleStartTimeLocation;
    }

    public int getAPointSize() {
        return aPointSize;
    }

    public int getAColorIndex() {
        return aColorIndex;
    }

    public int getAlpha() {
        return aAlpha;
    }

    public void useProgram() {
        GLES20.glUseProgram(program);
    }

    public void deleteProgram() {
        GLES20.glDeleteProgram(program);
    }

}
