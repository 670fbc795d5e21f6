/*
 * Carries one report through upload, reacts to its result, and then drives the reporter's queue.
 * upload records the report and temp file and starts ReportWriter.uploadFile with itself as the
 * callback. onReportFinished deletes the file. On success it advances the stored sequence; on
 * failure it saves the record to the database. It then sends the next queued record or clears the
 * reporting flag.
 */
package com.cmcm.dmc.sdk.report;

import com.cmcm.dmc.sdk.base.PrefsManager;
import com.cmcm.dmc.sdk.base.SdkConfig;
import com.cmcm.dmc.sdk.base.SdkEnvironment;
import com.cmcm.dmc.sdk.base.SdkLog;

import java.io.File;

class ReportUploader implements ReportCallback {
    final RealtimeReporter owner;
    private ReportData report;
    private File tempFile;

    ReportUploader(RealtimeReporter owner) {
        this.owner = owner;
    }

    private void deleteTempFile() {
        if (tempFile != null) {
            boolean deleted = tempFile.delete();
            if (SdkEnvironment.debugEnabled) {
                if (!deleted) {
                    SdkLog.logDebug(RealtimeReporter.LOG_TAG, "failed to delete the temp file");
                }
            }

            tempFile = null;
        }
    }

    public void upload(File temp, ReportData d) {
        report = d;
        tempFile = temp;
        // The flag is normally already true here; setting it again keeps it true for the duration
        // of this upload.
        owner.reporting.set(true);
        owner.sender.uploadFile(SdkConfig.getInstance().getBaseUrl(), temp, this);
    }

    @Override
    public void onReportFinished(boolean successful) {
        deleteTempFile();
        if (successful) {
            // The stored counter advances only on success. writeReport writes this value plus one,
            // so a stored 4 gives files marked 5, and after a success the stored value becomes 5.
            int seqId = PrefsManager.getInstance().getInt("report_sequence") + 1;
            PrefsManager.getInstance().edit().putInt("report_sequence", seqId)
                    .apply();
            SdkLog.logDebug(RealtimeReporter.LOG_TAG, "report success\n " + report.toString());
        } else {
            SdkLog.logDebug(RealtimeReporter.LOG_TAG, "report error, insert into database\n " + report.toString());
            owner.saveToDatabase(report);
        }

        // Sending the next record here keeps the flag true until the queue is empty. The flag is
        // cleared under the same lock that report() uses when queuing.
        synchronized (owner.pendingReports) {
            if (owner.pendingReports.size() > 0) {
                ReportData r = (ReportData) owner.pendingReports.remove(0);
                owner.doReport(r);
            } else {
                owner.reporting.set(false);
                SdkLog.logDebug(RealtimeReporter.LOG_TAG, "report end\n ");
            }
        }
    }
}
