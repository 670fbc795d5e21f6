/*
 * A home-page card that shows one of two bind prompts, contacts (displayMode 1) or the
 * onFacebookClick option (displayMode 2), and sends a tap anywhere on the card to the matching
 * listener callback. showType decides whether the card stays on one prompt or alternates between
 * them. Alternation is driven by switchRunnable, which is posted on MainThreadHandler every 10000
 * ms. That timer is restarted when the view is attached and removed when it is detached. Both
 * setShowType and the runnable call refreshView to swap the icon and the text.
 */
package com.cmcm.user.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.cm.common.run.MainThreadHandler;
import com.cmcm.shorts.R;

/**
 * 首页好友绑定卡片展示
 */
public class FeatureBindView extends FrameLayout {

    /**
     * Only 1 and 2 are handled by refreshView, the click handler and switchRunnable, which flips
     * between them.
     */
    private int displayMode = 1; // 显示模式 1:联系人，2:facebook

    private Context context;
    private ImageView iconImage;
    private TextView descText;
    private OnBindClickListener listener;

    // 1:只显示联系人，2:只显示facebook，3:轮流切换
    private volatile int showType = 3;

    /**
     * Values outside 1–3 and unchanged values are ignored. Going from 3 to 1 sets displayMode to
     * 1, cancels the timer and redraws. Going from 1 to 3 leaves displayMode as it is and only
     * starts the timer, so the current prompt stays for 10 s before the first flip.
     */
    public void setShowType(int showType) {
        if (showType != 1 && showType != 2 && showType != 3) {
            return;
        }

        // Returning early when showType is already 3 keeps a second switchRunnable from being
        // posted; two posts would each repost themselves and flip twice as often.
        if (this.showType == showType) {
            return;
        }

        this.showType = showType;
        switch (this.showType) {
            case 1:
                displayMode = 1;
                MainThreadHandler.removeCallbacks(switchRunnable);
                break;
            case 2:
                displayMode = 2;
                MainThreadHandler.removeCallbacks(switchRunnable);
                break;
            case 3:
                MainThreadHandler.postDelayed(switchRunnable, 10000);
                break;
        }

        refreshView();
    }

    public FeatureBindView(Context context) {
        super(context);
        this.context = context;
        this.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Inflating with this as the parent attaches the layout's children directly to the card,
        // so findViewById below can find them.
        LayoutInflater.from(context).inflate(R.layout.item_feature_bind, this);
        this.descText = findViewById(R.id.bind_desc_txt);
        iconImage = findViewById(R.id.bind_img);
        // The target is chosen from displayMode at tap time, so during alternation the tap goes to
        // whichever prompt is visible. With no listener set, the tap does nothing.
        this.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (displayMode) {
                    case 1:
                        if (listener != null) {
                            listener.onContactClick();
                        }
                        break;
                    case 2:
                        if (listener != null) {
                            listener.onFacebookClick();
                        }
                        break;
                }
            }
        });

    }

    public void setOnBindClickListener(OnBindClickListener listener) {
        this.listener = listener;
    }

    /**
     * Returns quietly if the inflated layout lacked either view.
     */
    private void refreshView() {
        if (iconImage == null || descText == null) {
            return;
        }
        switch (displayMode) {
            case 1:
                iconImage.setImageResource(R.drawable.home_item_contact_icon);
                descText.setText(R.string.feature_bind_card_desc_contact);
                break;
            case 2:
                iconImage.setImageResource(R.drawable.home_item_fb_icon);
                descText.setText(R.string.feature_bind_card_desc_facebook);
                break;
        }
    }

    /**
     * Reposts itself only while showType is 3, so switching to 1 or 2 also ends the chain at its
     * next run.
     */
    Runnable switchRunnable = new Runnable() {
        @Override
        public void run() {
            switch (displayMode) {
                case 1:
                    displayMode = 2;
                    break;
                case 2:
                    displayMode = 1;
                    break;
            }
            refreshView();
            if (showType == 3) {
                MainThreadHandler.postDelayed(switchRunnable, 10000);
            }
        }
    };

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Removing before posting keeps repeated attaches from stacking timer chains and restarts
        // the 10 s countdown.
        if (showType == 3) {
            MainThreadHandler.removeCallbacks(switchRunnable);
            MainThreadHandler.postDelayed(switchRunnable, 10000);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops the flips while detached, so the handler does not keep redrawing or holding on to
        // a detached card.
        MainThreadHandler.removeCallbacks(switchRunnable);
    }

    public interface OnBindClickListener {
        void onContactClick();

        void onFacebookClick();
    }

}
