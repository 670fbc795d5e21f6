/*
 * Plays a numbered PNG frame sequence with host and sender avatars and nicknames drawn on top.
 * play stops any earlier player, turns the config into a FrameAnimationContext and two lists of
 * frame and mask paths, and starts a FramePngSequencePlayer with a per-frame interval in
 * milliseconds. Frames come in through FrameAnimationView$3, which fills the package-private
 * fields and invalidates. The end comes through FrameAnimationView$4, which calls onPlaybackEnd.
 * onDraw scales the frame to the view width and draws the layers in the frame's own pixel space,
 * while stop only halts the player and release also drops the bitmaps.
 */
package com.torrovex.cmvideo.chat.frame;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import java.io.File;
import java.util.Map;

/**
 * Plays a frame animation directory: config.txt (see FrameAnimationConfig) and, for each frame i
 * from 0, the picture "i.png" and its mask "i_mask.png" (the mask's red channel is the alpha).
 * The host and sender avatars and nicknames are drawn over each frame where the config places
 * them. FramePngSequencePlayer decodes the frames off the main thread and posts each one here.
 */
public class FrameAnimationView extends View {

    /**
     * onStart fires just before playback begins; onCompletion fires from onPlaybackEnd or straight
     * away when play gets no config or no frames, never from stop or release.
     */
    public interface OnCompletionListener {
        void onStart();

        void onCompletion();
    }

    private OnCompletionListener listener;
    private FramePngSequencePlayer player;
    private FrameAnimationContext animationContext;
    private Bitmap hostAvatar;
    private Bitmap senderAvatar;
    /**
     * Shared by the frame and the avatars; drawAvatar leaves its alpha at the avatar's value,
     * which is why onDraw resets it to 255 before each frame.
     */
    private final Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Matrix frameMatrix = new Matrix();

    // the frame on screen and where its layers go, as FrameAnimationView$3 hands them over
    Bitmap frameBitmap;
    Matrix layerMatrix;
    Matrix scaleMatrix;
    RectF layerBounds;
    RectF layerSrcRect;
    int alpha;
    Matrix secondLayerMatrix;
    Matrix secondScaleMatrix;
    RectF secondBounds;
    RectF secondSrcRect;
    int secondAlpha;
    Matrix textMatrix;
    int textAlpha;
    Matrix overlayMatrix;
    int overlayAlpha;
    float textHeight;
    float overlayHeight;
    Map<String, Matrix> matrixByKey;

    public FrameAnimationView(Context context) {
        super(context);
    }

    public FrameAnimationView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FrameAnimationView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnCompletionListener(OnCompletionListener listener) {
        this.listener = listener;
    }

    public FrameAnimationContext getAnimationContext() {
        return animationContext;
    }

    /**
     * The config of an animation directory; null when it has none or it cannot be read.
     */
    public static FrameAnimationConfig.AnimationConfig parseConfig(String dir) {
        if (TextUtils.isEmpty(dir)) {
            return null;
        }
        try {
            // Any exception from loading, not only a missing file, becomes null, so play reports
            // completion instead of throwing.
            return FrameAnimationConfig.load(dir);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public void start(String dir) {
        play(dir);
    }

    public void play(String dir) {
        // No nicknames or avatars: the nulls become empty strings in the context, and drawText and
        // drawAvatar then skip those layers.
        play(dir, parseConfig(dir), null, null, null, null);
    }

    /**
     * Plays dir with the avatars and nicknames of the host and of the sender.
     */
    public void play(String dir, FrameAnimationConfig.AnimationConfig config, String hostNickname,
                     String senderNickname, Bitmap hostAvatar, Bitmap senderAvatar) {
        // Runs first so a previous player is stopped even when the new config turns out to be
        // unusable.
        stop();
        // A missing config or a frame count of 0 or less reports completion at once, without
        // onStart.
        if (config == null || config.frameCount <= 0) {
            if (listener != null) {
                listener.onCompletion();
            }
            return;
        }
        this.hostAvatar = hostAvatar;
        this.senderAvatar = senderAvatar;
        TextPaint hostPaint = nicknamePaint(config.hostNicknameConfig);
        TextPaint senderPaint = nicknamePaint(config.senderNicknameConfig);
        animationContext = new FrameAnimationContext(config.hostAvatarFrames, config.senderAvatarFrames,
                config.hostAvatarConfig, config.senderAvatarConfig,
                config.hostNicknameFrames, config.senderNicknameFrames,
                hostAvatar, senderAvatar, hostPaint, senderPaint,
                hostNickname == null ? "" : hostNickname, senderNickname == null ? "" : senderNickname,
                config.hostNicknameConfig, config.senderNicknameConfig);

        // Frame i maps to dir/i.png and dir/i_mask.png, e.g. frame 3 gives 3.png and 3_mask.png.
        String[] framePaths = new String[config.frameCount];
        String[] maskPaths = new String[config.frameCount];
        for (int i = 0; i < config.frameCount; i++) {
            framePaths[i] = new File(dir, i + ".png").getPath();
            maskPaths[i] = new File(dir, i + "_mask.png").getPath();
        }
        // An fps of 0 or less falls back to 12; the interval is in integer milliseconds, so 12 fps
        // gives 1000 / 12 = 83 ms and 30 fps gives 33 ms.
        int fps = config.fps > 0 ? config.fps : 12;
        player = new FramePngSequencePlayer(framePaths, maskPaths, config.mainFrameIndices, this,
                1000 / fps, config.fullScreen, config.position, config.senderInfoStyle, config.loopCount);
        setVisibility(View.VISIBLE);
        if (listener != null) {
            listener.onStart();
        }
        player.startPlayback();
    }

    private static TextPaint nicknamePaint(FrameAnimationConfig.NicknameConfig config) {
        TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        // Text is drawn inside the frame matrix, so 28 is in frame-bitmap pixels and grows or
        // shrinks with the frame's scale.
        paint.setTextSize(28f);
        paint.setColor(Color.WHITE);
        if (config != null && !TextUtils.isEmpty(config.color)) {
            try {
                // Accepts strings that Color.parseColor knows, such as "#FF0000"; anything else
                // throws and the paint stays white.
                paint.setColor(Color.parseColor(config.color));
            } catch (IllegalArgumentException ignored) {
                // keeps white
            }
        }
        return paint;
    }

    /**
     * Stops the animation on the frame it shows; no completion is reported.
     */
    public void stop() {
        if (player != null) {
            // Only clears the running flag and drops the reference; frameBitmap is kept, so the
            // last frame stays on screen.
            player.running.set(false);
            player = null;
        }
    }

    /**
     * Stops and drops the frame and the avatars.
     */
    public void release() {
        stop();
        // Cleared before invalidate(), so the redraw finds no bitmap and draws nothing.
        frameBitmap = null;
        hostAvatar = null;
        senderAvatar = null;
        animationContext = null;
        invalidate();
    }

    /**
     * The player reached the last frame.
     */
    void onPlaybackEnd() {
        player = null;
        frameBitmap = null;
        invalidate();
        if (listener != null) {
            listener.onCompletion();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Bitmap bitmap = frameBitmap;
        // A width of 0 before layout would give a scale of 0, so drawing waits until the view has
        // been measured.
        if (bitmap == null || bitmap.isRecycled() || getWidth() == 0) {
            return;
        }
        // the frame fills the width, centred vertically
        float scale = getWidth() / (float) bitmap.getWidth();
        frameMatrix.setScale(scale, scale);
        frameMatrix.postTranslate(0f, (getHeight() - bitmap.getHeight() * scale) / 2f);
        canvas.save();
        canvas.concat(frameMatrix);
        bitmapPaint.setAlpha(255);
        canvas.drawBitmap(bitmap, 0f, 0f, bitmapPaint);
        // Avatar and nickname matrices apply on top of frameMatrix, so they are expressed in
        // frame-bitmap coordinates.
        drawAvatar(canvas, hostAvatar, layerMatrix, scaleMatrix, alpha);
        drawAvatar(canvas, senderAvatar, secondLayerMatrix, secondScaleMatrix, secondAlpha);
        FrameAnimationContext context = animationContext;
        if (context != null) {
            drawText(canvas, context.hostNickname, context.hostPaint, textMatrix, textAlpha);
            drawText(canvas, context.senderNickname, context.senderPaint, overlayMatrix, overlayAlpha);
        }
        canvas.restore();
    }

    private void drawAvatar(Canvas canvas, Bitmap avatar, Matrix matrix, Matrix scale, int alpha) {
        if (avatar == null || avatar.isRecycled() || matrix == null || alpha == 0) {
            return;
        }
        canvas.save();
        // The layer matrix is concatenated before the scale matrix, so the avatar is scaled first
        // and then placed.
        canvas.concat(matrix);
        if (scale != null) {
            canvas.concat(scale);
        }
        bitmapPaint.setAlpha(alpha);
        canvas.drawBitmap(avatar, 0f, 0f, bitmapPaint);
        canvas.restore();
    }

    private static void drawText(Canvas canvas, String text, TextPaint paint, Matrix matrix, int alpha) {
        if (TextUtils.isEmpty(text) || paint == null || matrix == null || alpha == 0) {
            return;
        }
        canvas.save();
        canvas.concat(matrix);
        // setAlpha rewrites the alpha of the paint's colour, so the full colour is saved here and
        // put back after drawing.
        int color = paint.getColor();
        paint.setAlpha(alpha);
        // A y of −top puts the top of the tallest glyphs at the matrix origin rather than at the
        // baseline.
        canvas.drawText(text, 0f, -paint.getFontMetrics().top, paint);
        paint.setColor(color);
        canvas.restore();
    }
}
