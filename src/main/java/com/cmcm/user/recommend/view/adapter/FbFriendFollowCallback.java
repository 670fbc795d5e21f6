/*
 * Receives the result of one follow or unfollow request started from a FbFriendAdapter row and
 * applies it to that row's button, its RecFbFriendBO and the adapter's followedUids. The work is
 * done in a Runnable posted to MainThreadHandler. A success also records a follow event, and
 * either outcome turns the button back on.
 */
package com.cmcm.user.recommend.view.adapter;

import android.widget.ImageView;

import com.cm.common.run.MainThreadHandler;
import com.cm.kinfoc.BaseTracerImpl;
import com.cmcm.shorts.R;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.dialog.FollowCommonManager;
import com.cmcm.user.recommend.presenter.BO.RecFbFriendBO;

class FbFriendFollowCallback implements FollowCommonManager.FollowCommonCallBack {
    final FbFriendAdapter adapter;
    final RecFbFriendBO bo;
    final ImageView view;

    FbFriendFollowCallback(FbFriendAdapter adapter, RecFbFriendBO bo, ImageView imageView) {
        this.adapter = adapter;
        this.bo = bo;
        this.view = imageView;
    }

    @Override
    public final void onSuccess(Object result, final boolean isFollow) {
        // The view changes run in a Runnable posted to MainThreadHandler, not directly inside this
        // method.
        MainThreadHandler.post(new Runnable() {
            @Override
            public final void run() {
                // isFollow is the new state: true means now following.
                if (isFollow) {
                    // Keeps the adapter's followedUids in step with the server result for this
                    // uid.
                    adapter.followedUids.add(bo.uid);
                    view.setImageResource(R.drawable.icon_list_following);
                    view.setTag(Integer.valueOf(R.drawable.icon_list_following));
                    BaseTracerImpl follow_refb = new BaseTracerImpl("shorts_followsuggest_detail");
                    follow_refb.set("source", 7).set("userid2", AccountManager.getInstance().getUid()).set("f_userid", bo.uid).report();
                } else {
                    adapter.followedUids.remove(bo.uid);
                    view.setImageResource(R.drawable.follow);
                    view.setTag(Integer.valueOf(R.drawable.follow));
                }
                // Storing the new state on the item makes the next getView draw the right icon for
                // this row.
                bo.isFollowed = isFollow;
                view.setEnabled(true);
            }
        });
    }

    @Override
    public final void onFailure() {
        MainThreadHandler.post(new Runnable() {
            @Override
            public final void run() {
                // On failure the icon and tag stay unchanged, so the next tap tries the same
                // action again.
                view.setEnabled(true);
            }
        });
    }
}
