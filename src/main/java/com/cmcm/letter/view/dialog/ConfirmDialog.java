/*
 * Base class for a modal confirmation dialog with a title and two buttons. Subclasses supply the
 * texts through initContent, which onCreate calls once the views are found and wired. Clicking
 * either button notifies componentClickListener, if one is set, and then closes the dialog.
 */
package com.cmcm.letter.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.DimenUtils;
import com.cmcm.view.RoundRectShape;

/**
 * Either button click reaches onClick through this class acting as the shared listener, so a
 * subclass should not replace the buttons' listeners unless it also handles dismissal.
 */
public abstract class ConfirmDialog extends Dialog implements View.OnClickListener {

    private TextView cancelButton;

    private TextView deleteButton;

    private TextView titleView;

    public ConfirmDialog(Context context) {
        super(context, R.style.BlacklistDialog);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_blacklist_delete);
        cancelButton = (TextView) findViewById(R.id.cancelBtn);

        cancelButton.setOnClickListener(this);

        deleteButton = (TextView) findViewById(R.id.deleteBtn);
        deleteButton.setOnClickListener(this);

        titleView = (TextView) findViewById(R.id.titleTv);

        View parent = findViewById(R.id.dialogContainer);
        // The container background is a shape drawable filled with opaque white. The 10 dp value
        // is converted to pixels so the shape scales with screen density.
        Drawable shapeDrawable = new ShapeDrawable(new RoundRectShape(-1, Color.parseColor("#FFFFFFFF"), DimenUtils.dpToPx(10.0F)));
        parent.setBackgroundDrawable(shapeDrawable );

        // Back and taps outside the window both cancel. Cancelling goes through neither onCancel
        // nor onDelete, so the listener is told nothing.
        setCancelable(true);
        setCanceledOnTouchOutside(true);

        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        // A fixed 288 x 180 dp window, converted to pixels, overrides the wrap size from the
        // layout and the style.
        params.width = DimenUtils.dpToPx(288.0F);
        params.height = DimenUtils.dpToPx(180.0F);
        window.setAttributes(params);

        // Called last, so the subclass receives views that are already bound and have their click
        // listeners set.
        initContent(cancelButton, deleteButton, titleView);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.cancelBtn:
                if (componentClickListener != null) {
                    componentClickListener.onCancel();
                }
                // The dialog is dismissed after the listener runs, or straight away when no
                // listener is set.
                dismiss();
                break;
            case R.id.deleteBtn:
                if (componentClickListener != null) {
                    componentClickListener.onDelete();
                }
                dismiss();
                break;
        }
    }

    public abstract void initContent(TextView cancelButton, TextView deleteButton, TextView titleView);

    public interface OnComponentClickListener {
        void onDelete();

        void onCancel();
    }

    /**
     * Public and nullable; set it before the dialog is shown so that button clicks are reported.
     */
    public OnComponentClickListener componentClickListener;
}
