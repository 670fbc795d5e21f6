package com.cmcm.cmlive.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.cmcm.cmlive.activity.fragment.ShortVidFra;
import com.cmcm.util.PermissionUtil;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import standin.server.StandInServer;

/** Recording a short video: the recorder opens from the publish menu with its record screen; the camera is a device. */
@RunWith(RobolectricTestRunner.class)
public class RecorderTest {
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

    @Test
    public void recorderOpensItsRecordScreen() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PermissionUtil.RECORD_PERMISSIONS);
        Activity menu = Robolectric.buildActivity(Activity.class).setup().get();
        // the publish menu's "record" entry (LiveChoiceDialog)
        ShortVideoRecorderActivity.launchWithMusic(menu, 0, null, null, null, null);
        Intent intent = shadowOf(menu).getNextStartedActivity();
        assertEquals(ShortVideoRecorderActivity.class.getName(), intent.getComponent().getClassName());
        ShortVideoRecorderActivity recorder = Robolectric.buildActivity(ShortVideoRecorderActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        ShortVidFra screen = (ShortVidFra) recorder.getSupportFragmentManager().findFragmentById(com.cmcm.shorts.R.id.layout_root);
        assertTrue(screen.isAdded());
    }
}
