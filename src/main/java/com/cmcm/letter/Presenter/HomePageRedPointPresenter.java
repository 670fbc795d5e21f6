package com.cmcm.letter.Presenter;

import com.torrovex.cmvideo.chat.cmim.IMStorage;

/**
 * The red point of the home page's message entry, kept per account.
 */
public class HomePageRedPointPresenter {

    /** Drops the red point of the account that logs out. */
    public static void release() {
        IMStorage.getInstance().putBoolean("home_notice", false);
    }
}
