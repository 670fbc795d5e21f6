/*
 * HTTP upload that collects the response body in a buffer, passes it to onResponse, and can
 * schedule a repeat through a RepeatingTimer. failCount caps how many finished attempts lead to
 * another one.
 */
package com.cmcm.dmc.sdk.base;

import com.cmcm.dmc.sdk.network.HttpDownloader;

import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;

class UploadTask extends HttpDownloader
{
    final CloudConfigManager manager;

    /**
     * Attempts allowed before finish stops scheduling repeats.
     */
    private static final int MAX_RETRY = 3;

    private int failCount;

    private static final long RETRY_DELAY_MS = 60000L;
    
    /**
     * Filled chunk by chunk in shouldContinueRead and reset at the start of each send.
     */
    private ByteArrayOutputStream buffer;
   
    private RepeatingTimer timer;

    UploadTask(CloudConfigManager manager)
    {
        super();
        this.manager = manager;
        this.buffer = new ByteArrayOutputStream();
    }

    public void send(String url)
    {
        // Resetting first keeps a repeat from appending to the previous body.
        this.buffer.reset();
        startDownload(url);
    }

    public boolean onResponse(String response)
    {
        return false;
    }

    @Override
    public void finish(boolean isSuccess)
    {
        // Every finished attempt counts, whether it succeeded or not.
        this.failCount += 1;
        String response = null;
        if (isSuccess) {
            // Bytes are decoded with the platform default charset; on failure onResponse receives
            // null.
            response = this.buffer.toString();
        }
        boolean success = onResponse(response);
        // On the third finish failCount is 3, so the method returns before scheduling anything.
        if (!downloadData()) return;
        // A repeat is scheduled only when onResponse returns true; the base onResponse returns
        // false.
        if (success) {
            if (this.timer == null) {
                // Created lazily on the first scheduled repeat and reused afterwards.
                timer = new RepeatingTimer(1, this.manager.appContext);
            }

            // RetryTask calls send again with getUrl after 60000 ms.
            this.timer.start(new RetryTask(this), RETRY_DELAY_MS);
        }
    }

    public boolean downloadData() {
        return this.failCount < MAX_RETRY;
    }

    @Override
    public boolean shouldConnect(HttpURLConnection paramHttpURLConnection)
    {
        // Adds a Charset request header of "utf8" before the parent class decides whether to
        // connect.
        paramHttpURLConnection.setRequestProperty("Charset", "utf8");
        return super.shouldConnect(paramHttpURLConnection);
    }

    @Override
    public boolean shouldContinueRead(HttpURLConnection connection, byte[] paramArrayOfByte, int len, int step)
    {
        // Copies step bytes starting at offset len of the read chunk into the buffer.
        this.buffer.write(paramArrayOfByte, len, step);
        return super.shouldContinueRead(connection, paramArrayOfByte, len, step);
    }
}
