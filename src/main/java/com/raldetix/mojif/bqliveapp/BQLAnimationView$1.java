/*
 * Carries one frame of drawing data from the PNG sequence player to the view's thread. The
 * constructor packs the frame bitmap and each avatar's place, clip, scale and alpha, each text's
 * place, alpha and height, and the extra images' matrices into a fresh FrameState. run passes that
 * state to showFrame, which stores it and asks for a redraw. Because each runnable owns its own
 * FrameState, a queued frame keeps its values while later frames are prepared.
 */
package com.raldetix.mojif.bqliveapp;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;

import java.util.Map;

/**
 * Posted by the PNG sequence player on the view's thread: shows one decoded frame with where its
 * images and texts go.
 */
public final class BQLAnimationView$1 implements Runnable {
    private final BQLAnimationView view;
    private final BQLAnimationView.FrameState state = new BQLAnimationView.FrameState();

    public BQLAnimationView$1(BQLAnimationView view, Bitmap bitmap,
                              Matrix imageMatrix1, Matrix imageScaleMatrix1, RectF imageBounds1,
                              RectF imageRect1, int alpha,
                              Matrix imageMatrix2, Matrix imageScaleMatrix2, RectF imageBounds2,
                              RectF imageRect2, int maskAlpha,
                              Matrix textMatrix1, int textAlpha1,
                              Matrix textMatrix2, int textAlpha2,
                              float textHeight1, float textHeight2,
                              Map<String, Matrix> extraMatrices) {
        this.view = view;
        state.bitmap = bitmap;
        state.imageMatrix1 = imageMatrix1;
        state.imageScaleMatrix1 = imageScaleMatrix1;
        state.imageBounds1 = imageBounds1;
        state.imageRect1 = imageRect1;
        state.alpha1 = alpha;
        state.imageMatrix2 = imageMatrix2;
        state.imageScaleMatrix2 = imageScaleMatrix2;
        state.imageBounds2 = imageBounds2;
        state.imageRect2 = imageRect2;
        // The maskAlpha argument becomes alpha2, which onDraw uses as the alpha of the second
        // avatar image.
        state.alpha2 = maskAlpha;
        state.textMatrix1 = textMatrix1;
        state.textAlpha1 = textAlpha1;
        state.textMatrix2 = textMatrix2;
        state.textAlpha2 = textAlpha2;
        state.textHeight1 = textHeight1;
        state.textHeight2 = textHeight2;
        state.extraMatrices = extraMatrices;
    }

    @Override
    public void run() {
        view.showFrame(state);
    }
}
