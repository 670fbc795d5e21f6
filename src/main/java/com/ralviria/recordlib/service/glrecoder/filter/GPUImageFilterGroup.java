/*
 * Chains filters so each one's output is the next one's input. onOutputSizeChanged makes one
 * offscreen framebuffer, with an RGBA texture attached, for every filter but the last. onDraw
 * points filter i at framebuffer i and hands texture i to filter i + 1, and the last filter draws
 * into the group's own target. init must run before drawing, since onDraw does nothing until the
 * group is initialized. With two or more filters, onOutputSizeChanged must also run before the
 * first draw, because it creates the framebuffers. destroy frees the framebuffers and textures,
 * then every filter.
 */
package com.ralviria.recordlib.service.glrecoder.filter;

import android.opengl.GLES20;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs its filters one after another: each draws into a texture the next one reads, the last
 * into the group's target.
 */
public class GPUImageFilterGroup extends GPUImageFilter {
    private final List<GPUImageFilter> mFilters = new ArrayList<>();
    private int[] mFrameBuffers;
    private int[] mTextures;

    public void addFilter(GPUImageFilter filter) {
        if (filter != null) {
            mFilters.add(filter);
        }
    }

    public List<GPUImageFilter> getFilters() {
        return mFilters;
    }

    @Override
    public void init() {
        super.init();
        for (GPUImageFilter filter : mFilters) {
            // Filters already initialized are skipped, so a filter set up before it was added is
            // not initialized a second time.
            if (!filter.isInitialized()) {
                filter.init();
            }
        }
    }

    @Override
    public void destroy() {
        destroyFrameBuffers();
        for (GPUImageFilter filter : mFilters) {
            filter.destroy();
        }
        super.destroy();
    }

    private void destroyFrameBuffers() {
        if (mTextures != null) {
            GLES20.glDeleteTextures(mTextures.length, mTextures, 0);
            mTextures = null;
        }
        if (mFrameBuffers != null) {
            GLES20.glDeleteFramebuffers(mFrameBuffers.length, mFrameBuffers, 0);
            mFrameBuffers = null;
        }
    }

    @Override
    public void onOutputSizeChanged(int width, int height) {
        super.onOutputSizeChanged(width, height);
        // The old framebuffers and textures are deleted first, because they were sized for the
        // previous output and are about to be replaced.
        destroyFrameBuffers();
        for (GPUImageFilter filter : mFilters) {
            filter.onOutputSizeChanged(width, height);
        }
        // Only the links between filters need buffers: three filters need two framebuffers, and
        // with one filter or none nothing is allocated.
        int count = mFilters.size() - 1;
        if (count <= 0) {
            return;
        }
        mFrameBuffers = new int[count];
        mTextures = new int[count];
        for (int i = 0; i < count; i++) {
            GLES20.glGenFramebuffers(1, mFrameBuffers, i);
            GLES20.glGenTextures(1, mTextures, i);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextures[i]);
            // A null data pointer only reserves width x height RGBA storage; the texture gets its
            // content when a filter draws into it.
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0,
                    GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mFrameBuffers[i]);
            GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                    GLES20.GL_TEXTURE_2D, mTextures[i], 0);
            // Unbinding keeps later GL calls from writing into this texture or framebuffer by
            // accident.
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        }
    }

    @Override
    public void onDraw(int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer) {
        if (!isInitialized() || mFilters.isEmpty()) {
            return;
        }
        int input = textureId;
        int last = mFilters.size() - 1;
        for (int i = 0; i <= last; i++) {
            GPUImageFilter filter = mFilters.get(i);
            boolean isLast = i == last;
            // Every filter but the last renders offscreen; the last writes where the group itself
            // was told to draw.
            filter.setTargetFrameBuffer(isLast ? mTargetFrameBuffer : mFrameBuffers[i]);
            filter.onDraw(input, cubeBuffer, textureBuffer);
            if (!isLast) {
                // The texture just drawn into becomes the source for the next filter.
                input = mTextures[i];
            }
        }
    }
}
