/*
 * Receives whether one report upload succeeded or failed.
 */
package com.cmcm.dmc.sdk.report;

public interface ReportCallback {
    void onReportFinished(boolean result);
}
