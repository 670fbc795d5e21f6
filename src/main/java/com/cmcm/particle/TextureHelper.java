/*
 * Creates one GL texture name, decodes a drawable into it at the image's stored pixel size,
 * uploads it with a full mipmap chain and unbinds it again. Every call here is a GL call, so it
 * must run on a thread with a current GL context.
 */
package com.cmcm.particle;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLUtils;

/**
 * Loads a drawable into a GL texture.
 */
public class TextureHelper {

    /**
     * Returns the texture name, or 0 when the image cannot be decoded.
     */
    public static int loadTexture(Context context, int resourceId) {
        final int[] textureObjectIds = new int[1];
        GLES20.glGenTextures(1, textureObjectIds, 0);
        // A zero name means GL made no texture, so there is nothing to free.
        if (textureObjectIds[0] == 0) {
            return 0;
        }
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // Turns off density scaling, so the texture keeps the image's own pixel size instead of
        // one resized for the screen.
        options.inScaled = false;
        final Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resourceId, options);
        if (bitmap == null) {
            // Frees the name generated above, so a failed decode leaves no texture behind.
            GLES20.glDeleteTextures(1, textureObjectIds, 0);
            return 0;
        }
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureObjectIds[0]);
        // This minifying filter samples mipmap levels, which is why glGenerateMipmap must follow
        // the upload.
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR_MIPMAP_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        GLES20.glGenerateMipmap(GLES20.GL_TEXTURE_2D);
        // The pixels now live in GL, so the bitmap's memory can be released at once.
        bitmap.recycle();
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        return textureObjectIds[0];
    }
}
