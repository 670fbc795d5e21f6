/*
 * Shows a centered long toast with an HH:MM:SS countdown and, when it reaches zero, asks
 * AdDialogPresenter to load an ad again. Instances come only from create, which uses the
 * application context. startCountDown starts a Timer that ticks once a second and posts each tick
 * to the main thread. The remaining-seconds counter and the timer field are therefore read and
 * changed there. A countdown starts only when the ad info's count is 0.
 */
package com.cmcm.user.ad.view.dialog;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.cm.common.run.MainThreadHandler;
import com.cmcm.BloodEyeApplication;
import com.cmcm.shorts.R;
import com.cmcm.user.ad.presenter.AdDialogPresenter;
import com.cmcm.user.ad.presenter.bo.StartAdBO;

import java.util.Timer;
import java.util.TimerTask;

public class CountDownToast {
    public Toast toast;
    private StartAdBO adInfo;
    public Timer countDownTimer = null;
    private TimerTask timerTask = null;
    private long remainingSeconds;
    TextView countText;

    private CountDownToast(Context context, StartAdBO startAdInfo) {
        // With a null context, toast, countText and adInfo stay null. showToast then does nothing
        // and startCountDown returns early.
        if (context == null) {
            return;
        }
        LayoutInflater inflater = LayoutInflater.from(context);
        View view  = inflater.inflate(R.layout.free_countdown_toast, null);

        countText = (TextView)view.findViewById(R.id.count_down1);

        toast = new Toast(context);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(view);
        toast.setGravity(Gravity.CENTER, 0, 0);

        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }

        cancelTimerTask();
        adInfo = startAdInfo;
    }

    public static CountDownToast create(StartAdBO startAdInfo) {
        // Uses the application context, so the toast is not tied to any activity.
        return new CountDownToast(BloodEyeApplication.getInstance().getApplicationContext(), startAdInfo);
    }

    private void showToast() {
        if (toast != null) {
            toast.show();
        }
    }

    public final void cancelTimerTask() {
        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }
    }
    /**
     * 启动倒计时, 倒计时结束后重新拉取广告
     */
    public final void startCountDown(boolean showImmediate) {
        if (showImmediate) {
            showToast();
        }

        // Showing the toast needs no ad info, but the countdown does.
        if (adInfo == null) {
            return;
        }

        // At most one timer per instance, so repeated calls do not restart it. Only a count of 0
        // starts a countdown.
        if (countDownTimer == null) {
            if (adInfo.count == 0) {
                remainingSeconds = adInfo.time; // 以秒为单位

                countDownTimer = new Timer("AD_COUNT_DOWN");
                timerTask = new TimerTask() {
                    @Override
                    public final void run() {
                        MainThreadHandler.post(new Runnable() {
                            @Override
                            public final void run() {
                                // A tick already queued when the timer was cancelled sees null
                                // here and does nothing.
                                if (countDownTimer == null) {
                                    return;
                                }
                                // At zero the ad is reloaded and the timer stops. This tick still
                                // falls through and draws 00:00:00.
                                if (remainingSeconds <= 0) {
                                    AdDialogPresenter.getInstance().loadAd();
                                    if (countDownTimer != null) {
                                        countDownTimer.cancel();
                                        countDownTimer = null;
                                    }
                                    cancelTimerTask();
                                }

                                int hours, min, sec, restSec;
                                // Post-decrement shows the current value and then counts down.
                                // Example: 3725 gives hours 1, restSec 125, min 2 and sec 5, so
                                // the text is " 01:02:05".
                                long seconds = remainingSeconds--;
                                hours = (int)(seconds / 3600);
                                restSec = (int)(seconds - (hours * 60 *60));
                                min = restSec/60;
                                sec = restSec - (min * 60);
                                countText.setText(" " + formatTwoDigits(hours) + ":" + formatTwoDigits(min) + ":" + formatTwoDigits(sec));
                            }
                        });
                    }
                };
                // The first tick runs at once, then every 1000 ms. Fixed rate keeps to that
                // schedule even when ticks arrive late.
                countDownTimer.scheduleAtFixedRate(timerTask, 0, 1000);
            }
        }
    }

    /**
     * Pads only single digits: 7 becomes "07", 12 stays "12", and an hour count above 99 keeps all
     * of its digits.
     */
    static String formatTwoDigits(int i) {
        if (i < 10) {
            return "0" + String.valueOf(i);
        } else {
            return "" + i;
        }
    }
}
