/*
 * Runnable that, when run, passes its stored success flag to the owning ReportSendTask's callback.
 */
package com.cmcm.dmc.sdk.report;

class NotifyTask implements Runnable {
    final ReportSendTask owner;
    final boolean success;

    NotifyTask(ReportSendTask owner, boolean success) {
        this.owner = owner;
        this.success = success;
    }

    @Override
    public void run() {
        owner.callback.onReportFinished(success);
    }
}
