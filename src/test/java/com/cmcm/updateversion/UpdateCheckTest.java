package com.cmcm.updateversion;

import com.cmcm.Finger;
import static com.cmcm.letter.MsgTestSupport.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;

import com.cmcm.shorts.R;
import com.cmcm.updateversion.bean.UpdateVersionEvent;
import com.cmcm.user.VideoShortActivity;
import com.cmcm.user.config.ConfigManager;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import de.greenrobot.event.EventBus;
import standin.server.StandInServer;

/**
 * The update check the home screen sends when it opens: no newer release, nothing happens; a newer one without package,
 * nothing is kept; a newer one, its package is downloaded and the user is asked once to install it.
 */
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

    /**
     * EventBus calls onEventMainThread by its name for each posted UpdateVersionEvent; the field
     * is volatile so the polling loop sees a value set on the delivering thread.
     */
    public static class Listener {
        volatile UpdateVersionEvent event;

        public void onEventMainThread(UpdateVersionEvent e) {
            event = e;
        }
    }

    /** Opens the home screen, waits for its check to end in a downloaded package (or 4 s), closes it. */
    private static Listener openHome() throws InterruptedException {
        Listener listener = new Listener();
        // Registered before the home screen is built, so an event posted while the activity starts
        // up is not missed.
        EventBus.getDefault().register(listener);
        ActivityController<VideoShortActivity> home = Robolectric.buildActivity(VideoShortActivity.class).setup();
        // At most 40 rounds: each runs 100 ms of the paused main looper's tasks and also sleeps
        // 100 ms of real time for background work such as the download, giving about 4 s in all.
        for (int i = 0; i < 40 && listener.event == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        EventBus.getDefault().unregister(listener);
        // Read before the reset further down; stays null when no dialog was shown during this
        // opening.
        Dialog prompt = ShadowDialog.getLatestDialog();
        if (listener.event != null) {
            assertNotNull("the user is asked to install", prompt);
            assertTrue(shows(prompt.getWindow().getDecorView(), "Faster feed"));
            Finger.check(prompt);
            // button1 is the prompt's confirm button; the looper is idled next so the click's
            // work, including starting the installer, runs.
            Finger.press(prompt.findViewById(R.id.button1));
            shadowOf(Looper.getMainLooper()).idle();
            Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            // getNextStartedActivity removes each intent from the queue, so other activities
            // started by the home screen are skipped until one carries the install action.
            while (install != null && !"android.intent.action.INSTALL_PACKAGE".equals(install.getAction())) {
                install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            }
            assertNotNull("the package is handed to the installer", install);
            // The package is handed over with the APK MIME type, the type the package installer
            // accepts.
            assertEquals("application/vnd.android.package-archive", install.getType());
        }
        // Clears the latest dialog so the next opening cannot mistake this prompt for its own.
        ShadowDialog.reset();
        // Ends the activity through its lifecycle so every opening starts a fresh home screen.
        home.pause().stop().destroy();
        return listener;
    }

    @Test
    public void aNewerReleaseIsDownloadedAndPromptedOnce() throws Exception {
        // A release at the version the assertion treats as installed: the check must not offer it,
        // so no event comes.
        server.store.insert("app_releases", new JSONObject().put("ver", "3.6.3").put("desc", "").put("package", "old"));
        assertNull("the installed version is not offered", openHome().event);
        // A newer version but no "package" field, so there is nothing to download and no event.
        server.store.insert("app_releases", new JSONObject().put("ver", "3.6.9").put("desc", "Fixes"));
        assertNull("a package the server does not have is not announced", openHome().event);
        // The recorded download version stays at its default "0", and no file exists at the path
        // the manager would use for "3.6.9".
        assertEquals("0", ConfigManager.getInstance().getDownloadVersionName());
        assertTrue(!new File(DownLoadVersionManager.Companion.getDownloadPath("3.6.9")).exists());

        // The package content "PK-3.7.0" is what the downloaded file must hold byte for byte, as
        // read back below.
        server.store.insert("app_releases", new JSONObject().put("ver", "3.7.0").put("desc", "Faster feed")
                .put("package", "PK-3.7.0"));
        Listener listener = openHome();
        assertNotNull("the package was downloaded", listener.event);
        assertEquals("PK-3.7.0", new String(Files.readAllBytes(new File(listener.event.getApkPath()).toPath())));
        assertEquals("3.7.0", ConfigManager.getInstance().getDownloadVersionName());
        // After the prompt the saved update time is no longer the default "0", which is what lets
        // the next opening skip a second prompt.
        assertNotEquals("the prompt's time is kept", "0", ConfigManager.getInstance().getUpdateVersionTime());

        // the next start finds the package already there, and the prompt was shown today: no second prompt
        assertNull(openHome().event);
        assertFalse(VideoShortActivity.isUpdatePromptDue());
    }
}
