/*
 * Shows a full-screen tip that a show's time is ending, with a remaining count and up to three
 * stars that pop in. onCreate inflates the layout, builds one scale animation per star and hides
 * the stars. onShow fills in the text and starts the star animations one after another, and
 * tapping the root view dismisses the dialog. onShow reads remainingSeconds both for the text and
 * for how many stars appear.
 */
package com.cmcm.game.show.view;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.cmcm.BloodEyeApplication;
import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.DimenUtils;

public class LiveShowGameTipDialog extends Dialog implements DialogInterface.OnShowListener, View.OnClickListener {
    private TextView tipContent;
    private View rootView;
    private ViewGroup starLayout;
    private ImageView[] stars;
    private AnimatorSet[] starAnimators;
    /**
     * Only values from 1 to 3 show stars, while any value is shown in the tip text.
     */
    private int remainingSeconds;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.dialog_liveshowgame_tip);
        this.rootView = findViewById(R.id.dialog_root);
        this.tipContent = (TextView) findViewById(R.id.tip_content);
        this.rootView.setOnClickListener(this);
        this.starLayout = (ViewGroup) findViewById(R.id.liveshowgame_star_layout);
        this.stars = new ImageView[]{(ImageView) findViewById(R.id.star_01),
                                     (ImageView) findViewById(R.id.star_02),
                                     (ImageView) findViewById(R.id.star_03)};
        // Sized 3 to match the three star views, because onShow indexes both arrays with the same
        // counter.
        this.starAnimators = new AnimatorSet[3];
        for (int time = 0; time < 3; time++) {
            // Each star scales from 0 up to 1.2, back to 0.8 and settles at 1.0, which gives an
            // overshooting pop over 400 ms.
            ObjectAnimator xa = ObjectAnimator.ofFloat(this.stars[time], View.SCALE_X, new float[]{0.0f, 1.2f, 0.8f, 1.0f});
            ObjectAnimator ya = ObjectAnimator.ofFloat(this.stars[time], View.SCALE_Y, new float[]{0.0f, 1.2f, 0.8f, 1.0f});
            this.starAnimators[time] = new AnimatorSet();
            this.starAnimators[time].setDuration(400);
            this.starAnimators[time].setInterpolator(new AccelerateInterpolator());
            this.starAnimators[time].playTogether(xa, ya);
        }
        // Hides the star row and every star before the first show, so only the stars onShow makes
        // visible appear.
        resetStars();
        setOnShowListener(this);
        // Sizes the window to the screen width and height so the dialog covers the whole screen.
        Window window = getWindow();
        WindowManager.LayoutParams attr = window.getAttributes();
        attr.width = DimenUtils.getScreenWidth();
        attr.height = DimenUtils.getScreenHeight();
        window.setAttributes(attr);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.dialog_root) {
            dismiss();
        }
    }

    @Override
    public void onShow(DialogInterface dialog) {
        int total = this.remainingSeconds;
        if (this.tipContent != null) {
            this.tipContent.setText(BloodEyeApplication.getInstance().getString(R.string.liveshow_timeend_tip, new Object[]{
                    String.valueOf(total)}));
        }
        // The star row is made visible even when no star will animate, for example when
        // remainingSeconds is 0 or 5.
        this.starLayout.setVisibility(View.VISIBLE);
        // Pop in one star per remaining unit, each 100 ms after the previous one.
        if (this.remainingSeconds > 0 && this.remainingSeconds <= 3) {
            int delay = 0;
            int i = 0;
            while (i < this.remainingSeconds) {
                // Stops the loop before it indexes past the end of the animator array.
                if (i >= this.starAnimators.length) {
                    return;
                }
                this.stars[i].setVisibility(View.VISIBLE);
                // For remainingSeconds = 3 the stars start at 0, 100 and 200 ms.
                this.starAnimators[i].setStartDelay((long) (delay * 100));
                this.starAnimators[i].start();
                i++;
                delay++;
            }
        }
    }

    private void resetStars() {
        this.starLayout.setVisibility(View.GONE);
        for (int i = 0; i < this.stars.length; i++) {
            this.stars[i].setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Protected, so only classes in this package or subclasses can create the dialog.
     */
    protected LiveShowGameTipDialog(Context context) {
        super(context);
    }
}
