/*
 * Runnable that steps an UpArrowImageView's reveal: each run adds 10 to scrollOffset, redraws, and
 * posts itself again 3 ms later while the offset is below the view height.
 */
package com.torrovex.cmvideo.chat.view;

public final class UpArrowImageView$2 implements Runnable {

    final UpArrowImageView view;

    public UpArrowImageView$2(UpArrowImageView arrowView) {
        this.view = arrowView;
    }

    @Override
    public final void run() {
        this.view.scrollOffset += 10;
        this.view.invalidate();
        if (this.view.scrollOffset < this.view.getHeight()) {
            this.view.handler.postDelayed(this, 3L);
        }

    }
}
