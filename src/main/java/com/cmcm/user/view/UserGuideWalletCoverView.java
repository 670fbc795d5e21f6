/*
 * Shows a wallet guide overlay whose guide container plays an animation while the overlay is
 * visible. Visibility changes and detaching start or stop that animation. The first touch-down on
 * the wallet container, when a callback is set, stops the animation, hides the overlay and calls
 * onWalletClick.
 */
package com.cmcm.user.view;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.cmcm.shorts.R;

/**
 * 用户引导-》钱包蒙层
 *
 */

public class UserGuideWalletCoverView extends FrameLayout implements View.OnTouchListener {

    private Context context;
    private Animation animation;

    private Callback callback;

    public View guideContainer;
    public LinearLayout walletContainer;

    public interface Callback {
        void onWalletClick();
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public UserGuideWalletCoverView(@NonNull Context context) {
        this(context, null);
    }

    public UserGuideWalletCoverView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public UserGuideWalletCoverView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;

        // Attached to this view, so rootView is this FrameLayout itself and the ids are found
        // among its children.
        View rootView = LayoutInflater.from(context).inflate(R.layout.layout_user_wallet_guide_cover, this, true);

        guideContainer = rootView.findViewById(R.id.fl_guide_container);
        walletContainer = rootView.findViewById(R.id.ll_wallet_container);
        walletContainer.setOnTouchListener(this);
    }

    @Override
    protected void onVisibilityChanged(@NonNull View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if (visibility == VISIBLE) {
            startGuideAnimation();
        } else {
            stopGuideAnimation();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stopGuideAnimation();
    }

    public final void startGuideAnimation() {
        // Loads only when none is held; since stopping drops the instance, each start after a stop
        // loads a fresh one, and clearing first restarts it from the beginning.
        if (animation == null) {
            animation = AnimationUtils.loadAnimation(context, R.anim.body_dance_guide_anim);
        }

        guideContainer.clearAnimation();
        guideContainer.startAnimation(animation);
    }

    private void stopGuideAnimation() {
        if(animation != null){
            animation.cancel();
            animation = null;
        }

        if(guideContainer != null){
            guideContainer.clearAnimation();
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (v.getId()) {
            case R.id.ll_wallet_container:
                // Checking ACTION_DOWN fires the callback once per gesture, at first contact.
                if (callback != null && event.getAction() == MotionEvent.ACTION_DOWN) {
                    stopGuideAnimation();
                    setVisibility(GONE);
                    callback.onWalletClick();
                }
                break;
        }
        // Always true, so every touch on the wallet container is consumed, even with no callback
        // set.
        return true;
    }
}
