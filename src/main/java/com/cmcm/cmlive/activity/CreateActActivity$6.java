/*
 * Search request callback that passes the error code and result to a CreateActActivity$6$1 task
 * run on the main thread, where the list and views are updated.
 */
package com.cmcm.cmlive.activity;

import com.cm.common.run.MainThreadHandler;
import com.cmcm.user.account.AsyncActionCallback;

final class CreateActActivity$6 implements AsyncActionCallback {
    final CreateActActivity activity;

    CreateActActivity$6(CreateActActivity createActActivity) {
        this.activity = createActActivity;
    }

    @Override
    public final void onResult(int errCode, Object obj) {
        MainThreadHandler.runOnMainThread(new CreateActActivity$6$1(this, errCode, obj));
    }
}
