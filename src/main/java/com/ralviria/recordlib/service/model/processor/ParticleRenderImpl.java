/*
 * Draws the particles of the ParticleSystemManager singleton as textured quads with the current GL
 * context, and keeps one texture per bitmap name. Cache keys are prefixed with the instance tag,
 * so a playback renderer and a file-generation renderer hold separate caches. setRenderData must
 * run before renderParticle draws anything. Each frame, renderParticle walks the live particles,
 * builds the texture and quad on first sight, computes a per-particle matrix and draws with a
 * blend mode chosen by the particle. destroyTexture and reBindTexture drop and rebuild the GL
 * textures from the bitmaps kept in the cache, and release also empties the cache.
 */
package com.ralviria.recordlib.service.model.processor;

import android.graphics.Bitmap;
import android.graphics.RectF;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.text.TextUtils;

import com.cmcm.uiparticle.ParticleSystemManager;
import com.cmcm.uiparticle.model.Particle;
import com.cmcm.uiparticle.model.ParticleBitmap;
import com.ralviria.recordlib.service.glrecoder.gles.Drawable2d;
import com.ralviria.recordlib.service.glrecoder.gles.FullFrameRect;
import com.ralviria.recordlib.service.glrecoder.gles.GlUtil;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * <p>desc  : 粒子动画渲染实现
 */
public class ParticleRenderImpl implements GLRenderer.ParticleRenderListener {
    private static final String tag = "ParticleRenderImpl";

    /**
     * Tag values passed to the constructor; they become the prefix of every cache key.
     */
    public static final String TAG_PLAY = "tag_play";
    public static final String TAG_GEN_FILE = "tag_gen_file";

    private String mCurrentTag = TAG_PLAY;
    private GLRenderer mGLRender;
    /**
     * Key is tag plus bitmap name. Each entry holds the texture id, size, the source bitmap kept
     * for re-upload, and the quad shared by particles of that bitmap.
     */
    private Map<String, GLRenderer.BitmapRenderInfo> mBitmapItems = new HashMap<>();
    private int mOffscreenWidth;
    private int mOffscreenHeight;
    /**
     * Stays null until setRenderData; renderParticle returns early while it is null.
     */
    private float[] mvpMatrix;
    /**
     * 粒子动画发生改变的矩阵
     */
    private float[] mMatrix = new float[16];
    /**
     * Scratch model transform rebuilt for each particle and then combined with mvpMatrix into
     * mMatrix.
     */
    private float[] mChangeMatrix = new float[16];

    /**
     * 粒子开启渲染前,需要设置渲染前的数据
     *
     * @param offscreenWidth  渲染屏幕宽度
     * @param offscreenHeight 渲染屏幕高度
     * @param renderer        当前需要在哪个线程放进行渲染
     */
    @Override
    public void setRenderData(int offscreenWidth, int offscreenHeight, GLRenderer renderer) {
        this.mOffscreenWidth = offscreenWidth;
        this.mOffscreenHeight = offscreenHeight;
        this.mGLRender = renderer;
        mvpMatrix = new float[16];
        Matrix.setIdentityM(mvpMatrix, 0);
        // x spans -1..1 and y spans ±height/width, so one unit is the same size on both axes. For
        // 720x1280 the y range is about ±1.778.
        Matrix.orthoM(mvpMatrix, 0, -1.0f, 1.0f, -1.0f * offscreenHeight / offscreenWidth,
                1.0f * offscreenHeight / offscreenWidth, 1, -1);
    }

    /**
     * Opengl 渲染粒子
     *
     * @param mTexDrawer
     */
    @Override
    public void renderParticle(final FullFrameRect mTexDrawer) {
        if (mTexDrawer == null || mvpMatrix == null) {
            return;
        }
        ParticleSystemManager mgr = ParticleSystemManager.getInstance();
        ParticleSystemManager.PSMCallback cb = new ParticleSystemManager.PSMCallback() {
            @Override
            public void onParticle(Particle p) {
                ParticleBitmap pb = p.bitmap;
                // Only ARGB_8888 bitmaps are accepted because the upload sends the pixel bytes as
                // GL_RGBA unsigned bytes, four bytes per pixel.
                if (TextUtils.isEmpty(pb.name) || pb.bitmap == null
                    || !pb.bitmap.getConfig().equals(Bitmap.Config.ARGB_8888))//不是8888格式的，暂不处理
                    return;
                // mGLRender is checked before doAddBitmap, so the cache only gains entries after
                // setRenderData has run; destroyTexture depends on this.
                if (mGLRender == null) return;
                // visible marks that the texture and quad were prepared, so doAddBitmap runs only
                // on a particle's first drawn frame and its bounds are not recomputed later.
                if (!p.visible) {
                    doAddBitmap(p);
                    p.visible = true;
                }
                // A particle already marked visible whose entry was removed by release is skipped
                // rather than rebuilt.
                if (!mBitmapItems.containsKey(getKey(pb.name))) return;
                GLRenderer.BitmapRenderInfo para = mBitmapItems.get(getKey(pb.name));
                if (para.texname > 0) {
                    //计算矩阵
                    computeMatrix(p);
                    // Blending is off by default; "over" adds source scaled by its alpha, "add"
                    // adds colors at full strength, and any other marker draws opaque.
                    GLES20.glDisable(GLES20.GL_BLEND);
                    if (p.endMarker.equals("over")) {
                        GLES20.glEnable(GLES20.GL_BLEND);
                        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE);
                    } else if (p.endMarker.equals("add")) {
                        GLES20.glEnable(GLES20.GL_BLEND);
                        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE);
                    }
                    // The particle's alpha is passed to the drawer in the fourth component.
                    float[] texMask = new float[4];
                    texMask[0] = 0f;
                    texMask[1] = 0f;
                    texMask[2] = 0f;
                    texMask[3] = p.alpha;
                    mTexDrawer.drawFrame(para.texname, null, p.drawable, mMatrix, texMask, null, null, -1);
                    // Only the blend function is restored to normal alpha blending; the enable
                    // state set above is left as it is.
                    GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
                }
            }
        };
        if (mgr.queuesById.size() != 0) {
            long testTime = System.currentTimeMillis();
            int liveCount = 0;
            int count = 0;
            // The queue map's monitor is held for the whole walk and every draw call, so code
            // synchronizing on the same map waits until drawing ends.
            synchronized (mgr.queuesById) {
                for (int i = 0, N = mgr.queuesById.size(); i < N; ++i) {
                    for (Particle p : mgr.queuesById.valueAt(i)) {
                        ++count;
                        // Only alive particles with a named, non-null bitmap reach the callback.
                        if (p.state == Particle.State.STATE_ALIVE
                                && p.bitmap != null
                                && p.bitmap.bitmap != null
                                && !TextUtils.isEmpty(p.bitmap.name)) {
                            ++liveCount;
                            cb.onParticle(p);
                        }
                    }
                }
            }
            testTime = System.currentTimeMillis();
        }
    }

    /**
     * Creates and uploads the texture once per key, but rebuilds the quad from this particle's
     * bounds on every call, reusing the stored Drawable2d.
     */
    private void doAddBitmap(Particle p) {
        GLRenderer.BitmapRenderInfo gdp = mBitmapItems.get(getKey(p.bitmap.name));
        //如果不存在，创建
        if (gdp == null) {
            gdp = new GLRenderer.BitmapRenderInfo();
            gdp.name = p.bitmap.name;
            gdp.width = p.bitmap.bitmap.getWidth();
            gdp.height = p.bitmap.bitmap.getHeight();
            mBitmapItems.put(getKey(p.bitmap.name), gdp);
            //创建纹理等信息
            gdp.texname = createTexture(false, gdp.width, gdp.height);
            gdp.bitmap = p.bitmap.bitmap;
            // The buffer is sized from the bitmap's byte count. copyPixelsToBuffer advances its
            // position, which is why uploadTexture rewinds it.
            ByteBuffer pixelBuf = ByteBuffer.allocateDirect(p.bitmap.bitmap.getByteCount());
            p.bitmap.bitmap.copyPixelsToBuffer(pixelBuf);
            uploadTexture(gdp.texname, gdp.width, gdp.height, pixelBuf);
        }
        // Both reverse flags are true, so the bounds' left and top are used as they are, measured
        // from the top-left corner.
        gdp.drawable2d = createDrawable2d(
                mOffscreenWidth,
                mOffscreenHeight,
                gdp.width,
                gdp.height,
                false, true,
                p.bounds.width(),
                p.bounds.height(),
                p.bounds.left,
                p.bounds.top,
                true, true, gdp.drawable2d);
        p.drawable = gdp.drawable2d;
    }

    /**
     * 创建矩阵
     */
    private void computeMatrix(Particle p) {
        Matrix.setIdentityM(mChangeMatrix, 0);
        // Example for a 720 px wide target: an offset of (72, 72) px becomes a translation of
        // (0.2, -0.2).
        if ((p.getOffsetX() != 0) || (p.getOffsetY() != 0)) {
            // Both offsets are scaled by 2/width because the projection scales both axes by
            // width. Y is negated because screen y grows downward.
            Matrix.translateM(mChangeMatrix, 0, 2f * p.getOffsetX() / mOffscreenWidth,
                    (-1) * 2f * p.getOffsetY() / mOffscreenWidth, 0);
        }
        // Translating to the quad center, rotating and scaling, then translating back makes
        // rotation and scale pivot on the center; the center is in the vertex coordinates built by
        // createDrawable2d.
        Matrix.translateM(mChangeMatrix, 0, p.drawable.mVerRect.centerX(), p.drawable.mVerRect.centerY(), 0);
        if (p.rotation != 0) {
            // The angle is negated to match the y-axis flip between screen and GL coordinates.
            Matrix.rotateM(mChangeMatrix, 0, (-1) * p.rotation, 0, 0, 1);
        }
        if (p.scale != 1) {
            Matrix.scaleM(mChangeMatrix, 0, p.scale, p.scale, 1);
        }
        Matrix.translateM(mChangeMatrix, 0, p.drawable.mVerRect.centerX() * (-1),
                p.drawable.mVerRect.centerY() * (-1), 0);
        //与原矩阵进行混合
        Matrix.setIdentityM(mMatrix, 0);
        // mMatrix is projection times model, so the particle transform applies first in vertex
        // space.
        Matrix.multiplyMM(mMatrix, 0, mvpMatrix, 0, mChangeMatrix, 0);
    }

    /**
     * Thin pass-through to GlUtil.createTexture; the flag is forwarded unchanged.
     */
    private int createTexture(boolean aProgram, int width, int height) {
        int texture = GlUtil.createTexture(aProgram, width, height);
        return texture;
    }

    private void uploadTexture(int texName, int width, int height, ByteBuffer pixelBuf) {
        // Set texture parameters
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texName);
        GlUtil.checkGlError("glBindTexture");
        pixelBuf.rewind();
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA,
                width, height, 0,
                GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixelBuf);
        GlUtil.checkGlError("glTexImage2D");
    }

    /**
     * Converts a pixel rectangle into vertex coordinates of the ortho space set in setRenderData.
     * Example with 720x1280 and a rect at (0,0) sized 360x640: left is -1, right is 0, top is
     * (2-1)*1.778 = 1.778 and bottom is (1-1)*1.778 = 0, which is the top-left quarter.
     */
    private Drawable2d createDrawable2d(int offscreenWidth, int offscreenHeight,
                                        int texWidth, int texHeight,
                                        boolean flipH, boolean flipV,
                                        float horWidth, float verHeight, float horTrunX, float varTrunY,
                                        boolean horReverse, boolean verReverse,
                                        Drawable2d drawable2d) {
        /**
         * texture sub-image if needed
         */
        RectF tex_rect = null;
        // The texture sub-rectangle is computed only when no quad exists yet; when a quad is
        // reused, null is passed.
        if (drawable2d == null) {
            tex_rect = getTexRect(texWidth, texHeight, horWidth, verHeight);
        }

        // A false reverse flag mirrors the position so it is measured from the bottom or right
        // edge instead.
        if (!verReverse) {
            varTrunY = offscreenHeight - varTrunY - verHeight;
        }
        if (!horReverse) {
            horTrunX = offscreenWidth - horTrunX - horWidth;
        }
        /**
         * vertex rect in view. screen coordinate.
         */
        RectF ver_rect = new RectF(horTrunX, varTrunY, horTrunX + horWidth, varTrunY + verHeight);
        /**
         * gl coordinate
         */
        float scaleWidth = 2.f / offscreenWidth;
        float scaleHeight = 2.f / offscreenHeight;
        // Same height/width ratio as the y range of the projection, so vertex y matches it.
        float orthoScale = (float) offscreenHeight / offscreenWidth;
        ver_rect.left = ver_rect.left * scaleWidth - 1;
        ver_rect.right = ver_rect.right * scaleWidth - 1;
        ver_rect.top = ((offscreenHeight - ver_rect.top) * scaleHeight - 1) * orthoScale;
        ver_rect.bottom = ((offscreenHeight - ver_rect.bottom) * scaleHeight - 1) * orthoScale;
        return Drawable2d.createByRect(ver_rect, tex_rect, flipH, flipV, drawable2d);
    }

    /**
     * Center-crops the texture to the destination aspect. A 200x100 texture into 100x100 gives
     * capRatio 200, so u runs from 0.25 to 0.75. A 100x200 texture gives capRatio 50, so v runs
     * from 0.25 to 0.75. The starting rect (0,1,1,0) covers the whole texture with top at v=1.
     */
    private static RectF getTexRect(int texWidth, int texHeight, float desWidth, float desHeight) {
        RectF texRect = new RectF(0, 1, 1, 0);
        float texScale = (float) texWidth / texHeight;
        float capRatio = Math.round(texScale * desHeight);
        if (capRatio > desWidth) {
            texRect.left = (1 - desWidth / capRatio) / 2;
            texRect.right = 1 - texRect.left;
        } else if (capRatio < desWidth) {
            texRect.bottom = (1 - capRatio / desWidth) / 2;
            texRect.top = 1 - texRect.bottom;
        }
        return texRect;
    }


    /**
     * 释放所有
     */
    @Override
    public void release() {
        // Textures are removed before the entries are cleared, because destroyTexture finds them
        // through the cache.
        destroyTexture();
        mBitmapItems.clear();
    }

    /**
     * 销毁texture
     */
    @Override
    public void destroyTexture() {
        // Asks the renderer to delete each texture id but keeps the entries and their bitmaps, so
        // reBindTexture can rebuild them.
        if (mBitmapItems.size() == 0) {
            return;
        }
        Iterator<Map.Entry<String, GLRenderer.BitmapRenderInfo>> it = mBitmapItems.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, GLRenderer.BitmapRenderInfo> entry = it.next();
            GLRenderer.BitmapRenderInfo gdp = entry.getValue();
            if (gdp != null && gdp.texname > 0) {
                mGLRender.doRemoveTexture(gdp.texname);
            }
        }
    }

    /**
     * 重绑textrue
     */
    @Override
    public void reBindTexture() {
        // Creates a new texture for every entry and uploads its kept bitmap, overwriting texname.
        // It issues GL calls directly, so a GL context must be current on the calling thread.
        if (mBitmapItems.size() == 0) {
            return;
        }
        Iterator<Map.Entry<String, GLRenderer.BitmapRenderInfo>> it = mBitmapItems.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, GLRenderer.BitmapRenderInfo> entry = it.next();
            GLRenderer.BitmapRenderInfo gdp = entry.getValue();
            if (gdp != null) {
                gdp.texname = createTexture(false, gdp.width, gdp.height);
                if (gdp.texname > 0) {
                    ByteBuffer pixelBuf = ByteBuffer.allocateDirect(gdp.bitmap.getByteCount());
                    gdp.bitmap.copyPixelsToBuffer(pixelBuf);
                    uploadTexture(gdp.texname, gdp.width, gdp.height, pixelBuf);
                }
            }
        }
    }

    /**
     * For example, "tag_play" with the name "star" gives "tag_playstar".
     */
    private String getKey(String key) {
        return mCurrentTag + key;
    }

    /**
     * Replaces the default TAG_PLAY prefix with the given tag.
     */
    public ParticleRenderImpl(String tag) {
        this.mCurrentTag = tag;
    }
}
