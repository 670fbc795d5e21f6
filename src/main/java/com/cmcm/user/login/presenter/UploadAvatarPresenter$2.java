/*
 * Forwards an asynchronous account action result to the presenter's listener, doing nothing when
 * none is set, the same way as the presenter's own callback field.
 */
package com.cmcm.user.login.presenter;

import com.cmcm.user.account.AsyncActionCallback;

public final class UploadAvatarPresenter$2 implements AsyncActionCallback {
    final UploadAvatarPresenter presenter;
    
    public UploadAvatarPresenter$2(UploadAvatarPresenter presenter)
    {
        super();
        this.presenter = presenter;
    }
    
    @Override
    public final void onResult(int i, Object obj)
    {
        if (this.presenter.listener != null) {
            this.presenter.listener.onAvatarResult(i, obj);
        }
    }
}
