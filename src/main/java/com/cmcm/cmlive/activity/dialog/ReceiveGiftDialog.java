/*
 * Shows a fixed-size result dialog for an invitation gift and notifies an optional listener when
 * its button is tapped. The text, image and height depend on mode. createDialog only constructs
 * the dialog; the caller sets mode and listener and then calls show. Showing runs onCreate, which
 * reads mode once.
 */
package com.cmcm.cmlive.activity.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.cmcm.shorts.R;
import com.cmcm.util.CloudConfigDefine;

public class ReceiveGiftDialog extends Dialog {
    private TextView okButton;
    private TextView coinValue;
    private View giftImage;
    private TextView contentText;

    public ClickBtnListener listener;

    /**
     * Any value other than 0 gets the reward layout. Changing it after the dialog has been shown
     * does not affect the views.
     */
    public int mode = 2; // 0一个金币都没得到

    public interface ClickBtnListener {
        void onConfirm();
    }

    public static ReceiveGiftDialog createDialog(Context context) {
        ReceiveGiftDialog dialog = new ReceiveGiftDialog(context);
        return dialog;
    }

    private ReceiveGiftDialog(Context context) {
        super(context, R.style.christmasResultDialog);
    }

    protected void onCreate(Bundle savedInstanceState) {
        this.setContentView(R.layout.dialog_receive);
        this.coinValue = (TextView) findViewById(R.id.coin_value);
        // Shows the configured gift amount with a leading plus, so a value of 50 appears as "+50".
        coinValue.setText("+" + String.valueOf(CloudConfigDefine.getInvitationGiftCard()));
        this.okButton = (TextView) findViewById(R.id.btn_ok);
        this.okButton.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View view) {
                if (ReceiveGiftDialog.this.listener != null) {
                    ReceiveGiftDialog.this.listener.onConfirm();
                }
                // The dialog dismisses itself after the listener runs, whether or not a listener
                // is set.
                ReceiveGiftDialog.this.dismiss();
            }
        });
        this.okButton.setText(getContext().getString(mode == 0 ? R.string.receive_btn_got_it : R.string.receive_btn_reward));
        this.giftImage = findViewById(R.id.gift_img);
        this.giftImage.setVisibility(mode == 0 ? View.GONE : View.VISIBLE);
        this.contentText = (TextView) findViewById(R.id.content);
        this.contentText.setText(getContext().getString(mode == 0 ? R.string.receive_content_no_value : R.string.receive_content));
        Window dialogWindow = getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.width = getContext().getResources().getDimensionPixelSize(R.dimen.receive_dialog_width);
        // Width always comes from one dimension. With mode 0 the gift image is gone, so a shorter
        // height resource is used.
        lp.height = getContext().getResources().getDimensionPixelSize(mode == 0 ? R.dimen.receive_dialog_no_coin_height : R.dimen.receive_dialog_height);
        dialogWindow.setAttributes(lp);
    }
}
