/*
 * Holds the render state of one moving bitmap sprite: its bitmap, speed, size, alpha and lifetime,
 * plus timing windows for alpha, scale and translate animations. init must run after the speed is
 * set, because it sizes the sprite against the screen height and derives the lifetime from speedY.
 * On each frame, update decides from the play time whether the sprite is still alive, and modify
 * hands the bean to every registered modifier so that it can change the fields. setAnimation
 * registers at most one modifier per animation kind, and the clear methods remove them again.
 */
package com.cmcm.bodydance.msg.bean;

import android.graphics.Bitmap;
import android.graphics.RectF;

import com.cmcm.bodydance.animation.AlphaAnimation;
import com.cmcm.bodydance.animation.BaseAnimation;
import com.cmcm.bodydance.animation.ScaleAnimation;
import com.cmcm.bodydance.animation.TranslateAnimation;
import com.cmcm.bodydance.animation.modifier.AlphaModifier;
import com.cmcm.bodydance.animation.modifier.BaseModifier;
import com.cmcm.bodydance.animation.modifier.ScaleModifier;
import com.cmcm.bodydance.animation.modifier.TranslateModifier;
import com.ralviria.recordlib.service.glrecoder.gles.Drawable2d;

import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BodyRenderBean implements Serializable, Cloneable {

    private static final String TAG = "BodyRenderBean";

    public static final int STATE_ALIVE = 1;
    public static final int STATE_DEAD = 2;

    /**
     * Keys into mModifiers. Each kind holds at most one modifier, so a new animation of the same
     * kind replaces the old one.
     */
    private static final String ANIMATE_ALPHA = "alpha";
    private static final String ANIMATE_TRANSLATE = "translation";
    private static final String ANIMATE_SCALE = "scale";

    //1 图片唯一ID
    private int id;
    //2 图片在第几个通道


    private int track;

    //2 图片名称
    private String bitmapName;

    //3 图片运动速度矢量
    private Speed mSpeed = new Speed();

    //1 画面外观
    private Bitmap bitmap;
    //初始大小 比例分之一
    private volatile float mInitialSize = 0;

    private float timestamp;
    //是否镜像
    private boolean mirrored;

    private float appearTime;
    private float hotTopTime;
    private float hotBottomTime;

    /**
     * update treats the sprite as dead once the play time reaches mLifeStartTime + mLifeTime.
     */
    private volatile float mLifeStartTime = 0;
    private volatile float mLifeTime = 0;


    //记录状态
    private volatile int mState = STATE_DEAD;


    /**
     * Set only by init. setScale and the lifetime formula divide against it, so it stays 0 before
     * init and setScale then yields 0.
     */
    private int mScreenHeight = 0;

    private volatile boolean isRemove = false;

    /**
     * Set once by init to the same value as mScale, and kept after setScale overwrites mScale.
     */
    private volatile float mInitialScale;
    private volatile float mScale = 1.0f;
    private volatile float mScaleDuration = 0;
    /**
     * A start and end of -1 mean no scale animation is registered, and clearScaleAnim restores
     * these values. The alpha and translate fields below follow the same rule.
     */
    private volatile float mScaleStartTime = -1;
    private volatile float mScaleEndTime = -1;

    //Alpha
    private volatile float mInitialAlpha = 1.0f;
    private volatile float mAlpha = 1.0f;
    private volatile float mAlphaDuration = 0;
    private volatile float mAlphaStartTime = -1;
    private volatile float mAlphaEndTime = -1;

    //Translate
    private volatile float mTranslateDuration = 0;
    private volatile float mTranslateStartTime = -1;
    private volatile float mTranslateEndTime = -1;


    /**
     * Play time of the previous update; 0 means it has not been seeded yet.
     */
    private long mLastTime;

    private Drawable2d mDrawable2d;
    private boolean hasCreateDrawable;

    /**
     * A ConcurrentHashMap, so modify can iterate while entries are added or removed without a
     * ConcurrentModificationException.
     */
    private Map<String, BaseModifier> mModifiers = new ConcurrentHashMap<>();

    private float mInitialX, mInitialY;

    private float mIncreaseX;
    private float mIncreaseY;

    /**
     * Kept only so that updateScaleAnimValues can push new values into the last registered scale
     * animation.
     */
    private ScaleAnimation mScaleAnimation;

    /**
     * When set, update extends mLifeTime by each elapsed interval, so the death time stays the
     * same distance ahead of the clock.
     */
    private volatile boolean isIncreaseLifeTime;

    private boolean isPause;

    //是否需要染色
    private volatile boolean isChangeColor;
    private volatile boolean hasSetChangeColor;

    private int mSurfaceHeight;

    private RectF mInitialRectF;

    public BodyRenderBean() {
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setTrack(int track) {
        this.track = track;
    }

    public void setBitmapName(String bitmapName) {
        this.bitmapName = bitmapName;
    }

    public void setSpeed(float speedX, float speedY, float speedZ) {
        mSpeed.speedX = speedX;
        mSpeed.speedY = speedY;
        mSpeed.speedZ = speedZ;
    }

    public void setTimestamp(float timestamp) {
        this.timestamp = timestamp;
    }

    public void setMirrored(boolean mirrored) {
        this.mirrored = mirrored;
    }

    public void setAppearTime(float appearTime) {
        this.appearTime = appearTime;
    }

    public void setHotTopTime(float hotTopTime) {
        this.hotTopTime = hotTopTime;
    }

    public void setHotBottomTime(float hotBottomTime) {
        this.hotBottomTime = hotBottomTime;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /**
     * Negative input is clamped to 0, then converted as in init: scale * screen height / bitmap
     * height. For example, 0.5 with screen 1920 and bitmap 480 gives 2.0. A bitmap must be set,
     * and a prior init must have set the screen height for the result to be nonzero.
     */
    public void setScale(float scale) {
        if (scale <= 0) {
            scale = 0;
        }
        scale = scale * mScreenHeight / bitmap.getHeight();
        mScale = scale;
    }

    public void setScaleDuration(float scaleDuration) {
        this.mScaleDuration = scaleDuration;
    }

    /**
     * Clamps to [0, 1], so 1.4 stores 1.0 and -0.2 stores 0.0.
     */
    public void setAlpha(float alpha) {
        if (alpha > 1.0f) {
            alpha = 1.0f;
        } else if (alpha < 0.0f) {
            alpha = 0.0f;
        }
        this.mAlpha = alpha;
    }

    public void setAlphaDuration(float mAlphaDuration) {
        this.mAlphaDuration = mAlphaDuration;
    }

    public void setDrawable2D(Drawable2d drawable2d) {
        this.mDrawable2d = drawable2d;
    }

    public void setCreateDrawable(boolean createDrawable) {
        hasCreateDrawable = createDrawable;
    }

    public void setState(int state) {
        this.mState = state;
    }

    public void setIncreaseX(float mIncreaseX) {
        this.mIncreaseX = mIncreaseX;
    }


    public void setIncreaseY(float mIncreaseY) {
        this.mIncreaseY = mIncreaseY;
    }

    public void setLifeStartTime(long lifeStartTime) {
        this.mLifeStartTime = lifeStartTime;
    }

    public void setLifeTime(float mLifeTime) {
        this.mLifeTime = mLifeTime;
    }

    /**
     * The end time is the start plus the current alpha duration, so setAlphaDuration must come
     * first; setAnimation keeps that order.
     */
    public void setAlphaStartTime(long alphaStartTime) {
        this.mAlphaStartTime = alphaStartTime;
        this.mAlphaEndTime = mAlphaStartTime + mAlphaDuration;
    }

    /**
     * Same rule for scale: set the duration before the start, or the end time is built from the
     * old duration.
     */
    public void setScaleStartTime(long scaleStartTime) {
        this.mScaleStartTime = scaleStartTime;
        this.mScaleEndTime = mScaleStartTime + mScaleDuration;
    }

    private void setTranslateDuration(float mTranslateDuration) {
        this.mTranslateDuration = mTranslateDuration;
    }

    /**
     * Same rule for translate. Its only caller, setAnimation, sets the duration first.
     */
    private void setTranslateStartTime(float mTranslateStartTime) {
        this.mTranslateStartTime = mTranslateStartTime;
        this.mTranslateEndTime = mTranslateStartTime + mTranslateDuration;
    }

    public void isIncreaseLifeTime(boolean isAdd) {
        isIncreaseLifeTime = isAdd;
    }

    public void isChangeColor(boolean isChangeColor) {
        this.isChangeColor = isChangeColor;
    }


    public void hasSetChangeColor(boolean isSet) {
        this.hasSetChangeColor = isSet;
    }


    public void isPause(boolean isPause) {
        this.isPause = isPause;
    }


    public void isRemove(boolean status) {
        this.isRemove = status;
    }

    public boolean isRemove() {
        return this.isRemove;
    }

    public boolean isPause() {
        return this.isPause;
    }

    public int getId() {
        return id;
    }

    public int getTrack() {
        return track;
    }

    public String getBitmapName() {
        return bitmapName;
    }

    public Speed getSpeed() {
        return mSpeed;
    }

    public float getTimestamp() {
        return timestamp;
    }

    public boolean isMirrored() {
        return mirrored;
    }

    public float getAppearTime() {
        return appearTime;
    }

    public float getHotTopTime() {
        return hotTopTime;
    }

    public float getHotBottomTime() {
        return hotBottomTime;
    }

    /**
     * 获取初始大小
     **/
    public float getInitialScale() {
        return mInitialScale;
    }

    public float getScale() {
        return mScale;
    }

    public float getScaleTime() {
        return mScaleDuration;
    }

    /**
     * 获取初始透明度
     **/
    public float getInitialAlpha() {
        return mInitialAlpha;
    }

    public float getAlpha() {
        return mAlpha;
    }

    public float getAlphaTime() {
        return mAlphaDuration;
    }

    public float getInitialSize() {
        return mInitialSize;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    /**
     * Returns 0 instead of reading dimensions when no bitmap is set; getBitHeight does the same.
     */
    public int getBitWidth() {
        if (bitmap == null) {
            return 0;
        }
        return bitmap.getWidth();
    }

    public int getBitHeight() {
        if (bitmap == null) {
            return 0;
        }
        return bitmap.getHeight();
    }

    public float getLifeStartTime() {
        return mLifeStartTime;
    }


    public float getIncreaseX() {
        return mIncreaseX;
    }


    public float getIncreaseY() {
        return mIncreaseY;
    }

    public RectF getInitialRectF() {
        return mInitialRectF;
    }

    public void setInitialRectF(RectF initialRectF) {
        this.mInitialRectF = initialRectF;
    }

    public Drawable2d getDrawable2d() {
        return mDrawable2d;
    }

    public boolean hasCreateDrawable() {
        return hasCreateDrawable;
    }

    public int getState() {
        return mState;
    }

    public float getAlphaStartTime() {
        return mAlphaStartTime;
    }

    public float getAlphaEndTime() {
        return mAlphaEndTime;
    }

    public float getScaleStartTime() {
        return mScaleStartTime;
    }

    public float getScaleEndTime() {
        return mScaleEndTime;
    }

    public boolean isIncreaseLifeTime() {
        return isIncreaseLifeTime;
    }

    public boolean isAlive() {
        return mState == STATE_ALIVE;
    }

    public boolean isChangeColor() {
        return this.isChangeColor;
    }

    public boolean hasSetChangeColor() {
        return hasSetChangeColor;
    }


    public float getTranslateEndTime() {
        return mTranslateEndTime;
    }


    public float getTranslateStartTime() {
        return mTranslateStartTime;
    }

    public float getScreenHeight() {
        return mScreenHeight;
    }

    public float getSurfaceHeight() {
        return mSurfaceHeight;
    }


    @Override
    public BodyRenderBean clone() {
        // Shallow copy from Object.clone. The copy shares the Speed, the modifier map, the bitmap,
        // the Drawable2d and the initial rect with the original, so changing the speed or adding
        // an animation on one affects both.
        BodyRenderBean bean = null;
        try {
            bean = (BodyRenderBean) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return bean;
    }

    /**
     * Does nothing when bitmap is null. Otherwise it stores the start point and heights, and sets
     * mScale and mInitialScale to defaultScale * screenHeight / bitmap height. For example, 0.2 on
     * a 1920 screen with a 384 bitmap gives 1.0.
     */
    public void init(float startX, float startY, Bitmap bitmap, float defaultScale, int screenHeight, int surfaceHeight) {
        if(bitmap == null){
            return;
        }
        mInitialX = startX;
        mInitialY = startY;
        mScreenHeight = screenHeight;
        mSurfaceHeight = surfaceHeight;
        this.bitmap = bitmap;
        mInitialSize = defaultScale;
        mScale = defaultScale * mScreenHeight / bitmap.getHeight();
        mInitialScale = mScale;
        // Lifetime is the screen height plus the bitmap height, divided by speedY times the screen
        // height, times 1000. For example, screen 1000, bitmap 200 and speedY 0.5 give 1200 / 500
        // * 1000 = 2400. When speedY is 0, the guard keeps the earlier mLifeTime.
        if (mSpeed.speedY != 0) {
            mLifeTime = (mScreenHeight + bitmap.getHeight()) / (mSpeed.speedY * mScreenHeight) * 1000;
        }

        // The rect is centred on startX and uses the unscaled bitmap size. Integer halving drops a
        // pixel for odd widths: width 101 gives startX-50 to startX+50.
        mInitialRectF = new RectF();
        mInitialRectF.left = startX - (bitmap.getWidth() / 2);
        mInitialRectF.right = startX + (bitmap.getWidth() / 2);
        mInitialRectF.top = startY;
        mInitialRectF.bottom = mInitialRectF.top + bitmap.getHeight();

    }

    /**
     * Stores and returns STATE_DEAD once playTime reaches mLifeStartTime + mLifeTime, and
     * STATE_ALIVE before that. With start 1000 and lifetime 2400, the sprite is alive through 3399
     * and dead at 3400.
     */
    public int update(long playTime) {
        // The first call seeds mLastTime so that the first delta is zero. A playTime of 0 leaves
        // it unseeded, and the next call seeds it again.
        if (mLastTime == 0) {
            mLastTime = playTime;
        }
        if (isIncreaseLifeTime) {
            mLifeTime += playTime - mLastTime;
        }
        int state = (playTime >= mLifeStartTime + mLifeTime ? STATE_DEAD : STATE_ALIVE);
        this.mState = state;

        mLastTime = playTime;
        return state;
    }

    /**
     * Passes this bean, the current time and the max duration to each registered modifier. They
     * run in the order the map yields, not in the order they were registered.
     */
    public void modify(long currentMilliSeconds, long maxDuringTime) {

        for (BaseModifier modifier : mModifiers.values()) {
            modifier.modify(this, currentMilliSeconds, maxDuringTime);
        }
    }

    /**
     * Null and unrecognised animation types are ignored. Durations are multiplied by 1000 (0.5
     * becomes 500) and set before the start time, so the end time comes out right.
     */
    public void setAnimation(BaseAnimation animation) {
        if (animation == null) {
            return;
        }

        if (animation instanceof AlphaAnimation) {
            setAlphaDuration(animation.config.duration * 1000);
            setAlphaStartTime(animation.startTime);

            BaseModifier modifier = new AlphaModifier(animation.config);
            mModifiers.put(ANIMATE_ALPHA, modifier);
            return;
        }

        if (animation instanceof ScaleAnimation) {
            mScaleAnimation = (ScaleAnimation) animation;
            setScaleDuration(animation.config.duration * 1000);
            setScaleStartTime(animation.startTime);

            BaseModifier modifier = new ScaleModifier(animation.config);
            mModifiers.put(ANIMATE_SCALE, modifier);

            return;
        }

        if (animation instanceof TranslateAnimation) {
            setTranslateDuration(animation.config.duration * 1000);
            setTranslateStartTime(animation.startTime);

            BaseModifier modifier = new TranslateModifier(animation.config);
            mModifiers.put(ANIMATE_TRANSLATE, modifier);

            return;
        }
    }


    /**
     * Acts only if a translate modifier is registered, then restores duration 0 and start and end
     * -1, matching the defaults. clearAlphaAnim and clearScaleAnim follow the same pattern.
     */
    public void clearTranslateAnim() {
        if (mModifiers.containsKey(ANIMATE_TRANSLATE)) {
            mTranslateDuration = 0;
            mTranslateStartTime = -1;
            mTranslateEndTime = -1;
            mModifiers.remove(ANIMATE_TRANSLATE);
        }
    }


    public void clearAlphaAnim() {
        if (mModifiers.containsKey(ANIMATE_ALPHA)) {
            mAlphaDuration = 0;
            mAlphaStartTime = -1;
            mAlphaEndTime = -1;
            mModifiers.remove(ANIMATE_ALPHA);
        }
    }


    public void clearScaleAnim() {
        if (mModifiers.containsKey(ANIMATE_SCALE)) {
            mScaleDuration = 0;
            mScaleStartTime = -1;
            mScaleEndTime = -1;
            mModifiers.remove(ANIMATE_SCALE);
        }
    }

    public void clearAllAnim() {
        clearTranslateAnim();
        clearScaleAnim();
        clearAlphaAnim();
    }


    /**
     * Forwards the values only when a scale animation was registered and the array is non-null;
     * otherwise the call does nothing.
     */
    public void updateScaleAnimValues(float[] values) {
        if (mScaleAnimation != null && values != null) {
            mScaleAnimation.setValues(values);
        }
    }


    /**
     * 向量类
     **/
    public static class Speed implements Serializable {
        /**
         * One instance per bean, shared with its clones. init reads speedY to derive the lifetime.
         */
        public float speedX;
        public float speedY;
        public float speedZ;
    }
}
