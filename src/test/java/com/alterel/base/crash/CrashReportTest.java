/*
 * Robolectric test of crash reporting through a local server that records what it receives in its
 * crash_reports store. The crash method marks the installed app as signed and then calls the
 * default uncaught handler directly, which must be MyCrashHandler. awaitDump polls the store for a
 * dump record whose content holds the crash message. The test checks that a crash is uploaded at
 * once with a dump key query, and that a crash made while the server is down is sent along with
 * the next one.
 */
package com.alterel.base.crash;

import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import standin.server.StandInServer;

/** A crash on any thread: the handler the start installed writes its log, and the uploader sends it to the crash server. */
@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {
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

    private static List<JSONObject> awaitDump(String message) throws InterruptedException {
        List<JSONObject> reports = null;
        // Polls up to 100 times, 100 ms apart, which is about 10 s, and returns the first
        // non-empty match or else the last empty list.
        for (int i = 0; i < 100; i++) {
            reports = server.store.select("crash_reports", r -> r.optString("type").equals("dump")
                    && r.optString("content").contains(message));
            if (!reports.isEmpty()) {
                break;
            }
            Thread.sleep(100);
        }
        return reports;
    }

    private static void crash(String message) throws Exception {
        // the app as installed is signed
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        PackageInfo app = pm.getPackageInfo(RuntimeEnvironment.getApplication().getPackageName(), 0);
        app.signatures = new Signature[]{new Signature(new byte[]{48, 0})};
        shadowOf(pm).installPackage(app);

        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        assertTrue(handler instanceof MyCrashHandler);
        // The handler gets a new, never-started thread named player, so no real thread has to die.
        handler.uncaughtException(new Thread("player"), new IllegalStateException(message));
    }

    @Test
    public void aCrashReachesTheCrashServerNowOrWithTheNext() throws Exception {
        crash("the player lost its surface");
        List<JSONObject> reports = awaitDump("the player lost its surface");
        assertTrue("the crash file reached the server", !reports.isEmpty());
        assertTrue(reports.get(0).optString("file").startsWith("crash_"));
        assertTrue(reports.get(0).optString("content").contains("IllegalStateException"));
        assertTrue("its dump key was queried", server.store.first("crash_reports",
                r -> r.optString("type").equals("dumpkey") && !r.optString("dumpkey").isEmpty()) != null);

        // a crash while the server is down stays on the phone and goes with the next one
        int port = Integer.parseInt(System.getProperty("shorts.server.url").replaceAll(".*:", ""));
        server.stop();
        crash("no room for the draft");
        // The 2 s wait lets the upload attempt for this crash happen while the server is down.
        Thread.sleep(2000);
        server.start(port);
        crash("the camera went away");
        assertTrue(!awaitDump("the camera went away").isEmpty());
        // The crash kept on the phone must arrive once the server is back, carried by the next
        // crash.
        assertTrue("the file kept on the phone is sent too", !awaitDump("no room for the draft").isEmpty());
    }
}
