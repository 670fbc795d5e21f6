/*
 * Runs a background service that starts a repeating service-active report 15 seconds after
 * creation. Each report receives the DelayCallback. When the callback gets a positive delay, it
 * schedules a ServiceActiveTask on a fresh Timer, and that task posts the report again with the
 * same callback, which keeps the cycle going. Only one timer and task are kept at a time, and
 * destroying the service cancels them.
 */
package com.app.infoc;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import com.cm.kinfoc.INRDCallback;
import com.cm.kinfoc.KInfocClientAssist;
import com.cmcm.live.presenter.TriviaNotificationPresenter;
import com.torrovex.cmvideo.chat.cmim.CMIMDelegate;

import de.greenrobot.event.EventBus;

import java.util.Timer;
import java.util.TimerTask;

public class MainService extends Service {
    private Timer timer = null;
    private TimerTask timerTask = null;

    /**
     * Shared with ServiceActiveTask so that every repeat report returns its next delay to the same
     * callback.
     */
    DelayCallback callback = new DelayCallback();

    final class DelayCallback implements INRDCallback {
        private DelayCallback() {
        }

        @Override
        public final void onDelay(long j) {
            // A delay of 0 or less schedules nothing, which ends the cycle.
            if (j > 0) {
                // Clears any earlier timer first, so at most one pending task exists. Timer is
                // also one-shot per task, which makes a new one necessary.
                cancelTimer();
                timer = new Timer();
                timerTask = new ServiceActiveTask(MainService.this);
                try {
                    // Runs once after j milliseconds. For example, a delay of 60000 fires the task
                    // one minute later on the timer's own thread.
                    timer.schedule(timerTask, j);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IllegalStateException e2) {
                    e2.printStackTrace();
                }
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind to this service.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The Handler is created in onCreate, so the first report runs on that thread after 15000
        // ms rather than on a timer.
        new Handler().postDelayed(new Runnable() {
            public final void run() {
                KInfocClientAssist.getInstance().postServiceActive(MainService.this, callback);
            }
        }, 15000);
        TriviaNotificationPresenter.getInstance().init(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            intent.getAction();
        }
        return super.onStartCommand(intent, flags, startId);
    }


    @Override
    public void onDestroy() {
        if (EventBus.getDefault().isRegistered(CMIMDelegate.getInstance())) {
            EventBus.getDefault().unregister(CMIMDelegate.getInstance());
        }
        // Stops any pending repeat so no report fires after the service is gone.
        cancelTimer();
        super.onDestroy();
    }

    /** Drops the pending task and its timer, if any. */
    private void cancelTimer() {
        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }
        if (timer != null) {
            timer.purge();
            timer.cancel();
            timer = null;
        }
    }
}
