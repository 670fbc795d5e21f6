/*
 * Batches tracking events in memory and uploads them over HttpManager through a single
 * process-wide instance. Impression, count, comment and similar events go to one list, which
 * TracerReportMessage sends as a plain JSON array. Action events go to a second list, which
 * TracerActionMessage sends wrapped with common parameters. Each list is flushed at once when it
 * reaches 20 entries, otherwise by one delayed main-thread message after 60 seconds. A flush swaps
 * the list out under the instance lock and hands the old one to a single background thread, so
 * adding events never waits on the network.
 */
package com.cm.specifictracer;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.cm.common.http.HttpManager;
import com.cm.kinfoc.base.InfocCommonBase;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SpecificTracerReport {
    private List<TracerEvent> events = new ArrayList<>();
    private List<TracerActionEvent> actionEvents = new ArrayList<>();
    /**
     * Keys of impressions already queued, kept in insertion order and capped at 4096 by dropping
     * the oldest.
     */
    private List<String> impressionKeys = new ArrayList<>();
    private List<String> sentKeys = new ArrayList<>();
    /**
     * Handed to every action event. Calling onReport on it schedules the action flush, and that is
     * how action events lead to uploads.
     */
    private ReportCallBack callBack = new ReportCallBack() {
        @Override
        public void onReport() {
            SpecificTracerReport.this.scheduleActionReport();
        }
    };
    /**
     * One worker thread, so batches are converted and handed to HttpManager in the order the
     * flushes happen.
     */
    private ExecutorService executor;
    private Handler handler;
    /**
     * True while a delayed flush message for the matching list is queued, so later adds do not
     * queue another; the flush methods reset it.
     */
    private boolean delayedReportPending;
    private boolean delayedActionPending;
    private static volatile SpecificTracerReport instance;

    /**
     * Double-checked locking on the volatile field creates the instance once, even when several
     * threads call this at the same time.
     */
    public static SpecificTracerReport getInstance() {
        if(instance == null) {
            synchronized(SpecificTracerReport.class) {
                if(instance == null) {
                    instance = new SpecificTracerReport();
                }
            }
        }

        return instance;
    }

    private SpecificTracerReport() {
        this.executor = Executors.newSingleThreadExecutor();
        // Built on the main looper, so delayed flushes run on the main thread and then pass the
        // real work to the executor. Message 0 flushes events and message 1 flushes actions.
        this.handler = new Handler(Looper.getMainLooper()) {
            @Override
            public final void handleMessage(Message msg) {
                switch(msg.what) {
                    case 0:
                        new StringBuilder("delay report end time ").append(System.currentTimeMillis());
                        SpecificTracerReport.this.reportEvents();
                        break;
                    case 1:
                        SpecificTracerReport.this.reportActions();
                }

            }
        };
    }

    private synchronized void scheduleEventReport() {
        // Example: adding the 20th event flushes at once. Adding the 3rd starts a 60-second timer,
        // and adds made before it fires only join the batch.
        if(this.events.size() >= 20) {
            this.reportEvents();
        } else if(this.handler != null && !this.delayedReportPending) {
            new StringBuilder("delay report time ").append(System.currentTimeMillis());
            // The flag takes the return of sendEmptyMessageDelayed, so it stays false if the
            // message could not be queued and the next add tries again.
            this.delayedReportPending = this.handler.sendEmptyMessageDelayed(0, 60000L);
        }

    }

    private synchronized void scheduleActionReport() {
        if(this.actionEvents.size() >= 20) {
            this.reportActions();
        } else if(this.handler != null && !this.delayedActionPending) {
            new StringBuilder("delay report time ").append(System.currentTimeMillis());
            this.delayedActionPending = this.handler.sendEmptyMessageDelayed(1, 60000L);
        }

    }

    @NonNull
    private TracerEvent newEvent(String channel) {
        TracerEvent tracerEvent = new TracerEvent();
        tracerEvent.put("c", channel);
        this.events.add(tracerEvent);
        return tracerEvent;
    }

    public final synchronized void addImpressionEvent(String rid, String resourceId, String channel, String data) {
        // All four strings must be non-empty, or the impression is dropped silently.
        if(!TextUtils.isEmpty(rid) && !TextUtils.isEmpty(channel) && !TextUtils.isEmpty(data) && !TextUtils.isEmpty(resourceId)) {
            // The key joins rid and resourceId, so r1 and v9 give r1v9. A feed is counted once
            // until reset clears the keys or 4096 newer keys push it out.
            String key = rid + resourceId;
            if(!this.impressionKeys.contains(key)) {
                if(this.impressionKeys.size() >= 4096) {
                    this.impressionKeys.remove(0);
                }

                this.impressionKeys.add(key);
                TracerEvent event = this.newEvent(channel);
                event.key = key;
                event.put("act", 1);
                event.put("d", data);
                new StringBuilder("addImpressionEvent vid ").append(resourceId).append(" c ").append(channel);
                this.scheduleEventReport();
            }
        }

    }

    /**
     * The returned event is already queued; no flush is scheduled until its callback's onReport
     * runs.
     */
    public final synchronized TracerActionEvent newActionEvent() {
        ReportCallBack callBack = this.callBack;
        TracerActionEvent event = new TracerActionEvent(callBack);
        this.actionEvents.add(event);
        return event;
    }

    public final synchronized void addSimpleEvent(String channel) {
        if(!TextUtils.isEmpty(channel)) {
            TracerEvent event = this.newEvent(channel);
            event.put("act", 2);
            // Unlike the other add methods, a simple event flushes the whole event list at once
            // instead of waiting for the batch.
            this.reportEvents();
        }

    }

    public final synchronized void addCountEvent(String channel, int count) {
        if(!TextUtils.isEmpty(channel)) {
            TracerEvent event = this.newEvent(channel);
            event.put("act", 3);
            event.put("cnt", count);
            this.scheduleEventReport();
        }

    }

    public final synchronized void addCommentEvent(String channel, String commentId) {
        if(!TextUtils.isEmpty(channel)) {
            TracerEvent event = this.newEvent(channel);
            event.put("act", 4);
            event.put("cmtid", commentId);
            this.scheduleEventReport();
        }

    }

    public final synchronized void addScheduleEvent(String channel, int schedule) {
        if(!TextUtils.isEmpty(channel)) {
            TracerEvent event = this.newEvent(channel);
            event.put("act", 5);
            event.put("sch", schedule);
            this.scheduleEventReport();
        }

    }

    public final synchronized void addFollowEvent(String channel, String followId) {
        if(!TextUtils.isEmpty(channel)) {
            TracerEvent event = this.newEvent(channel);
            event.put("act", 6);
            event.put("fuid", followId);
            this.scheduleEventReport();
        }

    }

    public final synchronized void addDwellEvent(String channel, long dwellTime) {
        if(!TextUtils.isEmpty(channel)) {
            TracerEvent event = this.newEvent(channel);
            event.put("act", 8);
            event.put("dwell", dwellTime);
            this.scheduleEventReport();
        }

    }

    public final synchronized void addBadCountEvent(String channel, int badCount) {
        if(!TextUtils.isEmpty(channel)) {
            TracerEvent event = this.newEvent(channel);
            event.put("act", 9);
            event.put("badc", badCount);
            this.scheduleEventReport();
        }

    }

    /**
     * Turns each event's ContentValues into one JSON object. putOpt skips entries whose value is
     * null, and a failing entry is printed and skipped rather than dropping the whole event.
     */
    private static String toJson(List<TracerEvent> events) {
        JSONArray array = new JSONArray();
        if(events.size() > 0) {
            for(TracerEvent event : events) {
                JSONObject jsonObject = new JSONObject();
                for(Map.Entry<String, Object> entry : event.values.valueSet()) {
                    String key = entry.getKey();
                    Object value = entry.getValue();

                    try {
                        jsonObject.putOpt(key, value);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                array.put(jsonObject);
            }
        }

        return array.toString();
    }

    /**
     * The same conversion for action events, but it returns the array so it can be nested. It runs
     * on the worker thread and takes the instance lock while reading.
     */
    private synchronized JSONArray actionsToJson(List<TracerActionEvent> events) {
        JSONArray array = new JSONArray();
        if(events.size() > 0) {
            for(TracerActionEvent event : events) {
                JSONObject jsonObject = new JSONObject();
                for(Map.Entry<String, Object> entry : event.values.valueSet()) {
                    String key = entry.getKey();
                    Object value = entry.getValue();

                    try {
                        jsonObject.putOpt(key, value);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                array.put(jsonObject);
            }
        }

        return array;
    }

    public final void reportEvents() {
        synchronized(this) {
            // Clearing the flag first lets the next add start a fresh timer, whether this call
            // came from the timer, the size limit or reset.
            this.delayedReportPending = false;
            if(this.events.size() == 0) {
                return;
            }

            // The old list goes to the worker and a new one takes its place, so events added
            // during the upload start the next batch instead of changing this one.
            final List<TracerEvent> pending = this.events;
            this.events = new ArrayList<>();
            this.executor.execute(new Runnable() {
                @Override
                public final void run() {
                    String json = SpecificTracerReport.toJson(pending);
                    if(!TextUtils.isEmpty(json)) {
                        TracerReportMessage message = new TracerReportMessage(json);
                        HttpManager.getInstance().add(message);
                    }
                }
            });
        }
    }

    public final void reportActions() {
        synchronized(this) {
            this.delayedActionPending = false;
            if(this.actionEvents.size() == 0) {
                return;
            }

            final List<TracerActionEvent> pending = this.actionEvents;
            this.actionEvents = new ArrayList<>();
            this.executor.execute(new Runnable() {
                @Override
                public final void run() {
                    JSONArray array = SpecificTracerReport.this.actionsToJson(pending);
                    if(array != null) {
                        new StringBuilder("report: ").append(array.toString());
                        // Actions are sent as the common-parameters object with the batch under
                        // data.
                        JSONObject jsonObject = SpecificTracerReport.mapToJson(InfocCommonBase.getInstance().getCommonParams());
                        try {
                            jsonObject.put("data", array);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        TracerActionMessage message = new TracerActionMessage(jsonObject.toString());
                        HttpManager.getInstance().add(message);
                    }
                }
            });
        }
    }

    /**
     * Copies each map entry into a JSON object with its value cast to String; an entry that put
     * rejects is left out.
     */
    private static JSONObject mapToJson(Map map) {
        JSONObject jsonObject = new JSONObject();
        for(String key : (Set<String>) map.keySet()) {
            String value = (String) map.get(key);

            try {
                jsonObject.put(key, value);
            } catch (Exception e) {
            }
        }

        return jsonObject;
    }

    /**
     * Flushes both lists and forgets every impression key so the same feeds can be counted again.
     * It also drops any queued timer messages so none fires after the reset.
     */
    public final synchronized void reset() {
        this.reportEvents();
        this.reportActions();
        this.impressionKeys.clear();
        this.sentKeys.clear();
        this.handler.removeMessages(0);
        this.handler.removeMessages(1);
        this.delayedReportPending = false;
        this.delayedActionPending = false;
    }

    public interface ReportCallBack {
        void onReport();
    }
}
