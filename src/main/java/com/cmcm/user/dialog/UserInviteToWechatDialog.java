/*
 * Displays a dismissible dialog holding an image fetched from a URL. The constructor inflates the
 * layout, routes clicks on the close frame to onClick, and starts the image load through the
 * shared ImageLoader. A tap outside the dialog or on the close frame dismisses it.
 */
package com.cmcm.user.dialog;

import android.app.Dialog;
import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.cmcm.shorts.R;
import com.nostra13.universalimageloader.core.ImageLoader;

public class UserInviteToWechatDialog extends Dialog implements View.OnClickListener {
    private String imageUrl;

    public UserInviteToWechatDialog(@NonNull Context context, String imageUrl) {
        super(context, R.style.pull_comment_dialog);
        setContentView(R.layout.user_invite_to_wechat_dialog_layout);
        setCanceledOnTouchOutside(true);
        this.imageUrl = imageUrl;

        FrameLayout dialog_close = (FrameLayout) findViewById(R.id.dialog_close);
        dialog_close.setOnClickListener(this);

        // With a null or empty URL no load is started, and the image view keeps whatever the
        // layout gives it.
        if (!TextUtils.isEmpty(imageUrl)) {
            ImageView wechat_pic = (ImageView) findViewById(R.id.wechat_pic);
            ImageLoader.getInstance().displayImage(imageUrl,wechat_pic);
        }
    }

    public final void showDialog() {
        this.show();
    }

    public void dismiss() {
        super.dismiss();
    }

    public void onClick(View v) {
        int viewId = v.getId();
        switch (viewId) {
            case R.id.dialog_close:
                dismiss();
                break;
        }
    }
}
