package com.torrovex.cmvideo.chat.view;

/**
 * Description: reveals the arrow step by step until it is fully shown
 *
 */
final class ScrollRunnable implements Runnable {

    final DownArrowImageView view;

    ScrollRunnable(DownArrowImageView view) {
        this.view = view;
    }

    @Override
    public final void run() {
        // Adds 20 pixels every 3 ms, so a 100-pixel view needs five steps. It stops once the
        // offset reaches the height.
        view.scrollOffset += 20;
        view.invalidate();
        if(view.scrollOffset < view.getHeight())
            view.handler.postDelayed(this, 3);
    }
}
