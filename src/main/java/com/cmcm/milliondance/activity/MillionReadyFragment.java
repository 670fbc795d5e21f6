/*
 * Counts down once per timer run: countDownTask runs on the Timer's thread and posts each tick to
 * the main thread, which lowers the count and redraws the text. At zero the timer is cancelled and
 * the hosting activity switches fragments; exit and onDestroy also cancel it.
 */
package com.cmcm.milliondance.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cm.common.run.MainThreadHandler;
import com.cmcm.shorts.R;
import com.cmcm.user.fra.BaseFra;

import java.util.Timer;
import java.util.TimerTask;

/**
 * The ready screen before the million dance: counts down the seconds the game info gives, then
 * hands over to the dance screen. MillionReadyActivity sets countDownTime and schedules
 * countDownTask on timer.
 */
public class MillionReadyFragment extends BaseFra {

    int countDownTime;

    Timer timer;

    private TextView countDownText;

    final TimerTask countDownTask = new TimerTask() {
        @Override
        public void run() {
            // Posting keeps the count and the TextView off the Timer thread.
            MainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Ticks that arrive after zero do nothing, so the finish runs once: from 3 the
                    // text shows 2, 1, then 0, and the finish runs on the 0 tick.
                    if (countDownTime <= 0) {
                        return;
                    }
                    countDownTime--;
                    showCountDown();
                    if (countDownTime == 0) {
                        onCountDownFinish();
                    }
                }
            });
        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fra_million_ready, container, false);
        countDownText = (TextView) rootView.findViewById(R.id.million_ready_count_down);
        showCountDown();
        return rootView;
    }

    private void showCountDown() {
        // The task may tick before the view exists or after it is gone; then only the count
        // changes.
        if (countDownText != null) {
            countDownText.setText(String.valueOf(countDownTime));
        }
    }

    /**
     * The countdown is over: the timer stops and the activity shows the dance screen.
     */
    final void onCountDownFinish() {
        cancelTimer();
        if (getActivity() instanceof MillionReadyActivity) {
            ((MillionReadyActivity) getActivity()).switchFragment(2);
        }
    }

    private void cancelTimer() {
        if (timer != null) {
            timer.cancel();
            // Clearing the field makes repeat calls from exit, onDestroy and the finish do
            // nothing.
            timer = null;
        }
    }

    public final void exit() {
        cancelTimer();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        cancelTimer();
    }
}
