/*
 * Hands one decoded frame and the placement of its avatar and nickname layers to
 * FrameAnimationView in a single step. The constructor captures every value, and run writes them
 * all into the view's package-private fields and then calls invalidate(). onDraw draws the host
 * avatar with layerMatrix, scaleMatrix and alpha, and the sender avatar with the second matrices
 * and secondAlpha. It draws the two nicknames with textMatrix/textAlpha and
 * overlayMatrix/overlayAlpha.
 */
package com.torrovex.cmvideo.chat.frame;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;

import java.util.Map;

/**
 * Shows one decoded frame, with the placement of its avatar and nickname layers, on the view.
 */
public final class FrameAnimationView$3 implements Runnable {
    private final FrameAnimationView view;
    private final Bitmap bitmap;
    private final Matrix layerMatrix;
    private final Matrix scaleMatrix;
    private final RectF layerBounds;
    private final RectF layerSrcRect;
    private final int alpha;
    private final Matrix secondLayerMatrix;
    private final Matrix secondScaleMatrix;
    private final RectF secondBounds;
    private final RectF secondSrcRect;
    private final int secondAlpha;
    private final Matrix textMatrix;
    private final int textAlpha;
    private final Matrix overlayMatrix;
    private final int overlayAlpha;
    private final float textHeight;
    private final float overlayHeight;
    private final Map<String, Matrix> matrixByKey;

    /**
     * Stores references only; the matrices, rects and map are not copied, so later changes to them
     * by whoever built this object show up in the view.
     */
    public FrameAnimationView$3(FrameAnimationView view, Bitmap bitmap, Matrix layerMatrix, Matrix scaleMatrix,
                                RectF layerBounds, RectF layerSrcRect, int alpha, Matrix secondLayerMatrix,
                                Matrix secondScaleMatrix, RectF secondBounds, RectF secondSrcRect, int secondAlpha,
                                Matrix textMatrix, int textAlpha, Matrix overlayMatrix, int overlayAlpha,
                                float textHeight, float overlayHeight, Map<String, Matrix> matrixByKey) {
        this.view = view;
        this.bitmap = bitmap;
        this.layerMatrix = layerMatrix;
        this.scaleMatrix = scaleMatrix;
        this.layerBounds = layerBounds;
        this.layerSrcRect = layerSrcRect;
        this.alpha = alpha;
        this.secondLayerMatrix = secondLayerMatrix;
        this.secondScaleMatrix = secondScaleMatrix;
        this.secondBounds = secondBounds;
        this.secondSrcRect = secondSrcRect;
        this.secondAlpha = secondAlpha;
        this.textMatrix = textMatrix;
        this.textAlpha = textAlpha;
        this.overlayMatrix = overlayMatrix;
        this.overlayAlpha = overlayAlpha;
        this.textHeight = textHeight;
        this.overlayHeight = overlayHeight;
        this.matrixByKey = matrixByKey;
    }

    @Override
    public void run() {
        // onDraw copies this into a local and draws nothing while it is null or recycled.
        view.frameBitmap = bitmap;
        view.layerMatrix = layerMatrix;
        view.scaleMatrix = scaleMatrix;
        view.layerBounds = layerBounds;
        view.layerSrcRect = layerSrcRect;
        // An alpha of 0 makes drawAvatar skip the host avatar for this frame; secondAlpha,
        // textAlpha and overlayAlpha work the same way for their layers.
        view.alpha = alpha;
        view.secondLayerMatrix = secondLayerMatrix;
        view.secondScaleMatrix = secondScaleMatrix;
        view.secondBounds = secondBounds;
        view.secondSrcRect = secondSrcRect;
        view.secondAlpha = secondAlpha;
        view.textMatrix = textMatrix;
        view.textAlpha = textAlpha;
        view.overlayMatrix = overlayMatrix;
        view.overlayAlpha = overlayAlpha;
        view.textHeight = textHeight;
        view.overlayHeight = overlayHeight;
        view.matrixByKey = matrixByKey;
        // Comes after every assignment, so the redraw it requests sees the new bitmap together
        // with its own layer placement.
        view.invalidate();
    }
}
