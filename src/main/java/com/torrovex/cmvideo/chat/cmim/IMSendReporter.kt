/*
 * Gathers IM send statistics and reports them in batches. Callers get an event from createEvent,
 * fill in its counters and pass it to addEvent. addEvent merges it into one event per content type
 * and triggers flushPrepared now or after 60 s. flushPrepared stamps the merged events and moves
 * them to a pending list. reportPendingEvents then hands that list to a single background thread,
 * which sends one tracer event per entry. Every method that touches the shared state is
 * synchronized on this object, and the delayed runnables call back into those methods from the
 * main thread.
 */
package com.torrovex.cmvideo.chat.cmim

import android.util.SparseArray
import com.cm.common.run.MainThreadHandler
import com.cm.kinfoc.BaseTracerImpl
import java.util.concurrent.Executors

//统计待上报的多个事件
object IMSendReporter {
    /**
     * Both tasks are kept as single instances so that removeCallbacks can cancel exactly the copy
     * that was posted.
     */
    private var reportDelayTask = ReportDelayRunnable()
    private var prepareReportTask = PrepareReportRunnable()
    /**
     * Holds flushed events until the next report, when the whole list is replaced.
     */
    private var pendingEvents = ArrayList<IMSendReportEvent>()
    /**
     * Keyed by contentType, so there is at most one merged event per content type.
     */
    private var prepareEventMap = SparseArray<IMSendReportEvent>()
    /**
     * A single thread sends the batches one at a time, in the order they were submitted.
     */
    private var reportExecutor = Executors.newSingleThreadExecutor()
    /**
     * 0 means nothing has been added yet; addEvent sets it on the first call.
     */
    private var lastReportTime: Long = 0

    /**
     * Called by ReportDelayRunnable when the 30 s delay ends.
     */
    internal fun runReportDelay(reporter: IMSendReporter) {
        reporter.reportPendingEvents()
    }

    //创建事件
    @Synchronized
    fun createEvent(): IMSendReportEvent {
        var event = IMSendReportEvent()
        // Every new event starts as imType 3 and contentType 0; callers may change these before
        // calling addEvent.
        event.contentType = 0
        event.imType = 3

        return event
    }
    //合并多个同类事件
    @Synchronized
    fun addEvent(event: IMSendReportEvent) {
        StringBuilder("addEvent->event: ").append(event.toString())
        // The first event of a type is stored as it is, and later ones are added into it. For
        // example, totalRequest 2 followed by 3 gives a stored total of 5.
        var eventItem = prepareEventMap.get(event.contentType)
        if (eventItem == null) {
            prepareEventMap.put(event.contentType,event)
        }else if ((eventItem.imType == event.imType) && (eventItem.contentType == event.contentType)) {
            eventItem.totalWifi += event.totalWifi
            eventItem.totalMobile += event.totalMobile
            eventItem.totalConnected += event.totalConnected
            eventItem.totalAuthed += event.totalAuthed

            eventItem.totalRequest += event.totalRequest
            eventItem.successfulRequest += event.successfulRequest
            eventItem.failedRequest += event.failedRequest

            eventItem.totalToken += event.totalToken
            eventItem.successfulToken += event.successfulToken

            eventItem.totalUpload += event.totalUpload
            eventItem.successfulUpload += event.successfulUpload
            eventItem.failedUpload += event.failedUpload
        }
        StringBuilder("addEvent->eventItem: ").append(event.toString())

        // The first event starts the 60 s window.
        if (lastReportTime == 0L) {
            lastReportTime = System.currentTimeMillis()
        }

        // With the window starting at t=0, an event at t=61000 flushes at once. An event at
        // t=30000 schedules a flush for t=90000.
        if (System.currentTimeMillis() - lastReportTime > 60000L) {
            flushPrepared()
        } else {
            schedulePrepareReport()
        }
    }


    @Synchronized
    private fun schedulePrepareReport() {
        // Removing the task before posting it again means each new event pushes the pending flush
        // another 60 s later.
        MainThreadHandler.removeCallbacks(prepareReportTask)
        MainThreadHandler.postDelayed(prepareReportTask,60000L)
    }

    /**
     * Called by PrepareReportRunnable when the 60 s delay ends.
     */
    internal fun runPrepareReport(reporter: IMSendReporter) {
        reporter.flushPrepared()
    }

    //暂存一定时间内的上报统计，超过1分钟未上报，刷新一次，上报一次
    @Synchronized
    fun flushPrepared() {
        StringBuilder("report  mPrepareEventMap.size() ").append(prepareEventMap.size())
        MainThreadHandler.removeCallbacks(prepareReportTask)
        var size = prepareEventMap.size()
        for (index in 0 until size) {
            val evt = prepareEventMap.valueAt(index)
            // This is the flush time, not the time the event is sent.
            evt.reportTime = System.currentTimeMillis()
            pendingEvents.add(evt)
        }
        // Clearing the map makes the next addEvent start a fresh total for each type.
        prepareEventMap.clear()

        if (pendingEvents.size > 0) {
            //距上次上报已超过1分钟，直接执行上报
            if (System.currentTimeMillis() - lastReportTime > 60000L) {
                StringBuilder("curtime: ").append(System.currentTimeMillis()).append(" mLastReportTime ").append(lastReportTime).append(" MAX_INTERVAL_TIME 60000")
                reportPendingEvents()
            } else {
                // Only one delayed report stays queued; a later flush within the window moves it
                // to 30 s from now.
                MainThreadHandler.removeCallbacks(reportDelayTask)
                MainThreadHandler.postDelayed(reportDelayTask,30 * 1000L)
            }
        }
    }

    //上报
    @Synchronized
    private fun reportPendingEvents() {
        // The report is being sent now, so any delayed report is dropped.
        MainThreadHandler.removeCallbacks(reportDelayTask)
        lastReportTime = System.currentTimeMillis()
        // Swapping in a new list gives the executor a list that no other code touches, while new
        // flushes fill the fresh one.
        val evts = pendingEvents
        pendingEvents = ArrayList()
        reportExecutor.execute(EventReportTask(evts))
    }


    /**
     * Posted on MainThreadHandler by flushPrepared.
     */
    class ReportDelayRunnable : Runnable {
        override fun run() {
            runReportDelay(IMSendReporter)
        }
    }


    /**
     * Posted on MainThreadHandler by schedulePrepareReport.
     */
    class PrepareReportRunnable : Runnable {
        override fun run() {
            runPrepareReport(IMSendReporter)
        }
    }


    /**
     * Runs on the executor thread and owns its list once it has been created.
     */
    private class EventReportTask(private val list: ArrayList<IMSendReportEvent>) : Runnable {

        override fun run() {
            if (list.size == 0) return

            for (evt in list) {
                StringBuilder("realEvent: ").append(evt.toString())
                // Each event becomes its own tracer record under the same event name, and report()
                // sends it.
                val eventReportImpl = BaseTracerImpl("shorts_im_private_request_state")
                eventReportImpl.put("imtype", evt.imType)
                eventReportImpl.put("content_type", evt.contentType)
                eventReportImpl.put("atotal_wifi", evt.totalWifi)
                eventReportImpl.put("atotal_mobile", evt.totalMobile)
                eventReportImpl.put("atotal_connected", evt.totalConnected)
                eventReportImpl.put("atotal_authed", evt.totalAuthed)

                eventReportImpl.put("atotal_request", evt.totalRequest)
                eventReportImpl.put("asuccessed_request", evt.successfulRequest)
                eventReportImpl.put("afailed_request", evt.failedRequest)

                eventReportImpl.put("atotal_token", evt.totalToken)
                eventReportImpl.put("asuccessed_token", evt.successfulToken)

                eventReportImpl.put("atotal_upload", evt.totalUpload)
                eventReportImpl.put("asuccessed_upload", evt.successfulUpload)
                eventReportImpl.put("afailed_upload", evt.failedUpload)

                eventReportImpl.put("first_begin_time",evt.firstBeginTime)
                eventReportImpl.put("first_end_time",evt.firstEndTime)
                eventReportImpl.put("report_time",evt.reportTime)

                //以下字段保留
                eventReportImpl.put("leave_state", 0)
                eventReportImpl.put("leave_time", "0")
                eventReportImpl.put("report_interval_max", "0")

                eventReportImpl.report()

            }
        }
    }

}
