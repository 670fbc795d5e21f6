/*
 * Refreshes the report manager's batch check interval from configuration, then calls onEvent on
 * every listener registered with the shared listener dispatcher, holding the dispatcher's lock for
 * the whole pass.
 */
package com.cmcm.dmc.sdk.base;

import com.cmcm.dmc.sdk.report.ReportManager;

import java.util.Iterator;

final class BatchCheckTask implements Runnable
{
    @Override
    public final void run()
    {
        // The interval comes from the "reporter" section, key "interval_check_batch", falling back
        // to 0 when unset.
        ReportManager.getInstance().setCheckInterval(AppContext.getInt("reporter", "interval_check_batch", 0));
        if (AppContext.listenerDispatcher != null) {
            // Locking makes listener removals during the loop only null out slots, so the iterator
            // below stays valid; slots nulled that way are skipped.
            AppContext.listenerDispatcher.lock();
            try {
                Iterator localIterator = AppContext.listenerDispatcher.getIterator();
                while (localIterator.hasNext()) {
                    Listener listener = (Listener) localIterator.next();
                    if (listener != null)
                        listener.onEvent();
                }
            } finally {
                // Unlocking in finally keeps the lock depth balanced even if a listener throws,
                // and lets the dispatcher compact nulled slots.
                AppContext.listenerDispatcher.unlock();
            }
        }
    }
}
