/*
 * Clears the shared dispatcher's listeners, then flushes pending reports through the report
 * manager.
 */
package com.cmcm.dmc.sdk.base;

import com.cmcm.dmc.sdk.report.ReportManager;

final class FlushReportTask implements Runnable
{
    @Override
    public final void run()
    {
        AppContext.dispatcher.clear();
        ReportManager.getInstance().flush();
    }
}
