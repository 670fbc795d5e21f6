/*
 * Thanksgiving-activity dialog that is shown only after it gets a shared exclusive-dialog lock, so
 * it does not open alongside other dialogs that use the same lock. The host layout shows an
 * avatar, loaded in the background. The other layout shows a link to the activity page. The OK
 * button calls release, which closes the dialog. Any close then returns the lock through
 * onDismiss.
 */
package com.cmcm.user.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.cm.common.run.MainThreadHandler;
import com.cm.common.util.StringUtil;
import com.cmcm.notification.ActivityAct;
import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.Commons;
import com.cmcm.shorts.utils.DimenUtils;
import com.torrovex.cmvideo.chat.util.ExclusiveDialogBaseManager;
import com.nostra13.universalimageloader.core.assist.FailReason;

public class ThanksgivingDialog extends ExclusiveDialogBaseManager implements DialogInterface.OnDismissListener {
    /**
     * Fixed in the constructor and opened by the link in the non-host layout.
     */
    String activityUrl;
    ImageView avatarView;
    private String avatarUrl;
    private Dialog dialog;
    private boolean isHost;
    Context context;
    private TextView webLinkView;
    private TextView okButton;

    /**
     * Goes through release rather than just dismissing, so the dialog reference is cleared as
     * well.
     */
    class OkClickListener implements View.OnClickListener {
        OkClickListener() {
        }

        @Override
        public final void onClick(View v) {
            ThanksgivingDialog.this.release();
        }
    }

    /**
     * Sets the avatar on the main thread, since the image loader calls back from its own thread; a
     * null bitmap leaves the current image in place.
     */
    class AvatarBitmapSetter implements Runnable {
        final Bitmap bitmap;

        AvatarBitmapSetter(Bitmap bitmap) {
            this.bitmap = bitmap;
        }

        @Override
        public final void run() {
            if (this.bitmap != null) {
                ThanksgivingDialog.this.avatarView.setImageBitmap(this.bitmap);
            }
        }
    }

    class WebLinkClickListener implements View.OnClickListener {
        WebLinkClickListener() {
        }

        @Override
        public final void onClick(View v) {
            ActivityAct.openPage(ThanksgivingDialog.this.context, ThanksgivingDialog.this.activityUrl, false);
        }
    }

    /**
     * Used when the avatar fails to load, so the view still shows the default picture.
     */
    class DefaultAvatarSetter implements Runnable {
        DefaultAvatarSetter() {
        }

        @Override
        public final void run() {
            ThanksgivingDialog.this.avatarView.setImageResource(R.drawable.recommend_card_default_avatar);
        }
    }

    public ThanksgivingDialog(Context context, boolean isHost, String avatarUrl, ExclusiveDialogBaseManager.ExclusiveDialogLock lock) {
        super(lock);
        this.activityUrl = "http://www.video-app.example/activity/2016/thanksgiving";
        this.context = context;
        this.isHost = isHost;
        this.avatarUrl = avatarUrl;
    }

    public final void showDialog() {
        // When there is no lock, or tryLock refuses, nothing is built or shown.
        if (this.lock != null && this.lock.tryLock(this)) {
            this.dialog = new Dialog(this.context, R.style.cashDialogStyle);
            this.dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            if (this.isHost) {
                this.dialog.setContentView(R.layout.dialog_host_thanks);
            } else {
                this.dialog.setContentView(R.layout.dialog_thanks);
            }
            this.dialog.setCanceledOnTouchOutside(false);
            // Using the dismiss listener returns the lock on every kind of close, not only the OK
            // button.
            this.dialog.setOnDismissListener(this);
            Window dialogWindow = this.dialog.getWindow();
            WindowManager.LayoutParams lp = dialogWindow.getAttributes();
            // Centered, 288 dp wide converted to pixels, with wrap-content height.
            dialogWindow.setGravity(Gravity.CENTER);
            // 288 dp is converted to pixels for the current screen density.
            lp.width = DimenUtils.dpToPx(288.0f);
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            dialogWindow.setAttributes(lp);
            this.okButton = (TextView) this.dialog.findViewById(R.id.think_dialog_bottom_ok);
            this.okButton.setOnClickListener(new OkClickListener());
            // avatarView is bound only for hosts, and the avatar setters are used only in the host
            // branch below; webLinkView is bound only for non-hosts.
            if (this.isHost) {
                this.avatarView = (ImageView) this.dialog.findViewById(R.id.think_dialog_user_avatar);
            } else {
                this.webLinkView = (TextView) this.dialog.findViewById(R.id.think_dialog_bottom_web);
                TextView textView = this.webLinkView;
                // underline the link text
                textView.getPaint().setFlags(8);
                textView = this.webLinkView;
                textView.setOnClickListener(new WebLinkClickListener());
            }
            if (!(this.dialog == null || this.dialog.isShowing())) {
                if (this.isHost) {
                    // An empty avatar URL gets the default picture at once, without a load.
                    if (StringUtil.isEmpty(this.avatarUrl)) {
                        this.avatarView.setImageResource(R.drawable.recommend_card_default_avatar);
                    } else {
                        Commons.preloadImage(this.avatarUrl, true, new Commons.preloadImageCallback() {
                            @Override
                            public final void onLoaded(String imageUrl, View view, Bitmap bitmap) {
                                // A successful load with a null bitmap posts nothing, so the view
                                // keeps what the layout set.
                                if (bitmap != null) {
                                    MainThreadHandler.post(new AvatarBitmapSetter(bitmap));
                                }
                            }

                            @Override
                            public final void onFailed(String imageUrl, View view, FailReason failReason) {
                                MainThreadHandler.post(new DefaultAvatarSetter());
                            }
                        });
                    }
                }
                this.dialog.show();
            }
        }
    }

    @Override
    public final void release() {
        super.release();
        if (this.dialog != null) {
            this.dialog.dismiss();
            this.dialog = null;
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Returns the lock taken in showDialog.
        if (this.lock != null) {
            this.lock.unlock(this);
        }
    }
}
