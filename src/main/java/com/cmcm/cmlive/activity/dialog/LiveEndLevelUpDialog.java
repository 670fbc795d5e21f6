/*
 * Centred dialog that inflates the level-up layout with a badge image and a level text and opens
 * with anchor_dialog_anim; tapping the OK text dismisses it.
 */
package com.cmcm.cmlive.activity.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.cmcm.shorts.R;
import com.cmcm.view.LowMemImageView;

/**
 * 下播业余升级等级弹窗
 */
public class LiveEndLevelUpDialog extends Dialog implements View.OnClickListener {
    private LowMemImageView badgeImage;
    private TextView levelText;
    private TextView okButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_live_end_level_up);

        final Window win = getWindow();
        WindowManager.LayoutParams params = win.getAttributes();
        params.gravity = Gravity.CENTER;
        win.setWindowAnimations(R.style.anchor_dialog_anim);
        win.setAttributes(params);

        badgeImage = (LowMemImageView) findViewById(R.id.iv_badge);
        levelText = (TextView) findViewById(R.id.tv_level);
        okButton = (TextView) findViewById(R.id.tv_level_up_ok);
        okButton.setOnClickListener(this);
    }

    /**
     * Only okButton is registered, so every click here closes the dialog.
     */
    @Override
    public void onClick(View v) {
        dismiss();
    }

    /**
     * Protected, so only this package or a subclass can construct it.
     */
    protected LiveEndLevelUpDialog(Context context) {
        super(context);
    }
}
