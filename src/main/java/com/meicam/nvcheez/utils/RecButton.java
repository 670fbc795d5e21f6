/*
 * Draws a circular record button as a ring around a filled disc, sized and coloured by one of
 * three statuses, and passes touches to a listener. setStatus drives the display. Moving to
 * recording plays a short grow-and-fade animation, then commits the status, re-runs init() for the
 * new radii and loops a breathing animation on the inner disc. The other two statuses switch at
 * once. setSize() derives the radii that onDraw reads, the animators only scale the inner radius
 * from its stored default, and the suspend status also draws a bitmap placed by a cached matrix.
 */
package com.meicam.nvcheez.utils;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.cmcm.shorts.R;

public class RecButton extends AppCompatImageView {

    private static final int ALPHA_ANIM_TIME = 200;
    /**
     * Length in milliseconds of the grow-and-fade that plays before the recording status takes
     * effect.
     */
    private static final int SWITCH_ANIM_TIME = 150;
    /**
     * Length in milliseconds of one half-cycle of the breathing loop; with REVERSE repeat mode a
     * full grow-and-shrink takes twice this.
     */
    private static final int BREATHE_ANIM_TIME = 500;
    private float outerCircleRadius;
    /**
     * The default radii hold the values setSize() picked for the current status; animators
     * multiply these rather than the live radii, so scaling never compounds from frame to frame.
     */
    private float defaultOuterCircleRadius;
    private float innerCircleRadius;
    private float defaultInnerCircleRadius;
    /**
     * Last touch position: each ACTION_MOVE reports it as the previous point and then overwrites
     * its fields in place, so the PointF handed to setTouchPoint is itself changed.
     */
    private PointF prePointF = new PointF(0,0);
    private OnTouchListener mListener;
    private Paint mPaint;
    private Context mContext;
    /**
     * During the switch animation this still holds the old status until the animation ends.
     */
    private int mStatus = STATUS_NOT_RECORD;
    private Bitmap mPauseBmp;
    private Matrix mMatrix;
    private ValueAnimator mSwitchAnimator, mBreatheAnimator;

    public static final int STATUS_NOT_RECORD = 0;
    public static final int STATUS_RECORDING = 1;
    public static final int STATUS_SUSPEND = 2;

    public RecButton(Context context) {
        super(context);
        mContext = context;
        init();
    }

    public RecButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        init();
    }

    public void setTouchPoint(PointF point) {
        prePointF = point;
    }

    public void setOnRecListener(OnTouchListener listener){
        mListener = listener;
    }

    /**
     * 初始化
     */
    private void init(){
        // Called again on every status change, so it also restores full opacity after the switch
        // animation lowered it and recomputes the radii for the new status.
        setScaleType(ScaleType.CENTER_INSIDE);
        setAlpha(1.0f);
        setSize();
    }

    /**
     * 设置大小
     */
    private void setSize(){
        // Ring thickness is outer minus inner: 10 units for recording (45 to 55) and for not
        // recording (35 to 45), and 3 units for suspend (42 to 45), each value converted by
        // Util.dip2px.
        if (mStatus == STATUS_RECORDING) {
            innerCircleRadius = Util.dip2px(mContext, 45);
            outerCircleRadius = Util.dip2px(mContext, 55);
        } else if (mStatus == STATUS_NOT_RECORD) {
            innerCircleRadius = Util.dip2px(mContext, 35);
            outerCircleRadius = Util.dip2px(mContext, 45);
        } else if (mStatus == STATUS_SUSPEND) {
            innerCircleRadius = Util.dip2px(mContext, 42);
            outerCircleRadius = Util.dip2px(mContext, 45);
        }
        defaultInnerCircleRadius= innerCircleRadius;
        defaultOuterCircleRadius = outerCircleRadius;
    }

    public int getStatus() {
        return mStatus;
    }

    /**
     * 设置状态
     */
    public void setStatus(final int status) {
        // Any running animation is stopped first, so a pending switch or breathing loop does not
        // keep changing the radii once a new status is requested.
        if (mBreatheAnimator!=null){
            mBreatheAnimator.cancel();
            mBreatheAnimator = null;
        }
        if (mSwitchAnimator !=null){
            mSwitchAnimator.cancel();
            mSwitchAnimator = null;
        }
        if (status==STATUS_RECORDING){
            // The scale runs from 1 to 1.5 on the current default inner radius; for a
            // not-recording default of 35 the disc grows to 52.5, while the outer radius is left
            // as it was.
            mSwitchAnimator = ValueAnimator.ofFloat(1f, 1.5f);
            mSwitchAnimator.setRepeatCount(0);
            mSwitchAnimator.setDuration(SWITCH_ANIM_TIME);
            mSwitchAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    float value = (Float)valueAnimator.getAnimatedValue();
                    innerCircleRadius = defaultInnerCircleRadius*value;
                    // Alpha runs from 1/(1*2)=0.5 down to 1/(1.5*2)≈0.33, so the button drops to
                    // half opacity as soon as the animation starts.
                    setAlpha(1/(value*2));
                    invalidate();
                }
            });
            mSwitchAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                    // Clicks are blocked for the length of the switch and turned back on when it
                    // ends or is cancelled.
                    setClickable(false);
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    setClickable(true);
                    // The status is committed only here, so getStatus() keeps reporting the old
                    // value during the 150 ms switch.
                    mStatus = status;
                    init();
                    // With the recording inner radius of 45 the disc pulses between 40.5 and
                    // 47.25, reversing each half-cycle until the next setStatus cancels it.
                    mBreatheAnimator = ValueAnimator.ofFloat(0.9f, 1.05f);
                    mBreatheAnimator.setRepeatCount(ValueAnimator.INFINITE);
                    mBreatheAnimator.setRepeatMode(ValueAnimator.REVERSE);
                    mBreatheAnimator.setDuration(BREATHE_ANIM_TIME);
                    mBreatheAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator valueAnimator) {
                            // This guard stops a still-running loop from resizing the disc once
                            // the status is no longer recording.
                            if (mStatus==STATUS_RECORDING) {
                                float value = (Float) valueAnimator.getAnimatedValue();
                                innerCircleRadius = defaultInnerCircleRadius * value;
                                invalidate();
                            }
                        }
                    });
                    mBreatheAnimator.start();
                }

                @Override
                public void onAnimationCancel(Animator animator) {
                    setClickable(true);
                }

                @Override
                public void onAnimationRepeat(Animator animator) {
                }
            });
            mSwitchAnimator.start();
        }else if (status==STATUS_NOT_RECORD){
            // Not recording and suspend take effect at once, with no animation; suspend first
            // loads the bitmap and matrix it will draw.
            setClickable(true);
             mStatus = status;
             init();
             invalidate();
        }else if (status==STATUS_SUSPEND){
            initPauseRes();
            mStatus = status;
            init();
            invalidate();
        }
    }

    private void initPauseRes(){
        if (mPauseBmp==null){
            mPauseBmp = BitmapFactory.decodeResource(mContext.getResources(), R.mipmap.nv_live_countdown);
        }
        if (mMatrix==null) {
            // The centring offset is computed once, from the view size at the first call, and then
            // reused; for a 100x100 view and a 40x40 bitmap the translation is (30, 30).
            int width = getWidth();
            int height = getHeight();
            int bmpWidth = mPauseBmp.getWidth();
            int bmpHeight = mPauseBmp.getHeight();
            int x = (width - bmpWidth) / 2;
            int y = (height - bmpHeight) / 2;
            mMatrix = new Matrix();
            mMatrix.setTranslate(x, y);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mPaint==null) {
            mPaint = new Paint();
        }
        if (mStatus == STATUS_NOT_RECORD){
            mPaint.setColor(Color.parseColor("#66FFFFFF"));
        } else if (mStatus == STATUS_RECORDING){
            mPaint.setColor(Color.parseColor("#66FFFFFF"));
        } else if (mStatus == STATUS_SUSPEND){
            mPaint.setColor(Color.parseColor("#66FFFFFF"));
        }
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.STROKE);
        // The ring is one stroke centred between the two radii: with inner 35 and outer 45 the
        // stroke is 10 wide at radius 40, covering 35 to 45.
        float newStroke = outerCircleRadius - innerCircleRadius;
        float adjustRadius = innerCircleRadius + newStroke/2;
        // The width, halved by integer division, is used for both coordinates, so the circles sit
        // at the vertical centre only when the view is square; a width of 101 gives 50.
        float center = getWidth()/2;
        mPaint.setStrokeWidth(newStroke);
        canvas.drawCircle(center, center, adjustRadius, mPaint);
        // Reset clears the STROKE style and the stroke width, so the inner circle is drawn filled.
        mPaint.reset();
        if (mStatus == STATUS_NOT_RECORD){
            mPaint.setColor(Color.parseColor("#FFFFFFFF"));
        } else if (mStatus == STATUS_RECORDING){
            mPaint.setColor(Color.parseColor("#29FFFFFF"));
        } else if (mStatus == STATUS_SUSPEND){
            mPaint.setColor(ContextCompat.getColor(getContext(), R.color.nv_colorThumbViewSelected));
        }
        mPaint.setAntiAlias(true);
        canvas.drawCircle(center, center, innerCircleRadius, mPaint);
        if (mStatus == STATUS_SUSPEND){
            initPauseRes();
            canvas.drawBitmap(mPauseBmp, mMatrix, null);
        }
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Without a listener, or while disabled, the view behaves like a plain image view.
        if (mListener==null)
            return super.onTouchEvent(event);
        if (!isEnabled())
            return super.onTouchEvent(event);
        float x = event.getX();
        float y = event.getY();
        // getAction() is compared without masking, so multi-pointer actions and cancel match no
        // case; every path still returns the result of the default handling.
        switch (event.getAction()){
            case MotionEvent.ACTION_DOWN:
                if (mListener!=null)
                    mListener.onTouchDown(new PointF(x, y));
                break;
            case MotionEvent.ACTION_MOVE:
                mListener.onDrag(prePointF, new PointF(x, y));
                prePointF.x = x;
                prePointF.y = y;
                break;
            case MotionEvent.ACTION_UP:
                 mListener.onTouchUp();
                 break;
        }
        return super.onTouchEvent(event);
    }

    /**
     * Receiver for press, release and drag callbacks; onDrag gets the stored previous point and a
     * new PointF for the current position.
     */
    public interface OnTouchListener{
        void onTouchDown(PointF point);
        void onTouchUp();
        void onDrag(PointF prePoint, PointF newPoint);

    }
}
