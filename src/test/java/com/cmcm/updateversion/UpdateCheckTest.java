package com.cmcm.updateversion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.cm.common.http.HttpManager;
import com.cmcm.updateversion.bean.UpdateVersionEvent;
import com.cmcm.user.config.ConfigManager;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import de.greenrobot.event.EventBus;
import standin.server.StandInServer;

/** The update check: no newer release, nothing happens; a newer one without package, nothing is kept; a newer one, its package is downloaded and announced. */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {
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

    public static class Listener {
        volatile UpdateVersionEvent event;

        public void onEventMainThread(UpdateVersionEvent e) {
            event = e;
        }
    }

    private static Listener check() throws InterruptedException {
        Listener listener = new Listener();
        EventBus.getDefault().register(listener);
        HttpManager.getInstance().add(new UpdateVersionMessage(
                new UpdateCheckCallback(new UpdateVersionPresenter(), RuntimeEnvironment.getApplication())));
        for (int i = 0; i < 40 && listener.event == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        EventBus.getDefault().unregister(listener);
        return listener;
    }

    @Test
    public void aNewerReleaseIsDownloaded() throws Exception {
        server.store.insert("app_releases", new JSONObject().put("ver", "3.6.3").put("desc", "").put("package", "old"));
        assertNull("the installed version is not offered", check().event);
        server.store.insert("app_releases", new JSONObject().put("ver", "3.6.9").put("desc", "Fixes"));
        assertNull("a package the server does not have is not announced", check().event);
        assertEquals("0", ConfigManager.getInstance().getDownloadVersionName());
        assertTrue(!new File(DownLoadVersionManager.Companion.getDownloadPath("3.6.9")).exists());

        server.store.insert("app_releases", new JSONObject().put("ver", "3.7.0").put("desc", "Faster feed")
                .put("package", "PK-3.7.0"));
        Listener listener = check();
        assertNotNull("the package was downloaded", listener.event);
        assertEquals("PK-3.7.0", new String(Files.readAllBytes(new File(listener.event.getApkPath()).toPath())));
        assertEquals("3.7.0", ConfigManager.getInstance().getDownloadVersionName());
        assertEquals("Faster feed", ConfigManager.getInstance().getUpdateVersionDesc());
    }
}
