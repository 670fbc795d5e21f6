/*
 * Runnable that moves the like fragment's list to position likeList.getBottom() when run, and does
 * nothing while that list is still null.
 */
package com.cmcm.dynamic.view.fragment;

final class CommentLikeFragment$3 implements Runnable {
    final CommentLikeFragment fragment;

    CommentLikeFragment$3(CommentLikeFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        LikeFragment likeFragment = this.fragment.likeFragment;
        if (likeFragment.likeList != null) {
            likeFragment.likeList.setSelection(likeFragment.likeList.getBottom());
        }
    }
}
