/*
 * Runnable that resends an upload using the URL the upload task reports from getUrl.
 */
package com.cmcm.dmc.sdk.base;

class RetryTask implements Runnable
{
    final UploadTask uploader;

    RetryTask(UploadTask task)
    {
        this.uploader = task;
    }

    @Override
    public void run()
    {
        this.uploader.send(this.uploader.getUrl());
    }
}
