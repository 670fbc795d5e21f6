/*
 * Runnable that resets the given upload session through UploadSession.reset with a second argument
 * of 0.
 */
package com.cmcm.dmc.sdk.base;

class ResetTask
        implements Runnable
{
    final UploadSession session;

    ResetTask(UploadSession session)
    {
        this.session = session;
    }

    @Override
    public void run()
    {
        UploadSession.reset(this.session, 0);
    }
}
