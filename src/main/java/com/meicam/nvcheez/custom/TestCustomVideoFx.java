/*
 * Draws a bitmap resource as a sticker over the output frame with OpenGL ES 2.0. onInit builds a
 * full-frame renderer around a 2D texture program, and onCleanup releases it. onPreloadResources
 * decodes the bitmap, uploads its pixels to a new GL texture and builds a Drawable2d placed at a
 * fixed pixel offset in output space. Every GL call needs a current GL context on the calling
 * thread. Later preloads do nothing once the drawable exists.
 */
package com.meicam.nvcheez.custom;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.opengl.GLES20;

import com.cmcm.BloodEyeApplication;
import com.cmcm.shorts.R;
import com.ralviria.recordlib.service.glrecoder.gles.Drawable2d;
import com.ralviria.recordlib.service.glrecoder.gles.FullFrameRect;
import com.ralviria.recordlib.service.glrecoder.gles.GlUtil;
import com.ralviria.recordlib.service.glrecoder.gles.Texture2dProgram;

import java.nio.ByteBuffer;

public class TestCustomVideoFx extends BaseCustomVideoFx {

    private static final String TAG = "TestCustomVideoFx";

    private int mOutputWidth, mOutputHeight;


    private Drawable2d mDrawable2d;

    private int mSDKFrameBufferId = -1;

    /**
     * Overwritten with the generated texture name in prepareResource.
     */
    private int mTextureId = 99;

    private float[] mMVPMatrix = new float[16];

    private FullFrameRect mFullScreen;

    public TestCustomVideoFx(int outputWidth, int outputHeight) {
        this.mOutputWidth = outputWidth;
        this.mOutputHeight = outputHeight;
    }

    @Override
    public void onInit() {

        Texture2dProgram.ProgramType type = Texture2dProgram.ProgramType.TEXTURE_2D;
        mFullScreen = new FullFrameRect(new Texture2dProgram(type));
    }

    @Override
    public void onCleanup() {
        mFullScreen.release(true);
    }

    @Override
    public void onPreloadResources() {
        prepareResource();
    }

    private void prepareResource() {

        // The null check keeps the bitmap from being decoded and uploaded again, so only one
        // texture is ever created.
        if (mDrawable2d == null) {
            // 加载图片作为贴纸
            Bitmap bitmap = BitmapFactory.decodeResource(BloodEyeApplication.getInstance().getResources(), R.drawable.logo);

            // Direct buffer sized to the bitmap's byte count so copyPixelsToBuffer can fill it.
            ByteBuffer buf = ByteBuffer.allocateDirect(bitmap.getByteCount());

            bitmap.copyPixelsToBuffer(buf);

            int[] textures = new int[1];
            GLES20.glGenTextures(1, textures, 0);
            mTextureId = textures[0];
            uploadTexture(mTextureId, bitmap.getWidth(), bitmap.getHeight(), buf);

            RectF rectF = new RectF();

            // The sticker's top-left corner sits at pixel (200, 300), and its size equals the
            // bitmap's size.
            rectF.left = 200;
            rectF.right = 200 + bitmap.getWidth();
            rectF.top = 300;
            rectF.bottom = 300 + bitmap.getHeight();

            //使用纹理资源创建 Drawable2d
            mDrawable2d = createDrawable2d(mOutputWidth, mOutputHeight, bitmap.getWidth(), bitmap.getHeight(), false,
                    true, rectF.width(), rectF.height(), rectF.left, rectF.top,
                    true, true,
                    null);

        }
    }

    private void uploadTexture(int textureId, int width, int height, ByteBuffer buffer) {
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        GlUtil.checkGlError("glBindTexture");
        // Linear filtering with clamp-to-edge wrapping; GLES 2.0 needs clamping for textures whose
        // sides are not powers of two.
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        // The pixel copy leaves the buffer position at its end, so it must be rewound or
        // glTexImage2D would read past the data.
        buffer.rewind();
        // RGBA with unsigned bytes reads 4 bytes per pixel, so the buffer must hold width * height
        // * 4 bytes.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height,
                0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buffer);
        GlUtil.checkGlError("glTexImage2D");
    }

    /**
     * Turns a pixel rectangle in a virtualWidth x virtualHeight space into GL coordinates, then
     * builds a drawable from that rectangle and the texture coordinates.
     */
    private Drawable2d createDrawable2d(int virtualWidth, int virtualHeight, int texWidth, int texHeight, boolean texClipMode, boolean viewportClipMode, float width, float height, float offX, float offY, boolean offAnchorIsTopLeft, boolean offIsAbsolute, Drawable2d drawable2d) {
        // Texture coordinates are computed only when no existing drawable is passed in.
        RectF texCoord = drawable2d == null ? getTexRect(texWidth, texHeight, width, height) : null;
        // 偏移量按另一侧计算时翻转
        if (!offAnchorIsTopLeft) {
            // Measures offY from the bottom edge instead, e.g. height 1280, offY 300, sticker 100
            // tall gives 1280 - 300 - 100 = 880.
            offY = virtualHeight - offY - height;
        }
        if (!offIsAbsolute) {
            // Measures offX from the right edge instead.
            offX = virtualWidth - offX - width;
        }
        RectF rect = new RectF(offX, offY, offX + width, offY + height);

        // Scale factors map 0..virtual size onto the GL range -1..1.
        float factorX = 2.0f / virtualWidth;
        float factorY = 2.0f / virtualHeight;
        float aspectRatio = ((float) virtualHeight) * 1.0f / ((float) virtualWidth);

        // 像素坐标转换为 GL 坐标
        rect.left = rect.left * factorX - 1.0f;
        rect.right = factorX * rect.right - 1.0f;
        // Y is flipped because GL's y axis points up, then scaled by height/width; with height
        // 1280 and width 720, top 300 gives (980 * 2/1280 - 1) * 1.778 ≈ 0.944.
        rect.top = ((((float) virtualHeight) - rect.top) * factorY - 1.0f) * aspectRatio;
        rect.bottom = aspectRatio * ((((float) virtualHeight) - rect.bottom) * factorY - 1.0f);
        return Drawable2d.createByRect(rect, texCoord, texClipMode, viewportClipMode, drawable2d);
    }

    /**
     * Center-crops the source to the destination's aspect ratio in texture space; the starting
     * rect has top 1 and bottom 0, so v runs flipped.
     */
    private static RectF getTexRect(int srcWidth, int srcHeight, float dstWidth, float dstHeight) {
        RectF rect = new RectF(0.0f, 1.0f, 1.0f, 0.0f);
        // Source width after scaling the source to dstHeight, rounded to whole pixels.
        float texWidth = Math.round((((float) srcWidth) / ((float) srcHeight)) * dstHeight);
        if (texWidth > dstWidth) {
            // Source too wide: trim both sides equally, e.g. source 200x100 into 100x100 gives
            // texWidth 200, left 0.25, right 0.75.
            rect.left = (1.0f - (dstWidth / texWidth)) / 2.0f;
            rect.right = 1.0f - rect.left;
        } else if (texWidth < dstWidth) {
            // Source too narrow: trim top and bottom equally. When the widths match, the full 0..1
            // range stays.
            rect.bottom = (1.0f - (texWidth / dstWidth)) / 2.0f;
            rect.top = 1.0f - rect.bottom;
        }
        return rect;
    }
}
