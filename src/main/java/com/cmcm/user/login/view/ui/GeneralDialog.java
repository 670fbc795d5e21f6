/*
 * A dialog that also serves as a crop handler and an avatar-upload listener. A cropped or
 * compressed image Uri is decoded to a Bitmap, given to UploadAvatarPresenter, and results are
 * passed on to a Callback2 when one is set. The stored context is cast to Activity to start the
 * crop intent, so it must be an Activity.
 */
package com.cmcm.user.login.view.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import com.cmcm.shorts.R;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.dialog.DialogUtils;
import com.cmcm.user.login.presenter.UploadAvatarPresenter;
import com.cmcm.user.login.view.util.LoadingDlgManager;

import org.hybridsquad.android.library.BitmapUtil;
import org.hybridsquad.android.library.CropHandler;
import org.hybridsquad.android.library.CropParams;

public class GeneralDialog extends Dialog implements UploadAvatarPresenter.OnUpdateAvatarListener, CropHandler {
    private static final String TAG = GeneralDialog.class.getCanonicalName();

    protected Context context = null;

    protected CropParams cropParams = null;
    private Callback2 callback = null;
    private Dialog dialog = null;

    /**
     * Created in the constructor with this dialog as its listener, so upload results come back
     * through onAvatarResult.
     */
    private UploadAvatarPresenter avatarPresenter = null;
    private LoadingDlgManager loadingManager;

    public GeneralDialog(Context context) {
        super(context);
        cropParams = null;
        this.context = context;
        avatarPresenter = new UploadAvatarPresenter(context, this);
        if (cropParams != null)
            dialog = DialogUtils.createChangeHeadDialog((Activity) this.context, cropParams, new AsyncActionCallback() {
                @Override
                public final void onResult(int errCode, Object data) {

                }
            });
    }

    @Override
    public final void onFailed(String path) {}

    @Override
    public void onPhotoCropped(Uri uri) {
        // An upload happens only when cropParams is set and its compress flag is false. Otherwise the Uri
        // is ignored.
        if (cropParams != null && !cropParams.compress) {
            uploadAvatar(uri);
        }
    }
    /**
     * onAvatarUpdated fires right after the presenter call returns, separate from the result later
     * passed through onAvatarResult.
     */
    private void uploadAvatar(Uri uri) {
        Bitmap bitmap = null;
        bitmap = BitmapUtil.decodeUriAsBitmap(context, uri);

        this.avatarPresenter.uploadAvatar(bitmap);

        if (callback != null)
            callback.onAvatarUpdated();
    }

    @Override
    public void onCompressed(Uri uri) {
        uploadAvatar(uri);
    }

    @Override
    public final void onCancel() {
    }

    /**
     * Fails with ClassCastException when context is not an Activity. The Activity's
     * onActivityResult must match request code 127 to receive the result.
     */
    @Override
    public final void handleIntent(Intent targetIntent) {
        ((Activity) context).startActivityForResult(targetIntent, 127);
    }

    @Override
    public final CropParams getCropParams() {
        return this.cropParams;
    }

    @Override
    public void onAvatarUpdated() {
    }

    @Override
    public void onAvatarResult(int errCode, Object data) {
        if (this.callback != null)
            this.callback.onAvatarResult(errCode, data);
    }

    /**
     * The manager is made on first use and reused after that. Returns false without showing again
     * when a loading dialog is already visible, and true when this call showed it.
     */
    public final boolean showLoading() {
        if (loadingManager == null) {
            loadingManager = new LoadingDlgManager((Activity) context, this);
        }
        if (loadingManager.isShowing) {
            return false;
        }
        loadingManager.showWithTextRes(com.cmcm.shorts.R.string.photostrim_tag_str_loading);
        return true;
    }

    interface Callback2 {
        void onAvatarUpdated();

        void onAvatarResult(int errCode, Object data);
    }
}
