/*
 * A UserInfoCallBack whose methods do nothing; passing it to requestFriend caches a profile
 * without reacting to the result.
 */
package com.cmcm.user.dialog;

public final class EmptyUserInfoCallBack implements AnchorDialogCacheManager.UserInfoCallBack {
    final AnchorDialogCacheManager manager;

    public EmptyUserInfoCallBack(AnchorDialogCacheManager manager) {
        this.manager = manager;
    }

    @Override
    public final void onFailure() {
    }

    @Override
    public final void onSuccess(Object value) {
    }
}
