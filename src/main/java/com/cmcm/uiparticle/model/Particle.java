/*
 * Holds one particle's mutable state, which initializers fill once and modifiers rewrite on each
 * update. updateState classifies the particle against its start time and lifetime and, only while
 * the particle is alive, runs every modifier in list order with the same timeline position.
 * setAlpha keeps alpha within 0..1, setScale stores scale relative to the bitmap height, and
 * dip2px converts dp to pixels using the context's display density.
 */
package com.cmcm.uiparticle.model;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;

import com.cmcm.uiparticle.modifiers.ParticleModifier;
import com.ralviria.recordlib.service.glrecoder.gles.Drawable2d;
import com.ralviria.recordlib.service.model.processor.GLRenderer;

import java.util.List;

public class Particle {
    private static final String TAG = "Particle";
    
    public float longitude = 0.0f;
    public float latitude = 0.0f;
    public float lifeSeconds = 0.0f;
    public float initialSize = 0.0f;
    public float initialAlpha = 1.0f;
    public float initialRotation = 0.0f;
    public float imageIndex = 0.0f;
    public float emitSpeed = 0.0f;
    public float originX = 0.0f;
    public float originY = 0.0f;
    /**
     * Milliseconds counterpart of lifeSeconds, set by LifeInitializer; updateState compares ages
     * against it.
     */
    public float lifeMillis;
    public RectF bounds = new RectF();
    /**
     * Timeline position, in the same milliseconds as the elapsed values passed to updateState and
     * the modifiers, at which the particle begins.
     */
    public long startTime = 0;
    public int repeatCount;
    public String endMarker = "over";
    public float alpha = 1.0f;
    public float rotation = 0.0f;
    /**
     * Ratio of the drawn size to bitmapHeight, not a size in pixels.
     */
    public float scale = 1.0f;
    public float currentX = 0.0f;
    public float currentY = 0.0f;
    public ParticleBitmap bitmap;
    public List<ParticleModifier> modifiers;
    public volatile boolean visible = false;
    /**
     * Bitmap：原始图片大小
     */
    public float bitmapWidth;
    public float bitmapHeight;

    public int groupId;

    private Context context;

    /**
     * Result of the latest updateState call.
     */
    public State state;

    private Matrix matrix;

    private Paint paint;
    public volatile float timeScale = 1f;
    public Drawable2d drawable;
    public GLRenderer renderer;

    public Particle(Context context) {
        this.context = context;
        matrix = new Matrix();

        paint = new Paint();
    }

    /**
     * For example, -0.2 becomes 0 and 1.3 becomes 1.
     */
    public final void setAlpha(float alpha) {
        this.alpha = alpha <= 0.0f ? 0.0f : alpha > 1.0f ? 1.0f : alpha;
    }

    /**
     * Turns a target height in pixels into a ratio: 96 with bitmapHeight 48 gives 2, and a
     * negative size becomes 0.
     */
    public final void setScale(float scale) {
        this.scale = (scale < 0 ? 0.0f : scale) / bitmapHeight;
    }

    public final float getOffsetX() {
        return currentX - originX;
    }

    public final float getOffsetY() {
        return currentY - originY;
    }

    public enum State {
        /**
         * 粒子未到达或者超过生命周期
         */
        STATE_DEAD,
        /**
         * 粒子正在生命周期中
         */
        STATE_ALIVE,

        /**
         * 粒子仅存在于时间上，还未运行
         */
        STATE_UNUSED
    }

    /**
     * Modifiers receive the absolute elapsed time, not the age, because each computes the age from
     * startTime itself.
     */
    public final State updateState(long elapsed, boolean isBackward) {
        State state = State.STATE_DEAD;
        int i;
        long particleAge = elapsed - startTime;

        // Backward mode swaps the boundaries: age 0 counts as dead and an age equal to lifeMillis
        // counts as alive, the reverse of forward mode, and an age beyond lifeMillis counts as
        // unused rather than dead.
        if (isBackward) {
            if (particleAge <= 0) {
                state = State.STATE_DEAD;
            } else if (particleAge > lifeMillis) {
                state = State.STATE_UNUSED;
            } else {
                // modifiers must be non-null here; an empty list leaves the particle as the
                // initializers set it.
                for (i = 0; i < modifiers.size(); i++) {
                    ParticleModifier modifier = modifiers.get(i);
                    modifier.apply(this, elapsed);
                }
                state = State.STATE_ALIVE;
            }
            this.state = state;
            return this.state;
        } else {
            // For example, with startTime 1000 and lifeMillis 500, elapsed 900 is unused, 1000
            // through 1499 is alive and 1500 is dead.
            if (particleAge >= lifeMillis) {
                state = State.STATE_DEAD;
            } else if (particleAge < 0) {
                state = State.STATE_UNUSED;
            } else {
                for (i = 0; i < modifiers.size(); i++) {
                    ParticleModifier modifier = modifiers.get(i);
                    modifier.apply(this, elapsed);
                }
                state = State.STATE_ALIVE;
            }
        }

        this.state = state;
        return this.state;

    }

    /**
     * Rounds by adding 0.5 before truncating, so 10 dp at density 2.75 gives 27.5 + 0.5, which
     * becomes 28.
     */
    public final int dip2px(float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }
}
