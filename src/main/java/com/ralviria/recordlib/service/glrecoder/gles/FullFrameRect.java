package com.ralviria.recordlib.service.glrecoder.gles;

/**
 * Draws a texture with one program, on the given rect or (without one) on the whole viewport.
 */
public class FullFrameRect {
    private final Drawable2d mRectDrawable = new Drawable2d();
    private Texture2dProgram mProgram;

    public FullFrameRect(Texture2dProgram program) {
        mProgram = program;
    }

    /**
     * Releases the program; doEglCleanup false when the context is already gone.
     */
    public void release(boolean doEglCleanup) {
        if (mProgram != null) {
            if (doEglCleanup) {
                mProgram.release();
            }
            mProgram = null;
        }
    }

    public Texture2dProgram getProgram() {
        return mProgram;
    }

    public void drawFrame(int textureId, float[] texMatrix, Drawable2d drawable, float[] mvpMatrix,
                          float[] color, float[] tintFrom, float[] tintTo, float tintMix) {
        Drawable2d d = drawable != null ? drawable : mRectDrawable;
        mProgram.draw(mvpMatrix, d.getVertexArray(), d.getVertexCount(), d.getCoordsPerVertex(),
                d.getVertexStride(), texMatrix, d.getTexCoordArray(), textureId,
                d.getTexCoordStride(), color, tintFrom, tintTo, tintMix);
    }
}
