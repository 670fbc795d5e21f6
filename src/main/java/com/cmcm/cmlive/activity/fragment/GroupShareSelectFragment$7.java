/*
 * Runnable that holds a GroupShareSelectFragment and calls its hideLoading when run.
 */
package com.cmcm.cmlive.activity.fragment;

public final class GroupShareSelectFragment$7 implements Runnable {
    final GroupShareSelectFragment fragment;

    public GroupShareSelectFragment$7(GroupShareSelectFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        this.fragment.hideLoading();
    }
}
