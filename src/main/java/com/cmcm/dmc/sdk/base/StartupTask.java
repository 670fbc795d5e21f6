package com.cmcm.dmc.sdk.base;

/**
 * Runnable wrapper that runs AppContext initialization on its thread.
 */
class StartupTask implements Runnable
{
    @Override
    public void run()
    {
        AppContext.initialize();
    }
}
