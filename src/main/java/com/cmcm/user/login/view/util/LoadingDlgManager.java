/*
 * Shows and hides a loading indicator (a progress spinner above a line of text) either in a
 * non-cancelable Dialog or as a view added to a container ViewGroup. ensureView builds the
 * indicator lazily on the first show and takes the dialog path only when no container was given.
 * showWithText sets the text and makes it visible, and hideLoading reverses that. show,
 * showLoading and dismiss only forward to those two methods. removeFromContainer detaches the
 * overlay, so the next show builds a fresh one.
 */
package com.cmcm.user.login.view.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A loading indicator with a line of text. Built on an Activity (or a dialog of it), it shows as
 * a dialog of its own; built on a container view, it shows as a view laid over that container.
 */
public class LoadingDlgManager {

    /**
     * Public, and also returned by isShowing(); only these methods set it, and it is never read
     * back from the dialog or the view.
     */
    public boolean isShowing = false;

    private final Context context;
    /**
     * Null unless the third constructor gets a ViewGroup; a plain View leaves it null, so the
     * indicator falls back to a dialog.
     */
    private ViewGroup container;
    /**
     * Created only on the dialog path; hideLoading tests it to decide which path is in use.
     */
    private Dialog dialog;
    private View loadingView;
    private TextView textView;

    public LoadingDlgManager(Activity activity) {
        this.context = activity;
    }

    /** The host dialog stays as it is; the indicator shows above it. */
    public LoadingDlgManager(Activity activity, Dialog host) {
        this.context = activity;
    }

    public LoadingDlgManager(Context context, View container) {
        this.context = context;
        if (container instanceof ViewGroup) {
            this.container = (ViewGroup) container;
        }
    }

    /**
     * Builds once and returns early while loadingView is set; because removeFromContainer nulls
     * loadingView, the next show rebuilds the view and re-adds it.
     */
    private void ensureView() {
        if (loadingView != null) {
            return;
        }
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        // 16 dp in pixels: at density 2.0 this gives 32 px and at 1.5 it gives 24 px, with any
        // fraction cut off by the cast.
        int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
        layout.setPadding(pad, pad, pad, pad);
        layout.setBackgroundColor(0xCC000000);
        layout.addView(new ProgressBar(context));
        textView = new TextView(context);
        textView.setTextColor(0xFFFFFFFF);
        textView.setGravity(Gravity.CENTER);
        layout.addView(textView);
        loadingView = layout;
        if (container != null) {
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
            container.addView(loadingView, lp);
            // Added hidden so that building does not show it; showWithText makes it visible right
            // after.
            loadingView.setVisibility(View.GONE);
        } else {
            dialog = new Dialog(context);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            // Not cancelable, so Back does not close it; only hideLoading or dismiss takes it
            // down.
            dialog.setCancelable(false);
            dialog.setContentView(loadingView);
        }
    }

    public final void showWithTextRes(int resId) {
        showWithText(context.getString(resId));
    }

    public final void showWithText(String text) {
        // Showing a dialog over a finishing Activity can fail, so nothing is built and isShowing
        // keeps its old value.
        if (context instanceof Activity && ((Activity) context).isFinishing()) {
            return;
        }
        ensureView();
        textView.setText(text);
        if (dialog != null) {
            dialog.show();
        } else {
            loadingView.setVisibility(View.VISIBLE);
        }
        isShowing = true;
    }

    public final void hideLoading() {
        if (dialog != null) {
            // Dismisses only a dialog that is showing, so hiding twice, or before any show, leaves
            // the window alone.
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        } else if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
        }
        isShowing = false;
    }

    public final boolean isShowing() {
        return isShowing;
    }

    public final void show(int resId) {
        showWithTextRes(resId);
    }

    public final void showLoading(int resId) {
        showWithTextRes(resId);
    }

    public final void dismiss() {
        hideLoading();
    }

    /** Takes the indicator view out of the container it was laid over. */
    public final void removeFromContainer() {
        // Only the container path has a view to remove; on the dialog path loadingView is kept and
        // only the flag is cleared.
        if (container != null && loadingView != null) {
            container.removeView(loadingView);
            loadingView = null;
        }
        isShowing = false;
    }
}
