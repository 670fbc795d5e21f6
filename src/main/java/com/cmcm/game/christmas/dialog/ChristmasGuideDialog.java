/*
 * Shows one guide step to either a host or an audience member and records that the step was seen.
 * onCreate picks the text by step and host, then shows the got-it button to hosts and the ok and
 * ignore buttons to everyone else. Dismissing stores the step through ServiceConfigManager, keyed
 * by user id, host flag and source. onShow fades in a dark backdrop.
 */
package com.cmcm.game.christmas.dialog;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.cm.crash.ServiceConfigManager;
import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.DimenUtils;
import com.cmcm.user.account.AccountManager;

public class ChristmasGuideDialog extends ChristmasDialog implements DialogInterface.OnShowListener, View.OnClickListener {
    
    private int step;
    private boolean host;
    private String source;
    private TextView guideContent;
    private View okButton;
    private View ignoreButton;
    private View gotItButton;

    private ChristmasGuideDialog(Context context) {
        super(context, R.style.christmasRewardDialog);
    }

    public ChristmasGuideDialog(Context context, boolean host, int step, String source) {
        this(context);
        this.host = host;
        this.step = step;
        this.source = source;
        // Set in the constructor, so the fade runs from the very first show.
        this.setOnShowListener(this);
    }

    private View rootView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.dialog_christmas_guide);
        rootView = findViewById(R.id.dialog_root);
        guideContent = (TextView) findViewById(R.id.guide_content);
        okButton = findViewById(R.id.guide_ok);
        ignoreButton = findViewById(R.id.guide_ignore);
        gotItButton = findViewById(R.id.guide_got_it);

        // Steps other than 1 to 3 keep the layout's own text, but the buttons are still set by
        // host.
        switch (step) {
            case 1:
                guideContent.setText(host ? R.string.planet_host_step_one : R.string.planet_audience_step_one);
                break;
            case 2:
                guideContent.setText(host ? R.string.planet_host_step_two : R.string.planet_audience_step_two);
                break;
            case 3:
                guideContent.setText(host ? R.string.planet_host_step_three : R.string.planet_audience_step_three);
                break;
            default:
                break;
        }
        // Hosts see only the got-it button; the audience sees ok and ignore.
        okButton.setVisibility(host ? View.GONE : View.VISIBLE);
        ignoreButton.setVisibility(host ? View.GONE : View.VISIBLE);
        gotItButton.setVisibility(host ? View.VISIBLE : View.GONE);
        okButton.setOnClickListener(this);
        ignoreButton.setOnClickListener(this);
        gotItButton.setOnClickListener(this);

        Window window = getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = DimenUtils.getScreenWidth();
        lp.height = DimenUtils.getScreenHeight();
        window.setAttributes(lp);
    }

    @Override
    public void dismiss() {
        // Every close through dismiss records the step, including got-it and ignore, so those
        // buttons need no save of their own.
        super.dismiss();
        ServiceConfigManager.getInstance(getContext()).setKeyedInt(AccountManager.getInstance().getUid(), host, step, source);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.guide_ok:
                // Ok records the step too and hands the step on through deliverResult, which
                // closes the dialog.
                ServiceConfigManager.getInstance(getContext()).setKeyedInt(AccountManager.getInstance().getUid(), host, step, source);
                deliverResult(step);
                break;
            case R.id.guide_got_it:
            case R.id.guide_ignore:
                dismiss();
                break;
            default:
                break;
        }
    }

    @Override
    public void onShow(DialogInterface dialog) {
        // Alpha rises from 0 to 179 of 255 over 700 ms, so the backdrop colour (11, 0, 24) ends
        // about 70% opaque.
        ValueAnimator animator = ValueAnimator.ofInt(0, 179);
        animator.setDuration(700);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // ofInt yields a boxed Integer, which the cast unboxes.
                int value = (int) animation.getAnimatedValue();
                rootView.setBackgroundColor(Color.argb(value, 11, 0, 24));
            }
        });
        animator.start();
    }
}
