package com.cmcm.dynamic.view.fragment;

/**
 * Selects the comment tab once the tab row has been laid out (tab type 3, the default).
 */
final class CommentLikeFragment$1 implements Runnable {
    final CommentLikeFragment fragment;

    CommentLikeFragment$1(CommentLikeFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        this.fragment.tabsView.selectTab(0);
    }
}
