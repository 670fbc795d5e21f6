package com.cmcm.startup;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cmcm.shorts.utils.cloudconfig.RemoteConfig;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.server.StandInServer;

/** The start (CommonTask) pulls the remote configuration from the server; the app then reads the values it holds. */
@RunWith(RobolectricTestRunner.class)
public class CloudConfigPullTest {
    private static StandInServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new StandInServer();
        server.start(0);
        // the server's operators switched the crash reporter's usage rows on
        server.store.insert("cloud_config", new JSONObject().put("type", "3").put("section", "jni_crash_reporter")
                .put("key", "infoc_enable").put("value", 1));
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void theStartReadsTheServersConfig() throws Exception {
        for (int i = 0; i < 100 && !RemoteConfig.isInfocEnabled(); i++) {
            Thread.sleep(100);
        }
        assertTrue(RemoteConfig.isInfocEnabled());
        assertFalse("a value the server does not hold keeps its default", RemoteConfig.isDumperEnabled());
    }
}
