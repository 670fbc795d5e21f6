/*
 * Draws textured body-effect sprites ("beans") onto camera frames, once for the local preview pass
 * and once for the encoder output pass, and runs an optional particle pass. setOutputSize must run
 * before any drawing, because it builds the orthographic projection that every bean's matrix is
 * multiplied by. Each draw pass walks four bean sources in a fixed order: the list, the map, the
 * primary bean and the secondary bean. For each bean, prepareBean lazily uploads its bitmap as a
 * GL texture cached by bitmap name and rebuilds its quad from a pixel rectangle; drawBean then
 * scales the quad about its centre and draws it through the supplied FullFrameRect. release
 * deletes the cached textures, drops all beans and releases the particle renderer.
 */
package com.cmcm.bodydance;

import android.graphics.RectF;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.cmcm.bodydance.msg.bean.BodyRenderBean;
import com.cmcm.particle.render.BaseBodyParticleRender;
import com.ralviria.recordlib.service.glrecoder.CameraEncoder2;
import com.ralviria.recordlib.service.glrecoder.gles.Drawable2d;
import com.ralviria.recordlib.service.glrecoder.gles.FullFrameRect;
import com.ralviria.recordlib.service.glrecoder.gles.GlUtil;
import com.ralviria.recordlib.service.model.processor.GLRenderer;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BodyRenderImpl implements CameraEncoder2.BodyRenderListener {

    private static final String TAG = "BodyRenderImpl";

    /**
     * Stays null until setOutputSize runs; computeModelMatrix multiplies by it, so drawing a bean
     * before then throws a NullPointerException.
     */
    private float[] projectionMatrix;
    private int outputWidth;
    private int outputHeight;
    private int previewWidth;
    private int previewHeight;
    public List<BodyRenderBean> beanList;
    /**
     * Keyed by bitmap name, so all beans sharing a name share one texture and one Drawable2d;
     * prepareBean overwrites that Drawable2d for each bean just before the bean is drawn.
     */
    private Map<String, GLRenderer.BitmapRenderInfo> bitmapInfos = new HashMap<String, GLRenderer.BitmapRenderInfo>();

    /**
     * Scratch matrices, rewritten for every bean by computeModelMatrix and read right after by
     * drawBean.
     */
    private float[] mvpMatrix = new float[16];
    private float[] modelMatrix = new float[16];
    /**
     * Only the alpha slot is rewritten per draw; the RGB slots stay 0.
     */
    private float[] color = new float[] { 0.0f, 0.0f, 0.0f, 1.0f };
    float[] tintFrom = {1.0f, 1.0f, 1.0f, 1.0f};
    float[] tintTo = {1.0f, 1.0f, 1.0f, 1.0f};
    /**
     * These tint values are passed to drawFrame only for colour-changing beans on the local frame;
     * every other draw passes null tints and -1.
     */
    float tintMix = -1.0f;
    BodyRenderBean primaryBean;
    public BodyRenderBean secondaryBean;
    public BaseBodyParticleRender particleRender;
    public boolean particleEnabled;

    /**
     * Being a ConcurrentHashMap, it can be changed while drawBeans iterates over it without a
     * ConcurrentModificationException.
     */
    ConcurrentHashMap<Integer, BodyRenderBean> beanMap;

    @Override
    public void setOutputSize(int outputWidth, int outputHeight, int previewWidth, int previewHeight) {
        this.outputWidth = outputWidth;
        this.outputHeight = outputHeight;
        this.previewWidth = previewWidth;
        this.previewHeight = previewHeight;

        projectionMatrix = new float[16];
        Matrix.setIdentityM(projectionMatrix, 0);
        // The x range is -1..1 and the y range is scaled by height/width; for a 720x1280 preview,
        // y spans -1.778..1.778, which matches the units createDrawable produces.
        Matrix.orthoM(projectionMatrix, 0, -1.0f, 1.0f, -this.previewHeight * 1.0f / this.previewWidth, this.previewHeight * 1.0f / this.previewWidth, 1.0f, -1.0f);
    }

    @Override
    public void drawLocalFrame(FullFrameRect texScreen) {
        drawBeans(false, texScreen);
    }

    @Override
    public void drawOutputFrame(FullFrameRect texScreen) {
        drawBeans(true, texScreen);
    }

    // Bean types passed to drawBean: 1 = list beans, 2 = primary bean, 3 = map beans, 4 = secondary bean
    private void drawBeans(boolean forOutput, FullFrameRect texScreen) {

        // List beans use their initial rectangle as is, while the map, primary and secondary beans
        // below are shifted by their increaseX/increaseY offsets.
        if (beanList != null && beanList.size() > 0) {
            for (int i = 0; i < beanList.size(); i++) {
                BodyRenderBean bean = beanList.get(i);
                prepareBean(bean, bean.getInitialRectF());
                drawBean(bean, forOutput, texScreen, 1);
            }

        }

        if (beanMap != null && !beanMap.isEmpty()) {
            Iterator<Map.Entry<Integer, BodyRenderBean>> it = beanMap.entrySet().iterator();
            while (it.hasNext()) {
                BodyRenderBean bean = it.next().getValue();
                RectF rectF = new RectF();
                rectF.left = bean.getInitialRectF().left + bean.getIncreaseX();
                rectF.right = bean.getInitialRectF().right + bean.getIncreaseX();
                rectF.top = bean.getInitialRectF().top + bean.getIncreaseY();
                rectF.bottom = bean.getInitialRectF().bottom + bean.getIncreaseY();
                prepareBean(bean, rectF);
                drawBean(bean, forOutput, texScreen, 3);
            }
        }


        // The primary and secondary beans are drawn only while alive and come last, so they land
        // on top of the list and map beans.
        if (primaryBean != null && primaryBean.isAlive()) {
            RectF rectF = new RectF();
            rectF.left = primaryBean.getInitialRectF().left + primaryBean.getIncreaseX();
            rectF.right = primaryBean.getInitialRectF().right + primaryBean.getIncreaseX();
            rectF.top = primaryBean.getInitialRectF().top + primaryBean.getIncreaseY();
            rectF.bottom = primaryBean.getInitialRectF().bottom + primaryBean.getIncreaseY();
            prepareBean(primaryBean, rectF);
            drawBean(primaryBean, forOutput, texScreen, 2);
        }

        if (secondaryBean  != null && secondaryBean.isAlive()) {
            RectF rectF = new RectF();
            rectF.left = secondaryBean.getInitialRectF().left + secondaryBean.getIncreaseX();
            rectF.right = secondaryBean.getInitialRectF().right + secondaryBean.getIncreaseX();
            rectF.top = secondaryBean.getInitialRectF().top + secondaryBean.getIncreaseY();
            rectF.bottom = secondaryBean.getInitialRectF().bottom + secondaryBean.getIncreaseY();
            prepareBean(secondaryBean, rectF);
            drawBean(secondaryBean, forOutput, texScreen, 4);
        }
    }

    private void drawBean(BodyRenderBean bean, boolean forOutput, FullFrameRect texScreen, int beanType) {
        // A bean is skipped if prepareBean never cached its bitmap name or texture creation
        // returned 0.
        if (bitmapInfos.containsKey(bean.getBitmapName())) {
            GLRenderer.BitmapRenderInfo info = bitmapInfos.get(bean.getBitmapName());
            if (info.texname > 0) {
                computeModelMatrix(bean, beanType);
                GLES20.glEnable(GLES20.GL_BLEND);
                // List beans blend additively, so they brighten what is underneath; the other
                // types use ordinary alpha blending.
                if (beanType == 1) {
                    GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE);
                } else {
                    GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
                }
                // The output frame gets half the bean's alpha; for example, alpha 0.8 draws at 0.4
                // in the recording and at 0.8 on the preview.
                if (forOutput) {
                    color[3] = bean.getAlpha() * 0.5f;
                } else {
                    color[3] = bean.getAlpha() * 1.0f;
                }
                // The colour tint applies only to the local preview, never to the output frame.
                if (bean.isChangeColor() && !forOutput) {
                    texScreen.drawFrame(info.texname, null, bean.getDrawable2d(), mvpMatrix, color, tintFrom, tintTo, tintMix);
                } else {
                    texScreen.drawFrame(info.texname, null, bean.getDrawable2d(), mvpMatrix, color, null , null, -1.0f);
                }
                // Restores standard alpha blending so that the additive mode chosen for list beans
                // does not leak into later draws.
                GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
            }
        }
    }

    private void computeModelMatrix(BodyRenderBean bean, int beanType) {

        // The translate, scale and translate-back steps build T(c)·S·T(-c), which scales the quad
        // about its own centre so the centre stays put. The method reads the Drawable2d set by
        // prepareBean, so prepareBean must run first.
        Matrix.setIdentityM(modelMatrix, 0);
        float ratio = bean.getScreenHeight() * 1.0f / bean.getScreenHeight();


        //根据bean所在位置移动
        Matrix.translateM(modelMatrix, 0, bean.getDrawable2d().mVerRect.centerX(), bean.getDrawable2d().mVerRect.centerY(), 0.0f);
        //根据bean的缩放
        if (bean.getScale() != 1.0f) {
            // For list beans, only the x axis follows the current scale; the y axis keeps the
            // initial scale.
            if (beanType == 1) {
                Matrix.scaleM(modelMatrix, 0, bean.getScale(), bean.getInitialScale(), 1.0f);
            } else {
                Matrix.scaleM(modelMatrix, 0, bean.getScale(), bean.getScale(), 1.0f);
            }
            new StringBuilder().append("   mScale: ").append(bean.getScale());
        }


        //然后将bean至于原位
        Matrix.translateM(modelMatrix, 0, bean.getDrawable2d().mVerRect.centerX() * -1, bean.getDrawable2d().mVerRect.centerY() * -1, 0.0f);

        Matrix.setIdentityM(mvpMatrix, 0);
        // mvp = projection × model, which is the matrix drawBean passes to drawFrame.
        Matrix.multiplyMM(mvpMatrix, 0, projectionMatrix, 0, modelMatrix, 0);
    }

    @Override
    public void release() {
        // Only textures with a positive name are deleted, matching the texname > 0 check in
        // drawBean.
        if (bitmapInfos != null && !bitmapInfos.isEmpty()) {
            Iterator<GLRenderer.BitmapRenderInfo> it = bitmapInfos.values().iterator();
            while (it.hasNext()) {
                GLRenderer.BitmapRenderInfo info = it.next();
                if (info.texname > 0) {
                    GlUtil.deleteTexture(info.texname);
                }
            }

        }

        if (beanMap != null && !beanMap.isEmpty()) {
            beanMap.clear();
        }

        if (primaryBean != null) {
            primaryBean = null;
        }

        if (secondaryBean != null) {
            secondaryBean = null;
        }

        if (beanList != null && beanList.size() > 0) {
            beanList.clear();
            beanList = null;
        }

        // The particle renderer is released but the reference is kept, so drawBodyParticle would
        // still call it if particleEnabled stays true.
        if (particleRender != null) {
            particleRender.release();
        }
    }

    private void prepareBean(BodyRenderBean bean, RectF rectF) {
        // A texture is created and filled only the first time a bitmap name is seen; later beans
        // and frames reuse it.
        GLRenderer.BitmapRenderInfo info = bitmapInfos.get(bean.getBitmapName());
        if (info == null) {
            info = new GLRenderer.BitmapRenderInfo();
            info.name = bean.getBitmapName();
            info.width = bean.getBitWidth();
            info.height = bean.getBitHeight();
            bitmapInfos.put(bean.getBitmapName(), info);
            info.texname = GlUtil.createTexture(false, info.width, info.height);
            // The direct buffer is sized by the bitmap's byte count, and copyPixelsToBuffer fills
            // it in the bitmap's own pixel layout.
            ByteBuffer bmpData = ByteBuffer.allocateDirect(bean.getBitmap().getByteCount());
            bean.getBitmap().copyPixelsToBuffer(bmpData);

            uploadTexture(info.texname, info.width, info.height, bmpData);
        }
        // The quad is rebuilt on every call from the current pixel rectangle, passing the previous
        // Drawable2d so createByRect can reuse it.
        info.drawable2d = createDrawable(previewWidth, previewHeight, info.width, info.height, bean.isMirrored(), rectF.width(), rectF.height(), rectF.left, rectF.top, info.drawable2d);
        bean.setDrawable2D(info.drawable2d);
    }

    @Override
    public void drawBodyParticle() {
        if (particleRender != null && particleEnabled) {
            particleRender.onRenderParticle(outputWidth, outputHeight);
        }
    }

    private static void uploadTexture(int name, int width, int height, ByteBuffer bmpData) {
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, name);
        GlUtil.checkGlError("glBindTexture");
        // copyPixelsToBuffer leaves the position at the end, and glTexImage2D reads from the
        // current position, so the buffer is rewound first.
        bmpData.rewind();
        // This reads width*height*4 bytes as RGBA, so the buffer must hold at least that many.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, bmpData);
        GlUtil.checkGlError("glTexImage2D");
    }

    private static Drawable2d createDrawable( int viewWidth, int viewHeight, int imageWidth, int imageHeight,
                                             boolean flipHorizontal, float screenWidth, float screenHeight, float originX, float originY,
                                             Drawable2d mDrawable) {

        // The crop rectangle is computed only when no Drawable2d exists yet; later rebuilds pass
        // null for it.
        RectF mCropRect = (mDrawable == null ? computeCropRect(imageWidth, imageHeight, screenWidth, screenHeight) : null);

        RectF mVerRect = new RectF(originX, originY, originX + screenWidth, originY + screenHeight);

        float xScale = 2f / viewWidth;
        float yScale = 2f / viewHeight;
        float ratio = viewHeight * 1.0f / viewWidth;
        // This maps pixels to projection units with y flipped. For a 720x1280 view, x=180 gives
        // 180*2/720-1 = -0.5, and y=320 gives ((1280-320)*2/1280-1)*1.778 = 0.889.
        mVerRect.left = mVerRect.left * xScale - 1f;
        mVerRect.right = mVerRect.right * xScale - 1f;
        mVerRect.top = ((viewHeight - mVerRect.top) * yScale - 1f) * ratio;
        mVerRect.bottom = ((viewHeight - mVerRect.bottom) * yScale - 1f) * ratio;

        return Drawable2d.createByRect(mVerRect, mCropRect, flipHorizontal, true, mDrawable);
    }

    private static RectF computeCropRect(int imageWidth, int imageHeight, float screenWidth, float screenHeight) {
        // These are texture coordinates: left 0, top 1, right 1, bottom 0, meaning the full image.
        RectF mCropRect = new RectF(0, 1f, 1f, 0);
        // sw is the image width after scaling it to the screen height. For a 400x200 image in a
        // 100x100 rect, sw = 200 > 100, so delta = (1-0.5)/2 = 0.25 and the crop keeps x from 0.25
        // to 0.75.
        int sw = Math.round(imageWidth / (float)imageHeight * screenHeight);
        if (sw > screenWidth) {
            float delta = (1f - screenWidth / sw) / 2;
            mCropRect.left = delta;
            mCropRect.right = 1 - delta;
        } else if (sw < screenWidth) {
            float delta = (1f - sw / screenWidth) / 2;
            mCropRect.bottom = delta;
            mCropRect.top = 1 - delta;
        }
        return mCropRect;
    }

}
