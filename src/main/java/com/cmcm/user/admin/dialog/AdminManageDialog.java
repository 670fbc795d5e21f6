/*
 * Shows a full-width action sheet at the bottom of the screen for managing a user in a live
 * session, with buttons to toggle admin, list admins, block, report and cancel. The public
 * constructor fixes the mode and three state flags. onCreate reads them once to choose which
 * buttons show and what their labels say. A click on any button dismisses the sheet, then calls
 * the listener method for that button.
 */
package com.cmcm.user.admin.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.cmcm.shorts.R;

public class AdminManageDialog extends Dialog implements View.OnClickListener {
    private TextView adminButton;
    private TextView blockButton;
    private TextView adminListButton;
    private TextView reportButton;
    private TextView cancelButton;
    private AdminManageDialog.TYPE type;
    private boolean isAdmin;
    private boolean blocked;
    private boolean broadcastBlocked;

    private OnComponentClickListener listener;
    private View broadcastItem;

    /**
     * ANCHOR shows the admin buttons and the broadcast row; ADMIN hides them.
     */
    public static enum TYPE{
        ANCHOR,ADMIN
    }

    /**
     * Chains to the private constructor so the AdminManageDialog style is applied before the
     * fields are stored.
     */
    public AdminManageDialog(Context context, TYPE type, boolean isAdmin
            , boolean blocked, boolean broadcastBlocked, OnComponentClickListener listener) {
        this(context);
        this.type = type;
        this.isAdmin = isAdmin;
        this.blocked = blocked;
        this.broadcastBlocked = broadcastBlocked;
        this.listener = listener;
    }

    private AdminManageDialog(Context context) {
        super(context, R.style.AdminManageDialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_admin_manage);
        adminButton = (TextView) findViewById(R.id.admin_btn);
        adminButton.setOnClickListener(this);
        adminListButton = (TextView) findViewById(R.id.admin_list_btn);
        adminListButton.setOnClickListener(this);
        blockButton = (TextView)findViewById(R.id.block_btn);
        blockButton.setOnClickListener(this);
        reportButton = (TextView)findViewById(R.id.report_btn);
        reportButton.setOnClickListener(this);
        cancelButton = (TextView)findViewById(R.id.cancel_btn);
        cancelButton.setOnClickListener(this);
        broadcastItem = findViewById(R.id.broadcast_item);
        // The container is transparent, so only the dialog style's window background shows.
        findViewById(R.id.dialogContainer).setBackgroundColor(Color.TRANSPARENT);
        // The back key and a tap outside the sheet both close it without calling the listener.
        setCancelable(true);
        setCanceledOnTouchOutside(true);
        // Gravity and layout params pin the window to the bottom edge, as wide as the screen and
        // as tall as its content.
        Window window = getWindow();
        window.setGravity(Gravity.BOTTOM);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);
        switch (type) {
            case ANCHOR:
                adminButton.setVisibility(View.VISIBLE);
                adminListButton.setVisibility(View.VISIBLE);
                // In anchor mode the admin button's label follows isAdmin, and the block button's
                // label follows broadcastBlocked.
                adminButton.setText(isAdmin ? R.string.admin_manage_dialog_cancel : R.string.admin_manage_dialog_set);
                blockButton.setText(broadcastBlocked ? R.string.admin_manage_dialog_un_block : R.string.admin_manage_dialog_broadcast_block );
                break;
            case ADMIN:
                adminButton.setVisibility(View.GONE);
                adminListButton.setVisibility(View.GONE);
                broadcastItem.setVisibility(View.GONE);
                // With the buttons above it hidden, the block button becomes the top item and
                // takes the first-item background; its label follows blocked instead.
                blockButton.setBackgroundResource(R.drawable.selector_admin_dialog_first_bg);
                blockButton.setText(blocked ? R.string.admin_manage_dialog_un_block : R.string.admin_manage_dialog_block);
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View view) {
        // Dismissing first closes the sheet even when no listener is set or the clicked view
        // matches no case.
        dismiss();
        switch (view.getId()) {
            case R.id.admin_btn:
                if(listener!=null) {
                    listener.onAdminClick();
                }
                break;
            case R.id.admin_list_btn:
                if(listener != null) {
                    listener.onAdminListClick();
                }
                break;
            case R.id.block_btn:
                if(listener != null) {
                    listener.onBlockClick();
                }
                break;
            case R.id.report_btn:
                if(listener != null) {
                    listener.onReportClick();
                }
                break;
            case R.id.cancel_btn:
                if(listener != null) {
                    listener.onCancelClick();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Gets one call for each button click, after the sheet has been dismissed.
     */
    public static interface OnComponentClickListener{
        public void onAdminClick();
        public void onAdminListClick();
        public void onBlockClick();
        public void onReportClick();
        public void onCancelClick();
    }
}
