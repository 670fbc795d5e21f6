/*
 * Runnable that scrolls the fragment's host, cast to DynamicDetailActivity, to the bottom of its
 * scroll view with fullScroll(FOCUS_DOWN) when run.
 */
package com.cmcm.dynamic.view.fragment;

import android.view.View;

import com.cmcm.dynamic.view.activity.DynamicDetailActivity;

final class CommentLikeFragment$2 implements Runnable {
    final CommentLikeFragment fragment;

    CommentLikeFragment$2(CommentLikeFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        ((DynamicDetailActivity) this.fragment.act).scrollView.fullScroll(View.FOCUS_DOWN);
    }
}
