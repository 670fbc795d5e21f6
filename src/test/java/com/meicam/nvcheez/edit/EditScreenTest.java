package com.meicam.nvcheez.edit;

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
 * The edit screen: EditActivity declares nothing of its own (no view, no timeline, no Meishe
 * call), and nothing in the app starts it (EditLaunchInfo is built but never handed on); started by its intent as the
 * system would, it opens and closes on back.
 */
@RunWith(RobolectricTestRunner.class)
public class EditScreenTest {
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
        Intent in = new Intent(RuntimeEnvironment.getApplication(), EditActivity.class);
        ActivityController<EditActivity> screen = Robolectric.buildActivity(EditActivity.class, in).setup();
        assertTrue(screen.get().getWindow().getDecorView().isShown());
        com.cmcm.Finger.check(screen.get());
        screen.get().onBackPressed();
        assertTrue(screen.get().isFinishing());
    }
}
