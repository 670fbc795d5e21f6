/*
 * Tests the route PermissionUtil takes to open the recorder. With camera and microphone not yet
 * granted, startActivityWithPermissions starts PermissionsActivity, which asks for exactly those
 * two permissions. The ask helper checks this and returns the screen. The test then feeds the
 * screen a denial and a grant through onRequestPermissionsResult, and finally checks that the
 * recorder starts directly once both are held.
 */
package com.cmcm.cmlive.activity;

import com.cmcm.Finger;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.cmcm.util.PermissionUtil;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import standin.server.StandInServer;

/** Asking for permissions: the recorder opens only after camera and microphone are granted; a refusal shows the settings dialog. */
@RunWith(RobolectricTestRunner.class)
public class PermissionsTest {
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

    /** The permission screen that startActivityWithPermissions opens for the recorder, created and asking. */
    private static PermissionsActivity ask(Activity from) {
        PermissionUtil.startActivityWithPermissions(from, new Intent(from, ShortVideoRecorderActivity.class),
                PermissionUtil.cameraMicrophonePermissions);
        // getNextStartedActivity pops the intent, so each call of ask reads the intent its own
        // request produced.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(PermissionsActivity.class.getName(), next.getComponent().getClassName());
        // setup runs create, start and resume; the permission request is read from the shadow only
        // afterwards.
        PermissionsActivity screen = Robolectric.buildActivity(PermissionsActivity.class, next).setup().get();
        Finger.check(screen);
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertNotNull("the screen asks", request);
        assertArrayEquals(PermissionUtil.cameraMicrophonePermissions, request.requestedPermissions);
        return screen;
    }

    @Test
    public void recorderOpensOnceGrantedAndARefusalOffersSettings() {
        // Storage is granted up front so that, of the permissions involved, only camera and
        // microphone remain ungranted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PermissionUtil.storagePermissions);
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        String[] asked = PermissionUtil.cameraMicrophonePermissions;

        PermissionsActivity refused = ask(from);
        // Both results denied: the screen must show the settings dialog and stay open instead of
        // finishing.
        refused.onRequestPermissionsResult(0, asked, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertTrue("the settings dialog shows", ShadowDialog.getLatestDialog().isShowing());
        Finger.check(ShadowDialog.getLatestDialog());
        assertFalse(refused.isFinishing());

        PermissionsActivity granted = ask(from);
        // Granted on the application before the callback, so from here on the permissions count as
        // held; the direct start at the end depends on this.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
        granted.onRequestPermissionsResult(0, asked, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertTrue(granted.isFinishing());
        assertEquals(ShortVideoRecorderActivity.class.getName(), shadowOf(granted).getNextStartedActivity().getComponent().getClassName());

        // Same call as in ask, but nothing is missing now: the recorder intent must be started
        // from the calling activity with no permission screen in between.
        PermissionUtil.startActivityWithPermissions(from, new Intent(from, ShortVideoRecorderActivity.class), asked);
        assertEquals("once granted, the recorder opens at once", ShortVideoRecorderActivity.class.getName(),
                shadowOf(from).getNextStartedActivity().getComponent().getClassName());
    }
}
