/*
 * A layout whose click handler starts an Instagram binding flow when the connect_ins child is
 * tapped. The view passes itself as the async callback, but onResult is empty, so results are
 * ignored. The bind listener is only stored.
 */
package com.cmcm.user.view;

import android.view.View;
import android.widget.LinearLayout;

import com.cmcm.shorts.R;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.account.social.presenter.instagram.InstagramBindPresenter;

public class MyProfileEmptyView extends LinearLayout implements
        android.view.View.OnClickListener, AsyncActionCallback {

    private OnBindListener bindListener;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.connect_ins:
                // A new presenter is created on every tap, with this view as its
                // AsyncActionCallback.
                new InstagramBindPresenter(v.getContext(), this).start4();
                break;
            default:
                break;
        }
    }

    public void setOnBindListener(OnBindListener listener) {
        this.bindListener = listener;
    }

    public interface OnBindListener {

    }

    @Override
    public void onResult(int code, Object result) {
    }

    protected MyProfileEmptyView() {
        super(null);
    }
}
