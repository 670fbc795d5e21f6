package com.cmcm.homepage.view.card;

/**
 * Comment state shared by the feed cards of the follow page. VideoFollowFra resets it on a forced
 * refresh and when the page goes; no card keeps comment state here yet, so reset has nothing to drop.
 */
public final class DynamicCommentHelper {

    private DynamicCommentHelper() {
    }

    public static void reset() {
    }
}
