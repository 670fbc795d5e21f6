/*
 * The base of the filters. init compiles the program on the thread whose GL context is current,
 * looks up the standard position, texture-coordinate and texture names, and then calls
 * onInitialized for subclass uniforms. onDraw binds the target framebuffer, feeds two-float
 * positions and texture coordinates, binds the input texture on unit 0, calls onDrawArraysPre,
 * draws a four-vertex triangle strip, and undoes the bindings. Calling onDraw before init, or
 * after destroy, draws nothing.
 */
package com.ralviria.recordlib.service.glrecoder.filter;

import android.opengl.GLES20;

import com.ralviria.recordlib.service.glrecoder.gles.GlUtil;

import java.nio.FloatBuffer;

/**
 * The plain filter: draws a 2D texture as it is into the target frame buffer.
 */
public class GPUImageFilter {
    public static final String NO_FILTER_VERTEX_SHADER = "" +
            "attribute vec4 position;\n" +
            "attribute vec4 inputTextureCoordinate;\n" +
            "varying vec2 textureCoordinate;\n" +
            "void main()\n" +
            "{\n" +
            "    gl_Position = position;\n" +
            "    textureCoordinate = inputTextureCoordinate.xy;\n" +
            "}";
    public static final String NO_FILTER_FRAGMENT_SHADER = "" +
            "varying highp vec2 textureCoordinate;\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "void main()\n" +
            "{\n" +
            "     gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n" +
            "}";

    private final String mVertexShader;
    private final String mFragmentShader;
    protected int mGLProgId;
    protected int mGLAttribPosition;
    protected int mGLUniformTexture;
    protected int mGLAttribTextureCoordinate;
    /**
     * Stored for subclasses; onDraw does not set the viewport from these.
     */
    protected int mOutputWidth;
    protected int mOutputHeight;
    /**
     * Starts at 0, the default framebuffer, so output goes to the current window surface until a
     * framebuffer object is set.
     */
    protected int mTargetFrameBuffer;
    private boolean mIsInitialized;

    public GPUImageFilter() {
        this(NO_FILTER_VERTEX_SHADER, NO_FILTER_FRAGMENT_SHADER);
    }

    public GPUImageFilter(String vertexShader, String fragmentShader) {
        mVertexShader = vertexShader;
        mFragmentShader = fragmentShader;
    }

    public void init() {
        mGLProgId = GlUtil.createProgram(mVertexShader, mFragmentShader);
        mGLAttribPosition = GLES20.glGetAttribLocation(mGLProgId, "position");
        mGLUniformTexture = GLES20.glGetUniformLocation(mGLProgId, "inputImageTexture");
        mGLAttribTextureCoordinate = GLES20.glGetAttribLocation(mGLProgId, "inputTextureCoordinate");
        mIsInitialized = true;
        onInitialized();
    }

    /**
     * For a filter to look up its own uniforms once its program is made.
     */
    protected void onInitialized() {
    }

    /**
     * For a filter to set its uniforms (and extra textures) right before it draws.
     */
    protected void onDrawArraysPre() {
    }

    /**
     * The flag is cleared so that onDraw stops; calling init again builds a fresh program.
     */
    public void destroy() {
        mIsInitialized = false;
        GLES20.glDeleteProgram(mGLProgId);
    }

    public boolean isInitialized() {
        return mIsInitialized;
    }

    public void onOutputSizeChanged(int width, int height) {
        mOutputWidth = width;
        mOutputHeight = height;
    }

    public void setTargetFrameBuffer(int frameBuffer) {
        mTargetFrameBuffer = frameBuffer;
    }

    public void onDraw(int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer) {
        if (!mIsInitialized) {
            return;
        }
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mTargetFrameBuffer);
        GLES20.glUseProgram(mGLProgId);
        // glVertexAttribPointer reads from the buffer's current position, so both buffers are
        // rewound first.
        cubeBuffer.position(0);
        // Two floats per vertex, tightly packed; four vertices need eight floats in each buffer.
        GLES20.glVertexAttribPointer(mGLAttribPosition, 2, GLES20.GL_FLOAT, false, 0, cubeBuffer);
        GLES20.glEnableVertexAttribArray(mGLAttribPosition);
        textureBuffer.position(0);
        GLES20.glVertexAttribPointer(mGLAttribTextureCoordinate, 2, GLES20.GL_FLOAT, false, 0,
                textureBuffer);
        GLES20.glEnableVertexAttribArray(mGLAttribTextureCoordinate);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        GLES20.glUniform1i(mGLUniformTexture, 0);
        // Runs after the program is in use and the input is bound, so subclass glUniform calls
        // apply to this program.
        onDrawArraysPre();
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(mGLAttribPosition);
        GLES20.glDisableVertexAttribArray(mGLAttribTextureCoordinate);
        // Unbinds on the active unit, which is why subclasses that switch units switch back to
        // unit 0.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }
}
