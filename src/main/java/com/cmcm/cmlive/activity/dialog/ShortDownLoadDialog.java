/*
 * Shows a progress dialog for exporting a short video, with a progress bar and a close button that
 * reports to an optional Callback. createAndShow builds and shows the dialog. onCreate inflates
 * the layout, stretches the window to full width with content height and sets the export text.
 * Neither the back key nor an outside touch dismisses it, so closing depends on the callback. The
 * caller feeds setProgress as the export advances.
 */
package com.cmcm.cmlive.activity.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.cmcm.shorts.R;
import com.cmcm.view.LoadingProgressView;

public class ShortDownLoadDialog extends Dialog implements View.OnClickListener {
    private LoadingProgressView progressView;
    private ImageView closeView;

    public Callback callback;

    private ShortDownLoadDialog(@NonNull Context context) {
        super(context);
        // Stops the back key from closing the dialog.
        setCancelable(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_short_download);

        Window window = getWindow();
        if (window != null) {
            window.setWindowAnimations(R.style.live_choice_dialog_anim);
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            window.setGravity(Gravity.CENTER);
            window.setBackgroundDrawableResource(R.drawable.transparent_drawable);
            layoutParams.x = 0;
            layoutParams.y = 0;
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            window.setAttributes(layoutParams);
        }

        progressView = (LoadingProgressView) findViewById(R.id.widget_progress);
        TextView contentText = (TextView) findViewById(R.id.tv_CW);
        closeView = (ImageView) findViewById(R.id.iv_close);
        closeView.setOnClickListener(this);
        contentText.setText(getContext().getString(R.string.short_video_export_text));
    }

    public static ShortDownLoadDialog createAndShow(Context context) {
        ShortDownLoadDialog configRequestDialog = new ShortDownLoadDialog(context);
        configRequestDialog.setCanceledOnTouchOutside(false);

        configRequestDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        configRequestDialog.show();

        return configRequestDialog;
    }

    /**
     * Forwards to the progress view bound in onCreate, so it must be called after the dialog is
     * shown.
     */
    public final void setProgress(int progress) {
        progressView.setProgress(progress);
    }

    @Override
    public void onClick(View v) {
        // Only the close icon has this listener. The bar is reset to 0 after the callback returns,
        // and only when a callback is set. The dialog does not dismiss itself here.
        if (callback != null) {
            callback.onClose();
            setProgress(0);
        }
    }


    public interface Callback {
        void onClose();
    }
}
