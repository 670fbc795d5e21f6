package com.torrovex.cmvideo.chat.frame;

/**
 * The player has shown its last frame.
 */
public final class FrameAnimationView$4 implements Runnable {
    private final FrameAnimationView view;

    public FrameAnimationView$4(FrameAnimationView view) {
        this.view = view;
    }

    @Override
    public void run() {
        view.onPlaybackEnd();
    }
}
