package com.ralviria.recordlib.service.glrecoder.gles;

import android.graphics.RectF;

import java.nio.FloatBuffer;

/**
 * A textured rectangle: its vertex rect in GL coordinates (y up) and the part of the texture it
 * shows (top 1, bottom 0), drawn as a 4-vertex triangle strip.
 */
public class Drawable2d {
    public static final int SIZEOF_FLOAT = 4;
    public static final int COORDS_PER_VERTEX = 2;
    public static final int VERTEX_COUNT = 4;
    public static final int VERTEX_STRIDE = COORDS_PER_VERTEX * SIZEOF_FLOAT;
    public static final int TEX_COORD_STRIDE = 2 * SIZEOF_FLOAT;

    public RectF mVerRect = new RectF(-1f, 1f, 1f, -1f);
    public RectF mTexRect = new RectF(0f, 1f, 1f, 0f);

    private final float[] mVertices = new float[VERTEX_COUNT * COORDS_PER_VERTEX];
    private final float[] mTexCoords = new float[VERTEX_COUNT * 2];
    private final FloatBuffer mVertexArray;
    private final FloatBuffer mTexCoordArray;

    public Drawable2d() {
        fill(mVerRect, mVertices);
        fill(mTexRect, mTexCoords);
        mVertexArray = GlUtil.createFloatBuffer(mVertices);
        mTexCoordArray = GlUtil.createFloatBuffer(mTexCoords);
    }

    /**
     * Builds (or, given one, updates) a drawable for the vertex rect; a null texRect keeps the
     * texture part of the given drawable, or the whole texture for a new one.
     */
    public static Drawable2d createByRect(RectF verRect, RectF texRect, boolean flipHorizontal,
                                          boolean flipVertical, Drawable2d drawable) {
        if (drawable == null) {
            drawable = new Drawable2d();
        }
        drawable.mVerRect = new RectF(verRect);
        if (texRect != null) {
            RectF tex = new RectF(texRect);
            if (flipHorizontal) {
                float l = tex.left;
                tex.left = tex.right;
                tex.right = l;
            }
            if (flipVertical) {
                float t = tex.top;
                tex.top = tex.bottom;
                tex.bottom = t;
            }
            drawable.mTexRect = tex;
        }
        drawable.update();
        return drawable;
    }

    private static void fill(RectF r, float[] out) {
        out[0] = r.left;
        out[1] = r.bottom;
        out[2] = r.right;
        out[3] = r.bottom;
        out[4] = r.left;
        out[5] = r.top;
        out[6] = r.right;
        out[7] = r.top;
    }

    private void update() {
        fill(mVerRect, mVertices);
        fill(mTexRect, mTexCoords);
        mVertexArray.clear();
        mVertexArray.put(mVertices).position(0);
        mTexCoordArray.clear();
        mTexCoordArray.put(mTexCoords).position(0);
    }

    public FloatBuffer getVertexArray() {
        return mVertexArray;
    }

    public FloatBuffer getTexCoordArray() {
        return mTexCoordArray;
    }

    public int getVertexCount() {
        return VERTEX_COUNT;
    }

    public int getCoordsPerVertex() {
        return COORDS_PER_VERTEX;
    }

    public int getVertexStride() {
        return VERTEX_STRIDE;
    }

    public int getTexCoordStride() {
        return TEX_COORD_STRIDE;
    }
}
