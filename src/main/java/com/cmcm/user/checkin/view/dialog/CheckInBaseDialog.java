/*
 * Base for the check-in dialogs. It builds each dialog with the transparent-background style,
 * keeps the context for toasts, and creates one loading indicator per dialog on first use.
 * showLoading creates the manager if needed; dismissLoading does nothing and returns false until
 * then.
 */
package com.cmcm.user.checkin.view.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.widget.Toast;

import com.cmcm.shorts.R;
import com.cmcm.user.login.view.util.LoadingDlgManager;

public class CheckInBaseDialog extends Dialog {
    protected Context context = null;
    /**
     * Network request loading animation
     */
    private LoadingDlgManager loadingManager;

    public CheckInBaseDialog(Context context) {
        super(context, R.style.TransparentBgDialog);
        // Kept because showServerErrorToast and initLoadingManager need it; initLoadingManager
        // casts it to Activity, so this must be an Activity before loading is shown.
        this.context = context;
    }


    protected final void showServerErrorToast() {
        Toast.makeText(context, R.string.server_not_respond, Toast.LENGTH_SHORT).show();
    }

    /**
     * Returns true only when a loading indicator had been created and was showing; otherwise it
     * returns false.
     */
    public final boolean dismissLoading() {
        if (loadingManager != null) {
            initLoadingManager();
            if (loadingManager.isShowing) {
                loadingManager.hideLoading();
                return true;
            }
        }
        return false;
    }

    private final void initLoadingManager() {
        if (loadingManager == null) {
            loadingManager = new LoadingDlgManager((Activity) context, this);
        }
    }

    /**
     * Network request loading
     * @return true if the loading is shown now, false if it was already showing
     */
    public final boolean showLoading() {
        initLoadingManager();
        if (loadingManager.isShowing) {
            return false;
        }
        loadingManager.showWithTextRes(R.string.photostrim_tag_str_loading);
        return true;
    }
}
