/*
 * Shows a prompt asking the user to allow authorization, which can be cancelled by the back key or
 * an outside touch. Cancel only dismisses it. Confirm calls the optional listener, stores
 * "recommend_authorize_allow" as true through GuideDataManager's config manager, posts a
 * RecommendPermissionAllowEvent on the default EventBus and then dismisses.
 */
package com.cmcm.user.recommend.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.DimenUtils;
import com.cmcm.user.recommend.event.RecommendPermissionAllowEvent;
import com.cmcm.user.recommend.manager.GuideDataManager;
import com.cmcm.view.RoundRectShape;

import de.greenrobot.event.EventBus;

public class ContactDialog extends Dialog implements View.OnClickListener {
    /**
     * Optional public hook that may stay null; on confirm it runs before the preference is written
     * and before the event is posted.
     */
    public OnComponentClickListener listener;
    private TextView cancelView;
    private TextView confirmView;

    public ContactDialog(Context context) {
        super(context, R.style.ContactDialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_contact);

        cancelView = (TextView) findViewById(R.id.contact_cancel_tv);
        cancelView.setOnClickListener(this);

        confirmView = (TextView) findViewById(R.id.contact_confirm_tv);
        confirmView.setOnClickListener(this);

        // Replaces the container's background with a ShapeDrawable built from RoundRectShape,
        // passing two white colors and 10dp converted to pixels.
        findViewById(R.id.dialog_container).setBackgroundDrawable(new ShapeDrawable(new RoundRectShape
                (0xFFFFFFFF, Color.parseColor("#FFFFFFFF"), DimenUtils.dpToPx(10))));

        setCancelable(true);
        setCanceledOnTouchOutside(true);

        // Fixes the window to 288dp wide, converted to pixels, while the height follows the
        // content; doing this in onCreate makes it apply when the dialog first appears.
        Window window = getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = DimenUtils.dpToPx(288);
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.contact_cancel_tv:
                dismiss();
                break;
            case R.id.contact_confirm_tv:
                // The listener fires first, so a caller that opens a screen here does so before
                // the flag is stored and the event is posted.
                if(listener != null) {
                    listener.onComponentClick();
                }

                // 记录用户已同意授权
                GuideDataManager.getInstance().configManager.setBooleanPref("recommend_authorize_allow", true);

                EventBus.getDefault().post(new RecommendPermissionAllowEvent((byte) 0));
                dismiss();
                break;
        }
    }

    public interface OnComponentClickListener {
        void onComponentClick();
    }
}
