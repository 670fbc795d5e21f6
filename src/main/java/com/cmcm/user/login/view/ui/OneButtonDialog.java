/*
 * A dialog with one content text and one button, set up in initViews after BaseDialog's own setup.
 * Nonzero string resource ids replace the layout's texts. The button gets a rounded yellow shape
 * background.
 */
package com.cmcm.user.login.view.ui;

import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.view.View;
import android.widget.TextView;

import com.cm.common.common.DimenUtils;
import com.cmcm.shorts.R;
import com.cmcm.view.RoundRectShape;

public class OneButtonDialog extends BaseDialog {

    private int contentResId = 0;
    private TextView contentText;
    private int buttonResId = 0;
    private TextView button;

    public OneButtonDialog(Context context) {
        super(context);
    }

    @Override
    protected final void initViews() {
        super.initViews();

        contentText = this.findViewById(R.id.dialog_content);
        // 0 means no resource was chosen, so the layout's own text stays.
        if (contentResId != 0) {
            contentText.setText(contentResId);
        }

        button = this.findViewById(R.id.dialog_btn);
        if (buttonResId != 0) {
            button.setText(buttonResId);
        }

        // The button's background is a ShapeDrawable built from com.cmcm.view's RoundRectShape. It
        // gets the shine_yellow color and 3 dp converted to pixels for the current screen density.
        button.setBackgroundDrawable(new ShapeDrawable(new RoundRectShape(0,
                this.context.getResources().getColor(R.color.shine_yellow),
                DimenUtils.dpToPx(this.context, 3))));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
    }

    /**
     * The interface One button dialog listener.
     */
    public interface OneButtonDialogListener extends BaseDialog.OnClickDialogListener {
    }
}
