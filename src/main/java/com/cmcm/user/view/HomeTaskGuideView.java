/*
 * Shows an animated text bubble next to an anchor view and reports taps on its container through
 * Callback. show() stores the anchor's window position and width and the bubble container's
 * height, then registers a global layout listener. positionGuide turns those values into margins
 * for the text, restarts the animation and unregisters the listener. positionGuide also runs each
 * time the view becomes visible, recomputing margins from the last stored values, while hiding or
 * detaching cancels the animation.
 */
package com.cmcm.user.view;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.DimenUtils;

public class HomeTaskGuideView extends FrameLayout implements View.OnClickListener {
    public interface Callback {
        void onGuideClicked();
    }

    private Context context;
    private View container;
    private TextView textView;
    private Animation animation;

    /**
     * Filled by show(); until show() passes its checks they are zero, and positionGuide uses those
     * zeros.
     */
    private int anchorX;
    private int anchorY;
    private int anchorWidth;
    private int viewHeight;

    private Callback callback;

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public HomeTaskGuideView(@NonNull Context context) {
        this(context, null);
    }

    public HomeTaskGuideView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HomeTaskGuideView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        View layout = LayoutInflater.from(context).inflate(R.layout.view_home_task_guide, this, true);
        container = layout.findViewById(R.id.fl_guide_container);
        textView = (TextView) layout.findViewById(R.id.tv_task_pop);
        container.setOnClickListener(this);
    }

    /**
     * The listener is added before the validity checks, so it is registered even on the path that
     * hides the view; the first positionGuide run removes it.
     */
    public final void show(View bubbleContainer, View anchorView) {
        addLayoutListener();

        if (anchorView == null || bubbleContainer == null || anchorView.getWidth() <= 0 || bubbleContainer.getMeasuredWidth() <= 0) {
            setVisibility(View.GONE);
            return;
        }

        setVisibility(View.VISIBLE);

        int[] location = new int[2];
        anchorView.getLocationInWindow(location);
        anchorX = location[0];
        anchorY = location[1];
        anchorWidth = anchorView.getMeasuredWidth();
        // Only the bubble container's height is kept; its width is checked but never stored.
        viewHeight = bubbleContainer.getMeasuredHeight();
        // setText
        textView.setText(getResources().getString(R.string.doing_task_is_another_way_to_get));
    }

    ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            positionGuide();
        }
    };

    /**
     * Example: with anchorX 800, anchorWidth 120, text width 300, and dpToPx(48) + dpToPx(2)
     * giving 150, leftMargin = 800 + 60 - 300 + 150 = 710. With viewHeight 1920, anchorY 1700 and
     * a 72 px status bar, bottomMargin = 220 + 144 / 3 = 268, using integer division.
     */
    private void positionGuide() {
        int leftMargin = anchorX + this.anchorWidth / 2 - textView.getMeasuredWidth() + DimenUtils.dpToPx(48)
                + DimenUtils.dpToPx(2);
        int topMargin = DimenUtils.dpToPx(10);
        int bottomMargin = viewHeight - anchorY + 2 * DimenUtils.getStatusBarHeight() / 3;

        // The cast requires the text view's parent in the inflated layout to be a FrameLayout.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) textView.getLayoutParams();
        params.leftMargin = leftMargin;
        params.topMargin = topMargin;
        params.rightMargin = 0;
        params.bottomMargin = bottomMargin;
        textView.setLayoutParams(params);

        // startAnimation
        if (animation == null) {
            // Loaded lazily because stopGuideAnimation discards the previous instance.
            animation = AnimationUtils.loadAnimation(context, R.anim.body_dance_guide_anim);
        }
        // Clearing first makes each call restart the animation from its beginning.
        textView.clearAnimation();
        textView.startAnimation(animation);

        // Removing the listener here makes the layout-pass call one-shot, but direct calls from
        // onVisibilityChanged also reach this line.
        if (container != null) {
            container.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        }
    }

    private void addLayoutListener() {
        if (container != null) {
            container.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        }
    }

    @Override
    protected void onVisibilityChanged(@NonNull View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if(visibility != View.VISIBLE){
            stopGuideAnimation();
        } else {
            // Each return to VISIBLE repositions the bubble and restarts its animation.
            positionGuide();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stopGuideAnimation();
    }

    /**
     * Cancels the animation and drops it, so the next positionGuide loads a new instance.
     */
    private void stopGuideAnimation(){
        if (animation != null) {
            animation.cancel();
            animation = null;
        }
        if (textView != null) {
            textView.clearAnimation();
        }
    }

    /**
     * Only the container is registered with this listener; any other id is ignored.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fl_guide_container:
                if(callback != null){
                    callback.onGuideClicked();
                }
                break;
            default:
                break;
        }
    }
}
