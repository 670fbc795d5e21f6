/*
 * Keeps one pending finish task for an activity on a single daemon scheduler thread. Construction
 * arms it, and each restartTimer call cancels the pending task and schedules a fresh one. The
 * activity therefore finishes only after five minutes pass without a restart or cancel.
 */
package com.cmcm.user.lib_zxing.decoding;

import android.app.Activity;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Finishes an activity after a period of inactivity.
 */
public final class InactivityTimer {

  private ScheduledFuture<?> scheduledFuture = null;
  private final Activity activity;

  public final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(new DaemonThreadFactory());

  public InactivityTimer(Activity activity) {
    this.activity = activity;
    restartTimer();
  }

  public final void restartTimer() {
    cancel();
    // Measured in seconds by the TimeUnit below, so 5 * 60 gives 300 s.
    final long inactiveDelay = 5 * 60;
    scheduledFuture = executor.schedule(new FinishListener(activity), inactiveDelay, TimeUnit.SECONDS);
  }

  public final void cancel() {
    if (scheduledFuture != null) {
      // Passing true interrupts the task if it has already started.
      scheduledFuture.cancel(true);
      scheduledFuture = null;
    }
  }

  static final class DaemonThreadFactory implements ThreadFactory {
    @Override
    public final Thread newThread(Runnable r) {
      Thread thread = new Thread(r);
      // A daemon thread does not keep the JVM from exiting.
      thread.setDaemon(true);
      return thread;
    }
  }

}
