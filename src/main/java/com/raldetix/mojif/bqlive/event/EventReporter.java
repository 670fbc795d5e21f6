/*
 * Runs event logging and uploading on one Handler whose looper comes from LooperProvider, so the
 * logger's files and heads are worked on from that thread's message queue. Message 100 runs an
 * upload check that reschedules itself, 101 appends one event, and 102 commits a successful
 * batch's read position and deletes older log files.
 */
package com.raldetix.mojif.bqlive.event;

import android.os.Handler;
import android.os.Message;

import com.raldetix.mojif.bqlive.network.GiftApi;
import com.raldetix.mojif.bqlive.storage.Preferences;
import com.raldetix.mojif.bqlive.thread.LooperProvider;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class EventReporter {

  /**
   * Any exception raised while handling a message is printed and dropped, so a failed check or
   * write does not stop later messages.
   */
  private static final Handler handler = new Handler(LooperProvider.getLooper()) {
    public final void handleMessage(Message msg) {
      try {
        switch (msg.what) {
          case 100:
            EventReporter.uploadEvents();
            return;
          case 101:
            EventLogger.log((LogEvent) msg.obj);
            return;
          case 102:
            // upload succeeded: persist the new read position and drop fully read files
            Object[] payload = (Object[]) msg.obj;
            Preferences.putLong("event_update_last_time", ((Long) payload[0]).longValue());
            EventLogger.BatchReader reader = (EventLogger.BatchReader) payload[1];
            EventLogger.instance.readOffset = reader.offset;
            EventLogger.instance.readFile = reader.file;
            EventLogger.instance.savePointers();
            File[] logFiles = EventLogger.instance.listLogFiles();
            int i = logFiles.length;
            int j = 0;
            // Files modified before the committed read file have been fully read and are deleted;
            // the read file and newer files are kept.
            for (int k = j; k < i; k++) {
              File logFile = logFiles[k];
              if (logFile.lastModified() < EventLogger.instance.readFile.lastModified())
                logFile.delete();
            }
        }

      } catch (Throwable t) {
        t.printStackTrace();
      }
    }
  };

  public static void requestUpload() {
    handler.sendEmptyMessage(100);
  }

  public static void logSend(String userId, String userName, String hostId, String hostName, String giftId, String giftName, String giftAmount) {
    enqueueEvent(userId, userName, hostId, hostName, giftId, giftName, giftAmount, "send");
  }

  /**
   * Builds the JSON on the caller's thread and posts it as message 101, so the disk write happens
   * on the handler thread. hostId and hostName are left out when null.
   */
  private static void enqueueEvent(String userId, String userName, String hostId, String hostName, String giftId, String giftName, String giftAmount, String action) {
    JSONObject jsonObject = new JSONObject();
    try {
      jsonObject.put("userId", userId);
      jsonObject.put("userName", userName);
      if (hostId != null)
        jsonObject.put("hostId", hostId);
      if (hostName != null)
        jsonObject.put("hostName", hostName);
      jsonObject.put("giftId", giftId);
      jsonObject.put("giftName", giftName);
      jsonObject.put("price", giftAmount);
      jsonObject.put("time", System.currentTimeMillis());
      jsonObject.put("action", action);
      LogEvent logEvent = new LogEvent(jsonObject.toString());
      handler.sendMessage(handler.obtainMessage(101, logEvent));
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  /**
   * When the stored interval has passed since the last committed upload, it sends at most one
   * batch of 200 events and rescales the interval by the backlog. Otherwise it only waits.
   */
  public static void uploadEvents() {
    long now = System.currentTimeMillis();
    long lastTime = Preferences.getLong("event_update_last_time");
    long interval = Preferences.getInt("event_update_interval");
    // -1 is treated as unset and replaced by the 20-second default.
    if (interval == -1)
      interval = 20000L;

    if (now > lastTime + interval) {
      long pendingCount = EventLogger.getPendingCount();
      // adapt the upload interval to the amount of pending events
      float scaling = 2.0F;
      if (pendingCount > 0L) {
        float ratio = 200.0F / pendingCount;
        if (ratio <= 2.0F)
          scaling = ratio;
      }

      if ((scaling < 0.5) || (scaling > 1.5)) {
        interval = ((int) (scaling * interval));

        if (interval < 6000L)
          interval = 6000L;

        if (interval > 86400000L)
          interval = 86400000L;
      }

      Preferences.putInt("event_update_interval", (int) interval);
      // The next check is scheduled before the upload starts, so the loop goes on whether or not
      // this batch is sent.
      handler.sendEmptyMessageDelayed(100, interval);
      if (pendingCount <= 0L)
        return;

      final EventLogger.BatchReader reader = new EventLogger.BatchReader();
      // The first callback posts 102 with the start time and the reader, which commits the batch.
      // The second posts 103, which no case handles, so the read head stays put and the same
      // events are read again on a later check.
      GiftApi.reportUsages(reader.readBatch(200), new Runnable() {
        public final void run() {
          handler.sendMessage(handler.obtainMessage(102, new Object[]{Long.valueOf(now), reader}));
        }
      }, new Runnable() {
        public final void run() {
          handler.sendEmptyMessage(103);
        }
      });
      return;
    }
    // Too early: wait exactly the time that remains.
    handler.sendEmptyMessageDelayed(100, lastTime + interval - now);
  }

  public static void logView(String userId, String userName, String hostId, String hostName, String giftId, String giftName, String giftAmount) {
    enqueueEvent(userId, userName, hostId, hostName, giftId, giftName, giftAmount, "view");
  }

}
