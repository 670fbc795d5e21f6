/*
 * Timer tick that advances the presenter's clocks by the wall time elapsed since the last tick,
 * then recomputes its body beans. The guide clock always advances, but the play clock advances
 * only while not paused.
 */
package com.cmcm.bodydance;

import java.util.TimerTask;

public final class ProgressTask extends TimerTask {
    final ShortBodyDancePresenter presenter;

    public ProgressTask(ShortBodyDancePresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public final void run() {
        long currentTime = System.currentTimeMillis();
        presenter.guideTime = presenter.guideTime + (currentTime - presenter.lastTickTime);
        if (!presenter.paused) {
            presenter.playTime = presenter.playTime + (currentTime - presenter.lastTickTime);
        }

        presenter.lastTickTime = currentTime;
        presenter.calculateBodys();
    }
}
