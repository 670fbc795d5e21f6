package com.meicam.nvcheez.capture;

import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.server.StandInServer;

/**
 * The capture screen: CaptureActivity is only the base screen (no view, no camera, no Meishe
 * call), and nothing in the app starts it (the draft list's jumpToCapture is empty); started by its intent as the
 * system would, it opens and closes on back.
 */
@RunWith(RobolectricTestRunner.class)
public class CaptureScreenTest {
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
    public void opensFromItsIntentAndClosesOnBack() {
        Intent in = new Intent(RuntimeEnvironment.getApplication(), CaptureActivity.class);
        ActivityController<CaptureActivity> screen = Robolectric.buildActivity(CaptureActivity.class, in).setup();
        assertTrue(screen.get().getWindow().getDecorView().isShown());
        com.cmcm.Finger.check(screen.get());
        screen.get().onBackPressed();
        assertTrue(screen.get().isFinishing());
    }
}
