/*
 * Shows the auto-focus frame image and animates it through a chain of stages numbered 0 to 8.
 * playStage starts one ViewPropertyAnimator step and hands it a FocusAnimatorListener, whose end
 * callback calls playStage with the next number, so a single call with 0 runs the whole sequence.
 * The public fields hold the frame image's intrinsic size, a focus point stored by setFocusCenter,
 * and bounds that come from setPreviewSize or, until that is called, from the parent on each
 * layout.
 */
package com.cmcm.view;

import android.animation.Animator;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.cmcm.shorts.R;

public class CameraFocusView extends ImageView{
    public int drawableHeight;
    public int drawableWidth;
    public int focusX;
    public int focusY;
    /** Bounds the frame moves in: the preview size once set, else the parent's size as of the last layout. */
    public int parentWidth;
    public int parentHeight;
    private boolean hasPreviewSize;

    public CameraFocusView(Context context){
        super(context);
        loadDrawableSize();
    }

    public CameraFocusView(Context context, AttributeSet attrs){
        super(context, attrs);
        loadDrawableSize();
    }

    public CameraFocusView(Context context, AttributeSet attrs, int defStyleAttr){
        super(context, attrs, defStyleAttr);
        loadDrawableSize();
    }

    @TargetApi(21)
    public CameraFocusView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes){
        super(context, attrs, defStyleAttr, defStyleRes);
        loadDrawableSize();
    }

    /**
     * Reads the intrinsic size of the focus frame drawable; every constructor calls this right
     * after super.
     */
    private void loadDrawableSize(){
        Drawable drawable = getResources().getDrawable(R.drawable.camera_auto_focus);
        this.drawableWidth = drawable.getIntrinsicWidth();
        this.drawableHeight = drawable.getIntrinsicHeight();
    }

    // Runs one stage of the focus animation; each stage starts the next one when it ends.
    public final void playStage(int stage){
        // Trace from 0: grow to 1.2 at half alpha, shrink to 0.9, settle at 1.0 (200 ms each),
        // then alpha pulses 0.5, 1.0, 0.5, 1.0 (500 ms each), grow to 1.2 at alpha 0.7, and
        // finally shrink to zero and vanish. Stage 8's listener then asks for 9, which hits
        // default and stops; any number outside 0 to 8 likewise only cancels.
        CameraFocusView.FocusAnimatorListener listener = new CameraFocusView
                .FocusAnimatorListener(stage);
        switch (stage){
            default:
                animate().cancel();
                return;
            case 0:
                animate().scaleX(1.2F).scaleY(1.2F).alpha(0.5F).setDuration(200L).setListener
                        (listener).start();
                return;
            case 1:
                animate().scaleX(0.9F).scaleY(0.9F).alpha(0.9F).setDuration(200L).setListener
                        (listener).start();
                return;
            case 2:
                animate().scaleX(1.0F).scaleY(1.0F).alpha(0.9F).setDuration(200L).setListener
                        (listener).start();
                return;
            case 3:
                animate().alpha(0.5F).setDuration(500L).setListener(listener)
                        .start();
                return;
            case 4:
                animate().alpha(1.0F).setDuration(500L).setListener(listener)
                        .start();
                return;
            case 5:
                animate().alpha(0.5F).setDuration(500L).setListener(listener)
                        .start();
                return;
            case 6:
                animate().alpha(1.0F).setDuration(500L).setListener(listener)
                        .start();
                return;
            case 7:
                animate().scaleX(1.2F).scaleY(1.2F).alpha(0.7F).setDuration(200L).setListener
                        (listener).start();
                return;
            // Stage 8 falls out of the switch into the shrink-and-fade step below.
            case 8:
        }
        animate().scaleX(0.0F).scaleY(0.0F).alpha(0.0F).setDuration(200L).setListener
                (listener).start();
    }

    /**
     * Once setPreviewSize has run, the flag is never cleared, so later layouts stop overwriting
     * the bounds; before that each layout refreshes them, and a parent that isn't a View leaves
     * them unchanged.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom){
        super.onLayout(changed, left, top, right, bottom);
        if (!this.hasPreviewSize && getParent() instanceof View) {
            View parent = (View) getParent();
            this.parentWidth = parent.getWidth();
            this.parentHeight = parent.getHeight();
        }
    }

    /** The preview surface's size bounds where the frame may be placed. */
    public final void setPreviewSize(int width, int height){
        this.parentWidth = width;
        this.parentHeight = height;
        this.hasPreviewSize = true;
    }

    /**
     * Only stores the point; it neither moves the view nor starts an animation.
     */
    public final void setFocusCenter(int x, int y){
        this.focusX = x;
        this.focusY = y;
    }

    /**
     * A new listener is made for each stage and remembers which stage to start next.
     */
    final class FocusAnimatorListener implements Animator.AnimatorListener{
        /**
         * Animator reports a cancel with onAnimationCancel followed by onAnimationEnd, so this
         * flag keeps a cancelled stage from starting the next one.
         */
        private boolean cancelled;
        private int nextStage;

        FocusAnimatorListener(int stage){
            this.nextStage = (stage + 1);
        }

        public final void onAnimationCancel(Animator animation){
            this.cancelled = true;
        }

        public final void onAnimationEnd(Animator animation){
            if (!this.cancelled) CameraFocusView.this.playStage(this.nextStage);
        }

        public final void onAnimationRepeat(Animator animation){
        }

        public final void onAnimationStart(Animator animation){
        }
    }
}
