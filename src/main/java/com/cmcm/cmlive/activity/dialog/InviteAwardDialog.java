/*
 * Full-screen reward dialog for inviting friends that closes only through its button, which first
 * runs the optional OnViewButtonClick callback. The description is read from a string resource as
 * HTML, so its markup shows as styled text.
 */
package com.cmcm.cmlive.activity.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.DimenUtils;

public class InviteAwardDialog extends Dialog {
    /**
     * The caller sets this before the button is pressed; when it is null, the button only
     * dismisses the dialog.
     */
    public OnViewButtonClick buttonClickListener;
    private ImageView rewardImage;
    private TextView descView;
    private TextView clickButton;

    public interface OnViewButtonClick {
        void onClick();
    }

    public InviteAwardDialog(Context context) {
        this(context, (byte) 0);
    }

    private InviteAwardDialog(Context context, byte b) {
        super(context, R.style.christmasRewardDialog);
    }

    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.dialog_invite_friends_award);
        setCanceledOnTouchOutside(false);
        this.rewardImage = (ImageView) findViewById(R.id.rewardImage);
        this.descView = (TextView) findViewById(R.id.dis);
        this.clickButton = (TextView) findViewById(R.id.click_btn);
        this.clickButton.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View v) {
                // The callback runs before dismiss(), so it still sees the dialog on screen.
                if (buttonClickListener != null) {
                    buttonClickListener.onClick();
                }
                dismiss();
            }
        });
        this.descView.setText(Html.fromHtml(getContext().getResources().getString(R.string.dialog_invite_friends_dis)));
        Window window = getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        // The window is stretched to the screen width and height reported by DimenUtils, so the
        // reward layout covers the whole display.
        layoutParams.width = DimenUtils.getScreenWidth();
        layoutParams.height = DimenUtils.getScreenHeight();
        window.setAttributes(layoutParams);
    }

    // The back key is ignored; the dialog is closed only through its button.
    public void onBackPressed() {
    }
}
