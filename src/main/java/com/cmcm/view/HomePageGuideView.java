/*
 * A dismissible guide overlay. Tapping its close image or its container tears it down through
 * dismiss. It then sends a "shorts_featured_guide" report that records which of the two was tapped
 * and the current account uid.
 */
package com.cmcm.view;

import android.animation.ValueAnimator;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.RelativeLayout;

import com.cm.common.run.MainThreadHandler;
import com.cm.kinfoc.BaseTracerImpl;
import com.cmcm.shorts.R;
import com.cmcm.user.account.AccountManager;

public class HomePageGuideView extends RelativeLayout implements View.OnClickListener {
    private boolean dismissed;
    private AlphaAnimation fadeAnimation;
    private OnGuideListener guideListener;
    private ValueAnimator moveAnimator;
    private ValueAnimator pulseAnimator;
    Runnable pendingHide;

    /**
     * Stops everything that could still touch the view before removing it. The queued pendingHide
     * runnable is unposted so it cannot fire later, and the fade and both animators are cancelled
     * only while still running. The view is then hidden and detached when its parent is a
     * ViewGroup. Each step checks its own state, so a second call does no extra work.
     */
    private void dismiss() {
        this.dismissed = true;
        if (this.pendingHide != null) {
            MainThreadHandler.removeCallbacks(this.pendingHide);
            this.pendingHide = null;
        }
        if (!(this.fadeAnimation == null || this.fadeAnimation.hasEnded())) {
            this.fadeAnimation.cancel();
        }
        if (!(this.moveAnimator == null || !this.moveAnimator.isRunning())) {
            this.moveAnimator.cancel();
        }
        if (!(this.pulseAnimator == null || !this.pulseAnimator.isRunning())) {
            this.pulseAnimator.cancel();
        }
        setVisibility(View.GONE);
        if (getParent() != null && (getParent() instanceof ViewGroup)) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }

    @Override
    public void onClick(View view) {
        int i;
        // The close image reports kid 2 and the container reports kid 1; any other id returns
        // before the report is built.
        switch (view.getId()) {
            case R.id.home_touch_close_img:
                dismiss();
                i = 2;
                break;
            case R.id.home_touch_container:
                dismiss();
                i = 1;
                break;
            default:
                return;
        }
        new BaseTracerImpl("shorts_featured_guide").set("kid", i).set("userid2", AccountManager.getInstance().getUid()).report();
    }

    public void setOnGuideListener(OnGuideListener guideListener2) {
        this.guideListener = guideListener2;
    }

    protected HomePageGuideView() {
        super(null);
    }

    public interface OnGuideListener {
    }

    public static class HomeGuideInfo {
        public Rect bounds = new Rect();
    }
}
