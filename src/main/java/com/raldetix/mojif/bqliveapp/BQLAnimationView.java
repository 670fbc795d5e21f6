/*
 * Plays a gift animation package as a custom view. play builds a BQLAnimationContext from the
 * config, covering the avatars, nickname paints and alignments, and extra PNGs named by the
 * sub-animation keys. It then lists the frame and mask paths and starts a BQLPngSequencePlayer at
 * the config's frame interval. Frames come in through showFrame, and the end through finish.
 * onDraw fits the current frame into the view and draws every overlay inside that same fitted
 * space. stop runs before each play and on detach, so an old player's queued work never reaches
 * the view.
 */
package com.raldetix.mojif.bqliveapp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.raldetix.mojif.bqlive.BQLive;
import com.raldetix.mojif.bqliveapp.graphics.BQLAnimationContext;
import com.raldetix.mojif.bqliveapp.graphics.BQLPngSequencePlayer;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.json.JSONException;

/**
 * Plays a gift animation package: the PNG frames of its folder (frame i is i.png, its alpha mask
 * i_mask.png), with the two avatars, the two nicknames and the extra images placed on each frame
 * as the package's config says. Tells its listener when the last frame has played.
 */
public class BQLAnimationView extends View {

    public interface OnCompletionListener {
        void onCompletion();
    }

    /** One frame to show. */
    static final class FrameState {
        Bitmap bitmap;
        Matrix imageMatrix1;
        Matrix imageScaleMatrix1;
        RectF imageBounds1;
        RectF imageRect1;
        int alpha1;
        Matrix imageMatrix2;
        Matrix imageScaleMatrix2;
        RectF imageBounds2;
        RectF imageRect2;
        int alpha2;
        Matrix textMatrix1;
        int textAlpha1;
        Matrix textMatrix2;
        int textAlpha2;
        float textHeight1;
        float textHeight2;
        Map<String, Matrix> extraMatrices;
    }

    private static final float TEXT_SIZE = 32f;

    /**
     * Replaced by every play call and set to null by stop and finish.
     */
    public BQLPngSequencePlayer player;
    private BQLAnimationContext mAnimationContext;
    private OnCompletionListener mListener;
    /**
     * The frame onDraw shows; null draws nothing.
     */
    private FrameState mFrame;
    /**
     * Chooses between cover scaling (true) and contain scaling (false) in onDraw.
     */
    private boolean mFullScreen;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Matrix mFitMatrix = new Matrix();

    public BQLAnimationView(Context context) {
        super(context);
    }

    public BQLAnimationView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BQLAnimationView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnCompletionListener(OnCompletionListener listener) {
        mListener = listener;
    }

    public BQLAnimationContext getAnimationContext() {
        return mAnimationContext;
    }

    /**
     * The config of the package in the folder; null when it cannot be read.
     */
    public static BQLive.AnimationConfig loadConfig(String dir) {
        // JSON or I/O failures are printed and return null; play dereferences its config, so
        // callers must check for null before passing it on.
        try {
            return BQLive.loadAnimationConfig(dir);
        } catch (JSONException | IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Plays the package in dir; text1/image1 go where the config puts the host's nickname and
     * avatar, text2/image2 where it puts the sender's.
     */
    public void play(String dir, BQLive.AnimationConfig config, String text1, String text2,
                     Bitmap image1, Bitmap image2) {
        // Stops any previous player first, so two players never feed frames to the same view.
        stop();
        BQLAnimationContext ctx = new BQLAnimationContext();
        // Without an image its frame configs also stay null, and drawImage skips a null bitmap.
        if (image1 != null) {
            ctx.image1 = image1;
            ctx.imageConfigs1 = config.hostAvatarFrames;
            ctx.imageWidth1 = image1.getWidth();
            ctx.imageHeight1 = image1.getHeight();
        }
        if (image2 != null) {
            ctx.image2 = image2;
            ctx.imageConfigs2 = config.senderAvatarFrames;
            ctx.imageWidth2 = image2.getWidth();
            ctx.imageHeight2 = image2.getHeight();
        }
        // A nickname is drawn only when both the text and its frame list exist. A missing style
        // config yields the default white paint and no alignment.
        if (text1 != null && config.hostNicknameFrames != null) {
            ctx.text1 = text1;
            ctx.textConfigs1 = config.hostNicknameFrames;
            ctx.textPaint1 = textPaint(config.hostNicknameConfig);
            ctx.textAlign1 = config.hostNicknameConfig == null ? null
                    : new BQLAnimationContext.TextAlign(config.hostNicknameConfig.alignment);
        }
        if (text2 != null && config.senderNicknameFrames != null) {
            ctx.text2 = text2;
            ctx.textConfigs2 = config.senderNicknameFrames;
            ctx.textPaint2 = textPaint(config.senderNicknameConfig);
            ctx.textAlign2 = config.senderNicknameConfig == null ? null
                    : new BQLAnimationContext.TextAlign(config.senderNicknameConfig.alignment);
        }
        if (config.subAnimations != null) {
            for (Map.Entry<String, BQLive.SubAnimationConfig> e : config.subAnimations.entrySet()) {
                // Each extra image is the file key.png in the package folder. A key whose file
                // does not decode (decodeFile returns null) or that has no frames is left out.
                Bitmap bitmap = BitmapFactory.decodeFile(new File(dir, e.getKey() + ".png").getPath());
                if (bitmap != null && e.getValue().frames != null) {
                    BQLive.Image image = new BQLive.Image();
                    image.bitmap = bitmap;
                    image.configs = e.getValue().frames;
                    ctx.addExtra(e.getKey(), image);
                }
            }
        }
        mAnimationContext = ctx;
        mFullScreen = config.fullScreen;

        // Frame i is i.png with mask i_mask.png, for i from 0 to frameCount-1; a frameCount of 0
        // gives empty arrays.
        int count = config.frameCount;
        String[] pngPaths = new String[count];
        String[] maskPaths = new String[count];
        for (int i = 0; i < count; i++) {
            pngPaths[i] = new File(dir, i + ".png").getPath();
            maskPaths[i] = new File(dir, i + "_mask.png").getPath();
        }
        // Frame interval in milliseconds by integer division: the 12 fps default gives 83, 25 fps
        // gives 40, 30 fps gives 33.
        int fps = config.fps > 0 ? config.fps : 12;
        player = new BQLPngSequencePlayer(pngPaths, maskPaths, config.mainFrames, this, 1000 / fps);
        // Made visible before playback starts, so the first posted frame can show.
        setVisibility(VISIBLE);
        player.startPlayback();
    }

    /**
     * Returns an anti-aliased white paint at size 32, recoloured by config.color when that parses.
     * A leading # is added when missing, so "FF0000" becomes "#FF0000"; an unparsable string stays
     * white.
     */
    private static Paint textPaint(BQLive.NicknameConfig config) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(TEXT_SIZE);
        int color = Color.WHITE;
        if (config != null && config.color != null) {
            try {
                color = Color.parseColor(config.color.startsWith("#") ? config.color : "#" + config.color);
            } catch (IllegalArgumentException e) {
                color = Color.WHITE;
            }
        }
        paint.setColor(color);
        return paint;
    }

    private void stop() {
        if (player != null) {
            // Clears the player's running flag and removes everything queued on its handler, so
            // frames posted but not yet run never reach this view.
            player.running.set(false);
            if (player.handler != null) {
                player.handler.removeCallbacksAndMessages(null);
            }
            player = null;
        }
    }

    void showFrame(FrameState frame) {
        mFrame = frame;
        invalidate();
    }

    /**
     * Clearing the frame makes the next draw blank; the listener is told only after the view has
     * dropped its player and asked for that redraw.
     */
    void finish() {
        mFrame = null;
        player = null;
        invalidate();
        if (mListener != null) {
            mListener.onCompletion();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        stop();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        FrameState f = mFrame;
        BQLAnimationContext ctx = mAnimationContext;
        // Nothing is drawn until a frame with a bitmap has arrived and the view has been laid out;
        // this also keeps the scale factors below from dividing by zero.
        if (f == null || f.bitmap == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        float bw = f.bitmap.getWidth();
        float bh = f.bitmap.getHeight();
        float sx = getWidth() / bw;
        float sy = getHeight() / bh;
        // Cover takes the larger factor and may crop; contain takes the smaller and may leave
        // bars. Example: view 1080x1920 and frame 750x1334 give sx 1.44 and sy about 1.439;
        // contain uses 1.439 and cover uses 1.44.
        float scale = mFullScreen ? Math.max(sx, sy) : Math.min(sx, sy);
        mFitMatrix.setScale(scale, scale);
        // Centres the scaled frame; under cover the offset on the cropped axis is negative.
        mFitMatrix.postTranslate((getWidth() - bw * scale) / 2f, (getHeight() - bh * scale) / 2f);

        canvas.save();
        // From here on, drawing happens in frame pixel coordinates, so each overlay matrix is
        // applied on top of the fit and needs no view scaling of its own.
        canvas.concat(mFitMatrix);
        // The alpha is reset because drawImage leaves mPaint at the last overlay's alpha.
        mPaint.setAlpha(255);
        canvas.drawBitmap(f.bitmap, 0, 0, mPaint);
        if (ctx != null) {
            drawImage(canvas, ctx.image1, f.imageMatrix1, f.imageScaleMatrix1, f.imageRect1, f.alpha1);
            drawImage(canvas, ctx.image2, f.imageMatrix2, f.imageScaleMatrix2, f.imageRect2, f.alpha2);
            drawText(canvas, ctx.text1, ctx.textPaint1, f.textMatrix1, f.textAlpha1);
            drawText(canvas, ctx.text2, ctx.textPaint2, f.textMatrix2, f.textAlpha2);
            if (f.extraMatrices != null) {
                for (Map.Entry<String, Matrix> e : f.extraMatrices.entrySet()) {
                    // Extras are matched by key to the images play loaded; a key with no loaded
                    // image, or a null matrix, is skipped.
                    BQLive.Image image = ctx.extraConfigs.get(e.getKey());
                    if (image != null && e.getValue() != null) {
                        mPaint.setAlpha(255);
                        canvas.drawBitmap(image.bitmap, e.getValue(), mPaint);
                    }
                }
            }
        }
        canvas.restore();
    }

    /**
     * Order matters: the place matrix comes first, then the clip in placed coordinates, then the
     * scale matrix, so the image is scaled inside a clip that does not scale with it. A missing
     * image or place, or zero alpha, skips the draw.
     */
    private void drawImage(Canvas canvas, Bitmap image, Matrix place, Matrix scale, RectF rect, int alpha) {
        if (image == null || place == null || alpha == 0) {
            return;
        }
        canvas.save();
        canvas.concat(place);
        if (rect != null) {
            canvas.clipRect(rect);
        }
        if (scale != null) {
            canvas.concat(scale);
        }
        mPaint.setAlpha(alpha);
        canvas.drawBitmap(image, 0, 0, mPaint);
        canvas.restore();
    }

    private void drawText(Canvas canvas, String text, Paint paint, Matrix place, int alpha) {
        if (text == null || paint == null || place == null || alpha == 0) {
            return;
        }
        canvas.save();
        canvas.concat(place);
        paint.setAlpha(alpha);
        // getFontMetrics().top is negative, so drawing at y = -top puts the top of the text, not
        // its baseline, at the placed origin.
        canvas.drawText(text, 0, -paint.getFontMetrics().top, paint);
        canvas.restore();
    }
}
