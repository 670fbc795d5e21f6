package com.cm.kinfoc;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.function.Predicate;

import standin.server.StandInServer;

/** Usage rows as the screens report them: an urgent row is posted at once, the others wait for a full batch. */
@RunWith(RobolectricTestRunner.class)
public class UsageReportTest {
    private static StandInServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new StandInServer();
        server.start(0);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /**
     * Polls every 100 ms, up to 100 times (about 10 s), until the table has at least count rows,
     * then returns all of them. On timeout it may return fewer, so the size assertion reports the
     * shortfall. With count 0 it returns at once.
     */
    private static List<JSONObject> await(String table, int count) throws InterruptedException {
        Predicate<JSONObject> where = r -> r.optString("table").equals(table);
        for (int i = 0; i < 100 && server.store.select("infoc_rows", where).size() < count; i++) {
            Thread.sleep(100);
        }
        return server.store.select("infoc_rows", where);
    }

    @Test
    public void urgentRowsGoAtOnceOthersInBatchesAndMissedBatchesLater() throws Exception {
        new BaseTracerImpl("shorts_crash_dump_jni").addLong("fsize", 2048).addString("fdesc", "a b").report();
        List<JSONObject> rows = await("shorts_crash_dump_jni", 1);
        assertEquals(1, rows.size());
        // Values come back as strings, so the long 2048 reads as "2048".
        assertEquals("2048", rows.get(0).optString("fsize"));
        assertEquals("a b", rows.get(0).optString("fdesc"));

        int threshold = KInfocBatchManager.batchThreshold;
        for (int i = 0; i < threshold - 1; i++) {
            new BaseTracerCacheImpl("shorts_page_view").addInt("page", i).report();
        }
        // await with 0 never waits, so this second gives any early send time to arrive before the
        // check.
        Thread.sleep(1000);
        assertEquals("no batch is sent before it is full", 0, await("shorts_page_view", 0).size());
        new BaseTracerCacheImpl("shorts_page_view").addInt("page", threshold - 1).report();
        rows = await("shorts_page_view", threshold);
        assertEquals(threshold, rows.size());
        // The last stored row carries page threshold-1, so rows are stored in report order.
        assertEquals(String.valueOf(threshold - 1), rows.get(threshold - 1).optString("page"));

        // a batch the server missed is put back and goes first with the next one
        int port = Integer.parseInt(System.getProperty("shorts.server.url").replaceAll(".*:", ""));
        server.stop();
        for (int i = 0; i < threshold; i++) {
            new BaseTracerCacheImpl("shorts_feed_scroll").addInt("n", i).report();
        }
        // Leaves time for the full batch to be tried and fail while the server is down.
        Thread.sleep(1500);
        server.start(port);
        for (int i = threshold; i < 2 * threshold; i++) {
            new BaseTracerCacheImpl("shorts_feed_scroll").addInt("n", i).report();
        }
        rows = await("shorts_feed_scroll", 2 * threshold);
        assertEquals(2 * threshold, rows.size());
        // Row 0 holding n = 0 means the missed batch was stored before the second one.
        assertEquals("the missed rows come first", "0", rows.get(0).optString("n"));
    }
}
