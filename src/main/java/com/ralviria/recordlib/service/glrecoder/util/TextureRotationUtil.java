package com.ralviria.recordlib.service.glrecoder.util;

/**
 * Texture coordinates for the full-screen strip (-1,-1), (1,-1), (-1,1), (1,1).
 */
public class TextureRotationUtil {

    /** The texture as it is, for a texture drawn by GL (rows from the bottom). */
    public static final float[] TEXTURE_NO_ROTATION_NEW = {
            0.0f, 0.0f,
            1.0f, 0.0f,
            0.0f, 1.0f,
            1.0f, 1.0f,
    };

    private TextureRotationUtil() {
    }
}
