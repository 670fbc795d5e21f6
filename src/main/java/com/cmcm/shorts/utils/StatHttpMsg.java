/*
 * Wraps an HTTP message's listener so that each request's phase timings and outcome can be sent as
 * a "shorts_130001" tracer event, while every callback is still forwarded to the caller's
 * listener. setListener stores the caller's listener and installs an internal one in its place.
 * That internal listener stamps the start, connect, read and end times into shared fields, and
 * report builds the event from them. A failure also queues a reachability test, whose callback
 * sends a second event. Events are sent only when the report flag is set.
 */
package com.cmcm.shorts.utils;

import android.net.Uri;

import com.cm.common.http.HttpException;
import com.cm.common.http.HttpMsg;
import com.cm.kinfoc.BaseTracerCacheImpl;
import com.cmcm.BloodEyeApplication;
import com.cmcm.util.NetworkUtil;
import com.ralviria.recordlib.service.report.GoolgePingConfig;
import com.ralviria.recordlib.service.report.NetTestManager;
import com.ralviria.recordlib.service.report.PingConfig;

import java.io.InputStream;
import java.util.HashMap;

/**
 * Http message that reports timing and result stats of its request.
 */
public class StatHttpMsg extends HttpMsg {
    private long mStartTick;
    private long mConnectedTick;
    private long mReadContentTick;
    private long mEndTick;
    private long mContentLength;

    /**
     * Defaults to false, so a message built with the single-argument URL constructor never reports
     * unless setReport is called later.
     */
    private boolean mbNeedReport = false;

    public StatHttpMsg(boolean needReport) {
        mbNeedReport = needReport;
    }
    public StatHttpMsg(String url, boolean needReport) {
        super(url);
        mbNeedReport = needReport;
    }

    public void setReport(boolean needReport) {
        mbNeedReport = needReport;
    }

    public StatHttpMsg(String url) {
        super(url);

    }

    /**
     * This is the caller's listener. Every statListener callback forwards to it without a null
     * check, so setListener must run before the request starts.
     */
    private HttpMsgListener originalListener;

    private HttpMsgListener statListener = new HttpMsgListener() {
        @Override
        public void onStart() {
            reset();
            originalListener.onStart();
        }

        @Override
        public void onResponse(int resultCode, HashMap<String, String> responseHeader, int contentLength, String content) {
            // End time and size are recorded before report runs, so the event sees this response's
            // values. The caller is notified only after reporting.
            mEndTick = System.currentTimeMillis();
            mContentLength = contentLength;
            report(true, null);
            originalListener.onResponse(resultCode, responseHeader, contentLength, content);
        }

        // Streamed responses are forwarded unchanged: no end time is recorded and no event is sent
        // here.
        @Override
        public void onResponse(int resultCode, HashMap<String, String> responseHeader, int contentLength, InputStream contentSteam) {
            originalListener.onResponse(resultCode, responseHeader, contentLength, contentSteam);
        }

        @Override
        public void onResponse(int resultCode, HashMap<String, String> responseHeader, int contentLength, byte[] content) {
            mEndTick = System.currentTimeMillis();
            mContentLength = contentLength;
            report(true, null);
            originalListener.onResponse(resultCode, responseHeader, contentLength, content);
        }

        @Override
        public void onConnected() {
            mConnectedTick = System.currentTimeMillis();
            originalListener.onConnected();
        }

        @Override
        public void onReadContent() {
            mReadContentTick = System.currentTimeMillis();
            originalListener.onReadContent();
        }

        @Override
        public void onCancel() {
            originalListener.onCancel();
        }

        @Override
        public void onHttpError(HttpException e) {
            mEndTick = System.currentTimeMillis();
            report(false, e);
            originalListener.onHttpError(e);
        }

        @Override
        public void onError(Exception e) {
            mEndTick = System.currentTimeMillis();
            // A null exception is reported as a "timeout" failure, while the caller still receives
            // the original null.
            report(false, e != null ? e : new Exception("timeout"));
            originalListener.onError(e);
        }
    };

    @Override
    public void setListener(HttpMsgListener listener) {
        originalListener = listener;
        // The parent only ever sees statListener. Calling setListener again changes where
        // callbacks are forwarded but keeps the same wrapper.
        super.setListener(statListener);
    }


    private void reset() {
        // All ticks start equal, so a phase whose callback never fires yields zero. For example,
        // start 1000, connected 1200, read 1300 and end 1800 give contime 200, downtime 500 and
        // alltime 800.
        mStartTick = mConnectedTick = mReadContentTick = mEndTick = System.currentTimeMillis();
        mContentLength = 0;
    }


    private void report(final boolean status, Exception e) {
        if (!mbNeedReport)
            return;

        final Uri url = Uri.parse(getUrl());
        String reason = "";
        // Ampersands are stripped from the failure message, and on success the reason stays empty.
        // Both failure paths pass a non-null exception.
        if (!status && e.getMessage() != null)
            reason = e.getMessage().replaceAll("&", "");

        final String reasonTmp = reason;

        String dnsIp = "";


        if (!status) {
            BloodEyeApplication.getInstance();
            final String currentDnsIp = NetworkUtil.getDnsIp();

            // On failure, report again once the Google reachability test has finished
            GoolgePingConfig pingConfig = new GoolgePingConfig(e, "www.google.com", 80, 10000);
            // The callback reads the tick and size fields when the test finishes, not when report
            // ran, so a later reset of this message changes the values it sends. Its dnsip carries
            // no background flag.
            pingConfig.setTestCb(new PingConfig.GoogleTestCb() {

                @Override
                public void onResult(boolean isSuccess) {
                    new BaseTracerCacheImpl("shorts_130001").putString("path", url.getPath()).putString("status",
                            status ? "1" : "2").putString("reason", reasonTmp).putLong("downtime", mEndTick - mReadContentTick)
                            .putLong("downsize", mContentLength).putLong("alltime", mEndTick - mStartTick)
                            .putLong("contime", mConnectedTick - mStartTick).putString("dnsip", currentDnsIp)
                            .putInt("pinggoogle", isSuccess ? 1 : 2).putString("userid2", "").report();
                }
            });

            NetTestManager.getInstance().addNetTask(pingConfig);
            // Only failures fill dnsIp, so a success event's dnsip is just a space and the flag,
            // such as " 0".
            dnsIp = currentDnsIp;

        }

        int countDown = BloodEyeApplication.getInstance().countStoppedActivities();
        // This is 1 when the application counts at least one stopped activity and 0 otherwise; it
        // is appended to dnsip.
        int backstatus = countDown > 0 ? 1 : 0;


        // This event is sent immediately for every reported outcome with pinggoogle 0. On failure,
        // the ping callback later sends a second event for the same request.
        new BaseTracerCacheImpl("shorts_130001").putString("path", url.getPath()).putString("status", status ? "1" : "2")
                .putString("reason", reasonTmp).putLong("downtime", mEndTick - mReadContentTick).putLong("downsize", mContentLength)
                .putLong("alltime", mEndTick - mStartTick).putLong("contime", mConnectedTick - mStartTick)
                .putString("dnsip", dnsIp + " " + backstatus).putInt("pinggoogle", 0).putString("userid2", "").report();

    }
}
