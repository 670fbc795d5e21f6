/*
 * Builds the invite dialog, reports which of its two action buttons was pressed through
 * OnClickBtnListener, and records for each account that the dialog was shown. After layout, a
 * delayed check picks one of two coin-text views, depending on whether the text fits beside the
 * get label. Every button, including close, dismisses the dialog, but only detail and share notify
 * the listener.
 */
package com.cmcm.cmlive.activity.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.cm.common.run.MainThreadHandler;
import com.cm.crash.ServiceConfigManager;
import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.DimenUtils;
import com.cmcm.user.account.AccountManager;
import com.torrovex.cmvideo.chat.view.LinefeedsStrokeTextView;
import com.torrovex.cmvideo.chat.view.StrokeTextView;

public class InviteDialog extends Dialog implements View.OnClickListener {
    /**
     * Codes passed to OnClickBtnListener.onClickBtn: 1 for the detail button and 2 for share.
     */
    public static int BUTTON_DETAIL = 1;
    public static int BUTTON_SHARE = 2;
    /**
     * The owner sets this directly after newInstance; when it is null, clicks only dismiss the
     * dialog.
     */
    OnClickBtnListener listener;
    RelativeLayout rootView;
    StrokeTextView getTextView;
    LinefeedsStrokeTextView freeCoinsView1;
    LinefeedsStrokeTextView freeCoinsView2;
    /**
     * Widths in pixels, read once when the delayed layout check runs.
     */
    int rootWidth;
    int getTextWidth;
    int freeCoinsWidth;

    public interface OnClickBtnListener {
        void onClickBtn(int i);
    }

    private InviteDialog(Context context) {
        this(context, (byte) 0);
    }

    private InviteDialog(Context context, byte b) {
        super(context, R.style.christmasResultDialog);
    }

    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.dialog_invite);
        findViewById(R.id.btn_detail).setOnClickListener(this);
        findViewById(R.id.btn_share).setOnClickListener(this);
        findViewById(R.id.close_btn).setOnClickListener(this);
        Window window = getWindow();
        WindowManager.LayoutParams attributes = window.getAttributes();
        attributes.width = getContext().getResources().getDimensionPixelSize(R.dimen.invite_dialog_width);
        // The width comes from a dimension resource, and the height follows
        // the content.
        attributes.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(attributes);
        this.rootView = (RelativeLayout) findViewById(R.id.root_view);
        this.getTextView = (StrokeTextView) findViewById(R.id.get_text);
        this.freeCoinsView1 = (LinefeedsStrokeTextView) findViewById(R.id.free_coins1);
        this.freeCoinsView2 = (LinefeedsStrokeTextView) findViewById(R.id.free_coins2);
        // Once laid out, show the coins text on the same line if it fits, otherwise use the second view.
        MainThreadHandler.postDelayed(new Runnable() {
            public final void run() {
                rootWidth = rootView.getWidth();
                getTextWidth = getTextView.getWidth();
                freeCoinsWidth = freeCoinsView1.getWidth();
                if (getTextWidth + freeCoinsWidth > rootWidth - DimenUtils.dpToPx(37.0f)) {
                    freeCoinsView1.setVisibility(View.GONE);
                    freeCoinsView2.setVisibility(View.VISIBLE);
                    return;
                }
                freeCoinsView1.setVisibility(View.VISIBLE);
                freeCoinsView2.setVisibility(View.GONE);
            }
        }, 100L);
    }

    public static InviteDialog newInstance(Context context) {
        return new InviteDialog(context);
    }

    public void show() {
        super.show();
        // Remember per account that the invite dialog has been shown.
        ServiceConfigManager.getInstance(getContext()).setBooleanPref(AccountManager.getInstance().getUid() + "show_invite_dialog", true);
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_detail:
                if (this.listener != null) {
                    this.listener.onClickBtn(BUTTON_DETAIL);
                    break;
                }
                break;
            case R.id.btn_share:
                if (this.listener != null) {
                    this.listener.onClickBtn(BUTTON_SHARE);
                    break;
                }
                break;
        }
        // Every click reaches this line, so close_btn, which has no case above, just closes the
        // dialog.
        dismiss();
    }
}
