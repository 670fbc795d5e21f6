/*
 * Checks that DnsCache answers empty for a host it has not resolved, that resolve runs the lookup
 * on the cache's scheduler, and that a resolved host is found under any letter case.
 */
package com.cm.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class) // the cache needs none of the app's own state
public class DnsCacheTest {
    @Test
    public void resolvesAHostInTheBackgroundAndServesItFromTheCacheUnderAnyCase() throws Exception {
        DnsCache cache = new DnsCache();
        assertEquals("", cache.getHostAddress("LOCALHOST"));

        cache.resolve("LocalHost", false);
        // Shutdown lets the queued lookup finish but takes no new work, and awaitTermination waits
        // up to 10 s for it.
        cache.scheduler.shutdown();
        assertTrue(cache.scheduler.awaitTermination(10, TimeUnit.SECONDS));

        assertEquals("127.0.0.1", cache.getHostAddress("localhost"));
        assertEquals(0x7f000001L, cache.getAddressAsLong("LOCALHOST"));
    }
}
