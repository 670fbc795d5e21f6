/*
 * Receives the result of one follow or unfollow request started from a FriendAdapter row. It
 * applies the new state to that row's button icon, tag and RecFriendBO inside a Runnable posted to
 * MainThreadHandler, and turns the button back on either way.
 */
package com.cmcm.user.recommend.view.adapter;

import android.widget.ImageView;

import com.cm.common.run.MainThreadHandler;
import com.cmcm.shorts.R;
import com.cmcm.user.dialog.FollowCommonManager;
import com.cmcm.user.recommend.presenter.BO.RecFriendBO;

class FriendFollowCallback implements FollowCommonManager.FollowCommonCallBack {
    final FriendAdapter adapter;
    final ImageView view;
    final RecFriendBO bo;

    FriendFollowCallback(FriendAdapter adapter, ImageView imageView, RecFriendBO bo) {
        this.adapter = adapter;
        this.view = imageView;
        this.bo = bo;
    }

    @Override
    public final void onSuccess(Object result, final boolean isFollow) {
        // The view changes run in a Runnable posted to MainThreadHandler, not directly inside this
        // method.
        MainThreadHandler.post(new Runnable() {
            @Override
            public final void run() {
                if (isFollow) {
                    FriendFollowCallback.this.view.setImageResource(R.drawable.icon_list_following);
                    FriendFollowCallback.this.view.setTag(Integer.valueOf(R.drawable.icon_list_following));
                } else {
                    FriendFollowCallback.this.view.setImageResource(R.drawable.follow);
                    FriendFollowCallback.this.view.setTag(Integer.valueOf(R.drawable.follow));
                }
                // Storing the new state on the item makes the next getView draw the matching icon
                // for this row.
                FriendFollowCallback.this.bo.isFollowed = isFollow;
                FriendFollowCallback.this.view.setEnabled(true);
            }
        });
    }

    @Override
    public final void onFailure() {
        MainThreadHandler.post(new Runnable() {
            @Override
            public final void run() {
                // On failure the icon and tag stay unchanged, so the next tap sends the same
                // action again.
                FriendFollowCallback.this.view.setEnabled(true);
            }
        });
    }
}
