/*
 * A mutable bag of counters and timestamps for one kind of IM send. IMSendReporter adds the
 * counters of same-type events into one instance, then sends each field under a tracer key.
 */
package com.torrovex.cmvideo.chat.cmim

class IMSendReportEvent {
    var imType = 0
    var contentType = 0

    @JvmField var totalWifi = 0
    @JvmField var totalMobile = 0
    var totalConnected = 0
    var totalAuthed = 0

    @JvmField var totalRequest = 0
    @JvmField var successfulRequest = 0
    @JvmField var failedRequest = 0

    var totalToken = 0
    var successfulToken = 0


    var totalUpload = 0
    var successfulUpload = 0
    var failedUpload = 0

    @JvmField var firstBeginTime : Long = 0
    @JvmField var firstEndTime : Long = 0
    /**
     * Stamped by IMSendReporter.flushPrepared when the event leaves the merge map.
     */
    var reportTime : Long = 0


    /**
     * The labels here are the same keys EventReportTask uses, which makes logged output easy to
     * match against reports.
     */
    override fun toString(): String {
        return "IMSendReportEvent(imtype=$imType, content_type=$contentType, atotal_wifi=$totalWifi, atotal_mobile=$totalMobile, atotal_connected=$totalConnected, atotal_authed=$totalAuthed, atotal_request=$totalRequest, asuccessed_request=$successfulRequest, afailed_request=$failedRequest, atotal_token=$totalToken, asuccessed_token=$successfulToken, atotal_upload=$totalUpload, asuccessed_upload=$successfulUpload, afailed_upload=$failedUpload, first_begin_time=$firstBeginTime, first_end_time=$firstEndTime, report_time=$reportTime)"
    }


    companion object {
    }
}
