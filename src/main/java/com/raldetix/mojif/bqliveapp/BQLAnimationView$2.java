package com.raldetix.mojif.bqliveapp;

/**
 * Posted by the PNG sequence player when the last frame has played.
 */
public final class BQLAnimationView$2 implements Runnable {
    private final BQLAnimationView view;

    public BQLAnimationView$2(BQLAnimationView view) {
        this.view = view;
    }

    @Override
    public void run() {
        view.finish();
    }
}
