/*
 * Shows a full-screen Santa frame animation that runs only while the dialog is showing: show
 * starts the AnimationDrawable loaded in onCreate, and dismiss stops it.
 */
package com.cmcm.game.christmas.dialog;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.DimenUtils;

public class SantaAnimDialog extends ChristmasDialog {

    private ImageView santaContainer;
    AnimationDrawable santaAnimation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.dialog_santa_anim);
        santaContainer = (ImageView) findViewById(R.id.santa_container);
        santaContainer.setImageResource(R.drawable.santa_animation);
        // The cast holds only if santa_animation is an animation-list drawable.
        santaAnimation = (AnimationDrawable) santaContainer.getDrawable();
        Window window = getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = DimenUtils.getScreenWidth();
        lp.height = DimenUtils.getScreenHeight();
        window.setAttributes(lp);
    }

    @Override
    public void show() {
        super.show();
        // super.show runs onCreate on the first show, so santaAnimation is set by now. The running
        // check keeps a second show from restarting it.
        if (santaAnimation != null && !santaAnimation.isRunning()) {
            santaAnimation.start();
        }
    }

    @Override
    public void dismiss() {
        super.dismiss();
        if (santaAnimation != null && santaAnimation.isRunning()) {
            santaAnimation.stop();
        }
    }

    protected SantaAnimDialog(Context context) {
        super(context, 0);
    }
}
