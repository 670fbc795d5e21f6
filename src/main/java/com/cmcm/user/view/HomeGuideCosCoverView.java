/*
 * Shows an image and a text bubble placed relative to a target view, pulses them with an
 * animation, and reports taps on a click area through Callback. show() records the target's window
 * position and measured size, along with the bubble container's measured size. It then registers a
 * one-shot global layout listener. On the next layout pass that listener turns the stored numbers
 * into margins for the container, sizes the click area to match the target, starts the animation
 * and unregisters itself. Becoming hidden or detached stops the animation, and becoming visible
 * restarts it.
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
import android.widget.ImageView;
import android.widget.TextView;

import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.DimenUtils;

public class HomeGuideCosCoverView extends FrameLayout implements View.OnClickListener {
    public interface Callback {
        void onCosClick();
    }

    private Context context;
    private View container;
    private Animation animation;

    /**
     * Target position and size, filled by show() and read only by the layout listener; they stay
     * zero until show() passes its checks.
     */
    private int anchorX;
    private int anchorY;
    private int anchorViewWidth;
    private int anchorViewHeight;
    /**
     * Holds the bubble container's measured width, not the target's; the right margin is measured
     * from it.
     */
    private int anchorWidth;
    private int bubbleHeight;

    /**
     * Also set through setCallback; while it is null, taps on the click area do nothing.
     */
    public Callback callback;

    private View clickView;
    private ImageView iconImage;
    private TextView descText;

    public void setCallback(Callback callback) {
        this.callback = callback;
    }


    public HomeGuideCosCoverView(@NonNull Context context) {
        this(context, null);
    }

    public HomeGuideCosCoverView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HomeGuideCosCoverView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;

        // Inflated with attachToRoot true, so the returned view is this FrameLayout and the
        // lookups below search its new children.
        View layout = LayoutInflater.from(context).inflate(R.layout.layout_get_more_cos_guide, this, true);
        container = layout.findViewById(R.id.fl_guide_container);
        clickView = layout.findViewById(R.id.iv_guide_click);
        iconImage = (ImageView) layout.findViewById(R.id.iv_iconImg);
        descText = (TextView) findViewById(R.id.tv_desc);
        clickView.setOnClickListener(this);
        // The image is always the single fixed drawable returned by getResId.
        iconImage.setBackgroundResource(getResId());
    }

    public final void show(View bubbleContainer, View targetView) {
        // A missing view, or a target or bubble with zero width because it is not yet laid out,
        // hides the overlay and registers no listener, so no margins are computed from zeros.
        if (targetView == null || bubbleContainer == null || targetView.getWidth() <= 0 || bubbleContainer.getMeasuredWidth() <= 0) {
            setVisibility(View.GONE);
            return;
        }

        // The listener only fires on a later layout pass, and by then the fields below have been
        // filled in this same call.
        addLayoutListener();
        setVisibility(View.VISIBLE);

        int[] location = new int[2];
        targetView.getLocationInWindow(location);
        anchorX = location[0];
        anchorY = location[1];
        anchorViewWidth = targetView.getMeasuredWidth();
        anchorViewHeight = targetView.getMeasuredHeight();
        anchorWidth = bubbleContainer.getMeasuredWidth();
        bubbleHeight = bubbleContainer.getMeasuredHeight();
        // settext
        descText.setText(getResources().getString(R.string.click_to_see_my_cos));
    }
    private void addLayoutListener() {
        if (container != null) {
            container.getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);
        }
    }
    private void removeLayoutListener() {
        if (container != null) {
            container.getViewTreeObserver().removeOnGlobalLayoutListener(globalLayoutListener);
        }
    }

    /**
     * Example: if anchorWidth is 1080, anchorX is 900, the target is 100 wide and dpToPx(17)
     * returns 51, then rightMargin = 1080 - 900 - 50 - 51 = 79; with bubbleHeight 1920 and anchorY
     * 1700, bottomMargin is 220.
     */
    ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            int extraWidth = anchorViewWidth;

            int rightMargin = anchorWidth - anchorX - extraWidth / 2 - DimenUtils.dpToPx(17.0F);
            int bottomMargin = bubbleHeight - anchorY;

            // The cast requires the container's parent in the inflated layout to be a FrameLayout.
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) container.getLayoutParams();
            params.leftMargin = 0;
            params.topMargin = 0;
            params.rightMargin = rightMargin;
            params.bottomMargin = bottomMargin;
            container.setLayoutParams(params);

            // The click area takes the target's exact measured size, so a tap over the highlighted
            // target reaches onCosClick.
            int clickViewWidth = anchorViewWidth;
            int clickViewHeight = anchorViewHeight;
            FrameLayout.LayoutParams clickParams = (FrameLayout.LayoutParams) clickView.getLayoutParams();
            clickParams.width = clickViewWidth;
            clickParams.height = clickViewHeight;
            clickView.setLayoutParams(clickParams);


            // The animation starts only after the margins are applied, and removing the listener
            // makes this run once per show() call.
            startGuideAnimation();
            removeLayoutListener();
        }
    };

    /**
     * stopGuideAnimation discards the animation object, so each return to VISIBLE loads a fresh
     * one and starts it from the beginning.
     */
    @Override
    protected void onVisibilityChanged(@NonNull View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if(visibility != View.VISIBLE){
            stopGuideAnimation();
        } else {
            startGuideAnimation();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stopGuideAnimation();
        removeLayoutListener();
    }

    /**
     * The animation is loaded lazily, and clearAnimation before startAnimation restarts it rather
     * than leaving a stale one attached.
     */
    private void startGuideAnimation() {
        if (animation == null) {
            animation = AnimationUtils.loadAnimation(context, R.anim.body_dance_guide_anim);
        }
        container.clearAnimation();
        container.startAnimation(animation);
    }

    /**
     * Cancels the animation and drops it, so the next start reloads it from the resource.
     */
    private void stopGuideAnimation(){
        if (animation != null) {
            animation.cancel();
            animation = null;
        }
        if (container != null) {
            container.clearAnimation();
        }
    }

    /**
     * Only the click area has this listener set; any other id falls to the default branch and is
     * ignored.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_guide_click:
                if(callback != null){
                    callback.onCosClick();
                }
                break;
            default:
                break;
        }
    }

    private int getResId() {
        return R.drawable.guide_cos_img;
    }
}
