/*
 * Runnable that pauses the presenter's player, sets its paused flag and notifies its callback; the
 * presenter posts it to the main thread when the player reports an error.
 */
package com.cmcm.user.personal.presenter;

final class PausePlaybackTask implements Runnable {
    final UserMusicPlayPresenter presenter;

    PausePlaybackTask(UserMusicPlayPresenter userMusicPlayPresenter) {
        presenter = userMusicPlayPresenter;
    }

    @Override
    public final void run() {
        presenter.videoHolder.pause();
        // The flag is set before the callback runs, so a listener that calls isPaused() during
        // onPaused already sees true.
        presenter.paused = true;
        if (presenter.callback != null) {
            presenter.callback.onPaused();
        }
    }
}
