/*
 * Holds one particle's starting values and current state: initializers call the config methods to
 * set life, size, rotation, opacity, image and direction, configure places it at a point, and
 * activate stamps its start time and modifier list. Each frame, update compares elapsed time with
 * the time to live, runs the modifiers while alive and reports the resulting state. The scale
 * depends on both size and bitmap height, so it is only meaningful once configSize and configImage
 * have both run, in either order, and configImage must precede configure because the rectangle
 * uses the bitmap size.
 */
package com.cmcm.particle.model;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextUtils;

import com.cmcm.particle.modifiers.ParticleModifier;
import com.ralviria.recordlib.service.glrecoder.gles.Drawable2d;
import com.ralviria.recordlib.service.model.processor.GLRenderer;

import java.util.List;

public class Particle {
    private static final String tag = Particle.class.getSimpleName();

    /**
     * Returned by update; which of DEAD and UNUSED marks the early or late side of the lifetime
     * depends on its renderFlag argument.
     */
    public enum State {
        STATE_DEAD, STATE_ALIVE, STATE_UNUSED
    }

    /**
     * Values for mRenderType, with RENDER_OVER as the default.
     */
    public static final String RENDER_OVER = "over";

    public static final String RENDER_ADD = "add";

    /**
     * Direction stored exactly as configDirection receives it.
     */
    public float mLongitude = 0;
    public float mLatitude = 0;
    /**
     * Initial fields keep the values drawn at creation, while mAlpha, mRotation and mScale below
     * are the current values that the setters change.
     */
    public float mInitialLife = 0;
    public float mInitialSize = 0;
    public float mInitialAlpha = 1.0f;
    public float mInitialRotation = 0;

    /**
     * Holds the integer index chosen by configImage, stored as a float.
     */
    public float mInitialImageIndex = 0;
    public float mInitialVelocity = 0;
    public float mInitialX = 0;
    public float mInitialY = 0;

    /**
     * Bitmap-sized box centred on the initial point, filled in by configure.
     */
    private RectF mInitialRect = new RectF();

    /**
     * Time that update measures age from; set by activate.
     */
    public long mStartTime = 0;

    public String mRenderType = RENDER_OVER;

    public float mAlpha = 1.0f;

    public float mRotation = 0;

    public float mScale = 1.0f;

    public float mCurrentX = 0;
    public float mCurrentY = 0;

    private Matrix mMatrix;

    private Paint mPaint;

    /**
     * Life times 1000, compared in update against currentTime minus mStartTime.
     */
    private float mTimeToLive;

    private State mState;

    private List<ParticleModifier> mModifiers;
    private Context mContext;

    private ParticleBitmap mParticleBitmap;
    private float mBitmapWidth;
    private float mBitmapHeight;
    /**
     * Volatile so a write on one thread is seen by reads on another through hasCreateDrawable.
     */
    private volatile boolean mHasCreateDrawable = false;

    private int mSurfaceVisibleWidth;
    private int mSurfaceVisibleHeight;
    private Drawable2d mDrawable2d;

    private GLRenderer mGLRenderer;
    /**
     * Defaults to 1 and is volatile for the same cross-thread reason as mHasCreateDrawable.
     */
    private volatile float mRecSpeedRatios = 1.0f;

    public Particle(Context context) {
        mContext = context;
        mMatrix = new Matrix();
        mPaint = new Paint();
    }

    /**
     * Example: -0.2 becomes 0 and 1.5 becomes 1.
     */
    public void setAlpha(float alpha) {
        if (alpha <= 0) {
            alpha = 0;
        } else if (alpha > 1) {
            alpha = 1;
        }
        mAlpha = alpha;
    }

    /**
     * Turns a pixel height into a scale against the bitmap height: 64 px on a 32 px tall bitmap
     * gives 2; before configImage sets the height it is 0, so the float result is infinite, or NaN
     * for size 0, until configImage recomputes it.
     */
    public void setScale(float s) {
        if (s < 0) {
            s = 0;
        }
        mScale = s / mBitmapHeight;
    }

    public void setRotation(float rotation) {
        mRotation = rotation;
    }

    public void setDrawable2d(Drawable2d d) {
        mDrawable2d = d;
    }

    public void setGLRender(GLRenderer GLRender) {
        this.mGLRenderer = GLRender;
    }

    public void setSurfaceVisibleSize(int visibleWidth, int visibleHeight) {
        this.mSurfaceVisibleWidth = visibleWidth;
        this.mSurfaceVisibleHeight = visibleHeight;
    }

    public void setCreateDrawable(boolean hasCreateDrawable) {
        this.mHasCreateDrawable = hasCreateDrawable;
    }

    public boolean hasCreateDrawable() {
        return mHasCreateDrawable;
    }

    public void configRecSpeed(float recSpeed) {
        this.mRecSpeedRatios = recSpeed;
    }

    public float getRecSpeed() {
        return mRecSpeedRatios;
    }

    public void configLife(float life) {
        mInitialLife = life;
        // Example: life 1.5 gives a time to live of 1500.
        mTimeToLive = mInitialLife * 1000.0f;
    }

    public void configSize(float size) {

        StringBuilder logBuilder = new StringBuilder();

        logBuilder.append("   configSize: ").append(size).append("   dip2px(size):").append(dip2px(size));

        // Rounded to whole pixels by dip2px before becoming the scale.
        mInitialSize = dip2px(size);
        setScale(mInitialSize);
    }

    public void configRotation(float rotation) {
        mInitialRotation = rotation;
        setRotation(mInitialRotation);
    }

    public void configAlpha(float alpha) {
        mInitialAlpha = alpha;
        setAlpha(mInitialAlpha);
    }

    public void configImage(int index, ParticleBitmap particleBitmap) {
        mInitialImageIndex = index;
        mParticleBitmap = particleBitmap;
        // particleBitmap and its bitmap must be non-null; the width and height feed both the scale
        // and configure's rectangle.
        mBitmapWidth = mParticleBitmap.bitmap.getWidth();
        mBitmapHeight = mParticleBitmap.bitmap.getHeight();

        // Recomputed here because configSize may have run while the bitmap height was still 0.
        mScale = mInitialSize / mBitmapHeight;
        StringBuilder logBuilder = new StringBuilder();
        logBuilder.append(" configImage ")
                .append("  mScale:").append(mScale)
                .append("   mInitialSize:").append(mInitialSize)
                .append("   mBitmapHeight:").append(mBitmapHeight);
    }

    public void configDirection(float longitude, float latitude) {
        mLongitude = longitude;
        mLatitude = latitude;
    }

    public void configVelocity(float velocity) {
        mInitialVelocity = velocity;
    }

    public void configRenderType(String renderType) {
        mRenderType = renderType;
    }

    /**
     * Swaps only the bitmap; width, height, scale and rectangle keep the values from configImage,
     * and a null bitmap or empty name is ignored.
     */
    public void updateCurrentBitmap(ParticleBitmap bitmap) {
        if (bitmap == null || bitmap.bitmap == null || TextUtils.isEmpty(bitmap.name))
            return;
        mParticleBitmap = bitmap;
    }

    /**
     * Example: point (100, 50) with a 20 by 10 bitmap gives left 90, right 110, top 45, bottom 55.
     */
    public void configure(float x, float y) {
        mInitialX = x;
        mInitialY = y;
        mCurrentX = mInitialX;
        mCurrentY = mInitialY;

        mInitialRect.left = mInitialX - mBitmapWidth / 2;
        mInitialRect.right = mInitialRect.left + mBitmapWidth;
        mInitialRect.top = mInitialY - mBitmapHeight / 2;
        mInitialRect.bottom = mInitialRect.top + mBitmapHeight;

        // A set renderer rewrites the rectangle for the visible surface size, so
        // setSurfaceVisibleSize should run before this.
        if (mGLRenderer != null) {
            mGLRenderer.mapSurfaceRect(mSurfaceVisibleWidth, mSurfaceVisibleHeight, mInitialRect);
        }
    }

    public State getState() {
        return mState;
    }

    /**
     * Distance moved from the configured start point, from the current position.
     */
    public float getIncrementX() {
        return mCurrentX - mInitialX;
    }

    public float getIncrementY() {
        return mCurrentY - mInitialY;
    }

    public RectF getInitialRectF() {
        return mInitialRect;
    }

    /**
     * With renderFlag false, negative age is UNUSED, age from 0 up to below the time to live is
     * ALIVE, and age at or past it is DEAD; with renderFlag true those end states swap, so age 0
     * or less is DEAD and age past the time to live is UNUSED. Example: start 1000, time to live
     * 1500, current 2600 gives age 1600, DEAD without the flag and UNUSED with it.
     */
    public State update(long currentTime, boolean renderFlag, long startTime) {
        long age = currentTime - mStartTime;
        if (!renderFlag) {
            if (age >= mTimeToLive) {
                mState = State.STATE_DEAD;
            } else if (age < 0) {
                mState = State.STATE_UNUSED;
            } else {
                // activate must have run first so mModifiers is set; each modifier gets this
                // particle and the current time, in list order.
                for (int i = 0; i < mModifiers.size(); i++) {
                    mModifiers.get(i).apply(this, currentTime);
                }
                mState = State.STATE_ALIVE;
            }
        } else {
            if (age <= 0) {
                mState = State.STATE_DEAD;
            } else if (age > mTimeToLive) {
                mState = State.STATE_UNUSED;
            } else {
                for (int i = 0; i < mModifiers.size(); i++) {
                    mModifiers.get(i).apply(this, currentTime);
                }
                mState = State.STATE_ALIVE;
            }
        }
        return mState;
    }

    public void draw(Canvas canvas) {

    }

    /**
     * Keeps the passed list itself, not a copy, and returns this so calls can be chained.
     */
    public Particle activate(long startTime, List<ParticleModifier> modifiers) {
        mStartTime = startTime;
        mModifiers = modifiers;
        return this;
    }

    public ParticleBitmap getParticleBitmap() {
        return mParticleBitmap;
    }

    /**
     * Multiplies by the display density and rounds half up: 10 dp at density 2.75 gives 27.5 +
     * 0.5, cast to 28 px.
     */
    public int dip2px(float dpValue) {
        final float scale = mContext.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    public Drawable2d getDrawable2d() {
        return mDrawable2d;
    }
}
