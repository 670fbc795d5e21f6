/*
 * Shows three invite steps side by side (left, middle, right) from one inflated layout, and lets a
 * caller set each step's status label, avatar, connector image and dimming one column at a time.
 * The constructor looks up each column's child views once and shifts the left column by a negative
 * margin worked out from the screen width. Status "1" starts a looping pulse on that column's
 * label, but only once the label has a width; onLayout calls the status setter again so the pulse
 * starts after the first layout. A click on a column is passed to the registered callback with
 * that column's index field and status label.
 */
package com.cmcm.pullnew.view;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.DimenUtils;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.view.RoundImageView;
import com.cmcm.view.RotateLocalImageView;

/**
 * 分享三级步骤View
 */

public class PullInviteStepView extends FrameLayout implements View.OnClickListener {
    private static final String TAG = "PullInviteStepView";

    public Context context;
    private View rootView;
    public RelativeLayout leftStepLayout;
    public RelativeLayout middleStepLayout;
    public RelativeLayout rightStepLayout;

    public TextView middleStepNumberText;
    public TextView middleDollarText;
    public TextView middleInvitedCountText;
    private ScaleAnimation middleStatusAnimation;
    private String middleStatus;
    /**
     * Handed to the callback as the page on a middle-column click; stays -1 until a caller assigns
     * it, and nothing in this class changes it.
     */
    public int middleIndex = -1;

    public TextView leftStepNumberText;
    public TextView leftDollarText;
    public TextView leftInvitedCountText;
    private ScaleAnimation leftStatusAnimation;
    private String leftStatus;
    public int leftIndex = -1;

    public TextView rightStepNumberText;
    public TextView rightDollarText;
    public TextView rightInvitedCountText;
    private ScaleAnimation rightStatusAnimation;
    private String rightStatus;
    public int rightIndex = -1;

    private RotateLocalImageView leftStepTopImage;
    private RotateLocalImageView rightStepTopImage;

    private RotateLocalImageView middleStepLeftImage;
    private RotateLocalImageView rightStepLeftImage;

    private TextView leftStatusText;
    private TextView middleStatusText;
    private TextView rightStatusText;

    private RoundImageView leftHeadImage;
    private RoundImageView middleHeadImage;
    private RoundImageView rightHeadImage;

    private FrameLayout leftHeadIconLayout;
    private FrameLayout middleHeadIconLayout;
    private FrameLayout rightHeadIconLayout;

    private FrameLayout leftCenterContainer;
    private FrameLayout middleCenterContainer;
    private FrameLayout rightCenterContainer;
    public PullInviteStepView(@NonNull Context context) {
        this(context, (byte) 0);
    }

    /**
     * Binds every column's child views before any setter can run, since the setters and onClick
     * use these fields without null checks. Each column has the same child ids, so each lookup is
     * done on that column's layout and not on rootView.
     */
    private PullInviteStepView(@NonNull Context context, char marker) {
        super(context, null, 0);
        this.context = context;
        rootView = LayoutInflater.from(this.context)
                .inflate(R.layout.item_pull_new_invite_step, this, true);
        leftStepLayout = (RelativeLayout) rootView.findViewById(R.id.vs_invite_step_left);
        leftStepTopImage = (RotateLocalImageView) leftStepLayout.findViewById(R.id.iv_top_step);
        RotateLocalImageView leftStepLeftImage = (RotateLocalImageView) leftStepLayout.findViewById(R.id.iv_left_step);
        leftStepNumberText = (TextView) leftStepLayout.findViewById(R.id.tv_step_number);
        leftDollarText = (TextView) leftStepLayout.findViewById(R.id.tv_dollar);
        leftInvitedCountText = (TextView) leftStepLayout.findViewById(R.id.tv_invited_friends_count);
        leftStatusText = (TextView) leftStepLayout.findViewById(R.id.tv_step_status);

        leftHeadIconLayout = (FrameLayout) leftStepLayout.findViewById(R.id.fl_head_icon);
        leftHeadImage = (RoundImageView) leftStepLayout.findViewById(R.id.riv_head);

        leftCenterContainer = (FrameLayout) leftStepLayout.findViewById(R.id.fl_invite_center_container);

        // The left column shows no left connector, so setLeftStepImage drives only its top image.
        leftStepLeftImage.setVisibility(INVISIBLE);

        // This cast assumes the left column's parent in the inflated layout is a LinearLayout; any
        // other parent type throws ClassCastException here.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) leftStepLayout.getLayoutParams();
        int leftStepImageMarginLeft = getResources().getDimensionPixelOffset(R.dimen.pull_invite_33dp);
        int leftStepImageChildMarginLeft = getResources().getDimensionPixelOffset(R.dimen.pull_invite_25dp);

        int stepImageMarginLeft = getResources().getDimensionPixelOffset(R.dimen.pull_invite_33dp);
        int stepLayoutWidth = getResources().getDimensionPixelOffset(R.dimen.pull_invite_87dp);

        // One column's share of the width is its left gap plus its width; three of them give
        // contentWidth.
        int pageWidth = stepImageMarginLeft + stepLayoutWidth;
        int pageBinWidth = DimenUtils.getScreenWidth();

        int contentWidth = pageWidth * 3;
        int offMargin;
        // Either branch gives the positive gap between the screen and the content, so offMargin is
        // never negative here. For example, if the dimensions resolve to 99 and 261 px on a 1080
        // px screen, contentWidth is 1080, the gap is 0, adding 99 gives 99, and halving gives 49,
        // so the left column gets a -49 px left margin.
        if (pageBinWidth > contentWidth) {
            offMargin = DimenUtils.getScreenWidth() - contentWidth;
        } else {
            offMargin = contentWidth - DimenUtils.getScreenWidth();
        }

        offMargin += this.context.getResources().getDimensionPixelSize(R.dimen.pull_invite_33dp);
        offMargin = offMargin / 2;

        if (offMargin < 0) {
            offMargin = 0;
        }
        layoutParams.setMargins(-offMargin, 0, 0, 0);

        leftStepLayout.setLayoutParams(layoutParams);


        new StringBuilder("  screenWidth: ").append(DimenUtils.getScreenWidth())
                .append("  screenHeight: ").append(DimenUtils.getScreenHeight())
                .append("  offset: ").append(offMargin)
                .append("  getDpi:").append(DimenUtils.getDpi());


        middleStepLayout = (RelativeLayout) rootView.findViewById(R.id.vs_invite_step_middle);
        RotateLocalImageView middleStepTopImage = (RotateLocalImageView) middleStepLayout.findViewById((R.id.iv_top_step));
        middleStepLeftImage = (RotateLocalImageView) middleStepLayout.findViewById(R.id.iv_left_step);
        middleStepNumberText = (TextView) middleStepLayout.findViewById(R.id.tv_step_number);
        middleDollarText = (TextView) middleStepLayout.findViewById(R.id.tv_dollar);
        middleInvitedCountText = (TextView) middleStepLayout.findViewById(R.id.tv_invited_friends_count);
        middleStatusText = (TextView) middleStepLayout.findViewById(R.id.tv_step_status);

        middleHeadIconLayout = (FrameLayout) middleStepLayout.findViewById(R.id.fl_head_icon);
        middleHeadImage = (RoundImageView) middleStepLayout.findViewById(R.id.riv_head);

        middleCenterContainer = (FrameLayout) middleStepLayout.findViewById(R.id.fl_invite_center_container);

        // The middle column has no top connector; only its left image is driven, by
        // setMiddleStepImage.
        middleStepTopImage.setVisibility(INVISIBLE);


        // The right column keeps both connectors, which are set separately by setRightTopStepImage
        // and setRightLeftStepImage.
        rightStepLayout = (RelativeLayout) rootView.findViewById(R.id.vs_invite_step_right);
        rightStepLeftImage = (RotateLocalImageView) rightStepLayout.findViewById(R.id.iv_left_step);
        rightStepTopImage = (RotateLocalImageView) rightStepLayout.findViewById(R.id.iv_top_step);
        rightStepNumberText = (TextView) rightStepLayout.findViewById(R.id.tv_step_number);
        rightDollarText = (TextView) rightStepLayout.findViewById(R.id.tv_dollar);
        rightInvitedCountText = (TextView) rightStepLayout.findViewById(R.id.tv_invited_friends_count);
        rightStatusText = (TextView) rightStepLayout.findViewById(R.id.tv_step_status);

        rightHeadIconLayout = (FrameLayout) rightStepLayout.findViewById(R.id.fl_head_icon);
        rightHeadImage = (RoundImageView) rightStepLayout.findViewById(R.id.riv_head);

        rightCenterContainer = (FrameLayout) rightStepLayout.findViewById(R.id.fl_invite_center_container);

        // All three columns share this class as their listener; onClick tells them apart by view
        // id.
        leftStepLayout.setOnClickListener(this);
        middleStepLayout.setOnClickListener(this);
        rightStepLayout.setOnClickListener(this);
    }

    private PullInviteStepView(@NonNull Context context, byte marker) {
        this(context, '\0');
    }

    /**
     * Status "1" shows the to-receive text and starts the pulse, "2" shows the received text, and
     * any other value, including null, hides the label while it keeps its space. The old animation
     * is cleared first, so moving from "1" to any other status stops the pulse. The status is
     * stored so onLayout can call this again.
     */
    public final void setLeftStatus(String status) {
        this.leftStatus = status;
        leftStatusText.clearAnimation();
        leftStatusText.setVisibility(VISIBLE);
        if ("1".equals(status)) {
            leftStatusText.setText(context.getResources().getString(R.string.pull_new_invite_status_to_receive));
            startLeftAnimation();
        } else if ("2".equals(status)) {
            leftStatusText.setText(context.getResources().getString(R.string.pull_new_invite_status_received));
        } else {
            leftStatusText.setVisibility(INVISIBLE);
        }
    }

    public final void setMiddleStatus(String status) {
        this.middleStatus = status;
        middleStatusText.clearAnimation();
        middleStatusText.setVisibility(VISIBLE);
        if ("1".equals(status)) {
            middleStatusText.setText(context.getResources().getString(R.string.pull_new_invite_status_to_receive));
            startMiddleAnimation();
        } else if ("2".equals(status)) {
            middleStatusText.setText(context.getResources().getString(R.string.pull_new_invite_status_received));
        } else {
            middleStatusText.setVisibility(INVISIBLE);
        }
    }

    public final void setRightStatus(String status) {
        this.rightStatus = status;
        rightStatusText.clearAnimation();
        rightStatusText.setVisibility(VISIBLE);
        if ("1".equals(status)) {
            rightStatusText.setText(context.getResources().getString(R.string.pull_new_invite_status_to_receive));
            startRightAnimation();
        } else if ("2".equals(status)) {
            rightStatusText.setText(context.getResources().getString(R.string.pull_new_invite_status_received));
        } else {
            rightStatusText.setVisibility(INVISIBLE);
        }
    }

    /**
     * The ScaleAnimation pivots on the label's centre, so it is built only once the label has a
     * non-zero width. Before the first layout this does nothing, and onLayout calls it again
     * later. Once built, the object is reused and its pivot is not recomputed if the label's size
     * changes.
     */
    private void startLeftAnimation() {
        if (leftStatusAnimation == null && leftStatusText.getWidth() != 0) {
            // Scales from 1.2 down to 1 around the centre over 600 ms. With REVERSE and a repeat
            // count of Integer.MAX_VALUE it shrinks and grows back in a loop that runs until
            // cleared.
            leftStatusAnimation = new ScaleAnimation(1.2F, 1F, 1.2F, 1F, leftStatusText.getWidth() / 2, leftStatusText.getHeight() / 2);
            leftStatusAnimation.setDuration(600L);
            leftStatusAnimation.setFillAfter(true);
            leftStatusAnimation.setRepeatMode(Animation.REVERSE);
            leftStatusAnimation.setRepeatCount(Integer.MAX_VALUE);
        }
        if (leftStatusAnimation != null) {
            leftStatusText.startAnimation(leftStatusAnimation);
        }
    }

    /**
     * Same as startLeftAnimation, for the middle label: built once, on the first call after the
     * label has a width.
     */
    private void startMiddleAnimation() {
        if (middleStatusAnimation == null && middleStatusText.getWidth() != 0) {
            middleStatusAnimation = new ScaleAnimation(1.2F, 1F, 1.2F, 1F, middleStatusText.getWidth() / 2, middleStatusText.getHeight() / 2);
            middleStatusAnimation.setDuration(600L);
            middleStatusAnimation.setFillAfter(true);
            middleStatusAnimation.setRepeatMode(Animation.REVERSE);
            middleStatusAnimation.setRepeatCount(Integer.MAX_VALUE);
        }
        if (middleStatusAnimation != null) {
            middleStatusText.startAnimation(middleStatusAnimation);
        }
    }

    /**
     * Same as startLeftAnimation, for the right label.
     */
    private void startRightAnimation() {
        if (rightStatusAnimation == null && rightStatusText.getWidth() != 0) {
            rightStatusAnimation = new ScaleAnimation(1.2F, 1F, 1.2F, 1F, rightStatusText.getWidth() / 2, rightStatusText.getHeight() / 2);
            rightStatusAnimation.setDuration(600L);
            rightStatusAnimation.setFillAfter(true);
            rightStatusAnimation.setRepeatMode(Animation.REVERSE);
            rightStatusAnimation.setRepeatCount(Integer.MAX_VALUE);
        }
        if (rightStatusAnimation != null) {
            rightStatusText.startAnimation(rightStatusAnimation);
        }
    }

    /**
     * Only VISIBLE shows the avatar. Any other value, INVISIBLE included, removes it from layout
     * with GONE. Each time it is shown, the current account's head image is loaded again, with a
     * default drawable. This assumes AccountManager returns a non-null current account.
     */
    public final void setLeftHeadVisibility(int visibility) {
        if (visibility != VISIBLE) {
            leftHeadIconLayout.setVisibility(GONE);
            return;
        }
        leftHeadIconLayout.setVisibility(VISIBLE);
        leftHeadImage.loadImage(AccountManager.getInstance().getCurrentAccount().headImgUrl, R.drawable.short_setup_defoult_icn);
    }

    public final void setMiddleHeadVisibility(int visibility) {
        if (visibility != VISIBLE) {
            middleHeadIconLayout.setVisibility(GONE);
            return;
        }
        middleHeadIconLayout.setVisibility(VISIBLE);
        middleHeadImage.loadImage(AccountManager.getInstance().getCurrentAccount().headImgUrl, R.drawable.short_setup_defoult_icn);
    }

    public final void setRightHeadVisibility(int visibility) {
        if (visibility != VISIBLE) {
            rightHeadIconLayout.setVisibility(GONE);
            return;
        }
        rightHeadIconLayout.setVisibility(VISIBLE);
        rightHeadImage.loadImage(AccountManager.getInstance().getCurrentAccount().headImgUrl, R.drawable.short_setup_defoult_icn);
    }

    /**
     * The first argument is applied directly as a View visibility constant. The image and rotation
     * are applied only when it is VISIBLE, so a hidden connector keeps its previous image and
     * angle.
     */
    public final void setLeftStepImage(int dashLinelocation, float rotate, int resId) {
        leftStepTopImage.setVisibility(dashLinelocation);
        if (dashLinelocation == VISIBLE) {
            leftStepTopImage.setResId(resId);
            leftStepTopImage.setRotate(rotate);
        }
    }

    public final void setMiddleStepImage(int dashLinelocation, float rotate, int resId) {
        middleStepLeftImage.setVisibility(dashLinelocation);
        if (dashLinelocation == VISIBLE) {
            middleStepLeftImage.setResId(resId);
            middleStepLeftImage.setRotate(rotate);
        }
    }

    public final void setRightTopStepImage(int dashLinelocation, float rotate, int resId) {
        rightStepTopImage.setVisibility(dashLinelocation);
        if (dashLinelocation == VISIBLE) {
            rightStepTopImage.setResId(resId);
            rightStepTopImage.setRotate(rotate);
        }
    }

    /**
     * Drives the right column's left connector. Its top connector is set apart, by
     * setRightTopStepImage.
     */
    public final void setRightLeftStepImage(int dashLinelocation, float rotate, int resId) {
        rightStepLeftImage.setVisibility(dashLinelocation);
        if (dashLinelocation == VISIBLE) {
            rightStepLeftImage.setResId(resId);
            rightStepLeftImage.setRotate(rotate);
        }
    }
    /**
     * Fades only the column's centre container to half opacity; the status label and avatar
     * outside it keep full alpha.
     */
    public final void setLeftContainerDimmed(boolean dimmed) {
        leftCenterContainer.setAlpha(dimmed ? 0.5F : 1.0F);
    }
    public final void setMiddleContainerDimmed(boolean dimmed) {
        middleCenterContainer.setAlpha(dimmed ? 0.5F : 1.0F);
    }
    public final void setRightContainerDimmed(boolean dimmed) {
        rightCenterContainer.setAlpha(dimmed ? 0.5F : 1.0F);
    }

    /**
     * Passes the column's index field and status TextView to the callback, which can then update
     * that label. Clicks with no callback registered are dropped.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.vs_invite_step_left:
                if (callback != null) {
                    callback.onLeftStepClick(leftIndex, leftStatusText);
                }
                break;
            case R.id.vs_invite_step_middle:
                if (callback != null) {
                    callback.onMiddleStepClick(middleIndex, middleStatusText);
                }
                break;
            case R.id.vs_invite_step_right:
                if (callback != null) {
                    callback.onRightStepClick(rightIndex, rightStatusText);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Only one callback is held at a time; registering another replaces it, and passing null turns
     * click forwarding off.
     */
    private OnClickCallback callback;

    public void setOnClickCallback(OnClickCallback callback) {
        this.callback = callback;
    }

    public interface OnClickCallback {
        void onLeftStepClick(int currentPage, TextView textView);

        void onMiddleStepClick(int currentPage, TextView textView);

        void onRightStepClick(int currentPage, TextView textView);
    }

    /**
     * Once layout gives the labels a size, this calls the status setter again for any column still
     * in status "1" with no animation built, which creates and starts the pulse. After the
     * animation exists, later layouts skip the setter, so a running pulse is not restarted.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if ("1".equals(leftStatus) && leftStatusAnimation == null) {
            setLeftStatus(leftStatus);
        }
        if ("1".equals(middleStatus) && middleStatusAnimation == null) {
            setMiddleStatus(middleStatus);
        }
        if ("1".equals(rightStatus) && rightStatusAnimation == null) {
            setRightStatus(rightStatus);
        }
    }

    /**
     * Stops any running pulses when the view leaves the window. The animation objects are kept, so
     * a later status of "1" reuses them and does not rebuild them.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (leftStatusText != null && leftStatusAnimation != null) {
            leftStatusText.clearAnimation();
            leftStatusAnimation.cancel();
        }
        if (middleStatusText != null && middleStatusAnimation != null) {
            middleStatusText.clearAnimation();
            middleStatusAnimation.cancel();
        }
        if (rightStatusText != null && rightStatusAnimation != null) {
            rightStatusText.clearAnimation();
            rightStatusAnimation.cancel();
        }
    }
}
